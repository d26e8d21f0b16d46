package com.caldedex.lagumakassar;

import android.os.Binder;

/**
 * Returned from onBind: a client in the same process gets the service itself through it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
