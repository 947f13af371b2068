/*
 * Lists class names from each entry's "className" value, inflating a fresh row for every position
 * and alternating coloured and white backgrounds by even and odd position.
 */
package com.zaltevo.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltevo.R;

import java.util.ArrayList;

public class ClassesAdapter extends BaseAdapter {
	private Activity mActivity;
	private ArrayList<ContentValues> mData;
	private static LayoutInflater mInflater=null;
	
	public ClassesAdapter(Activity activity, ArrayList<ContentValues> data) {
		mActivity = activity;
		mData = data;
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
		
		// convertView is ignored, so each call builds a new row.
		View vi = mInflater.inflate(R.layout.row_class, null);
		
		TextView tv = (TextView) vi.findViewById(R.id.tv_class);
		tv.setText(cv.getAsString("className"));
		
		// Position 0 is coloured, 1 is white, and so on.
		if(position % 2 == 0)
			vi.findViewById(R.id.ll_row_class).setBackgroundResource(R.drawable.coloured_contact_row);
		else
			vi.findViewById(R.id.ll_row_class).setBackgroundResource(R.drawable.white_contact_row);
		
		
		return vi;
	}
	
}
