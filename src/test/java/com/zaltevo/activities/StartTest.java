/*
 * Robolectric tests of the app's start and first screens. splashNext runs a SplashActivity and
 * returns the screen it hands over to: HomeActivity on a fresh install, after the base tree has
 * been copied under the card path, or DashboardActivity once a user id is stored in the default
 * preferences. The splash must still hand over if it is stopped during its delay, and must show an
 * error dialog when the card folder cannot be made. Other tests click through HomeActivity's
 * buttons and the FAQ list to its details screen. One test checks that a plain password stored in
 * the db is turned into its SHA-1 when the user is loaded.
 */
package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;
import com.zaltevo.User;
import com.zaltevo.utils.AeSimpleSha1;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {

	/**
	 * The application Robolectric created, cast to App so the tests can reach its db, card path
	 * and strings.
	 */
	private final App mApp = (App) RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start and resume, but the splash starts its next screen only later. The
	 * wait therefore polls until an intent is queued, and the return takes it off the queue.
	 */
	private Intent splashNext() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// peek leaves the intent queued, so that getNextStartedActivity below can still return it.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstStartCopiesBaseAndGoesHome() {
		assertEquals(HomeActivity.class.getName(), splashNext().getComponent().getClassName());
		// This file is there once the splash has gone home, which shows the base tree was copied
		// before the hand-over.
		assertTrue(new File(mApp.getCardPath() + "base/kosu.js").isFile());
	}

	@Test
	public void passwordKeptInPlainTextByAnEarlierVersionIsKeptAsItsSha1() throws Exception {
		// The row holds the password "secret12" exactly as given. Loading it must hash it in
		// memory and also write the hash back to the row, which the last assertion checks.
		mApp.getDb().addUser("u1");
		ContentValues cv = new ContentValues();
		cv.put("password", "secret12");
		mApp.getDb().updateUser("u1", cv);
		User user = new User(mApp); // as the app's start loads the stored user
		user.setId("u1");
		user.load();
		assertEquals(AeSimpleSha1.Sha1("secret12"), user.getSha1Password());
		assertEquals(AeSimpleSha1.Sha1("secret12"), mApp.getDb().getUser("u1").getAsString("password"));
	}

	@Test
	public void storedUserGoesToDashboard() {
		// commit() writes synchronously, so the onCreate below already sees u1.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("user_id", "u1").commit();
		mApp.onCreate(); // the next start reads the stored id
		assertEquals(DashboardActivity.class.getName(), splashNext().getComponent().getClassName());
	}

	@Test
	public void splashLeftDuringItsDelayGoesOnWhenBack() {
		splashNext(); // the base tree is in place, so the next splash only waits
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash is stopped before its delay runs out. Idling the main looper for two seconds
		// must then start nothing, so the hand-over waits while the splash is not visible.
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(splash.get()).peekNextStartedActivity());
		// Once the splash is visible again, it must go on and start the next screen.
		splash.restart().resume();
		TestSupport.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
	}

	@Test
	public void cardFolderThatCannotBeMadeShowsError() throws Exception {
		File card = new File(mApp.getCardPath());
		card.getParentFile().mkdirs();
		// With a plain file at the card path the folder cannot be created, so the splash must show
		// the err_card text in its dialog.
		assertTrue(card.createNewFile()); // a file where the folder should be
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The dialog appears after setup() returns, so the test waits for its text view.
		TestSupport.waitFor(() -> splash.findViewById(R.id.tv_dialog_text) != null);
		assertEquals(mApp.getString(R.string.err_card),
				((TextView) splash.findViewById(R.id.tv_dialog_text)).getText().toString());
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// buttons and screens are parallel arrays: clicking buttons[i] must start screens[i]. The
		// demo button also opens LoginActivity, but with a fixed userId extra.
		int[] buttons = {R.id.btn_login, R.id.btn_join, R.id.btn_demo, R.id.ib_help};
		Class<?>[] screens = {LoginActivity.class, RegisterActivity.class, LoginActivity.class, FAQActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent from the queue, so each pass sees only the
			// one its own click started.
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (buttons[i] == R.id.btn_demo)
				assertEquals("1000000000000000000000000000000000000000", next.getStringExtra("userId"));
		}
		// This button opens a video link as an ACTION_VIEW intent with the vnd.youtube scheme.
		home.findViewById(R.id.ib_show).performClick();
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("vnd.youtube", video.getData().getScheme());
		// Robolectric now starts only activities that resolve, and no activity handles this link.
		// The second click must therefore start nothing, and no exception may escape the click.
		shadowOf(mApp).checkActivities(true); // a phone with no app for the video link
		home.findViewById(R.id.ib_show).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void faqListsQuestionsAndShowsTheAnswer() {
		// The two arrays are matched by index: the row clicked at position 1 must show
		// questions[1] and answers[1].
		String[] questions = mApp.getResources().getStringArray(R.array.questions);
		String[] answers = mApp.getResources().getStringArray(R.array.answers);
		Activity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
		ListView list = faq.findViewById(R.id.lv_faq);
		assertEquals(questions.length, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(faq).getNextStartedActivity();
		// The details screen is built from the intent the list click produced, so the index really
		// travels through its extras.
		Activity details = Robolectric.buildActivity(FAQDetailsActivity.class, next).setup().get();
		assertEquals(questions[1], ((TextView) details.findViewById(R.id.tv_faq_question)).getText().toString());
		assertEquals(answers[1], ((TextView) details.findViewById(R.id.tv_faq_answer)).getText().toString());
	}
}
