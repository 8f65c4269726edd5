/*
 * Tests VideoPlayer, which receives an Issue and a Picker whose Hyperlink is a video address,
 * chooses between a downloaded copy in the issue folder and the network stream, and closes itself
 * at the end of playback, on a double tap or when streaming is impossible. Every test goes through
 * launch(), which starts the player from a bare Activity and builds it from the intent that start
 * fired. The issue is created in setUp so that the local-copy test writes its file into the same
 * folder the player later looks in.
 */
package com.dorvavo.magclonerreader.reader.picker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private static final String URL = "http://api.magazine-server.example/media/regatta.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    private Issue issue;

    @Before
    public void setUp() throws Exception {
        issue = StandIn.issue(101);
    }

    /**
     * Only Hyperlink is set on the Picker; the player is built from the intent that
     * VideoPlayer.start fired, so the issue and picker have to travel in that intent.
     */
    private VideoPlayer launch() {
        Picker picker = new Picker();
        picker.Hyperlink = URL;
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayer.start(reader, issue, picker);
        return Robolectric.buildActivity(VideoPlayer.class, shadowOf(reader).getNextStartedActivity()).setup().get();
    }

    private static VideoView video(VideoPlayer player) {
        return (VideoView) player.findViewById(R.id.videoView1);
    }

    @Test
    public void playsTheLocalCopyWhenDownloaded() throws Exception {
        // The file name matches the last path segment of URL and sits under video/ in the issue
        // folder; the string concatenation relies on getIssueFolder returning a path that ends in
        // a separator. An empty file is enough, because the assertion only looks at the path
        // handed to the VideoView.
        File file = new File(StorageUtils.getIssueFolder(app, issue) + "video/regatta.mp4");
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertEquals(file.getPath(), shadowOf(video(launch())).getVideoPath());
    }

    @Test
    public void streamsOtherwiseAndClosesAtTheEnd() {
        VideoPlayer player = launch();
        // With no local file the VideoView gets the hyperlink itself as its URI, and with the
        // default connected network no toast appears.
        assertEquals(URL, shadowOf(video(player)).getVideoURIString());
        assertNull(ShadowToast.getLatestToast());
        // Calling the registered completion listener directly simulates the end of playback; the
        // player is then expected to be finishing.
        shadowOf(video(player)).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(player.isFinishing());
    }

    @Test
    public void closesOnADoubleTap() {
        VideoPlayer player = launch();
        VideoView view = video(player);
        // First tap: down at 0 ms and up at 50 ms at point (10,10). A single tap must not close
        // the player.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(player.isFinishing());
        // The second down at 150 ms, 100 ms after the first up and at the same point, completes
        // the double tap and closes the player.
        view.dispatchTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(player.isFinishing());
    }

    @Test
    public void withoutNetworkStreamingShowsTheToastAndCloses() {
        // Clearing the active network leaves no way to stream. Launching without a local file
        // therefore shows the dialog_no_internet toast and finishes at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VideoPlayer player = launch();
        assertEquals(app.getString(R.string.dialog_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }
}
