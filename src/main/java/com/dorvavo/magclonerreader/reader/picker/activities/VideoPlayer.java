/*
 * Plays one video of an issue full screen, from the local copy if it was downloaded and otherwise
 * streamed from its URL. Callers go through start, which packs the issue, the picker's link and a
 * seek offset into intent extras; onCreate reads them back, chooses the source, wires the media
 * controller, touch gestures and player listeners, and starts playback. Audio focus is requested
 * in onResume and given back in onPause or on a permanent focus loss. The activity closes itself
 * on the back key, a double tap, the end of the video, or missing network when it would have to
 * stream.
 */
package com.dorvavo.magclonerreader.reader.picker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.utils.AmazonChecker;
import com.dorvavo.magclonerreader.utils.StorageUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

public class VideoPlayer extends BaseActivity {

    /**
     * Keys shared by start and onCreate; changing one without the other makes onCreate read null
     * or 0.
     */
    private static final String      EXTRA_ISSUE                  = "issue";
    private static final String      EXTRA_URL                    = "url";
    private static final String      EXTRA_SEEK_TO                = "keyseekto";
    private              VideoView   videoView                    = null;
    private              AudioManager audioManager;
    private              GestureDetector gestureDetector;
    /**
     * Only a permanent AUDIOFOCUS_LOSS is acted on, by giving focus back; transient losses,
     * ducking and regained focus fall through the switch with no action.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(focusListener);
                    break;
            }
        }
    };

    /**
     * Call from a reader to launch the video player
     */
    public static void start(Context context, Issue issue, Picker videoPicker) {
        // An offset of 0 means play from the beginning, because onCreate only seeks when the value
        // is above 0.
        start(context, issue, videoPicker, 0);
    }

    public static void start(Context context, Issue issue, Picker videoPicker, int seekTo) {
        Intent iVideo = new Intent(context, VideoPlayer.class);
        iVideo.putExtra(EXTRA_ISSUE, issue);
        // Only the picker's Hyperlink is passed on. It is used both as the stream URL and to find
        // the downloaded copy.
        iVideo.putExtra(EXTRA_URL, videoPicker.Hyperlink);
        iVideo.putExtra(EXTRA_SEEK_TO, seekTo);
        context.startActivity(iVideo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is requested here and abandoned in onPause, so it is held only while the player is
        // in the foreground. audioManager is assigned early in onCreate, before it can return, and
        // onCreate always runs before onResume.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the request in onResume, using the same listener instance.
        audioManager.abandonAudioFocus(focusListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        videoView = (VideoView) findViewById(R.id.videoView1);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Read the launch extras
        Bundle extras = getIntent().getExtras();
        String videoUrl = extras.getString(EXTRA_URL);
        Issue issueObject = extras.getParcelable(EXTRA_ISSUE);
        // getInt yields 0 when the key is absent, which skips the seek below.
        int seekTo = extras.getInt(EXTRA_SEEK_TO);
        boolean streaming = true;
        String videoPath = null;
        // Check if video is downloaded
        if(StorageUtils.isDownloaded(getApplicationContext(), issueObject, videoUrl)){
            streaming = false;
            // The local path is the issue folder, then "video/", then the name StorageUtils
            // derives from the URL, so a downloaded video must sit under that subfolder to be
            // found.
            videoPath = StorageUtils.getIssueFolder(this, issueObject)+ "video/" + StorageUtils.getFileName(videoUrl);
        }

        if(streaming){
            // Network check
            if(!AmazonChecker.isNetworkAvailable(getApplicationContext())){
                Toast.makeText(this, R.string.dialog_no_internet, Toast.LENGTH_LONG).show();
                finish();
                // Returning here keeps the rest of the player setup from running on an activity
                // that is already finishing.
                return;
            }
            // Load video in video player from the URL
            videoView.setVideoURI(Uri.parse(videoUrl));
        } else {
            // Load video in video player from local storage
            videoView.setVideoPath(videoPath);
        }

        // Seek if necessary
        if(seekTo > 0){
            try {
                // The offset is in milliseconds, as VideoView.seekTo expects.
                videoView.seekTo(seekTo);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // - Gesture to close on double tap anywhere on view
        gestureDetector = new GestureDetector(this, new DoubleTapListener());

        // The controller was built with this activity as its context, so the cast is valid. Back
        // finishes the activity, and the event still goes to super so the controller handles it as
        // usual.
        MediaController mc = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ((Activity) getContext()).finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // The bottom padding equal to the navigation bar height keeps the controls above the bar,
        // which the layout flags in onWindowFocusChanged let content extend under.
        applyNavigationBarPadding(mc);
        videoView.setMediaController(mc);
        videoView.requestFocus();
        videoView.setKeepScreenOn(true);

        // Double tap to exit
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is fed to the detector, and false is returned so VideoView's own
                // touch handling, such as showing the controller, still runs.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        videoView.start();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Video has been loaded, hide the loading spinner
                LinearLayout linProgressVideo = (LinearLayout) findViewById(R.id.linProgressVideo);
                linProgressVideo.setVisibility(View.GONE);
            }
        });

        // Close the player when the video ends
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is stopped, reset and released before finishing; a failure there is
                // only logged, so finish still runs.
                try {
                    mp.stop();
                    mp.reset();
                    mp.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
            }

        });
    }

    private void applyNavigationBarPadding(MediaController controller) {
        controller.setPadding(0, 0, 0, getNavigationBarHeight(this));
    }

    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when it does not exist, and
     * the method then returns 0, which means no padding.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the system bars in immersive sticky mode whenever the window gains focus.
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again each time the window regains focus, for example after
        // a dialog or on returning from another app.
        if (hasFocus) {
            try {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * onDoubleTapEvent fires for the down, move and up events of the second tap; the first of them
     * already finishes the activity.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            finish();
            return true;
        }
    }
}
