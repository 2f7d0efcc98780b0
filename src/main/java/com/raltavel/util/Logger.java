/*
 * Thin static wrappers over android.util.Log, one per level. The tag is passed unchanged and every
 * message goes through String.valueOf, so a null never reaches Log.
 */
package com.raltavel.util;

import android.util.Log;

/**
 * The app's logging, on android.util.Log. Callers pass e.getMessage(), which can be null; Log
 * refuses a null message, so it is logged as "null".
 */
public class Logger {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
