/*
 * Drives the Audio75027 screen's set-as-sound menu actions under Robolectric and checks where each
 * one leads. A chosen sound is copied into a fake media store and named in system settings. Each
 * refusal gives its own toast. A dialog and permission requests come first when the app may not
 * write settings or storage. device() runs before every test: it mounts storage, grants storage
 * writes and launches the screen, and each test sets the write-settings app op itself.
 */
package com.garvevik.whistle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The device's media store, as far as the app uses it: it keeps the rows inserted and opens
     * the file a row names.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds every inserted row in order. A row's id is its position plus one, so the first
         * insert gets id 1 and is read back from index 0.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new list size, so after two inserts the second row's URI ends in /2.
            // Every URI is built under the external audio table, whatever uri was given.
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size());
        }

        private ContentValues row(Uri uri) {
            // An id that was never handed out makes rows.get throw IndexOutOfBoundsException
            // rather than return null.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file path the app stored in DATA, always read-only whatever mode asks for.
            // This is what lets a test read back the copy that a setting points at.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Host host = new Host();
    private Context context;
    private Audio75027 screen;

    @Before
    public void device() {
        context = RuntimeEnvironment.getApplication();
        // The fake store, mounted storage and the storage grant are all in place before the
        // launch, so the screen starts on a device where a copy can be saved. Tests undo these to
        // reach the refusals.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch().get();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Fakes a context-menu click: the item id is the track index and the group id picks the
     * action. In these tests, going by the toasts, 1 is ringtone, 2 is notification and 3 is
     * alarm. settle() then lets the resulting work run before anything is asserted.
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private void writeSettingsAllowed(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_ERRORED is what
        // sends the screen into asking for the permission first.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void settingASoundMakesACopyOfItTheDefault() throws Exception {
        writeSettingsAllowed(true);
        // Group 2 on track 1 stores a content URI from the fake store. Opening it goes through
        // openFile to the copy, which must match the shipped asset byte for byte.
        choose(2, 1);
        Uri notification = Uri.parse(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertArrayEquals(bytes(context.getAssets().open("wolf_whistle.wav")),
                bytes(context.getContentResolver().openInputStream(notification)));

        // The second copy gets id 2, and the alarm setting must point at it rather than at the
        // first copy.
        choose(3, 2);
        Uri alarm = Uri.parse(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
        assertArrayEquals(bytes(context.getAssets().open("train_whistle.wav")),
                bytes(context.getContentResolver().openInputStream(alarm)));
    }

    @Test
    public void refusalsEachSayWhy() {
        writeSettingsAllowed(true);
        // With storage unmounted, the refusal comes before any copy is made. Storage is mounted
        // again so the later cases fail only for their own reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 0);
        assertEquals("Storage is not available to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the menu for track 0 has two entries and the first is in group 2, so the
        // ringtone entry is left out. A direct group 1 choice must still be refused.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 0);
        assertEquals(2, menu.size());
        assertEquals(2, menu.getItem(0).getGroupId());
        choose(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio75027/playlist_0";
        // A one-track playlist whose only track is typed LIVE_STREAM. The broadcast makes the
        // screen take it as its current list, and that happens before the alarm choice on track 0.
        expander.setTracks(new String[] { "http://127.0.0.1:1/live" }, new String[] { "Live" }, null, new String[] { "LIVE_STREAM" });
        Audio75027_PlaylistManager.setCurrentPlaylist(expander.build());
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
        choose(3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionsAreAskedForBeforeTheSoundIsSet() {
        writeSettingsAllowed(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions missing, the choice first shows an explaining dialog, and its
        // positive button opens the system page for writing settings.
        choose(2, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        writeSettingsAllowed(true);
        // Returning with request code 50 after the op is allowed makes the screen request storage
        // with code 2. Granting it finishes the pending job, so the notification setting gets a
        // value.
        screen.onActivityResult(50, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertNotNull(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        writeSettingsAllowed(false);
        // The negative button drops the pending job. The next line drains any started activity, so
        // that a later return with code 50 is shown to start nothing.
        choose(2, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        writeSettingsAllowed(true);
        shadowOf(screen).getNextStartedActivityForResult();
        screen.onActivityResult(50, 0, null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
