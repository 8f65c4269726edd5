/*
 * Builds each analytics event into a complete GET request URL, keeps it in an in-memory list and
 * sends the list to a statistics server on a background thread. queueEvent appends to a list
 * guarded by the queue's own monitor. flushPending starts a PendingSender, which copies the list,
 * requests each URL and then removes only the ones that succeeded. Failed URLs stay queued for the
 * next flush. Nothing is written to storage, so queued URLs are lost when the process ends.
 */
package com.dorvavo.magclonerreader.analytics;

import android.net.Uri;

import com.dorvavo.magclonerreader.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AnalyticsQueue {
	private static final String SERVER_URL = "http://stats.example/request.aspx?";
	private static final String LOG_TAG = "AppServerData";
	
	private ArrayList<String> pendingUrls;
	// One sender at a time, so two quick flushes don't send the same URL twice.
	private final Object sendLock = new Object();
	
	/**
	 * Any exception while building the URL, such as a null event, is swallowed and the event is
	 * dropped. Example: appopened with titleId 5 and custom false gives a query that starts with
	 * "Title=appopened&titleid=5" and contains "&custom=0".
	 */
	public synchronized void queueEvent(AnalyticsEvent event, int titleId, int issueId, int pageNumber, long readTime, int linkID, String userGuid, String date, String orientation, int storeId, String platform, boolean custom, String device, int osVersion, String appVersion, int pushid) {
		try {
			// Only date and device are URL-encoded; every other value is appended as given and
			// must already be URL-safe.
			String url = SERVER_URL + "Title=" + event.toString()
					 + "&titleid=" + titleId
					 + "&issueid=" + issueId
					 + "&PageNumber=" + pageNumber
					 + "&ReadTime=" + readTime
					 + "&LinkID=" + linkID
					 + "&UserGuid=" + userGuid
					 + "&date=" + Uri.encode(date)
					 + "&orientation=" + orientation
					 + "&storeid=" + storeId
					 + "&custom=" + (custom ? 1 : 0)
					 + "&device=" + Uri.encode(device)
					 + "&osversion=" + osVersion
					 + "&appversion=" + appVersion
					 + "&platform=" + platform
					 + "&pushnotificationplatformid=" + pushid;
			Logger.info(LOG_TAG, url);
			// The list is created on the first event, and flushPending treats a null list as
			// empty.
			if (pendingUrls == null) {
				pendingUrls = new ArrayList<String>();
			}
			pendingUrls.add(url);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Used for events that carry no push notification; it sends pushnotificationplatformid=0.
	 */
	public void queueEvent(AnalyticsEvent event, int titleId, int issueId, int pageNumber, long readTime, int linkID, String userGuid, String date, String orientation, int storeId, String platform, boolean custom, String device, int osVersion, String appVersion) {
		queueEvent(event, titleId, issueId, pageNumber, readTime, linkID, userGuid, date, orientation, storeId, platform, custom, device, osVersion, appVersion, 0);
	}
	
	public synchronized void flushPending() {
		if (pendingUrls != null && pendingUrls.size() != 0) {
			// Each call with a non-empty list starts a new thread. Threads that overlap wait on
			// sendLock, and each one sends whatever is still pending when it gets the lock.
			new PendingSender().start();
		}
	}
	
	private class PendingSender extends Thread {
		@Override
		public void run() {
			synchronized (sendLock) {
				try {
					// Sent URLs are collected and removed after the loop, which runs over a copy so
					// that events queued meanwhile don't break it.
					ArrayList<String> urlsToRemove = new ArrayList<String>();
					ArrayList<String> urls;
					synchronized (AnalyticsQueue.this) {
						urls = new ArrayList<String>(pendingUrls);
					}
					for (String url : urls) {
						if (sendRequest(url)) {
							urlsToRemove.add(url);
						}
					}
					synchronized (AnalyticsQueue.this) {
						pendingUrls.removeAll(urlsToRemove);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * A request succeeds when the connection opens and the whole response body is read without
		 * an exception. HttpURLConnection throws from getInputStream for error status codes, so
		 * those count as failures. The body is read to the end and then discarded.
		 */
		private boolean sendRequest(String urlString) {
			Logger.debug("Analytics", urlString);
            HttpURLConnection ucon = null;
            try {
                URL url = new URL(urlString);
                ucon = (HttpURLConnection) url.openConnection();
                ucon.addRequestProperty("content-type", "application/json; charset=utf8");
                InputStream in = ucon.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8 * 1024);
                StringBuilder inString = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    inString.append(line + "\n");
                }
                in.close();
            } catch (Exception ex) {
            	ex.printStackTrace();
            	return false;
            } finally {
            	// Disconnecting in finally releases the connection whether the request succeeded
            	// or threw.
            	if (ucon != null)
            		ucon.disconnect();
            }
            return true;
        }
	}
	
	public static enum AnalyticsEvent {
		appopened,
		issueopened,
		issuedownload,
		issuereadtime,
		pagereadtime,
		bannerclicked,
		subscriptionbannerclicked,
		bannerdisplayed,
		subscriptionshown,
		hyperlinkclicked,
		videoviewed,
		audioplayed,
		readpressed,
		closedpage,
		crosspromoclicked,
		galleryexpanded,
		galleryscrolled,
		homepagepreview,
		homepagecontents,
		pushnotificationclicked,
		epubarticletap,
		epubarticlereadtime
	}
}
