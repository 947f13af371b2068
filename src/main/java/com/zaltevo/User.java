/*
 * Keeps one user's profile in memory and copies it to and from the Db row keyed by the user id.
 * setId picks the user and creates the row when it is missing. load fills the fields from that row
 * and save writes every field back, so both need an id to be set first. The password field only
 * receives a SHA-1 string or an empty string, and load converts any other stored value on the
 * spot.
 */
package com.zaltevo;

import android.content.ContentValues;

import com.zaltevo.utils.AeSimpleSha1;
import com.zaltevo.utils.WriteDebug;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class User {
	private final App mApp;
	private final Db mDb;

	private String mId = null;
	private String mScreenName = "";
	private String mEmail;
	private String mPassword; // The SHA-1 of the password, the only form the backend is sent and the database keeps
	private int mTimezoneDiff = 0;
	/**
	 * Both timestamps start as this all-zero text, and their setters put it back whenever they are
	 * given null.
	 */
	private String mLastUpdateMsgs = "0000-00-00 00:00:00";
	private String mLastUpdateAvatar = "0000-00-00 00:00:00";

	public User(App app) {
		mApp = app;
		mDb = mApp.getDb();
	}

	public void setId(String id) {
		WriteDebug.log("Setting user id to " + id);
		mId = id;
		// Creating the row here lets later load and save calls find one; a null id, as after
		// logout, touches no row.
		if (mId != null && !mDb.userExists(mId)) {
			mDb.addUser(mId);
		}
	}

	public String getId() {
		return mId;
	}

	public void logout() {
		// Only the id is cleared; name, email, password and the rest keep the previous user's
		// values until load or the setters replace them.
		mId = null;
	}

	public boolean isLoggedIn() {
		return getId() != null;
	}

	public String getUserPath() {
		return mApp.getCardPath() + mId;
	}

	public String getAvatarPath() {
		return getUserPath() + "/avatar.png";
	}

	public void setScreenName(String name) {
		mScreenName = name;
	}

	public String getScreenName() {
		return mScreenName;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setPassword(String password) {
		// Cleared first so that if hashing throws, the field holds an empty string rather than the
		// earlier hash.
		mPassword = "";
		try {
			mPassword = AeSimpleSha1.Sha1(password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getSha1Password() { // This an hash.
		return mPassword;
	}

	public void setTimezoneDiff(String timezoneDiff) {
		try {
			// On text that is not an integer, null included, the old value stays; for example
			// "abc" leaves 0 on a new User.
			mTimezoneDiff = Integer.parseInt(timezoneDiff);
		} catch (NumberFormatException e) {
			WriteDebug.log("setTimezoneDiff exception for:" + timezoneDiff);
			e.printStackTrace();
		}
	}

	public int getTimezoneDiff() {
		return mTimezoneDiff;
	}

	public void setLastUpdateMsgs(String lastUpdateMsgs) {
		mLastUpdateMsgs = lastUpdateMsgs;
		if (mLastUpdateMsgs == null)
			mLastUpdateMsgs = "0000-00-00 00:00:00";
	}

	public String getLastUpdateMsgs() {
		return mLastUpdateMsgs;
	}

	public void setLastUpdateAvatar(String lastUpdateAvatar) {
		mLastUpdateAvatar = lastUpdateAvatar;
		if (mLastUpdateAvatar == null)
			mLastUpdateAvatar = "0000-00-00 00:00:00";
	}

	public String getLastUpdateAvatar() {
		return mLastUpdateAvatar;
	}

	public void save() {
		ContentValues cv = new ContentValues();
		cv.put("name", mScreenName);
		cv.put("email", mEmail);
		cv.put("password", mPassword);
		cv.put("timezoneDiff", mTimezoneDiff);
		cv.put("lastUpdateMsgs", mLastUpdateMsgs);
		cv.put("lastUpdateAvatar", mLastUpdateAvatar);

		// The row is chosen only by mId, so save must come after setId.
		mDb.updateUser(mId, cv);
	}

	public void load() {
		if (mId != null) {
			ContentValues cv = mDb.getUser(mId);
			mScreenName = cv.getAsString("name");
			mEmail = cv.getAsString("email");
			mPassword = cv.getAsString("password");
			// A password that an earlier version kept in plain text is kept as its SHA-1 from now on
			if (mPassword != null && !mPassword.matches("[0-9a-f]{40}")) {
				setPassword(mPassword);
				save();
			}
			mTimezoneDiff = cv.getAsInteger("timezoneDiff");
			mLastUpdateMsgs = cv.getAsString("lastUpdateMsgs");
			mLastUpdateAvatar = cv.getAsString("lastUpdateAvatar");
		}
	}
}
