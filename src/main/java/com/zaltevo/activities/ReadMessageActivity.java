/*
 * Shows one stored message, loaded from the local database by the id passed in the intent, and
 * turns its type into an action button. For ACTIVITY_START messages the button opens the linked
 * homework, first fetching it through DownloadHomeworkThread when the database says it is not yet
 * downloaded. For REPORT messages it opens the saved report page, first fetching it over HTTP with
 * the DownloadReport task when the file is absent. Both downloads replace the message container's
 * contents with a progress dialog held in the shared dialog field, and report back on the main
 * thread. There, success moves on to the next screen and failure shows an error or no-connection
 * dialog.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.threads.DownloadHomeworkThread;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReadMessageActivity extends Activity implements OnClickListener {
	
	/**
	 * Whichever progress or error dialog currently fills the message container; both download
	 * paths overwrite it, and the OK listener reads the field at click time, so it acts on the
	 * latest dialog.
	 */
	private View dialog;
	private App mApp;
	private Button mBtnType;
	private String mType = "";
	/**
	 * Row for this message from the database; onClick reads its actionId, which serves as the
	 * homework id for both message types.
	 */
	private ContentValues mContentValues;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_message);
		
		mApp = (App)getApplication();
		
		String messageId = getIntent().getStringExtra("messageId");
		// The result is used without a null check, so the messageId extra must name a stored
		// message.
		mContentValues = mApp.getDb().getMessage(messageId);
		
		((TextView)findViewById(R.id.tv_read_message_from))
			.setText(mContentValues.getAsString("senderName"));
		((TextView)findViewById(R.id.tv_read_message_subject))
			.setText(mContentValues.getAsString("mailSubject"));
		((TextView)findViewById(R.id.tv_read_message_date))
			.setText(mContentValues.getAsString("mailDate"));
		((TextView)findViewById(R.id.tv_read_message_text))
			.setText(mContentValues.getAsString("mailBody"));
		// When MessagesActivity.sSeeInbox is false, both the sender value and its static label are
		// hidden, leaving subject, date and body.
		if (!MessagesActivity.sSeeInbox) {
			findViewById(R.id.tv_read_message_from).setVisibility(View.GONE);
			findViewById(R.id.tv_static_read_message_from).setVisibility(View.GONE);
		}
		
		mBtnType = (Button)findViewById(R.id.b_message_type);
		// Only ACTIVITY_START and REPORT get a visible button; any other type hides it, and
		// onClick has no branch for such types.
		mType = mContentValues.getAsString("mailType");
		if (mType.equals("ACTIVITY_START")) {
			mBtnType.setText(getResources().getString(R.string.mailtype_activity));
		} else if (mType.equals("REPORT")) {
			mBtnType.setText(getResources().getString(R.string.mailtype_report));
		} else {
			mBtnType.setVisibility(View.GONE);
		}
		
		mBtnType.setOnClickListener(this);
		findViewById(R.id.btn_read_message_back).setOnClickListener(this);
		findViewById(R.id.b_read_message_forward).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_read_message_back:
			this.finish();
			break;
		case R.id.b_message_type:
			if (mType.equals("ACTIVITY_START")) {
				// A homework already marked downloaded opens directly; otherwise it must be
				// downloaded first, which needs a connection.
				if (!mApp.getDb().homeworkIsDownloaded(mContentValues.getAsString("actionId"))) {
					if(Functions.isConnected()) {
						downloadActivity(mContentValues.getAsString("actionId"));
					} else {
						Functions.noConnectionDialog(this, null, findViewById(R.id.ll_read_message_container));
					}
				} else {
					Intent go = new Intent(this, HomeworkActivity.class);
					go.putExtra("homeworkId", mContentValues.getAsString("actionId"));
					startActivity(go);
					// This screen finishes after handing over to the homework, whereas the report
					// branch below keeps it on the back stack.
					this.finish();
				}
			} else if (mType.equals("REPORT")) {
				String uid = mContentValues.getAsString("actionId");
				// The same path DownloadReport writes and ReportActivity loads: user path, then
				// the id, then report.html; a file found here is shown without going online.
				File file = new File(mApp.getCurrentUser().getUserPath() + "/" + uid + "/report.html");
				if (file.exists()) {
					Intent intent = new Intent(this, ReportActivity.class);
					intent.putExtra("homeworkId", uid);
					startActivity(intent);
				} else if (Functions.isConnected()) {
					new DownloadReport().execute(mContentValues.getAsString("actionId"));
				} else {
					Functions.noConnectionDialog(this, null, findViewById(R.id.ll_read_message_container));
				}
			}
			break;
		case R.id.b_read_message_forward:
			startActivity(new Intent(this, ComposeMessageActivity.class));
			break;
		}
	}
	
	/**
	 * Called from onClick on the main thread, so the Handler created below binds to the main
	 * looper and handleMessage may touch views; hmId is final because the handler reads it later.
	 */
	private void downloadActivity(final String hmId) {
		dialog = Functions.create_blue_dialog(this);
		((TextView)dialog.findViewById(R.id.tv_dialog_title))
			.setText(getResources().getString(R.string.app_name));
		dialog.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
		dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tv_dialog_text))
			.setText(getResources().getString(R.string.activity_downloading));
		
		final LinearLayout container = (LinearLayout)findViewById(R.id.ll_read_message_container);
		// The message views are removed so the progress dialog is the only content of the
		// container.
		container.removeAllViews();
		container.addView(dialog);
		
		new DownloadHomeworkThread(mApp.getCurrentUser(), hmId, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				case DownloadHomeworkThread.HANDLER_DOWNLOAD_OK:
					// Marking the homework downloaded means a later tap on this message takes the
					// direct branch in onClick instead of downloading again.
					mApp.getDb().updateHomeworkDownloaded(hmId);
					Intent go = new Intent(ReadMessageActivity.this, HomeworkActivity.class);
					go.putExtra("homeworkId", hmId);
					// is_archive is derived from the stored homework row, so the database must
					// already hold that row when the download reports success.
					go.putExtra("is_archive", Functions.isArchive(mApp.getDb().getHomework(hmId)));
					startActivity(go);
					finish();
					
					break;
				case DownloadHomeworkThread.HANDLER_DOWNLOAD_ERR:
					dialog.setVisibility(View.GONE);
					
					// The error dialog uses the same layout as the progress one, but hides the
					// spinner and shows a single OK button that only hides the dialog.
					dialog = Functions.create_blue_dialog(ReadMessageActivity.this);
					((TextView)dialog.findViewById(R.id.tv_dialog_title))
						.setText(getResources().getString(R.string.error));
					dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
					dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
					dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
					dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
					dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
					((TextView)dialog.findViewById(R.id.tv_dialog_text))
						.setText(getResources().getString(R.string.err_server_default));
					Button btn = (Button)dialog.findViewById(R.id.btn_dialog_one_1);
					btn.setText(getResources().getString(R.string.ok));
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.setVisibility(View.GONE);
						}
					});
					container.removeAllViews();
					container.addView(dialog);
					break;
				}
			}
		});
		
	}
	
	/**
	 * Fetches the report for one homework id on a worker thread and saves it where ReportActivity
	 * looks for it; onPreExecute and onPostExecute run on the main thread around doInBackground.
	 */
	private class DownloadReport extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the main thread.
		 */
		private String mId;
		/**
		 * Sent as report_format; the saved file gets the .html extension regardless of this value.
		 */
		private String mReportFormat = "HTML";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = Functions.create_blue_dialog(ReadMessageActivity.this);
			((TextView)dialog.findViewById(R.id.tv_dialog_title))
				.setText(getResources().getString(R.string.app_name));
			dialog.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
			dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
			((TextView)dialog.findViewById(R.id.tv_dialog_text))
				.setText(getResources().getString(R.string.activity_downloading));
			
			LinearLayout container = (LinearLayout)findViewById(R.id.ll_read_message_container);
			container.removeAllViews();
			container.addView(dialog);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String uid = params[0];
			mId = uid;
			String account_UID = mApp.getCurrentUser().getId();
			String sha1pass = mApp.getCurrentUser().getSha1Password();
			try {
				HttpClient httpClient = new DefaultHttpClient();
				String url = "https://homework-service.example/gateway20/report.php?pver=2.2&pname=android";
				url += "&account_UID=" + URLEncoder.encode(account_UID, "UTF-8");
				url += "&password=" + sha1pass;
				url += "&homework_UID=" + URLEncoder.encode(uid, "UTF-8");
				url += "&report_format=" + mReportFormat;
				// the password hash is masked in the log
				WriteDebug.log("Report URL: " + url.replace("&password=" + sha1pass, "&password=***"));
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return false; // an error page is no report
				}

				InputStream ent = httpResponse.getEntity().getContent();
				String hworkPath = mApp.getCurrentUser().getUserPath() + "/" + uid;
				Functions.createFolder(hworkPath); // the homework may not have been downloaded here
				// FileOutputStream truncates any earlier report.html for this id before writing.
				FileOutputStream fos = new FileOutputStream(hworkPath + "/report." + "html");
				// Copies the body in 256-byte chunks until read returns -1; for example, a
				// 600-byte body is written as 256, 256 and then 88 bytes.
				byte[] buffer = new byte[256];
				
				try {
					int read = ent.read(buffer);
					while (read != -1) {
						fos.write(buffer, 0, read);
						read = ent.read(buffer);
					}
				} finally {
					// Runs even when a read or write throws, so both streams are closed before the
					// IOException reaches the catch below and the task returns false.
					fos.close();
					ent.close();
				}
				
			} catch (UnsupportedEncodingException e) {
				WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				WriteDebug.log("IOException: " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// result is false for a non-200 status, an encoding failure or any IOException, and
			// all of these end in the same no-connection dialog.
			if (result) {
				dialog.setVisibility(View.GONE);
				Intent intent = new Intent(ReadMessageActivity.this, ReportActivity.class);
				intent.putExtra("homeworkId", mId);
				startActivity(intent);
			} else {
				Functions.noConnectionDialog(ReadMessageActivity.this, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog's button leaves for the home screen instead of returning to
						// the message.
						startActivity(new Intent(ReadMessageActivity.this, HomeActivity.class));
						finish();
					}
				}, findViewById(R.id.ll_read_message_container));
			}
		}
	}

}
