/*
 * A stand-in for the host's (Android's) contacts provider, which Robolectric lacks; registered by
 * runs and tests with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 *
 * It serves only what the app's callers use (PersonalDataActivity, ProfileData,
 * ImportFromAddressBook, MmsActivity and ContactsAutoCompleteCursorAdapter):
 * - query: contacts, contacts/#, contacts/lookup/KEY[/#], contacts/#/photo, raw_contacts,
 *   raw_contacts/#/entity, data, data/#, data/phones, data/emails, data/postals, profile/data,
 *   profile/raw_contacts, profile/raw_contacts/#/data;
 * - insert: raw_contacts and profile/raw_contacts (each raw contact gets its own contact), data
 *   (raw_contact_id and mimetype required);
 * - update and delete: rows of the data URIs above (data/#, profile/raw_contacts/#/data, ...);
 * - applyBatch: the operations above in one transaction;
 * - files: display_photo/# and contacts/#/display_photo to read, raw_contacts/#/display_photo to
 *   read or write (a write makes or reuses the raw contact's photo row).
 * The callers' own selection, selectionArgs and sortOrder are applied in SQL to views that expose
 * the columns they name. As on a phone, the owner's profile is apart: its ids start at
 * Profile.MIN_ID, plain contacts and data URIs leave it out and profile URIs show only it, while
 * by-id URIs reach either. As on the host, cursors follow ContactsContract.AUTHORITY_URI and each
 * change (a batch once) is announced there, a postal row given only its street gets it as its
 * formatted address (and the reverse), and a contact's display name comes from its name row.
 *
 * A run seeds contacts through insert: a raw contact (RawContacts.CONTENT_URI, or
 * Profile.CONTENT_RAW_CONTACTS_URI for the owner), then its Data.CONTENT_URI rows; a Photo row
 * given data15 bytes also serves them as its display photo.
 */

package contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactsProviderStandIn extends ContentProvider {

	private static final String AUTHORITY = ContactsContract.AUTHORITY;
	private static final String MIN_ID = String.valueOf(Profile.MIN_ID);
	private static final String MAX_ID = String.valueOf(Long.MAX_VALUE);

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_LOOKUP = 3;
	private static final int CONTACTS_LOOKUP_ID = 4;
	private static final int CONTACTS_ID_PHOTO = 5;
	private static final int CONTACTS_ID_DISPLAY_PHOTO = 6;
	private static final int RAW_CONTACTS = 7;
	private static final int RAW_CONTACTS_ID_ENTITY = 8;
	private static final int RAW_CONTACTS_ID_DISPLAY_PHOTO = 9;
	private static final int DATA = 10;
	private static final int DATA_ID = 11;
	private static final int PHONES = 12;
	private static final int EMAILS = 13;
	private static final int POSTALS = 14;
	private static final int DISPLAY_PHOTO_ID = 15;
	private static final int PROFILE_DATA = 16;
	private static final int PROFILE_RAW_CONTACTS = 17;
	private static final int PROFILE_RAW_CONTACTS_ID_DATA = 18;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
		MATCHER.addURI(AUTHORITY, "contacts/#/display_photo", CONTACTS_ID_DISPLAY_PHOTO);
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "raw_contacts/#/entity", RAW_CONTACTS_ID_ENTITY);
		MATCHER.addURI(AUTHORITY, "raw_contacts/#/display_photo", RAW_CONTACTS_ID_DISPLAY_PHOTO);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(AUTHORITY, "data/postals", POSTALS);
		MATCHER.addURI(AUTHORITY, "display_photo/#", DISPLAY_PHOTO_ID);
		MATCHER.addURI(AUTHORITY, "profile/data", PROFILE_DATA);
		MATCHER.addURI(AUTHORITY, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "profile/raw_contacts/#/data", PROFILE_RAW_CONTACTS_ID_DATA);
	}

	// The ten structured parts of a postal row (street to country), data4 to data10.
	private static final String[] POSTAL_PARTS = { StructuredPostal.STREET, StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD,
			StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY };

	private SQLiteDatabase mDb;
	private File mPhotoDir;

	@Override
	public boolean onCreate() {
		// In memory: the stored contacts live as long as this provider.
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createSchema(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();

		mPhotoDir = new File(getContext().getCacheDir(), "contacts_stand_in_photos");
		File[] old = mPhotoDir.listFiles();
		if (old != null) {
			for (File f : old) {
				f.delete();
			}
		}
		mPhotoDir.mkdirs();
		return true;
	}

	private static void createSchema(SQLiteDatabase db) {
		StringBuilder dataCols = new StringBuilder();
		StringBuilder dataSel = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			dataCols.append(", data").append(i).append(" TEXT");
			dataSel.append(", d.data").append(i).append(" AS data").append(i);
		}
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT NOT NULL)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER NOT NULL, account_type TEXT, account_name TEXT,"
				+ " sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0" + dataCols + ")");

		// Rows of one contact's live raw contacts of one kind.
		final String ofContact = " FROM data x JOIN raw_contacts xr ON x.raw_contact_id = xr._id WHERE xr.contact_id = c._id AND xr.deleted = 0 AND x.mimetype = ";
		final String photoRows = ofContact + "'" + Photo.CONTENT_ITEM_TYPE + "' AND (x.data14 IS NOT NULL OR x.data15 IS NOT NULL)"
				+ " ORDER BY x.is_super_primary DESC, x._id LIMIT 1)";
		// The display name: the name row's data1 when given, else given, middle and family name.
		db.execSQL("CREATE VIEW view_contacts AS SELECT _id, lookup, display_name, has_phone_number, photo_id, photo_file_id,"
				+ " CASE WHEN photo_file_id IS NULL THEN NULL ELSE '" + ContactsContract.DisplayPhoto.CONTENT_URI + "/' || photo_file_id END AS photo_uri"
				+ " FROM (SELECT c._id AS _id, c.lookup AS lookup,"
				+ " (SELECT COALESCE(NULLIF(x.data1, ''), NULLIF(TRIM(IFNULL(NULLIF(x.data2, '') || ' ', '') || IFNULL(NULLIF(x.data5, '') || ' ', '')"
				+ " || IFNULL(x.data3, '')), ''))" + ofContact + "'" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY x._id LIMIT 1) AS display_name,"
				+ " EXISTS (SELECT 1" + ofContact + "'" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " (SELECT x._id" + photoRows + " AS photo_id,"
				+ " (SELECT x.data14" + photoRows + " AS photo_file_id"
				+ " FROM contacts c)");
		db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
				+ " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary" + dataSel
				+ ", r.account_type AS account_type, r.account_name AS account_name, r.sourceid AS sourceid, c.lookup AS lookup,"
				+ " c.display_name AS display_name, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id,"
				+ " c.photo_file_id AS photo_file_id, c.photo_uri AS photo_uri"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON r.contact_id = c._id WHERE r.deleted = 0");
		db.execSQL("CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id AS contact_id, r.account_type AS account_type,"
				+ " r.account_name AS account_name, r.sourceid AS sourceid, r.deleted AS deleted, d._id AS data_id, d.mimetype AS mimetype,"
				+ " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary" + dataSel
				+ " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
	}

	/**
	 * Table or view, the URI's own condition and its arguments ('?' first in the SQL).
	 */
	private static final class Target {
		final String table;
		final String where;
		final String[] args;

		Target(String table, String where, String... args) {
			this.table = table;
			this.where = where;
			this.args = args;
		}
	}

	private static Target target(Uri uri) {
		final java.util.List<String> seg = uri.getPathSegments();
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				return new Target("view_contacts", "_id < CAST(? AS INTEGER)", MIN_ID);
			case CONTACTS_ID:
				return new Target("view_contacts", "_id = CAST(? AS INTEGER)", seg.get(1));
			case CONTACTS_LOOKUP:
			case CONTACTS_LOOKUP_ID:
				// Only an exact match of the stored key finds the contact here, and the id segment
				// of contacts/lookup/KEY/# is ignored; the host's provider decodes the key and
				// uses the id as a hint, so a contact can still be found after its key changes.
				return new Target("view_contacts", "lookup = ?", seg.get(2));
			case CONTACTS_ID_PHOTO:
				return new Target("view_data", "_id = (SELECT photo_id FROM view_contacts WHERE _id = CAST(? AS INTEGER))", seg.get(1));
			case RAW_CONTACTS:
				return new Target("raw_contacts", "_id < CAST(? AS INTEGER)", MIN_ID);
			case PROFILE_RAW_CONTACTS:
				return new Target("raw_contacts", "_id >= CAST(? AS INTEGER)", MIN_ID);
			case RAW_CONTACTS_ID_ENTITY:
				return new Target("view_entities", "_id = CAST(? AS INTEGER)", seg.get(1));
			case DATA:
				return new Target("view_data", "_id < CAST(? AS INTEGER)", MIN_ID);
			case DATA_ID:
				return new Target("view_data", "_id = CAST(? AS INTEGER)", seg.get(1));
			case PHONES:
				return new Target("view_data", "_id < CAST(? AS INTEGER) AND mimetype = ?", MIN_ID, Phone.CONTENT_ITEM_TYPE);
			case EMAILS:
				return new Target("view_data", "_id < CAST(? AS INTEGER) AND mimetype = ?", MIN_ID, Email.CONTENT_ITEM_TYPE);
			case POSTALS:
				return new Target("view_data", "_id < CAST(? AS INTEGER) AND mimetype = ?", MIN_ID, StructuredPostal.CONTENT_ITEM_TYPE);
			case PROFILE_DATA:
				return new Target("view_data", "_id >= CAST(? AS INTEGER)", MIN_ID);
			case PROFILE_RAW_CONTACTS_ID_DATA:
				return new Target("view_data", "raw_contact_id = CAST(? AS INTEGER)", seg.get(2));
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] concat(String[] a, String[] b) {
		if (b == null || b.length == 0) {
			return a;
		}
		final String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static String where(Target t, String selection) {
		return t.where + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final Target t = target(uri);
		// The views carry far fewer columns than the host's provider has, so a projection or
		// selection that names a column such as starred fails here.
		final String columns = projection == null ? "*" : android.text.TextUtils.join(", ", projection);
		final String sql = "SELECT " + columns + " FROM " + t.table + " WHERE " + where(t, selection)
				+ (sortOrder == null || sortOrder.isEmpty() ? "" : " ORDER BY " + sortOrder);
		final Cursor c = mDb.rawQuery(sql, concat(t.args, selectionArgs));
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Only contact URIs get a type here; raw contact, data, phone, email and postal URIs give
		// null, while the host's provider names a type for each of them.
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				return Contacts.CONTENT_TYPE;
			case CONTACTS_ID:
			case CONTACTS_LOOKUP:
			case CONTACTS_LOOKUP_ID:
				return Contacts.CONTENT_ITEM_TYPE;
			default:
				return null;
		}
	}

	/** Next free id of a table within the plain range, or the profile's range from MIN_ID. */
	private long nextId(String table, boolean profile) {
		return DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MAX(_id), CAST(? AS INTEGER)) + 1 FROM " + table
				+ " WHERE _id >= CAST(? AS INTEGER) AND _id < CAST(? AS INTEGER)",
				profile ? new String[] { String.valueOf(Profile.MIN_ID - 1), MIN_ID, MAX_ID } : new String[] { "0", "0", MIN_ID });
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int match = MATCHER.match(uri);
		final ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		final Uri result;
		mDb.beginTransaction();
		try {
			if (match == RAW_CONTACTS || match == PROFILE_RAW_CONTACTS) {
				final boolean profile = match == PROFILE_RAW_CONTACTS;
				final long contactId = nextId("contacts", profile);
				final long rawId = nextId("raw_contacts", profile);
				final ContentValues contact = new ContentValues();
				contact.put("_id", contactId);
				contact.put("lookup", "0r" + rawId);
				mDb.insertOrThrow("contacts", null, contact);
				v.put("_id", rawId);
				v.put("contact_id", contactId);
				mDb.insertOrThrow("raw_contacts", null, v);
				result = ContentUris.withAppendedId(profile ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI, rawId);
			} else if (match == DATA) {
				final Long rawId = v.getAsLong(Data.RAW_CONTACT_ID);
				if (rawId == null || v.getAsString(Data.MIMETYPE) == null
						|| DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM raw_contacts WHERE _id = CAST(? AS INTEGER)",
								new String[] { String.valueOf(rawId) }) == 0) {
					throw new IllegalArgumentException("A data row needs the id of an existing raw contact and a mimetype: " + values);
				}
				final long id = nextId("data", rawId >= Profile.MIN_ID);
				v.put("_id", id);
				fixPostal(v.getAsString(Data.MIMETYPE), v);
				// The bytes are kept as given, both in data15 and as the display photo file, while
				// the host's provider scales them down into a thumbnail for data15 and a display
				// photo of its own size.
				final byte[] photo = Photo.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE)) ? v.getAsByteArray(Photo.PHOTO) : null;
				if (photo != null) {
					v.put(Photo.PHOTO_FILE_ID, id);
				}
				mDb.insertOrThrow("data", null, v);
				if (photo != null) {
					writePhotoFile(id, photo);
				}
				result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
			} else {
				throw new IllegalArgumentException("Insert not supported for " + uri);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		notifyIfDone();
		return result;
	}

	/**
	 * Ids of the data rows the URI and the caller's selection name.
	 */
	private ArrayList<Long> dataIds(Uri uri, String selection, String[] selectionArgs) {
		final Target t = target(uri);
		// Update and delete reach only data rows here; on the host, contacts and raw contacts can
		// be deleted through their URIs too.
		if (!t.table.equals("view_data")) {
			throw new IllegalArgumentException("Only data rows can be changed here: " + uri);
		}
		final ArrayList<Long> ids = new ArrayList<Long>();
		final Cursor c = mDb.rawQuery("SELECT _id FROM view_data WHERE " + where(t, selection), concat(t.args, selectionArgs));
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		mDb.beginTransaction();
		try {
			for (Long id : dataIds(uri, selection, selectionArgs)) {
				final String[] idArg = new String[] { String.valueOf(id) };
				final String mimeType = DatabaseUtils.stringForQuery(mDb, "SELECT mimetype FROM data WHERE _id = CAST(? AS INTEGER)", idArg);
				final ContentValues v = new ContentValues(values);
				fixPostal(mimeType, v);
				final byte[] photo = Photo.CONTENT_ITEM_TYPE.equals(mimeType) ? v.getAsByteArray(Photo.PHOTO) : null;
				if (photo != null) {
					v.put(Photo.PHOTO_FILE_ID, id);
				}
				count += mDb.update("data", v, "_id = CAST(? AS INTEGER)", idArg);
				if (photo != null) {
					writePhotoFile(id, photo);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		notifyIfDone();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		mDb.beginTransaction();
		try {
			for (Long id : dataIds(uri, selection, selectionArgs)) {
				count += mDb.delete("data", "_id = CAST(? AS INTEGER)", new String[] { String.valueOf(id) });
				photoFile(id).delete();
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		notifyIfDone();
		return count;
	}

	/** The whole batch in one transaction, one change notice at its end. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final ContentProviderResult[] results;
		mDb.beginTransaction();
		try {
			results = super.applyBatch(operations);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		notifyIfDone();
		return results;
	}

	private void notifyIfDone() {
		if (!mDb.inTransaction()) {
			getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		}
	}

	/**
	 * As the host does: a postal row given street parts but no formatted address gets them joined
	 * as its formatted address; one given only a formatted address gets it as its street.
	 */
	private static void fixPostal(String mimeType, ContentValues v) {
		if (!StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return;
		}
		final StringBuilder formatted = new StringBuilder();
		boolean hasParts = false;
		for (String part : POSTAL_PARTS) {
			if (v.containsKey(part)) {
				hasParts = true;
				final String value = v.getAsString(part);
				if (value != null && !value.isEmpty()) {
					formatted.append(formatted.length() > 0 ? "\n" : "").append(value);
				}
			}
		}
		if (hasParts && !v.containsKey(StructuredPostal.FORMATTED_ADDRESS)) {
			v.put(StructuredPostal.FORMATTED_ADDRESS, formatted.toString());
		} else if (!hasParts && v.containsKey(StructuredPostal.FORMATTED_ADDRESS)) {
			v.put(StructuredPostal.STREET, v.getAsString(StructuredPostal.FORMATTED_ADDRESS));
		}
	}

	/* ********************** Photos: one file per photo data row, named by its id ******/

	private File photoFile(long photoFileId) {
		return new File(mPhotoDir, "photo_" + photoFileId);
	}

	private void writePhotoFile(long id, byte[] bytes) {
		try {
			final FileOutputStream out = new FileOutputStream(photoFile(id));
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not store the photo of data row " + id, e);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final java.util.List<String> seg = uri.getPathSegments();
		final boolean write = mode.contains("w");
		String fileId;
		switch (MATCHER.match(uri)) {
			case DISPLAY_PHOTO_ID:
				fileId = seg.get(1);
				break;
			case CONTACTS_ID_DISPLAY_PHOTO:
				fileId = DatabaseUtils.stringForQuery(mDb, "SELECT IFNULL((SELECT photo_file_id FROM view_contacts WHERE _id = CAST(? AS INTEGER)), '')",
						new String[] { seg.get(1) });
				break;
			case RAW_CONTACTS_ID_DISPLAY_PHOTO:
				return write ? writeRawContactPhoto(seg.get(1)) : openRawContactPhoto(seg.get(1));
			default:
				throw new FileNotFoundException("No file at " + uri);
		}
		if (write) {
			throw new FileNotFoundException("Read only: " + uri);
		}
		return openPhotoForRead(fileId, uri);
	}

	private ParcelFileDescriptor openPhotoForRead(String fileId, Uri uri) throws FileNotFoundException {
		final File file = fileId == null || fileId.isEmpty() ? null : photoFile(Long.parseLong(fileId));
		if (file == null || !file.exists()) {
			throw new FileNotFoundException("No photo at " + uri);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private ParcelFileDescriptor openRawContactPhoto(String rawId) throws FileNotFoundException {
		final String fileId = DatabaseUtils.stringForQuery(mDb, "SELECT IFNULL((SELECT data14 FROM data WHERE raw_contact_id = CAST(? AS INTEGER)"
				+ " AND mimetype = ? AND data14 IS NOT NULL ORDER BY _id LIMIT 1), '')",
				new String[] { rawId, Photo.CONTENT_ITEM_TYPE });
		return openPhotoForRead(fileId, Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(rawId)),
				RawContacts.DisplayPhoto.CONTENT_DIRECTORY));
	}

	/**
	 * Writing a raw contact's display photo replaces the photo of its first photo row, or adds a
	 * photo row; the bytes written go straight to that row's file.
	 */
	private ParcelFileDescriptor writeRawContactPhoto(String rawId) throws FileNotFoundException {
		final String[] args = new String[] { rawId, Photo.CONTENT_ITEM_TYPE };
		long id;
		if (DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM raw_contacts WHERE _id = CAST(? AS INTEGER)", new String[] { rawId }) == 0) {
			throw new FileNotFoundException("No raw contact " + rawId);
		}
		mDb.beginTransaction();
		try {
			id = DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MIN(_id), -1) FROM data WHERE raw_contact_id = CAST(? AS INTEGER) AND mimetype = ?", args);
			final ContentValues v = new ContentValues();
			// data15 is cleared and stays empty after the write, so the row has no thumbnail here;
			// the host's provider builds one from the written photo.
			v.putNull(Photo.PHOTO);
			if (id < 0) {
				id = nextId("data", Long.parseLong(rawId) >= Profile.MIN_ID);
				v.put("_id", id);
				v.put(Photo.PHOTO_FILE_ID, id);
				v.put(Data.RAW_CONTACT_ID, Long.parseLong(rawId));
				v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				mDb.insertOrThrow("data", null, v);
			} else {
				v.put(Photo.PHOTO_FILE_ID, id);
				mDb.update("data", v, "_id = CAST(? AS INTEGER)", new String[] { String.valueOf(id) });
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(photoFile(id),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
		notifyIfDone();
		return pfd;
	}
}
