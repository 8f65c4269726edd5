package com.dorvavo.magclonerreader.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void howToReadShowsItsTexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogHelper.showHowToRead(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(com.dorvavo.magclonerreader.R.string.dialog_how_to_read),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
