/*
 * Shows the splash screen while making sure the "base" asset tree has been copied into a folder
 * under the app's card path, then opens the next screen. onCreate reads the stored major and minor
 * version strings from the "kosu_prefs" preferences: a changed major version clears the database,
 * and any change deletes the copied folder and stores "1" for both. If the folder is not a
 * directory, CopyTask copies the assets in the background and, on success, posts the delayed
 * LOAD_APP message; otherwise the message is posted at once. onPause and onResume cancel and
 * re-post that message, and the handler opens the dashboard or the home screen by the current
 * user's login state, then finishes the splash.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends Activity {
	/**
	 * What code of the only message this activity posts; hasMessages and removeMessages use it to
	 * find that message.
	 */
	private final static int LOAD_APP = 0;

	private App mApp;
	
	/**
	 * Delay in milliseconds before navigating. It restarts in full on every resume, so the splash
	 * stays for at least one second after each return.
	 */
	private static final int DELAY_MS = 1000;

	/**
	 * True only when onPause found a LOAD_APP still queued, so onResume knows to post it again.
	 */
	private boolean mLoadPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mApp = (App) getApplication();
		
		// Target folder for the copied assets; CopyTask creates it with mkdirs and fills it from
		// the "base" asset directory.
		String basePath = mApp.getCardPath()+"base/";
		File base_folder = new File(basePath); 
		
		SharedPreferences settings = getSharedPreferences("kosu_prefs", MODE_PRIVATE);
		// Missing keys default to "0", so on a first start both flags are true: the database is
		// cleared, the folder is deleted (no effect when it does not exist yet) and both versions
		// are stored as "1".
		boolean kosu_maj_version_changed = !settings.getString("kosu_version_maj", "0").equals("1");
		boolean kosu_min_version_changed = !settings.getString("kosu_version_min", "0").equals("1");
		
		// Major version change clears the database; any version change removes the copied base files
		if(kosu_maj_version_changed)
			mApp.getDb().clearDB();
		
		// The versions are saved before any copy runs. A failed copy still starts again next time,
		// because CopyTask deletes its folder and the isDirectory check below then fails.
		if(kosu_maj_version_changed || kosu_min_version_changed){
			deleteRecursive(base_folder);
			SavePreferences("kosu_version_maj", "1");
			SavePreferences("kosu_version_min", "1");
		}
		
		// Only the folder's existence is checked, not its contents, which is why a partial copy
		// must not be left behind.
		if (!base_folder.isDirectory()) {
			new CopyTask().execute(basePath);
		} else {
			handler.sendEmptyMessageDelayed(LOAD_APP, DELAY_MS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the pending LOAD_APP means leaving the splash before the delay ends holds the
		// navigation until the splash is shown again.
		mLoadPending = handler.hasMessages(LOAD_APP);
		handler.removeMessages(LOAD_APP);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLoadPending)
			handler.sendEmptyMessageDelayed(LOAD_APP, DELAY_MS);
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// The what value is not read, so any message sent to this handler navigates. Calling
			// finish afterwards takes the splash off the back stack, so Back from the next screen
			// does not return here.
			if (mApp.getCurrentUser().isLoggedIn())
				startActivity(new Intent(SplashActivity.this, DashboardActivity.class));
			else
				startActivity(new Intent(SplashActivity.this, HomeActivity.class));

			SplashActivity.this.finish();
		}
	};

	/**
	 * Takes the destination folder path as its only parameter and returns true only when the whole
	 * asset tree was copied.
	 */
	private class CopyTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String destFolder = params[0];
			File folder = new File(destFolder);

			// mkdirs also returns false when a plain file already occupies the path, and that case
			// ends in the error dialog.
			if (!folder.mkdirs()) {
				WriteDebug.log("folder could not be created: " + destFolder);
				return false;
			}

			boolean copied = copyFileOrDir("base", destFolder);
			// A partial tree is removed, so the next start copies it again.
			if (!copied)
				deleteRecursive(folder);
			return copied;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			// Runs on the UI thread; success follows the same delayed path as a start where the
			// folder already existed.
			if (b) {
				handler.sendEmptyMessageDelayed(LOAD_APP, DELAY_MS);
			} else {
				// The error view is added inline to the splash layout, not shown as a separate
				// window, with its unused parts hidden; its single button finishes the activity
				// without opening another screen.
				View v = Functions.create_blue_dialog(SplashActivity.this);
				((TextView) v.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.error));
				v.findViewById(R.id.pb_dialog).setVisibility(View.GONE);
				v.findViewById(R.id.et_dialog_email).setVisibility(View.GONE);
				v.findViewById(R.id.tv_dialog_email).setVisibility(View.GONE);
				v.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
				v.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
				((TextView) v.findViewById(R.id.tv_dialog_text)).setText(getResources().getString(R.string.err_card));
				Button no = (Button) v.findViewById(R.id.btn_dialog_one_1);
				no.setText(getResources().getString(R.string.ok));
				no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SplashActivity.this.finish();
					}
				});

				LinearLayout ll = (LinearLayout) findViewById(R.id.ll_splash_container);
				ll.addView(v);
			}
		}

		/**
		 * An asset path with no children is copied as a file. Otherwise the target directory is
		 * created and each child is copied recursively. Returns false when listing this path fails,
		 * or when this path or any child is a file whose copy fails.
		 */
		private boolean copyFileOrDir(String path, String targetBasePath) {
			WriteDebug.log("copyFileOrDir " + path + " -> " + targetBasePath);
			AssetManager assetManager = getAssets();
			String assets[] = null;
			try {
				assets = assetManager.list(path);
				// An empty listing is treated as a file. A path that does not exist also lists
				// empty, and then copyFile fails to open it and returns false.
				if (assets.length == 0) {
					return copyFile(path, targetBasePath);
				} else {
					// The mkdir result is ignored; if the directory is missing, the first child's
					// FileOutputStream fails and the copy reports false.
					File dir = new File(targetBasePath);
					if (!dir.exists())
						dir.mkdir();
					for (int i = 0; i < assets.length; ++i) {
						// The recursion stops at the first failed child. For example, asset
						// "base/img/a.png" is copied to targetBasePath + "/img/a.png", after "img"
						// has been created as a directory.
						if (!copyFileOrDir(path + "/" + assets[i], targetBasePath + "/" + assets[i]))
							return false;
					}
				}
			} catch (IOException ex) {
				WriteDebug.log("copyFileOrDir IOException: " + ex.getMessage());
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * fromCardStoragePath is the file that is written to, and fromAssetPath the asset that is
		 * read.
		 */
		private boolean copyFile(String fromAssetPath, String fromCardStoragePath) {
			WriteDebug.log("copyFile " + fromAssetPath + " -> " + fromCardStoragePath);
			AssetManager assetManager = getAssets();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(fromAssetPath);
				out = new FileOutputStream(fromCardStoragePath);

				// Copies in 1024-byte chunks until read returns -1, writing only the count
				// actually read, so a short last chunk adds no stray bytes.
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// Each stream is set to null once closed, so the catch block does not close it a
				// second time.
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch (Exception e) {
				// Catches any Exception, closes whichever stream is still open and returns false.
				// A partly written file stays on disk until the caller deletes the whole folder.
				WriteDebug.log("copyFile IOException: " + e.getMessage());
				e.printStackTrace();
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException ignored) {
				}
				return false;
			}

			return true;
		}
	}


	/**
	 * Deletes recursively all files from a folder
	 */
	protected void deleteRecursive(File fileOrDirectory) {
	    // Children are deleted before their directory, because File.delete does not remove a
	    // non-empty directory. For a path that does not exist, isDirectory is false and delete
	    // does nothing.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    fileOrDirectory.delete();
	}
	
	/**
	 * Saves a String value in the SharedPrefs
	 */
	private void SavePreferences(String key, String value){
		SharedPreferences settings = getSharedPreferences("kosu_prefs", MODE_PRIVATE);
		// Writes to the same preferences file that onCreate reads the versions from. commit saves
		// synchronously, so the values are stored before onCreate goes on.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);

		// Commit the edits!
		editor.commit();			
	}
}
