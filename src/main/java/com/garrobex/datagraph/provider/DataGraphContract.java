package com.garrobex.datagraph.provider;

import android.net.Uri;

/**
 * Contract of the data graph provider: entities (e.g. call log groups) and the links between them.
 */
public final class DataGraphContract {

    /**
     * Constants only; never instantiated.
     */
    private DataGraphContract() {
    }

    /**
     * The authority of the provider
     */
    public static final String AUTHORITY = "com.garrobex.datagraph.provider";

    /**
     * Entity rows: account_id, mime_type, duid, uri, timestamp, state, the texts and counts shown
     * and system_extras.
     */
    public static final Uri ENTITY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entity");

    /**
     * Link rows: from_entity_uri, to_entity_uri and link_type.
     */
    public static final Uri LINK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/link");
}
