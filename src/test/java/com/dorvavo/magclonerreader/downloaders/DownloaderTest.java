/*
 * Robolectric tests of Downloader binding to a DownloadService and running its DownloadTask on
 * issue 101 from the local MagazineServer. setUp gives the created service's binder to
 * bindService, and onConnected starts the download with no pages done and 1 as the last argument.
 * Progress messages add their page number to pages, and completion messages increment completed.
 * The progress handler can pause the task from the download thread, which tests stopping between
 * pages. Tests wait by idling the main looper through StandIn.await.
 */
package com.dorvavo.magclonerreader.downloaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.utils.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<Integer> pages = new ArrayList<>();
    /**
     * Set by the test thread and read on the download thread inside sendMessageAtTime, hence
     * volatile.
     */
    private volatile boolean pauseOnPage;
    private int completed;
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    private Issue issue;
    private Downloader downloader;

    @Before
    public void setUp() throws Exception {
        issue = StandIn.issue(101);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Robolectric does not bind services by itself; registering the service's binder makes
        // bindService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // handleMessage runs on the main looper when the test idles it, so pages is appended only
        // on the main thread.
        final Handler progress = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // On the download thread, so the pause lands before the next page starts.
                if (pauseOnPage) {
                    task().pauseDownload();
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }

            @Override
            public void handleMessage(Message msg) {
                assertEquals(101, msg.getData().getInt("issueid"));
                pages.add(msg.getData().getInt("pagenumber"));
            }
        };
        downloader = new Downloader(new Downloader.DownloaderCallbacks() {
            public Handler getDownloadHandler() {
                return progress;
            }

            public Handler getCompleteHandler() {
                // A new handler per call; each completion message bumps the shared counter.
                return new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        completed++;
                    }
                };
            }

            public void onConnected() {
                // Starting here means the service is bound before task() reaches it.
                task().startDownload(issue, new ArrayList<Integer>(), 1);
            }
        });
    }

    @After
    public void tearDown() {
        downloader.unbind(app);
    }

    private DownloadTask task() {
        return downloader.getDownloadService().getDownloadTask();
    }

    @Test
    public void downloadsEveryPageThenTheVideos() throws Exception {
        downloader.bind(app);
        assertTrue(StandIn.await(() -> completed == 1));
        // The page passed at start (1) is fetched first, then the rest from 0 up, while
        // getDownloadedPages lists them in ascending order.
        assertEquals(Arrays.asList(1, 0, 2, 3), pages);
        assertEquals(Arrays.asList(0, 1, 2, 3), task().getDownloadedPages());
        assertArrayEquals(Files.readAllBytes(new File(StandIn.DATA, "issues/101/pages/3.png").toPath()),
                Files.readAllBytes(StorageUtils.getPageFile(app, issue, 3).toPath()));
        // The video is stored under the last segment of its URL in the issue's video/ folder, so
        // its length must match the source media.
        File video = new File(StorageUtils.getIssueFolder(app, issue) + "video/regatta.mp4");
        assertEquals(new File(StandIn.DATA, "media/regatta.mp4").length(), video.length());
        assertEquals(1, completed);
    }

    @Test
    public void pauseStopsAfterThePageAndStartResumesWithTheRest() throws Exception {
        // A one-byte file for page 2 acts as a page already on disk; it must survive the resumed
        // download unchanged.
        File old = StorageUtils.getPageFile(app, issue, 2);
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {7});
        pauseOnPage = true;
        downloader.bind(app);
        assertTrue(StandIn.await(() -> pages.size() == 1));
        // Extra wait and idle so that any page sent after the pause would show up; only page 1 is
        // reported.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), pages);
        // Page 2 counts as downloaded because its file already exists, though no message was sent
        // for it.
        assertEquals(Arrays.asList(1, 2), task().getDownloadedPages());

        pauseOnPage = false;
        // Resuming with the downloaded list and page 0 fetches only pages 0 and 3; page 2 is
        // neither requested nor overwritten.
        task().startDownload(issue, task().getDownloadedPages(), 0);
        assertTrue(StandIn.await(() -> completed == 1));
        assertEquals(Arrays.asList(1, 0, 3), pages);
        assertEquals(1, old.length());
        assertTrue(standIn.server.requests().stream().noneMatch(r -> r.endsWith("/pages/101/2.png")));
    }

    @Test
    public void aMissingPageStopsTheDownloadWithoutCompleting() throws Exception {
        // The page count is raised past what the server holds, so the request for page 4 fails.
        issue.PageCount = 5;
        downloader.bind(app);
        assertTrue(StandIn.await(() -> standIn.server.requests().stream().anyMatch(r -> r.endsWith("/pages/101/4.png"))));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 0, 2, 3), pages);
        assertEquals(0, completed);
        // The folder holds just the four pages: the download stops at the missing page, so no
        // video folder is created and no completion is sent.
        assertEquals(4, new File(StorageUtils.getIssueFolder(app, issue)).list().length);
    }
}
