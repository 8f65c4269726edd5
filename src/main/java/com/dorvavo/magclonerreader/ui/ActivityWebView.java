/*
 * Shows a web page in an in-app WebView and offers static helpers that open a URL in a Custom Tab
 * or start this screen for subscription activation. The page URL comes from the KEY_URL extra.
 * Link taps stay inside the WebView, except mailto links, which are handed to an email app. Back
 * first steps through the WebView history, and the home button closes the screen.
 */
package com.dorvavo.magclonerreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.account.AccountData;
import com.dorvavo.magclonerreader.datamodel.Magazine;

public class ActivityWebView extends BaseActivity {
	private static final String KEY_URL = "keyurl";
	private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
	private WebView webView;
	private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

	public static void openCustomTab(Activity activity, String url) {
		openCustomTab(activity, url, false);
	}

	/**
	 * The toolbar takes the app brand colour. showTitle decides whether the tab shows the page
	 * title.
	 */
	public static void openCustomTab(Activity activity, String url, boolean showTitle) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setToolbarColor(activity.getResources().getColor(R.color.app_brand_colour));
		builder.setShowTitle(showTitle);

		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(activity, Uri.parse(url));
	}

	/**
	 * Starts the screen only when the stored user guid is non-empty, and the result returns to the
	 * fragment under resultFromAccount. The return value tells the caller whether anything was
	 * started, so it can handle the no-account case.
	 */
	public static boolean startActivation(Context context, Fragment f, Magazine magazine, int resultFromAccount) {
		boolean hasAccount = false;
		if (!AccountData.getDetails(context).getUserGuid().equals("")) {
			hasAccount = true;
			Intent i = new Intent(context, ActivityWebView.class);
			// The user guid and the magazine's title guid are passed as query parameters.
			i.putExtra(KEY_URL, "https://www.magstore.example/apple/ActivateSubscription.aspx?userguid=" + AccountData.getDetails(context).getUserGuid() + "&titleguid=" + magazine.getTitleGuid());
			f.startActivityForResult(i, resultFromAccount);
		}
		return hasAccount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		setupToolbar();

		webView = (WebView) findViewById(R.id.webview_wv);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// mailto links go to an email app. The address, without any query part, becomes
				// the single recipient.
				if (url.startsWith("mailto:")) {

					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{MailTo.parse(url).getTo()});

					startActivity(emailIntent);

				} else {
					view.loadUrl(url);
				}
				// Returning true means the WebView does not load the URL itself. Non-mailto links
				// are loaded explicitly into the same view.
				return true;
			}
		});

		String url = getIntent().getStringExtra(KEY_URL);

		webView.loadUrl(url);

		// The action bar exists only if setupToolbar found a toolbar in this layout.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Find the tapped navigation UI
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {

		// Back moves through pages visited inside the WebView before it closes the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
