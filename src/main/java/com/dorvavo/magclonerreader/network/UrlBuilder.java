package com.dorvavo.magclonerreader.network;

import android.content.Context;
import android.net.Uri;

import com.dorvavo.magclonerreader.R;

/**
 * Builds a magazine server URL: the server's base URL, the path, then each value as one more
 * path segment in the order it was added. A custom build is asked for with ?custom=1.
 */
public class UrlBuilder {

	private final StringBuilder url;
	private boolean custom;

	public UrlBuilder(Context context, String path) {
		url = new StringBuilder(context.getString(R.string.server_base_url)).append(path);
	}

	public UrlBuilder addParam(String value) {
		url.append('/').append(Uri.encode(value));
		return this;
	}

	public UrlBuilder addParam(int value) {
		url.append('/').append(value);
		return this;
	}

	public UrlBuilder addUserGuid(String userGuid) {
		return addParam(userGuid);
	}

	public UrlBuilder setCustom(boolean custom) {
		this.custom = custom;
		return this;
	}

	public String build() {
		return custom ? url + "?custom=1" : url.toString();
	}
}
