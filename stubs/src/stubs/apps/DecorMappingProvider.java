package stubs.apps;

import com.garrobex.account.registry.MimetypeRegistryContract;

import stubs.TableProvider;

/**
 * Stand-in for the account registry's decor mapping,
 * content://com.garrobex.account.registry/decor_mapping: one row per decor element of an
 * account's list items of a mimetype in an item state (element_type 0 = icon, element_position
 * 0 = primary icon, element_resource_id a drawable of package_name).
 */
public class DecorMappingProvider extends TableProvider {

    /**
     * Installs a registry under the given authorities ("10@com.garrobex.account.registry" for
     * profile 10's), or under com.garrobex.account.registry.
     */
    public static DecorMappingProvider register(String... authorities) {
        return register(DecorMappingProvider.class,
                authorities.length == 0 ? new String[] {MimetypeRegistryContract.AUTHORITY} : authorities);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE decor_mapping (_id INTEGER PRIMARY KEY, account_id INTEGER NOT NULL,"
                        + " mime_type TEXT NOT NULL, element_type INTEGER NOT NULL DEFAULT 0,"
                        + " element_position INTEGER NOT NULL DEFAULT 0, element_resource_id INTEGER NOT NULL,"
                        + " item_state INTEGER NOT NULL DEFAULT 0, package_name TEXT NOT NULL)"};
    }
}
