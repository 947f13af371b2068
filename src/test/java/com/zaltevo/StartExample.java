/*
 * Launches the app from its splash screen under Robolectric and records what it shows, as a
 * runnable example rather than a check with assertions.
 */
package com.zaltevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaltevo.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.BackendServer;
import stubs.PhoneContactsProvider;

/**
 * The start: does the host's part and no more. Brings up the backend stand-in and the phone's
 * address book, launches SplashActivity, lets its delay pass, prints which screen follows and
 * saves a PNG of each screen it showed under target/.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// startOnce keeps one backend for the whole run, and unlike TestSupport.startBackend it
		// does not reset the data here.
		BackendServer.startOnce();
		PhoneContactsProvider.install();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		save(splash);
		// Waits up to 20 seconds of real time for the splash either to start a screen or to
		// finish.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null || splash.isFinishing());
		// One more second of looper time lets posts queued by that step run before the intent is
		// taken.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null) {
			System.out.println("Splash stayed: see target/SplashActivity.png");
			return;
		}
		System.out.println("Next screen: " + next.getComponent().getShortClassName());
		// The next activity is built with the splash's intent, so any extras it set reach it.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		save(Robolectric.buildActivity(cls, next).setup().get());
	}

	private static void save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Drawing needs a measured and laid-out view, and the fixed 480 by 800 size matches the
		// bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Writes into target/, which must already exist, and each run overwrites the same file
		// name.
		File file = new File("target", activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}
}
