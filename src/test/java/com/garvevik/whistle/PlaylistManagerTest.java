/*
 * Tests the playlist manager service through its intents. send builds a request carrying the track
 * resource arrays, Host delivers it, and a receiver records every manager broadcast in order, so a
 * test can take the one its request caused. Cases cover expanding and saving, loading fresh,
 * stale, missing and broken files, saving with no name, cancelling, and the screen reacting to
 * load broadcasts.
 */
package com.garvevik.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts sit under Audio75027's manager prefix, while extras use the shared
     * PlaylistManager prefix.
     */
    private static final String PREFIX = "com.garvevik.whistle.Audio75027.PlaylistManager.";
    private static final String EXTRA = "com.garvevik.whistle.PlaylistManager.extra.";
    private static final String FILE = "Audio75027_playlist.json";

    private Context context;
    private Host host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void close() {
        host.close();
    }

    /** Sends action to the manager and waits for its count-th broadcast since, which it returns. */
    private Intent send(String action, String filename, long maxAge, int count) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio75027_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // The arrays name the screen's bundled sounds; with SAVE_AFTER_EXPANDING set, an EXPAND is
        // followed by a PLAYLIST_SAVED broadcast.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio75027_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio75027_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio75027_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio75027_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The target count is fixed before the start: with 2 broadcasts recorded and count 1, it
        // waits for a third and returns broadcasts.get(2).
        int wanted = broadcasts.size() + count;
        context.startService(intent);
        host.runUntil(() -> broadcasts.size() >= wanted);
        return broadcasts.get(wanted - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist.PlaylistExpander expander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Audio75027/playlist_0";
        return expander;
    }

    @Test
    public void expandSavesAPlaylistThatLoadsBackTheSame() {
        // With only a name set, the built playlist takes its tracks from the EXPAND request's
        // arrays, and afterwards it holds three.
        Audio75027_PlaylistManager.setCurrentPlaylist(expander().build());
        // A PLAY waiting for this playlist's third sound starts it once the playlist is expanded.
        context.startService(new Intent("com.garvevik.whistle.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.garvevik.whistle.extra.TRACK_INDEX", 2)
                .putExtra("com.garvevik.whistle.extra.PLAYLIST_ID", "Audio75027/playlist_0"));
        // send returns the first broadcast after the request; the save follows as the second.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", send("EXPAND", FILE, 0, 1).getAction());
        host.runUntil(() -> broadcasts.size() >= 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audio75027_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);
        assertEquals("train_whistle.wav", player.getCurrentItem().uri);

        // Clearing the current playlist makes LOAD read the file instead of reusing the playlist
        // in memory.
        Audio75027_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", send("LOAD", FILE, 0, 1).getAction());
        Playlist loaded = Audio75027_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match the expanded one item for item, titles and uris included.
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals("Wolf whistle", loaded.get(1).title);
        assertEquals("train_whistle.wav", loaded.get(2).uri);
        // A successful load leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio75027_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadAnswersStaleNotFoundAndErrorLoading() throws Exception {
        // With no file yet, LOAD answers NOT_FOUND.
        assertEquals("NOT_FOUND", status(send("LOAD", FILE, 0, 1)));

        Playlist.PlaylistExpander expander = expander();
        expander.setTracks(new String[] { "a.wav" }, null, null, null);
        new Playlist.PlaylistCache(expander.build()).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        // The file is dated 2 days back, 172,800,000 ms, against a limit of 1 day, 86,400,000 ms,
        // so it counts as too old; the L makes each product a long.
        file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        // A stale file answers PLAYLIST_NOT_LOADED rather than ERROR, with status STALE.
        Intent stale = send("LOAD", FILE, 24 * 60 * 60 * 1000L, 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Valid JSON whose items is a number, not a list, ends in ERROR_LOADING.
            out.write("{\"items\": 3}".getBytes());
        }
        assertEquals("ERROR_LOADING", status(send("LOAD", FILE, 0, 1)));
    }

    @Test
    public void saveWithoutAFileNameAnswersErrorSaving() {
        Audio75027_PlaylistManager.setCurrentPlaylist(expander().build());
        // An empty file name makes SAVE answer ERROR with status ERROR_SAVING.
        Intent error = send("SAVE", "", 0, 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void cancelStopsTheExpansion() {
        Audio75027_PlaylistManager.setCurrentPlaylist(expander().build());
        // CANCEL goes straight to the service with start id 99 before EXPAND is sent, so the
        // expansion is answered with CANCELLED_EXPANDING.
        host.service(Audio75027_PlaylistManager.class).onStartCommand(
                new Intent(PREFIX + "action.CANCEL", null, context, Audio75027_PlaylistManager.class), 0, 99);
        Intent error = send("EXPAND", FILE, 0, 1);
        assertEquals("CANCELLED_EXPANDING", status(error));
        // After settling there is still only the one broadcast, so a cancelled expansion sends no
        // save.
        host.settle();
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio75027_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void screenExpandsWhenNothingLoadsAndShowsALoadedPlaylist() {
        Audio75027 screen = host.launch().get();
        // A PLAYLIST_NOT_LOADED from outside makes the screen expand and save, ending with status
        // SAVED and three rows.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED"));
        host.runUntil(() -> context.getFileStreamPath(FILE).exists());
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio75027_PlaylistManager.readStatus(screen));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        Playlist.PlaylistExpander expander = expander();
        expander.setTracks(new String[] { "referee_whistle.wav" }, new String[] { "Only one" }, null, null);
        // A one-track playlist announced by PLAYLIST_LOADED replaces both the list on screen and
        // the soundboard player's playlist.
        Audio75027_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_LOADED"));
        host.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Only one", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).title);
        assertEquals(list.getAdapter().getItemCount(), host.service(SoundboardService.class).getPlaylist().size());
    }
}
