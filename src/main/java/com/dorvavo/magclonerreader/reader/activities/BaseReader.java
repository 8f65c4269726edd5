/*
 * Runs an abstract Android reader screen for a magazine issue: a page pager, an overlay of page
 * thumbnails with a seek bar, a contents panel, a sliding toolbar, audio and link pickers, and
 * background download progress. The visibility of thumbnailsBackground is the shared flag for
 * "controls shown"; toggleSystemUi, showControls, hideControls and the system UI listener all read
 * it to keep the overlay, toolbar and system bars in step. Subclasses are expected to set issue
 * (and customIssue for custom builds), call initDownloader, and implement the page count, download
 * and status bar padding hooks. Download progress arrives as handler messages that update the
 * progress bar, the menu item and the thumbnails. Reading time, page time and picker taps are
 * reported through tracker.
 */
package com.dorvavo.magclonerreader.reader.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.analytics.EventTracker;
import com.dorvavo.magclonerreader.database.stats.ReadingStats;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.Downloader;
import com.dorvavo.magclonerreader.network.HomeLayoutService;
import com.dorvavo.magclonerreader.prefs.ReaderPrefs;
import com.dorvavo.magclonerreader.reader.callbacks.ReaderCallbacks;
import com.dorvavo.magclonerreader.reader.controls.ReaderControls;
import com.dorvavo.magclonerreader.reader.download.DownloadState;
import com.dorvavo.magclonerreader.reader.picker.AudioPlayerView;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.utils.LayoutUtils;
import com.dorvavo.magclonerreader.reader.utils.ReadingTracker;
import com.dorvavo.magclonerreader.reader.views.CustomViewPager;
import com.dorvavo.magclonerreader.reader.views.ReversibleSeekBar;
import com.dorvavo.magclonerreader.ui.ActivityWebView;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.utils.AmazonChecker;
import com.dorvavo.magclonerreader.utils.AppHelper;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogHelper;
import com.dorvavo.magclonerreader.utils.Logger;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseReader extends BaseActivity implements ReaderCallbacks {

    private static final String TAG = "BaseReader";

    /**
     * Duration in milliseconds of the fade in and fade out of the thumbnails background.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * Key names kept for subclasses, for example as intent extra or saved state keys.
     */
    protected static final String issueKey = "issue";
    protected static final String pageKey = "page";

    protected ReversibleSeekBar pageSeekBar;
    protected LinearLayout contentsLayout;
    protected ReaderControls readerControls;
    protected UnderlinePageIndicator pageIndicator;
    protected RecyclerView thumbnailsRecyclerView;
    private Animation inFromBottomAnimation;
    private Animation inFromLeftAnimation;
    private Animation outToLeftAnimation;
    private LinearLayoutManager thumbnailLayoutManager;
    protected CustomViewPager viewPager;
    private View thumbnailsBackground;

    protected Issue issue;
    protected CustomIssue customIssue;

    private DownloadProgressHandler downloadHandler;
    /**
     * Starts as complete, so the progress bar and download menu item stay hidden until the first
     * progress message moves the state to DOWNLOADING.
     */
    private DownloadState downloadState = DownloadState.DOWNLOAD_COMPLETE;
    private ProgressBar progressBar;

    private View decorView;

    protected Context context;
    private AudioPlayerView audioView;
    private MenuItem audioMenuItem;
    protected boolean hasAudioPickers;
    /**
     * Turned off in onPause and turned back on one second after onResume, so system UI changes in
     * that window do not toggle the controls.
     */
    private boolean systemUiListenerEnabled = true;
    protected EventTracker tracker;
    /**
     * startTime measures the whole visit for the read time sent in onPause; pageStartTime is reset
     * by logPageRead to time each page on its own.
     */
    private long startTime;
    private long pageStartTime;

    private FrameLayout rootLayout;

    protected Downloader downloader;
    protected int totalPages;
    /**
     * Baseline taken from getDownloadedPageCount in initDownloader and raised by one for each
     * progress message, so the percentage counts pages fetched before this screen opened.
     */
    private int downloadedPageCount;
    protected MenuItem downloadMenuItem;

    private ShareActionProvider shareActionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Only on devices that the AmazonChecker check flags and that are not tablets is the
        // window made fullscreen here; tablets handle their bars through the system UI flags
        // instead.
        if (AmazonChecker.isAmazon(context) && !DeviceUtils.isTablet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        tracker = AmazonChecker.getEventTracker(context);
        // Both timers start together when the screen is created.
        startTime = pageStartTime = System.currentTimeMillis();

        decorView = getWindow().getDecorView();

        // On tablets, keeps the thumbnail overlay in step when the user swipes the system bars in
        // or out.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                //keep the controls in step with the system ui visibility
                if (systemUiListenerEnabled && DeviceUtils.isTablet()) {

                    // The bars count as visible while the hide navigation bit is clear.
                    boolean systemUiVisible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;

                    // With the thumbnails shown, they count as hidden only when the status bar is
                    // hidden too.
                    if (!systemUiVisible && thumbnailsBackground.getVisibility() == View.VISIBLE) {
                        systemUiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                    }

                    Logger.debug(TAG, "SystemUi: " + systemUiVisible);

                    if (systemUiVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
            }
        });

    }

    /**
     * Records the issue open in the stats store and the reading tracker, then builds the
     * Downloader whose callbacks route progress to DownloadProgressHandler and completion to
     * ProgressHideHandler; issue must be set before this is called.
     */
    protected void initDownloader(Intent intent) {

        ReadingStats.recordIssueOpen(getApplicationContext(), issue);

        ReadingTracker.recordOpen(context, issue);

        // Read once here so the progress percentage starts from pages already on disk.
        downloadedPageCount = getDownloadedPageCount();

        final BaseReader reader = this;
        downloader = new Downloader(new Downloader.DownloaderCallbacks() {

            @Override
            public Handler getDownloadHandler() {
                // Created lazily and then reused, so all progress messages go to one handler while
                // this screen lives.
                if (downloadHandler == null) {
                    downloadHandler = new DownloadProgressHandler(reader);
                }
                return downloadHandler;
            }

            @Override
            public Handler getCompleteHandler() {
                // A fresh handler per call, holding the reader weakly like the progress handler.
                return new ProgressHideHandler(reader);
            }

            @Override
            public void onConnected() {
                // When the download service connects and the subclass reports pages still missing,
                // the subclass resumes the download.
                if (!isDownloadComplete()) {
                    startDownload();
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        configureActionBar();

        rootLayout = (FrameLayout) findViewById(R.id.readerRootLayout);

        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        //do stuff after it has been laid out!
        ViewTreeObserver vtObserver = viewPager.getViewTreeObserver();
        // The pager has no size until its first layout pass, so onLayoutReady is deferred until
        // then.
        vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                onLayoutReady();
                // Removing the listener right away makes onLayoutReady run once rather than on
                // every later layout.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.readerUnderlinePageIndicator);

        thumbnailsBackground = findViewById(R.id.readerThumbnailsBackground);
        // Tapping the dimmed background behind the thumbnails closes the overlay and hides the
        // bars.
        thumbnailsBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideControls();
                hideSystemUi();
            }
        });

        thumbnailsRecyclerView = (RecyclerView) findViewById(R.id.reader_recyclerview_thumbnails);
        // Must run after thumbnailsRecyclerView is found and uses issue and customIssue, so those
        // must already be set.
        setupThumbnails();

        inFromBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.in_from_bottom);

        inFromLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
        outToLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
        pageSeekBar = (ReversibleSeekBar) findViewById(R.id.readerSeekBar);

        // Custom issues are always laid out left to right; only a regular issue's own flag can
        // reverse the seek bar.
        pageSeekBar.setIsRtl(customIssue == null && issue.getIsRtl());

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags scroll the thumbnails; progress set in code (from the thumbnail
                // scroll listener or showControls) is ignored here, so the two listeners do not
                // feed each other endlessly.
                if (fromUser) {
                    thumbnailsRecyclerView.scrollToPosition(progress);
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        contentsLayout = (LinearLayout) findViewById(R.id.readerContentsLayout);

        progressBar = (ProgressBar) findViewById(R.id.readerProgressBar);

        // The overlay starts closed, and hiding it also hides the system UI and slides the toolbar
        // up.
        hideControls();

        loadButtonColour();
    }

    private void loadButtonColour() {
        // For special titles the home layout is fetched and its button colour tints the progress
        // bar, page indicator and seek bar; errors leave the default colours.
        if (AppHelper.isSpecialTitle(context)) {
            HomeLayoutService.getInstance(context).loadHomeLayout(context, issue, new Response.Listener<GetHomeLayout>() {
                @Override
                public void onResponse(GetHomeLayout response) {
                    // setProgressTintList needs Lollipop, so older devices keep the default
                    // colours even on success.
                    if (response != null && DeviceUtils.isLollipop()) {
                        progressBar.setProgressTintList(ColorStateList.valueOf(response.value.getButtonColour()));
                        pageIndicator.setSelectedColor(response.value.getButtonColour());
                        pageSeekBar.setColour(response.value.getButtonColour());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    private void setupThumbnails() {
        ViewGroup.LayoutParams lp = thumbnailsRecyclerView.getLayoutParams();

        // The subclass decides the thumbnail strip height through applyStatusBarPadding.
        lp.height = applyStatusBarPadding();
        thumbnailsRecyclerView.setLayoutParams(lp);

        thumbnailsRecyclerView.setHasFixedSize(true);
        thumbnailLayoutManager = new LinearLayoutManager(this);
        thumbnailLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Reversed layout for right to left regular issues, matching the seek bar direction set in
        // setupToolbar.
        thumbnailLayoutManager.setReverseLayout(customIssue == null && issue.getIsRtl());
        thumbnailsRecyclerView.setLayoutManager(thumbnailLayoutManager);

        thumbnailsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            // Holds the first visible thumbnail from the previous scroll event so the seek bar is
            // only moved when that position changes.
            public int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int pos =  thumbnailLayoutManager.findFirstVisibleItemPosition();
                // Scrolling the strip by hand moves the seek bar to the first visible thumbnail,
                // e.g. scrolling until thumbnail 7 leads sets progress 7.
                if (pos != lastVisiblePosition) {
                    pageSeekBar.setProgress(pos);
                    lastVisiblePosition = pos;
                }
            }
        });
    }

    /**
     * Shows the up arrow and the issue name as title, then leaves the toolbar INVISIBLE;
     * showTitleBar relies on that state to place it above the screen before sliding it in the
     * first time.
     */
    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        if (issue != null) {
            // When the guid resource matches this value and a title name exists, the title reads
            // "title name | issue name"; otherwise it is only the issue name.
            if (getString(R.string.guid).equals("Pocketmags") && issue.getTitleName() != null) {
                toolbar.setTitle(issue.getTitleName() + " | " + issue.getName());
            } else {
                toolbar.setTitle(issue.getName());
            }
        }
        toolbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hook run once after the pager's first layout; does nothing here.
     */
    protected void onLayoutReady() {

    }

    /**
     * Hides and shows the Navigation Bar and Title Bar
     */
    protected void toggleSystemUi() {
        // GONE means the overlay is fully closed; during the hide fade the background is still
        // VISIBLE, so a toggle in that window hides again rather than reopening.
        if (thumbnailsBackground.getVisibility() == View.GONE) {
            showControls();
            showSystemUi();
        } else {
            hideControls();

        }
    }

    private void showSystemUi() {
            // Tablets keep the layout stable under bars that overlay the content; phones only
            // clear the low profile flag on the pager.
            if(DeviceUtils.isTablet()) {
                if (decorView != null) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            } else {
                if (viewPager != null) {
                    viewPager.setSystemUiVisibility(0);
                }
            }
    }

    protected void hideSystemUi() {
            // Tablets add immersive fullscreen and hidden navigation on top of the stable layout
            // flags; phones only dim the bars with low profile mode.
            if (DeviceUtils.isTablet()) {
                if (decorView != null) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            } else {
                if (viewPager != null) {
                    viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
    }


    /**
     * Opens the overlay only when it is not already visible: slides the toolbar down, syncs the
     * thumbnails and seek bar to the current page, closes the contents and reader controls, then
     * fades and slides the overlay in.
     */
    private void showControls() {
        if (thumbnailsBackground.getVisibility() != View.VISIBLE) {
            showTitleBar();

            //scroll the thumbnails to the current page
            int gotoPage = viewPager.getCurrentItem();

            // In landscape double page mode each pager item holds two pages, so item n maps to
            // page index 2n - 1; e.g. item 3 gives 5, and item 0 gives -1, which is clamped to 0
            // below.
            if (LayoutUtils.getPageLayout(context) == LayoutUtils.PageLayout.LANDSCAPE_DOUBLE_PAGE
                                              && customIssue == null) {
                gotoPage = (gotoPage * 2) - 1;
            }

            if (gotoPage < 0) {
                gotoPage = 0;
            }

            // The computed index is passed through issue.getPageNumber before the strip scrolls
            // and the seek bar moves.
            thumbnailsRecyclerView.scrollToPosition(issue.getPageNumber(gotoPage));

            pageSeekBar.setProgress(issue.getPageNumber(gotoPage));

            hideContents();

            if (readerControls != null) {
                readerControls.hide();
            }

            // The background is made visible before the fade starts, because its visibility is the
            // state flag read elsewhere.
            thumbnailsBackground.setVisibility(View.VISIBLE);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(thumbnailsBackground, "alpha", 0f, 1f);
            fadeIn.setDuration(ANIMATION_DURATION);
            fadeIn.start();


            // One shared slide-in animation is started on both the strip and the seek bar.
            thumbnailsRecyclerView.setVisibility(View.VISIBLE);
            thumbnailsRecyclerView.startAnimation(inFromBottomAnimation);

            pageSeekBar.setVisibility(View.VISIBLE);
            pageSeekBar.startAnimation(inFromBottomAnimation);
        }
    }



    /**
     * Always hides the system UI and slides the toolbar up; the overlay fade and slide run only if
     * the background is not already GONE.
     */
    protected void hideControls() {
        hideSystemUi();
        hideTitleBar();

        // The background alpha fades from 1 to 0 and the strip and seek bar slide down.
        if (thumbnailsBackground.getVisibility() != View.GONE) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(thumbnailsBackground, "alpha", 1f, 0f);
            fadeOut.setDuration(ANIMATION_DURATION);
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Only at the end of the fade does the background become GONE, which marks the
                    // overlay as closed for toggleSystemUi and isThumbnailsVisible.
                    thumbnailsBackground.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            fadeOut.start();

            thumbnailsRecyclerView.startAnimation(createHideAnimation(thumbnailsRecyclerView));
            pageSeekBar.startAnimation(createHideAnimation(pageSeekBar));
        }
    }

    private void showTitleBar() {
        // The first time, the toolbar is still INVISIBLE from configureActionBar, so it is made
        // visible and moved one height above the top before sliding back to 0.
        if (toolbar.getVisibility() == View.INVISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setY(-toolbar.getHeight());
        }
        toolbar.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(2f))
                .start();
    }

    private void hideTitleBar() {
        toolbar.animate()
                .translationY(-toolbar.getHeight())
                .setInterpolator(new AccelerateInterpolator(2f))
                .start();
    }

    /**
     * A new out-to-bottom animation is loaded for each view, so each one is set GONE by its own
     * listener when its slide ends.
     */
    private Animation createHideAnimation(final View view) {
        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.out_to_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (readerControls != null) {
            readerControls.onContextItemClicked();
        }
        // Returning false lets normal context menu processing go on after the reader controls are
        // told.
        return false;
    }

    private void showContents() {
        if (contentsLayout != null) {
            contentsLayout.setVisibility(View.VISIBLE);
            contentsLayout.startAnimation(inFromLeftAnimation);
        }
    }

    /**
     * Only acts on a visible contents panel, so the slide-out is not replayed on a panel already
     * hidden.
     */
    protected void hideContents() {
        if(contentsLayout != null && contentsLayout.getVisibility() == View.VISIBLE) {
            contentsLayout.setVisibility(View.GONE);
            contentsLayout.startAnimation(outToLeftAnimation);
        }
    }

    /**
     * Shows the how-to dialog the first time, or always when forced from the help menu; regular
     * and custom issues keep separate seen flags and separate dialogs.
     */
    protected void showHowToIfNeeded(boolean forceShow) {
        boolean showHowToRead = !ReaderPrefs.hasSeenHowTo(context, customIssue != null);
        if (showHowToRead || forceShow) {
            if (customIssue == null) {
                DialogHelper.showHowToRead(this);
            } else {
                DialogHelper.showHowToReadCustom(this);
            }
            // Marked seen after showing, so later calls without force do nothing.
            ReaderPrefs.setHowToSeen(context, true, customIssue != null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the contents panel first, then open reader controls, and only then leaves
        // the screen.
        if (contentsLayout != null && contentsLayout.getVisibility() == View.VISIBLE) {
            hideContents();
        } else if (readerControls!= null && readerControls.isOpen()) {
            readerControls.hide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes an open thumbnail overlay first, then moves the page indicator only when the pager is
     * not already on that item.
     */
    protected void setCurrentPage(int page) {
        if(thumbnailsBackground.getVisibility() == View.VISIBLE) {
            toggleSystemUi();
        }
        if (viewPager.getCurrentItem() != page) {
            Logger.debug(TAG, "setCurrentItem: " + page);
            pageIndicator.setCurrentItem(page);
        }
    }

    /**
     * Toggles the overlay only when both the contents panel and reader controls are closed; a tap
     * with either one open just closes it, since both are always closed afterwards.
     */
    @Override
    public void onSingleTap(MotionEvent event, int viewWidth, int viewHeight) {
        //only toggle the controls when the contents and reader controls are closed
        if ((contentsLayout == null || contentsLayout.getVisibility() == View.GONE) && (readerControls == null || !readerControls.isOpen())) {
            toggleSystemUi();
        }

        hideContents();
        if (readerControls != null) {
            readerControls.hide();
        }
    }

    /**
     * While the thumbnail overlay is visible, a picker tap only closes the overlay; otherwise the
     * picker's LinkTypeId selects the action, and any exception thrown by an action is printed and
     * dropped.
     */
    @Override
    public void onPickerClicked(Picker picker, int page, View view) {
        //check if the thumbnail layout is visible
        if (isThumbnailsVisible()) {
            //if it is, ignore the click and hide the thumbnail layout
            toggleSystemUi();
        } else {

            try {
                switch (picker.LinkTypeId) {
                    case 4096:
                        // Link type 4096 opens the picker screen and is tracked as a hyperlink
                        // click.
                        PickerActivity.start(context, issue, picker, customIssue != null);
                        tracker.trackHyperlinkClicked(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, customIssue != null);
                        break;
                    case 2:
                        int pageModifier = customIssue == null ? -1 : 0;
                        // Keeps only the digits of the picker name: "Page 12" gives 12, which
                        // becomes page 11 for a regular issue and stays 12 for a custom one.
                        // A name with no digits makes Integer.valueOf throw, and the catch below
                        // swallows it.
                        int gotoPage = Integer.valueOf(picker.Name.replaceAll("\\D+", "")) + pageModifier;
                        setCurrentPage(gotoPage);
                        break;
                    case 1:
                        // Link type 1 opens the picker's hyperlink in a custom tab.
                        ActivityWebView.openCustomTab(this, picker.Hyperlink);
                        tracker.trackHyperlinkClicked(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, customIssue != null);
                        break;
                    case 32:
                        String recipient = picker.Hyperlink.replace("http://", "");
                        Intent iEmail = new Intent(Intent.ACTION_SEND);
                        iEmail.setType("plain/text");
                        iEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                        startActivity(Intent.createChooser(iEmail, "Send email..."));
                        tracker.trackHyperlinkClicked(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, customIssue != null);
                        break;
                    case 128:
                        String phoneNo = picker.Hyperlink.replace("http://", "");
                        Intent iDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
                        startActivity(iDial);
                        break;
                    case 4:
                        VideoPlayer.start(context, issue, picker);
                        tracker.trackVideoViewed(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, customIssue != null);
                        break;
                    case 256:
                        // Link type 256 selects or shows the matching audio track in the audio
                        // player view.
                        toggleAudioPicker(picker);
                        tracker.trackVideoViewed(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, false);
                        break;
                    case 8:
                        /*
                            Handle showing hotspots
                         */
                        if (picker.IsHotSpot &&
                                picker.isHotSpotVisible && picker.ListIssueGalleryImageAppData.size() == 1) {
                            // A visible hotspot with exactly one gallery image is hidden instead
                            // of opened.
                            picker.isHotSpotVisible = false;

                        } else if (picker.isNonExpandable()) {
                            // A non-expandable picker acts like a tap on the page.
                            onSingleTap(null, 0, 0);
                        } else {
                            // Other gallery pickers open the picker screen with the page and the
                            // tapped view, and are tracked as gallery expansions.
                            PickerActivity.start(context, issue, picker, page, customIssue != null, view);
                            tracker.trackGalleryExpanded(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, customIssue != null);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    public void playVideoAt(Picker picker, int seekTo) {
        VideoPlayer.start(context, issue, picker, seekTo);
        tracker.trackVideoViewed(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, customIssue != null);
    }

    @Override
    public boolean isThumbnailsVisible() {
        return thumbnailsBackground.getVisibility() == View.VISIBLE;
    }

    /**
     * Hook that lets subclasses claim touch events; returns false here, so nothing is handled.
     */
    protected boolean onTouchHandled(MotionEvent event, int viewWidth, int viewHeight) {
        return false;
    }

    /**
     * Only tablets get a translucent status bar, matching the tablet-only system UI handling
     * above.
     */
    @Override
    protected boolean isTranslucentStatusBar() {
        return DeviceUtils.isTablet();
    }

    /**
     * The returned value becomes the thumbnail strip's height in setupThumbnails.
     */
    protected abstract int applyStatusBarPadding();

    @Override
    protected void onPause() {
        super.onPause();
        // The download service is unbound while paused and bound again in onResume.
        if (downloader != null) {
            downloader.unbind(context);
        }
        // Stops the system UI listener until onResume turns it back on after a delay.
        systemUiListenerEnabled = false;
        try {
            // Whole seconds since onCreate, e.g. 125400 ms gives 125; tracking errors are caught
            // and ignored.
            long readTime = (System.currentTimeMillis() - startTime) / 1000;
            tracker.trackIssueReadTime(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), readTime, customIssue != null);
        } catch (Exception ex) {

        }

        // The audio player's resources are released when the screen pauses.
        if (audioView != null) {
            audioView.release();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bars are hidden on each return to the screen.
        hideSystemUi();

        // The listener is re-enabled only after 1000 ms, so the bar change started by hideSystemUi
        // just above does not reach showControls or hideControls.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                systemUiListenerEnabled = true;
            }
        }, 1000);

        // Rebinding lets the Downloader callbacks fire again, including onConnected, which resumes
        // an unfinished download.
        if (downloader != null) {
            downloader.bind(context);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            // Unbinds again when destroyed, matching the unbind in onPause.
            downloader.unbind(context);
        }
    }

    /**
     *
     * @return The number of pages currently downloaded
     */
    protected abstract int getDownloadedPageCount();

    /**
     *
     * @return Whether the download isComplete or not
     */
    protected abstract boolean isDownloadComplete();

    /**
     *
     * @return The number of pages in this issue
     */
    protected abstract int getTotalPages();

    /**
     * Called after a page has been downloaded
     * You can alter your adapters here
     */
    protected abstract void onPageDownloaded(int pageNumber);

    /**
     * Called if the download was paused and needs to resume
     */
    protected abstract void startDownload();

    /**
     * Sends the time on the previous page only if it is over 5 whole seconds (5.9 s truncates to 5
     * and is not sent), then restarts the page timer whether or not it was sent.
     */
    protected void logPageRead(int page) {
        if (pageStartTime > 0) {
            long pageReadTime = (System.currentTimeMillis() - pageStartTime) / 1000;
            if (pageReadTime > 5) {
                tracker.trackPageReadTime(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), page, pageReadTime, customIssue != null);
            }
            pageStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Reports the given page to the tracker as a closed page.
     */
    protected void logPageShown(int page) {
        tracker.trackClosedPage(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), page, customIssue != null);
    }

    /**
     * Keeps only pickers with link type 256; if any exist, it flags audio, refreshes the menu and
     * adds a centered AudioPlayerView to the root layout with those pickers.
     */
    public void setupAudioPickers(ArrayList<Picker> array) {
        ArrayList<Picker> audioPicker = new ArrayList<Picker>();
        for (Picker picker : array) {
            //audio link type
            if (picker.LinkTypeId == 256) {
                audioPicker.add(picker);
            }
        }

        if (audioPicker.size() > 0) {
            try {
                hasAudioPickers = true;
                // Invalidating the menu makes onPrepareOptionsMenu show the audio item now that
                // hasAudioPickers is true.
                invalidateOptionsMenu();
                // Needs rootLayout from setupToolbar; a failure while building the player is
                // printed and ignored.
                audioView = new AudioPlayerView(context, rootLayout);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                audioView.setLayoutParams(lp);
                rootLayout.addView(audioView);
                audioView.show();
                audioView.setPickers(audioPicker, issue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The first tap on a track selects it; a tap on the already selected track shows or hides the
     * player.
     */
    public void toggleAudioPicker(Picker picker) {
        if (hasAudioPickers && audioView != null) {

            if (!audioView.isSelected(picker)) {
                audioView.select(picker);
            } else {
                audioView.toggleVisibility();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reader_menu, menu);

        audioMenuItem = menu.findItem(R.id.menu_audio);
        // The audio item is visible only when the issue has audio pickers.
        audioMenuItem.setVisible(hasAudioPickers);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onCreateOptionsMenu may not have run yet, so the item is null-checked.
        if(audioMenuItem != null) {
            audioMenuItem.setVisible(hasAudioPickers);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle item selection
        int id = item.getItemId();
        // Menu actions that open a panel first call toggleSystemUi so the thumbnail overlay gets
        // out of the way.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_goto_start) {
            setCurrentPage(0);
        } else if (id == R.id.menu_contents) {
            toggleSystemUi();
            showContents();
        }  else if (id == R.id.menu_bookmarks) {
            toggleSystemUi();
            if (readerControls != null) {
                readerControls.showBookmarks();
            }
        } else if (id == R.id.menu_help) {
            toggleSystemUi();
            showHowToIfNeeded(true);
        } else if (id == R.id.menu_doublepage_toggle) {
            // Flips the stored double page setting and restarts the screen with the same intent,
            // so the new layout takes effect.
            boolean doublepage = ReaderPrefs.isDoublePage(context);
            ReaderPrefs.setDoublePage(context, !doublepage);
            Intent intent = getIntent();
            finish();
            // Starts a new instance right after finish, using the original intent and its extras.
            startActivity(intent);
        } else if (id == R.id.menu_audio) {
            toggleSystemUi();
            audioView.toggleVisibility();
        } else {

            handled = super.onOptionsItemSelected(item);

        }

        return handled;
    }

    /**
     * In landscape double page mode for regular issues, a pager item is doubled and then reduced
     * by one, e.g. item 3 gives page 5; otherwise the item index is the page index.
     */
    public int toPageNumber(int currentItem) {
        int currentPage = currentItem;

        if (LayoutUtils.getPageLayout(context) == LayoutUtils.PageLayout.LANDSCAPE_DOUBLE_PAGE
                && customIssue == null) {
            currentPage = currentItem * 2;
            //force it to be the first item on the page
            if(currentPage%2 == 0) {
                // The doubled value is always even, so this step always runs in double page mode.
                currentPage--;
            }
        }

        return currentPage;
    }

    /**
     * Acts only while DOWNLOADING or PAUSED; in DOWNLOAD_COMPLETE it does nothing.
     */
    protected void toggleDownload() {
        // The state and menu are switched before the service call, so the UI changes even if the
        // task is not reachable.
        if (downloadState == DownloadState.DOWNLOADING) {
            setDownloadState(DownloadState.PAUSED);
            try {
                downloader.getDownloadService().getDownloadTask().pauseDownload();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

        } else if (downloadState == DownloadState.PAUSED) {
            setDownloadState(DownloadState.DOWNLOADING);

            try {
                // Restarts from the pages already fetched, with the current pager item given as
                // the starting point.
                downloader.getDownloadService().getDownloadTask().startDownload(issue, downloader.getDownloadService().getDownloadTask().getDownloadedPages(), viewPager.getCurrentItem());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps each state to the progress bar and download menu item: icons and titles for pause or
     * resume while running or paused, both hidden once complete.
     */
    private void setDownloadState(DownloadState state) {
        downloadState = state;
        switch (downloadState) {
            case DOWNLOADING:
                progressBar.setVisibility(View.VISIBLE);
                if (downloadMenuItem != null) {
                    downloadMenuItem.setIcon(R.drawable.ic_action_download_pause);
                    downloadMenuItem.setTitle(R.string.pause_download);
                    downloadMenuItem.setVisible(true);
                }
                break;
            case PAUSED:
                progressBar.setVisibility(View.VISIBLE);
                if (downloadMenuItem != null) {
                    downloadMenuItem.setIcon(R.drawable.ic_action_download_start);
                    downloadMenuItem.setTitle(R.string.download);
                    downloadMenuItem.setVisible(true);
                }
                break;
            case DOWNLOAD_COMPLETE:
                progressBar.setVisibility(View.GONE);
                if (downloadMenuItem != null) {
                    downloadMenuItem.setVisible(false);
                }
                break;
        }
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * Receives progress messages from the download service and updates the reader; the reader is
     * held weakly so pending messages do not keep a finished screen in memory.
     */
    private static class DownloadProgressHandler extends Handler {

        private WeakReference<BaseReader> readerRef;

        private DownloadProgressHandler(BaseReader reader) {
            readerRef = new WeakReference<BaseReader>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            try {
                // Messages for other issues are ignored; any exception in handling, including a
                // cleared reference, is swallowed.
                int downloadingIssueId = data.getInt("issueid");
                //only care if it is is this issue
                if (downloadingIssueId == readerRef.get().issue.getId()) {

                    // The page number is the index of the page just fetched.
                    int page = msg.getData().getInt("pagenumber");
                    if (readerRef != null) {
                        BaseReader reader = readerRef.get();
                        if (reader != null) {
                            reader.downloadedPageCount++;

                            // The percentage is pages fetched over total pages, e.g. 10 of 40
                            // gives 100.0 / 40 * 10 = 25.
                            int percent = (int) (100.0 / reader.getTotalPages() * reader.downloadedPageCount);

                            reader.setDownloadState(DownloadState.DOWNLOADING);

                            reader.progressBar.setIndeterminate(false);
                            reader.progressBar.setProgress(percent);

                            // Receiving the last page index (total minus one) switches to
                            // DOWNLOAD_COMPLETE, which hides the bar and menu item.
                            if (page == reader.getTotalPages() - 1) {
                                reader.setDownloadState(DownloadState.DOWNLOAD_COMPLETE);
                            }

                            // The subclass updates its adapters before the thumbnail adapter is
                            // refreshed so new pages appear.
                            reader.onPageDownloaded(page);

                            reader.thumbnailsRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }

            } catch (Exception ex) {

            }

        }
    }

    /**
     * Hides the progress bar when the downloader signals completion, if the reader is still alive.
     */
    private static class ProgressHideHandler extends Handler {

        private WeakReference<BaseReader> readerRef;

        private ProgressHideHandler(BaseReader reader) {
            readerRef = new WeakReference<BaseReader>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            if (readerRef != null && readerRef.get() != null) {
                readerRef.get().progressBar.setVisibility(View.GONE);
            }
        }
    }
}
