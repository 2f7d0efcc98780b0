/*
 * Defines string tags naming each contact field and each section of a vCard-style contact, integer
 * section ids, and lookups between them. Static initializers run once, in textual order, when the
 * class loads. They fill a map from section id to section tag, a map from every field or section
 * tag to a string resource id for its label, one ordered tag list per section, and a list of all
 * section tags. The get*Tag methods turn a free-text type label into a field tag by
 * case-insensitive comparison, and the getCc*Tag methods turn the same labels into integer codes.
 * getSection searches the per-section lists to find the id of the section holding a field tag, and
 * no method here writes to the collections after class initialization.
 */
package com.raltavel.util;

import android.annotation.SuppressLint;

import com.raltavel.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class is final and every member is static, so callers use it without an instance and it
 * cannot be subclassed.
 */
public final class VCardKeys {

    // VCard names
    public static final String VC_FIRST_NAME_KEY = "vc_01_first_name";
    /**
     * Each field tag carries a zero-padded two-digit number from 01 to 32 after the vc_ prefix, so
     * sorting the tags as plain strings gives the same order as they are declared here; a new tag
     * needs its own unused number to keep that property.
     */
    public static final String VC_MIDDLE_NAME_KEY = "vc_02_middle_name";
    public static final String VC_LAST_NAME_KEY = "vc_03_last_name";
    public static final String VC_ORGANIZATION_KEY = "vc_04_organization";
    public static final String VC_JOB_TITLE_KEY = "vc_05_job_title";
    public static final String VC_MOBILE_PHONE_KEY = "vc_06_mobile_phone";
    public static final String VC_HOME_PHONE_KEY = "vc_07_home_phone";
    public static final String VC_WORK_PHONE_KEY = "vc_08_work_phone";
    public static final String VC_PAGER_KEY = "vc_09_pager";
    public static final String VC_HOME_FAX_KEY = "vc_10_home_fax";
    public static final String VC_WORK_FAX_KEY = "vc_11_work_fax";
    public static final String VC_OTHER_PHONE_KEY = "vc_12_other_phone";
    public static final String VC_HOME_EMAIL_KEY = "vc_13_home_email";
    public static final String VC_WORK_EMAIL_KEY = "vc_14_work_email";
    public static final String VC_OTHER_EMAIL_KEY = "vc_15_other_email";
    public static final String VC_AIM_KEY = "vc_16_aim";
    public static final String VC_WINLIVE_KEY = "vc_17_winlive";
    public static final String VC_YAHOO_KEY = "vc_18_yahoo";
    public static final String VC_SKYPE_KEY = "vc_19_skype";
    public static final String VC_QQ_KEY = "vc_20_qq";
    public static final String VC_GTALK_KEY = "vc_21_gtalk";
    public static final String VC_ICQ_KEY = "vc_22_icq";
    public static final String VC_JABBER_KEY = "vc_23_jabber";
    public static final String VC_TWITTER_KEY = "vc_24_twitter";
    public static final String VC_HOME_ADDRESS_KEY = "vc_25_home_address";
    public static final String VC_WORK_ADDRESS_KEY = "vc_26_work_address";
    public static final String VC_OTHER_ADDRESS_KEY = "vc_27_other_address";
    public static final String VC_BIRTHDAY_KEY = "vc_28_birthday";
    public static final String VC_ANNIVERSARY_KEY = "vc_29_anniversary";
    public static final String VC_OTHER_EVENT_KEY = "vc_30_other_event";
    public static final String VC_WEBSITE_KEY = "vc_31_website";
    public static final String VC_NOTES_KEY = "vc_32_notes";
    
    // COMMENT - Section IDs
    public final static int VC_SECTION_NAME = -16;
    /**
     * Section ids run in steps of one from -16 to -8, in display order.
     */
    public final static int VC_SECTION_ORGANIZATION = -15;
    /**
     * Every section id is below -1, so the -1 that getSection returns for an unmatched tag can
     * never be mistaken for a real section.
     */
    public final static int VC_SECTION_PHONE = -14;
    public final static int VC_SECTION_EMAIL = -13;
    public final static int VC_SECTION_IM = -12;
    public final static int VC_SECTION_ADDRESS = -11;
    public final static int VC_SECTION_EVENT = -10;
    public final static int VC_SECTION_WEBSITE = -9;
    public final static int VC_SECTION_NOTE = -8;
    
    // COMMENT  - Section tags
    public final static String VC_SECTION_NAME_KEY = "vc_section_name";                 // -16
    /**
     * Section tags use the vc_section_ prefix with no number, so none equals a field tag; that
     * keeps their entries in sTagToPropertyName distinct from the field entries and keeps them out
     * of every per-section list.
     */
    public final static String VC_SECTION_ORGANIZATION_KEY = "vc_section_organization"; // -15
    public final static String VC_SECTION_PHONE_KEY = "vc_section_phone";               // -14
    public final static String VC_SECTION_EMAIL_KEY = "vc_section_email";               // -13
    public final static String VC_SECTION_IM_KEY = "vc_section_im";                     // -12
    public final static String VC_SECTION_ADDRESS_KEY = "vc_section_address";           // -11
    public final static String VC_SECTION_EVENT_KEY = "vc_section_event";               // -10
    public final static String VC_SECTION_WEBSITE_KEY = "vc_section_website";           //  -9
    public final static String VC_SECTION_NOTES_KEY = "vc_section_notes";               //  -8
    
    // COMMENT - Section id to tag mapping
    @SuppressLint("UseSparseArrays")
    public static final HashMap<Integer, String> sSectionIdToTag = new HashMap<Integer, String>();
    static {
        // The lint suppression keeps a HashMap where a SparseArray would be suggested.
        sSectionIdToTag.put(VC_SECTION_NAME, VC_SECTION_NAME_KEY);
        // Each of the nine ids maps to one tag; a get with an id outside -16 to -8, such as the -1
        // from getSection, returns null rather than throwing.
        sSectionIdToTag.put(VC_SECTION_ORGANIZATION, VC_SECTION_ORGANIZATION_KEY);
        sSectionIdToTag.put(VC_SECTION_PHONE, VC_SECTION_PHONE_KEY);
        sSectionIdToTag.put(VC_SECTION_EMAIL, VC_SECTION_EMAIL_KEY);
        sSectionIdToTag.put(VC_SECTION_IM, VC_SECTION_IM_KEY);
        sSectionIdToTag.put(VC_SECTION_ADDRESS, VC_SECTION_ADDRESS_KEY);
        sSectionIdToTag.put(VC_SECTION_EVENT, VC_SECTION_EVENT_KEY);
        sSectionIdToTag.put(VC_SECTION_WEBSITE, VC_SECTION_WEBSITE_KEY);
        sSectionIdToTag.put(VC_SECTION_NOTE, VC_SECTION_NOTES_KEY);  
    }
    
    // COMMENT - Mapping each tag to static resource id
    public static final HashMap<String, Integer> sTagToPropertyName;
    static {
        // Values are string resource ids for display labels; a get with a tag that is absent
        // returns null, and unboxing that null into an int throws NullPointerException.
        sTagToPropertyName = new HashMap<String, Integer>();
        sTagToPropertyName.put(VC_FIRST_NAME_KEY, R.string.first_name);
        sTagToPropertyName.put(VC_MIDDLE_NAME_KEY, R.string.middle_name);
        sTagToPropertyName.put(VC_LAST_NAME_KEY, R.string.last_name);
        sTagToPropertyName.put(VC_ORGANIZATION_KEY, R.string.field_name);
        sTagToPropertyName.put(VC_JOB_TITLE_KEY, R.string.job_title);
        sTagToPropertyName.put(VC_MOBILE_PHONE_KEY, R.string.mobile_phone);
        sTagToPropertyName.put(VC_HOME_PHONE_KEY, R.string.home_phone);
        sTagToPropertyName.put(VC_WORK_PHONE_KEY, R.string.work_phone);
        sTagToPropertyName.put(VC_PAGER_KEY, R.string.pager_phone);
        sTagToPropertyName.put(VC_HOME_FAX_KEY, R.string.home_fax);
        sTagToPropertyName.put(VC_WORK_FAX_KEY, R.string.work_fax);
        sTagToPropertyName.put(VC_OTHER_PHONE_KEY, R.string.other_phone);
        sTagToPropertyName.put(VC_HOME_EMAIL_KEY, R.string.home_email);
        sTagToPropertyName.put(VC_WORK_EMAIL_KEY, R.string.work_email);
        sTagToPropertyName.put(VC_OTHER_EMAIL_KEY, R.string.other_email);
        sTagToPropertyName.put(VC_AIM_KEY, R.string.im_aim);
        sTagToPropertyName.put(VC_WINLIVE_KEY, R.string.im_winlive);
        sTagToPropertyName.put(VC_YAHOO_KEY, R.string.im_yahoo);
        sTagToPropertyName.put(VC_SKYPE_KEY, R.string.im_skype);
        sTagToPropertyName.put(VC_QQ_KEY, R.string.im_qq);
        sTagToPropertyName.put(VC_GTALK_KEY, R.string.im_gtalk);
        sTagToPropertyName.put(VC_ICQ_KEY, R.string.im_icq);
        sTagToPropertyName.put(VC_JABBER_KEY, R.string.im_jabber);
        sTagToPropertyName.put(VC_TWITTER_KEY, R.string.im_twitter);
        sTagToPropertyName.put(VC_HOME_ADDRESS_KEY, R.string.home_address);
        sTagToPropertyName.put(VC_WORK_ADDRESS_KEY, R.string.work_address);
        sTagToPropertyName.put(VC_OTHER_ADDRESS_KEY, R.string.other_address);
        sTagToPropertyName.put(VC_BIRTHDAY_KEY, R.string.birthday);
        sTagToPropertyName.put(VC_ANNIVERSARY_KEY, R.string.anniversary);
        sTagToPropertyName.put(VC_OTHER_EVENT_KEY, R.string.other_event);
        // The website field and the website section below share one label resource, as do the
        // notes field and notes section, so changing either resource changes both labels.
        sTagToPropertyName.put(VC_WEBSITE_KEY, R.string.website);
        sTagToPropertyName.put(VC_NOTES_KEY, R.string.notes);

        // Mapping section tag to static resource id
        sTagToPropertyName.put(VC_SECTION_NAME_KEY, R.string.personal);
        // Nine section entries join the 32 field entries for 41 keys in all; because no section
        // tag equals a field tag, no put here replaces an earlier value.
        sTagToPropertyName.put(VC_SECTION_ORGANIZATION_KEY, R.string.organization);
        sTagToPropertyName.put(VC_SECTION_PHONE_KEY, R.string.phone);
        sTagToPropertyName.put(VC_SECTION_EMAIL_KEY, R.string.email_address);
        sTagToPropertyName.put(VC_SECTION_IM_KEY, R.string.instants_msg);
        sTagToPropertyName.put(VC_SECTION_ADDRESS_KEY, R.string.address);
        sTagToPropertyName.put(VC_SECTION_EVENT_KEY, R.string.event);
        sTagToPropertyName.put(VC_SECTION_WEBSITE_KEY, R.string.website);
        sTagToPropertyName.put(VC_SECTION_NOTES_KEY, R.string.notes);
    }
    
    /**
     * Each list holds the field tags of one section in the order added below; getSection is the
     * only link from a list to its section id, so a new field tag must go into the right list here
     * and into sTagToPropertyName, or getSection returns -1 for it and its label lookup returns
     * null.
     */
    public static final ArrayList<String> sNameTagsList;
    public static final ArrayList<String> sOrganizationTagsList;
    public static final ArrayList<String> sPhoneTagsList;
    public static final ArrayList<String> sEmailTagsList;
    public static final ArrayList<String> sImTagsList;
    public static final ArrayList<String> sAddressTagsList;
    public static final ArrayList<String> sEventTagsList;
    public static final ArrayList<String> sWebsiteTagsList;
    public static final ArrayList<String> sNoteTagsList;
    public static final ArrayList<String> sSectionTagsList;
    
    static {
        sNameTagsList = new ArrayList<String>();
        sNameTagsList.add(VCardKeys.VC_FIRST_NAME_KEY);
        sNameTagsList.add(VCardKeys.VC_MIDDLE_NAME_KEY);
        sNameTagsList.add(VCardKeys.VC_LAST_NAME_KEY);
        
        sOrganizationTagsList = new ArrayList<String>();
        sOrganizationTagsList.add(VCardKeys.VC_ORGANIZATION_KEY);
        sOrganizationTagsList.add(VCardKeys.VC_JOB_TITLE_KEY);
        
        // Phone tags follow their tag numbers, so pager comes before the two fax types; callers
        // that iterate this list see that order, not the order in which getPhoneTag tests its
        // labels.
        sPhoneTagsList = new ArrayList<String>();
        sPhoneTagsList.add(VCardKeys.VC_MOBILE_PHONE_KEY);
        sPhoneTagsList.add(VCardKeys.VC_HOME_PHONE_KEY);
        sPhoneTagsList.add(VCardKeys.VC_WORK_PHONE_KEY);
        sPhoneTagsList.add(VCardKeys.VC_PAGER_KEY);
        sPhoneTagsList.add(VCardKeys.VC_HOME_FAX_KEY);
        sPhoneTagsList.add(VCardKeys.VC_WORK_FAX_KEY);
        sPhoneTagsList.add(VCardKeys.VC_OTHER_PHONE_KEY);
        
        sEmailTagsList = new ArrayList<String>();
        sEmailTagsList.add(VCardKeys.VC_HOME_EMAIL_KEY);
        sEmailTagsList.add(VCardKeys.VC_WORK_EMAIL_KEY);
        sEmailTagsList.add(VCardKeys.VC_OTHER_EMAIL_KEY);
        
        sImTagsList = new ArrayList<String>();
        sImTagsList.add(VCardKeys.VC_AIM_KEY);
        sImTagsList.add(VCardKeys.VC_WINLIVE_KEY);
        sImTagsList.add(VCardKeys.VC_YAHOO_KEY);
        sImTagsList.add(VCardKeys.VC_SKYPE_KEY);
        sImTagsList.add(VCardKeys.VC_QQ_KEY);
        sImTagsList.add(VCardKeys.VC_GTALK_KEY);
        sImTagsList.add(VCardKeys.VC_ICQ_KEY);
        sImTagsList.add(VCardKeys.VC_JABBER_KEY);
        sImTagsList.add(VCardKeys.VC_TWITTER_KEY);
        
        sAddressTagsList = new ArrayList<String>();
        sAddressTagsList.add(VCardKeys.VC_HOME_ADDRESS_KEY);
        sAddressTagsList.add(VCardKeys.VC_WORK_ADDRESS_KEY);
        sAddressTagsList.add(VCardKeys.VC_OTHER_ADDRESS_KEY);
        
        sEventTagsList = new ArrayList<String>();
        sEventTagsList.add(VCardKeys.VC_BIRTHDAY_KEY);
        sEventTagsList.add(VCardKeys.VC_ANNIVERSARY_KEY);
        sEventTagsList.add(VCardKeys.VC_OTHER_EVENT_KEY);
        
        sWebsiteTagsList = new ArrayList<String>();
        sWebsiteTagsList.add(VCardKeys.VC_WEBSITE_KEY);
        
        sNoteTagsList = new ArrayList<String>();
        sNoteTagsList.add(VCardKeys.VC_NOTES_KEY);
        
        // Section tags are added in id order, so index i holds the tag for id -16 + i; for example
        // index 2 gives vc_section_phone, the same tag sSectionIdToTag returns for -14.
        sSectionTagsList = new ArrayList<String>();
        sSectionTagsList.add(VCardKeys.VC_SECTION_NAME_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_ORGANIZATION_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_PHONE_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_EMAIL_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_IM_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_ADDRESS_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_EVENT_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_WEBSITE_KEY);
        sSectionTagsList.add(VCardKeys.VC_SECTION_NOTES_KEY);
    }
    
    /**
     * Each test compares the whole label ignoring case, with no trimming, so "Work Fax" matches
     * but " work fax" or "fax" falls through to the other-phone tag; a null label throws
     * NullPointerException at the first comparison.
     */
    public static String getPhoneTag(String type) {
        if (type.equalsIgnoreCase("mobile")) {
            return VCardKeys.VC_MOBILE_PHONE_KEY;
        }
        else if (type.equalsIgnoreCase("home")) {
            return VCardKeys.VC_HOME_PHONE_KEY;
        }
        else if (type.equalsIgnoreCase("work")) {
            return VCardKeys.VC_WORK_PHONE_KEY;
        }
        else if (type.equalsIgnoreCase("home fax")) {
            return VCardKeys.VC_HOME_FAX_KEY;
        }
        else if (type.equalsIgnoreCase("work fax")) {
            return VCardKeys.VC_WORK_FAX_KEY;
        }
        else if (type.equalsIgnoreCase("pager")) {
            return VCardKeys.VC_PAGER_KEY;
        }
        else {
            return VCardKeys.VC_OTHER_PHONE_KEY;
        }
    }
    
    /**
     * Only "home" and "work", in any letter case, pick a specific tag; every other label, such as
     * "personal", yields the other-email tag. A null label throws NullPointerException.
     */
    public static String getEmailTag(String type) {
        if (type.equalsIgnoreCase("home")) {
            return VCardKeys.VC_HOME_EMAIL_KEY;
        }
        else if (type.equalsIgnoreCase("work")) {
            return VCardKeys.VC_WORK_EMAIL_KEY;
        }
        else {
            return VCardKeys.VC_OTHER_EMAIL_KEY;
        }
    }
    
    /**
     * Follows the same pattern as getEmailTag: "home" and "work" pick their tags, and every other
     * non-null label yields the other-address tag.
     */
    public static String getAddressTag(String type) {
        if (type.equalsIgnoreCase("home")) {
            return VCardKeys.VC_HOME_ADDRESS_KEY;
        }
        else if (type.equalsIgnoreCase("work")) {
            return VCardKeys.VC_WORK_ADDRESS_KEY;
        }
        else {
            return VCardKeys.VC_OTHER_ADDRESS_KEY;
        }
    }
    
    /**
     * Nine labels are tested; any label that matches none of them, such as "msn", returns the
     * jabber tag, the same result as "jabber" itself. Callers therefore cannot tell the two cases
     * apart from the returned tag.
     */
    public static String getImTag(String type) {
        if (type.equalsIgnoreCase("twitter")) {
            return VCardKeys.VC_TWITTER_KEY;
        }
        else if (type.equalsIgnoreCase("skype")) {
            return VCardKeys.VC_SKYPE_KEY;
        }
        else if (type.equalsIgnoreCase("google talk")) {
            return VCardKeys.VC_GTALK_KEY;
        }
        else if (type.equalsIgnoreCase("windows live")) {
            return VCardKeys.VC_WINLIVE_KEY;
        }
        else if (type.equalsIgnoreCase("yahoo")) {
            return VCardKeys.VC_YAHOO_KEY;
        }
        else if (type.equalsIgnoreCase("jabber")) {
            return VCardKeys.VC_JABBER_KEY;
        }
        else if (type.equalsIgnoreCase("aim")) {
            return VCardKeys.VC_AIM_KEY;
        }
        else if (type.equalsIgnoreCase("icq")) {
            return VCardKeys.VC_ICQ_KEY;
        }
        else if (type.equalsIgnoreCase("qq")) {
            return VCardKeys.VC_QQ_KEY;
        }
        else {
            return VCardKeys.VC_JABBER_KEY;
        }
    }
    
    /**
     * "birthday" and "anniversary" in any case pick their tags; every other label, for example
     * "graduation", yields the other-event tag.
     */
    public static String getEventTag(String type) {
        if (type.equalsIgnoreCase("birthday")) {
            return VCardKeys.VC_BIRTHDAY_KEY;
        }
        else if (type.equalsIgnoreCase("anniversary")) {
            return VCardKeys.VC_ANNIVERSARY_KEY;
        }
        else {
            return VCardKeys.VC_OTHER_EVENT_KEY;
        }
    }
    
    /**
     * Both "name" and any unmatched label give the organization tag, so only "job title", in any
     * letter case, leads to the job-title tag.
     */
    public static String getCompanyTag(String type) {
        if (type.equalsIgnoreCase("name")) {
            return VCardKeys.VC_ORGANIZATION_KEY;
        }
        else if (type.equalsIgnoreCase("job title")) {
            return VCardKeys.VC_JOB_TITLE_KEY;
        }
        else {
            return VCardKeys.VC_ORGANIZATION_KEY;
        }
    }
    
    /**
     * Tests the same labels as getPhoneTag but returns integer codes in a different order. "home"
     * gives 1 and "mobile" 2; "work fax" gives 4 and "home fax" 5; unmatched labels give 7. These
     * codes are neither section ids nor tag numbers: "pager" is tag 09 but code 6.
     */
    public static int getCcPhoneTag(String type) {
        if (type.equalsIgnoreCase("mobile")) {
            return 2;
        }
        else if (type.equalsIgnoreCase("home")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("work")) {
            return 3;
        }
        else if (type.equalsIgnoreCase("home fax")) {
            return 5;
        }
        else if (type.equalsIgnoreCase("work fax")) {
            return 4;
        }
        else if (type.equalsIgnoreCase("pager")) {
            return 6;
        }
        else {
            return 7;
        }
    }
    
    /**
     * "home" gives 1, "work" gives 2 and every other non-null label gives 3, the same codes
     * getCcAddressTag returns for those labels.
     */
    public static int getCcEmailTag(String type) {
        if (type.equalsIgnoreCase("home")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("work")) {
            return 2;
        }
        else {
            return 3;
        }
    }
    
    /**
     * Returns the same codes as getCcEmailTag for the same labels: 1 for home, 2 for work, and 3
     * for anything else.
     */
    public static int getCcAddressTag(String type) {
        if (type.equalsIgnoreCase("home")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("work")) {
            return 2;
        }
        else {
            return 3;
        }
    }
    
    /**
     * "twitter" gives -1, the only negative code here, and "aim" gives 0. Unmatched labels give 7,
     * the same code as "jabber", which mirrors getImTag sending unmatched labels to the jabber
     * tag.
     */
    public static int getCcImTag(String type) {
        if (type.equalsIgnoreCase("twitter")) {
            return -1;
        }
        else if (type.equalsIgnoreCase("skype")) {
            return 3;
        }
        else if (type.equalsIgnoreCase("google talk")) {
            return 5;
        }
        else if (type.equalsIgnoreCase("windows live")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("yahoo")) {
            return 2;
        }
        else if (type.equalsIgnoreCase("jabber")) {
            return 7;
        }
        else if (type.equalsIgnoreCase("aim")) {
            return 0;
        }
        else if (type.equalsIgnoreCase("icq")) {
            return 6;
        }
        else if (type.equalsIgnoreCase("qq")) {
            return 4;
        }
        else {
            return 7;
        }
    }
    
    /**
     * "birthday" gives 3 and "anniversary" 1; any other non-null label gives 2.
     */
    public static int getCcEventTag(String type) {
        if (type.equalsIgnoreCase("birthday")) {
            return 3;
        }
        else if (type.equalsIgnoreCase("anniversary")) {
            return 1;
        }
        else {
            return 2;
        }
    }
    
    /**
     * Ignores its argument, so even null returns 1. getCompanyTag, by contrast, gives a separate
     * tag for "job title".
     */
    public static int getCcCompanyTag(String type) {
        return 1;
    }
    
    /**
     * Tests the per-section lists in section-id order with ArrayList.contains, which compares with
     * equals, so matching is case-sensitive, unlike the label lookups above. Each field tag sits
     * in exactly one list, so the order of the tests never changes the result; for example
     * vc_22_icq is found only in the IM list and gives -12.
     */
    public static int getSection(String tag) {
        if (sNameTagsList.contains(tag)) {
            return VC_SECTION_NAME;  
        }
        else if (sOrganizationTagsList.contains(tag)) {
            return VC_SECTION_ORGANIZATION;
        }
        else if (sPhoneTagsList.contains(tag)) {
            return VC_SECTION_PHONE;
        }
        else if (sEmailTagsList.contains(tag)) {
            return VC_SECTION_EMAIL;
        }
        else if (sImTagsList.contains(tag)) {
            return VC_SECTION_IM;
        }
        else if (sAddressTagsList.contains(tag)) {
            return VC_SECTION_ADDRESS;
        }
        else if (sEventTagsList.contains(tag)) {
            return VC_SECTION_EVENT;
        }
        else if (sWebsiteTagsList.contains(tag)) {
            return VC_SECTION_WEBSITE;
        }
        else if (sNoteTagsList.contains(tag)) {
            return VC_SECTION_NOTE;
        }
        // Reached for null, for any section tag such as vc_section_phone, and for any unknown
        // string; -1 lies outside the -16 to -8 id range and has no entry in sSectionIdToTag.
        return -1;
    }
}
