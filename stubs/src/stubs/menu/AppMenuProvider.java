package stubs.menu;

import android.content.Intent;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.MenuProvider;
import com.garrobex.menu.RequestedItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for another app's menu provider, registered with the menu service as owner or guest of
 * a MIME type. It answers "getMenuItems" with the actions added by addAction whose types take in
 * the requested type, each an intent on the requested item's URI; for several items (or items
 * after earlier ones) only the actions they share; as owner it adds the items of the guests the
 * service hands it.
 */
public class AppMenuProvider extends MenuProvider {
    private final List<Object[]> mActions = new ArrayList<>();

    /**
     * Creates the provider and publishes it under each authority.
     */
    public static AppMenuProvider register(String... authorities) {
        AppMenuProvider provider = Robolectric.setupContentProvider(AppMenuProvider.class, authorities[0]);
        for (int i = 1; i < authorities.length; i++) {
            ShadowContentResolver.registerProviderInternal(authorities[i], provider);
        }
        return provider;
    }

    /**
     * Offers an action for the menu types in the mask: an intent of the given action on the item.
     */
    public AppMenuProvider addAction(int types, int menuAction, String intentAction, String label) {
        mActions.add(new Object[] {types, menuAction, intentAction, label});
        return this;
    }

    @Override
    protected ArrayList<MenuItemDetails> getMenuItems(GetMenuItemsParameters params) {
        ArrayList<MenuItemDetails> result = null;
        List<RequestedItem> previous = params.getPreviousRequestedItems();
        if (previous != null && !previous.isEmpty()) {
            result = params.getExisitingMenuItemDetails() != null
                    ? params.getExisitingMenuItemDetails() : new ArrayList<MenuItemDetails>();
        }
        for (RequestedItem item : params.getRequestedItems()) {
            ArrayList<MenuItemDetails> offered = new ArrayList<>();
            for (Object[] action : mActions) {
                int types = (Integer) action[0] & params.getType();
                if (types != 0) {
                    MenuItemDetails details = new MenuItemDetails(new Intent((String) action[2], item.getItem()),
                            (Integer) action[1], getContext().getPackageName(), (String) action[3], 0);
                    details.setType(types);
                    details.setProfile(item.getProfile());
                    offered.add(details);
                }
            }
            result = result == null ? offered : menuItemDetailsIntersectionDefault(getContext(), result, offered);
        }
        GuestMenuProviders guests = params.getGuestMenuProviders();
        for (int i = 0; i < guests.getCount(); i++) {
            result.addAll(guests.getMenuItems(getContext(), i, params));
        }
        return result;
    }
}
