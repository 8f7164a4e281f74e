package com.garvevik.whistle;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {
    boolean download(String key, boolean refresh, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String key);

    boolean deleteCached(String key);

    boolean hasItem(String key);

    CacheItem getItem(String key);
}
