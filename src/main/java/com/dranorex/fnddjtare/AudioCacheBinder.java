package com.dranorex.fnddjtare;

import android.os.Binder;

/**
 * Hands a bound client the service it bound to.
 */
public class AudioCacheBinder<T> extends Binder
{
    private final T service;

    AudioCacheBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
