package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.threads.UploadAnswersThread;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mTaskSeq runs from -1 (front cover) through 0..mTaskList.size()-1 (task pages) to
 * mTaskList.size() (back cover), and every method here branches on that range.
 */
public class HomeworkActivity extends Activity implements View.OnClickListener {

    private App mApp;
    private RelativeLayout mTop;
    private View mProgressAll;
    private View mProgressDone;
    private Button mBtnTitle;
    private LinearLayout mButtons;
    private ImageView mImgFront;
    private ImageView mImgLeft;
    private ImageView mImgPhoto;
    private ImageView mImgHint;
    private ImageView mImgRight;
    private Drawable mDrRight;
    private Drawable mDrLeft;
    private Drawable mDrPhoto;
    private Drawable mDrHint;
    private WebView mContent;

    /**
     * Task folder names in the order given by sequence.tsk; mTaskValues and mTaskCanSubmit run
     * parallel to it, index for index.
     */
    private ArrayList<String> mTaskList;
    private ArrayList<String> mTaskValues;
    private ArrayList<Boolean> mTaskCanSubmit;
    /**
     * Page shown now, while mTaskSeqNext holds the page to show once the page has reported back.
     */
    private int mTaskSeq;
    private int mTaskSeqNext;

    private String mHworkId;
    private int mHworkCompleted;
    private String mHworkReportId;
    private String mHworkPath;
    /**
     * Kept in a field so that the upload handler's failure path can store the same answers that
     * were sent.
     */
    private String jsonAnswersString;
    private boolean mIsArchive;
    private boolean mIsOutbox = false;

    /**
     * Assigned in onCreate and not cleared anywhere in this class.
     */
    public static Activity sActivity;

    /**
     * Loads the page for mTaskSeq and updates the progress bar and arrow buttons; it also runs
     * from the handler after a round trip and from the submit check.
     */
    private void displayTask() {
        WriteDebug.log("displayTask: " + mTaskSeq);

        // The covers hide the progress bar; only the front cover also hides the button row, so
        // navigation from the front must come from the page itself.
        if (mTaskSeq == -1) { // FRONT COVER
            mProgressAll.setVisibility(View.GONE);
            mProgressDone.setVisibility(View.GONE);
            mButtons.setVisibility(View.GONE);
            mContent.loadUrl("file:///" + mHworkPath + "/front/front.html");
        } else if (mTaskSeq == mTaskList.size()) { // END COVER
            mProgressAll.setVisibility(View.GONE);
            mProgressDone.setVisibility(View.GONE);
            mButtons.setVisibility(View.VISIBLE);
            mContent.loadUrl("file:///" + mHworkPath + "/back/back.html");
        } else { // MIDDLE
            mProgressAll.setVisibility(View.VISIBLE);
            mProgressDone.setVisibility(View.VISIBLE);
            mButtons.setVisibility(View.VISIBLE);
            mContent.loadUrl("file:///" + mHworkPath + "/" + mTaskList.get(mTaskSeq)
                    + "/main.html");
            RelativeLayout.LayoutParams progressDoneParams =
                    (RelativeLayout.LayoutParams) mProgressDone.getLayoutParams();
            // The filled bar grows with the page number, multiplying before dividing so integer
            // math keeps precision, e.g. width 600, 4 tasks, seq 1 gives 600*2/4 = 300.
            progressDoneParams.width = (mContent.getWidth() * (mTaskSeq + 1) / mTaskList.size());
            mProgressDone.setLayoutParams(progressDoneParams);
        }

        // Alpha 200 dims an arrow and 255 shows it at full strength; only task 0 and the back
        // cover dim one side, and every other value, the front cover included, leaves both arrows
        // at full strength.
        if (mTaskSeq == 0) { // FIRST
            mDrLeft.setAlpha(200);
            mDrRight.setAlpha(255);
        } else if (mTaskSeq == mTaskList.size()) { // LAST
            mDrLeft.setAlpha(255);
            mDrRight.setAlpha(200);
        } else { // NORMAL
            mDrLeft.setAlpha(255);
            mDrRight.setAlpha(255);
        }
        // The drawables were changed in place, so the row must be redrawn for the new alpha to
        // show.
        mButtons.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);

        mApp = (App) getApplication();

        sActivity = this;
        // Read but not consulted anywhere in this class.
        mIsArchive = getIntent().getBooleanExtra("is_archive", false);

        mHworkId = getIntent().getStringExtra("homeworkId");
        // Every page, media file and the report live under this folder.
        mHworkPath = mApp.getCurrentUser().getUserPath() + "/" + mHworkId;

        ContentValues cv = mApp.getDb().getHomework(mHworkId);
        String hworkTitle = cv.getAsString("title");
        mHworkReportId = cv.getAsString("reportId");
        mHworkCompleted = cv.getAsInteger("completed");
        mHworkAnswer = cv.getAsString("answer");

        try {
            ArrayList<String> taskIdList = new ArrayList<String>();
            ArrayList<String> answerList = new ArrayList<String>();
            // A non-empty saved answer means answers were stored earlier without being uploaded;
            // it is a JSON array of objects holding task_UID and answer.
            if (!mHworkAnswer.equals("")) {
                WriteDebug.log("found answer in DB: " + mHworkAnswer);
                mIsOutbox = true;
                JSONArray jsonAnswersArray = new JSONArray(mHworkAnswer);
                for (int i = 0; i < jsonAnswersArray.length(); i++) {
                    JSONObject oneAnswer = new JSONObject(jsonAnswersArray.getString(i));
                    taskIdList.add(oneAnswer.getString("task_UID"));
                    answerList.add(oneAnswer.getString("answer"));
                }
            }

            // sequence.tsk is read line by line and joined without line breaks before being parsed
            // as a JSON array of task ids.
            FileReader fileReader = new FileReader(mHworkPath + "//sequence.tsk");
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String jsonString = "";
            String oneLine = null;
            while ((oneLine = bufferedReader.readLine()) != null) {
                jsonString += oneLine;
            }
            bufferedReader.close();

            JSONArray jsonArray = new JSONArray(jsonString);
            mTaskList = new ArrayList<String>();
            mTaskValues = new ArrayList<String>();
            mTaskCanSubmit = new ArrayList<Boolean>();
            // Each task starts as not submittable and picks up its saved answer by matching
            // task_UID, the first match winning, or "" if none matches; e.g. saved
            // [{"task_UID":"t2","answer":"x"}] with order [t1,t2] gives values ["","x"].
            for (int i = 0; i < jsonArray.length(); i++) {
                String taskId = jsonArray.getString(i);
                mTaskList.add(taskId);
                mTaskCanSubmit.add(false);

                String answer = "";
                for (int j = 0; j < taskIdList.size(); j++) {
                    if (taskIdList.get(j).equals(taskId)) {
                        answer = answerList.get(j);
                        break;
                    }
                }
                mTaskValues.add(answer);
            }
        } catch (IOException e) {
            WriteDebug.log("HomeworkActivity IOException: " + e.getMessage());
            finish();
            return;
        } catch (JSONException e) {
            WriteDebug.log("HomeworkActivity JSONException: " + e.getMessage());
            finish();
            return;
        }

        mTop = (RelativeLayout) findViewById(R.id.rl_top);
        mProgressAll = findViewById(R.id.v_progress_all);
        mProgressDone = findViewById(R.id.v_progress_done);

        mBtnTitle = (Button) findViewById(R.id.btn_title);
        mBtnTitle.setText(hworkTitle);

        findViewById(R.id.ib_classes).setOnClickListener(this);

        mButtons = (LinearLayout) findViewById(R.id.ll_buttons);
        mImgFront = (ImageView) findViewById(R.id.iv_front);
        mImgLeft = (ImageView) findViewById(R.id.iv_left);
        mImgPhoto = (ImageView) findViewById(R.id.iv_photo);
        mImgHint = (ImageView) findViewById(R.id.iv_hint);
        mImgRight = (ImageView) findViewById(R.id.iv_right);

        mImgFront.setOnClickListener(this);
        mImgLeft.setOnClickListener(this);
        mImgPhoto.setOnClickListener(this);
        mImgHint.setOnClickListener(this);
        mImgRight.setOnClickListener(this);

        // mutate() gives each ImageView its own drawable state, so the alpha changes in
        // displayTask and the handler do not touch other views that share the same image.
        mDrLeft = mImgLeft.getDrawable().mutate();
        mDrPhoto = mImgPhoto.getDrawable().mutate();
        mDrHint = mImgHint.getDrawable().mutate();
        mDrRight = mImgRight.getDrawable().mutate();

        mContent = (WebView) findViewById(R.id.wv_content);
        // Passing true also removes cached disk files, so edited local pages are reloaded fresh.
        mContent.clearCache(true);

        mContent.setHorizontalScrollBarEnabled(false);
        mContent.setVerticalScrollBarEnabled(false);
        mContent.getSettings().setSupportMultipleWindows(false);
        mContent.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mContent.getSettings().setJavaScriptEnabled(true);
        mContent.getSettings().setAllowFileAccess(true);
        mContent.getSettings().setLoadsImagesAutomatically(true);

        mContent.setWebChromeClient(new WebChromeClient());
        mContent.setWebViewClient(new myWebClient());
        // The pages reach kosu_js_function through the name JsAndroid.
        mContent.addJavascriptInterface(new JavaScriptInterface(this), "JsAndroid");

        // Every opening starts on the front cover.
        mTaskSeq = -1;
        displayTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_classes:
                finish();
                break;
            case R.id.iv_front:
                // None of the navigation cases move right away; they set the target and ask the
                // page for its values, and the move happens when code 6 comes back.
                mTaskSeqNext = -1;
                mContent.loadUrl("javascript:getTaskValues()");
                break;
            case R.id.iv_left:
                // From task 0 or the front cover the target is the front cover, e.g. seq 0 goes to
                // -1.
                if (mTaskSeq >= 1) {
                    mTaskSeqNext = mTaskSeq - 1;
                    mContent.loadUrl("javascript:getTaskValues()");
                } else {
                    mTaskSeqNext = -1;
                    mContent.loadUrl("javascript:getTaskValues()");
                }
                break;
            case R.id.iv_photo:
                // The toggle works only after the page has reported a photo through code 8;
                // mPhotoShown is kept here only to decide which argument to pass next.
                if (mHasPhoto) {
                    if (mPhotoShown) {
                        WriteDebug.log("javascript:handleImage(false)");
                        mContent.loadUrl("javascript:handleImage(false)");
                        mPhotoShown = false;
                    } else {
                        WriteDebug.log("javascript:handleImage(true)");
                        mContent.loadUrl("javascript:handleImage(true)");
                        mPhotoShown = true;
                    }
                }
                break;
            case R.id.iv_hint:
                // Same toggle as the photo, driven by code 7.
                if (mHasHint) {
                    if (mHintShown) {
                        WriteDebug.log("javascript:handleHint(false)");
                        mContent.loadUrl("javascript:handleHint(false)");
                        mHintShown = false;
                    } else {
                        WriteDebug.log("javascript:handleHint(true)");
                        mContent.loadUrl("javascript:handleHint(true)");
                        mHintShown = true;
                    }
                }
                break;
            case R.id.iv_right:
                // Does nothing on the back cover; from the last task the target is the back cover,
                // e.g. with 3 tasks seq 2 goes to 3.
                if (mTaskSeq != mTaskList.size()) {
                    if ((mTaskSeq + 1) < mTaskList.size()) {
                        mTaskSeqNext = mTaskSeq + 1;
                        mContent.loadUrl("javascript:getTaskValues()");
                    } else {
                        mTaskSeqNext = mTaskList.size();
                        mContent.loadUrl("javascript:getTaskValues()");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bridge object the pages call; its methods run on a WebView thread, not the UI thread.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void kosu_js_function(final int code, final String value) {
            // Posting to the WebView runs the work on the UI thread, where the view and the task
            // lists are used.
            mContent.post(new Runnable() {
                @Override
                public void run() {
                    WriteDebug.log("kosu_js_function: " + code + ", " + value);
                    switch (code) {
                        case 5:
                            // Only task pages store a value; anything the covers send is dropped,
                            // but canSubmit() is still requested.
                            if ((mTaskSeq > -1) && (mTaskSeq < mTaskList.size())) {
                                mTaskValues.set(mTaskSeq, value);
                                WriteDebug.log("kosu_js_function: SET VALUE: " + value);
                                WriteDebug.log("kosu_js_function: GET VALUE: " + mTaskValues.get(mTaskSeq));
                            }
                            // Storing a value is followed by asking the page whether the task is
                            // complete, which leads to code 6.
                            mContent.loadUrl("javascript:canSubmit()");
                            break;
                        case 6:
                            if ((mTaskSeq > -1) && (mTaskSeq < mTaskList.size())) {
                                // Only the exact string "0" clears the flag; any other value, null
                                // included, sets it.
                                if ("0".equals(value)) {
                                    mTaskCanSubmit.set(mTaskSeq, false);
                                } else {
                                    mTaskCanSubmit.set(mTaskSeq, true);
                                }
                            }
                            // Sent on every code 6, even from a cover, so this is the step that
                            // finishes any pending move to mTaskSeqNext.
                            handler.sendMessage(handler.obtainMessage(HANDLER_DISPLAY_TASK));
                            break;
                        case 7:
                            // Codes 7 and 8 follow the same "0" rule as code 6, turning the hint
                            // and photo buttons off or on.
                            if ("0".equals(value)) {
                                handler.sendMessage(handler.obtainMessage(HANDLER_HINT_DISABLE));
                            } else {
                                handler.sendMessage(handler.obtainMessage(HANDLER_HINT_ENABLE));
                            }
                            break;
                        case 8:
                            if ("0".equals(value)) {
                                handler.sendMessage(handler.obtainMessage(HANDLER_PHOTO_DISABLE));
                            } else {
                                handler.sendMessage(handler.obtainMessage(HANDLER_PHOTO_ENABLE));
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    private final static int HANDLER_DISPLAY_TASK = 0;
    private final static int HANDLER_PHOTO_ENABLE = 1;
    private final static int HANDLER_PHOTO_DISABLE = 2;
    private final static int HANDLER_HINT_ENABLE = 3;
    private final static int HANDLER_HINT_DISABLE = 4;

    /**
     * Created with the activity, so its messages run on the UI thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_DISPLAY_TASK:
                    // Commits the target chosen in onClick; if no move was requested since the
                    // last one, the current page is simply reloaded.
                    mTaskSeq = mTaskSeqNext;
                    displayTask();
                    break;
                case HANDLER_PHOTO_ENABLE:
                    // mHasPhoto gates the photo button in onClick; alpha 200 shows it as
                    // unavailable.
                    mHasPhoto = true;
                    mDrPhoto.setAlpha(255);
                    mImgPhoto.invalidate();
                    break;
                case HANDLER_PHOTO_DISABLE:
                    mHasPhoto = false;
                    mDrPhoto.setAlpha(200);
                    mImgPhoto.invalidate();
                    break;
                case HANDLER_HINT_ENABLE:
                    mHasHint = true;
                    mDrHint.setAlpha(255);
                    mImgHint.invalidate();
                    break;
                case HANDLER_HINT_DISABLE:
                    mHasHint = false;
                    mDrHint.setAlpha(200);
                    mImgHint.invalidate();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    private class myWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            WriteDebug.log("onPageStarted: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WriteDebug.log("shouldOverrideUrlLoading: " + url);
            // Returning true stops the WebView from loading the URL itself; only the final branch
            // lets it load.
            boolean result = true;

            // Sent by a page once it is ready; initialisation is sent in this order, then the page
            // is given its stored value.
            if (url.equalsIgnoreCase("command://loaded")) {
                view.loadUrl("javascript:initTask()");
                view.loadUrl("javascript:initTaskDefaults()");

                if (mTaskSeq == -1) {
                    // The front cover gets an object holding the report id, quoted once as JSON
                    // and once more as a JavaScript string, e.g. reportId r1 becomes the string
                    // {"report_UID":"r1"}.
                    String frontValues = "{\"report_UID\":" + JSONObject.quote(mHworkReportId) + "}";
                    view.loadUrl("javascript:setTaskValues(" + JSONObject.quote(frontValues) + ")");
                } else if (mTaskSeq == mTaskList.size()) {
                    view.loadUrl("javascript:setTaskValues('')");
                } else {
                    WriteDebug.log("setTaskValues: " + mTaskValues.get(mTaskSeq));
                    view.loadUrl("javascript:setTaskValues("
                            + JSONObject.quote(mTaskValues.get(mTaskSeq)) + ")");
                }

                // These ask the page about a hint and a photo, so the buttons can be updated
                // through codes 7 and 8.
                view.loadUrl("javascript:hasHint()");
                view.loadUrl("javascript:hasImage()");
            } else if (url.equalsIgnoreCase("command://startactivity")) { // go from the front cover to the first task
                // Goes straight to task 0 without the getTaskValues round trip or a change to
                // mTaskSeqNext.
                mTaskSeq = 0;
                displayTask();
            } else if (url.equalsIgnoreCase("command://viewreport")) {
                // A report already saved on disk opens at once; otherwise it is downloaded first
                // when a connection exists.
                File fileReport = new File(mApp.getCurrentUser().getUserPath() + "/" + mHworkId
                        + "/report.html");
                if (fileReport.exists()) {
                    Intent intent = new Intent(HomeworkActivity.this, ReportActivity.class);
                    intent.putExtra("homeworkId", mHworkId);
                    startActivity(intent);
                } else {
                    if (Functions.isConnected()) {
                        new DownloadReport().execute(mHworkId);
                    } else {
                        Functions.noConnectionDialog(HomeworkActivity.this, null, findViewById(R.id.ll_homework_container));
                    }
                }
            } else if (url.equalsIgnoreCase("command://gotofullscreen")) {
                // The screenChangeUpdate calls bracket the hiding of the top bar, progress bar and
                // buttons.
                view.loadUrl("javascript:screenChangeUpdate(0, 0)");
                mTop.setVisibility(View.GONE);
                mProgressAll.setVisibility(View.GONE);
                mProgressDone.setVisibility(View.GONE);
                mButtons.setVisibility(View.GONE);
                view.loadUrl("javascript:screenChangeUpdate(1, 0)");
            } else if (url.equalsIgnoreCase("command://gotowindow")) {
                view.loadUrl("javascript:screenChangeUpdate(0, 1)");
                mTop.setVisibility(View.VISIBLE);
                mProgressAll.setVisibility(View.VISIBLE);
                mProgressDone.setVisibility(View.VISIBLE);
                mButtons.setVisibility(View.VISIBLE);
                view.loadUrl("javascript:screenChangeUpdate(1, 1)");
            } else if (url.equalsIgnoreCase("command://submit")) {
                // Skipped for homework already marked completed and for the fixed account id
                // below.
                if ((mHworkCompleted != 1)
                        && !"1000000000000000000000000000000000000000".equals(mApp.getCurrentUser().getId())) { // homework not completed, not the guest account
                    try {
                        JSONArray jsonAnswers = new JSONArray();
                        for (int i = 0; i < mTaskCanSubmit.size(); i++) {
                            // The first task not marked submittable stops the submit: that task is
                            // shown with an error toast, e.g. flags [true,false,true] open task 1
                            // and nothing is sent.
                            if (!mTaskCanSubmit.get(i)) {
                                mTaskSeq = i;
                                displayTask();
                                Toast.makeText(HomeworkActivity.this,
                                        R.string.err_incomplete_task, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Answers are collected in sequence order as task_UID/answer pairs.
                            JSONObject jsonAnswer = new JSONObject();
                            jsonAnswer.put("task_UID", mTaskList.get(i));
                            jsonAnswer.put("answer", mTaskValues.get(i));
                            jsonAnswers.put(jsonAnswer);
                        }

                        // jsonPost is only logged; what is stored and uploaded is the bare array
                        // in jsonAnswersString.
                        JSONObject jsonPost = new JSONObject();
                        jsonPost.put("answers", jsonAnswers);
                        WriteDebug.log("submit: " + jsonPost.toString(2));

                        jsonAnswersString = jsonAnswers.toString();

                        if (Functions.isConnected()) {
                            result = uploadAnswer();
                        } else {
                            // Offline, the answers go to the database and a bulk upload is started
                            // unless DashboardActivity reports its handler active; the dialog's
                            // button reopens ClassesActivity.
                            mApp.getDb().saveAnswerToHomework(mHworkId, jsonAnswersString);
                            if (!DashboardActivity.sHandlerActive) {
                                Functions functions = new Functions();
                                functions.uploadAllAnswers(HomeworkActivity.this);
                            }
                            Functions.noConnectionDialog(HomeworkActivity.this, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (ClassesActivity.sActivity != null) {
                                        ClassesActivity.sActivity.finish();
                                    }
                                    startActivity(new Intent(HomeworkActivity.this,
                                            ClassesActivity.class));
                                    finish();
                                }
                            }, findViewById(R.id.ll_homework_container));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    WriteDebug.log("no need to submit; homework completed: " + mHworkCompleted);
                }
            } else if (url.endsWith(".mp3")) {
                // Only the file name after the last slash is kept and looked up in the current
                // task's folder, e.g. .../a.mp3 on task t2 becomes mHworkPath/t2/a.mp3.
                String audioFileNamePath = url.substring(url.lastIndexOf("/") + 1, url.length());
                String audioFilePath = mHworkPath + "/" + mTaskList.get(mTaskSeq) + "/"
                        + audioFileNamePath;
                Intent intentAudio = new Intent(HomeworkActivity.this, MediaPlayerActivity.class);
                intentAudio.putExtra("fileNamePath", audioFilePath);
                startActivity(intentAudio);
            } else if (url.endsWith(".mp4")) {
                String videoFileNamePath = url.substring(url.lastIndexOf("/") + 1, url.length());
                String videoFilePath = mHworkPath + "/" + mTaskList.get(mTaskSeq) + "/"
                        + videoFileNamePath;
                Intent intentVideo = new Intent(HomeworkActivity.this, MediaPlayerActivity.class);
                intentVideo.putExtra("fileNamePath", videoFilePath);
                startActivity(intentVideo);
            } else {
                // Any other URL gets the WebView's default handling.
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WriteDebug.log("onPageFinished: " + url);
            // Runs after every page load, so no page can scroll on a touch move.
            view.loadUrl("javascript:document.ontouchmove = function(e) { e.preventDefault(); }");
        }

    }; // myWebClient

    /**
     * Sends jsonAnswersString for mHworkId; the handler hears 0 for success and 1 for failure,
     * with the text to show in msg.obj. It always returns true, so the submit URL is never loaded.
     */
    private boolean uploadAnswer() {
        new UploadAnswersThread(mApp, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        showDialog(getResources().getString(R.string.answers_submitted));
                        mApp.getDb().answerSubmitted(mHworkId);
                        break;
                    case 1:
                        // On failure the answers are kept for a later bulk upload, as in the
                        // offline path.
                        mApp.getDb().saveAnswerToHomework(mHworkId, jsonAnswersString);
                        if (!DashboardActivity.sHandlerActive) {
                            Functions functions = new Functions();
                            functions.uploadAllAnswers(HomeworkActivity.this);
                        }
                        String result = msg.obj.toString();
                        showDialog(result);
                        break;
                    default:
                        break;
                }
            }
        }, mHworkId, jsonAnswersString);
        return true;
    }

    /**
     * Shows a one-button message over the current screen; OK closes any open ClassesActivity and
     * starts a new one before closing this activity.
     */
    private void showDialog(String text) {
        View dialog = Functions.create_blue_dialog(this);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(getResources().getString(R.string.app_name));
        dialog.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
        dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
        dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
        dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
        dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
        TextView tvText = (TextView) dialog.findViewById(R.id.tv_dialog_text);
        tvText.setText(text);
        Button btn = (Button) dialog.findViewById(R.id.btn_dialog_one_1);
        btn.setText(getResources().getString(R.string.ok));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClassesActivity.sActivity != null) {
                    ClassesActivity.sActivity.finish();
                }
                startActivity(new Intent(HomeworkActivity.this, ClassesActivity.class));
                finish();
            }
        });
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_homework_container);
        // Added next to the existing content, unlike DownloadReport, which clears the container
        // first.
        llContainer.addView(dialog);
    }


    /**
     * Fetches report.html for one homework into its folder, showing a waiting dialog, then opens
     * ReportActivity.
     */
    private class DownloadReport extends AsyncTask<String, Void, Boolean> {

        private View dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = Functions.create_blue_dialog(HomeworkActivity.this);
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
            tvTitle.setText(getResources().getString(R.string.app_name));
            dialog.findViewById(R.id.btn_dialog_one_1).setVisibility(View.GONE);
            dialog.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
            dialog.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
            dialog.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
            dialog.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
            TextView tvText = (TextView) dialog.findViewById(R.id.tv_dialog_text);
            tvText.setText(getResources().getString(R.string.activity_downloading));
            LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_homework_container);
            // Clearing the container leaves only the waiting dialog on screen while the download
            // runs.
            llContainer.removeAllViews();
            llContainer.addView(dialog);
        }

        private String mId;
        private final String mReportFormat = "HTML";

        protected Boolean doInBackground(String... params) {
            final String uid = params[0];
            mId = uid;
            final String account_UID = mApp.getCurrentUser().getId();
            final String password = mApp.getCurrentUser().getSha1Password();

            InputStream is = null;
            FileOutputStream fos = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                String url = "https://portal.example/gateway20/report.php?pver=2.2&pname=android";
                // Both ids are URL-encoded; the report format is fixed to HTML.
                url += "&account_UID=" + URLEncoder.encode(account_UID, "UTF-8");
                url += "&password=" + password;
                url += "&homework_UID=" + URLEncoder.encode(uid, "UTF-8");
                url += "&report_format=" + mReportFormat;
                // the password hash is masked in the log
                WriteDebug.log("Report URL: " + url.replace("&password=" + password, "&password=***"));
                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                is = httpResponse.getEntity().getContent();
                String hworkPath = mApp.getCurrentUser().getUserPath() + "/" + uid;
                // The response body is written to report.html in 256-byte chunks, the same file
                // viewreport checks for.
                fos = new FileOutputStream(hworkPath + "/report.html");
                byte[] buf = new byte[256];
                int read = is.read(buf);
                while (read != -1) {
                    fos.write(buf, 0, read);
                    read = is.read(buf);
                }
                fos.close();
                is.close();
            } catch (UnsupportedEncodingException e) {
                WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                WriteDebug.log("IOException: " + e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the dialog is hidden and the report opened; on failure the dialog's
            // button leaves for HomeActivity.
            if (result) {
                dialog.setVisibility(View.GONE);
                Intent intent = new Intent(HomeworkActivity.this, ReportActivity.class);
                intent.putExtra("homeworkId", mId);
                startActivity(intent);
            } else {
                Functions.noConnectionDialog(HomeworkActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(HomeworkActivity.this, HomeActivity.class));
                        finish();
                    }
                }, findViewById(R.id.ll_homework_container));
            }
        }
    }

    /**
     * Saved answer JSON read from the database in onCreate.
     */
    private String mHworkAnswer;
    /**
     * mHasPhoto and mHasHint reflect what the current page reported through codes 8 and 7; the
     * Shown flags record the last argument sent to handleImage and handleHint.
     */
    private boolean mHasPhoto = false;
    private boolean mPhotoShown = false;
    private boolean mHasHint = false;
    private boolean mHintShown = false;
}
