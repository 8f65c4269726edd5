/*
 * Records reader activity in two ways: named screen views sent straight to Google Analytics, and
 * detailed events queued in an AnalyticsQueue for a statistics server. A single instance holds the
 * queue; it is created by the first getInstance call and stored by the constructor. Queued events
 * build up until flush hands them to the queue's sender thread. Some track methods send a screen
 * view and also queue an event, many only queue an event, and others, such as the purchase,
 * subscribe, register and error methods, only send a screen view. The analytics setting in
 * AppSettings controls only the screen views; queued events are recorded whatever it is set to.
 */
package com.dorvavo.magclonerreader.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.Time;

import com.dorvavo.magclonerreader.analytics.AnalyticsQueue.AnalyticsEvent;
import com.dorvavo.magclonerreader.settings.AppSettings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Each tracking method maps to one AnalyticsQueue event. The store, platform, user, device and app
 * version fields are captured once, at construction. trackPage sends the view as a Google Analytics
 * screen view to the googleAnalyticsId tracker.
 */
public class EventTracker {
	private static final String TAG = "AppTracker";
	
	/**
	 * Assigned only in the constructor; getInstance reads it but never assigns it.
	 */
	private static EventTracker instance = null;
	
	private String appName;
	private String appVersion;
	private int storeId;
	private String platform;
	private String deviceModel;
	private int osVersion;
	private String userId;
	/**
	 * Holds the application context, so the instance can outlive the component that created it
	 * without keeping that component in memory.
	 */
	private Context context;
	private String googleAnalyticsId;
	
	private AnalyticsQueue queue;
	
	/**
	 * Once an instance exists, both getInstance overloads return it and ignore every argument. The
	 * first caller's ids, platform and user therefore stay in place for the rest of the process.
	 * This overload supplies a built-in Google Analytics tracker id.
	 */
	public static EventTracker getInstance(Context context, String appName, String appVersion, int storeId, String platform, String userId) {
		return instance == null ? new EventTracker(context, appName, appVersion, "UA-XXXXXXXX-2", storeId, platform, userId) : instance;
	}
	
	public static EventTracker getInstance(Context context, String appName, String appVersion, String googleAnalyticsId, int storeId, String platform, String userId) {
		return instance == null ? new EventTracker(context, appName, appVersion, googleAnalyticsId, storeId, platform, userId) : instance;
	}
	
	protected EventTracker(Context context, String appName, String appVersion, String googleAnalyticsId, int storeId, String platform, String userId) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.storeId = storeId;
		this.platform = platform;
		this.userId = userId;
		this.context = context.getApplicationContext();
		this.googleAnalyticsId = googleAnalyticsId;
		// Device model and SDK level are read once here and sent with every queued event.
		deviceModel = Build.MODEL;
		osVersion = Build.VERSION.SDK_INT;
		
		queue = new AnalyticsQueue();
		
		instance = this;
	}
	
	/**
	 * Sends the screen view "home" and queues an appopened event whose issue, page, read time and
	 * link are all zero and whose custom flag is false.
	 */
	public void trackAppOpened(int titleId, Configuration c) {
		trackPage("home");
		
		// Internal
		queue.queueEvent(AnalyticsEvent.appopened, titleId, 0, 0, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, false, deviceModel, osVersion, appVersion);
	}
	
	/**
	 * The screen name is "read_" plus the issue name, e.g. "Issue 12" gives "read_Issue 12". The
	 * queued event carries issueId and the custom flag.
	 */
	public void trackIssueOpened(String issueName, int titleId, Configuration c, int issueId, boolean custom) {
		trackPage("read_" + issueName);
		
		// Internal
		queue.queueEvent(AnalyticsEvent.issueopened, titleId, issueId, 0, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackIssueDownload(int titleId, Configuration c, int issueId, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.issuedownload, titleId, issueId, 0, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	/**
	 * The time value goes into the ReadTime field as given; no unit conversion happens here.
	 */
	public void trackIssueReadTime(int titleId, Configuration c, int issueId, long time, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.issuereadtime, titleId, issueId, 0, time, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackPageReadTime(int titleId, Configuration c, int issueId, int page, long time, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.pagereadtime, titleId, issueId, page, time, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackSubscriptionShown(int titleId, Configuration c) {
		trackPage("home");
		
		// Internal
		queue.queueEvent(AnalyticsEvent.subscriptionshown, titleId, 0, 0, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, false, deviceModel, osVersion, appVersion);
	}
	
	/**
	 * Hyperlink, video, audio and gallery events put linkId in the LinkID field and leave page and
	 * read time at zero.
	 */
	public void trackHyperlinkClicked(int titleId, Configuration c, int issueId, int linkId, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.hyperlinkclicked, titleId, issueId, 0, 0, linkId, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackVideoViewed(int titleId, Configuration c, int issueId, int linkId, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.videoviewed, titleId, issueId, 0, 0, linkId, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackAudioPlayed(int titleId, Configuration c, int issueId, int linkId, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.audioplayed, titleId, issueId, 0, 0, linkId, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackReadPressed(int titleId, Configuration c, int issueId, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.readpressed, titleId, issueId, 0, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackClosedPage(int titleId, Configuration c, int issueId, int pageNumber, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.closedpage, titleId, issueId, pageNumber, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackGalleryExpanded(int titleId, Configuration c, int issueId, int linkId, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.galleryexpanded, titleId, issueId, 0, 0, linkId, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackGalleryScrolled(int titleId, Configuration c, int issueId, int linkId, boolean custom) {
		// Internal
		queue.queueEvent(AnalyticsEvent.galleryscrolled, titleId, issueId, 0, 0, linkId, userId, currentTimestamp(), orientationCode(c), storeId, platform, custom, deviceModel, osVersion, appVersion);
	}
	
	public void trackHomepagePreview(String issueName, int titleId, Configuration c, int issueId) {
		trackPage("preview_" + issueName);
		
		// Internal
		queue.queueEvent(AnalyticsEvent.homepagepreview, titleId, issueId, 0, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, false, deviceModel, osVersion, appVersion);
	}
	
	/**
	 * Only a screen view is sent; no event is queued for a cross-promo click.
	 */
	public void trackCrossPromoClicked(String promoIssueName, String magGuid, Configuration c, int linkId) {
		trackPage("cross_promo_" + promoIssueName);
	}
	
	/**
	 * This is the only method that uses the overload taking a push id; every other event sends 0
	 * for it.
	 */
	public void trackPushNotificationClicked(int titleId, Configuration c, int pushNotificationId) {
		// Internal
		queue.queueEvent(AnalyticsEvent.pushnotificationclicked, titleId, 0, 0, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, false, deviceModel, osVersion, appVersion, pushNotificationId);
	}
	
	/**
	 * Epub events put the chapter number in the PageNumber field and always send custom as false.
	 */
	public void trackEpubArticleTap(int titleId, int issueId, int chapterNumber, Configuration c) {
		// Internal
		queue.queueEvent(AnalyticsEvent.epubarticletap, titleId, issueId, chapterNumber, 0, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, false, deviceModel, osVersion, appVersion);
	}
	
	public void trackEpubArticleReadTime(int titleId, int issueId, int chapterNumber, Configuration c, long time) {
		// Internal
		queue.queueEvent(AnalyticsEvent.epubarticlereadtime, titleId, issueId, chapterNumber, time, 0, userId, currentTimestamp(), orientationCode(c), storeId, platform, false, deviceModel, osVersion, appVersion);
	}
	
	/**
	 * Item and subscription ids are appended to the screen name as given, e.g. "subscribe_start_"
	 * followed by the id.
	 */
	public void trackSubscribeStart(String itemId) {
		trackPage("subscribe_start_" + itemId);
	}
	
	public void trackSubscribeFailed() {
		trackPage("subscribe_failed");
	}
	
	public void trackSubscribeCancelled() {
		trackPage("subscribe_cancelled");
	}
	
	public void trackSubscribeSuccess(String subscriptionId) {
		trackPage("subscribe_success_" + subscriptionId);
	}

	public void trackPurchaseStart(String itemId) {
		trackPage("purchase_start_" + itemId);
    }

	public void trackRegisterSuccess() {
		trackPage("register_success");
	}

	public void trackRegisterFail() {
		trackPage("register_fail");
	}

	public void trackRegisterCancel() {
		trackPage("register_cancel");
	}

    public void trackShared(String itemId) {
        trackPage("shared_" + itemId);
    }

    public void trackPurchaseCancelled(String id) {
        trackPage("purchase_cancelled_" + id);
    }

    public void trackPurchaseFailed(String id) {
        trackPage("purchase_failed_" + id);
    }

	public void trackView(String id) {
		trackPage("view_" + id);
	}

	public void trackRestorePurchases() {
		trackPage("restore_purchases");
	}
	
	/**
	 * Exceptions from starting the sender are printed and not rethrown; the sending itself happens
	 * later on the queue's thread.
	 */
	public void flush() {
		try {
			queue.flushPending();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Errors are reported as screen views under "error/", e.g. trackJsonNull("getIssues") sends
	 * the screen "error/json_null/getIssues".
	 */
	public void trackJsonNull(String method) {
		trackError("json_null/" + method);
    }
    
    public void trackDownloadFail(String method) {
		trackError("download_fail/" + method);
    }
    
    public void trackServerFalse(String method) {
		trackError("server_false/" + method);
    }
    
    public void trackJsonParse(String error) {
		trackError("json_parse/" + error);
	}
    
    public void trackJsonObjectParse(String error) {
		trackError("json_object_parse/" + error);
	}
	
	private void trackError(String error) {
		trackPage("error/" + error);
	}
	
	/**
	 * Checks the analytics setting on every call and builds a new tracker for googleAnalyticsId
	 * each time.
	 */
	private void trackPage(String view) {
		if (AppSettings.isAnalyticsEnabled(context)) {
			Tracker t = AnalyticsTracker.createTracker(context, googleAnalyticsId);
			t.setScreenName(view);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}
	
	public void onPause() {
	}
	
	/**
	 * Gives local time in RFC 3339 form; passing false keeps the time of day instead of returning
	 * only the date. queueEvent URL-encodes it later.
	 */
	private String currentTimestamp() {
		Time now = new Time();
		now.setToNow();
		return now.format3339(false);
	}
	
	/**
	 * Landscape gives "L", portrait gives "P", and anything else, such as an undefined
	 * orientation, gives the four-letter string "null" rather than a Java null. A null
	 * Configuration throws here, before queueEvent's catch can handle it, so the exception reaches
	 * whoever called the track method.
	 */
	private String orientationCode(Configuration c) {
		 return (c.orientation == Configuration.ORIENTATION_LANDSCAPE ? "L" : (c.orientation == Configuration.ORIENTATION_PORTRAIT ? "P" : "null"));
	}
}
