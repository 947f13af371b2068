/*
 * A stand-in for the phone's address book (ContactsContract) for the tests and the start example.
 * query() answers Contacts.CONTENT_URI and CommonDataKinds.Email.CONTENT_URI from the contacts added
 * with add(name, e-mail...), honouring a "<column> = ?" selection. install() registers it with
 * Robolectric under ContactsContract.AUTHORITY (again in each test: Robolectric forgets providers).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

public class PhoneContactsProvider extends ContentProvider {
	private static final String[] CONTACT_COLS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
	private static final String[] EMAIL_COLS = { Email._ID, Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA };
	private static final List<Object[]> contacts = new ArrayList<>(), emails = new ArrayList<>();

	public static void install() {
		Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a phone contact with its e-mail addresses; returns its _ID. */
	public static synchronized long add(String name, String... addresses) {
		long id = contacts.size() + 1;
		// HAS_PHONE_NUMBER is always 0 here; the real provider sets it from the contact's phone
		// numbers.
		contacts.add(new Object[] { id, name, 0 });
		for (String a : addresses)
			emails.add(new Object[] { (long) emails.size() + 1, id, name, a });
		return id;
	}

	public static synchronized void clear() {
		contacts.clear();
		emails.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		boolean isEmail = path.equals(Email.CONTENT_URI.getPath());
		if (!isEmail && !path.equals(Contacts.CONTENT_URI.getPath()))
			return null;
		String[] cols = isEmail ? EMAIL_COLS : CONTACT_COLS;
		int where = -1;
		if (selection != null) {
			// Only one "column = ?" test is understood and sortOrder is ignored, unlike the real
			// provider, which takes any SQL selection and order.
			Matcher m = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*").matcher(selection);
			if (!m.matches() || (where = Arrays.asList(cols).indexOf(m.group(1))) < 0)
				throw new IllegalArgumentException("unsupported selection: " + selection);
		}
		String[] out = projection == null ? cols : projection;
		MatrixCursor cursor = new MatrixCursor(out);
		synchronized (PhoneContactsProvider.class) {
			for (Object[] row : isEmail ? emails : contacts) {
				if (where >= 0 && !String.valueOf(row[where]).equals(args[0]))
					continue;
				Object[] values = new Object[out.length];
				for (int i = 0; i < out.length; i++) {
					int c = Arrays.asList(cols).indexOf(out[i]);
					values[i] = c < 0 ? null : row[c];
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Always null, where the real provider returns a MIME type such as Contacts.CONTENT_TYPE.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only address book");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only address book");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only address book");
	}
}
