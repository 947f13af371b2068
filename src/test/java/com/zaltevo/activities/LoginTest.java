package com.zaltevo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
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

	private final App mApp = (App) RuntimeEnvironment.getApplication();

	@Before
	public void backend() {
		TestSupport.startBackend();
	}

	@Test
	public void registeredAccountLandsOnDashboardWithItsName() {
		Activity login = TestSupport.logIn("anna@school.example", "secret123");
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2000000000000000000000000000000000000001", mApp.getSettings().getString("user_id", null));
		Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
		assertEquals("Anna", ((Button) dashboard.findViewById(R.id.btn_top)).getText().toString());
	}
}
