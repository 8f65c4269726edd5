/*
 * Starts the app's launcher activity the way the platform does, by resolving the package's launch
 * intent through PackageManager. It then follows three paths: the list of the title's issues,
 * opening one issue in IssueReader, and opening SearchTitleUi from the menu. The list fills only
 * after network calls, so the test polls with StandIn.await and checks the request log of the
 * StandIn.Running rule's server.
 */
package com.dorvavo.magclonerreader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.activities.IssueReader;
import com.dorvavo.magclonerreader.search.SearchTitleUi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, as Android starts it when the icon is tapped: the README's "Start the app". */
@RunWith(RobolectricTestRunner.class)
public class ActivityLibraryTest {

    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void launcherListsIssuesOpensReaderAndTitleSearch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the launch intent instead of being named, so the test
        // follows whichever activity the manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity library = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView list = library.findViewById(R.id.library_list);
        assertTrue(StandIn.await(() -> list.getCount() == 2));
        assertEquals("Spring 2026", list.getItemAtPosition(0));
        assertEquals("Summer 2026", list.getItemAtPosition(1));
        // While the library loads, the app version is requested for title 1234.
        assertTrue(standIn.server.requests().contains("http://api.magazine-server.example/GetAppVersion/GetAppVersion/1234"));

        // Tapping the second row opens IssueReader with that row's Issue, id 102, as the "issue"
        // parcelable.
        shadowOf(list).performItemClick(1);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(IssueReader.class.getName(), reader.getComponent().getClassName());
        assertEquals(102, ((Issue) reader.getParcelableExtra("issue")).getId());

        // The search menu item passes every listed issue and the title id, as a string, to
        // SearchTitleUi. These are the same extras SearchTitleUiTest builds by hand.
        shadowOf(library).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(library).getNextStartedActivity();
        assertEquals(SearchTitleUi.class.getName(), search.getComponent().getClassName());
        assertEquals(2, search.getParcelableArrayListExtra("issues").size());
        assertEquals("1234", search.getStringExtra("titleid"));
    }
}
