/*
 * Drives the contacts screen and its group screen under Robolectric against a backend started
 * before each test. The tests check the sorted list, search filtering, a selection passed on to
 * compose, the invite and resend dialogs, group select-all, and a refused fetch. Each test begins
 * with contacts(), which opens the screen from Anna's dashboard and waits for the list to arrive;
 * names() and tap() then read and click rows by their shown text. The dialog in view is reached
 * through the static ContactsActivity.sDialog and the selection through
 * ContactsActivity.sSelected, so press() must wait until sDialog has been replaced before anything
 * reads it.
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
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import stubs.BackendServer;
import stubs.PhoneContactsProvider;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsTest {

	@Before
	public void backend() {
		// The backend is started again for every test, so invitations and pending states from one
		// test do not leak into the next.
		TestSupport.startBackend();
		// Clearing before adding keeps phone contacts from an earlier test out of the list; the
		// expected lists below show Zoe as a phone-only row and no row named Benny.
		PhoneContactsProvider.clear();
		PhoneContactsProvider.add("Benny", "ben@school.example"); // known to the server by this address
		PhoneContactsProvider.add("Zoe", "zoe@mail.example");
	}

	/** Anna's contacts screen, opened from the dashboard once its list has come. */
	static Activity contacts() {
		Activity contacts = open(dashboard("anna@school.example"), R.id.ib_contacts);
		// The list arrives asynchronously, and names() calls getAdapter().getCount(), which would
		// fail on the null adapter the screen starts with.
		TestSupport.waitFor(() -> ((ListView) contacts.findViewById(R.id.lv_contacts)).getAdapter() != null);
		return contacts;
	}

	/**
	 * Reads each row's tv_contact text in adapter order, so equality checks on the result also
	 * check the screen's sorting; an empty adapter gives an empty list.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(rowText(list, i, R.id.tv_contact));
		return names;
	}

	static void tap(ListView list, String name) {
		// The name must be in the list at the moment of the click; indexOf picks the first row
		// with that text if two rows share it.
		TestSupport.waitFor(() -> true); // a new adapter is laid out first
		shadowOf(list).performItemClick(names(list).indexOf(name));
	}

	private static String text(View dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Presses the dialog's first button and waits for the backend's answer to show. */
	private static void press(int button) {
		// The dialog is captured before the click so the wait can tell the backend's answer dialog
		// from the one that asked; it ends only when sDialog is a different view whose pb_dialog
		// progress bar is GONE.
		View asked = ContactsActivity.sDialog;
		asked.findViewById(button).performClick();
		TestSupport.waitFor(() -> ContactsActivity.sDialog != asked && ContactsActivity.sDialog.findViewById(R.id.pb_dialog).getVisibility() == View.GONE);
	}

	@Test
	public void listsAllKindsSortedSearchesAndSendsTheSelectionToCompose() {
		Activity contacts = contacts();
		ListView list = contacts.findViewById(R.id.lv_contacts);
		assertEquals(Arrays.asList("Ben", "Carla", "dario@mail.example", "English 2B", "Ms Novak", "Science 2B", "Study group", "Zoe"),
				names(list));
		// The send button stays hidden while nothing is selected.
		assertEquals(View.GONE, contacts.findViewById(R.id.btn_contacts_send).getVisibility());
		EditText search = contacts.findViewById(R.id.et_search_contacts);
		search.setText("AR");
		assertEquals(Arrays.asList("Carla", "dario@mail.example"), names(list));
		tap(list, "Carla");
		// Clearing the search brings back the full list and keeps Carla selected, so tapping Ben
		// gives two selected contacts.
		search.setText("");
		tap(list, "Ben");
		contacts.findViewById(R.id.btn_contacts_send).performClick();
		Activity compose = launch(shadowOf(contacts).getNextStartedActivity());
		assertTrue(compose instanceof ComposeMessageActivity);
		// Carla was tapped first, yet the recipients read "Ben, Carla", so they follow the list's
		// order, not the order of the taps.
		assertEquals("Ben, Carla", ((EditText) compose.findViewById(R.id.et_compose_to)).getText().toString());
		assertEquals(View.VISIBLE, compose.findViewById(R.id.btn_compose_send).getVisibility());
	}

	@Test
	public void inviteByButtonOrTapIsSentAndListedAndASecondInviteOffersResend() throws Exception {
		Activity contacts = contacts();
		ListView list = contacts.findViewById(R.id.lv_contacts);
		contacts.findViewById(R.id.btn_invite_contact).performClick();
		((EditText) ContactsActivity.sDialog.findViewById(R.id.et_dialog_email)).setText("eve@mail.example");
		// btn_dialog_two_1 sends the address typed into the invite dialog; press() returns once
		// the result dialog is shown.
		press(R.id.btn_dialog_two_1);
		assertEquals("The invitation has been sent", text(ContactsActivity.sDialog, R.id.tv_dialog_text));
		TestSupport.waitFor(() -> names(list).contains("eve@mail.example"));
		// btn_dialog_one_1 closes the result dialog so the next tap starts from a clean screen.
		ContactsActivity.sDialog.findViewById(R.id.btn_dialog_one_1).performClick();

		tap(list, "Zoe"); // a phone contact: invited by its address, then known to the server by it
		assertEquals("zoe@mail.example", text(ContactsActivity.sDialog, R.id.et_dialog_email));
		press(R.id.btn_dialog_two_1);
		TestSupport.waitFor(() -> names(list).contains("zoe@mail.example"));
		// After the invite, the contact is listed under its address, and its phone-name row is
		// gone rather than shown twice.
		assertFalse(names(list).contains("Zoe"));
		ContactsActivity.sDialog.findViewById(R.id.btn_dialog_one_1).performClick();

		tap(list, "dario@mail.example"); // pending since before
		// The first press on a pending contact only offers a resend: the total of three
		// invitations below is eve, zoe and this resend.
		press(R.id.btn_dialog_two_1);
		Button resend = ContactsActivity.sDialog.findViewById(R.id.btn_dialog_two_1);
		assertEquals("Resend", resend.getText().toString());
		press(R.id.btn_dialog_two_1);
		assertEquals("The invitation has been sent again", text(ContactsActivity.sDialog, R.id.tv_dialog_text));
		CountDownLatch refreshed = new CountDownLatch(1); // the list's refresh, queued before, ends first
		// The serial executor runs tasks in order, so this countdown runs only after the list
		// refresh queued before it; the invitations are read only once that refresh has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
		TestSupport.waitFor(() -> refreshed.getCount() == 0);
		List<JSONObject> sent = BackendServer.invitations();
		assertEquals(3, sent.size());
		assertEquals("dario@mail.example", sent.get(2).getString("mail_address"));
		assertTrue(sent.get(2).getBoolean("resend"));
	}

	@Test
	public void groupShowsMembersSelectsAllOrNoneOffersInviteAndComposeKeepsOnlyConfirmed() {
		Activity contacts = contacts();
		tap((ListView) contacts.findViewById(R.id.lv_contacts), "Study group");
		// The group screen is started for a result, so this intent is kept and later handed back
		// with receiveResult.
		Intent groupIntent = shadowOf(contacts).getNextStartedActivity();
		Activity group = launch(groupIntent);
		assertEquals("Study group", text(group.getWindow().getDecorView(), R.id.tv_label_contacts_groups));
		ListView members = group.findViewById(R.id.lv_contacts_groups);
		assertEquals(Arrays.asList("Ben", "Carla", "dario@mail.example"), names(members));

		tap(members, "dario@mail.example");
		// Tapping a pending member in the group opens the invite dialog prefilled with its
		// address; btn_dialog_two_2 closes it without inviting.
		assertEquals("dario@mail.example", text(group.getWindow().getDecorView(), R.id.et_dialog_email));
		group.findViewById(R.id.btn_dialog_two_2).performClick();

		View select = group.findViewById(R.id.btn_contacts_groups_select);
		// The select button toggles: the first click selects all three members, the second clears
		// them, and the third selects all three again.
		select.performClick();
		assertEquals(3, ContactsActivity.sSelected.size());
		select.performClick();
		assertEquals(0, ContactsActivity.sSelected.size());
		select.performClick();
		group.findViewById(R.id.btn_contacts_groups_back).performClick();
		// Robolectric does not deliver a finished activity's result by itself, so the group's
		// result code and intent are passed back to the contacts screen by hand.
		shadowOf(contacts).receiveResult(groupIntent, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());

		assertEquals(View.VISIBLE, contacts.findViewById(R.id.btn_contacts_send).getVisibility());
		Activity compose = open(contacts, R.id.btn_contacts_send);
		assertEquals("Ben, Carla", ((EditText) compose.findViewById(R.id.et_compose_to)).getText().toString());
	}

	@Test
	public void aRefusedContactsFetchKeepsNoListAndReplacesNone() throws Exception {
		Activity dashboard = dashboard("anna@school.example");
		MessagesTest.changePasswordElsewhere("secret123", "changed456");
		Activity refused = open(dashboard, R.id.ib_contacts);
		ListView refusedList = refused.findViewById(R.id.lv_contacts);
		// The wait ends on either outcome, a list or an error dialog titled "Error", so a refused
		// fetch does not hang it; the assertion below then requires that no adapter was set.
		TestSupport.waitFor(() -> refusedList.getAdapter() != null || text(refused.getWindow().getDecorView(), R.id.tv_dialog_title).equals("Error"));
		assertNull(refusedList.getAdapter());
		MessagesTest.changePasswordElsewhere("changed456", "secret123");
		// With the password restored, opening the screen again fetches the list anew instead of
		// reusing the refused state.
		Activity contacts = open(dashboard, R.id.ib_contacts); // fetched again
		ListView list = contacts.findViewById(R.id.lv_contacts);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		tap(list, "Study group");
		Activity group = launch(shadowOf(contacts).getNextStartedActivity());
		ListView members = group.findViewById(R.id.lv_contacts_groups);
		MessagesTest.changePasswordElsewhere("secret123", "changed456");
		tap(members, "dario@mail.example");
		// The adapter is kept by identity so the wait can see when the group list is rebuilt after
		// the refused invite and refused refetch.
		Object shown = members.getAdapter();
		group.findViewById(R.id.btn_dialog_two_1).performClick(); // refused, then the list is fetched again, refused too
		TestSupport.waitFor(() -> members.getAdapter() != shown);
		// Although the refetch is refused too, the rebuilt list still holds the same three
		// members.
		assertEquals(Arrays.asList("Ben", "Carla", "dario@mail.example"), names(members));
	}

	@Test
	public void selectionOutlivesAnInviteAndSelectAllKeepsTheWholeGroupInView() {
		Activity contacts = contacts();
		ListView list = contacts.findViewById(R.id.lv_contacts);
		tap(list, "Ben");
		tap(list, "Zoe"); // a phone contact: the invite dialog, cancelled, asked again and cancelled
		// The number of child views in sLlMain is taken while the first invite dialog is open; an
		// equal count after the second tap means the cancelled dialog was removed rather than
		// stacked.
		int views = ContactsActivity.sLlMain.getChildCount();
		ContactsActivity.sDialog.findViewById(R.id.btn_dialog_two_2).performClick();
		tap(list, "Zoe");
		assertEquals(views, ContactsActivity.sLlMain.getChildCount()); // the cancelled dialog made way
		ContactsActivity.sDialog.findViewById(R.id.btn_dialog_two_2).performClick();
		// Ben's selection survives both cancelled dialogs, so the send button is shown.
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.btn_contacts_send).getVisibility());
		tap(list, "Study group");
		Activity group = launch(shadowOf(contacts).getNextStartedActivity());
		ListView members = group.findViewById(R.id.lv_contacts_groups);
		ViewGroup dialogs = group.findViewById(R.id.ll_contacts_groups_main);
		tap(members, "dario@mail.example");
		// Same check in the group screen: the dialogs are added to ll_contacts_groups_main, and a
		// cancelled one must not remain there.
		views = dialogs.getChildCount();
		group.findViewById(R.id.btn_dialog_two_2).performClick();
		tap(members, "dario@mail.example");
		assertEquals(views, dialogs.getChildCount());
		group.findViewById(R.id.btn_dialog_two_2).performClick();
		// Only Ben is selected before select-all; afterwards all three members are selected and
		// all three rows are still listed.
		assertEquals(1, ContactsActivity.sSelected.size());
		group.findViewById(R.id.btn_contacts_groups_select).performClick();
		assertEquals(Arrays.asList("Ben", "Carla", "dario@mail.example"), names(members));
		assertEquals(3, ContactsActivity.sSelected.size());
	}
}
