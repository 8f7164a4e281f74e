/*
 * Holds a stream server's listener counts and bitrate, filled by StreamMetadataTask; the numbers
 * start at zero and the name empty.
 */
package com.garvevik.whistle;

/**
 * A live stream server's status.
 */
public class ShoutcastInfo {
    /**
     * One instance shared by every empty() caller, so any change to its fields is seen by all of
     * them.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String stationName = "";

    /**
     * Stands for no stream data.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStationName() {
        return stationName;
    }
}
