/*
 * Robolectric tests of the log-in flow, run against the backend that TestSupport.startBackend
 * provides. A known account opens the Dashboard and stores its user id in the app settings. A
 * wrong password shows the backend's message and stores nothing, and a malformed form is refused
 * before any request is made. The Home screen's demo button logs a guest in. Each test builds its
 * activities itself and follows them through the intent that the previous screen started.
 */
package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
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

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest {

	/**
	 * All activities built in a test share this application object, so its settings show what a
	 * log-in stored.
	 */
	private final App mApp = (App) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	@Test
	public void registeredAccountLandsOnDashboardWithItsName() {
		Activity login = TestSupport.logIn("anna@school.example", "secret123");
		// getNextStartedActivity removes the intent as it returns it, so it can be read only once.
		// The Dashboard is then built from this same intent, so it receives whatever extras the
		// log-in put on it.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		// A successful log-in stores the account's user id under "user_id". The wrong-password
		// test checks that the same key stays null.
		assertEquals("2000000000000000000000000000000000000001", mApp.getSettings().getString("user_id", null));
		Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
		// btn_top shows the screen name of the account that logged in.
		assertEquals("Anna", ((Button) dashboard.findViewById(R.id.btn_top)).getText().toString());
	}

	/**
	 * findViewById returns null when no dialog has been added, so a missing dialog makes this
	 * helper throw instead of returning text.
	 */
	private static String dialogText(Activity login) {
		View dialogs = login.findViewById(R.id.ll_login_dialogscontainer);
		return ((TextView) dialogs.findViewById(R.id.tv_dialog_text)).getText().toString();
	}

	@Test
	public void wrongPasswordShowsTheBackendsMessage() {
		Activity login = TestSupport.logIn("anna@school.example", "wrong1234");
		assertEquals("Wrong e-mail address or password", dialogText(login));
		// Together, the two nulls show that the failure left the app where it was: no screen
		// started and no user id stored.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(mApp.getSettings().getString("user_id", null));
	}

	@Test
	public void emptyOrMalformedFormIsRefusedWithoutRequest() {
		// Both fields empty, an address with nothing after its domain, and a good address with an
		// empty password.
		String[][] forms = { { "", "" }, { "anna@school", "secret123" }, { "anna@school.example", "" } };
		for (String[] form : forms) {
			// A fresh log-in screen for each form, so a dialog or intent left by the previous form
			// cannot satisfy the checks.
			Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.et_email)).setText(form[0]);
			((EditText) login.findViewById(R.id.et_password)).setText(form[1]);
			// No waitFor follows the click, so the refusal has to happen synchronously for the
			// checks below to pass.
			login.findViewById(R.id.btn_submit).performClick();
			// a request would have shown the progress at once (onPreExecute)
			assertEquals(View.GONE, login.findViewById(R.id.ll_progress).getVisibility());
			assertEquals(mApp.getString(R.string.err_login_form), dialogText(login));
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void demoLandsTheGuestOnDashboard() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_demo).performClick();
		Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The demo log-in runs in the background, so the test polls with peek, which leaves the
		// intent in place for the get that follows.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
		assertEquals("Guest", ((Button) dashboard.findViewById(R.id.btn_top)).getText().toString());
	}
}
