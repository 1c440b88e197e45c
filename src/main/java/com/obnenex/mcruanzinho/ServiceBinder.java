package com.obnenex.mcruanzinho;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its bound clients; the weak reference lets a destroyed service go.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
