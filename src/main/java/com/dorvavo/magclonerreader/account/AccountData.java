/*
 * Reads and writes the signed-in user's details in the shared preferences obtained through
 * AppSettings. saveLogin stores the fields of a login response, and saveAmazonId and saveAndroidId
 * each store one id. getDetails copies all stored keys into an AccountDetails object, and
 * isAccountValid applies that object's validity rule. Every method that takes a Context returns a
 * default or does nothing when the Context is null. Writes go through commit, which saves
 * synchronously before returning.
 */
package com.dorvavo.magclonerreader.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.settings.AppSettings;
import com.dorvavo.magclonerreader.utils.AmazonChecker;

/**
 * Miscellaneous data about the current user.
 */
public class AccountData {

    /**
     * A username must end with this marker to count as valid on devices that are not Amazon
     * devices, e.g. "guest_temp" passes and "guest" fails.
     */
    public static final String TEMP_SUFFIX = "_temp";

    /**
     * These preference keys are shared by the save methods and the reading constructor, so
     * renaming one leaves values already stored under the old key unread.
     */
    private static final String KEY_USER_ID = "userid";
    private static final String KEY_ANDROID_ID = "prefsandroidid";
    private static final String KEY_USERNAME = "prefsusername";
    private static final String KEY_AMAZON_ID = "amazonid";
    private static final String KEY_USER_GUID = "userguid";
    private static final String KEY_HAD_FREE_ISSUE = "hadfreeissue";

    /**
     * Checks the stored account details; false if they cannot be read.
     */
    public static boolean isAccountValid(Context context) {
        // A null context makes getDetails return null, which gives false. Any exception thrown
        // while reading or checking also gives false instead of reaching the caller.
        try {
            AccountDetails details = getDetails(context);
            return details != null && details.isValid(context);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Save the provided login data
     */
    public static void saveLogin(Context context, GetLogin loginResponse) {
        // Nothing is written unless the context, the response and its value are all present, so a
        // partial login never overwrites the stored fields.
        if (context != null && loginResponse != null && loginResponse.value != null) {
            SharedPreferences.Editor editor = AppSettings.getEditor(context);
            editor.putString(KEY_USERNAME, loginResponse.value.Email);
            editor.putString(KEY_USER_ID, loginResponse.value.UserId);
            editor.putString(KEY_USER_GUID, loginResponse.value.UserGuid);
            editor.putBoolean(KEY_HAD_FREE_ISSUE, loginResponse.value.FreeIssueReceived);
            editor.commit();
        } else {
            Log.e("AccountData", "Login data null");
        }
    }

    /**
     * Details about the current user
     */
    public static class AccountDetails {

        private String username, androidId, amazonId, userGuid;
        private boolean hadFreeIssue;
        @Deprecated
        private String userId;

        public AccountDetails(String username, String androidId, boolean freeIssue, String userId, String userGuid, String amazonId) {
            this.username = username;
            this.androidId = androidId;
            this.hadFreeIssue = freeIssue;
            this.userId = userId;
            this.userGuid = userGuid;
            this.amazonId = amazonId;
        }

        /**
         * Keys that were never written read as "" and false. On a fresh install the username is
         * therefore empty, and isValid rejects it on Amazon devices and, since it lacks the
         * suffix, elsewhere too.
         */
        public AccountDetails(SharedPreferences prefs) {
            username = prefs.getString(KEY_USERNAME, "");
            androidId = prefs.getString(KEY_ANDROID_ID, "");
            amazonId = prefs.getString(KEY_AMAZON_ID, "");
            userId = prefs.getString(KEY_USER_ID, "");
            userGuid = prefs.getString(KEY_USER_GUID, "");
            hadFreeIssue = prefs.getBoolean(KEY_HAD_FREE_ISSUE, false);
        }

        public String getUsername() {
            return username;
        }

        public String getAndroidId() {
            return androidId;
        }

        /**
         * On Amazon devices a valid account has a non-empty username equal to the stored Amazon
         * id; elsewhere the username must end in TEMP_SUFFIX. A null username from the other
         * constructor would throw here.
         */
        public boolean isValid(Context context) {
            if (AmazonChecker.isAmazon(context)) {
                return !username.isEmpty() && username.equals(amazonId);
            } else {
                return username.endsWith(TEMP_SUFFIX);
            }
        }

        public boolean getHadFreeIssue() {
            return hadFreeIssue;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserGuid() {
            return userGuid;
        }

        public String getAmazonId() {
            return amazonId;
        }

    }


    /**
     * Builds a new object from preferences on each call, so later saves do not change an
     * AccountDetails already returned.
     */
    public static AccountDetails getDetails(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = AppSettings.getPrefs(context);
        return new AccountDetails(prefs);
    }

    /**
     * Returns "" for a null context or when no Amazon id has been saved, the same default the
     * reading constructor uses.
     */
    public static String getAmazonId(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = AppSettings.getPrefs(context);
        return prefs.getString(KEY_AMAZON_ID, "");
    }

    public static void saveAmazonId(Context context, String amazonId) {
        if (context != null) {
            SharedPreferences.Editor editor = AppSettings.getEditor(context);
            editor.putString(KEY_AMAZON_ID, amazonId);
            editor.commit();
        }
    }

    public static void saveAndroidId(Context context, String androidId) {
        if (context != null) {
            SharedPreferences.Editor editor = AppSettings.getEditor(context);
            editor.putString(KEY_ANDROID_ID, androidId);
            editor.commit();
        }
    }

}
