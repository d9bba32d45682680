/*
 * Formats a count of seconds as a clock string; Locale.US keeps the digits the same whatever the
 * device locale.
 */
package com.lanrera.avee.Common;

import java.util.Locale;

public class TimeFormat {
	/**
	 * mm:ss, and h:mm:ss from an hour on. Example: 185 gives 03:05, 3725 gives 1:02:05.
	 */
	public static String formatSeconds(int seconds) {
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
