/*
 * Uploads one homework's answers on its own thread and reports the outcome to the Handler given at
 * construction. Every path ends in exactly one message: what 0 on success, or what 1 with an error
 * text. That text starts as the app's default server error and is replaced by the backend's
 * message when a refusal carries one.
 */
package com.zaltevo.threads;

import android.os.Handler;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.User;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the answers of one homework. Message 0 when the backend takes them, message 1 with obj
 * the text to show when it refuses them or can't be reached.
 */
public class UploadAnswersThread extends Thread {

	private final App mApp;
	private final Handler mHandler;
	private final String mHomeworkId;
	private final String mAnswers;

	public UploadAnswersThread(App app, Handler handler, String homeworkId, String answersJson) {
		mApp = app;
		mHandler = handler;
		mHomeworkId = homeworkId;
		mAnswers = answersJson;
		// Starts itself, so the caller only constructs it.
		this.start();
	}

	@Override
	public void run() {
		User user = mApp.getCurrentUser();
		String error = mApp.getString(R.string.err_server_default);
		try {
			String url = "https://homework-gateway.example/gateway20/alldata.php?op=uploadanswers&pver=2.2&pname=android";
			url += "&account_UID=" + URLEncoder.encode(user.getId(), "UTF-8");
			url += "&password=" + user.getSha1Password();
			url += "&homework_UID=" + URLEncoder.encode(mHomeworkId, "UTF-8");
			url += "&answers=" + URLEncoder.encode(mAnswers, "UTF-8");
			// The password hash is kept out of the log
			WriteDebug.log("Uploadanswers URL: " + url.substring(0, url.indexOf("&password=")));

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(new HttpGet(url));
			String jsonResp = EntityUtils.toString(response.getEntity());
			WriteDebug.log("Uploadanswers response: " + jsonResp);

			JSONObject jObj = new JSONObject(jsonResp);
			if (jObj.getString("result").equals("YES")) {
				mHandler.sendMessage(mHandler.obtainMessage(0));
				// Returning here skips the failure message at the end, so a success sends only one
				// message.
				return;
			}
			// optString keeps the default text when the refusal has no message field.
			error = jObj.optString("message", error);
		} catch (IOException e) {
			WriteDebug.log("IOException: " + e.getMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			WriteDebug.log("JSONException: " + e.getMessage());
			e.printStackTrace();
		}
		// Reached after a refusal or after any IOException or JSONException, which leave the
		// default text in place.
		mHandler.sendMessage(mHandler.obtainMessage(1, error));
	}
}
