/*
 * Robolectric tests of the three-tab registration screen. Items the server supplies fill the
 * country spinner and the interest list, and a valid form creates an account that the backend
 * stores and that can log in. A gallery image picked for the avatar is uploaded. Invalid fields, a
 * taken address, an unreadable image and refused items each end as the tests expect. The helpers
 * fill the tabs in order and read the dialogs that the screen adds to its containers, while
 * BackendServer is queried directly to see what the request stored.
 */
package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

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
public class RegisterTest {

	/**
	 * The application object shared by the activities a test builds, used here for strings,
	 * resources and the cache directory.
	 */
	private final App mApp = (App) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	/** The register screen once its items have loaded. */
	private static Activity open() {
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The country spinner exists only once the registration items have loaded, so its
		// appearance is the signal to continue.
		TestSupport.waitFor(() -> reg.findViewById(R.id.sp_register_country) != null);
		return reg;
	}

	/** Fills the first tab, ticks "Science" on the second and accepts on the third. */
	private static void fillAndAccept(Activity reg, String name, String mail, String password) {
		((EditText) reg.findViewById(R.id.et_reg_screenname)).setText(name);
		((EditText) reg.findViewById(R.id.et_reg_email)).setText(mail);
		((EditText) reg.findViewById(R.id.et_reg_password)).setText(password);
		// Tabs are switched by clicking their headers. Interest rows are then matched by their
		// label, not their position.
		reg.findViewById(R.id.ll_registration_2).performClick();
		ViewGroup interests = reg.findViewById(R.id.ll_registration_interests);
		for (int i = 0; i < interests.getChildCount(); i++) {
			View row = interests.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_interest)).getText().toString().equals("Science"))
				((CheckBox) row.findViewById(R.id.cb_interest)).setChecked(true);
		}
		reg.findViewById(R.id.ll_registration_3).performClick();
		// Accepting the legal terms on the third tab is what validates and submits the form.
		reg.findViewById(R.id.btn_register_accept_legal).performClick();
	}

	/** The text of the dialog that the registration request ends with. */
	private static String answer(Activity reg) {
		// The request reports its outcome in ll_registering_container; the wait ends as soon as
		// any view is added there.
		TestSupport.waitFor(() -> ((ViewGroup) reg.findViewById(R.id.ll_registering_container)).getChildCount() > 0);
		return ((TextView) reg.findViewById(R.id.ll_registering_container).findViewById(R.id.tv_dialog_text)).getText().toString();
	}

	private static View lastDialog(Activity reg) {
		ViewGroup dialogs = reg.findViewById(R.id.ll_register_dialogscontainer);
		// The newest dialog is the container's last child.
		return dialogs.getChildAt(dialogs.getChildCount() - 1);
	}

	/** The avatar button's gallery choice, coming back with this file picked. */
	private static void pickFromGallery(Activity reg, File image) {
		reg.findViewById(R.id.btn_register_avatar).performClick();
		lastDialog(reg).findViewById(R.id.btn_dialog_two_1).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The first button of the avatar dialog has to start an ACTION_PICK intent. The result is
		// then handed straight back with the file's Uri, as a gallery would return it.
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	@Test
	public void filledFormCreatesTheAccountAndLeadsHome() {
		Activity reg = open();
		Spinner country = reg.findViewById(R.id.sp_register_country);
		assertEquals(4, country.getAdapter().getCount());
		assertEquals("United Kingdom", country.getSelectedItem());
		assertEquals(5, ((ViewGroup) reg.findViewById(R.id.ll_registration_interests)).getChildCount());
		// After checking the four countries and the default choice, the test picks the first one,
		// which the stored account shows as IT.
		country.setSelection(0);
		((EditText) reg.findViewById(R.id.et_reg_otherinterest)).setText("Chess");
		fillAndAccept(reg, "Dora", "dora@mail.example", "dorapass1");
		assertEquals(mApp.getString(R.string.register_confirmed), answer(reg));
		JSONObject a = BackendServer.account("dora@mail.example");
		assertEquals("Dora", a.optString("screen_name"));
		assertEquals("IT", a.optString("country"));
		// interests holds only the ticked label, while the free-text field is stored separately as
		// interest_other.
		assertEquals("Science", a.optString("interests"));
		assertEquals("Chess", a.optString("interest_other"));
		// The confirmation's OK button returns Home, and the new credentials then pass a real
		// log-in.
		reg.findViewById(R.id.ll_registering_container).findViewById(R.id.btn_dialog_one_1).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		Activity login = TestSupport.logIn("dora@mail.example", "dorapass1");
		assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedAvatarIsUploadedAndItsIdSent() throws Exception {
		File png = new File(mApp.getCacheDir(), "me.png");
		// A 400×300 PNG is written into the app's cache directory so the pick can hand the app a
		// file Uri for it.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		Activity reg = open();
		pickFromGallery(reg, png);
		fillAndAccept(reg, "Dora", "dora@mail.example", "dorapass1");
		assertEquals(mApp.getString(R.string.register_confirmed), answer(reg));
		String avatar = BackendServer.account("dora@mail.example").optString("avatar_UID");
		// The account stores a 40-character avatar id, and the backend holds an image under that
		// id.
		assertEquals(40, avatar.length());
		assertNotNull(BackendServer.avatar(avatar));
	}

	@Test
	public void invalidFieldsShowTheirErrorAndSendNothing() {
		Activity reg = open();
		// Each case breaks one field: a short password, an empty screen name, or an address with
		// no @. Each also names the string resource whose text the error should show.
		String[][] cases = { { "Dora", "dora@mail.example", "abc1", "error_password" },
				{ "", "dora@mail.example", "dorapass1", "error_screename" },
				{ "Dora", "dora.mail.example", "dorapass1", "error_mailaddress" } };
		for (String[] c : cases) {
			// Returns to the first tab before refilling, because fillAndAccept leaves the screen
			// on the third.
			reg.findViewById(R.id.ll_registration_1).performClick();
			fillAndAccept(reg, c[0], c[1], c[2]);
			// The expected message is looked up by resource name, so each case can give it as
			// plain text.
			int error = mApp.getResources().getIdentifier(c[3], "string", mApp.getPackageName());
			assertEquals(mApp.getString(error), ((TextView) lastDialog(reg).findViewById(R.id.tv_dialog_text)).getText().toString());
			// Closes the error with its OK button before the next case.
			lastDialog(reg).findViewById(R.id.btn_dialog_one_1).performClick();
		}
		assertNull(reg.findViewById(R.id.ll_registering_progress)); // a request shows it at once
		// The backend never received the account either.
		assertNull(BackendServer.account("dora@mail.example"));
	}

	@Test
	public void takenAddressShowsTheBackendsMessage() {
		Activity reg = open();
		fillAndAccept(reg, "Anna Two", "anna@school.example", "another12");
		assertEquals("This e-mail address is already registered", answer(reg));
		// The existing account keeps its original screen name.
		assertEquals("Anna", BackendServer.account("anna@school.example").optString("screen_name"));
	}

	@Test
	public void galleryImageThatCannotBeOpenedLeavesNoAvatarAndTheFormGoesOn() {
		Activity reg = open();
		// The file is never created, so the picked Uri cannot be opened. Registration still
		// succeeds, and avatar_UID is stored empty.
		pickFromGallery(reg, new File(mApp.getCacheDir(), "gone.png"));
		fillAndAccept(reg, "Dora", "dora@mail.example", "dorapass1");
		assertEquals(mApp.getString(R.string.register_confirmed), answer(reg));
		assertEquals("", BackendServer.account("dora@mail.example").optString("avatar_UID"));
	}

	@Test
	public void refusedItemsShowTheServerErrorAndOkCloses() {
		// Refusing the items request makes the screen show an AlertDialog instead of its inline
		// dialogs. The dialog's negative button must finish the activity.
		BackendServer.refuse("register.php/getregistrationitems");
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.err_server_default), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(reg::isFinishing);
	}
}
