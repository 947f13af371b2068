/*
 * Signs a user in against the backend and opens the dashboard on success. A tap on submit checks
 * the form, login() checks connectivity, and the LoginUser task hashes the password and queries
 * the backend off the main thread. On success the task stores the account in the App's current
 * User and the settings, then downloads classes and messages before onPostExecute switches
 * screens. The form check, the task and the no-connection dialog all use the same dialog container
 * and progress view, and each new dialog replaces the one before it.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.User;
import com.zaltevo.threads.DownloadClassesThread;
import com.zaltevo.threads.DownloadMessagesThread;
import com.zaltevo.utils.AeSimpleSha1;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with e-mail and password, or, started with the extra "userId", that account with an
 * empty password (the guest account of the demo).
 */
public class LoginActivity extends Activity implements OnClickListener {

	private App mApp;
	private EditText mEtEmail, mEtPassword;
	/**
	 * Holds at most one dialog at a time, because showDialog and onPreExecute empty it before
	 * anything else is shown.
	 */
	private LinearLayout mLlDialogsContainer;
	private View mLlProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mApp = (App) getApplication();

		mEtEmail = (EditText) findViewById(R.id.et_email);
		mEtPassword = (EditText) findViewById(R.id.et_password);
		mLlDialogsContainer = (LinearLayout) findViewById(R.id.ll_login_dialogscontainer);
		mLlProgress = findViewById(R.id.ll_progress);
		// Stays hidden until a login task runs, and onPostExecute hides it again on every outcome,
		// so its visibility tells whether a task is in flight.
		mLlProgress.setVisibility(View.GONE);

		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.btn_reset_password).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);

		// With the extra, the login starts at once with no e-mail and an empty password, and the
		// task then identifies the account by its id instead.
		String userId = getIntent().getStringExtra("userId");
		if (userId != null)
			login(null, userId, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		case R.id.btn_reset_password:
			startActivity(new Intent(this, ResetActivity.class));
			break;
		case R.id.btn_submit:
			String email = mEtEmail.getText().toString().trim();
			String password = mEtPassword.getText().toString();
			if (!(email.contains("@") && email.contains(".")) || password.equals("")) {
				showDialog(getResources().getString(R.string.err_login_form));
				return;
			}
			login(email, null, password);
			break;
		}
	}

	private void login(String email, String userId, String password) {
		// When offline no task starts, so the progress view stays hidden and only the
		// no-connection dialog appears.
		if (Functions.isConnected())
			new LoginUser().execute(email, userId, password);
		else
			Functions.noConnectionDialog(this, null, mLlDialogsContainer);
	}

	private void showDialog(String text) {
		final View dialog = Functions.create_blue_dialog(this);
		((TextView) dialog.findViewById(R.id.tv_dialog_title))
			.setText(getResources().getString(R.string.error));
		// The blue dialog layout is shared with other forms, and hiding its e-mail parts, button
		// rows and spinner leaves a title, a text and one OK button.
		dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
		dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tv_dialog_text)).setText(text);
		Button btn = (Button) dialog.findViewById(R.id.btn_dialog_one_1);
		btn.setText(getResources().getString(R.string.ok));
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.setVisibility(View.GONE);
			}
		});
		mLlDialogsContainer.removeAllViews();
		mLlDialogsContainer.addView(dialog);
	}

	/**
	 * params: e-mail (or null), account id (or null), plain password. On YES the user is kept,
	 * classes and messages are downloaded and true is returned; mResponse stays null when the
	 * backend could not be reached.
	 */
	private class LoginUser extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set only when the backend answered with a result other than YES. It stays null after a
		 * network, JSON or hashing failure, and onPostExecute then shows the no-connection dialog
		 * instead of the backend's own text.
		 */
		private String mResponse = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLlDialogsContainer.removeAllViews();
			mLlProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String url = "https://registration.example/gateway20/register.php?op=login&pver=2.2&pname=android";
				// The account id wins when both are given; the form path always passes a null id
				// and the extra path a null e-mail.
				if (params[1] != null)
					url += "&account_UID=" + URLEncoder.encode(params[1], "UTF-8");
				else
					url += "&mail_address=" + URLEncoder.encode(params[0], "UTF-8");
				url += "&password=" + AeSimpleSha1.Sha1(params[2]);
				// The password hash is kept out of the log
				WriteDebug.log("Login URL: " + url.substring(0, url.indexOf("&password=")));

				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());
				WriteDebug.log("Login response: " + jsonResp);
				JSONObject jsonObject = new JSONObject(jsonResp);

				// A reply without "result", or a refusal without "message", throws JSONException,
				// which ends in false with mResponse still null.
				if (!jsonObject.getString("result").equals("YES")) {
					mResponse = jsonObject.getString("message");
					return false;
				}
				String id = jsonObject.getString("account_UID");
				User user = mApp.getCurrentUser();
				// The id is set before load so that load reads this account's stored row; the
				// fields below then overwrite it and save writes it back.
				user.setId(id);
				// Reads what this device kept of the account; a new row has no dates yet
				user.load();
				user.setLastUpdateMsgs(user.getLastUpdateMsgs());
				user.setLastUpdateAvatar(user.getLastUpdateAvatar());
				user.setScreenName(jsonObject.getString("screen_name"));
				// Falls back to the typed e-mail; on the account-id path that fallback is null.
				user.setEmail(jsonObject.optString("mail_address", params[0]));
				user.setPassword(params[2]);
				user.setTimezoneDiff(jsonObject.optString("timezone_diff", "0"));
				user.save();
				mApp.getSettingsEditor().putString("user_id", id).commit();

				// Both downloads run in this background thread before true is returned, so their
				// data is stored before the dashboard opens. Their results are ignored, and a
				// failed download does not fail the login.
				DownloadClassesThread.download(mApp);
				DownloadMessagesThread.download(mApp);
				return true;
			} catch (IOException e) {
				WriteDebug.log("IOException: " + e.getMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				WriteDebug.log("JSONException: " + e.getMessage());
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mLlProgress.setVisibility(View.GONE);
			if (result) {
				startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
				finish();
			} else if (mResponse != null) {
				showDialog(mResponse);
			} else {
				Functions.noConnectionDialog(LoginActivity.this, null, mLlDialogsContainer);
			}
		}
	}
}
