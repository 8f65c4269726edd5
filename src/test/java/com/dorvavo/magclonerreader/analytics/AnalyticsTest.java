/*
 * Robolectric tests of the app's two analytics paths. EventTracker queues events and, on flush,
 * sends them to a stats URL that reaches the local MagazineServer through the proxy set by
 * StandIn. AnalyticsTracker's hits appear under the GAv4 log tag. The tracker singleton is reset
 * through its static instance field so that it picks up the current store and user. stats keeps
 * only the server requests to the stats host, and hits reads the logged hit strings.
 */
package com.dorvavo.magclonerreader.analytics;

import static org.junit.Assert.*;

import android.content.*;
import android.content.res.*;
import android.net.Uri;
import android.os.Build;

import com.dorvavo.magclonerreader.*;
import com.dorvavo.magclonerreader.account.*;
import com.dorvavo.magclonerreader.settings.AppSettings;
import com.dorvavo.magclonerreader.utils.AmazonChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.stream.Collectors;

import magazineserver.MagazineServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void trackedEventsReachTheStatsServerOnFlush() throws Exception {
		MagazineServer server = StandIn.start();
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone with a +05:30 offset makes the date parameter end in the known encoded
		// offset %2B05%3A30; the finally block restores the previous default.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			AccountData.saveLogin(app, AccountDataTest.login("ann", "g-1"));
			// the shared tracker keeps the store and user it was first made with: start afresh
			ReflectionHelpers.setStaticField(EventTracker.class, "instance", null);
			EventTracker tracker = AmazonChecker.getEventTracker(app);
			tracker.trackIssueOpened("May", 1234, app.getResources().getConfiguration(), 101, true);
			tracker.trackSubscribeFailed();
			tracker.flush();
			// Sending runs off the main thread, so the test waits for arrival. The two tracked
			// events give a single stats request, the issue-opened one matched below, while the
			// subscribe failure shows up only among the logged hits.
			assertTrue(StandIn.await(() -> stats(server).size() == 1));
			ReflectionHelpers.setStaticField(EventTracker.class, "instance", null);
			// The tracker is rebuilt under the Amazon manufacturer, which the expected URL shows
			// as storeid=2 and platform=amazon instead of storeid=1 and android.
			ShadowBuild.setManufacturer("Amazon");
			AmazonChecker.getEventTracker(app).trackPushNotificationClicked(1234, new Configuration(), 7);
			AmazonChecker.getEventTracker(app).flush();
			assertTrue(StandIn.await(() -> stats(server).size() == 2));

			List<String> sent = stats(server);
			String head = "http://stats\\.example/request\\.aspx\\?Title=";
			// Shared end of each stats URL: the URL-encoded device model, then the SDK level, then
			// the app version name.
			String tail = "&device=" + Uri.encode(Build.MODEL) + "&osversion=" + Build.VERSION.SDK_INT + "&appversion=" + BuildConfig.VERSION_NAME;
			// The date is matched loosely, as any run without &, + or :, because only its zone
			// offset is fixed. The default portrait configuration gives orientation=P, while an
			// empty Configuration gives orientation=null in the second request.
			assertTrue(sent.get(0), sent.get(0).matches(head + "issueopened&titleid=1234&issueid=101&PageNumber=0&ReadTime=0&LinkID=0&UserGuid=g-1&date=[^&+:]+%2B05%3A30"
					+ "&orientation=P&storeid=1&custom=1" + tail + "&platform=android&pushnotificationplatformid=0"));
			assertTrue(sent.get(1), sent.get(1).matches(head + "pushnotificationclicked&.*&orientation=null&storeid=2&custom=0&.*&platform=amazon&pushnotificationplatformid=7"));
			String a = "hit {&aid=1234, &an=Magazine Reader, &av=4.12.0, &cd=", t = ", &t=screenview, &tid=UA-XXXXXXXX-2}";
			assertEquals(List.of(a + "read_May" + t, a + "subscribe_failed" + t), hits());
		} finally {
			TimeZone.setDefault(zone);
			server.stop();
		}
	}

	@Test
	public void failedSendStaysForTheNextFlush() throws Exception {
		// Starting and stopping at once leaves the proxy properties pointing at a closed port, so
		// the first flush cannot deliver.
		StandIn.start().stop();
		ReflectionHelpers.setStaticField(EventTracker.class, "instance", null);
		EventTracker tracker = AmazonChecker.getEventTracker(app);
		tracker.trackIssueDownload(1234, new Configuration(), 101, false);
		tracker.flush();
		// Joins each PendingSender thread so the failed attempt has finished before the server is
		// back; otherwise the two flushes could race.
		for (Thread sender : Thread.getAllStackTraces().keySet()) {
			if (sender.getClass().getName().endsWith("PendingSender")) {
				sender.join();
			}
		}
		MagazineServer server = StandIn.start();
		try {
			// The second flush still carries the issue download event, so an event that failed to
			// send is kept for later.
			tracker.flush();
			assertTrue(StandIn.await(() -> stats(server).size() == 1));
			assertTrue(stats(server).get(0).contains("Title=issuedownload&titleid=1234&issueid=101&"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void hitsAndCrashesAreSentWhileAnalyticsIsOnAndNoneWhenOff() {
		Resources res = app.getResources();
		// Resources that answer "UA-CLIENT" for tracker_client and defer to the real resources
		// otherwise. The expected hits show trackScreen then sending one screenview to the default
		// id and one to this client id.
		Resources withClient = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			public String getString(int id) {
				return id == R.string.tracker_client ? "UA-CLIENT" : res.getString(id);
			}
		};
		Context client = new ContextWrapper(app) {
			public Resources getResources() {
				return withClient;
			}
		};
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		try {
			// The same calls run with analytics on and then off; only the first pass may produce
			// hits.
			for (boolean on : new boolean[]{true, false}) {
				AppSettings.getEditor(app).putBoolean("analyticsenabled", on).commit();
				AnalyticsTracker.trackScreen(client, "Home", true);
				AnalyticsTracker.trackEvent(client, "c", "a", "l", 5);
				AnalyticsTracker.trackEvent(client, "c", "a", "l");
				AnalyticsTracker.trackEvent(client, "c", "a");
				// The recording handler is installed first so that installExceptionReporter finds
				// it as the default and the crash is handed on to it in both passes.
				Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
				AnalyticsTracker.installExceptionReporter(app);
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
			}
		} finally {
			// The default handler is JVM-wide, so it is restored for later tests.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		// handed on always, reported only while on
		assertEquals(2, handedOn.size());
		List<String> hits = hits();
		// The crash is the sixth hit, after two screenviews and three events, and is removed first
		// because its stack trace varies, so only its prefix is checked.
		String crash = hits.remove(5), a = "hit {&aid=1234, &an=Magazine Reader, &av=4.12.0, ", t = "&t=event, &tid=UA-XXXXXXXX-1}";
		assertTrue(crash, crash.startsWith(a + "&exd=Thread: worker, Exception: java.lang.IllegalStateException: boom\n\tat "));
		// The three trackEvent overloads drop &ev and then &el as their trailing arguments are
		// left off.
		assertEquals(List.of(a + "&cd=Home, &t=screenview, &tid=UA-XXXXXXXX-1}", a + "&cd=Home, &t=screenview, &tid=UA-CLIENT}",
				a + "&ea=a, &ec=c, &el=l, &ev=5, " + t, a + "&ea=a, &ec=c, &el=l, " + t, a + "&ea=a, &ec=c, " + t), hits);
	}

	private static List<String> hits() {
		// Every message logged under GAv4 in this test so far, in order.
		return ShadowLog.getLogsForTag("GAv4").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/** The stats requests alone: a page or cover that an earlier test still loads may reach the stand-in too. */
	private static List<String> stats(MagazineServer server) {
		return server.requests().stream().filter(url -> url.startsWith("http://stats.example/")).collect(Collectors.toList());
	}
}
