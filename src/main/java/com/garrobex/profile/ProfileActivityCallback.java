package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.hybridagentclient.HybridOnActivityResultCallback;

import java.lang.reflect.Method;

/**
 * Hands the result of an activity started for result in another profile to the activity that
 * asked for it: its {@link Activity#onActivityResult} runs on its UI thread with the same
 * request code, as for a result from its own profile.
 */
public class ProfileActivityCallback implements HybridOnActivityResultCallback {
    private static final String TAG = "ProfileActivityCallback";

    private final Context mContext;

    public ProfileActivityCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (!(mContext instanceof Activity)) {
            Log.w(TAG, "No activity to take the result of request " + requestCode);
            return;
        }
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(() -> {
            try {
                // onActivityResult is protected; the framework alone calls it.
                Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
                method.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Result of request " + requestCode + " not delivered", e);
            }
        });
    }
}
