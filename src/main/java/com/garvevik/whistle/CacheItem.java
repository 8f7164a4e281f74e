/*
 * A mutable cache entry with public fields: file path, CacheState, pinned flag and progress count.
 */
package com.garvevik.whistle;

/**
 * One entry of the audio cache: where its file is, what is happening to it and whether it is
 * kept.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /**
     * Kept: its file stays until it is deleted on purpose.
     */
    public boolean pinned;
    public int progress;

    /**
     * Returns the same instance on every call, so its fields are shared by all callers.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
