package stubs.device;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

/**
 * Stand-in for the device's package manager service where Robolectric's differs from it: an
 * intent that names no component but carries a selector (Intent.makeMainSelectorActivity)
 * resolves by its selector, as Android resolves it. src/test/resources/robolectric.properties
 * installs the shadow.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageManagerService extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        return super.queryIntentActivities(intent.getComponent() == null && intent.getSelector() != null
                ? intent.getSelector() : intent, flags);
    }
}
