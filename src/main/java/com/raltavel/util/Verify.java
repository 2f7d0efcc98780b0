/*
 * Independent static helpers with no shared state: an instance check, IPv4 and URL host parsing,
 * character-range tests, Accept-Language building, string escaping, and Android queries about NFC,
 * package signatures, widgets, camera model and telephony. Several take a Context and read or
 * write the default shared preferences.
 */
package com.raltavel.util;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.raltavel.data.Constants;
import com.raltavel.widget.WidgetProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class Verify {
    /**
     * Checks if an object is an instance of a class.
     * <p>
     * Examples:
     * <pre>
     * Verify.instanceOf(type, getClass());
     * Verify.instanceOf(type, getClass().getSuperclass());
     * </pre>
     *
     * @param object - the object to check its instance.
     * @param clazz  - the type to check for.
     * @see Class#isInstance(Object)
     */
    public static void instanceOf(Object object, Class<?> clazz) {
        if (!clazz.isInstance(object)) { // throws NPE if clazz is null
            // A null object always reaches here, since isInstance(null) is false, and the message
            // then starts with "null".
            throw new ClassCastException(object + " must be an instance of " + clazz);
        }
    }

    public static int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            // Resolving a name can mean a blocking network lookup.
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        // Packs the four address bytes with byte 0 in the lowest bits, so bytes 1,2,3,4 give
        // 0x04030201. The & 0xff masks stop negative byte values from sign-extending into the
        // higher bits.
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);

        return addr;
    }

    public static String extractHostAddress(String url) throws Exception {
        String addr;
        int dotIndex, slashIndex;
        // Both indexes refer to the original string, including its scheme.
        dotIndex = url.lastIndexOf('.');
        slashIndex = url.lastIndexOf('/');

        // Only when no path is left after the scheme is the rest the host
        if (url.replaceFirst("http://", "").replaceFirst("https://", "").indexOf('/') < 0) {
            addr = url.replaceFirst("http://", "").replaceFirst("https://", "");
        } else if (dotIndex > slashIndex) {
            addr = extractHostAddress(url.substring(0, dotIndex));
        } else {
            addr = extractHostAddress(url.substring(0, slashIndex));
        }
        return addr;
    }

    public static String removeLeadingZeroesFromIpAddress(String strIpAddress) {
        String[] octets = strIpAddress.split("\\.");

        // Anything without exactly four dot-separated parts is returned unchanged.
        if (octets.length != 4) {
            return strIpAddress;
        }

        try {
            return new StringBuilder().append(Integer.parseInt(octets[0])).append(".").append(Integer.parseInt(octets[1])).append(".").append(Integer.parseInt(octets[2])).append(".").append(Integer.parseInt(octets[3])).toString();
        } catch (NumberFormatException e) {
            Logger.i("SBC_Utils_removeLeadingZeroesFromIpAddress()", "Passed argument is not an IPv4 address!");
            return strIpAddress;
        }
    }

    /**
     * An empty string returns true, and so does isLatin1Only below.
     */
    public static boolean isAsciiOnly(String str) {
        for (int i = 0; i < str.length(); i++) {
            // Chars 0x80 and above are outside ASCII; isLatin1Only uses 0x100 as its limit
            // instead.
            if (str.charAt(i) >= 0x80) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLatin1Only(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) >= 0x100) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the value for the HTTP Accept-Language header: the default
     * locale, followed by US English if the default locale isn't US.
     */
    public static String getHttpAcceptLanguage() {
        // If the user's locale isn't US, include US in the list too.

        Locale loc = Locale.getDefault();
        StringBuilder lang = new StringBuilder();
        // For a default of French in France the result is "fr-FR, en-US"; a US default gives just
        // "en-US".
        addLocaleToHttpAcceptLanguage(lang, loc);
        if (!loc.equals(Locale.US)) {
            // Avoids a leading ", " when the default locale added nothing.
            if (lang.length() > 0) {
                lang.append(", ");
            }
            addLocaleToHttpAcceptLanguage(lang, Locale.US);
        }
        return lang.toString();
    }

    // Formats a locale and adds it to the HTTP Accept-Language list.
    private static void addLocaleToHttpAcceptLanguage(StringBuilder lang, Locale loc) {
        final String language = loc.getLanguage();
        if (language != null) {
            lang.append(language);
            final String country = loc.getCountry();
            // An empty country gives the bare language, e.g. "de".
            if (country != null && country.length() > 0) {
                lang.append("-").append(country);
            }
        }
    }

    // Replaces characters that are unsafe in file names with underscores.
    public static String makeSafeFilename(String displayName) {
        // Each of space, / ? * ; | " ' < > and $ becomes "_", so "a b/c" gives "a_b_c".
        return displayName.replaceAll("[ /\\?*;|\"'<>$]", "_");
    }

    public static String vCardEscape(String pairValue) {
        // Prefixes separators with a backslash, so "a;b:c" becomes "a\;b\:c".
        return pairValue.replace(";", "\\;").replace(":", "\\:");
    }

    @SuppressLint("NewApi")
    public static boolean isNfcPresent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

            // A device with an NFC adapter counts as present even if NFC is switched off; below
            // API 14 the result is always false.
            if (adapter != null) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPremiumEnabled(Context cx) {
        boolean enablePremiumSecret = PreferenceManager.getDefaultSharedPreferences(cx).getBoolean("enable_premium", false);
        PackageManager pm = cx.getPackageManager();
        int val = pm.checkSignatures(cx.getPackageName(), "com.deploy.sbckey");

        // True if the "enable_premium" preference is set, or if the package named above is
        // installed and signed with the same certificate as this app; checkSignatures returns a
        // non-match value for an uninstalled package.
        return val == PackageManager.SIGNATURE_MATCH || enablePremiumSecret;
    }

    public static void updateAppWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Collects the ids of every placed instance of WidgetProvider; the array is empty when
        // none are on screen.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        WidgetProvider.updateWidgets(context, manager, ids);
    }

    public static boolean shouldUseAlternateCameraRequest(Context context) {
        if(Constants.sAlternateCameraDevices.contains(Build.MODEL)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // The flag is only ever set here, never cleared; commit writes it synchronously before
            // returning true.
            editor.putBoolean("camera_requires_extra_output_key", true);
            editor.commit();
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isDeviceTablet(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int deviceType = manager.getPhoneType();
        // Any device without a telephony radio counts as a tablet.
        return (deviceType == TelephonyManager.PHONE_TYPE_NONE);
    }
}
