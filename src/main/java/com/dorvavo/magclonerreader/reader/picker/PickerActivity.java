package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.ui.PopupBase;

// SKELETON: to be written.
public class PickerActivity extends PopupBase {
	public static void start(Context context, Issue issue, Picker picker, boolean custom) {
	}

	public static void start(Context context, Issue issue, Picker picker, int page, boolean custom, View view) {
	}
}
