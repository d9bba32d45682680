/*
 * Static view helpers: dismissing a popup only when it is shown, raising a child within a
 * ViewGroup parent, and reading a theme attribute's resolved data.
 */
package com.lanrera.avee.Common;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

public class ViewUtils {
	public static void dismiss(PopupWindow popup) {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * Brings the view to the front of its parent, so it draws over its siblings.
	 */
	public static void bindToParent(View view, ViewParent parent) {
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).bringChildToFront(view);
		}
	}

	public static int resolveColorAttr(View view, int attr) {
		TypedValue value = new TypedValue();
		// The true flag makes resolveAttribute follow references, so a color attribute yields the
		// color itself in data.
		view.getContext().getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
