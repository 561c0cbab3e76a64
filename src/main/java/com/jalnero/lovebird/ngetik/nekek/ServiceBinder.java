/*
 * The weak reference lets the service be collected while clients still hold the binder;
 * serviceRef.get() then returns null, so callers must check it.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients of a local service; it keeps only a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
