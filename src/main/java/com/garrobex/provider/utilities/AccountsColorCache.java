/*
 * Caches account colors by id and empties the cache whenever account data changes. The constructor
 * registers this object as a content observer on the account URI for each profile, onChange clears
 * every entry, and getAccountColor loads missing colors by querying all profiles. Call clean when
 * the cache is no longer needed so the observer is unregistered from each profile.
 */
package com.garrobex.provider.utilities;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.util.LongSparseArray;

import com.garrobex.common.Logging;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountContract;

public class AccountsColorCache extends ContentObserver {

    private Context mContext;
    private LongSparseArray<Integer> mColors;
    static final int DEFAULT_VALUE = -1;


    public AccountsColorCache(Context context){
        // A null Handler means onChange is called directly rather than posted to a Handler.
        super(null);
        this.mContext = context;
        this.mColors = new LongSparseArray<Integer>();
        ProfileValue[] profiles = ProfileManager.getProfiles(mContext);
        if(profiles !=null) {
            for (ProfileValue p: profiles) {
                ProfileManager.registerContentObserver(mContext, p.mSerialNumber, AccountContract.Account.CONTENT_URI, true, this);
            }
        }

    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Any account change drops all cached colors, so each later lookup queries again.
        mColors.clear();

    }



    public int getAccountColor(long id) {
        // Absent ids yield DEFAULT_VALUE, so a stored color of -1 is never served from the cache
        // and is queried on every call.
        Integer retVal = mColors.get(id, DEFAULT_VALUE);
        int back = DEFAULT_VALUE;
        if (retVal != null) {
            back = retVal;
        }
        if (back == DEFAULT_VALUE) {
            //loading
            final ContentQuery contentQuery = AccountUtilities.getAccountColorSelectionQuery(id);
            // One cursor per profile; if several have a row, the last one's color is cached and
            // returned.
            Cursor[] csrs = ProfileManager.query(mContext, contentQuery.uri(), contentQuery.projection(), contentQuery.selection(),
                    contentQuery.selectionArgs(), contentQuery.sortOrder());
            if (csrs.length > 0) {
                for (Cursor csr : csrs) {
                    try {
                        if (csr.moveToFirst()) {
                            int backVal;
                            // Column 1 is read from the color projection; a null color is cached
                            // and returned as 0.
                            if (csr.isNull(1)) {
                                backVal = 0;
                            } else {
                                backVal = csr.getInt(1);
                            }
                            mColors.put(id, backVal);
                            back = backVal;
                        }
                    } finally {
                        csr.close();
                    }
                }
            } else {
                LogUtils.e(Logging.LOG_TAG, "%s - null database cursor", LogUtils.getMethodString());
            }
        }
        return back;
    }

    public void clean(){
        ProfileValue[] profiles = ProfileManager.getProfiles(mContext);
        for (ProfileValue p: profiles) {
            ProfileManager.unregisterContentObserver(mContext, p.mSerialNumber, this);
        }
    }

}
