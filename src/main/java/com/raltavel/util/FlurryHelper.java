/*
 * Holds analytics event and screen names and measures how long the app stays in the foreground.
 * Callers append a timestamp with addTimeForegroundArrayList on each start and with
 * addTimeStoppedArrayList on each stop; both go into two static lists shared across the process.
 * getTimeDeltaForeground then reads both lists back as epoch milliseconds and turns their
 * difference into a days/hours/minutes/seconds string. Finally it empties the lists for the next
 * measurement.
 */
package com.raltavel.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FlurryHelper {

	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

	// Flurry events
	public static final String PROFILE_CREATED_KEY                 = "Card created";
	public static final String SHARED_OTHER_KEY                    = "Card shared";
	public static final String SHARED_MMS_KEY                      = "Card shared via MMS";

	public static final String WIDGET_SHARED_KEY                   = "Card shared from widget";

	public static final String WIDGET_STARTED_KEY                  = "App started from widget";
	
	// Flurry activities
	public static final String HOME_SCREEN_ACTIVITY = "Home screen";
	public static final String INFO_ACTIVITY        = "Info screen";
	
	public static final String MAIN_VIEW_ACTIVITY                  = "Share cards screen";
	public static final String PERSONAL_DATA_ACTIVITY               = "My data (edit)";
	public static final String PERSONAL_DATA_ACTIVITY_PRESENTATION  = "My data";
	public static final String IMPORT_FROM_ADDRESS_BOOK_ACTIVITY    = "Share friend's card";
	public static final String VCARD_IMPORT_ACTIVITY                = "vCard import";
	public static final String FACEBOOK_ACTIVITY                    = "Facebook photo picker";
	public static final String CREATE_PROFILE_ACTIVITY              = "Add business card";
	public static final String CLIPBOARD_SHARE_ACTIVITY             = "Share to clipboard";

	public static final String SMS_SHARE_ACTIVITY           = "Share via SMS";
	public static final String MMS_ACTIVITY                 = "MMS screen";
	public static final String PLAIN_MAIL_SHARE_ACTIVITY    = "Share via plain mail";
	public static final String QR_CODE_ACTIVITY             = "Share via QR code";
	
	public static final String WIDGET_CONFIG_ACTIVITY               = "Widget Configurator";
	public static final String OOB_ACTIVITY                         = "Out of box experience";
	public static final String CUSTOM_SIGNATURE_PREFERENCES_ACTIVITY = "custom signature preferences";
	public static final String MMS_PREFERENCES_ACTIVITY              = "MMS preferences";

    public static final String APP_TOTAL_FOREGROUND               = "APP_FOREGROUND_TOTAL";

	/**
	 * Created lazily on the first add and never set back to null; clearTimes empties them in
	 * place.
	 */
	private static ArrayList<String> timesForeground;
	private static ArrayList<String> timesStopped;

	/**
	 * Writes Date.toString() text, which getTimeDeltaForeground parses back. The format drops
	 * milliseconds, so totals are whole seconds.
	 */
	private static String getDateTime()
	{
		Calendar cal = Calendar.getInstance();

		return cal.getTime().toString();

	}
	public static void addTimeForegroundArrayList()
	{

		if (timesForeground == null)
			timesForeground = new ArrayList<String>();
		timesForeground.add(getDateTime());
	}

	public static void addTimeStoppedArrayList()
	{
		if (timesStopped == null)
			timesStopped = new ArrayList<String>();
		timesStopped.add(getDateTime());
	}

	@SuppressLint("SimpleDateFormat")
	public static Map<String, String> getTimeDeltaForeground()
	{
		long millisecondsForeground = 0;
		long millisecondsStopped = 0;

		try {

			if (timesForeground != null) {
				for (String timeForeground : timesForeground) {
					// A new formatter is built for each entry. Locale.US lets it read the English
					// day and month names that Date.toString writes, which a default-locale
					// formatter could fail to parse.
					SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

					Date date = formatter.parse(timeForeground);
					// Summing raw epoch times works because only the difference is used. With
					// starts s1,s2 and stops e1,e2, (e1+e2)-(s1+s2) equals (e1-s1)+(e2-s2), the
					// total foreground time, provided each start has a matching stop.
					millisecondsForeground += date.getTime();

				}

				for (String timeStopped : timesStopped) {
					SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

					Date date = formatter.parse(timeStopped);
					millisecondsStopped += date.getTime();

				}
			}

		}catch (Exception ignored){}
		// Runs even after a parse failure, so every call leaves the lists empty for the next
		// measurement.
		clearTimes();
		Map<String, String> details = new HashMap<String, String>();
		// Example: one start at 10:00:00 and one stop at 10:01:30 give 90000 ms, reported as "0
		// Days 0 Hours 1 Minutes 30 Seconds".
		details.put("Time spent on activites",getDurationForeground(millisecondsStopped-millisecondsForeground));

		return details;
	}

	/**
	 * Breaks the duration down by subtracting whole days, then hours, then minutes, and drops
	 * leftover milliseconds. For example, 90061000 ms gives "1 Days 1 Hours 1 Minutes 1 Seconds".
	 * Zero or negative input returns an empty string.
	 */
	public static String getDurationForeground(long time) {
        StringBuilder sb = new StringBuilder(64);
		if (time > 0) {
			final long days = TimeUnit.MILLISECONDS.toDays(time);
			time -= TimeUnit.DAYS.toMillis(days);
			final long hours = TimeUnit.MILLISECONDS.toHours(time);
			time -= TimeUnit.HOURS.toMillis(hours);
			final long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
			time -= TimeUnit.MINUTES.toMillis(minutes);
			final long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

			sb.append(days);
			sb.append(" Days ");
			sb.append(hours);
			sb.append(" Hours ");
			sb.append(minutes);
			sb.append(" Minutes ");
			sb.append(seconds);
			sb.append(" Seconds");
		}

		return (sb.toString());
	}

	public static void clearTimes()
	{
		// Both lists must exist for either one to be emptied; if only one has been created,
		// neither is cleared.
		if(	(timesForeground!=null) &
			(timesStopped!=null)
			){
			// removeAll with the list itself as argument empties it, as clear() would, and keeps
			// the same list object.
			timesForeground.removeAll(timesForeground);
			timesStopped.removeAll(timesStopped);
		}
	}


   public static void startSession(Context context) {
   }
	
   public static void endSession(Context context) {
   }
   
   public static void logEvent(final String eventName) {
   }
   
   public static void logEvent(final String eventName, final boolean timed) {
   }

   public static void endTimedEvent(final String eventName){
   }
}
