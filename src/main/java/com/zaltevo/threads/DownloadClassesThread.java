/*
 * Fetches the current user's classes and their homeworks from the school gateway and replaces the
 * local copies in the database. The constructor starts the thread at once, and run passes the
 * result of the static download to the caller's Handler. download can also be called directly; it
 * does blocking network and database work on the calling thread.
 */
package com.zaltevo.threads;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.zaltevo.App;
import com.zaltevo.Db;
import com.zaltevo.User;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadClassesThread extends Thread {

    /**
     * These are the Message what codes; a receiver compares against them to tell success from
     * failure.
     */
    public final static int HANDLER_DOWNLOAD_OK = 0;
    public final static int HANDLER_DOWNLOAD_ERR = 1;

    private final Handler mHandler;
    private final App mApp;

    public DownloadClassesThread(App app, Handler handler) {
        mApp = app;
        mHandler = handler;
        // The thread starts inside the constructor, so both fields are set before run reads them;
        // a second call to start would throw IllegalThreadStateException.
        this.start();
    }

    @Override
    public void run() {
        // One message is posted when download returns; an exception that download does not catch
        // ends the thread without posting either code.
        if (DownloadClassesThread.download(mApp))
            mHandler.sendMessage(mHandler.obtainMessage(HANDLER_DOWNLOAD_OK));
        else
            mHandler.sendMessage(mHandler.obtainMessage(HANDLER_DOWNLOAD_ERR));
    }

    // -- Static methods --

    public static boolean download(App app) {
        User user = app.getCurrentUser();
        SQLiteDatabase db = app.getDb().getWritableDatabase();
        boolean success = false;

        try {
            String url = "https://school-gateway.example/gateway20/alldata.php?op=getclasses&pver=2.2&pname=android";
            url += "&account_UID=" + URLEncoder.encode(user.getId(), "UTF-8");
            url += "&password=" + user.getSha1Password();
            // The password hash is kept out of the log
            WriteDebug.log("Getclasses URL: " + url.substring(0, url.indexOf("&password=")) + "&password=***");

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            // The whole body is read into a string and must be a top-level JSON array; anything
            // else throws JSONException, so download returns false.
            String jsonResp = EntityUtils.toString(response.getEntity());
            JSONArray jClassesArr = new JSONArray(jsonResp);
            WriteDebug.log("Getclasses response: " + jClassesArr.toString(2));

            // Elimina corsi e compiti
            db.beginTransaction(); // undone unless all the new ones are stored: a reply that fails midway keeps the old
            // An empty array keeps the old classes and homeworks: with length 0 nothing is
            // deleted, the loop does nothing, the transaction commits unchanged and download still
            // returns true.
            if (jClassesArr.length() > 0) {
                app.getDb().deleteClasses();
                app.getDb().deleteHomeworks();
            }

            for (int i=0; i < jClassesArr.length(); i++) {
                // A non-object element raises ClassCastException, which is not caught here; the
                // finally block still ends the uncommitted transaction before it propagates.
                JSONObject jClassesObj = (JSONObject) jClassesArr.get(i);
                ContentValues cvData = new ContentValues();
                String classId = jClassesObj.getString("class_UID");

                cvData.put("userId", user.getId());
                cvData.put("classId", classId);
                cvData.put("className", jClassesObj.getString("class_name"));
                cvData.put("classDescr", jClassesObj.getString("class_description"));
                app.getDb().addClass(cvData);

                // Processa i compiti
                JSONArray jHomeworksArr = jClassesObj.getJSONArray("homeworks");
                // Homeworks are stored under their enclosing classId; a missing key in any
                // homework throws JSONException and undoes every delete and insert.
                for (int j=0; j < jHomeworksArr.length(); j++) {
                    JSONObject jHomeworksObj = (JSONObject) jHomeworksArr.get(j);
                    ContentValues cvData2 = new ContentValues();

                    cvData2.put("classId", classId);
                    cvData2.put("downloaded", 0);
                    cvData2.put("homeworkId", jHomeworksObj.getString("homework_UID"));
                    cvData2.put("title", jHomeworksObj.getString("title"));
                    cvData2.put("instructions", jHomeworksObj.getString("instructions"));
                    cvData2.put("deadline", jHomeworksObj.getString("deadline"));
                    cvData2.put("dateCompleted", jHomeworksObj.getString("date_completed"));
                    cvData2.put("dateCorrected", "");
                    cvData2.put("reportId", jHomeworksObj.getString("report_UID"));
                    cvData2.put("completed", Db.getIntYesNo(jHomeworksObj.getString("completed")));
                    cvData2.put("corrected", Db.getIntYesNo(jHomeworksObj.getString("corrected")));
                    app.getDb().addHomework(cvData2);
                }
            }
            db.setTransactionSuccessful();
            success = true;
        } catch (UnsupportedEncodingException e) {
            WriteDebug.log("UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            WriteDebug.log("IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            WriteDebug.log("JSONException: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // A failure before beginTransaction, such as an IOException from execute, leaves no
            // transaction open, so endTransaction is skipped; otherwise the changes are kept only
            // if setTransactionSuccessful was reached.
            if (db.inTransaction())
                db.endTransaction();
        }

        return success;
    }
}
