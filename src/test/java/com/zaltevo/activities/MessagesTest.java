/*
 * Robolectric tests of the message screens. They cover the inbox and outbox filled from the
 * backend, a tap that marks a message read, the read screen and where its buttons lead, and a
 * report download that the server refuses. The helpers log in through the form and follow each
 * started intent by building whatever activity class it names. Other helpers call the backend
 * directly over HTTP as a second phone of the same account would, so the app meets messages and a
 * password change it did not make itself.
 */
package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;
import com.zaltevo.utils.AeSimpleSha1;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagesTest {
	/**
	 * User ids of the two student accounts, used as sender and addressee in the sends below.
	 */
	static final String ANNA = "2000000000000000000000000000000000000001", BEN = "2000000000000000000000000000000000000002";

	private final App mApp = (App) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	/** Logs in through the form and returns the dashboard that follows. */
	static Activity dashboard(String mail) {
		// Assumes the log-in succeeded; a null intent here makes launch throw a
		// NullPointerException.
		return launch(shadowOf(TestSupport.logIn(mail, "secret123")).getNextStartedActivity());
	}

	/**
	 * Builds the activity class named in the intent's component and runs its full setup, so a test
	 * can follow any screen without naming its class. A class that cannot be loaded fails the test
	 * as an AssertionError instead of a checked exception.
	 */
	static Activity launch(Intent intent) {
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks a view and returns the screen it opens. */
	static Activity open(Activity from, int view) {
		from.findViewById(view).performClick();
		return launch(shadowOf(from).getNextStartedActivity());
	}

	static String rowText(ListView list, int position, int view) {
		// Asks the adapter for a new row view at the position instead of reading the ListView's
		// children, so the row need not have been laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
	}

	private static String text(Activity activity, int view) {
		return ((TextView) activity.findViewById(view)).getText().toString();
	}

	private static int statusIcon(ListView list, int position) {
		ImageView iv = list.getAdapter().getView(position, null, list).findViewById(R.id.iv_row_message_status);
		// Returns 0 when the icon is hidden, and otherwise the drawable resource it was created
		// from, so tests can compare against R.drawable constants.
		return iv.getVisibility() == View.GONE ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** A message sent from another phone of the same account (secret123 is every student's password). */
	private static void sendElsewhere(String from, String to, String subject) throws Exception {
		// The password is sent as its SHA-1, and the subject is URL-encoded so that characters
		// such as '?' survive in the query string.
		elsewhere("https://messaging.example/gateway20/messaging.php?op=send&pver=2.2&pname=android&account_UID="
				+ from + "&password=" + AeSimpleSha1.Sha1("secret123") + "&addressee_account_UID=" + to
				+ "&message_subject=" + URLEncoder.encode(subject, "UTF-8") + "&message_body=x");
	}

	/** Anna's password changed from another phone: the one this app holds is refused until it is changed back. */
	static void changePasswordElsewhere(String from, String to) throws Exception {
		// An UPDATE registration for Anna that sends the hashed from password as the current one
		// and the hashed to password as the new one, along with her other account fields.
		elsewhere("https://registration.example/gateway20/register.php?op=register&mode=UPDATE&pver=2.2&pname=android&account_UID="
				+ ANNA + "&password=" + AeSimpleSha1.Sha1(from) + "&new_password=" + AeSimpleSha1.Sha1(to)
				+ "&mail_address=anna@school.example&screen_name=Anna&age_group=AG2&time_zone=TZ0&language=IT&country=IT");
	}

	private static void elsewhere(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Fails the test unless the backend's reply contains YES, so a refused send or change
			// stops the test right here.
			assertTrue(new String(in.readAllBytes()).contains("YES"));
		}
	}

	/** Taps the message with this subject; returns the intent of the screen that opens. */
	private static Intent tap(Activity messages, String subject) {
		ListView list = messages.findViewById(R.id.lv_messages);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (rowText(list, i, R.id.tv_message_text).equals(subject)) {
				shadowOf(list).performItemClick(i);
				return shadowOf(messages).getNextStartedActivity();
			}
		throw new AssertionError("no message " + subject);
	}

	@Test
	public void newMessagesAreFetchedIntoInboxAndOutboxAndATapMarksRead() throws Exception {
		Activity dashboard = dashboard("anna@school.example"); // the log-in fetched the 5 homework messages
		// Both messages are created after the log-in. Ben's message goes to Anna's inbox, and
		// Anna's reply goes to her outbox.
		sendElsewhere(BEN, ANNA, "Lunch?");
		sendElsewhere(ANNA, BEN, "Sure");
		Activity messages = open(dashboard, R.id.ib_messages);
		ListView list = messages.findViewById(R.id.lv_messages);
		// Six rows: the five fetched at log-in plus Lunch?, which lands last at position 5.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("Lunch?", rowText(list, 5, R.id.tv_message_text));
		assertEquals(R.drawable.message_unopened, statusIcon(list, 5));

		messages.findViewById(R.id.btn_messages_outbox).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Sure", rowText(list, 0, R.id.tv_message_text));
		// Outbox rows hide the status icon, which statusIcon reports as 0.
		assertEquals(0, statusIcon(list, 0));

		messages.findViewById(R.id.btn_messages_inbox).performClick();
		shadowOf(list).performItemClick(5);
		Intent read = shadowOf(messages).getNextStartedActivity();
		assertEquals(ReadMessageActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("Lunch?", mApp.getDb().getMessage(read.getStringExtra("messageId")).getAsString("mailSubject"));
		// A newly built messages screen rebuilds its rows. Row 5 now shows as opened, so the read
		// state was kept, while untapped row 4 is still unopened.
		ListView again = Robolectric.buildActivity(MessagesActivity.class).setup().get().findViewById(R.id.lv_messages);
		assertEquals(R.drawable.message_opened, statusIcon(again, 5));
		assertEquals(R.drawable.message_unopened, statusIcon(again, 4));
	}

	@Test
	public void readMessageShowsItAndItsButtonsOpenHomeworkReportAndCompose() throws Exception {
		// Id of the homework that the first message points to. The homework is checked as
		// downloaded under this id.
		String hw = "5000000000000000000000000000000000000001";
		Activity messages = open(dashboard("anna@school.example"), R.id.ib_messages);
		Intent message = tap(messages, "New homework: Listening: at the station");
		Activity read = launch(message);
		assertEquals("Ms Novak", text(read, R.id.tv_read_message_from));
		assertEquals("New homework: Listening: at the station", text(read, R.id.tv_read_message_subject));
		// Only the date's shape is checked (yyyy-MM-dd HH:mm:ss), not its value.
		assertTrue(text(read, R.id.tv_read_message_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(read, R.id.tv_read_message_text).startsWith("Listen to the announcement"));
		read.findViewById(R.id.b_message_type).performClick();
		// The first press downloads the homework in the background, so the test waits for the
		// started intent.
		TestSupport.waitFor(() -> shadowOf(read).peekNextStartedActivity() != null);
		Intent homework = shadowOf(read).getNextStartedActivity();
		assertEquals(HomeworkActivity.class.getName(), homework.getComponent().getClassName());
		assertEquals(hw, homework.getStringExtra("homeworkId"));
		assertTrue(mApp.getDb().homeworkIsDownloaded(hw));

		Activity again = launch(message); // already downloaded: opened at once
		again.findViewById(R.id.b_message_type).performClick();
		assertEquals(hw, shadowOf(again).getNextStartedActivity().getStringExtra("homeworkId"));

		Activity report = launch(tap(messages, "Report: Irregular verbs"));
		report.findViewById(R.id.b_message_type).performClick();
		TestSupport.waitFor(() -> shadowOf(report).peekNextStartedActivity() != null);
		Activity shown = launch(shadowOf(report).getNextStartedActivity());
		File page = new File(mApp.getCurrentUser().getUserPath() + "/5000000000000000000000000000000000000002/report.html");
		assertEquals("file://" + page, shadowOf((WebView) shown.findViewById(R.id.wv_report)).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(page.toPath())).contains("Score: 2 / 3"));
		assertTrue(open(report, R.id.b_read_message_forward) instanceof ComposeMessageActivity);
	}

	@Test
	public void aReportTheServerRefusesIsNeitherSavedNorShown() throws Exception {
		Activity messages = open(dashboard("anna@school.example"), R.id.ib_messages);
		// Changing the password on the server after log-in makes the backend refuse the
		// credentials the app still holds.
		changePasswordElsewhere("secret123", "changed456");
		Activity read = launch(tap(messages, "Report: Irregular verbs"));
		read.findViewById(R.id.b_message_type).performClick();
		// Waits for either outcome, a started screen or an Error dialog, so a wrong outcome fails
		// the assertions below instead of timing out.
		TestSupport.waitFor(() -> shadowOf(read).peekNextStartedActivity() != null || text(read, R.id.tv_dialog_title).equals("Error"));
		assertNull(shadowOf(read).peekNextStartedActivity());
		assertFalse(new File(mApp.getCurrentUser().getUserPath() + "/5000000000000000000000000000000000000002/report.html").exists());
	}
}
