/*
 * Displays one stored profile as a list: a header holds the picture and name fields, and contact
 * rows below it are grouped under section header rows. onCreate reads the profile id from the
 * arguments and registers with the host activity's delegate. onViewCreated builds the header and
 * then calls refreshData. refreshData reads tag/value rows from the database, sends names to the
 * header and puts everything else into the list data, tracking the last section in
 * mCurrentSection. The static prepareVCard and prepareAndSendVCard build a vCard from the database
 * and hand the saved file to a share chooser without needing a fragment instance.
 */
package com.raltavel.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.raltavel.activity.R;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.ParcelablePair;
import com.raltavel.data.ProfileData;
import com.raltavel.data.StringPairsArrayAdapter;
import com.raltavel.data.VCard;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.VCardKeys;
import com.raltavel.util.VCardSendIntentResolver;
import com.raltavel.util.Verify;

import java.io.File;
import java.util.ArrayList;

public class ProfileFragment extends SherlockListFragment {

    /**
     * Argument key for the profile id; newInstance writes it and onCreate reads it back.
     */
    private static final String PROFILE_ID_KEY = "profile_id";

    /**
     * Set only in onCreate and passed to the list adapter on every refresh.
     */
    private boolean mIsPremiumEnabled;

    private long mProfileId;
    private ImageView mProfileImage;
    private TextView mFirstNameField;
    private TextView mMiddleNameField;
    private TextView mLastNameField;
    private ListView mListView;

    /**
     * Header added as a non-selectable list header; it holds the picture view and the three name
     * fields.
     */
    private ViewGroup m_Header;

    /**
     * Section id of the last header row added to the list data, or -1 before any.
     * insertSectionHeaderIfNeeded compares against it so that consecutive rows of one section
     * share a single header.
     */
    private int mCurrentSection = -1;

    public static ProfileFragment newInstance(long profileId) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putLong(PROFILE_ID_KEY, profileId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // getLong returns 0 if the fragment was built without this key, so the id would then be 0.
        mProfileId = args.getLong(PROFILE_ID_KEY);
        // The cast inside getDelegate relies on onAttach, which runs before onCreate and has
        // already checked that the activity implements ProfileFragmentDelegate.
        getDelegate().registerFragment(mProfileId, this);
        mIsPremiumEnabled = Verify.isPremiumEnabled(getSherlockActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = getListView();
        // Multiple choice mode lets refreshData mark every row as checked at the end.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        final LayoutInflater inflater = getLayoutInflater(savedInstanceState);

        // Inflated with the list as parent only for layout params and not attached yet. On older
        // platform versions ListView accepts headers only before an adapter is set, so this must
        // come before refreshData sets one.
        m_Header = (ViewGroup)inflater.inflate(R.layout.personal_data_present, mListView, false);
        // Null data and isSelectable false keep the header row from being selected or clicked.
        mListView.addHeaderView(m_Header, null, false);

        mProfileImage = (ImageView)m_Header.findViewById(R.id.profile_picture_present);
        mFirstNameField = (TextView)m_Header.findViewById(R.id.first_name_field_present);
        mMiddleNameField = (TextView)m_Header.findViewById(R.id.middle_name_field_present);
        mLastNameField = (TextView)m_Header.findViewById(R.id.last_name_field_present);
        
        // Runs last because refreshData writes into the header fields looked up just above.
        refreshData(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checks that the host activity implements the delegate interface that getDelegate casts
        // to.
        Verify.instanceOf(activity, ProfileFragmentDelegate.class);
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach, while getSherlockActivity still returns the host that
        // getDelegate casts.
        getDelegate().unregisterFragment(this);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private ProfileFragmentDelegate getDelegate() {
        return (ProfileFragmentDelegate)getSherlockActivity();
    }
    
    /**
     * This method gives the mapping between the data base fields and name fields in received profile
     * 
     * @param tag - stored in DB
     * @param value - stored in DB
     * @param contactData - stores all fields other than personal data
     */
    private void populateDataForProfile(final String tag, final String value, final ArrayList<ParcelablePair> contactData) {        
        // Tags are matched case-insensitively, and any tag not listed here is ignored. The three
        // name tags fill the header fields and make them visible again after refreshData hid them.
        if (tag.equalsIgnoreCase("vc_01_first_name")) {
            mFirstNameField.setText(value);
            mFirstNameField.setVisibility(View.VISIBLE);
        }
        else if (tag.equalsIgnoreCase("vc_02_middle_name")) {
            mMiddleNameField.setVisibility(View.VISIBLE);
            mMiddleNameField.setText(value);
        }
        else if (tag.equalsIgnoreCase("vc_03_last_name")) {
            mLastNameField.setVisibility(View.VISIBLE);
            mLastNameField.setText(value);
        }
        else if (tag.equalsIgnoreCase("vc_04_organization")) {
            // Unlike the other branches, organization always adds its section header and records
            // the section. A following row with the same section id therefore adds no second
            // header. A header pair holds the section's tag and the section id as a string, so an
            // id of 2 becomes "2".
            int section = VCardKeys.getSection("vc_04_organization");
            contactData.add(new ParcelablePair(VCardKeys.sSectionIdToTag.get(section),String.valueOf(section)));
            mCurrentSection = section;
            // The data row goes after its header, so the list reads header first, then entries.
            contactData.add(new ParcelablePair(tag, value));
        }
        else if(tag.equalsIgnoreCase("vc_05_job_title")) {
            int section = VCardKeys.getSection("vc_05_job_title");
            // Headers depend on cursor order: two rows of one section share a header only if no
            // row from another section comes between them.
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_13_home_email")) {
            int section = VCardKeys.getSection("vc_13_home_email");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        } 
        else if (tag.equalsIgnoreCase("vc_14_work_email")) {
            int section = VCardKeys.getSection("vc_14_work_email");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_15_other_email")) {
            int section = VCardKeys.getSection("vc_15_other_email");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_06_mobile_phone")) {
            int section = VCardKeys.getSection("vc_06_mobile_phone");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_07_home_phone")) {
            int section = VCardKeys.getSection("vc_07_home_phone");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_08_work_phone")) {
            int section = VCardKeys.getSection("vc_08_work_phone");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_11_work_fax")) {
            int section = VCardKeys.getSection("vc_11_work_fax");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_10_home_fax")) {
            int section = VCardKeys.getSection("vc_10_home_fax");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_09_pager")) {
            int section = VCardKeys.getSection("vc_09_pager");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_12_other_phone")) {
            int section = VCardKeys.getSection("vc_12_other_phone");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_25_home_address")) {
            int section = VCardKeys.getSection("vc_25_home_address");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        } 
        else if (tag.equalsIgnoreCase("vc_26_work_address")) {
            int section = VCardKeys.getSection("vc_26_work_address");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_27_other_address")) {
            int section = VCardKeys.getSection("vc_27_other_address");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        } 
        else if (tag.equalsIgnoreCase("vc_19_skype")) {
            int section = VCardKeys.getSection("vc_19_skype");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_21_gtalk")) {
            int section = VCardKeys.getSection("vc_21_gtalk");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_24_twitter")) {
            int section = VCardKeys.getSection("vc_24_twitter");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_16_aim")) {
            int section = VCardKeys.getSection("vc_16_aim");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_17_winlive")) {
            int section = VCardKeys.getSection("vc_17_winlive");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_18_yahoo")) {
            int section = VCardKeys.getSection("vc_18_yahoo");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_23_jabber")) {
            int section = VCardKeys.getSection("vc_23_jabber");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_22_icq")) {
            int section = VCardKeys.getSection("vc_22_icq");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_28_birthday")) {
            int section = VCardKeys.getSection("vc_28_birthday");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_29_anniversary")) {
            int section = VCardKeys.getSection("vc_29_anniversary");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_30_other_event")) {
            int section = VCardKeys.getSection("vc_30_other_event");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_32_notes")) {
            int section = VCardKeys.getSection("vc_32_notes");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        else if (tag.equalsIgnoreCase("vc_31_website")) {
            int section = VCardKeys.getSection("vc_31_website");
            insertSectionHeaderIfNeeded(section, contactData);
            contactData.add(new ParcelablePair(tag, value));
        }
        
    }
    
    /**
     * This method refresh data and retrieve properties from the database and prepares them to be displayed
     * 
     * @param savedInstanceState
     */
    public void refreshData(final Bundle savedInstanceState) {
        // Collects header and data pairs in display order for the adapter.
        final ArrayList<ParcelablePair> contactData = new ArrayList<ParcelablePair>();
        
        /* Reset personal data text views since they will be re-initialized */
        mFirstNameField.setVisibility(View.GONE);
        mMiddleNameField.setVisibility(View.GONE);
        mLastNameField.setVisibility(View.GONE);
        
        contactData.clear();
        // The new list has no section header yet.
        mCurrentSection = -1;

        final DBAdapter dbAdapter = DBAdapter.getDbAdapter(getSherlockActivity());
        // Rows are processed in the cursor's order, which sets both the on-screen order and where
        // section headers fall.
        final Cursor profileProperties = dbAdapter.fetchPropertiesByProfileIdForProfileFragment(mProfileId);
        
        while(profileProperties.moveToNext()) {
            // getColumnIndex returns -1 for an unknown column, so the query must return columns
            // named value and tag.
            final String value = profileProperties.getString(profileProperties
                    .getColumnIndex("value"));
            final String tag = profileProperties.getString(profileProperties
                    .getColumnIndex("tag"));
            populateDataForProfile(tag, value, contactData);
        }
        // Closed once every row has been read.
        profileProperties.close();
        
        // A fresh adapter over a fresh list is built on each refresh, so repeated calls start from
        // empty data instead of adding to earlier rows.
        StringPairsArrayAdapter listArrayAdapter = new StringPairsArrayAdapter(getSherlockActivity(),
                R.layout.contact_data_list_item, contactData, mIsPremiumEnabled, false);

        listArrayAdapter.attachToListView(mListView);

        /* Get the image path from shared preferences */
        final SharedPreferences sharePreferences = PreferenceManager
                .getDefaultSharedPreferences(getSherlockActivity());
        boolean imageExists = false;
        // The picture path is stored per profile under profile_picture_key followed by the id;
        // profile 7, for example, uses profile_picture_key7.
        if (sharePreferences.contains("profile_picture_key" + mProfileId)) {
            final String ImagePath = sharePreferences.getString("profile_picture_key"
                    + mProfileId, null);

            final File imgFile = new File(ImagePath);

            // The picture shows only if the stored path points at an existing file. A missing key
            // or a deleted file leaves imageExists false and hides the view.
            if (imgFile.exists()) {

                final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mProfileImage.setImageBitmap(myBitmap);
                imageExists = true;
            }
        }

        if (imageExists) {
            mProfileImage.setVisibility(View.VISIBLE);
        }
        else {
            mProfileImage.setVisibility(View.GONE);
        }

        // getCount includes the header, so position 0 is the header and the data rows start at 1.
        // Every position, header included, is marked checked, so all fields start selected.
        for (int i = 0; i < mListView.getCount(); i++) {
            mListView.setItemChecked(i, true);
        }
    }
    
    /**
     * This method prepares vCard for a particular profile id by fetching relevant details from the database
     * 
     * @return the generated vCard
     */
    public String prepareVCard() {
        // Passes the host activity and this fragment's profile id to the static version.
        return prepareVCard(getSherlockActivity(), mProfileId);
    }

    /**
     * Static so that the home screen's card list (MyCardsListVewAdapter) builds the same vCard.
     */
    public static String prepareVCard(final Context context, final long profileId) {
        // The vCard text is built from the database rows for the profile plus that profile's
        // stored picture path.
        return VCard.generateVCard(DBAdapter.getDbAdapter(context), profileId,
                ProfileData.getProfilePicturePath(context, profileId));
    }

    /**
     * This method saves the vCard to a file and offers it to the share applications
     * 
     */
    public void prepareAndSendVCard() {
        // Passes the host activity and this fragment's profile id to the static version.
        prepareAndSendVCard(getSherlockActivity(), mProfileId);
    }

    /**
     * Static so that the home screen's card list (MyCardsListVewAdapter) shares a card the same
     * way.
     */
    public static void prepareAndSendVCard(final Context context, final long profileId) {

        final DBAdapter dbAdapter = DBAdapter.getDbAdapter(context);

        // The name and first name come from calls that take no profile id, while the vCard itself
        // is built for profileId.
        final String contactName = dbAdapter.fetchName();
        final String contactFirstName = dbAdapter.fetchFirstName();
        final String path = VCard.saveToFile(prepareVCard(context, profileId), contactName, -1, context);

        String subject = "";
        String body = "";
        String signature = "";

        /* Get preferences for email formatting */
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When the custom signature setting is off, subject, body and signature all stay empty
        // strings.
        final boolean isSettingsOn = sharedPreferences.getBoolean("custom_signature_settings", false);

        if (isSettingsOn) {
            subject = sharedPreferences.getString("subject_text", "");
            body = sharedPreferences.getString("body_text", "");
            // Two CRLF pairs put the signature on its own block below the body text.
            signature = "\r\n\r\n" + sharedPreferences.getString("signature_text", "");
        }

        // Premium users get only the signature appended. Others also get the shared-via line with
        // the first name, so with settings off their body is just that line.
        if (Verify.isPremiumEnabled(context)) {
            body += signature;
        } else {
            body += signature + context.getString(R.string.msg_new_contact_body_shared_via, contactFirstName);
        }
        
        // Sharing happens only if a path came back and the file exists; otherwise the method
        // returns with no feedback.
        if (path != null) {
            final File contactFile = new File(path);
            if (contactFile.exists()) {
                final Uri uri = Uri.fromFile(contactFile);
                // A null chooser means no app was found to handle the share, and a short toast
                // reports that instead.
                final Intent chooserIntent = VCardSendIntentResolver.getActivityList(subject, body, uri, context); 
                if (chooserIntent !=null) {
                    // The event is logged only when a chooser is actually started.
                    FlurryHelper.logEvent("Card shared");
                    context.startActivity(chooserIntent);
                }
                else {
                    // The toast uses the application context, not the caller's context.
                    Toast toast  = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
                    toast.setText("Could not find appropriate share applications.");
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Method used to insert a new section into the list if needed.
     * @param section
     * @param contactData
     */
    private void insertSectionHeaderIfNeeded(int section, final ArrayList<ParcelablePair> contactData) {
        // Adds a header only when the section differs from the last one recorded, then records it.
        // For example, sections A, A, B add one header before the first A and one before B.
        if (section != mCurrentSection) {
            contactData.add(new ParcelablePair(VCardKeys.sSectionIdToTag.get(section),String.valueOf(section)));
            mCurrentSection = section;
        }
    }

    /**
     * Implemented by the host activity so it can track open fragments by profile id. onCreate
     * registers the fragment and onDetach unregisters it.
     */
    public interface ProfileFragmentDelegate {
        void registerFragment(long profileId, ProfileFragment fragment);
        void unregisterFragment(ProfileFragment fragment);
    }
}
