/*
 * Keeps a per-file map of audio URLs to locally cached files, starts downloads into it, and saves
 * and loads those maps as named cache files, reporting each result as a local broadcast. Commands
 * arrive through onStartCommand or as direct calls on the bound service. download hands work to
 * the FileDownloader service, and startSaving and loadFile hand maps to AudioCacheSaver and
 * AudioCacheLoader. Their results come back as local broadcasts to four inner receivers registered
 * in onCreate; these update the current map, the pending URL set and the active download count,
 * and send this service's own broadcasts. The static cacheMaps registry holds maps by file name
 * across service instances, and the current map and currentFileName change through switchToCache
 * or an orphan merge. While counted downloads run, the service stays in the foreground; when the
 * count returns to zero it saves the current map if it changed and leaves the foreground.
 */
package com.garvevik.whistle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files into a local cache and keeps the cache maps
 * (URL to local path, state, etc.), loading and saving them by file name.
 * <p>
 *     Downloads, loads and saves are handed to {@link FileDownloader}, {@link AudioCacheLoader},
 *     {@link AudioCacheSaver} and {@link AudioCacheUpdater}; their results are received through
 *     local broadcasts and forwarded as this service's own broadcasts.
 * </p>
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The value is passed as the size argument to every AudioCacheMap this service creates (the
     * field initializer, onCreate and switchToCache), so changing it changes all of them.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    //region Fields
    LocalBroadcastManager broadcastManager;
    /**
     * Registry of cache maps by file name. Being static, it outlives any one service instance in
     * the process, so a map registered by startSaving or switchToCache is still found by getCache
     * after the service is destroyed and created again. Entries go through registerCache, which
     * turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Time in milliseconds of the latest status change, applied load or orphan merge; hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from savingTime when a SAVED result for savingFile arrives, so it marks when the
     * last completed save began rather than when it ended.
     */
    private long lastSaveTime;
    /* When the save in flight started; its SAVED result makes this the last save time */
    private long savingTime;
    /* Current filename (key) of the cache file being loaded (if any) */
    private String loadingFile;
    /* Current filename (key) of the cache file being saved (if any) */
    private String savingFile;
    /**
     * Name of the cache file the current map belongs to, empty until switchToCache sets it.
     * download stamps every request with it, and the downloader receiver compares results against
     * it. While it is empty, saveCurrent and startSaving do nothing.
     */
    String currentFileName = "";
    /* Queued cache filename to load once the current save has finished (if any) */
    private String queuedFileName = "";

    /**
     * Each receiver reference doubles as a registration flag: onCreate registers a receiver only
     * while its reference is null, and onDestroy unregisters it and sets the reference back to
     * null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once by getNotificationBuilder and reused for every download notification and progress
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URLs with a download in flight. It is set back to null whenever its last entry is removed,
     * and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads holding the foreground notification. Each handler that lowers it clamps
     * it at zero and, on reaching zero, saves and calls stopForeground.
     */
    private int activeDownloads;

    /**
     * External listener that statusListener forwards each status change to when it is non-null.
     */
    private StatusListener listener;

    /**
     * Attached to every map this service owns or restores. It turns a map's delete report into a
     * DELETED broadcast with key and path, or into an ERROR broadcast carrying the
     * unable_to_delete_file message for that path. It is declared above cacheMap because field
     * initializers run in order, and cacheMap's initializer passes it in.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance, so a map exists before onCreate. Its status listener is attached
     * in onCreate, because statusListener is declared after this line and is still null here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Stamps lastChangeTime on each status change, which is what makes hasChanged true and lets
     * saveCurrent write the map. It then sends a STATUS_CHANGE broadcast and forwards the change
     * to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, state);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };
    //endregion

    @Override
    public IBinder onBind(Intent intent) {
        // Return our local binder for local access (same process)
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast this service sends or receives goes through this local manager, so only
        // receivers in this process see them. It must be set before the receivers below are
        // registered.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later, notifications need a channel. The id "audio_cache" must match
        // the one getNotificationBuilder passes, or the foreground notification has no channel to
        // post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            final String id = "audio_cache";

            // The user-visible name of the channel.
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance with no badge, lights or vibration keeps the download notification
            // quiet, and VISIBILITY_SECRET hides it on the lock screen.
            final NotificationChannel notificationChannel =
                    new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map is replaced when missing or when it is the shared EMPTY_CACHE instance, so
        // states this service sets go into a map of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Without this, status changes on the map would neither update lastChangeTime nor be
        // broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader results, which FileDownloaderReceiver handles by
            // action.
            IntentFilter filter = new IntentFilter("com.garvevik.whistle.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.whistle.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.whistle.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.whistle.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.whistle.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Listens for the three AudioCacheSaver outcomes; each one is acted on only when its
            // FILENAME equals savingFile.
            IntentFilter filter = new IntentFilter("com.garvevik.whistle.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.whistle.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.whistle.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // An empty name means no save is in flight, so the duplicate check in startSaving
                // lets the first save through.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Listens for the four AudioCacheLoader outcomes. The receiver treats FILE_NOT_FOUND
            // apart from ERROR when the load was of an orphaned file.
            IntentFilter filter = new IntentFilter("com.garvevik.whistle.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.whistle.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.whistle.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.whistle.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // An empty name means no load is in flight, so the duplicate check in loadFile
                // passes for any real name.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater results end downloads that were handed to AudioCacheUpdater for another
            // cache file.
            IntentFilter filter = new IntentFilter("com.garvevik.whistle.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.whistle.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.whistle.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveCurrent below, so this instance does not handle
        // the SAVED result of that last save and does not update lastSaveTime from it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null below, since it hands that map to the saver. It
        // writes only when hasChanged is true and currentFileName is not empty.
        saveCurrent();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // cleared to stop it calling into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to the base class; the maps stay in memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the command's action. For SAVE_CACHE and LOAD_CACHE, a missing or empty
        // FILENAME falls back to currentFileName; if that is empty too, saveCache and loadFile
        // return without acting.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing here beyond starting the service; onCreate has already
        // done the setup by the time a command arrives.
        if (action.equals("com.garvevik.whistle.AudioCache.action.START")) {
        }
        else if (action.equals("com.garvevik.whistle.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED the save is skipped unless hasChanged is true. Without it, the
            // map is saved even with no changes, unless a save of the same name is already in
            // flight.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.whistle.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.garvevik.whistle.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // loadFile returns early if this name is already loading.
            loadFile(filename);
        }
        else if (action.equals("com.garvevik.whistle.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.garvevik.whistle.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.garvevik.whistle.extra.FROM_URI");
            // OVERWRITE becomes refresh, which skips the already-cached check in download.
            boolean refresh = intent.getBooleanExtra("com.garvevik.whistle.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvevik.whistle.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.whistle.extra.AUTOPLAY_INTENT");

            download(uri, refresh, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garvevik.whistle.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.garvevik.whistle.extra.FROM_URI");

            // The result is not used; a file that could not be deleted is reported by the ERROR
            // broadcast from the delete task's callback.
            deleteCached(uri);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new command is sent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes onRebind(intent) be called when new clients bind later
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only defers to the base class, so removing the task neither saves nor stops anything
        // here.
        super.onTaskRemoved(rootIntent);
    }

    //region Public methods
    public final boolean download(String key, boolean refresh, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the key is already being downloaded, is cached with its file still
        // present, or a download was just started. Returns false when there is no map, the key is
        // null or empty, or the network is not available. Example: a cached key whose file was
        // removed from disk fails the exists check below and is downloaded again to a new path.
        if (isPending(key)) { return true; } // Return here if already being downloaded now (return true since it's still being attended to)

        if (cacheMap != null && key != null && key.length() > 0) {
            // refresh skips this block, so the item is downloaded again even when its file exists.
            if (!refresh && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);

                if (file.exists()) { // Has file been deleted in the meantime?
                    // Cached; we are done here
                    cacheMap.setState(key, CacheItem.CacheState.READY);

                    // Reports the existing path under ALREADY_IN_CACHE instead of DOWNLOADED; no
                    // download starts, and neither pendingUrls nor activeDownloads changes.
                    broadcastAlreadyInCache(key, path);

                    return true;
                }
            }

            // Only download if connected
            if (NetworkUtils.isAvailable()) {
                // Only a call that starts the downloader increments activeDownloads. Only
                // completion, cancel and error broadcasts from the downloader or updater decrement it.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Entering the foreground before starting FileDownloader keeps the service in the
                // foreground while the download runs. The empty content text clears a file name
                // left on the shared builder by an earlier progress update.
                startForegroundNotification(notification);

                // QUEUED goes through the map's status listener, so it is broadcast as a
                // STATUS_CHANGE and marks the map changed.
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                File cacheDirectory = new File(cacheMap.getDirectory());
                // The mkdirs result is ignored; the call does nothing when the directory already
                // exists.
                cacheDirectory.mkdirs();

                // Every download, including a refresh, gets a new file name from the map. The name
                // is stored before the intent is built, because TO_PATH is read back from the map.
                String path = cacheMap.newFileName(key);
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garvevik.whistle.extra.FROM_URI", key);
                intent.putExtra("com.garvevik.whistle.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.garvevik.whistle.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garvevik.whistle.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from downloader broadcasts and
                // compares it with currentFileName. That comparison decides whether a result
                // belongs to the map that is current or to another cache file.
                intent.putExtra("com.garvevik.whistle.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.garvevik.whistle.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.garvevik.whistle.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.garvevik.whistle.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garvevik.whistle.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The download runs in the separate FileDownloader service, and its progress and
                // outcome come back to FileDownloaderReceiver.
                startService(intent);

                // From here the key counts as pending until a DOWNLOADED, CANCELLED or ERROR
                // result, or an updater result, removes it.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    public final boolean enqueueDownload(String key) {
        // No refresh and no autoplay: a cached key whose file is present is reported as already in
        // cache instead of being fetched.
        return download(key, false, false, null);
    }

    final void saveCache(final String key) {
        // Saves the current map under the given name, which also becomes its registry name.
        // Nothing happens for an empty name or while a save under the same name is in flight.
        startSaving(key, cacheMap);
    }

    public final boolean hasItem(String key) {
        // Both hasItem and isCached return false when the service has no map, as after onDestroy.
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    public final boolean deleteCached(final String key) {
        // Returns false and does nothing when there is no map, the key is empty, the network is
        // not available or the key is not cached. Otherwise it returns true, which means only that
        // a delete was started or the entry was reset, not that a file was removed.
        if (cacheMap == null) {
            return false;
        }

        if (key == null || key.length() == 0 || !NetworkUtils.isAvailable() ||
                !cacheMap.isCached(key)) {
            return false;
        }

        final String path = cacheMap.getPath(key);
        // An empty path leaves the entry untouched but still returns true.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // FileDeleteTask does the delete and reports back through the callback. Only on
                // success is the entry made non-persistent and set READY; a failed delete leaves
                // the entry pinned and sends an ERROR with the path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean result) {
                        if (result) {
                            cacheMap.setPersistent(key, false);

                            cacheMap.setState(key, CacheItem.CacheState.READY);

                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }
            else {
                // The file is already gone, so the entry is reset the same way, but no DELETED
                // broadcast is sent.
                cacheMap.setPersistent(key, false);

                cacheMap.setState(key, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Obtain an item in the cache by its key
     * @param key The URL key of the item
     * @return The item, or an empty item if there is no cache
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public final String getItemPath(String key) {
        // Returns the empty string rather than null when there is no map; with a map, the result
        // is whatever the map holds for the key.
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }

        return "";
    }

    public final String getItemKey(String path) {
        // Reverse lookup from a local path to its URL key, with the same empty-string fallback.
        if (cacheMap != null) {
            return cacheMap.getKey(path);
        }

        return "";
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        // Like the other item setters below, this does nothing without a map, as after onDestroy.
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndState(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(key, progress, state);
        }
    }

    public final void setItemPersistent(String key, boolean persistent) {
        if (cacheMap != null) {
            cacheMap.setPersistent(key, persistent);
        }
    }

    /**
     * The full path of a cache file: name itself when it is absolute, else name in the cache
     * directory.
     */
    public final String getFilePath(String name) {
        // Example: "a.cache" with cache directory "/d" gives "/d/a.cache", while "/x/a.cache" is
        // returned unchanged.
        return new File(name).isAbsolute() ? name : new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Marks the item downloaded, or, when its file went, queued to be fetched again; the pin stays.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setState(key, downloaded ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.QUEUED);
        }
    }

    public final String getCacheDirectory() {
        // Empty when there is no map.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }
    //endregion

    //region Private methods
    private void saveCurrent() {
        // Saves the current map under currentFileName only when hasChanged is true. It runs when
        // the last counted download ends and in onDestroy.
        if (hasChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    //region Cache management
    final void switchToCache(String name, boolean mergeFromCurrent) {
        // If the registry holds no map under the name, a new map becomes current, is registered
        // under that name, and a load of the file starts. Otherwise the registered map is
        // reattached to this service's listeners, can absorb the previous map, and becomes
        // current. Either way, currentFileName becomes the name at the end.
        AudioCacheMap cache = getCache(name);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;

            registerCache(name, cacheMap);

            // This runs before currentFileName is set at the end of the method. The LOADED handler
            // applies a result only if its name equals currentFileName when the result arrives.
            loadFile(name);
        }
        else {
            // Already-loaded cache; restore
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // Entries from the map that was current are merged into the restored map, which then
            // replaces it. The identity check keeps a map from merging into itself.
            if (mergeFromCurrent) {
                // Merge previous cache into loaded cache
                if (cacheMap != null && cache != cacheMap) {
                    cache.mergeFrom(cacheMap);
                }
            }
            // Currently loaded cache is now associated with given name
            cacheMap = cache;
        }

        currentFileName = name;
    }

    public static void registerCache(String name, AudioCacheMap cache) {
        // Null and empty names are ignored, so no map is ever stored under an empty key.
        if (name == null || name.length() <= 0) { return; }

        // The registry is created on first use. It is a ConcurrentHashMap, which rejects null keys
        // and values, hence the name check above and the removal for a null map.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                // Replaces any map already registered under the name.
                cacheMaps.put(name, cache);
            } else {
                cacheMaps.remove(name);
            }
        }
    }

    public static AudioCacheMap getCache(String name) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }

        return null;
    }

    private final void startForegroundNotification(Notification notification) {
        // Each call raises activeDownloads, so it is called only when a download is actually
        // started. Repeated calls use the same notification id and update the one notification.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    private final void addPending(String key) {
        // Remember the URL as a download in progress
        if (pendingUrls == null) {
            // Adding a key that is already present leaves a single entry.
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(key);
    }

    final boolean isPending(String key) {
        // A null key and a null set both give false.
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    final void loadFile(String filename) {
        // Starts AudioCacheLoader for the file unless the name is empty or that file is already
        // loading. loadingFile is set before the service starts, so a second call for the same
        // name returns early; the loader's result clears it again.
        if (filename == null || filename.length() <= 0) { return; }
        if (filename.equals(loadingFile)) { return; }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garvevik.whistle.extra.FILENAME", filename);

        loadingFile = filename;

        startService(intent);

        // A load that starts for the queued name takes the place of the queue entry, so the entry
        // is cleared and the saver receiver does not load it a second time.
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    private final void startSaving(String filename, AudioCacheMap cache) {
        // Nothing happens for an empty name, a null map, or while a save of the same name is in
        // flight. Only one save is tracked at a time: starting a save of a different name replaces
        // savingFile, so the earlier save's result no longer matches and is ignored.
        if (filename == null || filename.length() <= 0) { return; }
        if (cache == null) { return; }
        if (filename.equals(savingFile)) { return; }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver service starts, so the
        // registry already holds it by that name when the save runs.
        registerCache(filename, cache);
        intent.putExtra("com.garvevik.whistle.extra.FILENAME", filename);

        savingFile = filename;
        // Copied into lastSaveTime only on success. Example: a save starts at 1000 ms, a status
        // change comes at 1500 ms, and SAVED arrives at 2000 ms. lastSaveTime becomes 1000, so
        // hasChanged stays true because 1500 > 1000, and the later change is written by the next
        // save.
        savingTime = System.currentTimeMillis();

        // On Android 8.0 and later this calls startForegroundService, and the system then expects
        // AudioCacheSaver to call startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, intent);
    }
    //endregion

    /**
     * Whether the cache or its contents have changed since last saved.
     * @return True if there are unsaved changes; false otherwise.
     */
    private boolean hasChanged() {
        // Both times start at 0, so a new instance with no status change reports false.
        // lastChangeTime is set by every status change, load and orphan merge. lastSaveTime is set,
        // to when that save started, only when a SAVED result for the file in savingFile arrives.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created on first use and kept. Every later call returns the same builder, carrying
        // whatever content text and progress the last caller set.
        if (notificationBuilder == null) {
            // Create the builder for the notification
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles the saver's outcome for the file in savingFile; results for any other name, such as
     * an earlier save that was replaced, are ignored. All three outcomes free savingFile and then
     * start a queued load if one is set, so a queued load starts only after the save it waited on
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvevik.whistle.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime. CANCELLED and ERROR leave it as
                    // it was, so hasChanged still reports the unsaved changes.
                    lastSaveTime = savingTime;

                    broadcastSaved(filename);

                    savingFile = "";

                    // Load any queued cache file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile clears queuedFileName itself when it starts that load; the
                        // assignment below also covers the case where loadFile returned early
                        // because the file was already loading.
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
            else if ("com.garvevik.whistle.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Cancelled
                    broadcastCancelled(filename);

                    savingFile = "";

                    // Load any queued cache file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
            else if ("com.garvevik.whistle.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // broadcastError carries an empty FILE extra and no message, so the failed
                    // file name is not included.
                    broadcastError();

                    savingFile = "";

                    // Load any queued cache file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results in one of three ways, chosen by MERGE_AND_DELETE and by the file
     * name. A result for a file that is no longer current and no longer loading is dropped without
     * a broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvevik.whistle.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");

                // MERGE_AND_DELETE marks the load of an orphaned cache file. Its map absorbs the
                // current map and takes over under currentFileName, and the orphan file and its
                // registry entry are removed. loadingFile is not touched on this path.
                if (intent.getBooleanExtra("com.garvevik.whistle.extra.MERGE_AND_DELETE", false)) {
                    // Successfully loaded an orphaned cache; merge it with current if different
                    boolean merged = false;
                    // Nothing happens if the orphan has the current name or no map is registered
                    // for it, and in that case no LOADED broadcast is sent either.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;

                            // This is the same merge direction switchToCache uses: the incoming
                            // map absorbs the current one and then replaces it.
                            if (cache != cacheMap && cacheMap != null) {
                                // Merge current cache into loaded cache
                                cache.mergeFrom(cacheMap);
                            }

                            // Loaded cache now takes the current name
                            cacheMap = cache;
                            // Registering under currentFileName makes the merged map the one that
                            // getCache and later saves find for the current name. The orphan's own
                            // name is removed from the registry below.
                            registerCache(currentFileName, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the result of the delete is ignored.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean result) {
                                    }
                                }).execute(path);
                            }

                            // Records the orphan's name in preferences as not found, where
                            // isNotFound reads it back.
                            markNotFound(AudioCacheService.this, filename);

                            if (cacheMaps != null) {
                                cacheMaps.remove(filename); // remove the merged cache from the registry
                            }

                            merged = true;
                        }
                    }

                    // Did we process an orphaned cache merge?
                    if (merged) {
                        // Marks the current map changed, so the merged entries are written by the
                        // next saveCurrent.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                }
                else if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                    // A load for the current name. With merging on, switchToCache makes the map
                    // registered for this name current and folds the previous map into it; if no
                    // map is registered, a new map takes over instead.
                    switchToCache(filename, true);

                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // Stamped after the switch, so the merged result counts as unsaved.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // Cleared last, after the LOADED broadcast.
                    loadingFile = "";
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    // No longer the current file: its map stays registered, unapplied
                    loadingFile = "";
                }
            }
            else if ("com.garvevik.whistle.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");
                // A cancel is reported only for the file that is currently loading.
                if (filename != null && filename.equals(loadingFile)) {
                    // Cancelled
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }
            else if ("com.garvevik.whistle.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");

                // For an orphan, a missing file is only recorded as not found and nothing is
                // broadcast. For a normal load, it ends the load with the generic ERROR broadcast.
                if (intent.getBooleanExtra("com.garvevik.whistle.extra.MERGE_AND_DELETE", false)) {
                    // Mark the orphaned cache as not found
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if ("com.garvevik.whistle.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garvevik.whistle.extra.FILENAME");
                if (intent.getBooleanExtra("com.garvevik.whistle.extra.MERGE_AND_DELETE", false)) {
                    // Nothing to do for an orphaned cache
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for the state of files downloaded by {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This is the currentFileName that download stamped on the request. A result matches
            // when that name is still current, and a non-matching result is still applied when the
            // current map happens to hold the key.
            final String filename = intent.getStringExtra("com.garvevik.whistle.extra.AUDIO_CACHE_FILENAME");

            // Is this the download that was initiated with the current cache?
            final boolean matches = filename != null &&
                    filename.equals(currentFileName);

            if ("com.garvevik.whistle.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.garvevik.whistle.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // NOTE the downloaded item may not be present in current list if this doesn't match
                    // the current cache
                    if (matches || cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra("com.garvevik.whistle.extra.TO_PATH");

                        // Setting the state through the map also produces a STATUS_CHANGE
                        // broadcast, besides the DOWNLOADING one below.
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                        // Also track and count downloads not started by this service
                        if (!isPending(key)) {
                            // Checked before addPending, since isPending is always true after it.
                            // Example: a download started by download() is already pending, so
                            // DOWNLOADING does not count it a second time.
                            ++activeDownloads;
                        }
                        addPending(key);

                        broadcastDownloading(key, path);
                    }
                }
            }
            // A finished download is pinned and marked DOWNLOADED in the current map when it
            // matches or the map holds the key. If it belongs to another cache file, the updater
            // is also asked to record it there.
            if ("com.garvevik.whistle.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.garvevik.whistle.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // NOTE the downloaded item may not be present in current list if this doesn't match
                    // the current cache
                    if (matches || cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra("com.garvevik.whistle.extra.TO_PATH");

                        cacheMap.setPersistent(key, true);

                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.garvevik.whistle.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.whistle.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // send fires the caller's PendingIntent; a CanceledException,
                                    // raised when that intent was cancelled, is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) { }
                            }
                        }

                        // Read before the key is removed from pendingUrls below, because isPending
                        // would return false afterwards.
                        boolean counted = matches || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example with two downloads running: activeDownloads is 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second lowers
                        // it to 0, which saves the current map if it changed and removes the
                        // notification through stopForeground(true).
                        if (counted) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Persist changes before leaving the foreground
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }

                    // Download belongs to another cache file; have that file updated
                    if (!matches) {
                        // A result for another cache file, with its name, key and target path all
                        // present, starts AudioCacheUpdater. The updater gets every extra of the
                        // downloader's broadcast plus the cache file, key and path under its own
                        // extra names, and its result ends the download in
                        // AudioCacheUpdaterReceiver.
                        String to = intent.getStringExtra("com.garvevik.whistle.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            Intent serviceIntent = new Intent("com.garvevik.whistle.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Carry all extras passed to original intent
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.garvevik.whistle.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.garvevik.whistle.extra.KEY", key);
                            serviceIntent.putExtra("com.garvevik.whistle.extra.PATH", to);

                            // Started as a foreground service, so on Android 8.0 and later the
                            // system expects the updater to call startForeground shortly after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.garvevik.whistle.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates only the notification; nothing in the map changes here.
                final String key = intent.getStringExtra("com.garvevik.whistle.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // NOTE the downloaded item may not be present in current list if this doesn't match
                    // the current cache
                    if (matches || cacheMap.hasItem(key)) {
                        long progress = intent.getLongExtra("com.garvevik.whistle.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garvevik.whistle.extra.TOTAL_BYTES", 0);

                        // Update the progress indicator with the file name of the target path
                        String filePath = intent.getStringExtra("com.garvevik.whistle.extra.TO_PATH");
                        String displayPath = "";
                        if (filePath != null) {
                            // The displayed name is what follows the last '/', or the last '\'
                            // when there is no '/'. Example: "/data/cache/track.mp3" shows
                            // "track.mp3", a name with neither separator is shown whole, and a
                            // null TO_PATH shows nothing.
                            int sepIndex = filePath.lastIndexOf('/');
                            if (sepIndex < 0) {
                                sepIndex = filePath.lastIndexOf('\\');
                            }

                            if (sepIndex >= 0) {
                                displayPath = filePath.substring(sepIndex + 1);
                            } else {
                                displayPath = filePath;
                            }
                        }

                        // Determinate progress
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayPath)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Using the same id as startForeground replaces the foreground
                        // notification in place instead of adding a second one. total and progress
                        // are cast to int for setProgress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garvevik.whistle.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.garvevik.whistle.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // NOTE the downloaded item may not be present in current list if this doesn't match
                    // the current cache
                    if (matches || cacheMap.hasItem(key)) {
                        // CANCELLED and ERROR end a download the same way: the state is set in the
                        // map, the key leaves pendingUrls, and the count drops only when the
                        // download matched or was pending.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        if (matches || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);

                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            // A matching download lowers the count even if it was not pending; the
                            // clamp at zero below keeps the count from going negative.
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Persist changes before leaving the foreground
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garvevik.whistle.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.garvevik.whistle.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // NOTE the downloaded item may not be present in current list if this doesn't match
                    // the current cache
                    if (matches || cacheMap.hasItem(key)) {
                        // The error also reaches the map, so a STATUS_CHANGE with ERROR goes out
                        // besides the ERROR broadcast below.
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.garvevik.whistle.extra.ERROR_MESSAGE");
                        // As in broadcastErrorMessage, the message goes out in ERROR_MESSAGE and
                        // the key in FILE.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garvevik.whistle.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garvevik.whistle.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.garvevik.whistle.extra.FILE", key);

                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            // Without a message, the generic ERROR with an empty FILE extra is
                            // sent, so the key is not reported.
                            broadcastError();
                        }

                        if (matches || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);

                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Persist changes before leaving the foreground
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends downloads handed to AudioCacheUpdater for a cache file other than the current one; a
     * key is removed and the count lowered only if it is still pending. Example: key K, pending
     * and not in the current map, finishes for file B. DOWNLOADED skips the map block and starts
     * the updater, and the updater's SAVED then removes K and lowers activeDownloads. If the
     * current map held K, DOWNLOADED already did that, so SAVED only broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.whistle.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.whistle.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.whistle.extra.PATH");

                    // Always verify if pending intent should be launched
                    if (intent.getBooleanExtra("com.garvevik.whistle.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.whistle.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) { }
                        }
                    }

                    if (!isPending(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Persist changes before leaving the foreground
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvevik.whistle.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater send no broadcast of their own; they only
                // release the pending key and the count.
                String key = intent.getStringExtra("com.garvevik.whistle.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Persist changes before leaving the foreground
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvevik.whistle.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.whistle.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Persist changes before leaving the foreground
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Broadcasts
    private void broadcastDownloading(String key, String path) {
        // Each broadcast helper sends through the local manager with CATEGORY_DEFAULT. The
        // download-related ones carry the URL key as FROM_URI and the local path as TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.FROM_URI", key);
        intent.putExtra("com.garvevik.whistle.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.FROM_URI", key);
        intent.putExtra("com.garvevik.whistle.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.FROM_URI", key);
        intent.putExtra("com.garvevik.whistle.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.FROM_URI", key);
        intent.putExtra("com.garvevik.whistle.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        // File-level results such as SAVED, LOADED and CANCELLED carry only FILENAME.
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is present but empty, and no ERROR_MESSAGE is set, unlike broadcastErrorMessage.
        intent.putExtra("com.garvevik.whistle.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.whistle.extra.ERROR_MESSAGE", msg);
        // FILE holds whatever the caller passes; the delete paths in this class pass a URL key.
        intent.putExtra("com.garvevik.whistle.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String name, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.whistle.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The state is sent as its enum name, so a receiver can turn it back with
        // CacheState.valueOf. FILE carries the item key.
        intent.putExtra("com.garvevik.whistle.extra.STATUS", status.name());
        intent.putExtra("com.garvevik.whistle.extra.FILE", name);

        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    private static void markNotFound(Context context, String filename) {
        // Each flag is stored as a boolean under "notfound_" plus the file name in the private
        // "AudioCacheService" preferences. apply writes it asynchronously, and nothing in this
        // class clears a flag once it is set.
        if (filename == null || filename.length() <= 0) { return; }

        // Remember in the preferences that this cache file was not found
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    static boolean isNotFound(Context context, String filename) {
        // Reads the same "notfound_" flag that markNotFound writes; an empty name, or a name never
        // marked, gives false.
        if (filename.length() <= 0) { return false; }

        // Look up whether this cache file was marked as not found
        boolean notFound = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
        }

        return notFound;
    }
}
