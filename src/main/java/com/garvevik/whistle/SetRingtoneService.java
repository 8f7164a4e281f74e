/*
 * Copies one sound, from the app's assets or from a URL, into the public folder for ringtones,
 * notifications or alarms. It then registers the copy with the media store and makes it the
 * default for that type. Each intent runs on the IntentService worker thread, and its outcome
 * always goes out as one local broadcast that echoes the request's item and type.
 */
package com.garvevik.whistle;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a sound the device's ringtone, notification sound or alarm: copies it into the shared
 * folder of that type, records the copy with the media store and sets it as the type's default,
 * then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and action name, both in the request read here and in the broadcast
     * sent back.
     */
    private static final String PREFIX = "com.garvevik.whistle.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success answer; the catch below swaps in an ERROR intent.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than alarm or notification, unknown values included, goes to the
            // ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the uri's last path segment, so "sounds/wolf_whistle.wav"
            // becomes "wolf_whistle.wav"; with no slash, lastIndexOf gives -1 and the whole uri is
            // used.
            File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // The folder prefix applies only to the asset path; a remote sound is opened from
            // item.uri as is.
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType == null) ? "audio/*" : mimeType);
            // At most one of the three flags is true, and none is true for a type outside the
            // three.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the media table from where the file lies; a null answer
            // from insert is turned into an IOException so it takes the ERROR path.
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setData(uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" instead of throwing.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "AUDIO_ITEM", item);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
