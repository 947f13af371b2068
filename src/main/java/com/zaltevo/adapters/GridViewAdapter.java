/*
 * Renders calendar day tiles from entries holding "day", "istoday" and "active". Today's tile gets
 * the current-day colour with white text. Other tiles take active or inactive styling and switch
 * to an activities background when their position is in mActivitiesAtPosition. That list is
 * fetched once in the constructor from the database for the given dates and is compared against
 * adapter positions, so the dates must come in the same order as the data.
 */
package com.zaltevo.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zaltevo.App;
import com.zaltevo.R;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter{
	private ArrayList<ContentValues> mData;
	private Activity mActivity;
	private static LayoutInflater mInflater=null;
	private App mApp;
	/**
	 * Positions of tiles that have activities, matched against getView's position argument.
	 */
	private ArrayList<Integer> mActivitiesAtPosition;
	
	public GridViewAdapter(Activity activity, ArrayList<ContentValues> data, ArrayList<String> dates) {
		mActivity = activity;
		mData = data;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mApp = (App) mActivity.getApplication();
		
		// Queried once; database changes made later are not shown until a new adapter is built.
		mActivitiesAtPosition = mApp.getDb().getDatesWithActivities(dates);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentValues cv = mData.get(position);
		// The tile text is the day number alone, for example "7".
		String text = String.valueOf(cv.getAsInteger("day"));
		
		View vi = mInflater.inflate(R.layout.tile_calendar, null);
		Button bt = (Button) vi.findViewById(R.id.calendar_day);
		bt.setText(text);
		
		// Set Layout attributes depending on data
		RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.rlGrid);
		// Today is checked first, so today's tile never gets an activities background even when it
		// has activities.
		if(cv.getAsBoolean("istoday")){
			rl.setBackgroundColor(mActivity.getResources().getColor(R.color.calendar_current_day));
			bt.setTextColor(mActivity.getResources().getColor(R.color.white));
		}else{
		
			if(cv.getAsBoolean("active")){
				rl.setBackgroundResource(R.drawable.calendar_tile_active);
				bt.setTextColor(mActivity.getResources().getColor(R.color.calendar_active_textcolor));
				
				// position is boxed to an Integer, so contains matches by value.
				if(mActivitiesAtPosition.contains(position))
					rl.setBackgroundResource(R.drawable.calendar_active_activities);
				
			}else{
				rl.setBackgroundResource(R.drawable.calendar_tile_inactive);
				bt.setTextColor(mActivity.getResources().getColor(R.color.calendar_inactive_textcolor));
				
				// Inactive tiles use the same activities check, with their own background.
				if(mActivitiesAtPosition.contains(position))
					rl.setBackgroundResource(R.drawable.calendar_inactive_activities);
			}
		}
		return vi;
	}
	
	
}
