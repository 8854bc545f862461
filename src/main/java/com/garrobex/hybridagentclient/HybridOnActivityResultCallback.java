package com.garrobex.hybridagentclient;

import android.content.Intent;

/**
 * Used as callback for host to control onActivityResult().
 */

public interface HybridOnActivityResultCallback {
    /**
     * Same parameters as Activity.onActivityResult: request code, result code and result Intent.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
