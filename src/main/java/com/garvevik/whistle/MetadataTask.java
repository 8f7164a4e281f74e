/*
 * Subclasses supply fetch. The final doInBackground runs it for the first source only, turns any
 * exception into "not found", and calls the handler from the background thread unless the task was
 * cancelled meanwhile.
 */
package com.garvevik.whistle;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to its handler, unless cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    protected final MetadataTaskHandler handler;

    protected MetadataTask(MetadataTaskHandler handler) {
        this.handler = handler;
    }

    /**
     * The metadata of source, as the two objects handed to handleMetadataFound.
     * @throws Exception when there is none to be had
     */
    protected abstract Object[] fetch(P source) throws Exception;

    /**
     * The title and artist tags that retriever has read; releases it.
     */
    protected static Object[] titleAndArtist(MediaMetadataRetriever retriever) throws java.io.IOException {
        try {
            return new Object[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) };
        } finally {
            // Released in finally, so the retriever is unusable after this call whether or not
            // extraction threw.
            retriever.release();
        }
    }

    @Override
    protected final Void doInBackground(P... sources) {
        Object[] info;
        try {
            info = fetch(sources[0]);
        } catch (Exception e) {
            info = null;
        }
        // A cancel during fetch drops the result: neither handler method is called.
        if (!isCancelled()) {
            if (info != null) {
                handler.handleMetadataFound(info[0], info[1]);
            } else {
                // The source is turned into text with String.valueOf, so a null source arrives as
                // "null".
                handler.handleMetadataNotFound(String.valueOf(sources[0]));
            }
        }
        return null;
    }
}
