/*
 * Wraps one private SharedPreferences file holding the app's settings and reads and writes two
 * flags in it; other classes read and write the same file through getPrefs and getEditor.
 */
package com.dorvavo.magclonerreader.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and stored account, all in one SharedPreferences file.
 */
public class AppSettings {

	private static final String PREFS_NAME = "appsettings";
	private static final String KEY_ANALYTICS_ENABLED = "analyticsenabled";
	private static final String KEY_UPDATE_DIALOG_SHOWN = "updatedialogshown";

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a fresh editor, so changes land only when that same editor is committed.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPrefs(context).edit();
	}

	/**
	 * On until the user turns it off.
	 */
	public static boolean isAnalyticsEnabled(Context context) {
		return getPrefs(context).getBoolean(KEY_ANALYTICS_ENABLED, true);
	}

	public static boolean shouldShowUpdateDialog(Context context) {
		// True until markUpdateDialogShown runs once; after that it stays false.
		return !getPrefs(context).getBoolean(KEY_UPDATE_DIALOG_SHOWN, false);
	}

	public static void markUpdateDialogShown(Context context) {
		getEditor(context).putBoolean(KEY_UPDATE_DIALOG_SHOWN, true).commit();
	}
}
