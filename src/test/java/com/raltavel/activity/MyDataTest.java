/*
 * Exercises the personal-data screens against three stores: the app's DBAdapter store, the
 * contacts provider as TestHost seeds it, and a stub media store. Tests seed rows with
 * insertVCardProperty or the TestHost contact helpers. They drive the UI by clicks, menu ids and
 * results delivered by hand, and idle the main looper so dialogs and fragments settle. They then
 * read back through stored(), profile(), texts() or the centre colour of the shown picture.
 * MediaHost is registered anew in setUp and clears its static lists when it is created, so those
 * lists hold only the current test's calls.
 */
package com.raltavel.activity;

import static com.raltavel.TestHost.contactData;
import static com.raltavel.TestHost.rawContact;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.raltavel.TestHost;
import com.raltavel.data.DBAdapter;
import com.raltavel.util.FacebookGalleryImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** My data: the view (PersonalDataActivityPresentation), the editor (PersonalDataActivity) and its picture sources. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDataTest {

	/**
	 * Each section id is both the id of that section's add button and the tag of its row
	 * container, which is how addRow finds them.
	 */
	private static final int PHONES = 70001, EMAILS = 70002, ORGANIZATION = 70003, IMS = 70004, ADDRESSES = 70005, EVENTS = 70006,
			WEBSITES = 70008;
	/**
	 * Menu item ids handed to TestHost.clickMenuItem; its boolean result is asserted, false where
	 * nothing should be saved.
	 */
	private static final int MENU_EDIT = 40001, MENU_SAVE = 40005, MENU_IMPORT_ME = 40006, MENU_IMPORT_CONTACT = 40007, MENU_EXPORT_ME = 40008;
	/**
	 * The refresh item of the Facebook picker.
	 */
	private static final int MENU_REFRESH = 0xFFFF;

	/** The phone's media store, as far as the camera reaches it: a scanned file gets an item, a delete is noted. */
	public static class MediaHost extends ContentProvider {
		/**
		 * Static, so the test can read what the provider saw; both lists are cleared in onCreate,
		 * which runs when setUp registers a new provider.
		 */
		static final ArrayList<Uri> sDeleted = new ArrayList<Uri>();
		/**
		 * Paths handed to call, in order; a media item's id minus 1000 indexes this list.
		 */
		static final ArrayList<String> sFiles = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			sDeleted.clear();
			sFiles.clear();
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// The path is recorded, and the returned item id is the list size plus 999: the first
			// path gets 1000, the second 1001.
			sFiles.add(path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (sFiles.size() + 999)));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The reverse of call: item 1000 opens the first recorded path, in the mode asked for.
			return ParcelFileDescriptor.open(new File(sFiles.get(Integer.parseInt(uri.getLastPathSegment()) - 1000)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// No file is touched; the uri is recorded so the cropper test can check that the
			// camera's original was removed, and one row is reported.
			sDeleted.add(uri);
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Queries, types, inserts and updates are not served: they return null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	private DBAdapter mDb;

	@Before
	public void setUp() {
		TestHost.setUp();
		// Registered under MediaStore.AUTHORITY, so media calls made by the screens reach
		// MediaHost.
		Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		// The store the screens read and save; tests seed it directly and read it back with
		// stored().
		mDb = DBAdapter.getDbAdapter(RuntimeEnvironment.getApplication());
	}

	/* ---- the host's and the user's part ---- */

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFinished(final Activity a) throws Exception {
		// Saving finishes asynchronously, so this polls until the activity is finishing.
		TestHost.waitFor(() -> a.isFinishing());
	}

	private static Activity editor() {
		// An editor opened with no intent, unlike the one the view starts for a result.
		return Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
	}

	private static DialogFragment dialog(Activity a, String tag) {
		// Null when no fragment has the tag; the callers that chain getDialog rely on the dialog
		// being there.
		return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void confirm(Activity a, String tag) {
		((AlertDialog) dialog(a, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so the positive button's effects, such as a started activity or a load, are
		// processed.
		idle();
	}

	private static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps a section's + and fills the new row: type by its place in the spinner, then the value. */
	private static View addRow(Activity editor, int section, int type, String value) {
		editor.findViewById(section).performClick();
		// The section's rows are found by its tag under the form root; the row just added is the
		// last child.
		ViewGroup rows = (ViewGroup) editor.findViewById(R.id.personal_data_root).findViewWithTag(section);
		View row = rows.getChildAt(rows.getChildCount() - 1);
		((Spinner) row.findViewById(R.id.spinner)).setSelection(type);
		// A null value leaves the text empty, for a row that is filled another way, such as
		// through the date picker.
		if (value != null) {
			((TextView) row.findViewById(R.id.editText)).setText(value);
		}
		return row;
	}

	/** Taps the picture, then one source of the picker. */
	private static void pick(Activity editor, int button) {
		editor.findViewById(R.id.profile_picture_frame).performClick();
		// Idle lets the picker dialog fragment attach before it is looked up by the tag "dialog".
		idle();
		dialog(editor, "dialog").getDialog().findViewById(button).performClick();
		idle();
	}

	static byte[] png(int color) {
		// A 40 by 30 image of a single colour, so any pixel read back, scaled or not, has that
		// colour.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, so the colour survives the round trip.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static void write(File f, byte[] bytes) throws Exception {
		// Parent folders are created first, so files under new cache subfolders can be written.
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}

	private static int color(ImageView view) {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The centre pixel, (20, 15) for a 40 by 30 image; with a solid fill every pixel gives the
		// same value.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static int shownColor(Activity editor) {
		return color((ImageView) editor.findViewById(R.id.profile_picture));
	}

	private static void storedPicture(int color) throws Exception {
		// Writes picture.PNG into the files folder and points profile_picture_key at it, which the
		// screens take as a saved picture.
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.PNG");
		write(picture, png(color));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("profile_picture_key", picture.getPath()).commit();
	}

	private static String pictureKey() {
		// Null when no picture is stored, as after a removal has been saved.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("profile_picture_key", null);
	}

	/** The stored (tag=value) rows, section headers left out. */
	private String stored() {
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = mDb.fetchAllContactData();
		while (c.moveToNext()) {
			// Only rows with a positive first column count; columns 1 and 2 are joined as
			// tag=value.
			if (c.getLong(0) > 0) {
				rows.add(c.getString(1) + "=" + c.getString(2));
			}
		}
		c.close();
		// List.toString gives "[a=b, c=d]", the form the asserts compare against.
		return rows.toString();
	}

	/** The shown texts under a view, "|" after each. */
	private static String texts(View v) {
		// Hidden and gone views add nothing, so removed rows drop out of the text.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			// Any TextView, editable or not, ends the descent; its text gets a trailing bar.
			return ((TextView) v).getText() + "|";
		}
		String all = "";
		// A view that is neither a TextView nor a ViewGroup adds nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all += texts(((ViewGroup) v).getChildAt(i));
		}
		return all;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first: v itself is returned when it matches, otherwise the first match among its
		// children in order, else null.
		for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(v) ? type.cast(v) : null;
	}

	/** The owner, or a contact, with a name, a mobile, a company with job title and a photo. */
	private static long person(boolean owner, String first, int color) {
		// With owner true the raw contact belongs to the profile; with false it is an ordinary
		// contact.
		long raw = rawContact(owner);
		contactData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, first, StructuredName.FAMILY_NAME, "Lee");
		contactData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 9", Phone.TYPE, Phone.TYPE_MOBILE);
		contactData(raw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TITLE, "Boss");
		// The photo is stored as PNG bytes of the given colour, so an import can be checked by the
		// colour the editor shows.
		contactData(raw, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, png(color));
		return raw;
	}

	/**
	 * The store rows an import of person() yields, in the store's order, with %s as the first
	 * name; the photo becomes the picture, not a row.
	 */
	private static final String IMPORTED = "[vc_01_first_name=%s, vc_03_last_name=Lee, vc_04_organization=Acme, vc_05_job_title=Boss, vc_06_mobile_phone=555 9]";

	/** The owner's profile rows of one kind, each "col1/col2/...", joined by ";". */
	private static String profile(String mime, String... cols) {
		// The profile's data rows of one MIME type, ordered by row id so the output is stable.
		Cursor c = resolver().query(Uri.withAppendedPath(Profile.CONTENT_URI, "data"), cols, Data.MIMETYPE + " = ?", new String[] { mime }, Data._ID);
		String all = "";
		while (c.moveToNext()) {
			for (int i = 0; i < cols.length; i++) {
				// Each row after the first starts with ";" and the columns within a row are joined
				// with "/": rows a,b and c,d give "a/b;c/d". A null cell prints as "null".
				all += (i > 0 ? "/" : all.isEmpty() ? "" : ";") + c.getString(i);
			}
		}
		c.close();
		return all;
	}

	/* ---- one test a job ---- */

	@Test
	public void viewShowsNamesPictureAndSectionsAndEditOpensTheEditor() throws Exception {
		// The seeded rows become the view's texts: the names first, then for each filled section
		// its title, its type label and its value.
		mDb.insertVCardProperty("vc_01_first_name", "Ann", null);
		mDb.insertVCardProperty("vc_03_last_name", "Lee", null);
		mDb.insertVCardProperty("vc_06_mobile_phone", "555 1", null);
		mDb.insertVCardProperty("vc_14_work_email", "ann@example.com", null);
		mDb.insertVCardProperty("vc_32_notes", "hello", null);
		storedPicture(Color.RED);
		Activity view = Robolectric.buildActivity(PersonalDataActivityPresentation.class).setup().get();
		assertEquals("Ann|Lee|Phone|Mobile|555 1|E-mail|Work|ann@example.com|Notes|hello|", texts(view.findViewById(R.id.personal_data_root_present)));
		assertEquals(Color.RED, color((ImageView) view.findViewById(R.id.profile_picture_present)));
		// Edit starts the editor for a result, so the view can refresh when it returns.
		assertTrue(TestHost.clickMenuItem(view, MENU_EDIT));
		assertEquals(PersonalDataActivity.class.getName(), shadowOf(view).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void firstUseOpensTheEditorAndSaveWritesEveryField() throws Exception {
		// With an empty store the view starts the editor for a result at once, and that intent is
		// reused to build the editor.
		Activity view = Robolectric.buildActivity(PersonalDataActivityPresentation.class).setup().get();
		IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
		Activity editor = Robolectric.buildActivity(PersonalDataActivity.class, edit.intent).setup().get();
		type(editor, R.id.first_name_field, "Ann");
		type(editor, R.id.middle_name_field, "B");
		type(editor, R.id.last_name_field, "Lee");
		// In the organization spinner, places 0 and 1 are company and job title; phone place 2 is
		// stored as vc_08_work_phone.
		addRow(editor, ORGANIZATION, 0, "Acme");
		addRow(editor, ORGANIZATION, 1, "Boss");
		addRow(editor, PHONES, 2, "555 2");
		// A removed row is hidden, not detached, and is left out when saving; 555 0 is absent from
		// the stored rows.
		View removed = addRow(editor, PHONES, 0, "555 0");
		removed.findViewById(R.id.remove).performClick();
		assertEquals(View.GONE, removed.getVisibility());
		addRow(editor, EMAILS, 1, "ann@example.com");
		addRow(editor, IMS, 2, "@ann");
		addRow(editor, ADDRESSES, 0, "1 Main St");
		// The event row is left empty; the date picker fills it.
		TextView date = (TextView) addRow(editor, EVENTS, 0, null).findViewById(R.id.editText);
		date.performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) dialog(editor, "dialog_date_picker").getDialog();
		// The month is zero-based: 4 is May, shown as 5/17/80 and stored as 1980-05-17.
		picker.updateDate(1980, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("5/17/80", date.getText().toString());
		addRow(editor, WEBSITES, 0, "example.com");
		((TextView) editor.findViewById(R.id.fieldsz_note).findViewById(R.id.editText)).setText("hi");
		// True shows the save item was handled; the editor writes the store and then finishes.
		assertTrue(TestHost.clickMenuItem(editor, MENU_SAVE));
		waitFinished(editor);
		assertEquals("[vc_01_first_name=Ann, vc_02_middle_name=B, vc_03_last_name=Lee, vc_04_organization=Acme, vc_05_job_title=Boss, vc_08_work_phone=555 2,"
				+ " vc_14_work_email=ann@example.com, vc_24_twitter=@ann, vc_25_home_address=1 Main St, vc_28_birthday=1980-05-17,"
				+ " vc_31_website=example.com, vc_32_notes=hi]", stored());
		// The editor's result is delivered by hand to the view, which stays open and shows the
		// saved data in place of the empty state.
		shadowOf(view).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertFalse(view.isFinishing());
		assertTrue(texts(view.findViewById(R.id.personal_data_root_present)).startsWith("Ann|B|Lee|Organization|Work|Acme|Job title|Boss|Phone|Work|555 2|"));
	}

	@Test
	public void galleryPictureIsShownAndSaved() throws Exception {
		Activity editor = editor();
		type(editor, R.id.first_name_field, "Ann");
		pick(editor, R.id.btn_from_gallery);
		// The gallery is asked with ACTION_PICK for any image type.
		IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The picked uri is backed by a red PNG in the shadow resolver, so the editor can decode
		// it.
		shadowOf(resolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png(Color.RED)));
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(Color.RED, shownColor(editor));
		assertTrue(TestHost.clickMenuItem(editor, MENU_SAVE));
		waitFinished(editor);
		// After saving, profile_picture_key points at a readable file with the picked image.
		InputStream in = new java.io.FileInputStream(pictureKey());
		assertEquals(Color.RED, BitmapFactory.decodeStream(in).getPixel(5, 5));
		in.close();
	}

	@Test
	public void cameraThatReturnsNothingIsAskedAgainWithExtraOutput() throws Exception {
		ActivityController<PersonalDataActivity> controller = Robolectric.buildActivity(PersonalDataActivity.class).setup();
		final Activity editor = controller.get();
		type(editor, R.id.first_name_field, "Ann");
		pick(editor, R.id.btn_from_camera);
		IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The first shot is asked for without EXTRA_OUTPUT.
		assertFalse(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The camera answers OK with no data, which makes the editor show the dialog_camera_bug
		// dialog.
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
		TestHost.waitFor(() -> dialog(editor, "dialog_camera_bug"));
		confirm(editor, "dialog_camera_bug");
		IntentForResult retry = shadowOf(editor).getNextStartedActivityForResult();
		// The retry carries an EXTRA_OUTPUT uri, and the shot is written there as green PNG bytes.
		OutputStream out = resolver().openOutputStream((Uri) retry.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write(png(Color.GREEN));
		out.close();
		// The retry also answers with null data; the editor reads the shot from the output it
		// named.
		shadowOf(editor).receiveResult(retry.intent, Activity.RESULT_OK, null);
		assertEquals(Color.GREEN, shownColor(editor));
		pick(editor, R.id.btn_from_camera);
		assertTrue("later shots ask for EXTRA_OUTPUT at once", shadowOf(editor).getNextStartedActivityForResult().intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		// recreate destroys and rebuilds the activity, as a rotation does; the new instance must
		// still save the green shot.
		Activity rotated = controller.recreate().get();
		assertTrue(TestHost.clickMenuItem(rotated, MENU_SAVE));
		waitFinished(rotated);
		assertEquals("the shot outlives a rotation", Color.GREEN, BitmapFactory.decodeFile(pictureKey()).getPixel(5, 5));
	}

	@Test
	public void cameraShotGoesThroughTheCropperWhenThereIsOne() throws Exception {
		// A crop activity is registered for com.android.camera.action.CROP on image data, so the
		// editor finds a cropper to hand the shot to.
		ComponentName cropper = new ComponentName("com.example.crop", "com.example.crop.Crop");
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cropper);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cropper, filter);
		Activity editor = editor();
		pick(editor, R.id.btn_from_camera);
		IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		Uri shot = Uri.parse("content://media/external/images/media/42");
		// The camera returns a media uri, which the editor passes on as the crop's data.
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(shot));
		IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(shot, crop.intent.getData());
		// The crop's "output" extra is a file uri; the blue PNG written there is what the editor
		// reads back.
		write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()), png(Color.BLUE));
		shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertEquals(Color.BLUE, shownColor(editor));
		// Once cropped, the camera's media item is deleted, which MediaHost.delete records.
		assertEquals("the camera's original is removed", Arrays.asList(shot), MediaHost.sDeleted);
	}

	@Test
	public void removedPictureIsNoLongerStored() throws Exception {
		mDb.insertVCardProperty("vc_01_first_name", "Ann", null);
		storedPicture(Color.RED);
		Activity editor = editor();
		assertEquals(Color.RED, shownColor(editor));
		// Removing replaces the red picture with a placeholder.
		pick(editor, R.id.btn_no_image);
		editor.findViewById(R.id.profile_picture_frame).performClick();
		idle();
		assertFalse("a placeholder offers no removal", dialog(editor, "dialog").getDialog().findViewById(R.id.btn_no_image).isShown());
		assertTrue(TestHost.clickMenuItem(editor, MENU_SAVE));
		waitFinished(editor);
		// Saving after a removal clears the key and deletes the stored file.
		assertNull(pictureKey());
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.PNG").exists());
	}

	@Test
	public void facebookPhotoPickedInTheGridReachesTheEditor() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
		write(new File(folder, "a.png"), png(Color.RED));
		write(new File(folder, "b.png"), png(Color.YELLOW));
		// facebook.photos.dir is pointed at a cache folder holding the photos the grid lists.
		System.setProperty("facebook.photos.dir", folder.getPath());
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().close(); // signed out, whatever an earlier test in this process did
		}
		Activity editor = editor();
		pick(editor, R.id.btn_from_facebook);
		IntentForResult fb = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
		// The picker is built from a copy of the intent the editor started.
		final FacebookActivity picker = Robolectric.buildActivity(FacebookActivity.class, new Intent(fb.intent)).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gallery_grid);
		// The grid stays hidden until sign-in.
		assertFalse(grid.isShown());
		// find digs the LoginButton out of the login fragment's view, and clicking it signs in.
		assertTrue(find(picker.getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView(), LoginButton.class).performClick());
		// Selection is enabled once the photo load has ended.
		TestHost.waitFor(() -> picker.isSelectionEnabled());
		assertTrue(grid.isShown());
		assertEquals(2, grid.getAdapter().getCount());

		// The folder changes before the refresh: c is added and a deleted, so the refreshed grid
		// lists b then c.
		write(new File(folder, "c.png"), png(Color.GREEN));
		new File(folder, "a.png").delete();
		assertTrue(TestHost.clickMenuItem(picker, MENU_REFRESH));
		TestHost.waitFor(() -> picker.isSelectionEnabled());
		String shown = "";
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			shown += new File(((FacebookGalleryImage) grid.getAdapter().getItem(i)).m_FullSizeUri).getName() + "|";
		}
		assertEquals("b.png|c.png|", shown);

		// Position 1 is c.png, the green photo; the picker finishes with OK and hands that photo
		// back.
		grid.performItemClick(null, 1, 0);
		waitFinished(picker);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(editor).receiveResult(fb.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(Color.GREEN, shownColor(editor));
	}

	@Test
	public void facebookPickerEndsItsWorkWithoutProfilePhotosOrWithAPhotoThatIsNoImage() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
		// An empty folder, so the first load finds no photos.
		folder.mkdirs();
		System.setProperty("facebook.photos.dir", folder.getPath());
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().close();
		}
		ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class).setup();
		final FacebookActivity picker = controller.get();
		assertTrue(find(picker.getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView(), LoginButton.class).performClick());
		// No profile album: the refresh ends and can be asked for again.
		TestHost.waitFor(() -> picker.isSelectionEnabled());
		// A file that holds text rather than an image becomes the grid's only entry after the
		// refresh.
		write(new File(folder, "a.png"), "no image".getBytes("US-ASCII"));
		assertTrue(TestHost.clickMenuItem(picker, MENU_REFRESH));
		TestHost.waitFor(() -> picker.isSelectionEnabled());
		GridView grid = (GridView) picker.findViewById(R.id.gallery_grid);
		assertEquals(1, grid.getAdapter().getCount());

		// The full-size photo does not decode: the download ends without a crash, the progress
		// goes and the picker stays.
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Crashes on any thread are collected by swapping the default handler, which is restored
		// once the progress dialog is gone.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		grid.performItemClick(null, 0, 0);
		// The click shows a progress dialog at once.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		Thread.setDefaultUncaughtExceptionHandler(host);
		assertEquals(Arrays.asList(), crashes);
		assertFalse(picker.isFinishing());
		// Nor did its thumbnail: closing the picker still saves the album.
		controller.pause().stop().destroy();
		// Destroying the picker stores the album count, 1 here for the one entry.
		assertEquals(1, picker.getSharedPreferences("com.raltavel.facebook", Activity.MODE_PRIVATE).getInt("facebook.imageCount", 0));
	}

	@Test
	public void importMeFillsTheFormFromTheOwnersProfileOnce() throws Exception {
		// An owner profile plus an older stored first name, which the import must replace.
		person(true, "Owen", Color.CYAN);
		mDb.insertVCardProperty("vc_01_first_name", "Old", null);
		final Activity editor = editor();
		assertTrue(TestHost.clickMenuItem(editor, MENU_IMPORT_ME));
		// Import me asks first; confirming starts the load.
		confirm(editor, "dialog_import_me");
		TestHost.waitFor(() -> field(editor, R.id.first_name_field).equals("Owen"));
		assertEquals(Color.CYAN, shownColor(editor));
		// A manual edit made after the import must survive later changes to the contacts.
		type(editor, R.id.first_name_field, "Ann");
		// onLoadFinished ends by focusing the first name: focus back there shows the loader redelivered.
		assertTrue(editor.findViewById(R.id.last_name_field).requestFocus());
		// Adding an unrelated contact changes the contacts data, which redelivers the loader.
		contactData(rawContact(false), StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Zoe");
		TestHost.waitFor(() -> editor.findViewById(R.id.first_name_field).hasFocus());
		assertFalse("a later change of the contacts starts no import", ShadowDialog.getLatestDialog().isShowing());
		assertEquals("a later change of the contacts imports nothing", "Ann", field(editor, R.id.first_name_field));
		assertTrue(TestHost.clickMenuItem(editor, MENU_SAVE));
		waitFinished(editor);
		// The saved rows equal the imported ones except for the edited first name.
		assertEquals(String.format(IMPORTED, "Ann"), stored());
	}

	@Test
	public void importContactReplacesTheFormWithAPickedContact() throws Exception {
		person(false, "Cat", Color.YELLOW);
		long raw = person(false, "Dan", Color.BLUE);
		// The contact picker returns a Contacts uri, so the raw contact's CONTACT_ID is looked up
		// to build it.
		Cursor c = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + " = ?", new String[] { String.valueOf(raw) }, null);
		c.moveToFirst();
		Uri dan = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0));
		c.close();
		// The old rows, the home email included, are all replaced: the saved rows hold only the
		// picked contact's data.
		mDb.insertVCardProperty("vc_01_first_name", "Old", null);
		mDb.insertVCardProperty("vc_13_home_email", "old@example.com", null);
		final Activity editor = editor();
		assertTrue(TestHost.clickMenuItem(editor, MENU_IMPORT_CONTACT));
		confirm(editor, "dialog_import_contact");
		// Import contact opens the contacts picker with ACTION_PICK on Contacts.CONTENT_URI.
		IntentForResult contacts = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
		assertEquals(Contacts.CONTENT_URI, contacts.intent.getData());
		shadowOf(editor).receiveResult(contacts.intent, Activity.RESULT_OK, new Intent().setData(dan));
		TestHost.waitFor(() -> field(editor, R.id.first_name_field).equals("Dan"));
		assertEquals(Color.BLUE, shownColor(editor));
		assertTrue(TestHost.clickMenuItem(editor, MENU_SAVE));
		waitFinished(editor);
		assertEquals(String.format(IMPORTED, "Dan"), stored());
	}

	@Test
	public void exportMeWritesTheFormToTheOwnersProfile() throws Exception {
		// The owner already has a company and a mobile; after the export each kind holds a single
		// row with the form's values.
		long owner = rawContact(true);
		contactData(owner, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Old Co");
		contactData(owner, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 0", Phone.TYPE, Phone.TYPE_MOBILE);
		for (String[] kv : new String[][] { { "vc_01_first_name", "Ann" }, { "vc_03_last_name", "Lee" }, { "vc_04_organization", "Acme" },
				{ "vc_05_job_title", "Boss" }, { "vc_06_mobile_phone", "555 1" }, { "vc_14_work_email", "ann@example.com" }, { "vc_24_twitter", "@ann" },
				{ "vc_25_home_address", "1 Main St" }, { "vc_28_birthday", "1980-05-17" }, { "vc_31_website", "example.com" }, { "vc_32_notes", "hi" } }) {
			mDb.insertVCardProperty(kv[0], kv[1], null);
		}
		storedPicture(Color.MAGENTA);
		Activity editor = editor();
		assertTrue(TestHost.clickMenuItem(editor, MENU_EXPORT_ME));
		confirm(editor, "dialog_save_me");
		// The export runs in the background; the test waits for the website row before reading the
		// rest.
		TestHost.waitFor(() -> !profile(Website.CONTENT_ITEM_TYPE, Website.URL).isEmpty());
		// No middle name was stored, so that column reads null.
		assertEquals("Ann/null/Lee", profile(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME));
		assertEquals("Acme/Boss", profile(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, Organization.TITLE));
		// 2 is Phone.TYPE_MOBILE.
		assertEquals("555 1/2", profile(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
		// For the email, 2 is Email.TYPE_WORK.
		assertEquals("ann@example.com/2", profile(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE));
		// -1 is Im.PROTOCOL_CUSTOM, with Twitter as the custom protocol name.
		assertEquals("@ann/-1/Twitter", profile(Im.CONTENT_ITEM_TYPE, Im.DATA, Im.PROTOCOL, Im.CUSTOM_PROTOCOL));
		// 1 is StructuredPostal.TYPE_HOME.
		assertEquals("1 Main St/1", profile(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, StructuredPostal.TYPE));
		// 3 is Event.TYPE_BIRTHDAY.
		assertEquals("1980-05-17/3", profile(Event.CONTENT_ITEM_TYPE, Event.START_DATE, Event.TYPE));
		assertEquals("hi", profile(Note.CONTENT_ITEM_TYPE, Note.NOTE));
		// The stored picture becomes the owner's display photo, read back through the raw
		// contact's display photo directory.
		InputStream in = resolver().openInputStream(Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, owner), RawContacts.DisplayPhoto.CONTENT_DIRECTORY));
		assertEquals(Color.MAGENTA, BitmapFactory.decodeStream(in).getPixel(3, 3));
		in.close();
	}

	@Test
	public void rotationKeepsTheOrganizationAndARemovedPicture() throws Exception {
		mDb.insertVCardProperty("vc_01_first_name", "Ann", null);
		mDb.insertVCardProperty("vc_04_organization", "Acme", null);
		mDb.insertVCardProperty("vc_05_job_title", "Boss", null);
		storedPicture(Color.RED);
		ActivityController<PersonalDataActivityPresentation> view = Robolectric.buildActivity(PersonalDataActivityPresentation.class).setup();
		String shown = texts(view.get().findViewById(R.id.personal_data_root_present));
		assertTrue(shown, shown.contains("Organization|Work|Acme|Job title|Boss|"));
		// Recreating the view must show exactly the same texts.
		assertEquals(shown, texts(view.recreate().get().findViewById(R.id.personal_data_root_present)));

		ActivityController<PersonalDataActivity> editor = Robolectric.buildActivity(PersonalDataActivity.class).setup();
		// The picture is removed before rotating, and the removal must survive the rotation.
		pick(editor.get(), R.id.btn_no_image);
		String form = texts(editor.get().findViewById(R.id.personal_data_root));
		assertTrue(form, form.contains("Acme|") && form.contains("Boss|"));
		Activity rotated = editor.recreate().get();
		assertEquals(form, texts(rotated.findViewById(R.id.personal_data_root)));
		assertTrue(TestHost.clickMenuItem(rotated, MENU_SAVE));
		waitFinished(rotated);
		assertNull("the removed picture stays removed", pictureKey());
		// Only the seeded rows are saved; the organization rows came through the rotation intact.
		assertEquals("[vc_01_first_name=Ann, vc_04_organization=Acme, vc_05_job_title=Boss]", stored());
	}

	@Test
	public void importMeThatFindsNothingOrCannotReadTheProfileKeepsTheForm() throws Exception {
		mDb.insertVCardProperty("vc_01_first_name", "Ann", null);
		mDb.insertVCardProperty("vc_06_mobile_phone", "555 1", null);
		final Activity editor = editor();
		final String form = texts(editor.findViewById(R.id.personal_data_root));
		assertTrue(TestHost.clickMenuItem(editor, MENU_IMPORT_ME));
		confirm(editor, "dialog_import_me");
		// With no owner profile, the import reports this in a toast and leaves the form as it was.
		TestHost.waitFor(() -> editor.getString(R.string.no_personal_profile_defined).equals(ShadowToast.getTextOfLatestToast()));
		// The owner's profile filled in later is not imported unasked (focus back on the first name shows the redelivery).
		assertTrue(editor.findViewById(R.id.last_name_field).requestFocus());
		// An owner added after the failed import changes the contacts and redelivers the loader.
		long owner = rawContact(true);
		contactData(owner, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Owen");
		TestHost.waitFor(() -> editor.findViewById(R.id.first_name_field).hasFocus());
		assertEquals(form, texts(editor.findViewById(R.id.personal_data_root)));

		// A custom messenger without its name makes the profile unreadable.
		contactData(owner, Im.CONTENT_ITEM_TYPE, Im.DATA, "owen", Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
		assertTrue(TestHost.clickMenuItem(editor, MENU_IMPORT_ME));
		confirm(editor, "dialog_import_me");
		// The wait ends when the latest dialog is the progress dialog and it has closed.
		TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(form, texts(editor.findViewById(R.id.personal_data_root)));
		assertFalse("nothing changed, nothing to save", TestHost.clickMenuItem(editor, MENU_SAVE));
	}

	@Test
	public void pictureSourcesThatGiveAFileOrNothingLeaveAWorkingPicture() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		Activity editor = editor();
		type(editor, R.id.first_name_field, "Ann");
		pick(editor, R.id.btn_from_camera);
		File shot = new File(dir, "shot.png");
		write(shot, png(Color.GREEN));
		// The camera answers with a file uri instead of a media uri.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		assertEquals("a camera's file uri", Color.GREEN, shownColor(editor));

		pick(editor, R.id.btn_from_facebook);
		Intent fb = shadowOf(editor).getNextStartedActivityForResult().intent;
		// A picked file that does not exist keeps the green picture.
		shadowOf(editor).receiveResult(fb, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "gone.png"))));
		assertEquals("a picked file that is gone", Color.GREEN, shownColor(editor));

		// A folder is created where the picked copy would be written, so writing that copy fails.
		assertTrue(new File(editor.getExternalCacheDir(), "facebook_picture.PNG").mkdirs());
		File picked = new File(dir, "picked.png");
		write(picked, png(Color.BLUE));
		shadowOf(editor).receiveResult(fb, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("a picked file whose copy cannot be written", Color.BLUE, shownColor(editor));
		assertTrue(TestHost.clickMenuItem(editor, MENU_SAVE));
		waitFinished(editor);
		// The blue picture is still saved, although the copy could not be written.
		assertEquals(Color.BLUE, BitmapFactory.decodeFile(pictureKey()).getPixel(5, 5));
	}

	@Test
	public void exportMeTakesTheOrganizationRowsAsTyped() throws Exception {
		Activity editor = editor();
		type(editor, R.id.first_name_field, "Ann");
		addRow(editor, ORGANIZATION, 0, "Acme");
		addRow(editor, ORGANIZATION, 1, "Boss");
		assertTrue(TestHost.clickMenuItem(editor, MENU_EXPORT_ME));
		confirm(editor, "dialog_save_me");
		// The name row shows the export ran; the typed company and title then form a single
		// organization row.
		TestHost.waitFor(() -> !profile(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME).isEmpty());
		assertEquals("Acme/Boss", profile(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, Organization.TITLE));
	}

	/* ---- the rules they rest on ---- */

	@Test
	public void savingStoredRowsUpdatesChangedAndDeletesRemovedOnes() throws Exception {
		mDb.insertVCardProperty("vc_01_first_name", "Ann", null);
		mDb.insertVCardProperty("vc_06_mobile_phone", "555 1", null);
		mDb.insertVCardProperty("vc_13_home_email", "ann@example.com", null);
		Activity editor = editor();
		assertFalse("nothing changed, nothing to save", TestHost.clickMenuItem(editor, MENU_SAVE));
		// The phone section's last row holds the stored mobile; changing its text changes that row
		// when saving.
		ViewGroup phones = (ViewGroup) editor.findViewById(R.id.personal_data_root).findViewWithTag(PHONES);
		((TextView) phones.getChildAt(phones.getChildCount() - 1).findViewById(R.id.editText)).setText("555 7");
		ViewGroup emails = (ViewGroup) editor.findViewById(R.id.personal_data_root).findViewWithTag(EMAILS);
		// Removing the email row deletes its stored row on save.
		emails.getChildAt(emails.getChildCount() - 1).findViewById(R.id.remove).performClick();
		assertTrue(TestHost.clickMenuItem(editor, MENU_SAVE));
		waitFinished(editor);
		// The first name is untouched, the mobile changed and the email gone.
		assertEquals("[vc_01_first_name=Ann, vc_06_mobile_phone=555 7]", stored());
	}

	@Test
	public void leavingWithChangesAsksFirstAndKeepsTheStore() throws Exception {
		mDb.insertVCardProperty("vc_01_first_name", "Ann", null);
		Activity editor = editor();
		type(editor, R.id.first_name_field, "Bob");
		// Back with unsaved changes opens dialog_exit instead of finishing.
		editor.onBackPressed();
		idle();
		assertFalse(editor.isFinishing());
		confirm(editor, "dialog_exit");
		assertTrue(editor.isFinishing());
		// Leaving this way reports RESULT_CANCELED and writes nothing to the store.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals("[vc_01_first_name=Ann]", stored());
	}

	@Test
	public void firstEditCancelledClosesMyData() throws Exception {
		Activity view = Robolectric.buildActivity(PersonalDataActivityPresentation.class).setup().get();
		// A cancelled first editor, with nothing stored yet, makes the view finish too.
		shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(view.isFinishing());
	}

	@Test
	public void firstStartOffersTheOwnersProfileAndSavesItWhenAccepted() throws Exception {
		person(true, "Owen", Color.CYAN);
		Activity editor = editor();
		// With an owner profile and an empty store, the editor shows the import prompt as soon as
		// it starts.
		AlertDialog prompt = (AlertDialog) dialog(editor, "dialog_import_me").getDialog();
		((CheckBox) prompt.findViewById(R.id.skip)).setChecked(true);
		// Skip is ticked before accepting, so dont_show_import_me_dialog_again_key is stored.
		// Accepting imports the profile, saves it and finishes with RESULT_OK.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFinished(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(String.format(IMPORTED, "Owen"), stored());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(editor).getBoolean("dont_show_import_me_dialog_again_key", false));
	}
}
