/*
 * Base for activities shown as floating windows. It reads toolbar and button colours from the
 * launch intent, sizes and dims the window, and closes on the home button. sizePopupNarrow and
 * sizePopupLarge rewrite the window's layout params. Width is the screen width minus large
 * padding, capped at a maximum dimension, unless the device check picks fixed sizes. setupToolbar
 * needs the content view set first and a toolbar in it.
 */
package com.dorvavo.magclonerreader.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.utils.AmazonChecker;

/**
 * Extended AppCompatActivity which provides common layering and theme code
 */
public abstract class PopupBase extends AppCompatActivity {
	protected final static String TOOLBAR_COLOUR_KEY = "toolbar_colour";
	protected final static String BUTTON_COLOUR_KEY = "button_colour";

	/**
	 * 0 means no colour was passed, and setupToolbar then leaves the theme background.
	 */
	private int toolbarColour;
	/**
	 * 0 means none. colourOrDefault maps that to the brand colour.
	 */
	protected int buttonColour;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toolbarColour = getIntent().getIntExtra(TOOLBAR_COLOUR_KEY, 0);
		buttonColour = getIntent().getIntExtra(BUTTON_COLOUR_KEY, 0);
	}

	protected void setupToolbar() {
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tb);

		if (toolbarColour != 0) {
			tb.setBackgroundColor(toolbarColour);
		}
	}

	public void sizePopupNarrow() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (AmazonChecker.isAmazonDevice(this)) {
			params.width = getResources().getDimensionPixelSize(R.dimen.popup_issue_width);
		} else {

			Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);

			// For example, a 1080px-wide screen with 48px padding and a 900px maximum gives
			// min(1032, 900) = 900.
			params.width = Math
					.min(
							size.x - getResources().getDimensionPixelSize(R.dimen.default_padding_large),
							getResources().getDimensionPixelSize(R.dimen.popup_issue_width_maximum)
					);
		}

		// Only the width is fixed. The height follows the content.
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.alpha = 1.0F;
		params.dimAmount = .80F;
		// Assigning flags replaces every existing window flag with dim-behind alone.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getWindow().setAttributes(params);

	}

	public void sizePopupLarge() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (AmazonChecker.isAmazonDevice(this)) {
			params.width = getResources().getDimensionPixelSize(R.dimen.popup_issue_width);
			params.height = getResources().getDimensionPixelSize(R.dimen.popup_issue_height);
		} else {

			Display display = getWindowManager().getDefaultDisplay();

			Point size = new Point();
			display.getSize(size);

			params.width = Math
					.min(
							size.x - getResources().getDimensionPixelSize(R.dimen.default_padding_large),
							getResources().getDimensionPixelSize(R.dimen.popup_issue_width_maximum)
					);

			// Height uses the same rule as width: the screen height minus padding, capped at the
			// height maximum.
			params.height = Math
					.min(
							size.y - getResources().getDimensionPixelSize(R.dimen.default_padding_large),
							getResources().getDimensionPixelSize(R.dimen.popup_issue_height_maximum)
					);
		}

		params.alpha = 1.0F;
		params.dimAmount = .70F;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getWindow().setAttributes(params);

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

	/**
	 * Colour 0 is treated as unset and replaced with the brand colour. Any other value passes
	 * through unchanged.
	 */
	protected int colourOrDefault(int colour) {
		if (colour == 0) {
			return getResources().getColor(R.color.app_brand_colour);
		} else {
			return colour;
		}
	}
}
