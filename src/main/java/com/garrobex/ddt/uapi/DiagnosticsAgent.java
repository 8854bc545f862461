/*
 * Connects an application context to a diagnostics service and forwards events to it. bind first
 * asks the service manager for the service and, if that yields nothing, binds to the diagnostics
 * app service; the connection callback then fills the shared mService and mBound fields. send
 * needs mBound set. It either appends commands to an earlier event, when the event carries an
 * "euid", or submits a new event built from its type id, up to four detail integers, the caller's
 * package name and the commands. isDiagnosticsEnabled and unbind work on the same two fields.
 */
package com.garrobex.ddt.uapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal helper class for handling the communication between the
 * API and the diagnostics framework.
 */
class DiagnosticsAgent extends ContextWrapper {

    private static final String LOG_TAG = "apiDDT";

    private static final String DIAG_APP_SERVICE_PKG = "com.garrobex.infrastructure";
    private static final String DIAG_APP_SERVICE_CLASS = "com.garrobex.ddt.diagnostics.DiagnosticsService";

    private static final int INVALID_EVENT_TYPE = 0;

    /**
     * Set only when a service object is held through either bind path; send refuses every event
     * while this is false, even if mService is non-null.
     */
    private boolean mBound = false;
    private IDiagnosticService mService = null;

    /**
     * Creates the agent for the given context.
     *
     * @param base - Interface for global information about an application environment
     */
    DiagnosticsAgent(Context base) {
        super(base);
    }

    /**
     * Establishes a connection to the Diagnostics Service, either directly through the
     * service manager or by binding to the diagnostics app service.
     * @return true if successful, false otherwise
     */
    public boolean bind() {
        boolean success = true;
        try {
            mService = DiagnosticServiceManager.getDiagnosticService();
        } catch (Exception e) {
            // A failure here is only logged; control falls through to binding the app service
            // because mService is still null.
            Logger.e(LOG_TAG, e.toString());
        }

        if (mService != null) {
            mBound = true;
        }
        else {
            try{
                Intent intent = getDiagnosticsServiceIntent();
                // Binding is asynchronous, so mService and mBound are set later in
                // onServiceConnected. A send issued before that callback returns
                // BIND_TO_SERVICE_ERROR. success becomes false only when this call throws.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            catch (Exception e) {
                Logger.e(LOG_TAG, e.toString());
                success = false;
            }
        }

        return success;
    }

    /**
     * Releases the app service bound by bind(). Without such a bind, unbindService refuses the
     * connection and only the held service is dropped.
     */
    public void unbind() {
        try {
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Logger.e(LOG_TAG, e.toString());
        }
        mService = null;
        mBound = false;
    }

    /**
     * Sends the event to the Diagnostics Service, or appends its commands to an
     * existing event when the event carries an "euid" attribute.
     *
     * @param event the event to send
     * @return NO_ERROR on success (with the euid as description for new events), an error otherwise
     */
    public DDTError send(Event event) {
        DDTError ret = DDTError.NO_ERROR;

        int type = INVALID_EVENT_TYPE;
        int d0 = 0;
        int d1 = 0;
        int d2 = 0;
        int d3 = 0;
        long euid;

        if (event == null) {
            Logger.e(LOG_TAG, "Event is null");
            ret = DDTError.EVENT_DATA_ERROR;
        }
        else if (!mBound){
            Logger.e(LOG_TAG, "Diagnostics service is not bound");
            ret = DDTError.BIND_TO_SERVICE_ERROR;
        }
        else {
            String udCmd = null;
            // "cmds" must be a String; any other type yields EVENT_DATA_ERROR, and the ret check
            // below skips all further steps.
            Object attr = event.getAttribute("cmds");
            if (attr != null) {
                try {
                    udCmd = (String) attr;
                } catch (ClassCastException e) {
                    Logger.e(LOG_TAG, e.getMessage());
                    ret = DDTError.EVENT_DATA_ERROR;
                }
            }

            if (ret == DDTError.NO_ERROR) {
                // The presence of "euid" selects the path: append commands to that existing event,
                // otherwise create a new event.
                attr = event.getAttribute("euid");
                if (attr != null) {
                    try {
                        // Casting Object to long unboxes a Long only; an euid stored as an Integer
                        // throws ClassCastException and is reported as EVENT_DATA_ERROR.
                        euid = (long) attr;
                    }
                    catch (ClassCastException e) {
                        Logger.e(LOG_TAG, e.toString());
                        ret = DDTError.EVENT_DATA_ERROR;
                        return ret;
                    }

                    if (ret == DDTError.NO_ERROR) {
                        if (udCmd != null) {
                            int res;
                            try {
                                res = mService.append(euid, udCmd);
                            } catch (RemoteException e) {
                                Logger.e(LOG_TAG, e.toString());
                                ret = DDTError.SEND_REMOTE_EXCEPTION_ERROR;
                                return ret;
                            } catch (SecurityException e) {
                                Logger.e(LOG_TAG, e.toString());
                                ret = DDTError.SEND_SECURITY_EXCEPTION_ERROR;
                                return ret;
                            } catch (Exception e) {
                                Logger.e(LOG_TAG, e.toString());
                                ret = DDTError.SEND_EVENT_ERROR;
                                return ret;
                            }

                            // The service signals a failed append with -1; any other result leaves
                            // ret at NO_ERROR.
                            if (res == -1) {
                                Logger.e(LOG_TAG, "Failed to append diagnostics event");
                                ret = DDTError.SEND_EVENT_ERROR;
                            }
                        }
                        else {
                            Logger.e(LOG_TAG, "Missing command for append data");
                            ret = DDTError.EVENT_DATA_ERROR;
                        }
                    }
                }
                else {
                    // The diagnostics and telemetry bits are stripped. For example, an event
                    // created as 0x80000000 | 42 sends type 42.
                    type = event.getEventTypeId();
                    List<Integer> details = null;
                    attr = event.getAttribute("details");
                    if (attr != null) {
                        try {
                            // The cast only requires an ArrayList, so a LinkedList of Integers is
                            // rejected with EVENT_DATA_ERROR.
                            details = (ArrayList<Integer>) attr;
                        } catch (ClassCastException e) {
                            Logger.e(LOG_TAG, "Unsupported list format, use ArrayList<Integer>");
                            ret = DDTError.EVENT_DATA_ERROR;
                            return ret;
                        }
                    }

                    // An absent or empty list leaves all four details at 0, and a list of one to
                    // three entries is rejected. Entries past the fourth are ignored, so
                    // [5,6,7,8,9] sends 5, 6, 7, 8.
                    if (details != null && !details.isEmpty()) {
                        if (details.size() < 4) {
                            Logger.e(LOG_TAG, "Details list must hold at least four entries");
                            ret = DDTError.EVENT_DATA_ERROR;
                            return ret;
                        }
                        d0 = details.get(0);
                        d1 = details.get(1);
                        d2 = details.get(2);
                        d3 = details.get(3);
                    }

                    // The package name comes from this wrapper's base context, so it identifies
                    // the application that created the agent.
                    String appPackageName = getApplicationInfo().packageName;

                    try {
                        // A new event returns its euid from the service, and 0 is treated as
                        // failure below.
                        euid = mService.send(type, d0, d1, d2, d3, appPackageName, udCmd);
                    } catch (RemoteException e) {
                        Logger.e(LOG_TAG, e.toString());
                        ret = DDTError.SEND_REMOTE_EXCEPTION_ERROR;
                        return ret;
                    } catch (SecurityException e) {
                        Logger.e(LOG_TAG, e.toString());
                        ret = DDTError.SEND_SECURITY_EXCEPTION_ERROR;
                        return ret;
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, e.toString());
                        ret = DDTError.SEND_EVENT_ERROR;
                        return ret;
                    }

                    if (euid == 0) {
                        Logger.e(LOG_TAG, "Failed to send diagnostics event");
                        ret = DDTError.SEND_EVENT_ERROR;
                    }
                    else {
                        // The euid is returned as the description text, e.g. "1234", so the caller
                        // can later pass it to createEventAttachment.
                        ret.setDescription(Long.toString(euid));
                    }
                }
            }
        }
        return ret;
    }

    private Intent getDiagnosticsServiceIntent() {
        // Create the Intent to bind to the Diagnostics Service
        Intent serviceIntent = null;
        serviceIntent = new Intent();
        // An explicit component lets the intent address the service without an intent filter.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets it match the package even while that package is
        // stopped.
        serviceIntent.setComponent(new ComponentName(DIAG_APP_SERVICE_PKG, DIAG_APP_SERVICE_CLASS));
        serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return serviceIntent;
    }

    /**
     * Queries the Diagnostics Service whether diagnostics are enabled.
     *
     * @return the service's answer, or -1 on error
     */
    public int isDiagnosticsEnabled() {
        // -1 is returned whenever no answer is obtained. This includes the manager returning null,
        // since the call below then throws and the catch block handles it.
        int ret = -1;
        try {
            if(mService != null) {
                ret = mService.diagnosticsEnabled();
            }
            else {
                // The fetched service is cached in mService but mBound is left unchanged, so send
                // still refuses events until bind succeeds.
                mService = DiagnosticServiceManager.getDiagnosticService();
                ret = mService.diagnosticsEnabled();
            }
        }
        catch(Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    private final ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // called when binding
            Logger.i(LOG_TAG, "onServiceConnected");
            // A service already obtained from the service manager is kept; the bound binder is
            // adopted only when none is held.
            if (mService == null)
            {
                mService = IDiagnosticService.Stub.asInterface(service);
                mBound = true;
                Logger.i(LOG_TAG, "Diagnostics app service bound");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Logger.i(LOG_TAG, "onServiceDisconnected");
            // Clearing both fields makes send report BIND_TO_SERVICE_ERROR until the service
            // reconnects, and makes isDiagnosticsEnabled fall back to the service manager.
            mService = null;
            mBound = false;
        }
    };
}
