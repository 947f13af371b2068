/*
 * Lets the user write a message to one or more contacts and send it to a web gateway in the
 * background. Recipients arrive as a list of ContentValues from one of two places: the launching
 * intent in onCreate, or ContactsActivity through onActivityResult under request code 1. Both
 * paths keep only entries whose contact_confirmed is YES and store them in mContacts. mContacts
 * sets the To field text, whether the Send button shows, and the addressee list that SendMessage
 * builds. SendMessage shows a progress panel inside mLlMain and performs an HTTP GET; on success
 * it opens MessagesActivity and closes this screen.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.threads.DownloadMessagesThread;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ComposeMessageActivity extends Activity implements View.OnClickListener {

	private EditText mTo, mSubject, mText;
	private Button bSend;
	private App mApp;
	private LinearLayout mLlMain;
	/**
	 * Confirmed recipients. It is null only until onCreate finishes; after that it is always a
	 * list, possibly empty.
	 */
	private ArrayList<ContentValues> mContacts = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose_message);
		mApp = (App) getApplication();

		mTo = (EditText) findViewById(R.id.et_compose_to);
		mSubject = (EditText) findViewById(R.id.et_compose_subject);
		mText = (EditText) findViewById(R.id.et_compose_text);
		bSend = (Button) findViewById(R.id.btn_compose_send);

		findViewById(R.id.btn_compose_back).setOnClickListener(this);
		bSend.setOnClickListener(this);
		mLlMain = (LinearLayout) findViewById(R.id.ll_compose_main);
		mTo.setOnClickListener(this);

		ArrayList<ContentValues> auxArray = getIntent()
				.getParcelableArrayListExtra("contact_selected");
		if (auxArray != null) {
			mContacts = new ArrayList<ContentValues>();
			// Only confirmed contacts are kept as recipients
			for (int i = 0; i < auxArray.size(); i++) {
				String confirmed = auxArray.get(i).getAsString(
						"contact_confirmed");
				if (confirmed != null && confirmed.equals("YES")) {
					mContacts.add(auxArray.get(i));
				}
			}
		}

		if (mContacts == null) {
			mContacts = new ArrayList<ContentValues>();
			// With no recipients passed in, the shared ContactsActivity.sSelected list is reset to
			// a new empty list.
			ContactsActivity.sSelected = new ArrayList<>();
		}

		// Send is shown only when at least one recipient exists.
		if (mContacts.size() > 0) {
			bSend.setVisibility(View.VISIBLE);
		} else {
			bSend.setVisibility(View.INVISIBLE);
		}

		populateEdittext();
	}

	/**
	 * Joins the tag_name of every recipient with a comma and a space, so names A, B and C become
	 * "A, B, C". With no recipients the field is left unchanged.
	 */
	private void populateEdittext() {
		if (mContacts.size() > 0) {
			String to = mContacts.get(0).getAsString("tag_name");
			for (int i = 1; i < mContacts.size(); i++) {
				to += ", " + mContacts.get(i).getAsString("tag_name");
			}
			mTo.setText(to, TextView.BufferType.EDITABLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_compose_back:
			finish();
			break;

		case R.id.btn_compose_send:
			// This size check guards SendMessage, which reads mContacts.get(0) without checking
			// the size.
			if (mContacts.size() > 0) {
				if (Functions.isConnected()) {
					// Subject and body reach doInBackground as params[0] and params[1].
					new SendMessage().execute(mSubject.getText().toString(),
							mText.getText().toString());
				} else {
					Functions.noConnectionDialog(this, null,
							findViewById(R.id.ll_compose_main));
				}
			}
			break;

		// Tapping the To field opens the contact picker with type set to true. The result comes
		// back to onActivityResult under request code 1.
		case R.id.et_compose_to:
			Intent contacts = new Intent(this, ContactsActivity.class);
			contacts.putExtra("type", true);
			startActivityForResult(contacts, 1);
			break;

		default:
			break;
		}
	}

	/*
	 * If no contact list exists, the contact picker is opened again;
	 * otherwise the activity is closed.
	 */

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (mContacts == null) {
			Intent contacts = new Intent(this, ContactsActivity.class);
			contacts.putExtra("type", true);
			startActivityForResult(contacts, 1);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// A successful pick replaces the earlier recipients entirely rather than adding to
				// them.
				mContacts = new ArrayList<ContentValues>();
				// Only confirmed contacts are kept, as in onCreate
				for (ContentValues cv : data.<ContentValues>getParcelableArrayListExtra("contact_selected"))
					if ("YES".equals(cv.getAsString("contact_confirmed")))
						mContacts.add(cv);
				populateEdittext();
			}
			if (mContacts == null) {
				mContacts = new ArrayList<ContentValues>();
			}
			// Any other result code keeps the earlier recipients; the button visibility is
			// refreshed in either case.
			if (mContacts.size() > 0) {
				bSend.setVisibility(View.VISIBLE);
			} else {
				bSend.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	/**
	 * Sends the message on a worker thread. Params are the subject and then the body, and the
	 * Boolean result tells onPostExecute whether the gateway accepted it.
	 */
	public class SendMessage extends AsyncTask<String, Void, Boolean> {

		/**
		 * Progress panel that onPreExecute adds to mLlMain and onPostExecute hides without
		 * removing it.
		 */
		View mView;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mView = Functions.create_blue_dialog(ComposeMessageActivity.this);
			TextView tv_title = (TextView) mView
					.findViewById(R.id.tv_dialog_title);
			tv_title.setText(getResources().getString(R.string.sending_message));
			// The text line and all button rows are hidden, leaving the title with the sending
			// message.
			mView.findViewById(R.id.tv_dialog_text).setVisibility(View.GONE);
			mView.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			mView.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
			mView.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);
			mLlMain.addView(mView);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String account_UID = mApp.getCurrentUser().getId();
			String sha1Password = mApp.getCurrentUser().getSha1Password();
			String message_subject = params[0];
			String message_body = params[1];
			// Recipient UIDs are joined with a vertical bar, so UIDs 12 and 34 give "12|34".
			// URL-encoding then turns each bar into %7C.
			String addresses_account_UID = mContacts.get(0).getAsString(
					"contact_UID");
			for (int i = 1; i < mContacts.size(); i++) {
				addresses_account_UID += "|"
						+ mContacts.get(i).getAsString("contact_UID");
			}

			String url = "https://messaging.example/gateway20/messaging.php?op=send&pver=2.2&pname=android";
			// The account UID and password hash are appended as they are. Only the recipient list,
			// subject and body go through URLEncoder.
			url += "&account_UID=" + account_UID;
			url += "&password=" + sha1Password;
			url += "&addressee_account_UID="
					+ URLEncoder.encode(addresses_account_UID);
			url += "&message_subject=" + URLEncoder.encode(message_subject);
			url += "&message_body=" + URLEncoder.encode(message_body);

			// The password is masked before the URL is logged
			WriteDebug.log("Login URL: "
					+ url.replace("&password=" + sha1Password, "&password=***"));

			// Execute connection
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				// Runs synchronously on the worker thread. The whole response body is read into a
				// string and then parsed as JSON.
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());
				WriteDebug.log("Login response: " + jsonResp);

				JSONObject jObj = new JSONObject(jsonResp);
				// Only a result field equal to YES counts as success, and messages are downloaded
				// again before true is returned. Any other value returns false, and so does a
				// missing field, through JSONException.
				if (jObj.getString("result").equals("YES")) {
					DownloadMessagesThread.download(mApp);
					return true;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The panel is hidden on both outcomes. Any failure, whether network, protocol or
			// JSON, shows the same no-connection dialog in mLlMain.
			mView.setVisibility(View.GONE);
			if (result) {
				startActivity(new Intent(ComposeMessageActivity.this,
						MessagesActivity.class));
				finish();
			} else {
				Functions.noConnectionDialog(ComposeMessageActivity.this, null, mLlMain);
			}

		}

	}
}
