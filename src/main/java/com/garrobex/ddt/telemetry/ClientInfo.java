package com.garrobex.ddt.telemetry;

/**
 * Telemetry client information.
 */
public class ClientInfo {

    /**
     * Both fields are fixed at construction and are not checked here. A null or empty name or
     * version fails build() with -2 or -3.
     */
    private final String mApplicationVersion;
    private final String mApplicationName;

    /**
     * @param applicationName The name of the client application
     * @param applicationVersion The version of the client application
     */
    public ClientInfo(String applicationName, String applicationVersion) {
        this.mApplicationVersion = applicationVersion;
        this.mApplicationName = applicationName;
    }

    /**
     * @return application name
     */
    public String getApplicationName() {
        return mApplicationName;
    }

    /**
     * @return application version
     */
    public String getApplicationVersion() {
        return mApplicationVersion;
    }
}
