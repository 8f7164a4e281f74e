/*
 * Runs one MediaPlayer at a time over a Playlist. onStartCommand turns actions into play, pause,
 * resume, stop and skip. play builds a player for the chosen index and prepares it asynchronously,
 * and the MediaPlayer callbacks start playback, advance by repeat mode or report errors. Every
 * state change is mirrored into the playlist and sent as a local broadcast. A PLAY for a playlist
 * the service does not hold is parked in static waiting state until onPlaylistLoaded or
 * onPlaylistExpanded delivers that playlist.
 */
package com.garvevik.whistle;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.whistle.CacheItem.CacheState;
import com.garvevik.whistle.Playlist.RepeatMode;
import com.garvevik.whistle.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the sounds of a playlist through MediaPlayer, one at a time, and reports its state as
 * local broadcasts. Started with its PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and bound by
 * the screen that shows the playlist.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String EXTRA = "com.garvevik.whistle.extra.";

    /**
     * The service waiting for the playlist that a deferred PLAY named.
     */
    private static volatile AudioService waitingForPlaylist;

    /**
     * How the playlist advances; the screens set 1, manual.
     */
    public int advanceMode;

    /**
     * Bound to the main looper because deliver may run on another thread; posting here makes the
     * deferred play run on the main thread like the other commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private boolean continuous;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private CacheState state = CacheState.STOPPED;
    /**
     * Kept across PLAY requests that carry no PLAYER_TYPE, and sent with every state broadcast.
     */
    private int playerType;
    private int resumeIndex = -1;
    /**
     * Set while a PLAY waits for its playlist; pendingTrack is the index to start once the
     * playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;

    /**
     * The start of this service's action strings.
     */
    protected String getActionPrefix() {
        return "com.garvevik.whistle.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    /**
     * Called by the playlist manager once it has loaded a playlist; a PLAY that waits for it
     * starts now.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by the playlist manager once it has expanded a playlist; a PLAY that waits for it
     * starts now.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist loaded) {
        final AudioService service = waitingForPlaylist;
        // Matches only when the ids agree and the pending index is valid in the delivered
        // playlist. Otherwise the service keeps waiting, so a later expanded playlist with the
        // same id can still start it.
        if ((service != null) && (loaded != null) && (loaded.id != null)
                && loaded.id.equals(service.pendingPlaylistId)
                && loaded.isValidIndex(service.pendingTrack)) {
            // Cleared before posting, so a second delivery of the same playlist cannot start
            // playback twice.
            waitingForPlaylist = null;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrack);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Drops the static reference so deliver never posts to a destroyed service.
        if (waitingForPlaylist == this) {
            waitingForPlaylist = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // A PLAY with no playlist id, or for the playlist already held, is handled at once in
            // the branches below.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The track is on a playlist this service doesn't hold: have it loaded first.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                waitingForPlaylist = this;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // With no load intent the request still waits, for a load started elsewhere; a
                // cancelled intent ends the wait.
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        waitingForPlaylist = null;
                    }
                }
            } else if (isPaused() && (playlist != null) && playlist.isCurrent(index)) {
                player.start();
                setState(CacheState.PLAYING);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(CacheState.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if ((playlist != null) && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed; the null check above still guards.
        return START_NOT_STICKY;
    }

    /**
     * Starts the playlist's item at index: an asset from under the playlist's folder, or a uri.
     * An index that is no track starts the playlist's resume point, else its first sound.
     */
    void play(int index) {
        // Example: index -1 with a valid playlist resumeIndex of 2 plays track 2. With no valid
        // resume point it falls back to 0, and if 0 is invalid too (an empty playlist) nothing
        // happens.
        if ((playlist != null) && !playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.resumeIndex) ? playlist.resumeIndex : 0;
        }
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one is built, so only one ever exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        resumeIndex = index;
        // The track-change broadcasts go out before preparing, so screens update even if the sound
        // then fails.
        broadcast(new Intent("com.garvevik.whistle.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.garvevik.whistle.broadcast.NOW_PLAYING_TEXT_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if ((playlist.folder != null) && (playlist.folder.length() > 0)) {
                    // Example: folder sounds and uri a.mp3 open the asset sounds/a.mp3; with no
                    // folder the uri itself is the asset path.
                    path = playlist.folder + "/" + path;
                }
                // The descriptor is closed as soon as the player has been given it.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Returns at once; onPrepared later starts playback, or onError reports a failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        if (player != null) {
            player.stop();
        }
        releasePlayer();
        setState(CacheState.STOPPED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        releasePlayer();
        setState(CacheState.STOPPED);
        Intent intent = new Intent("com.garvevik.whistle.broadcast.ERROR");
        // The failed track's title comes from currentItem, which play sets before anything can
        // fail.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(CacheState.PLAYING);
    }

    /**
     * ONE_TRACK plays the sound again; ALL_TRACKS goes on, from the last to the first; OFF goes
     * on only when continuous, and stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays through a fresh player rather than by seeking. Both repeat paths go
        // through play, which broadcasts the track change again.
        if (repeatMode == RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (((repeatMode == RepeatMode.ALL_TRACKS) || continuous)
                && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(CacheState.STOPPED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(CacheState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so anyone reading the playlist sees the current state.
            playlist.playState = newState;
        }
        Intent intent = new Intent("com.garvevik.whistle.broadcast.STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over playlist and its repeat mode.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service adopts the playlist's repeat mode and gives the playlist its current
            // play state, so the two start in step; setRepeatMode keeps them in step afterwards.
            repeatMode = playlist.repeatMode;
            playlist.playState = state;
        }
    }

    /**
     * Whether a finished sound is followed by the next one even when not repeating.
     */
    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    /**
     * The play position in milliseconds; -1 with nothing playing or paused.
     */
    public int getCurrentPosition() {
        return isActive() ? player.getCurrentPosition() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The index of the sound played last.
     */
    public int getResumeIndex() {
        return resumeIndex;
    }

    public boolean isPlaying() {
        return state == CacheState.PLAYING;
    }

    public boolean isPaused() {
        return state == CacheState.PAUSED;
    }

    public boolean isStopped() {
        return state == CacheState.STOPPED;
    }

    /**
     * Whether a remote sound is playing.
     */
    public boolean isStreaming() {
        // Counts only remote uris, and only while PLAYING, not while paused.
        return isPlaying() && currentItem.isRemote();
    }

    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    public String getNowPlayingText() {
        return isActive() ? currentItem.title : getString(R.string.no_track);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return (playlist == null) ? ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * Moves the sound playing or paused back to its start.
     */
    public void resetPosition() {
        if (isActive()) {
            // seekTo itself notifies no screen; the broadcast below carries the new position 0.
            player.seekTo(0);
            Intent intent = new Intent("com.garvevik.whistle.broadcast.POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", 0);
            broadcast(intent);
        }
    }
}
