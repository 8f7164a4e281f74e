/*
 * Runs a soundboard screen that lists a playlist of audio tracks in a RecyclerView and drives
 * playback, downloads, cache state and ringtone assignment through bound and started services. In
 * onStart it binds an audio service and an audio cache service and registers local broadcast
 * receivers; in onStop it undoes all of that and cancels the cache sync task, so the cycle repeats
 * on each start. The audio connection either hands the local playlist to the service or adopts the
 * service's matching playlist. The cache connection switches to the shared cache file and then
 * starts CacheSyncTask, which reconciles each track's cache state with the files on storage. The
 * playlist is either built in place from resource arrays or, when expandable, loaded, expanded and
 * saved by a PlaylistManager service that answers through broadcasts handled by
 * PlaylistManagerReceiver.
 */
package com.garvevik.whistle;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevik.whistle.CacheItem.CacheState;
import com.garvevik.whistle.Playlist.PlaylistExpander;
import com.garvevik.whistle.Playlist.RepeatMode;
import com.garvevik.whistle.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own item-click and context-menu listener, so
 * refreshList passes `this` three times when it builds the PlaylistAdapter.
 */
public class Audio75027
   extends AndromoActivity
   implements 
         View.OnClickListener,
         PlaylistAdapter.ItemClickListener,
         PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Returned as the analytics activity type and lowercased into the analytics event name, giving
     * "soundboard_event".
     */
    private static final String ACTIVITY_TYPE = "Soundboard";

    /**
     * Sent as the FILENAME extra on every load, expand and save request to the PlaylistManager
     * service, so all three requests work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio75027_playlist.json";
    /**
     * Name of the shared cache that the cache service is switched to when it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Per-activity cache file that, once the cache service connects, is merged into the shared
     * cache by AudioCacheLoader and then deleted.
     */
    private static final String LIBRARY_CACHE_FILENAME = "Audio75027_cache.dat";

    /**
     * These three codes serve both as the pendingAction value and as the requestCode passed to
     * requestPermissions, so onRequestPermissionsResult can map a result back to a ringtone,
     * notification or alarm sound.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * a pending ringtone action.
     */
    private static final int TURN_ON_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the metadata lookup, and that lookup ends by showing
     * DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int M_SET_AS_RINGTONE = 1;
    /**
     * Each context menu item uses one of these values as its group id and the track index as its
     * item id; onContextItemSelected switches on the group to choose the action.
     */
    private static final int M_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int M_SET_AS_ALARM_SOUND = 3;
    private static final int M_SHARE = 4;
    private static final int M_GET_TRACK_INFO = 6;
    /**
     * The groups from M_PLAY_AND_PIN onward are handled in onContextItemSelected, while
     * onCreateItemContextMenu adds items from the ringtone, notification, alarm and share groups.
     */
    private static final int M_PLAY_AND_PIN = 11;
    private static final int M_DOWNLOAD = 12;
    private static final int M_CANCEL_DOWNLOAD = 13;
    private static final int M_PLAY = 14;
    private static final int M_PLAY_FROM = 15;
    private static final int M_PAUSE = 16;
    private static final int M_STOP = 17;
    private static final int M_RESET = 18;
    private static final int M_DELETE = 19;

    /**
     * Index of this activity in the activity class list.
     */
    int activityIndex = -1;

    /**
     * Last text put in the track title view by setTrackTitle. It is saved and restored with the
     * instance state, so a service error message survives recreation of the activity.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The local playlist shown in the list. When it matches the service's playlist it is replaced
     * by the service's own instance, so both sides then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so there is one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null once syncCache has launched a sync; it blocks a second launch until onStop cancels
     * the task and clears this field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Running track-info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it, and a finished lookup clears it.
     */
    MetadataTask metadataTask;
    /**
     * Layout inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by showTrackInfo, copied into the dialog by
     * onPrepareDialog, and saved and restored with the instance state so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Set when the track info dialog is about to be shown and cleared by its button or by
     * cancelling it. While it is set after recreation, onCreate passes 0 as the playlist max age
     * instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * isNewHtml treats a stream uri equal to this value as not new. onPrepareDialog then skips the
     * stream metadata request and shows empty Shoutcast info. The value is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Kept in the instance state, so a lookup that was still running when the activity was
     * recreated is marked for restart by onCreate.
     */
    AudioItem pendingItem;  // item for which track info is about to be shown

    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause. While it is set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    /**
     * True when the playlist comes from the PlaylistManager rather than straight from resources.
     * It decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoStartPending;
    /**
     * Track requested by the starting intent's "AutoPlayTrack" extra. It is used once by whichever
     * of the audio connection or refreshList runs first with both the service and the playlist
     * present, and then reset to -1.
     */
    private int autoPlayTrack = -1; // track to play after playlist loads

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. progressPending
     * records a request to show the refresh spinner that arrived before that menu item existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * serviceBound follows the audio service connection callbacks. cacheBound starts as the result
     * of bindService and is cleared on unbind or disconnect.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the asynchronous
     * write-settings and storage-permission prompts. Each path that ends the request resets both
     * to -1.
     */
    private int pendingAction = -1; // RINGTONE_PERMISSION_REQUEST, NOTIFICATION_SOUND_PERMISSION_REQUEST, or ALARM_SOUND_PERMISSION_REQUEST
    private int pendingTrackIndex = -1;
    private int toolbarSwatch;
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from the user leaving the screen.
     */
    private int lastRotation = -1;

    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentReachability sParentChecker = new AndromoActivity.ParentReachability();

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistLoader;

    /**
     * Views are looked up lazily on first use and dropped in onStop, so a recreated layout is
     * found again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused for repeat-mode messages, with its text replaced each time.
     */
    private Toast toast = null;

    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;

    /**
     * Whether to show action to set track as ringtone.
     */
    private boolean showRingtoneAction = true;

    /**
     * Whether to show action to set track as notification sound.
     */
    private boolean showNotificationAction = true;

    /**
     * Whether to show action to set track as alarm sound.
     */
    private boolean showAlarmAction = true;

    /**
     * Whether to show action in context menu to share track info.
     */
    private boolean showShareAction = false;

    /**
     * Whether to show share menu item in action bar.
     */
    private boolean showShareMenuItem = false;

    /**
     * Flipped on each blink tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Stops onStart from issuing a second bind while one is already pending. It is set by onStart
     * and playTrack and cleared only in onStop after unbinding.
     */
    private boolean serviceBindRequested = false;

    /**
     * Created on the thread that constructs the activity, the main thread. Metadata callbacks post
     * dialog changes through it because they may run on a worker thread.
     */
    private final Handler handler = new Handler();

    /**
     * When the audio service connects, this reconciles the service's playlist with the local one
     * and then plays any pending auto-play track.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is taken from the reference held by the binder, so audioService can be
            // null after this line; the code below checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // if the audio service's playlist is the same, set local playlist to it
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist or an empty one gets the local playlist, together
                    // with advanceMode 1 and non-continuous play, as at every playlist hand-off in
                    // this class.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        // playlist on the service is not initialized so set local playlist
                        //   on the service
                        audioService.setPlaylist(playlist);
                        audioService.advanceMode = 1;
                        audioService.setContinuous(false);
                    }
                    else
                    {
                        // using an existing service playlist, so update local playlist and refresh list display
                        if (playlist.matches(servicePlaylist))
                        {
                            // Sharing the service's instance means index changes made by the
                            // service show directly in the list.
                            playlist = servicePlaylist;

                            audioService.advanceMode = 1;
                            audioService.setContinuous(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Here the pending track plays whatever the service is doing. refreshList, by
                    // contrast, plays it only when the service is stopped, or paused on a
                    // different playlist.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    }
                    else if (autoStartPending)
                    {
                        playTrack(0);
                        autoStartPending = false;
                    }

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, this points it at the shared cache, asks for the library
     * cache to be merged in, and then starts the cache sync.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // switch to the shared audio cache, if necessary
            // Points the shared cache service at CACHE_FILENAME before the merge below runs.
            if (CACHE_FILENAME.length() > 0)
            {
                // A cache already loaded under another non-empty name is saved before the switch,
                // so its entries are written first.
                if (audioCacheService.cacheMap != null)
                {
                    if (!CACHE_FILENAME.equals(audioCacheService.currentFileName))
                    {
                        if ((audioCacheService.currentFileName == null)
                              || (audioCacheService.currentFileName.length() <= 0))
                        {
                            audioCacheService.switchToCache(CACHE_FILENAME, true);
                        }
                        else
                        {
                            // save and close the current cache before switching
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchToCache(CACHE_FILENAME, false);
                        }
                    }
                }
                else
                {
                    // No cache map is loaded yet, so the switch happens straight away.
                    audioCacheService.switchToCache(CACHE_FILENAME, false);
                }
            }

            // merge the library cache into the shared cache, as needed
            // The library cache is merged at most once, as tracked by isNotFound. The merge never
            // runs when that file is the one the service has open. AudioCacheLoader is asked to
            // delete the file after merging.
            if ((LIBRARY_CACHE_FILENAME.length() > 0)
                  && !AudioCacheService.isNotFound(audioCacheService, LIBRARY_CACHE_FILENAME)
                  && !LIBRARY_CACHE_FILENAME.equals(audioCacheService.currentFileName))
            {
                // The merge runs in AudioCacheLoader, which is started through the cache service's
                // context.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.whistle.extra.FILENAME", LIBRARY_CACHE_FILENAME);
                intent.putExtra("com.garvevik.whistle.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The sync needs both the playlist and the cache service. It is started from here and
            // from refreshList, so it begins as soon as the later of the two becomes available.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The cached audioCacheService reference is kept; only the bound flag and the loader
            // are cleared.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so two ticks make one
     * blink. While the view is missing, the flag is not flipped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
          new Runnable()
          {
              public void run()
              {
                  if (currentTimeView != null)
                  {
                      currentTimeView.setVisibility(
                            (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                      blinkVisible = !blinkVisible;
                  }
              }
          }
    );

    /**
     * Copies the service's position to the seek bar and the time label. It re-posts itself every
     * 1000 ms while the service is playing, and stops rescheduling once playback is no longer
     * running.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int pos = audioService.getCurrentPosition();

                // A position of -1 is still written to the seek bar, but the label shows "0:00"
                // instead of a formatted time.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormat.format(pos));
                    }
                }
                else
                {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text for the listening_to string. For example, title "Bell" with artist "Choir"
     * and no album or year gives "Bell (Choir)", and a remote item also gets its uri appended
     * after a space. With no title the uri alone is used. A null item, or one with neither title
     * nor uri, gives the template with empty text.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String pieces = "";
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasTrackArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasTrackAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasTrackYear = (trackYear != null) && (trackYear.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, and commas appear only between the parts that exist. For example, album
                // "Sounds" with year "99" and no artist gives " (Sounds, 99)".
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear)
                {
                    pieces += " (";

                    if (hasTrackArtist)
                    {
                        pieces += trackArtist;
                        if (hasTrackAlbum)
                        {
                            pieces += ", " + trackAlbum;
                        }
                        if (hasTrackYear)
                        {
                            pieces += ", " + trackYear;
                        }
                    }
                    else if (hasTrackAlbum)
                    {
                        pieces += trackAlbum;
                        if (hasTrackYear)
                        {
                            pieces += ", " + trackYear;
                        }
                    }
                    else // if (hasTrackYear)
                    {
                        pieces += trackYear;
                    }

                    pieces += ")";
                }

                trackTitle += pieces;

                if (item.isRemote())
                {
                    // item is a URL, so append it to describe the stream
                    text = trackTitle;
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
                else
                {
                    text = trackTitle;
                }
            }
            else
            {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the action and track first, so the dialog callbacks and onRequestPermissionsResult
     * can find them. If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and
     * both values are cleared. Otherwise a rationale dialog or a direct permission request
     * follows, using the action value as the request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingAction = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener()
                      {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                              switch (which)
                              {
                                  case DialogInterface.BUTTON_POSITIVE:
                                  {
                                      // The request code is pendingAction, which equals one of the
                                      // three *_PERMISSION_REQUEST values, so the result comes
                                      // back to the matching case in onRequestPermissionsResult.
                                      ActivityCompat.requestPermissions(Audio75027.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingAction);
                                      break;
                                  }

                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                  {
                                      // Permission has been denied; just set the values as cleared.
                                      pendingAction = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                  }
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener()
                      {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                              // Permission has been denied; just set the values as cleared.
                              pendingAction = -1;
                              pendingTrackIndex = -1;
                          }
                      });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      type);
            }
        }
        else
        {
            // permission already granted, so set the sound now
            switch (type)
            {
                case RINGTONE_PERMISSION_REQUEST:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_SOUND_PERMISSION_REQUEST:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    // invalid action; do nothing
                    break;
                }
            }

            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load PLAYLIST_FILENAME with the given maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PLAYLIST_NOT_LOADED leads to expandPlaylist. onCreate passes a day or 0, and onRestart
     * passes a day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
              "com.garvevik.whistle.Audio75027.PlaylistManager.action.LOAD",
              null,
              this,
              Audio75027_PlaylistManager.class);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.FILENAME",
              PLAYLIST_FILENAME);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.MAX_AGE_MILLISECS",
              maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from a metadata callback on a worker thread, so all dialog work is posted to
     * the handler. metadataTask and pendingItem are cleared first, so a state saved after this
     * point does not restart the lookup.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                  new Runnable()
                  {
                      public void run()
                      {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);

                          String s = "";

                          // Info that is the ShoutcastInfo.empty() instance (compared by
                          // reference), or null, gives a dialog with only the item's title and
                          // description.
                          if ((info != null) && (info != ShoutcastInfo.empty()))
                          {
                              String sep = System.getProperty("line.separator");

                              trackInfoTitle = item.title;
                              if (info.getStationName().length() > 0)
                              {
                                  // The station name goes below the title after two line
                                  // separators. For example, title "Bell" and station "Radio" give
                                  // "Bell", a blank line, then "Radio".
                                  trackInfoTitle += sep + sep + info.getStationName();
                              }

                              String status = getString(info.online != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
                              // The Shoutcast text has five lines: status, current and unique
                              // listeners, peak listeners, maximum listeners, and bitrate, joined
                              // with the platform line separator.
                              s += status + sep;

                              s += getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + sep;

                              s += getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + sep;

                              s += getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + sep;

                              s += getString(R.string.metadata_bitrate,
                                    info.bitrate);
                          }
                          else
                          {
                              trackInfoTitle = item.title;
                          }

                          trackInfoShoutcast = s;
                          // Artist, album and year are blanked and the scroll position reset, so
                          // values from a previous dialog do not carry over.
                          trackInfoArtist = "";
                          trackInfoAlbum = "";
                          trackInfoYear = "";
                          trackInfoDescription = item.description;
                          trackInfoScrollY = 0;

                          showingTrackInfo = true;

                          showDialog(DIALOG_TRACK_INFO);

                          isNewHtml(item.uri);
                      }
                  }
            );
        }
    }

    /**
     * Applies the mode to the service and to the local playlist and stores its name under
     * REPEAT_MODE in the shared preferences that readSavedRepeatMode reads. Because the stored
     * value comes first in resolveRepeatMode, it wins on the next load. A non-empty message is
     * shown through the reused toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // save the repeat mode
        SharedPreferences prefs = getSharedPreferences("com.garvevik.whistle.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preferences synchronously, so the new mode is on disk before
                // the method returns.
                editor.commit();
            }
        }

        // show a message, if needed
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles both Yes and No and tells them apart by `which`. The cancel
     * listener covers dismissal by back or by touching outside the dialog, which calls neither
     * button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yesNoClickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Audio75027.this)
              .setMessage(message)
              .setPositiveButton(android.R.string.yes, yesNoClickListener)
              .setNegativeButton(android.R.string.no, yesNoClickListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
    }

    /**
     * Get whether html is new.
     * @param html the html
     * @return true if html is new
     */
    private boolean isNewHtml(String html)
    {
        // Callers pass a stream uri. The result is false for null and for a uri equal to
        // lastBadHtml, and true otherwise.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Get whether a file of the audio cache exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
              && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Opens the system screen for this package's WRITE_SETTINGS access with request code 50.
     * onActivityResult then re-checks the permission and continues with the stored action and
     * track, or clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // display a dialog to ask the user to turn on the WRITE_SETTINGS permission
        pendingAction = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      switch (which)
                      {
                          case DialogInterface.BUTTON_POSITIVE:
                          {
                              Intent i = new Intent();
                              i.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              i.setData(Uri.parse("package:com.garvevik.whistle"));
                              startActivityForResult(i, TURN_ON_WRITE_SETTINGS_REQUEST);
                              break;
                          }

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                          {
                              // Permission has been denied; just set the values as cleared.
                              pendingAction = -1;
                              pendingTrackIndex = -1;
                              break;
                          }
                      }
                  }
              },
              new DialogInterface.OnCancelListener()
              {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                      // Permission has been denied; just set the values as cleared.
                      pendingAction = -1;
                      pendingTrackIndex = -1;
                  }
              });
    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping the
     * service's current track selected where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.init();

                Playlist localPlaylist = playlist;
                boolean samePlaylist;
                // "Same" means the same object, or all ten listed fields equal as compared by
                // ObjectUtil.equal.
                if (localPlaylist == servicePlaylist)
                {
                    samePlaylist = true;
                }
                else if (localPlaylist != null)
                {
                    samePlaylist = ObjectUtil.equal(servicePlaylist.name, localPlaylist.name)
                          && ObjectUtil.equal(servicePlaylist.id, localPlaylist.id)
                          && ObjectUtil.equal(servicePlaylist.expandMode, localPlaylist.expandMode)
                          && ObjectUtil.equal(servicePlaylist.folder, localPlaylist.folder)
                          && ObjectUtil.equal(servicePlaylist.shuffleMode, localPlaylist.shuffleMode)
                          && ObjectUtil.equal(servicePlaylist.expandState, localPlaylist.expandState)
                          && ObjectUtil.equal(servicePlaylist.repeatMode, localPlaylist.repeatMode)
                          && ObjectUtil.equal(servicePlaylist.advanceMode, localPlaylist.advanceMode)
                          && ObjectUtil.equal(servicePlaylist.items, localPlaylist.items)
                          && ObjectUtil.equal(servicePlaylist.ownerClassName, localPlaylist.ownerClassName);
                }
                else
                {
                    samePlaylist = false;
                }

                if (!samePlaylist)
                {
                    // Returning here leaves the service on its own playlist, because the new
                    // playlist does not belong to it.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // see whether track selected on service is present on new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it points at an item equivalent to the
                    // service's current item. For example, index 3 holding the current item gives
                    // newPlaylist.setCurrentIndex(3), provided 3 is valid there. Otherwise the
                    // current item is searched for in the new playlist, first by equals and then
                    // by a case-insensitive uri match.
                    if ((index == -1)
                          || !AudioItem.isEquivalent(servicePlaylist.get(index), audioService.getCurrentItem()))
                    {
                        AudioItem controlItem = audioService.getCurrentItem();
                        index = -1;

                        if (controlItem != null)
                        {
                            // search for controlling item in new playlist
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, n = newPlaylist.items.size(); (i < n); ++i)
                                {
                                    if (controlItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                // item is not on new playlist so try to find a uri match
                                String uri = controlItem.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    for (int i = 0, n = newPlaylist.items.size(); (i < n); ++i)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index still at -1, or one beyond the new playlist, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The resume index is copied even when the playlists are the same, so the service
                // keeps its resume point after the swap.
                newPlaylist.resumeIndex = audioService.getResumeIndex();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.advanceMode = 1;
        }
    }

    /**
     * Stores the text in statusText as well, so it is saved with the instance state even when the
     * view is not there yet.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects the track in the playlist, takes the item from the adapter, hands the playlist to
     * the service, and starts playback with TRACK_INDEX. Without an adapter, an item at that
     * index, or a connected service, only the selection changes. The service is bound here as well
     * if it is not bound yet.
     */
    private void playTrack(int index)
    {
        AudioItem item = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
        {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.advanceMode = 1;
                audioService.setContinuous(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garvevik.whistle.extra.TRACK_INDEX", index);
                startService(intent);

                // Clears the cached title view so the next setTrackTitle looks it up again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone is set only on a device with
     * telephony. It then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows a toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        AudioItem item = null;

        if (isExternalStorageMounted())
        {
            // get the item at the specified position
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.get(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // can't set live streamed sources as ringtone, notification, or alarm
                        Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // devices without telephony can't set a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // start ringtone service to set item as ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvevik.whistle.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvevik.whistle.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvevik.whistle.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                  getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name used in the error toasts. A type other than alarm, ringtone or
     * notification throws IllegalArgumentException; setRingtone passes only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    private static String getAnalyticsEventName()
    {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
              "com.garvevik.whistle.Audio75027.PlaylistManager.action.EXPAND",
              null,
              getApplicationContext(),
              Audio75027_PlaylistManager.class
        );
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.name = "Audio75027/playlist_0";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = resolveShuffleMode();
        playlistExpander.repeatMode = resolveRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The playlist is published in the manager's static slot before the service is started, so
        // the EXPAND handler can find it.
        Audio75027_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio75027_track_files);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio75027_track_titles);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio75027_track_descriptions);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio75027_track_types);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.FILENAME",
              PLAYLIST_FILENAME);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later. It restores the
     * saved scroll position, consumes any pending auto-play request, and then tries to start the
     * cache sync. Without a recycler view nothing happens.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // initialize the list view with a list adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean playlistsMatch = 
                        playlist.matches(audioService.getPlaylist());
                    
                    // The track plays only when the service is stopped, or paused on a different
                    // playlist. For example, a service paused on this same playlist is not
                    // restarted, yet the request is still cleared below, so it is not retried.
                    if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!playlistsMatch)))
                    {
                        playTrack(autoPlayTrack);
                    }
                    
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    boolean playlistsMatch = 
                        playlist.matches(audioService.getPlaylist());
                    
                    if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!playlistsMatch)))
                    {
                        playTrack(0);
                    }
                    
                    autoStartPending = false;
                }
            }
        }

        syncCache();
    }

    /**
     * Starts the cache scan once both the playlist and the cache service are there; it runs once
     * until onStop cancels it.
     */
    private void syncCache()
    {
        if ((playlist != null) && (audioCacheService != null) && (cacheTask == null))
        {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * readSavedRepeatMode falls back to OFF when nothing is stored, so the playlist, service and
     * OFF fallbacks here are used only when it returns null.
     */
    private RepeatMode resolveRepeatMode()
    {
        RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Its result is written onto each newly built or loaded playlist, so a shuffle mode stored in
     * a loaded playlist is replaced by it.
     */
    private ShuffleMode resolveShuffleMode()
    {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the same preferences file and key that setRepeatMode writes. RepeatMode.valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode readSavedRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.garvevik.whistle.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String tempMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            repeatMode = RepeatMode.valueOf(tempMode);
        }

        return repeatMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, including an empty list,
     * the result -1 is stored as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and match. It gates the
     * AudioServiceReceiver and decides whether prev and next go to the service or just move the
     * local selection.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingPlaylist = false;

        if ((audioService != null) && (playlist != null))
        {
            if (playlist.matches(audioService.getPlaylist()))
            {
                playingPlaylist = true;
            }
        }

        return playingPlaylist;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 WRITE_SETTINGS is granted at install, so this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // determine whether the device has a cellular transceiver
        TelephonyManager tm =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
        // telephony.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts here, so read-only storage blocks setting sounds, whereas
     * CacheSyncTask also accepts read-only storage.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;

        String media = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(media))
        {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Internal class to synchronize the cache with audio files in the
     * external storage.
     */
    final class CacheSyncTask
       extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the task reads the playlist and both services through
         * it.
         */
        Audio75027 activity;

        @Override
        protected Object doInBackground(Object[] object)
        {
            boolean changed = false;

            AudioCacheService audioCache = null;
            AudioItem playingItem = null;
            Playlist playlist = null;
            boolean isPlayingPlaylist = false;
            boolean useAutoDownloadList = false;
            boolean externalStorageIsMounted = false;

            playlist = activity.playlist;
            audioCache = activity.audioCacheService;
            changed = false;

            if ((playlist != null) && (audioCache != null))
            {
                String media = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, because cached files only have to
                // exist to count as downloaded.
                externalStorageIsMounted = Environment.MEDIA_MOUNTED.equals(media)
                      || Environment.MEDIA_MOUNTED_READ_ONLY.equals(media);

                // Queued downloads from an earlier session are re-queued only when this network
                // policy allows automatic downloads.
                useAutoDownloadList = NetworkPolicy.isAutoDownloadAllowed();

                // With the audio service present, playback states are reconciled as well; without
                // it, only the pinned and downloaded checks in the branch below run.
                if (activity.audioService != null)
                {
                    isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item, so isPlayingItem depends on that item's uri.
                    if (isPlayingPlaylist)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        playingItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    for (int p = 0; (p < n); ++p)
                    {
                        // Checked before each item, so cancel(true) from onStop ends the loop at
                        // the next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.get(p);
                        if (playlistItem == null)
                        {
                            continue;
                        }

                        String itemUri = playlistItem.uri;

                        boolean isPlayingItem = false;
                        if (playingItem != null)
                        {
                            if ((playingItem.uri != null)
                                && (playlistItem.uri != null))
                            {
                                // Both uris are normalized and compared ignoring case, so two
                                // spellings of the same location count as the playing item.
                                if (AudioItem.normalizeUri(playlistItem.uri)
                                      .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri)))
                                {
                                    isPlayingItem = true;
                                }
                            }
                        }

                        // update the cache state for the item
                        if (audioCache.hasItem(itemUri))
                        {
                            CacheItem cacheItem = audioCache.getItem(itemUri);
                            // A pinned item is marked as not downloaded when storage is unmounted
                            // or its file is gone; a pinned item whose file exists is left
                            // unchanged.
                            if (cacheItem.pinned)
                            {
                                // item is pinned, but its file may be gone
                                if (!externalStorageIsMounted
                                     || !activity.cachedFileExists(cacheItem.filePath))
                                {
                                    audioCache.setDownloaded(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                if (externalStorageIsMounted
                                    && activity.cachedFileExists(cacheItem.filePath))
                                {
                                    audioCache.setDownloaded(itemUri, true);
                                }
                                else
                                {
                                    // file was deleted while we were away
                                    audioCache.setItemState(itemUri,
                                          CacheState.NONE);
                                }

                                changed = true;
                            }

                            // check for download state changes from previous session
                            CacheState cacheState = cacheItem.state;
                            // A QUEUED item is enqueued again only if it is downloadable and not a
                            // live stream. This does not set `changed`, because the cache service
                            // takes over from here.
                            if (useAutoDownloadList && (cacheState == CacheState.QUEUED))
                            {
                                // can start auto-downloading now
                                if (playlistItem.isDownloadable()
                                    && (playlistItem.type.isLiveStream() == false))
                                {
                                    audioCache.enqueueDownload(playlistItem.uri);
                                }
                            }
                            else if (((cacheState == CacheState.PLAYING)
                                   || (cacheState == CacheState.STREAMING))
                                 && ((isPlayingPlaylist == false)
                                   || (isPlayingItem == false)))
                            {
                                // audio is playing but is probably stopped, so state needs to change
                                audioCache.setItemState(itemUri,
                                      CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The item the service is playing gets STREAMING or PLAYING while playback
                        // runs, and PAUSED while it is paused; a stopped service leaves its state
                        // unchanged.
                        if (isPlayingPlaylist && isPlayingItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    audioCache.setItemState(
                                          itemUri,
                                          CacheState.STREAMING);
                                }
                                else
                                {
                                    audioCache.setItemState(itemUri, CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (activity.audioService != null)
                            {
                                if (activity.audioService.isPaused())
                                {
                                    audioCache.setItemState(
                                          itemUri,
                                          CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // not playing playlist

                    int n = activity.playlist.size();
                    for (int p = 0; (p < n); ++p)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.get(p);
                        if (playlistItem == null)
                        {
                            continue;
                        }

                        String itemUri = playlistItem.uri;

                        // update the cache state for the item
                        if (activity.audioCacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = audioCache.getItem(itemUri);

                            if (cacheItem.pinned)
                            {
                                // item is pinned, but its file may be gone
                                if (!externalStorageIsMounted
                                    || !activity.cachedFileExists(cacheItem.filePath))
                                {
                                    audioCache.setDownloaded(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                if (externalStorageIsMounted
                                    && activity.cachedFileExists(cacheItem.filePath))
                                {
                                    audioCache.setDownloaded(itemUri, true);
                                }
                                else
                                {
                                    // file was deleted while we were away
                                    audioCache.setItemState(itemUri,
                                          CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The worker's boolean comes back boxed. The list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Drops every broadcast while the service is not playing this activity's playlist, so another
     * screen's playback does not move this list or seek bar.
     */
    public class AudioServiceReceiver
       extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist() == false)
            {
                return;
            }

            if ("com.garvevik.whistle.broadcast.STATE_CHANGED".equals(action))
            {
                // update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvevik.whistle.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra defaults to 0 when absent, and that position is then
                    // shown as a formatted time.
                    int pos = intent.getIntExtra(
                          "com.garvevik.whistle.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormat.format(pos));
                    }
                }
            }
            else if ("com.garvevik.whistle.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.garvevik.whistle.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garvevik.whistle.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title through setTrackTitle, so it is also
                // saved with the instance state.
                String msg = intent.getStringExtra("com.garvevik.whistle.extra.ERROR_MESSAGE");

                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
       extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
       extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives PlaylistManager results. A loaded or expanded playlist replaces the local one,
     * takes the resolved repeat and shuffle modes, is synced to the service and shown. Only a
     * loaded one is saved again, and only an expansion or an expansion error hides the spinner.
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver
       extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistsMatch;

                // Evaluated before the playlist is replaced, so it compares the service with the
                // previous local playlist. It is false when there is no service, which guards the
                // audioService call further down.
                playlistsMatch =
                      ((audioService != null)
                      && ((audioService.getPlaylist() == null)
                      || audioService.getPlaylist().matches(playlist)));

                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                // The manager passes its result through a static slot rather than in the
                // broadcast, so the playlist is read from there.
                final Playlist newPlaylist =
                    Audio75027_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving hands the playlist back to the manager's static slot and sends SAVE.
                    savePlaylist();

                    if (playlistsMatch)
                    {
                        // set service playlist to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.advanceMode = 1;
                    }
                }
            }
            else if ("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistsMatch;

                playlistsMatch =
                      ((audioService != null)
                      && ((audioService.getPlaylist() == null)
                      || audioService.getPlaylist().matches(playlist)));

                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                final Playlist newPlaylist =
                    Audio75027_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistsMatch)
                    {
                        // set service playlist to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.advanceMode = 1;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not stay on.
                hideRefreshAction();
            }
            else if ("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra(
                      "com.garvevik.whistle.PlaylistManager.extra.STATUS");

                if (msg != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException on a status name it
                    // does not know. Only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);

                    if (status == PlaylistStatus.ERROR_EXPANDING)
                    {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio75027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Same array that onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the write-settings screen, permission is checked again. When granted and a request is
     * pending, it continues to the storage-permission step; otherwise the pending values are
     * cleared. The base class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == TURN_ON_WRITE_SETTINGS_REQUEST)
        {
            // check for write settings permission
            if (canWriteSettings())
            {
                if ((pendingAction != -1) && (pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingAction, pendingTrackIndex);
                }
            }
            else
            {
                // user didn't grant WRITE_SETTINGS, so just set as cleared
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons registered in onCreate. Play, pause and stop go to the
     * service. Prev and next go to the service only while it plays this playlist; otherwise they
     * move the local selection. The repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed over before play, so the service starts from this
                    // list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.advanceMode = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no track selected, getCurrentIndex can give -1, which is sent to the
                    // service as is; without a playlist, 0 is sent.
                    intent.putExtra("com.garvevik.whistle.extra.TRACK_INDEX",
                          (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvevik.whistle.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode mode = resolveShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    mode = ShuffleMode.SHUFFLE;

                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = ShuffleMode.SEQUENTIAL;

                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = resolveRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step and
                // showing a toast. For example, a saved OFF becomes ONE_TRACK with the
                // repeating_current_song message.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }

                    case OFF:
                    {
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. For example, choosing the
     * notification item on row 4 arrives as group 2, id 4. An id of -1, or a group not listed
     * here, goes to the base class; every listed group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        if (menuItemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // context menu items use the track index as the menu item id
        int trackIndex = menuItemId;

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup from pendingItem.
            case M_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case M_SET_AS_RINGTONE:
            {
                // Each sound action first needs WRITE_SETTINGS and then the storage permission,
                // and it is dropped when its show flag is off.
                if (showRingtoneAction)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST,
                              trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
                              trackIndex);
                    }
                }
                break;
            }

            case M_SET_AS_NOTIFICATION_SOUND:
            {
                if (showNotificationAction)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST,
                              trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST,
                              trackIndex);
                    }
                }
                break;
            }

            case M_SET_AS_ALARM_SOUND:
            {
                if (showAlarmAction)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(ALARM_SOUND_PERMISSION_REQUEST,
                              trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST,
                              trackIndex);
                    }
                }
                break;
            }

            case M_SHARE:
            {
                Intent intent = null;

                if (showShareAction)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null)
                        {
                            // describeItem wraps its text in the listening_to string. The
                            // empty-text branch below therefore serves as a fallback that uses the
                            // default title.
                            String msg = describeItem(audioItem);

                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, activityIndex));
                            }

                            intent =
                                  (new Intent(Intent.ACTION_SEND));
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Downloads the item and plays it when the download finishes. The PLAY intent for
            // AudioService carries the track index, the player type, the playlist id, the manager
            // prefix and the title, plus a PendingIntent that reloads the playlist. It is wrapped
            // in a PendingIntent and given to the cache service. Live streams and items that
            // cannot be downloaded are ignored.
            case M_PLAY_AND_PIN:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);
                    
                    if ((audioItem != null)
                        && (audioItem.isDownloadable())
                        && (!audioItem.type.isLiveStream()))
                    {
                        // Separate request codes are drawn for the two PendingIntents, because
                        // PendingIntents with equal intents and equal codes would resolve to the
                        // same one.
                        int requestCode = DeferredPlayService.getNextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        
                        // this intent starts playback after the download completes
                        Intent deferredPlayIntent =
                            new Intent(
                                "com.garvevik.whistle.audio.action.PLAY",
                                null,  // uri
                                this, // context
                                AudioService.class
                            );
                        
                        deferredPlayIntent.putExtra(
                            "com.garvevik.whistle.extra.TRACK_INDEX",
                            trackIndex
                        );
                        
                        deferredPlayIntent.putExtra(
                            "com.garvevik.whistle.extra.PLAYER_TYPE",
                            1
                        );
    
                        if (currentPlaylist != null)
                        {
                            deferredPlayIntent.putExtra(
                                "com.garvevik.whistle.extra.PLAYLIST_ID",
                                currentPlaylist.id
                            );
                        }
    
                        deferredPlayIntent.putExtra(
                            "com.garvevik.whistle.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio75027_PlaylistManager.getActionPrefix()
                        );
    
                        if ((title != null) && (!title.isEmpty()))
                        {
                            deferredPlayIntent.putExtra(
                                "com.garvevik.whistle.extra.TITLE",
                                title
                            );
                        }
                        
                        // Created by the manager for PLAYLIST_FILENAME, so the deferred play can
                        // reload the playlist before it starts.
                        Intent playlistRefreshIntent =
                            Audio75027_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        
                        deferredPlayIntent.putExtra(
                            "com.garvevik.whistle.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, 
                                DeferredPlayService.getNextRequestCode(), 
                                playlistRefreshIntent, 0)
                        );
                        
                        PendingIntent deferredPlayPendingIntent =
                            PendingIntent.getService(this, requestCode, 
                                deferredPlayIntent, 0);
                        
                        if (deferredPlayPendingIntent != null)
                        {
                            // The bound service downloads directly; otherwise a DOWNLOAD intent
                            // with AUTOPLAY true and the same deferred PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri,
                                                           false,
                                                           true,
                                                           deferredPlayPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.garvevik.whistle.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.garvevik.whistle.extra.FROM_URI",
                                      audioItem.uri);
                                intent.putExtra("com.garvevik.whistle.extra.AUTOPLAY", true);
                                intent.putExtra("com.garvevik.whistle.extra.AUTOPLAY_INTENT",
                                    deferredPlayPendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, 
                                    R.string.error_unable_to_start_audio_service, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case M_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if ((audioItem != null)
                          && (audioItem.isDownloadable())
                          && (!audioItem.type.isLiveStream()))
                    {
                        // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
                        // starts the service instead of queueing directly.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                  "com.garvevik.whistle.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
                            intent.putExtra("com.garvevik.whistle.extra.FROM_URI",
                                  audioItem.uri);
                            intent.putExtra("com.garvevik.whistle.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case M_CANCEL_DOWNLOAD:
            {
                // A download can be cancelled only through a bound cache service, and only while
                // its state is QUEUED or DOWNLOADING. The cancel goes to FileDownloader with the
                // uri, a timestamp and the current cache file name.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;

                        if ((audioCacheService.cacheMap != null) && (uri != null) && (uri.length() > 0))
                        {
                            CacheState state = audioCacheService.cacheMap.getState(uri);
                            if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING))
                            {
                                Intent intent = new Intent(
                                      "com.garvevik.whistle.FileDownloader.action.CANCEL",
                                      null,
                                      audioCacheService.getApplicationContext(),
                                      FileDownloader.class);
                                intent.putExtra("com.garvevik.whistle.extra.FROM_URI", uri);
                                intent.putExtra("com.garvevik.whistle.extra.TIMESTAMP",
                                      System.currentTimeMillis());
                                intent.putExtra("com.garvevik.whistle.extra.AUDIO_CACHE_FILENAME",
                                      audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Both play actions start the chosen track through playTrack.
            case M_PLAY:
            case M_PLAY_FROM:
            {
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case M_PAUSE:
            {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so they cannot halt another track.
                if ((playlist != null) && (audioService != null)
                      && (playlist.matches(audioService.getPlaylist())
                      && playlist.isCurrent(trackIndex)))
                {
                    Intent intent;
                    audioService.advanceMode = 1;
                    audioService.setContinuous(false);
                    intent = new Intent(
                          audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                     
                break;
            }

            case M_STOP:
            {
                if ((playlist != null) && (audioService != null)
                      && (playlist.matches(audioService.getPlaylist())
                      && playlist.isCurrent(trackIndex)))
                {
                    Intent intent;
                    audioService.advanceMode = 1;
                    audioService.setContinuous(false);
                    intent = new Intent(
                          audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case M_RESET:
            {
                if ((playlist != null) && (audioService != null))
                {
                    boolean updateUI = false;

                    // Resetting the playing track also moves the service back to the start. For
                    // any other track only its saved progress, keyed by playlist.getItemKey, is
                    // set to 0. Either path redraws the list.
                    if (playlist.matches(audioService.getPlaylist())
                          && playlist.isCurrent(trackIndex))
                    {
                        audioService.advanceMode = 1;
                        audioService.setContinuous(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }

                        updateUI = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // not playing this item, so just reset its saved progress
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        updateUI = true;
                    }

                    if (updateUI)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case M_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null)
                    {
                        // Without a bound cache service, a DELETE intent starts the service to
                        // remove the cached file.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                  "com.garvevik.whistle.AudioCache.action.DELETE",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
                            intent.putExtra("com.garvevik.whistle.extra.FROM_URI",
                                  audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the list and buttons, restores saved dialog and menu state, reads the auto-play
     * extra, and gets a playlist. An expandable playlist is requested from the PlaylistManager
     * when it is idle; otherwise a playlist is built from resource arrays and shown at once. When
     * the manager is busy, only the refresh state is set up, and the spinner is shown while it
     * expands.
     */
    @Override  // AndromoActivity
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio75027_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        for (int id : new int[]{ R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_repeat })
        {
            // Each of these six ids must exist in the layout, because findViewById returning null
            // would throw here.
            findViewById(id).setOnClickListener(this);
        }

        // activityIndex is this class's position in activity_000_classes, whose entries are
        // relative to the package name; it stays -1 if the class is not listed. For example, entry
        // "Audio75027" matches com.garvevik.whistle.Audio75027.
        if (activityIndex == -1)
        {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();

            String basePackageName = getPackageName() + ".";

            for (int i = 0, n = activityClasses.length; (i < n); ++i)
            {
                if (thisClassName.equals(basePackageName + activityClasses[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean autoGetTrackInfo = false;  // set to true if restoring activity with info dialog already showing

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a lookup was in progress. It sets autoGetTrackInfo, which
            // makes the playlist load below use a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                autoGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;

        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto start is off on each creation; only an explicit AutoPlayTrack extra plays a track.
        autoStartPending = false;

        if (!Audio75027_PlaylistManager.isLoadingOrExpanding(this))
        {
            // attempt to load the playlist now
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // reload a playlist older than a day, unless restoring the track info dialog
                long expiration = 0;
                // While a track info dialog is being restored, 0 is passed instead.
                if (!showingTrackInfo && !autoGetTrackInfo)
                {
                    expiration = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(expiration);
            }
            else
            {
                PlaylistExpander playlistExpander =
                    new PlaylistExpander(this);
                playlistExpander.name = "Audio75027/playlist_0";
                playlistExpander.expandState =
                      PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources resources = getResources();
                playlistExpander.setTracks(
                    resources.getStringArray(R.array.Audio75027_track_files),
                    resources.getStringArray(R.array.Audio75027_track_titles),
                    resources.getStringArray(R.array.Audio75027_track_descriptions),
                    resources.getStringArray(R.array.Audio75027_track_types));
                playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
                playlistExpander.shuffleMode = resolveShuffleMode();
                playlistExpander.repeatMode = resolveRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                // A playlist built from resources is shown at once, with no PlaylistManager round
                // trip and no saved file.
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // A restored state already holds both flags, so they are computed here only on a
                // fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio75027_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            // Recorded for onPause, which keeps playing across a rotation and stops when the
            // rotation is unchanged.
            lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * The progress dialog is indeterminate. Cancelling it stops a running lookup and removes the
     * dialog, so the next showDialog creates and prepares it again. The info dialog inflates
     * trackInfoView, and dismissing it by button or cancel clears showingTrackInfo.
     */
    @Override  // AndromoActivity
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                      new DialogInterface.OnCancelListener()
                      {
                          public void onCancel(DialogInterface arg0)
                          {
                              // With no running task the cancel does nothing here; the lookup
                              // callbacks remove the dialog themselves.
                              if (metadataTask != null)
                              {
                                  metadataTask.cancel(true);
                                  metadataTask = null;
                                  pendingItem = null;
                                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                              }
                          }
                      }
                );
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dlg, int which)
                           {
                               showingTrackInfo = false;
                           }
                       }
                       )
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           public void onCancel(DialogInterface dlg)
                           {
                               showingTrackInfo = false;
                           }
                       }
                       )
                       .create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Keeps the share item only when showShareMenuItem is set, and the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed is applied now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        MenuItem shareMenuItem;

        if (showShareMenuItem)
        {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on a real destroy but not when the instance is being retained for a
     * configuration change. It cancels any metadata lookup and drops the service reference;
     * unbinding was done in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null)
        {
            if (!retainingInstance)
            {
                if (audioService.isPlaying())
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);

            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Refresh saves the list position and expands again. Repeat items
     * apply only with a playlist and otherwise fall through to the base class. Share builds text
     * from the active track or the current item. Any item not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                saveListPosition();

                // reload the playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String s = "";

                // attempt to get the playing track name, falling back to playlist
                //   info if there is nothing currently playing.

                if ((audioService != null) && audioService.isActive())
                {
                    // get now-playing text
                    String metadataText = audioService.getNowPlayingText();

                    // Now-playing text is used only when it is non-empty and differs from the
                    // no_track placeholder.
                    if ((metadataText != null) && (metadataText.length() > 0)
                        && !metadataText.equals(getString(R.string.no_track)))
                    {
                        s = getString(R.string.listening_to, metadataText);
                    }

                    // try to get now playing url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // A remote current item also gets its uri appended, so the share text can
                        // carry a stream address.
                        if (currentItem.isRemote())
                        {
                            if (s.length() > 0)
                            {
                                s += " ";
                            }
                            s += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    s = describeItem(playlist.getCurrentItem());
                }

                // Nothing found gives the listening_to string around the default title for
                // activityIndex.
                if (s.length() == 0)
                {
                    s = getString(R.string.listening_to,
                       DefaultTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

                break;
            }

            case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for valid rows only. Each item uses the action as its group and
     * the row as its id, which is how onContextItemSelected decodes it. The ringtone item needs
     * both its show flag and telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.get(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // a ringtone can only be set on devices with telephony
            if (showRingtoneAction && hasTelephony())
            {
                menu.add(M_SET_AS_RINGTONE,
                      position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction)
            {
                menu.add(M_SET_AS_NOTIFICATION_SOUND,
                      position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction)
            {
                menu.add(M_SET_AS_ALARM_SOUND,
                      position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction)
            {
                menu.add(M_SHARE,
                      position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stops playback when the user leaves the screen but not during a rotation. For example,
     * lastRotation 0 with current rotation 1 keeps the sound playing, while an unchanged rotation
     * sends stop. The list position is saved and the retain flag cleared.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if ((audioService != null) && audioService.isPlaying())
        {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null)
            {
                int rotation = defaultDisplay.getRotation();

                // if the device was rotated, don't stop the audio service
                if (lastRotation == rotation)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For DIALOG_GETTING_TRACK_INFO, picks a lookup for pendingItem: Shoutcast info for a live
     * stream, tag data from an asset, or remote metadata otherwise. Each path ends in
     * showTrackInfo or in posting the dialog's removal with an error toast. For DIALOG_TRACK_INFO,
     * copies the stored fields into the inflated view.
     */
    @Override  // AndromoActivity
    protected void onPrepareDialog(int id, final Dialog dlg)
    {
        final Audio75027 activity = this;

        super.onPrepareDialog(id, dlg);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // start a new task to get the track info
                AudioItem item = pendingItem;

                if (item != null)
                {
                    // A stream uri equal to lastBadHtml skips the request and opens the dialog
                    // with empty Shoutcast info.
                    if (item.type.isLiveStream())
                    {
                        // playing a stream, so get info from shoutcast / icecast
                        //   servers

                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            final AudioItem audioItem = item;

                            MetadataTaskHandler taskHandler =
                                  new MetadataTaskHandler()
                                  {
                                      public void handleMetadataFound(Object info1, Object info2)
                                      {
                                          ShoutcastInfo shoutcastInfo = (ShoutcastInfo) info1;

                                          showTrackInfo(audioItem, shoutcastInfo);
                                      }

                                      // Not-found callbacks clear the task and item and post the
                                      // removal, so the progress dialog closes on the main thread.
                                      public void handleMetadataNotFound(String html)
                                      {
                                          metadataTask = null;
                                          pendingItem = null;

                                          if (handler != null)
                                          {
                                              handler.post(
                                                    new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                            Toast.makeText(activity, R.string.cannot_retrieve_track_info, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                              );
                                          }
                                      }
                                  };

                            StreamMetadataTask task = new StreamMetadataTask(taskHandler);
                            metadataTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        final AudioItem audioItem = item;

                        MetadataTaskHandler taskHandler =
                              new MetadataTaskHandler()
                              {
                                  // For non-stream items the found values are not read; the dialog
                                  // shows the item's own title and description.
                                  public void handleMetadataFound(Object info1, Object info2)
                                  {
                                      showTrackInfo(audioItem, ShoutcastInfo.empty());
                                  }

                                  public void handleMetadataNotFound(String html)
                                  {
                                      metadataTask = null;
                                      pendingItem = null;

                                      if (handler != null)
                                      {
                                          handler.post(
                                                new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                        Toast.makeText(activity, R.string.cannot_retrieve_track_info, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                          );
                                      }
                                  }
                              };

                        if (item.isAsset())
                        {
                            // asset file, so read its tag data
                            AssetMetadataTask task = new AssetMetadataTask(taskHandler);
                            metadataTask = task;
                            try
                            {
                                String assetPath = audioItem.uri;

                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    // A playlist folder prefixes the asset path. For example,
                                    // folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3".
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below then closes the progress dialog
                                // with the error toast.
                                AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(
                                          new Runnable()
                                          {
                                              public void run()
                                              {
                                                  removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                  Toast.makeText(activity, R.string.cannot_retrieve_track_info, Toast.LENGTH_LONG).show();
                                              }
                                          }
                                    );
                                }
                            }
                        }
                        else
                        {
                            // remote file, so read its metadata from the uri
                            RemoteMetadataTask task = new RemoteMetadataTask(taskHandler);
                            metadataTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // track info dialog opened but item is not ready
                    if (handler != null)
                    {
                        handler.post(
                              new Runnable()
                              {
                                  public void run()
                                  {
                                      removeDialog(DIALOG_GETTING_TRACK_INFO);

                                      Toast.makeText(activity, R.string.cannot_retrieve_track_info, Toast.LENGTH_LONG).show();
                                  }
                              }
                        );
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // Fills the view only while the dialog is marked as showing. Each section's
                // heading, divider and text appear together when its value is non-empty and are
                // hidden together otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    View view;
                    View dividerView;
                    TextView textView;
                    String s;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        s = trackInfoTitle;
                        if ((s == null) || (s.length() == 0))
                        {
                            s = getString(R.string.track_has_no_title);
                        }
                        textView.setText(s);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, letting a restored
                                // trackInfoScrollY land in the measured description.
                                scrollView.post(
                                      new Runnable()
                                      {
                                          public void run()
                                          {
                                              scrollView.scrollTo(
                                                    0, trackInfoScrollY);
                                          }
                                      }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (dividerView != null)
                        {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Checks the repeat submenu item for the resolved repeat mode, with repeat_mode_off used for
     * OFF and for any mode without its own item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // check the item for the current repeat mode
                RepeatMode repeatMode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending action value. A grant sets the matching sound for
     * pendingTrackIndex, and every outcome clears the pending values, so a denial is not prompted
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                      && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                      && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                      && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // other requests
                super.onRequestPermissionsResult(requestCode,
                      permissions,
                      grantResults);
                break;
            }
        }

        // Whatever happens, clear the action and track index values
        // so the permission request is prompted once.
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // check to see if playlist needs to be reloaded
        if (playlistExpandable)
        {
            // Ads are reset before the playlist is rechecked.
            AdLoader.reset();

            PlaylistStatus status =
                  Audio75027_PlaylistManager.readStatus(this);

            // EXPANDED leads to a fresh expansion. SAVED reloads only if the file is older than a
            // day. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                // do the expansion and loading
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    // reload the playlist if it is older than a day
                    long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                    loadPlaylist(maxAgeMillis);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change, before onDestroy, so onDestroy sees the flag and
        // keeps playback running.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the same keys that onCreate reads. The scroll position is read from the live
     * dialog only while it is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // instance restoration

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            // get the scroll position from the dialog
            final View scrollView =
                  trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service once per start in direct player mode, binds the cache service,
     * and registers the three local receivers. Each step is skipped when already done, so repeated
     * starts do not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceBindRequested)
            {
                serviceBindRequested = true;

                // bind the service for the activity
                final Intent intent = new Intent("com.garvevik.whistle.soundboard.action.START", null, this, SoundboardService.class);

                // play the clip in direct mode
                intent.putExtra("com.garvevik.whistle.extra.PLAYER_TYPE", 1);

                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound)
        {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // register for intent broadcasts from the AudioService
            final IntentFilter filter = new IntentFilter("com.garvevik.whistle.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.whistle.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.whistle.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.whistle.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.whistle.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvevik.whistle.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.whistle.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.whistle.Audio75027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the sync, unbinds both services, unregisters the receivers and drops view
     * references. The order matters: the sync task reads the services, so it is cancelled first.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable
            && !Audio75027_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound)
        {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release references to views so there are no leaks
        trackTitleView = null;
        seekBar = null;

        // prevent menu from later returning invalid item reference
        hideRefreshAction();
    }

    /**
     * With the menu item present, its action view becomes the progress layout. Otherwise
     * progressPending records the request, and onCreateOptionsMenu applies it once the item
     * exists.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a rebuilt menu does not bring the spinner back.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Publishes the playlist in the manager's static slot before starting the service, so the SAVE
     * handler stores this playlist under PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
              "com.garvevik.whistle.Audio75027.PlaylistManager.action.SAVE",
              null,
              this,
              Audio75027_PlaylistManager.class);
        intent.putExtra(
              "com.garvevik.whistle.PlaylistManager.extra.FILENAME",
              PLAYLIST_FILENAME);
        Audio75027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarSwatch, int oldToolbarSwatch)
    {
        // A swatch of -1 is ignored and the previous value kept.
        if (newToolbarSwatch != -1)
        {
            toolbarSwatch = newToolbarSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user leaves through home or another app; playback stops unless the
        // instance is being retained.
        if (audioService != null)
        {
            if (!retainingInstance)
            {
                if (audioService.isPlaying())
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }

    @Override  // AndromoActivity
    protected void setContentView()
    {
        // Supplies the audio_main layout, which onCreate relies on for the recycler, the buttons
        // and the ad container.
        setContentView(R.layout.audio_main);
    }

}
