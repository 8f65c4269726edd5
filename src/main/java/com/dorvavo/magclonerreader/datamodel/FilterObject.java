package com.dorvavo.magclonerreader.datamodel;

/**
 * One entry of the toolbar's filter spinner; the spinner shows its name.
 */
public class FilterObject {

	private String name;
	private int id;

	public FilterObject(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
