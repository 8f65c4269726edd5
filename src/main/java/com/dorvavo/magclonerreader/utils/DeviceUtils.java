/*
 * Answers device questions from the platform: the status bar height read from the system
 * "status_bar_height" dimension, whether the SDK level reaches 19 or 21, and whether the system
 * screen-size bits are large or more. Each method is a separate static check with no shared state.
 */
package com.dorvavo.magclonerreader.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {

	public static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource does not exist, so the height falls back to 0.
		return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
	}

	public static boolean isTranslucentStatusBarSupported() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * A tablet has a large or bigger screen.
	 */
	public static boolean isTablet() {
		// Masking keeps only the size bits of screenLayout; the size constants rise from small to
		// xlarge, so the >= test also accepts xlarge.
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLollipop() {
		return Build.VERSION.SDK_INT >= 21;
	}
}
