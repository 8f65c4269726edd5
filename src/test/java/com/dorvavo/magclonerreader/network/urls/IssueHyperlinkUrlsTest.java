/*
 * Robolectric tests of the issue-hyperlinks request: the URL that IssueHyperlinkUrls builds from
 * an issue and an account, and the reply that HomeLayoutService delivers from the local
 * MagazineServer. fetch passes the same list as both the success and the error listener, so
 * whichever fires first becomes its only element. It then waits for that element by idling the
 * main looper.
 */
package com.dorvavo.magclonerreader.network.urls;

import static org.junit.Assert.*;

import android.content.Context;

import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.account.AccountData;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.network.HomeLayoutService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class IssueHyperlinkUrlsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    private Object fetch(Issue issue) throws InterruptedException {
        List<Object> reply = new ArrayList<>();
        HomeLayoutService.getInstance(context).getIssueHyperlinks(context, issue, false, reply::add, reply::add);
        assertTrue(StandIn.await(() -> !reply.isEmpty()));
        return reply.get(0);
    }

    @Test
    public void urlOrderAndPickersFromServer() throws Exception {
        Issue issue = StandIn.issue(101);
        // Only the account's guid reaches the URL, as its last path segment, and the true flag
        // becomes custom=1.
        AccountData.AccountDetails account = new AccountData.AccountDetails("", "", false, "", "guid", "");
        assertEquals("http://api.magazine-server.example/GetIssueHyperlinks/GetIssueHyperlinks/"
                + issue.getTitleGuid() + "/101/guid?custom=1",
                IssueHyperlinkUrls.getIssueHyperlinks(context, issue, true, account));

        // The TreeSet drops repeated link types and sorts them, so the string does not depend on
        // the server's order.
        TreeSet<Integer> kinds = new TreeSet<>();
        for (Object picker : (ArrayList<?>) fetch(issue)) {
            kinds.add(((Picker) picker).LinkTypeId);
        }
        assertEquals("[1, 2, 4, 8, 32, 128, 256, 4096]", kinds.toString());
    }

    @Test
    public void unknownIssueGoesToErrorListener() throws Exception {
        Issue issue = StandIn.issue(101);
        // The server has no data for this id, so the request fails and a VolleyError arrives
        // instead of a list.
        issue.Id = 999;
        assertTrue(fetch(issue) instanceof VolleyError);
    }
}
