/*
 * Draws a six-week month grid with Monday in the first column, and lists the homeworks due on a
 * tapped day. The displayed month lives in mMonth (zero-based), mYear and mFirstInWeek, the column
 * of day 1. getInfo derives these from today, and nextMonth and prevMonth shift them by a month's
 * length mod 7. printMonth then rebuilds the 42 cells and their yyyy-MM-dd dates for
 * GridViewAdapter. Tapping a cell from a neighbouring month first moves to that month, then the
 * day's deadline query fills the list below.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.adapters.CalendarActivitiesAdapter;
import com.zaltevo.adapters.GridViewAdapter;
import com.zaltevo.utils.Functions;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarActivity extends Activity implements AdapterView.OnItemClickListener {
	private CalendarActivitiesAdapter mActAdapter;
	private ArrayList<ContentValues> mActivities;
	private GridView mGridView;
	private boolean mActiv = true;
	private App mApp;

	private Calendar mCal;
	private int mThisDay;
	private int mMonth;
	private int mYear;
	private int mThisYear;
	private int mThisDayOfWeek;
	/**
	 * Column of day 1 with Monday as 0, which is also the count of previous-month cells that lead
	 * the grid, 0 to 6.
	 */
	private int mFirstInWeek;
	private TextView mTvPrintedMonth, mTvDeadlines;

	/**
	 * printMonth rewrites the February entry for the year being shown.
	 */
	private int[] mDaysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
			31 };
	private int[] mMonths = { R.string.january, R.string.february,
			R.string.march, R.string.april, R.string.may, R.string.june,
			R.string.july, R.string.august, R.string.september,
			R.string.october, R.string.november, R.string.december };

	private String mPrintedMonth = "";
	private GridViewAdapter mGVAdapter;
	private ArrayList<ContentValues> mArray;
	private ListView mLvDeadlines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		mApp = (App) getApplication();

		mGridView = (GridView) findViewById(R.id.gv_calendar);
		mTvPrintedMonth = (TextView) findViewById(R.id.tv_showed_month);
		mTvDeadlines = (TextView) findViewById(R.id.tv_day_deadlines);
		mCal = Calendar.getInstance();

		getInfo();
		printMonth();

		findViewById(R.id.ll_next_month).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						nextMonth();
					}
				});
		findViewById(R.id.ll_previous_month).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						prevMonth();
					}
				});
		mLvDeadlines = (ListView) findViewById(R.id.lv_calendar_activities);
		mLvDeadlines.setOnItemClickListener(this);
		mGridView.setOnItemClickListener(this);
	}

	private void nextMonth() {
		// Uses the length of the month being left: a 31-day month starting in column 3 gives (31 +
		// 3) % 7 = 6 for the next month.
		mFirstInWeek = (mDaysInMonth[mMonth] + mFirstInWeek) % 7;
		mMonth++;
		if (mMonth == 12) {
			mMonth = 0;
			mYear++;
		}
		printMonth();
	}

	private void prevMonth() {
		mMonth--;
		if (mMonth == -1) {
			mMonth = 11;
			mYear--;
		}
		// Moves back by the new month's length: from column 6 into a 31-day month, 6 - 31 % 7 = 3.
		int aux = (mDaysInMonth[mMonth]) % 7;
		mFirstInWeek -= aux;
		if (mFirstInWeek < 0) {
			mFirstInWeek += 7;
		}
		printMonth();
	}

	private void printMonth() {

		// Any year divisible by 4 gets a 29-day February.
		if ((mYear % 4) == 0) { // To calculate bissexts
			mDaysInMonth[1] = 29;
		} else {
			mDaysInMonth[1] = 28;
		}

		mArray = new ArrayList<ContentValues>();
		ArrayList<String> dates = new ArrayList<String>();
		ContentValues cv = new ContentValues();

		int x = 0;
		int y = 1;
		mActiv = true;
		boolean isToday;
		// year and month label the cell dates one-based and start one month back, because the
		// first cells belong to the previous month; month moves forward each time a cell shows day
		// 1, so January starts from December of the year before.
		int year = mYear;
		int month = mMonth;
		if (month == 0) {
			month = 12;
			year--;
		}

		// 42 cells fit any month: at most 6 leading cells plus 31 days.
		for (int i = 0; i < 42; i++) {
			cv = new ContentValues();
			isToday = false;
			if (i < mFirstInWeek) {
				mActiv = false;
				int aux = mMonth - 1;
				if (aux == -1) {
					// The year was already moved back before the loop
					aux = 11;
				}
				// Leading cells count up to the previous month's last day: a 31-day previous month
				// and mFirstInWeek 3 give 29, 30, 31.
				x = mDaysInMonth[aux] - mFirstInWeek + 1 + i;
				cv.put("active", mActiv);
				mActiv = true;

			} else {
				// Past the last day the count restarts at 1, and the remaining cells are marked
				// inactive as next-month days.
				if (y == mDaysInMonth[mMonth] + 1) {
					y = 1;
					mActiv = false;
				}
				x = y;
				y++;
				cv.put("active", mActiv);
			}

			if (x == 1) {
				month++;
				if (month == 13) {
					month = 1;
					year++;
				}
			}

			String myDay = String.valueOf(x);
			if (myDay.length() == 1) {
				myDay = "0" + myDay;
			}
			String myMonth = String.valueOf(month);
			if (myMonth.length() == 1) {
				myMonth = "0" + myMonth;
			}
			String date = year + "-" + myMonth + "-" + myDay;
			dates.add(date);

			isToday = itIsToday(x, month, year);
			cv.put("istoday", isToday);
			cv.put("day", x);
			mArray.add(cv);
		}

		mGVAdapter = new GridViewAdapter(this, mArray, dates);
		mGridView.setAdapter(mGVAdapter);

		mPrintedMonth = getString(mMonths[mMonth]) + " " + mYear;
		mTvPrintedMonth.setText(mPrintedMonth);
	}

	private boolean itIsToday(int val, int month, int year) {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, while the grid's month counts from 1.
		return ((val == c.get(Calendar.DAY_OF_MONTH))
				&& (month == c.get(Calendar.MONTH) + 1) && (year == c
					.get(Calendar.YEAR)));
	}

	private void getInfo() {
		// Get current date
		mThisDay = mCal.get(Calendar.DAY_OF_MONTH);
		mMonth = mCal.get(Calendar.MONTH);
		mThisYear = mCal.get(Calendar.YEAR);
		mYear = mThisYear;
		mThisDayOfWeek = mCal.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK counts from Sunday as 1; Wednesday (4) the 10th gives 4 - 10 % 7 = 1, then 0
		// after the decrement, so the 1st was a Monday in column 0.
		mFirstInWeek = mThisDayOfWeek - (mThisDay % 7);
		if (mFirstInWeek < 1) {
			mFirstInWeek += 7;
		}
		mFirstInWeek--;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ContentValues cv;
		int day;
		switch (parent.getId()) {
		case R.id.gv_calendar:
			cv = mArray.get(position);
			// The day is read before any month change, so it stays the tapped number.
			day = cv.getAsInteger("day");
			if (position < mFirstInWeek) {
				prevMonth();
			}
			// Checked against the month that is current after any previous-month switch; a leading
			// cell can never also pass this test.
			if (position >= (mFirstInWeek + mDaysInMonth[mMonth])) {
				nextMonth();
			}

			String text = getString(R.string.deadline)
					+ getString(mMonths[mMonth]).substring(0, 3);
			String dDay;
			if (day < 10) {
				dDay = "0" + day;
			} else {
				dDay = String.valueOf(day);
			}
			text = text + " " + dDay + ", " + mYear;
			mTvDeadlines.setText(text);

			String dlMonth = String.valueOf(mMonth + 1);
			if (dlMonth.length() == 1) {
				dlMonth = "0" + dlMonth;
			}
			// Same yyyy-MM-dd form as the dates built in printMonth.
			String deadline = mYear + "-" + dlMonth + "-" + dDay;
			mActivities = mApp.getDb().getHomeworksByDeadline(deadline);

			mActAdapter = new CalendarActivitiesAdapter(this, mActivities);
			mLvDeadlines.setAdapter(mActAdapter);
			mLvDeadlines.setOnItemClickListener(this);
			break;
		case R.id.lv_calendar_activities:
			// Show activity at mActivities
			if (mApp.sCounter.size() == 0) {
				if (mActivities.get(position).getAsInteger("downloaded") != 0) {
					Intent start = new Intent(this, HomeworkActivity.class);
					start.putExtra("is_archive", Functions.isArchive(mActivities
							.get(position)));
					start.putExtra("homeworkId",
							mActivities.get(position).getAsString("homeworkId"));
					startActivity(start);
				}
			} else {
				Toast.makeText(
						this,
						getResources().getString(R.string.wait_downloads_to_finish),
						Toast.LENGTH_LONG).show();
			}
			break;
		}

	}
}
