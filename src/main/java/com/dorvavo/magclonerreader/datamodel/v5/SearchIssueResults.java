package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * The server's reply to a search inside an issue.
 */
public class SearchIssueResults {

	public SearchIssue payload;
}
