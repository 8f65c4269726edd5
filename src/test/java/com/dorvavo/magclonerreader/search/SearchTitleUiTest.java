/*
 * Tests SearchTitleUi, which searches a whole title for a query, lists the issues with hits and
 * shows the selected issue's pages in a SearchIssueUi.SearchFragment in the right pane. open()
 * passes the local issues, the query and the title id as extras; without a title id the searches
 * go to title 1234. Results arrive asynchronously from the server of the StandIn.Running rule, so
 * tests poll with StandIn.await and read its request log. The SearchDialog shadow keeps the bundle
 * that the menu search hands to SearchManager, so a test can send it back the way a submitted
 * search would.
 */
package com.dorvavo.magclonerreader.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.datamodel.Issue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchTitleUiTest {

    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    /**
     * The "issues" extra is added only when ids are given, so open(null) shows the screen with no
     * issue list at all. A null titleId still puts the key, with a null value.
     */
    private static ActivityController<SearchTitleUi> open(String titleId, Integer... issueIds) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchTitleUi.class);
        if (issueIds.length > 0) {
            ArrayList<Issue> issues = new ArrayList<>();
            for (int id : issueIds) {
                issues.add(StandIn.issue(id));
            }
            i.putExtra("issues", issues);
        }
        i.putExtra("query", "lighthouse");
        i.putExtra("titleid", titleId);
        return Robolectric.buildActivity(SearchTitleUi.class, i).setup();
    }

    /** The platform's search dialog, which Robolectric lacks: keeps the app data it hands back with the query. */
    @Implements(SearchManager.class)
    public static class SearchDialog extends ShadowSearchManager {
        /**
         * Static because the test reads it without a handle on the shadow instance; each
         * startSearch call overwrites it.
         */
        static Bundle appData;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName activity, Bundle appSearchData, boolean global) {
            appData = appSearchData;
        }
    }

    /**
     * Returns whatever fragment currently sits in the right pane, or null when none has been
     * added.
     */
    private static SearchIssueUi.SearchFragment pane(SearchTitleUi ui) {
        return (SearchIssueUi.SearchFragment) ui.getSupportFragmentManager().findFragmentById(R.id.right_pane);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsIssuesWithHitsAndShowsTheFirst() throws Exception {
        ActivityController<SearchTitleUi> controller = open(null, 101, 102);
        SearchTitleUi ui = controller.get();
        ListView list = ui.findViewById(R.id.search_title_listview);
        // Both the list and the right pane fill in only after the title search returns, so a
        // single wait covers both.
        assertTrue(StandIn.await(() -> list.getChildCount() == 2 && pane(ui) != null));
        assertTrue(standIn.server.requests().contains("http://api.magazine-server.example/SearchTitle/SearchTitle/1234/lighthouse"));
        assertEquals("Spring 2026", text(list.getChildAt(0), R.id.title));
        // The second row's description is the synopsis of the local issue 102, so result rows are
        // matched to the issues passed in.
        assertEquals(StandIn.issue(102).getIssueSynopsis(), text(list.getChildAt(1), R.id.description));
        // The first issue with hits is shown without a tap: the pane holds issue 101, and its grid
        // has one matching page.
        assertEquals(101, pane(ui).getSearchIssue().Id);
        assertEquals(1, ((GridView) ui.findViewById(R.id.searchIssueGridView)).getCount());

        // Selecting row 1 swaps the pane to issue 102. The fragment change runs on the main
        // looper, so the looper is idled before the check.
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, pane(ui).getSearchIssue().Id);

        // rotated, a search from the field stays in the title
        SearchTitleUi turned = controller.recreate().get();
        ((SearchView) turned.findViewById(R.id.menu_search)).setQuery("zebra", true);
        // After recreation the field search still goes to title 1234. "zebra" gets no hits, which
        // shows search_no_results with the quoted query and leaves no fragment in the pane.
        String expected = ui.getString(R.string.search_no_results) + " 'zebra'";
        assertTrue(StandIn.await(() -> expected.equals(text(turned.getWindow().getDecorView(), R.id.searchInfoText))));
        assertTrue(standIn.server.requests().contains("http://api.magazine-server.example/SearchTitle/SearchTitle/1234/zebra"));
        assertNull(pane(turned));
    }

    @Test
    public void resultWithoutLocalIssueShowsOnlyItsName() throws Exception {
        ListView list = open(null, 101).get().findViewById(R.id.search_title_listview);
        assertTrue(StandIn.await(() -> list.getChildCount() == 2));
        // Only issue 101 is local, but the server returns two results. Asking the adapter for row
        // 1 while passing row 0's view as the view to reuse checks that a reused row is reset: the
        // title shows the result's name and the description is empty, which leaves only the
        // joining space at the end.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("Summer 2026 ", text(row, R.id.title) + " " + text(row, R.id.description));
    }

    @Test
    @Config(shadows = SearchDialog.class)
    public void searchFromTheMenuStaysInTheTitle() throws Exception {
        // Title 5678 is passed in. Clicking the menu item runs the shadowed startSearch, and
        // sending its app data back with ACTION_SEARCH must search title 5678 rather than the
        // default.
        ActivityController<SearchTitleUi> controller = open("5678", 101);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_search);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tides").putExtra(SearchManager.APP_DATA, SearchDialog.appData));
        assertTrue(StandIn.await(() -> standIn.server.requests().contains("http://api.magazine-server.example/SearchTitle/SearchTitle/5678/tides")));
    }

    @Test
    public void noIssuesOrUnknownTitleShowError() throws Exception {
        // With neither issues nor a title id, the error shows at once and no title search is sent.
        View none = open(null).get().findViewById(R.id.searchInfoText);
        String error = none.getContext().getString(R.string.search_error);
        assertEquals(error, text(none, R.id.searchInfoText));
        assertTrue(standIn.server.requests().stream().noneMatch(url -> url.contains("/SearchTitle/")));

        // With the unknown title id "9999" the search is sent, and its answer also ends in
        // search_error, so this check has to poll.
        View unknownTitle = open("9999", 101, 102).get().findViewById(R.id.searchInfoText);
        assertTrue(StandIn.await(() -> error.equals(text(unknownTitle, R.id.searchInfoText))));
    }
}
