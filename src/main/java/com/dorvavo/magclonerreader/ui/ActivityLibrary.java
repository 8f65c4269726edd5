/*
 * Requests the current magazine's issues from HomeLayoutService, keeps the Issue objects and their
 * names side by side, and shows the names in a list. Tapping a row starts IssueReader with that
 * issue; the search action passes the loaded issues and the title id to SearchTitleUi. The update
 * check also runs on every create.
 */
package com.dorvavo.magclonerreader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.network.HomeLayoutService;
import com.dorvavo.magclonerreader.reader.activities.IssueReader;
import com.dorvavo.magclonerreader.search.SearchTitleUi;
import com.dorvavo.magclonerreader.utils.AppHelper;
import com.dorvavo.magclonerreader.utils.DialogHelper;

import java.util.ArrayList;

/**
 * The app's start: lists the title's issues from the magazine server by name. A tap opens the
 * reader on that issue; the search item opens the title search with the issues.
 */
public class ActivityLibrary extends BaseActivity {
	/**
	 * Kept in the same order as the adapter's names, so a list position indexes this list
	 * directly.
	 */
	private final ArrayList<Issue> issues = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);

		setupToolbar();

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.library_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(ActivityLibrary.this, IssueReader.class).putExtra(ISSUE_KEY, issues.get(position)));
			}
		});

		HomeLayoutService.getInstance(this).getIssues(this, AppHelper.getCurrentMagazine(this).getTitleGuid(),
				new Response.Listener<ArrayList<Issue>>() {
					@Override
					public void onResponse(ArrayList<Issue> response) {
						// A null or empty reply shows a toast and leaves the list empty.
						if (response == null || response.isEmpty()) {
							DialogHelper.showLibraryEmptyToast(ActivityLibrary.this);
							return;
						}
						// Both lists are appended from the same reply in the same order so their
						// positions stay aligned: the third name shown maps to issues.get(2).
						issues.addAll(response);
						for (Issue issue : response) {
							adapter.add(issue.getName());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DialogHelper.showNoServerToast(ActivityLibrary.this);
					}
				});

		AppHelper.checkForUpdate(this, AppHelper.getTitleId(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search item is built in code and shown in the action bar when there is room.
		menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search) {
			Intent i = new Intent(this, SearchTitleUi.class);
			// Passes whatever issues have arrived so far; before the reply comes this is an empty
			// list.
			i.putParcelableArrayListExtra(SearchTitleUi.ISSUES_KEY, issues);
			i.putExtra(SearchTitleUi.TITLE_ID_KEY, AppHelper.getTitleId(this));
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
