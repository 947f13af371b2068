/*
 * Resets static fields of the app and its screens, then runs the normal App start-up.
 */
package com.zaltevo;

import com.zaltevo.activities.ClassesActivity;
import com.zaltevo.activities.ContactsActivity;
import com.zaltevo.activities.DashboardActivity;

import java.lang.reflect.Field;

/**
 * The tests' application: a phone starts each run in a fresh process, while Robolectric keeps the
 * app's static fields from test to test, so they are set back first.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		try {
			// Reflection clears Db's sInstance whatever its access.
			Field db = Db.class.getDeclaredField("sInstance");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		App.sRunHandler = true;
		App.sContacts = null;
		App.sGroupsContacts.clear();
		App.sGroupsDetails.clear();
		DashboardActivity.sHandlerActive = false;
		ClassesActivity.sClassId = null;
		ContactsActivity.sSelected.clear();
		ContactsActivity.popoutVisible = false;
		ContactsActivity.refreshList = false;
		// super runs last so that App's own start-up sees the cleared values.
		super.onCreate();
	}
}
