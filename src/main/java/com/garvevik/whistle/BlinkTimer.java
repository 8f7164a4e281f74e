/*
 * Holds one Runnable, the tick, fixed when the timer is built.
 */
package com.garvevik.whistle;

/**
 * Holds the tick that blinks the time label while playback is paused.
 */
final class BlinkTimer {
    final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
