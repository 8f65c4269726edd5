/*
 * Searches within one magazine title and shows the matching issues in two panes: a result list on
 * the left and a SearchIssueUi.SearchFragment for the chosen result on the right. The local
 * issues, a title id and a query come from the launch intent, from a later search intent or from
 * saved state. performSearch sends the query through HomeLayoutService, and its callbacks lead to
 * showResults, showNoResults or showError, which all share listView, infoText and emptyView.
 * showResults walks the issues list, so that list must be set before any results are shown.
 */
package com.dorvavo.magclonerreader.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchTitle;
import com.dorvavo.magclonerreader.datamodel.v5.SearchTitleResults;
import com.dorvavo.magclonerreader.network.HomeLayoutService;
import com.dorvavo.magclonerreader.network.images.loader.ImageRequestHandle;
import com.dorvavo.magclonerreader.downloaders.images.ImageDownloader;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

public class SearchTitleUi extends BaseActivity {

	/**
	 * Saved-state key for the last search payload. It is used only by onSaveInstanceState and
	 * onCreate.
	 */
	private static final String SEARCH_TITLE_KEY = "search_title";

	/**
	 * Used as the key in launch extras, in search app data and in saved state.
	 */
	public static final String ISSUES_KEY = "issues";

	public static final String TITLE_ID_KEY = "titleid";
	private SlidingPaneLayout slidingPane;
	private IssueAdapter adapter;
	private ArrayList<Issue> issues;
	private String titleId;
	private SearchView searchView;
	/**
	 * Current search text. When it is null, performSearch shows the error text instead of sending
	 * a request.
	 */
	private String query;
	private ActionBarController actionBarController;
	private ListView listView;
	/**
	 * Last search payload. It stays null until a response with a payload arrives, and whether it
	 * is in saved state decides if onCreate searches again.
	 */
	private SearchTitle searchTitle;
	private TextView infoText;
	private View emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_title);

		slidingPane = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
		infoText = (TextView) findViewById(R.id.searchInfoText);
		emptyView = findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.search_title_listview);
		// emptyView is this same view. showError and showNoResults hide it and show infoText in
		// its place.
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(new ItemClickListener());
		slidingPane.setPanelSlideListener(new PanelSlideListener());
		slidingPane.openPane();

		actionBarController = new ActionBarController();
		actionBarController.setup();

		// Brings the action bar controller in line with the pane state once, after the first
		// layout pass.
		slidingPane.getViewTreeObserver().addOnGlobalLayoutListener(new PaneLayoutListener());

		// A fresh start reads the launch extras. A restored start reuses the saved payload without
		// a request, unless none was saved, for example when the first response had not yet
		// arrived.
		if (savedInstanceState == null) {
			handleIntent(getIntent(), false);
		} else {
			searchTitle = savedInstanceState.getParcelable(SEARCH_TITLE_KEY);
			issues = savedInstanceState.getParcelableArrayList(ISSUES_KEY);
			titleId = savedInstanceState.getString(TITLE_ID_KEY);
			query = savedInstanceState.getString(SearchManager.QUERY);

			if (searchTitle == null) {
				handleIntent(getIntent(), false);
			} else {
				showResults();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Searches started by onSearchRequested come back here, so this path reads the
		// SearchManager.APP_DATA bundle.
		handleIntent(intent, true);
	}

	/**
	 * A first launch carries issues and titleId as plain extras. A search started from
	 * onSearchRequested arrives through onNewIntent with them inside the SearchManager.APP_DATA
	 * bundle. Without a titleId, it falls back to R.string.title_id.
	 */
	private void handleIntent(Intent intent, boolean newIntent) {

		if (!newIntent) {
			issues = intent.getParcelableArrayListExtra(ISSUES_KEY);
			titleId = intent.getStringExtra(TITLE_ID_KEY);
		} else {
			Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
			issues = appData.getParcelableArrayList(ISSUES_KEY);
			titleId = appData.getString(TITLE_ID_KEY);
		}

		if (titleId == null) {
			titleId = getString(R.string.title_id);
		}

		// Without the local issue list no result can be matched, so the error text is shown and no
		// request is sent.
		if (issues == null) {
			showError();
		} else {
			query = intent.getStringExtra(SearchManager.QUERY);
			// searchView is null until onCreateOptionsMenu runs. On a first launch the menu is not
			// built yet, and onCreateOptionsMenu copies the query itself.
			if (searchView != null) {
				searchView.setQuery(query, false);
				searchView.setIconified(false);
				searchView.clearFocus();
			}

			performSearch();
		}
	}

	private void performSearch() {

		if (query == null) {
			showError();
		} else {
			HomeLayoutService service = HomeLayoutService.getInstance(this);
			// The request is asynchronous. A response with a payload replaces searchTitle; a null
			// response or payload shows "no results"; any Volley error shows the error text.
			service.searchInTitle(this, query, titleId, new Response.Listener<SearchTitleResults>() {
				@Override
				public void onResponse(SearchTitleResults response) {
					if (response == null || response.payload == null) {
						showNoResults();
					} else {
						searchTitle = response.payload;
						showResults();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showError();
				}
			});
		}
	}

	private void showResults() {
		// A payload with no issues is shown as "no results".
		if (searchTitle == null || searchTitle.Issues == null || searchTitle.Issues.size() == 0) {
			showNoResults();
		} else {
			// Results with no local Issue of the same id keep whatever issue they had. getView
			// then catches the NullPointerException and shows only the result's name in that row.
			for (SearchIssue searchIssue : searchTitle.Issues) {
				for (Issue issue : issues) {
					if (issue.getId() == searchIssue.Id) {
						searchIssue.issue = issue;
						break;
					}
				}
			}

			// The adapter holds the same list object as searchTitle.Issues.
			adapter = new IssueAdapter(searchTitle.Issues, this);
			listView.setAdapter(adapter);

			// Opens the first result so the right pane is not left empty.
			showIssue(0);
		}
	}

	private void showError() {
		// Only the list is cleared here. Any issue fragment already in the right pane stays.
		listView.setAdapter(null);
		emptyView.setVisibility(View.GONE);
		infoText.setVisibility(View.VISIBLE);
		infoText.setText(R.string.search_error);
	}

	private void showNoResults() {
		listView.setAdapter(null);
		removeIssueFragment();
		emptyView.setVisibility(View.GONE);
		infoText.setVisibility(View.VISIBLE);
		// For the query cats, this gives the no-results string followed by 'cats' in quotes.
		String text = getString(R.string.search_no_results) + " '" + query + "'";
		infoText.setText(text);
	}

	private void showIssue(int position) {

		// The pane is replaced only when it is empty or holds a different SearchIssue object,
		// compared by reference. Tapping the row already shown does nothing.
		SearchIssueUi.SearchFragment fragment =
				(SearchIssueUi.SearchFragment) getSupportFragmentManager().findFragmentById(R.id.right_pane);

		try {
			if (fragment == null || fragment.getSearchIssue() != searchTitle.Issues.get(position)) {
				fragment = SearchIssueUi.SearchFragment.newInstance(searchTitle.Issues.get(position));

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.right_pane, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void removeIssueFragment() {
		SearchIssueUi.SearchFragment fragment =
				(SearchIssueUi.SearchFragment) getSupportFragmentManager().findFragmentById(R.id.right_pane);
		if (fragment != null) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(fragment);
				ft.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Find the tapped navigation UI
		if (item.getItemId() == android.R.id.home && !slidingPane.isOpen()) {
			slidingPane.openPane();
			handled = true;
		} else if (item.getItemId() == android.R.id.home && slidingPane.isOpen()) {
			finish();
			handled = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.menu_search) {
			onSearchRequested();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// All four values are saved so onCreate can rebuild the results without a network request.
		outState.putParcelable(SEARCH_TITLE_KEY, searchTitle);
		outState.putParcelableArrayList(ISSUES_KEY, issues);
		outState.putString(TITLE_ID_KEY, titleId);
		outState.putString(SearchManager.QUERY, query);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.epub_menu_search, menu);

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		searchView.setQueryHint(getString(R.string.search));
		// Links the view to this activity's searchable configuration.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setIconifiedByDefault(true);
		searchView.setFocusable(false);

		// Handle the case where we have a query
		if (query != null) {
			searchView.setQuery(query, false);
			searchView.setIconified(false);
			searchView.clearFocus();
		}

		// Configure a listener
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				searchFor(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appSearchData = new Bundle();
		// issues and titleId travel as app data so handleIntent can read them back from
		// SearchManager.APP_DATA.
		appSearchData.putParcelableArrayList(ISSUES_KEY, issues);
		appSearchData.putString(TITLE_ID_KEY, titleId);
		// The bundle goes out with the search and comes back in the intent's APP_DATA extra.
		startSearch(null, false, appSearchData, false);
		return false;
	}

	/**
	 * Clears the old results and the right pane, and shows the empty view as a placeholder while
	 * the new request runs.
	 */
	private void searchFor(String query) {
		infoText.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		this.query = query;
		listView.setAdapter(null);
		removeIssueFragment();
		performSearch();
	}

	private class IssueAdapter extends BaseAdapter {

		private ArrayList<SearchIssue> searchIssues;
		private LayoutInflater inflater;
		private ImageDownloader imageLoader;

		public IssueAdapter(ArrayList<SearchIssue> searchIssues, Context context) {
			this.searchIssues = searchIssues;
			this.inflater = LayoutInflater.from(context);

			this.imageLoader = ImageDownloader.getInstance(context);
		}

		@Override
		public int getCount() {
			// A null list shows as zero rows.
			return searchIssues != null ? searchIssues.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			Object o;

			// A position out of range returns null instead of throwing.
			try {
				o = searchIssues.get(position);
			} catch (Exception ex) {
				ex.printStackTrace();
				o = null;
			}

			return o;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. Clicks use the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_title_page, parent, false);
				holder = new ViewHolder();
				holder.coverView = (ImageView) convertView.findViewById(R.id.image);
				holder.synopsisView = (TextView) convertView.findViewById(R.id.description);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled row may still have an image loading for its old position. Cancelling it
			// stops that image from landing in the new row.
			if (holder.imageRequest != null) {
				holder.imageRequest.cancel();
			}

			holder.titleView.setText(searchIssues.get(position).Name);
			try {

				holder.imageRequest = imageLoader
						.loadImage(searchIssues.get(position).issue.getLowPageUrl(0),
								holder.coverView, false);
				holder.synopsisView.setText(searchIssues.get(position).issue.getIssueSynopsis());
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				// Cleared so a recycled row does not keep the previous issue's cover and synopsis.
				holder.coverView.setImageDrawable(null);
				holder.synopsisView.setText(null);
			}

			return convertView;
		}

		/**
		 * Caches the row's views and its pending image request between getView calls.
		 */
		private class ViewHolder {
			public TextView titleView;
			public TextView synopsisView;
			public ImageView coverView;
			public ImageRequestHandle imageRequest;
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showIssue(position);
			// Closing the list pane uncovers the issue when the panes overlap.
			slidingPane.closePane();
		}
	}

	private class PanelSlideListener extends SlidingPaneLayout.SimplePanelSlideListener {
		@Override
		public void onPanelOpened(View panel) {
			actionBarController.onPaneOpened();
		}

		@Override
		public void onPanelClosed(View panel) {
			actionBarController.onPaneClosed();
		}
	}

	private class ActionBarController {
		private final ActionBar actionBar;

		ActionBarController() {
			actionBar = getSupportActionBar();
		}

		public void setup() {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		public void onPaneClosed() {

		}

		public void onPaneOpened() {

		}

		/**
		 * Calls the callback that matches the pane's current state, since no slide event fires for
		 * the starting state.
		 */
		public void syncWithPane() {

			if (!slidingPane.isOpen()) {
				onPaneClosed();
			} else {
				onPaneOpened();
			}
		}
	}

	/**
	 * First time sliding pane steps which set up the initial state of our navigation.
	 */
	private class PaneLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			actionBarController.syncWithPane();
			// Removing the listener keeps the sync from running again on every later layout pass.
			slidingPane.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}
}
