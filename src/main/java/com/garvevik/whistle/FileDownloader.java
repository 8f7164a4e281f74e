/*
 * Runs as an IntentService: onStartCommand sees each intent on the main thread, then one worker
 * handles queued requests in order. A CANCEL records a time for its uri in a shared map as soon as
 * it arrives. A download checks that map before starting, after each chunk and at the end. Bytes
 * go to a ".part" file that is renamed to the target only when complete, and each outcome goes out
 * as a local broadcast.
 */
package com.garvevik.whistle;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri over HTTP(S) into a file, one request at a time, broadcasting DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR with the request's extras. Its CANCEL action
 * cancels the downloads of a uri requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.garvevik.whistle.extra.";
    private static final String CANCEL = "com.garvevik.whistle.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel of each uri.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a download running on the worker sees the cancel at once.
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel with no TIMESTAMP extra is stamped with the current time, so it catches
                // every download of that uri requested up to now.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a cancel stamped 1000 stops requests stamped 900 or 1000 but not 1100; a uri never
     * cancelled is never stopped.
     */
    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancelTimes.get(uri);
        return (cancelled != null) && (cancelled >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent is queued to the worker too, but its work was already done in
        // onStartCommand.
        if ((intent == null) || CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP counts as 0, so any cancel ever recorded for its uri stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(to.getPath() + ".part");
        if (isCancelled(uri, timestamp)) {
            send("CANCELLED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Refused type " + type + " for " + uri);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            to.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most every 250 ms; since lastReport starts at 0, the
                    // first chunk always reports.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send("PROGRESS", intent, progress);
                    }
                }
            }
            // Checked again after the streams close, so a loop ended by cancel, or a cancel
            // arriving after the last chunk, deletes the partial file instead of renaming it.
            if (isCancelled(uri, timestamp)) {
                part.delete();
                send("CANCELLED", intent, null);
            } else if (part.renameTo(to)) {
                send("DOWNLOADED", intent, null);
            } else {
                throw new IOException("Cannot write " + to);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including the bad status or refused type thrown above, removes the
            // partial file and broadcasts ERROR with the exception's message.
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Broadcasts the result with the request's extras, and those of more if given.
     */
    private void send(String result, Intent request, Intent more) {
        Intent intent = new Intent("com.garvevik.whistle.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras of more are added last, so on a shared key they replace the request's.
        intent.putExtras(request);
        if (more != null) {
            intent.putExtras(more);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
