package com.dorvavo.magclonerreader.reader.utils;

import android.content.Context;

import com.dorvavo.magclonerreader.analytics.AnalyticsTracker;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.utils.AmazonChecker;

/**
 * Reports that an issue was opened, to the stats server and to Google Analytics.
 */
public class ReadingTracker {

	public static void recordOpen(Context context, Issue issue) {
		AmazonChecker.getEventTracker(context).trackIssueOpened(issue.getName(), issue.getTitleId(),
				context.getResources().getConfiguration(), issue.getId(), false);
		AnalyticsTracker.trackScreen(context, AnalyticsTracker.READ_ISSUE_PREFIX + issue.getName(), true);
	}
}
