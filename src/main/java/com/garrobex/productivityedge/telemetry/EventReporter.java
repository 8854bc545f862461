/*
 * Sends app telemetry events and crash diagnostics through the DDT library. The first constructor
 * call that can read the package version creates the shared ClientInfo and initializes DDT; until
 * that happens, both report paths skip sending. report sends only while the service's session
 * handler has an active session, and it hands each event to that handler first so tab timing stays
 * current. shutdown clears the shared state so that a later instance initializes DDT again.
 */
package com.garrobex.productivityedge.telemetry;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.ddt.telemetry.ClientInfo;
import com.garrobex.ddt.telemetry.StructuredEventBuilder;
import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.DDT;
import com.garrobex.ddt.uapi.DDTError;
import com.garrobex.ddt.uapi.DiagnosticsEventBuilder;
import com.garrobex.ddt.uapi.Event;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.ReportableEvent;

public class EventReporter {

    private static final String LOG_TAG = "EventReporter";

    private static final String CLIENT_APPLICATION_NAME = "com_garrobex_productivity_edge";

    private EdgeService mService;
    /**
     * Static, so every instance shares it. Non-null means DDT was initialized; it stays null if
     * the version lookup failed, which lets the next constructor try again.
     */
    private static ClientInfo sClientInfo = null;
    /**
     * Used for both the diagnostics header and its attachment, which ties the two together.
     */
    private static final int DIAGNOSTICS_CONTENT_ID = 0x0103;

    public EventReporter(EdgeService context){
        // Every instance keeps its service; only the first one initializes DDT.
        mService = context;
        if (sClientInfo == null){
            String version = null;
            Application app = context.getApplication();
            if (app != null) {
                PackageManager pkgManager = app.getPackageManager();
                PackageInfo pkgInfo;
                try {
                    pkgInfo = pkgManager.getPackageInfo(app.getPackageName(), 0);
                    version = pkgInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(LOG_TAG, "could not get package info");
                }
            }
            if (version != null) {
                sClientInfo = new ClientInfo(CLIENT_APPLICATION_NAME, version);
                DDT.init(app);
            } else {
                Log.e(LOG_TAG, "telemetry reporter did not initialize");
            }
        }
    }

    public void report(ReportableEvent event){
        // A missing service, no active session or a null event each drops the event without
        // touching the session handler.
        if (mService == null || !mService.getSessionHandler().isSessionActive() || event == null) {
            return;
        }
        // Runs before the bundle check, so tab timing is recorded even when the event gives no
        // bundle or DDT is not initialized.
        mService.getSessionHandler().handleEdgeSession(event);
        Bundle bundle = event.toBundle();
        if (bundle == null) return;
        if (sClientInfo != null){
            StructuredEventBuilder builder =
                    new StructuredEventBuilder(sClientInfo, event.category, event.action);
            // The keys label, source and property become string fields, value is read as an int,
            // and every other key is copied as a named attribute with its raw value.
            for (String key : bundle.keySet()){
                switch (key){
                    case "label": {
                        builder.setLabel(bundle.getString(key));
                        break;
                    }
                    case "source":
                        builder.setSource(bundle.getString(key));
                        break;
                    case "property":
                        builder.setProperty(bundle.getString(key));
                        break;
                    case "value":
                        builder.setValue(bundle.getInt(key));
                        break;
                    default:builder.setAttribute(key, bundle.get(key));
                        break;
                }
            }
            try {
                boolean success = builder.build().sendEvent();
                if (!success) Log.w(LOG_TAG, "Send event failed");
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Could not send event.");
            } catch (EventValidationException e) {
                Log.w(LOG_TAG, "Could not validate event.");
            }
        }
    }

    /**
     * Sends a diagnostics report in two steps: first a header event, then an attachment that uses
     * the id from the header's send result. The attachment asks for the logcat dump plus a string
     * entry holding the exception message.
     */
    public void reportUncaughtJavaExceptions(String javaExceptionMessage) {
        if (sClientInfo != null && mService != null){
            Event event = DiagnosticsEventBuilder.createEventHeader(DIAGNOSTICS_CONTENT_ID);
            try {
                if (event == null) {
                    Log.w(LOG_TAG, "unable to generate event.");
                    return;
                } else {
                    DDTError retn = DDT.send(event);
                    if (retn != DDTError.NO_ERROR){
                        Log.w(LOG_TAG, "send event failed with error: " + retn.toString());
                        return;
                    }
                    // On NO_ERROR, the code reads the result's description as the numeric id of
                    // the header event, and the attachment must reference that id.
                    long euid = Long.parseLong(retn.getDescription());
                    event = DiagnosticsEventBuilder.createEventAttachment(DIAGNOSTICS_CONTENT_ID,
                            euid,
                            "['logcat://all -v threadtime -d -t 35000 *:v', 'string://exceptionLog.txt/"
                                    + javaExceptionMessage + "']");

                    if (event == null) {
                        Log.w(LOG_TAG, "unable to generate event attachment. ");
                    } else {
                        retn = DDT.send(event);
                        if (retn != DDTError.NO_ERROR){
                            Log.w(LOG_TAG, "send event failed with error: " + retn.toString());
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "telemetry reporter did not initialize");
        }
    }

    /**
     * After this, report and reportUncaughtJavaExceptions do nothing on this instance, and the
     * next EventReporter built reinitializes DDT.
     */
    public void shutdown() {
        sClientInfo = null;
        mService = null;
        DDT.shutdown();
    }
}
