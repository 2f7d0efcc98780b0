/*
 * Shows the stored card profiles as swipeable pages, one ProfileFragment per profile id read
 * through DBAdapter, and drives adding, editing, sharing (from the menu or by NFC push) and
 * deleting them. ProfilesPagerAdapter holds the ordered ids and titles. mCurrentPage tracks the
 * selected page and serves as the index into the adapter for every action, while mFragmentMap,
 * filled by fragments through registerFragment, maps a profile id to its live fragment. When there
 * are no profiles yet and the first-run flag is set, onResume starts a background task that builds
 * initial "Full" and "Basic" profiles from stored contact data; when there is no contact data, it
 * starts PersonalDataActivityPresentation instead. Results from CreateProfileActivity reload the
 * adapter, select the right page and update the menu state.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.R;
import com.raltavel.data.DBAdapter;
import com.raltavel.fragment.AlertDialogUnpaidFragment;
import com.raltavel.fragment.ConfirmationDialogFragment;
import com.raltavel.fragment.ProfileFragment;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;
import com.raltavel.util.VCardKeys;
import com.raltavel.util.Verify;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main activity showing the user's card profiles in a pager, with actions to
 * add, share, edit and delete them
 * 
 */
public class MainViewActivity extends SherlockFragmentActivity implements
		ViewPager.OnPageChangeListener, ProfileFragment.ProfileFragmentDelegate,
		ConfirmationDialogFragment.ConfirmationDialogFragmentDelegate,
		AlertDialogUnpaidFragment.AlertDialogUnpaidFragmentDelegate {
	/**
	 * Log tag used with Logger when a caught exception is written out.
	 */
	private static final String TAG = "MainViewActivity";

	/**
	 * Request codes that onActivityResult switches on to tell a newly added profile from an edited
	 * one.
	 */
	private static final int REQUEST_CODE_PROFILE_ADD = 5001;
	private static final int REQUEST_CODE_PROFILE_EDIT = 5002;

	/**
	 * Bundle keys under which onSaveInstanceState stores the flags that onCreate reads back.
	 */
	private static final String HAS_PHONE = "has_phone";
	private static final String HAS_EMAIL = "has_email";

	/**
	 * Index of the selected pager page; -1 means none has been chosen yet, so createViewPager
	 * picks page 0 when profiles exist. Share, edit, delete and the NFC callback all pass it to
	 * getItemId, so it must lie in 0..getCount()-1 whenever profiles exist.
	 */
	private int mCurrentPage = -1;

	/**
	 * Menu item ids; the order argument passed to menu.add, not these values, decides where each
	 * item appears.
	 */
	private static final int MENU_ADD_PROFILE = 40001;
	private static final int MENU_SHARE = 40002;
	private static final int MENU_EDIT_PROFILE = 40004;
	private static final int MENU_DELETE_PROFILE = 40005;

	private static final String NEW_PERSONAL_DATA = "new_personal_data";
	private static final String KEY_CURRENT_PAGE = "current_page_key";
	private ViewPager mViewPager;

	private ProfilesPagerAdapter mPagerAdapter;

	private Menu mMenu;

	/**
	 * Set true when onResume starts the personal data activity; on the next onResume the activity
	 * finishes if contact data is still missing, and otherwise the flag is reset. It is kept
	 * across recreation through the saved state.
	 */
	private boolean mNewPersonalData = false;
	private boolean mHomeScreen = false;

	/**
	 * Set by addDataToInitialProfiles once the basic profile has received a phone or an email, so
	 * that only the first matching row of each kind is linked.
	 */
	private boolean mHasEmail = false;
	private boolean mHasPhone = false;

	/**
	 * Read again in onCreate and onResume. When false, startAddProfileActivity caps the profile
	 * count at two and first-run generation skips the Full profile.
	 */
	private boolean mIsPremiumEnabled;

	/**
	 * Maps profile id to the fragment that registered itself for it; lookups use
	 * getItemId(mCurrentPage). An entry can be missing until that page's fragment has registered,
	 * so callers that null-check skip the work in that case.
	 */
	private final HashMap<Long, Fragment> mFragmentMap = new HashMap<Long, Fragment>();

	private Context mContext = this;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Premium state is read before the views are built, because startAddProfileActivity
		// depends on it.
		mIsPremiumEnabled = Verify.isPremiumEnabled(this);

		// Flags are restored here so that the first onResume after recreation sees them.
		if (savedInstanceState != null) {
			mNewPersonalData = savedInstanceState
					.getBoolean(NEW_PERSONAL_DATA);
			mHasEmail = savedInstanceState.getBoolean(HAS_EMAIL);
			mHasPhone = savedInstanceState.getBoolean(HAS_PHONE);
		}

		setContentView(R.layout.main_view_controller);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// createViewPager runs while mCurrentPage is still -1, so it selects page 0 when there are
		// profiles; a saved page is applied only afterwards.
		createViewPager();

		TextView tv = (TextView) findViewById(R.id.create_new_card);
		tv.setOnClickListener(mEmptyPagerClickListener);

		// May set mCurrentPage from the launch intent and reload the pager; when a saved page is
		// present, the read below overrides it.
		handleWidgetLaunch();

		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CURRENT_PAGE)) {
			mCurrentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
		}

		// The callback runs when a beam is about to start, so it builds the message from whatever
		// fragment belongs to the page selected at that moment.
		if (Verify.isNfcPresent(getApplicationContext())) {
			NfcAdapter nfcAdapter = NfcAdapter
					.getDefaultAdapter(getApplicationContext());

			// TODO: Refactor!
			nfcAdapter
					.setNdefPushMessageCallback(
							new NfcAdapter.CreateNdefMessageCallback() {
								@SuppressLint("SimpleDateFormat")
								@Override
								public NdefMessage createNdefMessage(
										NfcEvent event) {
									// first, prepare vcard
									NdefMessage msg = null;
									// With no registered fragment for the page, msg stays null and
									// there is nothing to push.
									ProfileFragment profileFragment = (ProfileFragment) mFragmentMap
											.get(mPagerAdapter
													.getItemId(mCurrentPage));
									if (profileFragment != null) {
										String vCard = profileFragment
												.prepareVCard();
										// cut off PHOTO part
										if (vCard
												.contains("PHOTO;ENCODING=BASE64;TYPE=JPEG:")) {
											int index = vCard
													.indexOf("PHOTO;ENCODING=BASE64;TYPE=JPEG:");
											long time = System
													.currentTimeMillis();
											// The pattern yields eight date digits, a literal T,
											// six time digits and a literal Z.
											SimpleDateFormat df = new SimpleDateFormat(
													"yyyyMMdd'T'HHmmss'Z'");
											String vCardWithoutPhoto = vCard
													.substring(0, index)
													+ "REV:"
													+ df.format(time)
													+ "\r\n" + "END:VCARD";
											vCard = vCardWithoutPhoto;
										}
										// A MIME record of type text/x-vcard with an empty id and
										// the card as UTF-8 bytes, wrapped as the only record of
										// the message.
										NdefRecord mimeRecord = new NdefRecord(
												NdefRecord.TNF_MIME_MEDIA,
												"text/x-vcard".getBytes(Charset
														.forName("US-ASCII")),
												new byte[0],
												vCard.getBytes(Charset
														.forName("UTF-8")));
										msg = new NdefMessage(
												new NdefRecord[] { mimeRecord });
									}

									return msg;
								}
							}, this);
		}
	}

	@Override
	protected void onDestroy() {
		// Puts the menu icons back to full alpha before the activity goes away, so the dimmed
		// alpha does not stay on the icon drawables.
		dimMenuIcons(false);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order values put share (0), edit (1) and add (2) on the bar, with delete (4) shown only
		// when there is room.
		menu.add(0, MENU_ADD_PROFILE, 2, R.string.menu_add_profile).setIcon(
				R.drawable.menu_add_card).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.menu_share).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, MENU_EDIT_PROFILE, 1, R.string.menu_edit).setIcon(
				R.drawable.menu_edit_data).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, MENU_DELETE_PROFILE, 4, R.string.menu_delete).setIcon(
				R.drawable.menu_delete_card).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Kept so that updateMenu and dimMenuIcons can act later; both do nothing while it is
		// still null.
		mMenu = menu;

		updateMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no profiles, getItemId(mCurrentPage) throws from the id list, and a missing
		// fragment gives a NullPointerException on share. The catch logs these, and the item is
		// still reported as handled.
		try {
			switch (item.getItemId()) {
			case MENU_ADD_PROFILE:
				startAddProfileActivity();
				break;
			case MENU_SHARE: // send the vcard of the current profile
				ProfileFragment profileFragment = (ProfileFragment) mFragmentMap
						.get(mPagerAdapter.getItemId(mCurrentPage));
				profileFragment.prepareAndSendVCard();
				break;

			case MENU_EDIT_PROFILE: // edit current profile, send profileId
				Intent intent = new Intent(getApplicationContext(),
						CreateProfileActivity.class);
				// The edit screen gets the profile id plus start_as_edit; its result arrives in
				// onActivityResult with REQUEST_CODE_PROFILE_EDIT.
				intent.putExtra("profile_id",
						mPagerAdapter.getItemId(mCurrentPage));
				intent.putExtra("start_as_edit", true);
				startActivityForResult(intent, REQUEST_CODE_PROFILE_EDIT);
				break;
			case MENU_DELETE_PROFILE:
				// Confirming the dialog calls onOkPressed(String), which deletes the profile on
				// the current page.
				if (mPagerAdapter.getCount() >= 1) {
					FragmentManager fm = getSupportFragmentManager();
					DialogFragment dialog = ConfirmationDialogFragment
							.newInstance(getResources().getString(
									R.string.dialog_delete_title),
									getResources().getString(
											R.string.dialog_delete_message));
					dialog.getId();
					dialog.show(fm, "dialog");
				}
				break;
			// The up arrow enabled in onCreate closes this screen.
			case android.R.id.home: // finish this activity when press on icon
				finish();
				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, Log.getStackTraceString(e));
		}
		return true;
	}

	/**
	 * Keeps ids and titles in two parallel lists, where index i of each describes page i, filled
	 * in the cursor order of fetchAllProfiles.
	 */
	public static class ProfilesPagerAdapter extends FragmentPagerAdapter {

		private final ArrayList<Long> profileIds = new ArrayList<Long>();
		private final ArrayList<String> titleList = new ArrayList<String>();

		private final Context context;

		/**
		 * The lists are freshly created at this point, so construction always loads the profiles
		 * from the database.
		 */
		public ProfilesPagerAdapter(Context ctx, FragmentManager fm) {
			super(fm);
			this.context = ctx;

			if (profileIds.isEmpty()) {
				refreshAdapter();
			}
		}

		@Override
		public Fragment getItem(int position) {

			// FragmentPagerAdapter tags fragments by getItemId and reuses one it finds, so a new
			// ProfileFragment is made only when no fragment exists for that profile id.
			return ProfileFragment.newInstance(profileIds.get(position));
		}

		@Override
		public int getCount() {

			return profileIds.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return titleList.get(position);
		}

		/**
		 * POSITION_NONE makes the ViewPager treat every page as gone on notifyDataSetChanged, so
		 * pages are rebuilt after a reload or deletion; the id-based tags let surviving profiles
		 * keep their fragments.
		 */
		@Override
		public int getItemPosition(Object object) {

			return POSITION_NONE;
		}

		/**
		 * Page ids are profile ids, which ties the fragment tags and mFragmentMap keys to profiles
		 * rather than to positions.
		 */
		@Override
		public long getItemId(int position) {
			return profileIds.get(position);
		}

		/**
		 * Linear search that returns the index as a long. For ids [3, 7, 9], id 7 gives 1; an id
		 * not in the list gives 0, the first page.
		 */
		public long getPositionById(long id) {
			long returnPosition = 0;
			for (int i = 0; i < profileIds.size(); i++) {
				if (id == profileIds.get(i)) {
					returnPosition = i;
					break;
				}
			}

			return returnPosition;
		}

		/**
		 * Clears both lists together so that they stay aligned; refreshAdapter and
		 * notifyDataSetChanged must follow before the pager reads from them again.
		 */
		public void clear() {
			titleList.clear();
			profileIds.clear();
		}

		/**
		 * Adds only ids not already present, so calling it without clear appends new profiles at
		 * the end. With lists [3, 7] and database rows 3, 7, 12, only 12 and its title are added,
		 * at index 2.
		 */
		private void refreshAdapter() {
			DBAdapter dbAdapter = DBAdapter.getDbAdapter(context);
			Cursor cursor = dbAdapter.fetchAllProfiles();
			while (cursor.moveToNext()) {
				long profileId = cursor
						.getInt(cursor.getColumnIndex("_id"));
				if (!profileIds.contains(profileId)) {
					titleList.add(cursor.getString(cursor
							.getColumnIndex("profile_name")));
					profileIds.add(Long.valueOf(profileId));
				}
			}
			cursor.close();
		}
	}

	protected void createViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerAdapter = new ProfilesPagerAdapter(getApplicationContext(),
				getSupportFragmentManager());

		mViewPager.setAdapter(mPagerAdapter);
		// Keeps two pages on each side alive, so their fragments stay created and registered in
		// mFragmentMap.
		mViewPager.setOffscreenPageLimit(2);

		// default
		if (mCurrentPage < 0) {
			if (mPagerAdapter.getCount() > 0) {
				mCurrentPage = 0;
				showEmptyPagerView(false);
			}
		}

		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.profiles_titles);
		titleIndicator.setViewPager(mViewPager);
		titleIndicator.setClipPadding(-15f);
		// Page changes reach onPageSelected through the indicator, which keeps mCurrentPage in
		// step with swipes.
		titleIndicator.setOnPageChangeListener(this);

	}

	/**
	 * A full reload: clearing first drops deleted profiles and picks up renamed titles, which
	 * refreshAdapter alone would not do.
	 */
	private void updateViewPager() {
		mPagerAdapter.clear();
		mPagerAdapter.refreshAdapter();

		mPagerAdapter.notifyDataSetChanged();

		if (mPagerAdapter.getCount() > 0) {
			// Callers set mCurrentPage before calling, for example onOkPressed steps back one page
			// after a deletion.
			mViewPager.setCurrentItem(mCurrentPage, true);
		} else {
			showEmptyPagerView(true);
		}

		View titleIndicator = findViewById(R.id.profiles_titles);
		titleIndicator.invalidate();
	}

	/**
	 * Toggles the empty-state layout against the pager and title indicator, so exactly one of the
	 * two is visible.
	 */
	private void showEmptyPagerView(boolean show) {
		View view = findViewById(R.id.empty_pager_layout);
		view.setVisibility(show ? View.VISIBLE : View.GONE);
		view = findViewById(R.id.viewpager);
		view.setVisibility(show ? View.GONE : View.VISIBLE);
		view = findViewById(R.id.profiles_titles);
		view.setVisibility(!show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the create_new_card view gets this listener, in onCreate.
	 */
	private View.OnClickListener mEmptyPagerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.create_new_card:
				startAddProfileActivity();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result leaves the pager and menu as they were.
		if (resultCode == RESULT_OK) {
			View titleIndicator = findViewById(R.id.profiles_titles);
			switch (requestCode) {
			case REQUEST_CODE_PROFILE_ADD:
				// When the result carries home_icon set to true, the activity finishes; the steps
				// below still run on it.
				finishAndGoToHomeScreen(data, mHomeScreen);

				showEmptyPagerView(false);

				// No clear here: refreshAdapter appends the new profile last, so the last index
				// selects it.
				mPagerAdapter.refreshAdapter();
				mPagerAdapter.notifyDataSetChanged();
				mCurrentPage = mPagerAdapter.getCount() - 1;
				mViewPager.setCurrentItem(mCurrentPage, true);

				titleIndicator.invalidate();
				updateMenu();
				break;
			case REQUEST_CODE_PROFILE_EDIT:
				finishAndGoToHomeScreen(data, mHomeScreen);
				// Clear and reload so that an edited profile name is read again for its title.
				mPagerAdapter.clear();
				mPagerAdapter.refreshAdapter();
				titleIndicator.invalidate();

				// refresh the current profile fragment
				ProfileFragment profileFragment = (ProfileFragment) mFragmentMap
						.get(mPagerAdapter.getItemId(mCurrentPage));

				if (profileFragment != null) {
					profileFragment.refreshData(null);
				}

				// Home screen widgets are refreshed after an edit, since they show profile data.
				Verify.updateAppWidgets(getApplicationContext());
				break;
			default:
				break;
			}

		}

	}

	/**
	 * A null intent, or one without home_icon set to true, leaves the activity open.
	 */
	private void finishAndGoToHomeScreen(Intent intent, boolean homeScreen) {
		if (intent != null) {
			if (intent.getBooleanExtra("home_icon", false)) {
				finish();
			}
		}
	}

	/**
	 * Runs on the background thread of initialProfileGenerationTask. It inserts the requested
	 * profiles, copies the stored picture for each, links the contact data rows, builds the
	 * formatted tables and clears the first-run flag. Nothing is done when there is no contact
	 * data, and the id of a profile that was not requested stays -1.
	 */
	private void initialProfileGeneration(boolean generateFullProfile,
			boolean generateBasicProfile) {
		DBAdapter dbAdapter = DBAdapter.getDbAdapter(getApplicationContext());
		if (dbAdapter != null) {
			Cursor contactDataCursor = dbAdapter.fetchAllContactData();
			if (contactDataCursor.getCount() != 0) {

				long fullProfileId = -1;
				long basicProfileId = -1;
				if (generateFullProfile) {
					fullProfileId = dbAdapter.insertProfile("Full", true); // TODO:
																			// Internatinalize!
				}
				if (generateBasicProfile) {
					basicProfileId = dbAdapter.insertProfile("Basic", false); // TODO:
																				// Internatinalize!

				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// profile_picture_key holds the path of the picture that is copied once for each
				// new profile.
				if (prefs.contains("profile_picture_key")) {

					String imagePath = prefs.getString("profile_picture_key",
							"");

					if (!imagePath.isEmpty()) {
						File destinationFolder;
						// Uses the app's external pictures folder when external storage is
						// mounted, and internal files otherwise.
						if (Environment.MEDIA_MOUNTED.equals(Environment
								.getExternalStorageState())) { // TODO (We need
																// to get rid of
																// this)
							// if external sdcard is availible store
							// picture here
							destinationFolder = new File(
									getExternalFilesDir(
											Environment.DIRECTORY_PICTURES)
											.getAbsolutePath());
						} else {
							destinationFolder = new File(mContext
									.getFilesDir().getAbsolutePath());
						}
						String destinationPath = destinationFolder
								.toString();

						// The copy is skipped when the source image file no longer exists.
						File oldImageFile = new File(imagePath);
						if (oldImageFile.exists()) {
							File profileFullPictureFile = null;
							if (generateFullProfile) {
								// Names follow the profile id, so profile 12 gets picture12.PNG in
								// the destination folder.
								profileFullPictureFile = new File(
										destinationPath, "picture"
												+ fullProfileId + ".PNG");
							}

							File profileBasicPictureFile = null;
							if (generateBasicProfile) {
								profileBasicPictureFile = new File(
										destinationPath, "picture"
												+ basicProfileId + ".PNG");
							}
							// Decoded once and then compressed into each target file; PNG is
							// lossless, so the quality value 100 has no effect.
							Bitmap myBitmap = BitmapFactory
									.decodeFile(oldImageFile.getAbsolutePath());
							try {
								// Save Profile Picture
								SharedPreferences.Editor editor = prefs.edit();
								if (profileFullPictureFile != null) {
									FileOutputStream outStream = new FileOutputStream(
											profileFullPictureFile);
									try {
										myBitmap.compress(
												Bitmap.CompressFormat.PNG, 100,
												outStream);
										outStream.flush();
									} finally {
										outStream.close();
									}

									// Stores the path under profile_picture_key plus the id. The
									// full profile also gets profile_id_ plus the id set to true,
									// which deleteProfile removes.
									editor.putString(
											"profile_picture_key"
													+ fullProfileId,
											(destinationPath + "/"
													+ "picture" + fullProfileId + ".PNG"));
									editor.putBoolean(
											"profile_id_"
													+ fullProfileId, true);
								}

								if (profileBasicPictureFile != null) {
									FileOutputStream outStreamBasic = new FileOutputStream(
											profileBasicPictureFile);
									try {
										myBitmap.compress(
												Bitmap.CompressFormat.PNG, 100,
												outStreamBasic);
										outStreamBasic.flush();
									} finally {
										outStreamBasic.close();
									}

									editor.putString("profile_picture_key"
											+ basicProfileId,
											(destinationPath + "/"
													+ "picture" + basicProfileId + ".PNG"));
								}

								// One commit writes the keys for both profiles.
								editor.commit();
							} catch (Exception e) {
								Logger.e(TAG, e.toString());
							}

						}
					}
				}

				// Each contact row is offered to addDataToInitialProfiles with the current
				// mHasPhone and mHasEmail, which that call may set, so later rows see the updated
				// flags.
				while (contactDataCursor.moveToNext()) {
					long valueId = contactDataCursor.getLong(contactDataCursor
							.getColumnIndex("_id"));
					String tag = contactDataCursor.getString(contactDataCursor
							.getColumnIndex("tag"));

					addDataToInitialProfiles(tag, generateFullProfile,
							generateBasicProfile, mHasPhone, mHasEmail,
							dbAdapter, valueId, fullProfileId, basicProfileId);
				}

				// Formatted tables are built after every property link is in place.
				if (generateBasicProfile) {
					dbAdapter.generateFormattedProfileTable(basicProfileId);
				}
				if (generateFullProfile) {
					dbAdapter.generateFormattedProfileTable(fullProfileId);
				}

				// Clearing the flag stops onResume from starting generation again.
				if (prefs.getBoolean("sbc_app_first_run", true)) {
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("sbc_app_first_run", false);
					e.commit();
				}
			}
			// Closed whether or not any contact data was found.
			contactDataCursor.close();
		}

	}

	/**
	 * Add data to initial profiles, depending on the parameters: the full
	 * profile gets every non-section property, the basic profile gets the
	 * names plus the first phone and the first email found
	 * 
	 * @param tag
	 * @param generateFullProfile
	 * @param generateBasicProfile
	 * @param hasPhone
	 * @param hasEMail
	 * @param dbAdapter
	 * @param valueId
	 * @param fullProfileId
	 * @param basicProfileId
	 */
	private void addDataToInitialProfiles(String tag,
			boolean generateFullProfile, boolean generateBasicProfile,
			boolean hasPhone, boolean hasEMail, DBAdapter dbAdapter,
			long valueId, long fullProfileId, long basicProfileId) {
		// check section tags, do not place those in basic profile
		if (!VCardKeys.sSectionTagsList.contains(tag)) {// if the tag is not
														// in the list
			if (generateFullProfile) {
				// The full profile gets every tag that is not a section tag.
				dbAdapter.insertPropertyIntoProfile(fullProfileId,
						valueId);
			}
			if (generateBasicProfile) {

				// First and last names go into the basic profile regardless of the phone and email
				// flags.
				if (tag.equalsIgnoreCase("vc_01_first_name")) {
					dbAdapter.insertPropertyIntoProfile(basicProfileId,
							valueId);
				} else if (tag.equalsIgnoreCase("vc_03_last_name")) {
					dbAdapter.insertPropertyIntoProfile(basicProfileId,
							valueId);
				} else {
					// With rows in the order home phone, then mobile phone, the home phone is
					// linked and sets mHasPhone; the next call passes true, so the mobile phone is
					// skipped.
					if (!hasPhone) {
						if (tag.equalsIgnoreCase("vc_06_mobile_phone")) {
							dbAdapter.insertPropertyIntoProfile(basicProfileId,
									valueId);
							// Sets the field, not the parameter; the caller passes the field in
							// again on the next row.
							mHasPhone = true;
						} else if (tag.equalsIgnoreCase("vc_12_other_phone")
								|| tag.equalsIgnoreCase("vc_08_work_phone")
								|| tag.equalsIgnoreCase("vc_07_home_phone")) {
							dbAdapter.insertPropertyIntoProfile(basicProfileId,
									valueId);
							mHasPhone = true;
						}
					}
					if (!hasEMail) {
						if (tag.equalsIgnoreCase("vc_13_home_email")) {
							dbAdapter.insertPropertyIntoProfile(basicProfileId,
									valueId);
							mHasEmail = true;
						} else if (tag.equalsIgnoreCase("vc_15_other_email")
								|| tag.equalsIgnoreCase("vc_14_work_email")) {
							dbAdapter.insertPropertyIntoProfile(basicProfileId,
									valueId);
							mHasEmail = true;
						}
					}
				}
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The page is saved here and read back both in onCreate and in onRestoreInstanceState.
		outState.putBoolean(NEW_PERSONAL_DATA, mNewPersonalData);
		outState.putBoolean(HAS_EMAIL, mHasEmail);
		outState.putBoolean(HAS_PHONE, mHasPhone);
		outState.putInt(KEY_CURRENT_PAGE, mCurrentPage);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and reapplies the saved page over any page set by
		// handleWidgetLaunch.
		if (savedInstanceState.containsKey(KEY_CURRENT_PAGE)) {
			mCurrentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pageIndex) {
		// The only place where swipes update mCurrentPage.
		mCurrentPage = pageIndex;
	}

	@Override
	public void registerFragment(long profileId, ProfileFragment fragment) {
		// A newly created fragment for the same profile replaces the older instance in the map.
		if (mFragmentMap.containsKey(profileId)) {
			mFragmentMap.remove(profileId);
		}
		mFragmentMap.put(profileId, fragment);

	}

	@Override
	public void unregisterFragment(ProfileFragment fragment) {
		// the map is keyed by profile id, so remove the entry by its value
		mFragmentMap.values().remove(fragment);
	}

	@Override
	public void onOkPressed(String tag) {
		// Deletes the profile on the page that was selected when the dialog was confirmed.
		long profileId = mPagerAdapter.getItemId(mCurrentPage);
		deleteProfile(getApplicationContext(), profileId);

		// Deleting page 2 of 3 selects page 1, and deleting page 0 stays on 0, which then shows
		// the former page 1. If no profiles remain, updateViewPager shows the empty view.
		mCurrentPage = mCurrentPage > 0 ? mCurrentPage - 1 : 0;
		updateViewPager();

		updateMenu();
	}

	/**
	 * Deletes a card and its fields, then refreshes the widgets. Static so that the home screen's
	 * card list (MyCardsListVewAdapter) deletes a card the same way.
	 */
	public static void deleteProfile(Context context, long profileId) {
		DBAdapter dbAdapter = DBAdapter.getDbAdapter(context);
		// Property links are removed before the profile row.
		dbAdapter.deletePropertiesByProfileId(profileId);
		dbAdapter.deleteProfile(profileId);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Drops the per-profile flag that initial generation set for the full profile.
		editor.remove("profile_id_" + profileId);
		editor.commit();

		Verify.updateAppWidgets(context);
	}

	@Override
	public void onCancelPressed(String tag) {

	}

	@SuppressLint("NewApi")
	private void updateMenu() {
		if (mMenu != null) {
			// With no profiles, share, edit and delete are disabled and their icons dimmed to
			// alpha 64 of 255; add stays enabled.
			boolean iconsEnabled = (mPagerAdapter.getCount() > 0);
			mMenu.findItem(MENU_SHARE).setEnabled(iconsEnabled);
			mMenu.findItem(MENU_EDIT_PROFILE).setEnabled(iconsEnabled);
			mMenu.findItem(MENU_DELETE_PROFILE).setEnabled(iconsEnabled);

			dimMenuIcons(!iconsEnabled);

			LinearLayout rootView = (LinearLayout) findViewById(R.id.main_view_root);
			// Focus moves to the root layout after the menu update.
			rootView.requestFocus();
		}
	}

	private void dimMenuIcons(boolean dim) {
		if (mMenu != null) {
			mMenu.findItem(MENU_DELETE_PROFILE).getIcon()
					.setAlpha(dim ? 64 : 255);
			mMenu.findItem(MENU_EDIT_PROFILE).getIcon()
					.setAlpha(dim ? 64 : 255);
			mMenu.findItem(MENU_SHARE).getIcon().setAlpha(dim ? 64 : 255);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again because the premium state may have changed while the activity was in the
		// background.
		mIsPremiumEnabled = Verify.isPremiumEnabled(getApplicationContext());

		DBAdapter dbAdapter = DBAdapter.getDbAdapter(getApplicationContext());
		Cursor cursor = dbAdapter.fetchAllProfiles();
		// If there are no cards yet on first run, create the initial ones
		// from the stored contact data.
		if (cursor.getCount() == 0) { // if first run
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// The first-run flag defaults to true, and generation starts only when contact data
			// exists to build from.
			if (prefs.getBoolean("sbc_app_first_run", true)) {
				Cursor contactDataCursor = dbAdapter.fetchAllContactData();
				if (contactDataCursor.getCount() != 0) { // proceed with initital
													// profile generation
					new initialProfileGenerationTask().execute(
							mIsPremiumEnabled, true); // always create basic
														// profile
				}
				contactDataCursor.close();
			}
		}
		cursor.close();

		updateMenu();

		// if the personal data is not set create it
		Cursor contactDataCursor = dbAdapter.fetchAllContactData();
		// Returning from the personal data screen: if contact data is still missing, this screen
		// finishes.
		if (mNewPersonalData) {
			if (contactDataCursor.getCount() == 0) {
				// mNewPersonalData is set to true if we are creating new
				// personal data
				finish();
			}
			mNewPersonalData = false;
		} else if (!contactDataCursor.moveToFirst() && !mNewPersonalData) {
			// if the personal data is not set create it
			Logger.d(TAG,
					"No personal data found! Starting PSD presentation activity...");
			mNewPersonalData = true;
			Intent personalDataActivity = new Intent(this,
					PersonalDataActivityPresentation.class);
			personalDataActivity.putExtra("sbc_app_first_run", true);
			startActivity(personalDataActivity);
		}
		contactDataCursor.close();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// onStart opens the FlurryHelper session and timed event that onStop ends, and the
		// time-list calls in onStart and onPause are paired for each stretch in the foreground.
		FlurryHelper.addTimeStoppedArrayList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startSession(this);
		FlurryHelper.logEvent("Share cards screen", true);
		FlurryHelper.addTimeForegroundArrayList();

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.endTimedEvent("Share cards screen");
		FlurryHelper.endSession(this);
	}

	// Asynctask for generation of profiles on first app run
	private class initialProfileGenerationTask extends
			AsyncTask<Boolean, Void, Void> {
		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hide "No profile found screen"
			findViewById(R.id.empty_pager_layout).setVisibility(View.GONE);

			// Not cancelable, so the user waits until onPostExecute dismisses it.
			mProgress = new ProgressDialog(getWindow().getContext());
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.setMessage(getString(R.string.dialog_creating_profiles));
			mProgress.show();
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// Database and file work run off the main thread.
			initialProfileGeneration(params[0], params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mProgress.dismiss();

			// After generation, page 0 is selected, the pager is reloaded, and widgets and menu
			// are refreshed.
			mCurrentPage = 0;// default
			showEmptyPagerView(false);
			updateViewPager();
			Verify.updateAppWidgets(getApplicationContext());
			updateMenu();
		}
	}

	@Override
	public void onGoToPlayStore(boolean checkboxState, String tag) {
		if (checkboxState) {
			SharedPreferences shPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = shPreferences.edit();
			editor.putBoolean(tag, false);
			editor.commit();
		}
		// The market URI is tried first; if no activity handles it, startActivity throws and a web
		// page for the same app is opened instead.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.deploy.sbckey")));
		} catch (Exception e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.deploy.sbckey")));
		}
	}

	/**
	 * Overloads the confirmation dialog's onOkPressed(String); for the unpaid dialog it only
	 * stores the opt-out and does not navigate.
	 */
	@Override
	public void onOkPressed(boolean checkboxState, String tag) {
		if (checkboxState) {
			SharedPreferences shPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = shPreferences.edit();
			editor.putBoolean(tag, false);
			editor.commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes handleWidgetLaunch read the new intent rather than the one that first
		// started the activity.
		setIntent(intent);

		handleWidgetLaunch();
	}

	/**
	 * Any intent with extras selects a page from profile_id_from_oob_activity; if that key is
	 * missing it reads 0, which getPositionById maps to page 0 unless a profile has id 0.
	 */
	private void handleWidgetLaunch() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if(extras != null){
			long profileId = extras.getLong("profile_id_from_oob_activity");
			mCurrentPage = (int) mPagerAdapter.getPositionById(profileId);
	
			// Reloads the pager at the chosen page, or shows the empty view when there are no
			// profiles.
			updateViewPager();
			
			if(extras.getBoolean("ran_from_widget")){
				FlurryHelper.logEvent("App started from widget");
			}
		}
	}

	/**
	 * Without premium, adding is refused once two or more profiles exist: with 1 profile the add
	 * screen opens, with 2 the unpaid dialog is shown, or a toast if the user opted out.
	 */
	private void startAddProfileActivity() {
		boolean startAddProfileActivity = true;
		if (!mIsPremiumEnabled) {
			DBAdapter dbAdapter = DBAdapter
					.getDbAdapter(getApplicationContext());
			Cursor cursor = dbAdapter.fetchAllProfiles();

			if (cursor.getCount() >= 2) {
				startAddProfileActivity = false;
				if (PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean(
						"show_unpaid_dialog_cards",
						true)) {
					FragmentManager fm = getSupportFragmentManager();
					AlertDialogUnpaidFragment.newInstance(
							getResources()
									.getString(R.string.dialog_unpaid_title),
							getResources().getString(
									R.string.dialog_unpaid_msg),
							getResources().getString(
									R.string.dialog_unpaid_cb_msg)).show(fm,
							"show_unpaid_dialog_cards");
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.toast_unpaid, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The add screen's result comes back through onActivityResult with
		// REQUEST_CODE_PROFILE_ADD.
		if (startAddProfileActivity) {
			Intent intent = new Intent(getApplicationContext(),
					CreateProfileActivity.class);
			startActivityForResult(intent, REQUEST_CODE_PROFILE_ADD);
		}

	}
}
