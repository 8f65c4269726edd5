/*
 * Decides which store the app belongs to, from the device maker or the installing package, and
 * uses that answer to pick the store id and platform name given to EventTracker along with the app
 * name, version and user guid.
 */
package com.dorvavo.magclonerreader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dorvavo.magclonerreader.BuildConfig;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.account.AccountData;
import com.dorvavo.magclonerreader.analytics.EventTracker;

/**
 * Tells an Amazon device or install from a Google one, and hands out the shared EventTracker.
 */
public class AmazonChecker {

	private static final String AMAZON_INSTALLER = "com.amazon.venezia";
	private static final int STORE_ID_GOOGLE = 1;
	private static final int STORE_ID_AMAZON = 2;

	/**
	 * An Amazon device, or an install that the Amazon app store made.
	 */
	public static boolean isAmazon(Context context) {
		if (isAmazonDevice(context)) {
			return true;
		}
		// Reached only when the maker check fails; calling equals on the constant makes a null
		// installer name count as false.
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return AMAZON_INSTALLER.equals(installer);
	}

	public static boolean isAmazonDevice(Context context) {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static EventTracker getEventTracker(Context context) {
		// Decided once per call, so the store id (2 or 1) and the platform string always come from
		// the same answer.
		boolean amazon = isAmazon(context);
		return EventTracker.getInstance(context, context.getString(R.string.app_name), BuildConfig.VERSION_NAME,
				amazon ? STORE_ID_AMAZON : STORE_ID_GOOGLE, amazon ? "amazon" : "android",
				AccountData.getDetails(context).getUserGuid());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
