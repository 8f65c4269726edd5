package com.dorvavo.magclonerreader.reader.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.dorvavo.magclonerreader.prefs.ReaderPrefs;

/**
 * How the reader lays out its pages: one page in portrait, and in landscape one or two pages as
 * the double-page setting says.
 */
public class LayoutUtils {

	public enum PageLayout {
		PORTRAIT,
		LANDSCAPE_SINGLE_PAGE,
		LANDSCAPE_DOUBLE_PAGE
	}

	public static PageLayout getPageLayout(Context context) {
		if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return PageLayout.PORTRAIT;
		}
		return ReaderPrefs.isDoublePage(context) ? PageLayout.LANDSCAPE_DOUBLE_PAGE : PageLayout.LANDSCAPE_SINGLE_PAGE;
	}
}
