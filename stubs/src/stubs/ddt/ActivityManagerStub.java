package stubs.ddt;

import android.app.IActivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;

/**
 * Stand-in for the device's activity manager as ServiceManager "activity" gives it: it opens a
 * content URI for reading through the provider that serves it; its other calls do nothing.
 */
public class ActivityManagerStub {

    public static void install() {
        ShadowServiceManager.addBinderService("activity", IActivityManager.class,
                ReflectionHelpers.createDelegatingProxy(IActivityManager.class, new ActivityManagerStub()));
    }

    public ParcelFileDescriptor openContentUri(String uriString) throws FileNotFoundException {
        return RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(Uri.parse(uriString), "r");
    }
}
