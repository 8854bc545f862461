/*
 * Reports tab actions as "tab" events whose action is chosen by the caller, such as change, show,
 * hide or reposition. One fire form records a transition between a previous and a current tab, and
 * the other names a single tab. Both fill the same constructor and leave the unused fields null.
 * prepareBundle writes either the single tab or the pair.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class TabChangeEvent extends ReportableEvent {
    public static final String ACTION_CHANGE = "change";

    public static final String ACTION_SHOW = "show";

    public static final String ACTION_HIDE = "hide";

    public static final String ACTION_REPOSITION = "reposition";

    public static final String ACTION_CHANGE_ICON = "changeIcon";

    public static final String ACTION_CHANGE_TITLE = "changeTitle";

    private static final String CATEGORY = "tab";

    private static final String KEY_TAB = "tab";

    private static final String KEY_TAB_PREVIOUS = "previousTab";

    private static final String KEY_TAB_CURRENT = "currentTab";

    /**
     * Placeholder string written in place of a missing tab name in transition payloads.
     */
    public static final String TAB_NULL = "null";

    private static final String LOG_TAG =
            TabChangeEvent.class.getSimpleName();

    public final String tab;

    public final String oldTab;

    public final String newTab;

    public static void fire(EdgeService service,
                            String action,
                            String previousTab,
                            String currentTab) {
        // Rejects the call only when both tabs are missing; one null side is allowed and later
        // sent as "null". For example, a first move to tab "mail" gives previousTab="null" and
        // currentTab="mail".
        if (previousTab == null && currentTab == null) {
            Log.e(LOG_TAG, "Both previous and current tabs can not be null.");
        } else {
            report(service,
                    new TabChangeEvent(System.currentTimeMillis(),
                            action,
                            null,
                            previousTab,
                            currentTab));
        }
    }

    public static void fire(EdgeService service,
                            String action,
                            String tab) {
        // Rejects the call only when both action and tab are null. With an action but no tab, the
        // event has no tab fields, so prepareBundle falls to the pair branch and sends previousTab
        // and currentTab both as "null".
        if (action == null && tab == null) {
            Log.e(LOG_TAG, "Specify a valid action and tab for this event.");
        } else {
            report(service,
                    new TabChangeEvent(System.currentTimeMillis(),
                            action,
                            tab,
                            null,
                            null));
        }
    }

    private TabChangeEvent(Long timestamp,
                           String action,
                           String tab,
                           String oldTab,
                           String newTab) {
        super(CATEGORY, action, timestamp);
        this.tab = tab;
        this.oldTab = oldTab;
        this.newTab = newTab;
    }

    @Override
    protected Bundle prepareBundle() {
        Bundle bundle = new Bundle();
        // A set tab selects the single-tab shape; otherwise the transition pair is sent.
        if (tab != null) {
            bundle.putString(KEY_TAB, tab);
        } else {
            bundle.putString(KEY_TAB_PREVIOUS, oldTab != null ? oldTab : TAB_NULL);
            bundle.putString(KEY_TAB_CURRENT, newTab != null ? newTab : TAB_NULL);
        }
        return bundle;
    }
}
