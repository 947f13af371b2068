/*
 * Writes timestamped debug lines to logcat, to a file on external storage, to both or to neither,
 * as chosen by debugDest. Each line is prefixed with the current time in yyyyMMddkkmmss form. With
 * the default value, output goes only to logcat.
 */
package com.zaltevo.utils;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class WriteDebug {

	private static final String DEBUG_TAG = "KO-SU";
	private static final String DEBUG_FILE = "ko-su.txt";
	
	// Debug destinations: none, logcat (adb), file, both
	private static final int DEBUG_DEST_NONE = 0;
	private static final int DEBUG_DEST_ADB = 1;
	private static final int DEBUG_DEST_FILE = 2;
	private static final int DEBUG_DEST_BOTH = 3;
	
	/**
	 * Must hold one of the four DEBUG_DEST values. Any other non-zero value passes the first check
	 * but writes nowhere.
	 */
	private static int debugDest = DEBUG_DEST_ADB;	// default to logcat debugging
	
	public static void log(String debugText)
	{
		if (debugDest != DEBUG_DEST_NONE)	// only debug if enabled
		{
			long currentTime = System.currentTimeMillis();
			CharSequence currentDate = DateFormat.format("yyyyMMddkkmmss", currentTime);
			
			String logText = currentDate + ": " + debugText;
			
			if (debugDest == DEBUG_DEST_ADB || debugDest == DEBUG_DEST_BOTH)
			{
				Log.d(DEBUG_TAG, logText);
			}
			
			if (debugDest == DEBUG_DEST_FILE || debugDest == DEBUG_DEST_BOTH)
			{
				String destFolder = Environment.getExternalStorageDirectory().toString();

				// The leading newline puts each entry on its own line when appended, leaving the
				// file's first line empty.
				String logLine = "\n" + currentDate + ": " + debugText;  
				FileWriter fw;

				try 
				{
					// Append mode keeps earlier entries. The file is opened and closed on every
					// call.
					fw = new FileWriter(destFolder + "/" + DEBUG_FILE, true);
					fw.write(logLine);
					fw.flush();
					fw.close();
				} 
				catch (IOException e) 
				{
					// A failed file write is reported to logcat only; the caller never sees it.
					Log.d(DEBUG_TAG, e.getMessage());		
				}
			}
		}
	}
}
