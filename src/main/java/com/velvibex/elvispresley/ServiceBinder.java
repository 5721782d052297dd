/*
 * Hands a local service to bound clients without the binder holding it strongly.
 */
package com.velvibex.elvispresley;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The in-process binder of a local service: callers take the service from serviceRef. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been garbage-collected.
        serviceRef = new WeakReference<>(service);
    }
}
