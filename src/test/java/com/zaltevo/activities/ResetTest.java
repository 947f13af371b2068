/*
 * Robolectric tests of the password reset screen, reached through the log-in screen's reset
 * button. A known address gets the confirmation and is recorded by the backend. An unknown address
 * gets the generic server error and leaves no record, and a malformed address is refused before
 * any request.
 */
package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltevo.App;
import com.zaltevo.AppTestRunner;
import com.zaltevo.R;
import com.zaltevo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.BackendServer;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ResetTest {

	private final App mApp = (App) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	/** The reset screen opened from the log-in screen, with the address sent. */
	private static Activity submit(String mail) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_reset_password).performClick();
		// submit follows the real navigation from log-in and returns without waiting, so each test
		// waits for the dialog text it expects.
		Activity reset = Robolectric.buildActivity(ResetActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		((EditText) reset.findViewById(R.id.et_reset_email)).setText(mail);
		reset.findViewById(R.id.btn_reset_submit).performClick();
		return reset;
	}

	private static String dialogText(Activity reset) {
		return ((TextView) reset.findViewById(R.id.ll_reset_dialogscontainer).findViewById(R.id.tv_dialog_text)).getText().toString();
	}

	@Test
	public void knownAddressIsConfirmedAndRecorded() {
		Activity reset = submit("ben@school.example");
		TestSupport.waitFor(() -> dialogText(reset).equals(mApp.getString(R.string.password_reset_text)));
		// Exactly one reset was recorded, and it was for the address that was sent.
		assertEquals(1, BackendServer.passwordResets().size());
		assertEquals("ben@school.example", BackendServer.passwordResets().get(0).optString("mail_address"));
	}

	@Test
	public void unknownAddressIsNotToldTheResetWasSent() {
		Activity reset = submit("nobody@school.example");
		// An unknown address gets the generic server error, not the reset text.
		TestSupport.waitFor(() -> dialogText(reset).equals(mApp.getString(R.string.err_server_default)));
		assertEquals(0, BackendServer.passwordResets().size());
	}

	@Test
	public void malformedAddressShowsErrorWithoutRequest() {
		Activity reset = submit("ben.school.example");
		// a request would have put its progress dialog in the error's place at once
		assertEquals(mApp.getString(R.string.error_mailaddress), dialogText(reset));
		// A single child in the container proves that no progress dialog was added after the
		// error.
		assertEquals(1, ((ViewGroup) reset.findViewById(R.id.ll_reset_dialogscontainer)).getChildCount());
	}
}
