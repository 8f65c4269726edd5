package com.dorvavo.magclonerreader.downloaders;

import android.content.Context;
import android.os.Handler;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

// SKELETON: to be written (binds DownloadService).
public class Downloader {

	public interface DownloaderCallbacks {
		Handler getDownloadHandler();

		Handler getCompleteHandler();

		void onConnected();
	}

	public Downloader(DownloaderCallbacks callbacks) {
	}

	public void bind(Context context) {
	}

	public void unbind(Context context) {
	}

	public DownloadService getDownloadService() {
		return null;
	}

	public static class DownloadService {
		public DownloadTask getDownloadTask() {
			return null;
		}
	}

	public static class DownloadTask {
		public void pauseDownload() {
		}

		public void startDownload(Issue issue, ArrayList<Integer> downloadedPages, int currentItem) {
		}

		public ArrayList<Integer> getDownloadedPages() {
			return null;
		}
	}
}
