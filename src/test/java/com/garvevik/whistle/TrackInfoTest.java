/*
 * Checks the track-info action (menu group 6) on the screen's first track. The cases are a shipped
 * sound's dialog, a live stream's status fetched from a local HTTP server, cancelling that fetch,
 * a server that does not answer, and StreamMetadataTask.parse rejecting short input. showStream
 * swaps in a one-track live playlist that points at the server. askTrackInfo starts the action
 * without waiting, so each test waits on its own condition.
 */
package com.garvevik.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * The screen is launched as a field, and JUnit makes a fresh instance per test, so each test
     * has its own host and screen.
     */
    private final Audio75027 screen = host.launch().get();
    private HttpServer server;

    @After
    public void close() {
        // Only the stream tests start a server. stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
        host.close();
    }

    /**
     * Nothing is settled here, so a test can still reach the progress dialog while the fetch runs.
     */
    private void askTrackInfo(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void showStream(String uri) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.name = "Audio75027/playlist_0";
        expander.setTracks(new String[] { uri }, new String[] { "Live" }, null, new String[] { "LIVE_STREAM" });
        Audio75027_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
    }

    @Test
    public void trackInfoOfAShippedSoundShowsItsTitleAndDescriptionOnly() {
        askTrackInfo(0);
        // showingTrackInfo turns true once the info dialog is up, so the test waits on it and not
        // on a fixed delay.
        host.runUntil(() -> screen.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Referee whistle", text(dialog, R.id.title_text));
        assertEquals("One short, sharp blast.", text(dialog, R.id.description_text));
        // A shipped sound has no artist or stream data, so those parts of the dialog are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLiveStreamShowsWhatItsServerReports() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Seven comma-separated fields. The assertions below read them as listeners 12, status
            // 1 (online), peak 30, max 100, unique 9 and bitrate 128, then the title text.
            byte[] body = "<html><body>12,1,30,100,9,128,Whistling, live</body></html>".getBytes();
            exchange.getResponseHeaders().set("icy-name", "Whistle FM");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // No handler serves /stream. The reported values come from /7.html on the same host and
        // port, and the title from that response's icy-name header.
        showStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        askTrackInfo(0);
        host.runUntil(() -> screen.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(dialog, R.id.title_text).endsWith("Whistle FM"));
        String stream = text(dialog, R.id.shoutcast_text);
        for (String line : new String[] { "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps" }) {
            assertTrue(stream, stream.contains(line));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>1,1,1,1,1,64,x</body>".getBytes();
            try {
                // The reply is held back 500 ms, so the cancel below lands while the request is
                // still open.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        showStream("http://127.0.0.1:" + server.getAddress().getPort());
        askTrackInfo(0);
        // The progress dialog is cancelled at once and the main looper runs so the cancel is
        // handled. The 700 ms wait runs past the server's delay, so a fetch that had not been
        // cancelled would have shown the dialog by the time of settle.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(700);
        host.settle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aStreamWhoseServerDoesNotAnswerGivesTheToast() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the fetch is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        showStream("http://127.0.0.1:" + port);
        askTrackInfo(0);
        host.runUntil(() -> "Cannot retrieve track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void streamStatusNeedsAllSevenFields() {
        try {
            // Three fields instead of seven must raise IOException, and returning normally fails
            // the test.
            StreamMetadataTask.parse("<body>12,1,30</body>");
            throw new AssertionError("parsed");
        } catch (java.io.IOException expected) {
            // not a status page
        }
    }
}
