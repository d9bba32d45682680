/*
 * Tests MiniPlayerControls through a real CustomVisHost activity built by Robolectric, reading
 * back the main bar and the secondary bar after changing the static state holders, calling the
 * setters or clicking buttons. The holders are static and outlive each test, so setUp resets them
 * before each one, and a test that needs other starting values sets them before calling start.
 * Helpers read text, seek progress and drawable resource ids from the views. Timed behaviour such
 * as throttling, blinking and refresh scheduling is checked by advancing the paused main looper
 * with idle. tearDown closes whatever popup is still open.
 */
package com.lanrera.avee.comp.playercontrols;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrera.avee.Common.Pair;
import com.lanrera.avee.Common.ViewUtils;
import com.lanrera.avee.comp.customvis.CustomVisHost;
import com.lanrera.avee.comp.playback.PlaybackSpan;
import com.lanrera.avee.comp.playback.nowplaying.NowPlaying;
import com.me.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerControlsTest {
    /**
     * Set only by start, so they stay null in tests that build their own activity.
     */
    private Activity host;
    private MiniPlayerControls controls;
    private View bar;
    private View secondary;

    @Before
    public void setUp() {
        // Baseline: mode 2 shows the main bar and hides the secondary one, as
        // setControlsVisibilityShowsEachMode checks. Playback is off, the track is empty, the
        // position is -1, and the player is unmuted and not at low volume.
        MiniPlayerControls.controlsMode.set(2);
        MiniPlayerControls.playbackFlags.set(new Pair<>(false, false));
        MiniPlayerControls.currentTrack.set(new Pair<>(NowPlaying.EMPTY_TRACK, PlaybackSpan.EMPTY));
        MiniPlayerControls.currentPosition.set(-1L);
        MiniPlayerControls.muteState.set(false);
        MiniPlayerControls.lowVolumeState.set(false);
    }

    /**
     * Must be called after a test has stored its starting state, because the activity's setup is
     * what shows that state. The 1000 ms idle runs the work posted during setup.
     */
    private void start() {
        host = Robolectric.buildActivity(CustomVisHost.class).setup().get();
        controls = MiniPlayerControls.getInstance();
        bar = host.findViewById(R.id.controlsBar);
        secondary = host.findViewById(R.id.secondaryBar);
        idle(1000);
    }

    @After
    public void tearDown() {
        // latestPopup may be null when a test opened no popup.
        ViewUtils.dismiss(latestPopup());
    }

    /**
     * Looper time moves only when advanced here, and idleFor runs every task that falls due within
     * the given span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int progress(View parent) {
        return ((SeekBar) parent.findViewById(R.id.seekBarSongProgress)).getProgress();
    }

    private static int image(View parent, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so results
        // compare straight with R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Calls the private refreshProgress by reflection and reads its Long result as a delay in
     * milliseconds. Renaming that method fails here at run time with NoSuchMethodException, not at
     * compile time.
     */
    private long refreshDelay() throws Exception {
        Method refresh = MiniPlayerControls.class.getDeclaredMethod("refreshProgress");
        refresh.setAccessible(true);
        return (Long) refresh.invoke(controls);
    }

    private void playTrack(long duration, long position) {
        // The flags and the position are stored before setTrack is called, so the new track is
        // shown as playing at that position.
        MiniPlayerControls.playbackFlags.set(new Pair<>(true, true));
        MiniPlayerControls.currentPosition.set(position);
        controls.setTrack(new NowPlaying.Track("Song", "Artist"), new PlaybackSpan(duration));
    }

    /**
     * Trace: a 200000 ms span shows as "03:20". Position 50000 shows as "00:50" and 50000 / 200000
     * × 1000 gives a progress of 250. Mode 1 shows the secondary bar and hides the main one.
     */
    @Test
    public void bindReplaysTheStoredState() {
        MiniPlayerControls.controlsMode.set(1);
        MiniPlayerControls.playbackFlags.set(new Pair<>(true, true));
        MiniPlayerControls.currentTrack.set(new Pair<>(new NowPlaying.Track("Song", ""), new PlaybackSpan(200000)));
        MiniPlayerControls.currentPosition.set(50000L);
        MiniPlayerControls.muteState.set(true);
        start();
        assertEquals(View.VISIBLE, secondary.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(R.drawable.ic_ctrl_pause_s, image(bar, R.id.btnPause));
        assertEquals("Song", text(secondary, R.id.txtSongTitle));
        assertEquals("03:20", text(bar, R.id.txtSongDuration));
        assertEquals(R.drawable.ic_mute_s, image(bar, R.id.btnVolume));
        assertEquals("00:50", text(bar, R.id.txtSongCurrentTime));
        assertEquals(250, progress(secondary));
    }

    /**
     * Both pause buttons, on the main bar and on the secondary bar, fire the same playPause
     * trigger.
     */
    @Test
    public void buttonsFireTheirTriggers() {
        start();
        final List<String> fired = new ArrayList<>();
        MiniPlayerControls.previousTrigger.addListener(new Runnable() {
            @Override
            public void run() {
                fired.add("previous");
            }
        });
        MiniPlayerControls.nextTrigger.addListener(new Runnable() {
            @Override
            public void run() {
                fired.add("next");
            }
        });
        MiniPlayerControls.playPauseTrigger.addListener(new Runnable() {
            @Override
            public void run() {
                fired.add("playPause");
            }
        });
        bar.findViewById(R.id.btnPrev).performClick();
        bar.findViewById(R.id.btnNext).performClick();
        bar.findViewById(R.id.btnPause).performClick();
        secondary.findViewById(R.id.btnPauseS).performClick();
        assertEquals(List.of("previous", "next", "playPause", "playPause"), fired);
    }

    /**
     * Builds its own controller instead of calling start, so it can destroy the screen. The time
     * view is kept after destruction, and a position stored later must leave its text empty, which
     * shows that no refresh still runs for the dead screen.
     */
    @Test
    public void refreshStopsWhenItsScreenIsDestroyed() {
        MiniPlayerControls.currentTrack.set(new Pair<>(new NowPlaying.Track("Song", ""), new PlaybackSpan(200000)));
        ActivityController<CustomVisHost> screen = Robolectric.buildActivity(CustomVisHost.class).setup();
        TextView time = screen.get().findViewById(R.id.txtSongCurrentTime);
        idle(1000);
        screen.pause().stop().destroy();
        idle(1000);
        MiniPlayerControls.currentPosition.set(50000L);
        idle(1000);
        assertEquals("", time.getText().toString());
    }

    /**
     * On a 200000 ms track, progress 250 of 1000 gives a seek to 50000, which is sent at once.
     * Progress 500 comes too soon and is held back, and 600 is ignored because it does not come
     * from the user. The bars still show 500, which is "01:40". After 300 ms of looper time, 750
     * is sent as 150000 and 800 is held back. On release the last value, 800, is sent as 160000.
     * Once dragging ends, the refresh shows the stored position 0 again.
     */
    @Test
    public void seekIsThrottledWhileDraggingAndSentOnRelease() {
        start();
        playTrack(200000, 0);
        final List<Long> seeks = new ArrayList<>();
        MiniPlayerControls.seekRequest.addListener(seeks::add);
        SeekBar seekBar = bar.findViewById(R.id.seekBarSongProgress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 250, true);
        drag.onProgressChanged(seekBar, 500, true);
        drag.onProgressChanged(seekBar, 600, false);
        assertEquals(List.of(50000L), seeks);
        idle(300);
        assertEquals(500, progress(secondary));
        assertEquals("01:40", text(bar, R.id.txtSongCurrentTime));
        drag.onProgressChanged(seekBar, 750, true);
        drag.onProgressChanged(seekBar, 800, true);
        assertEquals(List.of(50000L, 150000L), seeks);
        drag.onStopTrackingTouch(seekBar);
        assertEquals(List.of(50000L, 150000L, 160000L), seeks);
        idle(1000);
        assertEquals(0, progress(secondary));
    }

    @Test
    public void progressShowsThePositionAndBlinksWhilePaused() {
        start();
        playTrack(200000, 50000);
        idle(200);
        assertEquals("00:50", text(bar, R.id.txtSongCurrentTime));
        assertEquals(250, progress(bar));

        // After playback stops, the time view's visibility is read 500 ms apart and must differ.
        // The boxed values fall in Java's small-Integer cache, so assertNotSame acts here as a
        // not-equals check.
        MiniPlayerControls.playbackFlags.set(new Pair<>(false, false));
        idle(1000);
        TextView time = bar.findViewById(R.id.txtSongCurrentTime);
        int before = time.getVisibility();
        idle(500);
        assertNotSame(before, time.getVisibility());

        // An empty track shows "--:--" and fills both bars to 1000.
        controls.setTrack(NowPlaying.EMPTY_TRACK, PlaybackSpan.EMPTY);
        idle(200);
        assertEquals("--:--", time.getText().toString());
        assertEquals(1000, progress(bar));
        assertEquals(1000, progress(secondary));
    }

    /**
     * The delay is 500 ms whenever playback is off. While playing it depends on duration and
     * position: 660 ms for a 600000 ms track at 12340, and 20 ms for a 1000 ms track at 100.
     */
    @Test
    public void refreshDelays() throws Exception {
        start();
        assertEquals(500L, refreshDelay());
        playTrack(600000, 12340);
        assertEquals(660L, refreshDelay());
        playTrack(1000, 100);
        assertEquals(20L, refreshDelay());
        MiniPlayerControls.playbackFlags.set(new Pair<>(false, false));
        assertEquals(500L, refreshDelay());
    }

    /**
     * A 185500 ms span shows as "03:05", so the partial second is dropped. The artist goes to
     * txtSongDetailInfo0 and txtSongDetailInfo stays empty.
     */
    @Test
    public void setTrackShowsTitleDurationAndDetail() {
        start();
        controls.setTrack(new NowPlaying.Track("Song", "Artist"), new PlaybackSpan(185500));
        assertEquals("Song", text(bar, R.id.txtSongTitle));
        assertEquals("03:05", text(bar, R.id.txtSongDuration));
        assertEquals("Artist", text(bar, R.id.txtSongDetailInfo0));
        assertEquals("", text(bar, R.id.txtSongDetailInfo));
        TextView title = secondary.findViewById(R.id.txtSongTitle);
        assertEquals("Song", title.getText().toString());
        // A TextView scrolls a marquee only while it is selected. Setting a movement method
        // normally makes it clickable, so the last check shows the controls turn that back off.
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        assertTrue(title.isSelected());
        assertTrue(title.getMovementMethod() instanceof MarqueeMovement);
        assertFalse(title.isClickable());
    }

    /**
     * When playing, the secondary bar uses the _vs pause icon while the main bar uses _s. Stopping
     * sets both to the same play icon, hides the overlay and clears its animation.
     */
    @Test
    public void setPlaybackStateSwitchesIconsAndSpin() {
        start();
        ImageView overlay = bar.findViewById(R.id.viewOverlayPause);
        controls.setPlaybackState(true, true);
        assertEquals(R.drawable.ic_ctrl_pause_s, image(bar, R.id.btnPause));
        assertEquals(R.drawable.ic_ctrl_pause_vs, image(secondary, R.id.btnPauseS));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(overlay.getAnimation());
        controls.setPlaybackState(false, false);
        assertEquals(R.drawable.ic_ctrl_play_s, image(bar, R.id.btnPause));
        assertEquals(R.drawable.ic_ctrl_play_s, image(secondary, R.id.btnPauseS));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertNull(overlay.getAnimation());
    }

    /**
     * Mode 2 shows only the main bar, mode 1 only the secondary bar, and mode 0 neither. Each
     * result is read after 1000 ms of looper time because the change is not applied at once.
     */
    @Test
    public void setControlsVisibilityShowsEachMode() {
        start();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, secondary.getVisibility());
        controls.setControlsVisibility(1);
        idle(1000);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, secondary.getVisibility());
        controls.setControlsVisibility(0);
        idle(1000);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, secondary.getVisibility());
        controls.setControlsVisibility(2);
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, secondary.getVisibility());
    }

    /**
     * Setting the mode that is already active keeps an open popup showing, and only a different
     * mode closes it.
     */
    @Test
    public void popupsCloseOnlyOnARealModeChange() {
        start();
        bar.findViewById(R.id.btnVolume).performClick();
        PopupWindow popup = latestPopup();
        controls.setControlsVisibility(2);
        assertTrue(popup.isShowing());
        controls.setControlsVisibility(1);
        assertFalse(popup.isShowing());
    }

    /**
     * Hiding everything first with mode 0 makes the check meaningful. An instance bound with a
     * null secondary bar shows the main bar for mode 1 instead, and alpha 1 shows its fade has
     * finished.
     */
    @Test
    public void modeOneFallsBackToTwoWithoutASecondaryBar() {
        start();
        controls.setControlsVisibility(0);
        idle(1000);
        MiniPlayerControls alone = new MiniPlayerControls();
        alone.bind(bar, null, host.findViewById(R.id.playerView));
        alone.setControlsVisibility(1);
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0f);
    }

    @Test
    public void volumePopupOpensOnceAndShowsTheVolumeState() {
        // volumeStore is set before start so that the popup starts at 30.
        MiniPlayerControls.volumeStore.set(30);
        final List<Integer> volumes = new ArrayList<>();
        MiniPlayerControls.volumeEvent.addListener(volumes::add);
        start();
        // Opening the popup from the second bar closes the one opened from the first, so only one
        // volume popup is ever showing.
        secondary.findViewById(R.id.btnVolume).performClick();
        PopupWindow first = latestPopup();
        bar.findViewById(R.id.btnVolume).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup instanceof VolumePopup);
        assertFalse(first.isShowing());
        assertTrue(popup.isShowing());
        SeekBar volume = popup.getContentView().findViewById(R.id.seekBarVolume);
        assertEquals(30, volume.getProgress());
        // Only a change that comes from the user is passed on to volumeEvent listeners.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 60, true);
        assertEquals(List.of(60), volumes);

        // Low volume shows the asterisk icon, and mute overrides it on both bars. Unmuting returns
        // the popup to the asterisk because lowVolumeState was stored as true just before.
        // setVolumePopupMuted changes the popup's icon on its own.
        controls.setLowVolume(true);
        assertEquals(R.drawable.ic_speaker_asterisk_s, image(bar, R.id.btnVolume));
        assertEquals(R.drawable.ic_speaker_asterisk_s, image(popup.getContentView(), R.id.imgVolumeState));
        MiniPlayerControls.lowVolumeState.set(true);
        controls.setMuted(true);
        assertEquals(R.drawable.ic_mute_s, image(bar, R.id.btnVolume));
        assertEquals(R.drawable.ic_mute_s, image(secondary, R.id.btnVolume));
        controls.setMuted(false);
        assertEquals(R.drawable.ic_speaker_asterisk_s, image(popup.getContentView(), R.id.imgVolumeState));
        controls.setVolumePopupMuted(true);
        assertEquals(R.drawable.ic_mute_s, image(popup.getContentView(), R.id.imgVolumeState));
    }

    /**
     * As with the volume popup, opening the menu from the second bar closes the first. The setters
     * then reach the menu that is open: index 1 checks the second radio button and notifies
     * indexNotifier once, and the value, position and level fill the text, the seek bar and the
     * progress bar.
     */
    @Test
    public void overflowMenuOpensOnceAndFollowsTheSetters() {
        start();
        final List<Integer> sent = new ArrayList<>();
        MiniPlayerControls.indexNotifier.addListener(sent::add);
        bar.findViewById(R.id.btnMediaControlsOverflow).performClick();
        PopupWindow first = latestPopup();
        secondary.findViewById(R.id.btnMediaControlsOverflow).performClick();
        PopupWindow menu = latestPopup();
        assertTrue(menu instanceof OverflowMenu);
        assertFalse(first.isShowing());
        assertTrue(menu.isShowing());

        View view = menu.getContentView();
        controls.selectOverflowIndex(1);
        controls.setOverflowValue(42);
        controls.setOverflowPosition(30);
        controls.setOverflowLevel(70);
        assertTrue(((RadioButton) ((android.view.ViewGroup) view.findViewById(R.id.radioGroupOverflow)).getChildAt(1)).isChecked());
        assertEquals(List.of(1), sent);
        assertEquals("42", text(view, R.id.txtOverflowValue));
        assertEquals(30, ((SeekBar) view.findViewById(R.id.seekBarOverflowPosition)).getProgress());
        assertEquals(70, ((ProgressBar) view.findViewById(R.id.progressBarOverflowLevel)).getProgress());
    }

    /**
     * start's instance is the one that both getInstance and peekInstance hand back.
     */
    @Test
    public void getInstanceGivesOneSharedInstance() {
        start();
        assertSame(controls, MiniPlayerControls.getInstance());
        assertSame(controls, MiniPlayerControls.peekInstance());
    }
}
