/*
 * Static helpers that answer questions about the running build from its resources and package
 * name, open store listings, and check for a newer app version. The build checks read flags and
 * ids from resources or compare the package name with fixed values. Several of them chain:
 * isSpecialTitle calls isStoreApp, isSubscriptionOnly calls hasEditionGuid, and isAmazonPartnerApp
 * calls isPartnerApp. Store links go through openStoreListing, openStoreListingWithReferral and
 * buildStoreUri, which pick a URI scheme by AmazonChecker.isAmazon. checkForUpdate asks
 * HomeLayoutService for the latest version and compares it part by part with
 * BuildConfig.VERSION_NAME. When the server version is newer and AppSettings allows it, a dialog
 * appears whose buttons record that it was shown.
 */
package com.dorvavo.magclonerreader.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.BuildConfig;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetAppVersion;
import com.dorvavo.magclonerreader.network.HomeLayoutService;
import com.dorvavo.magclonerreader.settings.AppSettings;

public class AppHelper {

    /**
     * Reads a boolean resource, so the answer is fixed for each build.
     */
    public static boolean isProofingApp(Context context) {
        return context.getResources().getBoolean(R.bool.is_proofing_app);
    }

    /**
     * True for the store app whatever its title; otherwise true only when the title_id resource
     * equals the fixed id below. A failure to read the resource is printed and gives false.
     */
    public static boolean isSpecialTitle(Context context) {
        boolean special = false;
        if (isStoreApp(context)) {
            special = true;
        } else {
            try {
                String id = context.getString(R.string.title_id);
                if (id.equals("2306")) {
                    special = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return special;
    }

    /**
     * True only for an exact package name match; a failure reading the name is printed and gives
     * false.
     */
    public static boolean isStoreApp(Context context) {
        boolean storeApp = false;
        try {
            String packageName = context.getPackageName();
            if (packageName.equals("com.dorvavo.pocketmags")) {
                storeApp = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storeApp;
    }

    /**
     * Builds a Magazine from the guid, app name and title id resources and leaves the other text
     * fields empty. A non-numeric title_id makes Integer.valueOf throw NumberFormatException.
     */
    public static Magazine getCurrentMagazine(Context context) {

        return new Magazine(context.getString(R.string.guid), context.getString(R.string.app_name), "", "", Integer.valueOf(context.getString(R.string.title_id)), "", "", "", "", "");

    }

    public static void openStoreListing(final Context context, String packageName) {

        Intent launch = new Intent(Intent.ACTION_VIEW);
        if (AmazonChecker.isAmazon(context)) {
            String appPackage = packageName.replace("amzn://apps/android?p=", "");
            launch.setData(Uri.parse("amzn://apps/android?p=" + appPackage));
        } else {
            String appPackage = packageName.replace("market://details?id=", "");
            launch.setData(Uri.parse("market://details?id=" + appPackage));
        }
        // Nothing here catches an exception from startActivity, such as ActivityNotFoundException,
        // so any such exception reaches the caller.
        context.startActivity(launch);
    }

    /**
     * Works like openStoreListing, except that on the market path buildStoreUri adds the referral;
     * the amzn URI never carries it.
     */
    public static void openStoreListingWithReferral(final Context context, String packageName, String referral) {

        Intent launch = new Intent(Intent.ACTION_VIEW);
        if (AmazonChecker.isAmazon(context)) {
            String appPackage = packageName.replace("amzn://apps/android?p=", "");
            launch.setData(Uri.parse("amzn://apps/android?p=" + appPackage));
        } else {
            launch.setData(buildStoreUri(packageName, referral));
        }
        context.startActivity(launch);
    }

    public static Uri buildStoreUri(String packageName, String referral) {

        String referralLink = "";
        if (referral != null) {
            referralLink = "&referrer=" + referral;
        }

        String appPackage = packageName.replace("market://details?id=", "");
        return Uri.parse("market://details?id=" + appPackage + referralLink);

    }

    /*
      *
      * Returns whether the app is in subscription only mode.
      *
      */
    public static boolean isSubscriptionOnly(final Context context) {

        // A listed edition guid overrides is_subscription_only
        if (hasEditionGuid(context)) {
            return true;
        }
        // Otherwise fall back to the is_subscription_only resource
        return context.getResources().getBoolean(R.bool.is_subscription_only);
    }

    // Editions matched here are always treated as subscription only
    @SuppressLint("DefaultLocale")
    public static boolean hasEditionGuid(final Context context) {
        // Lowercases the guid resource before comparing it, so a resource that differs from the
        // fixed guid only in letter case still matches. A missing resource gives false.
        try {
            String EDITION_GUID_1 = "25a2ec57-c2d2-4ce4-a489-0c83de4cd39e";
            return context.getResources().getString(R.string.guid).toLowerCase().equals(EDITION_GUID_1);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * A null context gives false. The listed package names match by prefix or exactly; any other
     * package falls back to a boolean resource.
     */
    public static boolean isPartnerApp(Context context) {
        if (context == null) {
            return false;
        }
        String packageName = context.getPackageName();
        if (packageName.startsWith("air.com.pixelmags.reader.managed.android_amazon.aceville")) {
            return true;
        } else if (packageName.startsWith("air.com.pixelmags.reader.managed.android_amazon.acevile")) {
            return true;
        } else if (packageName.equals("air.com.pixel_mags.reader.managed.android_amazon.factory.skiing")) {
            return true;
        } else {
            return context.getResources().getBoolean(R.bool.is_pixelmags);
        }
    }

    /**
     * AmazonChecker.isAmazon must hold first. After that, any partner app qualifies, and so does a
     * package that starts with the prefix checked below.
     */
    public static boolean isAmazonPartnerApp(Context context) {
        if (!AmazonChecker.isAmazon(context)) {
            return false;
        }
        if (isPartnerApp(context)) {
            return true;
        }
        String packageName = context.getPackageName();
        if (packageName.startsWith("com.futurenet.")) {
            return true;
        }
        return false;
    }

    /**
     * Starts an asynchronous request and returns at once. The only visible result is a possible
     * dialog, shown later from the listener through the same context.
     */
    public static void checkForUpdate(final Context context, String titleId) {

        // Split once, at call time, and captured by the listener that runs when the response
        // arrives.
        final String[] currentVersion = BuildConfig.VERSION_NAME.split("\\.");

        HomeLayoutService.getInstance(context).getAppVersion(context, titleId,
                new Response.Listener<GetAppVersion>() {
                    @Override
                    public void onResponse(GetAppVersion version) {

                        try {

                            // A missing response or value ends the check without a dialog.
                            if (version == null || version.value == null) {
                                return;
                            }

                            boolean updateAvailable = false;
                            String[] serverVersion;
                            // Chooses the server field by the same store test that store links
                            // use.
                            if (AmazonChecker.isAmazon(context)) {
                                serverVersion = version.value.Amazon.split("\\.");
                            } else {
                                serverVersion = version.value.Android.split("\\.");
                            }
                            // Compares the parts as numbers from the left and stops at the first
                            // difference; only server parts are walked, so extra local parts are
                            // ignored. Example: server 2.10.0 against local 2.9.5 gives 2 = 2,
                            // then 10 > 9, so an update is found. Server 1.2 against local 1.2.1
                            // finds no difference and no update. A non-numeric part throws
                            // NumberFormatException, which the outer catch absorbs, and no dialog
                            // appears.
                            for (int i = 0; i < serverVersion.length; i++) {
                                int serverPart = Integer.parseInt(serverVersion[i]);
                                // A part the built-in version lacks counts as 0.
                                int currentPart = i < currentVersion.length ? Integer.parseInt(currentVersion[i]) : 0;
                                if (serverPart > currentPart) {
                                    updateAvailable = true;
                                    break;
                                } else if (serverPart < currentPart) {
                                    break;
                                }
                            }

                            if (updateAvailable) {
                                // The dialog is only shown while the settings still allow it
                                if (AppSettings.shouldShowUpdateDialog(context)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(R.string.dialog_update_title);
                                    builder.setMessage(R.string.dialog_update_message);
                                    // Both Later and OK record the dialog as shown. Closing it
                                    // with back, which the builder allows by default, records
                                    // nothing.
                                    builder.setNegativeButton(R.string.dialog_update_later,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    AppSettings.markUpdateDialogShown(context);
                                                    dialog.dismiss();
                                                }

                                            });
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Opens this app's own listing before recording that
                                            // the dialog was shown.
                                            openStoreListing(context, context.getPackageName());
                                            AppSettings.markUpdateDialogShown(context);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        } catch (Exception e) {
                        }


                    }
                }, new Response.ErrorListener() {

                    // A network error ends the check with no dialog and no message.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * Returns the title_id resource as text; TitleLinkUrls puts it into its link.
     */
    public static String getTitleId(Context context) {
        return context.getString(R.string.title_id);
    }

    /**
     * Opens the listing for the fixed package below, with the referral, through the same store
     * choice as openStoreListingWithReferral.
     */
    public static void openStoreAppListing(final Context context, String referral) {
        openStoreListingWithReferral(context, "com.triactivemedia.pocketmags", referral);
    }
}
