/*
 * Checks the soundboard screen against its player service. Taps and button presses go through the
 * real views, Host delivers the resulting intents, and each test reads the service's state and the
 * rows' status text. The playlist shown holds referee_whistle.wav, wolf_whistle.wav and
 * train_whistle.wav in rows 0 to 2.
 */
package com.garvevik.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    /**
     * Field initialisers run once per test instance, so each test has a freshly launched screen
     * bound to a fresh service.
     */
    private final ActivityController<Audio75027> controller = host.launch();
    private final Audio75027 screen = controller.get();
    /**
     * The same SoundboardService instance that the screen binds through Host.
     */
    private final SoundboardService service = host.service(SoundboardService.class);

    @After
    public void close() {
        host.close();
    }

    /**
     * Clicks the list child at that position; positions count the visible children.
     */
    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Lets the playing sound (half a second on the host's player) come to its end. */
    private void finishSound() {
        // 600 ms of looper time passes the sound's end, so its completion handling runs before the
        // host settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        host.settle();
    }

    /**
     * Row 1 is wolf_whistle.wav. Next and prev then move one sound each way, and the row text
     * follows pause and play.
     */
    @Test
    public void tappingASoundPlaysItAndMarksItsRow() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("wolf_whistle.wav", service.getCurrentItem().uri);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("Playing", ((TextView) list.getChildAt(1).findViewById(R.id.row_status)).getText().toString());

        press(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", ((TextView) list.getChildAt(1).findViewById(R.id.row_status)).getText().toString());
        press(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        press(R.id.next);
        assertEquals("train_whistle.wav", service.getCurrentItem().uri);
        press(R.id.prev);
        assertEquals("wolf_whistle.wav", service.getCurrentItem().uri);
        press(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOnAFreshScreenStartsTheResumePointElseTheFirstSound() {
        // With nothing chosen yet, play starts row 0.
        press(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("referee_whistle.wav", service.getCurrentItem().uri);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("Playing", ((TextView) list.getChildAt(0).findViewById(R.id.row_status)).getText().toString());

        press(R.id.stop);
        // With no current sound but a resume index of 2, play starts train_whistle.wav instead of
        // the first sound.
        service.getPlaylist().setCurrentIndex(-1);
        service.getPlaylist().resumeIndex = 2;
        press(R.id.play);
        assertEquals("train_whistle.wav", service.getCurrentItem().uri);
    }

    @Test
    public void repeatIndicatorCyclesAndTheServiceFollowsItWhenASoundEnds() {
        // Row 2 is the last sound. The first press sets repeat-one, so at the end index 2 plays
        // again. The second sets all tracks, so the end wraps from 2 to 0. The third turns repeat
        // off, so the end stops.
        tap(2);
        press(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        finishSound();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        finishSound();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        press(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        finishSound();
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatChosenInTheMenuStaysCheckedWhenTheScreenIsCreatedAnew() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The first screen is destroyed and a new one is launched against the same service.
        controller.pause().stop().destroy();
        Audio75027 again = host.launch().get();
        // The menu is rebuilt and the looper idled, so the check reads the new screen's state.
        again.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void leavingTheScreenStopsTheSoundButARotationDoesNot() {
        tap(0);
        Display display = ((WindowManager) screen.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Changing the display rotation makes recreate count as a rotation, which must leave the
        // sound playing.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.settle();
        assertTrue(service.isPlaying());

        // Pausing without recreation, as when the screen is left, must stop the sound.
        controller.pause();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void contextMenuPlayPauseStopAndResetGroupsAct() {
        // With item id 1, group 14 starts wolf_whistle.wav, so the item id selects row 1.
        RoboMenuItem item = new RoboMenuItem(1);
        // The groups run in this order, each after the previous one settles: after 14 the sound
        // plays, after 16 it is paused, after 18 its position is 0, and after 17 it is stopped.
        for (int group : new int[] { 14, 16, 18, 17 }) {
            item.setGroupId(group);
            assertTrue(screen.onContextItemSelected(item));
            host.settle();
            if (group == 14) {
                assertTrue(service.isPlaying());
                assertEquals("wolf_whistle.wav", service.getCurrentItem().uri);
            } else if (group == 16) {
                assertTrue(service.isPaused());
            } else if (group == 18) {
                assertEquals(0, service.getCurrentPosition());
            }
        }
        assertTrue(service.isStopped());
    }

    @Test
    public void deferredPlayLoadsItsPlaylistThenStartsTheTrack() {
        // The soundboard's playlist becomes the manager's current one and is saved directly
        // through the manager with start id 1, so a file exists to load.
        Audio75027_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        host.service(Audio75027_PlaylistManager.class).onStartCommand(
                new Intent("com.garvevik.whistle.Audio75027.PlaylistManager.action.SAVE")
                        .putExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME", "Audio75027_playlist.json"), 0, 1);
        host.runUntil(() -> screen.getFileStreamPath("Audio75027_playlist.json").exists());

        Intent load = Audio75027_PlaylistManager.createLoadIntent(screen, "Audio75027_playlist.json");
        // A PLAY to the plain AudioService names track 2 and the playlist's id, and carries a
        // pending intent that loads the saved file.
        Intent play = new Intent("com.garvevik.whistle.audio.action.PLAY", null, screen, AudioService.class)
                .putExtra("com.garvevik.whistle.extra.TRACK_INDEX", 2)
                .putExtra("com.garvevik.whistle.extra.PLAYLIST_ID", service.getPlaylist().id)
                .putExtra("com.garvevik.whistle.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, 0));
        screen.startService(play);
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);
        assertEquals("train_whistle.wav", player.getCurrentItem().uri);
        // AudioService plays the track while the soundboard's player stays not playing, so the two
        // services keep separate state.
        assertFalse(service.isPlaying());
    }
}
