/*
 * Declares the four calls a reader page makes back into its host: taps, picker clicks, video
 * playback from an offset, and a thumbnails-visibility query.
 */
package com.dorvavo.magclonerreader.reader.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Picker;

/**
 * What the reader's pages tell the reader.
 */
public interface ReaderCallbacks {

	void onSingleTap(MotionEvent event, int viewWidth, int viewHeight);

	void onPickerClicked(Picker picker, int page, View view);

	void playVideoAt(Picker picker, int seekTo);

	boolean isThumbnailsVisible();
}
