/*
 * Shows the app's user messages as alert dialogs, confirm dialogs, toasts and a single progress
 * dialog. Each public method names a situation and supplies fixed string, button and icon
 * resources. Those ids go to a few private builders, each of which returns quietly on a null
 * context, builds an AlertDialog and swallows any exception from building or showing it. Confirm
 * dialogs send every button to one listener, which tells the buttons apart by its which argument.
 * The progress dialog lives in a static field shared by the show and dismiss methods, so at most
 * one is tracked at a time and any caller can close it.
 */
package com.dorvavo.magclonerreader.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dorvavo.magclonerreader.R;

public class DialogHelper {

    /**
     * The tracked progress dialog, or null. Because the field is static, it keeps the dialog, and
     * with it the dialog's context, until the dialog is dismissed.
     */
    private static ProgressDialog progressDialog;

    /**
     * Closes any tracked dialog before making a new one, so repeated calls never stack dialogs.
     * The dialog is not cancelable, so back and outside taps cannot close it and the caller must
     * call dismissProgressDialog.
     */
    public static void showProgressDialog(final Context context, final String message) {
        if (context == null) {
            return;
        }
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the string before showProgressDialog's null check runs, so the context must not be
     * null here.
     */
    public static void showLoading(final Context context) {
        showProgressDialog(context, context.getString(R.string.loading));
    }

    public static void dismissProgressDialog() {
        try {
            // Does nothing if no dialog is shown. The field is cleared after dismissing, so it
            // holds no closed screen, and errors are logged rather than thrown.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showNoInternetStoreDialog(final Context context) {

        showAlert(R.string.pm_dialog_no_internt_title, R.string.pm_dialog_no_internet_store_message, context);

    }

    /**
     * A plain error alert whose only button is OK.
     */
    public static void showPurchaseErrorBeforePayment(final Context context) {
        showAlert(R.string.error, R.string.dialog_purchase_error_before_payment, context);
    }

    /**
     * Shows the resource message with the given error text on the line below it.
     */
    public static void showPurchaseErrorDuringPayment(final Context context, String error) {
        showAlertWithDetail(R.string.error, R.string.dialog_purchase_error_during_payment, context, error);
    }

    public static void showRestoreError(final Context context) {
        showAlert(R.string.error, R.string.dialog_purchase_restore_error, context);
    }

    public static void showHowToRead(final Context context) {
        showAlert(R.string.dialog_how_to_read_title, R.string.dialog_how_to_read, context);
    }

    public static void showPurchaseServerError(final Context context) {
        showAlert(R.string.error, R.string.dialog_error_purchasing_server, context);
    }

    public static void showMarketNeedsUpdate(final Context context) {
        showAlert(R.string.dialog_error, R.string.dialog_marketneedsupdate, context);
    }

    /**
     * OK and Cancel both reach the listener, which must check which to decide whether to start.
     */
    public static void showStartDownloading(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.dialog_start_downloading_title, R.string.dialog_start_downloading_message, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    /**
     * As with the other confirms, OK arrives as BUTTON_POSITIVE and Cancel as BUTTON_NEGATIVE in
     * the shared listener.
     */
    public static void showAddFree(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.dialog_add_free, R.string.dialog_add_free_message, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    /**
     * Same message as showAddFree, plus a neutral preview button; all three buttons reach the same
     * listener.
     */
    public static void showAddFreePreview(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirmNeutral(context, R.string.dialog_add_free, R.string.dialog_add_free_message, R.string.ok, R.string.cancel, R.string.preview, listener, R.drawable.ic_dialog_alert);
    }

    /**
     * Same message as showAddFree, with the neutral button labelled from home_subscription_free.
     */
    public static void showAddFreeSubscription(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirmNeutral(context, R.string.dialog_add_free, R.string.dialog_add_free_message, R.string.ok, R.string.cancel, R.string.home_subscription_free, listener, R.drawable.ic_dialog_alert);
    }

    /**
     * Yes is positive, No is neutral and Cancel is negative, so the listener must tell No from
     * Cancel by which: BUTTON_NEUTRAL versus BUTTON_NEGATIVE.
     */
    public static void showUseCredit(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirmNeutral(context, R.string.dialog_use_credit, R.string.dialog_use_credit_message, R.string.yes, R.string.cancel, R.string.no, listener, R.drawable.ic_dialog_alert);
    }

    /**
     * Yes and No map to positive and negative; a back press closes the dialog without calling the
     * listener.
     */
    public static void showAskSubscribe(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.dialog_ask_subscribe, R.string.dialog_ask_subscribe_detail, R.string.yes, R.string.no, listener, R.drawable.ic_dialog_alert);
    }

    public static void showNoWifi(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.dialog_no_wifi, R.string.dialog_no_wifi_detail, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    /**
     * The positive button signs in and the negative one continues without an account.
     */
    public static void showNoAccount(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.account_title, R.string.account_desc, R.string.dialog_no_account_signin, R.string.dialog_no_account_continue, listener, R.drawable.ic_dialog_alert);
    }

    public static void showNoStorage(final Context context) {
        showAlert(R.string.error, R.string.dialog_no_storage_space, context);
    }

    public static void showPreviewTooltip(final Context context) {
        showAlert(R.string.tooltip_preview_title, R.string.tooltip_preview_message, context);
    }

    public static void showNoInternetDialog(final Context context) {
        showAlert(R.string.dialog_error, R.string.dialog_no_internet, context);
    }

    /**
     * Shows the same dialog as showNoInternetDialog.
     */
    public static void showNoInternetMessage(final Context context) {
        showAlert(R.string.dialog_error, R.string.dialog_no_internet, context);
    }

    public static void showNoServer(final Context context) {
        showAlert(R.string.dialog_error, R.string.dialog_error_no_server, context);
    }

    /**
     * Shows the no-server message as a short toast instead of a dialog. Unlike the dialog helpers,
     * the toast methods have no null guard and catch nothing.
     */
    public static void showNoServerToast(final Context context) {
        Toast.makeText(context, R.string.dialog_error_no_server, Toast.LENGTH_SHORT).show();
    }

    public static void showNoInternetToast(final Context context) {
        Toast.makeText(context, R.string.toast_no_internet, Toast.LENGTH_SHORT).show();
    }

    public static void showNoInternetDownloadToast(final Context context) {
        Toast.makeText(context, R.string.toast_no_internet_download, Toast.LENGTH_SHORT).show();
    }

    public static void showNotLoggedInToast(final Context context) {
        Toast.makeText(context, R.string.toast_not_logged_in, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the long duration, unlike the other toasts here.
     */
    public static void showLibraryEmptyToast(final Context context) {
        Toast.makeText(context, R.string.library_no_items, Toast.LENGTH_LONG).show();
    }

    /**
     * OK and Cancel both reach the listener, which must tell them apart by which.
     */
    public static void showLogout(final Context context, DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.dialog_logout, R.string.dialog_logout_message, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    public static void showArchive(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.dialog_archive, R.string.dialog_archive_message, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    public static void showDeleteMulti(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.delete, R.string.dialog_delete_message_multi, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    public static void showDeleteCache(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.delete, R.string.dialog_delete_cache_message, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    public static void showPlaceholder(final Context context, final DialogInterface.OnClickListener listener) {
    }

    /**
     * The listener decides whether to download by checking which button was pressed.
     */
    public static void showDownloadIssue(final Context context, final DialogInterface.OnClickListener listener) {
        showConfirm(context, R.string.dialog_download_issue, R.string.dialog_download_issue_message, R.string.ok, R.string.cancel, listener, R.drawable.ic_dialog_alert);
    }

    /**
     * A message-only dialog whose OK button just dismisses it; back also closes it. Exceptions are
     * swallowed, so the caller cannot tell whether the dialog appeared.
     */
    private static void showAlert(int title, int message, final Context context) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setTitle(title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }

    }

    /**
     * Same dialog as showAlert, but it takes title and message as resolved strings instead of
     * resource ids.
     */
    private static void showAlertText(final String title, final String message, final Context context) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setTitle(title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }

    }

    /**
     * Resolves the message resource and joins the detail to it after a line break, so the dialog
     * shows the message and then the detail on its own line.
     */
    private static void showAlertWithDetail(int title, int message, final Context context, String detail) {
        if (context == null) {
            return;
        }
        try {
            String combined = context.getString(message) + "\n" + detail;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(combined).setTitle(title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }

    }

    /**
     * A single-button dialog: the caller's listener runs on that button, and cancellable decides
     * whether back or an outside tap may close it without the listener.
     */
    private static void showAlertWithButton(final Context context, int title, int message, int button1Text, final DialogInterface.OnClickListener listener, boolean cancellable) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setTitle(title)
                    .setPositiveButton(button1Text, listener)
                    .setCancelable(cancellable);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Both buttons call the listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE in which.
     * Because the dialog is cancelable, back closes it without any callback, so callers must not
     * rely on the listener always running.
     */
    private static void showConfirm(final Context context, int title, int message, int button1Text, int button2Text, final DialogInterface.OnClickListener listener, int icon) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setTitle(title)
                    .setPositiveButton(button1Text, listener)
                    .setNegativeButton(button2Text, listener)
                    .setIcon(icon)
                    .setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

        }
    }

    /**
     * Adds a neutral button wired to the same listener, which then may also receive
     * BUTTON_NEUTRAL.
     */
    private static void showConfirmNeutral(final Context context, int title, int message, int button1Text, int button2Text, int button3Text, final DialogInterface.OnClickListener listener, int icon) {
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setTitle(title)
                    .setPositiveButton(button1Text, listener)
                    .setNegativeButton(button2Text, listener)
                    .setNeutralButton(button3Text, listener)
                    .setIcon(icon)
                    .setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * The custom-edition form of showHowToRead, with its own title and text resources.
     */
    public static void showHowToReadCustom(final Context context) {
        showAlert(R.string.dialog_how_to_read_custom_title, R.string.dialog_how_to_read_custom, context);
    }

    public static void showCustomEditionTablet(final Context context) {
        showAlert(R.string.custom_edition, R.string.custom_edition_tablet_only, context);
    }

    public static void showDeveloperMode(final Context context) {
        showAlert(R.string.settings_developer_mode, R.string.dialogs_developer_mode_description, context);
    }

    /**
     * A short toast on the same unguarded path as the other toasts.
     */
    public static void showIssueNotDownloadedToast(final Context context) {
        Toast.makeText(context, R.string.toast_issue_not_downloaded, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves both strings before showAlertText's null check, so the context must not be null
     * here.
     */
    public static void showAppUpdate(final Context context) {
        showAlertText(context.getString(R.string.app_update_title), context.getString(R.string.app_update_description), context);
    }


    /**
     * Passes false for cancellable, so only the OK button, whose press runs the listener, closes
     * this dialog.
     */
    public static void showCustomOnlyFilter(final Context context, final DialogInterface.OnClickListener listener) {
        showAlertWithButton(context, R.string.custom_only_filter_title, R.string.custom_only_filter_description, R.string.ok, listener, false);
    }

}
