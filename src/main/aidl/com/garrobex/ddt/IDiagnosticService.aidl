package com.garrobex.ddt;

/** The diagnostics service (ServiceManager "diagnostics", or the diagnostics app's bound service). */
interface IDiagnosticService {
    /** Records an event; returns its euid, 0 if refused. */
    long send(int etype, int d1, int d2, int d3, int d4, String creator_id, String cmnds);
    /** Appends commands to event euid; -1 on failure. */
    int append(long euid, String cmnds);
    int append_log(long euid, int ltype, String utf);
    ParcelFileDescriptor open(long euid, String file, String guid);
    int send_file(long euid, in ParcelFileDescriptor fd, String guid, long offset);
    String get_guid(long euid);
    String get_sysvars();
    /** Runs an admin command ("configure", "configure_set {json}") and returns its JSON reply. */
    String admin(String cmnds);
    int diagnosticsEnabled();
}
