package com.garrobex.ddt;

/** The diagnostics daemon (ServiceManager "diagnosticsd"). */
interface IDiagnosticsDaemon {
    /** Starts logging of the given kind into path; returns the log id. */
    int startShellLogging(int type, String path);
    void stopShellLogging(int logId);
    /** Writes the kernel logs to fd; -1 on failure. */
    int dumpKernelLogs(in ParcelFileDescriptor fd);
}
