package com.raltavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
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

	/** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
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
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		android.view.MenuItem item = menu.findItem(itemId);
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
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
