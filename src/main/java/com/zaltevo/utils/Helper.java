/*
 * Small UI and file helpers. The OK-dialog overloads differ only in how the message arrives; the
 * resource-id version resolves the text and delegates. createFolder and getFormattedTimestamp
 * behave exactly like their namesakes in Functions.
 */
package com.zaltevo.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.zaltevo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {
	
	public static void showOkDialog(Context context, int titleId, int msgId) {
		showOkDialog(context, titleId, context.getText(msgId));
	}

	/**
	 * The neutral OK button has no listener, so a tap only closes the dialog. setCancelable also
	 * lets the back key close it.
	 */
	public static void showOkDialog(Context context, int titleId, CharSequence message) {
		
		AlertDialog dialog =
		new AlertDialog.Builder(context).
		setNeutralButton(R.string.ok, null).create();
		
	    dialog.setCancelable(true);
	    dialog.setTitle(titleId);
	    dialog.setMessage(message);
	    
	    dialog.show();
	}

	/**
	 * Returns false, after logging, when mkdirs fails or is denied, including when the path is a
	 * plain file.
	 */
	public static boolean createFolder(String folderNamePath) 
    {
        File folder = new File(folderNamePath);
        if (folder.isDirectory()) 
        {
                return true;
        } 
        else 
        {
                try 
                {
                        if(!folder.mkdirs())
                        {
                                WriteDebug.log("folder could not be created " + folderNamePath);
                                return false;
                        }
                } 
                catch (SecurityException e) 
                {
                        WriteDebug.log( "createFolder exception: " + e.getMessage());
                        return false;
                } 
                return true;
        }
    }
    
    public static String getFormattedTimestamp()
    {
        // Hours use kk, 1–24.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
