/*
 * Reads PLAYER_TYPE by constant name from a private preferences file; a missing or unknown name
 * gives STREAM, so renaming a constant resets stored choices.
 */
package com.garvevik.whistle;

import android.content.Context;

/**
 * The app's player preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.garvevik.whistle.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
