/*
 * Loads the current user's profile and the server's choice lists, shows them as an editable form
 * in three tabs, and sends the edited profile back. On start GetRegistrationItems fetches
 * everything in the background into this activity's fields; its onPostExecute then builds the tabs
 * and fills spinners, checkboxes and text fields from those same fields. The back button runs
 * collectingData, which overwrites the fields with the chosen values, then UpdateUser sends them
 * and uploads a newly picked avatar, if any. Dialogs are plain views added to mLlDialogsContainer,
 * not windows, so "closing" one means hiding it.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.ToggleButton;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.utils.AeSimpleSha1;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves the tab buttons, the back button, the avatar button and the
 * delete-cache button; onClick tells them apart by view id.
 */
public class SettingsActivity extends Activity implements OnClickListener{
	/**
	 * Set by assignIds only after the fetch succeeds, so they stay null until then and
	 * collectingData must not run before that.
	 */
	private Spinner mSpCountry,mSpAge,mSpLanguage,mSpTimezone;
	private ImageView mIvAvatar;
	/**
	 * JPEG bytes at quality 100 of the avatar picked in onActivityResult; null means no new
	 * avatar, and uploadAvatar then sends nothing.
	 */
	private byte[] mUserAvatar = null;
	private Button mBtnAccount, mBtnInterests, mBtnSettings, mBtnBack;
	private LinearLayout mLlContainer, mLlInterests, mLlDialogsContainer;
	private LayoutInflater mInflater;
	/**
	 * Account, interests and settings panes in that order; all three live in mLlContainer at once
	 * and the tab buttons only switch which one is visible.
	 */
	private View mView1,mView2,mView3;
	/**
	 * Each flag is true unless the server sent exactly "NO"; a locked field is shown but made
	 * read-only.
	 */
	boolean mScreenName_locked=false,mAvatar_locked=false,mAgeGroup_locked=false,mCountry_locked=false,mLanguage_locked=false,mTimezone_locked=false;
	/**
	 * These hold the server's values after the fetch (age, timezone and language as UIDs, country
	 * as a name) and are then overwritten by collectingData with the UIDs of the chosen items.
	 */
	private String mScreenName,mAvatarUid,mAgeGroup,mCountry,mTimezone,mLanguage,mMailAddress,mPassword,mInterestOther,mInterest;
	/**
	 * Display names for the spinners, built in parallel with the ContentValues lists so that
	 * spinner position i maps to list entry i.
	 */
	private String[] mInterests,mSpAgeGroups,mSpCountries,mSpTimezones, mSpLanguages;
	private ArrayList<ContentValues> mAgeGroups,mCountries,mTimezones,mLanguages;
	/**
	 * Start positions for the spinners; they stay 0 when no server entry matches the user's value,
	 * so the first entry is preselected.
	 */
	private int mSelectedAge, mSelectedCountry, mSelectedTimezone, mSelectedLanguage;
	private App mApp;
	/**
	 * Created only when the fetch answers "YES"; the checkbox listener and collectingData both
	 * read and change this list.
	 */
	private ArrayList<String> mSelectedInterests;

	/**
	 * Request codes passed to startActivityForResult so onActivityResult knows whether the result
	 * is a gallery pick or a camera shot.
	 */
	private final int CODE_GALLERY = 1, CODE_CAMERA = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Gets application instance
		mApp = (App) getApplication();

		// Finds buttons defined in XML
		mBtnAccount = (Button) findViewById(R.id.btn_settings_account);
		mBtnInterests = (Button) findViewById(R.id.btn_settings_interests);
		mBtnSettings = (Button) findViewById(R.id.btn_settings_settings);
		mBtnBack = (Button) findViewById(R.id.btn_settings_back);

		// Initializes LinearLayouts
		mLlContainer = (LinearLayout) findViewById(R.id.ll_settings_container);
		mLlDialogsContainer = (LinearLayout) findViewById(R.id.ll_settings_dialogscontainer);

		// Initializes layout inflater used to inflate XML layouts
		mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Creates all required views
		mView1 = mInflater.inflate(R.layout.activity_register_1, null); 
		mView2 = mInflater.inflate(R.layout.activity_register_2, null); 
		mView3 =  mInflater.inflate(R.layout.activity_settings_settings, null); 

		// Adds listeners to buttons
		mBtnAccount.setOnClickListener(this);
		mBtnInterests.setOnClickListener(this);
		mBtnSettings.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);

		// Without a connection the form is never built; the dialog's only action ends the
		// activity.
		if(Functions.isConnected()){
			// The current user's id becomes params[0] in the task.
			new GetRegistrationItems().execute(mApp.getCurrentUser().getId());
		}else{
			// Shows no connection dialog and finishes activity on OK
			Functions.noConnectionDialog(this, new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();	
				}
			}, mLlDialogsContainer);
		}
	}

	// Handles settings on 'Settings' tab
	private void setupSettings(View vi) {
		// Initialize variables for later use
		TextView view = (TextView) vi.findViewById(R.id.tv_settings_version);
		// This view is only reached through the Settings tab, which createInterface set up after
		// the fetch.
		Button btnDeleteCache = (Button) vi.findViewById(R.id.btn_settings_deletecache); 
		ToggleButton tbLogout = (ToggleButton) vi.findViewById(R.id.tb_settings_autologout);

		// Sets OnClick listener for 'Delete cache' button
		btnDeleteCache.setOnClickListener(this);

		// Determines whether toggle button should be checked or not checked
		if(mApp.getSettings().getBoolean("automatic_logout", false)){
			// A value that was never stored reads as false, so auto logout starts off.
			tbLogout.setChecked(true);
		}else{
			tbLogout.setChecked(false);
		} 

		// Sets listener for toggle button
		tbLogout.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			// Each toggle writes the new value at once, apart from the back button's server
			// update, which does not carry this setting.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stores user chosen setting
				mApp.getSettingsEditor().putBoolean("automatic_logout", isChecked).commit();
			} 
		});
	}
	/**
	 * The view must be an EditText or the cast fails; removing the key listener blocks typing but
	 * keeps the text visible.
	 */
	private void populateEditText(String text, View view, boolean locked){
		// Finds input field
		EditText et = (EditText) view;

		// Sets text
		et.setText(text, BufferType.EDITABLE);

		// Checks if input field should be locked
		if(locked) et.setKeyListener(null);
	}
	/**
	 * Must run only once, after a successful fetch: adding the same view to a parent a second time
	 * throws, and the fields it sets are needed by the populate calls that follow.
	 */
	private void createInterface() {
		// Add all views to container
		mLlContainer.addView(mView1);
		mLlContainer.addView(mView2);
		mLlContainer.addView(mView3);

		// Hides tab 2 and 3
		mView2.setVisibility(View.GONE);
		mView3.setVisibility(View.GONE);

		// Adds click listener to 'select avatar' button
		mView1.findViewById(R.id.btn_register_avatar).setOnClickListener(this);

		// Assigns all ids
		assignIds();

		// Sets up 'Settings' tab
		setupSettings(mView3);
	}
	/**
	 * The avatar comes from the locally saved file; decodeFile gives null when the file is absent,
	 * which leaves the layout's default image in place.
	 */
	private void assignIds() {
		mSpCountry = (Spinner) mView1.findViewById(R.id.sp_register_country);
		mSpAge = (Spinner) mView1.findViewById(R.id.sp_register_age);
		mSpLanguage = (Spinner) mView1.findViewById(R.id.sp_register_language);
		mSpTimezone = (Spinner) mView1.findViewById(R.id.sp_register_timezone);

		mIvAvatar = (ImageView) mView1.findViewById(R.id.iv_register_avatar);
		Bitmap avatarBitmap = BitmapFactory.decodeFile(mApp.getCurrentUser().getAvatarPath());
		if(avatarBitmap != null){
			mIvAvatar.setImageBitmap(avatarBitmap);
		}

		((EditText)mView1.findViewById(R.id.et_reg_email)).setKeyListener(null);

		mLlInterests = (LinearLayout) mView2.findViewById(R.id.ll_registration_interests);
	}
	/**
	 * The items array defines the positions, so intialPos must lie within it; a lock disables both
	 * the selected view and the spinner so it can neither look active nor open.
	 */
	private void populateSpinner(Spinner spinner,String[] items,int intialPos, boolean locked){
		// Adapter for spinner items
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				items); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Sets adapters
		spinner.setAdapter(adapter); 

		// Sets initial position; this form makes the selected view at once, which a lock disables below
		spinner.setSelection(intialPos, false);

		// Checks if spinner should be locked
		if(locked){
			spinner.getSelectedView().setEnabled(false);
			spinner.setEnabled(false);
		}
	}
	/**
	 * Each checkbox is tagged with its interest text, and that tag is the key the listener adds to
	 * or removes from mSelectedInterests.
	 */
	private void populateInterests(String[] interests){
		// Adds all interests
		for(int i=0;i<interests.length;i++){
			View view = mInflater.inflate(R.layout.view_interest, null); 
			((TextView) view.findViewById(R.id.tv_interest)).setText(interests[i]);
			view.findViewById(R.id.cb_interest).setTag(interests[i]);
			CheckBox cb = (CheckBox) view.findViewById(R.id.cb_interest);
			// Checking happens before the listener is attached; in the other order every
			// preselected interest would be added to the list a second time.
			if(mSelectedInterests.contains(interests[i])) cb.setChecked(true);
			cb.setOnCheckedChangeListener(mCbListener);
			mLlInterests.addView(view);
		}
	}
	/**
	 * Keeps mSelectedInterests in step with the checkboxes, using each checkbox's tag string as
	 * the entry.
	 */
	OnCheckedChangeListener mCbListener  = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean bool) {
			if(bool){
				mSelectedInterests.add(cb.getTag().toString());
			}else{
				// Removes only the first matching entry, found by its index.
				mSelectedInterests.remove(mSelectedInterests.indexOf(cb.getTag().toString()));
			}
		}
	};
	// This method is used to display selected image on view
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or shot leaves the current avatar and mUserAvatar unchanged.
		if (resultCode == RESULT_OK) {
			// Depending on selected item
			switch (requestCode) {
			case CODE_GALLERY:
				// Sets selected image from gallery to image view
				Uri selectedImage = data.getData();
				Bitmap bmp = null; 
				try {
					// If decoding throws or gives null, the break below keeps the previous avatar.
					bmp = Functions.decodeUri(selectedImage,this);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(bmp == null) break;


				// Start compressing image to use for later
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// The full-size gallery bitmap is compressed for upload; only the preview is
				// resized.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);		
				mUserAvatar = outputStream.toByteArray();
				// End of compression

				mIvAvatar.setImageBitmap(Functions.resizeImage(bmp));
				break;

			case CODE_CAMERA:
				// Sets image created by camera to image view
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				bitmap = Functions.resizeImage(bitmap);
				mIvAvatar.setImageBitmap(bitmap);

				// Start compressing image to use for later
				ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream2);		
				mUserAvatar = outputStream2.toByteArray();
				// End of compression
			}
		}
	}
	/**
	 * Email is always locked and the other-interest field never is; only the screen name follows a
	 * server lock flag.
	 */
	private void fillEditTexts() {
		populateEditText(mInterestOther, mView2.findViewById(R.id.et_reg_otherinterest), false);
		populateEditText(mScreenName, mView1.findViewById(R.id.et_reg_screenname), mScreenName_locked);
		populateEditText(mMailAddress, mView1.findViewById(R.id.et_reg_email), true);
	}
	// Used to collect and verify data is okay
	private boolean collectingData(){
		// Gets ID of selected age group
		mAgeGroup = mAgeGroups.get(mSpAge.getSelectedItemPosition()).getAsString("reg_age_uid");

		// Gets ID of selected timezone
		mTimezone = mTimezones.get(mSpTimezone.getSelectedItemPosition()).getAsString("reg_tz_uid");

		// Gets ID of selected country
		mCountry = mCountries.get(mSpCountry.getSelectedItemPosition()).getAsString("reg_country_uid");

		// Gets ID of selected language
		mLanguage = mLanguages.get(mSpLanguage.getSelectedItemPosition()).getAsString("reg_lang_uid");

		// Gets mailing address
		mMailAddress = ((EditText)mView1.findViewById(R.id.et_reg_email)).getText().toString();

		// Gets password
		mPassword = ((EditText)mView1.findViewById(R.id.et_reg_password)).getText().toString();

		// Gets screen name
		mScreenName = ((EditText)mView1.findViewById(R.id.et_reg_screenname)).getText().toString();

		// Gets interests
		if(mSelectedInterests.size()>0){
			// Joins the selected names with "|", e.g. ["Art","Music"] gives "Art|Music"; the other
			// interest is sent separately, not as a last part as it arrives from the server.
			mInterest = mSelectedInterests.get(0);
			for(int i = 1;i<mSelectedInterests.size();i++){
				mInterest+="|"+mSelectedInterests.get(i);
			}
		}
		
		// An empty selection gives an empty string rather than leaving an earlier joined value in
		// place.
		if(mSelectedInterests.size()==0) mInterest="";

		// Gets other interests
		mInterestOther = ((EditText)mView2.findViewById(R.id.et_reg_otherinterest)).getText().toString();

		// Last checks if password is okay
		if((!mPassword.equals("")) && (!Functions.validPassword(mPassword))){
			// An empty password means keep the current one, so only a non-empty one must pass
			// validPassword; the password is checked first, so only one error shows at a time.
			registerError(getResources().getString(R.string.error_password));
			// Last checks if screen name is okay
		}else if(mScreenName.equals("")){
			registerError(getResources().getString(R.string.error_screename));

			// If everything is okay, return true for success
		}else{
			return true;
		}

		// Else return false for error that will display dialog
		return false;
	}
	/**
	 * Builds a one-button error dialog; OK only hides it, so the form stays open for correction.
	 */
	private void registerError(String msg) {
		View dialog = Functions.create_blue_dialog(this);
		((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.error));
		dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
		dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tv_dialog_text)).setText(msg);
		Button btn = (Button) dialog.findViewById(R.id.btn_dialog_one_1);
		btn.setText(getResources().getString(R.string.ok)); 
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.setVisibility(View.GONE);
			}
		});
		mLlDialogsContainer.addView(dialog);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_register_avatar: // If 'select avatar button' was clicked
			// Create blue dialog..
			final View dialog = Functions.create_blue_dialog(this);

			// Sets title and text and hides unused views
			((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.app_name));
			dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
			dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.tv_dialog_text)).setText(getResources().getString(R.string.choose_avatar));
			Button btn1 = (Button) dialog.findViewById(R.id.btn_dialog_two_1);
			Button btn2 = (Button) dialog.findViewById(R.id.btn_dialog_two_2);
			btn1.setText(getResources().getString(R.string.gallery)); 
			btn2.setText(getResources().getString(R.string.camera)); 

			// On first button, get image from gallery
			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					// Hidden before launching so the chooser is gone when this activity gets the
					// result back.
					dialog.setVisibility(View.GONE);
					startActivityForResult(photoPickerIntent, CODE_GALLERY);
				}
			});

			// On second button, get image from camera
			btn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					dialog.setVisibility(View.GONE);
					startActivityForResult(i, CODE_CAMERA);
				}
			});

			// Add dialog to parent layout container
			mLlDialogsContainer.addView(dialog);
			break;
		case R.id.btn_settings_back:
			// Collects data and checks if everything is okay
			if(collectingData()){
				if (Functions.isConnected()) {
					// Sends updated user details to server
					new UpdateUser().execute(mScreenName,mMailAddress,mPassword,mAgeGroup,mLanguage,mCountry,mTimezone,mInterest,mInterestOther);
				} else {
					// If there is no internet connection then display this message to
					// user and finish activity when OK button is clicked
					Functions.noConnectionDialog(this, new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							finish();
						}
					}, mLlDialogsContainer);
				} 
			}
			break;
		case R.id.btn_settings_account: // If tab 'Account' button was clicked
			// Highlights selected tab button
			mBtnAccount.setBackgroundResource(R.drawable.messages_active);
			mBtnInterests.setBackgroundResource(R.drawable.messages_inactive);
			mBtnSettings.setBackgroundResource(R.drawable.messages_inactive);

			// Makes right view visible
			mView1.setVisibility(View.VISIBLE);
			mView2.setVisibility(View.GONE);
			mView3.setVisibility(View.GONE);
			break;
		case R.id.btn_settings_interests: // If tab 'Interest' button was clicked
			mBtnAccount.setBackgroundResource(R.drawable.messages_inactive);
			mBtnInterests.setBackgroundResource(R.drawable.messages_active);
			mBtnSettings.setBackgroundResource(R.drawable.messages_inactive);

			// Makes right view visible
			mView1.setVisibility(View.GONE);
			mView2.setVisibility(View.VISIBLE);
			mView3.setVisibility(View.GONE);
			break;
		case R.id.btn_settings_settings: // If tab 'Settings' button was clicked
			mBtnAccount.setBackgroundResource(R.drawable.messages_inactive);
			mBtnInterests.setBackgroundResource(R.drawable.messages_inactive);
			mBtnSettings.setBackgroundResource(R.drawable.messages_active);

			mView1.setVisibility(View.GONE);
			mView2.setVisibility(View.GONE);
			mView3.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_settings_deletecache:
			deleteCache();
			break;
		}
	}
	/**
	 * Asks for confirmation first; this dialog goes into ll_settings_main rather than the dialogs
	 * container.
	 */
	private void deleteCache(){
		LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_settings_main);

		final View vi = Functions.create_blue_dialog(this);
		llContainer.addView(vi);
		// Hides the one-button row, title, email parts and progress bar so only the question and
		// Yes/No remain.
		vi.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
		vi.findViewById(R.id.tv_dialog_title).setVisibility(View.GONE);
		vi.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
		vi.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
		vi.findViewById(R.id.pb_dialog).setVisibility(View.GONE);

		Button bYes = (Button) vi.findViewById(R.id.btn_dialog_two_1);
		Button bNo = (Button) vi.findViewById(R.id.btn_dialog_two_2);

		TextView tv = (TextView) vi.findViewById(R.id.tv_dialog_text);
		tv.setText(getResources().getString(R.string.ask_delete_cache));
		bYes.setText(getResources().getString(R.string.YES));
		bNo.setText(getResources().getString(R.string.NO));

		bNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vi.setVisibility(View.GONE);
			}
		});
		bYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Deletes cached data in database
				mApp.getDb().deleteCache(mApp.getCurrentUser().getId());
				
				// Deletes settings, database and all user files
				File userFile = new File(mApp.getCurrentUser().getUserPath());
				deleteRecursive(userFile);
				
				// Logouts the user
				mApp.getCurrentUser().logout();
				
				// Closes DashboardActivity
				DashboardActivity.sDashboardActivity.finish();
				
				// Starts Homescreen
				startActivity(new Intent(SettingsActivity.this, HomeActivity.class));
				
				// Finishes this activity
				finish();
			}
		});
	}
	/**
	 * Deletes depth first: children go before their directory, because File.delete does not remove
	 * a directory that still has entries.
	 */
	void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	// Used to get all details from server and display them in correct views
	private class GetRegistrationItems extends AsyncTask<String, Void, Boolean>{
		/**
		 * Progress dialog shown while loading; onPostExecute hides it whether or not the fetch
		 * worked.
		 */
		private View mDialog;
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Creates dialog
			mDialog = Functions.create_blue_dialog(SettingsActivity.this);

			// Sets dialog title
			((TextView) mDialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.app_name));

			// Makes other views invisible
			mDialog.findViewById(R.id.tv_dialog_text).setVisibility(View.GONE);
			mDialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			mDialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
			mDialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			mDialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
			mDialog.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);

			// Add dialog to LinearLayout container
			mLlDialogsContainer.addView(mDialog);
		}
		/**
		 * Runs off the UI thread and stores the profile, the lock flags and the lists in the
		 * activity's fields for onPostExecute to use; it returns false on a non-"YES" result or on
		 * any network or JSON error.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				/* 
				 *  Get all details from server to populate spinners, 
				 *  check boxes and edit texts with data
				 */
				String uid = params[0];
				HttpClient httpClient = new DefaultHttpClient();
				String url = "https://gateway.example/gateway20/register.php?op=getregistrationitems&account_UID="+uid+"&"+
						"pver=2.2&pname=android";

				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());

				WriteDebug.log("Login response: " + jsonResp);
				JSONObject jsonObject = new JSONObject(jsonResp);
				// Any value other than exactly "YES" ends in the error alert, which finishes the
				// activity.
				String result = jsonObject.getString("result"); 

				if (result.equals("YES")) {
					JSONObject items = jsonObject.getJSONObject("registration_items"); 
					JSONObject jsonDetails = items.getJSONObject("user_details");

					mAvatarUid = jsonDetails.getString("avatar_UID");
					mAvatar_locked=isLocked(jsonDetails.getString("avatar_locked"));
					mScreenName = jsonDetails.getString("screen_name");
					mScreenName_locked=isLocked(jsonDetails.getString("screen_name_locked"));
					mAgeGroup = jsonDetails.getString("age_group");
					mAgeGroup_locked = isLocked(jsonDetails.getString("age_group_locked"));
					mTimezone = jsonDetails.getString("time_zone");
					mTimezone_locked = isLocked(jsonDetails.getString("time_zone_locked"));
					mLanguage = jsonDetails.getString("language");
					mLanguage_locked = isLocked(jsonDetails.getString("laguage_locked"));
					mCountry = jsonDetails.getString("country");
					mCountry_locked = isLocked(jsonDetails.getString("country_locked"));

					mMailAddress = items.getJSONObject("user_mail_address").getString("mail_address");

					mSelectedInterests = new ArrayList<String>();
					// The -1 limit keeps trailing empty parts, e.g. "Art|Music|" gives
					// ["Art","Music",""], so Art and Music are selected and the other interest is
					// empty, while "Art|Music|Chess" makes Chess the other interest.
					String splitInterests[] = items.getJSONObject("user_interests").getString("interests_selected").split("\\|", -1);
					// All parts but the last are selected interests, the last one is the 'other' interest
					int i=0;
					while(i<splitInterests.length-1){
						mSelectedInterests.add(splitInterests[i]);
						i++;
					}
					mInterestOther = "";
					// Splitting an empty string gives one empty part, so the result is no selected
					// interests and an empty other interest.
					if(splitInterests.length>=1) mInterestOther = splitInterests[splitInterests.length-1];

					JSONArray jaCountries = items.getJSONArray("countries");
					JSONArray jaAgeGroups = items.getJSONArray("age_groups");
					JSONArray jaTimezones = items.getJSONArray("timezones");
					JSONArray jaLanguages = items.getJSONArray("languages");
					String interests = items.getString("interests");
					// Without a limit, trailing empty parts are dropped, so the available
					// interests never include an empty entry at the end.
					mInterests = interests.split("\\|");
					mSpCountries = new String[jaCountries.length()];
					mCountries = new ArrayList<ContentValues>();
					for(i=0;i<jaCountries.length();i++){
						ContentValues cv = new ContentValues();
						cv.put("reg_country_uid", jaCountries.getJSONObject(i).getString("country_UID"));
						cv.put("reg_country_name", jaCountries.getJSONObject(i).getString("country_name"));
						cv.put("selected", jaCountries.getJSONObject(i).getString("selected"));
						mCountries.add(cv);
						mSpCountries[i] = jaCountries.getJSONObject(i).getString("country_name");
						// Countries are matched by name, because the profile's country value is
						// compared to country_name, while the other lists match on their UID.
						if(jaCountries.getJSONObject(i).getString("country_name").equals(mCountry)) mSelectedCountry=i;
					}

					mSpAgeGroups = new String[jaAgeGroups.length()];
					mAgeGroups = new ArrayList<ContentValues>();
					for(i=0;i<jaAgeGroups.length();i++){
						ContentValues cv = new ContentValues();
						cv.put("reg_age_uid", jaAgeGroups.getJSONObject(i).getString("age_group_UID"));
						cv.put("reg_age_name", jaAgeGroups.getJSONObject(i).getString("age_group_name"));
						cv.put("selected", jaAgeGroups.getJSONObject(i).getString("selected"));
						mAgeGroups.add(cv);
						mSpAgeGroups[i] = jaAgeGroups.getJSONObject(i).getString("age_group_name");
						// If several entries match, the last one wins, since the loop keeps
						// overwriting the index.
						if(jaAgeGroups.getJSONObject(i).getString("age_group_UID").equals(mAgeGroup)) mSelectedAge=i;
					}

					mSpTimezones = new String[jaTimezones.length()];
					mTimezones = new ArrayList<ContentValues>();
					for(i=0;i<jaTimezones.length();i++){
						ContentValues cv = new ContentValues();
						cv.put("reg_tz_uid", jaTimezones.getJSONObject(i).getString("timezone_UID"));
						cv.put("reg_tz_name", jaTimezones.getJSONObject(i).getString("timezone_name"));
						cv.put("reg_tz_gmt", jaTimezones.getJSONObject(i).getString("timezone_gmt"));
						cv.put("selected", jaTimezones.getJSONObject(i).getString("selected"));
						mTimezones.add(cv);
						mSpTimezones[i] = jaTimezones.getJSONObject(i).getString("timezone_name");
						if(jaTimezones.getJSONObject(i).getString("timezone_UID").equals(mTimezone)) mSelectedTimezone=i;
					}

					mSpLanguages = new String[jaLanguages.length()];
					mLanguages = new ArrayList<ContentValues>();
					for(i=0;i<jaLanguages.length();i++){
						ContentValues cv = new ContentValues();
						cv.put("reg_lang_uid", jaLanguages.getJSONObject(i).getString("language_UID"));
						cv.put("reg_lang_name", jaLanguages.getJSONObject(i).getString("language_name"));
						cv.put("selected", jaLanguages.getJSONObject(i).getString("selected"));
						mLanguages.add(cv);
						mSpLanguages[i] = jaLanguages.getJSONObject(i).getString("language_name");
						if(jaLanguages.getJSONObject(i).getString("language_UID").equals(mLanguage)) mSelectedLanguage=i;
					}
				}else{
					return false;
				}
			} catch (UnsupportedEncodingException e) {
				// If an UnsupportedEncodingException is thrown, just log it
				WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				// If an IOException is thrown, just log it
				WriteDebug.log("IOException: "+e.getMessage());
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				// If an JSONException is thrown, just log it
				WriteDebug.log("JSONException: "+e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}
		/**
		 * Only the exact text "NO" unlocks; "no", an empty string or any other value counts as
		 * locked.
		 */
		private boolean isLocked(String text){
			return !"NO".equals(text);
		}
		@Override
		protected void onPostExecute(Boolean result){
			// createInterface must come first because assignIds sets the spinner and
			// interest-container fields that the populate calls use.
			if(result){   
				mDialog.setVisibility(View.GONE);
				createInterface();

				/** Populate all spinners, check boxes, and edit
				 * texts with data **/
				populateSpinner(mSpAge, mSpAgeGroups, mSelectedAge, mAgeGroup_locked);
				populateSpinner(mSpCountry, mSpCountries, mSelectedCountry, mCountry_locked);
				populateSpinner(mSpTimezone, mSpTimezones, mSelectedTimezone, mTimezone_locked);
				populateSpinner(mSpLanguage, mSpLanguages, mSelectedLanguage, mLanguage_locked);
				populateInterests(mInterests);
				fillEditTexts();
			}else{
				// Makes dialog invisible
				mDialog.setVisibility(View.GONE);

				// The alert cannot be cancelled, so its only way out is OK, which finishes the
				// activity.
				AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
				dialog.setTitle(getResources().getString(R.string.error));
				dialog.setMessage(getResources().getString(R.string.err_server_default));
				dialog.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.setCancelable(false);
				dialog.show();
			}
		} 
	}
	/**
	 * Sends the collected profile as GET query parameters and then, in the same background run,
	 * uploads a new avatar; the result is true only if both steps pass, and mResponse holds the
	 * text the final dialog shows.
	 */
	private class UpdateUser extends AsyncTask<String, Void, Boolean> {
		/**
		 * Stays empty if a failure happens before the server sends a message, so the dialog then
		 * shows blank text.
		 */
		String mResponse = "";
		View mScreen;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			mScreen = Functions.create_blue_dialog(SettingsActivity.this);

			// Sets dialog title
			((TextView) mScreen.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.app_name));
			// Make difference views invisible
			mScreen.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			mScreen.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
			mScreen.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			mScreen.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
			mScreen.findViewById(R.id.tv_dialog_text).setVisibility(View.GONE);
			mScreen.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);

			// Adds screen dialog to dialogs container
			mLlDialogsContainer.addView(mScreen);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String screenName = params[0];
				String mail_address = params[1];
				String password = params[2];
				String ageGroup = params[3];
				String language = params[4];
				String country = params[5];
				String timezone = params[6];
				String interests = params[7];
				String otherInterest = params[8];

				// Sets defined protocol stuff..
				HttpClient httpClient = new DefaultHttpClient();
				String url = "https://gateway.example/gateway20/register.php?op=register&pver=2.2&pname=android";

				// Sets other query arguments
				url += "&screen_name=" + URLEncoder.encode(screenName, "UTF-8");
				url += "&mail_address=" + URLEncoder.encode(mail_address, "UTF-8");

				// The stored SHA-1 of the current password is sent to authenticate the change, and
				// new_password carries either that same hash or the hash of the newly typed one.
				url += "&password=" + mApp.getCurrentUser().getSha1Password();
				// Keeps the current password if no new one was entered
				if(password.equals("")){
					password = mApp.getCurrentUser().getSha1Password();
				}else{
					password = AeSimpleSha1.Sha1(password);
				}
				url += "&new_password=" + URLEncoder.encode(password, "UTF-8");
				url += "&mode=UPDATE";
				url += "&age_group=" + URLEncoder.encode(ageGroup, "UTF-8");
				url += "&language=" + URLEncoder.encode(language, "UTF-8");
				url += "&country=" + URLEncoder.encode(country, "UTF-8");
				url += "&time_zone=" + URLEncoder.encode(timezone, "UTF-8");
				url += "&interests=" + URLEncoder.encode(interests, "UTF-8");
				url += "&interest_other=" + URLEncoder.encode(otherInterest, "UTF-8");
				url += "&account_UID=" + URLEncoder.encode(mApp.getCurrentUser().getId(), "UTF-8");
				// The avatar UID from the fetch is sent unchanged.
				url += "&avatar_UID=" + mAvatarUid;

				HttpGet httpGet = new HttpGet(url);

				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());

				WriteDebug.log("Update settings response: " + jsonResp);
				JSONObject jsonObject = new JSONObject(jsonResp);
				String result = jsonObject.getString("result"); 
				// The message is read before the result is checked, so both the success and the
				// failure dialogs show the server's own text.
				mResponse = jsonObject.getString("message");

				WriteDebug.log("Result"+result);
				// Only an exact "NO" counts as failure; any other result value goes on to save the
				// password and upload the avatar.
				if (result.equals("NO")) {
					return false; 
				}
				// The backend now holds the new password, so the user keeps it for later calls
				if (!params[2].equals("")) {
					// This receives the typed text from params[2], not the SHA-1 computed above.
					mApp.getCurrentUser().setPassword(params[2]);
					mApp.getCurrentUser().save();
				}
			} catch(UnsupportedEncodingException e){
				WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				WriteDebug.log("IOException: "+e.getMessage());
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				WriteDebug.log("JSONException: "+e.getMessage());
				e.printStackTrace();
				return false;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			// The avatar upload runs only after the profile update has passed the checks above.
			return uploadAvatar();
		}

		/**
		 * With no new avatar it returns true at once; otherwise it posts the bytes, saves a local
		 * copy, and returns false on any exception.
		 */
		public boolean uploadAvatar() {
			/** Uploads avatar **/
			StringBuilder s = null;
			if (mUserAvatar != null) {
				try {
					// Sets all defined arguments and selected avatar path
					String url = "https://gateway.example/gateway20/register.php"
							+ "?op=uploadavatar&pver=2.2"
							+ "&pname=android";
					url += "&account_UID="
							+ URLEncoder.encode(mApp.getCurrentUser().getId(), "UTF-8");

					// Creates client and request
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost postRequest = new HttpPost(url);

					// The bytes are JPEG from onActivityResult, sent as multipart part "file" with
					// the name "avatar.png".
					ByteArrayBody bab = new ByteArrayBody(mUserAvatar,
							"avatar.png");

					// Sets avatar to MultiPartEntity and sends it off
					MultipartEntity reqEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					reqEntity.addPart("file", bab);
					postRequest.setEntity(reqEntity);

					// Sends request and reads response
					HttpResponse response = httpClient.execute(postRequest);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					s = new StringBuilder();
					String sResponse;
					// The response is only collected for the log and for mResponse if a later step
					// fails; it is not checked for success.
					while ((sResponse = reader.readLine()) != null) {
						s = s.append(sResponse);
					}
					reader.close();
					// Logs server response
					WriteDebug.log("JSON Upload avatar response : " + s);

					// Writes file to user folder, made first if no homework has been downloaded yet
					Functions.createFolder(mApp.getCurrentUser().getUserPath());
					// The local copy is re-encoded as PNG at the path that assignIds and the
					// dashboard decode later.
					FileOutputStream stream = new FileOutputStream(
							mApp.getCurrentUser().getAvatarPath());

					if (null != stream) {
						// Compresses picture again and saves it
						Bitmap bitmap = BitmapFactory.decodeByteArray(
								mUserAvatar, 0, mUserAvatar.length);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						stream.close();
					}

					return true;
				} catch (Exception e) {
					WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());
					// If the server's text was already read, it replaces the message shown in the
					// error dialog.
					if (s != null) mResponse = s.toString();
					return false;
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Removes blue dialog from screen
			mScreen.setVisibility(View.GONE);

			// On success, saves the new screen name
			if(result){
				// The screen name is saved locally only after a successful update; the value comes
				// from collectingData.
				mApp.getCurrentUser().setScreenName(mScreenName);
				mApp.getCurrentUser().save();
				View dialog = Functions.create_blue_dialog(SettingsActivity.this);
				((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.app_name));
				dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
				dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
				((TextView) dialog.findViewById(R.id.tv_dialog_text)).setText(mResponse);
				Button btn = (Button) dialog.findViewById(R.id.btn_dialog_one_1);
				btn.setText(getResources().getString(R.string.ok)); 
				// On success, OK closes the settings screen; on failure, OK only hides the dialog
				// so the user can edit and retry.
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
				mLlDialogsContainer.addView(dialog);

				// Updates user's avatar on the dashboard
				Bitmap avatarBitmap = BitmapFactory.decodeFile(mApp.getCurrentUser().getAvatarPath());
				if(avatarBitmap != null){
					// The dashboard's avatar view is reached through its static field.
					DashboardActivity.sAvatar.setImageBitmap(avatarBitmap);
				}
			}else{
				View dialog = Functions.create_blue_dialog(SettingsActivity.this);
				((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.error));
				dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
				dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
				((TextView) dialog.findViewById(R.id.tv_dialog_text)).setText(mResponse);
				Button btn = (Button) dialog.findViewById(R.id.btn_dialog_one_1);
				btn.setText(getResources().getString(R.string.ok)); 
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.setVisibility(View.GONE);
					}
				});
				mLlDialogsContainer.addView(dialog);
			}
		}
	}

}
