/*
 * Fetches new messages for the current user and stores them in the local database. The static
 * download does the work and can be called from any background thread, as LoginActivity does,
 * while an instance runs it on its own thread and reports the outcome to a Handler. The user's
 * last-update value acts as the cursor: it is sent with each request and replaced only after every
 * message in the reply has been handled.
 */
package com.zaltevo.threads;

import android.content.ContentValues;
import android.os.Handler;

import com.zaltevo.App;
import com.zaltevo.Db;
import com.zaltevo.User;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMessagesThread extends Thread {

	/**
	 * Values of Message.what sent to the handler: OK on success, ERR on any failure.
	 */
	public final static int HANDLER_DOWNLOAD_OK = 0;
	public final static int HANDLER_DOWNLOAD_ERR = 1;

	private final Handler mHandler;
	private final App mApp;

	public DownloadMessagesThread(App app, Handler handler) {
		mApp = app;
		mHandler = handler;
		// Starts itself, so a caller only constructs it and must not call start again.
		this.start();
	}

	@Override
	public void run() {
		if (DownloadMessagesThread.download(mApp))
			mHandler.sendMessage(mHandler.obtainMessage(HANDLER_DOWNLOAD_OK));
		else
			mHandler.sendMessage(mHandler.obtainMessage(HANDLER_DOWNLOAD_ERR));
	}

	// -- Static methods --

	/**
	 * Fetches the account's messages newer than the user's last update, stores them and moves
	 * the last update on. Returns false when the backend refuses or can't be reached.
	 */
	public static boolean download(App app) {
		User user = app.getCurrentUser();
		try {
			String url = "https://school-gateway.example/gateway20/alldata.php?op=getmessages&pver=2.2&pname=android";
			url += "&account_UID=" + URLEncoder.encode(user.getId(), "UTF-8");
			url += "&password=" + user.getSha1Password();
			url += "&last_update=" + URLEncoder.encode(user.getLastUpdateMsgs(), "UTF-8");
			// The password hash is kept out of the log
			WriteDebug.log("Getmessages URL: " + url.substring(0, url.indexOf("&password=")));

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(new HttpGet(url));
			String jsonResp = EntityUtils.toString(response.getEntity());
			WriteDebug.log("Getmessages response: " + jsonResp);

			JSONObject jObj = new JSONObject(jsonResp);
			// A refusal returns before any row or the last update changes.
			if (!jObj.getString("result").equals("YES"))
				return false;

			JSONArray jMessages = jObj.getJSONArray("messages");
			for (int i = 0; i < jMessages.length(); i++) {
				JSONObject jMsg = jMessages.getJSONObject(i);
				String messageId = jMsg.getString(Db.MSG_ID);
				// A message already stored (e.g. between two accounts of this device) is kept once
				if (app.getDb().getMessage(messageId).size() > 0)
					continue;
				ContentValues cv = new ContentValues();
				cv.put(Db.MSG_ID, messageId);
				cv.put(Db.MSG_SENDER_ID, jMsg.getString(Db.MSG_SENDER_ID));
				cv.put(Db.MSG_SENDER_NAME, jMsg.getString(Db.MSG_SENDER_NAME));
				cv.put(Db.MSG_RECEIVER_ID, jMsg.getString(Db.MSG_RECEIVER_ID));
				cv.put(Db.MSG_SUBJECT, jMsg.getString(Db.MSG_SUBJECT));
				cv.put(Db.MSG_BODY, jMsg.getString(Db.MSG_BODY));
				cv.put(Db.MSG_DATE, jMsg.getString(Db.MSG_DATE));
				cv.put(Db.MSG_READ, jMsg.getInt(Db.MSG_READ));
				cv.put(Db.MSG_TYPE, jMsg.getString(Db.MSG_TYPE));
				// The action id is optional and is stored empty when absent, while every other
				// field is required.
				cv.put(Db.MSG_ACTION_ID, jMsg.optString(Db.MSG_ACTION_ID, ""));
				app.getDb().addMessage(cv);
			}

			// If a field throws partway through, the rows already added stay but the last update
			// does not move. The next call then fetches them again, and the id check skips them.
			user.setLastUpdateMsgs(jObj.getString("last_update"));
			user.save();
			return true;
		} catch (IOException e) {
			WriteDebug.log("IOException: " + e.getMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			WriteDebug.log("JSONException: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
}
