package com.dorvavo.magclonerreader.utils;

import android.content.Context;
import android.net.Uri;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.io.File;

/**
 * Where an issue's downloaded files live: pages as <page>.png in the issue folder, videos in its
 * video/ folder.
 */
public class StorageUtils {

	/**
	 * The issue's folder, ending with a separator.
	 */
	public static String getIssueFolder(Context context, Issue issue) {
		return context.getFilesDir().getAbsolutePath() + "/issues/" + issue.getId() + "/";
	}

	public static File getPageFile(Context context, Issue issue, int page) {
		return new File(getIssueFolder(context, issue) + page + ".png");
	}

	/**
	 * Whether the video at url has been downloaded into the issue's video/ folder.
	 */
	public static boolean isDownloaded(Context context, Issue issue, String url) {
		return issue != null && url != null
				&& new File(getIssueFolder(context, issue) + "video/" + getFileName(url)).exists();
	}

	/**
	 * The last part of the url's path: "http://host/media/clip.mp4?x=1" gives "clip.mp4".
	 */
	public static String getFileName(String url) {
		return Uri.parse(url).getLastPathSegment();
	}
}
