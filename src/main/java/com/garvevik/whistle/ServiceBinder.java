/*
 * Wraps a service in a binder that holds it only weakly, so a bound client in the same process can
 * reach it without keeping it alive.
 */
package com.garvevik.whistle;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands its clients the service itself.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
