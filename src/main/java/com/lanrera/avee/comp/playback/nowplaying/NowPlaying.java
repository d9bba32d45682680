/*
 * Describes the current track by a title and a detail line; EMPTY_TRACK has both empty.
 */
package com.lanrera.avee.comp.playback.nowplaying;

public class NowPlaying {
	public static final Track EMPTY_TRACK = new Track("", "");

	public static class Track {
		public final String title;
		public final String detailInfo;

		public Track(String title, String detailInfo) {
			this.title = title;
			this.detailInfo = detailInfo;
		}

		public boolean hasDetailInfo() {
			// Both null and empty count as no detail.
			return detailInfo != null && !detailInfo.isEmpty();
		}
	}
}
