/*
 * Tests SearchIssueUi, the screen that searches one issue for a query, shows the matching pages in
 * a grid with thumbnails and returns the tapped page to its caller. The query reaches it either as
 * extras at launch, through launch or a hand-built intent carrying "issue" and "query", or as an
 * ACTION_SEARCH intent whose app data comes from buildAppSearchData. The StandIn.Running rule
 * supplies the server whose request log shows which search and image URLs were fetched. Results
 * load asynchronously, so assertions poll with StandIn.await.
 */
package com.dorvavo.magclonerreader.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchIssueUiTest {

    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void launchedSearchReturnsTappedPage() throws Exception {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        // launch starts the screen for a result with request code 5002, so the calling activity
        // gets the chosen page back in onActivityResult.
        SearchIssueUi.launch(reader, "LIGHTHOUSE", StandIn.issue(101));
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(5002, started.requestCode);
        SearchIssueUi ui = Robolectric.buildActivity(SearchIssueUi.class, started.intent).setup().get();

        GridView grid = ui.findViewById(R.id.searchIssueGridView);
        assertTrue(StandIn.await(() -> grid.getChildCount() == 1));
        View cell = grid.getChildAt(0);
        // The one hit is labelled "2", while its thumbnail is 1.png and the returned page is 1.
        // The label therefore counts pages from one, and the thumbnail and the result use the
        // index counted from zero.
        assertEquals("2", ((TextView) cell.findViewById(R.id.search_page)).getText().toString());
        ImageView image = cell.findViewById(R.id.image);
        assertTrue(StandIn.await(() -> image.getDrawable() != null));
        assertTrue(standIn.server.requests().contains("http://api.magazine-server.example/pages/101/low/1.png"));

        // Tapping the cell sets result code 5001, puts the page index under PAGE_EXTRA and
        // finishes the screen.
        grid.performItemClick(cell, 0, 0);
        assertEquals(5001, shadowOf(ui).getResultCode());
        assertEquals(1, shadowOf(ui).getResultIntent().getIntExtra(SearchIssueUi.PAGE_EXTRA, -1));
        assertTrue(ui.isFinishing());
    }

    @Test
    public void emptyQueryShowsErrorMissShowsNoResults() throws Exception {
        // An empty query is rejected before any network call: the info text shows search_error,
        // and no SearchIssue URL appears in the request log.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchIssueUi.class);
        i.putExtra("issue", StandIn.issue(101));
        i.putExtra("query", "");
        SearchIssueUi ui = Robolectric.buildActivity(SearchIssueUi.class, i).setup().get();
        assertEquals(ui.getString(R.string.search_error), info(ui));
        assertTrue(standIn.server.requests().stream().noneMatch(url -> url.contains("/SearchIssue/")));

        ((SearchView) ui.findViewById(R.id.menu_search)).setQuery("zebra", true);
        // Submitting a query from the toolbar search field then searches the same issue. A miss
        // shows search_no_results followed by the query in single quotes.
        String expected = ui.getString(R.string.search_no_results) + " 'zebra'";
        assertTrue(StandIn.await(() -> expected.equals(info(ui))));
    }

    @Test
    public void searchRequestedFromTheScreenShowsMatchingPages() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchIssueUi.class).putExtra("issue", StandIn.issue(101));
        ActivityController<SearchIssueUi> controller = Robolectric.buildActivity(SearchIssueUi.class, i).setup();
        // A search delivered to the running screen as a new intent: the issue travels in APP_DATA
        // as built by buildAppSearchData, and the request URL carries the issue id and the query
        // as typed.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lighthouse")
                .putExtra(SearchManager.APP_DATA, SearchIssueUi.buildAppSearchData(StandIn.issue(101))));
        assertTrue(StandIn.await(() -> ((GridView) controller.get().findViewById(R.id.searchIssueGridView)).getChildCount() == 1));
        assertTrue(standIn.server.requests().contains("http://api.magazine-server.example/SearchIssue/SearchIssue/101/lighthouse"));
    }

    private static String info(Activity ui) {
        return ((TextView) ui.findViewById(R.id.searchInfoText)).getText().toString();
    }
}
