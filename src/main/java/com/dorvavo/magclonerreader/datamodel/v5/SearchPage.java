package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * A page that holds a search hit. PageNumber counts from 0; Description is HTML.
 */
public class SearchPage {

	public int PageNumber;
	public String Description;
}
