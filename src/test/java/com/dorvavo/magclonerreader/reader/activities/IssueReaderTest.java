/*
 * Robolectric tests that drive IssueReader over issues 101 and 102 from the local MagazineServer.
 * They cover pages and thumbnails, download progress with pause and resume, tapping hyperlink
 * hotspots, landscape spreads, right-to-left order, and the contents, bookmarks, search and back
 * handling. open binds the reader to a real DownloadService whose download starts as soon as the
 * activity is set up, so tests run while pages arrive. settle joins the DownloadTask threads after
 * each test so that one download does not spill into the next test. tap turns fractions of a page
 * image into touch coordinates through the view's image matrix.
 */
package com.dorvavo.magclonerreader.reader.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.DownloadService;
import com.dorvavo.magclonerreader.reader.download.DownloadState;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.search.SearchIssueUi;
import com.dorvavo.magclonerreader.utils.StorageUtils;

import org.junit.After;
import org.junit.Rule;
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
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IssueReaderTest {

    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** Opens the reader, bound to a real DownloadService, whose download starts at once. */
    private IssueReader open(int id, int page) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service's binder is registered so the reader's bindService connects straight to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        // The issue comes from issues.json, and the page extra is the page to open at.
        Intent intent = new Intent(app, IssueReader.class).putExtra("issue", StandIn.issue(id)).putExtra("page", page);
        return Robolectric.buildActivity(IssueReader.class, intent).setup().get();
    }

    /** Waits for the download threads to end. */
    private static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DownloadTask")) {
                // The join is bounded, so a hung thread delays teardown by ten seconds at most.
                thread.join(10000);
            }
        }
    }

    private boolean requested(String path) {
        return standIn.server.requests().stream().anyMatch(url -> url.endsWith(path));
    }

    /** Taps a page shown in the pager at a point given as fractions of its image. */
    private void tap(IssueReader reader, int page, float fx, float fy) {
        // Idling first applies pending layout and image loads before sizes are read.
        shadowOf(getMainLooper()).idle();
        ImageView view = reader.viewPager.findViewWithTag(page);
        RectF r = new RectF(0, 0, view.getWidth(), view.getHeight());
        // With a drawable, its intrinsic bounds are mapped through the image matrix so the
        // fractions refer to where the image is drawn. For example, a 100x200 image scaled by 2
        // and moved right by 10 covers 10..210 by 0..400, so (0.5, 0.5) taps at (110, 200).
        // Without a drawable, the whole view is used.
        if (view.getDrawable() != null) {
            r.set(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
            view.getImageMatrix().mapRect(r);
        }
        float x = r.left + fx * r.width(), y = r.top + fy * r.height();
        long t = SystemClock.uptimeMillis();
        // Down and up 40 ms apart at the same point make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensIssueWithPagesAndThumbnails() throws Exception {
        Issue issue = StandIn.issue(101);
        // Page 1 is placed on disk first, so the reader can show it without fetching it; the later
        // check confirms it is never requested.
        File downloaded = StorageUtils.getPageFile(RuntimeEnvironment.getApplication(), issue, 1);
        downloaded.getParentFile().mkdirs();
        Files.copy(new File(StandIn.DATA, "issues/101/pages/1.png").toPath(), downloaded.toPath());

        IssueReader reader = open(101, 0);
        assertEquals(4, reader.viewPager.getAdapter().getCount());
        assertEquals(4, reader.thumbnailsRecyclerView.getAdapter().getItemCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(StandIn.await(() -> requested("/pages/101/0.png")));
        assertNotNull(((ImageView) reader.viewPager.findViewWithTag(1)).getDrawable());

        // A tap near the lower right of page 0 brings up the thumbnail strip.
        tap(reader, 0, 0.9f, 0.9f);
        assertTrue(reader.isThumbnailsVisible());
        // the download runs meanwhile, so the thumbnail comes from the server or from disk
        assertTrue(StandIn.await(() -> ((ImageView) reader.thumbnailsRecyclerView.findViewHolderForAdapterPosition(2).itemView).getDrawable() != null));
        // Neither the full nor the low-resolution image of page 1 is requested, because the file
        // was already on disk.
        assertFalse(requested("/pages/101/1.png") || requested("/pages/101/low/1.png"));
        // In this portrait, left-to-right layout, thumbnail 2 moves the pager to item 2.
        reader.thumbnailsRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    /**
     * Opens issue 101 and runs the main looper a task at a time until the first page's progress
     * message has been handled. Holding the main queue's lock while the reader opens keeps the
     * download's messages out until then.
     */
    private IssueReader openDownloading() throws Exception {
        IssueReader reader;
        synchronized (getMainLooper().getQueue()) {
            reader = open(101, 0);
        }
        ShadowPausedLooper looper = Shadow.extract(getMainLooper());
        // Tasks run one at a time rather than idling the looper, so the loop stops at the first
        // progress message, before later pages are handled. The loop runs at most 500 rounds and
        // sleeps 20 ms whenever the queue is empty.
        for (int i = 0; i < 500 && reader.getDownloadState() != DownloadState.DOWNLOADING; i++) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(DownloadState.DOWNLOADING, reader.getDownloadState());
        return reader;
    }

    @Test
    public void downloadShowsProgressPausesResumesAndCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Issue issue = StandIn.issue(101);
        IssueReader reader = openDownloading();
        ProgressBar bar = reader.findViewById(R.id.readerProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // One page handled out of four gives 25 percent.
        assertEquals(25, bar.getProgress());
        assertTrue(reader.downloadMenuItem.isVisible());

        // The same menu item pauses and then resumes.
        shadowOf(reader).clickMenuItem(R.id.menu_download);
        assertEquals(DownloadState.PAUSED, reader.getDownloadState());
        // The paused thread ends before resuming, so only one DownloadTask runs at a time.
        settle();
        shadowOf(reader).clickMenuItem(R.id.menu_download);
        assertEquals(DownloadState.DOWNLOADING, reader.getDownloadState());
        assertTrue(StandIn.await(() -> reader.getDownloadState() == DownloadState.DOWNLOAD_COMPLETE));
        // Completion fills the bar, then hides it along with the download menu item.
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(reader.downloadMenuItem.isVisible());
        assertEquals(4, new File(StorageUtils.getIssueFolder(app, issue)).list((dir, name) -> name.endsWith(".png")).length);

        // with only the last page left on disk, the reader still reaches the end, without fetching it again
        for (int page = 0; page < 3; page++) {
            StorageUtils.getPageFile(app, issue, page).delete();
        }
        // The number of requests so far, so that only the second reader's requests are checked.
        int seen = standIn.server.requests().size();
        IssueReader again = openDownloading();
        assertTrue(StandIn.await(() -> again.getDownloadState() == DownloadState.DOWNLOAD_COMPLETE));
        assertTrue(standIn.server.requests().stream().skip(seen).noneMatch(url -> url.endsWith("/pages/101/3.png")));
    }

    @Test
    public void eachPickerKindReachesItsResult() throws Exception {
        IssueReader reader = open(101, 0);
        ShadowActivity activity = shadowOf(reader);
        // hasAudioPickers turning true shows the hyperlink data has loaded, so the taps below hit
        // live hotspots.
        assertTrue(StandIn.await(() -> reader.hasAudioPickers));

        // The hotspots sit at fixed fractions of each page in the server's data; on page 0, one
        // opens PickerActivity and one jumps to page 2.
        tap(reader, 0, 0.2f, 0.55f);
        assertEquals(PickerActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        tap(reader, 0, 0.2f, 0.19f);
        assertEquals(2, reader.viewPager.getCurrentItem());

        tap(reader, 2, 0.2f, 0.15f);
        assertEquals(VideoPlayer.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        tap(reader, 2, 0.2f, 0.6f);
        assertEquals(2, activity.getNextStartedActivity().getIntExtra("page", -1));

        String audio = "http://api.magazine-server.example/media/interview.mp3";
        // The audio URL is registered with ShadowMediaPlayer as 1000 ms long and ready after 0 ms,
        // so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(reader, 1, 0.2f, 0.15f);
        assertEquals("Interview", ((TextView) reader.findViewById(R.id.audioTitle)).getText().toString());
        // Playing the audio is also reported as a stats event, seen in the AppServerData log as
        // audioplayed with LinkID 3.
        assertTrue(StandIn.await(() -> ShadowLog.getLogsForTag("AppServerData").stream()
                .anyMatch(log -> log.msg.contains("Title=audioplayed") && log.msg.contains("LinkID=3"))));

        // The pager moves to page 3 so that its view is present for the taps.
        reader.setCurrentPage(3);
        tap(reader, 3, 0.2f, 0.15f);
        Intent chooser = activity.getNextStartedActivity();
        // Sharing goes through a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap(reader, 3, 0.2f, 0.35f);
        assertEquals("tel:01632960123", activity.getNextStartedActivity().getDataString());
        tap(reader, 3, 0.2f, 0.55f);
        assertEquals("http://www.harbourlife.example", activity.getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSpreads() throws Exception {
        // In landscape, four pages make three pager items: page 0 alone, pages 1 and 2 as a
        // spread, then page 3. Opening at page 2 therefore lands on item 1, item 2 maps back to
        // page 3, and pages 1 and 2 share a parent view.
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
        // Issue 102 runs backwards, with a reversed seek bar and thumbnail list: page 0 is the
        // last item, 2, and page 2 is item 0.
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
        // Row labels count from 1, so "Page 3" is pager item 2; choosing it also closes the
        // contents.
        reader.contentsLayout.findViewsWithText(rows, "Page 3", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertEquals(View.GONE, reader.contentsLayout.getVisibility());

        // Bookmarks the current item, 2, then moves away so the bookmark row has somewhere to
        // return to.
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
        // The search result's page extra lands on item 3 directly, unlike the 1-based row labels.
        activity.receiveResult(search.intent, 5001, new Intent().putExtra(SearchIssueUi.PAGE_EXTRA, 3));
        assertEquals(3, reader.viewPager.getCurrentItem());

        reader.readerControls.showBookmarks();
        reader.contentsLayout.setVisibility(View.VISIBLE);
        // With contents and bookmarks both open, the first back closes contents, the second closes
        // the controls, and only the third finishes the activity.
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
