/*
 * Lets the user pick fields of one contact and share them as a vCard, either through a chooser of
 * sending apps or by NFC push. The contact comes from the intent extras: a contact_uri extra or a
 * contacts-provider vCard stream starts a CursorLoader, and its finished cursor drives a series of
 * per-kind queries (names, company, phones, emails, IMs, addresses, events, notes, photo). Any
 * other stream URI is read as a file by VCardParser unless it lies in the app's own data
 * directory. The queries and the file parser both fill mTempContactData, the list the adapter
 * displays and prepareVCard turns back into vCard text; the queries also add a section header row
 * whenever the section changes. An optional photo header sits above the rows, so list positions
 * are shifted by the header count before they index that list.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.ParcelablePair;
import com.raltavel.data.StringPairsArrayAdapter;
import com.raltavel.data.VCard;
import com.raltavel.fragment.AlertDialogUnpaidFragment;
import com.raltavel.util.DateHelper;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;
import com.raltavel.util.VCardKeys;
import com.raltavel.util.VCardParser;
import com.raltavel.util.VCardSendIntentResolver;
import com.raltavel.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity that loads one contact into a checkable list. It also serves as the loader callback for
 * that load, as the adapter's delegate for check changes, and as the delegate of the
 * unpaid-feature dialog.
 */
public class ImportFromAddressBook extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, StringPairsArrayAdapter.Delegate, AlertDialogUnpaidFragment.AlertDialogUnpaidFragmentDelegate {
	
	/**
	 * Bundle key for the photo checkbox state; it is written in onSaveInstanceState and read back
	 * in onRestoreInstanceState, not in onCreate.
	 */
	private static final String PICTURE_CHECKED_KEY = "picture_checked";
	private static final String UNPAID_DIALOG_TAG = "unpaid";
	/**
	 * Bundle keys for the row list and the one-time flags, restored at the top of onCreate before
	 * the adapter wraps the list.
	 */
	private static final String PARCELABLE_PAIR_LIST = "parceable_pair_list";
	private static final String CHECK_ALL_ITEMS = "check_all_items";
	private static final String PARSE_VCARD = "parse_vcard";
	private static final String PARSE_VCARD_PHOTO = "parse_vcard_photo";
	/**
	 * Adapter over mTempContactData itself, so every add or clear on that list shows in the view
	 * after notifyDataSetChanged.
	 */
	private StringPairsArrayAdapter hashMapAdapter;

	/**
	 * Import kinds chosen in onCreateLoader and read back in onLoadFinished to pick which query
	 * set runs; INVALID_IMPORT means no loader was created.
	 */
	private static final int INVALID_IMPORT = -1;
	private static final int CONTACT_IMPORT = 0;
	private static final int ME_IMPORT = 1;
	private static final int VCARD_IMPORT = 2;
	
	/**
	 * Checkbox in the photo header; it takes part in the select-all state only while the header is
	 * attached to the list.
	 */
	private CheckedTextView mProfilePictureCheckbox;
	/**
	 * Points at either the header's select-all box or the one outside the list, depending on
	 * whether a photo was found. It stays null until a load or a vCard file has made that choice.
	 */
	private CheckedTextView mProfileSelectAllCheckbox;
	
	/**
	 * Last computed select-all state, shared by the click handlers and changeAllChecked.
	 */
	private Boolean mChecked;
	
	// Flag: if the list is for premium feature 
	private boolean mIsPremiumEnabled;
	
	/**
	 * Menu item id for the share action, matched in onOptionsItemSelected.
	 */
	private final int MENU_SHARE_FROM_FRIENDS = 40009;
	
	private ImageView mProfilePicture;
	private Bitmap mBmp;
	private ListView mListView;
	private Menu mMenu;
	
	/**
	 * Set once a parsed vCard file yields photo bytes; once true it is never reset in this class.
	 */
	private boolean mHasPhotoVcardParser = false;
	
	/**
	 * True until the vCard file has been parsed once. It is saved with the instance state, so a
	 * recreated activity keeps the restored rows instead of parsing the file into them again.
	 */
	private boolean mParseVCard = true;
	/**
	 * Photo bytes taken from the vCard file, kept in the saved state alongside the rows.
	 */
	private byte[] mParsedPhoto = null;
	/**
	 * Header view holding the photo, its checkbox and a select-all box. It is removed from the
	 * list when there is no photo.
	 */
	private ViewGroup m_Header;
	
	/**
	 * Whether the automatic select-all has already run for this contact; saved so a recreated
	 * activity does not run it again.
	 */
	private boolean mCheckAll = false;
	/**
	 * Display rows as key/value pairs, in display order, including the section header rows; a
	 * saved instance replaces this list in onCreate.
	 */
	private ArrayList<ParcelablePair> mTempContactData = new ArrayList<ParcelablePair>();

	/**
	 * Names filled while loading and read by prepareAndSendVCard to build the share subject and
	 * file name; organization and jobTitle keep the values of the last company row read.
	 */
	private String firstName = "", middleName = "", lastName = "", organization = "", jobTitle = "";
	private int m_ImportType = INVALID_IMPORT;
	/**
	 * Slot-indexed vCard fields consumed by the VCARD_IMPORT branch of onLoadFinished; it is set
	 * to null in onCreateLoader and at the end of each load.
	 */
	ArrayList<ArrayList<String>> m_VCardData = null; // VCard data

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle icicle) {
		// Restores saved rows and flags before any view is built, so the adapter created below
		// wraps the restored list object.
		super.onCreate(icicle);
		if (icicle != null) {
			mTempContactData = icicle.getParcelableArrayList(PARCELABLE_PAIR_LIST);
			mCheckAll = icicle.getBoolean(CHECK_ALL_ITEMS);
			mParseVCard = icicle.getBoolean(PARSE_VCARD);
			mParsedPhoto = icicle.getByteArray(PARSE_VCARD_PHOTO);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.import_from_address_layout);

		mListView = (ListView) findViewById(R.id.tempContactList);
		// Multiple choice mode makes the ListView itself hold the checked state of each row;
		// prepareVCard reads those positions back.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		LayoutInflater inflater = getLayoutInflater();
		// The header is added as not selectable and starts hidden; while it is attached, every
		// list position is one greater than its index in mTempContactData.
		m_Header = (ViewGroup) inflater.inflate(R.layout.import_contact_picture_holder_import_from_address, mListView, false);
		m_Header.setVisibility(View.GONE);
		mListView.addHeaderView(m_Header, null, false);
		mProfilePicture = (ImageView) m_Header.findViewById(R.id.profile_picture);
		mIsPremiumEnabled = Verify.isPremiumEnabled(this);
		// The adapter gets the premium flag so it can limit checking for non-premium users and
		// report through the delegate set below.
		hashMapAdapter = new StringPairsArrayAdapter(getApplicationContext(), R.layout.contact_data_list_item, mTempContactData, mIsPremiumEnabled, true);
		
		mListView.setAdapter(hashMapAdapter);
		hashMapAdapter.attachToListView(mListView);
		hashMapAdapter.setDelegate(this);

		// The outside select-all box stays hidden until it is known whether a photo will be shown.
		findViewById(R.id.check_all_checkbox_no_picture).setVisibility(View.GONE);
		mProfilePictureCheckbox = (CheckedTextView) m_Header.findViewById(R.id.profile_picture_checkbox);
		// CheckedTextView does not toggle itself on click, so the handler flips it and then
		// recomputes the select-all box, which depends on this box while the header is attached.
		mProfilePictureCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView ctv = (CheckedTextView)v;
				ctv.setChecked(!ctv.isChecked()); // toggle the picture CB manually
				changeAllChecked();
			}
		});
		
		// The intent must carry extras; getExtras() returning null would stop onCreate here.
		Intent intent = getIntent();
		Bundle args = intent.getExtras();

		// An address-book contact is loaded asynchronously; onCreateLoader reads the same extra
		// again to build the query URI.
		if (args.containsKey("contact_uri")) {
			getSupportLoaderManager().restartLoader(CONTACT_IMPORT, null, this);
		} else if (args.containsKey(Intent.EXTRA_STREAM)) {
			Uri vCardUri = (Uri) args.getParcelable(Intent.EXTRA_STREAM);
			// Only stream URIs outside the contacts provider's vCard export are treated as files
			// and parsed here; the provider URIs go to the loader below.
			if (!vCardUri.toString().contains("content://com.android.contacts/contacts/as_vcard/")) {
				String vCardPath = vCardUri.getPath();
				// Files that resolve into the app's own data directory are not read: no rows are
				// parsed and no photo is taken.
				boolean vCardReadable = !isInAppDataDir(vCardPath);
				
				// Parsing happens once per contact; after recreation mParseVCard is false and the
				// rows come from the saved bundle.
				if (mParseVCard) {
					if (vCardReadable) {
						VCardParser.parseVCardFromFile(getApplicationContext(), vCardPath, mTempContactData);
					}
					mParseVCard = false;
				}
				
				// Keys are matched by substring, so any key containing vc_01_first_name or
				// vc_03_last_name fills the names used for the share subject; with several matches
				// the last one wins.
				for (int j = 0; j < mTempContactData.size(); j++) {
					if(mTempContactData.get(j).first.contains("vc_01_first_name"))
						firstName = mTempContactData.get(j).second;
					if(mTempContactData.get(j).first.contains("vc_03_last_name"))
						lastName = mTempContactData.get(j).second;
				}
				
				// The photo is read from the file again on every create, whether or not the rows
				// were restored, and the header and select-all box are then set up from it.
				mParsedPhoto = vCardReadable ? VCardParser.parsePhoto(vCardPath) : null;
				setupPictureFromParsedVCard(mParsedPhoto);
			} 
			// Contact vCard exports from the contacts provider are turned into a contact query by
			// onCreateLoader and loaded like a contact_uri extra.
			if (vCardUri.toString().contains("content://com.android.contacts/contacts/as_vcard/")) {
				getSupportLoaderManager().restartLoader(CONTACT_IMPORT, null, this);
			}
		}
		
		// The callback is asked for a message each time a push starts, so it sends whatever rows
		// are checked at that moment.
		if (Verify.isNfcPresent(getApplicationContext())) {
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
			nfcAdapter.setNdefPushMessageCallback(
					new NfcAdapter.CreateNdefMessageCallback() {
						@SuppressLint("SimpleDateFormat")
						@Override
						public NdefMessage createNdefMessage(NfcEvent event) {
							// The same text the share menu would send, built from the current
							// checks and the photo checkbox.
							String vCard = prepareVCard();

							// Everything from the base64 photo property onward is cut off and
							// replaced by a REV line with the current time and END:VCARD, so the
							// photo and any properties after it are left out of the NFC payload.
							if(vCard.contains("PHOTO;ENCODING=BASE64;TYPE=JPEG:")) {
								int index = vCard.indexOf("PHOTO;ENCODING=BASE64;TYPE=JPEG:");
								long time = System.currentTimeMillis();
								// The pattern has literal T and Z, and SimpleDateFormat fills it
								// using the device's default time zone.
								SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
								String vCardWithoutPhoto = vCard.substring(0,index) + "REV:" + df.format(time) + "\r\n" + "END:VCARD";
								Log.d("dada",vCardWithoutPhoto);
								vCard = vCardWithoutPhoto;
							}
							// One MIME record typed text/x-vcard with an empty id and the vCard as
							// UTF-8 payload; the type bytes are ASCII.
							NdefRecord mimeRecord = new NdefRecord(
									NdefRecord.TNF_MIME_MEDIA,
									"text/x-vcard".getBytes(Charset.forName("US-ASCII")),
									new byte[0], vCard.getBytes(Charset.forName("UTF-8")));
							NdefMessage msg = new NdefMessage(new NdefRecord[] {
									mimeRecord
							});
							return msg;
						}
					}, this);
		}
	}
	
	/* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is always shown in the action bar and keeps a reference to the menu so
		// the icon can be reached later.
		menu.add(0, MENU_SHARE_FROM_FRIENDS, 0, R.string.menu_share)
				.setIcon(R.drawable.menu_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
		mMenu = menu;
		// Sets the share icon's drawable alpha to 255, fully opaque.
		fullAlphaShareIcon();
        return true;
    }
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case MENU_SHARE_FROM_FRIENDS:  
            	long[] checkedProperties;
        		// The header is not selectable, so only data rows can appear here; with nothing
        		// checked the share action does nothing.
        		checkedProperties = mListView.getCheckedItemIds();
        		if (checkedProperties.length > 0) {
        			prepareAndSendVCard();
        		}
        		break;
            // Up navigation reports RESULT_OK with a boolean result extra to the caller before
            // closing.
            case android.R.id.home:  
            	Intent returnIntent = new Intent();
            	returnIntent.putExtra("result",true);
            	setResult(RESULT_OK, returnIntent);        
            	finish();
            	break;	
        }
        return true;
    }
    
	private void fullAlphaShareIcon() {
		mMenu.findItem(MENU_SHARE_FROM_FRIENDS).getIcon().setAlpha(255);
	}

	@SuppressLint("NewApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		Uri cUri;
		
		if (bundle.containsKey("contact_uri")) {
			String contactUri = bundle.getString("contact_uri");
			cUri = Uri.parse(contactUri);
			m_ImportType = CONTACT_IMPORT;
		} else if (bundle.containsKey(Intent.EXTRA_STREAM)) {
			Uri vCardUri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
			// The pattern accepts exactly one non-empty path segment after as_vcard/, so nested
			// paths fall through to the numeric branch below.
			if (vCardUri.toString().matches("content://com\\.android\\.contacts/contacts/as_vcard/[^/]+")) {
				// The profile segment maps to the device owner's profile data rows, which requires
				// API 14; on older releases it is treated as a lookup key.
				if (vCardUri.getLastPathSegment().equalsIgnoreCase("profile") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
					m_ImportType = ME_IMPORT;
				}
				else {
					// Any other single segment is used as a lookup key, e.g. as_vcard/abc becomes
					// contacts/lookup/abc, whose cursor row carries the contact's _ID.
					cUri = Uri.parse("content://com.android.contacts/contacts/lookup/" + vCardUri.getLastPathSegment());
					m_ImportType = CONTACT_IMPORT;
				}
			}
			else {
				m_ImportType = CONTACT_IMPORT;
				// The last segment must parse as an int contact id; a non-numeric segment throws
				// NumberFormatException here.
				cUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(vCardUri.getLastPathSegment()));
			}
		} else {
			// Without either extra there is nothing to load; a null loader is returned and the
			// import kind is marked invalid.
			m_ImportType = INVALID_IMPORT;
			m_VCardData = null;
			return loader;
		}
		
		Logger.d("Contact URI", cUri.toString());

		// Null projection, selection and order fetch every column of the target URI in the
		// provider's default order.
		m_VCardData = null;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		loader = new CursorLoader(this, cUri, projection, selection, selectionArgs, sortOrder);
		return loader;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the first cursor row is used; an empty or null cursor leaves the list untouched
		// unless the vCard branch applies.
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			
			// Clearing first makes a reload replace the rows, including rows restored from saved
			// state.
			mTempContactData.clear();
			
			// Sort list on finished loader
			Collections.sort(mTempContactData, new Comparator<ParcelablePair> () {
			    public int compare(ParcelablePair lhs, ParcelablePair rhs) {
			       return lhs.first.compareToIgnoreCase(rhs.first);
			    }
			});
			
			switch (m_ImportType) {
			case CONTACT_IMPORT:
				// For contact and lookup URIs this is the contact id, which the helper queries
				// append to their WHERE clauses.
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

				/********************** Names Section *******************************/
				{
					ArrayList<String> nameArray = new ArrayList<String>();
					// The mimetype is bound as an argument while the contact id is written into
					// the clause text.
					String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id;
					String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
					// Rows come back ordered by given name, and nameArray keeps only the first
					// non-empty value of each name part across all raw contacts; e.g. given names
					// Ann and Anna yield one first-name row, Ann.
					Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
					while (nameCur.moveToNext()) {
						String accountType = nameCur.getString(nameCur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

						if ((accountType != null) && (accountType.equalsIgnoreCase("com.google"))) {
							firstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
							if ((firstName != null) && (!firstName.isEmpty()) && (!nameArray.contains("vc_01_first_name"))) {
								int section = VCardKeys.getSection("vc_01_first_name");
								insertSectionHeaderIfNeeded(section);
								mTempContactData.add(new ParcelablePair("vc_01_first_name", firstName));
								nameArray.add("vc_01_first_name");
							}

							middleName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
							if ((middleName != null) && (!middleName.isEmpty()) && (!nameArray.contains("vc_02_middle_name"))) {
								int section = VCardKeys.getSection("vc_02_middle_name");
								insertSectionHeaderIfNeeded(section);
								mTempContactData.add(new ParcelablePair("vc_02_middle_name", middleName));
								nameArray.add("vc_02_middle_name");
							}

							lastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							if ((lastName != null) && (!lastName.isEmpty()) && (!nameArray.contains("vc_03_last_name"))) {
								int section = VCardKeys.getSection("vc_03_last_name");
								insertSectionHeaderIfNeeded(section);
								mTempContactData.add(new ParcelablePair("vc_03_last_name", lastName));
								nameArray.add("vc_03_last_name");
							}
						}
						else {
							firstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
							if ((firstName != null) && (!firstName.isEmpty()) && (!nameArray.contains("vc_01_first_name"))) {
								int section = VCardKeys.getSection("vc_01_first_name");
								insertSectionHeaderIfNeeded(section);
								mTempContactData.add(new ParcelablePair("vc_01_first_name",firstName));
								nameArray.add("vc_01_first_name");
							}

							middleName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
							if ((middleName != null) && (!middleName.isEmpty()) && (!nameArray.contains("vc_02_middle_name"))) {
								int section = VCardKeys.getSection("vc_02_middle_name");
								insertSectionHeaderIfNeeded(section);
								mTempContactData.add(new ParcelablePair("vc_02_middle_name",middleName));
								nameArray.add("vc_02_middle_name");
							}

							lastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							if ((lastName != null) && (!lastName.isEmpty()) && (!nameArray.contains("vc_03_last_name"))) {
								int section = VCardKeys.getSection("vc_03_last_name");
								insertSectionHeaderIfNeeded(section);
								mTempContactData.add(new ParcelablePair("vc_03_last_name", lastName));
								nameArray.add("vc_03_last_name");
							}
						}
					}
					nameCur.close();
				}
				/********************** Organization Section *******************************/
				{
					// The order of these calls sets the order of the rows, and so where section
					// headers fall, since a header is added only when the section differs from the
					// previous one.
					extractCompany(ContactsContract.Data.CONTENT_URI, id);
				}				
				/********************** Phone Section *******************************/
				{
					// HAS_PHONE_NUMBER is read from the loader's contact row as a string and
					// compared to "1"; when it is not "1", no phone query is made.
					String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
					if (hasPhoneNumber.equalsIgnoreCase("1")) {
						extractPhones(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
					}
				}				
				/********************** Email Section *******************************/
				{
					extractEmails(ContactsContract.CommonDataKinds.Email.CONTENT_URI, id);
				}	
				/********************** IM Section *******************************/
				{
					extractIms(ContactsContract.Data.CONTENT_URI, id);
				}				
				/********************** Address Section *******************************/
				{
					extractAddresses(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, id);
				}				
				/********************** Events Section *******************************/
				{
					extractEvents(ContactsContract.Data.CONTENT_URI, id);
				}
				/********************** Website Section *********************************/
				{
					extractWebSite(ContactsContract.Data.CONTENT_URI, id);
				}
				/********************** Notes Section *********************************/
				{
					extractNotes(ContactsContract.Data.CONTENT_URI, id);
				}
				/********************** Picture Section *******************************/
				{
					String whereContactId = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id;
					String[] whereContactIdParams = new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
					Cursor picCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereContactId, whereContactIdParams, null);
					// No photo row: the outside select-all box is used and the header is detached,
					// which removes the position offset. The break leaves the switch, which here
					// only skips the rest of the picture section.
					if(!picCur.moveToFirst()) {
						findViewById(R.id.check_all_checkbox_no_picture).setVisibility(View.VISIBLE);
						mProfileSelectAllCheckbox = (CheckedTextView) findViewById(R.id.check_all_checkbox_no_picture);
						mListView.removeHeaderView(m_Header);
						m_Header.setVisibility(View.GONE);
						picCur.close();
						break;
					}
					else if (picCur.moveToFirst()) {
						Uri contactUri;
						contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
						
						InputStream input;
						
						// Before API 14 only the two-argument call exists; from API 14 on, passing
						// true prefers the high-resolution photo.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri);
						} else {
							input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri, true);
						}
						// A photo row whose stream cannot be opened falls back to the same
						// no-picture layout as a missing row.
						if (input != null) {
							mBmp = BitmapFactory.decodeStream(input);
							try {
								input.close();
							} catch (IOException e) {
								Logger.w("Finished loading" , e.getMessage());
							}
							mProfilePicture.setImageBitmap(mBmp);
							// With a photo shown, the select-all box used from now on is the one
							// inside the header.
							mProfileSelectAllCheckbox = (CheckedTextView) m_Header.findViewById(R.id.check_all_checkbox);
							findViewById(R.id.check_all_checkbox_no_picture).setVisibility(View.GONE);
							m_Header.setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.check_all_checkbox_no_picture).setVisibility(View.VISIBLE);
							mProfileSelectAllCheckbox = (CheckedTextView) findViewById(R.id.check_all_checkbox_no_picture);
							mListView.removeHeaderView(m_Header);
							m_Header.setVisibility(View.GONE);
						}
						picCur.close();
					}
				}
				break;
			case ME_IMPORT:
			{
				// Profile data rows belong to the profile contact, so no contact id filter is
				// needed; the helpers below get a null id and omit that clause.
				ArrayList<String> nameArray = new ArrayList<String>();
				String whereName = ContactsContract.Data.MIMETYPE + " = ?";
				String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
				// As in the contact branch, the first non-empty value of each name part wins, in
				// given-name order.
				Cursor nameCur = getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data") , null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
				while (nameCur.moveToNext()) {
					firstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					if ((firstName != null) && (!firstName.isEmpty()) && (!nameArray.contains("vc_01_first_name"))) {
						int section = VCardKeys.getSection("vc_01_first_name");
						insertSectionHeaderIfNeeded(section);
						mTempContactData.add(new ParcelablePair("vc_01_first_name",firstName));
						nameArray.add("vc_01_first_name");
					}

					middleName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
					if ((middleName != null) && (!middleName.isEmpty()) && (!nameArray.contains("vc_02_middle_name"))) {
						int section = VCardKeys.getSection("vc_02_middle_name");
						insertSectionHeaderIfNeeded(section);
						mTempContactData.add(new ParcelablePair("vc_02_middle_name",middleName));
						nameArray.add("vc_02_middle_name");
					}

					lastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					if ((lastName != null) && (!lastName.isEmpty()) && (!nameArray.contains("vc_03_last_name"))) {
						int section = VCardKeys.getSection("vc_03_last_name");
						insertSectionHeaderIfNeeded(section);
						mTempContactData.add(new ParcelablePair("vc_03_last_name", lastName));
						nameArray.add("vc_03_last_name");
					}
				}
				nameCur.close();
			}
			/********************** Phone Section *******************************/
			{
				// The profile branch has no website section and queries the company after the
				// addresses, so its rows come out in a different order from the contact branch.
				String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
				if (hasPhoneNumber.equalsIgnoreCase("1")) {
					extractPhones(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null);
				}
			}		
			/********************** IM Section *******************************/
			{
				extractIms(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null);
			}
			/********************** Email Section *******************************/
			{
				extractEmails(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null);
			}	
			/********************** Events Section *******************************/
			{
				extractEvents(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null);
			}
			/********************** Address Section *******************************/
			{
				extractAddresses(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null);
			}	
			/********************** Company Section *******************************/
			{
				extractCompany(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null);
			}
			/********************** Notes Section *********************************/
			{
				extractNotes(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null);
			}
			/********************** Picture Section *******************************/
			{
				// The photo row is looked for in the profile data only to decide whether a picture
				// is expected.
				String whereContactId = ContactsContract.Data.MIMETYPE + " = ?";
				String[] whereContactIdParams = new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
				Cursor picCur = getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), null, whereContactId, whereContactIdParams, null);
				if(!picCur.moveToFirst()) {
					findViewById(R.id.check_all_checkbox_no_picture).setVisibility(View.VISIBLE);
					mProfileSelectAllCheckbox = (CheckedTextView) findViewById(R.id.check_all_checkbox_no_picture);
					mListView.removeHeaderView(m_Header);
					m_Header.setVisibility(View.GONE);
					picCur.close();
					break;
				}

				if (picCur.moveToFirst()) {
					// The photo location comes from the PHOTO_URI column of the loader cursor, not
					// from picCur. With no such URI, or one that cannot be opened, the header is
					// removed the same way as when there is no photo row.
					String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					InputStream input = null;
					if (photoId != null) {
						Uri photoUri = Uri.parse(photoId);
						try {
							input = getContentResolver().openInputStream(photoUri);
						} catch (FileNotFoundException e) {
							Logger.w("Finished loading" , e.getMessage());
						}
					}
					if (input != null) {
						mBmp = BitmapFactory.decodeStream(input);
						try {
							input.close();
						} catch (IOException e) {
							Logger.w("Finished loading" , e.getMessage());
						}
						mProfilePicture.setImageBitmap(mBmp);

						mProfileSelectAllCheckbox = (CheckedTextView) m_Header.findViewById(R.id.check_all_checkbox);
						findViewById(R.id.check_all_checkbox_no_picture).setVisibility(View.GONE);
						m_Header.setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.check_all_checkbox_no_picture).setVisibility(View.VISIBLE);
						mProfileSelectAllCheckbox = (CheckedTextView) findViewById(R.id.check_all_checkbox_no_picture);
						mListView.removeHeaderView(m_Header);
						m_Header.setVisibility(View.GONE);
					}
					picCur.close();
				}
			}		
			break;
			default:
				break;
			}
			
			// Select-all handler installed on whichever box was picked above; it runs on each
			// click, including the automatic one below.
			mProfileSelectAllCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView ctv = (CheckedTextView)v;
					ctv.toggle();
					mChecked = ctv.isChecked();
					ListView tempListView = getListView();
					// getAdapter() on a ListView with a header returns the wrapping adapter, whose
					// count includes the header, so the loop starts after the header and covers
					// every data row.
					int size = tempListView.getAdapter().getCount();
					// Premium users and unchecking set every row, section rows included;
					// changeAllChecked ignores section rows when it reads the state back.
					if (mIsPremiumEnabled || !mChecked) {
						for (int i = tempListView.getHeaderViewsCount(); i < size ; i++)
							tempListView.setItemChecked(i, mChecked);
					} else {
						// Without premium, checking tops up to four: it starts from the rows
						// already checked and checks unchecked non-section rows in order. E.g. one
						// row checked and rows B, C, D, E free: B, C and D are checked, then the
						// count reaches 4 and the loop stops before E.
						long[] checkedItems = tempListView.getCheckedItemIds();
						int itemsChecked = checkedItems.length;			
						for (int i = tempListView.getHeaderViewsCount(); i < tempListView.getCount(); i++)  {
							// This relies on the adapter returning a String per row, or null for the
							// placeholder row of an empty list, which is skipped. Section rows are
							// recognized by the "vc_section_" substring.
							if (tempListView.getItemAtPosition(i) != null && !((String) tempListView.getItemAtPosition(i)).contains("vc_section_")) 
								if (!tempListView.isItemChecked(i)) {
									if (itemsChecked >= 4)
										break;
									tempListView.setItemChecked(i, mChecked);
									itemsChecked++;
								}
						}
					}
					// The photo checkbox follows the select-all state so the picture is included
					// or left out together with the rows.
					if (mProfilePictureCheckbox != null)
						
						mProfilePictureCheckbox.setChecked(mChecked);
				}
			});

			// The adapter is told of the rebuilt list before any click, so the check loops see the
			// new row count.
			hashMapAdapter.notifyDataSetChanged();
			// The automatic select-all runs once per contact: performClick toggles the box and
			// applies the checks, then setChecked forces it ticked whatever the toggle produced.
			if (!mCheckAll) {
				mProfileSelectAllCheckbox.performClick();
				mProfileSelectAllCheckbox.setChecked(true);
				mCheckAll = true;
			}
		} else if ((m_VCardData != null) && (m_ImportType == VCARD_IMPORT)) {
			ArrayList<Pair<Integer, String>> dataArray = new ArrayList<Pair<Integer, String> >(); 
			
			// m_VCardData must hold at least 31 lists, slots 0 to 30, or get(i) throws.
			for (int i = 0; i < 31; i++) {
				ArrayList<String> vCardDataField = m_VCardData.get(i);
				
				if (vCardDataField.size() > 0) {
					if (i == 0) { // ("First Name"),
						if (m_VCardData.get(i).get(0).isEmpty()) {
							int section = VCardKeys.getSection("vc_01_first_name");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_01_first_name", m_VCardData.get(i).get(0)));
						}
					} 
					else if (i == 2) { // ("Last Name"),
						if (m_VCardData.get(i).get(0).isEmpty()) {
							int section = VCardKeys.getSection("vc_03_last_name");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_03_last_name", m_VCardData.get(i).get(0)));
						}
					}
					else {
						// Each slot index maps to one field key; slots without a key (1, 3 and 30)
						// reach the continue below and are skipped.
						String fieldKey = "invalid";

						// Decide which key to use
						if (i == 9) { // ("Mobile"),
							fieldKey = "vc_06_mobile_phone";
						} else if (i == 10) { // ("Home Phone"),
							fieldKey = "vc_07_home_phone";
						} else if (i == 11) { // ("Work Phone"),
							fieldKey = "vc_08_work_phone";
						} else if (i == 12) { // ("Other Phone"),
							fieldKey = "vc_12_other_phone";
						} else if (i == 13) { // ("Home FAX"),
							fieldKey = "vc_10_home_fax";
						} else if (i == 14) { // ("Work FAX"),
							fieldKey = "vc_11_work_fax";
						} else if (i == 15) { // ("Pager"),
							fieldKey = "vc_09_pager";
						} else if (i == 6) {// ("Home Email"),
							fieldKey = "vc_13_home_email";
						} else if (i == 7) { // ("Work Email"),
							fieldKey = "vc_14_work_email";
						} else if (i == 8) { // ("Other Email"),
							fieldKey = "vc_15_other_email";
						} else if (i == 4) { // ("Organization"),
							fieldKey = "vc_04_organization";
						} else if (i == 5) { // ("Title"),
							fieldKey = "vc_05_job_title";
						} else if (i == 16) { // ("Home Address"),
							fieldKey = "vc_25_home_address";
						} else if (i == 17) { // ("Work Address"),
							fieldKey = "vc_26_work_address";
						} else if (i == 18) { // ("Other Address"),
							fieldKey = "vc_27_other_address";
						} else if (i == 20) { // ("Skype"),
							fieldKey = "vc_19_skype";
						} else if (i == 19) { // ("G-Talk"),
							fieldKey = "vc_21_gtalk";
						} else if (i == 22) { // ("Jabber"),
							fieldKey = "vc_23_jabber";
						} else if (i == 21) { // ("Yahoo"),
							fieldKey = "vc_18_yahoo";
						} else if (i == 23) { // ("Windows live"),
							fieldKey = "vc_17_winlive";
						} else if (i == 24) { // ("ICQ"),
							fieldKey = "vc_22_icq";
						} else if (i == 25) { // ("AIM"),
							fieldKey = "vc_16_aim";
						} else if (i == 26) { // ("Twitter"),
							fieldKey = "vc_24_twitter";
						} else if (i == 27) { // ("Birthday"),
							fieldKey = "vc_28_birthday";
						} else if (i == 28) { // ("Anniversary"),
							fieldKey = "vc_29_anniversary";
						} else if (i == 29) { // ("Note"),
							fieldKey = "vc_32_notes";
						}
						else {
							continue;
						}

						// store all values in the section
						for (int j = 0; j < vCardDataField.size(); j++) {
							String data = vCardDataField.get(j);
							Pair<Integer, String> dataPair = new Pair<Integer, String>(i, data);
							// Duplicates are found by slot and value together, and empty values
							// are skipped, so the same text under two slots gives two rows.
							if (!dataArray.contains(dataPair)) {
								if(!data.isEmpty()) {
									dataArray.add(dataPair);
									int section = VCardKeys.getSection(fieldKey);
									insertSectionHeaderIfNeeded(section);
									mTempContactData.add(new ParcelablePair(fieldKey, data));
								}
							}
						}
					}
				}				
			}
			// Same select-all rules as the cursor branch: premium or unchecking sets every row,
			// otherwise checking stops once four rows are checked.
			mProfileSelectAllCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView ctv = (CheckedTextView)v;
					ctv.toggle();
					mChecked = ctv.isChecked();
					ListView tempListView = getListView();
					int size = tempListView.getAdapter().getCount();
					if (mIsPremiumEnabled || !mChecked) {
						for (int i = tempListView.getHeaderViewsCount(); i < size ; i++)
							tempListView.setItemChecked(i, mChecked);
					} else {
						long[] checkedItems = tempListView.getCheckedItemIds();
						int itemsChecked = checkedItems.length;			
						for (int i = tempListView.getHeaderViewsCount(); i < tempListView.getCount(); i++)  {
							if (!((String) tempListView.getItemAtPosition(i)).contains("vc_section_")) 
								if (!tempListView.isItemChecked(i)) {
									if (itemsChecked >= 4)
										break;
									tempListView.setItemChecked(i, mChecked);
									itemsChecked++;
								}
						}
					}
					if (mProfilePictureCheckbox != null)
						mProfilePictureCheckbox.setChecked(mChecked);
				}
			});

			// As above, the automatic select-all runs only the first time for this contact.
			hashMapAdapter.notifyDataSetChanged();
			if (!mCheckAll) {
				mProfileSelectAllCheckbox.performClick();
				mProfileSelectAllCheckbox.setChecked(true);
				mCheckAll = true;
			}
		}
		// The slot data is used for one load only; the select-all box is then brought in line with
		// the checks the list now holds.
		m_VCardData = null;
		changeAllChecked();
	}

	/**
	 * Returns the list view field; the click handlers call this to reach it.
	 */
	private ListView getListView() {
		return mListView;
	}
	
	/**
	 * Canonical paths resolve dot segments and symbolic links before the comparison, e.g.
	 * dataDir/../<same dir>/files/a.vcf still counts as inside. The added separator keeps a
	 * sibling directory whose name merely starts with the data dir path from matching.
	 */
	private boolean isInAppDataDir(String path) {
		// A null path counts as outside the data directory.
		if (path == null)
			return false;
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as inside, so the caller will not read it.
			return true;
		}
	}
	
	/**
	 * Recomputes the select-all box from the list's check state after any check change, load or
	 * restore.
	 */
	private void changeAllChecked() {
		mChecked = true;
		
		ListView tempListView = getListView();
		// Premium: the box is ticked only if every non-section row is checked; section rows are
		// skipped by their key text.
		if (mIsPremiumEnabled) {
			for (int i = tempListView.getHeaderViewsCount(); i < tempListView.getCount(); i++) 
			{
				String item = (String) tempListView.getItemAtPosition(i);
				if (!tempListView.isItemChecked(i) && (!item.contains("vc_section_"))) {
					mChecked = false;
					break;
				}
			}
		} else {
			// Without premium, four or more checked ids are enough to count as all selected,
			// matching the cap the select-all click applies.
			long[] checkedItems = tempListView.getCheckedItemIds();
			if (checkedItems.length < 4) {
				mChecked = false;
			}
		}
		
		// Uncheck all CB if Contact Picture CB is unchecked
		if (mProfilePictureCheckbox != null && !mProfilePictureCheckbox.isChecked() && tempListView.getHeaderViewsCount() > 0)
			mChecked = false;
		// Before any load has chosen a select-all box this field is null, so only the computed
		// state is updated.
		if (mProfileSelectAllCheckbox != null)
			mProfileSelectAllCheckbox.setChecked(mChecked);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
	/**
	 * Appends one row per distinct phone of the supported types. A null id leaves out the contact
	 * filter for the profile URI; with id 42 the clause reads mimetype = ? AND contact_id = 42.
	 */
	private void extractPhones(Uri uri, String id) {
		ArrayList<Pair<Integer, String> > phoneArray = new ArrayList<Pair<Integer, String> >(); 
		
		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");

		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		Cursor pCur = getContentResolver().query(uri, null,
				where,
				whereParams, null);
		// Rows are appended in cursor order; consecutive rows of the same section share one header
		// row.
		while (pCur.moveToNext()) {
			String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			if (phone != null) {
				String phoneTrimmed = phone.trim();
				int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				
				// Only home, mobile, work, work fax, home fax, pager and other numbers are listed;
				// any other type is dropped.
				switch (phoneType) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					Pair<Integer, String> homePair = new Pair<Integer, String>(phoneType, phoneTrimmed);
					// Duplicates are found by type and trimmed number together, so one number
					// saved as both home and work gives two rows.
					if (!phoneArray.contains(homePair)) {
						if(!phoneTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_07_home_phone");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_07_home_phone", phoneTrimmed));
							phoneArray.add(homePair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					Pair<Integer, String> mobilePair = new Pair<Integer, String>(phoneType, phoneTrimmed);
					if (!phoneArray.contains(mobilePair)) {
						if(!phoneTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_06_mobile_phone");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_06_mobile_phone", phoneTrimmed));
							phoneArray.add(mobilePair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					Pair<Integer, String> workPair = new Pair<Integer, String>(phoneType, phoneTrimmed);
					if (!phoneArray.contains(workPair)) {
						if(!phoneTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_08_work_phone");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_08_work_phone", phoneTrimmed));
							phoneArray.add(workPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
					Pair<Integer, String> faxWorkPair = new Pair<Integer, String>(phoneType, phoneTrimmed);
					if (!phoneArray.contains(faxWorkPair)) {
						if(!phoneTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_11_work_fax");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_11_work_fax", phoneTrimmed));
							phoneArray.add(faxWorkPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					Pair<Integer, String> faxHomePair = new Pair<Integer, String>(phoneType, phoneTrimmed);
					if (!phoneArray.contains(faxHomePair)) {
						if(!phoneTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_10_home_fax");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_10_home_fax", phoneTrimmed));
							phoneArray.add(faxHomePair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
					Pair<Integer, String> pagerPair = new Pair<Integer, String>(phoneType, phoneTrimmed);
					if (!phoneArray.contains(pagerPair)) {
						if (!phoneTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_09_pager");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_09_pager", phoneTrimmed));
							phoneArray.add(pagerPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
					Pair<Integer, String> otherPair = new Pair<Integer, String>(phoneType, phoneTrimmed);
					if (!phoneArray.contains(otherPair)) {
						if(!phoneTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_12_other_phone");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_12_other_phone", phoneTrimmed));
							phoneArray.add(otherPair);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		pCur.close();
	}

	/**
	 * Appends one row per distinct IM handle of the supported protocols, with the same id filter
	 * rules as the phone query.
	 */
	private void extractIms(Uri cUri, String id) {
		ArrayList<Pair<Integer, String> > imArray = new ArrayList<Pair<Integer, String> >(); 

		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");
		
		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
		Cursor imCur = getContentResolver().query(cUri, null, 
				where,
				whereParams, null);

		while (imCur.moveToNext()) {
			// The protocol column, not the type column, decides the key.
			int type = imCur.getInt(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));

			String imName = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
			if (imName != null) {
				String imNameTrimmed = imName.trim();
				// Duplicates are found by protocol and trimmed handle; null handles and unlisted
				// protocols are skipped.
				switch (type) {
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
					Pair<Integer, String> aimPair = new Pair<Integer, String>(type, imNameTrimmed);
					if (!imArray.contains(aimPair)) {
						if(!imNameTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_16_aim");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_16_aim", imNameTrimmed));
							imArray.add(aimPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
					Pair<Integer, String> msnPair = new Pair<Integer, String>(type, imNameTrimmed);
					if (!imArray.contains(msnPair)) {
						if (!imNameTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_17_winlive");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_17_winlive", imNameTrimmed));
							imArray.add(msnPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
					Pair<Integer, String> yahooPair = new Pair<Integer, String>(type, imNameTrimmed);
					if (!imArray.contains(yahooPair)) {
						if(!imNameTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_18_yahoo");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_18_yahoo", imNameTrimmed));
							imArray.add(yahooPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
					Pair<Integer, String> skypePair = new Pair<Integer, String>(type, imNameTrimmed);
					if (!imArray.contains(skypePair)) {
						if(!imNameTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_19_skype");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_19_skype", imNameTrimmed));
							imArray.add(skypePair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
					Pair<Integer, String> gtalkPair = new Pair<Integer, String>(type, imNameTrimmed);
					if (!imArray.contains(gtalkPair)) {
						if(!imNameTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_21_gtalk");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_21_gtalk", imNameTrimmed));
							imArray.add(gtalkPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
					Pair<Integer, String> icqPair = new Pair<Integer, String>(type, imNameTrimmed);
					if (!imArray.contains(icqPair)) {
						if(!imNameTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_22_icq");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_22_icq", imNameTrimmed));
							imArray.add(icqPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
					Pair<Integer, String> jabberPair = new Pair<Integer, String>(type, imNameTrimmed);
					if (!imArray.contains(jabberPair)) {
						if(!imNameTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_23_jabber");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_23_jabber", imNameTrimmed));
							imArray.add(jabberPair);
						}
					}
					break;
				// Only a custom protocol whose name equals the localized Twitter label, ignoring
				// case, is listed, and it is keyed as Twitter.
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
					String customName = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
					if (customName.equalsIgnoreCase(getString(R.string.field_twitter))) 
					{
						Pair<Integer, String> customPair = new Pair<Integer, String>(type, imNameTrimmed);
						if (!imArray.contains(customPair)) {
							if(!imNameTrimmed.isEmpty()) {
								int section = VCardKeys.getSection("vc_24_twitter");
								insertSectionHeaderIfNeeded(section);
								mTempContactData.add(new ParcelablePair("vc_24_twitter", imNameTrimmed));
								imArray.add(customPair);
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
		imCur.close();
	}

	/**
	 * Appends one row per distinct formatted address of the home, work or other types; other
	 * address types are dropped.
	 */
	private void extractAddresses(Uri uri, String id) {
		
		ArrayList<Pair<Integer, String> > addressArray = new ArrayList<Pair<Integer, String> >(); 
		
		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");
		
		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		Cursor addressCur = getContentResolver().query(uri, null, 
				where,
				whereParams, null);
		// A null formatted address is skipped; the trimmed text is both the row value and the
		// duplicate check key together with the type.
		while (addressCur.moveToNext()) {
			int type = addressCur.getInt(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
			String addresses = addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));

			if (addresses != null) {
				String addressesTrimmed = addresses.trim();
				switch (type) {
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
					Pair<Integer, String> homeAddressPair = new Pair<Integer, String>(type, addressesTrimmed);
					if (!addressArray.contains(homeAddressPair)) {
						if(!addressesTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_25_home_address");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_25_home_address", addressesTrimmed));
							addressArray.add(homeAddressPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
					Pair<Integer, String> workAddressPair = new Pair<Integer, String>(type, addressesTrimmed);
					if (!addressArray.contains(workAddressPair)) {
						if(!addressesTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_26_work_address");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_26_work_address", addressesTrimmed));
							addressArray.add(workAddressPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
					Pair<Integer, String> otherAddressPair = new Pair<Integer, String>(type, addressesTrimmed);
					if (!addressArray.contains(otherAddressPair)) {
						if(!addressesTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_27_other_address");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_27_other_address", addressesTrimmed));
							addressArray.add(otherAddressPair);
						}
					}
					break;

				default:
					break;
				}
			}
		}
		addressCur.close();
	}

	/**
	 * Appends one row per distinct email of the home, work or other types, with the same id filter
	 * rules as the phone query.
	 */
	private void extractEmails(Uri uri, String id) {
		
		ArrayList<Pair<Integer, String> > emailArray = new ArrayList<Pair<Integer, String> >(); 
		
		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");
		
		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		Cursor emailCur = getContentResolver().query(uri, null,
				where,
				whereParams, null);
		while (emailCur.moveToNext()) {
			int type = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			// Email.DATA holds the address itself.
			String emailAddress = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

			if (emailAddress != null) {
				String emailAddressTrimmed = emailAddress.trim();
				switch (type) {
				case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
					Pair<Integer, String> homePair = new Pair<Integer, String>(type, emailAddressTrimmed);
					if (!emailArray.contains(homePair)) {
						if(!emailAddressTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_13_home_email");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_13_home_email", emailAddressTrimmed));
							emailArray.add(homePair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
					Pair<Integer, String> workPair = new Pair<Integer, String>(type, emailAddressTrimmed);
					if (!emailArray.contains(workPair)) {
						if(!emailAddressTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_14_work_email");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_14_work_email", emailAddressTrimmed));
							emailArray.add(workPair);
						}
					}
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
					Pair<Integer, String> otherPair = new Pair<Integer, String>(type, emailAddressTrimmed);
					if (!emailArray.contains(otherPair)) {
						if(!emailAddressTrimmed.isEmpty()) {
							int section = VCardKeys.getSection("vc_15_other_email");
							insertSectionHeaderIfNeeded(section);
							mTempContactData.add(new ParcelablePair("vc_15_other_email", emailAddressTrimmed));
							emailArray.add(otherPair);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		emailCur.close();
	}
	
	/**
	 * Lists at most one company and one job title: the first non-empty value of each across all
	 * organization rows.
	 */
	private void extractCompany(Uri uri, String id) 
	{
		ArrayList<String> companyArray = new ArrayList<String>();
		
		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");
		
		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
		Cursor orgCur = getContentResolver().query(uri, null,
				where,
				whereParams, null);
		
		while (orgCur.moveToNext()) {
			// The fields are overwritten by every row read, so after the loop they hold the last
			// row's values, null included.
			organization = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			if ((organization != null) && (!organization.isEmpty()) && (!companyArray.contains("vc_04_organization"))) {
				int section = VCardKeys.getSection("vc_04_organization");
				insertSectionHeaderIfNeeded(section);
				mTempContactData.add(new ParcelablePair("vc_04_organization", organization));
				companyArray.add("vc_04_organization");
			}

			jobTitle = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			if((jobTitle != null) && (!jobTitle.isEmpty()) && (!companyArray.contains("vc_05_job_title"))) {
				int section = VCardKeys.getSection("vc_05_job_title");
				insertSectionHeaderIfNeeded(section);
				mTempContactData.add(new ParcelablePair("vc_05_job_title", jobTitle));
				companyArray.add("vc_05_job_title");
			}
		}
		orgCur.close();
	}
	
	/**
	 * Appends birthday, anniversary and other events; any other event type is ignored because the
	 * switch has no default.
	 */
	private void extractEvents(Uri uri, String id) {

		ArrayList<Pair<Integer, String> > eventsArray = new ArrayList<Pair<Integer, String> >(); 

		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");

		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };

		Cursor eventCur = getContentResolver().query(uri, null, 
				where,
				whereParams, null);

		while (eventCur.moveToNext()) {
			int type = eventCur.getInt(eventCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
			// The stored date is not trimmed; a null date is skipped by each case, and duplicates
			// are found by type and raw date.
			String event = eventCur.getString(eventCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA));
			
			switch (type) {
			case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
				Pair<Integer, String> anniversaryPair = new Pair<Integer, String>(type, event);
				if ((event != null) && (!eventsArray.contains(anniversaryPair))) {
						int section = VCardKeys.getSection("vc_29_anniversary");
						insertSectionHeaderIfNeeded(section);
						// DateHelper returns an array, and element 1 of it is what the row shows.
						String [] formattedDate = DateHelper.getFormattedDate(getApplicationContext(), event);
						mTempContactData.add(new ParcelablePair("vc_29_anniversary", formattedDate[1]));
						eventsArray.add(anniversaryPair);
				}
				break;
			case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
				Pair<Integer, String> otherEventPair = new Pair<Integer, String>(type, event);
				if ((event != null) && (!eventsArray.contains(otherEventPair))) {
					int section = VCardKeys.getSection("vc_30_other_event");
					insertSectionHeaderIfNeeded(section);
					String [] formattedDate = DateHelper.getFormattedDate(getApplicationContext(), event);
					mTempContactData.add(new ParcelablePair("vc_30_other_event", formattedDate[1]));
					eventsArray.add(otherEventPair);
				}
				break;
			case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
				Pair<Integer, String> birthdayPair = new Pair<Integer, String>(type, event);
				if ((event != null) && (!eventsArray.contains(birthdayPair))) {
					int section = VCardKeys.getSection("vc_28_birthday");
					insertSectionHeaderIfNeeded(section);
					String [] formattedDate = DateHelper.getFormattedDate(getApplicationContext(), event);
					mTempContactData.add(new ParcelablePair("vc_28_birthday", formattedDate[1]));
					eventsArray.add(birthdayPair);
				}
				break;
			}
		}
		eventCur.close();
	}
	
	/**
	 * Lists only the first non-empty trimmed note; the marker list just records that a note was
	 * added.
	 */
	private void extractNotes(Uri uri, String id) {
		
		ArrayList<String> notesArray = new ArrayList<String>();

		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");
		
		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
		Cursor notesCur = getContentResolver().query(uri, null,
				where,
				whereParams, null);
		while (notesCur.moveToNext()) {
			String notes = notesCur.getString(notesCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			if (notes != null) {
				String notesTrimmed = notes.trim();
				if ((!notesTrimmed.isEmpty()) && (!notesArray.contains("vc_32_notes"))) {
					int section = VCardKeys.getSection("vc_32_notes");
					insertSectionHeaderIfNeeded(section);
					mTempContactData.add(new ParcelablePair("vc_32_notes", notesTrimmed));
					notesArray.add("vc_32_notes");
				}
			}
		}
		notesCur.close();
	}
	
	/**
	 * Every non-empty trimmed URL becomes its own row; this query does no duplicate check.
	 */
	private void extractWebSite(Uri uri, String id) {
		
		String where = ContactsContract.Data.MIMETYPE + " = ?" + ((id != null) ? (" AND " + ContactsContract.Data.CONTACT_ID + " = " + id) : "");
		
		String[] whereParams = new String[] { ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
		Cursor webSiteCur = getContentResolver().query(uri, null,
				where,
				whereParams, null);
		while (webSiteCur.moveToNext()) {
			String webSite = webSiteCur.getString(webSiteCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
			if (webSite != null) {
				String webSiteTrimmed = webSite.trim();
				if (!webSiteTrimmed.isEmpty()) {
					int section = VCardKeys.getSection("vc_31_website");
					insertSectionHeaderIfNeeded(section);
					mTempContactData.add(new ParcelablePair("vc_31_website", webSiteTrimmed));
				}
			}
		}
		webSiteCur.close();
	}
	
	/**
	 * Builds the vCard text from the rows whose check is set, with the photo attached only under
	 * the rule stated inside.
	 */
	public String prepareVCard() {
		SparseBooleanArray checkedProperties;
		String encodedPhoto;
		// The photo goes into the vCard only when the picture header is visible and its checkbox
		// checked. A removed header is always hidden too; a header scrolled out of view still counts.
		if (m_Header.getVisibility() == View.VISIBLE){
			if (mProfilePictureCheckbox.isChecked())
				encodedPhoto = getEncodedProfilePicture();
			else
				encodedPhoto = null;
		}
		else {
			encodedPhoto = null;
		}
		
		// ListView positions count the header, so each key is shifted down by the header count;
		// e.g. with the header attached, position 3 maps to row index 2. Without a header,
		// positions already match indices in mTempContactData.
		if (mListView.getHeaderViewsCount() > 0) {
			SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
			checkedProperties = new SparseBooleanArray(checkedPositions.size());
			for (int i = 0; i < checkedPositions.size(); i++) {
				// Both true and false entries are copied, so the generator sees positions that
				// were unchecked as well as checked ones.
				checkedProperties.put(checkedPositions.keyAt(i) - mListView.getHeaderViewsCount(), checkedPositions.valueAt(i));
			}
		}
		else
			checkedProperties = mListView.getCheckedItemPositions();
		
		String vCard = VCard.generateVCardFromList(mTempContactData, checkedProperties, encodedPhoto);
		return vCard;
	}
	
	/**
	 * Writes the vCard to a file, builds a subject and body, and opens a chooser of apps that can
	 * send it.
	 */
	public void prepareAndSendVCard() {
		DBAdapter dbAdapter = DBAdapter.getDbAdapter(this);
		String senderName;
		String contactName = "";
		// The sender's first name comes from the local database; when blank after trimming, the
		// text "A friend" is used instead.
		senderName = dbAdapter.fetchFirstName().trim();
		if (senderName.isEmpty())
			senderName = "A friend";
		
		// E.g. firstName Ann and an empty lastName give "Ann"; both empty give an empty name,
		// which selects the no-name strings and the file name contact_card.
		if (firstName != null)
			contactName += firstName + ((lastName != null && !lastName.isEmpty()) ? " " + lastName : "");
		contactName = contactName.trim();
		
		String path = VCard.saveToFile(prepareVCard(), (!contactName.isEmpty() ? contactName : "contact_card"), -1, this);
		String subject, emailBody;
		if (contactName.isEmpty()) {
			subject = getString(R.string.msg_new_friends_contact_subject_noname,
					senderName);
		} else {
			subject = getString(R.string.msg_new_friends_contact_subject, 
					senderName, contactName);
		}

		// Subject and body come from string resources picked by whether a contact name exists and,
		// for the body, by premium status.
		if (Verify.isPremiumEnabled(getApplicationContext())) {
		if (contactName.isEmpty()) {
				emailBody = getString(R.string.msg_new_friends_contact_body_premium_noname,
						senderName);
		} else {
				emailBody = getString(R.string.msg_new_friends_contact_body_premium, 
						senderName, contactName);
			}
		} else {
			if (contactName.isEmpty()) {
				emailBody = getString(R.string.msg_new_friends_contact_body_noname,
						senderName);
			} else {
				emailBody = getString(R.string.msg_new_friends_contact_body, 
						senderName, contactName);
			}
		}

		// When no file path is returned or the file does not exist, nothing is shown and no
		// chooser opens.
		if (path != null) {
			File contactFile = new File(path);
			if (contactFile.exists() ) {
				Uri uri = Uri.fromFile(contactFile);
				Intent chooserIntent = VCardSendIntentResolver.getActivityList(subject, emailBody, uri, this);
				// With no suitable app the chooser is null, and a short toast reports it.
				if (chooserIntent != null) {
					FlurryHelper.logEvent("Card shared");
					startActivity(chooserIntent);
				} else {
					Toast toast = Toast.makeText(this.getApplicationContext(), "", Toast.LENGTH_SHORT);
					toast.setText("Could not find appropriate share applications.");
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Returns the displayed picture as quality-100 JPEG bytes, base64-encoded on a single
	 * line.
	 */
	private String getEncodedProfilePicture() {
		// The cast requires the image view to hold a BitmapDrawable, which setImageBitmap provides
		// once a photo has been shown.
		BitmapDrawable drawable = (BitmapDrawable) mProfilePicture.getDrawable();
		Bitmap bm = drawable.getBitmap();
		ByteArrayOutputStream baos= new  ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG,100, baos);
		return Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The photo checkbox, the rows, the one-time flags and the parsed photo bytes are saved so
		// a recreated activity restores them rather than loading again.
		outState.putBoolean(PICTURE_CHECKED_KEY,mProfilePictureCheckbox.isChecked());
		outState.putParcelableArrayList(PARCELABLE_PAIR_LIST, mTempContactData);
		outState.putBoolean(CHECK_ALL_ITEMS, mCheckAll);
		outState.putBoolean(PARSE_VCARD, mParseVCard);
		outState.putByteArray(PARSE_VCARD_PHOTO, mParsedPhoto);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the photo checkbox, then recomputes the select-all box, which depends on it.
		if (savedInstanceState != null && savedInstanceState.containsKey(PICTURE_CHECKED_KEY)) {
			mProfilePictureCheckbox.setChecked(savedInstanceState.getBoolean(PICTURE_CHECKED_KEY, false));
		}
		changeAllChecked();
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onItemCheckChanged(StringPairsArrayAdapter adapter, int position) {
		// when the check state changes, update the "Select all" CB
		changeAllChecked();
	}

	@Override
	public void onStart() {
		// The timed event started here is closed in onStop; foreground and stopped times are
		// recorded through FlurryHelper in onStart and onPause.
		super.onStart();
		FlurryHelper.startSession(this);
		FlurryHelper.logEvent("Share friend's card",true);
		FlurryHelper.addTimeForegroundArrayList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		FlurryHelper.addTimeStoppedArrayList();
	}
	
	@Override
	public void onStop() {
			super.onStop();
		FlurryHelper.endTimedEvent("Share friend's card");
	    FlurryHelper.endSession(this);
	}
	
	@Override
	public void onItemCheckChangedUnpaid() {
		SharedPreferences shPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (shPreferences.getBoolean("show_unpaid_dialog_fields", true)) {
			FragmentManager fm = getSupportFragmentManager();
		    AlertDialogUnpaidFragment.newInstance(
		    		getResources().getString(R.string.dialog_unpaid_title), 
		    		getResources().getString(R.string.dialog_unpaid_msg),
		    		getResources().getString(R.string.dialog_unpaid_cb_msg))
		    	.show(fm, UNPAID_DIALOG_TAG);
		}
		else
			Toast.makeText(getApplicationContext(), R.string.toast_unpaid, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onGoToPlayStore(boolean cbChecked, String tag) {
		if (cbChecked) {
			SharedPreferences shPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = shPreferences.edit();
			editor.putBoolean("show_unpaid_dialog_fields", false);
			// commit writes the preference at once, before the activity finishes below.
			editor.commit();
		}
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri
							.parse("market://details?id=com.deploy.sbckey")));
		} catch (Exception e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri
							.parse("http://play.google.com/store/apps/details?id=com.deploy.sbckey")));
		}
		finish();
	}
	
	@Override
	public void onOkPressed(boolean cbChecked, String tag) {
		if (cbChecked) {
			SharedPreferences shPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = shPreferences.edit();
			editor.putBoolean("show_unpaid_dialog_fields", false);
			editor.commit();
		}
	}	
	
	/**
	 * Section of the last header appended. It starts at -1 so the first row always gets a header,
	 * and it is shared across every extract helper.
	 */
	private int mCurrentSection = -1;
	
	/**
	 * E.g. rows in sections 1, 1, 2 give header(1), row, row, header(2), row. A header row's key
	 * comes from sSectionIdToTag and its value is the section number as text.
	 */
	private void insertSectionHeaderIfNeeded(int section) {
		if (section != mCurrentSection) {
			mTempContactData.add(new ParcelablePair(
					VCardKeys.sSectionIdToTag.get(section), String.valueOf(section)));
			mCurrentSection = section;
		}
	}
	
	/**
	 * Decides where the picture should be set. Displays either the picture of the contact
	 * or the "Select all" CB
	 * @param photoArray Photo from a VCard. If no photo <code>null</code>. 
	 * 					 If photo exists then <code>byte[]</code> 
	 */
	private void setupPictureFromParsedVCard(byte[] photoArray) {
		
		// With photo bytes the header is shown with the decoded image, and its own select-all box
		// becomes the active one.
		if (photoArray != null) {
			Bitmap bm = BitmapFactory.decodeByteArray(photoArray, 0,
					photoArray.length);
			m_Header.setVisibility(View.VISIBLE);
			mProfilePicture.setImageBitmap(bm);
			mHasPhotoVcardParser = true;
			mProfileSelectAllCheckbox = (CheckedTextView) m_Header
					.findViewById(R.id.check_all_checkbox);
			findViewById(R.id.check_all_checkbox_no_picture).setVisibility(
					View.GONE);
			mProfileSelectAllCheckbox
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectAllCheckboxOnClick(v);
						}
					});
		} 

		// If there is no photo display the "Select all" CB
		if (!mHasPhotoVcardParser) {
			findViewById(R.id.check_all_checkbox_no_picture).setVisibility(
					View.VISIBLE);
			mProfileSelectAllCheckbox = (CheckedTextView) findViewById(R.id.check_all_checkbox_no_picture);
			mListView.removeHeaderView(m_Header);
			m_Header.setVisibility(View.GONE);
			mProfileSelectAllCheckbox
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectAllCheckboxOnClick(v);
						}
					});
		}
		// Runs the select-all click once at setup, so rows parsed from a file start out selected
		// within the premium rules.
		mProfileSelectAllCheckbox.performClick();
	}
	
	/**
	 * CB onClick to avoid code repetition
	 * @param v the clicked "Select all" CB
	 */
	private void selectAllCheckboxOnClick(View v) {
	CheckedTextView ctv = (CheckedTextView) v;
	ctv.toggle();
	mChecked = ctv.isChecked();
	ListView tempListView = getListView();
		int size = tempListView.getAdapter().getCount();
	if (mIsPremiumEnabled || !mChecked) {
			for (int i = tempListView.getHeaderViewsCount(); i < size; i++)
			tempListView.setItemChecked(i, mChecked);
	} else {
		long[] checkedItems = tempListView.getCheckedItemIds();
		int itemsChecked = checkedItems.length;
			for (int i = tempListView.getHeaderViewsCount(); i < size; i++) {
				// A null item is skipped before the cast; section rows are recognized by the
				// vc_section_ substring and never checked here.
				if (tempListView.getItemAtPosition(i) != null && !((String) tempListView.getItemAtPosition(i))
						.contains("vc_section_"))
					if (!tempListView.isItemChecked(i)) {
				if (itemsChecked >= 4)
					break;
				tempListView.setItemChecked(i, mChecked);
				itemsChecked++;
			}
		}
	}
	// Keeps the photo checkbox in step with the select-all state.
	if (mProfilePictureCheckbox != null)
		mProfilePictureCheckbox.setChecked(mChecked);	
	}
}
