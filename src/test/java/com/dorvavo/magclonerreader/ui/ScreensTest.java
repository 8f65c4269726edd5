/*
 * Exercises the shared screen bases BaseActivity, BaseFragment and PopupBase through three small
 * subclasses, and also ActivityWebView. Host and Popup inflate the toolbar layout and call
 * setupToolbar in onCreate, and Frag records the request code its onActivityResult receives. The
 * tests cover toolbar colouring from intent extras, hiding the filter spinner while a fragment is
 * attached, request-code packing in startActivityForResultCompat, popup window sizing, and the
 * account activation page with its link handling. Several assertions join values into one string
 * so that a single comparison checks them together.
 */
package com.dorvavo.magclonerreader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.account.*;
import com.dorvavo.magclonerreader.datamodel.FilterObject;
import com.dorvavo.magclonerreader.utils.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Minimal BaseActivity subclass. Counting onToolbarSetup calls shows when the base class asks
	 * the activity to set up its toolbar again.
	 */
	public static class Host extends BaseActivity {
		int toolbarSetups;

		protected void onCreate(Bundle state) {
			super.onCreate(state);
			setContentView(R.layout.toolbar);
			setupToolbar();
		}

		public void onToolbarSetup() {
			toolbarSetups++;
		}
	}

	public static class Frag extends BaseFragment {
		/**
		 * The last request code delivered, as the fragment sees it after the host has unpacked it.
		 */
		int result;

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			result = requestCode;
		}
	}

	public static class Popup extends PopupBase {
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			setContentView(R.layout.toolbar);
			setupToolbar();
		}
	}

	/**
	 * Reads the solid background colour of a view. With idle true, one second of main-looper time
	 * runs first so that a colour animation can finish.
	 */
	private static int colour(View view, boolean idle) {
		if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static Host host(Intent intent) {
		return Robolectric.buildActivity(Host.class, intent).setup().get();
	}

	/**
	 * Attaches a Frag with commitNow, so the host has already reacted to the fragment when the
	 * next assertion runs.
	 */
	private static Frag hosted(Host host) {
		Frag frag = new Frag();
		host.getSupportFragmentManager().beginTransaction().add(frag, "f").commitNow();
		return frag;
	}

	@Test
	public void toolbarTakesTheColourOfTheIntent() {
		// With toolbarcolour in the intent, applyToolbarColour(false) sets the colour immediately
		// and returns true, and animateToolbarColour fades back to the brand colour.
		// applyToolbarColour(true) then starts from the brand colour and reaches the intent colour
		// only after the animation.
		Host host = host(new Intent().putExtra("toolbarcolour", 0xFF00FF00));
		int brand = host.getResources().getColor(R.color.app_brand_colour_actionbar);
		assertTrue(host.applyToolbarColour(host.toolbar, false));
		assertEquals(0xFF00FF00, colour(host.toolbar, false));
		host.animateToolbarColour(host.toolbar);
		assertEquals(brand, colour(host.toolbar, true));
		assertTrue(host.applyToolbarColour(host.toolbar, true));
		assertEquals(brand, colour(host.toolbar, false));
		assertEquals(0xFF00FF00, colour(host.toolbar, true));
	}

	@Test
	public void spinnerHidesForFragmentsThatStartForResult() {
		Host host = host(null);
		// With no intent there is no colour to apply, so applyToolbarColour returns false.
		assertFalse(host.applyToolbarColour(host.toolbar, false));
		Spinner spinner = host.findViewById(R.id.spinner_toolbar);
		var filters = new ArrayList<>(List.of(new FilterObject("All"), new FilterObject("Mine")));
		// Index 1 selects the second filter and makes the spinner visible.
		host.showFilterSpinner(filters, null, 1);
		assertEquals(View.VISIBLE + " Mine", spinner.getVisibility() + " " + spinner.getSelectedItem());
		// Attaching a fragment hides the spinner and drops its adapter; at that point
		// toolbarSetups reads 1.
		Frag frag = hosted(host);
		assertEquals(View.GONE + " null 1", spinner.getVisibility() + " " + spinner.getAdapter() + " " + host.toolbarSetups);
		// Asking to show the spinner again does not bring it back while the fragment is attached,
		// and after the fragment resumes the toolbar setup count is 2.
		host.showFilterSpinner(filters, null, 0);
		frag.onResume();
		assertEquals(View.GONE + " 2", spinner.getVisibility() + " " + host.toolbarSetups);
		// With toolbarColour set to 5 on the fragment, another resume adds no toolbar setup.
		frag.toolbarColour = 5;
		frag.onResume();
		assertEquals(2, host.toolbarSetups);

		// Request codes must fit in the low 16 bits, so 0x10000 is rejected. Code 5 goes out as (1
		// << 16) + 5 = 65541, and the result comes back to the fragment's onActivityResult as 5.
		assertThrows(IllegalArgumentException.class, () -> frag.startActivityForResultCompat(new Intent("x"), 0x10000, null));
		frag.startActivityForResultCompat(new Intent("x"), 5, null);
		var started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals((1 << 16) + 5, started.requestCode);
		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(5, frag.result);
		// A negative code asks for no result, so -1 is passed through unchanged.
		frag.startActivityForResultCompat(new Intent("x"), -1, null);
		assertEquals(-1, shadowOf(host).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void popupIsSizedAndColoured() {
		// The popup reads its toolbar colour from the toolbar_colour extra, and colourOrDefault(0)
		// falls back to the app_brand_colour resource.
		Popup popup = Robolectric.buildActivity(Popup.class, new Intent().putExtra("toolbar_colour", 0xFF0000FF)).setup().get();
		assertEquals(0xFF0000FF, colour(popup.findViewById(R.id.toolbar), false));
		assertEquals(popup.getResources().getColor(R.color.app_brand_colour), popup.colourOrDefault(0));
		String sizes = "";
		// Two passes are made: the first with the default manufacturer and the second after
		// changing it, which the expected string shows widens both sizes. Each entry is width,
		// height, dimAmount and flags; -2 is WRAP_CONTENT and 2 is FLAG_DIM_BEHIND. The narrow
		// popup therefore wraps its height under a 0.8 dim, and the large one gets a fixed height
		// under a 0.7 dim.
		for (int i = 0; i < 2; i++) {
			popup.sizePopupNarrow();
			sizes += size(popup);
			popup.sizePopupLarge();
			sizes += size(popup);
			ShadowBuild.setManufacturer("Amazon");
		}
		assertEquals("288 -2 0.8 2,288 438 0.7 2,500 -2 0.8 2,500 600 0.7 2,", sizes);
	}

	/**
	 * Formats the window attributes as "width height dim flags," so that several sizes can be
	 * compared as one string.
	 */
	private static String size(Activity activity) {
		WindowManager.LayoutParams p = activity.getWindow().getAttributes();
		return p.width + " " + p.height + " " + p.dimAmount + " " + p.flags + ",";
	}

	@Test
	public void webPageOpensForAnAccountWithAGuidAndCustomTabsOpen() {
		Host host = host(null);
		Frag frag = hosted(host);
		// Without a saved login there is no user guid, so activation returns false and starts
		// nothing.
		assertFalse(ActivityWebView.startActivation(host, frag, AppHelper.getCurrentMagazine(host), 9));
		assertNull(shadowOf(host).getNextStartedActivity());
		AccountData.saveLogin(host, AccountDataTest.login("ann", "g-1"));
		// After a login with guid g-1, activation starts the web view for a result, with the
		// request code packed as (1 << 16) + 9. The same launch is then also read from the
		// shadow's plain started-activity list.
		assertTrue(ActivityWebView.startActivation(host, frag, AppHelper.getCurrentMagazine(host), 9));
		assertEquals((1 << 16) + 9, shadowOf(host).getNextStartedActivityForResult().requestCode);
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(ActivityWebView.class.getName(), opened.getComponent().getClassName());

		ActivityWebView screen = Robolectric.buildActivity(ActivityWebView.class, opened).setup().get();
		WebView view = screen.findViewById(R.id.webview_wv);
		ShadowWebView web = shadowOf(view);
		// The activation page carries the user guid from the login and the title guid from the
		// guid string resource.
		String page = "https://www.magstore.example/apple/ActivateSubscription.aspx?userguid=g-1&titleguid=" + host.getString(R.string.guid);
		String help = "https://m.example/help";
		assertEquals(page, web.getLastLoadedUrl());
		// mailto links are handled outside the web view: the client returns true and starts
		// ACTION_SEND with the address in EXTRA_EMAIL. Even a bare "mailto:" starts an activity.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@mags.example?subject=Help"));
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " help@mags.example", mail.getAction() + " " + String.join(",", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:"));
		assertNotNull(shadowOf(screen).getNextStartedActivity());
		// Any other link is loaded in the same web view, again returning true, and starts no
		// activity.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, help));
		assertEquals(help, web.getLastLoadedUrl());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// the shadow keeps no history of its own: record the two pages shown
		web.pushEntryToHistory(page);
		web.pushEntryToHistory(help);
		// With two history entries, the first back press returns to the activation page and keeps
		// the screen open. The second back press, with no page left to go back to, finishes the
		// screen.
		screen.onBackPressed();
		assertEquals(page + " false", view.getUrl() + " " + screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		// openCustomTab fires ACTION_VIEW for the address with the custom tabs session extra,
		// which marks the intent as a custom tab request.
		ActivityWebView.openCustomTab(screen, help);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + help, intent.getAction() + " " + intent.getDataString());
		assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
	}
}
