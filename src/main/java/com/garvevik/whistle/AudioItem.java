/*
 * Describes a sound and classifies its uri: a uri with no scheme is an asset, http or https makes
 * it remote, and only remote items that are not live can be downloaded. Items pass between
 * components as Parcelables. Two items compare either exactly (equals) or by normalised uri
 * (isEquivalent).
 */
package com.garvevik.whistle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: an asset under the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named in the track types array.
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by s; AUDIO for a missing or unknown name.
         */
        static Type parse(String s) {
            // The match ignores case, so "live_stream" finds LIVE_STREAM; a null s matches nothing
            // and gives AUDIO.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * A single shared instance: every caller of empty gets this same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for an http or https uri.
     */
    public boolean isRemote() {
        return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * True for a file shipped in the app's assets: a uri without a scheme.
     */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !uri.contains(":");
    }

    /**
     * Only remote files can be downloaded into the cache; live streams never end.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Trims a uri and drops a trailing slash, so that two spellings of one address compare
     * equal; null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * True when both are null, or both name the same uri.
     */
    public static boolean isEquivalent(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        // The whole uri, path included, is compared ignoring case.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(artist, other.artist) && ObjectUtil.equal(album, other.album)
                && ObjectUtil.equal(year, other.year) && ObjectUtil.equal(description, other.description)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the uri only; items equal under equals share a uri, so the hash agrees with
        // equals.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // type name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill the constructor's uri, title and description in that
            // order, and the type comes back through valueOf of its written name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
