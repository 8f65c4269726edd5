package com.dorvavo.magclonerreader.downloaders.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dorvavo.magclonerreader.network.HomeLayoutService;
import com.dorvavo.magclonerreader.network.images.loader.ImageRequestHandle;

/**
 * Loads images from the server into views, on the magazine server's Volley queue.
 */
public class ImageDownloader {

	private static ImageDownloader instance;
	private final Context context;

	private ImageDownloader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ImageDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageDownloader(context);
		}
		return instance;
	}

	/**
	 * Clears the view, then shows the image once it arrives. With fade the image fades in.
	 */
	public ImageRequestHandle loadImage(String url, final ImageView view, final boolean fade) {
		view.setImageDrawable(null);
		ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				view.setImageBitmap(bitmap);
				if (fade) {
					view.setAlpha(0f);
					view.animate().alpha(1f).start();
				}
			}
		}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		HomeLayoutService.getInstance(context).getRequestQueue().add(request);
		return new ImageRequestHandle(request);
	}
}
