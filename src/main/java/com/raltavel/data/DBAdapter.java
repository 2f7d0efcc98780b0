/*
 * Keeps My data rows and cards in three SQLite tables and answers the editor, card list, card
 * screen and share code with cursors. contact_data holds the data rows, profiles holds the cards,
 * and profile_properties links the two many to many. Deletes that touch both data and links run in
 * one transaction, so either both happen or neither does. Readers rebuild the section-grouped rows
 * from the stored data on every call, which is why the two generate* methods are empty. All access
 * goes through the single instance from getDbAdapter, which wraps one SQLiteOpenHelper for the
 * application context.
 */
package com.raltavel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltavel.util.VCardKeys;

/**
 * The app's data store on SQLite. It holds the user's own data ("My data") as rows of (_id, tag,
 * value), with tag one of VCardKeys' vc_NN_* keys, and the cards ("profiles"), each holding a
 * subset of those rows.
 * <p>
 * All ids are AUTOINCREMENT, so an id is never handed out again after a delete: preferences and
 * picture files are keyed by card id, and forms keep data row ids.
 * <p>
 * Rows are read in tag order. The tag numbers are zero-padded and each section's tags form one
 * run of numbers, so tag order is VCardKeys' section order and field order.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "cards.db";
	/**
	 * A change here makes the open helper call onUpgrade for existing databases.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_DATA = "contact_data";
	private static final String TABLE_PROFILES = "profiles";
	private static final String TABLE_PROFILE_PROPERTIES = "profile_properties";

	private static final String CREATE_TABLE_DATA = "CREATE TABLE " + TABLE_DATA + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "tag TEXT NOT NULL, "
			+ "value TEXT NOT NULL)";

	private static final String CREATE_TABLE_PROFILES = "CREATE TABLE " + TABLE_PROFILES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "profile_name TEXT NOT NULL, "
			+ "flag INTEGER NOT NULL DEFAULT 0)";

	// A card holds a data row at most once.
	private static final String CREATE_TABLE_PROFILE_PROPERTIES = "CREATE TABLE " + TABLE_PROFILE_PROPERTIES + " ("
			+ "profile_id INTEGER NOT NULL, "
			+ "property_value_id INTEGER NOT NULL, "
			+ "PRIMARY KEY (profile_id, property_value_id))";

	// A card's (tag, value) pairs, by section and field, then by row id.
	private static final String QUERY_PROFILE_DATA = "SELECT d._id AS _id, d.tag AS tag, d.value AS value"
			+ " FROM " + TABLE_PROFILE_PROPERTIES + " p JOIN " + TABLE_DATA + " d ON d._id = p.property_value_id"
			+ " WHERE p.profile_id = ? ORDER BY d.tag, d._id";

	/**
	 * Replaced only when a different application context asks for it; getDbAdapter compares
	 * contexts by identity.
	 */
	private static DBAdapter sInstance;

	private final Context mContext;
	/**
	 * The helper opens the database lazily on the first getReadableDatabase or getWritableDatabase
	 * call. It runs onCreate only when the file has no schema yet.
	 */
	private final SQLiteOpenHelper mHelper;

	private DBAdapter(Context context) {
		mContext = context;
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(CREATE_TABLE_DATA);
				db.execSQL(CREATE_TABLE_PROFILES);
				db.execSQL(CREATE_TABLE_PROFILE_PROPERTIES);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Version 1 is the only schema so far.
			}
		};
	}

	/**
	 * One shared instance for the application; activities, the application context and a widget
	 * provider's context all lead to it.
	 */
	public static synchronized DBAdapter getDbAdapter(Context context) {
		// The instance is keyed on the application context, so the static field never holds an
		// activity. An activity and a widget provider in the same process resolve to the same
		// application context and so share sInstance.
		final Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new DBAdapter(appContext);
		}
		return sInstance;
	}

	/* ********************** MY DATA ****************/

	/**
	 * Stores one field of the editor. id null or below 1 means a row not stored yet, an id above 0
	 * means that row. The editor clears removed rows and passes them with their old id, so an
	 * empty value deletes the row (and takes it out of every card); an empty new value stores
	 * nothing. A non-empty value updates the row's tag and value, or is inserted as a new row when
	 * there is no id or the row no longer exists.
	 */
	public void insertVCardProperty(String tag, String value, Long id) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		// For example, id null, -1 or 0 all mean an unstored row, while id 7 means row 7.
		final boolean storedRow = id != null && id.longValue() > 0;

		if (value == null || value.length() == 0) {
			if (storedRow) {
				final String[] args = new String[] { String.valueOf(id) };
				db.beginTransaction();
				try {
					// The card links go first, and both deletes share one transaction. If either
					// throws, endTransaction runs without success and both are rolled back.
					db.delete(TABLE_PROFILE_PROPERTIES, "property_value_id = ?", args);
					db.delete(TABLE_DATA, "_id = ?", args);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			return;
		}

		final ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("value", value);
		// update returns the number of rows changed. A result of 0 means row id is gone, so the
		// code falls through to insert. With AUTOINCREMENT, that insert gets a fresh id, never the
		// old one.
		if (storedRow && db.update(TABLE_DATA, values, "_id = ?", new String[] { String.valueOf(id) }) > 0) {
			return;
		}
		db.insert(TABLE_DATA, null, values);
	}

	/**
	 * Wipes My data before an imported set is written. Cards stay, emptied of the rows that went.
	 */
	public void deleteAllData() {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Links are cleared in the same transaction as the data, so a failure leaves both
			// tables as they were.
			db.delete(TABLE_PROFILE_PROPERTIES, null, null);
			db.delete(TABLE_DATA, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Called after a save. fetchAllContactData builds its rows from the stored data on every call,
	 * so there is no copy to rebuild.
	 */
	public void generateFormattedDataTable() {
	}

	/**
	 * All data rows (_id, tag, value) in section and field order, each section that has rows led
	 * by a header row: _id the VCardKeys section id (-16 to -8), tag the vc_section_* key, value
	 * empty. The cursor stands before the first row; with no data it has no rows at all.
	 */
	public Cursor fetchAllContactData() {
		final MatrixCursor result = new MatrixCursor(new String[] { "_id", "tag", "value" });
		// The sort is on tag text. Zero-padding keeps it numeric: padded "05" sorts before "12",
		// whereas unpadded "12" would sort before "5".
		final Cursor rows = mHelper.getReadableDatabase().query(TABLE_DATA, new String[] { "_id", "tag", "value" },
				null, null, null, null, "tag, _id");
		try {
			// 0 is never a section id (those run from -16 to -8), so the first row always counts
			// as a section change.
			int currentSection = 0;
			while (rows.moveToNext()) {
				final String tag = rows.getString(1);
				final int section = VCardKeys.getSection(tag);
				// A header is added only when the section changes and is a known section id. Rows
				// of an unknown section are still listed, under the header before them. For
				// example, sections -16, -16, -15 give header -16, two rows, header -15, one row.
				if (section != currentSection && VCardKeys.sSectionIdToTag.containsKey(section)) {
					result.addRow(new Object[] { Long.valueOf(section), VCardKeys.sSectionIdToTag.get(section), "" });
				}
				currentSection = section;
				// AUTOINCREMENT ids are positive, so data rows never share an _id with the
				// negative header rows.
				result.addRow(new Object[] { Long.valueOf(rows.getLong(0)), tag, rows.getString(2) });
			}
		} finally {
			// The MatrixCursor holds its own rows, so it stays valid after the table cursor is
			// closed here.
			rows.close();
		}
		return result;
	}

	/**
	 * The tag of one data row, in column "tag"; no row for a section id or an unknown id.
	 */
	public Cursor fetchTypeForPropertyValueId(long valueId) {
		// The caller owns the returned cursor and must close it.
		return mHelper.getReadableDatabase().query(TABLE_DATA, new String[] { "_id", "tag" }, "_id = ?",
				new String[] { String.valueOf(valueId) }, null, null, null);
	}

	/**
	 * The owner's name as the vCard's FN writes it: first, middle and last name, the empty ones
	 * left out, joined by single spaces. "" when no name is stored, never null.
	 */
	public String fetchName() {
		final StringBuilder name = new StringBuilder();
		// The order of sNameTagsList decides the join order. For example, first "Ann", middle
		// empty and last "Lee" give "Ann Lee", with no double space.
		for (String tag : VCardKeys.sNameTagsList) {
			final String part = fetchValue(tag);
			if (part.length() > 0) {
				if (name.length() > 0) {
					name.append(' ');
				}
				name.append(part);
			}
		}
		return name.toString();
	}

	/**
	 * The owner's first name, "" when none is stored, never null.
	 */
	public String fetchFirstName() {
		return fetchValue(VCardKeys.VC_FIRST_NAME_KEY);
	}

	/**
	 * The value of the first-stored row with this tag, or "".
	 */
	private String fetchValue(String tag) {
		final Cursor cursor = mHelper.getReadableDatabase().query(TABLE_DATA, new String[] { "value" }, "tag = ?",
				new String[] { tag }, null, null, "_id", "1");
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	/* ********************** CARDS ******************/

	/**
	 * Creates a card and returns its id. flag is true only for the generated "Full" card.
	 */
	public long insertProfile(String name, boolean flag) {
		final ContentValues values = new ContentValues();
		values.put("profile_name", name);
		values.put("flag", flag ? 1 : 0);
		// SQLiteDatabase.insert returns -1 when the insert fails, and that value is returned to
		// the caller as the id.
		return mHelper.getWritableDatabase().insert(TABLE_PROFILES, null, values);
	}

	public void updateProfile(long id, String name, boolean flag) {
		final ContentValues values = new ContentValues();
		values.put("profile_name", name);
		values.put("flag", flag ? 1 : 0);
		// An id with no row changes nothing, and the result is not checked.
		mHelper.getWritableDatabase().update(TABLE_PROFILES, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Deletes the card's own row; its fields go through deletePropertiesByProfileId, which the
	 * callers call first.
	 */
	public void deleteProfile(long id) {
		// profile_properties is not touched here, so the card's links must already be gone.
		mHelper.getWritableDatabase().delete(TABLE_PROFILES, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Every card (_id, profile_name, flag), by _id ascending.
	 */
	public Cursor fetchAllProfiles() {
		return mHelper.getReadableDatabase().query(TABLE_PROFILES, new String[] { "_id", "profile_name", "flag" },
				null, null, null, null, "_id");
	}

	public Cursor fetchProfileById(long id) {
		return mHelper.getReadableDatabase().query(TABLE_PROFILES, new String[] { "_id", "profile_name", "flag" },
				"_id = ?", new String[] { String.valueOf(id) }, null, null, null);
	}

	/**
	 * The cards with exactly this name (case-sensitive); no row when the name is free.
	 */
	public Cursor fetchProfileByName(String name) {
		return mHelper.getReadableDatabase().query(TABLE_PROFILES, new String[] { "_id", "profile_name", "flag" },
				"profile_name = ?", new String[] { name }, null, null, "_id");
	}

	/**
	 * Puts a data row into a card; a row already in the card is not added twice.
	 */
	public void insertPropertyIntoProfile(long profileId, long propertyValueId) {
		final ContentValues values = new ContentValues();
		values.put("profile_id", profileId);
		values.put("property_value_id", propertyValueId);
		// The (profile_id, property_value_id) primary key rejects a second identical pair.
		// CONFLICT_IGNORE makes that insert a no-op instead of an exception.
		mHelper.getWritableDatabase().insertWithOnConflict(TABLE_PROFILE_PROPERTIES, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Takes every data row out of the card; the data rows themselves stay.
	 */
	public void deletePropertiesByProfileId(long profileId) {
		mHelper.getWritableDatabase().delete(TABLE_PROFILE_PROPERTIES, "profile_id = ?",
				new String[] { String.valueOf(profileId) });
	}

	/**
	 * The ids of the card's data rows, column property_value_id, ascending (the order
	 * ListView.getCheckedItemIds gives, which CreateProfileActivity compares them with).
	 */
	public Cursor fetchPropertiesByProfileId(long profileId) {
		return mHelper.getReadableDatabase().query(TABLE_PROFILE_PROPERTIES, new String[] { "property_value_id" },
				"profile_id = ?", new String[] { String.valueOf(profileId) }, null, null, "property_value_id");
	}

	/**
	 * Called after a card's fields change. Both card readers join the card's rows with the stored
	 * data on every call, so there is no copy to rebuild.
	 */
	public void generateFormattedProfileTable(long profileId) {
	}

	/**
	 * The card's (_id, tag, value) rows for ProfileFragment, by section in VCardKeys' order, then
	 * by field, then by row id; no section rows (ProfileFragment adds its own headers).
	 */
	public Cursor fetchPropertiesByProfileIdForProfileFragment(long profileId) {
		return fetchProfileData(profileId);
	}

	/**
	 * The same rows as fetchPropertiesByProfileIdForProfileFragment, for VCard to build the card's
	 * vCard from.
	 */
	public Cursor fetchPropertiesByProfileIdForShare(long profileId) {
		return fetchProfileData(profileId);
	}

	private Cursor fetchProfileData(long profileId) {
		// The profile id is bound to the query's one parameter. The inner join drops any link
		// whose data row no longer exists.
		return mHelper.getReadableDatabase().rawQuery(QUERY_PROFILE_DATA, new String[] { String.valueOf(profileId) });
	}
}
