/*
 * Searches the text of one issue and lets the user pick a result page. launch opens the activity
 * for a result with a query and the issue. handleIntent reads the issue, from the extras on a
 * first or in-app search and from SearchManager.APP_DATA on a system search delivered to
 * onNewIntent, then syncs the action bar SearchView and replaces the screen content with a new
 * SearchFragment. The fragment either shows a SearchIssue it was given directly, or asks
 * HomeLayoutService for results of the query within the issue, and fills a grid of pages. Tapping
 * a page sets result code 5001 with the page number and the issue, then closes the activity.
 * Queries typed in the action bar go through submitQuery, which reuses handleIntent.
 */
package com.dorvavo.magclonerreader.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssue;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssueResults;
import com.dorvavo.magclonerreader.datamodel.v5.SearchPage;
import com.dorvavo.magclonerreader.downloaders.images.ImageDownloader;
import com.dorvavo.magclonerreader.network.HomeLayoutService;
import com.dorvavo.magclonerreader.network.images.loader.ImageRequestHandle;
import com.dorvavo.magclonerreader.ui.BaseActivity;

public class SearchIssueUi extends BaseActivity {


    /**
     * Carries the raw PageNumber, which is one less than the number shown in the grid.
     */
    public static final String PAGE_EXTRA = "page";
    /**
     * The same key holds an Issue in intents and fragment arguments, but a SearchIssue in
     * newInstance; the fragment tells them apart by type.
     */
    private final static String EXTRA_ISSUE = "issue";

    private Issue issue;
    private SearchView searchView;
    private String query;

    /**
     * Use this to Launch Search
     */
    public static void launch(Activity activity, String query, Issue issue) {
        Intent i = new Intent(activity, SearchIssueUi.class);
        // The literal "query" matches the value of SearchManager.QUERY, which handleIntent reads.
        i.putExtra("query", query);
        i.putExtra(EXTRA_ISSUE, issue);
        // The fragment answers this request code 5002 with result code 5001.
        activity.startActivityForResult(i, 5002);
    }

    /**
     * Given to startSearch as app data. The search intent that comes back carries it under
     * SearchManager.APP_DATA, which handleIntent reads when newIntent is true.
     */
    public static Bundle buildAppSearchData(Issue issue) {
        Bundle appSearchData = new Bundle();
        appSearchData.putParcelable(EXTRA_ISSUE, issue);
        return appSearchData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false: the launching intent carries the issue directly in its extras.
        handleIntent(getIntent(), false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the latest search.
        setIntent(intent);
        handleIntent(intent, true);
    }

    /**
     * Reads the issue and the query from the intent and shows the results fragment
     */
    private void handleIntent(Intent intent, boolean newIntent) {

        if (!newIntent) {
            // This is the first time searching in the app
            issue = intent.getParcelableExtra(EXTRA_ISSUE);
        } else {
            // This query is coming from itself
            Bundle b = intent.getBundleExtra(SearchManager.APP_DATA);
            // Without app data there is no issue to scope the search to, so the activity closes.
            if (b == null) {
                // No issue, cant search
                finish();
                return;
            }
            issue = b.getParcelable(EXTRA_ISSUE);
        }

        // May be null; the fragment then shows the error text rather than searching.
        query = intent.getStringExtra(SearchManager.QUERY);

        // searchView exists only after onCreateOptionsMenu. On the first call it is still null,
        // and onCreateOptionsMenu applies the stored query itself.
        if (searchView != null && query != null) {
            searchView.setQuery(query, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        // Every call replaces the fragment. The extras bundle, with the issue read above put
        // under its key, becomes its arguments, so the fragment reads the issue and "query".
        SearchFragment fragment = new SearchFragment();
        // The arguments are the intent's own extras, so the fragment also finds "query" in them
        // under the same key.
        Bundle arguments = intent.getExtras();
        arguments.putParcelable(EXTRA_ISSUE, issue);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes but still falls through to super; only the search item reports the
            // click as handled.
            finish();
        } else if (item.getItemId() == R.id.menu_search) {
            onSearchRequested();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.epub_menu_search, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setQueryHint(getString(R.string.search));
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        // When a query is already known, the view is expanded to show it, and clearFocus keeps the
        // keyboard from opening.
        searchView.setFocusable(false);
        if (query != null) {
            searchView.setQuery(query, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning true tells SearchView the submit was handled, so it does not send a search
            // intent itself; the query is run in place.
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                submitQuery(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return true;
    }

    /**
     * Builds an intent with the same extras as launch and passes false so the issue is read from
     * those extras. The activity's stored intent is left unchanged.
     */
    private void submitQuery(String query) {
        Intent i = new Intent();
        i.putExtra("query", query);
        i.putExtra(EXTRA_ISSUE, issue);
        handleIntent(i, false);
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the system search UI with the issue attached as app data, so the resulting intent
        // can recover it in onNewIntent.
        startSearch(null, false, buildAppSearchData(issue), false);
        return false;
    }

    /**
     * Shows the search results of an issue as a grid of pages
     */
    public static class SearchFragment extends Fragment {
        /**
         * Null until showResults runs; the click listener reads it.
         */
        protected SearchPageAdapter adapter;
        private SearchIssue searchIssue;
        private Issue issue;
        private GridView gridView;
        private TextView infoText;
        private View emptyView;
        private TextView headingText;
        private String query;

        /**
         * Stores a SearchIssue under the issue key, so onCreateView shows its results right away
         * with a heading and makes no request.
         */
        public static SearchFragment newInstance(SearchIssue searchIssue) {
            SearchFragment f = new SearchFragment();

            // Supply the search results as an argument.
            Bundle args = new Bundle();
            args.putParcelable(EXTRA_ISSUE, searchIssue);

            f.setArguments(args);

            return f;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = null;
            try {
                // If inflation fails, the activity finishes and a null view is returned before any
                // field is set.
                view = inflater.inflate(R.layout.search_issue, null);

            } catch (InflateException ie) {
                ie.printStackTrace();
                getActivity().finish();
                return view;
            }

            gridView = (GridView) view.findViewById(R.id.searchIssueGridView);

            emptyView = view.findViewById(R.id.empty);
            gridView.setEmptyView(emptyView);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns null for a bad position, and the check below skips it.
                    SearchPage searchPage = (SearchPage) adapter.getItem(position);

                    if (searchPage != null) {
                        Intent i = new Intent();
                        i.putExtra(PAGE_EXTRA, searchPage.PageNumber);
                        i.putExtra(EXTRA_ISSUE, issue);
                        // Result code 5001 pairs with request code 5002 from launch; the page is
                        // in PAGE_EXTRA.
                        getActivity().setResult(5001, i);
                        getActivity().finish();
                    }
                }
            });

            infoText = (TextView) view.findViewById(R.id.searchInfoText);
            headingText = (TextView) view.findViewById(R.id.search_issue_heading);

            // An Issue here means a query must be run. Anything else is tried as a SearchIssue; if
            // that is also absent, nothing is loaded and the grid shows its empty view.
            issue = getArguments().getParcelable(EXTRA_ISSUE) instanceof Issue ? (Issue) getArguments().getParcelable(EXTRA_ISSUE) : null;
            if (issue == null) {
                searchIssue = getArguments().getParcelable(EXTRA_ISSUE);
                if (searchIssue != null) {
                    issue = searchIssue.issue;
                    headingText.setText(searchIssue.Name);
                    showResults(searchIssue);
                }
            } else {
                headingText.setVisibility(View.GONE);
                try {
                    query = getArguments().getString("query");
                } catch (Exception ex) {
                }

                // A missing or empty query shows the error text instead of sending a request.
                if (query == null || query.equals("")) {
                    // No search
                    showError();
                } else {
                    // Loading search
                    loadSearchResults(query);
                }
            }
            return view;
        }

        private void loadSearchResults(String query) {
            // Populate search results
            HomeLayoutService service = HomeLayoutService.getInstance(getActivity());
            // issue.getId() limits the search to this issue. Both callbacks run later and update
            // the views built in onCreateView.
            service.requestIssueSearch(getActivity(), query, issue.getId(), new Response.Listener<SearchIssueResults>() {
                @Override
                public void onResponse(SearchIssueResults response) {
                    try {
                        if (response != null && response.payload != null) {
                            showResults(response.payload);
                        } else {
                            // No search results
                            showNoResults();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        showError();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        private void showResults(SearchIssue searchIssue) {
            // A new adapter is built for every result set. With zero results the grid falls back
            // to its empty view.
            adapter = new SearchPageAdapter(searchIssue);
            gridView.setAdapter(adapter);
        }

        private void showNoResults() {
            emptyView.setVisibility(View.GONE);

            // Puts the query in quotes after the no-results text; for a query of cat this gives
            // the text followed by 'cat'.
            String text = getString(R.string.search_no_results) + " '" + query + "'";
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(text);
        }

        private void showError() {
            // Removes any earlier results so only the error text remains.
            gridView.setAdapter(null);
            emptyView.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(R.string.search_error);
        }

        public SearchIssue getSearchIssue() {
            return searchIssue;
        }


        private class SearchPageAdapter extends BaseAdapter {

            private SearchIssue searchIssue;
            private LayoutInflater inflater;
            private ImageDownloader imageLoader;
            public SearchPageAdapter(SearchIssue searchIssue) {
                this.searchIssue = searchIssue;
                inflater = LayoutInflater.from(getActivity());
                imageLoader = ImageDownloader.getInstance(getActivity());

            }

            @Override
            public int getCount() {
                // A null SearchIssue counts as 0 rows. Otherwise SearchResults must be non-null.
                return searchIssue != null ? searchIssue.SearchResults.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                Object o = null;
                try {
                    o = searchIssue.SearchResults.get(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return o;
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0; the click handler uses the position instead.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // A new row view is inflated only when none is recycled, and its child views are
                // cached in the tag for reuse.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.search_issue_page, parent, false);
                    holder = new ViewHolder();

                    holder.image = (ImageView) convertView
                            .findViewById(R.id.image);
                    holder.description = (TextView) convertView
                            .findViewById(R.id.description);
                    holder.pageNumber = (TextView) convertView
                            .findViewById(R.id.search_page);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Cancel the image request of a recycled view
                if (holder.imageRequest != null) {
                    holder.imageRequest.cancel();
                }

                try {
                    // The thumbnail is the issue's low-resolution page image for the result's
                    // PageNumber, using the fragment's issue field.
                    holder.imageRequest = imageLoader.loadImage(issue.getLowPageUrl(searchIssue.SearchResults.get(position).PageNumber), holder.image, false);
                    // Text fields
                    holder.description.setText(Html.fromHtml(searchIssue.SearchResults.get(position).Description));
                    // PageNumber is shown plus one, so a stored 0 appears as page 1.
                    holder.pageNumber.setText(String.valueOf(searchIssue.SearchResults.get(position).PageNumber + 1));
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

                return convertView;
            }

            private class ViewHolder {
                /**
                 * Cached child views of one row, plus the handle of its current image request so a
                 * later getView can cancel it.
                 */
                public ImageView image;
                public TextView description;
                public TextView pageNumber;
                public ImageRequestHandle imageRequest;
            }
        }

    }

}
