package com.mivorio.dev137436.app222581;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns: it hands its clients the service, held weakly. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
