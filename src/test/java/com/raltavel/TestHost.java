/*
 * Static helpers used by StartApp and the activity tests, covering what a device provides and what
 * a user does. setUp mounts external storage and registers a contacts provider under
 * ContactsContract.AUTHORITY, so it must run before anything touches the card or the contacts. The
 * seeding helpers write straight into the app's DBAdapter tables, the contacts provider and the
 * default preferences. waitFor, nextStarted and clickMenuItem run the main looper so queued work
 * completes, and screenshot draws the window's decor view into a PNG file.
 */
package com.raltavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.view.View;

import com.raltavel.data.DBAdapter;
import com.raltavel.util.VCardKeys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import contacts.ContactsProviderStandIn;

/**
 * The host's part for tests and runs: what a phone gives the app (a mounted card, a contacts
 * provider), waiting for the app's background work, and screenshots.
 */
public final class TestHost {

	private TestHost() {
	}

	/** A phone with a mounted card and a contacts provider. */
	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	/** A new raw contact in the address book, or in the owner's profile. */
	public static long rawContact(boolean owner) {
		// parseId reads the new row's id off the uri returned by insert. The empty ContentValues
		// sets no column.
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(owner ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI, new ContentValues()));
	}

	/** A data row of the raw contact: column, value, column, value... (byte[] as a blob, the rest as text). */
	public static void contactData(long rawContact, String mimeType, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContact);
		values.put(Data.MIMETYPE, mimeType);
		// Arguments are read in pairs, so an odd-length array throws
		// ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. Numbers
		// and other objects are stored as their String.valueOf text, and null as the text "null".
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			if (columnsAndValues[i + 1] instanceof byte[]) {
				values.put((String) columnsAndValues[i], (byte[]) columnsAndValues[i + 1]);
			} else {
				values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
			}
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/**
	 * My data as the editor stores it (a row a field, written once), a card of this name holding
	 * all of it with a picture as the card editor stores it, and the first run over (no generated cards).
	 */
	public static long seedCard(Context context, String name) {
		DBAdapter db = DBAdapter.getDbAdapter(context);
		// My data is seeded only when it is empty, so a second seedCard adds another card over the
		// same rows.
		if (db.fetchAllContactData().getCount() == 0) {
			db.insertVCardProperty(VCardKeys.VC_FIRST_NAME_KEY, "Ann", null);
			db.insertVCardProperty(VCardKeys.VC_LAST_NAME_KEY, "Lee", null);
			db.insertVCardProperty(VCardKeys.VC_MOBILE_PHONE_KEY, "+15550100", null);
			db.insertVCardProperty(VCardKeys.VC_WORK_EMAIL_KEY, "ann@example.com", null);
		}
		long cardId = db.insertProfile(name, false);
		Cursor rows = db.fetchAllContactData();
		while (rows.moveToNext()) {
			// Only rows whose first column is positive are linked to the card.
			if (rows.getLong(0) > 0) {
				db.insertPropertyIntoProfile(cardId, rows.getLong(0));
			}
		}
		rows.close();
		// This runs after the linking loop, so the formatted table sees every linked row.
		db.generateFormattedProfileTable(cardId);

		// The path is stored under profile_picture_key plus the card id. getExternalFilesDir
		// relies on the mounted state from setUp.
		File picture = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture" + cardId + ".PNG");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		try {
			Files.write(picture.toPath(), png.toByteArray());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("profile_picture_key" + cardId, picture.getPath())
				.putBoolean("sbc_app_first_run", false).commit();
		return cardId;
	}

	/** The ids of the My data rows that the card holds. */
	public static long[] cardRows(long profileId) {
		Cursor rows = DBAdapter.getDbAdapter(RuntimeEnvironment.getApplication()).fetchPropertiesByProfileId(profileId);
		long[] ids = new long[rows.getCount()];
		// The cursor starts before the first row, so moveToNext both advances and ends the loop.
		// Ids come in the cursor's order, which the tests compare as arrays.
		for (int i = 0; rows.moveToNext(); i++) {
			ids[i] = rows.getLong(0);
		}
		return ids;
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		// 200 rounds, each an idle plus a 50 ms sleep, give the 10 s limit; the sleep lets other
		// threads progress between polls.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			// Any non-null value other than Boolean.FALSE ends the wait. The same loop therefore
			// serves boolean conditions and fetches such as the Intent that nextStarted waits for.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** The next activity that the given one started, once it has started one. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		return waitFor(new Callable<Intent>() {
			@Override
			public Intent call() {
				return shadowOf(activity).getNextStartedActivity();
			}
		});
	}

	/**
	 * Taps an item of the activity's options menu (action bar), as a user would: the activity fills
	 * a menu as the window would have it do, and the item is selected through ActionBarSherlock.
	 */
	public static boolean clickMenuItem(Activity activity, int itemId) {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		// Both hooks run on a fresh RoboMenu on every call, so the items reflect the activity's
		// current state. onPreparePanel receives a null view.
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		android.view.MenuItem item = menu.findItem(itemId);
		// A missing or disabled item returns false and nothing is selected.
		if (item == null || !item.isEnabled()) {
			return false;
		}
		boolean handled = activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** Saves a PNG of the activity's window under target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1x1 for a window not yet laid out, since createBitmap
		// rejects a size of 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the test run's working directory.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
