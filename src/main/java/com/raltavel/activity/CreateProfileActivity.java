/*
 * Lets the user build a new profile or edit a stored one by checking rows of contact data in a
 * list and attaching a picture. onCreate loads every contact-data row through DBAdapter into a
 * multi-choice ListView whose header holds the picture and a select-all box. When a profile_id
 * extra is given, it also restores that profile's name, checked rows and stored picture path.
 * Picture choices flow from ImagePickerDialog to onImageSelected, which starts gallery, camera,
 * Facebook or cropper activities; onActivityResult decodes what comes back into the header image.
 * Saving writes the name and checked row ids to the database, the select-all flag to shared
 * preferences, and the shown bitmap to a PNG file whose path is stored under a key ending in the
 * profile id.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.data.Constants;
import com.raltavel.data.ContactDataListAdapter;
import com.raltavel.data.DBAdapter;
import com.raltavel.fragment.AlertDialogFragment;
import com.raltavel.fragment.AlertDialogUnpaidFragment;
import com.raltavel.fragment.ConfirmationDialogFragment;
import com.raltavel.fragment.ImagePickerDialog;
import com.raltavel.util.BitmapTools;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Verify;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;

/**
 * Acts as the delegate for the list adapter and for the picker, unpaid, confirmation and alert
 * dialogs, so their callbacks all land in this activity. The save action is enabled or dimmed
 * again by updateMenu after each change.
 */
public class CreateProfileActivity extends SherlockFragmentActivity implements ContactDataListAdapter.Delegate, AlertDialogUnpaidFragment.AlertDialogUnpaidFragmentDelegate, ImagePickerDialog.ImagePickerDialogDelegate, View.OnClickListener, ConfirmationDialogFragment.ConfirmationDialogFragmentDelegate, AlertDialogFragment.AlertDialogFragmentDelegate
{
    // / Attributes

    private ContactDataListAdapter mListAdapter;

    /**
     * True while the trimmed text of the name field is non-empty. The TextWatcher sets it and
     * updateMenu reads it; it is one of the two conditions for enabling save.
     */
    private boolean mProfileNameExists = false;

    /**
     * Read once in onCreate from Verify. It chooses between the four-row limit and unlimited
     * selection in changeAllChecked and onClick, and it is passed on to the adapter.
     */
    private boolean mIsPremiumEnabled;

    private ListView mListView;

    /**
     * Null until onCreateOptionsMenu runs. updateMenu and dimSaveIcon do nothing while it is null,
     * which matters because setText on the name field in onCreate fires the TextWatcher before the
     * menu exists.
     */
    private Menu mMenu;

    /**
     * Added to the list as a non-selectable header, so list positions of data rows start at
     * getHeaderViewsCount() rather than 0. Every loop over rows below starts there for that
     * reason.
     */
    private ViewGroup m_Header;

    private FrameLayout mProfilePictureFrame;

    private RelativeLayout mRLCheckboxHolder;

    private ImageView mCreateProfileImage;

    private ImagePickerDialog mImagePickerDialog;

    /**
     * Uri of the picture now shown, or null when the default contact image is shown.
     * storeProfilePicture writes a PNG only when it is non-null and otherwise deletes the stored
     * file. deleteFolder keeps the one file whose path equals its path.
     */
    private Uri mProfilePictureUri;

    private CheckedTextView mProfileSelectAllCheckbox;

    private CheckedTextView mProfileSelectAllCheckboxEdit;

    /**
     * Select-all state last computed by changeAllChecked, or the new state after onClick toggles a
     * checkbox.
     */
    private Boolean mChecked;

    /**
     * MediaStore id of the image returned by the plain camera request, or -1 when there is none.
     * deleteCameraShot ignores negative ids, so -1 deletes nothing.
     */
    private long mLastCameraShotId = -1L;

    /**
     * Keys into the instance-state Bundle. onSaveInstanceState writes them, and onCreate and
     * onRestoreInstanceState read them back after the activity is recreated.
     */
    private static final String KEYBOARD_ROTATION_CHANGE = "keyboard_on_rotation_change";

    private static final String PROFILE_PIC_KEY = "profile_pic_state";

    private static final String SELECT_ALL_CHECKED_KEY = "profile_select_all";

    private static final String PICTURE_CHANGED_KEY = "picture_changed";

    private static final String IMAGE_PATH = "picture_path";

    private static final String START_DIALOG_ON_BACK = "dialog_on_back";

    /**
     * Fragment tag of the discard-changes dialog. onOkPressed(String) compares it
     * case-insensitively to decide whether to finish.
     */
    private static final String BACK_DIALOG_TAG = "dialog_exit";

    /**
     * onSaveInstanceState always stores true for this flag, so any instance recreated from saved
     * state starts with the soft keyboard hidden.
     */
    private boolean mHideKeyboardOnRotationChange = false;

    /**
     * -1 means a new, unsaved profile; onOptionsItemSelected uses mProfileId > -1 to choose
     * editProfileSave over generateProfile. The id is appended to preference keys and to the file
     * name. For id 7 these are "profile_check_all_7", "profile_picture_key7" and "picture7.PNG".
     */
    private long mProfileId = -1L;

    /**
     * Item id of the only menu entry added here. updateMenu and dimSaveIcon look the item up by
     * this id.
     */
    private static final int MENU_SAVE = 30001;

    /**
     * File path of the picture loaded when the screen opened or taken from the card preference;
     * empty means none. It is carried across recreation through the IMAGE_PATH key.
     */
    private String mImagePath = "";

    /**
     * Indicates whether the version of Android on the device advises that the<br>
     * request to take a camera shot must include the extra value<br>
     * <i>EXTRA_OUTPUT</i>.
     */
    private boolean m_CameraRequiresExtraOutput = false;

    /**
     * Bundle key for the camera flag. The persisted preference is read and written under the
     * separate literal "camera_requires_extra_output_key".
     */
    private static final String CAMERA_REQUIRES_EXTRA_OUTPUT_KEY = "camera_requires_extra_output";

    /**
     * Keeps track whether a new profile picture was set.
     */
    private boolean mIsPictureChanged = false;

    /**
     * Indicates whether to start dialog for confirmation on back pressed
     */
    private boolean mStartDialogOnBack = false;

    /**
     * Indicates whether to start as an edit or as a profile creation
     */
    private boolean mStartAsEdit = false;

    /**
     * Used for getFilesDir when external storage is not mounted, in storeProfilePicture and
     * clearPersonalDataCache.
     */
    private Context mContext = this;

    /**
     * Builds the screen in a fixed order. It restores saved flags, inflates the layout, fills the
     * list from the database, checks a stored profile's rows, restores the picture, then
     * recomputes the select-all box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The premium state is fixed for the life of this instance; a change is only seen after
        // the activity is created again.
        mIsPremiumEnabled = Verify.isPremiumEnabled(this.getApplicationContext());

        // In landscape the keyboard starts hidden, so the list stays visible under the name field.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("horizontal", "horizontal");
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // mIsPictureChanged must survive rotation; otherwise a picture chosen before the rotation
        // would no longer trigger the discard-changes dialog on back.
        if (savedInstanceState != null) {
            mHideKeyboardOnRotationChange = savedInstanceState
                    .getBoolean(KEYBOARD_ROTATION_CHANGE);

            mIsPictureChanged = savedInstanceState
                    .getBoolean(PICTURE_CHANGED_KEY);
            mStartDialogOnBack = savedInstanceState
                    .getBoolean(START_DIALOG_ON_BACK);
        }

        if (mHideKeyboardOnRotationChange) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Get shared preferences.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Set by onActivityResult when a camera app returned no uri. Once the flag is stored,
        // every later camera request goes through alternativeCameraRequest instead.
        if (sharedPreferences.contains("camera_requires_extra_output_key")) {
            m_CameraRequiresExtraOutput = sharedPreferences.getBoolean("camera_requires_extra_output_key", false);
        }

        // The layout has to be set before any of the findViewById calls below, which would
        // otherwise return null.
        setContentView(R.layout.create_profile);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            // In edit mode the title changes and updateMenu enables save only when the name, the
            // checked rows or the picture differ from what is stored.
            mStartAsEdit = extras.getBoolean("start_as_edit", false);
            if (mStartAsEdit) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                setTitle(R.string.edit_businesscard_title);
            }
        }
        EditText profileName = (EditText) findViewById(R.id.profile_name);
        // Recomputes mProfileNameExists on every edit and refreshes the save action, so save is
        // enabled or dimmed as the user types.
        profileName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Whitespace-only input counts as empty; "  " gives false, the same trimming that
                // generateProfile and editProfileSave apply before storing.
                String profileName = s.toString().trim();
                if (profileName.isEmpty()) {
                    mProfileNameExists = false;
                }
                else {
                    mProfileNameExists = true;
                }
                updateMenu();
            }
        });

        mListView = (ListView) findViewById(R.id.personal_listview);
        // Multiple choice lets getCheckedItemIds return the ids of all checked rows. Those ids are
        // what gets stored as the profile's property value ids.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        LayoutInflater inflater = getLayoutInflater();
        m_Header = (ViewGroup) inflater.inflate(
                R.layout.profile_picture_holder, mListView, false);

        // The false argument makes the header unselectable, so it can never be counted among the
        // checked ids.
        mListView.addHeaderView(m_Header, null, false);

        mProfilePictureFrame = (FrameLayout) m_Header
                .findViewById(R.id.profile_picture_frame);
        mRLCheckboxHolder = (RelativeLayout) m_Header
                .findViewById(R.id.checkboxes_holder);
        mCreateProfileImage = (ImageView) m_Header
                .findViewById(R.id.profile_picture);

        // Every contact-data row is listed. Its "tag" and "value" columns go to the two text views
        // of each list item.
        DBAdapter dbAdapter = DBAdapter.getDbAdapter(getApplicationContext());
        Cursor cursor = dbAdapter.fetchAllContactData();
        String[] from = new String[] { "tag", "value" };
        int[] to = new int[] { R.id.field_tag, R.id.field_data };
        mListAdapter = new ContactDataListAdapter(getApplicationContext(),
                R.layout.contact_data_list_item, cursor, from, to, 1,
                mIsPremiumEnabled, true);

        mListAdapter.attachToListView(mListView);

        mListAdapter.setDelegate(this);

        // Editing an existing profile. The name, the checked rows and the adapter's job-title and
        // organization counters are filled from the stored profile.
        if (extras != null && extras.containsKey("profile_id")) {
            mProfileId = extras.getLong("profile_id");

            Cursor profileCursorName = dbAdapter.fetchProfileById(mProfileId);

            // If several rows come back, the last name read wins. setText fires the TextWatcher,
            // which sets mProfileNameExists.
            while (profileCursorName.moveToNext()) {
                String pName = profileCursorName.getString(profileCursorName
                        .getColumnIndex("profile_name"));
                profileName.setText(pName);
            }

            Cursor profileCursorProperties = dbAdapter
                    .fetchPropertiesByProfileId(mProfileId);

            // Stored property value ids go into a set, so each list position needs a single lookup
            // against its row id.
            HashSet<Long> hs = new HashSet<Long>();
            while (profileCursorProperties.moveToNext()) {
                long propertyValueId = profileCursorProperties
                        .getLong(profileCursorProperties
                                .getColumnIndex("property_value_id"));
                hs.add(propertyValueId);
            }

            for (int k = 0; k < mListView.getCount(); k++) {
                long listItemId = mListView.getItemIdAtPosition(k);
                if (hs.contains(listItemId)) {
                    mListView.setItemChecked(k, true);
                }
            }

            // Counts checked rows tagged as job title or organization. The adapter counters start
            // from these values, and onClick uses the same counters to allow at most one of each.
            long[] checkedItemsIds = mListView.getCheckedItemIds();

            int jobTitleCount = 0;
            int organizationNameCount = 0;
            for (int j = 0; j < checkedItemsIds.length; j++) {
                Cursor countCursor = dbAdapter
                        .fetchTypeForPropertyValueId(checkedItemsIds[j]);
                while (countCursor.moveToNext()) {
                    String vCardTag = countCursor.getString(countCursor
                            .getColumnIndex("tag"));
                    if (vCardTag.equals("vc_05_job_title")) {
                        jobTitleCount++;
                    }
                    if (vCardTag.equals("vc_04_organization")) {
                        organizationNameCount++;
                    }
                }
            }
            mListAdapter.setOrganizationItemsCount(jobTitleCount,
                    organizationNameCount);
        }

        mProfileSelectAllCheckbox = (CheckedTextView) m_Header
                .findViewById(R.id.check_all_checkbox);
        mProfileSelectAllCheckboxEdit = (CheckedTextView) findViewById(R.id.check_all_checkbox_no_picture_create);

        // Both select-all views share one handler, onClick, which toggles whichever was pressed.
        mProfileSelectAllCheckbox.setOnClickListener(this);
        mProfileSelectAllCheckboxEdit.setOnClickListener(this);

        SharedPreferences shPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Restore a previously set profile picture if there
        // was one set (before any rotation occured) or restore
        // the profile picture from the shared preferences.
        if (savedInstanceState != null) {
            // After recreation the picture is decoded again from the saved uri, because the bitmap
            // itself is not kept in the Bundle.
            if (savedInstanceState.containsKey(PROFILE_PIC_KEY)) {
                mProfilePictureUri = Uri.parse(savedInstanceState.getString(PROFILE_PIC_KEY));
                mCreateProfileImage.setImageBitmap(prepareProfileBitmap(mProfilePictureUri));
            }

            if (savedInstanceState.containsKey(IMAGE_PATH)) {
                mImagePath = savedInstanceState.getString(IMAGE_PATH);
            }

        }
        else {
            // On a fresh start the stored path for this profile id is used only if the file still
            // exists; otherwise the default contact image is set.
            if (shPreferences.contains("profile_picture_key" + mProfileId)) {
                mImagePath = shPreferences.getString("profile_picture_key" + mProfileId, "");
            }
            File imageFile = new File(mImagePath);
            if (imageFile.exists()) {
                mProfilePictureUri = Uri.parse(mImagePath);

                mCreateProfileImage.setImageBitmap(prepareProfileBitmap(mProfilePictureUri));
            }
            else {
                mCreateProfileImage.setImageResource(R.drawable.ic_contact_picture);
            }
        }
        final FragmentManager fm = getSupportFragmentManager();

        // Opens the picker, telling it whether the default image is showing. The cast assumes the
        // ImageView holds a BitmapDrawable.
        mProfilePictureFrame.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {
                // Check if the displayed picture is the default image and
                // pass
                // the info to the imagePickerDialog.
                Bitmap bm1 = ((BitmapDrawable) mCreateProfileImage
                        .getDrawable()).getBitmap();
                Bitmap bm2 = ((BitmapDrawable) getResources().getDrawable(
                        R.drawable.ic_contact_picture)).getBitmap();

                // Bitmap.sameAs compares pixels and exists only from API 12. Below that, equals
                // compares object identity, so two copies of the default image count as different.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    mImagePickerDialog = ImagePickerDialog
                            .newInstance(getString(R.string.image_picker_title),
                                    true, bm1.sameAs(bm2), false);
                }
                else {
                    mImagePickerDialog = ImagePickerDialog
                            .newInstance(getString(R.string.image_picker_title),
                                    true, bm1.equals(bm2), false);
                }

                mImagePickerDialog.show(fm, "dialog");
            }
        });
        mProfilePictureFrame.setVisibility(View.VISIBLE);
        mRLCheckboxHolder.setVisibility(View.VISIBLE);
        mProfileSelectAllCheckboxEdit.setVisibility(View.GONE);

        // The select-all state comes from the Bundle after recreation, otherwise from the
        // per-profile preference saved by editProfileSave or generateProfile.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(SELECT_ALL_CHECKED_KEY)) {
            mProfileSelectAllCheckbox.setChecked(savedInstanceState
                    .getBoolean(SELECT_ALL_CHECKED_KEY, false));
        }
        else {
            mProfileSelectAllCheckbox.setChecked(shPreferences.getBoolean("profile_check_all_" + mProfileId, false));
        }

        // Recomputes the box from the rows that are actually checked, which can override the value
        // restored just above.
        changeAllChecked();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Puts the save icon back to full alpha, 255. Nothing happens when no menu was ever
        // created.
        dimSaveIcon(false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // A single save entry, always shown as an action. updateMenu then sets its enabled state
        // and alpha from the current name and checked rows.
        menu.add(
                // Group ID.
                Menu.NONE,
                // Menu Item ID.
                MENU_SAVE,
                // Order No.
                Menu.FIRST + 2,
                // Menu Title.
                R.string.menu_save)
                // Set menu item icon.
                .setIcon(R.drawable.menu_save)
                // Always show as action.
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenu = menu;
        updateMenu();
        return true;
    }

    /**
     * Replaces the stored profile with the screen's state: old property links are deleted, the
     * name is updated and the checked ids are inserted. The formatted table is then regenerated,
     * and the select-all flag and picture are saved. It always returns true.
     */
    private boolean editProfileSave()
    {
        DBAdapter dbAdapter = DBAdapter.getDbAdapter(getApplicationContext());

        EditText et = (EditText) findViewById(R.id.profile_name);
        String updatedProfileName = et.getText().toString().trim();
        // Deleting before inserting means the stored links end up exactly equal to the checked
        // rows, with no duplicates left over from before.
        dbAdapter.deletePropertiesByProfileId(mProfileId);
        dbAdapter.updateProfile(mProfileId, updatedProfileName, false);

        long[] selectedPropertiesIds = mListView.getCheckedItemIds();
        for (int i = 0; i < selectedPropertiesIds.length; i++) {
            dbAdapter.insertPropertyIntoProfile(mProfileId,
                    selectedPropertiesIds[i]);
        }
        // Called only after every checked id has been inserted for this profile.
        dbAdapter.generateFormattedProfileTable(mProfileId);

        // Save the state of select all checkbox
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // An unchecked box removes the key rather than storing false. The getBoolean default of
        // false in onCreate then reads both cases the same way.
        if (mProfileSelectAllCheckbox.isChecked()) {
            editor.putBoolean("profile_check_all_" + mProfileId, true);
            editor.commit();
        }
        else {
            editor.remove("profile_check_all_" + mProfileId);
            editor.commit();
        }
        // Uses mProfileId for the file name and preference key, so the picture follows the
        // profile's id.
        storeProfilePicture();

        return true;
    }

    /**
     * Save finishes the activity in both branches. When generateProfile fails because the name
     * exists, no result is set and only its toast is shown. Home/up either asks for confirmation
     * when something changed, or returns RESULT_OK with a "home_icon" extra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId()) {
            case MENU_SAVE:
                if (mProfileId > -1) {
                    editProfileSave();
                    setResult(RESULT_OK);
                }
                else {
                    if (generateProfile()) {
                        setResult(RESULT_OK);
                    }
                }
                finish();
                break;
            case android.R.id.home:
                // The three checks compare against the stored profile for mProfileId; for a new
                // profile that lookup uses id -1.
                if (isThereAnyChangeInItems() || mIsPictureChanged || isNameChanged()) {
                    showDialogOnDataChanges();
                    result = super.onOptionsItemSelected(item);
                }
                else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("home_icon", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Generates a profile.
     *
     * @return True if a profile was successfully generated.
     */
    private boolean generateProfile()
    {
        boolean profileGenerated = false;

        EditText et = (EditText) findViewById(R.id.profile_name);
        String profileName = et.getText().toString().trim();

        DBAdapter dbAdapter = DBAdapter.getDbAdapter(getApplicationContext());
        // Any stored profile with the same trimmed name makes the cursor non-empty. In that case
        // nothing is written, a toast is shown and false is returned.
        Cursor cursor = dbAdapter.fetchProfileByName(profileName);

        if (!cursor.moveToNext()) {
            // The new row id replaces -1 before anything else is stored, so the property links,
            // preference keys and picture file below all use the real id.
            mProfileId = dbAdapter.insertProfile(profileName, false);
            long[] selectedPropertiesIds = mListView.getCheckedItemIds();

            // Associate properties with profile
            for (int i = 0; i < selectedPropertiesIds.length; i++) {
                dbAdapter.insertPropertyIntoProfile(mProfileId,
                        selectedPropertiesIds[i]);
            }
            dbAdapter.generateFormattedProfileTable(mProfileId);

            // Save the state of select all checkbox
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            if (mProfileSelectAllCheckbox.isChecked()) {
                editor.putBoolean("profile_check_all_" + mProfileId, true);
                editor.commit();
            }
            else {
                editor.remove("profile_check_all_" + mProfileId);
                editor.commit();
            }
            storeProfilePicture();

            // The event is logged only when a new profile was actually inserted, never for an
            // edit.
            FlurryHelper.logEvent("Card created");

            profileGenerated = true;
        }
        else { // Profile name already exists.
            Toast.makeText(getApplicationContext(),
                    R.string.msg_profile_exists, Toast.LENGTH_LONG).show();
        }
        return profileGenerated;
    }

    /**
     * Save is enabled when the name is non-blank and at least one row is checked. For example,
     * name "Work" with no rows checked gives a disabled, dimmed icon. In edit mode the action is
     * first disabled and then enabled again only if the rows, the picture or the name differ from
     * what is stored.
     */
    private void updateMenu()
    {
        if (mMenu != null) {
            // Check whether the top level menu should be clickable.
            boolean saveEnabled = false;
            if (mProfileNameExists
                    && mListView.getCheckedItemIds().length > 0) {
                saveEnabled = true;
            }
            mMenu.findItem(MENU_SAVE).setEnabled(saveEnabled);
            dimSaveIcon(!saveEnabled);

            // The edit-mode check runs after the general rule and decides the final state on its
            // own.
            if (mStartAsEdit) {
                mMenu.findItem(MENU_SAVE).setEnabled(false);
                dimSaveIcon(true);

                if (isThereAnyChangeInItems() || mIsPictureChanged || isNameChanged()) {
                    mMenu.findItem(MENU_SAVE).setEnabled(true);
                    dimSaveIcon(false);
                }
            }
        }
    }

    /**
     * Dimming sets the icon's alpha to 64 of 255, about a quarter of full opacity; undimming sets
     * 255.
     */
    private void dimSaveIcon(boolean dim)
    {
        // Change the alpha value of the menu icon.
        if (mMenu != null) {
            mMenu.findItem(MENU_SAVE).getIcon().setAlpha(dim ? 64 : 255);
        }
    }

    /**
     * Called by the adapter after a row is toggled. The select-all box is recomputed first, then
     * the save action.
     */
    @Override
    public void onItemCheckChanged(ContactDataListAdapter adapter, int position)
    {
        changeAllChecked();
        // Check if enable menu icon.
        updateMenu();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Save state of referenced profile picture if there was one since the
        // activity may need to be restored. This does not affect the file in
        // shared preferences which should be saved up until a
        // Profile is finally persisted to the database.
        outState.putBoolean(CAMERA_REQUIRES_EXTRA_OUTPUT_KEY, m_CameraRequiresExtraOutput);

        if (mProfilePictureUri != null) {
            outState.putString(PROFILE_PIC_KEY, mProfilePictureUri.toString());
        }
        // Always true, so onCreate hides the keyboard on every recreation from saved state.
        outState.putBoolean(KEYBOARD_ROTATION_CHANGE, true);
        outState.putBoolean(SELECT_ALL_CHECKED_KEY, mProfileSelectAllCheckbox.isChecked());
        outState.putBoolean(PICTURE_CHANGED_KEY, mIsPictureChanged);
        // Keeps the loaded picture path across recreation, since onCreate reads it from the Bundle
        // instead of the preferences when a Bundle is present.
        outState.putString(IMAGE_PATH, mImagePath);
        outState.putBoolean(START_DIALOG_ON_BACK, mStartDialogOnBack);
        super.onSaveInstanceState(outState);
    }

    /**
     * Premium: the box is checked only if every data row with an id above 0 is checked.
     * Non-premium: it is checked once at least four rows are checked, matching the four-row cap in
     * onClick. With three rows checked it is cleared; with four it is set.
     */
    private void changeAllChecked()
    {
        mChecked = true;

        // Once a header is added, the adapter returned by getAdapter() counts the header too.
        // Looping from getHeaderViewsCount() to this size therefore covers exactly the data rows.
        int size = mListView.getAdapter().getCount();
        if (mIsPremiumEnabled) {
            for (int i = mListView.getHeaderViewsCount(); i < size; i++) {
                // Rows with an id of 0 or less are skipped, so they never keep the box unchecked.
                if (!mListView.isItemChecked(i) && mListView.getItemIdAtPosition(i) > 0L) {
                    mChecked = false;
                    break;
                }
            }
        }
        else {
            long[] checkedItems = mListView.getCheckedItemIds();
            if (checkedItems.length < 4) {
                mChecked = false;
            }
        }

        if (!mChecked) {
            mProfileSelectAllCheckbox.setChecked(false);
        }
        else {
            mProfileSelectAllCheckbox.setChecked(true);
        }
    }

    /**
     * Android calls this after onCreate, so the select-all value saved in the Bundle is applied
     * again after changeAllChecked has run.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        m_CameraRequiresExtraOutput = savedInstanceState.getBoolean(CAMERA_REQUIRES_EXTRA_OUTPUT_KEY, false);

        if (savedInstanceState != null
                && savedInstanceState.containsKey(SELECT_ALL_CHECKED_KEY)) {
            mProfileSelectAllCheckbox.setChecked(savedInstanceState
                    .getBoolean(SELECT_ALL_CHECKED_KEY, false));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each branch marks the picture as changed as soon as a source is picked, before any result
     * returns. A cancelled pick therefore still counts as a change for the back and home
     * confirmation. The picker dialog, found by its "dialog" tag, is dismissed at the end.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onImageSelected(int selected)
    {
        switch (selected) {
            case Constants.MENU_PICTURE_FROM_GALLERY: // Pick from gallery.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and above the pick is limited to images available on the device.
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                }
                startActivityForResult(intent, Constants.REQUEST_PICK_IMAGE_FROM_GALLERY);
                mIsPictureChanged = true;
                break;

            case Constants.MENU_PICTURE_FROM_CAMERA: // Take a camera shot.
                if (m_CameraRequiresExtraOutput) {
                    alternativeCameraRequest();
                }
                else {
                    // Without EXTRA_OUTPUT the camera is expected to return a content uri in the
                    // result. onActivityResult records the opposite case in preferences.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, Constants.REQUEST_PICK_IMAGE_WITH_CAMERA);
                }
                mIsPictureChanged = true;
                break;

            case Constants.MENU_PICTURE_REMOVE: // Remove the picture.
                // Clears the uri, so a later save deletes the stored picture file and its
                // preference key.
                ImageNotPresent();
                mIsPictureChanged = true;
                break;

            case Constants.MENU_PICTURE_FROM_FACEBOOK: // Pick from Facebook.
                Intent facebookRequest = new Intent(getApplicationContext(), FacebookActivity.class);
                startActivityForResult(facebookRequest, FacebookActivity.REQUEST_PICK_PICTURE_FROM_FACEBOOK);
                mIsPictureChanged = true;
                break;

            case Constants.MENU_PICTURE_FROM_CARD: // Use the picture stored in the shared preferences.
                SharedPreferences shareprefs = PreferenceManager.getDefaultSharedPreferences(this);

                // Reads the key without a profile id, unlike the per-profile key used in onCreate
                // and storeProfilePicture. The path is used only if its file exists, and only then
                // is the picture marked changed.
                mImagePath = shareprefs.getString("profile_picture_key", "");

                File imgFile = new File(mImagePath);

                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    mCreateProfileImage.setImageBitmap(myBitmap);
                    mProfilePictureUri = Uri.parse(mImagePath);
                    mIsPictureChanged = true;
                }
                break;

        }

        // Runs before the dismiss, so the save action already reflects the choice.
        updateMenu();
        ImagePickerDialog pickerDialog = (ImagePickerDialog) getSupportFragmentManager().findFragmentByTag("dialog");
        pickerDialog.dismiss();
    }

    /**
     * The camera is asked to write to a fixed file, sbc_temp_camera.jpg, in the app's external
     * Pictures folder. onActivityResult then moves it out of the way. This is also what confirming
     * the camera-bug dialog starts.
     */
    private void alternativeCameraRequest()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp_camera.jpg"));
        startActivityForResult(cameraIntent, Constants.REQUEST_PICK_IMAGE_WITH_CAMERA_ALTERNATIVE);
    }

    /**
     * Request codes: 50001 gallery, 50002 camera, 50006 camera writing to a file, 50005 Facebook,
     * 50004 cropper. Whenever cropImageIfSupported starts the cropper, the branch returns early
     * and the picture is only set once the 50004 result arrives. Those early returns also skip
     * clearPersonalDataCache at the end, so a camera file moved into personal_data is still there
     * while the cropper reads it. It is removed when the 50004 result comes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK) {
            Uri mainUri = null;
            Bitmap bitmap = null;

            Uri imageUri = null;

            switch (requestCode) {
                case Constants.REQUEST_PICK_IMAGE_FROM_GALLERY: // Gallery.
                    // When a cropper is started this returns at once; the picture is set only when
                    // the REQUEST_CROP_IMAGE result arrives.
                    if (!cropImageIfSupported(data.getData(), requestCode)) {
                        bitmap = prepareProfileBitmap(data.getData());
                        mainUri = data.getData();
                    }
                    else {
                        return;
                    }

                    break;
                case Constants.REQUEST_PICK_IMAGE_WITH_CAMERA: // Camera.
                    // A camera app may return no Intent at all, so data is checked before use.
                    if (data != null) {
                        imageUri = data.getData();
                    }

                    if (imageUri != null) {
                        // Takes the MediaStore id from the returned content uri, e.g.
                        // ".../images/media/123" gives 123. The id is used later to delete the
                        // camera's own copy once cropping ends. A file uri or other non-numeric
                        // segment has no such id, and -1 deletes nothing.
                        try {
                            mLastCameraShotId = Long.valueOf(imageUri.getLastPathSegment());
                        }
                        catch (NumberFormatException e) {
                            mLastCameraShotId = -1L;
                        }
                        if (!cropImageIfSupported(imageUri, requestCode)) {
                            bitmap = prepareProfileBitmap(imageUri);
                            mainUri = imageUri;
                        }
                        else {
                            return;
                        }
                    }
                    else {
                        // No uri came back, so the flag is persisted and every later camera
                        // request uses EXTRA_OUTPUT. The alert shown here lets the user retry at
                        // once through onOkPressed(String).
                        m_CameraRequiresExtraOutput = true;
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("camera_requires_extra_output_key", m_CameraRequiresExtraOutput);
                        editor.commit();

                        CameraBugAlert cameraBugAlert = new CameraBugAlert();
                        cameraBugAlert.execute(0);
                        return;
                    }

                    break;
                case Constants.REQUEST_CROP_IMAGE: // Cropped image.
                    // Get the absolute path of the temporary file.
                    bitmap = prepareProfileBitmap(getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp.jpg"));
                    mainUri = getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp.jpg");

                    // Deletes the MediaStore item recorded at the last plain camera result. When
                    // the crop started from another source, that id is whatever was last stored,
                    // or -1.
                    deleteCameraShot(mLastCameraShotId);
                    break;

                case Constants.REQUEST_PICK_IMAGE_WITH_CAMERA_ALTERNATIVE: // Camera with EXTRA_OUTPUT.
                    File tempCameraFile = new File(getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES), "sbc_temp_camera.jpg");
                    if (tempCameraFile.exists()) {
                        Random generator = new Random();
                        Calendar c = Calendar.getInstance();
                        int second = c.get(Calendar.SECOND);
                        int minute = c.get(Calendar.MINUTE);
                        int hour = c.get(Calendar.HOUR);
                        int day = c.get(Calendar.DATE);
                        int month = c.get(Calendar.MONTH);
                        int year = c.get(Calendar.YEAR);
                        // The name is a random long, a dash, then year, month, day, hour, minute
                        // and second joined with no separators. Calendar.MONTH counts from 0 and
                        // Calendar.HOUR is on a 12-hour clock.
                        String filename = generator.nextLong() + "-" + year
                                + month + day + hour + minute + second;

                        // The folder is created under the external cache dir.
                        // clearPersonalDataCache deletes it after each handled result.
                        File cacheDir = new File(getExternalCacheDir()
                                .getAbsolutePath(), "personal_data");
                        if (!cacheDir.exists()) {
                            cacheDir.mkdir();
                        }
                        File renamed = new File(cacheDir, filename);
                        // Moving the shot frees the fixed name sbc_temp_camera.jpg for the next
                        // shot. If the rename fails, the temp file itself is used. The
                        // personal_data folder is emptied by clearPersonalDataCache, all but the
                        // file of the shown picture.
                        if (tempCameraFile.renameTo(renamed)) {
                            imageUri = Uri.fromFile(renamed);
                        }
                        else {
                            imageUri = Uri.fromFile(tempCameraFile);
                        }

                        if (!cropImageIfSupported(imageUri, requestCode)) {
                            bitmap = prepareProfileBitmap(imageUri);
                            mainUri = imageUri;
                        }
                        else {
                            return;
                        }
                    }
                    else {
                        Log.e("CreateProfileActivity",
                             "Well, this is very wrong. EXTRA_OUTPUT produced no output... I just don't know what went wrong 9_6.");
                    }

                    break;
                // Decodes the returned image, keeps a PNG copy named facebook_picture.PNG in the
                // external cache and offers the copy to the cropper. When no cropper exists, it
                // scales and center-crops the bitmap itself.
                case FacebookActivity.REQUEST_PICK_PICTURE_FROM_FACEBOOK: // Facebook stuff.
                    Uri facebookUri = null;

                    try {
                        if (data != null) {
                            facebookUri = data.getData();
                        }

                        if (facebookUri != null) {
                            // This first check and the one at the copy both depend only on whether
                            // a crop activity resolves. So when this returns false the second
                            // returns false too, and the manual scaling runs.
                            if (!cropImageIfSupported(facebookUri, requestCode)) {
                                InputStream imageFileStream;

                                imageFileStream = getContentResolver()
                                        .openInputStream(facebookUri);
                                bitmap = BitmapFactory.decodeStream(imageFileStream);
                                imageFileStream.close();
                                File file = new File(getExternalCacheDir(), "facebook_picture.PNG");
                                file.toURI();
                                try {
                                    OutputStream outStream = new FileOutputStream(file);
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                    outStream.flush();
                                    outStream.close();
                                    mainUri = Uri.fromFile(file);
                                }
                                catch (Exception ex) {
                                    // The copy failed; the picked file itself is remembered.
                                    mainUri = facebookUri;
                                }

                                if (!cropImageIfSupported(mainUri,
                                        requestCode)) {
                                    // Scale down to at most 256 px on the
                                    // shorter side and crop a centered square.
                                    float imgScaleValue = (float) bitmap.getWidth()
                                            / bitmap.getHeight();
                                    // Example 800x600: the ratio is above 1 and the height 600 is
                                    // over 256, so scale is 256/600. That gives 341x256, dimension
                                    // 256 and x = 170 - 128 = 42, a 256x256 square from (42, 0).
                                    // An image of 200x100 is not scaled; it becomes 100x100 from x
                                    // = 50.
                                    float scaleValue = 1;
                                    if (imgScaleValue > 1) {
                                        if (bitmap.getHeight() > 256) {
                                            scaleValue = 256.0f
                                                    / bitmap.getHeight();
                                        }
                                    }
                                    else {
                                        if (bitmap.getWidth() > 256) {
                                            scaleValue = 256.0f
                                                    / bitmap.getWidth();
                                        }
                                    }
                                    int scaledWidth = (int) (bitmap.getWidth() * scaleValue);
                                    int scaledHeight = (int) (bitmap.getHeight() * scaleValue);
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                            bitmap, scaledWidth, scaledHeight, true);
                                    int dimension = Math.min(scaledWidth,
                                            scaledHeight);
                                    int x = 0;
                                    int y = 0;
                                    if (scaledBitmap.getWidth() > dimension) {
                                        x = scaledBitmap.getWidth() / 2 - dimension / 2;
                                        scaledWidth = dimension;
                                    }
                                    else {
                                        scaledWidth = scaledBitmap.getWidth();
                                    }
                                    if (scaledBitmap.getHeight() > dimension) {
                                        y = scaledBitmap.getHeight() / 2 - dimension / 2;
                                        scaledHeight = dimension;
                                    }
                                    else {
                                        scaledHeight = scaledBitmap.getHeight();
                                    }
                                    bitmap = Bitmap.createBitmap(scaledBitmap, x, y, scaledWidth, scaledHeight);
                                }
                                else {
                                    return;
                                }
                            }
                            else {
                                return;
                            }
                        }
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Branches that set only a uri get their bitmap decoded here, at the profile picture
            // size.
            if (bitmap == null && mainUri != null) {
                bitmap = prepareProfileBitmap(mainUri);
            }
            switch (requestCode) {
                case Constants.REQUEST_PICK_IMAGE_WITH_CAMERA_ALTERNATIVE:
                case Constants.REQUEST_PICK_IMAGE_FROM_GALLERY:
                case Constants.REQUEST_PICK_IMAGE_WITH_CAMERA:
                case Constants.REQUEST_CROP_IMAGE:
                case FacebookActivity.REQUEST_PICK_PICTURE_FROM_FACEBOOK:
                    // Nothing could be read: the shown picture and its uri stay.
                    if (bitmap == null) {
                        break;
                    }
                    mCreateProfileImage.setImageBitmap(bitmap);
                    // Stored together with the bitmap, so storeProfilePicture and a later rotation
                    // refer to the same picture.
                    mProfilePictureUri = mainUri;

                    // Check if disable menu icon.
                    updateMenu();

                    break;
            }
        }
        else if (resultCode == RESULT_CANCELED
                && requestCode == Constants.REQUEST_CROP_IMAGE) {
            // A cancelled crop still removes the camera's own MediaStore copy of the shot.
            deleteCameraShot(mLastCameraShotId);
        }
        clearPersonalDataCache();
    }

    /**
     * Builds the camera-bug alert in doInBackground and shows it in onPostExecute on the main
     * thread. The tag "dialog_camera_bug" is what onOkPressed(String) matches to start
     * alternativeCameraRequest. The message includes Build.MODEL.
     */
    private class CameraBugAlert extends AsyncTask<Integer, Integer, DialogFragment>
    {
        @Override
        protected DialogFragment doInBackground(Integer... params)
        {

            return AlertDialogFragment.newInstance(
                    getResources().getString(R.string.dialog_camera_bug_title),
                    getResources().getString(R.string.msg_camera_bug, Build.MODEL));
        }

        @Override
        protected void onPostExecute(DialogFragment result)
        {
            if (result != null) {
                FragmentManager manager = getSupportFragmentManager();
                result.show(manager, "dialog_camera_bug");
            }
        }
    }

    /**
     * Saves the bitmap now shown, already cropped and scaled, not the source file. It is written
     * as a full-quality PNG to the external Pictures folder, or to the internal files folder when
     * external storage is not mounted. With no picture, the old file and its key are removed.
     */
    private void storeProfilePicture()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (mProfilePictureUri != null) {
            File folder;

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                folder = new File(getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath());
            }
            else {
                folder = new File(mContext.getFilesDir().getAbsolutePath());
            }

            String storageDirectory = folder.toString();

            Bitmap bm = ((BitmapDrawable) mCreateProfileImage.getDrawable()).getBitmap();
            // For profile id 7 this writes picture7.PNG and stores its full path under
            // "profile_picture_key7".
            File file = new File(storageDirectory, "picture" + mProfileId + ".PNG");

            try {
                OutputStream outStream = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
                // The key is written only after the file has been closed. A failed write leaves
                // the previous path untouched, and the exception is ignored.
                editor.putString("profile_picture_key" + mProfileId,
                        storageDirectory + "/" + "picture" + mProfileId + ".PNG");
                editor.commit();
            }
            catch (Exception e) {
            }
        }
        else {
            String oldPicturePath = sharedPref.getString("profile_picture_key" + mProfileId, "");
            if (!oldPicturePath.isEmpty()) {
                File oldPictureFile = new File(oldPicturePath);
                if (oldPictureFile.exists()) {
                    oldPictureFile.delete();
                }
            }
            // Removing the key makes onCreate show the default image the next time this profile
            // opens.
            editor.remove("profile_picture_key" + mProfileId).commit();
        }
    }

    /**
     * Clears the folder that camera files are moved into in onActivityResult. The file of the
     * shown picture stays until another picture replaces it, as a rotation reads it again.
     */
    private void clearPersonalDataCache()
    {
        File cacheDir;

        // Chooses external cache or internal files by the mount state; the folder is only deleted
        // if it exists.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = new File(getExternalCacheDir().getAbsolutePath(), "personal_data");
        }
        else {
            cacheDir = new File(mContext.getFilesDir().getAbsolutePath(), "personal_data");
        }

        if (cacheDir.exists()) {
            deleteFolder(cacheDir);
        }
    }

    /**
     * Deletes a Folder and all its sub-content.
     *
     * @param folder
     *            The Folder to delete.
     */
    private void deleteFolder(File folder)
    {
        // Recurses into subfolders. listFiles returns null when the path is not a readable
        // directory.
        File[] filesList = folder.listFiles();
        for (File file : filesList) {
            if (file.isDirectory()) {
                deleteFolder(file);
            }
            else if (mProfilePictureUri == null || !file.getPath().equals(mProfilePictureUri.getPath())) {
                file.delete();
            }
        }
        // When the kept picture file is still inside, File.delete fails on the non-empty folder
        // and the folder stays.
        folder.delete();
    }

    /**
     * Deletes the image's row in MediaStore's external images table through the content resolver.
     * Negative ids, such as the -1 default, are skipped.
     */
    private void deleteCameraShot(long mediaId)
    {
        if (mediaId >= 0L) {
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri itemUri = ContentUris.withAppendedId(contentUri, mediaId);
            getContentResolver().delete(itemUri, null, null);
        }
    }

    /**
     * Decodes the image into a bitmap of at most 256x256 to be shown as the
     * profile picture.
     *
     * @param imageUri
     *            the image to decode
     * @return a bitmap to be used in ImageView
     */
    private Bitmap prepareProfileBitmap(Uri imageUri)
    {
        // Decode bitmap according to desired width and height.
        return BitmapTools.decodeBitmapFromUri(imageUri, true, Constants.PROFILE_PIC_SIZE, Constants.PROFILE_PIC_SIZE);
    }

    /**
     * Returns a Uri for a file in the applications image folder.
     *
     * @param type
     *            the type of folder
     * @param filename
     *            the file
     * @return the uri of the file inside the image folder
     */
    private Uri getOutputMediaFileUri(String type, String filename)
    {
        File mediaFile;
        // Resolves inside the app-specific external folder of the given type. The file need not
        // exist; for example ("Pictures", "sbc_temp.jpg") gives the cropper's output file.
        File mediaStorageDir = getExternalFilesDir(type);
        mediaFile = new File(mediaStorageDir, filename);
        return Uri.fromFile(mediaFile);
    }

    /**
     * Crops photo if supported by the device.
     */
    private boolean cropImageIfSupported(Uri photoUri, int requestCode)
    {
        // true means a cropper activity was started and the caller must return and wait for
        // REQUEST_CROP_IMAGE. false means no cropper is installed.
        boolean result = true;

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");

        // Asks for a 1:1 crop, which matches the square profile picture.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);

        intent.putExtra("noFaceDetection", true);

        Log.d("Image", photoUri.toString());

        // Check if there is image cropper app installed.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

            switch (requestCode) {

                case Constants.REQUEST_PICK_IMAGE_FROM_GALLERY:
                case Constants.REQUEST_PICK_IMAGE_WITH_CAMERA:
                case Constants.REQUEST_CROP_IMAGE:
                case FacebookActivity.REQUEST_PICK_PICTURE_FROM_FACEBOOK:
                case Constants.REQUEST_PICK_IMAGE_WITH_CAMERA_ALTERNATIVE:
                    // The image to crop is already set through setDataAndType; reassigning
                    // photoUri only sets where the crop is written, always sbc_temp.jpg. Request
                    // codes not listed here start nothing, yet the method still returns true.
                    photoUri = getOutputMediaFileUri(Environment.DIRECTORY_PICTURES, "sbc_temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, Constants.REQUEST_CROP_IMAGE);
                    break;
            }

            Log.v("CreateProfileActivity", "onActivityResult() - Crop supported");
        }
        else {
            Log.d("CreateProfileActivity", "onActivityResult() - Crop not supported.");

            result = false;
        }

        return result;
    }

    /**
     * Handles both select-all checkboxes. Non-premium users checking all: unchecked rows are
     * checked in list order until 4 rows are checked in total, and at most one job-title row and
     * one organization row may be among them. Example: 2 rows already checked, one of them a job
     * title. The next two eligible rows are checked and any further job-title rows are skipped.
     * Every other case (premium, or unchecking) sets every row; premium checking all leaves the
     * rows already checked as they are. Premium still keeps the one-job-title and
     * one-organization limit. Unchecking resets the adapter's counters to 0.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            // Check profile select all.
            case R.id.check_all_checkbox_no_picture_create:
            case R.id.check_all_checkbox: // Select All Checkbox was pressed.

                // Get the View which has been clicked (pressed) and change it
                // to a
                // CheckedTextView object
                CheckedTextView ctv = (CheckedTextView) v;

                // Toggle the Checked property of CheckedTextView
                ctv.toggle();

                // Save the Current state of CheckedTextView
                mChecked = Boolean.valueOf(ctv.isChecked());

                // get the ListView object and its size
                ListView tempListView = mListView;
                int size = tempListView.getAdapter().getCount();
                // Starts from the adapter's counters, which already count checked job-title and
                // organization rows.
                int jobTitleCount = mListAdapter.getJobTitleCount();
                int organizationNameCount = mListAdapter.getOrganizationNameCount();
                // Non-premium users may only select a limited number of items.
                if (!mIsPremiumEnabled && mChecked) {
                    long[] checkedItems = tempListView.getCheckedItemIds();
                    int itemsChecked = checkedItems.length;
                    for (int i = tempListView.getHeaderViewsCount(); i < tempListView
                            .getCount(); i++) {
                        // Only unchecked rows with an id above 0 are candidates; rows already
                        // checked count through itemsChecked.
                        if (tempListView.getItemIdAtPosition(i) > 0
                                && !tempListView.isItemChecked(i)) {
                            if (itemsChecked < 4) {
                                long itemId = tempListView
                                        .getItemIdAtPosition(i);
                                DBAdapter dbAdapter = DBAdapter
                                        .getDbAdapter(getApplicationContext());
                                Cursor countCursor = dbAdapter
                                        .fetchTypeForPropertyValueId(itemId);

                                while (countCursor.moveToNext()) {
                                    String vCardTag = countCursor
                                            .getString(countCursor
                                                    .getColumnIndex("tag"));
                                    if (vCardTag.equals("vc_05_job_title")
                                            || vCardTag
                                                    .equals("vc_04_organization")) {
                                        if (vCardTag.equals("vc_05_job_title")) {
                                            if (jobTitleCount > 0) {
                                                tempListView
                                                        .setItemChecked(i, false);
                                            }
                                            else {
                                                tempListView.setItemChecked(i,
                                                        mChecked);
                                                jobTitleCount++;
                                                itemsChecked++;
                                            }
                                        }
                                        if (vCardTag
                                                .equals("vc_04_organization")) {
                                            if (organizationNameCount > 0) {
                                                tempListView
                                                        .setItemChecked(i, false);
                                            }
                                            else {
                                                tempListView.setItemChecked(i,
                                                        mChecked);
                                                organizationNameCount++;
                                                itemsChecked++;
                                            }
                                        }
                                    }
                                    else {
                                        tempListView
                                                .setItemChecked(i, mChecked);
                                        itemsChecked++;
                                    }
                                }
                            }
                            else {
                                // Stops at the first candidate row once four rows are checked.
                                break;
                            }
                        }
                    }
                    // Writes the updated counts back, so later toggles in the adapter see the one
                    // job title and one organization already used.
                    mListAdapter.setOrganizationItemsCount(jobTitleCount,
                            organizationNameCount);
                }
                else {
                    // Non-premium unchecking also lands here and clears every data row.
                    for (int i = tempListView.getHeaderViewsCount(); i < size; i++) {
                        // A row already checked stays so, and is already in the counts.
                        if (mChecked && tempListView.isItemChecked(i)) {
                            continue;
                        }
                        tempListView.setItemChecked(i, mChecked);
                        if (mIsPremiumEnabled) {
                            long itemId = tempListView.getItemIdAtPosition(i);
                            DBAdapter dbAdapter = DBAdapter
                                    .getDbAdapter(getApplicationContext());
                            Cursor countCursor = dbAdapter
                                    .fetchTypeForPropertyValueId(itemId);

                            while (countCursor.moveToNext()) {
                                String vCardTag = countCursor
                                        .getString(countCursor
                                                .getColumnIndex("tag"));
                                if (vCardTag.equals("vc_05_job_title")
                                        || vCardTag
                                                .equals("vc_04_organization")) {
                                    if (vCardTag.equals("vc_05_job_title")) {
                                        if (jobTitleCount > 0) {
                                            tempListView.setItemChecked(i,
                                                    false);
                                        }
                                        else {
                                            tempListView.setItemChecked(i,
                                                    mChecked);
                                            jobTitleCount++;
                                        }
                                    }
                                    if (vCardTag.equals("vc_04_organization")) {
                                        if (organizationNameCount > 0) {
                                            tempListView.setItemChecked(i,
                                                    false);
                                        }
                                        else {
                                            tempListView.setItemChecked(i,
                                                    mChecked);
                                            organizationNameCount++;
                                        }
                                    }
                                }
                                else {
                                    tempListView.setItemChecked(i, mChecked);
                                }
                            }
                            mListAdapter.setOrganizationItemsCount(
                                    jobTitleCount, organizationNameCount);
                        }
                        if (!mChecked) {
                            // Unchecking clears every row, so no job title or organization stays
                            // checked and both counters go back to 0.
                            mListAdapter.setOrganizationItemsCount(0, 0);
                        }
                    }
                }
                // Check if disable menu icon.
                updateMenu();
                break;
        }
    }

    /**
     * The caller sets mIsPictureChanged. With the uri null, a save deletes the stored file, and
     * the default image makes the picker's default-image flag true again.
     */
    private void ImageNotPresent()
    {
        mCreateProfileImage.setImageResource(R.drawable.ic_contact_picture);
        mProfilePictureUri = null;
        mImagePath = "";
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        FlurryHelper.addTimeStoppedArrayList();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Opens an analytics session and a timed "Add business card" event in onStart; onStop ends
        // both, so each visible period is timed.
        FlurryHelper.startSession(this);
        FlurryHelper.logEvent("Add business card", true);
        FlurryHelper.addTimeForegroundArrayList();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryHelper.endTimedEvent("Add business card");
        FlurryHelper.endSession(this);
    }

    /**
     * Shows the unpaid dialog while the "show_unpaid_dialog_fields" preference is true, its
     * default. The dialog's tag is that same key, so when its checkbox is ticked onGoToPlayStore
     * or onOkPressed(boolean, String) store false under it. From then on only a short toast is
     * shown.
     */
    @Override
    public void onItemCheckChangedUnpaid()
    {
        // Get shared preferences.
        SharedPreferences shPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (shPreferences.getBoolean("show_unpaid_dialog_fields", true)) {
            FragmentManager fm = getSupportFragmentManager();
            AlertDialogUnpaidFragment
                    .newInstance(
                            getResources().getString(
                                    R.string.dialog_unpaid_title),
                            getResources().getString(R.string.dialog_unpaid_msg),
                            getResources().getString(
                                    R.string.dialog_unpaid_cb_msg))
                    .show(fm, "show_unpaid_dialog_fields");
        }
        else {
            Toast.makeText(getApplicationContext(), R.string.toast_unpaid,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGoToPlayStore(boolean cbChecked, String tag)
    {
        if (cbChecked) {
            SharedPreferences shPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = shPreferences.edit();
            editor.putBoolean(tag, false);
            editor.commit();
        }
        // Try launch play store
        try {
            // If no app handles the market: scheme, startActivity throws and the web address is
            // opened instead. The activity finishes either way.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.deploy.sbckey")));
        }
        catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id=com.deploy.sbckey")));
        }
        finish();
    }

    @Override
    public void onOkPressed(boolean cbChecked, String tag)
    {
        if (cbChecked) {
            SharedPreferences shPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = shPreferences.edit();
            editor.putBoolean(tag, false);
            editor.commit();
        }

    }

    /**
     * Returns true when the checked ids differ from the stored property ids of mProfileId.
     * ArrayList.equals compares element by element, so order matters: stored [3, 5] against
     * checked [3, 5] gives false, and against [5, 3] gives true.
     */
    private boolean isThereAnyChangeInItems()
    {
        ArrayList<Long> selectedItems = new ArrayList<Long>();
        long[] selectedPropertiesIds = mListView.getCheckedItemIds();
        for (int i = 0; i < selectedPropertiesIds.length; i++) {
            Log.d("selected items", Long.toString(selectedPropertiesIds[i]));
            selectedItems.add(selectedPropertiesIds[i]);
        }

        DBAdapter dbAdapter = DBAdapter.getDbAdapter(getApplicationContext());
        Cursor profileCursorProperties = dbAdapter.fetchPropertiesByProfileId(mProfileId);

        ArrayList<Long> itemsAtStart = new ArrayList<Long>();
        while (profileCursorProperties.moveToNext()) {
            long propertyValueId = profileCursorProperties
                    .getLong(profileCursorProperties
                            .getColumnIndex("property_value_id"));
            itemsAtStart.add(propertyValueId);
            Log.d("items before", Long.toString(propertyValueId));
        }

        return !selectedItems.equals(itemsAtStart);
    }

    /**
     * Confirmation dialog tagged BACK_DIALOG_TAG; onOkPressed(String) or onCancelPressed receives
     * the answer.
     */
    private void showDialogOnDataChanges()
    {
        FragmentManager manager = getSupportFragmentManager();
        ConfirmationDialogFragment.newInstance(
                getResources().getString(R.string.dialog_title),
                getResources().getString(R.string.dialog_message))
                .show(manager, BACK_DIALOG_TAG);
    }

    @Override
    public void onOkPressed(String tag)
    {
        // After back, OK finishes with no result set. After home/up, OK returns RESULT_OK with a
        // "result" extra of true. mStartDialogOnBack tells the two apart.
        if (tag.equalsIgnoreCase(BACK_DIALOG_TAG)) {
            if (mStartDialogOnBack) {
                finish();
            }
            else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
        else if (tag.equalsIgnoreCase("dialog_camera_bug")) {
            // OK on the camera-bug alert retries the shot at once with EXTRA_OUTPUT.
            alternativeCameraRequest();
        }
    }

    @Override
    public void onCancelPressed(String tag)
    {
        // Clears the back flag so that a later home/up confirmation returns the "result" extra
        // instead of finishing plainly.
        if (mStartDialogOnBack) {
            mStartDialogOnBack = false;
        }

    }

    @Override
    public void onBackPressed()
    {
        // The flag is set before the check, so if the dialog opens, OK knows it came from back.
        mStartDialogOnBack = true;
        if (isThereAnyChangeInItems() || mIsPictureChanged || isNameChanged()) {
            showDialogOnDataChanges();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Compares the trimmed text with the name stored for mProfileId, the last row winning. When
     * the lookup returns no row, the baseline is empty, so any non-blank name counts as changed.
     */
    private boolean isNameChanged()
    {
        DBAdapter dbAdapter = DBAdapter.getDbAdapter(getApplicationContext());
        Cursor profileCursorName = dbAdapter.fetchProfileById(mProfileId);
        String profileNameAtStart = "";
        while (profileCursorName.moveToNext()) {
            profileNameAtStart = profileCursorName
                    .getString(profileCursorName
                            .getColumnIndex("profile_name"));
        }
        EditText et = (EditText) findViewById(R.id.profile_name);
        String updatedProfileName = et.getText().toString().trim();

        return !profileNameAtStart.equals(updatedProfileName);
    }

    @Override
    public void organizationSelectionConstraint()
    {

        // Shows the job-title and organization selection rule as an alert under the fragment tag
        // "dialog".
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = AlertDialogFragment
                .newInstance(
                        getResources().getString(
                                R.string.dialog_job_selection_constraint_title),
                        getResources()
                                .getString(
                                        R.string.dialog_job_selection_constraint_message));
        dialog.getId();
        dialog.show(fm, "dialog");
    }
}
