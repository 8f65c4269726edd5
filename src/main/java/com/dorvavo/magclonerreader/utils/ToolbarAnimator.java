/*
 * Fades a view's background over 250 ms: ArgbEvaluator interpolates between the two ARGB colours,
 * and an update listener applies each frame's value. Each call starts its own independent
 * animator.
 */
package com.dorvavo.magclonerreader.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Fades a toolbar's background from one colour to another.
 */
public class ToolbarAnimator {

	private static final int DURATION = 250;

	public static void animateColour(final View toolbar, int from, int to) {
		ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The evaluator yields boxed Integer colours, hence the cast.
				toolbar.setBackgroundColor((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}
}
