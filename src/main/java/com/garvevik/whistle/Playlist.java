/*
 * A Playlist holds sound items with a current position, kept at -1 when out of range, plus repeat,
 * shuffle and advance settings. PlaylistExpander fills one from resource arrays and hands out a
 * copy through build. PlaylistCache writes one to a private JSON file and reads it back. Copies
 * share AudioItem objects but not the item list, and playState is never copied or saved.
 */
package com.garvevik.whistle;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of sounds with its current position and play modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { MANUAL }

    public enum AdvanceMode { MANUAL }

    public String id;
    public String name;
    public String title;
    public String description;
    /**
     * Asset folder that item uris are relative to; "" for the assets' root.
     */
    public String folder = "";
    public String baseDirectory = "";
    public String sourceType;
    public String[] trackTypes;
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public PlaylistExpander.ExpandState expandState;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    public int resumeIndex = -1;
    /**
     * Play state of the current item, kept by the audio service that plays this list.
     */
    public volatile CacheItem.CacheState playState = CacheItem.CacheState.STOPPED;
    /**
     * -1 means no current item; setCurrentIndex keeps it either -1 or a valid index, though moves
     * and copies set it directly.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that cache has loaded.
     */
    public Playlist(PlaylistCache cache, Context context) {
        // Copies the cache's playlist, so cache.playlist must already be loaded or set; a null one
        // throws.
        copyFrom(cache.playlist);
    }

    /**
     * Nothing to prepare: the class keeps no shared state.
     */
    static void init() {
    }

    /**
     * Whether context's track list has sources that can change (remote files or streams), so that
     * it is loaded and refreshed through the playlist manager rather than built in place. The
     * list is the array named after the context's class, as in Audio75027_track_files.
     */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // getIdentifier gives 0 when no such array exists, and then the list counts as not
        // expandable.
        int id = res.getIdentifier(context.getClass().getSimpleName() + "_track_files", "array",
                context.getPackageName());
        if (id != 0) {
            for (String file : res.getStringArray(id)) {
                // Each entry is wrapped in an AudioItem only to ask isRemote; the first remote
                // entry ends the scan.
                if (new AudioItem(file, null, null, AudioItem.Type.AUDIO).isRemote()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies every field except playState, so a copy starts STOPPED; currentIndex is taken as is,
     * without the range check.
     */
    private void copyFrom(Playlist p) {
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        folder = p.folder;
        baseDirectory = p.baseDirectory;
        sourceType = p.sourceType;
        trackTypes = p.trackTypes;
        // A new list of the same items: adding or removing in the copy leaves p alone, but the
        // AudioItem objects and the trackTypes array are shared.
        items = new ArrayList<>(p.items);
        ownerClassName = p.ownerClassName;
        expandMode = p.expandMode;
        expandState = p.expandState;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        advanceMode = p.advanceMode;
        resumeIndex = p.resumeIndex;
        currentIndex = p.currentIndex;
    }

    public int size() {
        // A null items list counts as empty, so size and the index checks never throw on it.
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /**
     * The item at index, or null for an index outside the list.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index current; an index outside the list leaves no current item.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 items, 2 stays 2 but 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even when currentIndex is -1, so no row matches while nothing is
        // selected.
        return (index != -1) && (index == currentIndex);
    }

    /**
     * The audio cache's key for the item at index: its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = get(index);
        return (item == null) ? null : item.uri;
    }

    /**
     * Moves to the next item, wrapping to the first only when repeating all tracks.
     * @return false, with the position unchanged, when there is no next item
     */
    public boolean moveToNext(AdvanceMode mode) {
        // Example with 3 items: from -1 this moves to 0; from 2 it moves to 0 only under
        // ALL_TRACKS and otherwise returns false. An empty list always returns false.
        if (currentIndex + 1 < size()) {
            ++currentIndex;
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && (size() > 0)) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous item, wrapping to the last only when repeating all tracks.
     * @return false, with the position unchanged, when there is no previous item
     */
    public boolean moveToPrevious() {
        // From 0 or -1 the move wraps to size() - 1 under ALL_TRACKS and otherwise fails;
        // shuffleMode plays no part in either direction.
        if (currentIndex > 0) {
            --currentIndex;
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && (size() > 0)) {
            currentIndex = size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Whether other is the same playlist, perhaps in another version: the ids are equal.
     */
    public boolean matches(Playlist other) {
        // Two playlists with null ids never match, not even each other.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Builds a playlist from the track arrays of the resources.
     */
    public static class PlaylistExpander extends Playlist {

        public enum ExpandState { FROM_RESOURCES, PENDING, RUNNING }

        /**
         * Set to RUNNING while build copies and to FROM_RESOURCES after; PENDING until the first
         * build.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * volatile so a cancel from another thread is seen by build.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Records the context's fully qualified class name as owner; id stays null until build
            // falls back to name.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String baseDirectory) {
            this.id = id;
            this.baseDirectory = baseDirectory;
            // folder follows baseDirectory, so item uris resolve against it.
            folder = baseDirectory;
        }

        /**
         * Sets the items from parallel arrays; a missing title, description or type is left
         * empty, or AUDIO for the type.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>();
            // files sets the count; a shorter or null titles, descriptions or types array yields
            // "" at the missing positions.
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.parse(at(types, i))));
            }
            // The raw types array is kept by reference, not the parsed types.
            trackTypes = types;
        }

        private static String at(String[] values, int i) {
            return ((values != null) && (i < values.length)) ? values[i] : "";
        }

        /**
         * Returns the expander itself for chaining; build() with no arguments makes the Playlist.
         */
        public PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        public Playlist create() {
            return build();
        }

        /**
         * The playlist as set up so far, with its name as id when it has none; null once
         * cancelled.
         */
        public Playlist build() {
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            // The copy happens before the cancelled check, so a cancel during build still costs
            // the copy but yields null.
            playlist.copyFrom(this);
            if (playlist.id == null) {
                // Example: id null and name "Jazz" gives id "Jazz"; if both are null, id stays
                // null and then matches nothing.
                playlist.id = name;
            }
            // state ends FROM_RESOURCES even when the result is null because of a cancel.
            state = ExpandState.FROM_RESOURCES;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files.
     */
    public static class PlaylistCache {

        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        /**
         * load sets RUNNING, then LOADED or FAILED; a CANCELLED set from outside makes later loads
         * do nothing.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was last written.
         */
        public long lastLoadedMillis;
        /**
         * Package-private: set by a constructor or a successful load, and read by Playlist's
         * constructor and by save.
         */
        Playlist playlist;

        public PlaylistCache() {
        }

        public PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before starting: nothing is read and state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place save's openFileOutput writes.
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            // The whole file is read at once and decoded as UTF-8, matching save.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                Playlist p = fromJson(new JSONObject(text));
                // A cancel arriving during parsing discards the parsed playlist and leaves the
                // previous one and CANCELLED in place.
                if (!isCancelled()) {
                    playlist = p;
                    lastLoadedMillis = file.lastModified();
                    state = LoadState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist: " + filename, ex);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // MODE_PRIVATE replaces any existing file of that name; playlist must be set, or
            // toJson throws NullPointerException.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // A null value makes JSONObject.put drop the key, so null strings are absent from the
            // file, and fromJson's optString fallbacks restore them as null. Enums are stored by
            // name, so renaming a constant makes older files fail to load.
            o.put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("description", p.description).put("folder", p.folder)
                    .put("baseDirectory", p.baseDirectory).put("sourceType", p.sourceType)
                    .put("ownerClassName", p.ownerClassName).put("expandMode", p.expandMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("advanceMode", p.advanceMode.name()).put("resumeIndex", p.resumeIndex)
                    .put("currentIndex", p.currentIndex);
            if (p.expandState != null) {
                o.put("expandState", p.expandState.name());
            }
            if (p.trackTypes != null) {
                o.put("trackTypes", new JSONArray(p.trackTypes));
            }
            JSONArray items = new JSONArray();
            // Each item needs a non-null type, since its name is written.
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return o.put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.folder = o.optString("folder", "");
            p.baseDirectory = o.optString("baseDirectory", "");
            p.sourceType = o.optString("sourceType", null);
            p.ownerClassName = o.optString("ownerClassName", null);
            // These four modes, resumeIndex, currentIndex and items are required: a missing key
            // throws JSONException.
            p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.advanceMode = AdvanceMode.valueOf(o.getString("advanceMode"));
            p.resumeIndex = o.getInt("resumeIndex");
            if (o.has("expandState")) {
                p.expandState = PlaylistExpander.ExpandState.valueOf(o.getString("expandState"));
            }
            JSONArray types = o.optJSONArray("trackTypes");
            if (types != null) {
                p.trackTypes = new String[types.length()];
                for (int i = 0; i < types.length(); ++i) {
                    p.trackTypes[i] = types.getString(i);
                }
            }
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject json = items.getJSONObject(i);
                // uri and type are required for each item; title, description, artist, album and
                // year may be absent.
                AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                        json.optString("description", null), AudioItem.Type.valueOf(json.getString("type")));
                item.artist = json.optString("artist", null);
                item.album = json.optString("album", null);
                item.year = json.optString("year", null);
                p.items.add(item);
            }
            // Set after the items are added because the range check uses size(); a saved index
            // past the end becomes -1.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }
}
