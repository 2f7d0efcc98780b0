/*
 * Keeps a home-screen widget showing a saved profile's name, a tap area and a share button, and
 * removes each widget's vCard folder when the widget is deleted. updateWidgets reads the profile
 * id stored in default SharedPreferences under a per-widget key and looks it up through DBAdapter.
 * If the row exists, it writes a vCard file via prepareWidgetVCard, fills the subject and body via
 * prepareCustomText, and wires the resulting send intent to the share button. Otherwise the tap
 * area opens the configuration screen and sharing stays disabled. The widget id ties together the
 * preference key, the PendingIntent request codes and the deleted folder path.
 */
package com.raltavel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.raltavel.activity.AppWidgetConfigActivity;
import com.raltavel.activity.MainViewActivity;
import com.raltavel.activity.R;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.VCard;
import com.raltavel.util.Logger;
import com.raltavel.util.VCardSendIntentResolver;
import com.raltavel.util.Verify;

import java.io.File;
import java.io.IOException;

/**
 * Class extending AppWidgetProvider, This is the main class for showing/updating widget in home screen
 */
public class WidgetProvider extends AppWidgetProvider {

    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";

    public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Delegates to the static updateWidgets, which needs no provider instance and so can also
        // be called from elsewhere.
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // The path is the app's external "vCards" folder plus a subfolder named after the widget
        // id, so widget 7 maps to .../vCards/7/. A negative id falls back to the whole vCards
        // folder.
        for (int appWidgetId : appWidgetIds) {

            // delete temporary vCard file from sdcard
            String path = context.getExternalFilesDir(File.separator + "vCards")
                    .getAbsolutePath()
                    + File.separator
                    + (appWidgetId > -1 ? appWidgetId + File.separator : "");
            File directory = new File(path);
            if (directory.exists()) {
                // The folder is removed recursively by running an rm -r shell process. waitFor
                // blocks until it finishes, and exceptions are swallowed so the loop goes on to
                // the next widget.
                String deleteCmd = "rm -r " + path;
                Runtime runtime = Runtime.getRuntime();
                try {
                    Process process = runtime.exec(deleteCmd);
                    process.waitFor();
                    // Closes the process's streams.
                    process.destroy();
                } catch (IOException e) {
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateWidgets(Context context,
            AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // One adapter is fetched up front and reused for every widget in the loop.
        DBAdapter mDbAdapter = DBAdapter.getDbAdapter(context);

        for (int widgetId : appWidgetIds) {

            // Starts true and is cleared only when the stored profile row is actually found.
            boolean disableShareButton = true;

            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            // The label defaults to the profile-deleted notice and is replaced by the profile name
            // only when the lookup succeeds.
            String profileDeletedMessage = context.getString(
                    R.string.profile_deleted_widget_info);

            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            // The key is per widget, for example "sbc_profile_widget_id_12" for widget 12. The
            // default -1 means no profile was ever linked.
            long profileId = sharedPrefs.getLong(
                    "sbc_profile_widget_id_" + widgetId, -1L);

            if (profileId != -1L) {
                // Profile is there, fetch details
                Cursor cursor = mDbAdapter.fetchProfileById(profileId);
                // A stored id can point at a profile that has since been removed. An empty cursor
                // keeps the deleted notice and the disabled share button.
                if (cursor.moveToFirst()) {
                    // Profile is good! Enable sharing
                    disableShareButton = false;
                    profileDeletedMessage = cursor.getString(
                            cursor.getColumnIndex("profile_name"));
                }
                cursor.close();
            }

            // Click Listener for Profile Switcher
            Intent profileSwitchIntent = new Intent(context, MainViewActivity.class);
            if (profileId != -1L) {
                profileSwitchIntent.putExtra("profile_id_from_oob_activity", profileId);
                // A random action makes each intent differ under Intent.filterEquals. With request
                // code 0 and no flags, PendingIntent.getActivity would otherwise hand back an
                // earlier matching intent carrying a stale profile id.
                profileSwitchIntent.setAction("" + Math.random());
            }
            profileSwitchIntent.putExtra("ran_from_widget", true);
            PendingIntent pendingLauncherIntent = PendingIntent.getActivity(context, 0,
                    profileSwitchIntent, 0);
            rv.setTextViewText(R.id.widget_text_profile, profileDeletedMessage);

            // No valid profile, so the launcher intent is replaced. Tapping then opens the
            // configuration activity for this widget id instead of the main view.
            if (disableShareButton) {
                Logger.d("", "aaa disableShareButton = " + disableShareButton);
                Intent configureIntent = new Intent(context, AppWidgetConfigActivity.class);
                configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The request code is the widget id and FLAG_UPDATE_CURRENT is set, so each widget
                // keeps its own configure intent with current extras.
                pendingLauncherIntent = PendingIntent.getActivity(context, widgetId,
                        configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Disables the share button through RemoteViews' reflective method call.
                rv.setBoolean(R.id.widget_share, "setEnabled", false);
            } else {

                Logger.d("", "aaa disableShareButton = " + disableShareButton);

                // Prepare vCard file for given profile id and widget id
                String vCardFileName = prepareWidgetVCard(context, widgetId,
                        profileId);

                if (vCardFileName != null) {
                    File vCardFile = new File(vCardFileName);
                    if (vCardFile.exists()) {
                        // Share the vCard file
                        Uri vCardUri = Uri.fromFile(vCardFile);

                        StringBuilder subject = new StringBuilder("");
                        StringBuilder body = new StringBuilder("");

                        String name = mDbAdapter.fetchName();

                        // set custom text if configured and premium
                        // version is enabled
                        prepareCustomText(subject, body, name, context);

                        Intent sendintent = VCardSendIntentResolver.getActivityList(
                                subject.toString(),
                                body.toString(), vCardUri, context);

                        // Null means no activity can take the share. The user sees a toast and the
                        // button gets no listener.
                        if(sendintent == null) {
                            Toast.makeText(context, R.string.no_share_activity, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Uses the widget id as the request code so each widget's share intent
                            // is kept apart and updated with the latest vCard URI.
                            PendingIntent pendingShareIntent = PendingIntent.getActivity(
                                    context, widgetId, sendintent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // add listener for share button
                            rv.setOnClickPendingIntent(R.id.widget_share,
                                    pendingShareIntent);
                        }
                    }
                }
            }

            // add listener for profile switcher
            rv.setOnClickPendingIntent(R.id.widget_profile_layout,
                    pendingLauncherIntent);

            // notify about widget update
            appWidgetManager.updateAppWidget(widgetId, rv);

        }
    }

    /**
     * Function to generate Vcard for widget
     */
    private static String prepareWidgetVCard(Context context,
            int widgetId, long profileId) {
        // The picture path is read only when the flag "profile_id_" + id is true. For profile 3
        // that means the keys "profile_id_3" and then "profile_picture_key3", with no underscore.
        DBAdapter mDbAdapter = DBAdapter.getDbAdapter(context);
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String profileImagePath = null;
        boolean isImagePresent = sharedPrefs.getBoolean(
                "profile_id_" + profileId, false);
        if (isImagePresent) {
            profileImagePath = sharedPrefs.getString(
                    "profile_picture_key" + profileId, null);
        }
        // Serializes the profile and saves it under the owner name and widget id, returning the
        // path (or null) to updateWidgets.
        String vCard = VCard.generateVCard(mDbAdapter, profileId, profileImagePath);
        String name = mDbAdapter.fetchName();
        return VCard.saveToFile(vCard, name, widgetId, context);
    }

    /**
     * Function to prepare custom text to be included in email subject and body
     */
    private static void prepareCustomText(StringBuilder subject,
            StringBuilder body, String name, Context context) {

        // Stays empty unless custom settings are on, so a premium user without them gets nothing
        // appended.
        String signaturePart = "";
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean customSettingsEnabled = preferences.getBoolean(
                "custom_signature_settings", false);

        if (customSettingsEnabled) {
            subject.append(preferences.getString("subject_text", ""));

            body.append(preferences.getString("body_text", ""));

            // Two CRLF pairs separate the signature from the body text.
            signaturePart = "\r\n\r\n"
                    + preferences.getString("signature_text", "");
        }

        // if premium enabled, only append signature part
        if (Verify.isPremiumEnabled(context)) {
            // Premium appends only the signature, possibly empty. Non-premium discards the
            // signature and appends the shared-via line formatted with the name.
            body.append(signaturePart);
        } else {
            body.append(context.getString(R.string.msg_new_contact_body_shared_via,
                    name));
        }
    }
}
