/*
 * Keeps one weakly held mini player controller that drives a player view, a full controls bar and
 * an optional compact bar. Public static stores, notifiers and triggers are the shared state: bind
 * copies the current stored values into the views, button clicks fire the triggers, and seek-bar
 * drags send positions on seekRequest. A Handler loop reads the stored position and redraws the
 * time and seek bars at a rate based on track length and bar width. setControlsVisibility slides
 * and fades the three views between hidden, compact and full modes. Every public setter that
 * touches views does nothing until bind has run.
 */
package com.lanrera.avee.comp.playercontrols;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrera.avee.ActivityRef;
import com.lanrera.avee.Common.Pair;
import com.lanrera.avee.Common.TimeFormat;
import com.lanrera.avee.Common.Triple;
import com.lanrera.avee.Common.ViewUtils;
import com.lanrera.avee.Common.events.EventTrigger;
import com.lanrera.avee.Common.events.Notifier;
import com.lanrera.avee.Common.events.PairNotifier;
import com.lanrera.avee.Common.events.Store;
import com.lanrera.avee.comp.playback.PlaybackSpan;
import com.lanrera.avee.comp.playback.nowplaying.NowPlaying;
import com.me.musicplayer.R;

import java.lang.ref.WeakReference;

public class MiniPlayerControls
{
	/**
	 * These are shared with other code. This class reads muteState, lowVolumeState, controlsMode,
	 * currentPosition, currentTrack and playbackFlags, sends on seekRequest, and fires
	 * previousTrigger, nextTrigger and playPauseTrigger. The others are only created in the static
	 * block below.
	 */
	public static Store<Boolean> muteState;
	public static Store<Boolean> lowVolumeState;
	public static Store<Integer> controlsMode;
	public static EventTrigger previousTrigger;
	public static EventTrigger nextTrigger;
	public static EventTrigger playPauseTrigger;
	public static Store<Long> currentPosition;
	public static Store<Pair<NowPlaying.Track, PlaybackSpan>> currentTrack;
	public static Store<Pair<Boolean, Boolean>> playbackFlags;
	public static Notifier<Long> seekRequest;
	public static Store<Pair<Integer, Integer>> surfaceSize;
	public static Store<Pair<Integer, Integer>> viewportSize;
	public static Store<Pair<Integer, Integer>> screenSize;
	public static Store<Triple<Integer, Integer, Float>> sizeAndScale;
	public static PairNotifier<Integer, Integer> sizeChangeEvent;
	public static PairNotifier<Integer, Integer> insetEvent;
	public static PairNotifier<Integer, Integer> marginEvent;
	public static Store<Boolean> visibleFlag;
	public static Notifier<Boolean> fadeRequest;
	public static EventTrigger dismissTrigger;
	public static Notifier<ActivityRef> themeNotifier;
	public static Store<Boolean> overlayFlag;
	public static Store<Integer> colorIndex;
	public static Notifier<Integer> indexNotifier;
	public static Store<Integer> volumeStore;
	public static Notifier<Integer> volumeEvent;
	public static Store<Integer> repeatMode;
	public static Notifier<Integer> repeatEvent;
	public static Notifier<ActivityRef> themeChangeEvent;
	public static Store<Integer> ordinalStore;
	public static EventTrigger hideTrigger;
	public static EventTrigger showTrigger;
	/**
	 * instanceRef is weak, so the controller can be garbage collected once no caller holds it.
	 * getInstance then builds a fresh, unbound one. volatile lets the lock-free first read in
	 * getInstance see a reference published by another thread.
	 */
	private static final Object instanceLock;
	private static volatile WeakReference<MiniPlayerControls> instanceRef;
	private View playerView;
	private View secondaryView;
	private View controlsView;
	private TextView titleText;
	private TextView titleTextSecondary;
	private TextView detailText;
	private TextView detailTextSecondary;
	private TextView currentTimeText;
	private TextView durationText;
	private SeekBar progressBar;
	private SeekBar progressBarSecondary;
	private ImageButton pauseButton;
	private ImageButton pauseButtonSecondary;
	private ImageView pauseOverlay;
	private ImageView pauseOverlaySecondary;
	private WeakReference<VolumePopup> volumePopupRef;
	private ImageButton volumeButton;
	private ImageButton volumeButtonSecondary;
	private ImageButton overflowButton;

	private WeakReference<OverflowMenu> overflowMenuRef;
	/**
	 * Track length in milliseconds. It starts at 1000 and setTrack replaces it with the span's
	 * duration.
	 */
	private long trackDuration;
	/**
	 * -1 means no drag is in progress. Otherwise it holds the dragged-to position in milliseconds,
	 * which refreshProgress shows instead of the playing position.
	 */
	private long pendingSeek;
	/**
	 * elapsedRealtime of the last seek sent while dragging. It is reset to 0 on touch start, so
	 * the first move always passes the 250 ms check.
	 */
	private long lastSeekTime;
	/**
	 * 0 hidden, 1 compact bar, 2 full controls. -1 means no mode has been applied yet, so the next
	 * setControlsVisibility counts as a change and dismisses any open popups.
	 */
	private int visibilityMode;
	/**
	 * Height in pixels that the compact bar slides by, read from a dimension in bind.
	 */
	private float barHeight;
	/**
	 * End actions for the hide animations. They make the view INVISIBLE once its fade has
	 * finished.
	 */
	private Runnable hidePrimaryRunnable;
	private Runnable hideSecondaryRunnable;
	private SeekBar.OnSeekBarChangeListener seekListener;
	private RotateAnimation pauseSpin;
	private RotateAnimation pauseSpinSecondary;
	/**
	 * Handler(Callback) without a Looper binds to the constructing thread's Looper, so getInstance
	 * must first be called on a thread that has one, normally the UI thread.
	 */
	private final Handler progressHandler;

	static {
		MiniPlayerControls.muteState = new Store<Boolean>();
		MiniPlayerControls.lowVolumeState = new Store<Boolean>();
		MiniPlayerControls.controlsMode = new Store<Integer>();
		MiniPlayerControls.previousTrigger = new EventTrigger();
		MiniPlayerControls.nextTrigger = new EventTrigger();
		MiniPlayerControls.playPauseTrigger = new EventTrigger();
		MiniPlayerControls.currentPosition = new Store<Long>();
		MiniPlayerControls.currentTrack = new Store<Pair<NowPlaying.Track, PlaybackSpan>>();
		MiniPlayerControls.playbackFlags = new Store<Pair<Boolean, Boolean>>();
		MiniPlayerControls.seekRequest = new Notifier<Long>();
		MiniPlayerControls.surfaceSize = new Store<Pair<Integer, Integer>>();
		MiniPlayerControls.viewportSize = new Store<Pair<Integer, Integer>>();
		MiniPlayerControls.screenSize = new Store<Pair<Integer, Integer>>();
		MiniPlayerControls.sizeAndScale = new Store<Triple<Integer, Integer, Float>>();
		MiniPlayerControls.sizeChangeEvent = new PairNotifier<Integer, Integer>();
		MiniPlayerControls.insetEvent = new PairNotifier<Integer, Integer>();
		MiniPlayerControls.marginEvent = new PairNotifier<Integer, Integer>();
		MiniPlayerControls.visibleFlag = new Store<Boolean>();
		MiniPlayerControls.fadeRequest = new Notifier<Boolean>();
		MiniPlayerControls.dismissTrigger = new EventTrigger();
		MiniPlayerControls.themeNotifier = new Notifier<ActivityRef>();
		MiniPlayerControls.overlayFlag = new Store<Boolean>();
		MiniPlayerControls.colorIndex = new Store<Integer>();
		MiniPlayerControls.indexNotifier = new Notifier<Integer>();
		MiniPlayerControls.volumeStore = new Store<Integer>();
		MiniPlayerControls.volumeEvent = new Notifier<Integer>();
		MiniPlayerControls.repeatMode = new Store<Integer>();
		MiniPlayerControls.repeatEvent = new Notifier<Integer>();
		MiniPlayerControls.themeChangeEvent = new Notifier<ActivityRef>();
		MiniPlayerControls.ordinalStore = new Store<Integer>();
		MiniPlayerControls.hideTrigger = new EventTrigger();
		MiniPlayerControls.showTrigger = new EventTrigger();
		instanceLock = new Object();
		MiniPlayerControls.instanceRef = new WeakReference<MiniPlayerControls>(null);
	}

	/**
	 * Only non-view state is set up here. All view fields stay null until bind.
	 */
	public MiniPlayerControls() {
		this.volumePopupRef = new WeakReference<VolumePopup>(null);
		this.overflowMenuRef = new WeakReference<OverflowMenu>(null);
		this.trackDuration = 1000L;
		this.pendingSeek = -1L;
		this.visibilityMode = -1;
		this.hidePrimaryRunnable = new Runnable() {
			@Override
			public void run() {
				MiniPlayerControls.this.controlsView.setVisibility(View.INVISIBLE);
			}
		};
		this.hideSecondaryRunnable = new Runnable() {
			@Override
			public void run() {
				if (MiniPlayerControls.this.secondaryView != null) {
					MiniPlayerControls.this.secondaryView.setVisibility(View.INVISIBLE);
				}
			}
		};
		// Both seek bars share this listener, and their range is taken as 0 to 1000.
		this.seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				MiniPlayerControls.this.lastSeekTime = 0L;
			}

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (!fromUser) {
					return;
				}
				// For example, with a 240000 ms track and progress 250, pendingSeek becomes 240000
				// * 250 / 1000 = 60000 ms.
				MiniPlayerControls.this.pendingSeek = MiniPlayerControls.this.trackDuration * progress / 1000L;
				final long now = SystemClock.elapsedRealtime();
				// Throttle seek requests while dragging
				if (now - MiniPlayerControls.this.lastSeekTime > 250L) {
					// Moves at 0, 100 and 300 ms after the last send go out only at 0 and 300. The
					// 100 ms move updates pendingSeek but is not sent.
					MiniPlayerControls.this.lastSeekTime = now;
					MiniPlayerControls.seekRequest.send(MiniPlayerControls.this.pendingSeek);
				}
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// The final position is sent on release, even if the throttle dropped the last
				// move. A touch that never moved the thumb sends nothing.
				if (MiniPlayerControls.this.pendingSeek >= 0L) {
					MiniPlayerControls.seekRequest.send(MiniPlayerControls.this.pendingSeek);
				}
				MiniPlayerControls.this.pendingSeek = -1L;
			}
		};
		// One full turn about the overlay's centre every 6 s at constant speed. Each overlay gets
		// its own animation object.
		this.pauseSpin = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.pauseSpin.setInterpolator(new LinearInterpolator());
		this.pauseSpin.setDuration(6000L);
		// It repeats without end, so the spin runs until clearAnimation.
		this.pauseSpin.setRepeatCount(Animation.INFINITE);
		this.pauseSpinSecondary = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.pauseSpinSecondary.setInterpolator(new LinearInterpolator());
		this.pauseSpinSecondary.setDuration(6000L);
		this.pauseSpinSecondary.setRepeatCount(Animation.INFINITE);
		this.progressHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(final Message message) {
				// Each refresh queues the next one with the delay it returns while the bar is in a
				// window. Once its screen is gone the loop stops, and bind's attach listener starts
				// it again.
				if (message.what == 1) {
					final long delay = MiniPlayerControls.this.refreshProgress();
					if (MiniPlayerControls.this.controlsView.isAttachedToWindow()) {
						MiniPlayerControls.this.scheduleProgressUpdate(delay);
					}
				}
				return false;
			}
		});
	}

	/**
	 * This is double-checked creation. The reference is read again under the lock because another
	 * thread may have created the instance in between. The strong reference returned is what keeps
	 * the instance alive.
	 */
	public static MiniPlayerControls getInstance() {
		MiniPlayerControls miniPlayerControls = MiniPlayerControls.instanceRef.get();
		if (miniPlayerControls != null) {
			return miniPlayerControls;
		}
		synchronized (MiniPlayerControls.instanceLock) {
			miniPlayerControls = MiniPlayerControls.instanceRef.get();
			if (miniPlayerControls == null) {
				miniPlayerControls = new MiniPlayerControls();
				MiniPlayerControls.instanceRef = new WeakReference<MiniPlayerControls>(miniPlayerControls);
			}
			return miniPlayerControls;
		}
	}

	/**
	 * Unlike getInstance, this never creates an instance. It returns null when none is alive.
	 */
	public static MiniPlayerControls peekInstance() {
		return MiniPlayerControls.instanceRef.get();
	}

	/**
	 * bind is the only method that sets playerView, so this is false until bind has run.
	 */
	private boolean isBound() {
		return this.playerView != null;
	}

	/**
	 * Assigns the views before anything else, because every setter it calls at the end returns
	 * early unless playerView is set. It then stores the child views and wires listeners, and
	 * finally redraws from the current store values.
	 */
	public void bind(final View controlsView, final View secondaryView, final View playerView) {
		final View.OnClickListener volumeListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Any open popup is dismissed before a new one is shown, so at most one popup is
				// tracked. It is anchored at whichever volume button was clicked.
				final LayoutInflater inflater = new ActivityRef(view).getLayoutInflater();
				ViewUtils.dismiss(MiniPlayerControls.this.volumePopupRef.get());
				MiniPlayerControls.this.volumePopupRef = new WeakReference<VolumePopup>(new VolumePopup(inflater, view));
			}
		};
		final View.OnClickListener overflowListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Same pattern as the volume popup: the old menu is closed and only the new one is
				// kept, weakly.
				ViewUtils.dismiss(MiniPlayerControls.this.overflowMenuRef.get());
				MiniPlayerControls.this.overflowMenuRef = new WeakReference<OverflowMenu>(new OverflowMenu(view));
			}
		};
		this.barHeight = controlsView.getResources().getDimension(R.dimen.design_height_0);
		this.controlsView = controlsView;
		this.playerView = playerView;
		this.secondaryView = secondaryView;
		ViewUtils.bindToParent(this.controlsView, this.controlsView.getParent());
		// Restarts the refresh loop 100 ms after the bar enters a window. Nothing is needed on
		// detach, because the Handler loop stops by itself once the bar is no longer attached.
		controlsView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(final View view) {
				MiniPlayerControls.this.scheduleProgressUpdate(100L);
			}

			@Override
			public void onViewDetachedFromWindow(final View view) {
			}
		});
		this.currentTimeText = controlsView.findViewById(R.id.txtSongCurrentTime);
		this.durationText = controlsView.findViewById(R.id.txtSongDuration);
		// The seek bar, title, previous, next, volume and overflow views are used without null
		// checks, so the controls layout must contain them. The pause button and overlays may be
		// absent.
		this.progressBar = controlsView.findViewById(R.id.seekBarSongProgress);
		this.titleText = controlsView.findViewById(R.id.txtSongTitle);
		this.progressBar.setOnSeekBarChangeListener(this.seekListener);
		final ImageButton prevButton = controlsView.findViewById(R.id.btnPrev);
		prevButton.setImageResource(R.drawable.ic_ctrl_fb);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				MiniPlayerControls.previousTrigger.fire();
			}
		});
		final ImageButton nextButton = controlsView.findViewById(R.id.btnNext);
		nextButton.setImageResource(R.drawable.ic_ctrl_ff);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				MiniPlayerControls.nextTrigger.fire();
			}
		});
		this.pauseButton = controlsView.findViewById(R.id.btnPause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					MiniPlayerControls.playPauseTrigger.fire();
				}
			});
		}
		this.pauseOverlay = controlsView.findViewById(R.id.viewOverlayPause);
		this.volumeButton = controlsView.findViewById(R.id.btnVolume);
		this.volumeButton.setOnClickListener(volumeListener);
		this.overflowButton = controlsView.findViewById(R.id.btnMediaControlsOverflow);
		this.overflowButton.setOnClickListener(overflowListener);
		this.detailText = controlsView.findViewById(R.id.txtSongDetailInfo);
		this.detailTextSecondary = controlsView.findViewById(R.id.txtSongDetailInfo0);
		// When a compact bar is given, its layout must likewise contain a seek bar, title, volume
		// button and overflow button.
		if (this.secondaryView != null) {
			this.progressBarSecondary = this.secondaryView.findViewById(R.id.seekBarSongProgress);
			this.titleTextSecondary = this.secondaryView.findViewById(R.id.txtSongTitle);
			this.progressBarSecondary.setOnSeekBarChangeListener(this.seekListener);
			this.volumeButtonSecondary = this.secondaryView.findViewById(R.id.btnVolume);
			this.volumeButtonSecondary.setOnClickListener(volumeListener);
			this.secondaryView.findViewById(R.id.btnMediaControlsOverflow).setOnClickListener(overflowListener);
		}
		// The small pause button and its overlay are looked up in the compact bar when there is
		// one, otherwise in the full controls view.
		final View secondaryPauseParent = (this.secondaryView == null) ? this.controlsView : this.secondaryView;
		this.pauseButtonSecondary = secondaryPauseParent.findViewById(R.id.btnPauseS);
		if (this.pauseButtonSecondary != null) {
			this.pauseButtonSecondary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					MiniPlayerControls.playPauseTrigger.fire();
				}
			});
		}
		this.pauseOverlaySecondary = secondaryPauseParent.findViewById(R.id.viewOverlayPauseS);
		// Forces the mode below to count as a change, even when rebinding with the same stored
		// mode.
		this.visibilityMode = -1;
		// Falls back to full controls (2) when no mode is stored.
		this.setControlsVisibility(MiniPlayerControls.controlsMode.get(2));
		// The stored values are replayed with fallbacks of not playing, the empty track and not
		// muted, so the new views show the current state straight away.
		final Pair<Boolean, Boolean> flags = MiniPlayerControls.playbackFlags.get(new Pair<Boolean, Boolean>(false, false));
		this.setPlaybackState(flags.first, flags.second);
		final Pair<NowPlaying.Track, PlaybackSpan> trackAndSpan = MiniPlayerControls.currentTrack.get(new Pair<NowPlaying.Track, PlaybackSpan>(NowPlaying.EMPTY_TRACK, PlaybackSpan.EMPTY));
		this.setTrack(trackAndSpan.first, trackAndSpan.second);
		this.applyVolumeState(MiniPlayerControls.muteState.get(false), MiniPlayerControls.lowVolumeState.get(false));
		// Starts the loop even if the bar is not yet attached. The Handler only reschedules after
		// the first refresh if the bar is attached.
		this.scheduleProgressUpdate(100L);
	}

	/**
	 * playRequested picks the pause icon and a visible overlay, or the play icon and a hidden
	 * overlay. playing decides only whether the overlay spins, so (playing=false,
	 * playRequested=true) shows a still overlay with the pause icon. Each button and overlay pair
	 * is updated only when both views were found.
	 */
	private void applyPauseVisuals(final boolean playing, final boolean playRequested) {
		if (playRequested) {
			if (this.pauseOverlay != null && this.pauseButton != null) {
				if (playing) {
					// The animation is started only if none is running, so an ongoing spin is not
					// snapped back to 0 degrees on every update.
					if (this.pauseOverlay.getAnimation() == null || !this.pauseOverlay.getAnimation().hasStarted()) {
						this.pauseOverlay.startAnimation(this.pauseSpin);
					}
				}
				else {
					this.pauseOverlay.clearAnimation();
				}
				this.pauseOverlay.setVisibility(View.VISIBLE);
				this.pauseButton.setImageResource(R.drawable.ic_ctrl_pause_s);
			}
			if (this.pauseOverlaySecondary != null && this.pauseButtonSecondary != null) {
				if (playing) {
					if (this.pauseOverlaySecondary.getAnimation() == null || !this.pauseOverlaySecondary.getAnimation().hasStarted()) {
						this.pauseOverlaySecondary.startAnimation(this.pauseSpinSecondary);
					}
				}
				else {
					this.pauseOverlaySecondary.clearAnimation();
				}
				this.pauseOverlaySecondary.setVisibility(View.VISIBLE);
				this.pauseButtonSecondary.setImageResource(R.drawable.ic_ctrl_pause_vs);
			}
		}
		else {
			if (this.pauseOverlay != null && this.pauseButton != null) {
				this.pauseOverlay.clearAnimation();
				this.pauseOverlay.setVisibility(View.INVISIBLE);
				this.pauseButton.setImageResource(R.drawable.ic_ctrl_play_s);
			}
			if (this.pauseOverlaySecondary != null && this.pauseButtonSecondary != null) {
				this.pauseOverlaySecondary.clearAnimation();
				this.pauseOverlaySecondary.setVisibility(View.INVISIBLE);
				this.pauseButtonSecondary.setImageResource(R.drawable.ic_ctrl_play_s);
			}
		}
	}

	/**
	 * Runs on track change. It restarts from 0 degrees only the spins that are already running and
	 * never starts a stopped one.
	 */
	private void restartSpinAnimations() {
		if (this.pauseOverlay != null && this.pauseOverlay.getAnimation() != null && this.pauseOverlay.getAnimation().hasStarted()) {
			this.pauseOverlay.clearAnimation();
			this.pauseOverlay.startAnimation(this.pauseSpin);
		}
		if (this.pauseOverlaySecondary != null && this.pauseOverlaySecondary.getAnimation() != null && this.pauseOverlaySecondary.getAnimation().hasStarted()) {
			this.pauseOverlaySecondary.clearAnimation();
			this.pauseOverlaySecondary.startAnimation(this.pauseSpinSecondary);
		}
	}

	/**
	 * Mute takes precedence over low volume. Only the muted state uses the highlight colour; low
	 * and normal volume use the foreground colour and differ only in icon.
	 */
	private void applyMuteVisuals(final boolean muted, final boolean lowVolume) {
		final int normalColor = ViewUtils.resolveColorAttr(this.volumeButton, R.attr.mediaControlsFG);
		if (muted) {
			final int highlightColor = ViewUtils.resolveColorAttr(this.volumeButton, R.attr.mediaControlsHighLight);
			this.volumeButton.setImageResource(R.drawable.ic_mute_s);
			this.volumeButton.setColorFilter(highlightColor);
			if (this.volumeButtonSecondary != null) {
				this.volumeButtonSecondary.setImageResource(R.drawable.ic_mute_s);
				this.volumeButtonSecondary.setColorFilter(highlightColor);
			}
		}
		else if (lowVolume) {
			this.volumeButton.setImageResource(R.drawable.ic_speaker_asterisk_s);
			this.volumeButton.setColorFilter(normalColor);
			if (this.volumeButtonSecondary != null) {
				this.volumeButtonSecondary.setImageResource(R.drawable.ic_speaker_asterisk_s);
				this.volumeButtonSecondary.setColorFilter(normalColor);
			}
		}
		else {
			this.volumeButton.setImageResource(R.drawable.ic_speaker_s);
			this.volumeButton.setColorFilter(normalColor);
			if (this.volumeButtonSecondary != null) {
				this.volumeButtonSecondary.setImageResource(R.drawable.ic_speaker_s);
				this.volumeButtonSecondary.setColorFilter(normalColor);
			}
		}
	}

	public void setPlaybackState(final boolean playing, final boolean playRequested) {
		if (!this.isBound()) {
			return;
		}
		this.applyPauseVisuals(playing, playRequested);
	}

	/**
	 * The duration text shows whole seconds, so 185500 ms becomes 185 s before TimeFormat formats
	 * it. The full title is cut off with an ellipsis, while the compact title scrolls as a
	 * marquee, which on Android scrolls only while the TextView is selected.
	 */
	public void setTrack(final NowPlaying.Track track, final PlaybackSpan playbackSpan) {
		if (!this.isBound()) {
			return;
		}
		this.trackDuration = playbackSpan.duration;
		this.durationText.setText(TimeFormat.formatSeconds((int)(this.trackDuration / 1000L)));
		this.titleText.setText(track.title);
		this.titleText.setSelected(true);
		this.titleText.setEllipsize(TextUtils.TruncateAt.END);
		this.titleText.setClickable(false);
		this.titleText.setLongClickable(false);
		if (this.titleTextSecondary != null) {
			this.titleTextSecondary.setText(track.title);
			this.titleTextSecondary.setSelected(true);
			this.titleTextSecondary.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			this.titleTextSecondary.setMovementMethod(new MarqueeMovement());
			this.titleTextSecondary.setClickable(false);
			this.titleTextSecondary.setLongClickable(false);
		}
		if (this.detailText != null) {
			// The full bar's detail line is always cleared. Only the compact one shows the track's
			// detail info.
			this.detailText.setText("");
		}
		if (this.detailTextSecondary != null) {
			this.detailTextSecondary.setText(track.hasDetailInfo() ? track.detailInfo : "");
		}
		// Redraws within 100 ms so the new duration and position appear without waiting for the
		// old delay.
		this.scheduleProgressUpdate(100L);
		this.restartSpinAnimations();
	}

	/**
	 * The message is obtained before removeMessages but is not queued yet, so it survives the
	 * removal. Each call therefore replaces any pending refresh, and at most one stays queued.
	 */
	private void scheduleProgressUpdate(final long delayMs) {
		final Message message = this.progressHandler.obtainMessage(1);
		this.progressHandler.removeMessages(1);
		this.progressHandler.sendMessageDelayed(message, delayMs);
	}

	// Updates the progress views and returns the delay until the next refresh
	private long refreshProgress() {
		// -1 is the fallback when no position is stored. The views are then left untouched and the
		// next try is in 500 ms.
		long position = MiniPlayerControls.currentPosition.get(-1L);
		final Pair<Boolean, Boolean> flags = MiniPlayerControls.playbackFlags.get(new Pair<Boolean, Boolean>(false, false));
		if (position < 0L) {
			return 500L;
		}
		try {
			if (this.pendingSeek >= 0L) {
				position = this.pendingSeek;
			}
			if (position < 0L || this.trackDuration <= 0L) {
				// A duration of zero or less shows the placeholder time and a full bar.
				this.currentTimeText.setText("--:--");
				this.progressBar.setProgress(1000);
				if (this.progressBarSecondary != null) {
					this.progressBarSecondary.setProgress(1000);
				}
			}
			else {
				this.currentTimeText.setText(TimeFormat.formatSeconds((int)(position / 1000L)));
				// The product is computed in long before dividing. For example, position 60000
				// with duration 240000 gives 60000 * 1000 / 240000 = 250.
				final int progress = (int)(position * 1000L / this.trackDuration);
				this.progressBar.setProgress(progress);
				if (this.progressBarSecondary != null) {
					this.progressBarSecondary.setProgress(progress);
				}
				// When the first playback flag is false, the time text blinks by toggling
				// visibility on every refresh, and the delay stays at 500 ms.
				if (!flags.first) {
					final int visibility = this.currentTimeText.getVisibility();
					this.currentTimeText.setVisibility((visibility == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE);
					return 500L;
				}
				this.currentTimeText.setVisibility(View.VISIBLE);
			}
			// The delay is the shorter of the time to the next whole second and the milliseconds
			// per pixel of the bar. Position 61300 gives 700 until the next second. A 240000 ms
			// track on an 800 px bar gives 300 px-time, so 300 is returned. A 3600000 ms track
			// gives 4500, so 700 is returned.
			final long untilNextSecond = 1000L - position % 1000L;
			int width = this.progressBar.getWidth();
			// A bar that has not been laid out reports width 0, so 320 stands in to avoid dividing
			// by zero.
			if (width == 0) {
				width = 320;
			}
			long interval = this.trackDuration / width;
			if (interval > untilNextSecond) {
				return untilNextSecond;
			}
			// Short tracks are capped at one refresh per 20 ms. For example, 10000 / 800 = 12
			// becomes 20. A zero or negative duration also lands here, giving 20.
			if (interval < 20L) {
				interval = 20L;
			}
			return interval;
		}
		catch (Exception ex) {
			return 500L;
		}
	}

	/**
	 * Mode 0 slides everything down and fades it out. Mode 1 shows the compact bar and hides the
	 * full controls. Mode 2 shows the full controls and hides the compact bar. Other values are
	 * stored but start no animation.
	 */
	public void setControlsVisibility(int visibilityMode) {
		if (!this.isBound()) {
			return;
		}
		// Without a compact bar, mode 1 falls back to full controls.
		if (visibilityMode == 1 && this.secondaryView == null) {
			visibilityMode = 2;
		}
		// Open popups are anchored to the bars, so they are dismissed only when the mode actually
		// changes.
		if (this.visibilityMode != visibilityMode) {
			final VolumePopup volumePopup = this.volumePopupRef.get();
			if (volumePopup != null) {
				ViewUtils.dismiss(volumePopup);
				this.volumePopupRef.clear();
			}
			final OverflowMenu overflowMenu = this.overflowMenuRef.get();
			if (overflowMenu != null) {
				ViewUtils.dismiss(overflowMenu);
				this.overflowMenuRef.clear();
			}
		}
		this.visibilityMode = visibilityMode;
		final View controlsView = this.controlsView;
		final int duration = controlsView.getResources().getInteger(android.R.integer.config_shortAnimTime);
		final float controlsHeight = this.playerView.getResources().getDimension(R.dimen.player_controls_height);
		if (visibilityMode == 0) {
			// cancel stops any running slide. An end action from that slide does not run, because
			// ViewPropertyAnimator runs end actions only on normal completion.
			this.playerView.animate().cancel();
			this.playerView.animate().translationY(controlsHeight).alpha(0.0f).setDuration(duration);
			controlsView.animate().cancel();
			controlsView.animate().withEndAction(this.hidePrimaryRunnable).translationY(controlsHeight).alpha(0.0f).setDuration(duration);
			if (this.secondaryView != null) {
				this.secondaryView.animate().cancel();
				this.secondaryView.animate().withEndAction(this.hideSecondaryRunnable).translationY(this.barHeight).alpha(0.0f).setDuration(duration);
			}
		}
		else if (visibilityMode == 1) {
			// The player view moves down by the controls height minus the bar height. For example,
			// 200 and 60 leave it 140 px lower, which leaves room for the compact bar.
			this.playerView.animate().translationY(controlsHeight - this.barHeight).alpha(1.0f).setDuration(duration);
			controlsView.animate().cancel();
			controlsView.animate().withEndAction(this.hidePrimaryRunnable);
			controlsView.animate().translationY(controlsHeight).alpha(0.0f).setDuration(duration);
			if (this.secondaryView != null) {
				this.secondaryView.animate().cancel();
				// Clears a hide action left from an earlier mode, so the bar is not hidden after
				// it has faded in. It is made VISIBLE first so the fade-in can be seen.
				this.secondaryView.animate().withEndAction(null);
				this.secondaryView.setVisibility(View.VISIBLE);
				this.secondaryView.animate().translationY(0.0f).alpha(1.0f).setDuration(duration);
			}
		}
		else if (visibilityMode == 2) {
			this.playerView.animate().translationY(0.0f).alpha(1.0f).setDuration(duration);
			controlsView.animate().cancel();
			// Becoming visible before the animation starts undoes an earlier INVISIBLE from
			// hidePrimaryRunnable.
			controlsView.setVisibility(View.VISIBLE);
			controlsView.animate().withEndAction(null);
			controlsView.animate().translationY(0.0f).alpha(1.0f).setDuration(duration);
			if (this.secondaryView != null) {
				this.secondaryView.animate().cancel();
				this.secondaryView.animate().withEndAction(this.hideSecondaryRunnable);
				// The compact bar slides up by its own height while fading out, and is made
				// invisible when the slide ends.
				this.secondaryView.animate().translationY(-this.barHeight).alpha(0.0f).setDuration(duration);
			}
		}
	}

	/**
	 * The other flag is read from its store, so the icon always reflects both flags together.
	 */
	public void setMuted(final boolean muted) {
		if (!this.isBound()) {
			return;
		}
		this.applyVolumeState(muted, MiniPlayerControls.lowVolumeState.get(false));
	}

	public void setLowVolume(final boolean lowVolume) {
		if (!this.isBound()) {
			return;
		}
		this.applyVolumeState(MiniPlayerControls.muteState.get(false), lowVolume);
	}

	/**
	 * Updates the volume popup only while it is showing, then updates the buttons.
	 */
	private void applyVolumeState(final boolean muted, final boolean lowVolume) {
		final VolumePopup volumePopup = this.volumePopupRef.get();
		if (volumePopup != null && volumePopup.isShowing()) {
			volumePopup.setVolumeState(muted, lowVolume);
		}
		this.applyMuteVisuals(muted, lowVolume);
	}

	/**
	 * These forwarders reach the overflow menu only while it exists and is showing. Values sent at
	 * other times are dropped. They need no bind.
	 */
	public void selectOverflowIndex(final int index) {
		final OverflowMenu overflowMenu = this.overflowMenuRef.get();
		if (overflowMenu != null && overflowMenu.isShowing()) {
			overflowMenu.selectIndex(index);
		}
	}

	public void setOverflowValue(final int value) {
		final OverflowMenu overflowMenu = this.overflowMenuRef.get();
		if (overflowMenu != null && overflowMenu.isShowing()) {
			overflowMenu.setValue(value);
		}
	}

	public void setOverflowPosition(final int position) {
		final OverflowMenu overflowMenu = this.overflowMenuRef.get();
		if (overflowMenu != null && overflowMenu.isShowing()) {
			overflowMenu.setPosition(position);
		}
	}

	/**
	 * Like the overflow forwarders, this is dropped unless the volume popup is showing.
	 */
	public void setVolumePopupMuted(final boolean muted) {
		final VolumePopup volumePopup = this.volumePopupRef.get();
		if (volumePopup != null && volumePopup.isShowing()) {
			volumePopup.setMuted(muted);
		}
	}

	public void setOverflowLevel(final int level) {
		final OverflowMenu overflowMenu = this.overflowMenuRef.get();
		if (overflowMenu != null && overflowMenu.isShowing()) {
			overflowMenu.setLevel(level);
		}
	}
}
