package com.garrobex.ddt.uapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserManager;
import android.provider.Settings;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;

import org.json.JSONObject;

/**
 * Sends the telemetry events of one user to the diagnostics service, reached like
 * {@link DiagnosticsAgent} reaches it: through the service manager, else by binding the
 * diagnostics app service. It also answers the consent and authorisation checks DDT makes
 * before sending.
 * <p>
 * DDT creates the managed agent itself; an app adds unmanaged ones, one per user, with
 * {@link DDT#addUserTelemetryAgent}.
 * </p>
 */
public class TelemetryAgent extends ContextWrapper {

    private static final String LOG_TAG = "apiDDT";

    private static final String DIAG_APP_SERVICE_PKG = "com.garrobex.infrastructure";
    private static final String DIAG_APP_SERVICE_CLASS = "com.garrobex.ddt.diagnostics.DiagnosticsService";

    /** Secure setting the user's telemetry consent is stored in, 1 when granted. */
    private static final String CONSENT_SETTING = "bbry_telemetry_consent";
    /** App restriction by which a profile's admin allows telemetry. */
    private static final String RESTRICTION_TELEMETRY_ALLOWED = "telemetry_allowed";

    private final boolean mManaged;
    private IDiagnosticService mService = null;
    private boolean mBound = false;
    private boolean mTelemetrySvcInitFailed = false;
    /** Cleared once the service refuses this app with a SecurityException. */
    private boolean mAuthorized = true;

    /**
     * Creates a managed agent.
     *
     * @param base application context
     */
    public TelemetryAgent(Context base) {
        this(base, true);
    }

    /**
     * @param base context of the user whose events this agent sends
     * @param managed false for an agent the app adds with {@link DDT#addUserTelemetryAgent}
     */
    public TelemetryAgent(Context base, boolean managed) {
        super(base);
        mManaged = managed;
    }

    public boolean isManaged() {
        return mManaged;
    }

    /**
     * Takes the diagnostics service from the service manager, if it is registered there.
     */
    public void init() {
        mTelemetrySvcInitFailed = false;
        mAuthorized = true;
        try {
            mService = DiagnosticServiceManager.getDiagnosticService();
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Binds the diagnostics app service when the service manager gave none.
     *
     * @return false if the service can be reached neither way
     */
    public boolean bind() {
        if (mService == null && !mBound) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(DIAG_APP_SERVICE_PKG, DIAG_APP_SERVICE_CLASS));
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.toString());
            }
        }
        mTelemetrySvcInitFailed = mService == null && !mBound;
        return !mTelemetrySvcInitFailed;
    }

    public void unbind() {
        if (mBound) {
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Logger.e(LOG_TAG, e.toString());
            }
            mBound = false;
        }
        mService = null;
    }

    /**
     * @return true if the diagnostics service could be reached neither through the service
     * manager nor by binding
     */
    public boolean getTelemetrySvcInitFailed() {
        return mTelemetrySvcInitFailed;
    }

    /**
     * @return true if the user granted telemetry consent
     */
    public boolean getConsent() {
        return Settings.Secure.getInt(getContentResolver(), CONSENT_SETTING, 0) == 1;
    }

    /**
     * @return true if the profile's admin allows telemetry through this app's restrictions
     */
    public boolean getAppRestrictionAllowed() {
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        return um != null && um.getApplicationRestrictions(getPackageName())
                .getBoolean(RESTRICTION_TELEMETRY_ALLOWED, false);
    }

    /**
     * @return false once the diagnostics service has refused this app
     */
    public boolean isAuthorized() {
        return mAuthorized;
    }

    /**
     * Sends the event, its type with the telemetry bit and its attributes as a JSON object, in
     * this app's name.
     *
     * @param event the telemetry event
     * @return NO_ERROR, or the error that stopped it
     */
    public DDTError sendEvent(Event event) {
        IDiagnosticService service = mService;
        if (service == null) {
            Logger.e(LOG_TAG, "Telemetry service is not bound");
            return DDTError.BIND_TO_SERVICE_ERROR;
        }
        try {
            long euid = service.send(event.getEventTypeId() | Event.TELEMETRY_EVENTTYPE_MASK, 0, 0, 0, 0,
                    getPackageName(), new JSONObject(event.getSerializableAttrs()).toString());
            return euid == 0 ? DDTError.SEND_EVENT_ERROR : DDTError.NO_ERROR;
        } catch (RemoteException e) {
            Logger.e(LOG_TAG, e.toString());
            return DDTError.SEND_REMOTE_EXCEPTION_ERROR;
        } catch (SecurityException e) {
            Logger.e(LOG_TAG, e.toString());
            mAuthorized = false;
            return DDTError.SEND_SECURITY_EXCEPTION_ERROR;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A service taken from the service manager is kept.
            if (mService == null) {
                mService = IDiagnosticService.Stub.asInterface(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
}
