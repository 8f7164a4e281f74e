/*
 * Automatic downloads are allowed exactly when some non-loopback network interface is up; no other
 * condition is checked.
 */
package com.garvevik.whistle;

/**
 * When the app may download on its own.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /**
     * Downloads queued earlier may restart whenever there is a network.
     */
    static boolean isAutoDownloadAllowed() {
        return NetworkUtils.isAvailable();
    }
}
