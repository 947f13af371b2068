/*
 * Covers classes and homework end to end against a local backend restarted before each test.
 * toClasses() logs in, taps Classes on the dashboard and returns the intent that tap started, and
 * open() builds the target activity from such an intent. download() opens a homework by tapping
 * its row and waiting for the screen that starts once its package is downloaded. Inside a
 * homework, link() and next() play the part of the page's script: they feed URLs to the
 * WebViewClient and values to the JsAndroid interface, then idle the main looper so the activity
 * reacts. Results are checked in the files under the user's folder, the app database and the
 * submissions recorded by BackendServer.
 */
package com.zaltevo.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;
import com.zaltevo.threads.DownloadClassesThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.BackendServer;

/** Classes and homework: the list, download, answers, submit (online, offline, refused), report, media. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeworkTest {
	/**
	 * ANNA and GUEST are user ids: they name the user folders and key submissions, and GUEST is
	 * passed as LoginActivity's "userId" extra. LISTENING and VERBS are homework ids; T1 and T2
	 * are LISTENING's tasks, used as folder names and answer keys; STATION is the title its row
	 * shows.
	 */
	static final String ANNA = "2000000000000000000000000000000000000001", GUEST = "1000000000000000000000000000000000000000",
			LISTENING = "5000000000000000000000000000000000000001", T1 = "6000000000000000000000000000000000000011",
			T2 = "6000000000000000000000000000000000000012", STATION = "Listening: at the station",
			VERBS = "5000000000000000000000000000000000000002";

	private final App mApp = (App) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	/** Logs in (guest when mail is null), taps Classes on the Dashboard, which then stops as on a phone. */
	private Intent toClasses(String mail) {
		// A null mail builds LoginActivity with the GUEST id instead of logging in with a
		// password.
		Activity login = mail != null ? TestSupport.logIn(mail, "secret123")
				: Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("userId", GUEST)).setup().get();
		// Login starts the dashboard asynchronously, so the dashboard is built only once that
		// intent exists.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		dash.get().findViewById(R.id.ib_classes).performClick();
		Intent next = shadowOf(dash.get()).getNextStartedActivity();
		// The dashboard is paused and stopped after the tap, as it would be when the classes
		// screen covers it.
		dash.pause().stop();
		return next;
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Checking the class name first makes a test fail on a wrong target screen instead of
		// building the requested class from an unrelated intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps the homework's row in the list and opens the screen it starts when downloaded. */
	private HomeworkActivity download(String mail, String title) {
		ClassesActivity classes = open(ClassesActivity.class, toClasses(mail));
		ListView list = classes.findViewById(R.id.lv_classes);
		// populateItems creates the row views so getChildAt can reach them; the tap goes to the
		// row's ll_row_activity, not through an item click.
		shadowOf(list).populateItems();
		list.getChildAt(shadowOf(list).findIndexOfItemContainingText(title)).findViewById(R.id.ll_row_activity).performClick();
		TestSupport.waitFor(() -> shadowOf(classes).peekNextStartedActivity() != null);
		return open(HomeworkActivity.class, shadowOf(classes).getNextStartedActivity());
	}

	/** Each row as "[section] title" ("-" for an empty section). */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with getView. A row without ll_activity_divider is an empty
			// section, written "[Submitted] -; ". A row whose divider is GONE continues the
			// section above, so "[Open activities] The water cycle; Listening: at the station; "
			// covers two rows.
			View v = list.getAdapter().getView(i, null, list), head = v.findViewById(R.id.ll_activity_divider);
			if (head == null)
				s.append('[').append(text(v, R.id.tv_empty_divider)).append("] -; ");
			else
				s.append(head.getVisibility() == View.GONE ? "" : "[" + text(v, R.id.tv_activity_divider) + "] ")
						.append(text(v, R.id.tv_activity_title)).append("; ");
		}
		return s.toString();
	}

	/** Keeps on the phone a homework like the station one that the backend no longer has, so its download fails. */
	static void addWithdrawn(App app) {
		ContentValues cv = app.getDb().getHomework(LISTENING);
		// Without "_id" the copy is added as a new row, under a homework id the backend does not
		// serve.
		cv.remove("_id");
		cv.put("homeworkId", "5000000000000000000000000000000000000009");
		cv.put("title", "Withdrawn");
		app.getDb().addHomework(cv);
	}

	/** Whether the row still shows a download's progress bar. */
	static boolean spinning(View row) {
		// The progress bar is searched among the siblings of the download icon, and counts only
		// while VISIBLE.
		ViewGroup icons = (ViewGroup) row.findViewById(R.id.iv_activity_download).getParent();
		for (int i = 0; i < icons.getChildCount(); i++)
			if (icons.getChildAt(i) instanceof ProgressBar && icons.getChildAt(i).getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static WebView web(Activity hw) {
		return hw.findViewById(R.id.wv_content);
	}

	/** A link of the page, as its script or a tap follows it. */
	private static void link(Activity hw, String url) {
		// Calling shouldOverrideUrlLoading directly stands for the page following the link; idling
		// the main looper lets the work the activity posts run before the test checks anything.
		shadowOf(web(hw)).getWebViewClient().shouldOverrideUrlLoading(web(hw), url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String page(Activity hw) {
		return shadowOf(web(hw)).getLastLoadedUrl();
	}

	/** Taps the right arrow; the page's script sends the task's value (code 5) and whether it can be submitted (6). */
	private static void next(Activity hw, String answer) {
		hw.findViewById(R.id.iv_right).performClick();
		// The tap makes the activity ask the page for the task's value; code 5 returns the answer,
		// and the canSubmit question that follows is answered with code 6: "0" for an empty answer
		// and "1" otherwise.
		assertEquals("javascript:getTaskValues()", page(hw));
		HomeworkActivity.JavaScriptInterface js = (HomeworkActivity.JavaScriptInterface) shadowOf(web(hw))
				.getJavascriptInterface("JsAndroid");
		js.kosu_js_function(5, answer);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:canSubmit()", page(hw));
		js.kosu_js_function(6, answer.isEmpty() ? "0" : "1");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String folder(String user, String homework) {
		// The folder is the card path joined directly with the user id, a slash and the homework
		// id, so getCardPath() has to end with a separator.
		return mApp.getCardPath() + user + "/" + homework;
	}

	@Test
	public void refreshFillsSectionsAndAClassFiltersThem() {
		Intent intent = toClasses("anna@school.example");
		// The stored homeworks and classes are deleted before the screen opens, so it shows only
		// the three empty sections.
		mApp.getDb().deleteHomeworks(); // nothing kept on the phone yet
		mApp.getDb().deleteClasses();
		ClassesActivity classes = open(ClassesActivity.class, intent);
		ListView list = classes.findViewById(R.id.lv_classes);
		assertEquals("[Open activities] -; [Submitted] -; [Archive] -; ", rows(list));
		classes.findViewById(R.id.btn_refresh).performClick();
		// Five rows after the refresh: two open homeworks, the empty Submitted placeholder, and
		// two in Archive.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("[Open activities] The water cycle; Listening: at the station; [Submitted] -; [Archive] Irregular verbs; Plants; ",
				rows(list));
		classes.findViewById(R.id.btn_classes_classes).performClick();
		// The classes button swaps the list to the two classes; item 1 picks "Science 2B" and the
		// homeworks are then filtered to it.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		assertEquals("Science 2B", text(classes, R.id.tv_classes_label));
		assertEquals("[Open activities] The water cycle; [Submitted] -; [Archive] Plants; ", rows(list));

		classes.findViewById(R.id.btn_classes_classes).performClick();
		classes.findViewById(R.id.btn_refresh).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
		// Refreshing while the class list is shown brings back the homework list, so position 3 is
		// a homework row and selects no class filter.
		shadowOf(list).performItemClick(3); // a homework of the reloaded list, not a class
		assertEquals("[Open activities] The water cycle; Listening: at the station; [Submitted] -; [Archive] Irregular verbs; Plants; ",
				rows(list));
	}

	@Test
	public void refreshWhoseReplyLacksAFieldKeepsTheStoredClasses() throws Exception {
		toClasses("anna@school.example");
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/backend.json")), UTF_8));
		// The second class in the reply loses its class_description, and the changed data is
		// served by pointing the "stubs.data" property at a copy in the cache folder.
		data.getJSONArray("classes").getJSONObject(1).remove("class_description"); // the second class of the reply
		File broken = new File(mApp.getCacheDir(), "backend.json");
		Files.write(broken.toPath(), data.toString().getBytes(UTF_8));
		System.setProperty("stubs.data", broken.getPath());
		try {
			// The backend is reset so it reloads its data from the copy; the property is cleared
			// in finally so later tests get the normal data.
			BackendServer.reset();
			assertFalse(DownloadClassesThread.download(mApp));
		} finally {
			System.clearProperty("stubs.data");
		}
		// The failed download returns false and leaves the two stored classes and four homeworks
		// unchanged.
		assertEquals(2, mApp.getDb().getClasses().size());
		assertEquals(4, mApp.getDb().getHomeworks().size());
	}

	@Test
	public void homeworkChecksCloseTheirCursors() {
		open(ClassesActivity.class, toClasses("anna@school.example")); // asks homeworkHasAnswer of each homework
		mApp.getDb().homeworkIsDownloaded(LISTENING); // as a homework message asks
		mApp.getDb().homeworkIsDownloaded("unknown");
		// Each CloseGuard error carries the stack trace where a resource was opened and never
		// closed; a frame in homeworkIsDownloaded or homeworkHasAnswer fails the test, with that
		// frame as the message.
		for (Throwable open : ShadowCloseGuard.getErrors()) // cursors never closed
			for (StackTraceElement at : open.getStackTrace())
				assertFalse(at.toString(), at.getMethodName().matches("homeworkIsDownloaded|homeworkHasAnswer"));
	}

	@Test
	public void downloadUnpacksThePackageAndOpensTheFrontPage() throws Exception {
		HomeworkActivity hw = download("anna@school.example", STATION);
		// The unpacked package has front and back pages, one folder per task, and sequence.tsk,
		// which holds the task ids in order as a JSON array.
		String dir = folder(ANNA, LISTENING) + "/";
		assertEquals("file:///" + dir + "front/front.html", page(hw));
		assertTrue(new String(Files.readAllBytes(new File(dir + "front/front.html").toPath())).contains("<h1>" + STATION));
		assertTrue(new File(dir + "back/back.html").isFile());
		assertTrue(new File(dir + T2 + "/main.html").isFile());
		// The audio file has to be complete, 6 × 417 = 2502 bytes, not a partial write.
		assertEquals(6 * 417, new File(dir + T1 + "/station.mp3").length());
		assertEquals("[\"" + T1 + "\",\"" + T2 + "\"]", new String(Files.readAllBytes(new File(dir + "sequence.tsk").toPath())));
		assertFalse(new File(dir + T1 + "/glossary.txt").exists()); // res flag 1: kept in app storage only
		assertTrue(new String(Files.readAllBytes(mApp.getFileStreamPath("glossary.txt").toPath())).startsWith("platform:"));
		assertEquals(1, (int) mApp.getDb().getHomework(LISTENING).getAsInteger("downloaded"));
	}

	@Test
	public void downloadsEndOnTheirOwnRowsAndAFailedOneLetsLaterOnesOpen() {
		Intent intent = toClasses("anna@school.example");
		// The withdrawn homework is added before the screen opens so it appears as a row next to
		// the station one.
		addWithdrawn(mApp);
		ClassesActivity classes = open(ClassesActivity.class, intent);
		ListView list = classes.findViewById(R.id.lv_classes);
		shadowOf(list).populateItems();
		View station = list.getChildAt(shadowOf(list).findIndexOfItemContainingText(STATION)),
				withdrawn = list.getChildAt(shadowOf(list).findIndexOfItemContainingText("Withdrawn"));
		station.findViewById(R.id.ll_row_activity).performClick();
		withdrawn.findViewById(R.id.ll_row_activity).performClick();
		// Both downloads must finish on their own rows; the failed one shows its download icon
		// again so it can be retried.
		TestSupport.waitFor(() -> !spinning(station) && !spinning(withdrawn));
		assertEquals(View.VISIBLE, withdrawn.findViewById(R.id.iv_activity_download).getVisibility());

		// The station homework's intent is taken off the queue, so the peek below sees only the
		// one started by the Irregular verbs tap.
		shadowOf(classes).getNextStartedActivity(); // the station homework, when it ended last
		shadowOf(list).populateItems();
		list.getChildAt(shadowOf(list).findIndexOfItemContainingText("Irregular verbs")).findViewById(R.id.ll_row_activity).performClick();
		TestSupport.waitFor(() -> shadowOf(classes).peekNextStartedActivity() != null);
		assertEquals(VERBS, shadowOf(classes).getNextStartedActivity().getStringExtra("homeworkId"));
	}

	@Test
	public void aDownloadCutShortLeavesNoPartOfTheFileItWasWriting() {
		// Set before the download, so the transfer breaks while station.mp3 is being sent;
		// afterwards no homework screen is started and no partial file is left.
		BackendServer.cutInside("station.mp3");
		ClassesActivity classes = open(ClassesActivity.class, toClasses("anna@school.example"));
		ListView list = classes.findViewById(R.id.lv_classes);
		shadowOf(list).populateItems();
		View station = list.getChildAt(shadowOf(list).findIndexOfItemContainingText(STATION));
		station.findViewById(R.id.ll_row_activity).performClick();
		TestSupport.waitFor(() -> !spinning(station));
		assertNull(shadowOf(classes).getNextStartedActivity());
		assertFalse(new File(folder(ANNA, LISTENING) + "/" + T1 + "/station.mp3").exists());
	}

	@Test
	public void answeredTasksAreSubmitted() throws Exception {
		HomeworkActivity hw = download("anna@school.example", STATION);
		link(hw, "command://startactivity");
		assertTrue(page(hw).endsWith(T1 + "/main.html"));
		next(hw, "4");
		assertTrue(page(hw).endsWith(T2 + "/main.html"));
		next(hw, "went");
		assertTrue(page(hw).endsWith("back/back.html"));
		link(hw, "command://submit");
		TestSupport.waitFor(() -> hw.findViewById(R.id.tv_dialog_text) != null);
		assertEquals(mApp.getString(R.string.answers_submitted), text(hw, R.id.tv_dialog_text));
		JSONObject answers = BackendServer.submission(ANNA, LISTENING).getJSONObject("answers");
		assertEquals("4", answers.getString(T1));
		assertEquals("went", answers.getString(T2));
		// A successful submission marks the homework completed in the database.
		assertEquals(1, (int) mApp.getDb().getHomework(LISTENING).getAsInteger("completed"));
	}

	@Test
	public void incompleteTaskOrGuestIsNotSubmitted() {
		HomeworkActivity hw = download("anna@school.example", STATION);
		link(hw, "command://startactivity");
		// The empty first answer makes canSubmit report "0", so submitting returns to the first
		// task with a toast and sends nothing.
		next(hw, "");
		next(hw, "went");
		link(hw, "command://submit");
		assertTrue(page(hw).endsWith(T1 + "/main.html"));
		assertEquals(mApp.getString(R.string.err_incomplete_task), ShadowToast.getTextOfLatestToast());
		assertNull(BackendServer.submission(ANNA, LISTENING));

		HomeworkActivity guest = download(null, STATION);
		link(guest, "command://startactivity");
		next(guest, "4");
		next(guest, "went");
		link(guest, "command://submit");
		// There is no event to wait for when a guest submits, so half a second passes before
		// checking that no dialog appeared and nothing was recorded.
		long end = System.currentTimeMillis() + 500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertNull(guest.findViewById(R.id.tv_dialog_text));
		assertNull(BackendServer.submission(GUEST, LISTENING));
	}

	@Test
	public void refusedAnswersShowTheBackendsMessage() {
		HomeworkActivity hw = download("anna@school.example", "Plants");
		link(hw, "command://startactivity");
		next(hw, "carbon dioxide");
		link(hw, "command://submit");
		TestSupport.waitFor(() -> hw.findViewById(R.id.tv_dialog_text) != null);
		// The backend's refusal text is shown as it is, and no submission is recorded.
		assertEquals("The deadline of this homework has passed", text(hw, R.id.tv_dialog_text));
		assertNull(BackendServer.submission(ANNA, "5000000000000000000000000000000000000004"));
	}

	@Test
	public void offlineAnswersWaitInTheOutboxUntilTheNextDashboard() throws Exception {
		HomeworkActivity hw = download("anna@school.example", STATION);
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored; setting it to null takes the
		// phone offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		link(hw, "command://startactivity");
		next(hw, "4");
		next(hw, "went");
		link(hw, "command://submit");
		// Offline, submitting shows the default server error, but the answers are kept in the
		// outbox.
		assertEquals(mApp.getString(R.string.err_server_default), text(hw, R.id.tv_dialog_text));
		hw.findViewById(R.id.btn_dialog_one_1).performClick();
		ClassesActivity classes = open(ClassesActivity.class, shadowOf(hw).getNextStartedActivity());
		// The homework already shows under Submitted, although the backend has no submission yet.
		assertEquals("[Open activities] The water cycle; [Submitted] Listening: at the station; [Archive] Irregular verbs; Plants; ",
				rows(classes.findViewById(R.id.lv_classes)));
		assertNull(BackendServer.submission(ANNA, LISTENING));

		shadowOf(cm).setActiveNetworkInfo(online);
		Robolectric.buildActivity(DashboardActivity.class).setup(); // the app opened again, its process still alive
		// Opening a dashboard uploads the outbox; getAnswers() returning null means it has been
		// emptied.
		TestSupport.waitFor(() -> mApp.getDb().getAnswers() == null);
		assertEquals("went", BackendServer.submission(ANNA, LISTENING).getJSONObject("answers").getString(T2));
		assertEquals(1, (int) mApp.getDb().getHomework(LISTENING).getAsInteger("completed"));
	}

	@Test
	public void reportIsFetchedOnceThenShownFromTheFile() throws Exception {
		HomeworkActivity hw = download("anna@school.example", "Irregular verbs");
		link(hw, "command://viewreport");
		TestSupport.waitFor(() -> shadowOf(hw).peekNextStartedActivity() != null);
		ReportActivity report = open(ReportActivity.class, shadowOf(hw).getNextStartedActivity());
		// The report is saved as report.html in the homework's folder, and ReportActivity loads it
		// from that file.
		File file = new File(folder(ANNA, "5000000000000000000000000000000000000002") + "/report.html");
		assertEquals("file://" + file.getPath(), shadowOf((WebView) report.findViewById(R.id.wv_report)).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(file.toPath()));
		assertTrue(html.contains("Report: Irregular verbs") && html.contains("writed"));

		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the report still opens at once from the saved file, with no fetch to wait for.
		link(hw, "command://viewreport");
		assertEquals(ReportActivity.class.getName(), shadowOf(hw).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mediaLinksPlayFromTheTaskFolder() {
		HomeworkActivity hw = download("anna@school.example", STATION);
		link(hw, "command://startactivity");
		String dir = folder(ANNA, LISTENING) + "/" + T1 + "/";
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created collects its shadow, so the player started by the screen can
		// be checked.
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> players.add(s));
		// Registering media info with a 1000 ms duration lets the player prepare and start this
		// file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "station.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		link(hw, "file://" + dir + "station.mp3");
		Intent audio = shadowOf(hw).getNextStartedActivity();
		// The audio link starts MediaPlayerActivity with the file's path in "fileNamePath"; the
		// file must exist in the task folder.
		assertTrue(new File(audio.getStringExtra("fileNamePath")).isFile());
		open(MediaPlayerActivity.class, audio);
		assertEquals(DataSource.toDataSource(dir + "station.mp3"), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// The video's data source throws an IOException, so the player screen shows
		// err_media_no_play and finishes itself.
		ShadowMediaPlayer.addException(DataSource.toDataSource(dir + "clip.mp4"), new IOException("no decoder"));
		link(hw, "file://" + dir + "clip.mp4");
		Activity video = open(MediaPlayerActivity.class, shadowOf(hw).getNextStartedActivity());
		assertEquals(mApp.getString(R.string.err_media_no_play), ShadowToast.getTextOfLatestToast());
		assertTrue(video.isFinishing());
	}
}
