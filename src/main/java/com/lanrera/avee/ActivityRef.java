/*
 * Holds an Activity, given directly or found from a View, and exposes it and its layout inflater;
 * the View constructor unwraps ContextWrapper layers until an Activity appears.
 */
package com.lanrera.avee;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

public class ActivityRef {
	private final Activity activity;

	public ActivityRef(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The Activity that the view's context wraps.
	 */
	public ActivityRef(View view) {
		Context context = view.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		// If the wrapper chain ends without reaching an Activity, this cast fails.
		this.activity = (Activity) context;
	}

	public Activity get() {
		return activity;
	}

	public LayoutInflater getLayoutInflater() {
		return activity.getLayoutInflater();
	}
}
