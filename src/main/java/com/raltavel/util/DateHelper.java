/*
 * Turns stored date text into dates. getFormattedDate returns a normalized raw string plus a
 * display string, and parseRawDate returns a Date. Both accept ISO yyyy-MM-dd and a yearless
 * --MM-dd form, and both fall back to the current time when nothing parses, so ParseException
 * never escapes.
 */
package com.raltavel.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateHelper {
	private static final String TAG = "DateHelper";

	public static String[] getFormattedDate (Context ctx, String rawDate) {
		Date date;
		// Also serves as the output format for the raw string; it is swapped only when the
		// yearless pattern matches.
		SimpleDateFormat rawDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat yearlessDateFormat;
		boolean hasYear = true;
		try {
			date = rawDateFormat.parse(rawDate);
		} catch (ParseException ex) {
			// Fallbacks run through the device locale's SHORT, then MEDIUM, then LONG date style.
			// Input accepted by any of these still comes back as yyyy-MM-dd in the raw string.
			try {
				SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT);
				date = format.parse(rawDate);
			} catch (ParseException e) {
				try {
					SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
					date = format.parse(rawDate);
				} catch (ParseException ex2) {
					try {
						SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.LONG);
						date = format.parse(rawDate);
					} catch (ParseException ex3){
						try {
							SimpleDateFormat format = new SimpleDateFormat("--MM-dd", Locale.US);
							date = format.parse(rawDate);
							// A date parsed without a year lands in 1970, so the year must not be
							// shown. This flag and the swapped format carry that to both outputs.
							hasYear = false;
							rawDateFormat = format;
						} catch (ParseException ex4) {
								Logger.d(TAG, "Could not parse date: " + rawDate);
								// Unparseable text becomes today, so both returned strings show
								// the current date instead of an error.
								long ms = System.currentTimeMillis();
								date = new Date(ms);
						}
					}
				}
			}
		}
		
		DateFormat currentDateFormat = android.text.format.DateFormat.getMediumDateFormat(ctx);
		yearlessDateFormat = new SimpleDateFormat("dd MMMM", Locale.US);
		final String formattedDate;
		if (hasYear) {
			formattedDate = currentDateFormat.format(date);
		} else {
			// Example: "--03-05" gives raw "--03-05" and display "05 March", while "1980-03-05"
			// keeps its raw text and is shown in the device's medium style.
			formattedDate = yearlessDateFormat.format(date);
		}
		final String rawDateOutput = rawDateFormat.format(date);
		Logger.d("formatedDate",formattedDate);
		return new String[] {rawDateOutput,formattedDate};
	}

    /**
     * Narrower than getFormattedDate: locale date styles are not tried, so such text yields the
     * current time.
     */
    public static Date parseRawDate(String rawDate){
        Date date;
        final SimpleDateFormat rawDateFormat =
                new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            date = rawDateFormat.parse(rawDate);
        } catch(final ParseException e) {
            final SimpleDateFormat rawDateFormat2 = new SimpleDateFormat("--MM-dd", Locale.US);
            try {
                date = rawDateFormat2.parse(rawDate);
            } catch(final ParseException e1) {
                Logger.d(TAG, "Could not parse date: " + rawDate);
                final long ms = System.currentTimeMillis();
                date = new Date(ms);
            }
        }
        return date;
    }
}
