package com.dorvavo.magclonerreader.downloaders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * Binds a reader to the DownloadService. Once connected, the service sends the reader's handlers
 * the download's progress and completion.
 */
public class Downloader {

	public interface DownloaderCallbacks {
		/**
		 * Gets one message per downloaded page; its Bundle holds "issueid" and "pagenumber".
		 */
		Handler getDownloadHandler();

		/**
		 * Gets one message when every page and video of the issue is on disk.
		 */
		Handler getCompleteHandler();

		void onConnected();
	}

	private final DownloaderCallbacks callbacks;
	private DownloadService downloadService;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			downloadService = ((DownloadService.LocalBinder) binder).getService();
			downloadService.setCallbacks(callbacks);
			callbacks.onConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	public Downloader(DownloaderCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void bind(Context context) {
		if (!bound) {
			bound = context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbind(Context context) {
		if (bound) {
			bound = false;
			downloadService = null;
			context.unbindService(connection);
		}
	}

	/**
	 * The bound service, or null until the connection is made.
	 */
	public DownloadService getDownloadService() {
		return downloadService;
	}
}
