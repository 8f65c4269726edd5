package com.dorvavo.magclonerreader.datamodel;

/**
 * One entry of the toolbar's filter spinner; the spinner shows its name.
 */
public class FilterObject {

	private String name;

	public FilterObject(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
