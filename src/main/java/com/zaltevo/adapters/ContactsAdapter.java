/*
 * Builds contact rows showing each entry's "tag_name". A row's background is the selected drawable
 * when its entry is in ContactsActivity.sSelected, and otherwise alternates gray and white by
 * position. The "type" value then picks the icon: plain contacts hide it once confirmed, local
 * contacts show an invite image tagged with their email, and both group types override the
 * background colour and hide the icon.
 */
package com.zaltevo.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltevo.R;
import com.zaltevo.activities.ContactsActivity;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {
	private Activity mActivity;
	private ArrayList<ContentValues> mData;
	private static LayoutInflater mInflater=null;
	
	public ContactsAdapter(Activity activity, ArrayList<ContentValues> data) {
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
		
		View vi = mInflater.inflate(R.layout.row_contacts, null);
		TextView tv = (TextView) vi.findViewById(R.id.tv_contact);
		tv.setText(cv.getAsString("tag_name"));
		ImageView iv = (ImageView) vi.findViewById(R.id.iv_contact);
		
		// Selection is checked before the striping, but the group colours set below replace the
		// background even for a selected row.
		if(ContactsActivity.sSelected.contains(cv)){
			vi.findViewById(R.id.ll_row_contact).setBackgroundResource(R.drawable.contact_selected);
		}else{
			if(position % 2 == 0)
				vi.findViewById(R.id.ll_row_contact).setBackgroundColor(mActivity.getResources().getColor(R.color.contact_gray));
			else
				vi.findViewById(R.id.ll_row_contact).setBackgroundColor(mActivity.getResources().getColor(R.color.white));
		}
		
		String type = cv.getAsString("type");
		// With no type, the icon keeps the layout's image unless "contact_confirmed" is exactly
		// "YES", in which case it is hidden.
		if(type == null){
			if(cv.getAsString("contact_confirmed").equals("YES")){
				iv.setVisibility(View.GONE);
			}
		}else{
			if(type.equals("local_contact")){
				iv.setImageResource(R.drawable.contact_invite);
				// The tag holds the contact's email from "tag_email".
				iv.setTag(cv.getAsString("tag_email"));
			}else if(type.equals("group")){
				// group and shared_group differ only in background colour; both hide the icon but
				// still tag it with "contact_mail_address".
				vi.findViewById(R.id.ll_row_contact).setBackgroundColor(mActivity.getResources().getColor(R.color.groups));
					iv.setVisibility(View.GONE);
					iv.setTag(cv.getAsString("contact_mail_address"));
			}else if(type.equals("shared_group")){
				vi.findViewById(R.id.ll_row_contact).setBackgroundColor(mActivity.getResources().getColor(R.color.shared_groups));
				iv.setVisibility(View.GONE);
				iv.setTag(cv.getAsString("contact_mail_address"));
				}
		}
		
		return vi;
	}
	
}
