package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * The newest app versions in each store, as dot-separated numbers.
 */
public class GetAppVersion {

	public AppVersion value;

	public static class AppVersion {
		public String Android;
		public String Amazon;
	}
}
