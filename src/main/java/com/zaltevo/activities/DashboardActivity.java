/*
 * Main menu for the logged-in user: it shows the screen name and avatar, opens the feature screens
 * and handles logout. onCreate publishes this activity and its avatar view through static fields,
 * sets App.sRunHandler to true and starts uploading stored answers; onStop sets that flag back to
 * false. Tapping the avatar shows a yes/no dialog built into the layout, and the menu buttons stay
 * disabled until the user answers it.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.User;
import com.zaltevo.utils.Functions;

public class DashboardActivity extends Activity implements View.OnClickListener {

	public static boolean sHandlerActive = false;
	/**
	 * Static reference to the avatar view, assigned again in every onCreate.
	 */
	public static ImageView sAvatar;
	public static Activity sDashboardActivity;
	private User mUser;
	private App mApp;
	private LinearLayout mLlMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		mApp = (App) getApplication();
		mUser = mApp.getCurrentUser();
		sDashboardActivity = this;

		mLlMain = (LinearLayout) findViewById(R.id.ll_dashboard_main);

		Button btnName = (Button) findViewById(R.id.btn_top);
		btnName.setText(mUser.getScreenName());
		sAvatar = (ImageView) findViewById(R.id.iv_avatar);
		// decodeFile returns null when the file is missing or cannot be decoded; in that case the
		// layout's default image is kept.
		Bitmap avatar = BitmapFactory.decodeFile(mUser.getAvatarPath());
		if (avatar != null) {
			sAvatar.setImageBitmap(avatar);
		}
		sAvatar.setOnClickListener(this);
		findViewById(R.id.ib_classes).setOnClickListener(this);
		findViewById(R.id.ib_messages).setOnClickListener(this);
		findViewById(R.id.ib_calendar).setOnClickListener(this);
		findViewById(R.id.ib_contacts).setOnClickListener(this);
		findViewById(R.id.ib_settings).setOnClickListener(this);
		findViewById(R.id.ib_faq).setOnClickListener(this);
		findViewById(R.id.ib_show_me).setOnClickListener(this);

		// The flag is set only here, not in onStart, so after onStop it stays false until the
		// activity is created again.
		App.sRunHandler = true;
		Functions functions = new Functions();
		functions.uploadAllAnswers(DashboardActivity.this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar:

			// All menu buttons, the avatar included, are disabled while the dialog is up, so no
			// other screen or second dialog can be opened behind it.
			makeButtonsClickable(false);

			final View view = Functions.create_blue_dialog(this);
			TextView tv_title = (TextView) view
					.findViewById(R.id.tv_dialog_title);
			TextView tv_text = (TextView) view.findViewById(R.id.tv_dialog_text);
			tv_title.setText(getString(R.string.app_name));
			tv_text.setText(getString(R.string.logout_confirm));
			view.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			view.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);
			view.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
			// The dialog is a view added to mLlMain, not a separate window. Only the two-button
			// row stays visible.
			mLlMain.addView(view);

			Button bNo = (Button) view.findViewById(R.id.btn_dialog_two_2);
			Button bYes = (Button) view.findViewById(R.id.btn_dialog_two_1);
			bNo.setText(getString(R.string.NO));
			bYes.setText(getString(R.string.YES));

			bNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No hides the dialog view but leaves it in the layout, so each later avatar
					// tap adds another one.
					view.setVisibility(View.GONE);
					makeButtonsClickable(true);
				}
			});
			bYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Yes logs the user out, opens LoginActivity and finishes this screen.
					mUser.logout();
					startActivity(new Intent(DashboardActivity.this,
							LoginActivity.class));
					finish();
				}
			});

			break;

		case R.id.ib_classes:
			startActivity(new Intent(this, ClassesActivity.class));
			break;

		case R.id.ib_messages:
			startActivity(new Intent(this, MessagesActivity.class));
			break;

		case R.id.ib_calendar:
			startActivity(new Intent(this, CalendarActivity.class));
			break;

		case R.id.ib_contacts:
			startActivity(new Intent(this, ContactsActivity.class));
			break;

		case R.id.ib_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		case R.id.ib_faq:
			startActivity(new Intent(this, FAQActivity.class));
			break;

		case R.id.ib_show_me:
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("vnd.youtube://" + "1riH3iVBSL0")));
			} catch (ActivityNotFoundException e) {
				// no app on the phone opens the video link: the tap does nothing
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Sets clickability on every menu button and on the avatar. It is called with false when the
	 * logout dialog opens and with true when No is chosen.
	 */
	private void makeButtonsClickable(Boolean state) {
		findViewById(R.id.ib_classes).setClickable(state);
		findViewById(R.id.ib_messages).setClickable(state);
		findViewById(R.id.ib_calendar).setClickable(state);
		findViewById(R.id.ib_contacts).setClickable(state);
		findViewById(R.id.ib_settings).setClickable(state);
		findViewById(R.id.ib_faq).setClickable(state);
		findViewById(R.id.ib_show_me).setClickable(state);
		findViewById(R.id.iv_avatar).setClickable(state);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The automatic_logout setting, false by default, decides whether leaving with back also
		// logs the user out.
		boolean autoLogout = mApp.getSettings().getBoolean("automatic_logout",
				false);
		if (autoLogout) {
			mUser.logout();
		}
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.sRunHandler = false;
	}

}
