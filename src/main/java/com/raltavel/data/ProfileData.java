/*
 * Builds an in-memory copy of one contact, or of the device owner's profile when isMeProfile is
 * set, by running one ContactsContract query per data kind. The constructor reads the name rows
 * itself. It then calls each private extract method with a data URI and the contact id, and stores
 * each result through a setter. Last, it loads the photo into a Bitmap and writes it as a PNG
 * file, keeping that file's URI. For the profile the contact id stays null, so every extract
 * method drops its contact filter and queries the profile's own data table. getProfilePicturePath
 * is a separate static lookup in the default shared preferences.
 */
package com.raltavel.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Pair;

import com.raltavel.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressLint({ "InlinedApi", "NewApi" })
public class ProfileData {

	private String FirstName;
	private String MiddleName;
	private String lastName;
	// Each pair holds a Phone.TYPE_* constant and the number. Only the seven types handled in
	// extractPhones appear, and exact type-and-number repeats are dropped.
	private ArrayList<Pair<Integer, String>> Phones;
	// The first element is the Im.PROTOCOL_* value, not the IM type column, and custom-protocol
	// entries all carry PROTOCOL_CUSTOM.
	private ArrayList<Pair<Integer, String>> IMs;
	private ArrayList<Pair<Integer, String>> EMails;
	private ArrayList<Pair<Integer, String>> Events;
	private ArrayList<Pair<Integer, String>> Address;
	// Holds two pairs per organization row: Organization.TYPE_WORK with the company name, then
	// Organization.TYPE_OTHER with the title.
	private ArrayList<Pair<Integer, String>> Company;
	// Set to an empty string rather than null when the contact has no note row.
	private String Note;
	private ArrayList<String> WebSites;
	// Null when no photo row exists or no photo stream could be opened.
	private Bitmap Picture;
	// File URI of the PNG copy written under the app's external pictures directory. It stays null
	// if that write does not finish.
	private Uri PhotoUri;

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		this.FirstName = firstName;
	}

	public String getMiddleName() {
		return MiddleName;
	}

	public void setMiddleName(String middleName) {
		this.MiddleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	// Returns the held list itself, not a copy, so edits made by the caller change this object.
	public ArrayList<Pair<Integer, String>> getPhones() {
		return Phones;
	}

	public void setPhones(ArrayList<Pair<Integer, String>> numbers) {
		this.Phones = numbers;
	}

	public ArrayList<Pair<Integer, String>> getIMs() {
		return IMs;
	}

	public void setIMs(ArrayList<Pair<Integer, String>> ims) {
		IMs = ims;
	}

	public ArrayList<Pair<Integer, String>> getEMail() {
		return EMails;
	}

	public void setEMails(ArrayList<Pair<Integer, String>> eMails) {
		this.EMails = eMails;
	}

	public ArrayList<Pair<Integer, String>> getEvent() {
		return Events;
	}

	public void setEvent(ArrayList<Pair<Integer, String>> events) {
		this.Events = events;
	}

	public ArrayList<Pair<Integer, String>> getAddress() {
		return Address;
	}

	public void setAddress(ArrayList<Pair<Integer, String>> address) {
		this.Address = address;
	}

	public ArrayList<Pair<Integer, String>> getCompany() {
		return Company;
	}

	public void setCompany(ArrayList<Pair<Integer, String>> company) {
		this.Company = company;
	}

	public String getNote() {
		return Note;
	}

	public void setNote(String note) {
		Note = note;
	}

	public ArrayList<String> getWebSites() {
		return WebSites;
	}

	public void setWebSites(ArrayList<String> webSites) {
		this.WebSites = webSites;
	}

	public Bitmap getPicture() {
		return Picture;
	}

	public void setPicture(Bitmap picture) {
		this.Picture = picture;
	}

	public Uri getPhotoUri() {
		return PhotoUri;
	}

	public void setPhotoUri(Uri photoUri) {
		this.PhotoUri = photoUri;
	}

	// The cursor must sit on a contact row that has HAS_PHONE_NUMBER. A regular contact also needs
	// _ID, and the profile needs a photo_uri column, which is read only when a photo row exists.
	// Every query runs on the calling thread through the ContentResolver of ctx.
	public ProfileData(Cursor cursor, Context ctx, boolean isMeProfile) {

		String contactId = null;
		Cursor nameCur;
		String where;
		// Bound to the single ? in where, so only structured-name rows come back.
		String whereNameParams[] = new String[] { StructuredName.CONTENT_ITEM_TYPE };

		if (isMeProfile) {
			where = Data.MIMETYPE + " = ?";
			// The profile's data table is reached by appending data to Profile.CONTENT_URI.
			// contactId stays null for the rest of the constructor.
			nameCur = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null, where, whereNameParams, Data.DATA2);
		} else {
			// For contact id 42 the filter reads mimetype = ? AND contact_id = 42.
			contactId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
			where = Data.MIMETYPE + " = ?" + " AND " + Data.CONTACT_ID + " = " + contactId;
			nameCur = ctx.getContentResolver().query(Data.CONTENT_URI, null, where, whereNameParams, Data.DATA2);
		}

		// Each row overwrites all three name fields, so with several name rows the last one in
		// DATA2 order wins. With no rows the fields stay null.
		while (nameCur.moveToNext()) {
			this.setFirstName(nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME)));
			this.setLastName(nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME)));
			this.setMiddleName(nameCur.getString(nameCur.getColumnIndex(StructuredName.MIDDLE_NAME)));
		}
		nameCur.close();

		// get phones numbers and types
		String hasPhoneValue = cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
		// Any value other than 1, such as 0, gives an empty list without running a phone query.
		if (hasPhoneValue.equalsIgnoreCase("1")) {
			if (isMeProfile) {
				// Profile phones come from the profile data table with no contact filter.
				this.setPhones(extractPhones(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), contactId, ctx));
			} else {
				this.setPhones(extractPhones(Phone.CONTENT_URI, contactId, ctx));
			}
		} else {
			this.setPhones(new ArrayList<Pair<Integer, String>>());
		}

		// get Instance Messaging (IM)
		Uri tmpUri;
		if (isMeProfile) {
			tmpUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
		} else {
			tmpUri = Data.CONTENT_URI;
		}
		// IMs use the generic data table, and the Im mime type inside extractIms picks out the IM
		// rows.
		this.setIMs(extractIms(tmpUri, contactId, ctx));

		// get Emails and types; the profile keeps its data URI for the remaining lookups
		if (!isMeProfile) {
			// For a contact the URI changes per kind. Wherever it is Data.CONTENT_URI, the mime
			// type in each extract method's filter is what separates the kinds.
			tmpUri = Email.CONTENT_URI;
		}
		this.setEMails(extractEmails(tmpUri, contactId, ctx));

		// get Events and type (Anni, Bday, Other)
		if (!isMeProfile) {
			tmpUri = Data.CONTENT_URI;
		}
		this.setEvent(extractEvents(tmpUri, contactId, ctx));

		// get Addresses and type (Home, Work, Other)
		if (!isMeProfile) {
			tmpUri = StructuredPostal.CONTENT_URI;
		}
		this.setAddress(extractAddresses(tmpUri, contactId, ctx));

		// get Company array (name and position)
		if (!isMeProfile) {
			tmpUri = Data.CONTENT_URI;
		}
		// tmpUri is not changed after this point. The note and website lookups that follow
		// therefore run against the same URI as the company lookup.
		this.setCompany(extractCompany(tmpUri, contactId, ctx));

		// get Note
		this.setNote(extractNote(tmpUri, contactId, ctx));

		// get website array
		this.setWebSites(extractWebSite(tmpUri, contactId, ctx));

		String whereContactId;
		// Same filter shape as the extract methods, built inline because the picture lookup uses
		// its own cursor.
		whereContactId = Data.MIMETYPE + " = ?";
		if (!isMeProfile) {
			whereContactId += " AND " + Data.CONTACT_ID + " = " + contactId;
		}

		String[] whereContactIdParams = new String[] { Photo.CONTENT_ITEM_TYPE };
		Cursor picCur = ctx.getContentResolver().query(isMeProfile ? Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data") : Data.CONTENT_URI, null, whereContactId, whereContactIdParams, null);
		Bitmap bmp = null;

		// Only the existence of a photo row matters: moveToFirst gates the load, and no column of
		// picCur is ever read.
		if (picCur.moveToFirst()) {
			if (isMeProfile) {
				// The profile photo location comes from the caller's cursor, not from picCur. When
				// that value is null, no picture is loaded.
				String photoUriString = cursor.getString(cursor.getColumnIndex("photo_uri"));

				if (photoUriString != null) {
					// If any step inside throws, PhotoUri keeps its earlier value. bmp still holds
					// the decoded image if decoding had already finished.
					try {
						InputStream input = ctx.getContentResolver().openInputStream(Uri.parse(photoUriString));
						bmp = BitmapFactory.decodeStream(input);
						input.close();

						// Because the file name is fixed, each load of the profile replaces the
						// same me_picture.PNG under the app-specific pictures directory.
						String extStorageDirectory = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()).toString();

						File file = new File(extStorageDirectory, "me_picture.PNG");

						OutputStream outStream = new FileOutputStream(file);
						try {
							// PNG is lossless, so the quality argument of 100 has no effect on the
							// output.
							bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

							Uri resUri = Uri.fromFile(file);
							// The URI is stored once compress has returned, before the stream is
							// flushed and closed.
							this.setPhotoUri(resUri);

							outStream.flush();
						} finally {
							outStream.close();
						}
					} catch (Exception e) {
					}
				}
			} else {
				// contactId is parsed as a long here. The photo is opened through the contact's
				// own URI, not through picCur.
				Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.valueOf(contactId));

				InputStream input;
				// The three-argument overload with true asks for the high-resolution photo. It
				// exists only from API 14, hence the version check.
				if (Build.VERSION.SDK_INT < 14) {
					input = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactUri);
				} else {
					input = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactUri, true);
				}

				// A null stream means there is no photo to open for this contact, and bmp then
				// stays null.
				if (input != null) {
					bmp = BitmapFactory.decodeStream(input);

					String extStorageDirectory = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()).toString();

					// With this fixed name, each contact load overwrites the file written by the
					// previous one.
					File file = new File(extStorageDirectory, "contact_picture.PNG");

					try {
						// The photo stream is read; it is closed before the copy is written.
						input.close();
						OutputStream outStream = new FileOutputStream(file);
						bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

						outStream.flush();
						outStream.close();

						Uri resUri = Uri.fromFile(file);
						this.setPhotoUri(resUri);
					} catch (Exception e) {
					}

				}
			}
		}

		picCur.close();
		// Set after the cursor closes. It is null when no photo row existed or no stream was
		// opened.
		this.setPicture(bmp);
	}

	// Reads every phone row for the contact, or for the profile when contactId is null. Only rows
	// whose TYPE matches one of the seven cases below are kept; custom and other types fall
	// through the switch. A row is skipped when an equal Pair is already present.
	// android.util.Pair compares both elements, so the same number under two types is kept twice.
	private ArrayList<Pair<Integer, String>> extractPhones(Uri uri, String contactId, Context ctx) {
		ArrayList<Pair<Integer, String>> phoneArray = new ArrayList<>();

		// With contactId null the filter is just mimetype = ?, which on the profile data URI
		// selects the owner's own rows.
		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");
		String[] params = new String[] { Phone.CONTENT_ITEM_TYPE };

		Cursor phones = ctx.getContentResolver().query(uri, null, where, params, null);

		int type;
		String phoneNumber;

		// For example, rows (MOBILE, 555), (MOBILE, 555) and (HOME, 555) yield two pairs: one
		// MOBILE and one HOME.
		while (phones.moveToNext()) {
			phoneNumber = phones.getString(phones.getColumnIndex(Phone.DATA));
			type = phones.getInt(phones.getColumnIndex(Phone.TYPE));

			switch (type) {
			case Phone.TYPE_MOBILE:
				Pair<Integer, String> mobilePair = new Pair<>(type, phoneNumber);
				if (!phoneArray.contains(mobilePair)) {
					phoneArray.add(new Pair<>(type, phoneNumber));
				}
				break;
			case Phone.TYPE_WORK:
				Pair<Integer, String> workPair = new Pair<>(type, phoneNumber);
				if (!phoneArray.contains(workPair)) {
					phoneArray.add(new Pair<>(type, phoneNumber));
				}
				break;
			case Phone.TYPE_FAX_WORK:
				Pair<Integer, String> faxWorkPair = new Pair<>(type, phoneNumber);
				if (!phoneArray.contains(faxWorkPair)) {
					phoneArray.add(new Pair<>(type, phoneNumber));
				}
				break;
			case Phone.TYPE_HOME:
				Pair<Integer, String> homePair = new Pair<>(type, phoneNumber);
				if (!phoneArray.contains(homePair)) {
					phoneArray.add(new Pair<>(type, phoneNumber));
				}
				break;
			case Phone.TYPE_FAX_HOME:
				Pair<Integer, String> faxHomePair = new Pair<>(type, phoneNumber);
				if (!phoneArray.contains(faxHomePair)) {
					phoneArray.add(new Pair<>(type, phoneNumber));
				}
				break;
			case Phone.TYPE_PAGER:
				Pair<Integer, String> pagerPair = new Pair<>(type, phoneNumber);
				if (!phoneArray.contains(pagerPair)) {
					phoneArray.add(new Pair<>(type, phoneNumber));
				}
				break;
			case Phone.TYPE_OTHER:
				Pair<Integer, String> otherPair = new Pair<>(type, phoneNumber);
				if (!phoneArray.contains(otherPair)) {
					phoneArray.add(new Pair<>(type, phoneNumber));
				}
				break;
			}
		}
		phones.close();
		return phoneArray;
	}

	// Listed protocols are kept, with the same duplicate check as phones. A custom protocol is
	// kept only when its CUSTOM_PROTOCOL text matches the field_twitter string resource, ignoring
	// case, and it is then stored under PROTOCOL_CUSTOM. Any other custom name, or any unlisted
	// protocol, is dropped.
	private ArrayList<Pair<Integer, String>> extractIms(Uri uri, String contactId, Context ctx) {
		ArrayList<Pair<Integer, String>> imArray = new ArrayList<>();

		int type;
		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");
		String[] params = new String[] { Im.CONTENT_ITEM_TYPE };

		Cursor imCur = ctx.getContentResolver().query(uri, null, where, params, null);
		String imName;

		while (imCur.moveToNext()) {
			type = imCur.getInt(imCur.getColumnIndex(Im.PROTOCOL));
			imName = imCur.getString(imCur.getColumnIndex(Im.DATA));
			switch (type) {
			case Im.PROTOCOL_AIM:
				Pair<Integer, String> aimPair = new Pair<>(type, imName);
				if (!imArray.contains(aimPair)) {
					imArray.add(new Pair<>(type, imName));
				}
				break;
			case Im.PROTOCOL_MSN:
				Pair<Integer, String> msnPair = new Pair<>(type, imName);
				if (!imArray.contains(msnPair)) {
					imArray.add(new Pair<>(type, imName));
				}
				break;
			case Im.PROTOCOL_YAHOO:
				Pair<Integer, String> yahooPair = new Pair<>(type, imName);
				if (!imArray.contains(yahooPair)) {
					imArray.add(new Pair<>(type, imName));
				}
				break;
			case Im.PROTOCOL_SKYPE:
				Pair<Integer, String> skypePair = new Pair<>(type, imName);
				if (!imArray.contains(skypePair)) {
					imArray.add(new Pair<>(type, imName));
				}
				break;
			case Im.PROTOCOL_GOOGLE_TALK:
				Pair<Integer, String> gtalkPair = new Pair<>(type, imName);
				if (!imArray.contains(gtalkPair)) {
					imArray.add(new Pair<>(type, imName));
				}
				break;
			case Im.PROTOCOL_ICQ:
				Pair<Integer, String> icqPair = new Pair<>(type, imName);
				if (!imArray.contains(icqPair)) {
					imArray.add(new Pair<>(type, imName));
				}
				break;
			case Im.PROTOCOL_JABBER:
				Pair<Integer, String> jabberPair = new Pair<>(type, imName);
				if (!imArray.contains(jabberPair)) {
					imArray.add(new Pair<>(type, imName));
				}
				break;
			case Im.PROTOCOL_CUSTOM:
				String customName = imCur.getString(imCur.getColumnIndex(Im.CUSTOM_PROTOCOL));
				if (customName.equalsIgnoreCase(ctx.getString(R.string.field_twitter))) {
					Pair<Integer, String> customPair = new Pair<>(type, imName);
					if (!imArray.contains(customPair)) {
						imArray.add(new Pair<>(type, imName));
					}
				}
				break;
			}
		}
		imCur.close();
		return imArray;
	}

	// Keeps home, work and other addresses as type-and-address pairs without repeats. Mobile,
	// custom and any other type fall to the default case and are dropped.
	private ArrayList<Pair<Integer, String>> extractEmails(Uri uri, String contactId, Context ctx) {
		ArrayList<Pair<Integer, String>> emailArray = new ArrayList<>();

		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");
		String[] params = new String[] { Email.CONTENT_ITEM_TYPE };
		Cursor emails = ctx.getContentResolver().query(uri, null, where, params, null);
		int type;
		String emailAddress;

		while (emails.moveToNext()) {
			type = emails.getInt(emails.getColumnIndex(Email.TYPE));
			emailAddress = emails.getString(emails.getColumnIndex(Email.ADDRESS));

			switch (type) {
			case Email.TYPE_HOME:
				Pair<Integer, String> homePair = new Pair<>(type, emailAddress);
				if (!emailArray.contains(homePair)) {
					emailArray.add(new Pair<>(type, emailAddress));
				}
				break;
			case Email.TYPE_WORK:
				Pair<Integer, String> workPair = new Pair<>(type, emailAddress);
				if (!emailArray.contains(workPair)) {
					emailArray.add(new Pair<>(type, emailAddress));
				}
				break;
			case Email.TYPE_OTHER:
				Pair<Integer, String> otherPair = new Pair<>(type, emailAddress);
				if (!emailArray.contains(otherPair)) {
					emailArray.add(new Pair<>(type, emailAddress));
				}
				break;
			default:
				break;
			}
		}
		emails.close();
		return emailArray;
	}

	// Only birthday, anniversary and other events are kept. The DATA column text is stored as it
	// is, without parsing a date.
	private ArrayList<Pair<Integer, String>> extractEvents(Uri uri, String contactId, Context ctx) {
		ArrayList<Pair<Integer, String>> eventsArray = new ArrayList<>();

		int type;
		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");

		String[] params = new String[] { Event.CONTENT_ITEM_TYPE };
		Cursor eventCur = ctx.getContentResolver().query(uri, null, where, params, null);
		String event;

		while (eventCur.moveToNext()) {
			type = eventCur.getInt(eventCur.getColumnIndex(Event.TYPE));
			event = eventCur.getString(eventCur.getColumnIndex(Event.DATA));
			switch (type) {
			case Event.TYPE_BIRTHDAY:
				Pair<Integer, String> birthdayPair = new Pair<>(type, event);
				if (!eventsArray.contains(birthdayPair)) {
					eventsArray.add(new Pair<>(type, event));
				}
				break;
			case Event.TYPE_ANNIVERSARY:
				Pair<Integer, String> anniversaryPair = new Pair<>(type, event);
				if (!eventsArray.contains(anniversaryPair)) {
					eventsArray.add(new Pair<>(type, event));
				}
				break;
			case Event.TYPE_OTHER:
				Pair<Integer, String> otherEventPair = new Pair<>(type, event);
				if (!eventsArray.contains(otherEventPair)) {
					eventsArray.add(new Pair<>(type, event));
				}
				break;
			}
		}
		eventCur.close();
		return eventsArray;
	}

	// Keeps the single-string FORMATTED_ADDRESS, not the separate street or city columns. Only
	// home, work and other types are kept, each pair at most once.
	private ArrayList<Pair<Integer, String>> extractAddresses(Uri uri, String contactId, Context ctx) {
		ArrayList<Pair<Integer, String>> addressArray = new ArrayList<>();

		int type;
		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");
		String[] params = new String[] { StructuredPostal.CONTENT_ITEM_TYPE };
		Cursor addressCur = ctx.getContentResolver().query(uri, null, where, params, null);
		String address;

		while (addressCur.moveToNext()) {
			type = addressCur.getInt(addressCur.getColumnIndex(StructuredPostal.TYPE));
			address = addressCur.getString(addressCur.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
			switch (type) {
			case StructuredPostal.TYPE_HOME:
				Pair<Integer, String> homeAddressPair = new Pair<>(type, address);
				if (!addressArray.contains(homeAddressPair)) {
					addressArray.add(new Pair<>(type, address));
				}
				break;
			case StructuredPostal.TYPE_WORK:
				Pair<Integer, String> workAddressPair = new Pair<>(type, address);
				if (!addressArray.contains(workAddressPair)) {
					addressArray.add(new Pair<>(type, address));
				}
				break;
			case StructuredPostal.TYPE_OTHER:
				Pair<Integer, String> otherAddressPair = new Pair<>(type, address);
				if (!addressArray.contains(otherAddressPair)) {
					addressArray.add(new Pair<>(type, address));
				}
				break;
			default:
				break;
			}
		}

		addressCur.close();
		return addressArray;
	}

	// Adds two entries per organization row, with no duplicate check. Entries therefore alternate,
	// with the company at even indexes and the title at odd ones. The two types are labels chosen
	// here, not values read from the row.
	private ArrayList<Pair<Integer, String>> extractCompany(Uri uri, String contactId, Context ctx) {
		ArrayList<Pair<Integer, String>> arrCompany = new ArrayList<>();

		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");
		String[] params = new String[] { Organization.CONTENT_ITEM_TYPE };

		Cursor orgCur = ctx.getContentResolver().query(uri, null, where, params, null);
		while (orgCur.moveToNext()) {
			arrCompany.add(new Pair<>(Organization.TYPE_WORK, orgCur.getString(orgCur.getColumnIndex(Organization.COMPANY))));
			arrCompany.add(new Pair<>(Organization.TYPE_OTHER, orgCur.getString(orgCur.getColumnIndex(Organization.TITLE))));
		}

		orgCur.close();
		return arrCompany;
	}

	// Starts from an empty string and overwrites it for each row. The result is the last note
	// row's text, or empty when there is none.
	private String extractNote(Uri uri, String contactId, Context ctx) {
		String resNote = "";

		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");
		String[] params = new String[] { android.provider.ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };

		Cursor notesCur = ctx.getContentResolver().query(uri, null, where, params, null);
		while (notesCur.moveToNext()) {
			resNote = notesCur.getString(notesCur.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Note.NOTE));
		}

		notesCur.close();
		return resNote;
	}

	// Collects every URL in cursor order, with no type filter and no duplicate check.
	private ArrayList<String> extractWebSite(Uri uri, String contactId, Context ctx) {
		ArrayList<String> arrWebSite = new ArrayList<>();

		String where = (Data.MIMETYPE + " = ?") + (contactId != null ? " AND " + Data.CONTACT_ID + " = " + contactId : "");
		String[] params = new String[] { Website.CONTENT_ITEM_TYPE };

		Cursor websiteCur = ctx.getContentResolver().query(uri, null, where, params, null);
		while (websiteCur.moveToNext()) {
			arrWebSite.add(websiteCur.getString(websiteCur.getColumnIndex(Website.URL)));
		}

		websiteCur.close();
		return arrWebSite;
	}

	// Does not touch any ProfileData instance. It returns the string stored under
	// profile_picture_key followed by the decimal contact id, such as profile_picture_key42, or
	// null when that key is absent.
	public static String getProfilePicturePath(Context context, long contactId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("profile_picture_key" + contactId, null);
	}

}
