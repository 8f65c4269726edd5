package com.dorvavo.magclonerreader.downloaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorvavo.magclonerreader.account.AccountData;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.network.urls.IssueHyperlinkUrls;
import com.dorvavo.magclonerreader.utils.Logger;
import com.dorvavo.magclonerreader.utils.StorageUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Downloads an issue's pages, then its videos, on a background thread.
 */
public class DownloadTask {

	private static final String TAG = DownloadTask.class.getSimpleName();
	private static final int VIDEO_LINK_TYPE = 4;

	private final Context context;
	private volatile Downloader.DownloaderCallbacks callbacks;
	private volatile Issue issue;
	/**
	 * The thread now downloading; a thread stops after its current page once it is no longer this.
	 */
	private volatile Thread worker;

	DownloadTask(Context context) {
		this.context = context;
	}

	void setCallbacks(Downloader.DownloaderCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Downloads the pages neither on disk nor in downloadedPages: the page at pager position
	 * currentItem first, then the rest in order. The last page always comes last and sends its
	 * message even when it was already on disk, as the reader takes that message for the end.
	 */
	public void startDownload(final Issue issue, ArrayList<Integer> downloadedPages, int currentItem) {
		this.issue = issue;
		final ArrayList<Integer> pages = new ArrayList<>();
		for (int page = 0; page < issue.getPageCount(); page++) {
			if ((downloadedPages == null || !downloadedPages.contains(page)) && !StorageUtils.getPageFile(context, issue, page).exists()) {
				pages.add(page);
			}
		}
		Integer first = issue.getPageNumber(currentItem);
		if (first != issue.getPageCount() - 1 && pages.remove(first)) {
			pages.add(0, first);
		}
		Integer last = issue.getPageCount() - 1;
		if (last >= 0 && !pages.contains(last)) {
			pages.add(last);
		}
		// Taken on the caller's thread: a handler made on the download thread would have no looper.
		final Handler progress = callbacks == null ? null : callbacks.getDownloadHandler();
		final Handler complete = callbacks == null ? null : callbacks.getCompleteHandler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				download(issue, pages, progress, complete);
			}
		}, TAG);
		worker = thread;
		thread.start();
	}

	public void pauseDownload() {
		worker = null;
	}

	/**
	 * The pages of the issue last started that are on disk.
	 */
	public ArrayList<Integer> getDownloadedPages() {
		return onDisk(issue);
	}

	private ArrayList<Integer> onDisk(Issue issue) {
		ArrayList<Integer> pages = new ArrayList<>();
		for (int page = 0; issue != null && page < issue.getPageCount(); page++) {
			if (StorageUtils.getPageFile(context, issue, page).exists()) {
				pages.add(page);
			}
		}
		return pages;
	}

	private void download(Issue issue, ArrayList<Integer> pages, Handler progress, Handler complete) {
		try {
			for (int page : pages) {
				if (worker != Thread.currentThread()) {
					return;
				}
				File file = StorageUtils.getPageFile(context, issue, page);
				if (!file.exists()) {
					save(issue.getPageUrl(page), file);
				}
				Bundle data = new Bundle();
				data.putInt("issueid", issue.getId());
				data.putInt("pagenumber", page);
				send(progress, data);
			}
			if (worker != Thread.currentThread() || onDisk(issue).size() < issue.getPageCount()) {
				return;
			}
			for (Picker picker : getPickers(issue)) {
				if (picker.LinkTypeId == VIDEO_LINK_TYPE && picker.Hyperlink != null && !StorageUtils.isDownloaded(context, issue, picker.Hyperlink)) {
					save(picker.Hyperlink, new File(StorageUtils.getIssueFolder(context, issue) + "video/" + StorageUtils.getFileName(picker.Hyperlink)));
				}
			}
			send(complete, new Bundle());
		} catch (IOException e) {
			Logger.info(TAG, "Download of issue " + issue.getId() + " failed: " + e);
		}
	}

	private ArrayList<Picker> getPickers(Issue issue) throws IOException {
		HttpURLConnection connection = open(IssueHyperlinkUrls.getIssueHyperlinks(context, issue, false, AccountData.getDetails(context)));
		try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			ArrayList<Picker> pickers = new Gson().fromJson(in, new TypeToken<ArrayList<Picker>>() {
			}.getType());
			return pickers == null ? new ArrayList<Picker>() : pickers;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Writes to a temporary file first, so a half-written file is never taken for a download.
	 */
	private void save(String url, File file) throws IOException {
		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent);
		}
		File part = new File(parent, file.getName() + "." + Thread.currentThread().getId() + ".part");
		HttpURLConnection connection = open(url);
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			connection.disconnect();
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("Cannot write " + file);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	private static void send(Handler handler, Bundle data) {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.setData(data);
			handler.sendMessage(message);
		}
	}
}
