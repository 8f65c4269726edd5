package com.dorvavo.magclonerreader.prefs;

import android.content.Context;

import com.dorvavo.magclonerreader.settings.AppSettings;

/**
 * The reader's own settings: whether the how-to was seen (apart for custom and regular issues)
 * and whether landscape shows two pages at once.
 */
public class ReaderPrefs {

	private static final String KEY_HOW_TO_SEEN = "readerhowtoseen";
	private static final String KEY_HOW_TO_SEEN_CUSTOM = "readerhowtoseencustom";
	private static final String KEY_DOUBLE_PAGE = "readerdoublepage";

	public static boolean hasSeenHowTo(Context context, boolean custom) {
		return AppSettings.getPrefs(context).getBoolean(custom ? KEY_HOW_TO_SEEN_CUSTOM : KEY_HOW_TO_SEEN, false);
	}

	public static void setHowToSeen(Context context, boolean seen, boolean custom) {
		AppSettings.getEditor(context).putBoolean(custom ? KEY_HOW_TO_SEEN_CUSTOM : KEY_HOW_TO_SEEN, seen).commit();
	}

	public static boolean isDoublePage(Context context) {
		return AppSettings.getPrefs(context).getBoolean(KEY_DOUBLE_PAGE, true);
	}

	public static void setDoublePage(Context context, boolean doublePage) {
		AppSettings.getEditor(context).putBoolean(KEY_DOUBLE_PAGE, doublePage).commit();
	}
}
