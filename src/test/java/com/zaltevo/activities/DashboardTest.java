/*
 * Checks the dashboard after login. The tests cover the user's name and stored avatar, the screen
 * each tile starts, the video link, the log-out dialog, back-press with and without the
 * automatic_logout setting, and retries of outbox answers the backend refuses. Most tests build
 * DashboardActivity with Robolectric and read the started intents through its shadow. The current
 * user and settings are read from the same App instance the code under test uses.
 */
package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DashboardTest {

	/**
	 * The application object shared with the code under test; the current user, database and
	 * settings are all reached through it.
	 */
	private final App mApp = (App) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	private Activity dashboard() {
		// Logging in starts the dashboard, and the intent it started is passed on so the dashboard
		// sees the same extras it would on a phone.
		Intent next = shadowOf(TestSupport.logIn("anna@school.example", "secret123")).getNextStartedActivity();
		return Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
	}

	@Test
	public void showsNameAndStoredAvatarAndEachTileOpensItsScreen() throws Exception {
		TestSupport.logIn("anna@school.example", "secret123");
		// The user's folder may not exist yet, and the avatar file cannot be written without it.
		new File(mApp.getCurrentUser().getUserPath()).mkdirs();
		try (FileOutputStream out = new FileOutputStream(mApp.getCurrentUser().getAvatarPath())) {
			// A 60 by 40 PNG is written before the dashboard is created, so the width check below
			// proves the stored file is the one shown.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals("Anna", ((Button) dashboard.findViewById(R.id.btn_top)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) dashboard.findViewById(R.id.iv_avatar)).getDrawable()).getBitmap();
		assertEquals(60, shown.getWidth());
		// The tiles and screens arrays are parallel: the tile at index i must start the activity
		// class at the same index.
		int[] tiles = {R.id.ib_classes, R.id.ib_messages, R.id.ib_calendar, R.id.ib_contacts, R.id.ib_settings, R.id.ib_faq};
		Class<?>[] screens = {ClassesActivity.class, MessagesActivity.class, CalendarActivity.class,
				ContactsActivity.class, SettingsActivity.class, FAQActivity.class};
		for (int i = 0; i < tiles.length; i++) {
			dashboard.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
		dashboard.findViewById(R.id.ib_show_me).performClick();
		assertEquals("vnd.youtube", shadowOf(dashboard).getNextStartedActivity().getData().getScheme());
		// With checkActivities on, Robolectric throws when no activity can take an intent; the
		// click after it passes only if the dashboard copes with that.
		shadowOf(mApp).checkActivities(true); // a phone with no app for the video link: the tap does nothing
		dashboard.findViewById(R.id.ib_show_me).performClick();
	}

	@Test
	public void avatarAsksToLogOutNoKeepsYesLogsOut() {
		Activity dashboard = dashboard();
		ViewGroup main = dashboard.findViewById(R.id.ll_dashboard_main);
		dashboard.findViewById(R.id.iv_avatar).performClick();
		// The log-out dialog is added as the last child of ll_dashboard_main, so it is found by
		// position.
		View dialog = main.getChildAt(main.getChildCount() - 1);
		assertEquals(mApp.getString(R.string.logout_confirm),
				((TextView) dialog.findViewById(R.id.tv_dialog_text)).getText().toString());
		// While the dialog is open the tiles are not clickable, and closing it makes them
		// clickable again.
		assertFalse(dashboard.findViewById(R.id.ib_classes).isClickable());
		dialog.findViewById(R.id.btn_dialog_two_2).performClick();
		assertEquals(View.GONE, dialog.getVisibility());
		assertTrue(dashboard.findViewById(R.id.ib_classes).isClickable());
		assertTrue(mApp.getCurrentUser().isLoggedIn());
		assertNull(shadowOf(dashboard).getNextStartedActivity());

		dashboard.findViewById(R.id.iv_avatar).performClick();
		main.getChildAt(main.getChildCount() - 1).findViewById(R.id.btn_dialog_two_1).performClick();
		assertFalse(mApp.getCurrentUser().isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void backLogsOutOnlyWithAutomaticLogout() {
		Activity dashboard = dashboard();
		dashboard.onBackPressed();
		// Without the setting, back only finishes the dashboard and the user stays logged in.
		assertTrue(dashboard.isFinishing());
		assertTrue(mApp.getCurrentUser().isLoggedIn());

		// The setting is committed before the second dashboard is built, so that dashboard sees it
		// on creation.
		mApp.getSettingsEditor().putBoolean("automatic_logout", true).commit();
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.onBackPressed();
		assertFalse(mApp.getCurrentUser().isLoggedIn());
	}

	@Test
	public void outboxAnswersThatFailAreTriedAgainEachMinute() {
		String plants = "5000000000000000000000000000000000000004"; // past its deadline: the backend refuses it
		TestSupport.logIn("anna@school.example", "secret123");
		// Opening the classes screen fills the database with homeworks from the backend; the wait
		// below ends once this one is stored.
		Robolectric.buildActivity(ClassesActivity.class).setup();
		TestSupport.waitFor(() -> mApp.getDb().getHomework(plants) != null);
		// An empty answer list is saved for the homework whose deadline has passed, so the
		// dashboard's uploads of it keep failing.
		mApp.getDb().saveAnswerToHomework(plants, "[]");
		DashboardActivity.sHandlerActive = false; // a static an earlier test may have left set
		Robolectric.buildActivity(DashboardActivity.class).setup();
		TestSupport.waitFor(() -> {
			// Each round moves the main looper 10 seconds ahead, so minutes of retries pass
			// without real waiting; the wait ends once the "KO-SU" log holds three upload
			// attempts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return ShadowLog.getLogsForTag("KO-SU").stream().filter(l -> l.msg.contains(": Uploadanswers URL")).count() >= 3;
		});
	}
}
