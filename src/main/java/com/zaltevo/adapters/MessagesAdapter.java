/*
 * Builds one list row per message map, showing the subject and a sent-date label followed by the
 * date. The status icon is hidden unless MessagesActivity.sSeeInbox is true. In inbox mode, a
 * mailRead of 1 switches it to the opened image.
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
import com.zaltevo.activities.MessagesActivity;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {

    /**
     * Static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater mInflater = null;
    private Activity mActivity;
    private ArrayList<ContentValues> mData;

    public MessagesAdapter(Activity a, ArrayList<ContentValues> d) {
        mActivity = a;
        mData = d;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;

        final ContentValues cv = mData.get(position);

        vi = mInflater.inflate(R.layout.row_messages, null);

        TextView tv_text = (TextView) vi.findViewById(R.id.tv_message_text);
        TextView tv_date = (TextView) vi.findViewById(R.id.tv_message_date);

        tv_text.setText(cv.getAsString("mailSubject"));
        tv_date.setText(mActivity.getResources().getString(R.string.messages_sent_date) + cv.getAsString("mailDate"));

        ImageView iv = (ImageView) vi.findViewById(R.id.iv_row_message_status);

        if (!MessagesActivity.sSeeInbox) {
            iv.setVisibility(View.GONE);
        } else {
            // Any mailRead other than 1 keeps the image the row layout already sets.
            if (mData.get(position).getAsInteger("mailRead") == 1) {
                iv.setImageResource(R.drawable.message_opened);
            }
        }

        return vi;
    }
}
