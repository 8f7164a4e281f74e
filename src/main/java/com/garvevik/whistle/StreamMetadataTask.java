/*
 * Fetches a stream server's status page over HTTP and turns its comma list into a ShoutcastInfo.
 * The station name is added from the response header. Any network or format failure surfaces as an
 * IOException.
 */
package com.garvevik.whistle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (/7.html): "current listeners, online, peak,
 * max, unique listeners, bitrate, song title" in its body; the song title is not used. Hands on a ShoutcastInfo, with the
 * station's name from the icy-name header when sent.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(MetadataTaskHandler handler) {
        super(handler);
    }

    @Override
    protected Object[] fetch(String uri) throws IOException {
        // The absolute path "/7.html" replaces the stream's whole path, so the page is requested
        // from the root of the same server, with the same scheme and port.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(AudioItem.normalizeUri(uri)), "/7.html").openConnection();
        try {
            // the status page is served to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read make a silent server fail instead
            // of blocking the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            ShoutcastInfo info = parse(body.toString("UTF-8"));
            String name = connection.getHeaderField("icy-name");
            info.stationName = (name == null) ? "" : name;
            // The info fills the first slot of the result; the second slot is left null.
            return new Object[] { info, null };
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect();
        }
    }

    static ShoutcastInfo parse(String html) throws IOException {
        // Tags are removed with DOTALL so that a tag broken across lines goes too; for example
        // "<body>3,1,10,100,7,128,Song</body>" leaves "3,1,10,100,7,128,Song".
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps any commas in the song title inside the last field, which is never
        // read.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a stream status: " + html);
        }
        // Fields are read in page order: current, online, peak, max, unique, bitrate. A non-number
        // is rewrapped, so callers handle only IOException.
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            throw new IOException("Not a stream status: " + html, e);
        }
    }
}
