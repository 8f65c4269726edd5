/*
 * Behaves as a plain ViewPager; its one constructor, used by layout inflation, passes the
 * attributes straight through.
 */
package com.dorvavo.magclonerreader.reader.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The reader's page pager.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
