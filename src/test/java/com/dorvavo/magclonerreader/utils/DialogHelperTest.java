/*
 * Drives DialogHelper's entry points in a Robolectric activity and reads back what they show
 * through Robolectric's shadows. The single test first calls three helpers with a null context and
 * expects no dialog at all. It then opens each dialog in turn and checks it straight away with
 * shows, which compares title, message and the three button labels as one string. Clicks on two
 * dialogs go to one shared listener that records the button code, so the recorded order proves
 * which buttons fired.
 */
package com.dorvavo.magclonerreader.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.dorvavo.magclonerreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /**
     * JUnit makes a new instance for each test, so the activity and the click list start fresh
     * every time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener listener = (d, which) -> clicks.add(which);

    @Test
    public void dialogsShowTheirTextsAndNoneWithoutAContext() {
        DialogHelper.showHowToRead(null);
        DialogHelper.showCustomOnlyFilter(null, listener);
        DialogHelper.showProgressDialog(null, "x");
        // Null here proves that none of the three calls with a null context opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        DialogHelper.showHowToRead(activity);
        shows(R.string.dialog_how_to_read_title, s(R.string.dialog_how_to_read), R.string.ok);
        DialogHelper.showPurchaseErrorDuringPayment(activity, "E42");
        // The error code is expected on its own line after the fixed message.
        shows(R.string.error, s(R.string.dialog_purchase_error_during_payment) + "\nE42", R.string.ok);
        DialogHelper.showNoAccount(activity, listener);
        shows(R.string.account_title, s(R.string.account_desc), R.string.dialog_no_account_signin, R.string.dialog_no_account_continue);
        DialogHelper.showUseCredit(activity, listener);
        // shows reads buttons in the order positive, negative, neutral, so the neutral button
        // clicked here is the one labelled no.
        shows(R.string.dialog_use_credit, s(R.string.dialog_use_credit_message), R.string.yes, R.string.cancel, R.string.no)
                .getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        DialogHelper.showAppUpdate(activity);
        shows(R.string.app_update_title, s(R.string.app_update_description), R.string.ok);
        DialogHelper.showCustomOnlyFilter(activity, listener);
        AlertDialog filter = shows(R.string.custom_only_filter_title, s(R.string.custom_only_filter_description), R.string.ok);
        assertFalse(shadowOf(filter).isCancelable());
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two codes: the neutral click from the credit dialog, then the positive click
        // from the filter dialog; showNoAccount's listener was never clicked.
        assertEquals(List.of(AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE), clicks);

        DialogHelper.showLoading(activity);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.loading), shadowOf(progress).getMessage().toString());
        // dismissProgressDialog is given no dialog, yet it must close the one showLoading opened.
        DialogHelper.dismissProgressDialog();
        assertFalse(progress.isShowing());
        DialogHelper.showNoInternetToast(activity);
        assertEquals(s(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
    }

    private String s(int id) {
        return activity.getString(id);
    }

    /**
     * Checks the latest alert dialog against a title id, a message text and up to three button
     * label ids given as positive, negative, neutral; returns the dialog so callers can click it.
     */
    private AlertDialog shows(int title, String message, int... buttons) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
        String expected = s(title) + "|" + message;
        // In Android, BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2 and BUTTON_NEUTRAL is -3, so
        // subtracting i walks through positive, negative and neutral.
        for (int i = 0; i < 3; i++) {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE - i);
            // A hidden button adds an empty part. For example, a dialog with only OK yields
            // "title|message|OK||".
            shown += "|" + (button.getVisibility() == Button.VISIBLE ? button.getText() : "");
            // Button ids beyond those passed expect an empty part, matching the hidden buttons.
            expected += "|" + (i < buttons.length ? s(buttons[i]) : "");
        }
        // Comparing one joined string makes a failure show every part at once.
        assertEquals(expected, shown);
        return dialog;
    }
}
