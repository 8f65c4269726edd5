package com.dorvavo.magclonerreader.reader.controls;

// SKELETON: to be written (bookmarks).
public class ReaderControls {
	public void hide() {
	}

	public boolean isOpen() {
		return false;
	}

	public void showBookmarks() {
	}

	public void onContextItemClicked() {
	}
}
