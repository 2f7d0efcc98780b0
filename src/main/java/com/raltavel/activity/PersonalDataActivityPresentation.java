/*
 * Shows the user's stored personal contact data read-only: the names, an optional profile picture,
 * and one section each for company, phones, emails, instant messaging, addresses, events, websites
 * and notes. On a fresh start, prepareData reads every row from DBAdapter.fetchAllContactData into
 * the sorted map mHTvalues and writes the name rows straight into their views. fillData then adds
 * a tagged container per non-empty section through initializeField, and initializeField adds a row
 * per entry through addField. The edit menu item, or an empty database, opens PersonalDataActivity
 * for a result, and a successful result rebuilds the screen from the database in clearLayout. When
 * the activity is recreated, onSaveInstanceState stores the shown text and row ids, and
 * onRestoreInstanceState rebuilds the sections from the bundle alone, without querying the
 * database.
 */
package com.raltavel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.FieldTriplet;
import com.raltavel.data.ParcelablePair;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * The parsing and layout methods share state: prepareData fills mHTvalues and mWebSiteCount, and
 * isExistsKey and initializeField read them. prepareData must therefore run before fillData on
 * every rebuild.
 */
public class PersonalDataActivityPresentation extends SherlockActivity {
	/**
	 * Each name view keeps its database row id as a Long under the view tag
	 * R.id.property_value_id. The id is set only when a matching row was read or restored.
	 */
	private TextView mFirstNameField;
	private TextView mMiddleNameField;
	private TextView mLastNameField;
	/**
	 * Hidden in setProfilePicture when no picture path is stored in the default shared
	 * preferences.
	 */
	private ImageView mProfilePicture;

	private static final String TAG = "PersonalData_view_mode";

	/**
	 * Snapshot taken by saveInitialState. The first three entries are the trimmed first, middle
	 * and last names, followed by one value per section row. mInitialTypes holds only the row
	 * headers, so the header for mInitialValues.get(i + 3) is mInitialTypes.get(i).
	 */
	private ArrayList<String> mInitialValues = new ArrayList<String>();
	private ArrayList<String> mInitialTypes = new ArrayList<String>();

	/**
	 * Item id of the single action bar item, which onOptionsItemSelected maps to opening the
	 * editor.
	 */
	private static final int MENU_EDIT = 40001;

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. Each section list must
	 * be read back under the same key it was written with.
	 */
	private static final String INITIAL_VALUES_KEY = "initial_values";
	private static final String INITIAL_TYPES_KEY = "initial_types";
	private static final String INITIAL_SETUP_IN_PROGRESS_KEY = "initial_setup_in_progress";
	private static final String FIRST_NAME_KEY = "first_name_state";
	private static final String MIDDLE_NAME_KEY = "middle_name_state";
	private static final String LAST_NAME_KEY = "last_name_state";
	private static final String COMPANY_KEY = "company_state";
	private static final String PHONES_KEY = "phones_state";
	private static final String IMS_KEY = "ims_state";
	private static final String EMAILS_KEY = "emails_state";
	private static final String ADDRESSES_KEY = "addresses_state";
	private static final String EVENTS_KEY = "events_state";
	private static final String NOTES_KEY = "notes_state";
	private static final String WEBSITE_KEY = "website_state";
	/**
	 * These ints become view tags on section containers through setTag, boxed to Integer.
	 * findViewWithTag compares tags with equals, so passing the same int constant later finds the
	 * container. The values must stay distinct from each other.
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
	 * The section containers are found by these tags. saveInitialState walks the sections in this
	 * order.
	 */
	private final int[] mFieldSetTags = { PHONE_LAYOUT_TAG, EMAIL_LAYOUT_TAG, COMPANY_LAYOUT_TAG, IM_LAYOUT_TAG,
			ADDRESS_LAYOUT_TAG, EVENT_LAYOUT_TAG, NOTE_LAYOUT_TAG, WEBSITE_LAYOUT_TAG };

	/**
	 * Shared adapter obtained with the application context. It is the only data source used in
	 * onCreate, prepareData and onActivityResult.
	 */
	private DBAdapter mDbAdapter;
	/**
	 * Keyed by the row tag plus a numeric suffix, for example "vc_07_home_phone3". Each value is
	 * {text, row id as Long, display label}. It stays null in a recreated activity until
	 * prepareData runs, because onCreate skips prepareData when a bundle is present.
	 */
	private TreeMap<String, Object[]> mHTvalues;

	/**
	 * Request code shared by both launches of PersonalDataActivity. onActivityResult acts on a
	 * RESULT_OK only for this code.
	 */
	private static final int REQUEST_SAVE_DATA = 50506;

	/**
	 * Number of website rows read by the last prepareData. It must be reset to zero before
	 * prepareData runs again, which clearLayout does.
	 */
	private int mWebSiteCount = 0;

	/**
	 * Set from the "sbc_app_first_run" intent extra and carried across recreation in the bundle.
	 * While it is true, cancelling the editor closes this screen even when data exists.
	 */
	private boolean mInitialSetupInProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mDbAdapter = DBAdapter.getDbAdapter(getApplicationContext());
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		if (intent.getBooleanExtra("sbc_app_first_run", false)) {
			mInitialSetupInProgress = true;
		}

		// init must run before prepareData, because prepareData writes straight into the name
		// views that init looks up.
		init();
		// With a bundle present, the content comes from onRestoreInstanceState instead, which runs
		// after onStart.
		if (savedInstanceState == null) {
			Cursor cursor = mDbAdapter.fetchAllContactData();
			// With no rows there is nothing to show, so the editor is opened at once. If the user
			// cancels it, onActivityResult finishes this activity because the count is still zero.
			if (cursor.getCount() == 0) {
				Logger.d(TAG, "No personal data found! Starting PSD edit activity...");
				intent = new Intent(this, PersonalDataActivity.class);
				startActivityForResult(intent, REQUEST_SAVE_DATA);
				cursor.close();
			} else {
				cursor.close();
				// Order matters here. prepareData builds mHTvalues, fillData turns it into views,
				// and saveInitialState reads those views back, so it has to come last.
				prepareData();
				fillData();
				saveInitialState();
			}
		}

	}

	private void init() {
		// setContentView replaces the whole view hierarchy. clearLayout relies on this when it
		// calls init to start again from an empty layout.
		setContentView(R.layout.personal_data_present);
		mFirstNameField = (TextView) findViewById(R.id.first_name_field_present);
		mMiddleNameField = (TextView) findViewById(R.id.middle_name_field_present);
		mLastNameField = (TextView) findViewById(R.id.last_name_field_present);
		mProfilePicture = (ImageView) findViewById(R.id.profile_picture_present);
		setProfilePicture();

	}

	private void prepareData() {
		// Appended to every map key so repeated tags do not overwrite each other. It counts every
		// cursor row, names and unmatched tags included, so the suffixes are unique but not
		// consecutive. For example, rows first name, mobile, mobile give the keys
		// "vc_06_mobile_phone1" and "vc_06_mobile_phone2".
		int indicatorForDuplicate = 0;
		Cursor cursor = mDbAdapter.fetchAllContactData();
		mHTvalues = new TreeMap<String, Object[]>();
		while (cursor.moveToNext()) {

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String tag = cursor.getString(cursor.getColumnIndex("tag"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			// Tags are compared without regard to case. A tag matching no branch is skipped, but
			// it still advances indicatorForDuplicate.
			if (tag.equalsIgnoreCase("vc_06_mobile_phone")) {
				mHTvalues.put("vc_06_mobile_phone" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_mobile) });
			} else if (tag.equalsIgnoreCase("vc_08_work_phone")) {
				mHTvalues.put("vc_08_work_phone" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_work) });
			} else if (tag.equalsIgnoreCase("vc_07_home_phone")) {
				mHTvalues.put("vc_07_home_phone" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_home) });
			} else if (tag.equalsIgnoreCase("vc_11_work_fax")) {
				mHTvalues.put("vc_11_work_fax" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_work_fax) });
			} else if (tag.equalsIgnoreCase("vc_10_home_fax")) {
				mHTvalues.put("vc_10_home_fax" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_home_fax) });
			} else if (tag.equalsIgnoreCase("vc_09_pager")) {
				mHTvalues.put("vc_09_pager" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_pager) });
			} else if (tag.equalsIgnoreCase("vc_12_other_phone")) {
				mHTvalues.put("vc_12_other_phone" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_other) });
			} else if (tag.equalsIgnoreCase("vc_01_first_name")) {
				// Name rows go straight to their views instead of into mHTvalues. If a name tag
				// repeats, the last row read wins.
				mFirstNameField.setText(value);
				mFirstNameField.setTag(R.id.property_value_id, id);
			} else if (tag.equalsIgnoreCase("vc_02_middle_name")) {
				// The middle name view is made visible only when a middle name row exists;
				// otherwise it keeps whatever visibility the layout gives it.
				mMiddleNameField.setVisibility(View.VISIBLE);
				mMiddleNameField.setText(value);
				mMiddleNameField.setTag(R.id.property_value_id, id);
				mMiddleNameField.invalidate();
			} else if (tag.equalsIgnoreCase("vc_03_last_name")) {
				mLastNameField.setText(value);
				mLastNameField.setTag(R.id.property_value_id, id);
			} else if (tag.equalsIgnoreCase("vc_04_organization")) {
				mHTvalues.put("vc_04_organization" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_work) });
			} else if (tag.equalsIgnoreCase("vc_05_job_title")) {
				mHTvalues.put("vc_05_job_title" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_job) });
			} else if (tag.equalsIgnoreCase("vc_13_home_email")) {
				mHTvalues.put("vc_13_home_email" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_home) });
			} else if (tag.equalsIgnoreCase("vc_14_work_email")) {
				mHTvalues.put("vc_14_work_email" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_work) });
			} else if (tag.equalsIgnoreCase("vc_15_other_email")) {
				mHTvalues.put("vc_15_other_email" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_other) });
			} else if (tag.equalsIgnoreCase("vc_25_home_address")) {
				mHTvalues.put("vc_25_home_address" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_home) });
			} else if (tag.equalsIgnoreCase("vc_26_work_address")) {
				mHTvalues.put("vc_26_work_address" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_work) });
			} else if (tag.equalsIgnoreCase("vc_27_other_address")) {
				mHTvalues.put("vc_27_other_address" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_other) });
			} else if (tag.equalsIgnoreCase("vc_19_skype")) {
				mHTvalues.put("vc_19_skype" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_skype) });
			} else if (tag.equalsIgnoreCase("vc_21_gtalk")) {
				mHTvalues.put("vc_21_gtalk" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_gtalk) });
			} else if (tag.equalsIgnoreCase("vc_24_twitter")) {
				mHTvalues.put("vc_24_twitter" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_twitter) });
			} else if (tag.equalsIgnoreCase("vc_16_aim")) {
				mHTvalues.put("vc_16_aim" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_aim) });
			} else if (tag.equalsIgnoreCase("vc_17_winlive")) {
				mHTvalues.put("vc_17_winlive" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_winlive) });
			} else if (tag.equalsIgnoreCase("vc_18_yahoo")) {
				mHTvalues.put("vc_18_yahoo" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_yahoo) });
			} else if (tag.equalsIgnoreCase("vc_23_jabber")) {
				mHTvalues.put("vc_23_jabber" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_jabber) });
			} else if (tag.equalsIgnoreCase("vc_22_icq")) {
				mHTvalues.put("vc_22_icq" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_icq) });
			} else if (tag.equalsIgnoreCase("vc_20_qq" + System.currentTimeMillis())) {
				// the timestamp suffix means QQ entries are never matched here
				mHTvalues.put("vc_20_qq", new Object[] { value, id, getString(R.string.field_qq) });
			} else if (tag.equalsIgnoreCase("vc_28_birthday")) {
				mHTvalues.put("vc_28_birthday" + indicatorForDuplicate,
						new Object[] { value, id, getString(R.string.field_bday) });
			} else if (tag.equalsIgnoreCase("vc_29_anniversary")) {
				mHTvalues.put("vc_29_anniversary" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_anniversary) });
			} else if (tag.equalsIgnoreCase("vc_30_other_event")) {
				mHTvalues.put("vc_30_other_event" + indicatorForDuplicate, new Object[] { value, id,
						getString(R.string.field_other) });
			} else if (tag.equalsIgnoreCase("vc_32_notes")) {
				// Notes use a fixed key with no suffix, so a later notes row replaces an earlier
				// one. initializeField reads exactly this key.
				mHTvalues.put("vc_32_notes", new Object[] { value, id, "" });
			} else if (tag.equalsIgnoreCase("vc_31_website")) {
				// Websites are numbered by their own counter, not by indicatorForDuplicate, so
				// keys run without gaps from "vc_31_website0" to "vc_31_website" +
				// (mWebSiteCount - 1). initializeField relies on that to look them up by index.
				// Three websites give keys 0, 1 and 2 and leave the counter at 3.
				mHTvalues.put("vc_31_website" + String.valueOf(mWebSiteCount), new Object[] { value, id, "" });
				mWebSiteCount++;
			}
			// Runs for every row, including name and website rows, which keeps each suffixed key
			// unique within one prepareData pass.
			indicatorForDuplicate++;

		}// end while loop
		cursor.close();

	}

	private void fillData() {

		// Sections are appended in the order of these calls, so this sequence is the on-screen
		// order: company, phone, email, IM, address, event, website, notes. onRestoreInstanceState
		// repeats the same order.
		if (isExistsKey(COMPANY_LAYOUT_TAG)) {
			initializeField(true, COMPANY_LAYOUT_TAG, R.string.organization);
		}
		if (isExistsKey(PHONE_LAYOUT_TAG)) {
			initializeField(true, PHONE_LAYOUT_TAG, R.string.phone);
		}
		if (isExistsKey(EMAIL_LAYOUT_TAG)) {
			initializeField(true, EMAIL_LAYOUT_TAG, R.string.email_address);
		}
		if (isExistsKey(IM_LAYOUT_TAG)) {
			initializeField(true, IM_LAYOUT_TAG, R.string.instants_msg);
		}
		if (isExistsKey(ADDRESS_LAYOUT_TAG)) {
			initializeField(true, ADDRESS_LAYOUT_TAG, R.string.address);
		}
		if (isExistsKey(EVENT_LAYOUT_TAG)) {
			initializeField(true, EVENT_LAYOUT_TAG, R.string.event);
		}
		if (isExistsKey(WEBSITE_LAYOUT_TAG)) {
			initializeField(true, WEBSITE_LAYOUT_TAG, R.string.website);
		}
		if (isExistsKey(NOTE_LAYOUT_TAG)) {
			initializeField(true, NOTE_LAYOUT_TAG, R.string.notes);
		}
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root_present);
		mainLayout.requestFocus();

	}

	private void setProfilePicture() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When the key is present, the picture is decoded only if the file exists. If the file is
		// missing, the view stays visible with whatever the layout gives it. The view is hidden
		// only when the key is absent.
		if (preferences.contains("profile_picture_key")) {
			String filePath = preferences.getString("profile_picture_key", null);
			File imgFile = new File(filePath);
			if (imgFile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				mProfilePicture.setImageBitmap(bm);
			}
		} else {
			mProfilePicture.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the single edit item and keeps it always visible in the action bar.
		menu.add(0, MENU_EDIT, 1, R.string.menu_edit).setIcon(R.drawable.menu_edit_data)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Returns true for every item, including ids not handled in this switch.
		switch (item.getItemId()) {
		case MENU_EDIT:
			// The editor is started for a result, so onActivityResult can rebuild or close this
			// screen when the editor returns.
			intent = new Intent(this.getApplicationContext(), PersonalDataActivity.class);
			this.startActivityForResult(intent, REQUEST_SAVE_DATA);
			break;
		case android.R.id.home:
			this.finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) { // data was saved
			switch (requestCode) {
			case REQUEST_SAVE_DATA:
				// The screen is rebuilt from the database before the "result" extra is checked.
				// The rebuild therefore happens even when the activity then finishes.
				clearLayout();
				if (data != null) {
					boolean mHomeScreen = data.getBooleanExtra("result", false);
					if (mHomeScreen) {
						finish();
					}
				}
				break;
			}
		} else if (resultCode == RESULT_CANCELED) { // editing was cancelled
			// Counts the rows again because the editor may have been cancelled before anything was
			// ever saved.
			Cursor cursor = mDbAdapter.fetchAllContactData();
			// nothing to show, or the initial setup was abandoned
			if (cursor.getCount() == 0 || mInitialSetupInProgress) {
				cursor.close();
				this.finish();
			} else {
				cursor.close();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(INITIAL_SETUP_IN_PROGRESS_KEY, mInitialSetupInProgress);

		// first name
		ParcelablePair fNameField = new ParcelablePair(mFirstNameField.getText().toString(),
				String.valueOf(mFirstNameField.getTag(R.id.property_value_id)));
		// String.valueOf turns a missing id tag into the text "null". onRestoreInstanceState
		// compares against that text before parsing the id, so a name without a row keeps no id.
		outState.putParcelable(FIRST_NAME_KEY, fNameField);
		// middle name
		ParcelablePair mNameField = new ParcelablePair(mMiddleNameField.getText().toString(),
				String.valueOf(mMiddleNameField.getTag(R.id.property_value_id)));
		outState.putParcelable(MIDDLE_NAME_KEY, mNameField);
		// last name
		ParcelablePair lNameField = new ParcelablePair(mLastNameField.getText().toString(),
				String.valueOf(mLastNameField.getTag(R.id.property_value_id)));
		outState.putParcelable(LAST_NAME_KEY, lNameField);

		// Saves the snapshot made by saveInitialState alongside the visible content.
		outState.putStringArrayList(INITIAL_TYPES_KEY, mInitialTypes);
		outState.putStringArrayList(INITIAL_VALUES_KEY, mInitialValues);

		// A section list is written only when its container exists. onRestoreInstanceState treats
		// a missing key as "section absent" and creates nothing for it.
		LinearLayout layout = (LinearLayout) findViewById(R.id.personal_data_root_present);
		LinearLayout holder = (LinearLayout) layout.findViewWithTag(COMPANY_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(COMPANY_KEY, fieldWithData);
		}
		holder = (LinearLayout) layout.findViewWithTag(PHONE_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(PHONES_KEY, fieldWithData);
		}
		holder = (LinearLayout) layout.findViewWithTag(EMAIL_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(EMAILS_KEY, fieldWithData);
		}
		holder = (LinearLayout) layout.findViewWithTag(IM_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(IMS_KEY, fieldWithData);
		}
		holder = (LinearLayout) layout.findViewWithTag(ADDRESS_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(ADDRESSES_KEY, fieldWithData);
		}
		holder = (LinearLayout) layout.findViewWithTag(EVENT_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(EVENTS_KEY, fieldWithData);
		}
		holder = (LinearLayout) layout.findViewWithTag(NOTE_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(NOTES_KEY, fieldWithData);
		}
		holder = (LinearLayout) layout.findViewWithTag(WEBSITE_LAYOUT_TAG);
		if (holder != null) {
			ArrayList<FieldTriplet> fieldWithData = collectFieldData(holder);
			outState.putParcelableArrayList(WEBSITE_KEY, fieldWithData);
		}
		// The superclass call comes after the custom entries so it also stores the view hierarchy
		// state.
		super.onSaveInstanceState(outState);
	}

	/**
	 * Turns one section container into a list of (header, text, id) triplets for the bundle. Rows
	 * whose text view is missing or not shown are left out, so a hidden row does not survive
	 * recreation.
	 */
	private ArrayList<FieldTriplet> collectFieldData(LinearLayout holder) {
		ArrayList<FieldTriplet> fieldWithData = new ArrayList<FieldTriplet>();
		for (int i = 0; i < holder.getChildCount(); i++) {
			try {
				// Any child that is not a RelativeLayout throws ClassCastException here, and the
				// catch below skips it.
				RelativeLayout field = (RelativeLayout) holder.getChildAt(i);
				TextView tvType = (TextView) field.findViewById(R.id.textView);
				TextView tv = (TextView) field.findViewById(R.id.textViewData);
				String header, value;
				Long valueId;
				if (tvType != null) {
					header = tvType.getText().toString();
				} else {
					header = null;
				}
				// isShown is false if the view or any of its ancestors is not visible, so text
				// hidden by layout visibility is dropped.
				if (tv != null && tv.isShown()) {
					value = tv.getText().toString();
				} else {
					value = null;
				}
				// -1 stands for "no database id". addField sets an id tag only for ids above zero,
				// so a row saved with -1 comes back with no id tag.
				valueId = (Long) (tv != null && (tv.getTag(R.id.property_value_id) != null) ? tv
						.getTag(R.id.property_value_id) : -1L);
				if (value != null) {
					fieldWithData.add(new FieldTriplet(header, value, valueId));
				}
			} catch (ClassCastException cce) {
				continue;
			}
		}
		return fieldWithData;
	}

	private void saveInitialState() {
		// Captures the names and every section row's header and text in mFieldSetTags order.
		// Unlike collectFieldData, it skips non-RelativeLayout children with instanceof, ignores
		// visibility, and needs both header and text.
		LinearLayout layout = (LinearLayout) findViewById(R.id.personal_data_root_present);
		mInitialValues.clear();
		mInitialTypes.clear();
		// first name
		mInitialValues.add(mFirstNameField.getText().toString().trim());
		// middle name
		mInitialValues.add(mMiddleNameField.getText().toString().trim());
		// last name
		mInitialValues.add(mLastNameField.getText().toString().trim());

		for (int j = 0; j < mFieldSetTags.length; j++) {
			LinearLayout holder = (LinearLayout) layout.findViewWithTag(mFieldSetTags[j]);
			if (holder != null) {
				for (int i = 0; i < holder.getChildCount(); i++) {
					if (holder.getChildAt(i) instanceof RelativeLayout) {
						RelativeLayout field = (RelativeLayout) holder.getChildAt(i);
						TextView tvType = (TextView) field.findViewById(R.id.textView);
						TextView tv = (TextView) field.findViewById(R.id.textViewData);
						String header, value;
						if (tvType != null) {
							header = tvType.getText().toString();
						} else {
							header = null;
						}
						if (tv != null) {
							value = tv.getText().toString();
						} else {
							value = null;
						}
						// Both must be present, so every added type has a matching value and the
						// two lists stay aligned at an offset of three.
						if (value != null && header != null) {
							// save current activity state
							// type and value
							mInitialTypes.add(header);
							mInitialValues.add(value);
						}

					}
				}
			}
		}
	}

	/**
	 * Decides whether a section has any entries by scanning every key in mHTvalues. A single match
	 * is enough, and the scan still runs through all keys.
	 */
	private boolean isExistsKey(int layoutTag) {
		boolean exists = false;
		Set<String> keys = mHTvalues.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String fieldKey = it.next();
			switch (layoutTag) {
			case PHONE_LAYOUT_TAG:
				// contains matches the tag prefix whatever numeric suffix prepareData appended,
				// for example "vc_09_pager5".
				if (fieldKey.contains("vc_06_mobile_phone") || fieldKey.contains("vc_06_mobile_phone")
						|| fieldKey.contains("vc_07_home_phone") || fieldKey.contains("vc_08_work_phone")
						|| fieldKey.contains("vc_11_work_fax") || fieldKey.contains("vc_10_home_fax")
						|| fieldKey.contains("vc_09_pager") || fieldKey.contains("vc_12_other_phone")) {
					exists = true;
				}
				break;
			case EMAIL_LAYOUT_TAG:
				if (fieldKey.contains("vc_13_home_email") || fieldKey.contains("vc_14_work_email")
						|| fieldKey.contains("vc_15_other_email")) {
					exists = true;
				}
				break;
			case COMPANY_LAYOUT_TAG:
				if (fieldKey.contains("vc_04_organization") || fieldKey.contains("vc_05_job_title")) {
					exists = true;
				}
				break;
			case IM_LAYOUT_TAG:
				if (fieldKey.contains("vc_19_skype") || fieldKey.contains("vc_21_gtalk")
						|| fieldKey.contains("vc_24_twitter") || fieldKey.contains("vc_16_aim")
						|| fieldKey.contains("vc_17_winlive") || fieldKey.contains("vc_18_yahoo")
						|| fieldKey.contains("vc_23_jabber") || fieldKey.contains("vc_22_icq")
						|| fieldKey.contains("vc_20_qq")) {
					exists = true;
				}
				break;
			case ADDRESS_LAYOUT_TAG:
				if (fieldKey.contains("vc_25_home_address") || fieldKey.contains("vc_26_work_address")
						|| fieldKey.contains("vc_27_other_address")) {
					exists = true;
				}
				break;
			case EVENT_LAYOUT_TAG:
				if (fieldKey.contains("vc_28_birthday") || fieldKey.contains("vc_29_anniversary")
						|| fieldKey.contains("vc_30_other_event")) {
					exists = true;
				}
				break;
			case NOTE_LAYOUT_TAG:
				if (fieldKey.contains("vc_32_notes")) {
					exists = true;
				}
				break;
			case WEBSITE_LAYOUT_TAG:
				// Checks only the last website key. With mWebSiteCount at 0, it looks for
				// "vc_31_website-1", which is never stored, so the section is skipped. With 3
				// websites, it looks for "vc_31_website2".
				if (fieldKey.contains("vc_31_website" + String.valueOf(mWebSiteCount - 1))) {
					exists = true;
				}
				break;
			}
		}
		return exists;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		// The flag defaults to false if the bundle lacks it.
		mInitialSetupInProgress = savedInstanceState.getBoolean(INITIAL_SETUP_IN_PROGRESS_KEY, false);

		// first name
		if (savedInstanceState.containsKey(FIRST_NAME_KEY)) {
			ParcelablePair fNameField = savedInstanceState.getParcelable(FIRST_NAME_KEY);
			mFirstNameField.setText(fNameField.first);
			// "null" is the text written for a view that had no id tag. Any other text is parsed
			// back to a Long row id.
			if (!fNameField.second.equals("null")) {
				mFirstNameField.setTag(R.id.property_value_id, Long.valueOf(fNameField.second));
			}

		}
		// middle name
		if (savedInstanceState.containsKey(MIDDLE_NAME_KEY)) {
			ParcelablePair mNameField = savedInstanceState.getParcelable(MIDDLE_NAME_KEY);
			// The view is made visible so the text can be set, then hidden again if the restored
			// middle name is empty after trimming.
			mMiddleNameField.setVisibility(View.VISIBLE);
			mMiddleNameField.setText(mNameField.first);
			String middleName = mMiddleNameField.getText().toString().trim();
			if (middleName.isEmpty()) {
				mMiddleNameField.setVisibility(View.GONE);
			}
			if (!mNameField.second.equals("null")) {
				mMiddleNameField.setTag(R.id.property_value_id, Long.valueOf(mNameField.second));
			}
		}

		// last name
		if (savedInstanceState.containsKey(LAST_NAME_KEY)) {
			ParcelablePair lNameField = savedInstanceState.getParcelable(LAST_NAME_KEY);
			mLastNameField.setText(lNameField.first);
			if (!lNameField.second.equals("null")) {
				mLastNameField.setTag(R.id.property_value_id, Long.valueOf(lNameField.second));
			}
		}

		// Each saved list recreates its section and its rows, company first as in fillData. The
		// restored rows keep their database ids through the third triplet element.
		ArrayList<FieldTriplet> result = savedInstanceState.getParcelableArrayList(COMPANY_KEY);
		// initWithData is false because mHTvalues is not rebuilt on recreation. Rows come only
		// from the saved triplets, passed through addField.
		if (result != null) {
			initializeField(false, COMPANY_LAYOUT_TAG, R.string.organization);
			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				addField(field.first, field.second, field.third, COMPANY_LAYOUT_TAG, false);
			}
		}
		result = savedInstanceState.getParcelableArrayList(PHONES_KEY);
		if (result != null) {
			initializeField(false, PHONE_LAYOUT_TAG, R.string.phone);

			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				addField(field.first, field.second, field.third, PHONE_LAYOUT_TAG, false);
			}
		}
		result = savedInstanceState.getParcelableArrayList(EMAILS_KEY);
		if (result != null) {
			initializeField(false, EMAIL_LAYOUT_TAG, R.string.email_address);

			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				addField(field.first, field.second, field.third, EMAIL_LAYOUT_TAG, false);
			}
		}
		result = savedInstanceState.getParcelableArrayList(IMS_KEY);
		if (result != null) {
			initializeField(false, IM_LAYOUT_TAG, R.string.instants_msg);
			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				addField(field.first, field.second, field.third, IM_LAYOUT_TAG, false);
			}
		}
		result = savedInstanceState.getParcelableArrayList(ADDRESSES_KEY);
		if (result != null) {
			initializeField(false, ADDRESS_LAYOUT_TAG, R.string.address);
			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				addField(field.first, field.second, field.third, ADDRESS_LAYOUT_TAG, false);
			}
		}

		result = savedInstanceState.getParcelableArrayList(EVENTS_KEY);
		if (result != null) {
			initializeField(false, EVENT_LAYOUT_TAG, R.string.event);
			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				addField(field.first, field.second, field.third, EVENT_LAYOUT_TAG, false);
			}
		}
		result = savedInstanceState.getParcelableArrayList(WEBSITE_KEY);
		if (result != null) {
			initializeField(false, WEBSITE_LAYOUT_TAG, R.string.website);
			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				// Website and note rows are restored with no header and with the header view
				// hidden, matching how initializeField first built them.
				addField(null, field.second, field.third, WEBSITE_LAYOUT_TAG, true);
			}
		}
		result = savedInstanceState.getParcelableArrayList(NOTES_KEY);
		if (result != null) {
			initializeField(false, NOTE_LAYOUT_TAG, R.string.notes);
			for (int i = 0; i < result.size(); i++) {
				FieldTriplet field = result.get(i);
				addField(null, field.second, field.third, NOTE_LAYOUT_TAG, true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics bookkeeping through FlurryHelper. onStart makes the matching foreground call.
		FlurryHelper.addTimeStoppedArrayList();
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session and starts the "My data" event. The name must match the one
		// passed to endTimedEvent in onStop.
		FlurryHelper.startSession(getApplicationContext());
		FlurryHelper.logEvent("My data", true);
		FlurryHelper.addTimeForegroundArrayList();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the event and session opened in onStart, so both span the time the screen is
		// started.
		FlurryHelper.endTimedEvent("My data");
		FlurryHelper.endSession(getApplicationContext());
	};

	private void clearLayout() {
		// prepareData numbers website keys from the current counter. Without this reset, two
		// earlier websites would make new keys start at "vc_31_website2". initializeField would
		// then look up "vc_31_website0", get null, and fail.
		mWebSiteCount = 0;
		// Reloads the layout, the name views and the profile picture before the data is read
		// again.
		init();
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root_present);
		// Removes any section container still present, so fillData does not add a second copy of a
		// section.
		View v = mainLayout.findViewWithTag(PHONE_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		v = mainLayout.findViewWithTag(EMAIL_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		v = mainLayout.findViewWithTag(COMPANY_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		v = mainLayout.findViewWithTag(IM_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		v = mainLayout.findViewWithTag(ADDRESS_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		v = mainLayout.findViewWithTag(EVENT_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		v = mainLayout.findViewWithTag(NOTE_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		v = mainLayout.findViewWithTag(WEBSITE_LAYOUT_TAG);
		if (v != null) {
			mainLayout.removeView(v);
		}
		// Same order as the fresh path in onCreate: rebuild the map, then the sections.
		prepareData();
		fillData();
	}

	/**
	 * Appends one field row to the section tagged layoutTag. initializeField must have created
	 * that section first, otherwise holder is null and addView throws a NullPointerException.
	 * Notes and websites hide the header row.
	 */
	private void addField(String headerText, String body, long bodyId, int layoutTag, boolean isNotesOrWebSite) {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root_present);
		LinearLayout holder = (LinearLayout) mainLayout.findViewWithTag(layoutTag);
		// The view is inflated without a parent, so no layout parameters come from the layout.
		// They are supplied explicitly when the view is added.
		View view = LayoutInflater.from(this).inflate(R.layout.fields_to_inflate_present, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.addView(view, lp);
		TextView textView = (TextView) view.findViewById(R.id.textViewData);
		TextView headerView = (TextView) view.findViewById(R.id.textView);

		// Hides only the header view. A non-null headerText is still set on it below.
		if (isNotesOrWebSite) {
			headerView.setVisibility(View.GONE);
		}

		if (headerText != null) {
			headerView.setText(headerText);
		}
		if (body != null) {
			textView.setText(body);
		}
		// Ids of zero or below, including the -1 from collectFieldData, leave the row without an
		// id tag.
		if (bodyId > 0) {
			textView.setTag(R.id.property_value_id, bodyId);
		}

	}

	private void initializeField(boolean initWithData, int layoutTag, int headerNameTextId) {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.personal_data_root_present);
		// Builds one section: a container tagged with layoutTag and appended to the end of the
		// root layout, with its title set from headerNameTextId. Rows can be added to it right
		// away, or later by the caller through addField.
		LinearLayout addLayout = (LinearLayout) View.inflate(this, R.layout.fields_present, null);
		addLayout.setTag(layoutTag);
		// The container is added before any rows, because addField finds it through the root
		// layout by its tag.
		mainLayout.addView(addLayout);
		TextView field = (TextView) addLayout.findViewById(R.id.textView);
		field.setText(headerNameTextId);

		// With initWithData true, mHTvalues must already be filled by prepareData. The notes and
		// website cases read keys that prepareData is expected to have stored.
		if (initWithData) {
			// The key set of a TreeMap iterates in ascending string order, so rows follow tag
			// number first and then the suffix as text. For example, mobile (vc_06) comes before
			// home (vc_07), and "vc_06_mobile_phone12" comes before "vc_06_mobile_phone3".
			Set<String> keys = mHTvalues.keySet();
			switch (layoutTag) {
			case PHONE_LAYOUT_TAG:
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.contains("vc_06_mobile_phone") || key.contains("vc_07_home_phone")
							|| key.contains("vc_08_work_phone") || key.contains("vc_11_work_fax")
							|| key.contains("vc_10_home_fax") || key.contains("vc_09_pager")
							|| key.contains("vc_12_other_phone")) {
						// Array slot 2 is the display label, slot 0 the text and slot 1 the row
						// id. The id is parsed back from its string form into a long.
						addField(mHTvalues.get(key)[2].toString(), mHTvalues.get(key)[0].toString(),
								Long.parseLong(mHTvalues.get(key)[1].toString()), PHONE_LAYOUT_TAG, false);
					}
				}
				break;
			case EMAIL_LAYOUT_TAG:
				it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.contains("vc_13_home_email") || key.contains("vc_14_work_email")
							|| key.contains("vc_15_other_email")) {
						addField(mHTvalues.get(key)[2].toString(), mHTvalues.get(key)[0].toString(),
								Long.parseLong(mHTvalues.get(key)[1].toString()), EMAIL_LAYOUT_TAG, false);
					}
				}
				break;
			case COMPANY_LAYOUT_TAG:
				it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.contains("vc_04_organization") || key.contains("vc_05_job_title")) {
						addField(mHTvalues.get(key)[2].toString(), mHTvalues.get(key)[0].toString(),
								Long.parseLong(mHTvalues.get(key)[1].toString()), COMPANY_LAYOUT_TAG, false);
					}

				}
				break;
			case IM_LAYOUT_TAG:
				it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.contains("vc_19_skype") || key.contains("vc_21_gtalk")
							|| key.contains("vc_24_twitter") || key.contains("vc_16_aim")
							|| key.contains("vc_17_winlive") || key.contains("vc_18_yahoo")
							|| key.contains("vc_23_jabber") || key.contains("vc_22_icq")) {
						addField(mHTvalues.get(key)[2].toString(), mHTvalues.get(key)[0].toString(),
								Long.parseLong(mHTvalues.get(key)[1].toString()), IM_LAYOUT_TAG, false);
					}
				}
				break;
			case ADDRESS_LAYOUT_TAG:
				it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.contains("vc_25_home_address") || key.contains("vc_26_work_address")
							|| key.contains("vc_27_other_address")) {
						addField(mHTvalues.get(key)[2].toString(), mHTvalues.get(key)[0].toString(),
								Long.parseLong(mHTvalues.get(key)[1].toString()), ADDRESS_LAYOUT_TAG, false);
					}
				}
				break;
			case EVENT_LAYOUT_TAG:
				it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.contains("vc_28_birthday") || key.contains("vc_29_anniversary")
							|| key.contains("vc_30_other_event")) {
						addField(mHTvalues.get(key)[2].toString(), mHTvalues.get(key)[0].toString(),
								Long.parseLong(mHTvalues.get(key)[1].toString()), EVENT_LAYOUT_TAG, false);
					}
				}
				break;
			case NOTE_LAYOUT_TAG:
				// Reads the fixed "vc_32_notes" key. fillData calls this only after isExistsKey
				// found a notes key.
				addField(null, mHTvalues.get("vc_32_notes")[0].toString(),
						Long.parseLong(mHTvalues.get("vc_32_notes")[1].toString()), NOTE_LAYOUT_TAG, true);
				break;
			case WEBSITE_LAYOUT_TAG:
				// Relies on website keys being numbered 0 to mWebSiteCount - 1 without gaps. A
				// missing index would make get return null.
				for (int i = 0; i < mWebSiteCount; i++) {
					addField(null, mHTvalues.get("vc_31_website" + String.valueOf(i))[0].toString(),
							Long.parseLong(mHTvalues.get("vc_31_website" + String.valueOf(i))[1].toString()),
							WEBSITE_LAYOUT_TAG, true);
				}
				break;
			}
		}

	}
}
