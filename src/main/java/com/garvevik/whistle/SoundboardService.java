/*
 * Reuses AudioService unchanged except for the action prefix, so soundboard intents carry their
 * own action names.
 */
package com.garvevik.whistle;

/**
 * The soundboard's player: AudioService under the soundboard's own actions.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.garvevik.whistle.soundboard.action.";
    }
}
