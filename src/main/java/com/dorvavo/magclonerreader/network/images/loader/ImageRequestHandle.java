package com.dorvavo.magclonerreader.network.images.loader;

import com.android.volley.Request;

/**
 * A pending image load; cancel stops it before it reaches its view.
 */
public class ImageRequestHandle {

	private final Request<?> request;

	public ImageRequestHandle(Request<?> request) {
		this.request = request;
	}

	public void cancel() {
		request.cancel();
	}
}
