/*
 * Static wrappers that pass a tag and message to Android's Log at info or debug level.
 */
package com.dorvavo.magclonerreader.utils;

import android.util.Log;

/**
 * Writes to the Android log.
 */
public class Logger {

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
