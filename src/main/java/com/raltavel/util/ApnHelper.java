/*
 * Reads the device's current carrier APN rows through the Telephony content provider and keeps
 * those usable for MMS. For each kept row it returns the MMS center, proxy, port and network
 * codes. The Context given at construction supplies the content resolver, and each getMmsApns call
 * runs a fresh query.
 */
package com.raltavel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Carriers;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApnHelper {
    private Context context;

    public ApnHelper(Context context) {
        this.context = context;
    }

    /**
     * Inner rather than static, so an Apn can only be created through an ApnHelper instance. The
     * empty-string defaults are replaced by whatever the cursor holds, which may be null.
     */
    public class Apn {
        public String mmsCenterUrl = "";
        public String mmsPort      = "";
        public String mmsProxy     = "";
        public String mcc          = "";
        public String mnc          = "";
    }

    public List<Apn> getMmsApns() {
        // Stays the immutable empty list when the query returns no cursor, so callers must not add
        // to the result; a non-null cursor yields a new mutable list, even if no row matches.
        List<Apn> results = Collections.emptyList();
        String currentApn = "current";
        Uri apn = Uri.withAppendedPath(Carriers.CONTENT_URI, currentApn);
        Cursor apnCursor = context.getContentResolver().query(apn, null, null, null, null);
        if (apnCursor != null) {
            results = new ArrayList<Apn>();
            while(apnCursor.moveToNext())
            {
                String type = apnCursor.getString(apnCursor.getColumnIndex("type"));
                // Keeps rows typed "*" or whose type text contains "mms", such as "default,mms".
                // The contains test is case-sensitive, so "MMS" alone is skipped, as is an empty
                // or null type.
                if((!TextUtils.isEmpty(type)) && ((type.equalsIgnoreCase("*")) || (type.contains("mms"))))
                {
                    String mmsc            = apnCursor.getString(apnCursor.getColumnIndex("mmsc"));
                    String mmsproxy        = apnCursor.getString(apnCursor.getColumnIndex("mmsproxy"));
                    String mmsport         = apnCursor.getString(apnCursor.getColumnIndex("mmsport"));
                    String mcc             = apnCursor.getString(apnCursor.getColumnIndex("mcc"));
                    String mnc             = apnCursor.getString(apnCursor.getColumnIndex("mnc"));
                    Apn    current_provider_apn = new Apn();

                    current_provider_apn.mmsCenterUrl = mmsc;
                    current_provider_apn.mmsProxy     = mmsproxy;
                    current_provider_apn.mmsPort      = mmsport;
                    current_provider_apn.mcc          = mcc;
                    current_provider_apn.mnc          = mnc;

                    results.add(current_provider_apn);
                }
            }
            apnCursor.close();
        }
        return results;
    }
}
