package com.garrobex.util;

import android.os.Process;

/**
 * Support for the certificate validation: ends this process when a check fails.
 */
public class ValidationSupport {

    public void die() {
        Process.killProcess(Process.myPid());
    }
}
