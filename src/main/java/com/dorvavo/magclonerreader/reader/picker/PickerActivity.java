/*
 * Opens a popup activity for one picker, taking the issue and picker as parcelable intent extras.
 * onCreate sizes the popup, titles the toolbar with the picker's name and, when an issue is
 * passed, the issue's name, then fills one of two views by the picker's link type: link type 8
 * lists the picker's gallery images, every other type loads its Hyperlink into a web view. Each
 * branch makes only its own container visible.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.downloaders.images.ImageDownloader;
import com.dorvavo.magclonerreader.ui.PopupBase;

/**
 * The popup the reader opens for a picker: a gallery picker (8) shows its images, any other (the
 * 4096 popup) its Hyperlink in a web view.
 */
public class PickerActivity extends PopupBase {

	private static final String EXTRA_ISSUE = "issue";
	private static final String EXTRA_PICKER = "picker";
	private static final String EXTRA_PAGE = "page";
	private static final String EXTRA_CUSTOM = "custom";

	public static void start(Context context, Issue issue, Picker picker, boolean custom) {
		context.startActivity(intent(context, issue, picker, custom));
	}

	/**
	 * From a tap on a page: the popup grows out of the page's view.
	 */
	public static void start(Context context, Issue issue, Picker picker, int page, boolean custom, View view) {
		Intent intent = intent(context, issue, picker, custom).putExtra(EXTRA_PAGE, page);
		if (view != null) {
			// The scale-up animation starts from the view's whole area, offset 0,0 with its full
			// width and height; without a view the popup opens with no such animation.
			context.startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
		} else {
			context.startActivity(intent);
		}
	}

	private static Intent intent(Context context, Issue issue, Picker picker, boolean custom) {
		return new Intent(context, PickerActivity.class)
				.putExtra(EXTRA_ISSUE, issue)
				.putExtra(EXTRA_PICKER, picker)
				.putExtra(EXTRA_CUSTOM, custom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_popup);
		sizePopupLarge();
		setupToolbar();

		// The picker must be present, since its name and link type are read without a null check;
		// the issue may be absent.
		Picker picker = getIntent().getParcelableExtra(EXTRA_PICKER);
		Issue issue = getIntent().getParcelableExtra(EXTRA_ISSUE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(picker.Name);
		if (issue != null) {
			getSupportActionBar().setSubtitle(issue.getName());
		}

		if (picker.LinkTypeId == 8) {
			LinearLayout gallery = (LinearLayout) findViewById(R.id.pickerGallery);
			for (Picker.GalleryImage image : picker.ListIssueGalleryImageAppData) {
				ImageView view = new ImageView(this);
				view.setAdjustViewBounds(true);
				// Each image fills the popup's width and, with adjustViewBounds, takes the height
				// its aspect ratio gives.
				gallery.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ImageDownloader.getInstance(this).loadImage(image.ImageUrl, view, true);
			}
			findViewById(R.id.pickerGalleryScroll).setVisibility(View.VISIBLE);
		} else {
			WebView webView = (WebView) findViewById(R.id.pickerWebView);
			// A plain WebViewClient keeps links clicked inside the page loading in this view
			// rather than handing them to another app.
			webView.setWebViewClient(new WebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(picker.Hyperlink);
		}
	}
}
