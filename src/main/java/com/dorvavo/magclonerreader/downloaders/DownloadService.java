package com.dorvavo.magclonerreader.downloaders;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A bound service holding the issue download. The download stops when the last client unbinds.
 */
public class DownloadService extends Service {

	private final IBinder binder = new LocalBinder();
	private DownloadTask downloadTask;

	public class LocalBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downloadTask = new DownloadTask(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		downloadTask.pauseDownload();
		super.onDestroy();
	}

	void setCallbacks(Downloader.DownloaderCallbacks callbacks) {
		downloadTask.setCallbacks(callbacks);
	}

	public DownloadTask getDownloadTask() {
		return downloadTask;
	}
}
