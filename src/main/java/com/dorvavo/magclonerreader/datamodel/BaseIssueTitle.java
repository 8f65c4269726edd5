package com.dorvavo.magclonerreader.datamodel;

/**
 * The title that an issue belongs to, as the magazine server describes it.
 */
public abstract class BaseIssueTitle {

	public int TitleId;
	public String TitleGuid;
	public String TitleName;

	public int getTitleId() {
		return TitleId;
	}

	public String getTitleGuid() {
		return TitleGuid;
	}

	public String getTitleName() {
		return TitleName;
	}
}
