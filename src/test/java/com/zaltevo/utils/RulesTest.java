/*
 * Unit checks of the helpers in Functions, ActivityReader and AeSimpleSha1. They cover the
 * password rule, when a homework row counts as archived, the shift of date strings by the user's
 * timezone difference, the decoding of package integers with the SHA-1 hex output, and the crop
 * and scale of avatars. Each test pins its rule with a few inputs just on either side of it.
 */
package com.zaltevo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the account, homework and message jobs rest on. */
@RunWith(AppTestRunner.class)
public class RulesTest {

	@Test
	public void passwordNeedsEightCharactersAndADigit() {
		// Eight characters with a digit pass. Seven characters fail even with a digit, and eight
		// fail without one.
		assertTrue(Functions.validPassword("abcdefg1"));
		assertFalse(Functions.validPassword("abcdef1"));
		assertFalse(Functions.validPassword("abcdefgh"));
	}

	@Test
	public void homeworkIsArchivedWhenCompletedOrPastItsDeadline() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues hw = new ContentValues();
		hw.put("completed", 0);
		// A deadline one hour ahead, and later one hour back, keeps the outcome independent of how
		// long the test takes.
		hw.put("deadline", format.format(new Date(System.currentTimeMillis() + 3600000)));
		assertFalse(Functions.isArchive(hw));
		hw.put("completed", 1);
		// The completed flag alone archives a row even before its deadline, and a passed deadline
		// alone archives it too.
		assertTrue(Functions.isArchive(hw));
		hw.put("completed", 0);
		hw.put("deadline", format.format(new Date(System.currentTimeMillis() - 3600000)));
		assertTrue(Functions.isArchive(hw));
	}

	@Test
	public void datesMoveByTheUsersTimezoneDifferenceInSeconds() {
		App app = (App) RuntimeEnvironment.getApplication();
		// A difference of 3600 seconds adds one hour, so 23:30 becomes 00:30 of the next day,
		// crossing both the day and the year.
		app.getCurrentUser().setTimezoneDiff("3600");
		assertEquals("2026-01-01 00:30:00", Functions.timeZoneDif("2025-12-31 23:30:00", app));
	}

	@Test
	public void packageIntsAreBigEndianAndUnsigned() throws Exception {
		// If the 0xff byte were read as signed -1, the result would be 0x00ff. Reading it as 255
		// gives 0x01ff, with the first byte most significant.
		assertEquals(0x01ff, ActivityReader.byteArrayToInt(new byte[] {1, (byte) 0xff}));
		// Four bytes combine the same way, most significant first, including a 0xff byte inside
		// the number.
		assertEquals(0x00ff0102, ActivityReader.byteArrayToInt(new byte[] {0, (byte) 0xff, 1, 2}));
		// The digest comes back as 40 lowercase hex characters.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AeSimpleSha1.Sha1("abc"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarIsTheMiddleSquareScaledTo177() {
		// i % 300 / 100 picks each pixel's column third in a 300-wide image, so columns 100 to 199
		// are green. Only a crop of the middle 100×100 square gives an all-green 177-pixel result.
		int[] px = new int[300 * 100]; // the middle third green, the rest red
		for (int i = 0; i < px.length; i++)
			px[i] = i % 300 / 100 == 1 ? Color.GREEN : Color.RED;
		Bitmap wide = Functions.resizeImage(Bitmap.createBitmap(px, 300, 100, Bitmap.Config.ARGB_8888));
		assertEquals(177, wide.getWidth());
		// Pixel (170, 88) of the 177-pixel result comes from near the right edge of the crop. It
		// would be red if the crop were taken from the left of the image.
		assertEquals(Color.GREEN, wide.getPixel(170, 88));
		for (int i = 0; i < px.length; i++)
			px[i] = i / 100 / 100 == 1 ? Color.GREEN : Color.RED;
		Bitmap tall = Functions.resizeImage(Bitmap.createBitmap(px, 100, 300, Bitmap.Config.ARGB_8888));
		assertEquals(Color.GREEN, tall.getPixel(88, 170));
	}
}
