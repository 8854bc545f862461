/*
 * Callback interface with two no-argument hooks, one for a service connecting and one for it
 * disconnecting.
 */
package com.garrobex.hybridagentclient;

public interface IHybridAgentServiceConnection {
    void onServiceConnected();
    void onServiceDisconnected();
}
