package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * The server's reply to a search inside a title.
 */
public class SearchTitleResults {

	public SearchTitle payload;
}
