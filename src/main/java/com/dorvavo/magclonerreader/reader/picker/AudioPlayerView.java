package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

// SKELETON: to be written.
public class AudioPlayerView extends FrameLayout {
	public AudioPlayerView(Context context, ViewGroup root) {
		super(context);
	}

	public void show() {
	}

	public void setPickers(ArrayList<Picker> pickers, Issue issue) {
	}

	public boolean isSelected(Picker picker) {
		return false;
	}

	public void select(Picker picker) {
	}

	public void toggleVisibility() {
	}

	public void release() {
	}
}
