/*
 * Forwards the OEM unlock enabled query to a PersistentDataBlockManager cast from an untyped
 * object.
 */
package bb.aosp21.android.service.persistentdata;

import android.service.persistentdata.PersistentDataBlockManager;

public class BbPersistentDataBlockManager {

    private PersistentDataBlockManager mPersistentDataBlockManager;

    /**
     * A null passes the cast; any other type throws ClassCastException here, not at the first
     * query.
     */
    public BbPersistentDataBlockManager(Object manager) {
        mPersistentDataBlockManager = (PersistentDataBlockManager) manager;
    }

    public boolean getOemUnlockEnabled() {
        return mPersistentDataBlockManager.getOemUnlockEnabled();
    }

}
