/*
 * Stand-in for the device's sync manager behind the "content" system service, for the part that
 * Robolectric's ContentResolver leaves to it: the syncs that are queued and not started yet. The
 * queue is kept for the process, as the ContentResolver keeps the service once it has it.
 */
package stubs.pim;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.IContentService;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncManager {
    private static final Set<String> sPending = ConcurrentHashMap.newKeySet();

    /**
     * Starts the service with an empty queue.
     */
    public static void install() {
        sPending.clear();
        ShadowServiceManager.addBinderService("content", IContentService.class,
                ReflectionHelpers.createDelegatingProxy(IContentService.class, new SyncManager()));
    }

    /**
     * Queues a sync of the account's data of the authority, as another app's request does.
     */
    public static void queue(Account account, String authority) {
        sPending.add(account + authority);
    }

    public boolean isSyncPendingAsUser(Account account, String authority, ComponentName component, int userId) {
        return sPending.contains(account + authority);
    }
}
