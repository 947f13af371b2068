/*
 * Downloads a binary activity package over HTTP on a background thread and unpacks it into folders
 * on disk. doInBackground reads the stream strictly in sequence: it takes the activity and
 * description headers, then a 40-byte UID that names the activity folder, a UTF-16 name and a due
 * date, then the front and back resource sections, and finally a list of tasks, each with its own
 * folder. Each resource record goes to extractRes, which reads the mime type, relative name and
 * body from the same stream and writes the file. isWithin checks every derived folder or file path
 * against its parent before anything is created. Because all parsing shares one stream position,
 * the fields must be read in exactly this order.
 */
package com.zaltevo.asynctasks;

import android.os.AsyncTask;

import com.zaltevo.utils.ActivityReader;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes two string parameters, the source URL and the target folder, and returns a Boolean whose
 * null or false value reports how the run ended.
 */
public class DownloadActTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... fromTo) {

		// The UID is appended to toFolder by plain concatenation, so toFolder needs a trailing
		// separator. For example, "/x/dl" plus "U" gives "/x/dlU", which isWithin rejects because
		// it does not start with "/x/dl/".
		String fromUrl = fromTo[0];
		String toFolder = fromTo[1];

		// These buffers are reused for every fixed-width field, and each read overwrites the
		// previous value.
		byte[] fourB = new byte[4];
		byte[] twoB = new byte[2];

		// stays null when the whole activity was extracted
		Boolean result = null;

		DataInputStream inStream = null;
		HttpURLConnection urlConnection = null;

		try {

			WriteDebug.log("downloading from: " + fromUrl);

			URL url = new URL(fromUrl);
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);

			// connect
			urlConnection.connect();

			inStream = new DataInputStream(urlConnection.getInputStream());

			// proceed to byte-by-byte decoding
			inStream.readFully(fourB);

			// should be "ACTV" header
			String actvHeader = new String(fourB);
			WriteDebug.log("actvHeader: " + actvHeader);

			inStream.readFully(fourB);
			// Section lengths are only logged. The parser moves field by field and never uses them
			// to skip ahead.
			int actvLength = ActivityReader.byteArrayToInt(fourB);

			WriteDebug.log("ACTV length: " + actvLength);

			// These two bytes are consumed only to keep the stream aligned and are not
			// interpreted.
			inStream.readFully(twoB); // two bytes skipped

			// should be "DESC" header
			inStream.readFully(fourB);
			String descHeader = new String(fourB);
			WriteDebug.log("descHeader: " + descHeader);

			inStream.readFully(fourB);
			int descLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("DESC length: " + descLength);

			byte[] uidB = new byte[40];
			inStream.readFully(uidB);

			String uid = new String(uidB, "UTF-8");
			WriteDebug.log("UID: " + uid);
			String actvFolder = toFolder + uid;
			// The || short-circuits, so a UID whose ".." segments lead outside toFolder stops the
			// run before any folder is created.
			if (!isWithin(toFolder, actvFolder)
					|| !Functions.createFolder(actvFolder)) {
				// failed to create a folder
				return false;
			}

			inStream.readFully(fourB);
			int actNameLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("actv name length: " + actNameLength);

			// The length counts UTF-16 characters of two bytes each, so 5 means 10 bytes. Java's
			// "UTF-16" decoder assumes big-endian unless a byte-order mark is present.
			byte actNameB[] = new byte[actNameLength * 2];
			inStream.readFully(actNameB);

			String actvName = new String(actNameB, "UTF-16");
			WriteDebug.log("actv name: " + actvName);

			// The due date is a fixed 14-byte field that is only logged.
			byte[] dueDateB = new byte[14];
			inStream.readFully(dueDateB);

			String dueDate = new String(dueDateB, "UTF-8");
			WriteDebug.log("due date: " + dueDate);

			inStream.readFully(fourB); // "RESX" header

			String resxHeader = new String(fourB);
			WriteDebug.log("resxHeader: " + resxHeader);

			inStream.readFully(fourB); // "RESX" length
			int resxLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("RESX length: " + resxLength);

			// Each early return leaves behind any folders and files already written.
			String frontFolder = actvFolder + "/front";
			if (!Functions.createFolder(frontFolder)) {
				// failed to create a folder
				return false;
			}

			inStream.readFully(fourB); // "FRTC" header

			String frtcHeader = new String(fourB);
			WriteDebug.log("frtcHeader: " + frtcHeader);

			inStream.readFully(fourB);
			int frtcLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("FRTC length: " + frtcLength);

			inStream.readFully(twoB);
			// A two-byte count. When it is zero, the loop body never runs and no RESD records are
			// expected.
			int frtcResNo = ActivityReader.byteArrayToInt(twoB);
			WriteDebug.log("FRTC res no: " + frtcResNo);

			for (int i = 0; i < frtcResNo; i++) {

				inStream.readFully(fourB); // "RESD" header
				WriteDebug.log("resdHeader: " + new String(fourB));

				inStream.readFully(fourB);
				int resdLength = ActivityReader.byteArrayToInt(fourB);
				WriteDebug.log("RESD " + i + " length: " + resdLength);

				// extractRes must consume exactly one record's remaining bytes, or every later
				// header would be read from the wrong offset.
				if (!extractRes(inStream, frontFolder)) {
					return false;
				}
			}

			String backFolder = actvFolder + "/back";
			if (!Functions.createFolder(backFolder)) {
				// failed to create a folder
				return false;
			}

			inStream.readFully(fourB); // "BCKC" header

			String bckcHeader = new String(fourB);
			WriteDebug.log("bckcHeader: " + bckcHeader);

			inStream.readFully(fourB);
			int bckcLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("BCKC length: " + bckcLength);

			inStream.readFully(twoB);
			int bckcResNo = ActivityReader.byteArrayToInt(twoB);
			WriteDebug.log("BCKC res no: " + bckcResNo);

			for (int i = 0; i < bckcResNo; i++) {

				inStream.readFully(fourB); // "RESD" header
				WriteDebug.log("resdHeader: " + new String(fourB));

				inStream.readFully(fourB);
				int resdLength = ActivityReader.byteArrayToInt(fourB);
				WriteDebug.log("RESD " + i + " length: " + resdLength);

				if (!extractRes(inStream, backFolder)) {
					return false;
				}
			}

			inStream.readFully(fourB); // "TASS" header

			String tassHeader = new String(fourB);
			WriteDebug.log("tassHeader: " + tassHeader);

			inStream.readFully(fourB);
			int tassLength = ActivityReader.byteArrayToInt(fourB);
			WriteDebug.log("TASS length: " + tassLength);

			inStream.readFully(twoB);
			int taskNo = ActivityReader.byteArrayToInt(twoB);
			WriteDebug.log("TASS no: " + taskNo);

			for (int i = 0; i < taskNo; i++) {

				inStream.readFully(fourB); // "TASK" header
				String taskHeader = new String(fourB);
				WriteDebug.log("taskHeader: " + taskHeader);

				inStream.readFully(fourB);
				int taskLength = ActivityReader.byteArrayToInt(fourB);
				WriteDebug.log("TASK " + i + " length: " + taskLength);

				inStream.readFully(twoB);
				int taskFlag = ActivityReader.byteArrayToInt(twoB);
				WriteDebug.log("TASK flag: " + taskFlag);

				byte[] taskIdB = new byte[40];
				inStream.readFully(taskIdB);

				String taskId = new String(taskIdB, "UTF-8");
				WriteDebug.log("TASK ID: " + taskId);
				// Unlike the activity folder, the task path inserts its own "/" between the parent
				// and the ID.
				String taskFolder = actvFolder + "/" + taskId;
				if (!isWithin(actvFolder, taskFolder)
						|| !Functions.createFolder(taskFolder)) {
					// failed to create a folder
					return false;
				}

				inStream.readFully(twoB);
				int taskResNo = ActivityReader.byteArrayToInt(twoB);
				WriteDebug.log("TASK res no: " + taskResNo);

				for (int j = 0; j < taskResNo; j++) {

					inStream.readFully(fourB); // "RESD" header
					WriteDebug.log("resdHeader: " + new String(fourB));

					inStream.readFully(fourB);
					int resdLength = ActivityReader.byteArrayToInt(fourB);
					WriteDebug.log("RESD " + j + " length: " + resdLength);

					if (!extractRes(inStream, taskFolder)) {
						return false;
					}
				}
			}

		} catch (IOException e) {
			// A short stream makes readFully throw EOFException, which is an IOException and lands
			// here.
			result = false;
			WriteDebug.log("DownloadActTask IOException: " + e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			result = false;
			WriteDebug.log("DownloadActTask IndexOutOfBoundsException: "
					+ e.getMessage());
		} finally {
			// The finally block also runs on the early "return false" paths, so the stream and
			// connection are released on every exit.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// The result is null after a complete extraction and false after a caught exception. Early
		// failures return false directly.
		return result;
	}

	/**
	 * Reads one resource record in order: a two-byte flag, the mime type and file name (each
	 * prefixed by a four-byte length), then a four-byte body length and the body itself.
	 */
	public static boolean extractRes(DataInputStream inStream, String resFolder)
			throws IOException, UnsupportedEncodingException {

		byte[] twoB = new byte[2];
		byte[] fourB = new byte[4];
		// resFolder is reassigned while descending into subfolders, so baseFolder keeps the
		// record's root for the containment checks.
		String baseFolder = resFolder;

		inStream.readFully(twoB);
		int resFlag = ActivityReader.byteArrayToInt(twoB);
		WriteDebug.log("res flag: " + resFlag);

		inStream.readFully(fourB);
		int mimeLength = ActivityReader.byteArrayToInt(fourB);
		WriteDebug.log("mime-type length: " + mimeLength);
		byte[] mimeTypeB = new byte[mimeLength];
		inStream.readFully(mimeTypeB);
		String mimeType = new String(mimeTypeB, "UTF-8");
		WriteDebug.log("mime-type: " + mimeType);

		inStream.readFully(fourB);
		int fNameLength = ActivityReader.byteArrayToInt(fourB);
		WriteDebug.log("file name length: " + fNameLength);
		byte[] fileNameB = new byte[fNameLength];
		inStream.readFully(fileNameB);
		String fileName = new String(fileNameB, "UTF-8");
		WriteDebug.log("file name: " + fileName);
		// A name such as "img/icons/a.png" creates "img" and then "img/icons", and fileName
		// becomes "a.png". Names that begin with "/" are kept whole.
		if (fileName.contains("/") && (fileName.charAt(0) != '/')) {
			// contains folder structure and is not saved in the root folder
			String[] dirStruct = fileName.split("/");
			for (int i = 0; i < dirStruct.length; i++) {
				if (i + 1 == (dirStruct.length)) {
					fileName = dirStruct[i];
				} else {
					String newFolder = resFolder + "/" + dirStruct[i];
					// Each level is checked before it is created, so a segment like ".." that
					// climbs out of baseFolder fails the record.
					if (!isWithin(baseFolder, newFolder)
							|| !Functions.createFolder(newFolder)) {
						// failed to create a folder
						return false;
					}
					resFolder = newFolder;
				}
			}
		}
		inStream.readFully(fourB);
		int fileLength = ActivityReader.byteArrayToInt(fourB);
		WriteDebug.log("file length: " + fileLength);

		String fullFileName = resFolder + "/" + fileName;
		// The final check also covers the leaf name, which the loop above never tests.
		if (!isWithin(baseFolder, fullFileName)) {
			return false;
		}
		WriteDebug.log("writing file to " + fullFileName);

		int readLengthReal = 0;
		int readLengthTotal = 0;
		OutputStream out = null;
		File file = null;

		try {

			// Each read asks for at most the bytes still owed, so the next record stays in the
			// stream. For example, 2500 bytes are read as 1024, 1024 and 452.
			final byte[] buffer = new byte[1024];

			// HTML bodies are stored as UTF-16 and are buffered whole in memory. FileWriter then
			// re-encodes the text with the platform default charset.
			if (mimeType.equals("text/html")) {
				byte[] fileContentsB = new byte[fileLength];

				do {
					int readLengthAttempt = (fileLength - readLengthTotal > 1024) ? 1024
							: fileLength - readLengthTotal;
					readLengthReal = inStream.read(buffer, 0, readLengthAttempt);
					System.arraycopy(buffer, 0, fileContentsB, readLengthTotal,
							readLengthReal);
					readLengthTotal += readLengthReal;
				} while (readLengthTotal < fileLength);

				String fileContents = new String(fileContentsB, "UTF-16");
				FileWriter fw = new FileWriter(fullFileName, false);
				fw.write(fileContents);
				fw.close();
			} else {
				// All other types are copied to the file chunk by chunk without decoding.
				file = new File(fullFileName);
				out = new BufferedOutputStream(
						new FileOutputStream(file));

				do {
					int readLengthAttempt = (fileLength - readLengthTotal > 1024) ? 1024
							: fileLength - readLengthTotal;
					readLengthReal = inStream.read(buffer, 0, readLengthAttempt);
					out.write(buffer, 0, readLengthReal);
					readLengthTotal += readLengthReal;
				} while (readLengthTotal < fileLength);
				out.flush();
				out.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			WriteDebug.log("extractRes IOException: " + e.getMessage());
			// file is assigned only in the non-HTML branch, so only those partial files are
			// deleted here.
			if (file != null)
				file.delete();
			return false;
		} catch (IndexOutOfBoundsException e) {
			WriteDebug.log("extractRes IndexOutOfBoundsException: "
					+ e.getMessage());
			if (file != null)
				file.delete();
			return false;
		} finally {
			// This close runs on the exception paths, where out may still be open.
			if (out != null) {
				out.close();
			}
		}
		WriteDebug.log("file succesfully written");
		return true;
	}

	/**
	 * getCanonicalPath resolves ".", ".." and symbolic links before comparing. The separator
	 * appended to the base keeps "/a/bc" from matching "/a/b", while a path equal to the base is
	 * accepted.
	 */
	private static boolean isWithin(String baseFolder, String path)
			throws IOException {
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

}
