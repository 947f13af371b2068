/*
 * Builds the list rows for homework entries held as ContentValues, and runs the downloads started
 * from those rows. getView picks one of three row layouts from hm_status: an empty placeholder, an
 * outbox row that opens HomeworkActivity, or a row with a download icon or an arrow. Tapping an
 * undownloaded row or its icon swaps the icon for a progress bar through changeToPD. It also
 * records the id in the app-wide sCounter list and sFirstId, and starts a DownloadHomeworkThread
 * whose Handler reports back. When the last pending download succeeds, the list is rebuilt through
 * ClassesActivity statics and the first-tapped homework is opened.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.activities.ClassesActivity;
import com.zaltevo.activities.HomeworkActivity;
import com.zaltevo.threads.DownloadHomeworkThread;
import com.zaltevo.utils.Functions;

import java.util.ArrayList;

public class HomeworksAdapter extends BaseAdapter {

    /**
     * Static, so every instance shares one inflater, and each constructor replaces it with the
     * inflater of the newest activity.
     */
    private static LayoutInflater mInflater = null;
    private final Activity mActivity;
    /**
     * Indexed by list position. The download success path writes downloaded=1 back into these
     * maps, so a redraw reflects it.
     */
    private final ArrayList<ContentValues> mData;
    private final App mApp;

    public HomeworksAdapter(Activity a, ArrayList<ContentValues> d) {
        mActivity = a;
        mApp = (App) mActivity.getApplication();
        mData = d;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mData.size();
    }

    /**
     * Returns the position itself, not the row's map, so callers needing row data must index
     * mData.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi;

        final ContentValues cv = mData.get(position);

        // A placeholder row shows only the no-activities text and the hm_topbar label.
        if (cv.getAsString("hm_status").equals("hm_empty")) {

            vi = mInflater.inflate(R.layout.row_empty_activity, null);

            TextView tvClass = (TextView) vi.findViewById(R.id.tv_empty);
            tvClass.setText(mActivity.getResources().getString(R.string.hm_no_activities));

            TextView tvTopbar = (TextView) vi.findViewById(R.id.tv_empty_divider);
            tvTopbar.setText(cv.getAsString("hm_topbar"));
        } else {
            vi = mInflater.inflate(R.layout.row_activity, null);

            // The literal string "null" hides the divider; any other value becomes the divider
            // text.
            if (cv.getAsString("hm_topbar").equals("null")) {
                LinearLayout llTopbar = (LinearLayout) vi.findViewById(R.id.ll_activity_divider);
                llTopbar.setVisibility(View.GONE);
            } else {
                TextView tvTopbar = (TextView) vi.findViewById(R.id.tv_activity_divider);
                tvTopbar.setText(cv.getAsString("hm_topbar"));
            }

            TextView tv_title = (TextView) vi.findViewById(R.id.tv_activity_title);
            TextView tv_date = (TextView) vi.findViewById(R.id.tv_activity_date);

            tv_title.setText(cv.getAsString("title"));
            tv_date.setText("Date due: " + Functions.timeZoneDif(cv.getAsString("deadline"), mApp));

            // Alternates backgrounds: positions 0, 2, 4 get the coloured row and 1, 3, 5 the white
            // one.
            if (position % 2 == 0) {
                vi.findViewById(R.id.ll_row_activity).setBackgroundResource(R.drawable.coloured_contact_row);
            } else {
                vi.findViewById(R.id.ll_row_activity).setBackgroundResource(R.drawable.white_contact_row);
            }

            ImageView iv = (ImageView) vi.findViewById(R.id.iv_activity_download);
            // Outbox rows drop both icons and open the homework directly, with its id carried in
            // the row's tag.
            if (cv.getAsString("hm_status").equals("hm_outbox")) {

                iv.setVisibility(View.GONE);
                vi.findViewById(R.id.iv_activity_time).setVisibility(View.GONE);

                LinearLayout llMain = (LinearLayout) vi.findViewById(R.id.ll_row_activity);
                llMain.setTag(cv.getAsString("homeworkId"));
                llMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent go = new Intent(mActivity, HomeworkActivity.class);
                        go.putExtra("is_archive", Functions.isArchive(mData.get(position)));
                        go.putExtra("homeworkId", v.getTag().toString());
                        mActivity.startActivity(go);
                    }
                });
            } else {

                // Not yet stored locally: both tags hold the position as a string, which is how
                // downloadListener finds the map in mData.
                if (cv.getAsInteger("downloaded") == 0) {
                    LinearLayout llMain = (LinearLayout) vi.findViewById(R.id.ll_row_activity);
                    llMain.setTag(String.valueOf(position));
                    iv.setTag(String.valueOf(position));

                    // An id already in sCounter has a download in flight, for example when a row
                    // is redrawn during one. It gets a progress bar and no listener, so it cannot
                    // start twice.
                    if (mApp.sCounter.contains(cv.getAsString("homeworkId"))) {
                        changeToPD(iv);
                    } else {
                        llMain.setOnClickListener(downloadListener);

                        iv.setOnClickListener(downloadListener);
                    }
                } else {
                    //If the homework is downloaded, we use the arrow
                    mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mActivity.getResources().getDisplayMetrics());
                    // Converts dp to pixels by screen density: at density 2.0 the arrow is 40px
                    // with a 20px right margin. The cast truncates any fraction.
                    mMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(mSize, mSize);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.setMargins(0, 0, mMargin, 0);
                    iv.setLayoutParams(params);

                    iv.setImageResource(R.drawable.arrow_right);
                }

                ImageView ivTime = (ImageView) vi.findViewById(R.id.iv_activity_time);

                // A negative value or an archived homework hides the clock. Otherwise 5.5 gives
                // the near-deadline icon and 30 gives the far one.
                float hoursTo = Functions.hours_to_date(cv.getAsString("deadline"));

                if (hoursTo < 0f || Functions.isArchive(cv)) {
                    ivTime.setVisibility(View.GONE);
                } else if (hoursTo < 24f) {
                    ivTime.setImageResource(R.drawable.icon_deadline_near);
                } else {
                    ivTime.setImageResource(R.drawable.icon_deadline_far);
                }
            }
        }
        return vi;
    }

    /**
     * Shared by both the row layout and its download icon, so the click handling first works out
     * which of the two was tapped.
     */
    View.OnClickListener downloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final View finalV;

            // Either path removes the row's listener, so another tap on the row cannot start the
            // same download. The icon's grandparent is taken as the row layout.
            if (v.getId() == R.id.ll_row_activity) {
                finalV = v.findViewById(R.id.iv_activity_download);
                v.setOnClickListener(null);
            } else {
                finalV = v;
                LinearLayout llParent = (LinearLayout) v.getParent().getParent();
                llParent.setOnClickListener(null);
            }

            final int position = Integer.valueOf(finalV.getTag().toString());

            final String homeworkId = mData.get(position).getAsString("homeworkId");

            // sCounter lists every id still downloading. sFirstId keeps the first id of the batch,
            // which is opened when the batch ends.
            mApp.sCounter.add(homeworkId);

            if (mApp.sFirstId == null) {
                mApp.sFirstId = homeworkId;
            }

            // changeToPD overwrites mLl and mPd, so the copies just below must be taken straight
            // after this call.
            changeToPD(finalV);
            // This download's own row and progress bar, as later calls replace mLl and mPd
            final LinearLayout ll = mLl;
            final ProgressBar pd = mPd;

            // The no-argument Handler binds to the looper of the thread running onClick, the UI
            // thread, so handleMessage may touch these views.
            new DownloadHomeworkThread(mApp.getCurrentUser(), homeworkId, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // An error ends this download: the icon comes back, and the first id moves
                        // on to the next running download, or is reset when none is left.
                        case DownloadHomeworkThread.HANDLER_DOWNLOAD_ERR:
                            mApp.sCounter.remove(homeworkId);
                            pd.setVisibility(View.GONE);
                            finalV.setVisibility(View.VISIBLE);
                            // Example: with sCounter [A, B] and sFirstId A, a failure of A leaves
                            // [B] and moves sFirstId to B. A failure of B instead keeps A.
                            if (homeworkId.equals(mApp.sFirstId) || mApp.sCounter.size() == 0) {
                                mApp.sFirstId = mApp.sCounter.size() == 0 ? null : mApp.sCounter.get(0);
                            }
                            break;

                        case DownloadHomeworkThread.HANDLER_DOWNLOAD_OK:

                            //Update database
                            mApp.getDb().updateHomeworkDownloaded(homeworkId);
                            // Marks the cached row as downloaded, so a later getView draws the
                            // arrow rather than the download icon.
                            mData.get(position).put("downloaded", 1);

                            // Hide the progressbar, show the image
                            pd.setVisibility(View.GONE);

                            // A new arrow view is added beside the hidden icon instead of reusing
                            // finalV, which stays GONE.
                            ImageView ivImage = new ImageView(mActivity);
                            ivImage.setImageResource(R.drawable.arrow_right);

                            // mMargin is an adapter field set by changeToPD, the same for every row.
                            mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mActivity.getResources().getDisplayMetrics());
                            TableRow.LayoutParams params = new TableRow.LayoutParams(mSize, mSize);
                            params.gravity = Gravity.CENTER_VERTICAL;
                            params.setMargins(0, 0, mMargin, 0);
                            ivImage.setLayoutParams(params);

                            ll.addView(ivImage);

                            // Removes by index after looking the id up, rather than removing by
                            // value.
                            int iCounter = mApp.sCounter.indexOf(homeworkId);
                            mApp.sCounter.remove(iCounter);

                            //Check if it was the last download
                            if (mApp.sCounter.size() == 0) {

                                // Reached only when no download is left: tapping A then B, with
                                // both succeeding, reloads the list and opens A once B finishes.
                                String classId = mData.get(position).getAsString("classId");
                                updateHomeworksList(classId);

                                Intent start = new Intent(mActivity, HomeworkActivity.class);
                                // sFirstId is read here before it is cleared two lines below.
                                start.putExtra("is_archive", Functions.isArchive(mApp.getDb().getHomework(mApp.sFirstId)));
                                start.putExtra("homeworkId", mApp.sFirstId);
                                mApp.sFirstId = null;
                                mActivity.startActivity(start);
                            }
                            break;

                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            });
        }
    };

    /**
     * Reloads from the database: all homeworks when ClassesActivity.sClassId is null, otherwise
     * those for the row's classId. The result is sorted through a new ClassesActivity instance,
     * and a new adapter is installed on the static list view.
     */
    private void updateHomeworksList(String classId) {
        ArrayList<ContentValues> array;

        if (ClassesActivity.sClassId == null) {
            array = mApp.getDb().getHomeworks();
        } else {
            array = mApp.getDb().getHomeworksByClass(classId);
        }

        ClassesActivity cAct = new ClassesActivity();
        ClassesActivity.sArrayHomeworks = cAct.sortHomeworks(array, mActivity);
        ClassesActivity.sHmAdapter = new HomeworksAdapter(mActivity, ClassesActivity.sArrayHomeworks);
        ClassesActivity.sListView.setAdapter(ClassesActivity.sHmAdapter);
    }

    /**
     * Pixel sizes written by getView, changeToPD and the success handler. mLl and mPd hold only
     * the result of the latest changeToPD call.
     */
    private int mSize;
    private int mMargin;
    private LinearLayout mLl;
    private ProgressBar mPd;

    /**
     * Hides v and adds a 35dp square progress bar with a 10dp right margin to v's parent, which
     * must be a LinearLayout. At density 1.5 that is 52px (52.5 truncated) and 15px.
     */
    private void changeToPD(View v) {

        // We will put a progress bar in its place
        mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, mActivity.getResources().getDisplayMetrics());
        mMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics());

        v.setVisibility(View.GONE);
        mLl = (LinearLayout) v.getParent();

        // Inflated without a root, so the layout params are set explicitly below.
        mPd = (ProgressBar) mActivity.getLayoutInflater().inflate(R.layout.view_progressbar_download, null);

        TableRow.LayoutParams params = new TableRow.LayoutParams(mSize, mSize);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(0, 0, mMargin, 0);
        mPd.setLayoutParams(params);
        mLl.addView(mPd);
    }
}
