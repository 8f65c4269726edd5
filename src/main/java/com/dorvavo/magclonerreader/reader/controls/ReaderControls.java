/*
 * Stores bookmarked pages per issue as a string set in the app's SharedPreferences and lists them
 * in a panel the caller supplies. The Navigator gives the page shown when bookmarking and moves
 * the reader when a row is tapped. Pages are stored zero-based and shown one-based, so stored page
 * 0 appears as 1.
 */
package com.dorvavo.magclonerreader.reader.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The reader's bookmarks: the page's context menu bookmarks the page shown, and the bookmarks
 * panel lists the bookmarked pages of the issue; a tap goes there. Kept in the app's settings,
 * per issue.
 */
public class ReaderControls {

	/**
	 * What the controls need from the reader.
	 */
	public interface Navigator {
		int getCurrentPage();

		void goToPage(int page);
	}

	private static final String KEY_BOOKMARKS = "readerbookmarks_";

	private final Context context;
	private final Issue issue;
	private final LinearLayout panel;
	private final Navigator navigator;

	public ReaderControls(Context context, Issue issue, LinearLayout panel, Navigator navigator) {
		this.context = context;
		this.issue = issue;
		this.panel = panel;
		this.navigator = navigator;
	}

	public void hide() {
		panel.setVisibility(View.GONE);
	}

	public boolean isOpen() {
		return panel.getVisibility() == View.VISIBLE;
	}

	public void showBookmarks() {
		// The panel is rebuilt from scratch on each call, so opening it again never stacks a
		// second list.
		panel.removeAllViews();
		ScrollView scroll = new ScrollView(context);
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);
		panel.addView(scroll);

		ArrayList<Integer> pages = getBookmarks();
		if (pages.isEmpty()) {
			// pageRow is reused here only for its styling; its text is replaced and the row gets
			// no click listener.
			TextView empty = pageRow(context, 0);
			empty.setText(R.string.reader_no_bookmarks);
			rows.addView(empty);
		}
		for (final int page : pages) {
			TextView row = pageRow(context, page);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Hides the panel before navigating, so the reader is left showing the chosen
					// page.
					hide();
					navigator.goToPage(page);
				}
			});
			rows.addView(row);
		}
		panel.setVisibility(View.VISIBLE);
	}

	/**
	 * Bookmarks the page shown.
	 */
	public void onContextItemClicked() {
		int page = navigator.getCurrentPage();
		// The set from getStringSet is copied because SharedPreferences forbids changing the
		// instance it returns; adding a page already there leaves the set unchanged.
		Set<String> pages = new HashSet<String>(AppSettings.getPrefs(context).getStringSet(key(), Collections.<String>emptySet()));
		pages.add(String.valueOf(page));
		AppSettings.getEditor(context).putStringSet(key(), pages).commit();
		Toast.makeText(context, context.getString(R.string.reader_bookmarked, page + 1), Toast.LENGTH_SHORT).show();
	}

	public ArrayList<Integer> getBookmarks() {
		ArrayList<Integer> pages = new ArrayList<Integer>();
		for (String page : AppSettings.getPrefs(context).getStringSet(key(), Collections.<String>emptySet())) {
			pages.add(Integer.valueOf(page));
		}
		// Sorted as integers, so stored strings "10" and "2" come back as [2, 10], not in string
		// order.
		Collections.sort(pages);
		return pages;
	}

	/**
	 * Each issue gets its own entry, so bookmarks never mix between issues.
	 */
	private String key() {
		return KEY_BOOKMARKS + issue.getId();
	}

	/**
	 * A list row naming a zero-based page as "Page n".
	 */
	public static TextView pageRow(Context context, int page) {
		TextView row = new TextView(context);
		row.setText(context.getString(R.string.reader_page, page + 1));
		// Converts 16 dp to pixels; at density 1.5 that is 24, and the cast truncates any
		// fraction.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setTextColor(0xFF202020);
		return row;
	}
}
