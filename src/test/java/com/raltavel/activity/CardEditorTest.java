/*
 * Robolectric tests of CreateProfileActivity against a fixed set of nine My data rows, seeded
 * before each test. Static helpers act as the user: they find list rows by data id, tap them, type
 * the card name, press dialog buttons and pick picture sources. Each step idles the main looper so
 * that dialogs and results settle. Saved cards are then checked through DBAdapter and the default
 * preferences, with TestHost.cardRows giving a card's data ids.
 */
package com.raltavel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.raltavel.TestHost;
import com.raltavel.data.DBAdapter;
import com.raltavel.fragment.AlertDialogFragment;
import com.raltavel.fragment.AlertDialogUnpaidFragment;
import com.raltavel.fragment.ConfirmationDialogFragment;
import com.raltavel.util.VCardKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The card editor (CreateProfileActivity) on the fields of My data, unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class CardEditorTest {

	static final int MENU_SAVE = 30001;

	// Data row ids as seedMyData stores them (ids follow the order of the calls).
	static final long NOTES = 1, EMAIL = 2, MOBILE = 3, JOB_CHAIR = 4, ORG_BETA = 5, JOB_BOSS = 6, ORG_ACME = 7,
			LAST = 8, FIRST = 9;

	private DBAdapter mDb;

	/** My data as PersonalDataActivity saves it: one insertVCardProperty a field, then the table. */
	static DBAdapter seedMyData() {
		DBAdapter db = DBAdapter.getDbAdapter(RuntimeEnvironment.getApplication());
		// Stored out of display order, so the list's order is the store's doing.
		db.insertVCardProperty(VCardKeys.VC_NOTES_KEY, "Hi", null);
		db.insertVCardProperty(VCardKeys.VC_HOME_EMAIL_KEY, "ann@example.com", null);
		db.insertVCardProperty(VCardKeys.VC_MOBILE_PHONE_KEY, "+100", null);
		db.insertVCardProperty(VCardKeys.VC_JOB_TITLE_KEY, "Chair", null);
		db.insertVCardProperty(VCardKeys.VC_ORGANIZATION_KEY, "Beta", null);
		db.insertVCardProperty(VCardKeys.VC_JOB_TITLE_KEY, "Boss", 0L);
		db.insertVCardProperty(VCardKeys.VC_ORGANIZATION_KEY, "Acme", null);
		db.insertVCardProperty(VCardKeys.VC_LAST_NAME_KEY, "Lee", null);
		db.insertVCardProperty(VCardKeys.VC_FIRST_NAME_KEY, "Ann", null);
		// This runs after the last insert, so the formatted table covers all nine rows.
		db.generateFormattedDataTable();
		return db;
	}

	@Before
	public void setUp() {
		TestHost.setUp();
		mDb = seedMyData();
	}

	static void idle() {
		// Runs everything queued on the main looper, such as posted fragment transactions and list
		// updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(FragmentActivity activity) {
		return (ListView) activity.findViewById(R.id.personal_listview);
	}

	/** Taps the list row of the data row with this id. */
	static void tap(ListView list, long rowId) {
		// Matches by adapter id, not by position, because section rows shift positions. The child
		// index subtracts the first visible position, so the row must be on screen or getChildAt
		// returns null.
		for (int pos = 0; pos < list.getCount(); pos++) {
			if (list.getItemIdAtPosition(pos) == rowId) {
				list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, rowId);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + rowId);
	}

	static void name(FragmentActivity activity, String name) {
		((EditText) activity.findViewById(R.id.profile_name)).setText(name);
	}

	static <T extends Fragment> T dialog(FragmentActivity activity, String tag, Class<T> type) {
		idle();
		// Idles first because DialogFragment.show commits its transaction later. The result is
		// null when no fragment has the tag, and cast throws ClassCastException for the wrong
		// type.
		return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
	}

	static void press(DialogFragment dialog, int button) {
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		idle();
	}

	/** Taps the card's picture, then one source of the picker. */
	static void pickPicture(FragmentActivity activity, int button) {
		activity.findViewById(R.id.profile_picture_frame).performClick();
		((DialogFragment) dialog(activity, "dialog", Fragment.class)).getDialog().findViewById(button).performClick();
		idle();
	}

	private static CreateProfileActivity open(Intent intent) {
		// setup runs create, start, post-create, resume and visible, so the list is filled when
		// this returns.
		return Robolectric.buildActivity(CreateProfileActivity.class, intent).setup().get();
	}

	private static Intent editIntent(long profileId) {
		return new Intent(RuntimeEnvironment.getApplication(), CreateProfileActivity.class)
				.putExtra("profile_id", profileId).putExtra("start_as_edit", true);
	}

	private long createCard(String name, long... rowIds) {
		// A null intent opens the editor for a new card.
		CreateProfileActivity editor = open(null);
		name(editor, name);
		for (long id : rowIds) {
			tap(list(editor), id);
		}
		shadowOf(editor).clickMenuItem(MENU_SAVE);
		Cursor card = mDb.fetchProfileByName(name);
		assertTrue(card.moveToFirst());
		// Column 0 of the profile row is taken as the card id.
		return card.getLong(0);
	}

	@Test
	public void listsMyDataBySectionAndSavesTheCheckedFields() {
		CreateProfileActivity editor = open(null);
		ListView list = list(editor);

		// Picture header, then each section's row before its fields, in VCardKeys' order.
		long[] shown = new long[list.getCount()];
		for (int pos = 0; pos < shown.length; pos++) {
			shown[pos] = list.getItemIdAtPosition(pos);
		}
		// -1 is the picture header, and section rows carry the VCardKeys section constants as ids.
		// Under organization both companies come before both job titles, even though they were
		// stored interleaved.
		assertArrayEquals(new long[] { -1, VCardKeys.VC_SECTION_NAME, FIRST, LAST,
				VCardKeys.VC_SECTION_ORGANIZATION, ORG_BETA, ORG_ACME, JOB_CHAIR, JOB_BOSS,
				VCardKeys.VC_SECTION_PHONE, MOBILE, VCardKeys.VC_SECTION_EMAIL, EMAIL,
				VCardKeys.VC_SECTION_NOTE, NOTES }, shown);

		// The surrounding spaces must be trimmed on save, since the lookup below asks for the bare
		// name.
		name(editor, " Work ");
		tap(list, FIRST);
		tap(list, EMAIL);
		shadowOf(editor).clickMenuItem(MENU_SAVE);

		assertTrue(editor.isFinishing());
		assertEquals(CreateProfileActivity.RESULT_OK, shadowOf(editor).getResultCode());
		Cursor card = mDb.fetchProfileByName("Work");
		assertTrue(card.moveToFirst());
		// The stored ids come out EMAIL, FIRST, in ascending id order rather than tap order.
		assertArrayEquals(new long[] { EMAIL, FIRST }, TestHost.cardRows(card.getLong(0)));
	}

	@Test
	public void unpaidHoldsFourFieldsAndOneJobTitleAndCompany() {
		CreateProfileActivity editor = open(null);
		ListView list = list(editor);
		tap(list, FIRST);
		tap(list, JOB_CHAIR);
		tap(list, JOB_BOSS);
		// JOB_BOSS is refused as a second job title, so only two rows are checked. The ids come
		// out in ascending order, 4 then 9.
		assertArrayEquals(new long[] { JOB_CHAIR, FIRST }, list.getCheckedItemIds());
		AlertDialogFragment oneJob = dialog(editor, "dialog", AlertDialogFragment.class);
		assertNotNull(oneJob);
		press(oneJob, AlertDialog.BUTTON_POSITIVE);

		// ORG_ACME is checked first, so ORG_BETA is refused as a second company and the count
		// stays at three.
		tap(list, ORG_ACME);
		tap(list, ORG_BETA);
		assertEquals(3, list.getCheckedItemIds().length);
		tap(list, MOBILE);
		assertEquals(4, list.getCheckedItemIds().length);

		// A fifth field is refused with the unpaid dialog; ticked "don't show again", a toast after.
		tap(list, EMAIL);
		// Four is the unpaid limit, so EMAIL is refused and the unpaid dialog appears under its
		// own tag.
		assertEquals(4, list.getCheckedItemIds().length);
		AlertDialogUnpaidFragment unpaid = dialog(editor, "show_unpaid_dialog_fields", AlertDialogUnpaidFragment.class);
		((CheckBox) unpaid.getDialog().findViewById(R.id.alert_cb)).setChecked(true);
		press(unpaid, AlertDialog.BUTTON_NEGATIVE);
		// reset clears earlier toasts, so the check below sees only the one that NOTES raises.
		ShadowToast.reset();
		tap(list, NOTES);
		assertEquals(4, list.getCheckedItemIds().length);
		assertEquals(editor.getString(R.string.toast_unpaid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectAllTakesTheFirstFourAllowedFields() {
		CreateProfileActivity editor = open(null);
		// List order is FIRST, LAST, ORG_BETA, ORG_ACME, JOB_CHAIR. Passing over ORG_ACME makes
		// JOB_CHAIR the fourth field, and the ids are compared in ascending order.
		editor.findViewById(R.id.check_all_checkbox).performClick();
		// The second company is passed over; the walk stops at four.
		assertArrayEquals(new long[] { JOB_CHAIR, ORG_BETA, LAST, FIRST }, list(editor).getCheckedItemIds());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureFromMyDataIsStoredWithTheCard() throws Exception {
		// My data's picture as PersonalDataActivity stores it: picture.PNG, its path under profile_picture_key.
		Context context = RuntimeEnvironment.getApplication();
		// The external pictures directory needs the mounted state from TestHost.setUp.
		File myPicture = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.PNG");
		FileOutputStream out = new FileOutputStream(myPicture);
		Bitmap myBitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// A solid colour, so any pixel of the stored copy shows whether the picture came from this
		// file.
		myBitmap.eraseColor(Color.MAGENTA);
		myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("profile_picture_key", myPicture.getAbsolutePath()).commit();

		CreateProfileActivity editor = open(null);
		name(editor, "Work");
		tap(list(editor), FIRST);
		pickPicture(editor, R.id.btn_from_mydata);
		shadowOf(editor).clickMenuItem(MENU_SAVE);

		Cursor card = mDb.fetchProfileByName("Work");
		card.moveToFirst();
		String stored = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("profile_picture_key" + card.getLong(0), null);
		// The card's picture path is stored under profile_picture_key plus the card id, and the
		// centre pixel of the decoded file must still be magenta.
		assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(stored).getPixel(20, 20));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureSourcesThatGiveAFileOrNothingLeaveAWorkingPicture() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		CreateProfileActivity editor = open(null);
		name(editor, "Work");
		tap(list(editor), FIRST);
		// The camera source starts an activity for a result, answered here with a file uri to a
		// PNG written just before.
		pickPicture(editor, R.id.btn_from_camera);
		File shot = new File(dir, "shot.png");
		MyDataTest.write(shot, MyDataTest.png(Color.GREEN));
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, CreateProfileActivity.RESULT_OK,
				new Intent().setData(Uri.fromFile(shot)));
		assertEquals("a camera's file uri", Color.GREEN, MyDataTest.shownColor(editor));

		pickPicture(editor, R.id.btn_from_facebook);
		// The picker's request intent is kept and answered twice.
		Intent facebook = shadowOf(editor).getNextStartedActivityForResult().intent;
		// A uri to a file that does not exist must leave the green picture in place.
		shadowOf(editor).receiveResult(facebook, CreateProfileActivity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "gone.png"))));
		assertEquals("a picked file that is gone", Color.GREEN, MyDataTest.shownColor(editor));

		// A directory with the copy's file name blocks writing the copy, yet the picked picture
		// must still be shown and then saved.
		assertTrue(new File(editor.getExternalCacheDir(), "facebook_picture.PNG").mkdirs());
		File picked = new File(dir, "picked.png");
		MyDataTest.write(picked, MyDataTest.png(Color.BLUE));
		shadowOf(editor).receiveResult(facebook, CreateProfileActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("a picked file whose copy cannot be written", Color.BLUE, MyDataTest.shownColor(editor));
		shadowOf(editor).clickMenuItem(MENU_SAVE);
		Cursor card = mDb.fetchProfileByName("Work");
		card.moveToFirst();
		String stored = PreferenceManager.getDefaultSharedPreferences(editor).getString("profile_picture_key" + card.getLong(0), null);
		assertEquals(Color.BLUE, BitmapFactory.decodeFile(stored).getPixel(20, 20));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCameraShotWrittenToItsOutputFileOutlivesARotation() throws Exception {
		// Registers MyDataTest.MediaHost under MediaStore.AUTHORITY so that the EXTRA_OUTPUT uri
		// can be opened for writing.
		Robolectric.setupContentProvider(MyDataTest.MediaHost.class, MediaStore.AUTHORITY);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("camera_requires_extra_output_key", true).commit();
		ActivityController<CreateProfileActivity> controller = Robolectric.buildActivity(CreateProfileActivity.class).setup();
		CreateProfileActivity editor = controller.get();
		pickPicture(editor, R.id.btn_from_camera);
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		OutputStream out = editor.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write(MyDataTest.png(Color.GREEN));
		out.close();
		// A null result intent, as from a camera that only wrote to EXTRA_OUTPUT.
		shadowOf(editor).receiveResult(camera, CreateProfileActivity.RESULT_OK, null);
		// The picture is saved from what is shown, so a shown shot is a stored one.
		assertEquals(Color.GREEN, MyDataTest.shownColor(controller.recreate().get()));
	}

	@Test
	public void aNameInUseIsRefused() {
		createCard("Work", FIRST);

		CreateProfileActivity editor = open(null);
		name(editor, "Work");
		tap(list(editor), EMAIL);
		// Saving under a name in use shows msg_profile_exists, leaves RESULT_CANCELED and stores
		// no second card.
		shadowOf(editor).clickMenuItem(MENU_SAVE);

		assertEquals(editor.getString(R.string.msg_profile_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(CreateProfileActivity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(1, mDb.fetchAllProfiles().getCount());
	}

	@Test
	public void editLoadsTheCardAndSavesItBack() {
		long id = createCard("Work", FIRST, JOB_BOSS, EMAIL);

		// Unchanged: the stored ids match the checked ones, so back leaves at once.
		CreateProfileActivity editor = open(editIntent(id));
		assertEquals("Work", ((EditText) editor.findViewById(R.id.profile_name)).getText().toString());
		// Loaded rows come back checked, with the ids in ascending order.
		assertArrayEquals(new long[] { EMAIL, JOB_BOSS, FIRST }, list(editor).getCheckedItemIds());
		editor.onBackPressed();
		assertNull(dialog(editor, "dialog_exit", Fragment.class));
		assertTrue(editor.isFinishing());

		// The loaded job title counts: a second one is refused.
		editor = open(editIntent(id));
		tap(list(editor), JOB_CHAIR);
		// The card's JOB_BOSS counts, so JOB_CHAIR raises the one-job dialog and stays unchecked.
		assertNotNull(dialog(editor, "dialog", AlertDialogFragment.class));
		name(editor, "Office");
		// EMAIL was checked, so this tap unchecks it and MOBILE takes its place, giving MOBILE,
		// JOB_BOSS, FIRST.
		tap(list(editor), EMAIL);
		tap(list(editor), MOBILE);
		shadowOf(editor).clickMenuItem(MENU_SAVE);

		assertEquals(CreateProfileActivity.RESULT_OK, shadowOf(editor).getResultCode());
		Cursor card = mDb.fetchProfileById(id);
		card.moveToFirst();
		assertEquals("Office", card.getString(card.getColumnIndex("profile_name")));
		// Saving over the card replaces both its name and its rows, under the same id.
		assertArrayEquals(new long[] { MOBILE, JOB_BOSS, FIRST }, TestHost.cardRows(id));
	}

	@Test
	public void leavingWithChangesAsksFirst() {
		CreateProfileActivity editor = open(null);
		tap(list(editor), FIRST);
		editor.onBackPressed();
		// A change since opening makes back ask first instead of leaving.
		assertFalse(editor.isFinishing());

		ConfirmationDialogFragment ask = dialog(editor, "dialog_exit", ConfirmationDialogFragment.class);
		// The negative button keeps the editor open. The positive one later leaves without saving,
		// so no card is stored.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		editor.onBackPressed();
		press(dialog(editor, "dialog_exit", ConfirmationDialogFragment.class), AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals(0, mDb.fetchAllProfiles().getCount());
	}
}
