/*
 * Loads a saved audio cache map in the background. onHandleIntent reads the named file through
 * read, hands the map to AudioCacheService.registerCache and reports the outcome as a local
 * broadcast whose action ends in the result. AudioCacheUpdater also calls read directly.
 */
package com.garvevik.whistle;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a cache map from its file in the app's files and registers it under the file's name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.garvevik.whistle.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvevik.whistle.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back, as false when the request lacked it, so the
        // receiver knows what to do with the loaded map.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The cache map saved in filename.
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // A directory of that name counts as missing too.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        try {
            return AudioCacheMap.fromJson(new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }
}
