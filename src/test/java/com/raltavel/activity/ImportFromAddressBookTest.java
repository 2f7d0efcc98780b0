/*
 * Exercises the friend-card screen from each way it can be reached. Contacts are written into
 * Robolectric's contacts provider through `TestHost`, and vCard files are written to the downloads
 * folder. Shares from other apps go through `VCardImportActivity`, with `forward` checking what
 * that screen starts. `open` builds `ImportFromAddressBook` and waits until its list has rows.
 * `rows` turns the list into "+tag+value" strings, so whole screens compare as lists. The native
 * graphics mode lets the JPEG photos be encoded and decoded for real, which is what the 8-pixel
 * width checks rely on.
 */
package com.raltavel.activity;

import static com.raltavel.TestHost.contactData;
import static com.raltavel.TestHost.rawContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltavel.TestHost;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.StringPairsArrayAdapter;
import com.raltavel.util.VCardKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Friends' cards: a contact's fields listed and checked in ImportFromAddressBook, reached from the
 * contact picker, from another app's vCard share or a .vcf file, and shared on as a vCard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class ImportFromAddressBookTest {

	private static final int MENU_SHARE = 40009; // ImportFromAddressBook.MENU_SHARE_FROM_FRIENDS

	// Ann Lee's rows as the screen lists them; "+" marks a checked row.
	private static final List<String> ANN_ROWS = Arrays.asList("vc_section_name-16", "+vc_01_first_nameAnn",
			"+vc_03_last_nameLee", "vc_section_phone-14", "+vc_06_mobile_phone555 1", "+vc_08_work_phone555 2",
			"vc_section_email-13", "vc_14_work_emailann@example.com");

	/**
	 * Used only by `lookupUri` to read contact ids and lookup keys back from the provider.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp() {
		TestHost.setUp();
	}

	@Test
	public void friendPickedInTheAddressBookIsListedUnderSectionsWithPhoto() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportFromAddressBook.class);
		// The picker path: the contact's lookup URI is passed as a string in `contact_uri`.
		intent.putExtra("contact_uri", ann(jpeg()).toString());
		ImportFromAddressBook screen = open(intent);

		ListView list = list(screen);
		assertEquals(ANN_ROWS, rows(list));
		// The one header view is the picture row; its bitmap is 8 wide because `jpeg()` draws an
		// 8x8 photo.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(8, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.profile_picture)).getDrawable()).getBitmap().getWidth());
		assertTrue(((CheckedTextView) screen.findViewById(R.id.profile_picture_checkbox)).isChecked());
		assertTrue(((CheckedTextView) screen.findViewById(R.id.check_all_checkbox)).isChecked());
		// With the picture header present, the select-all box that belongs to the no-picture
		// layout is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.check_all_checkbox_no_picture).getVisibility());
	}

	@Test
	public void sharedContactVCardLoadsTheOwnersProfileOrTheContact() throws Exception {
		Uri ann = ann(jpeg());
		// The `true` flag makes this raw contact the owner's, and it is read back below through
		// the profile vCard URI.
		long me = rawContact(true);
		contactData(me, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Me", StructuredName.FAMILY_NAME, "Self");
		contactData(me, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "777", Phone.TYPE, Phone.TYPE_HOME);

		// The owner has no photo while a friend has one: the list goes without the picture header.
		ImportFromAddressBook owner = open(forward(Uri.parse("content://com.android.contacts/contacts/as_vcard/profile"), false));
		assertEquals(Arrays.asList("vc_section_name-16", "+vc_01_first_nameMe", "+vc_03_last_nameSelf", "vc_section_phone-14",
				"+vc_07_home_phone777"), rows(list(owner)));
		assertEquals(0, list(owner).getHeaderViewsCount());
		assertEquals(View.VISIBLE, owner.findViewById(R.id.check_all_checkbox_no_picture).getVisibility());

		String lookupKey = ann.getPathSegments().get(2);
		ImportFromAddressBook friend = open(forward(Uri.parse("content://com.android.contacts/contacts/as_vcard/" + lookupKey), false));
		assertEquals(ANN_ROWS, rows(list(friend)));
		assertEquals(1, list(friend).getHeaderViewsCount());
	}

	@Test
	public void ownersPhotoThatIsMissingOrWillNotOpenLeavesTheProfileWithoutPicture() throws Exception {
		long me = rawContact(true);
		contactData(me, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Me");
		List<String> rows = Arrays.asList("vc_section_name-16", "+vc_01_first_nameMe");
		Uri profile = Uri.parse("content://com.android.contacts/contacts/as_vcard/profile");

		// A photo row that holds no photo: the contact has no photo URI.
		contactData(me, Photo.CONTENT_ITEM_TYPE);
		ImportFromAddressBook owner = open(forward(profile, false));
		assertEquals(rows, rows(list(owner)));
		assertEquals(0, list(owner).getHeaderViewsCount());

		// A photo URI whose file is gone.
		contactData(me, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO_FILE_ID, 999);
		owner = open(forward(profile, false));
		assertEquals(rows, rows(list(owner)));
		assertEquals(0, list(owner).getHeaderViewsCount());
	}

	@Test
	public void sharedVcfFileIsReadWithItsPhoto() throws Exception {
		// The photo is Base64-encoded with no wrapping and then folded by hand into 70-character
		// lines. Every line after the first starts with CRLF and a space, the vCard continuation
		// form. Example: 150 characters become the chunks 0–70, 70–140 and 140–150.
		String photo = Base64.encodeToString(jpeg(), Base64.NO_WRAP);
		StringBuilder folded = new StringBuilder();
		for (int i = 0; i < photo.length(); i += 70) {
			folded.append(i == 0 ? "" : "\r\n ").append(photo, i, Math.min(photo.length(), i + 70));
		}
		File vcf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "jon.vcf");
		vcf.getParentFile().mkdirs();
		// Only the first four fields start checked: here first name, last name, mobile and email,
		// which is why this email row is checked while Ann's is not.
		write(vcf, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jon;;;\r\nFN:Jon Doe\r\nTEL;TYPE=CELL:555 9\r\n"
				+ "EMAIL;TYPE=INTERNET,WORK:jon@example.com\r\nPHOTO;ENCODING=b;TYPE=JPEG:" + folded + "\r\nEND:VCARD\r\n");

		ImportFromAddressBook screen = open(forward(Uri.fromFile(vcf), false));

		assertEquals(Arrays.asList("vc_section_name-16", "+vc_01_first_nameJon", "+vc_03_last_nameDoe", "vc_section_phone-14",
				"+vc_06_mobile_phone555 9", "vc_section_email-13", "+vc_14_work_emailjon@example.com"), rows(list(screen)));
		assertEquals(8, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.profile_picture)).getDrawable()).getBitmap().getWidth());
		assertTrue(((CheckedTextView) screen.findViewById(R.id.profile_picture_checkbox)).isChecked());
	}

	@Test
	public void sharedFileWithoutACardOpensAnEmptyList() throws Exception {
		File vcf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "empty.vcf");
		vcf.getParentFile().mkdirs();
		write(vcf, "");
		// `open` is not used, because it waits for rows that an empty file never yields.
		ImportFromAddressBook screen = Robolectric.buildActivity(ImportFromAddressBook.class, forward(Uri.fromFile(vcf), false)).setup().get();
		assertEquals(new ArrayList<String>(), rows(list(screen)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.check_all_checkbox_no_picture).getVisibility());
	}

	@Test
	public void listWithoutDataShowsOnlyAHiddenRow() throws Exception {
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// The adapter is given null data, so asking for position 0 must yield a view that is
		// hidden.
		StringPairsArrayAdapter adapter = new StringPairsArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.contact_data_list_item, null, true, true);
		adapter.attachToListView(list);
		assertEquals(View.GONE, adapter.getView(0, null, list).getVisibility());
	}

	@Test
	public void theAppsOwnShareIsIgnored() throws Exception {
		// A share that carries `shared_from_sbc` makes `VCardImportActivity` finish without
		// starting anything, so `forward` returns null.
		assertNull(forward(Uri.fromFile(new File("/sdcard/Ann_Lee.vcf")), true));
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp")
	public void shareSendsTheCheckedFieldsAsVcfNamedAfterTheContactThroughTheChooser() throws Exception {
		// Storing the user's own first name as "Bob" makes the subject and body name the sender.
		DBAdapter.getDbAdapter(RuntimeEnvironment.getApplication()).insertVCardProperty(VCardKeys.VC_FIRST_NAME_KEY, "Bob", null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportFromAddressBook.class);
		intent.putExtra("contact_uri", ann(jpeg()).toString());
		ImportFromAddressBook screen = open(intent);
		// Scrolled to the last row: the picture header is out of view but still checked.
		list(screen).setSelection(list(screen).getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The picture header is out of view, yet the card below still carries the photo.
		assertTrue(list(screen).getFirstVisiblePosition() > 0);

		Intent send = share(screen);

		assertEquals("Bob shares the contact card of Ann Lee", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(screen.getString(R.string.msg_new_friends_contact_body, "Bob", "Ann Lee"), send.getStringExtra(Intent.EXTRA_TEXT));
		File vcf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("Ann_Lee.vcf", vcf.getName());
		String text = new String(Files.readAllBytes(vcf.toPath()), Charset.forName("US-ASCII"));
		// The four checked fields and the photo are written, and the unchecked email is not.
		assertTrue(text, text.contains("TEL;CELL:555 1\r\nTEL;WORK:555 2\r\nN:Lee;Ann;;\r\nFN:Ann Lee\r\nPHOTO;ENCODING=BASE64;TYPE=JPEG:"));
		assertFalse(text, text.contains("EMAIL"));
	}

	@Test
	public void unpaidUserChecksFourRowsAtMost() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportFromAddressBook.class);
		intent.putExtra("contact_uri", ann(null).toString());
		ImportFromAddressBook screen = open(intent);
		ListView list = list(screen);
		CheckedTextView selectAll = (CheckedTextView) screen.findViewById(R.id.check_all_checkbox_no_picture);
		assertEquals(ANN_ROWS, rows(list));
		assertTrue(selectAll.isChecked());

		// A fifth row is refused, by a tap on the row or on its check box, and the offer shows.
		tap(list, 7);
		list.getChildAt(7).findViewById(R.id.item_checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isItemChecked(7));
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("unpaid"));

		// Once one is unchecked, the fifth can take its place.
		tap(list, 2);
		assertFalse(selectAll.isChecked());
		tap(list, 7);
		assertTrue(list.isItemChecked(7));
		assertTrue(selectAll.isChecked());

		// Select all clears every row, then checks the first four fields again.
		selectAll.performClick();
		assertEquals(0, list.getCheckedItemIds().length);
		selectAll.performClick();
		// The second tap checks the same first four fields again.
		assertEquals(ANN_ROWS, rows(list));
	}

	@Test
	public void vcfMadeByTheAppReadsBackIntoTheSameRows() throws Exception {
		long raw = rawContact(false);
		// The accented name and the comma and semicolon in the company are characters a vCard must
		// carry safely. Matching rows after export and import show they survive the round trip.
		contactData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Zo\u00eb", StructuredName.FAMILY_NAME, "Lee");
		contactData(raw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Lee, Ltd; Co");
		contactData(raw, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "Town",
				StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		contactData(raw, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, jpeg());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportFromAddressBook.class);
		intent.putExtra("contact_uri", lookupUri(raw).toString());
		ImportFromAddressBook screen = open(intent);
		List<String> sent = rows(list(screen));
		// Four fields checked out of those listed: the same limit of four as for Ann.
		assertEquals(4, list(screen).getCheckedItemIds().length);

		// Picture off: select all goes off with it, and the card goes without the photo.
		screen.findViewById(R.id.profile_picture_checkbox).performClick();
		assertFalse(((CheckedTextView) screen.findViewById(R.id.check_all_checkbox)).isChecked());
		Intent send = share(screen);
		// No first name of the user's own is stored in this test, so the subject names "A friend".
		assertEquals("A friend shares the contact card of Zo\u00eb Lee", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// The exported file goes back in through the share path, as another app would send it.
		ImportFromAddressBook received = open(forward((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), false));
		assertEquals(sent, rows(list(received)));
		// The picture was unchecked before sharing, so the card carries no photo and no header
		// appears.
		assertEquals(0, list(received).getHeaderViewsCount());
	}

	/* ********************** The host's part ******************/

	/** An 8x8 JPEG photo. */
	private static byte[] jpeg() {
		// A solid red 8x8 bitmap compressed to JPEG at quality 90; the tests check only its width
		// of 8 after decoding.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Ann Lee in the address book, with the photo if given; her lookup URI as the picker returns it. */
	private Uri ann(byte[] photo) {
		// Ann has four fields, so all of them start checked; the email added next is her fifth.
		long raw = rawContact(false);
		contactData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee");
		contactData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 1", Phone.TYPE, Phone.TYPE_MOBILE);
		contactData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 2", Phone.TYPE, Phone.TYPE_WORK);
		contactData(raw, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.com", Email.TYPE, Email.TYPE_WORK);
		if (photo != null) {
			contactData(raw, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo);
		}
		return lookupUri(raw);
	}

	private Uri lookupUri(long rawContact) {
		// Two queries lead to the lookup URI: the raw contact gives its contact id, and the
		// contact gives its lookup key. `Contacts.getLookupUri` then joins the two. Both cursors
		// are closed after reading.
		Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + " = ?",
				new String[] { String.valueOf(rawContact) }, null);
		c.moveToFirst();
		long contact = c.getLong(0);
		c.close();
		c = mResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact), new String[] { Contacts.LOOKUP_KEY }, null, null, null);
		c.moveToFirst();
		Uri uri = Contacts.getLookupUri(contact, c.getString(0));
		c.close();
		return uri;
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Another app shares the stream with the app: what VCardImportActivity starts, or null. */
	private static Intent forward(Uri stream, boolean fromThisApp) {
		// The shared stream carries a vCard MIME type, the kind `VCardImportActivity` takes.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, stream);
		if (fromThisApp) {
			send.putExtra("shared_from_sbc", true);
		}
		VCardImportActivity importer = Robolectric.buildActivity(VCardImportActivity.class, send).setup().get();
		// The importer must always finish; it starts either the friend-card screen or nothing.
		assertTrue(importer.isFinishing());
		Intent next = shadowOf(importer).getNextStartedActivity();
		if (next != null) {
			assertEquals(ImportFromAddressBook.class.getName(), next.getComponent().getClassName());
		}
		return next;
	}

	/* ********************** The screen ******************/

	private static ImportFromAddressBook open(Intent intent) throws Exception {
		final ImportFromAddressBook screen = Robolectric.buildActivity(ImportFromAddressBook.class, intent).setup().get();
		// The rows may not be listed yet when setup returns; `open` waits until at least one is,
		// so a screen meant to stay empty cannot go through it.
		TestHost.waitFor(() -> !rows(list(screen)).isEmpty());
		return screen;
	}

	private static ListView list(ImportFromAddressBook screen) {
		return (ListView) screen.findViewById(R.id.tempContactList);
	}

	/** The listed rows as tag and value, "+" before the checked ones. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		int headers = list.getHeaderViewsCount();
		// Header rows are skipped, and null items are left out.
		for (int p = headers; p < list.getCount(); p++) {
			String item = (String) list.getItemAtPosition(p);
			if (item != null) {
				// Each item ends with its index among the data rows, and that many trailing
				// characters are cut off. Example: the row at data index 12 loses its last two
				// characters.
				String pair = item.substring(0, item.length() - String.valueOf(p - headers).length());
				rows.add((list.isItemChecked(p) ? "+" : "") + pair);
			}
		}
		return rows;
	}

	private static void tap(ListView list, int position) {
		// `getChildAt` counts only visible children, so the first visible position is subtracted.
		// The position includes any header rows.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Share and returns the send intent of the chooser that opens. */
	private static Intent share(ImportFromAddressBook screen) throws Exception {
		// `clickMenuItem` must report the Share item as handled.
		assertTrue(TestHost.clickMenuItem(screen, MENU_SHARE));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
