/*
 * Turns an issue and an account into the request URL for that issue's hyperlinks by way of
 * UrlBuilder.
 */
package com.dorvavo.magclonerreader.network.urls;

import android.content.Context;

import com.dorvavo.magclonerreader.account.AccountData.AccountDetails;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.network.UrlBuilder;

public class IssueHyperlinkUrls {

	
	private static final String hyperlinksPath = "/GetIssueHyperlinks/GetIssueHyperlinks";
	
	public static String getIssueHyperlinks(Context context, Issue issue, boolean custom,AccountDetails account){
		// Parameters go in this order: title guid, then issue id, then the account's user guid,
		// then the custom flag.
		return new UrlBuilder(context, hyperlinksPath)
										.addParam(issue.getTitleGuid())
										.addParam(issue.getId())
										.addUserGuid(account.getUserGuid())
										.setCustom(custom)
										.build();
		
	}

}
