/*
 * Robolectric tests of the settings screen, opened from the Dashboard after Anna logs in. It shows
 * her account as the backend holds it, and Back saves the form, with a dialog reporting the
 * outcome. A new password and avatar take effect on the server, on the phone and on the Dashboard,
 * while invalid input saves nothing. The auto-logout toggle persists, and deleting the cache
 * removes her data after a confirmation. settings() logs in once per test and keeps that
 * Dashboard, and stored() flattens the backend's copy of the account into one string so before and
 * after can be compared.
 */
package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;
import com.zaltevo.utils.AeSimpleSha1;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BackendServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {

	/**
	 * SAVED is the text the answer dialog shows after a successful save.
	 */
	private static final String ANNA = "anna@school.example", SAVED = "Your settings have been saved";
	private final App mApp = (App) RuntimeEnvironment.getApplication();
	/**
	 * Set by the first settings() call in a test and reused after that. JUnit creates a new
	 * instance for each test, so it always starts as null.
	 */
	private Activity mDashboard;

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	/** Settings opened from the Dashboard (Anna logged in first), once its details have loaded. */
	private Activity settings() {
		if (mDashboard == null)
			mDashboard = Robolectric.buildActivity(DashboardActivity.class,
					shadowOf(TestSupport.logIn(ANNA, "secret123")).getNextStartedActivity()).setup().get();
		mDashboard.findViewById(R.id.ib_settings).performClick();
		Activity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mDashboard).getNextStartedActivity()).setup().get();
		// The screen name field appears only once the account details have loaded.
		TestSupport.waitFor(() -> s.findViewById(R.id.et_reg_screenname) != null);
		return s;
	}

	private static View last(Activity a, int container) {
		ViewGroup g = a.findViewById(container);
		return g.getChildAt(g.getChildCount() - 1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searches the whole window, so the View overload can also serve activities.
		return text(a.getWindow().getDecorView(), id);
	}

	private static Spinner spinner(Activity s, int id) {
		return s.findViewById(id);
	}

	private static CheckBox interest(Activity s, String name) {
		ViewGroup list = s.findViewById(R.id.ll_registration_interests);
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.tv_interest).equals(name))
				return list.getChildAt(i).findViewById(R.id.cb_interest);
		// An interest name with no row fails the test, and the message carries the name.
		throw new AssertionError(name);
	}

	/** Back saves; returns the text of the dialog that answers. */
	private static String save(Activity s) {
		s.findViewById(R.id.btn_settings_back).performClick();
		// Polls the newest dialog in the container until its text view is visible. A validation
		// error ends the wait just as the server's answer does.
		TestSupport.waitFor(() -> last(s, R.id.ll_settings_dialogscontainer).findViewById(R.id.tv_dialog_text)
				.getVisibility() == View.VISIBLE);
		return text(last(s, R.id.ll_settings_dialogscontainer), R.id.tv_dialog_text);
	}

	/** The avatar button's gallery choice, coming back with this file picked. */
	private static void pickFromGallery(Activity s, File image) {
		s.findViewById(R.id.btn_register_avatar).performClick();
		last(s, R.id.ll_settings_dialogscontainer).findViewById(R.id.btn_dialog_two_1).performClick();
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	/** Screen name, age group, time zone, language, country, ticked interests and the other one as shown. */
	private static String shown(Activity s) {
		// Joins the values with slashes in a fixed order, for example
		// Anna/13-15/London/Italiano/Italy/Music/Reading/Chess. Spinners give their shown item,
		// ticked interests follow in the listed order, and a blank other interest leaves an empty
		// last segment.
		String r = text(s, R.id.et_reg_screenname);
		for (int id : new int[] {R.id.sp_register_age, R.id.sp_register_timezone, R.id.sp_register_language, R.id.sp_register_country})
			r += "/" + spinner(s, id).getSelectedItem();
		for (String i : new String[] {"Music", "Sports", "Science", "Art", "Reading"})
			r += interest(s, i).isChecked() ? "/" + i : "";
		return r + "/" + text(s, R.id.et_reg_otherinterest);
	}

	/**
	 * The backend's raw values: the password hash, then codes such as AG3/TZ2/DE/IT and interests
	 * joined with | in stored order. A missing key makes getString throw.
	 */
	private static String stored() throws Exception {
		JSONObject a = BackendServer.account(ANNA);
		String r = a.getString("password");
		for (String k : new String[] {"screen_name", "age_group", "time_zone", "language", "country", "interests", "interest_other"})
			r += "/" + a.getString(k);
		return r;
	}

	@Test
	public void loadsTheAccountAndSavingUntouchedKeepsIt() throws Exception {
		String before = stored();
		Activity s = settings();
		assertEquals("Anna/13-15/London/Italiano/Italy/Music/Reading/Chess", shown(s));
		assertEquals(ANNA, text(s, R.id.et_reg_email));
		assertFalse(spinner(s, R.id.sp_register_country).isEnabled()); // locked on the account
		assertEquals(SAVED, save(s));
		// Saving an untouched form changes nothing on the account, including the password.
		assertEquals(before, stored());
	}

	@Test
	public void changesAreSavedShownAgainAndTheNewPasswordWorks() throws Exception {
		Activity s = settings();
		((EditText) s.findViewById(R.id.et_reg_screenname)).setText("Anna B");
		for (int id : new int[] {R.id.sp_register_age, R.id.sp_register_timezone, R.id.sp_register_language})
			spinner(s, id).setSelection(2);
		// The clicks toggle the boxes: Music is unticked and Art is ticked, while Reading stays
		// ticked, so the backend stores Reading|Art.
		interest(s, "Music").performClick();
		interest(s, "Art").performClick();
		((EditText) s.findViewById(R.id.et_reg_otherinterest)).setText(""); // no other interest now
		((EditText) s.findViewById(R.id.et_reg_password)).setText("newpass12");
		assertEquals(SAVED, save(s));
		// The OK button on the saved dialog finishes the settings screen.
		last(s, R.id.ll_settings_dialogscontainer).findViewById(R.id.btn_dialog_one_1).performClick();
		assertTrue(s.isFinishing());
		assertTrue(stored().endsWith("/Anna B/AG3/TZ2/DE/IT/Reading|Art/"));
		assertEquals("Anna B", mApp.getCurrentUser().getScreenName());
		// The phone keeps only what the backend is sent, the SHA-1 of the password
		assertEquals(AeSimpleSha1.Sha1("newpass12"), mApp.getDb().getUser(mApp.getCurrentUser().getId()).getAsString("password"));

		Activity again = settings();
		// shown() lists Art before Reading because of its own fixed order, while the backend keeps
		// Reading|Art; the trailing slash is the emptied other interest.
		assertEquals("Anna B/16-18/Athens/Deutsch/Italy/Art/Reading/", shown(again));
		assertEquals(SAVED, save(again)); // the session goes on with the new password
		assertEquals(DashboardActivity.class.getName(),
				shadowOf(TestSupport.logIn(ANNA, "newpass12")).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void avatarFromGalleryIsUploadedSavedAndShownOnDashboard() throws Exception {
		Activity s = settings();
		File png = new File(mApp.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 400×300 PNG is written with Bitmap.compress into the cache directory for the pick.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pickFromGallery(s, png);
		assertEquals(SAVED, save(s));
		assertNotNull(BackendServer.avatar(BackendServer.account(ANNA).getString("avatar_UID")));
		assertTrue(new File(mApp.getCurrentUser().getAvatarPath()).isFile());
		ImageView avatar = mDashboard.findViewById(R.id.iv_avatar);
		// The kept Dashboard now shows the new avatar at a width of 177 pixels.
		assertEquals(177, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void galleryImageThatCannotBeOpenedKeepsTheAvatarAndSavingGoesOn() throws Exception {
		Activity s = settings();
		// gone.png is never created. The save still succeeds, and avatar_UID stays empty.
		pickFromGallery(s, new File(mApp.getCacheDir(), "gone.png"));
		assertEquals(SAVED, save(s));
		assertEquals("", BackendServer.account(ANNA).getString("avatar_UID"));
	}

	@Test
	public void refusedDetailsShowTheServerErrorAndOkCloses() {
		TestSupport.logIn(ANNA, "secret123");
		// Logs in without building a Dashboard, then refuses the items request so loading the
		// screen ends in an AlertDialog.
		BackendServer.refuse("register.php/getregistrationitems");
		Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.err_server_default), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(s::isFinishing);
	}

	@Test
	public void invalidPasswordOrEmptyScreenNameShowsErrorAndSavesNothing() throws Exception {
		String before = stored();
		Activity s = settings();
		// Age is changed too, so an unchanged stored() at the end shows that neither failed save
		// was sent.
		spinner(s, R.id.sp_register_age).setSelection(2);
		((EditText) s.findViewById(R.id.et_reg_password)).setText("nodigits");
		assertEquals(mApp.getString(R.string.error_password), save(s));
		((EditText) s.findViewById(R.id.et_reg_password)).setText("");
		((EditText) s.findViewById(R.id.et_reg_screenname)).setText("");
		// With the password cleared, validation goes on to report the empty screen name.
		assertEquals(mApp.getString(R.string.error_screename), save(s));
		assertFalse(s.isFinishing());
		assertEquals(before, stored());
	}

	@Test
	public void autoLogoutToggleIsStoredAndReadBack() {
		Activity s = settings();
		// Opens the tab that holds the toggle and the delete-cache button.
		s.findViewById(R.id.btn_settings_settings).performClick();
		ToggleButton toggle = s.findViewById(R.id.tb_settings_autologout);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(mApp.getSettings().getBoolean("automatic_logout", false));
		// The value is read back by a newly opened settings screen, not just by this one.
		assertTrue(((ToggleButton) settings().findViewById(R.id.tb_settings_autologout)).isChecked());
	}

	@Test
	public void deleteCacheAsksNoKeepsYesRemovesTheUsersDataAndGoesHome() throws Exception {
		Activity s = settings();
		String uid = mApp.getCurrentUser().getId();
		// A file is placed in the user's folder so the test can see that the No answer leaves it
		// alone.
		File userFile = new File(mApp.getCurrentUser().getUserPath(), "5000000000000000000000000000000000000001/front/front.html");
		userFile.getParentFile().mkdirs();
		assertTrue(userFile.createNewFile());
		assertEquals(4, mApp.getDb().getHomeworks().size());
		s.findViewById(R.id.btn_settings_settings).performClick();
		s.findViewById(R.id.btn_settings_deletecache).performClick();
		// The confirmation is added as the last child of ll_settings_main, not of the dialogs
		// container.
		View ask = last(s, R.id.ll_settings_main);
		assertEquals(mApp.getString(R.string.ask_delete_cache), text(ask, R.id.tv_dialog_text));
		// The second button is No: the question is hidden while files, database rows and the
		// log-in stay.
		ask.findViewById(R.id.btn_dialog_two_2).performClick();
		assertEquals(View.GONE, ask.getVisibility());
		assertTrue(userFile.isFile());
		assertEquals(2, mApp.getDb().getClasses().size());
		assertTrue(mApp.getCurrentUser().isLoggedIn());

		s.findViewById(R.id.btn_settings_deletecache).performClick();
		// The first button is Yes: it clears classes, homeworks and the user row, removes the
		// folder and logs out.
		last(s, R.id.ll_settings_main).findViewById(R.id.btn_dialog_two_1).performClick();
		// Once cleared, getClasses returns null, whereas getHomeworks returns an empty list.
		assertNull(mApp.getDb().getClasses());
		assertEquals(0, mApp.getDb().getHomeworks().size());
		assertFalse(mApp.getDb().userExists(uid));
		assertFalse(new File(mApp.getCardPath() + uid).exists());
		assertFalse(mApp.getCurrentUser().isLoggedIn());
		assertEquals(HomeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// Both the settings screen and the Dashboard it was opened from finish.
		assertTrue(s.isFinishing() && mDashboard.isFinishing());
	}
}
