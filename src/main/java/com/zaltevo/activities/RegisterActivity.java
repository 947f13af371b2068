/*
 * Runs a three-step sign-up screen. On creation a background task fetches the option lists
 * (countries, age groups, time zones, languages and interests) from the registration service. Only
 * if that succeeds are the step views attached, the spinners filled with the server's default
 * picks and one checkbox added per interest. The tabs switch which step is visible, and the avatar
 * button leads through onActivityResult to JPEG bytes. Accepting the legal text runs
 * collectingData to read and check the fields, then a second task uploads any avatar, sends the
 * registration and shows either a confirmation or the server's message.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltevo.R;
import com.zaltevo.utils.AeSimpleSha1;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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
 * Implements OnClickListener itself, so every tab, legal button and the avatar button share the
 * one onClick dispatch below.
 */
public class RegisterActivity extends Activity implements OnClickListener {
	
	private Spinner mSpCountry, mSpAge, mSpLanguage, mSpTimezone;
	/**
	 * The three steps are inflated once in onCreate and kept for the activity's life; all are
	 * attached together and only their visibility decides which one shows.
	 */
	private View mView1, mView2, mView3;
	private LayoutInflater mInflater;
	private LinearLayout mLlContainer, mTopbar, mLlInterests, mLlDialogsContainer;
	/**
	 * Filled by collectingData just before registering, then handed to RegisterUser as positional
	 * parameters.
	 */
	private String mScreenName, mMailAddress, mPassword, mInterestOther, mAgeGroup, mCountry, mLanguage, mTimezone;
	
	/**
	 * Parsed rows for each option list, index-aligned with the label arrays on the next field
	 * line, so one spinner position picks both the label and the row; e.g. country position 3 maps
	 * to mCountries.get(3) and its "reg_country_uid".
	 */
	private ArrayList<ContentValues> mCountries, mAgeGroups, mLanguages, mTimezones;
	/**
	 * Labels of the checked interests in the order they were checked; created by
	 * populateInterests, so it exists before any checkbox can fire.
	 */
	private ArrayList<String> mSelectedInterests;
	private String[] mInterests, mSpCountries, mSpAgeGroups, mSpTimezones, mSpLanguages;
	/**
	 * Index of the last row whose "selected" value is "YES"; it stays 0 when no row is flagged, so
	 * that spinner starts on its first entry.
	 */
	private int mSelectedCountry, mSelectedAge, mSelectedLanguage, mSelectedTimezone;
	private ImageView mIvAvatar;
	private String mInterest;
	/**
	 * Request codes sent with startActivityForResult and matched again in onActivityResult.
	 */
	private final int CODE_GALLERY = 1, CODE_CAMERA = 2;
	/**
	 * JPEG bytes of the chosen avatar; while null, uploadAvatar skips the upload and the
	 * avatar_UID parameter is left off the request.
	 */
	private byte[] mUserAvatar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLlContainer = (LinearLayout)findViewById(R.id.ll_register_container);
		mLlDialogsContainer = (LinearLayout)findViewById(R.id.ll_register_dialogscontainer);
		mTopbar = (LinearLayout)findViewById(R.id.ll_register_topbar);
		// Inflated with no parent before any data arrives, but only added to the container by
		// createInterface after the fetch succeeds.
		mView1 = mInflater.inflate(R.layout.activity_register_1, null);
		mView2 = mInflater.inflate(R.layout.activity_register_2, null);
		mView3 = mInflater.inflate(R.layout.activity_register_3, null);
		
		// The form is only ever built after a successful fetch; offline, the dialog's button
		// finishes the activity instead.
		if(Functions.isConnected())
			new GetRegistrationItems().execute("");
		else
			Functions.noConnectionDialog(this, 
					new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					finish();					
				}
			}, mLlDialogsContainer);
	}
	
	/**
	 * Builds the visible form, with step 1 showing, and wires the controls. Lookups through the
	 * activity reach views inside the step views only once those are added, which is why the
	 * listeners are set after the addView calls.
	 */
	private void createInterface(){
		mLlContainer.addView(mView1);
		mLlContainer.addView(mView2);
		mLlContainer.addView(mView3);
		mView2.setVisibility(View.GONE);
		mView3.setVisibility(View.GONE);
		
		findViewById(R.id.ll_registration_home).setOnClickListener(this);
		findViewById(R.id.ll_registration_1).setOnClickListener(this);
		findViewById(R.id.ll_registration_2).setOnClickListener(this);
		findViewById(R.id.ll_registration_3).setOnClickListener(this);
		findViewById(R.id.ll_registration_send).setOnClickListener(this);
		findViewById(R.id.btn_register_avatar).setOnClickListener(this);
		
		assignIds();
		legalStuff();
	}
	
	/**
	 * Searches inside the specific step views, so these references are valid as soon as the views
	 * are inflated; populateSpinner and populateInterests depend on them.
	 */
	private void assignIds(){
		mSpCountry = (Spinner)mView1.findViewById(R.id.sp_register_country);
		mSpAge = (Spinner)mView1.findViewById(R.id.sp_register_age);
		mSpLanguage = (Spinner)mView1.findViewById(R.id.sp_register_language);
		mSpTimezone = (Spinner)mView1.findViewById(R.id.sp_register_timezone);
		mIvAvatar = (ImageView)mView1.findViewById(R.id.iv_register_avatar);
		mLlInterests = (LinearLayout)mView2.findViewById(R.id.ll_registration_interests);
	}
	
	/**
	 * intialPos must be a valid index into items; the callers pass the indexes found while parsing
	 * that same list.
	 */
	private void populateSpinner(Spinner spinner, String[] items, int intialPos){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this, 
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(intialPos);
	}
	
	/**
	 * Adds one row per interest and tags its checkbox with the label, so the shared listener can
	 * record which interest was toggled without knowing the row.
	 */
	private void populateInterests(final String[] interests){
		for(int i=0; i<interests.length; i++){
			View view = mInflater.inflate(R.layout.view_interest, null);
			((TextView)view.findViewById(R.id.tv_interest)).setText(interests[i]);
			view.findViewById(R.id.cb_interest).setTag(interests[i]);
			((CheckBox)view.findViewById(R.id.cb_interest)).setOnCheckedChangeListener(mCbListener);
			mLlInterests.addView(view);
		}
		// A fresh list replaces any earlier one; the boxes start unchecked, so the list starts
		// empty.
		mSelectedInterests = new ArrayList<String>();

	}
	
	/**
	 * Adds the tag label on check and removes the first equal label on uncheck; e.g. check "Art",
	 * check "Music", uncheck "Art" leaves ["Music"].
	 */
	CompoundButton.OnCheckedChangeListener mCbListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			if(isChecked)
				mSelectedInterests.add(cb.getTag().toString());
			else
				mSelectedInterests.remove(mSelectedInterests.
						indexOf(cb.getTag().toString()));
		}		
	};
	
	/**
	 * Loads the registration options. A progress dialog appears on the UI thread, parsing in
	 * doInBackground writes the shared list and index fields, and onPostExecute, which runs
	 * afterwards on the UI thread, builds the form from them.
	 */
	private class GetRegistrationItems extends AsyncTask<String, Void, Boolean>{

		private View mDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Everything but the title and the progress indicator is hidden, so the dialog acts as
			// a loading notice with no buttons.
			mDialog = Functions.create_blue_dialog(RegisterActivity.this);
			((TextView)mDialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.app_name));
			mDialog.findViewById(R.id.tv_dialog_text).setVisibility(View.GONE);
			mDialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			mDialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
			mDialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			mDialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
			mDialog.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);
			mLlDialogsContainer.addView(mDialog);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String url = null;		
			try{
				final HttpClient httpClient = new DefaultHttpClient();
				
				// Fixed request with no user input; the query only names the operation and the
				// client.
				url = "https://registration.example/gateway20/register.php?op=getregistrationitems&pver=2.2&pname=android";	
				final HttpGet httpGet = new HttpGet(url);
			    final HttpResponse httpResponse = httpClient.execute(httpGet);
			    final String jsonResp = EntityUtils.toString(httpResponse.getEntity());
			    
			    WriteDebug.log("Login response: " + jsonResp);
			    final JSONObject jsonObject = new JSONObject(jsonResp);
			    
			    // A missing "result" or any of the keys below throws JSONException, which ends in
			    // false like a non-"YES" answer.
			    final String result = jsonObject.getString("result");
			    
			    if(result.equals("YES")){
			    	final JSONObject items = jsonObject.getJSONObject("registration_items");
			    	final JSONArray jaCountries = items.getJSONArray("countries");
			    	final JSONArray jaAgeGroups = items.getJSONArray("age_groups");
			    	final JSONArray jaTimezones = items.getJSONArray("timezones");
			    	final JSONArray jaLanguages = items.getJSONArray("languages");
			    	final String interests = items.getString("interests");
			    	// The interests come as one string split on '|', escaped because the bare
			    	// character is a regex alternation; e.g. "Art|Music|Sport" gives three labels.
			    	mInterests = interests.split("\\|");
			    	
			    	// Each of the four loops fills the label array and the row list at the same
			    	// index, which keeps a spinner position aligned with its row.
			    	mSpCountries = new String[jaCountries.length()];
			    	mCountries = new ArrayList<ContentValues>();
			    	for(int i=0; i< jaCountries.length(); i++){
			    		ContentValues cv = new ContentValues();
			    		cv.put("reg_country_uid", jaCountries.getJSONObject(i).
			    				getString("country_UID"));
			    		cv.put("reg_country_name", jaCountries.getJSONObject(i).
			    				getString("country_name"));
			    		cv.put("selected", jaCountries.getJSONObject(i).
			    				getString("selected"));
			    		mCountries.add(cv);
			    		mSpCountries[i] = jaCountries.getJSONObject(i).getString("country_name");
			    		// A later "YES" overrides an earlier one; flags NO, YES, NO give
			    		// mSelectedCountry = 1.
			    		if(jaCountries.getJSONObject(i).getString("selected").equals("YES"))
			    			mSelectedCountry = i;
			    	}
			    	
			    	mSpAgeGroups = new String[jaAgeGroups.length()];
			    	mAgeGroups = new ArrayList<ContentValues>();
			    	for(int i=0; i< jaAgeGroups.length(); i++){
			    		ContentValues cv = new ContentValues();
			    		cv.put("reg_age_uid", jaAgeGroups.getJSONObject(i).
			    				getString("age_group_UID"));
			    		cv.put("reg_age_name", jaAgeGroups.getJSONObject(i).
			    				getString("age_group_name"));
			    		cv.put("selected", jaAgeGroups.getJSONObject(i).
			    				getString("selected"));
			    		mAgeGroups.add(cv);
			    		mSpAgeGroups[i] = jaAgeGroups.getJSONObject(i).getString("age_group_name");
			    		if(jaAgeGroups.getJSONObject(i).getString("selected").equals("YES"))
			    			mSelectedAge = i;
			    	}
			    	
			    	mSpTimezones = new String[jaTimezones.length()];
			    	mTimezones = new ArrayList<ContentValues>();
			    	for(int i=0; i< jaTimezones.length(); i++){
			    		ContentValues cv = new ContentValues();
			    		cv.put("reg_tz_uid", jaTimezones.getJSONObject(i).
			    				getString("timezone_UID"));
			    		cv.put("reg_tz_name", jaTimezones.getJSONObject(i).
			    				getString("timezone_name"));
			    		cv.put("reg_tz_gmt", jaTimezones.getJSONObject(i).
			    				getString("timezone_gmt"));
			    		cv.put("selected", jaTimezones.getJSONObject(i).
			    				getString("selected"));
			    		mTimezones.add(cv);
			    		mSpTimezones[i] = jaTimezones.getJSONObject(i).getString("timezone_name");
			    		if(jaTimezones.getJSONObject(i).getString("selected").equals("YES"))
			    			mSelectedTimezone = i;
			    	}
			    	
			    	mSpLanguages = new String[jaLanguages.length()];
			    	mLanguages = new ArrayList<ContentValues>();
			    	for(int i=0; i< jaLanguages.length(); i++){
			    		ContentValues cv = new ContentValues();
			    		cv.put("reg_lang_uid", jaLanguages.getJSONObject(i).
			    				getString("language_UID"));
			    		cv.put("reg_lang_name", jaLanguages.getJSONObject(i).
			    				getString("language_name"));
			    		cv.put("selected", jaLanguages.getJSONObject(i).
			    				getString("selected"));
			    		mLanguages.add(cv);
			    		mSpLanguages[i] = jaLanguages.getJSONObject(i).getString("language_name");
			    		if(jaLanguages.getJSONObject(i).getString("selected").equals("YES"))
			    			mSelectedLanguage = i;
			    	}
			    }
			    else
			    	return false;

			}
			catch(UnsupportedEncodingException ex){
				// Every failure returns false and takes the error branch of onPostExecute; the
				// exceptions are logged and never shown to the user.
				WriteDebug.log("UnsupportedEncodingException: " + ex.getMessage());		
				ex.printStackTrace();
				return false;
			}
			catch (IOException e){
				WriteDebug.log("IOException: "+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			catch (JSONException e){
				WriteDebug.log("JSONException: "+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// The loading dialog stays in the container but hidden. The spinners can be filled
				// only after createInterface has run assignIds.
				mDialog.setVisibility(View.GONE);
				createInterface();
				populateSpinner(mSpAge, mSpAgeGroups, mSelectedAge);
				populateSpinner(mSpCountry, mSpCountries, mSelectedCountry);
				populateSpinner(mSpTimezone, mSpTimezones, mSelectedTimezone);
				populateSpinner(mSpLanguage, mSpLanguages, mSelectedLanguage);
				populateInterests(mInterests);
			}
			else{
				// The alert cannot be cancelled, and its only button finishes the activity, since
				// no form was built.
				mDialog.setVisibility(View.GONE);
				AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
				dialog.setTitle(getResources().getString(R.string.error));
				dialog.setMessage(getResources().getString(R.string.err_server_default));
				dialog.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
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
	 * Pages through the legal_text string array one entry at a time. mCounter is shared by the
	 * Next and Prev listeners, and Prev starts hidden because page 0 is first.
	 */
	private void legalStuff(){
		mView3.findViewById(R.id.btn_register_accept_legal).setOnClickListener(this);
		mView3.findViewById(R.id.btn_register_decline_legal).setOnClickListener(this);
		
		final String[] text = getResources().getStringArray(R.array.legal_text);
		final Button bNext = (Button)mView3.findViewById(R.id.btn_register_legal_next);
		final Button bPrev = (Button)mView3.findViewById(R.id.btn_register_legal_prev);
		final TextView tvLegal = (TextView)mView3.findViewById(R.id.tv_register_legal);
		final TextView tvPage = (TextView)mView3.findViewById(R.id.tv_register_legal_page);
		mCounter = 0;
		final int size = text.length;
		// The page label is 1-based while mCounter is 0-based; with 4 pages the start reads "Page
		// 1 of 4".
		tvPage.setText("Page " + (mCounter + 1) + " of " + size);
		// Requires legal_text to have at least one entry.
		tvLegal.setText(text[0]);
		bPrev.setVisibility(View.INVISIBLE);
		
		View.OnClickListener nextListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The guard keeps mCounter within 0..size-1. With size 3: 0 to 1 shows Prev, 1 to
				// 2 hides Next, and further clicks do nothing.
				if(mCounter < (size - 1)){
					mCounter ++;
					tvLegal.setText(text[mCounter]);
					bPrev.setVisibility(View.VISIBLE);
					tvPage.setText("Page " + (mCounter + 1) + " of " + size);
					
					if(mCounter == (size - 1))
						bNext.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		View.OnClickListener prevListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Mirrors Next: Next is shown again after any step back, and Prev hides on
				// reaching page 0.
				if(mCounter > 0){
					mCounter --;
					tvLegal.setText(text[mCounter]);
					tvPage.setText("Page " + (mCounter + 1) + " of " + size);
					bNext.setVisibility(View.VISIBLE);
					
					if(mCounter == 0)
						bPrev.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		bNext.setOnClickListener(nextListener);
		bPrev.setOnClickListener(prevListener);
	}
	
	/**
	 * Current legal page index, reset to 0 each time legalStuff runs.
	 */
	private int mCounter;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);        

	    // Canceled or failed picks leave any earlier avatar and preview as they were.
	    if (resultCode == RESULT_OK) {  
	    	Bitmap thumbnail = null;
	        switch(requestCode) { 
	        // Gallery: if the URI can't be decoded, bmp stays null and the break keeps the
	        // previous avatar. The stored bytes come from the decoded bitmap, and only the preview
	        // uses the resized copy.
	        case CODE_GALLERY:
	            Uri selectedImage = data.getData();
				Bitmap bmp = null;
				try {
					bmp = Functions.decodeUri(selectedImage, this);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(bmp == null)
					break;
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				mUserAvatar = stream.toByteArray();
				mIvAvatar.setImageBitmap(Functions.resizeImage(bmp));

	            break; 
	        
	        case CODE_CAMERA:
	    		// Camera: the bitmap comes from the "data" extra. It is resized first, so here
	    		// both the preview and the stored bytes come from the resized image.
	    		thumbnail = (Bitmap) data.getExtras().get("data");
	    		thumbnail = Functions.resizeImage(thumbnail);
	    		mIvAvatar.setImageBitmap(thumbnail);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				mUserAvatar = baos.toByteArray();
	        	break;
	        }
	    }
	}

	/**
	 * Turns spinner positions into server ids through the aligned row lists and joins the
	 * interests with '|'. It then checks password, screen name and email in that order, showing
	 * the first failure and returning false.
	 */
	private boolean collectingData(){
		mAgeGroup = mAgeGroups.get(mSpAge.getSelectedItemPosition()).getAsString("reg_age_uid");
		mTimezone = mTimezones.get(mSpTimezone.getSelectedItemPosition()).getAsString("reg_tz_uid");
		mCountry = mCountries.get(mSpCountry.getSelectedItemPosition()).getAsString("reg_country_uid");
		mLanguage = mLanguages.get(mSpLanguage.getSelectedItemPosition()).getAsString("reg_lang_uid");
		
		mMailAddress = ((EditText)mView1.findViewById(R.id.et_reg_email)).getText().toString();
		mPassword = ((EditText)mView1.findViewById(R.id.et_reg_password)).getText().toString();
		mScreenName = ((EditText)mView1.findViewById(R.id.et_reg_screenname)).getText().toString();
		mInterest = "";
		// ["Art","Music"] becomes "Art|Music"; with nothing checked the value stays "".
		if(mSelectedInterests.size() > 0){
			mInterest = mSelectedInterests.get(0);
			for(int i=1; i<mSelectedInterests.size(); i++)
				mInterest += "|" + mSelectedInterests.get(i);
		}
		mInterestOther = ((EditText)mView2.findViewById(R.id.et_reg_otherinterest)).getText().toString();
		
		if(!Functions.validPassword(mPassword)){
			registerError(getResources().getString(R.string.error_password));
			return false;
		}
		if(mScreenName.equals("")){
			registerError(getResources().getString(R.string.error_screename));
			return false;
		}
		// The email check only requires a non-empty value containing '@'.
		if(mMailAddress.equals("") || (!mMailAddress.contains("@"))){
			registerError(getResources().getString(R.string.error_mailaddress));
			return false;
		}
		return true;		
	}
	
	/**
	 * Shows an in-page error overlay; OK only hides it, so each call adds a new view to the
	 * dialogs container.
	 */
	private void registerError(String msg){
		final View dialog = Functions.create_blue_dialog(this);
		((TextView)dialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.error));
		dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
		dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
		dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tv_dialog_text)).setText(msg);
		
		Button btn = (Button)dialog.findViewById(R.id.btn_dialog_one_1);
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
		// The three tab cases show one step, hide the other two and swap the top bar image;
		// switching runs no validation.
		case R.id.ll_registration_1:
			mView1.setVisibility(View.VISIBLE);
			mView2.setVisibility(View.GONE);
			mView3.setVisibility(View.GONE);
			mTopbar.setBackgroundResource(R.drawable.register_topbar_1);
			break;
		
		case R.id.ll_registration_2:
			mView1.setVisibility(View.GONE);
			mView2.setVisibility(View.VISIBLE);
			mView3.setVisibility(View.GONE);
			mTopbar.setBackgroundResource(R.drawable.register_topbar_2);
			break;
			
		case R.id.ll_registration_3:
			mView1.setVisibility(View.GONE);
			mView2.setVisibility(View.GONE);
			mView3.setVisibility(View.VISIBLE);
			mTopbar.setBackgroundResource(R.drawable.register_topbar_3);
			break;
			
		// The avatar chooser keeps only the two-button row; each button hides the overlay before
		// launching its picker, and the result comes back through onActivityResult.
		case R.id.btn_register_avatar:
			final View dialog = Functions.create_blue_dialog(this);
			((TextView)dialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.app_name));
			dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
			dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
			dialog.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);
			((TextView)dialog.findViewById(R.id.tv_dialog_text)).
				setText(getResources().getString(R.string.choose_avatar));
			
			Button btn1 = (Button)dialog.findViewById(R.id.btn_dialog_two_1);
			Button btn2 = (Button)dialog.findViewById(R.id.btn_dialog_two_2);
			btn1.setText(getResources().getString(R.string.gallery));
			btn2.setText(getResources().getString(R.string.camera));
			
			btn1.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				    photoPickerIntent.setType("image/*");
				    dialog.setVisibility(View.GONE);
				    startActivityForResult(photoPickerIntent, CODE_GALLERY);					
				}
			});
			
			btn2.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					dialog.setVisibility(View.GONE);
					startActivityForResult(i, CODE_CAMERA);	
				}
			});
			
			mLlDialogsContainer.addView(dialog);
			break;
			
		// Nothing is sent unless collectingData passes. The argument order here must match the
		// params indexes in RegisterUser.doInBackground, 0 (screen name) through 8 (other
		// interest).
		case R.id.btn_register_accept_legal:
			if(collectingData()){
				if(Functions.isConnected()){
					new RegisterUser().execute(mScreenName, mMailAddress, mPassword, mAgeGroup, 
							mLanguage, mCountry, mTimezone, mInterest, mInterestOther);
				}
				else
					Functions.noConnectionDialog(this, 
							new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							finish();					
						}
					}, mLlDialogsContainer);				
			}				
			break;
			
		// Home and declining the legal text both go to HomeActivity and finish this screen,
		// dropping any entered data.
		case R.id.ll_registration_home:
		case R.id.btn_register_decline_legal:
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		}
	}
	
	/**
	 * Sends the registration. A loading screen is inserted as child 0 of ll_register_main, the
	 * outcome dialog is placed inside that screen, and on failure the OK button removes it again.
	 */
	private class RegisterUser extends AsyncTask<String, Void, Boolean>{
		
		/**
		 * Holds the server's "message" when the result is "NO"; it stays empty when the failure
		 * comes from an exception.
		 */
		String mResponse = "";
		View mScreen;
		LinearLayout mLlMain;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLlMain = (LinearLayout)findViewById(R.id.ll_register_main);
			mScreen = mInflater.inflate(R.layout.view_loading_register, null);
			mLlMain.addView(mScreen, 0);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String url = null;
			try {
				// The avatar upload runs first, on this background thread, so its id can go into
				// the registration query; a null id leaves the parameter out.
				String avatarUid = uploadAvatar();
				final String screenName = params[0];
				final String mail_address = params[1];
				// The password goes into the query as returned by AeSimpleSha1.Sha1.
				final String password = AeSimpleSha1.Sha1(params[2]);
				final String ageGroup = params[3];
				final String language = params[4];
				final String country = params[5];
				final String timezone = params[6];
				final String interests = params[7];
				final String otherInterest = params[8];
				
				final HttpClient httpClient = new DefaultHttpClient();
				
				url = "https://registration.example/gateway20/register.php?op=register&pver=2.2&pname=android";	
				
				// Each value is URL-encoded as UTF-8; e.g. "a b&c" becomes "a+b%26c", so spaces or
				// '&' can't break the query.
				url += "&screen_name=" + URLEncoder.encode(screenName,"UTF-8");
				url += "&mail_address=" + URLEncoder.encode(mail_address,"UTF-8");
				url += "&password=" + password;
				url += "&age_group=" + URLEncoder.encode(ageGroup,"UTF-8");
				url += "&language=" + URLEncoder.encode(language,"UTF-8");
				url += "&country=" + URLEncoder.encode(country,"UTF-8");
				url += "&time_zone=" + URLEncoder.encode(timezone,"UTF-8");
				url += "&interests=" + URLEncoder.encode(interests,"UTF-8");
				url += "&interest_other=" + URLEncoder.encode(otherInterest,"UTF-8");
				
				if(avatarUid != null)
					url += "&avatar_UID=" + URLEncoder.encode(avatarUid, "UTF-8");
				
				final HttpGet httpGet = new HttpGet(url);
			    final HttpResponse httpResponse = httpClient.execute(httpGet);
			    final String jsonResp = EntityUtils.toString(httpResponse.getEntity());
			    
			    WriteDebug.log("Login response: " + jsonResp);
			    final JSONObject jsonObject = new JSONObject(jsonResp);
			    
			    final String result = jsonObject.getString("result");
			    // Only "NO" counts as a refusal; any other result value is treated as success.
			    if(result.equals("NO")){
			    	mResponse = jsonObject.getString("message");
			    	return false;
			    }
			    WriteDebug.log(result);
			}
			catch (UnsupportedEncodingException e) {
				WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());		
				e.printStackTrace();
				return false;
			}
			catch (IOException e) {
				WriteDebug.log("IOException: "+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			catch (JSONException e){
				WriteDebug.log("JSONException: "+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		/**
		 * Posts the avatar bytes as a multipart part named "file" and returns the "avatar_UID"
		 * from the JSON reply. Any exception yields null, so registration carries on without an
		 * avatar.
		 */
		public String uploadAvatar(){
			String avatar = null;
			if(mUserAvatar != null){
				try{
					String url = "https://registration.example/gateway20/register.php?op=uploadavatar&pver=2.2&pname=android";
					HttpClient httpClient = new DefaultHttpClient();
		            HttpPost postRequest = new HttpPost(url);
					ByteArrayBody bab = new ByteArrayBody(mUserAvatar, "avatar.png");
					MultipartEntity reqEntity = new MultipartEntity(
			    	        HttpMultipartMode.BROWSER_COMPATIBLE);
	
			    	reqEntity.addPart("file", bab);
			    	postRequest.setEntity(reqEntity);
		
			    	HttpResponse response = httpClient.execute(postRequest);
			    	final String jsonResp = EntityUtils.toString(response.getEntity());
				    
				    WriteDebug.log("JSON Upload avatar response : " + jsonResp);
				    
				    final JSONObject jsonObject = new JSONObject(jsonResp);
			    	avatar = jsonObject.getString("avatar_UID");
				} 
				catch (Exception e) {			    
					WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());		
					avatar = null;
				}				
			}
			return avatar;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success: the progress area is hidden and a confirmation shows in the loading screen,
			// whose OK opens HomeActivity and finishes this one.
			if(result){
				mScreen.findViewById(R.id.ll_registering_progress).setVisibility(View.GONE);
				LinearLayout llContainer = (LinearLayout)mScreen.findViewById(R.id.ll_registering_container);
				final View dialog = Functions.create_blue_dialog(RegisterActivity.this);
				((TextView)dialog.findViewById(R.id.tv_dialog_title)).
					setText(getResources().getString(R.string.app_name));
				dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
				dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
				((TextView)dialog.findViewById(R.id.tv_dialog_text)).
					setText(getResources().getString(R.string.register_confirmed));
				Button btn = (Button)dialog.findViewById(R.id.btn_dialog_one_1);
				btn.setText(getResources().getString(R.string.ok));
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent home = new Intent(RegisterActivity.this, HomeActivity.class);
						startActivity(home);
						finish();
					}
				});
				
				llContainer.addView(dialog);
			}
			else{
				// Failure: the server's message is shown in the loading screen.
				mScreen.findViewById(R.id.ll_registering_progress).setVisibility(View.GONE);
				LinearLayout llContainer = (LinearLayout)mScreen.findViewById(R.id.ll_registering_container);
				final View dialog = Functions.create_blue_dialog(RegisterActivity.this);
				((TextView)dialog.findViewById(R.id.tv_dialog_title)).
					setText(getResources().getString(R.string.error));
				dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
				dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
				dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
				((TextView)dialog.findViewById(R.id.tv_dialog_text)).
					setText(mResponse);
				Button btn = (Button)dialog.findViewById(R.id.btn_dialog_one_1);
				btn.setText(getResources().getString(R.string.ok));
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the loading screen, which was added at index 0 in onPreExecute,
						// uncovering the form so the user can edit it and try again.
						mLlMain.removeViewAt(0);
					}
				});
				
				llContainer.addView(dialog);
			}
		}
		
	}

}
