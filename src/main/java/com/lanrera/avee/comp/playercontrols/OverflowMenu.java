/*
 * Creating the menu shows it at once as a drop-down under the anchor, with one RadioButton per
 * overflow_entries string, in order. The check listener turns the checked id back into the
 * button's child index and sends it on the shared indexNotifier. The setters update the value text
 * and the two bars while the menu is showing.
 */
package com.lanrera.avee.comp.playercontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.me.musicplayer.R;

/**
 * The overflow menu under the anchor: its entries, a value, a position bar and a level bar.
 * Checking an entry sends its index on MiniPlayerControls.indexNotifier.
 */
public class OverflowMenu extends PopupWindow
{
	private final RadioGroup entries;
	private final TextView valueText;
	private final SeekBar positionBar;
	private final ProgressBar levelBar;

	public OverflowMenu(final View anchor) {
		super(LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_overflow, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final View view = this.getContentView();
		this.entries = view.findViewById(R.id.radioGroupOverflow);
		this.valueText = view.findViewById(R.id.txtOverflowValue);
		this.positionBar = view.findViewById(R.id.seekBarOverflowPosition);
		this.levelBar = view.findViewById(R.id.progressBarOverflowLevel);
		// The buttons get no explicit id; RadioGroup gives generated ids to children without one,
		// which findViewById(checkedId) depends on.
		for (final String entry : anchor.getResources().getStringArray(R.array.overflow_entries)) {
			final RadioButton button = new RadioButton(anchor.getContext());
			button.setText(entry);
			this.entries.addView(button);
		}
		this.entries.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				// When the check is cleared, checkedId is -1, findViewById returns null and
				// indexOfChild gives -1, so -1 is sent.
				MiniPlayerControls.indexNotifier.send(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		this.showAsDropDown(anchor);
	}

	/**
	 * Checking a button in code also fires the listener, so this sends index on indexNotifier too;
	 * index must be an existing child, or getChildAt returns null.
	 */
	public void selectIndex(final int index) {
		((RadioButton)this.entries.getChildAt(index)).setChecked(true);
	}

	public void setValue(final int value) {
		this.valueText.setText(String.valueOf(value));
	}

	public void setPosition(final int position) {
		this.positionBar.setProgress(position);
	}

	public void setLevel(final int level) {
		this.levelBar.setProgress(level);
	}
}
