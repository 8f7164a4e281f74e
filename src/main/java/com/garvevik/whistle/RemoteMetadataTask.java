/*
 * Points a MediaMetadataRetriever at a remote uri with no extra headers and hands on its title and
 * artist tags.
 */
package com.garvevik.whistle;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags: hands on its title and artist.
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(MetadataTaskHandler handler) {
        super(handler);
    }

    @Override
    protected Object[] fetch(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } catch (Exception e) {
            retriever.release();
            throw e;
        }
        return titleAndArtist(retriever);
    }
}
