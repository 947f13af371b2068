/*
 * Holds the app's shared helpers: answer upload with retry, deadline and time-zone arithmetic,
 * password and image processing, connectivity and folder checks, and an inline error panel.
 * uploadAllAnswers sends each stored answer. When an upload reports failure, it arms mTryHandler.
 * mTryHandler then checks the network every 60 seconds and calls uploadAllAnswers again on the
 * same instance, using the Activity kept in mActivity. App.sRunHandler stops the cycle.
 * DashboardActivity.sHandlerActive is shared across instances and lets at most one retry be queued
 * at a time.
 */
package com.zaltevo.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.activities.DashboardActivity;
import com.zaltevo.threads.UploadAnswersThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Functions {

	/**
	 * Needs a thread with a Looper, since each per-answer Handler built here binds to the caller's
	 * thread. A null answer list clears sHandlerActive, so a later failure can queue a retry
	 * again.
	 */
	public void uploadAllAnswers(Activity act){

			if(!App.sRunHandler)
			{
				return;
			}
			
			// Stored so that mTryHandler can repeat this upload later without a caller.
			mActivity = act;
			
			final App app = (App)act.getApplication();
			ArrayList<ContentValues> array = app.getDb().getAnswers();
			
			if(array==null){
				DashboardActivity.sHandlerActive=false;
				return;
			}
			
			
	
			// The loop counter is the instance field i, not a local.
			for(i=0;i<array.size();i++){
				String answer = array.get(i).getAsString("answer");
				// keep the id of this answer, the handler runs after the loop has finished
				final String homeworkId = array.get(i).getAsString("homeworkId");
				UploadAnswersThread upload = new UploadAnswersThread (app, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch(msg.what){
						
						// A 0 reply marks the answer as submitted in the local database, so the
						// next pass no longer returns it.
						case 0:
							app.getDb().answerSubmitted(homeworkId);
							break;
						case 1:
							// Several answers can fail in one pass; the flag lets only the first
							// of them queue a retry.
							if(!DashboardActivity.sHandlerActive){
								mTryHandler.sendMessageDelayed(mTryHandler.obtainMessage(), 60000);
								DashboardActivity.sHandlerActive=true;
							}
							
							break;
						}
						
					}
				}, homeworkId, answer);
	
			}

	}
	/**
	 * Loop counter for uploadAllAnswers.
	 */
	private int i;
	private Activity mActivity = null;
	/**
	 * Bound to the Looper of the thread that constructs this Functions. Each message is one retry
	 * tick.
	 */
	public Handler mTryHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!App.sRunHandler)
			{
				DashboardActivity.sHandlerActive=false;
				return;
			}
			if(isConnected()){

				// This retry has run, so a failure of this pass may queue the next one.
				DashboardActivity.sHandlerActive=false;
				uploadAllAnswers(mActivity);
	
			}
			else{	
				// The flag stays true while offline, so upload failures from other instances
				// cannot queue a second ticker.
				mTryHandler.sendMessageDelayed(mTryHandler.obtainMessage(), 60000);
			}
		}
	};
	
    /**
     * The layout is inflated without a parent. An alpha of 240 out of 255 leaves the panel
     * background slightly see-through.
     */
    public static View create_blue_dialog(Context c)
    {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dialog_blue, null);
                    layout.findViewById(R.id.ll_dialog_main).getBackground().setAlpha(240);
            return layout;
    }
	
	/**
	 * An entry counts as archived when completed is 1 or its deadline is already past. The
	 * deadline is read in the device's default time zone.
	 */
	public static boolean isArchive(ContentValues list){

		if(list.getAsInteger("completed")==1){
			return true;
		}
		else{
			String dtStart = list.getAsString("deadline");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null;
			try {
				date = format.parse(dtStart);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			long diff = Calendar.getInstance().getTimeInMillis()-date.getTime();  // in millis, > 0 once the deadline has passed
			if(diff>0){
				return true;
			}
			else{
				return false;
			}

		}

	}

	/**
	 * Returns the whole hours until strDate, negative once it has passed. Long division truncates
	 * before the widening to float: 90 minutes ahead gives 5,400,000 / 3,600,000 = 1, so 1.0.
	 */
	public static float hours_to_date(String strDate){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// 36 × 100000 = 3,600,000 ms, one hour.
		long miliInHour = 36*100000;
		long diff = date.getTime()- Calendar.getInstance().getTimeInMillis() ;  // in millis, > 0 while the date is ahead
		
		return diff/miliInHour;

	}
	
	/**
	 * Shifts a formatted time by the user's time-zone difference, taken as seconds, and re-formats
	 * it with the same pattern. A difference of 3600 turns 10:00:00 into 11:00:00.
	 */
	public static String timeZoneDif(String time, App app){
		int diff = app.getCurrentUser().getTimezoneDiff();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long value = date.getTime();
		value = value + diff*1000;
	
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		
		String returnDate = format.format(cal.getTime());
		return returnDate;
		
		
	}
	public static JSONObject getRegistrationItems(String account_UID)
	{				
		return null;
	}
	
	/**
	 * Accepts at least 8 characters containing at least one digit. "abcdefg1" passes, while
	 * "abcdefgh" and "abc1" fail.
	 */
	public static boolean validPassword(String password)
	{
		if (password.length() < 8 || !password.matches(".*\\d.*"))
			return false;
		else
			return true;
	}
	
	/**
	 * Opens the Uri twice. The first pass reads only the bounds, and the second decodes with the
	 * chosen power-of-two sample size before cropping.
	 */
	public static Bitmap decodeUri(Uri selectedImage, Activity activity) throws FileNotFoundException
	{

		//Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(selectedImage), null, o);
		
		//The new size we want to scale to
		final int REQUIRED_SIZE = 300;
		
		//Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Halves while both sides stay at least 300. A 1200×900 image gives 600×450 with scale 2,
		// then stops because 450/2 = 225 < 300.
		while(true)
		{
		    if(width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
		    {
		        break;
		    }
		    width_tmp /= 2;
		    height_tmp /= 2;
		    scale *= 2;
		}
		//Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return resizeImage(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(selectedImage), null, o2));

	}	
	
    /**
     * Crops the centred square whose side is the shorter edge, then scales it to 177×177. For
     * 400×300 the crop starts at x = 200 − 150 = 50. A square image takes the else branch with
     * offset 0.
     */
    public static Bitmap resizeImage(Bitmap bitmap) {
    
    	Bitmap finalBitmap;
    	
        int inWidth=bitmap.getWidth();
        int inHeight=bitmap.getHeight();
        
        if(inWidth>inHeight){
        	finalBitmap = Bitmap.createBitmap (bitmap,bitmap.getWidth()/2-bitmap.getHeight()/2, 0,bitmap.getHeight(),bitmap.getHeight());
        	
        } else {
        	finalBitmap = Bitmap.createBitmap (bitmap,0, bitmap.getHeight()/2-bitmap.getWidth()/2, bitmap.getWidth(), bitmap.getWidth());
        }
        
        finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 177, 177, true);
        
        return finalBitmap;
    }
	
	/***
	 * 
	 * @return true if connected
	 */
	public static boolean isConnected() {
	    ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    return (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
	}
    
    /**
     * Returns true when the path is already a directory or mkdirs succeeds. A path that exists as
     * a plain file makes mkdirs fail, so it returns false and logs.
     */
    public static boolean createFolder(String folderNamePath) 
    {
        File folder = new File(folderNamePath);
        if (folder.isDirectory()) 
        {
                return true;
        } 
        else 
        {
                try 
                {
                        if(!folder.mkdirs())
                        {
                                WriteDebug.log("folder could not be created " + folderNamePath);
                                return false;
                        }
                } 
                catch (SecurityException e) 
                {
                        WriteDebug.log( "createFolder exception: " + e.getMessage());
                        return false;
                } 
                return true;
        }
    }
    
    public static String getFormattedTimestamp()
    {
        // Pattern kk counts hours 1–24, so just after midnight shows 24 rather than 00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }
    
    
    /**
     * Swaps every child of v, which must be a LinearLayout, for an error panel holding one OK
     * button. The progress bar, email field, email label and both button rows are hidden.
     */
    public static void noConnectionDialog(final Activity act, View.OnClickListener d, final View v)
    {
            final View error_dialog = Functions.create_blue_dialog(act);
            View.OnClickListener dismiss = new View.OnClickListener()
            {
                    @Override
                    public void onClick(View v)
                    {
                    	error_dialog.setVisibility(View.GONE);
                    }
                    
            };
            ((TextView)error_dialog.findViewById(R.id.tv_dialog_title)).setText(act.getResources().getString(R.string.error));
            
            error_dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
            
            error_dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
            error_dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
            error_dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
            
            error_dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
            
            ((TextView)error_dialog.findViewById(R.id.tv_dialog_text)).setText(act.getResources().getString(R.string.err_server_default));

            Button ok = (Button) error_dialog.findViewById(R.id.btn_dialog_one_1);
            ok.setText(act.getResources().getString(R.string.ok));
            
            // With no listener given, OK just hides the panel and leaves v otherwise empty.
            if(d==null) 
            		d = dismiss;
           
			ok.setOnClickListener(d);
            
             
			((LinearLayout)v).removeAllViews();
            ((LinearLayout)v).addView(error_dialog); 
     }
}
