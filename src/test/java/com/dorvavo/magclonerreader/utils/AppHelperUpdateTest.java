package com.dorvavo.magclonerreader.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.network.HomeLayoutService;
import com.dorvavo.magclonerreader.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

import magazineserver.MagazineServer;

@RunWith(RobolectricTestRunner.class)
public class AppHelperUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    private Activity activity;

    @Before
    public void start() throws Exception {
        // The activity is created and set up, so HomeLayoutService, AppHelper and the dialogs all
        // get a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
    }

    /** Runs the check; gives the dialog it showed, if any. */
    private AlertDialog check() throws InterruptedException {
        boolean[] done = {false};
        RequestQueue queue = HomeLayoutService.getInstance(activity).getRequestQueue();
        // The flag is OR-ed in, so once the version request has finished, later unrelated requests
        // can't clear it again; any URL containing GetAppVersion/1234 counts.
        RequestQueue.RequestFinishedListener<Object> listener = r -> done[0] |= r.getUrl().contains("GetAppVersion/1234");
        queue.addRequestFinishedListener(listener);
        AppHelper.checkForUpdate(activity, "1234");
        // The test fails here if StandIn.await gives false before the version request finishes.
        assertTrue(StandIn.await(() -> done[0]));
        // The listener is removed so that repeated checks in one test don't pile listeners up on
        // the same queue.
        queue.removeRequestFinishedListener(listener);
        // Null means no dialog at all has been shown in this test, since Robolectric resets its
        // shadows between tests.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionShowsDialogAndOkOpensStoreOnce() throws Exception {
        AlertDialog dialog = check();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the started activities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.dorvavo.magclonerreader",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A second started activity would be non-null, so this proves OK opens the store only
        // once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppSettings.shouldShowUpdateDialog(activity));
    }

    @Test
    public void noDialogForSameVersionOrOnceShown() throws Exception {
        // With the manufacturer set to Amazon the check shows no dialog; it is set back before the
        // next case so later checks are not affected.
        ShadowBuild.setManufacturer("Amazon");
        assertNull(check());
        ShadowBuild.setManufacturer("unknown");

        File data = tmp.newFolder();
        Files.copy(new File(StandIn.DATA, "issues.json").toPath(), new File(data, "issues.json").toPath());
        Files.writeString(new File(data, "appversion.json").toPath(), "{\"value\": {\"Android\": \"4.12.0\"}}");
        // Port 0 lets the system pick a free port, which same.port() reports.
        MagazineServer same = MagazineServer.start(0, data);
        // The app reaches servers through the http.proxyPort setting, so this sends its requests
        // to the second server.
        System.setProperty("http.proxyPort", String.valueOf(same.port()));
        assertNull(check());
        same.stop();
        // Points the proxy back at the rule's server, so the last case runs against the normal
        // data.
        System.setProperty("http.proxyPort", String.valueOf(standIn.server.port()));

        // After this mark the check must show nothing, even though the rule's server data led to a
        // dialog in the other test.
        AppSettings.markUpdateDialogShown(activity);
        assertNull(check());
    }
}
