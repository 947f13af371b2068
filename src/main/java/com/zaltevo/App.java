/*
 * Application subclass that sets up shared app state when the process starts. It keeps a static
 * context and the default preferences with one editor. It builds a card folder path on external
 * storage, opens the Db, and loads a User by the saved "user_id". Other code reads these through
 * the getters and the static contact lists.
 */
package com.zaltevo;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class App extends Application {
	private static Context sContext;
	public static boolean sRunHandler = true;

	public static Context getAppContext() {
		return sContext;
	}

	// User & Card data
	private User mUser;
	private String mCardPath;
	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;

	// Db
	private Db mDb;

	// Contacts
	public static ArrayList<ContentValues> sContacts = null;
	public static ArrayList<ArrayList<ContentValues>> sGroupsContacts = new ArrayList<ArrayList<ContentValues>>();
	public static ArrayList<ContentValues> sGroupsDetails = new ArrayList<ContentValues>();
	public ArrayList<String> sCounter = new ArrayList<String>();
	public String sFirstId = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// getAppContext returns null until this line has run.
		sContext = this;

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is made here and returned to every caller of getSettingsEditor, so their
		// edits go into the same editor.
		mEditor = mSettings.edit();
		mCardPath = Environment.getExternalStorageDirectory().toString()
				+ "/ko-su/";

		mDb = Db.open(this);
		// This is null when no "user_id" is saved, and the User is still created and loaded with
		// that null id.
		String userId = mSettings.getString("user_id", null);

		// Used to create the user with the id number
		mUser = new User(this);
		mUser.setId(userId);
		mUser.load();

	}

	public String getCardPath() {
		return mCardPath;
	}

	public SharedPreferences getSettings() {
		return mSettings;
	}

	public SharedPreferences.Editor getSettingsEditor() {
		return mEditor;
	}

	public Db getDb() {
		return mDb;
	}

	public User getCurrentUser() {
		return mUser;
	}
}
