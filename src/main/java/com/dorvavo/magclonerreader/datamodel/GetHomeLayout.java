package com.dorvavo.magclonerreader.datamodel;

import android.graphics.Color;

/**
 * The title's home layout reply; the reader takes its button colour.
 */
public class GetHomeLayout {

	public HomeLayout value;

	public static class HomeLayout {
		public String ButtonColour;

		public int getButtonColour() {
			return Color.parseColor(ButtonColour);
		}
	}
}
