package com.dorvavo.magclonerreader.reader.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar whose progress can run from right to left, for right-to-left issues.
 */
public class ReversibleSeekBar extends SeekBar {

	private boolean isRtl;

	public ReversibleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsRtl(boolean isRtl) {
		this.isRtl = isRtl;
		invalidate();
	}

	public boolean isRtl() {
		return isRtl;
	}

	public void setColour(int colour) {
		setProgressTintList(ColorStateList.valueOf(colour));
		setThumbTintList(ColorStateList.valueOf(colour));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (isRtl) {
			// drawn mirrored, so the progress grows from the right edge
			canvas.save();
			canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRtl) {
			event.setLocation(getWidth() - event.getX(), event.getY());
		}
		return super.onTouchEvent(event);
	}
}
