/*
 * Shows the members of one contact group handed in through the intent, lets the user filter them
 * by name and add or remove each one in the shared selection list ContactsActivity.sSelected,
 * singly or all at once. Tapping an unconfirmed member opens an invite overlay instead; sending it
 * runs SendInvitation, whose completion starts ReadContacts to reload contacts and groups into
 * App's static lists and then rebuild this group via getGroup and workWithContacts. Selection is
 * always checked against the matching App.sContacts entry found by getDetails, not the group row.
 * Only one overlay at a time lives in mLlMain, held in mDialog and tracked by popoutVisible.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.adapters.ContactsAdapter;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsGroupsActivity extends Activity implements
		OnItemClickListener, OnClickListener {
	private ListView mListView;
	private ContactsAdapter mAdapter;
	private App mApp;
	/**
	 * True while an overlay is attached to mLlMain; inviteContact does nothing and taps on
	 * confirmed rows are ignored while it is set.
	 */
	private boolean popoutVisible = false;
	private EditText mEtSearch;
	private View mDialog;
	/**
	 * Rows currently given to the adapter, the filtered subset of mContacts; onItemClick positions
	 * index into this list, so it must always be replaced together with the adapter.
	 */
	private ArrayList<ContentValues> mShownContacts;
	/**
	 * Full member list of the group, each row holding at least contact_UID, contact_confirmed and
	 * tag_name.
	 */
	private ArrayList<ContentValues> mContacts;
	/**
	 * Decides what the select button does next; starts true so the first press selects. It follows
	 * presses of that button only, not taps on single rows.
	 */
	private boolean mSelectAll = true;
	private LinearLayout mLlMain;
	/**
	 * Kept so ReadContacts can find this group again in the reloaded App lists.
	 */
	private String mGroupUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_groups_activity);
		mApp = (App) getApplication();
		// The extras must contain "contacts" and "group_uid"; mContacts has to be set before
		// workWithContacts, which sorts it in place.
		mContacts = getIntent().getExtras().getParcelableArrayList("contacts");
		mGroupUid = getIntent().getExtras().getString("group_uid");
		mListView = (ListView) findViewById(R.id.lv_contacts_groups);
		mLlMain = (LinearLayout) findViewById(R.id.ll_contacts_groups_main);
		// Needs mListView already found, since it sets the adapter and also hooks the search
		// field.
		workWithContacts();
		findViewById(R.id.btn_contacts_groups_select).setOnClickListener(this);
		findViewById(R.id.btn_contacts_groups_back).setOnClickListener(this);
		TextView tvLabel = (TextView) findViewById(R.id.tv_label_contacts_groups);
		tvLabel.setText(getIntent().getStringExtra("group_name"));
	}

	/*
	 * Sorts the group contacts, marks the selected ones and fills the list.
	 */
	private void workWithContacts() {
		// Sorts mContacts itself, case-insensitively by tag_name, so later filtering in
		// populateBySearch keeps this order.
		Collections.sort(mContacts, new Comparator<ContentValues>() {
			public int compare(ContentValues n1, ContentValues n2) {
				return n1.getAsString("tag_name").compareToIgnoreCase(
						n2.getAsString("tag_name"));
			}
		});
		mShownContacts = new ArrayList<ContentValues>();
		for (int i = 0; i < mContacts.size(); i++) {
			ContentValues cv = mContacts.get(i);
			// Writes the current selection state into each row for the adapter; it is computed on
			// the App.sContacts entry because that is what sSelected holds.
			cv.put(
					"contact_selected",
					isSelected(getDetails(cv.getAsString("contact_UID"))));
			mShownContacts.add(cv);
		}
		mAdapter = new ContactsAdapter(this, mShownContacts);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Hooks the search field so each keystroke refilters through populateBySearch.
		searchEngine();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A confirmed value of "NO" opens the invite overlay prefilled with the member's address
		// from App.sContacts; any other value toggles selection.
		if (mShownContacts.get(position).getAsString("contact_confirmed")
				.equals("NO")) {
			String uid = mShownContacts.get(position).getAsString("contact_UID");
			String email = getDetails(uid).getAsString("contact_mail_address");
			inviteContact(ContactsGroupsActivity.this, email);
			// Rebuilds the adapter so the rows reflect the current selection flags and search
			// text.
			populateBySearch();
		} else {
			if (!popoutVisible) {
				LinearLayout ll = (LinearLayout) view
						.findViewById(R.id.ll_row_contact);
				ContentValues cv = getDetails(mShownContacts.get(position)
						.getAsString("contact_UID"));
				// cv is the App.sContacts entry; ContentValues equality compares stored keys and
				// values, so contains and indexOf match by content.
				if (ContactsActivity.sSelected.contains(cv)) {
					// Restores the alternating background when deselecting: even positions get
					// contact_gray, odd ones white, e.g. position 3 turns white.
					if (position % 2 == 0) {
						ll.setBackgroundColor(getResources().getColor(
								R.color.contact_gray));
					} else {
						ll.setBackgroundColor(getResources().getColor(
								R.color.white));
					}
					ContactsActivity.sSelected.remove(ContactsActivity.sSelected
							.indexOf(cv));
					// Hides the shared send button on ContactsActivity once the last selected
					// contact is removed.
					if (ContactsActivity.sSelected.size() == 0) {
						ContactsActivity.sBtnSend.setVisibility(View.GONE);
					}
				} else {
					// Only the row view changes here; the contact_selected flag in mShownContacts
					// is refreshed on the next populateBySearch or reload.
					ll.setBackgroundResource(R.drawable.contact_selected);
					ContactsActivity.sSelected.add(cv);
					ContactsActivity.sBtnSend.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// Absorbs every keystroke to the search field and launch a search
	private void searchEngine() {
		mEtSearch = ((EditText) findViewById(R.id.et_search_contacts_groups));
		mEtSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Refilters on every character change, with no delay between keystrokes.
				populateBySearch();
			}
		});
	}

	// Manipulates the array with the data inserted into the search field
	private void populateBySearch() {
		// Case-insensitive substring match on tag_name; empty text keeps every member, and e.g.
		// "an" matches both "Dana" and "ANNE".
		String text = mEtSearch.getText().toString();
		mShownContacts = new ArrayList<ContentValues>();
		for (int i = 0; i < mContacts.size(); i++) {
			String name = mContacts.get(i).getAsString("tag_name").toLowerCase();
			if (name.contains(text.toLowerCase())) {
				ContentValues cv = mContacts.get(i);
				cv.put("contact_selected", isSelected(getDetails(cv.getAsString("contact_UID"))));
				mShownContacts.add(cv);
			}
		}
		// A new adapter each call; the item click listener belongs to the ListView and stays
		// attached.
		mAdapter = new ContactsAdapter(this, mShownContacts);
		mListView.setAdapter(mAdapter);
	}

	private boolean isSelected(ContentValues cv) {
		return ContactsActivity.sSelected.contains(cv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_contacts_groups_select:
			// Works on the whole mContacts, not just the filtered rows, and the rebuilt list shows
			// all members whatever the search text.
			if (mSelectAll) {
				addAll(mContacts);
				mSelectAll = false;
			} else {
				removeAll(mContacts);
				mSelectAll = true;
			}
			break;
		case R.id.btn_contacts_groups_back:
			// Empty result intent: the selection itself lives in ContactsActivity.sSelected.
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		}
	}

	/**
	 * Shows a dialog offering to invite the contact, with the e-mail address
	 * filled in. Sets click listener on Ok and Cancel buttons.
	 * 
	 * @param context
	 *            Used to invoke resources.
	 */
	public void inviteContact(Context context, String email) {
		// Does nothing if an overlay is already showing.
		if (!popoutVisible) {
			// Drops any earlier overlay before building a fresh one, so mLlMain holds at most one.
			mLlMain.removeView(mDialog);
			mDialog = Functions.create_blue_dialog(context);
			// Uses the two-button form of the shared dialog with an editable e-mail field, so the
			// user may change the address before sending.
			mDialog.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
			mDialog.findViewById(R.id.tv_dialog_text).setVisibility(View.GONE);
			mDialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
			final Button b1 = (Button) mDialog.findViewById(R.id.btn_dialog_two_1);
			final Button b2 = (Button) mDialog.findViewById(R.id.btn_dialog_two_2);
			b1.setText("Ok");
			b2.setText("Cancel");
			TextView tvLabel = (TextView) mDialog
					.findViewById(R.id.tv_dialog_title);
			tvLabel.setText(context.getResources().getString(R.string.invite_contact));
			final EditText et = (EditText) mDialog.findViewById(R.id.et_dialog_email);
			et.setText(email, BufferType.EDITABLE);
			b2.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Cancel only hides the overlay; it stays a child of mLlMain until the next
					// removeView.
					mDialog.setVisibility(View.GONE);
					popoutVisible = false;
				}
			});

			b1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String email = et.getText().toString();
					// Sends with resend flag "NO"; when offline, Functions shows its connection
					// dialog in mLlMain and this overlay stays.
					if (Functions.isConnected()) {
						new SendInvitation().execute(email, "NO");
					} else {
						Functions.noConnectionDialog(ContactsGroupsActivity.this,
								null, mLlMain);
					}
				}
			});
			mLlMain.addView(mDialog);
			popoutVisible = true;
		}
	}

	// returns contacts details
	private ContentValues getDetails(String UID) {
		// Linear scan of App.sContacts for the first entry with this contact_UID; returns null
		// when none matches. Phone contacts have no contact_UID and are passed over by the null
		// check.
		ContentValues values = null;
		for (int i = 0; i < App.sContacts.size(); i++) {
			String uid = App.sContacts.get(i).getAsString("contact_UID");
			if (uid != null && uid.equals(UID)) {
				values = App.sContacts.get(i);
				break;
			}
		}
		return values;
	}

	// selects all the contacts of the given list
	private void addAll(ArrayList<ContentValues> array) {
		// Counts contacts newly added to sSelected; the adapter is rebuilt only when at least one
		// was added, while the send button is shown either way.
		int counter = 0;
		mShownContacts = new ArrayList<ContentValues>();
		for (int i = 0; i < array.size(); i++) {
			String uid = array.get(i).getAsString("contact_UID");
			ContentValues cv = getDetails(uid);
			// A contact already selected is not added a second time.
			if (!isSelected(cv)) {
				ContactsActivity.sSelected.add(cv);
				counter++;
			}
			// The flag is set on the App.sContacts entry, and those entries, not the group rows,
			// become the shown rows.
			cv.put("contact_selected", true);
			mShownContacts.add(cv);
		}
		if (counter > 0) {
			mAdapter = new ContactsAdapter(this, mShownContacts);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
		ContactsActivity.sBtnSend.setVisibility(View.VISIBLE);
	}

	// deselects all the contacts of the given list
	private void removeAll(ArrayList<ContentValues> array) {
		// Mirror of addAll: counts removals, rebuilds only if something was removed, and hides the
		// send button when sSelected ends empty.
		int counter = 0;
		mShownContacts = new ArrayList<ContentValues>();
		for (int i = 0; i < array.size(); i++) {
			String uid = array.get(i).getAsString("contact_UID");
			ContentValues cv = getDetails(uid);
			if (isSelected(cv)) {
				ContactsActivity.sSelected.remove(ContactsActivity.sSelected
						.indexOf(cv));
				counter++;
			}
			cv.put("contact_selected", false);
			mShownContacts.add(cv);
		}
		if (counter > 0) {
			mAdapter = new ContactsAdapter(this, mShownContacts);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
		if (ContactsActivity.sSelected.size() == 0) {
			ContactsActivity.sBtnSend.setVisibility(View.GONE);
		}
	}

	// Asynctask to get contacts and groups from the server, merged with the
	// contacts read from the phone. When done, the group list is reloaded.
	private class ReadContacts extends AsyncTask<String, Void, IOException> {
		/**
		 * Buffers filled on the background thread; they reach App only after the server read has
		 * fully succeeded.
		 */
		ArrayList<ContentValues> contacts = new ArrayList<ContentValues>();
		ArrayList<ContentValues> shared_contacts = new ArrayList<ContentValues>();
		ArrayList<ContentValues> sim_contacts;
		ArrayList<ArrayList<ContentValues>> groups = new ArrayList<ArrayList<ContentValues>>();
		ArrayList<ArrayList<ContentValues>> shared_groups = new ArrayList<ArrayList<ContentValues>>();
		ArrayList<ContentValues> groups_details = new ArrayList<ContentValues>();
		ArrayList<ContentValues> shared_groups_details = new ArrayList<ContentValues>();

		@Override
		protected IOException doInBackground(String... params) {
			// The returned exception is always null; a failure shows only as App lists left
			// unchanged.
			createContactsList();
			return null;
		}

		@Override
		protected void onPostExecute(IOException result) {
			// Runs on the UI thread; finds this group's member list in the fresh data, and a null
			// result (group gone) is shown as an empty list.
			mContacts = getGroup(mGroupUid);
			if (mContacts == null) { // the group is no longer among the user's
				mContacts = new ArrayList<ContentValues>();
			}
			workWithContacts();
		}

		private void createContactsList() {
			if (!getContactsFromServer()) {
				return; // the lists held so far are kept
			}
			// The phone is read only after a successful server read.
			sim_contacts = getContacts(ContactsGroupsActivity.this);
			// Rebuilds App.sContacts in this order: own contacts, shared contacts, phone contacts
			// not already known by address, then group and shared-group detail rows.
			App.sContacts = new ArrayList<ContentValues>();
			App.sContacts.addAll(contacts);
			App.sContacts.addAll(shared_contacts);
			// At this point App.sContacts holds only server contacts, so checkUnicate compares
			// each phone address with those alone; i is stepped back after a removal so the
			// element shifted into i is not skipped.
			for (int i = 0; i < sim_contacts.size(); i++) {// Drop phone contacts already known by e-mail
				if (!checkUnicate(sim_contacts.get(i))) {
					sim_contacts.remove(i);
					i--;
				}
			}
			App.sContacts.addAll(sim_contacts);
			App.sContacts.addAll(groups_details);
			App.sContacts.addAll(shared_groups_details);

			// Both lists are filled in the same order, so index i in sGroupsDetails describes the
			// member list at index i in sGroupsContacts; getGroup depends on this.
			App.sGroupsContacts = new ArrayList<ArrayList<ContentValues>>();
			App.sGroupsDetails = new ArrayList<ContentValues>();

			App.sGroupsContacts.addAll(groups);
			App.sGroupsContacts.addAll(shared_groups);
			App.sGroupsDetails.addAll(groups_details);
			App.sGroupsDetails.addAll(shared_groups_details);
		}

		/**
		 * True when no entry's contact_mail_address equals the phone contact's tag_email; the
		 * match is exact and case-sensitive, so an address differing only in case counts as new.
		 */
		private boolean checkUnicate(ContentValues cv) {
			boolean result = true;
			for (int i = 0; i < App.sContacts.size(); i++) {
				if (App.sContacts.get(i).getAsString("contact_mail_address")
						.equals(cv.getAsString("tag_email"))) {
					result = false;
					break;
				}
			}
			return result;
		}

		/**
		 * Builds the request from the current user's id and hashed password and masks the password
		 * in the log. A missing array or any network or JSON error returns false, leaving the
		 * buffers partly filled but unpublished.
		 */
		private boolean getContactsFromServer() {
			try {
				String account_UID = mApp.getCurrentUser().getId();
				String sha1Password = mApp.getCurrentUser().getSha1Password();
				String url = "https://server.example/gateway20/alldata.php?op=getcontactslist&pver=2.2&pname=android";
				url += "&password=" + sha1Password;
				url += "&account_UID=" + account_UID;

				WriteDebug.log("Login URL: " + url.replace("&password=" + sha1Password, "&password=***"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());
				WriteDebug.log("Login response: " + jsonResp);
				JSONObject jsonObject = new JSONObject(jsonResp);

				JSONArray contactsJArray = jsonObject.getJSONArray("contacts");
				for (int i = 0; i < contactsJArray.length(); i++) {
					ContentValues cv = new ContentValues();
					JSONObject json = contactsJArray.getJSONObject(i);
					// tag_name copies screen_name so sorting and search work the same for
					// contacts, phone entries and groups.
					cv.put("contact_UID", json.getString("contact_UID"));
					cv.put("contact_screen_name",
							json.getString("screen_name"));
					cv.put("contact_confirmed", json.getString("confirmed"));
					cv.put("contact_is_self", json.getString("is_self"));
					cv.put("contact_mail_address",
							json.getString("mail_address"));
					cv.put("tag_name", json.getString("screen_name"));
					contacts.add(cv);
				}
				JSONArray shared_contactsJArray = jsonObject
						.getJSONArray("shared_contacts");
				for (int i = 0; i < shared_contactsJArray.length(); i++) {
					ContentValues cv = new ContentValues();
					JSONObject json = shared_contactsJArray.getJSONObject(i);
					cv.put("contact_UID", json.getString("contact_UID"));
					cv.put("contact_screen_name",
							json.getString("screen_name"));
					cv.put("contact_confirmed", json.getString("confirmed"));
					cv.put("contact_mail_address",
							json.getString("mail_address"));
					cv.put("contact_is_self", json.getString("is_self"));
					cv.put("tag_name", json.getString("screen_name"));
					shared_contacts.add(cv);
				}
				JSONArray groupsJArray = jsonObject.getJSONArray("groups");
				// Each group gives one details row of type "group" and one member list, added to
				// groups at the same index.
				for (int i = 0; i < groupsJArray.length(); i++) {
					ContentValues cv = new ContentValues();
					cv.put("group_name", groupsJArray.getJSONObject(i)
							.getString("group_name"));
					cv.put("group_uid", groupsJArray.getJSONObject(i)
							.getString("group_UID"));
					cv.put("tag_name", groupsJArray.getJSONObject(i)
							.getString("group_name"));
					cv.put("type", "group");
					groups_details.add(cv);

					JSONArray jArray = groupsJArray.getJSONObject(i)
							.getJSONArray("group_contacts");
					ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>();
					for (int j = 0; j < jArray.length(); j++) {
						// Member rows carry only UID, screen name, confirmed state and tag_name;
						// the e-mail address comes from App.sContacts through getDetails.
						ContentValues cv1 = new ContentValues();
						JSONObject json = jArray.getJSONObject(j);
						cv1.put("contact_UID", json.getString("contact_UID"));
						cv1.put("contact_screen_name",
								json.getString("screen_name"));
						cv1.put("contact_confirmed", json.getString("confirmed"));
						cv1.put("tag_name", json.getString("screen_name"));
						arrayList.add(cv1);
					}
					groups.add(arrayList);
				}
				JSONArray shared_groupsJArray = jsonObject
						.getJSONArray("shared_groups");
				for (int i = 0; i < shared_groupsJArray.length(); i++) {
					ContentValues cv = new ContentValues();
					cv.put("group_name", shared_groupsJArray.getJSONObject(i)
							.getString("group_name"));
					cv.put("group_uid", shared_groupsJArray.getJSONObject(i)
							.getString("group_UID"));
					cv.put("tag_name", shared_groupsJArray.getJSONObject(i)
							.getString("group_name"));
					// Same as for own groups, but marked "shared_group" and kept in the shared
					// lists.
					cv.put("type", "shared_group");
					shared_groups_details.add(cv);

					JSONArray jArray = shared_groupsJArray.getJSONObject(i)
							.getJSONArray("group_contacts");
					ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>();
					for (int j = 0; j < jArray.length(); j++) {
						ContentValues cv1 = new ContentValues();
						JSONObject json = jArray.getJSONObject(j);
						cv1.put("contact_UID", json.getString("contact_UID"));
						cv1.put("contact_screen_name",
								json.getString("screen_name"));
						cv1.put("contact_confirmed", json.getString("confirmed"));
						cv1.put("tag_name", json.getString("screen_name"));
						arrayList.add(cv1);
					}
					shared_groups.add(arrayList);
				}
				return true;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		// Retrieve contacts from the phone
		public ArrayList<ContentValues> getContacts(Context ctx) {
			// For each phone contact, queries its e-mail rows; every non-empty address with a
			// display name becomes a "local_contact" entry. contains drops rows equal in name and
			// address, so two identical rows give one entry.
			ArrayList<ContentValues> _contacts = new ArrayList<ContentValues>();
			ContentResolver cr = ctx.getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null, null);
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					Cursor cur1 = cr.query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID
									+ " = ?", new String[] { id }, null);

					while (cur1.moveToNext()) {
						String name = cur1
								.getString(cur1
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
						String email = cur1
								.getString(cur1
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						if (email != null && name != null && !email.equals("")) {
							ContentValues cv = new ContentValues();
							cv.put("tag_name", name);
							cv.put("tag_email", email);
							cv.put("type", "local_contact");
							if (!_contacts.contains(cv)) {
								_contacts.add(cv);
							}
						}
					}
					// Each per-contact cursor is closed before the next contact is read.
					cur1.close();
				}
			}
			cur.close();
			return _contacts;
		}
	}

	public class SendInvitation extends AsyncTask<String, Void, IOException> {
		/**
		 * Stays as the generic server error when no answer is parsed, so the user still sees a
		 * message.
		 */
		String resultMsg = getString(R.string.err_server_default); // kept when no answer is read
		/**
		 * Empty unless the server answers; onPostExecute compares it with "YES".
		 */
		String resultResult = "";
		String email;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLlMain.removeView(mDialog);
			mDialog = Functions.create_blue_dialog(ContactsGroupsActivity.this);
			mDialog.findViewById(R.id.btn_dialog_two_1).setVisibility(View.GONE);
			mDialog.findViewById(R.id.btn_dialog_two_2).setVisibility(View.GONE);
			mDialog.findViewById(R.id.tv_dialog_title).setVisibility(View.GONE);
			mDialog.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
			mDialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			TextView tvLabel = (TextView) mDialog.findViewById(R.id.tv_dialog_text);
			tvLabel.setText(getResources().getString(R.string.send_invitation));
			mLlMain.addView(mDialog);
			popoutVisible = true;
		}

		@Override
		protected IOException doInBackground(String... params) {
			String account_UID = mApp.getCurrentUser().getId();
			String sha1Password = mApp.getCurrentUser().getSha1Password();
			// params[0] is the address and params[1] the resend flag; email is kept so the Resend
			// button can send to the same address.
			email = params[0];
			String resend = params[1];// "YES" for reinvitation
			String url = "https://server.example/gateway20/messaging.php?op=invite&pver=2.2&pname=android";
			url += "&password=" + sha1Password;
			url += "&account_UID=" + account_UID;
			// The address is URI-encoded so characters such as '+' or '&' survive in the query
			// string.
			url += "&mail_address=" + Uri.encode(email);
			url += "&invite_resend=" + resend;
			WriteDebug.log("Login URL: " + url.replace("&password=" + sha1Password, "&password=***"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			// Any error leaves resultMsg at its default and resultResult empty.
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());
				WriteDebug.log("Login response: " + jsonResp);
				JSONObject jsonObject = new JSONObject(jsonResp);
				String result = jsonObject.getString("result");
				resultMsg = jsonObject.getString("message");
				resultResult = result;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(IOException result) {
			super.onPostExecute(result);
			// An exact match on this server message offers a resend; any other message is shown
			// and a reload starts.
			if (resultMsg.equals("User has been already invited")) {
				reinviteMessageDialog();
			} else {
				normalMessageDialog();
				new ReadContacts().execute("");
				// On a "YES" result the search text is cleared, which refilters through the
				// watcher.
				if (resultResult.equals("YES")) {
					mEtSearch.setText("", BufferType.EDITABLE);
					new ReadContacts().execute("");
				}
			}
		}

		/**
		 * Offers Resend and Cancel with the server message as text.
		 */
		private void reinviteMessageDialog() {
			mLlMain.removeView(mDialog);
			mDialog = Functions.create_blue_dialog(ContactsGroupsActivity.this);
			mDialog.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
			mDialog.findViewById(R.id.tv_dialog_title).setVisibility(View.GONE);
			mDialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
			mDialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			final Button b1 = (Button) mDialog
					.findViewById(R.id.btn_dialog_two_1);
			b1.setText("Resend");
			final Button b2 = (Button) mDialog
					.findViewById(R.id.btn_dialog_two_2);
			b2.setText("Cancel");
			TextView tvLabel = (TextView) mDialog
					.findViewById(R.id.tv_dialog_text);
			tvLabel.setText(resultMsg);
			b1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A new task is needed because an AsyncTask instance runs only once; "YES"
					// marks the request as a reinvitation.
					new SendInvitation()
							.execute(email, "YES");
				}
			});
			b2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.setVisibility(View.GONE);
					popoutVisible = false;
				}
			});
			mLlMain.addView(mDialog);
			popoutVisible = true;
		}

		/**
		 * Shows the server message with a single Ok button that only hides the overlay.
		 */
		private void normalMessageDialog() {
			mLlMain.removeView(mDialog);
			mDialog = Functions.create_blue_dialog(ContactsGroupsActivity.this);
			mDialog.findViewById(R.id.btn_dialog_two_1).setVisibility(View.GONE);
			mDialog.findViewById(R.id.btn_dialog_two_2).setVisibility(View.GONE);
			mDialog.findViewById(R.id.tv_dialog_title).setVisibility(View.GONE);
			mDialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
			mDialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			final Button b1 = (Button) mDialog.findViewById(R.id.btn_dialog_one_1);
			b1.setText("Ok");
			TextView tvLabel = (TextView) mDialog.findViewById(R.id.tv_dialog_text);
			tvLabel.setText(resultMsg);
			b1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.setVisibility(View.GONE);
					popoutVisible = false;
				}
			});
			mLlMain.addView(mDialog);
			popoutVisible = true;
		}
	}

	// returns list of contacts in a group
	private ArrayList<ContentValues> getGroup(String uid) {
		// Matches group_uid in App.sGroupsDetails and returns the member list at the same index in
		// App.sGroupsContacts; null when no group matches.
		ArrayList<ContentValues> list = null;
		for (int i = 0; i < App.sGroupsDetails.size(); i++) {
			if (App.sGroupsDetails.get(i).getAsString("group_uid").equals(uid)) {
				list = App.sGroupsContacts.get(i);
				break;
			}
		}
		return list;
	}

	@Override
	public void onBackPressed() {
		// Same result as the back button: RESULT_OK with no extras.
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
		finish();
	}
}
