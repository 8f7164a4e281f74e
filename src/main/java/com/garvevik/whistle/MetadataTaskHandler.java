/*
 * Receives a MetadataTask's two result objects, or its source as text when nothing was found.
 */
package com.garvevik.whistle;

/**
 * Told the result of a MetadataTask, on the task's background thread.
 */
public interface MetadataTaskHandler {
    void handleMetadataFound(Object info1, Object info2);

    void handleMetadataNotFound(String html);
}
