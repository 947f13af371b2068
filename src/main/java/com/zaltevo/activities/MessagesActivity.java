/*
 * Lists the current user's messages from the local database, split into inbox and outbox by the
 * static sSeeInbox flag. The list is rebuilt from the database on every resume, on each tab switch
 * and, when online, once a background download reports success. Tapping a row marks it read and
 * opens it.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.adapters.MessagesAdapter;
import com.zaltevo.threads.DownloadMessagesThread;
import com.zaltevo.utils.Functions;

import java.util.ArrayList;

/**
 * Inbox and outbox of the user's messages. sSeeInbox tells the adapter and ReadMessageActivity
 * which of the two is shown.
 */
public class MessagesActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Static, so it outlives this screen; onCreate resets it to the inbox.
	 */
	public static boolean sSeeInbox = true;
	private App mApp;
	private Button mBtnInbox, mBtnOutbox;
	private ListView mLvMessages;
	private ArrayList<ContentValues> mMessages = new ArrayList<ContentValues>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		mApp = (App) getApplication();

		mBtnInbox = (Button) findViewById(R.id.btn_messages_inbox);
		mBtnOutbox = (Button) findViewById(R.id.btn_messages_outbox);
		mLvMessages = (ListView) findViewById(R.id.lv_messages);
		mBtnInbox.setOnClickListener(this);
		mBtnOutbox.setOnClickListener(this);
		findViewById(R.id.btn_messages_back).setOnClickListener(this);
		findViewById(R.id.btn_messages_new).setOnClickListener(this);
		mLvMessages.setOnItemClickListener(this);
		sSeeInbox = true;

		if (Functions.isConnected()) {
			// The thread starts itself, and this Handler is made on the main thread, so
			// showMessages runs there. A failed download leaves the list as it was.
			new DownloadMessagesThread(mApp, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == DownloadMessagesThread.HANDLER_DOWNLOAD_OK)
						showMessages();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showMessages();
	}

	private void showMessages() {
		String userId = mApp.getCurrentUser().getId();
		mBtnInbox.setBackgroundResource(sSeeInbox ? R.drawable.messages_active : R.drawable.messages_inactive);
		mBtnOutbox.setBackgroundResource(sSeeInbox ? R.drawable.messages_inactive : R.drawable.messages_active);

		// A fresh list is built each time and shared with the new adapter, so a tapped position
		// indexes the same rows that onItemClick reads.
		mMessages = new ArrayList<ContentValues>();
		for (ContentValues cv : mApp.getDb().getMessages(userId)) {
			// The inbox keeps rows whose receiver is the user, and the outbox keeps rows whose
			// sender is the user, so a message the user sent to someone else appears only in the
			// outbox.
			String id = sSeeInbox ? cv.getAsString("receiverId") : cv.getAsString("senderId");
			if (userId.equals(id))
				mMessages.add(cv);
		}
		mLvMessages.setAdapter(new MessagesAdapter(this, mMessages));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_messages_back:
			finish();
			break;
		case R.id.btn_messages_new:
			startActivity(new Intent(this, ComposeMessageActivity.class));
			break;
		case R.id.btn_messages_inbox:
			sSeeInbox = true;
			showMessages();
			break;
		case R.id.btn_messages_outbox:
			sSeeInbox = false;
			showMessages();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String messageId = mMessages.get(position).getAsString("messageId");
		// Marked read in the database before it is opened; the row shows as read when onResume
		// rebuilds the list.
		mApp.getDb().updateMessageRead(messageId, 1);
		Intent read = new Intent(this, ReadMessageActivity.class);
		read.putExtra("messageId", messageId);
		startActivity(read);
	}
}
