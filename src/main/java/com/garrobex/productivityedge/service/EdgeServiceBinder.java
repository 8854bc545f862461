package com.garrobex.productivityedge.service;

import android.os.Binder;

/**
 * {@link Binder} to expose the {@link EdgeService} to a {@link
 * ServiceConnection} for interface calls on the {@link EdgeService}.
 */
public class EdgeServiceBinder extends Binder {

    /**
     * Final and public so a bound connection can read the service straight after binding.
     */
    public final EdgeService contentService;

    public EdgeServiceBinder(EdgeService contentService) {
        this.contentService = contentService;
    }
}
