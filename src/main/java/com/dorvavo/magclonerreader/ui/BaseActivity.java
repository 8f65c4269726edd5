/*
 * Shared base for the app's screens, handling the toolbar. It installs the toolbar as the action
 * bar with status-bar padding, colours or animates its background, and manages a toolbar spinner
 * for filters. That spinner stays hidden unless showFilterSpinner is called. toolbarColour is read
 * on demand from the TOOLBAR_COLOUR_KEY extra, and 0 means no colour. Subclasses call setupToolbar
 * after setContentView so the views can be found.
 */
package com.dorvavo.magclonerreader.ui;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.FilterObject;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.ToolbarAnimator;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {
	private static final String TAG = BaseActivity.class.getSimpleName();

	protected final static String TOOLBAR_COLOUR_KEY = "toolbarcolour";
	protected final static String MAGAZINE_KEY = "magazine";
	protected final static String ISSUE_KEY = "issue";

	/**
	 * 0 means unset, which lets applyToolbarColour fall back to the intent extra.
	 */
	protected int toolbarColour;
	private Spinner spinner;

	protected Toolbar toolbar;

	@TargetApi(21)
	protected boolean applyToolbarColour(Toolbar toolbar, boolean animate) {

		boolean applied = false;
		if (toolbarColour == 0) {
			toolbarColour = getIntent().getIntExtra(TOOLBAR_COLOUR_KEY, 0);
		}

		if (toolbarColour != 0) {
			if (toolbar.getBackground() instanceof ColorDrawable && animate) {
				ColorDrawable cFrom = (ColorDrawable) toolbar.getBackground();
				ToolbarAnimator.animateColour(toolbar, cFrom.getColor(), toolbarColour);
			} else {
				toolbar.setBackgroundColor(toolbarColour);
			}
			applied = true;
		}

		return applied;
	}

	/**
	 * Moves the toolbar to the brand action-bar colour, animating only from a plain colour
	 * background.
	 */
	public void animateToolbarColour(Toolbar toolbar) {

		int cTo = getResources().getColor(R.color.app_brand_colour_actionbar);

		if (toolbar.getBackground() instanceof ColorDrawable) {
			ColorDrawable cFrom = (ColorDrawable) toolbar.getBackground();
			ToolbarAnimator.animateColour(toolbar, cFrom.getColor(), cTo);
		} else {
			toolbar.setBackgroundColor(cTo);
		}
	}

	/**
	 * BaseFragment.applyToolbarColour calls this when the fragment has no colour of its own.
	 */
	public void onToolbarSetup() {
		//to override
	}

	protected void setupToolbar() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Layouts without a toolbar keep the theme's action bar, if any, and get no padding.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			applyStatusBarPadding();
		}

		spinner = (Spinner) findViewById(R.id.spinner_toolbar);

		if (spinner != null) {
			spinner.setVisibility(View.GONE);
		}
	}

	private void applyStatusBarPadding() {

		// With a translucent status bar the window draws beneath it. Top padding equal to the
		// status bar height keeps the toolbar content below it.
		if (isTranslucentStatusBar()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			toolbar.setPadding(0, DeviceUtils.getStatusBarHeight(this), 0, 0);
		}
	}

	protected boolean isTranslucentStatusBar() {
		return DeviceUtils.isTranslucentStatusBarSupported();
	}

	public void hideSpinner() {
		if (spinner != null) {
			spinner.setVisibility(View.GONE);
			spinner.setAdapter(null);
		}
	}

	/**
	 * Each call builds a new adapter over the given filters. The listener is attached before the
	 * initial selection is set.
	 */
	public void showFilterSpinner(ArrayList<FilterObject> filters, AdapterView.OnItemSelectedListener callback,
	                              int initalPosition) {
		if (spinner != null) {
			spinner.setVisibility(View.VISIBLE);
			ArrayAdapter<FilterObject> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_library, filters);
			adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(callback);
			spinner.setSelection(initalPosition);
		}
	}
}
