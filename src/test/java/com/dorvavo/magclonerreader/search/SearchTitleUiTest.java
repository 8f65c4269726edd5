package com.dorvavo.magclonerreader.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTitleUiTest {

    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    private static SearchTitleUi open(boolean withIssues, String titleId) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchTitleUi.class);
        if (withIssues) {
            i.putExtra("issues", new ArrayList<>(Arrays.asList(StandIn.issue(101), StandIn.issue(102))));
        }
        i.putExtra("query", "lighthouse");
        i.putExtra("titleid", titleId);
        return Robolectric.buildActivity(SearchTitleUi.class, i).setup().get();
    }

    private static SearchIssueUi.SearchFragment pane(SearchTitleUi ui) {
        return (SearchIssueUi.SearchFragment) ui.getSupportFragmentManager().findFragmentById(R.id.right_pane);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsIssuesWithHitsAndShowsTheFirst() throws Exception {
        SearchTitleUi ui = open(true, null);
        ListView list = ui.findViewById(R.id.search_title_listview);
        assertTrue(StandIn.await(() -> list.getChildCount() == 2 && pane(ui) != null));
        assertTrue(standIn.server.requests().contains("http://api.magazine-server.example/SearchTitle/SearchTitle/1234/lighthouse"));
        assertEquals("Spring 2026", text(list.getChildAt(0), R.id.title));
        assertEquals(StandIn.issue(102).getIssueSynopsis(), text(list.getChildAt(1), R.id.description));
        assertEquals(101, pane(ui).getSearchIssue().Id);
        assertEquals(1, ((GridView) ui.findViewById(R.id.searchIssueGridView)).getCount());

        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, pane(ui).getSearchIssue().Id);

        ((SearchView) ui.findViewById(R.id.menu_search)).setQuery("zebra", true);
        String expected = ui.getString(R.string.search_no_results) + " 'zebra'";
        assertTrue(StandIn.await(() -> expected.equals(text(list.getRootView(), R.id.searchInfoText))));
        assertNull(pane(ui));
    }

    @Test
    public void noIssuesOrUnknownTitleShowError() throws Exception {
        View none = open(false, null).findViewById(R.id.searchInfoText);
        String error = none.getContext().getString(R.string.search_error);
        assertEquals(error, text(none, R.id.searchInfoText));
        assertTrue(standIn.server.requests().isEmpty());

        View unknownTitle = open(true, "9999").findViewById(R.id.searchInfoText);
        assertTrue(StandIn.await(() -> error.equals(text(unknownTitle, R.id.searchInfoText))));
    }
}
