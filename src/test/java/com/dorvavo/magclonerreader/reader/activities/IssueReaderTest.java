package com.dorvavo.magclonerreader.reader.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.search.SearchIssueUi;
import com.dorvavo.magclonerreader.utils.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import magazineserver.MagazineServer;

@RunWith(RobolectricTestRunner.class)
public class IssueReaderTest {

    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IssueReader open(int id, int page) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueReader.class)
                .putExtra("issue", StandIn.issue(id)).putExtra("page", page);
        return Robolectric.buildActivity(IssueReader.class, intent).setup().get();
    }

    private boolean requested(String path) {
        return server.requests().stream().anyMatch(url -> url.endsWith(path));
    }

    /** Taps a page shown in the pager at a point given as fractions of its image. */
    private void tap(IssueReader reader, int page, float fx, float fy) {
        shadowOf(getMainLooper()).idle();
        ImageView view = reader.viewPager.findViewWithTag(page);
        RectF r = new RectF(0, 0, view.getWidth(), view.getHeight());
        if (view.getDrawable() != null) {
            r.set(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
            view.getImageMatrix().mapRect(r);
        }
        float x = r.left + fx * r.width(), y = r.top + fy * r.height();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensIssueWithPagesAndThumbnails() throws Exception {
        Issue issue = StandIn.issue(101);
        File downloaded = StorageUtils.getPageFile(RuntimeEnvironment.getApplication(), issue, 1);
        downloaded.getParentFile().mkdirs();
        Files.copy(new File(StandIn.DATA, "issues/101/pages/1.png").toPath(), downloaded.toPath());

        IssueReader reader = open(101, 0);
        assertEquals(4, reader.viewPager.getAdapter().getCount());
        assertEquals(4, reader.thumbnailsRecyclerView.getAdapter().getItemCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(StandIn.await(() -> requested("/pages/101/0.png")));
        assertNotNull(((ImageView) reader.viewPager.findViewWithTag(1)).getDrawable());

        tap(reader, 0, 0.9f, 0.9f);
        assertTrue(reader.isThumbnailsVisible());
        assertTrue(StandIn.await(() -> requested("/pages/101/low/2.png")));
        assertFalse(requested("/pages/101/1.png") || requested("/pages/101/low/1.png"));
        reader.thumbnailsRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    @Test
    public void eachPickerKindReachesItsResult() throws Exception {
        IssueReader reader = open(101, 0);
        ShadowActivity activity = shadowOf(reader);
        assertTrue(StandIn.await(() -> reader.hasAudioPickers));

        tap(reader, 0, 0.2f, 0.55f);
        assertEquals(PickerActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        tap(reader, 0, 0.2f, 0.19f);
        assertEquals(2, reader.viewPager.getCurrentItem());

        tap(reader, 2, 0.2f, 0.15f);
        assertEquals(VideoPlayer.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        tap(reader, 2, 0.2f, 0.6f);
        assertEquals(2, activity.getNextStartedActivity().getIntExtra("page", -1));

        String audio = "http://api.magazine-server.example/media/interview.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(reader, 1, 0.2f, 0.15f);
        assertEquals("Interview", ((TextView) reader.findViewById(R.id.audioTitle)).getText().toString());
        assertTrue(StandIn.await(() -> ShadowLog.getLogsForTag("AppServerData").stream()
                .anyMatch(log -> log.msg.contains("Title=audioplayed") && log.msg.contains("LinkID=3"))));

        reader.setCurrentPage(3);
        tap(reader, 3, 0.2f, 0.15f);
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap(reader, 3, 0.2f, 0.35f);
        assertEquals("tel:01632960123", activity.getNextStartedActivity().getDataString());
        tap(reader, 3, 0.2f, 0.55f);
        assertEquals("http://www.harbourlife.example", activity.getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSpreads() throws Exception {
        IssueReader reader = open(101, 2);
        assertEquals(3, reader.viewPager.getAdapter().getCount());
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertEquals(3, reader.toPageNumber(2));
        shadowOf(getMainLooper()).idle();
        View left = reader.viewPager.findViewWithTag(1);
        assertEquals(left.getParent(), reader.viewPager.findViewWithTag(2).getParent());
        reader.setCurrentPage(3);
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    @Test
    public void rightToLeftIssueRunsBackwards() throws Exception {
        IssueReader reader = open(102, 0);
        assertTrue(reader.pageSeekBar.isRtl());
        assertTrue(((LinearLayoutManager) reader.thumbnailsRecyclerView.getLayoutManager()).getReverseLayout());
        assertEquals(2, reader.viewPager.getCurrentItem());
        reader.setCurrentPage(2);
        assertEquals(0, reader.viewPager.getCurrentItem());
    }

    @Test
    public void contentsBookmarksSearchAndBack() throws Exception {
        IssueReader reader = open(101, 0);
        ShadowActivity activity = shadowOf(reader);
        activity.clickMenuItem(R.id.menu_contents);
        assertEquals(View.VISIBLE, reader.contentsLayout.getVisibility());
        ArrayList<View> rows = new ArrayList<>();
        reader.contentsLayout.findViewsWithText(rows, "Page 3", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertEquals(View.GONE, reader.contentsLayout.getVisibility());

        reader.onContextItemSelected(new RoboMenuItem(R.id.menu_bookmark_page));
        reader.setCurrentPage(0);
        reader.readerControls.showBookmarks();
        rows.clear();
        reader.findViewById(R.id.readerBookmarksLayout).findViewsWithText(rows, "Page 3", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertFalse(reader.readerControls.isOpen());

        activity.clickMenuItem(R.id.menu_search);
        ShadowActivity.IntentForResult search = activity.getNextStartedActivityForResult();
        assertEquals(SearchIssueUi.class.getName(), search.intent.getComponent().getClassName());
        activity.receiveResult(search.intent, 5001, new Intent().putExtra(SearchIssueUi.PAGE_EXTRA, 3));
        assertEquals(3, reader.viewPager.getCurrentItem());

        reader.readerControls.showBookmarks();
        reader.contentsLayout.setVisibility(View.VISIBLE);
        reader.onBackPressed();
        assertEquals(View.GONE, reader.contentsLayout.getVisibility());
        assertTrue(reader.readerControls.isOpen());
        reader.onBackPressed();
        assertFalse(reader.readerControls.isOpen());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }
}
