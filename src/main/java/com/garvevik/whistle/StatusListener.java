/*
 * Callback for cache entries: it receives the entry's key and its new state.
 */
package com.garvevik.whistle;

/**
 * Told of every state change of an audio cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
