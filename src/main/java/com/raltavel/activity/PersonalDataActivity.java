/*
 * Edits the user's own contact card: names, notes, a profile picture and repeatable rows for
 * phones, emails, organization, instant messaging, addresses, events and websites. Stored values
 * come from DBAdapter into rows inflated per section, and savePersonalData writes them back on a
 * background task. A snapshot taken by saveInitialState is compared by initialDataSetChanged on
 * every edit, and the result enables or dims the save item and decides whether leaving asks for
 * confirmation. Imports from the device owner profile or a picked contact go through
 * CursorLoaders, then clearLayout and setDataFromLoader refill the form. Export turns the form
 * into a batch of inserts and updates on the Contacts provider's profile raw contact. Picture
 * requests return through onActivityResult, optionally through a crop activity, and set the shown
 * picture and its flags.
 */
package com.raltavel.activity;

import static android.content.ContentProviderOperation.newInsert;
import static android.content.ContentProviderOperation.newUpdate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.data.Constants;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.FieldTriplet;
import com.raltavel.data.ParcelablePair;
import com.raltavel.data.ProfileData;
import com.raltavel.fragment.AlertDialogFragment;
import com.raltavel.fragment.ConfirmationDialogFragment;
import com.raltavel.fragment.DatePickerFragment;
import com.raltavel.fragment.DontShowAgainDialog;
import com.raltavel.fragment.ImagePickerDialog;
import com.raltavel.util.BitmapTools;
import com.raltavel.util.DateHelper;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;
import com.raltavel.util.VCardKeys;
import com.raltavel.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Every dialog, loader, date picker and image picker callback lands in this activity, and
 * registering it as TextWatcher on each EditText lets onTextChanged recompute the save item's
 * state on each keystroke.
 */
public class PersonalDataActivity extends SherlockFragmentActivity implements ConfirmationDialogFragment.ConfirmationDialogFragmentDelegate, AlertDialogFragment.AlertDialogFragmentDelegate,
		DontShowAgainDialog.DontShowAgainDialogFragmentDelegate, LoaderManager.LoaderCallbacks<Cursor>, DatePickerDialog.OnDateSetListener, ImagePickerDialog.ImagePickerDialogDelegate, TextWatcher {

	private static final String TAG = "PersonalDataActivity";
	/**
	 * Item ids handed to menu.add in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected; MENU_SAVE is also looked up by setSaveButtonState and dimSaveIcon.
	 */
	private static final int MENU_SAVE = 40005;
	private static final int MENU_IMPORT_ME = 40006;
	private static final int MENU_IMPORT_CONTACTS = 40007;
	private static final int MENU_EXPORT_ME = 40008;
	/**
	 * Each name EditText carries the store row id in its R.id.property_value_id tag, with -1 for a
	 * value that has no stored row yet; savePersonalData passes this tag to insertVCardProperty.
	 */
	private EditText mFirstNameField;
	private EditText mMiddleNameField;
	private EditText mLastNameField;
	/**
	 * Point at an organization row's EditText; addField sets them from the row's spinner position
	 * when the row is built, and exportToPersonalProfile resets and sets them again from the rows'
	 * current types.
	 */
	private EditText mCompanyNameField;
	private EditText mJobTitleField;
	private EditText mNotesField;
	/**
	 * Uri of the picture on screen. It is saved across rotation, read first by setProfilePicture,
	 * and deleteFolder spares the cache file whose path matches it.
	 */
	private Uri mProfilePictureUri;
	/**
	 * Spinners of the last organization rows that addField assigned; onRestoreInstanceState resets
	 * their selection when they exist.
	 */
	private Spinner mCompanySpinner;
	private Spinner mJobTitleSpinner;
	private ImageView mProfilePicture;
	
	/**
	 * Created anew on each tap on the picture frame and shown under the fragment tag "dialog",
	 * which onImageSelected uses to dismiss it.
	 */
	private ImagePickerDialog mImagePickerDialog;
	private DBAdapter mDbAdapter;
	/**
	 * The section layout tags. savePersonalData, saveInitialState and
	 * initialDataSetChanged all walk the sections in this order, and the last two must keep
	 * matching. initializeFields tags no view with NOTE_LAYOUT_TAG, so that lookup finds nothing.
	 */
	private final int[] mFieldSetTags = new int[] { PHONE_LAYOUT_TAG, EMAIL_LAYOUT_TAG, COMPANY_LAYOUT_TAG, IM_LAYOUT_TAG, ADDRESS_LAYOUT_TAG, EVENT_LAYOUT_TAG, NOTE_LAYOUT_TAG, WEBSITE_LAYOUT_TAG };
	/**
	 * Keys for the instance-state Bundle; HIDE_IMPORT_ME_OPTION_KEY is the exception and lives in
	 * the default SharedPreferences.
	 */
	private static final String HAS_PICTURE_KEY = "has_profile_picture";
	private static final String PICTURE_CHANGED_KEY = "profile_picture_changed";
	private static final String EXIT_DIALOG_TAG = "dialog_exit";
	private static final String IMPORT_ME_DIALOG_TAG = "dialog_import_me";
	private static final String CAMERA_SHOT_ID_KEY = "key_camera_shot_id";
	private static final String SAVE_ME_DIALOG_TAG = "dialog_save_me";
	private static final String IMPORT_CONTACT_DIALOG_TAG = "dialog_import_contact";
	private static final String DATE_PICKER_DIALOG_TAG = "dialog_date_picker";
	private static final String START_DIALOG_ON_BACK = "dialog_on_back";
	/**
	 * Preference set to true once an import from the owner profile is requested or succeeds;
	 * onCreate copies it into mHideImportMeOption, and onCreateOptionsMenu then leaves out the
	 * import-me item.
	 */
	private static final String HIDE_IMPORT_ME_OPTION_KEY = "show_import_me";
	private static final String HIDE_IMPORT_ME_OPTION_STATE_KEY = "show_me_profile";
	private static final String AUTO_SAVE_KEY = "auto_save_after_import";
	/**
	 * A plain view tag, not a keyed one, so findViewWithTag in onDateSet finds the event button
	 * whose date picker is open.
	 */
	private static final String ACTIVE_EVENT_BUTTON_TAG = "active_event_button";
	private static final String PROFILE_PIC_KEY = "profile_pic_state";
	private static final String FIRST_NAME_KEY = "first_name_state";
	private static final String MIDDLE_NAME_KEY = "middle_name_state";
	private static final String LAST_NAME_KEY = "last_name_state";
	private static final String NOTES_KEY = "notes_state";
	private static final String PHONES_KEY = "phones_state";
	private static final String DELETE_OLD_DATA_SET_KEY = "delete_old_data_set";
	private static final String EMAILS_KEY = "emails_state";
	private static final String COMPANY_NAME_KEY = "company_name_state";
	private static final String JOB_TITLE_KEY = "job_title_state";
	private static final String ADDRESSES_KEY = "addresses_state";
	private static final String IMS_KEY = "ims_state";
	private static final String EVENTS_KEY = "events_state";
	private static final String INITIAL_VALUES_KEY = "initial_values";
	private static final String INITIAL_TYPES_KEY = "initial_types";
	private static final String CAMERA_REQUIRES_EXTRA_OUTPUT_KEY = "camera_requires_extra_output";
	private static final String CONTEXT_ROTATION = "context_rotation";
	private static final String WEBSITE_KEY = "website_state";
	
	/**
	 * Each section container is tagged with one of these Integers, and initializeFields also gives
	 * the section's plus icon the same value as its view id, so addFieldListener can switch on
	 * v.getId().
	 */
	private static final int PHONE_LAYOUT_TAG = 70001;
	private static final int EMAIL_LAYOUT_TAG = 70002;
	private static final int COMPANY_LAYOUT_TAG = 70003;
	private static final int IM_LAYOUT_TAG = 70004;
	private static final int ADDRESS_LAYOUT_TAG = 70005;
	private static final int EVENT_LAYOUT_TAG = 70006;
	private static final int NOTE_LAYOUT_TAG = 70007;
	private static final int WEBSITE_LAYOUT_TAG = 70008;
	
	/**
	 * Request codes for startActivityForResult. Whatever the source, a crop started by
	 * cropImageIfSupported comes back as REQUEST_CROP_PICTURE.
	 */
	private static final int REQUEST_GET_LOCAL_IMAGE = 50001;
	private static final int REQUEST_TAKE_PICTURE_USING_NORMAL_SETUP = 50002;
	private static final int REQUEST_PICK_CONTACT = 50003;
	private static final int REQUEST_CROP_PICTURE = 50004;
	private static final int REQUEST_GET_FACEBOOK_IMAGE = 50005;
	private static final int REQUEST_TAKE_PICTURE_USING_EXTRA_OUTPUT = 50006;
	
	/**
	 * Loader ids; onCreateLoader builds a query per id and onLoadFinished dispatches on
	 * loader.getId().
	 */
	private static final int CONTACT_LOADER = 60001;
	private static final int ME_LOADER = 60002;
	
	/**
	 * MediaStore id of the last camera image, or -1 when the camera's uri did not end in a number;
	 * deleteCameraShot ignores negative ids.
	 */
	private long mLastCameraShotId = -1;
	/**
	 * True while a real picture, not the placeholder, is shown. storeProfilePicture writes a PNG
	 * only then and otherwise deletes the stored file, and export writes a display photo only
	 * then.
	 */
	private boolean mHasProfilePicture = false;
	/**
	 * Once true, initialDataSetChanged reports a change whenever the first name is non-empty,
	 * without looking at any field.
	 */
	private boolean mProfilePictureChanged = false;
	/**
	 * Set by onBackPressed so OK in the exit dialog finishes with RESULT_CANCELED; Up leaves it
	 * false, so the same OK finishes with RESULT_OK and a "result" extra.
	 */
	private boolean mStartDialogOnBack = false;
	private boolean mHideImportMeOption = false;
	/**
	 * Snapshot from saveInitialState. Values begin with first, middle and last name and, if the
	 * notes field exists, notes, followed by one value per row; types hold one entry per row only.
	 * With notes the two lists therefore differ in size by 4.
	 */
	private ArrayList<String> mInitialValues = new ArrayList<String>();
	private ArrayList<String> mInitialTypes = new ArrayList<String>();
	/**
	 * Null until onCreateOptionsMenu runs; until then updateMenu, setSaveButtonState and
	 * dimSaveIcon do nothing.
	 */
	private Menu mMenu;
	/**
	 * Set when an import starts. savePersonalData then deletes all stored data before inserting,
	 * and savePersonalDataTask reports it through the "sbc_create_new_profiles" extra.
	 */
	private boolean mDeleteOldDataSet = false;
	/**
	 * When true, a camera request names its own output file through alternativeCameraRequest
	 * instead of expecting a uri in the result.
	 */
	private boolean m_CameraRequiresExtraOutput = false;
	/**
	 * Armed only by OK in the startup import dialog; after a successful owner-profile import the
	 * form is then saved at once and the activity finishes.
	 */
	private boolean mAutoSaveAfterImport = false;
	/**
	 * Kept across rotation under CONTEXT_ROTATION and reset to -1 whenever an image option is
	 * chosen.
	 */
	private int mContextVisibleViewPosition = -1;
	
	/**
	 * Loaders can deliver a result again, for instance when the activity restarts; each flag lets
	 * only the first result after a request start an import, and onLoadFinished clears it.
	 */
	private boolean mExpectingContactLoaderResult = false;
	private boolean mExpectingMeLoaderResult = false;
	
	/**
	 * The activity itself; used where a Context is needed for the internal files folder when
	 * external storage is not mounted.
	 */
	private Context mContext = this;
	
	/**
	 * Adds one empty row to the section whose plus icon was tapped; the icon's id is the section's
	 * layout tag, set in initializeFields.
	 */
	private final View.OnClickListener addFieldListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			switch (v.getId()) {
				case PHONE_LAYOUT_TAG: {
					// No type leaves the spinner at its first entry, no value leaves the field
					// empty, and -1 keeps addField from setting an id tag, so the row is saved as
					// new.
					addField(null, null, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				}
				case EMAIL_LAYOUT_TAG: {
					addField(null, null, -1, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);
					break;
				}
				case COMPANY_LAYOUT_TAG: {
					addField(null, null, -1, COMPANY_LAYOUT_TAG, R.array.custom_fields_organization);
					break;
				}
				case IM_LAYOUT_TAG: {
					addField(null, null, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				}
				case ADDRESS_LAYOUT_TAG: {
					addField(null, null, -1, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);
					break;
				}
				case EVENT_LAYOUT_TAG: {
					addField(null, null, -1, EVENT_LAYOUT_TAG, R.array.custom_fields_event);
					break;
				}
				case WEBSITE_LAYOUT_TAG: {
					addField(null, null, -1, WEBSITE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				}
			}
		}
	};

	/**
	 * Opens the date picker for an event row. Only one button holds ACTIVE_EVENT_BUTTON_TAG at a
	 * time, so onDateSet writes into the button clicked last.
	 */
	private final View.OnClickListener mEventButtonOcl = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final LinearLayout rootView = (LinearLayout) PersonalDataActivity.this.findViewById(R.id.personal_data_root);
			final View button = rootView.findViewWithTag(ACTIVE_EVENT_BUTTON_TAG);
			if (button != null) {
				// Clear earlier active button
				button.setTag(null);
			}
			// Set current button as active button
			v.setTag(ACTIVE_EVENT_BUTTON_TAG);

			// The raw tag holds the date as set by addField or onDateSet, or "dummy" for an empty
			// row; it is parsed to start the picker on the row's current date.
			final String rawDate = (String) v.getTag(R.id.event_value_raw);
			final Date currentDate = DateHelper.parseRawDate(rawDate);
			final GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(currentDate);

			// Calendar.MONTH is zero-based here, as DatePicker expects; onDateSet adds 1 again
			// when it builds the raw value.
			final SherlockDialogFragment newFragment = DatePickerFragment.newInstance(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));

			newFragment.show(getSupportFragmentManager(), DATE_PICKER_DIALOG_TAG);
		}
	};

	/* ---------------------------------------------------- */
	/* Lifecycle functions */
	/* ---------------------------------------------------- */

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Once a camera returned no data, the saved preference wins on every later start; until
		// then Verify decides from the device whether to use the EXTRA_OUTPUT request.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if(sharedPreferences.contains("camera_requires_extra_output_key")){
			m_CameraRequiresExtraOutput = sharedPreferences.getBoolean("camera_requires_extra_output_key", false);
		}else{
			m_CameraRequiresExtraOutput = Verify.shouldUseAlternateCameraRequest(getApplicationContext());
		}

		if (sharedPreferences.contains(HIDE_IMPORT_ME_OPTION_KEY)) {
			mHideImportMeOption = sharedPreferences.getBoolean(HIDE_IMPORT_ME_OPTION_KEY, false);
		}
		
		mDbAdapter = DBAdapter.getDbAdapter(getApplicationContext());

		// Simple state is restored before init, because init calls setProfilePicture, which reads
		// mProfilePictureUri first.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(INITIAL_TYPES_KEY)) {
				mInitialTypes = savedInstanceState.getStringArrayList(INITIAL_TYPES_KEY);
			}

			if (savedInstanceState.containsKey(INITIAL_VALUES_KEY)) {
				mInitialValues = savedInstanceState.getStringArrayList(INITIAL_VALUES_KEY);
			}

			if (savedInstanceState.containsKey(CAMERA_SHOT_ID_KEY)) {
				mLastCameraShotId = savedInstanceState.getLong(CAMERA_SHOT_ID_KEY);
			}

			if (savedInstanceState.containsKey(PROFILE_PIC_KEY)) {
				mProfilePictureUri = Uri.parse(savedInstanceState.getString(PROFILE_PIC_KEY));
			}

			mDeleteOldDataSet = savedInstanceState.getBoolean(DELETE_OLD_DATA_SET_KEY, false);
			mProfilePictureChanged = savedInstanceState.getBoolean(PICTURE_CHANGED_KEY, false);
			mStartDialogOnBack = savedInstanceState.getBoolean(START_DIALOG_ON_BACK);
			mHasProfilePicture = savedInstanceState.getBoolean(HAS_PICTURE_KEY, false);
			mAutoSaveAfterImport = savedInstanceState.getBoolean(AUTO_SAVE_KEY, false);
			mHideImportMeOption = savedInstanceState.getBoolean(HIDE_IMPORT_ME_OPTION_STATE_KEY, false);
			mContextVisibleViewPosition = savedInstanceState.getInt(CONTEXT_ROTATION);
		}

		// init builds empty sections only; rows come from loadPersonalData on a fresh start or
		// from onRestoreInstanceState after recreation.
		init();
		if (savedInstanceState == null) {
			loadPersonalData();
			// The snapshot must be taken right after loading so it holds the stored values; after
			// recreation it comes back from the Bundle instead.
			saveInitialState();
			showImportMeDialog();
		}
		mFirstNameField.requestFocus();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Cancelled is the default result, so leaving by Back without changes reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Inflates the screen, appends the sections in a fixed order, wires the picture frame and the
	 * name fields, and shows the stored or restored picture.
	 */
	private void init() {
		setContentView(R.layout.personal_data);

		// Sections are appended to the root in call order, so organization comes first and notes
		// last; clearLayout repeats the same order.
		initializeFields(COMPANY_LAYOUT_TAG, R.string.organization);
		initializeFields(PHONE_LAYOUT_TAG, R.string.phone);
		initializeFields(EMAIL_LAYOUT_TAG, R.string.email_address);
		initializeFields(IM_LAYOUT_TAG, R.string.instants_msg);
		initializeFields(ADDRESS_LAYOUT_TAG, R.string.address);
		initializeFields(EVENT_LAYOUT_TAG, R.string.event);
		initializeFields(WEBSITE_LAYOUT_TAG, R.string.website);
		initializeFields(NOTE_LAYOUT_TAG, R.string.notes);

		final Button b = (Button) findViewById(R.id.addField);
		b.setVisibility(View.GONE);

		mProfilePicture = (ImageView) findViewById(R.id.profile_picture);

		final FrameLayout profilePictureFrame = (FrameLayout) findViewById(R.id.profile_picture_frame);
		final FragmentManager fm = getSupportFragmentManager();

		profilePictureFrame.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(final View v) {

				// The third argument to the picker is true when the shown bitmap matches the
				// placeholder; sameAs compares pixels and exists from API 12, while older devices
				// fall back to equals, which is an identity check on Bitmap.
				final Bitmap shownBitmap = ((BitmapDrawable) mProfilePicture.getDrawable()).getBitmap();
				final Bitmap placeholderBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_contact_picture)).getBitmap();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					mImagePickerDialog = ImagePickerDialog.newInstance(getString(R.string.image_picker_title), true, shownBitmap.sameAs(placeholderBitmap), true);
				} else {
					mImagePickerDialog = ImagePickerDialog.newInstance(getString(R.string.image_picker_title), true, shownBitmap.equals(placeholderBitmap), true);
				}

				mImagePickerDialog.show(fm, "dialog");
			}
		});

		// NAME
		mFirstNameField = (EditText) findViewById(R.id.first_name_field);
		// -1 marks a name without a stored row; loadPersonalData and onRestoreInstanceState
		// replace it with a real id.
		mFirstNameField.setTag(R.id.property_value_id, Long.valueOf(-1));
		mFirstNameField.addTextChangedListener(this);

		mMiddleNameField = (EditText) findViewById(R.id.middle_name_field);
		mMiddleNameField.setTag(R.id.property_value_id, Long.valueOf(-1));
		mMiddleNameField.addTextChangedListener(this);

		mLastNameField = (EditText) findViewById(R.id.last_name_field);
		mLastNameField.setTag(R.id.property_value_id, Long.valueOf(-1));
		mLastNameField.addTextChangedListener(this);

		setProfilePicture();
	}

	/**
	 * Saves the flags, the three names, notes and the row data, so onRestoreInstanceState can
	 * rebuild the rows into the empty sections init creates. The organization rows are saved
	 * like the other sections' rows.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		
		outState.putBoolean(CAMERA_REQUIRES_EXTRA_OUTPUT_KEY, m_CameraRequiresExtraOutput);
		
		// Only a real shot id is saved; without the key onCreate keeps the -1 default.
		if (mLastCameraShotId > -1) {
			outState.putLong(CAMERA_SHOT_ID_KEY, mLastCameraShotId);
		}

		outState.putBoolean(HAS_PICTURE_KEY, mHasProfilePicture);
		outState.putBoolean(PICTURE_CHANGED_KEY, mProfilePictureChanged);
		outState.putBoolean(DELETE_OLD_DATA_SET_KEY, mDeleteOldDataSet);
		outState.putBoolean(START_DIALOG_ON_BACK, mStartDialogOnBack);
		outState.putBoolean(AUTO_SAVE_KEY, mAutoSaveAfterImport);
		outState.putBoolean(HIDE_IMPORT_ME_OPTION_STATE_KEY, mHideImportMeOption);

		if (mProfilePictureUri != null) {
			outState.putString(PROFILE_PIC_KEY, mProfilePictureUri.toString());
		}

		// Text and id tag are saved as a pair of strings; onRestoreInstanceState turns the id back
		// with Long.valueOf, e.g. "-1" becomes -1.
		final ParcelablePair firstNameState = new ParcelablePair(mFirstNameField.getText().toString(), String.valueOf(mFirstNameField.getTag(R.id.property_value_id)));
		outState.putParcelable(FIRST_NAME_KEY, firstNameState);

		final ParcelablePair middleNameState = new ParcelablePair(mMiddleNameField.getText().toString(), String.valueOf(mMiddleNameField.getTag(R.id.property_value_id)));
		outState.putParcelable(MIDDLE_NAME_KEY, middleNameState);

		final ParcelablePair lastNameState = new ParcelablePair(mLastNameField.getText().toString(), String.valueOf(mLastNameField.getTag(R.id.property_value_id)));
		outState.putParcelable(LAST_NAME_KEY, lastNameState);

		if (mNotesField != null) {
			final ParcelablePair notesState = new ParcelablePair(mNotesField.getText().toString(), String.valueOf(mNotesField.getTag(R.id.property_value_id)));
			outState.putParcelable(NOTES_KEY, notesState);
		}

		outState.putStringArrayList(INITIAL_TYPES_KEY, mInitialTypes);
		outState.putStringArrayList(INITIAL_VALUES_KEY, mInitialValues);

		// Removed rows are only hidden, and collectFieldData skips rows that are not shown, so
		// they are not rebuilt after a rotation.
		final LinearLayout rootView = (LinearLayout) findViewById(R.id.personal_data_root);

		LinearLayout phoneContainer = (LinearLayout) rootView.findViewWithTag(PHONE_LAYOUT_TAG);
		ArrayList<FieldTriplet> fieldList = collectFieldData(phoneContainer);
		outState.putParcelableArrayList(PHONES_KEY, fieldList);

		LinearLayout emailContainer = (LinearLayout) rootView.findViewWithTag(EMAIL_LAYOUT_TAG);
		fieldList = collectFieldData(emailContainer);
		outState.putParcelableArrayList(EMAILS_KEY, fieldList);

		LinearLayout imContainer = (LinearLayout) rootView.findViewWithTag(IM_LAYOUT_TAG);
		fieldList = collectFieldData(imContainer);
		outState.putParcelableArrayList(IMS_KEY, fieldList);

		LinearLayout addressContainer = (LinearLayout) rootView.findViewWithTag(ADDRESS_LAYOUT_TAG);
		fieldList = collectFieldData(addressContainer);
		outState.putParcelableArrayList(ADDRESSES_KEY, fieldList);

		LinearLayout eventContainer = (LinearLayout) rootView.findViewWithTag(EVENT_LAYOUT_TAG);
		fieldList = collectFieldData(eventContainer);
		outState.putParcelableArrayList(EVENTS_KEY, fieldList);
		
		LinearLayout websiteContainer = (LinearLayout) rootView.findViewWithTag(WEBSITE_LAYOUT_TAG);
		fieldList = collectFieldData(websiteContainer);
		outState.putParcelableArrayList(WEBSITE_KEY, fieldList);
		
		LinearLayout companyContainer = (LinearLayout) rootView.findViewWithTag(COMPANY_LAYOUT_TAG);
		fieldList = collectFieldData(companyContainer);
		outState.putParcelableArrayList(COMPANY_NAME_KEY, fieldList);

		outState.putInt(CONTEXT_ROTATION, mContextVisibleViewPosition);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mCompanySpinner != null) {
			mCompanySpinner.setSelection(0);
		}
		if (mJobTitleSpinner != null) {
			mJobTitleSpinner.setSelection(1);
		}
		
		// The restored camera flag overrides the value onCreate read from preferences.
		m_CameraRequiresExtraOutput = savedInstanceState.getBoolean(CAMERA_REQUIRES_EXTRA_OUTPUT_KEY, false);
		
		ParcelablePair field;
		if (savedInstanceState.containsKey(FIRST_NAME_KEY)) {
			field = savedInstanceState.getParcelable(FIRST_NAME_KEY);
			mFirstNameField.setText(field.first);
			// The id is parsed from the string stored in onSaveInstanceState; the "null" that
			// String.valueOf writes for a missing tag would not parse, and the name tags are set
			// in init and never cleared.
			mFirstNameField.setTag(R.id.property_value_id, Long.valueOf(field.second));
		}

		if (savedInstanceState.containsKey(MIDDLE_NAME_KEY)) {
			field = savedInstanceState.getParcelable(MIDDLE_NAME_KEY);
			mMiddleNameField.setText(field.first);
			mMiddleNameField.setTag(R.id.property_value_id, Long.valueOf(field.second));
		}

		if (savedInstanceState.containsKey(LAST_NAME_KEY)) {
			field = savedInstanceState.getParcelable(LAST_NAME_KEY);
			mLastNameField.setText(field.first);
			mLastNameField.setTag(R.id.property_value_id, Long.valueOf(field.second));
		}

		if (mNotesField != null && savedInstanceState.containsKey(NOTES_KEY)) {
			field = savedInstanceState.getParcelable(NOTES_KEY);
			mNotesField.setText(field.first);
			mNotesField.setTag(R.id.property_value_id, Long.valueOf(field.second));
		}

		ArrayList<FieldTriplet> fieldData;

		if ((fieldData = savedInstanceState.getParcelableArrayList(COMPANY_NAME_KEY)) != null) {
			for (FieldTriplet row : fieldData) {
				addField(row.first, row.second, row.third, COMPANY_LAYOUT_TAG, R.array.custom_fields_organization);
			}
		}

		if ((fieldData = savedInstanceState.getParcelableArrayList(PHONES_KEY)) != null) {
			for (FieldTriplet row : fieldData) {
				addField(row.first, row.second, row.third, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
			}
		}

		if ((fieldData = savedInstanceState.getParcelableArrayList(EMAILS_KEY)) != null) {
			for (FieldTriplet row : fieldData) {
				addField(row.first, row.second, row.third, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);
			}
		}

		if ((fieldData = savedInstanceState.getParcelableArrayList(IMS_KEY)) != null) {
			for (FieldTriplet row : fieldData) {
				addField(row.first, row.second, row.third, IM_LAYOUT_TAG, R.array.custom_fields_im);
			}
		}

		if ((fieldData = savedInstanceState.getParcelableArrayList(ADDRESSES_KEY)) != null) {
			for (FieldTriplet row : fieldData) {
				addField(row.first, row.second, row.third, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);
			}
		}

		if ((fieldData = savedInstanceState.getParcelableArrayList(EVENTS_KEY)) != null) {
			for (FieldTriplet row : fieldData) {
				addField(row.first, row.second, row.third, EVENT_LAYOUT_TAG, R.array.custom_fields_event);
			}
		}
		if ((fieldData = savedInstanceState.getParcelableArrayList(WEBSITE_KEY)) != null) {
			for (FieldTriplet row : fieldData) {
				addField(row.first, row.second, row.third, WEBSITE_LAYOUT_TAG, R.array.custom_fields_event);
			}
		}

		mFirstNameField.requestFocus();
	}

	/**
	 * Returns a (type, value, id) triplet for each shown row of one section, in layout order.
	 * Event rows return their raw date tag rather than the button text, so an empty event returns
	 * "dummy", which addField treats as no value.
	 */
	private ArrayList<FieldTriplet> collectFieldData(final LinearLayout container) {
		final ArrayList<FieldTriplet> fieldList = new ArrayList<FieldTriplet>();

		for (int i = 0; i < container.getChildCount(); i++) {
			try {
				// A child that is not a RelativeLayout makes this cast throw; the catch below
				// skips it.
				final RelativeLayout field = (RelativeLayout) container.getChildAt(i);
				final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
				final TextView tv = (TextView) field.findViewById(R.id.editText);

				final String type = spinner != null ? (String) spinner.getSelectedItem() : null;

				String value = null;
				// Button extends TextView, so the same lookup tells event rows, whose value field
				// is a Button, from plain EditText rows.
				if (field.findViewById(R.id.editText) instanceof Button) {
					value = (String) (tv != null && tv.isShown() ? tv.getTag(R.id.event_value_raw) : null);
				} else {
					value = tv != null && tv.isShown() ? tv.getText().toString() : null;
				}
				// Rows without an id tag get -1.
				final Long id = (Long) (tv != null && tv.getTag(R.id.property_value_id) != null ? tv.getTag(R.id.property_value_id) : Long.valueOf(-1));

				if (value != null) {
					fieldList.add(new FieldTriplet(type, value, id));
				}
			} catch (final ClassCastException e) {
				continue;
			}
		}

		return fieldList;
	}

	/**
	 * Builds one empty section and appends it to the root. Tagged sections get a plus icon whose
	 * id is the layout tag; the notes section is not tagged and creates the single notes EditText
	 * instead.
	 */
	private void initializeFields(final int layoutTag, final int textViewId) {

		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root);

		switch (layoutTag) {
			case PHONE_LAYOUT_TAG:
			case EMAIL_LAYOUT_TAG:
			case IM_LAYOUT_TAG:
			case ADDRESS_LAYOUT_TAG:
			case EVENT_LAYOUT_TAG:
			case WEBSITE_LAYOUT_TAG: {
				final LinearLayout addLayout = (LinearLayout) View.inflate(this, R.layout.fields, null);
				addLayout.setTag(layoutTag);
				mainLayout.addView(addLayout);
				final TextView fieldName = (TextView) addLayout.findViewById(R.id.textView);
				fieldName.setText(textViewId);

				final ImageView addFieldPlus = (ImageView) addLayout.findViewById(R.id.add);
				addFieldPlus.setClickable(true);
				// The id links the icon to the case of the same value in addFieldListener.
				addFieldPlus.setId(layoutTag);
				addFieldPlus.setOnClickListener(addFieldListener);

				break;
			}
			case COMPANY_LAYOUT_TAG: {

				final LinearLayout companyLayout = (LinearLayout) View.inflate(this, R.layout.fields_company, null);
				companyLayout.setTag(COMPANY_LAYOUT_TAG);
				mainLayout.addView(companyLayout);
				final TextView fieldName = (TextView) companyLayout.findViewById(R.id.textView);
				fieldName.setText(R.string.organization);

				final ImageView addNewField = (ImageView) companyLayout.findViewById(R.id.add);
				addNewField.setClickable(true);
				addNewField.setId(layoutTag);
				addNewField.setOnClickListener(addFieldListener);
				break;
			}
			case NOTE_LAYOUT_TAG: {
				final RelativeLayout noteLayout = (RelativeLayout) View.inflate(this, R.layout.fields_note, null);
				mainLayout.addView(noteLayout);
				final TextView fieldName = (TextView) noteLayout.findViewById(R.id.textView);
				fieldName.setText(R.string.notes);

				// Each call replaces mNotesField with the new view; clearLayout removes the old
				// notes view by its id before calling this again.
				mNotesField = (EditText) noteLayout.findViewById(R.id.editText);
				mNotesField.setTag(R.id.property_value_id, Long.valueOf(-1));
				mNotesField.addTextChangedListener(this);
				showInputInEditTextFromStart(mNotesField);
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		menu.add(0, MENU_SAVE, 1, R.string.menu_save).setIcon(R.drawable.menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Import-me and export-me rely on ContactsContract.Profile, which exists from Android 4.0,
		// so older devices only get save and import from the address book.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (!mHideImportMeOption) {
				menu.add(0, MENU_IMPORT_ME, 2, R.string.menu_import_me).setIcon(R.drawable.menu_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			menu.add(0, MENU_EXPORT_ME, 3, R.string.menu_export_me).setIcon(R.drawable.menu_export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		menu.add(0, MENU_IMPORT_CONTACTS, 4, R.string.import_from_address_book).setIcon(R.drawable.menu_address_book).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Kept so later edits can enable or dim the save item; updateMenu sets its first state
		// right away.
		mMenu = menu;
		updateMenu();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			// Up with no changes finishes with RESULT_OK and a "result" extra; with changes the
			// exit dialog decides, and because mStartDialogOnBack is false here, its OK also
			// returns RESULT_OK.
			case android.R.id.home: {
				if (initialDataSetChanged()) {
					showDialogOnDataChanges();
				} else {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", true);

					setResult(RESULT_OK, returnIntent);
					finish();
				}
				break;
			}
			case MENU_SAVE: {
				// Disabled first so a second tap cannot start a second save while the task runs;
				// savePersonalDataTask finishes the activity when done.
				setSaveButtonState(false);
				new savePersonalDataTask().execute();
				break;
			}
			case MENU_IMPORT_ME: {
				// With stored data the user confirms first, since an import replaces it; with an
				// empty store the loader starts at once.
				final Cursor cursor = mDbAdapter.fetchAllContactData();
				if (cursor.getCount() > 0) {
					showImportProfileConfirmationDialog(IMPORT_ME_DIALOG_TAG);
				} else {
					// restartLoader drops any earlier ME_LOADER result; the flag lets
					// onLoadFinished act on the new one.
					getSupportLoaderManager().restartLoader(ME_LOADER, null, this);
					mExpectingMeLoaderResult = true;
				}

				break;
			}
			case MENU_IMPORT_CONTACTS: {
				final Cursor cursor = mDbAdapter.fetchAllContactData();
				if (cursor.getCount() > 0) {
					showImportProfileConfirmationDialog(IMPORT_CONTACT_DIALOG_TAG);
				} else {
					openAddressBook();
				}
				break;
			}
			case MENU_EXPORT_ME: {
				// Export needs a first or a last name; whitespace alone counts as empty.
				if (!isNameDefined()) {
					Toast.makeText(getApplicationContext(), R.string.msg_no_name_defined, Toast.LENGTH_LONG).show();
				} else {
					final FragmentManager fm = getSupportFragmentManager();
					final DialogFragment f = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.dialog_title), getResources().getString(R.string.msg_save_me_profile_confirmation));
					f.show(fm, SAVE_ME_DIALOG_TAG);
				}
				break;
			}
		}

		return true;
	}

	protected void openAddressBook() {
		// The picked contact's uri comes back as REQUEST_PICK_CONTACT and is loaded through
		// CONTACT_LOADER.
		final Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(pickContactIntent, REQUEST_PICK_CONTACT);
		
	}

	/* ********************** ACTIVITY RESULTS *******/

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		// Only RESULT_OK results are handled here; a cancelled crop below just deletes the
		// original camera shot.
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			Uri mainUri = null;
			switch (requestCode) {
				case REQUEST_GET_LOCAL_IMAGE: {
					// When a crop app exists it has already been started and the picture will
					// arrive as REQUEST_CROP_PICTURE, so this call returns; without one the picked
					// image is decoded directly.
					if (!cropImageIfSupported(data.getData(), requestCode)) {
						bitmap = prepareProfileBitmap(data.getData());
						mainUri = data.getData();
					} 
					else {
						return;
					}
					
					break;
				}
				case REQUEST_TAKE_PICTURE_USING_NORMAL_SETUP: {
					Uri imageUri = null;
					// Some camera apps return no data; the branch below switches to the
					// EXTRA_OUTPUT request from then on.
					if(data!=null){
						imageUri = data.getData();
					}
										
					if(imageUri != null){
						// A returned MediaStore uri ends in a numeric id. The id is kept so
						// deleteCameraShot can remove the original once a crop finishes or is
						// cancelled. A file uri or other non-numeric segment has no such id, and
						// -1 deletes nothing.
						try {
							mLastCameraShotId = Long.valueOf(imageUri.getLastPathSegment());
						} catch (NumberFormatException e) {
							mLastCameraShotId = -1;
						}
						if (!cropImageIfSupported(imageUri, requestCode)) {
							bitmap = prepareProfileBitmap(imageUri);
							mainUri = imageUri;
							updateMenu();						
						}
						else {
							return;
						}
					}
					else {
						// The camera returned no data; use EXTRA_OUTPUT requests from now on
						m_CameraRequiresExtraOutput = true;
						
						// Stored so that onCreate picks the EXTRA_OUTPUT request on every later
						// start.
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PersonalDataActivity.this);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean("camera_requires_extra_output_key", m_CameraRequiresExtraOutput);
						editor.commit();
						
						// The alert's OK arrives in onOkPressed with tag "dialog_camera_bug",
						// which retakes the picture with alternativeCameraRequest.
						CameraBugAlert cameraBugAlert = new CameraBugAlert();
						cameraBugAlert.execute(0);
						return;
					}
					
					break;
				}
				case REQUEST_PICK_CONTACT:{
					
					final Bundle contactUriBundle = new Bundle();
					// onCreateLoader only receives a Bundle, so the picked uri travels in it as a
					// string under "contact_uri".
					final Uri contactUri = data.getData();
					contactUriBundle.putString("contact_uri", contactUri.toString());

					getSupportLoaderManager().restartLoader(CONTACT_LOADER, contactUriBundle, this);
					
					mExpectingContactLoaderResult = true;
					
					break;
				}
				case REQUEST_CROP_PICTURE: {
					// The crop activity wrote to sbc_temp.jpg in the app's external Pictures
					// folder, the same uri cropImageIfSupported passed as "output".
					bitmap = prepareProfileBitmap(getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp.jpg"));
					mainUri = getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp.jpg");
					// Once the crop is done the original camera image is removed from MediaStore;
					// -1 deletes nothing.
					deleteCameraShot(mLastCameraShotId);
					break;
				}
				case REQUEST_GET_FACEBOOK_IMAGE: {
					try {
						Uri pickedUri = data != null ? data.getData() : null;
						if (pickedUri != null) {
							// Try to bring up crop tool. If not available, continue.
							if (!cropImageIfSupported(pickedUri, requestCode)) {
								
								// The full image is decoded here so it can be written as a PNG and
								// squared below when no crop app runs.
								InputStream imageFileStream = getContentResolver().openInputStream(pickedUri);
								bitmap = BitmapFactory.decodeStream(imageFileStream);
								imageFileStream.close();
								
								// A PNG copy is written so that mainUri points at a file. If
								// writing fails, mainUri is the picked file itself.
								final File file = new File(getExternalCacheDir(), "facebook_picture.PNG");
								file.toURI();
								
								try {
									final OutputStream outStream = new FileOutputStream(file);
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
									outStream.flush();
									outStream.close();
									mainUri = Uri.fromFile(file);
								} catch (final Exception e) {
									mainUri = pickedUri;
								}

								if (!cropImageIfSupported(mainUri, requestCode)) {
									// Scale the shorter side down to at most 256 px, then cut a centered square
									float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();
									float scaleRatio = 1.0f;
									if (imageRatio > 1.0f) {
										if (bitmap.getHeight() > 256) {
											scaleRatio = 256.0f / bitmap.getHeight();
										}
									} else if (bitmap.getWidth() > 256) {
										scaleRatio = 256.0f / bitmap.getWidth();
									}
									// E.g. 800x600: ratio 1.33, height 600 > 256, scale 256/600,
									// giving 341x256; minDimension 256, cropStartX = 170 - 128 =
									// 42, so a 256x256 square is cut from x 42. A 300x500 portrait
									// scales to 256x426 and is cut from y 213 - 128 = 85.
									int newWidth = (int) (bitmap.getWidth() * scaleRatio);
									int newHeight = (int) (bitmap.getHeight() * scaleRatio);
									Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

									int minDimension = Math.min(newWidth, newHeight);
									int cropStartX = 0;
									int cropStartY = 0;
									int finalWidth;
									if (resizedBitmap.getWidth() > minDimension) {
										cropStartX = resizedBitmap.getWidth() / 2 - minDimension / 2;
										finalWidth = minDimension;
									} else {
										finalWidth = resizedBitmap.getWidth();
									}
									int finalHeight;
									if (resizedBitmap.getHeight() > minDimension) {
										cropStartY = resizedBitmap.getHeight() / 2 - minDimension / 2;
										finalHeight = minDimension;
									} else {
										finalHeight = resizedBitmap.getHeight();
									}
									bitmap = Bitmap.createBitmap(resizedBitmap, cropStartX, cropStartY, finalWidth, finalHeight);
								}
								else {
									return;
								}
							}
							else {
								return;
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				case REQUEST_TAKE_PICTURE_USING_EXTRA_OUTPUT: {
					// Same path alternativeCameraRequest passed as EXTRA_OUTPUT.
					File tempCameraFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sbc_temp_camera.jpg");
					if(tempCameraFile.exists()){
						
						Random generator = new Random();
										
						Calendar c = Calendar.getInstance();
						int second = c.get(Calendar.SECOND);
						int minute = c.get(Calendar.MINUTE);
						int hour = c.get(Calendar.HOUR);
						int day = c.get(Calendar.DAY_OF_MONTH);
						int month = c.get(Calendar.MONTH);
						int year = c.get(Calendar.YEAR);
						
						// The random long keeps names apart; the date parts are appended without
						// padding.
						String filename = generator.nextLong() + "-" +  year + month + day + hour + minute + second;
						
						// Moving the shot into the "personal_data" cache frees the fixed temp name
						// for the next shot, and clearPersonalDataCache later removes every file
						// there but the shown picture's.
						File cacheDir = new File(getExternalCacheDir().getAbsolutePath(), "personal_data");
						if(!cacheDir.exists()){
							cacheDir.mkdir();
						}
						File renamed = new File(cacheDir, filename);
						
						Uri imageUri;
						if(tempCameraFile.renameTo(renamed)){
							// Creates a random filename to prevent duplicates
							imageUri = Uri.fromFile(renamed);
							
						} else {
							// If names couldn't be changed, keep the old filename
							 imageUri = Uri.fromFile(tempCameraFile);						
						}
						
						if (!cropImageIfSupported(imageUri, requestCode)) {
							bitmap = prepareProfileBitmap(imageUri);
							mainUri = imageUri;

							updateMenu();
						}
						else {
							return;
						}
					}
					else{	
						Logger.e(TAG, "Well, this is very wrong. EXTRA_OUTPUT produced no output... I just don't know what went wrong 9_6.");
					}

					break;
				}
			}

			// A path that set only a uri gets one more decode attempt here.
			if (bitmap == null) {
				if(mainUri != null){
					bitmap = prepareProfileBitmap(mainUri);
				}
			}

			// Every image request that gave a picture ends here, marking the picture as changed.
			// REQUEST_PICK_CONTACT is left out because its result comes through the loader.
			switch (requestCode) {
				case REQUEST_GET_LOCAL_IMAGE:
				case REQUEST_TAKE_PICTURE_USING_NORMAL_SETUP:
				case REQUEST_CROP_PICTURE:
				case REQUEST_GET_FACEBOOK_IMAGE:
				case REQUEST_TAKE_PICTURE_USING_EXTRA_OUTPUT:{
					// Nothing could be read: the shown picture and its state stay.
					if (bitmap == null) {
						break;
					}
					mProfilePicture.setImageBitmap(bitmap);
					mProfilePictureChanged = true;
					mHasProfilePicture = true;
					mProfilePictureUri = mainUri;
					updateMenu();
					break;
				}
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			if(requestCode == REQUEST_CROP_PICTURE){
				deleteCameraShot(mLastCameraShotId);
			}
		}
		
		// Runs for every result that reaches this point, cancelled ones included. It removes the
		// renamed camera files in the "personal_data" cache folder, all but the shown picture's,
		// which a rotation reads again.
		clearPersonalDataCache();
	}

	/**
	 * Deletes the content in the cache folder, all but the shown picture's file
	 */
	private void clearPersonalDataCache(){
		File cacheDir;
		// Same storage choice as storeProfilePicture: the external cache when mounted, otherwise
		// the internal files folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = new File(getExternalCacheDir().getAbsolutePath(), "personal_data");
		} else {
		    cacheDir = new File(mContext.getFilesDir().getAbsolutePath(), "personal_data");
		}
		
		if(cacheDir.exists()){
			deleteFolder(cacheDir);			
		}		
	}

	/**
	 * Deletes the folder tree, sparing the file whose path equals mProfilePictureUri's path;
	 * File.delete fails on a folder that is not empty, so a folder holding that file stays.
	 */
	private void deleteFolder(File folder){
		for(File file : folder.listFiles()){
			if(file.isDirectory()){
				deleteFolder(file);
			}
			else if(mProfilePictureUri == null || !file.getPath().equals(mProfilePictureUri.getPath())){
				file.delete();
			}
		}
		
		folder.delete();
	}
	
	private void alternativeCameraRequest(){
		// Makes the camera write into a file named here, for cameras that return no uri; the
		// result arrives as REQUEST_TAKE_PICTURE_USING_EXTRA_OUTPUT.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp_camera.jpg"));   
		startActivityForResult(intent, REQUEST_TAKE_PICTURE_USING_EXTRA_OUTPUT);
	
	}
	
	/**
	 * Builds a file uri under the app's external files folder for the given type; the file itself
	 * is not created here.
	 */
	private Uri getOutputMediaFileUri(String mediaDirectory, String fileName) {
		File appImageFolder = getExternalFilesDir(mediaDirectory);
		File tempImage = new File(appImageFolder, fileName);
		return Uri.fromFile(tempImage);
	}

	private Bitmap prepareProfileBitmap(final Uri imageUri) {
		// Decodes the image scaled for the profile picture, with Constants.PROFILE_PIC_SIZE as
		// both bounds.
		return BitmapTools.decodeBitmapFromUri(imageUri, true, Constants.PROFILE_PIC_SIZE, Constants.PROFILE_PIC_SIZE);
	}

	/**
	 * Returns true when an app handles the crop action; it is then started with a 1:1 aspect,
	 * writing to sbc_temp.jpg, and the caller must return and wait for REQUEST_CROP_PICTURE. False
	 * means the caller uses the image as it is.
	 */
	private boolean cropImageIfSupported(Uri imageUri, int requestCode) {
		boolean cropSupported = false;
		
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/*");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		
		Logger.d("Image", imageUri.toString());
		
		// resolveActivity returns null when no installed app can handle this intent.
		if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {

			Logger.d(TAG, "onActivityResult() - Crop not supported.");
			
		} else {

			switch (requestCode) {
				case REQUEST_GET_LOCAL_IMAGE:
				case REQUEST_TAKE_PICTURE_USING_NORMAL_SETUP:
				case REQUEST_CROP_PICTURE:
				case REQUEST_GET_FACEBOOK_IMAGE:
				case REQUEST_TAKE_PICTURE_USING_EXTRA_OUTPUT: {

					intent.putExtra("output", getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp.jpg"));
					startActivityForResult(intent, REQUEST_CROP_PICTURE);
					break;
				}
				
			}
			
			cropSupported = true;
			
			Logger.d(TAG, "onActivityResult() - Crop supported");
		}
		
		return cropSupported;
	}

	private void deleteCameraShot(final long mediaId) {

		if (mediaId >= 0) {
			// Deletes the image row for this id in MediaStore's external images table; negative
			// ids, including -1, do nothing.
			final Uri contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			final Uri itemUri = ContentUris.withAppendedId(contentUri, mediaId);
			getContentResolver().delete(itemUri, null, null);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		
		CursorLoader cursorLoader = null;

		switch (id) {
			case CONTACT_LOADER:{				
				
				final String contactUri = args.getString("contact_uri");
				final Uri cUri = Uri.parse(contactUri);
				cursorLoader = new CursorLoader(this, cUri, null, null, null, null);
				break;
			}
			case ME_LOADER:
				final Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
				cursorLoader = new CursorLoader(this, profileUri, null, null, null, null);
				break;
		}

		return cursorLoader;
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		
		switch (loader.getId()) {
			case CONTACT_LOADER:
				// The flag is cleared before the task starts, so a later redelivery of the same
				// loader does nothing.
				if (cursor != null && cursor.moveToFirst() && mExpectingContactLoaderResult) {
					Logger.d(TAG, "onLoadFinished() - CONTACT_LOADER");
					// Get ready to clear the DB
					mExpectingContactLoaderResult = false;
					mDeleteOldDataSet = true;
					// The ProgressDialog is created here on the UI thread; the task shows it and
					// may hand it on to savePersonalDataTask.
					new saveProfileAfterLoader(this, cursor, false, new ProgressDialog(this)).execute();
				}

				break;
			case ME_LOADER:
				if (mExpectingMeLoaderResult) {
					if (cursor != null && cursor.moveToFirst()) {
						Logger.d(TAG, "onLoadFinished() - ME_LOADER");
						// After an owner-profile import the menu no longer offers import-me once
						// it is rebuilt.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(HIDE_IMPORT_ME_OPTION_KEY, true);
						edit.commit();

						// Get ready to clear the DB
						mExpectingMeLoaderResult = false;
						mDeleteOldDataSet = true;
						new saveProfileAfterLoader(this, cursor, true, new ProgressDialog(this)).execute();
					} else {
						mExpectingMeLoaderResult = false;
						// An empty owner profile changes nothing; the user is told there is no
						// profile.
						Toast.makeText(getApplicationContext(), R.string.no_personal_profile_defined, Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
		}
		
		mFirstNameField.requestFocus();
	}	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * A restored uri wins over the stored file. It keeps the restored mHasProfilePicture, which is
	 * false when the uri is the placeholder a removal left. With neither, the layout's default
	 * image stays and mHasProfilePicture is left as it was.
	 */
	private void setProfilePicture() {
		SharedPreferences sharedPreferences;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PersonalDataActivity.this);
		
		if (mProfilePictureUri != null) {
			// A restored uri is decoded directly by the ImageView.
			mProfilePicture.setImageURI(mProfilePictureUri);
		} 
		else if (sharedPreferences.contains("profile_picture_key")) {
			final String imagePath = sharedPreferences.getString("profile_picture_key", null);
			File imgFile = new File(imagePath);
			if (imgFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				mProfilePicture.setImageBitmap(bitmap);
				mHasProfilePicture = true;
			}
		}
	}

	/* ********************** VARIOUS STUFF **********/

	private void savePersonalData() {

		// Runs on savePersonalDataTask's background thread. It writes the three names, each row of
		// each section in mFieldSetTags order, notes and the picture, then has the adapter rebuild
		// its formatted table.
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root);

		// Clear database
		if (mDeleteOldDataSet) {
			// After an import, the stored data is wiped first so the imported rows replace it
			// instead of adding to it.
			mDbAdapter.deleteAllData();
		}

		// NAME
		final String firstName = mFirstNameField.getText().toString().trim();
		final String middleName = mMiddleNameField.getText().toString().trim();
		final String lastName = mLastNameField.getText().toString().trim();

		mDbAdapter.insertVCardProperty("vc_01_first_name", firstName, (Long)mFirstNameField.getTag(R.id.property_value_id));

		mDbAdapter.insertVCardProperty("vc_02_middle_name", middleName, (Long)mMiddleNameField.getTag(R.id.property_value_id));
		
		mDbAdapter.insertVCardProperty("vc_03_last_name", lastName, (Long)mLastNameField.getTag(R.id.property_value_id));

		/* Save the different type of data */

		for (int i = 0; i < mFieldSetTags.length; i++) {
			final LinearLayout fieldSet = (LinearLayout) mainLayout.findViewWithTag(mFieldSetTags[i]);

			if (fieldSet != null) {
				for (int j = 0; j < fieldSet.getChildCount(); j++) {

					// Section children that are not RelativeLayout rows are skipped.
					if (fieldSet.getChildAt(j) instanceof RelativeLayout) {

						final RelativeLayout field = (RelativeLayout) fieldSet.getChildAt(j);
						final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
						final TextView tv = (TextView) field.findViewById(R.id.editText);

						final String type = spinner != null ? (String) spinner.getSelectedItem() : null;
						final String value = tv != null ? tv.getText().toString() : null;
						// Rows that addField built with an id of 0 or less carry no tag outside
						// the organization section, so this id is null for them, while
						// organization rows default to -1.
						final Long id = tv != null ? (Long) tv.getTag(R.id.property_value_id) : null;
						String rawEventValue = tv != null ? (String) tv.getTag(R.id.event_value_raw) : null;

						// "dummy" marks an event without a date; with the raw value cleared,
						// storeValue gets the button text instead. A removed event has empty text,
						// so it is stored as an empty string.
						if (rawEventValue != null && rawEventValue.equalsIgnoreCase("dummy")) {
							rawEventValue = null;
						}

						if (value != null) {
							// Removed rows are only blanked and hidden, so they still reach
							// storeValue here with an empty value under their id.
							storeValue(mFieldSetTags[i], type, rawEventValue == null ? value : rawEventValue, id);
						}
					}
				}
			}
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.edit();

		if (mNotesField != null) {
			mDbAdapter.insertVCardProperty("vc_32_notes", mNotesField.getText().toString().trim(), (Long) mNotesField.getTag(R.id.property_value_id));
		}
		
		storeProfilePicture();
		
		// Run after all inserts.
		mDbAdapter.generateFormattedDataTable();
	}

	private void storeProfilePicture() {

		File folder;
		// External Pictures folder when storage is mounted, otherwise the internal files folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		} else {
		    folder = new File(mContext.getFilesDir().getAbsolutePath());
		}
		
		String storageDirectory = folder.toString();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		if (mHasProfilePicture) {
			// The shown drawable is written as picture.PNG, and its path saved under
			// "profile_picture_key" is what setProfilePicture reads on the next start. On failure
			// the previous key stays.
			Bitmap bm = ((BitmapDrawable) mProfilePicture.getDrawable()).getBitmap();
			
			File file = new File(storageDirectory, "picture.PNG");
			try {
				OutputStream outStream = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
				editor.putString("profile_picture_key", storageDirectory + "/picture.PNG");
				editor.commit();
				

			} catch (final Exception e) {
			}
		} else {
			// Without a picture the stored file and its key are removed, so the next start shows
			// the placeholder.
			final String oldPicturePath = sharedPref.getString("profile_picture_key", "");
			if (!oldPicturePath.isEmpty()) {
				File oldPictureFile = new File(oldPicturePath);
				if (oldPictureFile.exists()) {
					oldPictureFile.delete();
				}
			}
			editor.remove("profile_picture_key").commit();
		}
	}

	/**
	 * Maps a row's section and spinner label to its vCard tag through VCardKeys; websites have a
	 * fixed tag, and any other section falls to notes.
	 */
	private void storeValue(final int currentSet, String type, String value, final Long id) {
		String tag;
		
		switch (currentSet) {
			case PHONE_LAYOUT_TAG: {
				tag = VCardKeys.getPhoneTag(type);
				break;
			}
			case EMAIL_LAYOUT_TAG: {
				tag = VCardKeys.getEmailTag(type);
				break;
			}
			case COMPANY_LAYOUT_TAG: {
				tag = VCardKeys.getCompanyTag(type);
				break;
			}
			case IM_LAYOUT_TAG: {
				tag = VCardKeys.getImTag(type);
				break;
			}
			case ADDRESS_LAYOUT_TAG: {
				tag = VCardKeys.getAddressTag(type);
				break;
			}
			case EVENT_LAYOUT_TAG: {
				tag = VCardKeys.getEventTag(type);
				
				// An event without a date shows the placeholder label on its button; that label is
				// stored as an empty value.
				if (value.equalsIgnoreCase(getString(R.string.event_date_button))) {
					value = "";
				}
				break;
			}
			case WEBSITE_LAYOUT_TAG: {
				tag = "vc_31_website";
				break;
			}
			default: {
				tag = "vc_32_notes";
			}
		}

		// Callers pass a non-null value; trimming keeps stray spaces out of the store.
		value = value.trim();
		mDbAdapter.insertVCardProperty(tag, value, id);
	}

	/**
	 * Turns each stored row into a form row with a fixed spinner label; addField selects the label
	 * through the adapter's position lookup. Tags not listed here are ignored.
	 */
	private void loadPersonalData() {
		Cursor cursor = mDbAdapter.fetchAllContactData();
		
		while (cursor.moveToNext()) {
			final long valueId = cursor.getLong(cursor.getColumnIndex("_id"));
			final String tag = cursor.getString(cursor.getColumnIndex("tag"));
			final String value = cursor.getString(cursor.getColumnIndex("value"));
			
			if (tag.equalsIgnoreCase("vc_06_mobile_phone")) {
				addField(getString(R.string.field_mobile), value, valueId, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
			} else if (tag.equalsIgnoreCase("vc_07_home_phone")) {
				addField(getString(R.string.field_home), value, valueId, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);				
			} else if (tag.equalsIgnoreCase("vc_08_work_phone")) {
				addField(getString(R.string.field_work), value, valueId, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
			} else if (tag.equalsIgnoreCase("vc_01_first_name")) {
				mFirstNameField.setText(value);
				mFirstNameField.setTag(R.id.property_value_id, Long.valueOf(valueId));
			} else if (tag.equalsIgnoreCase("vc_02_middle_name")) {
				mMiddleNameField.setText(value);
				mMiddleNameField.setTag(R.id.property_value_id, Long.valueOf(valueId));
			} else if (tag.equalsIgnoreCase("vc_03_last_name")) {
				mLastNameField.setText(value);
				mLastNameField.setTag(R.id.property_value_id, Long.valueOf(valueId));
			} else if (tag.equalsIgnoreCase("vc_04_organization")) {
				addField(getString(R.string.field_work), value, valueId, COMPANY_LAYOUT_TAG, R.array.custom_fields_organization);
			} else if (tag.equalsIgnoreCase("vc_05_job_title")) {
				addField(getString(R.string.field_job), value, valueId, COMPANY_LAYOUT_TAG, R.array.custom_fields_organization);
			} else if (tag.equalsIgnoreCase("vc_14_work_email")) {
				addField(getString(R.string.field_work), value, valueId, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);
			} else if (tag.equalsIgnoreCase("vc_13_home_email")) {
				addField(getString(R.string.field_home), value, valueId, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);
			}  else if (tag.equalsIgnoreCase("vc_15_other_email")) {
				addField(getString(R.string.field_other), value, valueId, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);				
			} else if (tag.equalsIgnoreCase("vc_11_work_fax")) {
				addField(getString(R.string.field_work_fax), value, valueId, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
			} else if (tag.equalsIgnoreCase("vc_10_home_fax")) {
				addField(getString(R.string.field_home_fax), value, valueId, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);				
			} else if (tag.equalsIgnoreCase("vc_09_pager")) {
				addField(getString(R.string.field_pager), value, valueId, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
			} else if (tag.equalsIgnoreCase("vc_12_other_phone")) {
				addField(getString(R.string.field_other), value, valueId, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
			} else if (tag.equalsIgnoreCase("vc_25_home_address")) {
				addField(getString(R.string.field_home), value, valueId, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);
			} else if (tag.equalsIgnoreCase("vc_26_work_address")) {
				addField(getString(R.string.field_work), value, valueId, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);				
			} else if (tag.equalsIgnoreCase("vc_27_other_address")) {
				addField(getString(R.string.field_other), value, valueId, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);
			} else if (tag.equalsIgnoreCase("vc_19_skype")) {
				addField(getString(R.string.field_skype), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_21_gtalk")) {
				addField(getString(R.string.field_gtalk), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_24_twitter")) {
				addField(getString(R.string.field_twitter), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_16_aim")) {
				addField(getString(R.string.field_aim), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_17_winlive")) {
				addField(getString(R.string.field_winlive), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);				
			} else if (tag.equalsIgnoreCase("vc_18_yahoo")) {
				addField(getString(R.string.field_yahoo), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_23_jabber")) {
				addField(getString(R.string.field_jabber), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_22_icq")) {
				addField(getString(R.string.field_icq), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_20_qq")) {
				addField(getString(R.string.field_qq), value, valueId, IM_LAYOUT_TAG, R.array.custom_fields_im);
			} else if (tag.equalsIgnoreCase("vc_28_birthday")) {
				addField(getString(R.string.field_bday), value, valueId, EVENT_LAYOUT_TAG, R.array.custom_fields_event);
			} else if (tag.equalsIgnoreCase("vc_29_anniversary")) {
				addField(getString(R.string.field_anniversary), value, valueId, EVENT_LAYOUT_TAG, R.array.custom_fields_event);				
			} else if (tag.equalsIgnoreCase("vc_30_other_event")) {
				addField(getString(R.string.field_other), value, valueId, EVENT_LAYOUT_TAG, R.array.custom_fields_event);
			} else if (tag.equalsIgnoreCase("vc_32_notes")) {
				
				// Normally created by init; the check covers a notes section that has not been
				// built.
				if(mNotesField == null){
					initializeFields(NOTE_LAYOUT_TAG, R.string.notes);
				}
				mNotesField.setText(value);
				mNotesField.setTag(R.id.property_value_id, Long.valueOf(valueId));
	
			} else if (tag.equalsIgnoreCase("vc_31_website")) {
				// Website rows have no type; their spinner is hidden by addField.
				addField(null, value, valueId, WEBSITE_LAYOUT_TAG, R.array.custom_fields_address);
			}
		}
	}

	/**
	 * Inflates one row into the section found by layoutTag. type is a spinner label or null, value
	 * prefills the field, and entryId above 0 becomes the row's id tag. Event rows use a date
	 * Button instead of an EditText, and organization rows also register as the company or
	 * job-title field.
	 */
	private void addField(final String type, final String value, final long entryId, final int layoutTag, final int spinnerArrayId) {
		final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.personal_data_root);
		final LinearLayout parent = (LinearLayout) rootLayout.findViewWithTag(layoutTag);
		final LayoutInflater inflater = LayoutInflater.from(PersonalDataActivity.this);

		switch (layoutTag) {
			case PHONE_LAYOUT_TAG:
			case EMAIL_LAYOUT_TAG:
			case IM_LAYOUT_TAG:
			case ADDRESS_LAYOUT_TAG:
			case WEBSITE_LAYOUT_TAG: {

				final View field = inflater.inflate(R.layout.fields_to_inflate, null);				
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The row is added before it is configured, so the focus requests below act on an
				// attached view.
				parent.addView(field, params);

				final EditText et = (EditText) field.findViewById(R.id.editText);
				et.addTextChangedListener(this);
				
				showInputInEditTextFromStart(et);

				// Attach the right custom spinner
				final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, spinnerArrayId, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view 
				final Spinner sp = (Spinner) field.findViewById(R.id.spinner);
				sp.setAdapter(adapter);
				// A type change alters what initialDataSetChanged compares, so it recomputes the
				// save state.
				sp.setOnItemSelectedListener(mOnFieldTypeChangedListener);

				if (layoutTag == ADDRESS_LAYOUT_TAG) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sp.getLayoutParams();
					// An anchor of 0 removes the ALIGN_BOTTOM rule, so the spinner no longer
					// follows the bottom of the multi-line address field.
					layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					sp.setLayoutParams(layoutParams);
				}
				
				if (layoutTag == WEBSITE_LAYOUT_TAG) {
					// Website rows hide the spinner and move the field to the left edge with a
					// 10dp margin, scaled by display density.
					sp.setVisibility(View.GONE);
					
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) et.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.setMargins((int)(10 * BitmapTools.getDisplayDensity(this)), 0, 0, 0);
					et.setLayoutParams(layoutParams);
				}
 
				switch (layoutTag) {
					case PHONE_LAYOUT_TAG: {
						et.setInputType(InputType.TYPE_CLASS_PHONE);
						break;
					}
					case EMAIL_LAYOUT_TAG: {
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						break;
					}
					case IM_LAYOUT_TAG: 
					case WEBSITE_LAYOUT_TAG:{
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						break;
					}
					case ADDRESS_LAYOUT_TAG: {
						et.setSingleLine(false);
						et.setMaxLines(5);
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS
								| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
						break;
					}
				}

				final ImageView removeField = (ImageView) field.findViewById(R.id.remove);
				removeField.setClickable(true);
				removeField.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The row stays in its container: saving writes it with an empty value
						// under its id, collectFieldData skips it as not shown, and
						// initialDataSetChanged sees a blank value.
						et.setText("");
						field.setVisibility(View.GONE);
						updateMenu();
					}
				});

				if (type != null) {
					// getPosition gives -1 for a label missing from the array.
					sp.setSelection(adapter.getPosition(type));
				}

				if (value != null) {
					et.setText(value);
				}
				// Ids of 0 or less leave the tag unset, so savePersonalData reads a null id for
				// such rows.
				if (entryId > 0) {
					et.setTag(R.id.property_value_id, Long.valueOf(entryId));
				}
				et.requestFocus();

				break;
			}
			case COMPANY_LAYOUT_TAG: {

				final View companyNameRow = inflater.inflate(R.layout.fields_to_inflate, null);

				final EditText companyField = (EditText) companyNameRow.findViewById(R.id.editText);
				// Unlike the other row kinds, organization rows start with a -1 id tag.
				companyField.setTag(R.id.property_value_id, Long.valueOf(-1));
				companyField.addTextChangedListener(this);
				companyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

				showInputInEditTextFromStart(companyField);
				
				final LinearLayout.LayoutParams paramsCL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.addView(companyNameRow, paramsCL);

				// Attach the right custom spinner
				final ArrayAdapter<CharSequence> adapterCompany = ArrayAdapter.createFromResource(this, spinnerArrayId, android.R.layout.simple_spinner_item);
				adapterCompany.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view

				final Spinner companySpinner = (Spinner) companyNameRow.findViewById(R.id.spinner);
				companySpinner.setAdapter(adapterCompany);
				companySpinner.setEnabled(true);
				companySpinner.setOnItemSelectedListener(mOnFieldTypeChangedListener);

				final ImageView removeFieldName = (ImageView) companyNameRow.findViewById(R.id.remove);
				removeFieldName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						companyField.setText("");
						companyNameRow.setVisibility(View.GONE);
						updateMenu();
					}
				});

				if (type != null) {
					companySpinner.setSelection(adapterCompany.getPosition(type));
				}

				if (value != null) {
					companyField.setText(value);
				}

				if (entryId > 0) {
					companyField.setTag(R.id.property_value_id, Long.valueOf(entryId));
				}

				companyField.requestFocus();
				// Kept as the organization's company or job title field; export sets them again
				// from the rows' types at that time.
				if (companySpinner.getSelectedItemPosition() == 1) {
					this.mJobTitleField = companyField;
					this.mJobTitleSpinner = companySpinner;
				} else {
					this.mCompanyNameField = companyField;
					this.mCompanySpinner = companySpinner;
				}

				break;
			}
			case EVENT_LAYOUT_TAG: {
				final View eventField = inflater.inflate(R.layout.fields_to_inflate_event, null);

				final LinearLayout.LayoutParams paramsEvent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.addView(eventField, paramsEvent);

				// The date Button uses the editText id as well, so lookups by R.id.editText work
				// for every row kind, and collectFieldData tells them apart with instanceof
				// Button.
				final Button button = (Button) eventField.findViewById(R.id.editText);
				button.setOnClickListener(mEventButtonOcl);

				final ArrayAdapter<CharSequence> adapterEvent = ArrayAdapter.createFromResource(this, spinnerArrayId, android.R.layout.simple_spinner_item);
				adapterEvent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view

				final Spinner spEvent = (Spinner) eventField.findViewById(R.id.spinner);
				spEvent.setAdapter(adapterEvent);
				spEvent.setOnItemSelectedListener(mOnFieldTypeChangedListener);
 
				final ImageView removeFieldEvent = (ImageView) eventField.findViewById(R.id.remove);
				removeFieldEvent.setFocusable(true);
				removeFieldEvent.setClickable(true);

				removeFieldEvent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						button.setText("");
						// Marks the removed event as having no date, so savePersonalData stores an
						// empty value and export skips it.
						button.setTag(R.id.event_value_raw, "dummy");
						eventField.setVisibility(View.GONE);
						Logger.d("remove field", "remove field");
						updateMenu();
					}
				});

				// Mark the event as empty until a date is set
				button.setTag(R.id.event_value_raw, "dummy");

				if (type != null) {
					spEvent.setSelection(adapterEvent.getPosition(type));
				}

				// If value is "dummy", there will be no value
				if (value != null && !value.equalsIgnoreCase("dummy")) {
					// getFormattedDate returns the raw value at index 0 and the display text at
					// index 1.
					String[] result = DateHelper.getFormattedDate(getApplicationContext(), value);					
					
					button.setText(result[1]);
					button.setTag(R.id.event_value_raw, result[0]);
					
				}
				if (entryId > 0) {
					button.setTag(R.id.property_value_id, Long.valueOf(entryId));
				}
				button.setFocusable(true);
				button.requestFocusFromTouch();				
				removeFieldEvent.requestFocus();
				
				break;
			}
		}
	}

	private void clearLayout() {
		// Removes every section and rebuilds empty ones in init's order; an import calls this
		// before filling the form. The notes and website views are also removed by their ids.
		final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.personal_data_root);

		View view = rootLayout.findViewWithTag(PHONE_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}

		view = rootLayout.findViewWithTag(EMAIL_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}

		view = rootLayout.findViewWithTag(COMPANY_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}

		view = rootLayout.findViewWithTag(IM_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}

		view = rootLayout.findViewWithTag(ADDRESS_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}

		view = rootLayout.findViewWithTag(EVENT_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}

		view = rootLayout.findViewWithTag(NOTE_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}
		view = rootLayout.findViewById(R.id.fieldsz_note);
		if (view != null) {
			rootLayout.removeView(view);
		}
		
		view = rootLayout.findViewWithTag(WEBSITE_LAYOUT_TAG);
		if (view != null) {
			rootLayout.removeView(view);
		}
		view = rootLayout.findViewById(R.id.fieldsz_website);
		if (view != null) {
			rootLayout.removeView(view);
		}

		initializeFields(COMPANY_LAYOUT_TAG, R.string.organization);
		initializeFields(PHONE_LAYOUT_TAG, R.string.phone);
		initializeFields(EMAIL_LAYOUT_TAG, R.string.email_address);
		initializeFields(IM_LAYOUT_TAG, R.string.instants_msg);
		initializeFields(ADDRESS_LAYOUT_TAG, R.string.address);
		initializeFields(EVENT_LAYOUT_TAG, R.string.event);
		initializeFields(WEBSITE_LAYOUT_TAG, R.string.website);
		initializeFields(NOTE_LAYOUT_TAG, R.string.notes);
	}

	/* ********************* DIALOG-RELATED **************************/

	private boolean isNameDefined() {

		String firstName = mFirstNameField.getText().toString().trim();
		String lastName = mLastNameField.getText().toString().trim();

		// Either name is enough; whitespace alone counts as empty.
		if (!firstName.isEmpty() || !lastName.isEmpty()) {
			return true;
		}

		return false;
	}

	@Override
	public void onOkPressed(final String tag) {
		if (tag.equalsIgnoreCase(EXIT_DIALOG_TAG)) {
			// From Back the exit reports RESULT_CANCELED; from Up it reports RESULT_OK with a
			// "result" extra.
			if (mStartDialogOnBack == true) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", true);

				setResult(RESULT_OK, returnIntent);
				finish();
			}

		} else if (tag.equalsIgnoreCase(SAVE_ME_DIALOG_TAG)) {
			new writeToUserProfileTask().execute();
		} else if (tag.equalsIgnoreCase(IMPORT_ME_DIALOG_TAG)) {
			// Confirmed import from the owner profile; the import-me option is also hidden for
			// later menus.
			getSupportLoaderManager().restartLoader(ME_LOADER, null, this);
			mExpectingMeLoaderResult = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(HIDE_IMPORT_ME_OPTION_KEY, true);
			edit.commit();
		} else if (tag.equalsIgnoreCase(IMPORT_CONTACT_DIALOG_TAG)) {
			openAddressBook();
		} else if (tag.equalsIgnoreCase("dialog_camera_bug")) {
			alternativeCameraRequest();
		}
	}

	@Override
	public void onCancelPressed(final String tag) {
		// Resets the Back flag so a later Up followed by OK returns RESULT_OK.
		if (mStartDialogOnBack == true) {
			mStartDialogOnBack = false;
		}
	}

	@Override
	public void onOkPressed(final String tag, final boolean checkBoxState) {
		if (tag.equalsIgnoreCase(IMPORT_ME_DIALOG_TAG)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("dont_show_import_me_dialog_again_key", checkBoxState);
			edit.putBoolean(HIDE_IMPORT_ME_OPTION_KEY, true);
			edit.commit();
			mAutoSaveAfterImport = true;
			getSupportLoaderManager().restartLoader(ME_LOADER, null, this);
			mExpectingMeLoaderResult = true;
		}
	}

	@Override
	public void onCancelPressed(final String tag, final boolean checkBoxState) {
		if (tag.equalsIgnoreCase(IMPORT_ME_DIALOG_TAG)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("dont_show_import_me_dialog_again_key", checkBoxState);
			edit.commit();
			mAutoSaveAfterImport = false;
		}
	}

	/**
	 * Fills the freshly cleared form from imported data. Every id is -1, so rows save as new, and
	 * mDeleteOldDataSet makes the save wipe the old data first. Kinds not listed in a switch are
	 * dropped.
	 */
	private void setDataFromLoader(final ProfileData profileObj) {
		// NAME
		mFirstNameField.setText(profileObj.getFirstName());
		mFirstNameField.setTag(R.id.property_value_id, Long.valueOf(-1));
		mMiddleNameField.setText(profileObj.getMiddleName());
		mMiddleNameField.setTag(R.id.property_value_id, Long.valueOf(-1));
		mLastNameField.setText(profileObj.getLastName());
		mLastNameField.setTag(R.id.property_value_id, Long.valueOf(-1));

		// PHONES
		for (Pair<Integer, String> pairPhone : profileObj.getPhones()) {
			switch (pairPhone.first.intValue()) {
				case Phone.TYPE_HOME:
					addField(getString(R.string.field_home), pairPhone.second, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				case Phone.TYPE_MOBILE:
					addField(getString(R.string.field_mobile), pairPhone.second, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				case Phone.TYPE_WORK:
					addField(getString(R.string.field_work), pairPhone.second, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				case Phone.TYPE_FAX_WORK:
					addField(getString(R.string.field_work_fax), pairPhone.second, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				case Phone.TYPE_FAX_HOME:
					addField(getString(R.string.field_home_fax), pairPhone.second, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				case Phone.TYPE_PAGER:
					addField(getString(R.string.field_pager), pairPhone.second, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
				case Phone.TYPE_OTHER:
					addField(getString(R.string.field_other), pairPhone.second, -1, PHONE_LAYOUT_TAG, R.array.custom_fields_phones);
					break;
			}
		}

		/* Instant messaging */
		for (Pair<Integer, String> pairIM : profileObj.getIMs()) {
			switch (pairIM.first.intValue()) {
				// A custom protocol is read back as Twitter, matching export, which writes Twitter
				// as a custom protocol.
				case Im.PROTOCOL_CUSTOM:
					addField(getString(R.string.field_twitter), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				case Im.PROTOCOL_AIM:
					addField(getString(R.string.field_aim), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				case Im.PROTOCOL_MSN:
					addField(getString(R.string.field_winlive), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				case Im.PROTOCOL_YAHOO:
					addField(getString(R.string.field_yahoo), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				case Im.PROTOCOL_SKYPE:
					addField(getString(R.string.field_skype), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				case Im.PROTOCOL_GOOGLE_TALK:
					addField(getString(R.string.field_gtalk), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				case Im.PROTOCOL_ICQ:
					addField(getString(R.string.field_icq), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
				case Im.PROTOCOL_JABBER:
					addField(getString(R.string.field_jabber), pairIM.second, -1, IM_LAYOUT_TAG, R.array.custom_fields_im);
					break;
			}
		}

		for (Pair<Integer, String> pairEmail : profileObj.getEMail()) {
			switch (pairEmail.first.intValue()) {
				case Email.TYPE_HOME:
					addField(getString(R.string.field_home), pairEmail.second, -1, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);
					break;
				case Email.TYPE_WORK:
					addField(getString(R.string.field_work), pairEmail.second, -1, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);
					break;
				case Email.TYPE_OTHER:
					addField(getString(R.string.field_other), pairEmail.second, -1, EMAIL_LAYOUT_TAG, R.array.custom_fields_email);
					break;
			}
		}

		for (Pair<Integer, String> pairEvent : profileObj.getEvent()) {
			switch (pairEvent.first.intValue()) {
				case Event.TYPE_ANNIVERSARY:
					addField(getString(R.string.field_anniversary), pairEvent.second, -1, EVENT_LAYOUT_TAG, R.array.custom_fields_event);
					break;
				case Event.TYPE_OTHER:
					addField(getString(R.string.field_other), pairEvent.second, -1, EVENT_LAYOUT_TAG, R.array.custom_fields_event);
					break;
				case Event.TYPE_BIRTHDAY:
					addField(getString(R.string.field_bday), pairEvent.second, -1, EVENT_LAYOUT_TAG, R.array.custom_fields_event);
					break;
			}
		}

		for (Pair<Integer, String> pairAddress : profileObj.getAddress()) {
			switch (pairAddress.first.intValue()) {
				case StructuredPostal.TYPE_HOME:
					addField(getString(R.string.field_home), pairAddress.second, -1, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);
					break;
				case StructuredPostal.TYPE_WORK:
					addField(getString(R.string.field_work), pairAddress.second, -1, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);
					break;
				case StructuredPostal.TYPE_OTHER:
					addField(getString(R.string.field_other), pairAddress.second, -1, ADDRESS_LAYOUT_TAG, R.array.custom_fields_address);
					break;
			}
		}

		/* Organizations: ProfileData tags the company name TYPE_WORK and the job title TYPE_OTHER */
		for (Pair<Integer, String> pairCompany : profileObj.getCompany()) {
			switch (pairCompany.first.intValue()) {
				case Organization.TYPE_WORK:
					addField(getString(R.string.field_work), pairCompany.second, -1, COMPANY_LAYOUT_TAG, R.array.custom_fields_organization);
					break;
				case Organization.TYPE_OTHER:
					addField(getString(R.string.field_job), pairCompany.second, -1, COMPANY_LAYOUT_TAG, R.array.custom_fields_organization);
					break;
			}
		}

		for (String webSite : profileObj.getWebSites()) {
			addField(null, webSite, -1, WEBSITE_LAYOUT_TAG, R.array.custom_fields_address);
		}

		/* Notes */
		if (mNotesField == null) {
			initializeFields(NOTE_LAYOUT_TAG, R.string.notes);
		}
		// Notes are replaced even when the import has none.
		mNotesField.setText(profileObj.getNote());

		// Photo of the contact
		if (profileObj.getPicture() == null) {
			// Without an imported photo the placeholder is shown, and the change counts only if a
			// real picture was shown before.
			mProfilePicture.setImageResource(R.drawable.ic_contact_picture);
			if (mHasProfilePicture) {
				mProfilePictureChanged = true;
				updateMenu();
			}
			mHasProfilePicture = false;
		} else {
			mProfilePictureUri = profileObj.getPhotoUri();
			mProfilePicture.setImageBitmap(profileObj.getPicture());
			mProfilePictureChanged = true;
			mHasProfilePicture = true;
			updateMenu();
		}
	}

	// ******* PRIVATE CLASSES ****************************************** //

	private class savePersonalDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Either handed over by an earlier task, so the same dialog stays up through a chained
		 * save, or created in onPreExecute.
		 */
		private ProgressDialog mProgress;

		private savePersonalDataTask() {			
		}
		
		private savePersonalDataTask(ProgressDialog progressDialog) {
			mProgress = progressDialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgress == null) {
				mProgress = new ProgressDialog(getWindow().getContext());
			}
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.setMessage(getString(R.string.dialog_wait));
			mProgress.show();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// The whole save runs off the UI thread while the dialog, made not cancelable, blocks
			// input.
			savePersonalData();
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			mProgress.dismiss();
			final Intent intent = new Intent();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Only when this preference is already true does the result carry
			// "sbc_create_new_profiles", equal to mDeleteOldDataSet; otherwise the intent has no
			// extras.
			if (prefs.getBoolean("sbc_initial_data_setup_somplete", false)) {
				if (mDeleteOldDataSet) {
					intent.putExtra("sbc_create_new_profiles", true);
				} else {
					intent.putExtra("sbc_create_new_profiles", false);
				}

				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("sbc_initial_data_setup_somplete", true);
				edit.commit();
			}
			// Saving always ends the screen with RESULT_OK.
			setResult(RESULT_OK, intent);

			finish();
		}
	}

	private class saveProfileAfterLoader extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null when parsing throws; onPostExecute then keeps the stored data.
		 */
		private ProfileData mProfileData;
		private Cursor mCursor;
		private boolean isMeProfile;
		private Context mContext;
		private ProgressDialog mProgress;
		
		/**
		 * The cursor comes from the loader that finished; isMeProfile selects the owner-profile
		 * parsing and allows the auto save.
		 */
		public saveProfileAfterLoader(final Context ctx, final Cursor c, boolean isMeProfile, ProgressDialog progressDialog) {
			this.mCursor = c;
			this.isMeProfile = isMeProfile;
			this.mContext = ctx;
			mProgress = progressDialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.setMessage(getString(R.string.dialog_wait));
			mProgress.show();
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			try {
				// clearLayout touches views, so it is posted to the UI thread; it is queued before
				// this task's result, so it runs before onPostExecute fills the form.
				PersonalDataActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearLayout();
					}
				});
				// If parsing throws, mProfileData stays null and the exception is logged;
				// onPostExecute then refills the form from the store.
				mProfileData = new ProfileData(mCursor, mContext, isMeProfile);
			} catch (final Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			if (mProfileData == null) {
				// Nothing was imported: the cleared form shows the stored data again, which stays.
				mDeleteOldDataSet = false;
				loadPersonalData();
				mProgress.dismiss();
				return;
			}
			setDataFromLoader(mProfileData);
			// Only an owner-profile import armed from the startup dialog saves at once, reusing
			// the same progress dialog; otherwise the user reviews the form and saves by hand.
			if (isMeProfile && mAutoSaveAfterImport) {
				new savePersonalDataTask(mProgress).execute();
			} else {
				mProgress.dismiss();
				mFirstNameField.requestFocus();
			}
		}
	}

	private class writeToUserProfileTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(getWindow().getContext());
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.setMessage(getString(R.string.dialog_wait));
			mProgress.show();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Export runs off the UI thread while the dialog is shown.
			exportToPersonalProfile();
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			// If the form also differs from the local store, it is saved as well, which finishes
			// the activity; otherwise the screen stays open.
			if (initialDataSetChanged()) {
				setSaveButtonState(false);
				new savePersonalDataTask(mProgress).execute();
			} else {
				mProgress.dismiss();
			}
		}
	}

	/* ********************** ANDROID ICS STUFF ******/

	@SuppressLint("NewApi")
	private void showImportMeDialog() {
		// Offers the import only when the local store is empty, the device runs API 14 or later,
		// the user has not opted out, and the owner profile has at least one data row.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Cursor cursor = mDbAdapter.fetchAllContactData();
		if (!cursor.moveToFirst()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!prefs.getBoolean("dont_show_import_me_dialog_again_key", false)) {
					Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
					Cursor profileCursor = getContentResolver().query(profileUri, null, null, null, null);
					if (profileCursor != null && profileCursor.moveToFirst()) {
						final FragmentManager manager = getSupportFragmentManager();
						DontShowAgainDialog.newInstance(getResources().getString(R.string.dialog_import_me_title), getResources().getString(R.string.dialog_import_message), true, true).show(manager,
								IMPORT_ME_DIALOG_TAG);
					}
					profileCursor.close();
				}
			}
		}
		cursor.close();
	}

	private void showDialogOnDataChanges() {
		// Shown under EXIT_DIALOG_TAG; the answer comes back through onOkPressed or
		// onCancelPressed.
		final FragmentManager manager = getSupportFragmentManager();
		ConfirmationDialogFragment.newInstance(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_message)).show(manager, EXIT_DIALOG_TAG);
	}

	private void showImportProfileConfirmationDialog(final String tag) {
		final FragmentManager manager = getSupportFragmentManager();
		// The tag passed in decides what onOkPressed does on OK: load the owner profile or open
		// the address book.
		final DialogFragment dialog = ConfirmationDialogFragment.newInstance(getResources().getString(R.string.dialog_title), getResources().getString(R.string.msg_import_profile_confirmation));
		dialog.show(manager, tag);
	}

	private void showInputInEditTextFromStart(final EditText et) {
		
		// When the field loses focus the cursor goes to the start, so a long value shows its
		// beginning.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (!hasFocus) {
					et.setSelection(0, 0);
				}

			}
		});
	}

	private boolean mimeExists(final String mimeType) {
		// Kinds that removeData deletes besides photo, structured name and instant messaging.
		return mimeType.equals(Organization.CONTENT_ITEM_TYPE) || mimeType.equals(Phone.CONTENT_ITEM_TYPE) || mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)
				|| mimeType.equals(Event.CONTENT_ITEM_TYPE) || mimeType.equals(Note.CONTENT_ITEM_TYPE) || mimeType.equals(Website.CONTENT_ITEM_TYPE)
				|| mimeType.equals(Email.CONTENT_ITEM_TYPE);
	}

	@SuppressLint("NewApi")
	private Uri getProfileUri(final long rawProfileContactId) {
		// Data folder of one profile raw contact; the update operations and presence queries use
		// it.
		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, rawProfileContactId), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
	}
	
	/**
	 * Tells whether the profile raw contact has a row of this mimetype and, when given, this type.
	 * IM rows keep their protocol in data5 and the others their type in data2; e.g. a mobile phone
	 * gives "mimetype = ? AND data2 = 2".
	 */
	private boolean isProfilePropertyPresent(final long rawProfileContactId, final String mimeType, final String propertyName, final Integer propertyType) {
		String typeColumn;
		if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
			typeColumn = "data5";
		} else {
			typeColumn = "data2";
		}
		final String[] projection = new String[] { propertyName };
		final String selection = "mimetype = ?" + (propertyType == null ? "" : " AND " + typeColumn + " = " + propertyType);
		final String[] selectionArgs = new String[] { mimeType };
		boolean result;
		final Uri profileUri = getProfileUri(rawProfileContactId);
		final Cursor cursor = getContentResolver().query(profileUri, projection, selection, selectionArgs, null);
		result = cursor.moveToFirst();
		cursor.close();

		return result;
	}

	@SuppressLint("NewApi")
	private long getUserProfileRawId() {

		final String[] projection = new String[] { ContactsContract.RawContacts._ID };
		long rawId = -1;
		final Cursor cursor = getContentResolver().query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, projection,
				ContactsContract.RawContacts.DELETED + " != 1", null, null);
		if (cursor.moveToFirst()) {
			rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
		}
		cursor.close();

		return rawId;
	}

	@SuppressLint("NewApi")
	private void removeData(final long id) {
		try {

			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			final Uri entityUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id),
					ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
			final Cursor entityCursor = getContentResolver().query(entityUri, new String[] { ContactsContract.RawContacts.SOURCE_ID,
					ContactsContract.RawContacts.Entity.DATA_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA5,
					ContactsContract.Data.DATA6 }, null, null, null);
			try {
				while (entityCursor.moveToNext()) {
					String dataId, mimeType;
					// Index 1 is the DATA_ID column of the projection, so dataId holds the data
					// row id that each delete appends to Data.CONTENT_URI. Entity rows carrying no
					// data row have a null id there and are skipped.
					final int DATA_ID_INDEX = 1, MIMETYPE_INDEX = 2, DATA5_INDEX = 3, DATA6_INDEX = 4;
					dataId = entityCursor.getString(DATA_ID_INDEX);
					// Entity rows that carry no data row have a null data id and are skipped.
					if (!entityCursor.isNull(DATA_ID_INDEX)) {
						mimeType = entityCursor.getString(MIMETYPE_INDEX);
						final String data5 = entityCursor.getString(DATA5_INDEX);
						final String data6 = entityCursor.getString(DATA6_INDEX);
						if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
							ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, Long.parseLong(dataId))).build());
						} else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
							ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, Long.parseLong(dataId))).build());
						} else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
							// Protocols QQ and CUSTOM are only removed when they hold the Twitter entry
							if (data5 == null || (Integer.valueOf(data5) != Im.PROTOCOL_QQ && Integer.valueOf(data5) != Im.PROTOCOL_CUSTOM)) {
								ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, Long.parseLong(dataId))).build());
							} else if (Integer.valueOf(data5) != Im.PROTOCOL_CUSTOM && (data6 != null && data6.equals("Twitter"))) {
								ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, Long.parseLong(dataId))).build());
							}
						} else {
							if (mimeExists(mimeType)) {
								ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, Long.parseLong(dataId))).build());
							}
						}
					}
				}
			} finally {
				entityCursor.close();
			}

			// The batch is applied only when there is something to delete.
			if (ops.size() > 0) {
				applyProfileChanges(ops);
			}

		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	@SuppressLint("NewApi")
	private void exportToPersonalProfile() {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		final LinearLayout rootView = (LinearLayout) findViewById(R.id.personal_data_root);

		ContentValues values = new ContentValues();
		long userProfileRawId = getUserProfileRawId();
		ContentProviderOperation.Builder op = null;

		if (userProfileRawId < 0) {
			// A null account type and name make the new profile raw contact local.
			String nullAccount = null;
			values.put(RawContacts.ACCOUNT_TYPE, nullAccount);
			values.put(RawContacts.ACCOUNT_NAME, nullAccount);
			final Uri rawContactUri = getContentResolver().insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, values);
			// The new raw contact id is the last segment of the returned uri.
			userProfileRawId = ContentUris.parseId(rawContactUri);
		} else {
			removeData(userProfileRawId);
		}
		final Uri profileUri = getProfileUri(userProfileRawId);

		// NAME
		final String firstName = mFirstNameField.getText().toString().trim();
		if (!firstName.isEmpty()) {
			values.clear();
			// Presence is read from the provider before the batch runs, so rows queued earlier in
			// this batch are not seen; the first-name insert therefore creates the name row.
			if (!isProfilePropertyPresent(userProfileRawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, null)) {
				op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
						.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			} else {
				op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE });
			}
			ops.add(op.withValue(StructuredName.GIVEN_NAME, firstName).build());
		}
		
		final String middleName = mMiddleNameField.getText().toString().trim();
		if (!middleName.isEmpty()) {
			// With a first name present, the middle name becomes an update of the name row queued
			// just before, applied after it in order; e.g. first "Ann" and middle "B" give one
			// insert and one update on the same row instead of two name rows.
			if (!isProfilePropertyPresent(userProfileRawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.MIDDLE_NAME, null) && firstName.isEmpty()) {
				op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
						.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			} else {
				op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE });
			}
			ops.add(op.withValue(StructuredName.MIDDLE_NAME, middleName).build());
		}
		
		final String lastName = mLastNameField.getText().toString().trim();
		if (!lastName.isEmpty()) {
			if (!isProfilePropertyPresent(userProfileRawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME, null) && firstName.isEmpty()) {
				op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
						.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			} else {
				op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE });
			}
			ops.add(op.withValue(StructuredName.FAMILY_NAME, lastName).build());
		}

		/* Organizations */
		// The company and job title fields follow the type each shown row has now, not the one
		// it had when added; the last shown row of a type wins.
		mCompanyNameField = null;
		mJobTitleField = null;
		final LinearLayout companyContainer = (LinearLayout) rootView.findViewWithTag(COMPANY_LAYOUT_TAG);
		for (int i = 0; i < companyContainer.getChildCount(); i++) {
			final View row = companyContainer.getChildAt(i);
			final Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
			if (spinner != null && row.getVisibility() == View.VISIBLE) {
				if (spinner.getSelectedItemPosition() == 1) {
					mJobTitleField = (EditText) row.findViewById(R.id.editText);
				} else {
					mCompanyNameField = (EditText) row.findViewById(R.id.editText);
				}
			}
		}
		final String companyName = mCompanyNameField != null ? mCompanyNameField.getText().toString().trim() : "";
		if (!companyName.isEmpty()) {
			if (!isProfilePropertyPresent(userProfileRawId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, null)) {
				op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
						.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			} else {
				op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[] { Organization.CONTENT_ITEM_TYPE });
			}
			ops.add(op.withValue(Organization.COMPANY, companyName).build());
		}

		final String jobTitle = mJobTitleField != null ? mJobTitleField.getText().toString().trim() : "";
		if (!jobTitle.isEmpty()) {
			// As with the names, a job title next to a company updates the organization row the
			// company insert creates in this batch.
			if (!isProfilePropertyPresent(userProfileRawId, Organization.CONTENT_ITEM_TYPE, Organization.TITLE, null) && (companyName.isEmpty())) {
				op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
						.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			} else {
				op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[] { Organization.CONTENT_ITEM_TYPE });
			}
			ops.add(op.withValue(Organization.TITLE, jobTitle).build());
		}

		// PHONES
		LinearLayout container = (LinearLayout) rootView.findViewWithTag(PHONE_LAYOUT_TAG);
		for (int i = 0; i < container.getChildCount(); i++) {
			try {
				final RelativeLayout field = (RelativeLayout) container.getChildAt(i);
				final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
				final TextView tv = (TextView) field.findViewById(R.id.editText);

				String type = spinner != null ? (String) spinner.getSelectedItem() : "";
				String value = tv != null ? tv.getText().toString().trim() : "";

				if (value.isEmpty()) {
					continue;
				}

				// getCcPhoneTag maps the spinner label to the provider's phone type; an update
				// selects rows by mimetype and that type.
				if (!isProfilePropertyPresent(userProfileRawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, VCardKeys.getCcPhoneTag(type))) {
					op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
							.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				} else {
					op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + Phone.TYPE + " = ?",
							new String[] { Phone.CONTENT_ITEM_TYPE, String.valueOf(VCardKeys.getCcPhoneTag(type)) });
				}
				ops.add(op.withValue(Phone.NUMBER, value).withValue(Phone.TYPE, VCardKeys.getCcPhoneTag(type)).build());
			} catch (final ClassCastException e) {
				continue;
			}
		}

		/* Instant messaging */
		container = (LinearLayout) rootView.findViewWithTag(IM_LAYOUT_TAG);
		for (int i = 0; i < container.getChildCount(); i++) {
			try {
				final RelativeLayout field = (RelativeLayout) container.getChildAt(i);
				final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
				final TextView tv = (TextView) field.findViewById(R.id.editText);

				String type = spinner != null ? (String) spinner.getSelectedItem() : "";
				String value = tv != null ? tv.getText().toString().trim() : "";

				if (value.isEmpty()) {
					continue;
				}

				String selection;
				final String[] selectionArgs;
				// Twitter is written as an IM row with the custom protocol name "Twitter", so
				// updates match on that name as well as the protocol.
				if (type.equalsIgnoreCase("twitter")) {
					selection = ContactsContract.Data.MIMETYPE + " = ? AND " + Im.PROTOCOL + " = ? AND " + Im.CUSTOM_PROTOCOL + " = ?";
					selectionArgs = new String[] { Im.CONTENT_ITEM_TYPE, String.valueOf(VCardKeys.getCcImTag(type)), "Twitter" };
				} else {
					selection = ContactsContract.Data.MIMETYPE + " = ? AND " + Im.PROTOCOL + " = ?";
					selectionArgs = new String[] { Im.CONTENT_ITEM_TYPE, String.valueOf(VCardKeys.getCcImTag(type)) };
				}

				if (!isProfilePropertyPresent(userProfileRawId, Im.CONTENT_ITEM_TYPE, Im.DATA, VCardKeys.getCcImTag(type))) {
					op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
							.withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				} else {
					op = newUpdate(profileUri).withSelection(selection, selectionArgs);
				}
				
				op = op.withValue(Im.DATA, value).withValue(Im.PROTOCOL, VCardKeys.getCcImTag(type));
				if (type.equalsIgnoreCase("twitter")) {
					op = op.withValue(Im.CUSTOM_PROTOCOL, "Twitter");
				}
				ops.add(op.build());
			} catch (final ClassCastException e) {
				continue;
			}
		}
		
		container = (LinearLayout) rootView.findViewWithTag(EMAIL_LAYOUT_TAG);
		for (int i = 0; i < container.getChildCount(); i++) {
			try {
				final RelativeLayout field = (RelativeLayout) container.getChildAt(i);
				final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
				final TextView tv = (TextView) field.findViewById(R.id.editText);

				String type = spinner != null ? (String) spinner.getSelectedItem() : "";
				String value = tv != null ? tv.getText().toString().trim() : "";

				if (value.isEmpty()) {
					continue;
				}

				if (!isProfilePropertyPresent(userProfileRawId, Email.CONTENT_ITEM_TYPE, Email.DATA, VCardKeys.getCcEmailTag(type))) {
					op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
							.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				} else {
					op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + Email.TYPE + " = ?",
							new String[] { Email.CONTENT_ITEM_TYPE, String.valueOf(VCardKeys.getCcEmailTag(type)) });
				}
				
				ops.add(op.withValue(Email.DATA, value).withValue(Email.TYPE, VCardKeys.getCcEmailTag(type)).build());
			} catch (final ClassCastException e) {
				continue;
			}
		}
		
		container = (LinearLayout) rootView.findViewWithTag(ADDRESS_LAYOUT_TAG);
		for (int i = 0; i < container.getChildCount(); i++) {
			try {
				final RelativeLayout field = (RelativeLayout) container.getChildAt(i);
				final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
				final TextView tv = (TextView) field.findViewById(R.id.editText);

				String type = spinner != null ? (String) spinner.getSelectedItem() : "";
				String value = tv != null ? tv.getText().toString().trim() : "";

				if (value.isEmpty()) {
					continue;
				}

				if (!isProfilePropertyPresent(userProfileRawId, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, VCardKeys.getCcAddressTag(type))) {
					op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
							.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				} else {
					op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + StructuredPostal.TYPE + " = ?",
							new String[] { StructuredPostal.CONTENT_ITEM_TYPE, String.valueOf(VCardKeys.getCcAddressTag(type)) });
				}
				
				ops.add(op.withValue(StructuredPostal.STREET, value).withValue(StructuredPostal.TYPE, VCardKeys.getCcAddressTag(type)).build());
			} catch (final ClassCastException e) {
				continue;
			}
		}
		
		container = (LinearLayout) rootView.findViewWithTag(EVENT_LAYOUT_TAG);
		for (int i = 0; i < container.getChildCount(); i++) {
			try {
				final RelativeLayout field = (RelativeLayout) container.getChildAt(i);
				final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
				final TextView tv = (TextView) field.findViewById(R.id.editText);

				String type = spinner != null ? (String) spinner.getSelectedItem() : "";

				String rawEventValue = tv != null ? (String) tv.getTag(R.id.event_value_raw) : null;
				if (rawEventValue != null && rawEventValue.equalsIgnoreCase("dummy")) {
					rawEventValue = null;
				}
				// Events export their raw date string; rows without a date are skipped.
				String value = rawEventValue != null ? rawEventValue : "";

				if (value.isEmpty()) {
					continue;
				}

				if (!isProfilePropertyPresent(userProfileRawId, Event.CONTENT_ITEM_TYPE, Event.START_DATE, VCardKeys.getCcEventTag(type))) {
					op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
							.withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
				} else {
					op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " + Event.TYPE + " = ?",
							new String[] { Event.CONTENT_ITEM_TYPE, String.valueOf(VCardKeys.getCcEventTag(type)) });
				}
				
				ops.add(op.withValue(Event.START_DATE, value).withValue(Event.TYPE, VCardKeys.getCcEventTag(type)).build());
			} catch (final ClassCastException e) {
				continue;
			}
		}
		
		/* Notes */
		final String notes = mNotesField != null ? mNotesField.getText().toString().trim() : "";
		if (!notes.isEmpty()) {
			if (!isProfilePropertyPresent(userProfileRawId, Note.CONTENT_ITEM_TYPE, Note.NOTE, null)) {
				op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
						.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			} else {
				op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[] { Note.CONTENT_ITEM_TYPE });
			}
			ops.add(op.withValue(Note.NOTE, notes).build());
		}
		
		container = (LinearLayout) rootView.findViewWithTag(WEBSITE_LAYOUT_TAG);
		for (int i = 0; i < container.getChildCount(); i++) {
			try {
				final RelativeLayout field = (RelativeLayout) container.getChildAt(i);
				final TextView tv = (TextView) field.findViewById(R.id.editText);

				String value = tv != null ? tv.getText().toString().trim() : "";

				if (value.isEmpty()) {
					continue;
				}

				if (!isProfilePropertyPresent(userProfileRawId, Website.CONTENT_ITEM_TYPE, Website.URL, null)) {
					op = newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, userProfileRawId)
							.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				} else {
					op = newUpdate(profileUri).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[] { Website.CONTENT_ITEM_TYPE });
				}
				
				ops.add(op.withValue(Website.URL, value).build());
			} catch (final ClassCastException e) {
				continue;
			}
		}
		
		// Photo of the contact
		if (mHasProfilePicture) {
			// The picture bypasses the batch: its PNG bytes are written through the raw contact's
			// display photo file before applyProfileChanges runs.
			final Bitmap bm = ((BitmapDrawable) mProfilePicture.getDrawable()).getBitmap();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] profilePicture = baos.toByteArray();
			
			Uri rawProfilePhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, userProfileRawId), RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
			try {
				AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(rawProfilePhotoUri, "rw");
				OutputStream os = fd.createOutputStream();
				os.write(profilePicture);
				os.close();
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		applyProfileChanges(ops);
	}
	
	/**
	 * Applies the batch in order under the contacts authority; a failure is logged with its stack
	 * trace. The list is cleared so it cannot be applied twice.
	 */
	private void applyProfileChanges(ArrayList<ContentProviderOperation> ops) {
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
		    String exceptionAsString = sw.toString();
		    
			Logger.e(TAG, exceptionAsString);
		}
		ops.clear();
	}

	@Override
	public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		final LinearLayout rootView = (LinearLayout) findViewById(R.id.personal_data_root);
		final Button eventButton = (Button) rootView.findViewWithTag(ACTIVE_EVENT_BUTTON_TAG);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		String selectedDate = dateFormat.format(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
		// Null when no event button is active; the save state is still recomputed.
		if (eventButton != null) {
			eventButton.setText(selectedDate);

			eventButton.setTag(R.id.event_value_raw, year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth));
		}
		updateMenu();
		
	}

	/* ********************** AUTOMATIC SAVE RELATED *****/

	private void saveInitialState() {

		// Takes the snapshot initialDataSetChanged compares against. Names and notes are trimmed,
		// but row values are kept as shown, and hidden rows are recorded like visible ones.
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root);
		mInitialValues.clear();
		mInitialTypes.clear();

		mInitialValues.add(mFirstNameField.getText().toString().trim());
		mInitialValues.add(mMiddleNameField.getText().toString().trim());
		mInitialValues.add(mLastNameField.getText().toString().trim());
		if (mNotesField != null) {
			mInitialValues.add(mNotesField.getText().toString().trim());
		}

		for (int i = 0; i < mFieldSetTags.length; i++) {

			final LinearLayout fieldSet = (LinearLayout) mainLayout.findViewWithTag(mFieldSetTags[i]);
			if (fieldSet != null) {
				for (int j = 0; j < fieldSet.getChildCount(); j++) {

					if (fieldSet.getChildAt(j) instanceof RelativeLayout) {

						final RelativeLayout field = (RelativeLayout) fieldSet.getChildAt(j);
						final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
						final TextView tv = (TextView) field.findViewById(R.id.editText);

						final String type = spinner != null ? (String) spinner.getSelectedItem() : null;
						final String s = tv != null ? tv.getText().toString() : null;

						// Only fields that have both a value and a type are recorded
						if (s != null) {
							if (type != null) {
								mInitialTypes.add(type);
								mInitialValues.add(s);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false at once when the first name is empty, so save stays dim and leaving asks
	 * nothing. Otherwise it walks the rows in the snapshot's order, matching the value index and
	 * the type index offset by the lists' size difference.
	 */
	private boolean initialDataSetChanged() {
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root);

		// Check if anything in the name fields changed
		final String firstNameValue = mFirstNameField.getText().toString().trim();
		final String middleNameValue = mMiddleNameField.getText().toString().trim();
		final String lastNameValue = mLastNameField.getText().toString().trim();

		if (!firstNameValue.isEmpty()) {
			int index = 0; // Current position in mInitialValues

			if (mProfilePictureChanged) {
				return true;
			}
			if (!mInitialValues.get(index++).equals(firstNameValue)) {
				return true;
			}
			if (!mInitialValues.get(index++).equals(middleNameValue)) {
				return true;
			}
			if (!mInitialValues.get(index++).equals(lastNameValue)) {
				return true;
			}
			
			String value;
			
			if (mNotesField != null) {
				if (!mInitialValues.get(index++).equals(value = mNotesField.getText().toString().trim())) {
					return true;
				}
			}

			// Counts the sections found by tag; NOTE_LAYOUT_TAG finds none, so seven of the eight
			// count.
			int activeFields = 0;
			for (int i = 0; i < mFieldSetTags.length; i++) {
				final LinearLayout fieldSet = (LinearLayout) mainLayout.findViewWithTag(mFieldSetTags[i]);
				if (fieldSet != null) {
					activeFields++;
				}
			}

			int currentField = 0;
			for (int i = 0; i < mFieldSetTags.length; i++) {

				final LinearLayout fieldSet = (LinearLayout) mainLayout.findViewWithTag(mFieldSetTags[i]);
				if (fieldSet != null) {
					currentField++;
					for (int j = 0; j < fieldSet.getChildCount(); j++) {

						if (fieldSet.getChildAt(j) instanceof RelativeLayout) {

							final RelativeLayout field = (RelativeLayout) fieldSet.getChildAt(j);
							final Spinner spinner = (Spinner) field.findViewById(R.id.spinner);
							final TextView tv = (TextView) field.findViewById(R.id.editText);

							final String type = spinner != null ? (String) spinner.getSelectedItem() : null;
							value = (tv != null ? tv.getText().toString() : null);

							// mInitialTypes has no entries for the name and note values,
							// so its index is offset by the size difference of the two lists

							if (value != null && type != null) {
								
								// Beyond the recorded fields: this field was added afterwards
								if ((index - (mInitialValues.size() - mInitialTypes.size())) >= mInitialTypes.size()) {
									if (!value.equalsIgnoreCase("")) {
										return true;
										
									} 
									
									// If this happens to be the last field and it's empty, continue.
									else if (currentField == activeFields && j == fieldSet.getChildCount() - 1) {
										return false;
									}

									index++;
								} 
								else {
									final String initialType = mInitialTypes.get(index - (mInitialValues.size() - mInitialTypes.size()));
									final String initialValue = mInitialValues.get(index);

									// Empty rows are skipped and do not advance the index, unless
									// their type is "Name" or "Job title".
									if (!value.equalsIgnoreCase("") || type.equals("Name") || type.equals("Job title")) {
										if (!initialValue.equals(value) || !initialType.equals(type)) {
											return true;
										}	
										index++;
									}
								}
							}
						}
					}
				}
			}
			// E.g. a snapshot of 4 header values and 2 rows has 6 values and 2 types. Both rows
			// matched give index 6: 7 < 2 is false and 6 equals 6, so no change. One row blanked
			// and skipped leaves index 5, and 5 differs from 6, so a change is reported.
			if (index + 1 < mInitialTypes.size() ? true : index != mInitialValues.size()) {
				return true;
			}
		}

		return false;
	}

	private void setSaveButtonState(final boolean enabled) {
		if (mMenu != null) {
			mMenu.findItem(MENU_SAVE).setEnabled(enabled);

			// Disabled also dims the icon, since the action bar keeps showing it.
			dimSaveIcon(!enabled);
		}
	}

	private void updateMenu() {
		if (mMenu != null) {
			// Recomputed after every keystroke, spinner change, row removal, date choice and
			// picture change, each time rescanning all rows.
			final boolean saveEnabled = initialDataSetChanged();
			setSaveButtonState(saveEnabled);
		}
	}

	private void dimSaveIcon(final boolean dim) {
		if (mMenu != null) {
			// Alpha 64 of 255 dims the icon; 255 restores it.
			mMenu.findItem(MENU_SAVE).getIcon().setAlpha(dim ? 64 : 255);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke in any registered field recomputes the save item's state.
		updateMenu();
	}

	/* ---------------------------------------------------- */
	/* LIFECYCLE FUNCTIONS */
	/* ---------------------------------------------------- */

	@Override
	public void onBackPressed() {
		// The flag is set before the dialog so its OK returns RESULT_CANCELED; without changes,
		// super finishes with the RESULT_CANCELED set in onCreate.
		mStartDialogOnBack = true;
		if (initialDataSetChanged()) {
			showDialogOnDataChanges();	
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The menu may already exist when the activity comes back, so its state is refreshed.
		updateMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryHelper.addTimeStoppedArrayList();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Starts the "My data (edit)" timed event that onStop ends.
	    FlurryHelper.startSession(this);
	    FlurryHelper.logEvent("My data (edit)", true);
	    FlurryHelper.addTimeForegroundArrayList();
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryHelper.endTimedEvent("My data (edit)");
		FlurryHelper.endSession(this);
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void onImageSelected(int selected) {
		mContextVisibleViewPosition = -1;
		switch (selected) {
			case Constants.MENU_PICTURE_FROM_GALLERY: { // choose an existing image
				final Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// EXTRA_LOCAL_ONLY, available from API 11, keeps the picker to images already
					// on the device.
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				}
				
				startActivityForResult(intent, REQUEST_GET_LOCAL_IMAGE);
				break;
			}
			case Constants.MENU_PICTURE_FROM_CAMERA: { // take a picture
				// The flag set after a camera returned no data chooses the request that names its
				// output file.
				if(m_CameraRequiresExtraOutput){		
					alternativeCameraRequest();
				}
				else{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, REQUEST_TAKE_PICTURE_USING_NORMAL_SETUP);
				}

				break;
			}
			case Constants.MENU_PICTURE_REMOVE: { // remove the image
				mProfilePicture.refreshDrawableState();

				mProfilePicture.setImageResource(R.drawable.ic_contact_picture);	

				if (mHasProfilePicture) {
					mProfilePictureChanged = true;
					updateMenu();
				}
				mHasProfilePicture = false;
				// The placeholder's resource uri makes setProfilePicture show the placeholder
				// after a rotation instead of reading the stored file; storeProfilePicture checks
				// mHasProfilePicture, which is now false.
				Uri defaultUri = Uri.parse("android.resource://com.raltavel.activity/drawable/ic_contact_picture");
				mProfilePictureUri = defaultUri;
				break;
			}
			case Constants.MENU_PICTURE_FROM_FACEBOOK: { // get the image from Facebook
				Intent intent = new Intent(getApplicationContext(), FacebookActivity.class);				
				startActivityForResult(intent, REQUEST_GET_FACEBOOK_IMAGE);
				break;
			}
		}
		
		ImagePickerDialog imagePicker = (ImagePickerDialog) getSupportFragmentManager().findFragmentByTag("dialog");
		imagePicker.dismiss();
	}
	
	/**
	 * Type changes count as edits, because initialDataSetChanged compares each row's type as well
	 * as its value.
	 */
	private final AdapterView.OnItemSelectedListener mOnFieldTypeChangedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateMenu();			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}		
	};
	

	/**
	 * Builds the camera alert, with the device model in its message, in the background and shows
	 * it on the UI thread; OK arrives in onOkPressed as tag "dialog_camera_bug".
	 */
	private class CameraBugAlert extends AsyncTask<Integer, Integer, DialogFragment>{
		@Override
		protected DialogFragment doInBackground(Integer... params){
			DialogFragment cameraAlertDialog = AlertDialogFragment.newInstance(getResources().getString(R.string.dialog_camera_bug_title), getResources().getString(R.string.msg_camera_bug, Build.MODEL));
			
			return cameraAlertDialog;
		}
		
		@Override
		protected void onPostExecute(DialogFragment result){
			if(result != null){
				FragmentManager manager = getSupportFragmentManager();
				result.show(manager, "dialog_camera_bug");
			}
		}
	}
}
