/*
 * Creating the popup shows it at once, seeding the bar from volumeStore and the icon from
 * muteState and lowVolumeState, each with a default when nothing is stored yet. Only the user's
 * moves go out on volumeEvent, so changes made in code don't echo back, and the setters change
 * only the icon.
 */
package com.lanrera.avee.comp.playercontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.me.musicplayer.R;

/**
 * Shows the volume state and a volume bar under the anchor; the user's moves go out on
 * MiniPlayerControls.volumeEvent.
 */
public class VolumePopup extends PopupWindow
{
	private final ImageView stateIcon;

	public VolumePopup(final LayoutInflater inflater, final View anchor) {
		super(inflater.inflate(R.layout.popup_volume, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.stateIcon = this.getContentView().findViewById(R.id.imgVolumeState);
		final SeekBar volumeBar = this.getContentView().findViewById(R.id.seekBarVolume);
		// Shows 0 when no volume has been stored; this runs before the listener is attached.
		volumeBar.setProgress(MiniPlayerControls.volumeStore.get(0));
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (fromUser) {
					MiniPlayerControls.volumeEvent.send(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		this.setVolumeState(MiniPlayerControls.muteState.get(false), MiniPlayerControls.lowVolumeState.get(false));
		this.showAsDropDown(anchor);
	}

	/**
	 * Mute takes precedence over low volume, as on the buttons.
	 */
	public void setVolumeState(final boolean muted, final boolean lowVolume) {
		// muted picks ic_mute_s, otherwise lowVolume picks ic_speaker_asterisk_s, otherwise
		// ic_speaker_s.
		this.stateIcon.setImageResource(muted ? R.drawable.ic_mute_s : (lowVolume ? R.drawable.ic_speaker_asterisk_s : R.drawable.ic_speaker_s));
	}

	public void setMuted(final boolean muted) {
		// Keeps the stored low-volume state, false when none is stored.
		this.setVolumeState(muted, MiniPlayerControls.lowVolumeState.get(false));
	}
}
