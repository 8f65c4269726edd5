package com.dorvavo.magclonerreader.datamodel;

/**
 * A magazine title as the app knows it.
 */
public class Magazine {

	private String titleGuid;
	private String name;
	private int titleId;

	public Magazine(String titleGuid, String name, String publisher, String category, int titleId,
	                String description, String coverUrl, String website, String email, String colour) {
		this.titleGuid = titleGuid;
		this.name = name;
		this.titleId = titleId;
	}

	public String getTitleGuid() {
		return titleGuid;
	}
}
