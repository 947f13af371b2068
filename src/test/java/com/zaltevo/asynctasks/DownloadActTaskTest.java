/*
 * Runs DownloadActTask against the backend that TestSupport.startBackend brings up. It fetches one
 * homework package into the "acts" folder of the app cache and checks the tree it unpacks. The
 * same download and checks run on a reply sent whole and on one handed over 3 bytes per read. A
 * third test uses a reply cut off inside station.mp3, which must leave no partial file. execute
 * takes the url and the target folder; get returns null when everything was extracted and non-null
 * otherwise.
 */
package com.zaltevo.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltevo.AppTestRunner;
import com.zaltevo.TestSupport;
import com.zaltevo.utils.AeSimpleSha1;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.BackendServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DownloadActTaskTest {

	@Test
	public void unpacksTheHomeworkPackageIntoTheFolder() throws Exception {
		TestSupport.startBackend();
		unpack();
	}

	@Test
	public void unpacksAPackageThatArrivesAFewBytesAtATime() throws Exception {
		TestSupport.startBackend();
		BackendServer.sendInPiecesOf(3); // each read gets at most 3 bytes, less than a length or an id
		unpack();
	}

	@Test
	public void aPackageCutShortLeavesNoPartOfTheFileItWasWriting() throws Exception {
		TestSupport.startBackend();
		BackendServer.cutInside("station.mp3");
		// A non-null result reports the failed download.
		assertNotNull(download().get(20, TimeUnit.SECONDS));
		// The half-written file must be removed, not left truncated.
		assertFalse(new File(dir(), HW + "/" + TASK + "/station.mp3").exists());
	}

	/**
	 * HW is the folder of the whole homework in the unpacked tree, and TASK the folder of one of
	 * its tasks.
	 */
	private static final String HW = "5000000000000000000000000000000000000001", TASK = "6000000000000000000000000000000000000011";

	private static File dir() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "acts");
	}

	private static DownloadActTask download() throws Exception {
		// The password parameter carries the SHA-1 hex of the password, not the plain text.
		String url = "https://homework-gateway.example/gateway20/alldata.php?op=gethomework&pver=2.2&pname=android&homework_UID="
				+ HW + "&account_UID=2000000000000000000000000000000000000001&password=" + AeSimpleSha1.Sha1("secret123");
		DownloadActTask download = new DownloadActTask();
		download.execute(url, dir() + "/");
		return download;
	}

	private static void unpack() throws Exception {
		assertNull(download().get(20, TimeUnit.SECONDS)); // null: all of it extracted
		File act = new File(dir(), HW);
		assertTrue(new String(Files.readAllBytes(new File(act, "front/front.html").toPath())).contains("Listening: at the station"));
		assertTrue(new File(act, "back/back.html").isFile());
		assertTrue(new File(act, TASK + "/main.html").isFile());
		// The file is 6 frames of 417 bytes, so checking its exact length shows that no byte was
		// lost or repeated across reads.
		assertEquals(6 * 417, new File(act, TASK + "/station.mp3").length());
		assertTrue(new String(Files.readAllBytes(new File(act, TASK + "/glossary.txt").toPath())).startsWith("platform:"));
		// A second task folder must exist too, so every task in the package was unpacked, not just
		// the first.
		assertTrue(new File(act, "6000000000000000000000000000000000000012/main.html").isFile());
	}
}
