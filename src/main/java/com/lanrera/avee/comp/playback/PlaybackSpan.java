/*
 * Holds one fixed duration; EMPTY is the shared instance for the no-duration case.
 */
package com.lanrera.avee.comp.playback;

public class PlaybackSpan {
	/**
	 * -1 means no duration.
	 */
	public static final PlaybackSpan EMPTY = new PlaybackSpan(-1L);
	/**
	 * In ms.
	 */
	public final long duration;

	public PlaybackSpan(long duration) {
		this.duration = duration;
	}
}
