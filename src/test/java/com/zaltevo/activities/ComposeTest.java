/*
 * Checks composing messages end to end against BackendServer: choosing recipients through the
 * contacts and group screens, sending, the sender's outbox, a recipient's inbox, and a send the
 * backend refuses. Screens are built separately, so the result intents between them are handed
 * over by hand with receiveResult.
 */
package com.zaltevo.activities;

import static com.zaltevo.activities.MessagesTest.dashboard;
import static com.zaltevo.activities.MessagesTest.launch;
import static com.zaltevo.activities.MessagesTest.open;
import static com.zaltevo.activities.MessagesTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import stubs.BackendServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ComposeTest {

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	/**
	 * Reads each row's subject up to the adapter's count, so rows not yet laid out are included.
	 */
	private static List<String> subjects(Activity messages) {
		ListView list = messages.findViewById(R.id.lv_messages);
		List<String> subjects = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			subjects.add(rowText(list, i, R.id.tv_message_text));
		return subjects;
	}

	@Test
	public void recipientsPickedThroughContactsGetTheMessageSentFromTheOutbox() throws Exception {
		Activity compose = open(open(dashboard("anna@school.example"), R.id.ib_messages), R.id.btn_messages_new);
		// The send button stays invisible until a recipient is chosen.
		assertEquals(View.INVISIBLE, compose.findViewById(R.id.btn_compose_send).getVisibility());
		compose.findViewById(R.id.et_compose_to).performClick();
		Intent pick = shadowOf(compose).getNextStartedActivity();
		Activity contacts = launch(pick);
		ListView list = contacts.findViewById(R.id.lv_contacts);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		ContactsTest.tap(list, "Study group"); // all of it: Ben, Carla and dario, who has not joined yet
		Intent groupIntent = shadowOf(contacts).getNextStartedActivity();
		Activity group = launch(groupIntent);
		group.findViewById(R.id.btn_contacts_groups_select).performClick();
		group.findViewById(R.id.btn_contacts_groups_back).performClick();
		// Each result is fed back by hand: the group screen's goes to the contacts screen, then
		// the contacts screen's goes to the compose screen.
		shadowOf(contacts).receiveResult(groupIntent, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
		contacts.findViewById(R.id.btn_contacts_send).performClick();
		shadowOf(compose).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		// Only two names reach the field, though the whole group was selected.
		assertEquals("Ben, Carla", ((EditText) compose.findViewById(R.id.et_compose_to)).getText().toString());

		((EditText) compose.findViewById(R.id.et_compose_subject)).setText("Homework together?");
		((EditText) compose.findViewById(R.id.et_compose_text)).setText("At the library, 4 pm.");
		compose.findViewById(R.id.btn_compose_send).performClick();
		// Sending ends by starting another screen, which is taken below as the messages screen.
		TestSupport.waitFor(() -> shadowOf(compose).peekNextStartedActivity() != null);
		List<JSONObject> sent = BackendServer.messages();
		// The backend's last two stored messages must be one per recipient, in order, with the
		// first recipient's message first.
		assertEquals(MessagesTest.BEN, sent.get(sent.size() - 2).getString("receiverId"));
		assertEquals("2000000000000000000000000000000000000003", sent.get(sent.size() - 1).getString("receiverId"));
		assertEquals("At the library, 4 pm.", sent.get(sent.size() - 1).getString("mailBody"));

		Activity messages = launch(shadowOf(compose).getNextStartedActivity());
		messages.findViewById(R.id.btn_messages_outbox).performClick();
		// There are two outbox rows with the same subject, because one message was stored per
		// recipient.
		assertEquals(Arrays.asList("Homework together?", "Homework together?"), subjects(messages));

		// Logging in as the first recipient downloads that account's messages, so its inbox must
		// hold the new one.
		Activity inbox = open(dashboard("ben@school.example"), R.id.ib_messages);
		assertTrue(subjects(inbox).contains("Homework together?"));
	}

	@Test
	public void aRefusedSendKeepsTheMessageOnScreenAndSaysSo() throws Exception {
		Activity contacts = ContactsTest.contacts();
		ContactsTest.tap((ListView) contacts.findViewById(R.id.lv_contacts), "Ben");
		Activity compose = open(contacts, R.id.btn_contacts_send);
		EditText text = compose.findViewById(R.id.et_compose_text);
		text.setText("At the library, 4 pm.");
		// The password is changed outside the app, so the stored one no longer matches and the
		// backend refuses the send.
		MessagesTest.changePasswordElsewhere("secret123", "changed456");
		compose.findViewById(R.id.btn_compose_send).performClick();
		// Waits for either outcome, so a wrong one fails the assertions instead of timing out.
		TestSupport.waitFor(() -> shadowOf(compose).peekNextStartedActivity() != null
				|| ((TextView) compose.findViewById(R.id.tv_dialog_title)).getText().toString().equals("Error"));
		assertNull(shadowOf(compose).peekNextStartedActivity());
		assertFalse(compose.isFinishing());
		assertEquals("At the library, 4 pm.", text.getText().toString());
	}
}
