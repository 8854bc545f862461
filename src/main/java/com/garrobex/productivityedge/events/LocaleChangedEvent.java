/*
 * Signals a locale change, after which DataAgent reloads providers and refreshes listeners;
 * nothing is posted without a service.
 */
package com.garrobex.productivityedge.events;

import com.garrobex.productivityedge.service.EdgeService;

public class LocaleChangedEvent {
    public final EdgeService mService;

    public static void fire(EdgeService service) {
        if (service != null) {
            EdgeService.getEventBus().post(new LocaleChangedEvent(service));
        }
    }

    protected LocaleChangedEvent(EdgeService service) {
        mService = service;
    }
}
