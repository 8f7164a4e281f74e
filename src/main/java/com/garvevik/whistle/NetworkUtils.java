/*
 * Scans the device's network interfaces and reports whether any non-loopback one is up; this says
 * nothing about reaching the internet.
 */
package com.garvevik.whistle;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The enumeration is null when the system has no interfaces, which counts as no
            // network, as does a SocketException.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to be had: no network
        }
        return false;
    }
}
