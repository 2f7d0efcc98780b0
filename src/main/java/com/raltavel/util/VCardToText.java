/*
 * Turns raw vCard text into a labelled plain-text summary. parseData splits the input into lines
 * and sorts each "type:value" line into one of FIELD_COUNT lists, indexed by the int constants.
 * process walks those lists in index order, writes a label per non-empty list, joins its values
 * with "; ", and passes the result through qpDecoder.decode. insertEmptyLine and process share the
 * static currentType and addNewLine, so a blank line appears wherever the section number from
 * VCardKeys.getSection changes; process is synchronized because that state is static.
 */
package com.raltavel.util;

import java.util.ArrayList;

public class VCardToText {

    /**
     * Indices into the list returned by parseData; process emits fields in this numeric order, so
     * ORGANISATION (4) prints before EMAIL_HOME (6) and PHONE_MOBILE (9).
     */
    public static final int FIRST_NAME = 0;
    public static final int MIDDLE_NAME = 1;
    public static final int LAST_NAME = 2;
    public static final int FORMATTED_NAME = 3;
    public static final int ORGANISATION = 4;
    public static final int JOB_TITLE = 5;
    public static final int EMAIL_HOME = 6;
    public static final int EMAIL_WORK = 7;
    public static final int EMAIL = 8;
    public static final int PHONE_MOBILE = 9;
    public static final int PHONE_HOME = 10;
    public static final int PHONE_WORK = 11;
    public static final int PHONE = 12;
    public static final int FAX_HOME = 13;
    public static final int FAX_WORK = 14;
    public static final int PAGER = 15;
    public static final int ADDRESS_HOME = 16;
    public static final int ADDRESS_WORK = 17;
    public static final int ADDRESS = 18;
    public static final int IM_GOOGLE = 19;
    public static final int IM_SKYPE = 20;
    public static final int IM_YAHOO = 21;
    public static final int IM_JABBER = 22;
    public static final int IM_MSN = 23;
    public static final int IM_ICQ = 24;
    public static final int IM_AIM = 25;
    public static final int TWITTER = 26;
    public static final int BIRTHDAY = 27;
    public static final int ANNIVERSARY = 28;
    public static final int NOTES = 29;
    public static final int WEBSITE = 30;
    /**
     * Must stay one more than the highest index, because parseData creates exactly this many lists
     * and process reads each of them by index.
     */
    public static final int FIELD_COUNT = 31;

    /**
     * One decoder instance shared by every call to process.
     */
    private static QuotedPrintableCodec qpDecoder = new QuotedPrintableCodec();
    /**
     * Section number of the last labelled field written; -1 means none yet, and process resets it
     * at the start of every call.
     */
    private static int currentType = -1;
    /**
     * Set by insertEmptyLine when the section changes and cleared by process before each field, so
     * it only reflects the current field.
     */
    private static boolean addNewLine = false;

    /**
     * Returns null for null or empty input; otherwise always returns FIELD_COUNT lists, any of
     * which may be empty, and lines without a colon are ignored.
     */
    public static ArrayList<ArrayList<String>> parseData(String vCard) {
        if (vCard == null || vCard.length() == 0) {
            return null;
        }

        ArrayList<ArrayList<String>> vCardData = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < FIELD_COUNT; i++) {
            vCardData.add(new ArrayList<String>());
        }

        // Accepts both LF and CRLF endings; each physical line is classified on its own.
        String[] vCardTokens = vCard.split("\r?\n");
        for (String token : vCardTokens) {

            if (token.contains(":")) {
                // Only the first colon splits type from value, so "NOTE:a:b" gives type NOTE and
                // value "a:b".
                int separatorIndex = token.indexOf(":");

                // Skips lines with an empty type or empty value, so "EMAIL:" adds nothing.
                if (separatorIndex == 0 || separatorIndex == (token.length() - 1)) {
                    continue;
                }

                String dataType = token.substring(0, separatorIndex);
                String dataValue = token.substring(separatorIndex + 1, token.length());

                // Branch order matters because most checks are prefix matches: "FN" is tested
                // before any name check, and specific TEL and EMAIL forms come before bare "TEL"
                // and "EMAIL". "TEL;FAX:123" matches none of the HOME, WORK, FAX;HOME, FAX;WORK or
                // PAGER prefixes, so it lands in PHONE.
                if (dataType.startsWith("FN")) {
                    vCardData.get(FORMATTED_NAME).add(dataValue);
                } else if (dataType.startsWith("TEL;CELL")) {
                    vCardData.get(PHONE_MOBILE).add(dataValue);
                } else if (dataType.startsWith("TEL;HOME") && !dataType.contains("FAX")) {
                    vCardData.get(PHONE_HOME).add(dataValue);
                } else if (dataType.startsWith("TEL;WORK") && !dataType.contains("FAX")) {
                    vCardData.get(PHONE_WORK).add(dataValue);
                } else if (dataType.startsWith("TEL;FAX;WORK") || dataType.startsWith("TEL;WORK;FAX")) {
                    vCardData.get(FAX_WORK).add(dataValue);
                } else if (dataType.startsWith("TEL;FAX;HOME") || dataType.startsWith("TEL;HOME;FAX")) {
                    vCardData.get(FAX_HOME).add(dataValue);
                } else if (dataType.startsWith("TEL;PAGER")) {
                    vCardData.get(PAGER).add(dataValue);
                } else if (dataType.startsWith("TEL")) {
                    vCardData.get(PHONE).add(dataValue);
                } else if (dataType.startsWith("EMAIL;HOME")) {
                    vCardData.get(EMAIL_HOME).add(dataValue);
                } else if (dataType.startsWith("EMAIL;WORK")) {
                    vCardData.get(EMAIL_WORK).add(dataValue);
                } else if (dataType.startsWith("EMAIL")) {
                    vCardData.get(EMAIL).add(dataValue);
                } else if (dataType.startsWith("ORG")) {
                    vCardData.get(ORGANISATION).add(dataValue);
                } else if (dataType.startsWith("TITLE")) {
                    vCardData.get(JOB_TITLE).add(dataValue);
                } else if (dataType.startsWith("ADR;HOME")) {
                    // Removes pairs of separators left by empty address components, so ";;x;y"
                    // becomes "x;y"; single separators stay.
                    vCardData.get(ADDRESS_HOME).add(dataValue.replace(";;", ""));
                } else if (dataType.startsWith("ADR;WORK")) {
                    vCardData.get(ADDRESS_WORK).add(dataValue.replace(";;", ""));
                } else if (dataType.startsWith("ADR")) {
                    vCardData.get(ADDRESS).add(dataValue.replace(";;", ""));
                } else if (dataType.equalsIgnoreCase("X-SKYPE")) {
                    vCardData.get(IM_SKYPE).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-GOOGLE-TALK")) {
                    vCardData.get(IM_GOOGLE).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-TWITTER")) {
                    vCardData.get(TWITTER).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-AIM")) {
                    vCardData.get(IM_AIM).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-MSN")) {
                    vCardData.get(IM_MSN).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-YAHOO")) {
                    vCardData.get(IM_YAHOO).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-JABBER")) {
                    vCardData.get(IM_JABBER).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-ICQ")) {
                    vCardData.get(IM_ICQ).add(dataValue);
                } else if (dataType.equalsIgnoreCase("BDAY")) {
                    vCardData.get(BIRTHDAY).add(dataValue);
                } else if (dataType.equalsIgnoreCase("X-ANNIVERSARY")) {
                    vCardData.get(ANNIVERSARY).add(dataValue);
                } else if (dataType.contains("NOTE")) {
                    vCardData.get(NOTES).add(dataValue);
                } else if (dataType.equalsIgnoreCase("URL")) {
                    vCardData.get(WEBSITE).add(dataValue);
                } else if (dataType.equals("N") || dataType.startsWith("N;")) {
                    // N value order: last name; first name; middle name
                    String[] nameTokens = dataValue.split(";");

                    // A value made only of separators, such as ";;", splits to an empty array and
                    // adds nothing.
                    if (nameTokens.length > 0) {
                        try {
                            if (nameTokens[0] != null && !nameTokens[0].isEmpty()) {
                                vCardData.get(LAST_NAME).add(nameTokens[0]);
                            }

                            // split drops trailing empty parts, so "A;B" has two tokens: A is
                            // already stored as last name and B as first name before index 2
                            // throws below.
                            if (nameTokens[1] != null && !nameTokens[1].isEmpty()) {
                                vCardData.get(FIRST_NAME).add(nameTokens[1]);
                            }

                            if (nameTokens[2] != null && !nameTokens[2].isEmpty()) {
                                vCardData.get(MIDDLE_NAME).add(nameTokens[2]);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // Ends handling of this line only; names added before the exception
                            // stay in the result.
                            continue;
                        }
                    }
                }
            }
        }

        return vCardData;
    }

    /**
     * Returns null when parseData does, or when no labelled list has values. For example, input
     * with only an N line gives null, because the name-part lists have no label here.
     */
    public static synchronized String process(String vCard) {

        // Resets the section so the first labelled field always counts as a change.
        currentType = -1;
        ArrayList<ArrayList<String>> vCardData = VCardToText.parseData(vCard);
        if (vCardData != null) {
            StringBuilder readableVCard = new StringBuilder();
            for (int i = 0; i < VCardToText.FIELD_COUNT; i++) {
                ArrayList<String> vCardDataField = vCardData.get(i);

                // Cleared before each field so a flag set for an earlier field can't add a blank
                // line here.
                addNewLine = false;
                if (vCardDataField.size() > 0) {
                    String field;

                    // The name sets no section, so currentType stays -1 and the next field always
                    // starts a new section, giving "Name: A B\n\nPhone (mobile): 1" for a name
                    // plus one mobile number.
                    if (i == VCardToText.FORMATTED_NAME) {
                        field = "Name: ";
                    } else if (i == VCardToText.PHONE_MOBILE) {
                        // Consecutive fields whose getSection values are equal stay together; a
                        // different value sets addNewLine for this field.
                        insertEmptyLine(VCardKeys.getSection("vc_06_mobile_phone"));
                        field = "Phone (mobile): ";
                    } else if (i == VCardToText.PHONE_HOME) {
                        insertEmptyLine(VCardKeys.getSection("vc_07_home_phone"));
                        field = "Phone (home): ";
                    } else if (i == VCardToText.PHONE_WORK) {
                        insertEmptyLine(VCardKeys.getSection("vc_08_work_phone"));
                        field = "Phone (work): ";
                    } else if (i == VCardToText.PHONE) {
                        insertEmptyLine(VCardKeys.getSection("vc_12_other_phone"));
                        field = "Phone: ";
                    } else if (i == VCardToText.FAX_HOME) {
                        insertEmptyLine(VCardKeys.getSection("vc_10_home_fax"));
                        field = "Fax (home): ";
                    } else if (i == VCardToText.FAX_WORK) {
                        insertEmptyLine(VCardKeys.getSection("vc_11_work_fax"));
                        field = "Fax (work): ";
                    } else if (i == VCardToText.PAGER) {
                        insertEmptyLine(VCardKeys.getSection("vc_09_pager"));
                        field = "Pager: ";
                    } else if (i == VCardToText.EMAIL_HOME) {
                        insertEmptyLine(VCardKeys.getSection("vc_13_home_email"));
                        field = "Email (home): ";
                    } else if (i == VCardToText.EMAIL_WORK) {
                        insertEmptyLine(VCardKeys.getSection("vc_14_work_email"));
                        field = "Email (work): ";
                    } else if (i == VCardToText.EMAIL) {
                        insertEmptyLine(VCardKeys.getSection("vc_15_other_email"));
                        field = "Email: ";
                    } else if (i == VCardToText.ORGANISATION) {
                        insertEmptyLine(VCardKeys.getSection("vc_04_organization"));
                        field = "Company: ";
                    } else if (i == VCardToText.JOB_TITLE) {
                        insertEmptyLine(VCardKeys.getSection("vc_05_job_title"));
                        field = "Job title: ";
                    } else if (i == VCardToText.ADDRESS_HOME) {
                        insertEmptyLine(VCardKeys.getSection("vc_25_home_address"));
                        field = "Address (home): ";
                    } else if (i == VCardToText.ADDRESS_WORK) {
                        insertEmptyLine(VCardKeys.getSection("vc_26_work_address"));
                        field = "Address (work): ";
                    } else if (i == VCardToText.ADDRESS) {
                        insertEmptyLine(VCardKeys.getSection("vc_27_other_address"));
                        field = "Address: ";
                    } else if (i == VCardToText.IM_SKYPE) {
                        insertEmptyLine(VCardKeys.getSection("vc_19_skype"));
                        field = "Skype: ";
                    } else if (i == VCardToText.IM_GOOGLE) {
                        insertEmptyLine(VCardKeys.getSection("vc_21_gtalk"));
                        field = "Google Talk: ";
                    } else if (i == VCardToText.IM_JABBER) {
                        insertEmptyLine(VCardKeys.getSection("vc_23_jabber"));
                        field = "Jabber: ";
                    } else if (i == VCardToText.IM_YAHOO) {
                        insertEmptyLine(VCardKeys.getSection("vc_18_yahoo"));
                        field = "Yahoo: ";
                    } else if (i == VCardToText.IM_MSN) {
                        insertEmptyLine(VCardKeys.getSection("vc_17_winlive"));
                        field = "MSN: ";
                    } else if (i == VCardToText.IM_ICQ) {
                        insertEmptyLine(VCardKeys.getSection("vc_22_icq"));
                        field = "ICQ: ";
                    } else if (i == VCardToText.IM_AIM) {
                        insertEmptyLine(VCardKeys.getSection("vc_16_aim"));
                        field = "AIM: ";
                    } else if (i == VCardToText.TWITTER) {
                        insertEmptyLine(VCardKeys.getSection("vc_24_twitter"));
                        field = "Twitter: ";
                    } else if (i == VCardToText.BIRTHDAY) {
                        insertEmptyLine(VCardKeys.getSection("vc_28_birthday"));
                        field = "Birthday: ";
                    } else if (i == VCardToText.ANNIVERSARY) {
                        insertEmptyLine(VCardKeys.getSection("vc_29_anniversary"));
                        field = "Anniversary: ";
                    } else if (i == VCardToText.NOTES) {
                        insertEmptyLine(VCardKeys.getSection("vc_32_notes"));
                        field = "Notes: ";
                    } else if (i == VCardToText.WEBSITE) {
                        insertEmptyLine(VCardKeys.getSection("vc_31_website"));
                        field = "Website: ";
                    } else {
                        // FIRST_NAME, MIDDLE_NAME and LAST_NAME reach this branch, so values from
                        // N lines never appear in the text.
                        continue;
                    }

                    // Separates this field from the previous one; nothing is added before the
                    // first field.
                    if (readableVCard.length() != 0)
                        readableVCard.append("\n");

                    // The second newline forms the blank line between sections; the length check
                    // stops a blank line at the very top, even though the first field always sets
                    // the flag.
                    if (addNewLine && readableVCard.length() != 0)
                        readableVCard.append("\n");

                    readableVCard.append(field);

                    // Several values in one list share a line, e.g. two plain emails give "Email:
                    // x; y".
                    for (int j = 0; j < vCardDataField.size(); j++) {
                        if (j != 0)
                            readableVCard.append("; ");
                        readableVCard.append(vCardDataField.get(j));
                    }
                }
            }

            if (readableVCard.length() != 0) {
                // Kept so the undecoded text can be returned if decoding fails; the failure is
                // logged first.
                String fallback = readableVCard.toString();

                try {
                    // Decoding runs over the whole assembled text, labels included.
                    return qpDecoder.decode(readableVCard.toString());
                } catch (Exception exception) {
                    Logger.e("VCard to UTF-8", exception.getMessage());
                    return fallback;
                }
            }
        }

        return null;
    }

    /**
     * Only sets addNewLine, never clears it; process does the clearing before each field.
     */
    public static void insertEmptyLine(int sectionType) {
        if (sectionType != currentType) {
            addNewLine = true;
            currentType = sectionType;
        }
    }
}
