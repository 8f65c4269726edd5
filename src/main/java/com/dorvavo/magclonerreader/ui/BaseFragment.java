package com.dorvavo.magclonerreader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Base fragment that keeps its host BaseActivity and hides the host's filter spinner on attach and
 * resume.
 */
public class BaseFragment extends Fragment {

	private final static String TAG = BaseFragment.class.getSimpleName();
	private BaseActivity baseActivity;
	protected int toolbarColour = 0;
	protected int buttonColour = 0;
	protected final static String MAGAZINE_KEY = "magazine";
	protected final static String ISSUES_KEY = "issues";
	protected boolean toolbarApplied;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a BaseActivity, or this cast throws.
		baseActivity = (BaseActivity) getActivity();
		if (baseActivity != null) {
			baseActivity.hideSpinner();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume, mToolbarColor = " + toolbarColour);

		applyToolbarColour();
		if (baseActivity != null) {
			baseActivity.hideSpinner();
		}
	}

	protected void applyToolbarColour() {
		// Only a fragment without its own colour defers to the activity's onToolbarSetup.
		if (baseActivity != null && toolbarColour == 0) {
			baseActivity.onToolbarSetup();
		}
	}

	protected BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public void startActivityForResultCompat(Intent intent, int requestCode, Bundle options) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			/*
			 * Can only use lower 16 bits for requestCode
			 */

			if (requestCode != -1 && (requestCode & 0xffff0000) != 0) {
				throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
			}

			/*
			 * func can be called with requestCode = -1,
			 * take precautions to prevent this causing error
			 */
			if (requestCode != -1) {

				// In the packed code, the higher 16 bits are the index of the fragment in the activity.
				try {
					// Reads the private mIndex field of the support Fragment. If the field does
					// not exist, this fails with a RuntimeException.
					Field mIndex = Fragment.class.getDeclaredField("mIndex");
					mIndex.setAccessible(true);
					// Places the fragment's index plus one in the upper 16 bits. For example,
					// mIndex 2 and requestCode 5 give (3 << 16) + 5 = 196613.
					requestCode = ((mIndex.getInt(this) + 1) << 16) + (requestCode & 0xffff);
				} catch (NoSuchFieldException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}

			// The support library rejects a packed code from outside; it packs its own slot for this
			// fragment, and starts with no result for -1
			startActivityForResult(intent, requestCode == -1 ? -1 : requestCode & 0xffff, options);
		} else {
			// options is not passed on this path.
			getActivity().startActivityFromFragment(this, intent, requestCode);
		}
	}
}
