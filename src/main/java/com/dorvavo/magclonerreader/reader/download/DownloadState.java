package com.dorvavo.magclonerreader.reader.download;

/**
 * Where the reader's issue download stands.
 */
public enum DownloadState {
	DOWNLOADING,
	PAUSED,
	DOWNLOAD_COMPLETE
}
