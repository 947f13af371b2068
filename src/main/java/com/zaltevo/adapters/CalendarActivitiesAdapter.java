/*
 * Builds the homework list rows, each with a title, a due date, alternating backgrounds, a
 * download control and a deadline icon. A row not yet downloaded gets a clickable icon. The click
 * adds the homework id to the app-wide sCounter list (and to sFirstId when that is empty), swaps
 * the icon for a progress bar through changeToPD, and creates a DownloadHomeworkThread whose
 * handler updates the database, the row and the shared state. Rows whose id is already in sCounter
 * are drawn with a progress bar instead. When the last pending download succeeds, HomeworkActivity
 * opens for sFirstId. mLl and mPd are scratch fields that changeToPD overwrites, so each click
 * copies them straight away.
 */
package com.zaltevo.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.activities.HomeworkActivity;
import com.zaltevo.threads.DownloadHomeworkThread;
import com.zaltevo.utils.Functions;

import java.util.ArrayList;

/**
 * A ListView adapter for homework activities
 *
 */
public class CalendarActivitiesAdapter extends BaseAdapter {

	/**
	 * Held by reference, so the "downloaded" value set on success also changes the caller's list.
	 */
	private final ArrayList<ContentValues> mData;
	private final Activity mActivity;
	private final App mApp;
	/**
	 * Static, and replaced by the constructor of every new adapter.
	 */
	private static LayoutInflater mInflater = null;
	
	// Data for calculation of layout
	private int mSize;
	/**
	 * Pixel sizes converted from dp. getView, changeToPD and the success handler all write them,
	 * so they hold whatever the last call set.
	 */
	private int mMargin;
	/**
	 * The row layout and progress bar made by the most recent changeToPD call.
	 */
	private LinearLayout mLl;
	private ProgressBar mPd; 
	
	public CalendarActivitiesAdapter(Activity activity, ArrayList<ContentValues> data) {
		mActivity = activity;
		mData = data;
		mApp = (App) mActivity.getApplication();
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row's ContentValues.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentValues cv = mData.get(position);
		
		// A new row is inflated on every call and convertView is never reused, so no view state
		// carries over from one position to another.
		View vi = mInflater.inflate(R.layout.row_activity, null);

		TextView tv_title = (TextView) vi.findViewById(R.id.tv_activity_title);
		TextView tv_date = (TextView) vi.findViewById(R.id.tv_activity_date);
		tv_title.setText(cv.getAsString("title"));
		
		tv_date.setText("Date due: "+Functions.timeZoneDif(cv.getAsString("deadline"), mApp));
		
		// Even positions (0, 2, 4, ...) get the coloured background and odd ones the white one.
		if(position % 2 == 0)
			vi.findViewById(R.id.ll_row_activity).setBackgroundResource(R.drawable.coloured_contact_row);
		else
			vi.findViewById(R.id.ll_row_activity).setBackgroundResource(R.drawable.white_contact_row);

		vi.findViewById(R.id.ll_activity_divider).setVisibility(View.GONE);

		// Download icon
		ImageView iv = (ImageView) vi.findViewById(R.id.iv_activity_download);
		if(cv.getAsInteger("downloaded") == 0){
			// The tag keeps the row position as a string; downloadListener parses it back to index
			// mData.
			iv.setTag(String.valueOf(position));
			
			// An id already in sCounter is still downloading from an earlier click, so the rebuilt
			// row shows a progress bar and gets no listener, which prevents a second download.
			if(mApp.sCounter.contains(cv.getAsString("homeworkId")))
				changeToPD(iv);
			else
				iv.setOnClickListener(downloadListener);
			
			
		}else{
			// A downloaded row shows a 20dp arrow with a 10dp right margin; at a density of 2.0
			// that is 40 px and 20 px.
			mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mActivity.getResources().getDisplayMetrics() );
			mMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics() );
			
			TableRow.LayoutParams params = new TableRow.LayoutParams(mSize, mSize);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.setMargins(0, 0, mMargin, 0);
			iv.setLayoutParams(params);
			iv.setImageResource(R.drawable.arrow_right);
		}
		
		// Time icon
		ImageView ivTime = (ImageView) vi.findViewById(R.id.iv_activity_time);
		float hours_to = Functions.hours_to_date(cv.getAsString("deadline"));
		// The icon is hidden when hours_to is negative or the homework is an archive. Below 24 the
		// near icon is shown, otherwise the far one; for example, 5.5 gives near and 30 gives far.
		if(hours_to < 0 || Functions.isArchive(cv)){
			ivTime.setVisibility(View.GONE);
		}else{
			if(hours_to < 24){
				ivTime.setImageResource(R.drawable.icon_deadline_near);
			}else{
				ivTime.setImageResource(R.drawable.icon_deadline_far);
			}
		}
		

		return vi;
	}

	OnClickListener downloadListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final int position = Integer.valueOf(v.getTag().toString());
			final String homeworkId = mData.get(position).getAsString("homeworkId");
			
			// sCounter and sFirstId live on App, so they persist beyond this adapter and are
			// shared by later ones.
			mApp.sCounter.add(homeworkId);
			if(mApp.sFirstId == null)
				mApp.sFirstId = homeworkId;
			
			changeToPD(v);
			// This download's own row and progress bar, as later calls replace mLl and mPd
			final LinearLayout ll = mLl;
			final ProgressBar pd = mPd;
			
			new DownloadHomeworkThread(mApp.getCurrentUser(), homeworkId, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what){
						// what 0 means success. what 1 ends this download: the icon comes back,
						// and the first id moves on to the next running download, or is reset
						// when none is left.
						case DownloadHomeworkThread.HANDLER_DOWNLOAD_OK:
							// Marking the row downloaded both in the database and in mData makes a
							// rebuilt row show the arrow, not the download icon.
							mApp.getDb().updateHomeworkDownloaded(homeworkId);
							mData.get(position).put("downloaded", 1);
							pd.setVisibility(View.GONE);
							
							ImageView iv = new ImageView(mActivity);
							iv.setImageResource(R.drawable.arrow_right);

							// mSize returns to 20dp for the arrow. mMargin is 10dp wherever it is
							// set, so the arrow is spaced the same as in getView.
							mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mActivity.getResources().getDisplayMetrics() );
							TableRow.LayoutParams params = new TableRow.LayoutParams(mSize, mSize);
							params.gravity = Gravity.CENTER_VERTICAL;
							params.setMargins(0, 0, mMargin, 0);
							iv.setLayoutParams(params);
							
							ll.addView(iv);
							
							// Removes this download from the pending list before the count is
							// checked below.
							mApp.sCounter.remove(mApp.sCounter.indexOf(homeworkId));
							
							// Opens only when no download is pending, using the first-started id
							// and its is_archive.
							if(mApp.sCounter.size() == 0){		
								Intent i = new Intent(mActivity, HomeworkActivity.class);
								// is_archive is read from the database row of sFirstId, not from
								// this row.
								i.putExtra("is_archive", Functions.isArchive(mApp.getDb().getHomework(mApp.sFirstId)));
								i.putExtra("homeworkId", mApp.sFirstId);
								
								// Reset before the screen opens, so the next batch of downloads
								// chooses a new first id.
								mApp.sFirstId = null;
								mActivity.startActivity(i);
							}
							break;
						case DownloadHomeworkThread.HANDLER_DOWNLOAD_ERR:
							mApp.sCounter.remove(homeworkId);
							pd.setVisibility(View.GONE);
							// Shows the original clicked icon again; its listener is still
							// attached, so the user can retry.
							v.setVisibility(View.VISIBLE);
							// For example, with A started first and B running, if A fails,
							// sFirstId moves to B; if B fails instead, sFirstId stays A.
							if(homeworkId.equals(mApp.sFirstId) || mApp.sCounter.size() == 0)
								mApp.sFirstId = mApp.sCounter.size() == 0 ? null : mApp.sCounter.get(0);
							break;
						default:
							super.handleMessage(msg);
				            break;
					}		
				}
			});	
				
		}
	};
	
	private void changeToPD(View v){
		// The progress bar is 35dp, larger than the 20dp arrow that replaces it on success.
		mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, mActivity.getResources().getDisplayMetrics() );
		mMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics() );
		// The icon is hidden rather than removed, so the error handler can show it again.
		v.setVisibility(View.GONE);
		mLl = (LinearLayout) v.getParent();
		// Create new ProgressBar
		mPd = (ProgressBar) mActivity.getLayoutInflater().inflate(R.layout.view_progressbar_download, null);
		TableRow.LayoutParams params = new TableRow.LayoutParams(mSize, mSize);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(0, 0, mMargin, 0);
		mPd.setLayoutParams(params);
		mLl.addView(mPd);
	}
}
