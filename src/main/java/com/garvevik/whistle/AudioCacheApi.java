package com.garvevik.whistle;

/**
 * The audio cache as its clients know it; AudioCacheService is the one implementation.
 */
public interface AudioCacheApi {
}
