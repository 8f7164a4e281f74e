/*
 * Drives the audio cache service end to end under Robolectric. A local HTTP server serves a small
 * sound and an HTML page, a receiver records every cache result broadcast by action name, and Host
 * delivers the started intents and idles the looper. Tests cover downloading, refusing HTML,
 * deleting, saving and reloading the cache list, and the screen's use of the cache.
 */
package com.garvevik.whistle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String BROADCAST = "com.garvevik.whistle.AudioCache.broadcast.";
    private static final String EXTRA = "com.garvevik.whistle.extra.";
    private static final byte[] SOUND = "RIFF....WAVEfmt a whistle".getBytes();

    /**
     * A fresh Host per test, so each test gets its own service instances.
     */
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;
    private HttpServer server;
    private AudioCacheService cache;
    private String sound;

    @Before
    public void serve() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below to build the sound's
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.wav", exchange -> reply(exchange, "audio/x-wav", SOUND));
        // Served with an HTML content type, so the cache has a non-audio answer to refuse.
        server.createContext("/page.wav", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        sound = "http://127.0.0.1:" + server.getAddress().getPort() + "/sound.wav";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED" }) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the suffix after the broadcast prefix is kept, in arrival order, so tests
                // can wait for names such as "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        // This is the same instance that Host hands every started cache intent to, so its state
        // can be read directly.
        cache = host.service(AudioCacheService.class);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        host.close();
    }

    private void request(String action, String extra, String value) {
        context.startService(new Intent("com.garvevik.whistle.AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    /** Runs until the cache broadcasts result. */
    private void awaitBroadcast(String result) {
        host.runUntil(() -> broadcasts.contains(result));
    }

    private void download() {
        request("DOWNLOAD", "FROM_URI", sound);
        awaitBroadcast("DOWNLOADED");
    }

    /**
     * A first download leaves the entry DOWNLOADED and pinned, with the served bytes on disk.
     * Asking again answers ALREADY_IN_CACHE and ends the service's foreground state.
     */
    @Test
    public void downloadPutsTheSoundInTheCache() throws Exception {
        download();
        CacheItem item = cache.getItem(sound);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(item.filePath).toPath()));

        request("DOWNLOAD", "FROM_URI", sound);
        awaitBroadcast("ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefusedAndNoFileKept() {
        String page = sound.replace("sound.wav", "page.wav");
        request("DOWNLOAD", "FROM_URI", page);
        awaitBroadcast("ERROR");
        // The entry's state is awaited apart from the broadcast, and after that the cache folder
        // must hold no file at all.
        host.runUntil(() -> cache.getItem(page).state == CacheItem.CacheState.ERROR);
        File[] files = new File(cache.getCacheDirectory()).listFiles();
        assertEquals(0, files.length);
    }

    @Test
    public void deleteRemovesTheFile() {
        download();
        File file = new File(cache.getItem(sound).filePath);
        request("DELETE", "FROM_URI", sound);
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(sound));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        download();
        // A change made while the save is under way counts as unsaved, so a save only if changed runs.
        cache.saveCache("round.dat");
        // The short sleep puts the state change at a later clock time than the start of the save.
        Thread.sleep(5);
        cache.setItemState(sound, CacheItem.CacheState.DOWNLOADED);
        awaitBroadcast("SAVED");
        // Cleared so that the next wait sees only the SAVED from the conditional save below, not
        // the first one.
        broadcasts.clear();
        context.startService(new Intent("com.garvevik.whistle.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "round.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        awaitBroadcast("SAVED");
        AudioCacheService.registerCache("round.dat", null);

        // A second service, built outside Host, that must start from the saved file rather than
        // from the first service's memory.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchToCache("round.dat", false);
        awaitBroadcast("LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(sound).state);
        // Both services must point at the same downloaded file.
        assertEquals(cache.getItem(sound).filePath, fresh.getItem(sound).filePath);
    }

    /** Launches the screen and hands it a playlist of the remote sounds given. */
    private ActivityController<Audio75027> showRemote(String... sounds) {
        ActivityController<Audio75027> controller = host.launch();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(controller.get());
        expander.name = "Audio75027/playlist_0";
        expander.setTracks(sounds, sounds, null, null);
        Audio75027_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // The wait ends when the playlist's JSON file appears in the app's files folder.
        host.runUntil(() -> controller.get().getFileStreamPath("Audio75027_playlist.json").exists());
        return controller;
    }

    /**
     * A context item of group 11 on the remote sound must start AudioService on that uri and leave
     * the sound cached.
     */
    @Test
    public void playAndPinDownloadsARemoteSoundThenPlaysIt() {
        Audio75027 screen = showRemote(sound).get();

        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(11);
        screen.onContextItemSelected(item);
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);
        assertEquals(sound, player.getCurrentItem().uri);
        assertTrue(cache.isCached(sound));
    }

    @Test
    public void theScreensScanKeepsEachPinAndQueuesAPinnedSoundWhoseFileWent() {
        // External storage is reported as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The query string gives a second cache key, which the server still answers with the same
        // sound.
        String unpinned = sound + "?unpinned";
        ActivityController<Audio75027> controller = showRemote(unpinned, sound);
        download();
        request("DOWNLOAD", "FROM_URI", unpinned);
        host.runUntil(() -> cache.isCached(unpinned));
        // The second entry is made unpinned and the pinned one loses its file, setting up the two
        // cases that the scan treats differently.
        cache.setItemPersistent(unpinned, false);
        new File(cache.getItem(sound).filePath).delete();

        // Cycling the screen through stop and restart triggers its scan.
        controller.pause().stop().restart().start().resume();
        // Either outcome is accepted, because the queued download may already have finished by the
        // time the state is read.
        host.runUntil(() -> (cache.getItem(sound).state == CacheItem.CacheState.QUEUED)
                || new File(cache.getItem(sound).filePath).exists());
        assertTrue(cache.getItem(sound).pinned);
        assertFalse(cache.getItem(unpinned).pinned);
        // The unpinned entry keeps its file and its DOWNLOADED state.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(unpinned).state);
    }

    /**
     * Launching the screen alone must leave the cache on the file "audio_cache.dat".
     */
    @Test
    public void theScreenBindsTheSharedCache() {
        host.launch();
        assertEquals("audio_cache.dat", cache.currentFileName);
    }
}
