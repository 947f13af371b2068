/*
 * Shows one list that holds either homeworks, grouped into open, outbox and archive sections, or
 * the classes; mSeeClasses tells onItemClick which of the two is on screen. Picking a class
 * reloads the homeworks of that class, and picking a homework opens HomeworkActivity.
 * sortHomeworks orders rows by deadline and tags each one with a section title and status, used by
 * the adapter and by the tap check. The refresh button runs RefreshActivities, which downloads in
 * the background, writes back downloaded flags and saved answers, and then rebuilds the screen
 * through startWork.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.adapters.ClassesAdapter;
import com.zaltevo.adapters.HomeworksAdapter;
import com.zaltevo.threads.DownloadClassesThread;
import com.zaltevo.utils.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ClassesActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Static so other classes can reach the current screen, its class id, rows, adapter and list;
	 * each new ClassesActivity overwrites them.
	 */
	public static Activity sActivity = null;
	public static String sClassId = null;
	public static ArrayList<ContentValues> sArrayHomeworks;
	public static HomeworksAdapter sHmAdapter;
	public static ListView sListView;
	private App mApp;
	private ArrayList<ContentValues> mArrayClasses;
	private ClassesAdapter mClsAdapter;
	private Button mBtnClasses, mBtnActivities;
	/**
	 * True while the list shows classes, so a tap selects a class; false while it shows homeworks,
	 * so a tap opens one.
	 */
	private boolean mSeeClasses = false;
	private LinearLayout mLlDialogsContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classes);
		mApp = (App) getApplication();
		sActivity = this;
		mLlDialogsContainer = (LinearLayout) findViewById(R.id.ll_classes_dialogscontainer);
		startWork();
	}

	private void startWork() {
		sListView = (ListView) findViewById(R.id.lv_classes);
		mBtnClasses = (Button) findViewById(R.id.btn_classes_classes);
		mBtnActivities = (Button) findViewById(R.id.btn_classes_activities);
		mBtnActivities.setOnClickListener(this);
		mBtnClasses.setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		findViewById(R.id.btn_classes_back).setOnClickListener(this);

		// May be null; the classes button then keeps the current adapter but still switches to
		// class mode.
		mArrayClasses = mApp.getDb().getClasses();

		sArrayHomeworks = mApp.getDb().getHomeworks();
		// When the database gives null, the list keeps its old adapter.
		if (sArrayHomeworks != null) {
			sArrayHomeworks = sortHomeworks(sArrayHomeworks, this);
			sHmAdapter = new HomeworksAdapter(this, sArrayHomeworks);
			sListView.setAdapter(sHmAdapter);
			sListView.setOnItemClickListener(this);
		}
		mBtnActivities.setBackgroundResource(R.drawable.messages_active);
		mBtnClasses.setBackgroundResource(R.drawable.messages_inactive);
	}

	private void getHomeworks(String classid) {
		sArrayHomeworks = mApp.getDb().getHomeworksByClass(classid);
		if (sArrayHomeworks != null) {
			sArrayHomeworks = sortHomeworks(sArrayHomeworks, this);
			sHmAdapter = new HomeworksAdapter(this, sArrayHomeworks);
			sListView.setAdapter(sHmAdapter);
			sListView.setOnItemClickListener(this);
		}
		mBtnActivities.setBackgroundResource(R.drawable.messages_active);
		mBtnClasses.setBackgroundResource(R.drawable.messages_inactive);
	}

	public void onItemClick(AdapterView<?> arg0, View lv, int position, long arg3) {
		if (mSeeClasses) {
			String classid = mArrayClasses.get(position).getAsString("classId");
			((TextView) findViewById(R.id.tv_classes_label))
					.setText(mArrayClasses.get(position).getAsString(
							"className"));
			// Stored in the static field, then the list drops back to homework mode, filtered to
			// this class.
			sClassId = classid;
			getHomeworks(classid);
			mSeeClasses = false;
		} else {
			if (mApp.sCounter.size() == 0) {
				// Placeholder rows have status hm_empty and only title and status keys, so the ||
				// stops before downloaded is read on them; rows with downloaded 0 are also
				// ignored.
				if (!(sArrayHomeworks.get(position).getAsString("hm_status")
						.equals("hm_empty") || (sArrayHomeworks.get(position)
						.getAsInteger("downloaded")) == 0)) {
					Intent start = new Intent(this, HomeworkActivity.class);
					start.putExtra("is_archive", Functions.isArchive(sArrayHomeworks
							.get(position)));
					start.putExtra("homeworkId",
							sArrayHomeworks.get(position).getAsString(
									"homeworkId"));
					startActivity(start);
				}
			} else {
				Toast.makeText(
						this,
						getResources().getString(R.string.wait_downloads_to_finish),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_classes_back:
			finish();
			break;
		case R.id.btn_refresh:
			// doInBackground never reads the string argument.
			new RefreshActivities().execute("");
			break;
		case R.id.btn_classes_activities:
			mBtnActivities.setBackgroundResource(R.drawable.messages_active);
			mBtnClasses.setBackgroundResource(R.drawable.messages_inactive);
			// Reuses the last homework rows, which stay filtered if a class was picked.
			sHmAdapter = new HomeworksAdapter(this, sArrayHomeworks);
			sListView.setAdapter(sHmAdapter);
			sListView.setOnItemClickListener(this);
			mSeeClasses = false;
			break;
		case R.id.btn_classes_classes:
			mBtnActivities.setBackgroundResource(R.drawable.messages_inactive);
			mBtnClasses.setBackgroundResource(R.drawable.messages_active);
			if (mArrayClasses != null) {
				mClsAdapter = new ClassesAdapter(this, mArrayClasses);
				sListView.setAdapter(mClsAdapter);
				sListView.setOnItemClickListener(this);
			}
			mSeeClasses = true;
			break;
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ContentValues> sortHomeworks(
			ArrayList<ContentValues> array, Activity activity) {
		ArrayList<ContentValues> alOpen = new ArrayList<ContentValues>();
		ArrayList<ContentValues> alArchive = new ArrayList<ContentValues>();
		ArrayList<ContentValues> alOutbox = new ArrayList<ContentValues>();

		Comparator c = new Comparator<ContentValues>() {
			public int compare(ContentValues object1, ContentValues object2) {
				String dline1 = object1.getAsString("deadline");
				String dline2 = object2.getAsString("deadline");
				// Compares deadline strings in reverse, so later deadlines come first as long as
				// they all share one zero-padded year-month-day form.
				return dline2.compareTo(dline1);
			}
		};
		Collections.sort(array, c);

		App application = ((App) activity.getApplication());
		ContentValues cv;
		for (int i = 0; i < array.size(); i++) {
			// An answer puts the homework in the outbox even if it is also archived.
			if (application.getDb().homeworkHasAnswer(
					array.get(i).getAsString("homeworkId"))) {
				// Outbox and open rows are copies, while addInfo writes the archive keys into the
				// caller's own row.
				cv = new ContentValues(array.get(i));
				if (alOutbox.size() == 0) {
					cv.put("hm_topbar",
							activity.getResources().getString(R.string.hm_outbox));
				} else {
					// Only the first row of a section carries the title; the rest get the literal
					// text "null".
					cv.put("hm_topbar", "null");
				}
				cv.put("hm_status", "hm_outbox");
				alOutbox.add(cv);
			} else if (Functions.isArchive(array.get(i))) {
				if (alArchive.size() > 0) {
					alArchive.add(addInfo(array.get(i), "null", "hm_normal"));
				} else {
					alArchive
							.add(addInfo(array.get(i),
									activity.getResources().getString(
											R.string.hm_archive), "hm_normal"));
				}
			} else {
				cv = new ContentValues(array.get(i));
				if (alOpen.size() > 0) {
					alOpen.add(addInfo(cv, "null", "hm_normal"));
				} else {
					alOpen.add(addInfo(cv, activity.getResources().getString(
							R.string.hm_open_activities), "hm_normal"));
				}
			}
		}

		// An empty section still gets one hm_empty row with its title, so all three sections
		// always appear; onItemClick ignores taps on it.
		if (alOpen.size() < 1) {
			cv = new ContentValues();
			cv = addInfo(cv, activity.getResources().getString(
					R.string.hm_open_activities), "hm_empty");
			alOpen.add(cv);
		}
		if (alArchive.size() < 1) {
			cv = new ContentValues();
			cv = addInfo(cv, activity.getResources().getString(R.string.hm_archive),
					"hm_empty");
			alArchive.add(cv);
		}
		if (alOutbox.size() < 1) {
			cv = new ContentValues();
			cv = addInfo(cv, activity.getResources().getString(R.string.hm_outbox),
					"hm_empty");
			alOutbox.add(cv);
		}

		// Sections are joined as open, outbox, archive, each still in deadline order.
		ArrayList<ContentValues> returnArray = new ArrayList<ContentValues>();
		returnArray.addAll(alOpen);
		returnArray.addAll(alOutbox);
		returnArray.addAll(alArchive);
		return returnArray;
	}

	/**
	 * Writes into and returns the same ContentValues.
	 */
	private ContentValues addInfo(ContentValues cv, String topbar, String status) {
		cv.put("hm_topbar", topbar);
		cv.put("hm_status", status);
		return cv;
	}

	private class RefreshActivities extends AsyncTask<String, Void, Boolean> {
		ArrayList<String> hmDown;
		ArrayList<ContentValues> hmAnswered = null;
		View mScreen;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blue dialog is cut down to its title as a busy overlay; onPostExecute removes it
			// on both outcomes.
			mScreen = Functions.create_blue_dialog(ClassesActivity.this);
			((TextView) mScreen.findViewById(R.id.tv_dialog_title))
					.setText(getResources().getString(R.string.app_name));
			mScreen.findViewById(R.id.tv_dialog_text).setVisibility(View.GONE);
			mScreen.findViewById(R.id.et_dialog_email).setVisibility(
					View.GONE);
			mScreen.findViewById(R.id.tv_dialog_email).setVisibility(
					View.GONE);
			mScreen.findViewById(R.id.ll_dialog_bt_et).setVisibility(
					View.GONE);
			mScreen.findViewById(R.id.ll_dialog_bt_bt).setVisibility(
					View.GONE);
			mScreen.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);
			mLlDialogsContainer.addView(mScreen);
		}

		protected Boolean doInBackground(String... params) {
			boolean ret = false;
			// Answers and downloaded ids are read before the download so they can be written back
			// once it succeeds.
			hmAnswered = mApp.getDb().getAnswers();
			if (hmAnswered == null) {
				hmAnswered = new ArrayList<ContentValues>();
			}

			hmDown = mApp.getDb().getDownloadedHomeworks();

			if (DownloadClassesThread.download(mApp)) {
				ret = true;
				// Both write-back loops run only when getDownloadedHomeworks returned a list.
				if (hmDown != null) {
					// Put homeworks downloaded again as downloaded.
					for (int i = 0; i < hmDown.size(); i++) {
						mApp.getDb().updateHomeworkDownloaded(hmDown.get(i));
					}

					for (int i = 0; i < hmAnswered.size(); i++) {
						mApp.getDb().saveAnswerToHomework(
								hmAnswered.get(i).getAsString("homeworkId"),
								hmAnswered.get(i).getAsString("answer"));
					}
				}
			}
			return ret;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				mLlDialogsContainer.removeView(mScreen);
				// Rebuilds the lists from the database and returns to homework mode, showing all
				// homeworks.
				startWork();
				mSeeClasses = false;
			} else {
				mLlDialogsContainer.removeView(mScreen);

				// A failed download leaves the list as it was and shows an error that cannot be
				// cancelled and that only OK closes.
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						ClassesActivity.this);
				dialog.setTitle(getResources().getString(R.string.error));
				dialog.setMessage(getResources().getString(R.string.err_server_default));
				dialog.setNegativeButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

}
