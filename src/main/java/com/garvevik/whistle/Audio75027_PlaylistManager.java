/*
 * Loads, expands and saves playlists on the background worker thread of an IntentService, choosing
 * the work from the action string of each incoming intent. onHandleIntent runs LOAD, EXPAND and
 * SAVE one at a time, records each step through setStatus into SharedPreferences so other
 * components can poll it with readStatus and the is... helpers, and reports results as local
 * broadcasts. Successful loads and expansions replace the static currentPlaylist that the rest of
 * the app reads. CANCEL is acted on in onStartCommand on the main thread, which marks the
 * in-flight cache or expander while the worker is still busy; onDestroy does the same for
 * unfinished work unless a save is running.
 */
package com.garvevik.whistle;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio75027_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value persisted under the "STATUS" key.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker in the LOAD and EXPAND
     * paths.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist; only a
	 * successful load or expansion replaces it here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy reach into the loader from the main thread to
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistCache playlistCache;
	private volatile Playlist.PlaylistExpander playlistExpander;
	


	public Audio75027_PlaylistManager() {
		super("Audio75027_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing 0 as the maximum age turns the age check off, because loadPlaylist only applies
		// it when positive; an intent without this extra gets one day instead.
		Intent intent = new Intent("com.garvevik.whistle.Audio75027.PlaylistManager.action.LOAD", null, context,
                Audio75027_PlaylistManager.class);
		intent.putExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.garvevik.whistle.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the provided filename and creates a new Playlist object.
	 *
	 * @param filename             the playlist file (JSON) to load
	 * @param maxFileAgeMillisecs older than this and we won't load playlist (ignored if not positive)
	 * @return a Playlist using the contents of the playlist file, or null
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
		// create a new cache for the provided filename
		Playlist playlist = null;
		// Stored in the field before load starts, so a CANCEL arriving on the main thread can mark
		// this loader while it runs.
		playlistCache = new Playlist.PlaylistCache();
		if (playlistCache != null) {
			try {
				long millisecs = System.currentTimeMillis();
				playlistCache.load(this, filename);
				// A load that ends FAILED without throwing is reported as ERROR_LOADING.
				if (!playlistCache.isCancelled() && playlistCache.state != Playlist.PlaylistCache.LoadState.FAILED) {
					// Age is measured from the time taken just before loading; for example, with a
					// start of 1000, lastLoadedMillis 400 and a limit of 500, age is 600 and the
					// result is STALE; a negative age also counts as stale.
					long age = millisecs - playlistCache.lastLoadedMillis;
					// is the file too old?
					if (maxFileAgeMillisecs > 0 && (age < 0 || age > maxFileAgeMillisecs)) {
						// No playlist is created, so the caller sends PLAYLIST_NOT_LOADED carrying
						// STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// create the new playlist from the loaded cache
						playlist = new Playlist(playlistCache, this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist here, before onHandleIntent stores
						// it in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistCache.state == Playlist.PlaylistCache.LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// This catch comes before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return "com.garvevik.whistle.Audio75027.PlaylistManager.";
	}

	/**
	 * Reads the last committed status, or UNKNOWN if none was ever written; valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garvevik.whistle.Audio75027.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end in
	 * ERROR_SAVING plus an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistCache = new Playlist.PlaylistCache(playlist);
			if (playlistCache != null) {
				try {
					playlistCache.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the stored value are updated together, so code in this service and other
	 * components that read the preferences see the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, which blocks the calling thread; every caller here runs on
	 * the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.garvevik.whistle.Audio75027.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes in the intent so receivers can tell which failure happened; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvevik.whistle.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.garvevik.whistle.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status rather than the field, so they work without a
	 * reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	/**
	 * @return true if service is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel if necessary
		if (status != PlaylistStatus.SAVING && playlistCache != null) {
			if (playlistCache.state == Playlist.PlaylistCache.LoadState.PENDING
					|| playlistCache.state == Playlist.PlaylistCache.LoadState.RUNNING) {
				playlistCache.state = Playlist.PlaylistCache.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
					|| playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garvevik.whistle.Audio75027.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day are refused; createLoadIntent sends
				// 0 to disable that check.
				final long maxFileAgeMillisecs = intent.getLongExtra("com.garvevik.whistle.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
					// Any cancellation wins over a returned playlist: the result is reported as
					// CANCELLED_LOADING and currentPlaylist is left unchanged.
					if (cancelled || (playlistCache != null && playlistCache.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.garvevik.whistle.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// couldn't load playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING as set by
							// loadPlaylist, or LOADING if the cache failed in some other way.
							broadcastIntent.putExtra("com.garvevik.whistle.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.garvevik.whistle.Audio75027.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get a reference to the current playlist
				Playlist origPlaylist = currentPlaylist;
				
				if (origPlaylist != null) {
					Playlist newPlaylist = null;
					String origPlaylistId = origPlaylist.id;
					final int filesResId = intent.getIntExtra("com.garvevik.whistle.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.garvevik.whistle.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.garvevik.whistle.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.garvevik.whistle.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty;
					// a null filename passes this check and is then rejected in savePlaylist with
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
							"com.garvevik.whistle.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resources are read, so a CANCEL that is already pending
					// skips the expansion work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							if (origPlaylist != null) {
								playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.baseDirectory);
								if (playlistExpander != null) {
									// The four arrays come from resource ids in the intent; each
									// id defaults to 0 when its extra is missing.
									String[] newFilenames = res.getStringArray(filesResId);
									String[] newTitles = res.getStringArray(titlesResId);
									String[] newDescriptions = res.getStringArray(descriptionsResId);
									String[] newTrackTypes = res.getStringArray(trackTypesResId);

									// Source type, title, description and track types are copied
									// from the original so the expanded playlist keeps them.
									playlistExpander.sourceType = origPlaylist.sourceType;
									playlistExpander.description = origPlaylist.description;
									playlistExpander.title = origPlaylist.title;
									playlistExpander.trackTypes = origPlaylist.trackTypes;

					                newPlaylist = playlistExpander
											.build(newFilenames, newTitles, newDescriptions, newTrackTypes).create();
								}
							}
						}
					}
					// A cancel during build wins over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told first, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.garvevik.whistle.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expansion is announced; a failed save changes the
						// status to ERROR_SAVING but keeps the expanded playlist as current.
						if (savePlaylist) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				} else {
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garvevik.whistle.Audio75027.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.garvevik.whistle.PlaylistManager.extra.FILENAME"));
			} else if ("com.garvevik.whistle.Audio75027.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before the intent is queued, which is how
	 * CANCEL reaches a load or expansion the worker is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.garvevik.whistle.Audio75027.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistCache != null) {
					playlistCache.state = Playlist.PlaylistCache.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}



}
