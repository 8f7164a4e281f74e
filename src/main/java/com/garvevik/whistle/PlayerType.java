/*
 * Since the ordinal is the extra, reordering these constants changes what stored values mean.
 */
package com.garvevik.whistle;

/**
 * How a sound is played: streamed from its source, or played directly. The ordinal is the
 * PLAYER_TYPE extra.
 */
enum PlayerType {
    STREAM,
    DIRECT
}
