/*
 * Reads the title and artist tags of an asset file through MediaMetadataRetriever, for
 * MetadataTask to pass on.
 */
package com.garvevik.whistle;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags: hands on its title and artist.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTaskHandler handler) {
        super(handler);
    }

    @Override
    protected Object[] fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor is closed once the retriever has it; on failure the retriever is released
        // before the error is rethrown.
        try (AssetFileDescriptor source = fd) {
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
        } catch (Exception e) {
            retriever.release();
            throw e;
        }
        return titleAndArtist(retriever);
    }
}
