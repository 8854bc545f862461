/*
 * Signals the data agent to build its listeners and load providers; nothing is posted without a
 * service.
 */
package com.garrobex.productivityedge.events;

import com.garrobex.productivityedge.service.EdgeService;

public class InitEvent {
    public static void fire(EdgeService service) {
        if (service != null) {
            EdgeService.getEventBus().post(new InitEvent());
        }
    }

    protected InitEvent() {
    }
}
