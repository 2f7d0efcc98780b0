/*
 * Holds the app's shared constant values: menu item ids, intent extra and shared-preference key
 * strings, activity request codes, file names, picture sizes and limits for the unpaid mode. It
 * has no instance state except one list that the static initializer fills once, when the class is
 * loaded. ContactDataListAdapter reads PAID_COUNT from here to cap how many rows can be checked in
 * unpaid mode.
 */
package com.raltavel.data;

import java.util.ArrayList;

/**
 * Declared final, and all members are static, so callers read the values through the class name.
 */
public final class Constants {

    /**
     * Key string; other string constants below serve as intent extra or preference keys, so a new
     * key must not reuse an existing string or it would read or overwrite another entry.
     */
    public static final String SHARED_FROM_SBC = "shared_from_sbc";
    
    /**
     * Id for the picture from card menu item
     */
    public static final int MENU_PICTURE_FROM_CARD = 40109;

    /**
     * Id for the default Facebook Photo menu item
     */
    public static final int MENU_PICTURE_FROM_FACEBOOK = 40108;
        
    /**
     * Id for the pick picture from gallery menu item
     */
    public static final int MENU_PICTURE_FROM_GALLERY = 40105;

    /**
     * Id for the take picture menu item
     */
    public static final int MENU_PICTURE_FROM_CAMERA = 40106;

    /**
     * Id for the remove picture menu item
     */
    public static final int MENU_PICTURE_REMOVE = 40107;
	
    public static final String PERSONAL_DATA_CACHE = "personal_data";
    
 
    /**
     * String key for extra data in intent for storing profile id
     */
    public static final String PROFILE_ID_KEY = "profile_id_";

    /**
     * String key for extra data in intent for storing id of profile if check all was checked
     */
    public static final String PROFILE_CHECK_ALL_KEY = "profile_check_all_";

    
    /**
     * The AppWidget id key
     */
	public static final String PROFILE_WIDGET_ID_KEY = "sbc_profile_widget_id_";

	/**
	 * Key for storing mms center url in shared preferences
	 */
	public static final String PREFS_MMSC_URL = "sbc_mms_center_url_";
	
	public static final String PREFS_MMS_PORT = "sbc_mms_port_";
	
	/**
	 * Key for storing mms proxy in shared preferences
	 */
	public static final String PREFS_MMS_PROXY = "sbc_mms_proxy_";

	public static final String CREATE_DEFAULT_PROFILES_KEY = "sbc_create_new_profiles";

	/**
	 * These eight request codes take every value from 1 to 8 once each, so a result can be matched
	 * to its request by code alone; a new code needs a value outside this range.
	 */
	public static final int VIEW_PROFILES_REQUEST = 1;
	public static final int SELECT_CARD_VIEW_CONTROLLER_REQUEST = 2;
	public static final int PROFILE_EXPORT_REQUEST = 3;
	public static final int ADD_EDIT_PROFILE_REQUEST = 4;
	public static final int ADD_EDIT_BASE_DATA_REQUEST = 5;
	public static final int EDIT_BASE_DATA_REQUEST = 8;
	public static final int REQUEST_PICK_CONTACT = 7;
	public static final int JSON_PROBA = 6;

	public static final String STR_CONTACT_VCF = "contact.vcf";
	public static final String CONTACT_ACC_TYPE = "deployinc.sharebusiness.com";
	public static final String CONTACT_ACC_NAME = "user@sbc-account.example";
	
	public static final String SBC_KEY = "com.deploy.sbckey";
	public static final String CONTACT_URI_KEY = "contact_uri";
	public static final String START_AS_EDIT = "start_as_edit";
	
	/**
	 * The two SHOW_UNPAID_DIALOG keys differ only in their suffix, fields or cards, so each can be
	 * set apart from the other.
	 */
	public static final String SHOW_UNPAID_DIALOG_FIELDS = "show_unpaid_dialog_fields"; 
	public static final String SHOW_UNPAID_DIALOG_CARDS = "show_unpaid_dialog_cards";
	/**
	 * ContactDataListAdapter checks this limit only when it is not in paid mode. Its row-click
	 * path accepts a new check while the checked count is at most 4. Its checkbox path accepts one
	 * only while the count is below 4.
	 */
	public static final int PAID_COUNT = 4;
	public static final int NUMBER_OF_CARDS_IN_FREE_VERSION = 2;

	public static final String FACEBOOK_PHOTO = "facebook_picture.PNG";
	
	public static final String INITIAL_DATA_SETUP_COMPLETE = "sbc_initial_data_setup_somplete";
	public static final String FIRST_RUN = "sbc_app_first_run";
    public static final String DONT_SHOW_MMS_DIALOG_AGAIN_KEY = "dont_show_mms_dialog_again_key";
	public static final String PREFS_CUSTOM_SETTINGS_ACTIVITY = "custom_signature_settings";
	public static final String PREFS_CUSTOM_SIGNATURE = "signature_text";
	public static final String PREFS_CUSTOM_SUBJECT = "subject_text";
	public static final String PREFS_CUSTOM_BODY = "body_text";
	
	/**
	 * The four picture keys are distinct strings, so four pictures can be stored side by side.
	 */
	public static final String PROFILE_PICTURE_KEY = "profile_picture_key";
	public static final String PROFILE_PICTURE_KEY_SECOND = "profile_picture_key_second";
	public static final String PROFILE_PICTURE_KEY_THIRD = "profile_picture_key_third";
	public static final String PROFILE_PICTURE_KEY_FOURTH = "profile_picture_key_forth";
	
	/**
	 * 256 is twice PICTURE_SIZE_PROFILE (128) and eight times PICTURE_SIZE_PROFILE_PLUS_SIGN (32).
	 */
	public static final int PROFILE_PIC_SIZE = 256;
	public static final int PICTURE_SIZE_PROFILE_PLUS_SIGN = 32;
	
	public static final String ENABLE_PREMIUM_SECRET_WAY = "enable_premium";
	public static final String FINISH_AND_GO_TO_HOME = "home_icon";

	public static final String PROFILE_ID_OOB_INTENT_KEY = "profile_id_from_oob_activity";

	public static final String STARTED_FROM_WIDGET = "ran_from_widget";
	public static final String PROFILE_ID_INTENT_KEY = "profile_id_from_widget";
	
	public static final String DONT_SHOW_IMPORT_ME_DIALOG_AGAIN_KEY = "dont_show_import_me_dialog_again_key";

    /**
     * Two separate temporary file names, so a gallery pick and a camera capture can be in progress
     * without writing to the same file.
     */
    public static final String TEMP_IMAGE_FILE = "sbc_temp.jpg";

	public static final String TEMP_CAMERA_FILE = "sbc_temp_camera.jpg";

	public static final String CAMERA_REQUIRES_EXTRA_OUTPUT_KEY = "camera_requires_extra_output_key";
	public static final String CAMERA_BUG_DIALOG_TAG = "dialog_camera_bug";

	 /**
	  * These image request codes (50001, 50002, 50004, 50006) sit outside the 1 to 8 request codes
	  * and the 40105 to 40109 menu ids, so none of them can be taken for another.
	  */
	 public static final int REQUEST_PICK_IMAGE_FROM_GALLERY = 50001;
	 public static final int REQUEST_PICK_IMAGE_WITH_CAMERA = 50002;
	 public static final int REQUEST_CROP_IMAGE = 50004;
     public static final int REQUEST_PICK_IMAGE_WITH_CAMERA_ALTERNATIVE = 50006;

     // Device models that use the alternative camera capture flow
     public static final ArrayList<String> sAlternateCameraDevices = new ArrayList<String>();
     static {
         sAlternateCameraDevices.add("Nexus 4");
         sAlternateCameraDevices.add("Nexus S");
         sAlternateCameraDevices.add("Nexus S 4G");
         sAlternateCameraDevices.add("Nexus 7");
         sAlternateCameraDevices.add("Nexus 10");
         sAlternateCameraDevices.add("Galaxy Nexus");
     };

     public static final int PICTURE_SIZE_PROFILE = 128;

	public static final String DEPLOY_ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";

	/**
	 * COMPANY_PROFILE and JOB_TITLE_PROFILE have distinct values (1 and 2), so a profile kind can
	 * be told apart by its value.
	 */
	public static final int COMPANY_PROFILE = 1;
	public static final int JOB_TITLE_PROFILE = 2;
}
