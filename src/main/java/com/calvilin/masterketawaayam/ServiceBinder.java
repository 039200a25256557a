package com.calvilin.masterketawaayam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so clients don't keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
