/*
 * Asks the server to reset the password for an entered email address. A submit must first pass a
 * loose address check. ResetPassword then shows a progress dialog in the dialogs container and
 * sends the request on a worker thread. Back on the main thread, it swaps in either a confirmation
 * dialog or a no-connection dialog. Both outcomes, like the back button, lead to HomeActivity and
 * finish this screen once the user responds.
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

import com.zaltevo.R;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetActivity extends Activity implements OnClickListener {
	
	/**
	 * Holds at most one dialog at a time, because each dialog builder clears it before adding its
	 * own.
	 */
	private LinearLayout mContainer;
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_reset);
				
				mContainer = (LinearLayout)findViewById(R.id.ll_reset_dialogscontainer);
		
		findViewById(R.id.btn_reset_submit).setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.et_reset_email);
		findViewById(R.id.ib_reset_back).setOnClickListener(this);
	}
	
	/**
	 * Shown for an address rejected by the local check; its OK button only hides the dialog, so
	 * the user can edit the field and submit again.
	 */
	private void mailError() {
		final View dialog = Functions.create_blue_dialog(this);
		((TextView)dialog.findViewById(R.id.tv_dialog_title))
			.setText(getResources().getString(R.string.app_name));
		dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
		dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tv_dialog_text))
			.setText(getResources().getString(R.string.error_mailaddress));
		Button btn1 = (Button)dialog.findViewById(R.id.btn_dialog_one_1);
		btn1.setText(getResources().getText(R.string.ok));
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.setVisibility(View.GONE);
			}
		});
		mContainer.removeAllViews();
		mContainer.addView(dialog);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ib_reset_back:
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		case R.id.btn_reset_submit:
			String email = mEditText.getText().toString();
			// Only the presence of both characters is checked, not their order or position:
			// "a.b@c" passes and "a@b" fails.
			if (!(email.contains("@") && email.contains("."))) {
				mailError();
				return;
			}
			// A new task is created per tap, since an AsyncTask instance can be executed only
			// once.
			new ResetPassword().execute(email);
			break;
		}
	}
	
	private class ResetPassword extends AsyncTask<String, Void, Boolean> {
		/**
		 * Per-task dialog, separate from the activity; onPostExecute hides the progress version
		 * before replacing it.
		 */
		private View dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = Functions.create_blue_dialog(ResetActivity.this);
			((TextView)dialog.findViewById(R.id.tv_dialog_title))
				.setText(getResources().getString(R.string.app_name));
			dialog.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
			dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
			// The message line is hidden as well, leaving only the title and the spinner.
			dialog.findViewById(R.id.tv_dialog_text).setVisibility(View.GONE);
			mContainer.removeAllViews();
			mContainer.addView(dialog);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String email = params[0];
			HttpClient httpClient = new DefaultHttpClient();
			try {
				String url = "https://homework-service.example/gateway20/register.php?op=passwordreset&pver=2.2&pname=android";
				url += "&mail_address=" + URLEncoder.encode(email, "UTF-8");
				WriteDebug.log("Reset password URL: " + url);
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// The body is read before the status check, so even a non-200 reply gets logged.
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());
				WriteDebug.log("Reset password  response: " + jsonResp);
				// only a 200 answer whose result is YES counts as sent
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK
						|| !new JSONObject(jsonResp).getString("result").equals("YES"))
					return false;
			} catch (JSONException e) {
				// Thrown when the body is not a JSON object or has no result key; this is treated
				// like any other failure.
				WriteDebug.log("JSONException: " + e.getMessage());
				return false;
			} catch (UnsupportedEncodingException e) {
				WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				WriteDebug.log("IOException: " + e.getMessage());
				e.printStackTrace();
				return false;
			} finally {
				// Runs after every exit above, including the failure returns inside the catches,
				// so each request's connections are released.
				httpClient.getConnectionManager().shutdown();
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The progress dialog is hidden before the confirmation dialog takes over the
				// container.
				dialog.setVisibility(View.GONE);
				dialog = Functions.create_blue_dialog(ResetActivity.this);
				((TextView)dialog.findViewById(R.id.tv_dialog_title))
					.setText(getResources().getString(R.string.password_reset));
				dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
				dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
				((TextView)dialog.findViewById(R.id.tv_dialog_text))
					.setText(getResources().getString(R.string.password_reset_text));
				Button btn = (Button)dialog.findViewById(R.id.btn_dialog_one_1);
				btn.setText(getResources().getString(R.string.ok));
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(ResetActivity.this, HomeActivity.class));
						finish();
					}
				});
				mContainer.removeAllViews();
				mContainer.addView(dialog);
			} else {
				// Any failure, including a 200 answer whose result is not YES, is shown with the
				// shared no-connection dialog.
				Functions.noConnectionDialog(ResetActivity.this, new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(ResetActivity.this, HomeActivity.class));
						finish();
					}
				}, mContainer);
			}
		}
	}
}
