/*
 * Helpers the tests share to wait on background work, start the backend and log in through the
 * real form.
 */
package com.zaltevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zaltevo.activities.LoginActivity;


import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.BackendServer;
import stubs.PhoneContactsProvider;

/**
 * Waits for the app's background threads and tasks while the main looper delivers their results,
 * its clock moving on as the real one does.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void waitFor(BooleanSupplier done) {
		// The deadline is wall-clock time, 20 seconds however far the looper's clock has been
		// moved.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round advances the main looper by 20 ms, so posted results and delayed messages
			// are delivered before the check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// Sleeping gives background threads real time to make progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The backend stand-in from its data file, and the phone's address book. */
	public static void startBackend() {
		BackendServer.startOnce();
		// startOnce reuses one server across tests, and reset restores its data so each test
		// starts from the same state.
		BackendServer.reset();
		PhoneContactsProvider.install();
	}

	/** Logs in through the log-in form, as a person would; returns the log-in screen when done. */
	public static Activity logIn(String mail, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_email)).setText(mail);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_submit).performClick();
		// LoginActivity hides the progress view when its task ends, whatever the outcome, and the
		// view is already hidden if the form check fails, so this returns in both cases.
		waitFor(() -> login.findViewById(R.id.ll_progress).getVisibility() == View.GONE);
		return login;
	}
}
