/*
 * Writes error messages to the Android log under the tag Player.
 */
package com.lanrera.avee.Common;

public class Log {
	private static final String TAG = "Player";

	public static void error(String message) {
		android.util.Log.e(TAG, message);
	}
}
