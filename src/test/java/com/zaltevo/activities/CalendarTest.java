/*
 * Checks CalendarActivity with a logged-in user against BackendServer: the month grid, its
 * deadline marks, a day's homework list, downloads from that list, and moving between months.
 * Tiles are found by computing their grid position from dates. The tests therefore hold on any day
 * they run, including when a deadline three days ahead falls in the next month.
 */
package com.zaltevo.activities;

import static com.zaltevo.activities.HomeworkTest.LISTENING;
import static com.zaltevo.activities.HomeworkTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CalendarTest {

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	/** Where a day sits in the 42 tiles (weeks from Monday) while that month is shown. */
	private static int cell(YearMonth shown, LocalDate day) {
		// Monday is 1 in getDayOfWeek, so a month starting on Wednesday puts day 1 at position 2
		// and day 10 at position 11. A day three days into the following month lands past the
		// month's last day, at most 6 + 31 + 2 = 39, which is still within the 42 tiles.
		return shown.atDay(1).getDayOfWeek().getValue() - 1 + (int) ChronoUnit.DAYS.between(shown.atDay(1), day);
	}

	private static View tile(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.rlGrid);
	}

	/** Logs Anna in and taps Calendar on the Dashboard. */
	private static CalendarActivity calendar() {
		Activity login = TestSupport.logIn("anna@school.example", "secret123");
		// The login's next started intent is built into the real dashboard, so that screen gets
		// the same intent and extras.
		Activity dash = Robolectric.buildActivity(DashboardActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		dash.findViewById(R.id.ib_calendar).performClick();
		return Robolectric.buildActivity(CalendarActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
	}

	@Test
	public void gridMarksDeadlinesAndADayListsItsHomework() {
		CalendarActivity cal = calendar();
		GridView grid = cal.findViewById(R.id.gv_calendar);
		ListView list = cal.findViewById(R.id.lv_calendar_activities);
		YearMonth month = YearMonth.now();
		LocalDate today = LocalDate.now(), due = today.plusDays(3);
		View now = tile(grid, cell(month, today));
		assertEquals(String.valueOf(today.getDayOfMonth()), text(now, R.id.calendar_day));
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.calendar_current_day),
				((ColorDrawable) now.getBackground()).getColor());
		// A deadline in the next month falls on a trailing tile, which is expected to show the
		// inactive mark.
		assertEquals(YearMonth.from(due).equals(month) ? R.drawable.calendar_active_activities : R.drawable.calendar_inactive_activities,
				shadowOf(tile(grid, cell(month, due)).getBackground()).getCreatedFromResId());

		// Clicking the deadline's tile selects that day, and the header and list below must follow
		// it.
		grid.performItemClick(null, cell(month, due), 0);
		assertEquals("Deadlines for " + due.format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH)),
				text(cal, R.id.tv_day_deadlines));
		// populateItems makes the list create its rows, so getChildCount and getChildAt can see
		// them.
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		assertEquals(HomeworkTest.STATION, text(list.getChildAt(0), R.id.tv_activity_title));
		list.getChildAt(0).findViewById(R.id.iv_activity_download).performClick();
		// The download runs in the background, so the test waits until it starts a screen and then
		// checks which homework id that screen received.
		TestSupport.waitFor(() -> shadowOf(cal).peekNextStartedActivity() != null);
		assertEquals(LISTENING, shadowOf(cal).getNextStartedActivity().getStringExtra("homeworkId"));

		grid.performItemClick(null, cell(YearMonth.from(due), due), 0); // the grid now shows the month of the deadline
		// Tapping the row itself, not its download icon, opens HomeworkActivity for the same
		// homework.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(cal).getNextStartedActivity();
		assertEquals(HomeworkActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(LISTENING, open.getStringExtra("homeworkId"));
	}

	@Test
	public void downloadsEndOnTheirOwnRowsAndAFailedOneIsLetGo() {
		CalendarActivity cal = calendar();
		// The extra homework added here is found below by the text "Withdrawn" in its row.
		HomeworkTest.addWithdrawn((App) RuntimeEnvironment.getApplication());
		LocalDate due = LocalDate.now().plusDays(3);
		((GridView) cal.findViewById(R.id.gv_calendar)).performItemClick(null, cell(YearMonth.now(), due), 0);
		ListView list = cal.findViewById(R.id.lv_calendar_activities);
		shadowOf(list).populateItems();
		View station = list.getChildAt(shadowOf(list).findIndexOfItemContainingText(HomeworkTest.STATION)),
				withdrawn = list.getChildAt(shadowOf(list).findIndexOfItemContainingText("Withdrawn"));
		station.findViewById(R.id.iv_activity_download).performClick();
		withdrawn.findViewById(R.id.iv_activity_download).performClick();
		// Both downloads run at once, and the wait ends only when neither row still spins, so each
		// row's spinner must stop on its own.
		TestSupport.waitFor(() -> !HomeworkTest.spinning(station) && !HomeworkTest.spinning(withdrawn));
		// The failed row's download icon shows again, so the download can be tapped anew.
		assertEquals(View.VISIBLE, withdrawn.findViewById(R.id.iv_activity_download).getVisibility());
	}

	@Test
	public void monthsWrapTheYearAndAnEmptyStoreListsNoHomework() {
		// Built without any login, so the store holds no homework.
		CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		GridView grid = cal.findViewById(R.id.gv_calendar);
		YearMonth shown = YearMonth.now();
		// Thirteen steps forward and thirteen back cross a year boundary in each direction and end
		// on the current month. From June, for example, the steps forward pass December to January
		// and reach July of the next year.
		for (int step = 0; step < 26; step++) {
			cal.findViewById(step < 13 ? R.id.ll_next_month : R.id.ll_previous_month).performClick();
			shown = step < 13 ? shown.plusMonths(1) : shown.minusMonths(1);
			assertEquals(shown.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + shown.getYear(),
					text(cal, R.id.tv_showed_month));
			assertEquals("1", text(tile(grid, cell(shown, shown.atDay(1))), R.id.calendar_day));
			assertEquals(String.valueOf(shown.lengthOfMonth()), text(tile(grid, cell(shown, shown.atEndOfMonth())), R.id.calendar_day));
		}
		grid.performItemClick(null, cell(shown, LocalDate.now()), 0);
		// The adapter count is read directly, because an empty list has no rows to populate.
		assertEquals(0, ((ListView) cal.findViewById(R.id.lv_calendar_activities)).getAdapter().getCount());
	}
}
