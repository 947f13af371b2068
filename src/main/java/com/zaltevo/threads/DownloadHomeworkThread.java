/*
 * Downloads one homework package over HTTPS into a temporary file, then parses it as a fixed
 * sequence of tagged sections. Each embedded resource is written into folders under the user's
 * path: "front", "back" and one folder per task UID, plus a sequence.tsk file holding a JSON array
 * of the task UIDs in order. The thread starts itself in its constructor and reports back once
 * through the Handler, sending HANDLER_DOWNLOAD_OK at the end or HANDLER_DOWNLOAD_ERR from a
 * failure path that then returns. extractRes parses a single resource record, and isInsideFolder
 * checks every path built from stream data before anything is created.
 */
package com.zaltevo.threads;

import android.content.Context;
import android.os.Handler;

import com.zaltevo.App;
import com.zaltevo.User;
import com.zaltevo.utils.ActivityReader;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

public class DownloadHomeworkThread extends Thread {
	/**
	 * Message "what" codes sent to mHandler; the message carries no other data.
	 */
	public static final int HANDLER_DOWNLOAD_OK = 0;
	public static final int HANDLER_DOWNLOAD_ERR = 1;

	private final User mUser;
	private final String mHomeworkId;
	private final Handler mHandler;

	/**
	 * The constructor calls start() itself, so the thread is already running when the object is
	 * returned; calling start() again would throw IllegalThreadStateException.
	 */
	public DownloadHomeworkThread(User user, String homeworkId, Handler handler) {
		this.mUser = user;
		this.mHomeworkId = homeworkId;
		this.mHandler = handler;

		start();
	}

	public void run() {
		// The package folder becomes this path followed by mHomeworkId.
		String toFolder = mUser.getUserPath() + "/";

		// Reused buffers for 4-byte tags and lengths and 2-byte counts and flags.
		byte[] fourB = new byte[4];
		byte[] twoB = new byte[2];

		InputStream in = null;
		OutputStream out = null;
		File newfile = null;
		HttpURLConnection conn = null;

		try {
			URL url;

			String urlStr = "https://homework-gateway.example/gateway20/alldata.php?op=gethomework&pver=2.2&pname=android";

			// The IDs are URL-encoded; the password hash is appended as it is.
			urlStr += "&homework_UID=" + URLEncoder.encode(mHomeworkId, "UTF-8");
			urlStr += "&account_UID=" + URLEncoder.encode(mUser.getId(), "UTF-8");
			urlStr += "&password=" + mUser.getSha1Password();

			// the password hash is left out of the log
			WriteDebug.log("Gethomework URL: " + urlStr.substring(0, urlStr.indexOf("&password=")));

			url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.connect();

			// download the whole response into a temp file, then parse it from there
			in = conn.getInputStream();
			// The whole response is stored first, so parsing reads from a local file rather than
			// from the network stream.
			newfile = File.createTempFile("tempfile", ".bin");
			newfile.deleteOnExit();

			byte[] ma = new byte[4096];
			out = new FileOutputStream(newfile);
			int bytes_read;
			while ((bytes_read = in.read(ma)) != -1) {
				if (bytes_read > 0)
					out.write(ma, 0, bytes_read);
			}
			// Both streams are closed before the file is reopened for reading from its start.
			out.close();
			in.close();

			in = new FileInputStream(newfile);

			// Each section starts with a 4-byte tag and a 4-byte length. The lengths are only
			// logged; parsing relies purely on the fixed field order.
			in.read(fourB);
			WriteDebug.log("actvHeader: " + new String(fourB));
			in.read(fourB);
			int actvLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("ACTV length: " + actvLength);

			// Two bytes after the ACTV length are read and ignored.
			in.read(twoB);

			in.read(fourB);
			WriteDebug.log("descHeader: " + new String(fourB));
			in.read(fourB);
			int descLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("DESC length: " + descLength);

			// The 40-byte UID is only logged.
			byte[] tempBuffer = new byte[40];
			in.read(tempBuffer);
			String UID = new String(tempBuffer, "UTF-8");
			WriteDebug.log("UID: " + UID);

			String actvfolder = toFolder + mHomeworkId;

			if (!Functions.createFolder(actvfolder)) {
				handleFailedDownload();
				return;
			}

			in.read(fourB);
			int actNameLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("actv name length: " + actNameLength);
			// The stored length counts characters, so the byte count is doubled; for example, a
			// length of 5 reads 10 bytes, which are decoded as UTF-16.
			byte[] actNameBuffer = new byte[actNameLength * 2]; // two bytes
																// per
																// character
			in.read(actNameBuffer);
			String activityName = new String(actNameBuffer, "UTF-16");
			WriteDebug.log("actv name: " + activityName);

			// The 14-byte due date is logged only.
			byte[] duedateBuffer = new byte[14];
			in.read(duedateBuffer);
			String duedate = new String(duedateBuffer, "UTF-8");
			WriteDebug.log("due date: " + duedate);

			// Only the RESX tag and length are read; the FRTC section follows immediately.
			in.read(fourB);
			WriteDebug.log("resxHeader: " + new String(fourB));
			in.read(fourB);
			int resxLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("RESX length: " + resxLength);

			// FRTC
			String frntfolder = actvfolder + "/front";

			if (!Functions.createFolder(frntfolder)) {
				handleFailedDownload();
				return;
			}

			in.read(fourB);
			WriteDebug.log("frtcHeader: " + new String(fourB));
			in.read(fourB);
			int frtcLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("FRTC length: " + frtcLength);

			in.read(twoB);
			int frtcResNo = ActivityReader.byteArrayToInt(twoB);
			WriteDebug.log("FRTC res no: " + frtcResNo);

			// Each resource is a tag and a length followed by a record parsed by extractRes. A
			// false result aborts the whole download with HANDLER_DOWNLOAD_ERR.
			for (int i = 0; i < frtcResNo; i++) {
				in.read(fourB);
				WriteDebug.log("resdHeader: " + new String(fourB));
				in.read(fourB);
				int resdLength = ActivityReader.byteArrayToInt(fourB);
				WriteDebug.log("RESD " + i + " length: " + resdLength);
				if (!extractRes(in, frntfolder)) {
					handleFailedDownload();
					return;
				}
			}

			// BCKC
			String bckfolder = actvfolder + "/back";

			if (!Functions.createFolder(bckfolder)) {
				handleFailedDownload();
				return;
			}

			in.read(fourB);
			WriteDebug.log("bckcHeader: " + new String(fourB));
			in.read(fourB);
			int bckcLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("BCKC length: " + bckcLength);

			in.read(twoB);
			int bckcResNo = ActivityReader.byteArrayToInt(twoB);
			WriteDebug.log("BCKC res no: " + bckcResNo);

			// Same record loop as the front section, writing into the "back" folder.
			for (int i = 0; i < bckcResNo; i++) {
				in.read(fourB);
				WriteDebug.log("resdHeader: " + new String(fourB));
				in.read(fourB);
				int resdLength = ActivityReader.byteArrayToInt(fourB);
				WriteDebug.log("RESD " + i + " length: " + resdLength);
				if (!extractRes(in, bckfolder)) {
					handleFailedDownload();
					return;
				}
			}

			// TASS and TASKs
			in.read(fourB);
			WriteDebug.log("tassHeader: " + new String(fourB));
			in.read(fourB);
			int tassLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("TASS length: " + tassLength);

			in.read(twoB);
			// The task count is 2 bytes; zero tasks still writes an empty "[]" sequence file.
			int taskNo = ActivityReader.byteArrayToInt(twoB);
			WriteDebug.log("TASS no: " + taskNo);

			JSONArray jArray = new JSONArray();
			String taskUID;

			String taskfolder;

			for (int i = 0; i < taskNo; i++) {
				in.read(fourB);
				WriteDebug.log("taskHeader: " + new String(fourB));
				in.read(fourB);
				int taskLength = ActivityReader.byteArrayToInt(fourB);
				WriteDebug.log("TASK " + i + " length: " + taskLength);

				in.read(twoB);
				// The task flag is logged only and never changes how the task is handled.
				int taskFlag = ActivityReader.byteArrayToInt(twoB);
				WriteDebug.log("TASK flag: " + taskFlag);

				tempBuffer = new byte[40];
				in.read(tempBuffer);
				taskUID = new String(tempBuffer, "UTF-8");
				WriteDebug.log("TASK ID: " + taskUID);

				// UIDs are collected in stream order and saved to sequence.tsk after all tasks are
				// extracted.
				jArray.put(taskUID);

				taskfolder = actvfolder + "/" + taskUID;
				// The task UID comes from the stream, so the folder must resolve inside
				// actvfolder. A UID such as "../x" fails the check and ends the download.
				if (!isInsideFolder(actvfolder, taskfolder) || !Functions.createFolder(taskfolder)) {
					handleFailedDownload();
					return;
				}

				in.read(twoB);
				int taskResNo = ActivityReader.byteArrayToInt(twoB);
				WriteDebug.log("TASK res no: " + taskResNo);

				for (int j = 0; j < taskResNo; j++) {
					in.read(fourB);
					WriteDebug.log("resdHeader: " + new String(fourB));
					in.read(fourB);
					int resdLength = ActivityReader.byteArrayToInt(fourB);
					WriteDebug.log("RESD " + j + " length: " + resdLength);
					if (!extractRes(in, taskfolder)) {
						handleFailedDownload();
						return;
					}
				}
			}

			FileWriter fw = new FileWriter(actvfolder + "/" + "/sequence.tsk", false);
			fw.write(jArray.toString());
			fw.close();

		} catch (IOException ex) {
			WriteDebug.log("DownloadActTask IOException: " + ex.getMessage());
			handleFailedDownload();
			return;
		} catch (IndexOutOfBoundsException ex2) {
			WriteDebug.log("DownloadActTask IndexOutOfBoundsException: " + ex2.getMessage());
			handleFailedDownload();
			return;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException f) {
					f.printStackTrace();
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException f) {
					f.printStackTrace();
				}
			// deleteOnExit alone never runs: the app's process is killed, not exited
			if (newfile != null)
				newfile.delete();
			if (conn != null)
				conn.disconnect();
		}

		// tell the UI that everything is ready
		mHandler.sendMessage(mHandler.obtainMessage(HANDLER_DOWNLOAD_OK));
	}

	/**
	 * Record layout: a 2-byte flag, a 4-byte MIME length and the MIME string, a 4-byte name length
	 * and the UTF-8 name, a 4-byte content length and the content. Returns false when a path
	 * leaves foldername or a write fails. Exceptions from reading the header fields propagate to
	 * the caller.
	 */
	public static boolean extractRes(InputStream in, String foldername) throws IOException, UnsupportedEncodingException {
		byte[] twoB = new byte[2];
		byte[] fourB = new byte[4];

		in.read(twoB);
		int resFlag = ActivityReader.byteArrayToInt(twoB);
		WriteDebug.log("res flag: " + resFlag);

		in.read(fourB);
		int mimetypeNameLength = ActivityReader.byteArrayToInt(fourB);
		WriteDebug.log("mime-type length: " + mimetypeNameLength);
		byte[] mimetypeNameBuffer = new byte[mimetypeNameLength];

		in.read(mimetypeNameBuffer);
		String mimetypeName = new String(mimetypeNameBuffer, "UTF-8");

		WriteDebug.log("mime-type: " + mimetypeName);

		in.read(fourB);
		int filenameLength = ActivityReader.byteArrayToInt(fourB);
		WriteDebug.log("file name length: " + filenameLength);
		byte[] filenameBuffer = new byte[filenameLength];

		in.read(filenameBuffer);
		String filename = new String(filenameBuffer, "UTF-8");

		WriteDebug.log("file name: " + filename);

		String baseFolder = foldername;

		// relative paths: create the subfolders and keep only the file name
		if (filename.contains("/") && filename.charAt(0) != '/') {

			// For example, "img/a/b.png" creates foldername/img and then foldername/img/a, and
			// keeps "b.png" as the file name. Names starting with '/' skip this step and are
			// joined whole.
			String[] foldersAndFile = filename.split("/");
			for (int i = 0; i < foldersAndFile.length; i++) {
				if (i + 1 == foldersAndFile.length) {
					filename = foldersAndFile[i];
					break;
				}
				String curFolder = foldersAndFile[i];
				String curPath = foldername + "/" + curFolder;
				if (!isInsideFolder(baseFolder, curPath) || !Functions.createFolder(curPath)) {
					return false;
				}
				// Advancing foldername makes each segment nest inside the previous one, while
				// baseFolder keeps the original root for the checks.
				foldername = curPath;
			}
		}

		in.read(fourB);
		int fileLength = ActivityReader.byteArrayToInt(fourB);
		WriteDebug.log("file length: " + fileLength);

		String path = foldername + "/" + filename;
		// This checks the final path against the original folder, so a name like "../x" is refused
		// before any byte of content is read.
		if (!isInsideFolder(baseFolder, path)) {
			return false;
		}
		WriteDebug.log("writing file to " + path);

		int readLengthTotal = 0;
		OutputStream out = null;
		int bufferLength = 1024;
		File buff = null;

		try {
			byte[] buffer = new byte[bufferLength];
			int readLengthAttempt;
			int readLengthReal;
			// HTML content is buffered whole, decoded as UTF-16 and written through FileWriter,
			// which encodes it with the platform default charset.
			if (mimetypeName.equals("text/html")) {
				byte[] fileBuffer = new byte[fileLength];
				String html;
				do {
					// Each attempt is the smaller of the buffer size and the bytes remaining; for
					// example, 2500 bytes are read as 1024, 1024 and then 452. With a length of 0,
					// one zero-length read returns 0 and the loop exits.
					readLengthAttempt = ((fileLength - readLengthTotal) > bufferLength) ? bufferLength : fileLength	- readLengthTotal;
					readLengthReal = in.read(buffer, 0, readLengthAttempt);
					System.arraycopy(buffer, 0, fileBuffer, readLengthTotal, readLengthReal);

					readLengthTotal += readLengthReal;
				} while (readLengthTotal < fileLength);

				// convert to string
				html = new String(fileBuffer, "UTF-16");
				FileWriter fw = new FileWriter(path, false);
				fw.write(html);
				fw.close();
			} else {
				buff = new File(path);
				out = new BufferedOutputStream(new FileOutputStream(buff));
				do {
					readLengthAttempt = ((fileLength - readLengthTotal) > bufferLength) ? bufferLength : fileLength	- readLengthTotal;
					readLengthReal = in.read(buffer, 0, readLengthAttempt);
					out.write(buffer, 0, readLengthReal);
					readLengthTotal += readLengthReal;
				} while (readLengthTotal < fileLength);
				out.flush();
				out.close();
				// Flag 1 copies the file into app-private storage under its bare name. The
				// extracted copy is deleted in both outcomes, and a failed copy fails the record.
				if (resFlag == 1) {
					boolean success = copyProtectedFile(path, filename);
					if(!success){
						buff.delete();
						return false;
					}
					
					buff.delete();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			WriteDebug.log("extractRes IOException: " + ex.getMessage());
			// A partly written binary file is removed so no truncated resource remains.
			if (buff != null)
				buff.delete();
			return false;
		} catch (IndexOutOfBoundsException ex2) {
			WriteDebug.log("extractRes IndexOutOfBoundsException: " + ex2.getMessage());
			if (buff != null)
				buff.delete();
			return false;
		} finally {
			if (out != null)
				out.close();
		}
		WriteDebug.log("file succesfully written");
		return true;
	}

	/**
	 * Copies a file into the app's private files directory through openFileOutput, replacing any
	 * file of the same name; filenameTo must be a plain name without separators. Returns false
	 * instead of throwing.
	 */
	private static boolean copyProtectedFile(String filenameFrom, String filenameTo) {
		boolean success = false;

		WriteDebug.log("copyProtectedFile: " + filenameFrom + " -> " + filenameTo);

		// written to the app's private storage; both streams are closed on failure too
		try (FileInputStream fis = new FileInputStream(filenameFrom);
				FileOutputStream fos = App.getAppContext().openFileOutput(filenameTo, Context.MODE_PRIVATE)) {

			byte[] arrayToSave = new byte[1024];
			int len;
			while ((len = fis.read(arrayToSave)) > 0) {
				fos.write(arrayToSave, 0, len);
			}

			fos.flush();
			fos.close();
			fis.close();
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			WriteDebug.log("copyProtectedFile FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			WriteDebug.log("copyProtectedFile IOException: " + e.getMessage());
		}

		return success;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator stops "/u/act" from matching "/u/act2/x", and it means the base folder itself
	 * never counts as inside. getCanonicalPath may throw IOException.
	 */
	private static boolean isInsideFolder(String baseFolder, String path) throws IOException {
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Every caller returns right after this, so HANDLER_DOWNLOAD_OK is not also sent.
	 */
	private void handleFailedDownload() {
		mHandler.sendMessage(mHandler.obtainMessage(HANDLER_DOWNLOAD_ERR));
	}
}
