/*
 * Keeps a local SQLite cache of users, messages, classes and homeworks behind one shared helper.
 * Db.open builds the single instance and one writable connection in mDb, which every other
 * instance method uses, so open must run before any of them. Reads turn each cursor row into a
 * ContentValues keyed by column name and rely on the column arrays following the CREATE TABLE
 * order, so positional getters and SELECT * cursors line up. Homework rows point to classes by
 * classId and class rows to users by userId, and the per-user delete methods walk that chain.
 * Answers are saved into homework rows, listed while non-empty, and cleared when marked submitted.
 */
package com.zaltevo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.zaltevo.utils.WriteDebug;

import java.util.ArrayList;

public class Db extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME 	= "ko-su.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which only logs, so table changes made
	 * in onCreate reach only devices that create the file from scratch.
	 */
	private static final int DATABASE_VERSION 	= 1;
	
	private static final String TABLE_USERS = "users";
	private static final String TABLE_MESSAGES 	= "messages";
	private static final String TABLE_CLASSES = "classes";		
	private static final String TABLE_HOMEWORKS 	= "homeworks";	
	
	public static final String USER_ID 					= "userId" ; 	
	public static final String USER_NAME 					= "name" ;	
	public static final String USER_EMAIL 					= "email" ;		
	public static final String USER_PASSWORD 				= "password" ;	
	public static final String USER_TIMEZONE_DIFF 			= "timezoneDiff" ;	
	public static final String USER_LAST_UPDATE_MSGS 		= "lastUpdateMsgs" ;	
	public static final String USER_LAST_UPDATE_AVATAR 		= "lastUpdateAvatar" ;	
	
	public static final String MSG_ID 				= "messageId"; 
	public static final String MSG_SENDER_ID 		= "senderId";	
	public static final String MSG_SENDER_NAME 		= "senderName";		
	public static final String MSG_RECEIVER_ID 		= "receiverId";	
	public static final String MSG_SUBJECT 			= "mailSubject";	
	public static final String MSG_BODY 			= "mailBody";	
	public static final String MSG_DATE 			= "mailDate";	
	public static final String MSG_READ 			= "mailRead";	
	public static final String MSG_TYPE 			= "mailType";
	public static final String MSG_ACTION_ID 		= "actionId";	
	
	public static final String CLASS_ID 			= "classId"; 
	public static final String CLASS_NAME 			= "className";	
	public static final String CLASS_DESCR 			= "classDescr";		
	/**
	 * Holds the same text as USER_ID, so a class row's owner column and a user row's id column
	 * share the name "userId".
	 */
	public static final String CLASS_USER_ID 		= "userId";	
		
	
	public static final String HWORK_ID 			= "homeworkId"; 
	/**
	 * Holds the same text as CLASS_ID, which is how homework rows are joined to class rows in the
	 * delete-by-user methods.
	 */
	public static final String HWORK_CLASS_ID 		= "classId";	
	public static final String HWORK_TITLE 			= "title";		
	public static final String HWORK_INSTRUCTIONS 	= "instructions";	
	public static final String HWORK_DEADLINE 		= "deadline";	
	public static final String HWORK_REPORT_ID 		= "reportId";	
	public static final String HWORK_DOWNLOADED 	= "downloaded";	
	public static final String HWORK_COMPLETED 	= "completed";	
	public static final String HWORK_DATE_COMPLETED 		= "dateCompleted";	
	public static final String HWORK_CORRECTED 	= "corrected";	
	public static final String HWORK_DATE_CORRECTED 		= "dateCorrected";
	public static final String HWORK_ANSWER 		= "answer";	
		
	public static final String COL_INBOX 			= "INBOX"; 
	public static final String COL_OUTBOX 			= "OUTBOX"; 
		
	/**
	 * Projection used only to test whether a row exists, so no other column is read.
	 */
	private static final String[] idColumns = {
		BaseColumns._ID
	};
	
	/**
	 * Order matches the users CREATE TABLE, so index i here is cursor column i in getUser;
	 * reordering either side shifts every getter.
	 */
	private static final String[] userColumns = {
		BaseColumns._ID, USER_ID, USER_NAME, USER_EMAIL, USER_PASSWORD, USER_TIMEZONE_DIFF, USER_LAST_UPDATE_MSGS, USER_LAST_UPDATE_AVATAR
	};
	
	/**
	 * Order matches the messages CREATE TABLE, so getMessage's fixed indices 1 to 10 and
	 * getMessages' SELECT * cursor read the same columns.
	 */
	private static final String[] messagesColumns = {
		BaseColumns._ID, MSG_ID, MSG_RECEIVER_ID, MSG_SENDER_ID, MSG_SENDER_NAME, MSG_SUBJECT, MSG_BODY, MSG_DATE, MSG_READ, MSG_TYPE, MSG_ACTION_ID
	};
	
	private static final String[] classesColumns = {
		BaseColumns._ID, CLASS_ID, CLASS_USER_ID, CLASS_NAME, CLASS_DESCR
	};
	
	/**
	 * Order matches the homeworks CREATE TABLE, so the SELECT * scans below can read index 5 as
	 * deadline, 6 as downloaded and 12 as answer, the same positions this array gives.
	 */
	public static final String[] homeworkColumns = {
		BaseColumns._ID, HWORK_ID, HWORK_CLASS_ID, HWORK_TITLE, HWORK_INSTRUCTIONS, HWORK_DEADLINE, HWORK_DOWNLOADED, HWORK_COMPLETED, HWORK_DATE_COMPLETED, HWORK_CORRECTED, HWORK_DATE_CORRECTED, HWORK_REPORT_ID, HWORK_ANSWER
	};
	
	/**
	 * Set once by open and never cleared, so the Context passed on the first call is the one kept;
	 * later contexts are ignored.
	 */
	static private Db sInstance = null;
	/**
	 * Single writable connection shared by every query and update; it is assigned only after
	 * getWritableDatabase returns, which is why onCreate uses its own db argument instead.
	 */
	private SQLiteDatabase mDb;
	
	/**
	 * Private so that open is the only way to get an instance, which guarantees mDb is set before
	 * any instance method runs.
	 */
	private Db(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static Db open(Context appContext) {
		// open database if it hasn't yet been opened
		if (sInstance==null) {
			sInstance = new Db(appContext);
			// Opening here makes SQLiteOpenHelper run onCreate on first use of the file, before
			// mDb is assigned.
			sInstance.mDb = sInstance.getWritableDatabase();
		}
		return sInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		WriteDebug.log("DB create");		
		// Every table gets an autoincrement _ID as first column plus a text business id marked NOT
		// NULL; the business ids carry no UNIQUE constraint, so repeated inserts of the same id
		// produce separate rows.
		db.execSQL("CREATE TABLE " 				
					+ TABLE_USERS + " ("
					+ BaseColumns._ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"  
					+ USER_ID					+ " TEXT NOT NULL," 					
					+ USER_NAME					+ " TEXT,"  
					+ USER_EMAIL				+ " TEXT,"  
					+ USER_PASSWORD				+ " TEXT,"
					+ USER_TIMEZONE_DIFF				+ " INT DEFAULT 0,"
					+ USER_LAST_UPDATE_MSGS 				+ " TEXT,"
					+ USER_LAST_UPDATE_AVATAR				+ " TEXT"
					+ ");"
					);
		
		db.execSQL("CREATE TABLE " 				
					+ TABLE_MESSAGES + " ("
					+ BaseColumns._ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"  
					+ MSG_ID					+ " TEXT NOT NULL," 					
					+ MSG_RECEIVER_ID			+ " TEXT,"  
					+ MSG_SENDER_ID				+ " TEXT,"  
					+ MSG_SENDER_NAME			+ " TEXT,"
					+ MSG_SUBJECT				+ " TEXT,"
					+ MSG_BODY					+ " TEXT,"
					+ MSG_DATE					+ " TEXT,"
					+ MSG_READ					+ " INT DEFAULT 1,"
					+ MSG_TYPE					+ " TEXT,"
					+ MSG_ACTION_ID 			+ " TEXT"
					+ ");"
					);
		
		db.execSQL("CREATE TABLE " 				
					+ TABLE_CLASSES + " ("
					+ BaseColumns._ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"  
					+ CLASS_ID					+ " TEXT NOT NULL," 
					+ CLASS_USER_ID				+ " TEXT NOT NULL," 
					+ CLASS_NAME				+ " TEXT,"  
					+ CLASS_DESCR				+ " TEXT"  
					+ ");"
					);
		
		// answer defaults to the empty string, which getAnswers and homeworkHasAnswer read as "no
		// answer"; downloaded, completed and corrected default to 0.
		db.execSQL("CREATE TABLE " 				
				+ TABLE_HOMEWORKS + " ("
				+ BaseColumns._ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"  
				+ HWORK_ID					+ " TEXT NOT NULL," 					
				+ HWORK_CLASS_ID			+ " TEXT NOT NULL," 
				+ HWORK_TITLE				+ " TEXT,"  
				+ HWORK_INSTRUCTIONS 		+ " TEXT,"  
				+ HWORK_DEADLINE			+ " TEXT,"
				+ HWORK_DOWNLOADED			+ " INT DEFAULT 0,"
				+ HWORK_COMPLETED			+ " INT DEFAULT 0,"
				+ HWORK_DATE_COMPLETED 		+ " TEXT,"
				+ HWORK_CORRECTED			+ " INT DEFAULT 0,"
				+ HWORK_DATE_CORRECTED 		+ " TEXT,"
				+ HWORK_REPORT_ID			+ " TEXT," 	
				+ HWORK_ANSWER				+ " TEXT DEFAULT ''"
				+ ");"
				);

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		WriteDebug.log("DB upgrade from " + oldVersion + " to " + newVersion);
	}
	
	
	/**
	 * Deletes every row of all four tables but keeps the tables, so later inserts work without
	 * reopening; SQLite keeps the AUTOINCREMENT counters, so new _ID values continue from the old
	 * maximum.
	 */
	public void clearDB() {
		WriteDebug.log("clearing DB");
		mDb.delete(TABLE_USERS, null, null);
		mDb.delete(TABLE_MESSAGES, null, null);
		mDb.delete(TABLE_CLASSES, null, null);
		mDb.delete(TABLE_HOMEWORKS, null, null);
	}
	
	
	////USERS
	
	public void addUser(String userId) {
		ContentValues cv = new ContentValues();
		cv.put(USER_ID, userId);
		long nrRows = mDb.insert(TABLE_USERS, null, cv);
		WriteDebug.log("DB addUser: " + userId + " => " + nrRows);
	}
	
	/**
	 * Returns true when at least one users row has this userId; the cursor holds only _ID, since
	 * moveToFirst alone answers the question.
	 */
	public boolean userExists(String userId) {
		boolean bExists = false;
		String[] args = {
			userId
		};
		Cursor c = mDb.query(TABLE_USERS, idColumns, USER_ID + " = ?", args, null, null, null);
		if (c!=null) {
			bExists = c.moveToFirst();
			WriteDebug.log("DB userExists " + userId + ": " + bExists);
			c.close();
		}
		return bExists;
	}
	
	public void updateUser(String userId, ContentValues cv) {
		String[] args = {
			userId
		};
		// nrRows is the number of changed rows, 0 when no row has this userId; columns not in cv
		// are left untouched.
		int nrRows = mDb.update(TABLE_USERS, cv, USER_ID + " = ?", args);
		// only the column names are logged, the values may hold the password
		WriteDebug.log("DB updateUser " + userId + ": " + cv.keySet() + " => " + nrRows);
	}
	
	/**
	 * Returns an empty ContentValues when the user is missing; otherwise the first matching row,
	 * with _ID and timezoneDiff as integers and the rest as strings.
	 */
	public ContentValues getUser(String userId) {
		WriteDebug.log("DB getUser " + userId);
		ContentValues cv = new ContentValues();
		String[] args = {
				userId
			};
		Cursor c = mDb.query(TABLE_USERS, userColumns, USER_ID + " = ?", args, null, null, null);
		if (c.moveToFirst()) {
				cv.put(userColumns[0], c.getInt(0));
				cv.put(userColumns[1], c.getString(1));
				cv.put(userColumns[2], c.getString(2));
				cv.put(userColumns[3], c.getString(3));
				cv.put(userColumns[4], c.getString(4));
				cv.put(userColumns[5], c.getInt(5));
				cv.put(userColumns[6], c.getString(6));
				cv.put(userColumns[7], c.getString(7));
			}		
		c.close();
		return cv;
	}
	
	/**
	 * Returns "" when no row matches and null when the row exists but the column is NULL; the
	 * column name goes into the projection, not a bound argument.
	 */
	public String getUserColumn(String userId, String column) {
		String colVal = "";
		String[] args = {
			userId
		};
		String[] colArgs = {
			column
		};

		Cursor c = mDb.query(TABLE_USERS, colArgs, USER_ID + " = ?", args, null, null, null);
		if (c.moveToFirst()) {
				// The projection holds just this one column, so getColumnIndex resolves to index
				// 0.
				colVal = c.getString(c.getColumnIndex(column));
			}	
		WriteDebug.log("DB getUserColumn (" + userId + ", " + column + "): "
				+ (USER_PASSWORD.equals(column) ? "***" : colVal));
		c.close();
		return colVal;
	}
	
	
	
	////MESSAGES
	
	public void addMessage(ContentValues cv) {
		long nrRows = mDb.insert(TABLE_MESSAGES, null, cv);
		WriteDebug.log("DB addMessage: " + cv.toString() + " => " + nrRows);
	}
	
	/**
	 * Updates every row carrying this messageId, since the id is not unique; isRead is stored as
	 * given, with no check for 0 or 1.
	 */
	public void updateMessageRead(String messageId, int isRead) {
		ContentValues cv = new ContentValues();
		cv.put(MSG_READ, isRead);
		String[] args = {
				messageId
			};
		int nrRows = mDb.update(TABLE_MESSAGES, cv, MSG_ID + " = ?", args);
		WriteDebug.log("DB updateMessageRead " + messageId + ": " + isRead + " => " + nrRows);
	}
	
	
	////CLASSES
	
	public void addClass (ContentValues cv) {
		long nrRows = mDb.insert(TABLE_CLASSES, null, cv);
		WriteDebug.log("DB addClass: " + cv.toString() + " => " + nrRows);
	}
	
	/**
	 * Removes all classes but leaves homeworks, whose classId then points at no class row.
	 */
	public void deleteClasses() {
		WriteDebug.log("DB deleteClasses");
		mDb.delete(TABLE_CLASSES, null, null);
	}
	
	/**
	 * Returns null, not an empty list, when the table has no rows, so callers must check for null.
	 */
	public ArrayList<ContentValues> getClasses() {
		WriteDebug.log("DB get all classes");
		ArrayList<ContentValues> arrCv = null;
		Cursor cursor = mDb.query(TABLE_CLASSES, classesColumns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			arrCv = new ArrayList<ContentValues>();
			// Repeats the positioning done by the if, leaving the cursor on the same first row.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				ContentValues cv = new ContentValues();
				cv.put(classesColumns[0], cursor.getInt(0));
				cv.put(classesColumns[1], cursor.getString(1));
				cv.put(classesColumns[2], cursor.getString(2));
				cv.put(classesColumns[3], cursor.getString(3));
				cv.put(classesColumns[4], cursor.getString(4));
				arrCv.add(cv);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return arrCv;
	}
	
	
	////HOMEWORKS
	
	public void addHomework (ContentValues cv) {
		long nrRows = mDb.insert(TABLE_HOMEWORKS, null, cv);
		WriteDebug.log("DB addHomework: " + cv.toString() + " => " + nrRows);
	}
	
	/**
	 * Sets downloaded to 1, the exact value getDownloadedHomeworks looks for.
	 */
	public void updateHomeworkDownloaded(String homeworkId) {
		ContentValues cv = new ContentValues();
		cv.put(HWORK_DOWNLOADED, 1);
		String[] args = {
				homeworkId
			};
		int nrRows = mDb.update(TABLE_HOMEWORKS, cv, HWORK_ID + " = ?", args);
		WriteDebug.log("DB updateHomeworkDownloaded " + homeworkId + " => " + nrRows);
	}
	
	public void deleteHomeworks() {
		WriteDebug.log("DB delete all homeworks");
		mDb.delete(TABLE_HOMEWORKS, null, null);
	}
	
	/**
	 * Unlike getClasses and getHomeworksByClass, this returns an empty list rather than null when
	 * no homework exists.
	 */
	public ArrayList<ContentValues> getHomeworks () {
		ArrayList<ContentValues> array = new ArrayList<ContentValues>();
		Cursor cursor = mDb.query(TABLE_HOMEWORKS, homeworkColumns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(homeworkColumns[0], cursor.getInt(0));
				contentValues.put(homeworkColumns[1], cursor.getString(1));
				contentValues.put(homeworkColumns[2], cursor.getString(2));
				contentValues.put(homeworkColumns[3], cursor.getString(3));
				contentValues.put(homeworkColumns[4], cursor.getString(4));
				contentValues.put(homeworkColumns[5], cursor.getString(5));
				contentValues.put(homeworkColumns[6], cursor.getInt(6));
				contentValues.put(homeworkColumns[7], cursor.getInt(7));
				contentValues.put(homeworkColumns[8], cursor.getString(8));
				contentValues.put(homeworkColumns[9], cursor.getInt(9));
				contentValues.put(homeworkColumns[10], cursor.getString(10));
				contentValues.put(homeworkColumns[11], cursor.getString(11));
				contentValues.put(homeworkColumns[12], cursor.getString(12));
				array.add(contentValues);
				cursor.moveToNext();
			}
		}
		WriteDebug.log("DB get homeworks");
		cursor.close();
		return array;	
	}
	
	/**
	 * Returns an empty ContentValues when no row has this homeworkId, otherwise the first match
	 * with all thirteen columns.
	 */
	public ContentValues getHomework(String homeworkId) {
			WriteDebug.log("DB getHomework " + homeworkId);
			ContentValues cv = new ContentValues();
		
			Cursor c = mDb.query(TABLE_HOMEWORKS, homeworkColumns, HWORK_ID + " = ?", new String[]{homeworkId}, null, null, null);
			if (c.moveToFirst()) {
				cv.put(homeworkColumns[0], c.getInt(0));
				cv.put(homeworkColumns[1], c.getString(1));
				cv.put(homeworkColumns[2], c.getString(2));
				cv.put(homeworkColumns[3], c.getString(3));
				cv.put(homeworkColumns[4], c.getString(4));
				cv.put(homeworkColumns[5], c.getString(5));
				cv.put(homeworkColumns[6], c.getInt(6));
				cv.put(homeworkColumns[7], c.getInt(7));
				cv.put(homeworkColumns[8], c.getString(8));
				cv.put(homeworkColumns[9], c.getInt(9));
				cv.put(homeworkColumns[10], c.getString(10));
				cv.put(homeworkColumns[11], c.getString(11));
				cv.put(homeworkColumns[12], c.getString(12));
			}
			c.close();
			return cv;
	}
	
	/**
	 * Returns null when the class has no homeworks, otherwise one ContentValues per matching row
	 * in cursor order.
	 */
	public ArrayList<ContentValues> getHomeworksByClass(String classId) {
		WriteDebug.log("DB get homeworks by classid " + classId);
		ArrayList<ContentValues> arrCv = null;
		Cursor cursor = mDb.query(TABLE_HOMEWORKS, homeworkColumns, HWORK_CLASS_ID + " = ?", new String[]{classId}, null, null, null);
		if (cursor.moveToFirst()) {
			arrCv = new ArrayList<ContentValues>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				ContentValues cv = new ContentValues();
				cv.put(homeworkColumns[0], cursor.getInt(0));
				cv.put(homeworkColumns[1], cursor.getString(1));
				cv.put(homeworkColumns[2], cursor.getString(2));
				cv.put(homeworkColumns[3], cursor.getString(3));
				cv.put(homeworkColumns[4], cursor.getString(4));
				cv.put(homeworkColumns[5], cursor.getString(5));
				cv.put(homeworkColumns[6], cursor.getInt(6));
				cv.put(homeworkColumns[7], cursor.getInt(7));
				cv.put(homeworkColumns[8], cursor.getString(8));
				cv.put(homeworkColumns[9], cursor.getInt(9));
				cv.put(homeworkColumns[10], cursor.getString(10));
				cv.put(homeworkColumns[11], cursor.getString(11));
				cv.put(homeworkColumns[12], cursor.getString(12));

				arrCv.add(cv);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return arrCv;
	}
	
	
	/**
	 * Scans every homework in Java and keeps the homeworkId (index 1) of rows whose downloaded
	 * column (index 6) equals 1. Returns null when the table is empty and an empty list when rows
	 * exist but none is downloaded.
	 */
	public ArrayList<String> getDownloadedHomeworks() {
		WriteDebug.log("DB get downloaded homeworks' id");
		ArrayList<String> array = null;
		String selectQuery = "SELECT * FROM "
				+ TABLE_HOMEWORKS;
		Cursor c = mDb.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			array = new ArrayList<String>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int down=c.getInt(6);
				if (down==1)
				array.add(c.getString(1));
				c.moveToNext();
			}
		}
		c.close();
		return array;
	}
	
	/**
	 * Matches by substring, not equality: an argument of "05" selects stored deadlines "05" and
	 * "105" alike. Every stored deadline is read with contains, so rows reached here need a
	 * non-null deadline. The result is an empty list when nothing matches.
	 */
	public ArrayList<ContentValues> getHomeworksByDeadline(String deadline) {
		WriteDebug.log("DB get homeworks with deadline " + deadline);
		
		ArrayList<ContentValues> arrCv = new ArrayList<ContentValues>();
		String selectQuery = "SELECT * FROM "
				+ TABLE_HOMEWORKS;
		Cursor c = mDb.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String date = c.getString(5);
				if (date.contains(deadline)) {
					ContentValues cv = new ContentValues();
					cv.put(homeworkColumns[0], c.getInt(0));
					cv.put(homeworkColumns[1], c.getString(1));
					cv.put(homeworkColumns[2], c.getString(2));
					cv.put(homeworkColumns[3], c.getString(3));
					cv.put(homeworkColumns[4], c.getString(4));
					cv.put(homeworkColumns[5], c.getString(5));
					cv.put(homeworkColumns[6], c.getInt(6));
					cv.put(homeworkColumns[7], c.getInt(7));
					cv.put(homeworkColumns[8], c.getString(8));
					cv.put(homeworkColumns[9], c.getInt(9));
					cv.put(homeworkColumns[10], c.getString(10));
					cv.put(homeworkColumns[11], c.getString(11));
					cv.put(homeworkColumns[12], c.getString(12));

					arrCv.add(cv);
				}
				c.moveToNext();
			}
		}
		c.close();
		return arrCv;
	}
	
	/**
	 * Walks the table until the first row whose homeworkId equals the argument and returns true
	 * for any non-zero downloaded value; a missing id gives false.
	 */
	public boolean homeworkIsDownloaded(String homeworkId) {
		boolean isDownLoaded=false;
		WriteDebug.log("DB activity is NOT downloaded with id : " + homeworkId);
		String selectQuery = "SELECT * FROM "
				+ TABLE_HOMEWORKS;
		Cursor c = mDb.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				if (c.getString(1).equals(homeworkId)) {
					int act= c.getInt(6);
					if (act==0) {
					WriteDebug.log("DB activity is NOT downloaded");
					c.close();
					return isDownLoaded;
					
					}
					else {
					WriteDebug.log("DB activity is downloaded");
					isDownLoaded=true;	
					c.close();
					return isDownLoaded;
					}
				}
				c.moveToNext();
			}
		}
		c.close();
		return isDownLoaded;
	}
	
	/**
	 * Overwrites the answer on every row with this homeworkId; the answer text itself is written
	 * to the debug log.
	 */
	public void saveAnswerToHomework(String homeworkId, String answer) {
		WriteDebug.log("DB save answer:" + answer + " to homework " + homeworkId);
		ContentValues cv = new ContentValues();
	      cv.put(HWORK_ANSWER, answer);
	      mDb.update(TABLE_HOMEWORKS, cv, HWORK_ID+"=?",new String[]{ homeworkId });
	}
	
	/**
	 * Collects rows whose answer (index 12) is not the empty string. The list is created on the
	 * first match, so the result is null when no row has an answer. A NULL answer would reach
	 * equals, which the '' default avoids for rows inserted without one.
	 */
	public ArrayList<ContentValues> getAnswers() {
		ArrayList<ContentValues> array = null;
		String selectQuery = "SELECT * FROM "
				+ TABLE_HOMEWORKS;
		Cursor c = mDb.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (!c.getString(12).equals(""))  {
					if (array==null)
					array = new ArrayList<ContentValues>();
					WriteDebug.log("DB get homework " + c.getString(1));
					ContentValues cv = new ContentValues();
					cv.put(homeworkColumns[0], c.getInt(0));
					cv.put(homeworkColumns[1], c.getString(1));
					cv.put(homeworkColumns[2], c.getString(2));
					cv.put(homeworkColumns[3], c.getString(3));
					cv.put(homeworkColumns[4], c.getString(4));
					cv.put(homeworkColumns[5], c.getString(5));
					cv.put(homeworkColumns[6], c.getInt(6));
					cv.put(homeworkColumns[7], c.getInt(7));
					cv.put(homeworkColumns[8], c.getString(8));
					cv.put(homeworkColumns[9], c.getInt(9));
					cv.put(homeworkColumns[10], c.getString(10));
					cv.put(homeworkColumns[11], c.getString(11));
					cv.put(homeworkColumns[12], c.getString(12));

					
					array.add(cv);	
				}
				c.moveToNext();
			}
		}
		c.close();
		return array;
	}
	
	/**
	 * Resets answer to "" and sets completed to 1 in one update, so the row drops out of
	 * getAnswers and homeworkHasAnswer returns false for it afterward.
	 */
	public void answerSubmitted(String homeworkId) {
		WriteDebug.log("DB submit answer from homework " + homeworkId);
		ContentValues cv = new ContentValues();
		cv.put(HWORK_ANSWER, "");
		cv.put(HWORK_COMPLETED, 1);
		mDb.update(TABLE_HOMEWORKS, cv, HWORK_ID+"=?",new String[]{ homeworkId });
	}
	
	/**
	 * False both when the homework is missing and when its answer is the empty string.
	 */
	public boolean homeworkHasAnswer(String homeworkId) {
		boolean hasAnswer=false;
		Cursor cursor = mDb.query(TABLE_HOMEWORKS, homeworkColumns, HWORK_ID + " = ?", new String[]{homeworkId}, null, null, null);
		if (cursor.moveToFirst()) {
			if (!cursor.getString(12).equals(""))  {
				hasAnswer=true;
			}
		}
		cursor.close();
		return hasAnswer;	
	}
	
	
	
	///MESSAGES
	
	public ArrayList<ContentValues> getMessages(String account_UID) {
		WriteDebug.log("DB get messages from id: " + account_UID);
		ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>();
		ContentValues contentValues = new ContentValues();
		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGES;

		Cursor cursor = mDb.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				// NULL ids become "" only for the comparison below; the stored values, possibly
				// NULL, are what the output receives.
				String receiverId = cursor.getString(2);
				if (receiverId == null)
					receiverId = "";
				
				String senderId = cursor.getString(3);
				if (senderId == null)
					senderId = "";

				if (receiverId.equals(account_UID)
						|| senderId.equals(account_UID)) {
					contentValues = new ContentValues();
					// The literal keys equal the MSG_* constant values, so this output and
					// getMessage use the same key names.
					contentValues.put("messageId", cursor.getString(1));
					contentValues.put("receiverId", cursor.getString(2));
					contentValues.put("senderId", cursor.getString(3));
					contentValues.put("senderName", cursor.getString(4));
					contentValues.put("mailSubject", cursor.getString(5));
					contentValues.put("mailBody", cursor.getString(6));
					contentValues.put("mailDate", cursor.getString(7));
					contentValues.put("mailRead", cursor.getInt(8));
					contentValues.put("mailType", cursor.getString(9));
					contentValues.put("actionId", cursor.getString(10));
					
					arrayList.add(contentValues);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
	
		return arrayList;
	}
		

    /**
     * Returns an empty ContentValues when the id is unknown; unlike the other single-row reads,
     * the _ID column is skipped.
     */
    public ContentValues getMessage(String messageId) {
	WriteDebug.log("DB get message: " + messageId);

	ContentValues cv = new ContentValues();
	Cursor cursor = mDb.query(TABLE_MESSAGES, messagesColumns, MSG_ID + " = ?", new String[]{messageId}, null, null, null);
	if (cursor.moveToFirst()) {
		cursor.moveToFirst();
		cv.put(MSG_ID, cursor.getString(1));
		cv.put(MSG_RECEIVER_ID, cursor.getString(2));
		cv.put(MSG_SENDER_ID, cursor.getString(3));
		cv.put(MSG_SENDER_NAME, cursor.getString(4));
		cv.put(MSG_SUBJECT, cursor.getString(5));
		cv.put(MSG_BODY, cursor.getString(6));
		cv.put(MSG_DATE, cursor.getString(7));
		cv.put(MSG_READ, cursor.getInt(8));
		cv.put(MSG_TYPE, cursor.getString(9));
		cv.put(MSG_ACTION_ID, cursor.getString(10));

	}
	cursor.close();
	return cv;
}

    /**
     * Maps "YES" in any letter case to 1 and anything else, null included, to 0; "yes" gives 1,
     * "no" gives 0.
     */
    public static int getIntYesNo(String yesNo) {
       if ("YES".equalsIgnoreCase(yesNo))
	  return 1;
       else
	  return 0;
    }
    
    /**
     * Returns indices into dates, not homework ids, using the same substring match on deadline
     * (index 5) as getHomeworksByDeadline.
     */
    public ArrayList<Integer> getDatesWithActivities(ArrayList<String> dates) {
		WriteDebug.log("DB get activities by dates");
		ArrayList<Integer> arrInt = new ArrayList<Integer>();
		String selectQuery = "SELECT * FROM "
				+ TABLE_HOMEWORKS;
		Cursor c = mDb.rawQuery(selectQuery, null);
		
		if (c.moveToFirst()) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String date = c.getString(5);
				
				// One index into dates is added per matching row and date, so duplicates are
				// expected. For example, two homeworks whose deadlines both contain dates.get(2)
				// add 2 twice. The result is an empty list when no row matches.
				for (int i=0; i<dates.size(); i++) {
					if (date.contains(dates.get(i))) {
						arrInt.add(i);
					}
				}
				c.moveToNext();
			}
		
		}
		c.close();
		return arrInt;
	}
    
    /**
     * Deletes the homeworks of each class owned by userId, then those classes. The class ids are
     * read from the classes table, so the homeworks must go first; deleting the classes first
     * would leave no ids to find the homeworks by.
     */
    public void deleteHomeworks(String userId) {
		WriteDebug.log("DB delete user's homeworks and classes with the id " + userId);
		String selectQuery = "SELECT * FROM "
				+ TABLE_CLASSES + " WHERE " + CLASS_USER_ID + "=?";
		Cursor c = mDb.rawQuery(selectQuery, new String[] {userId});
		if (c.moveToFirst()) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String classId = c.getString(1);
				
				mDb.delete(TABLE_HOMEWORKS, HWORK_CLASS_ID + "=?", new String[] {classId});
				c.moveToNext();
			}
		}
		c.close();
		mDb.delete(TABLE_CLASSES, CLASS_USER_ID + "=?", new String[] {userId});
	}
    
    /**
     * Deletes the user row and every message whose senderId is this user; messages where the user
     * is only the receiver stay. It then runs the same class-then-homework removal as
     * deleteHomeworks.
     */
    public void deleteCache(String userId) {
		WriteDebug.log("DB delete user's cache with the id " + userId);
		mDb.delete(TABLE_USERS, USER_ID + "=?", new String[] {userId});
		mDb.delete(TABLE_MESSAGES, MSG_SENDER_ID + "=?", new String[] {userId});
		
		String selectQuery = "SELECT * FROM "
				+ TABLE_CLASSES + " WHERE " + CLASS_USER_ID + "=?";
		Cursor c = mDb.rawQuery(selectQuery, new String[] {userId});
		if (c.moveToFirst()) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Index 1 of SELECT * on classes is classId, per the CREATE TABLE order.
				String classId = c.getString(1);
				
				mDb.delete(TABLE_HOMEWORKS, HWORK_CLASS_ID + "=?", new String[] {classId});
				c.moveToNext();
			}
		}
		c.close();
		mDb.delete(TABLE_CLASSES, CLASS_USER_ID + "=?", new String[] {userId});
	}
    
	
}
