/*
 * Wraps a service in a Binder for its clients; callers read service.get() and must handle null
 * once the service has been garbage-collected.
 */
package com.belvebex.onlinemusicnike;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service of this app hands to its clients: it only holds the service,
 * weakly, so that a client that outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
