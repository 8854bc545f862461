/*
 * Stand-in for the data graph provider (com.garrobex.datagraph.provider): entities (e.g. the call
 * log groups) and the typed links from one entity to another.
 */
package stubs.pim;

import stubs.TableProvider;

public class DataGraphProvider extends TableProvider {

    public static DataGraphProvider register() {
        return register(DataGraphProvider.class, "com.garrobex.datagraph.provider");
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE entity (_id INTEGER PRIMARY KEY, account_id INTEGER, mime_type TEXT, duid TEXT,"
                        + " uri TEXT, timestamp INTEGER, state INTEGER, primary_text TEXT, secondary_text TEXT,"
                        + " tertiary_text TEXT, primary_count INTEGER, secondary_count INTEGER, system_extras TEXT)",
                "CREATE TABLE link (_id INTEGER PRIMARY KEY, from_entity_uri TEXT, to_entity_uri TEXT,"
                        + " link_type INTEGER)"
        };
    }
}
