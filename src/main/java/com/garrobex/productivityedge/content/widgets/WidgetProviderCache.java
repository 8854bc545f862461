/*
 * Cache specialization for AppWidgetProviderInfo entries, adding no members of its own.
 */
package com.garrobex.productivityedge.content.widgets;

import android.appwidget.AppWidgetProviderInfo;

import com.garrobex.productivityedge.events.Cache;

public class WidgetProviderCache extends Cache<AppWidgetProviderInfo> {
}
