/*
 * A movement method that handles no touch events and allows no arbitrary selection in the TextView
 * it is set on, leaving the text to scroll on its own.
 */
package com.lanrera.avee.comp.playercontrols;

import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Takes no touch and no selection, so the secondary title keeps its marquee running.
 */
public class MarqueeMovement extends BaseMovementMethod
{
	@Override
	public boolean onTouchEvent(final TextView widget, final Spannable text, final MotionEvent event) {
		return false;
	}

	@Override
	public boolean canSelectArbitrarily() {
		return false;
	}
}
