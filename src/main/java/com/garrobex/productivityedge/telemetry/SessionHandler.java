/*
 * Tracks one usage session at a time and measures how long each tab was shown within it. A session
 * is active while a start time is stored. Each TabChangeEvent passed in closes the timing of the
 * old tab and opens it for the new one, with per-tab totals kept in a map keyed by tab name.
 * Stopping the session, or shutting down with tabs recorded, calls SessionalTabUseEvent.fire once
 * per tab and empties the map, so the next session starts from zero.
 */
package com.garrobex.productivityedge.telemetry;

import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.ReportableEvent;
import com.garrobex.productivityedge.telemetry.events.SessionalTabUseEvent;
import com.garrobex.productivityedge.telemetry.events.TabChangeEvent;

import java.util.HashMap;

public class SessionHandler {

    private static final String LOG_TAG = "SessionHandler";

    private EdgeService mService;

    private final HashMap<String, TabSessionHandler> mSessionalUseMap;
    /**
     * Null means no session. Its value is sent with every tab's usage report.
     */
    private Long mSessionStartTime;


    public SessionHandler(EdgeService service){
        mService = service;
        mSessionalUseMap = new HashMap<>();
        mSessionStartTime = null;
    }


    /**
     * Calling this during an active session keeps the original start time.
     */
    public void startNewSession() {
        if (!isSessionActive()) {
            mSessionStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Tabs are reported before the start time is cleared, because each report reads it.
     */
    public void stopSession() {
        if (isSessionActive()) {
            reportSessionalUsage();
            mSessionStartTime = null;
        }
    }

    public Long getSessionStartTime(){
        return mSessionStartTime;
    }

    public boolean isSessionActive(){
        return mSessionStartTime != null;
    }

    public void handleEdgeSession(ReportableEvent event) {

        if (event instanceof TabChangeEvent){
            handleSessionalUse((TabChangeEvent)event);
        }
    }

    // ************************************************************************************************************ //
    // ************************************************ TIMING METHODS ************************************************ //
    // ************************************************************************************************************ //
    private void handleSessionalUse(TabChangeEvent event) {

        // The old tab stops before the new tab starts. When both name the same tab, its time so
        // far is stored and it starts again, so it keeps counting.
        if (event.oldTab != null) {
            // Example: a tab started at 1000 with a change at 4000 adds 3000 ms to its total. The
            // null start and stop that follow keep report from counting that span again.
            TabSessionHandler tabSessionHandler = mSessionalUseMap.get(event.oldTab);
            if (tabSessionHandler != null) {
                tabSessionHandler.stop(event.timestamp);
                tabSessionHandler.storeDuration();
                tabSessionHandler.start(null);
                tabSessionHandler.stop(null);
            }
        }

        if (event.newTab != null) {
            String tabName = event.newTab;
            TabSessionHandler tabSessionHandler = mSessionalUseMap.get(tabName);
            // Tabs are created on first visit, so only tabs shown in this session are reported.
            if (tabSessionHandler == null) {
                tabSessionHandler = new TabSessionHandler(tabName);
                mSessionalUseMap.put(tabName, tabSessionHandler);
            }
            tabSessionHandler.start(event.timestamp);
        }
    }

    private void reportSessionalUsage() {

        for (TabSessionHandler tabSessionHandler : mSessionalUseMap.values()) {
            tabSessionHandler.report();
        }
        mSessionalUseMap.clear();

    }

    public void shutdown(){
        // Reporting passes mService to each event, so it must happen before the service reference
        // is cleared.
        if (mSessionalUseMap.size() > 0){
            Log.w(LOG_TAG, "Shutting down while sessional usages still being recorded. Reporting before shutdown...");
            reportSessionalUsage();
        }
        mService = null;
    }
    // ************************************************************************************************************ //
    // **************************************** CLASS : TabSessionHandler ***************************************** //
    // ************************************************************************************************************ //
    private final class TabSessionHandler {

        private final String mTabName;
        private Long mStartTimestamp;
        private Long mStopTimestamp;
        private Long mDuration;


        public TabSessionHandler(String tabName) {
            mTabName = tabName;
            mDuration = 0L;
        }

        public void start(Long timestamp) {
            mStartTimestamp = timestamp;
        }

        public void stop(Long timestamp) {
            mStopTimestamp = timestamp;
        }

        public void storeDuration() {

            if (mStartTimestamp != null && mStopTimestamp != null) {
                mDuration += mStopTimestamp - mStartTimestamp;
            }
        }

        // ******************************************* REPORTING_METHODS ******************************************** //
        public void report() {
            // A tab still showing when the session ends is stopped at the current time. For
            // example, a tab started at 10000 and reported at 12500 adds 2500 ms.
            if(mStartTimestamp != null && mStopTimestamp == null) {
                mStopTimestamp = System.currentTimeMillis();
            }
            storeDuration();
            // The long total is narrowed with intValue, which gives the exact value only for
            // totals up to Integer.MAX_VALUE ms, about 24.8 days.
            SessionalTabUseEvent.fire(mService, mTabName, mSessionStartTime, mDuration.intValue());
        }
    }
}
