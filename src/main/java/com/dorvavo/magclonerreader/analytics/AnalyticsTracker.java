/*
 * Sends Google Analytics screen views and events and installs a crash reporter, all switched on or
 * off by the analytics setting in AppSettings. Each send builds a new Tracker through
 * createTracker, which sets the title id, app name and version on it, so no tracker is kept
 * between calls. EventTracker also calls createTracker, passing its own tracker id. trackScreen
 * can also send the same screen view to a second tracker whose id comes from a string resource.
 */
package com.dorvavo.magclonerreader.analytics;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvavo.magclonerreader.BuildConfig;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.settings.AppSettings;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AnalyticsTracker {

    // General
    public static final String SCREEN_HOMEPAGE = "Homepage";

    public static final String READ_ISSUE_PREFIX = "Read Issue - ";
    public static final String READ_CUSTOM_ISSUE_PREFIX = "Read Custom Issue - ";

    private static final String TRACKER_ID = "UA-XXXXXXXX-1";

    /**
     * Track a screen with the default and optionally client tracker.
     *
     * @param context       Context used for tracking.
     * @param screenName    Name of the screen.
     * @param client        If true, push event to the client's tracker too.
     */
    public static void trackScreen(Context context, String screenName, boolean client) {
        // When analytics is disabled nothing is sent to either tracker, even when client is true.
        if (AppSettings.isAnalyticsEnabled(context)) {
            Tracker t = getDefaultTracker(context);
            t.setScreenName(screenName);
            t.send(new HitBuilders.AppViewBuilder().build());

            // Allow the client to track screens too, if they set a tracker.
            if (client) {
                Tracker clientTracker = getClientTracker(context);
                if (clientTracker != null) {
                    clientTracker.setScreenName(screenName);
                    clientTracker.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        }
    }

    public static void trackEvent(Context context, String category, String action, String label, long value) {
        if (AppSettings.isAnalyticsEnabled(context)) {
            Tracker t = getDefaultTracker(context);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * Only this overload catches exceptions thrown during the send; the other two let them reach
     * the caller.
     */
    public static void trackEvent(Context context, String category, String action, String label) {
        try {
            if (AppSettings.isAnalyticsEnabled(context)) {
                Tracker t = getDefaultTracker(context);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void trackEvent(Context context, String category, String action) {
        if (AppSettings.isAnalyticsEnabled(context)) {
            Tracker t = getDefaultTracker(context);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }
    }

    /**
     * Returns null when the tracker_client resource is empty, and trackScreen then skips the
     * client tracker.
     */
    private static synchronized Tracker getClientTracker(Context context) {
        // Use the client's tracker id when one is defined.
        String clientTrackerId = context.getString(R.string.tracker_client);
        return clientTrackerId.equals("") ? null : createTracker(context, clientTrackerId);
    }

    private static synchronized Tracker getDefaultTracker(Context context) {
        return createTracker(context, TRACKER_ID);
    }

    /**
     * Package-private so EventTracker can build trackers for other ids. It is synchronized on the
     * class, as are the two getters that call it, so only one tracker is created at a time.
     */
    static synchronized Tracker createTracker(Context context, String trackerId) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        Tracker tracker = analytics.newTracker(trackerId);
        tracker.setAppId(context.getResources().getString(R.string.title_id));
        tracker.setAppName(context.getResources().getString(R.string.app_name));
        tracker.setAppVersion(BuildConfig.VERSION_NAME);
        return tracker;
    }

    /**
     * Wraps the current default uncaught-exception handler, which ExceptionReporter keeps and
     * passes the exception on to, so a crash is reported and then handled as before. If analytics
     * is disabled when this runs, no reporter is added until it is called again.
     */
    public static void installExceptionReporter(Context context) {
        if (!AppSettings.isAnalyticsEnabled(context)) {
            return;
        }
        ExceptionReporter reporter = new ExceptionReporter(getDefaultTracker(context),
                Thread.getDefaultUncaughtExceptionHandler(), context);
        reporter.setExceptionParser(new StackTraceParser());
        Thread.setDefaultUncaughtExceptionHandler(reporter);
    }

    /**
     * Replaces the default crash description with the thread name and the full stack trace, e.g.
     * "Thread: main, Exception: java.lang.IllegalStateException: ..." followed by each stack
     * frame.
     */
    private static class StackTraceParser implements ExceptionParser {
        @Override
        public String getDescription(String thread, Throwable throwable) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            return "Thread: " + thread + ", Exception: " + sw.toString();
        }
    }


}
