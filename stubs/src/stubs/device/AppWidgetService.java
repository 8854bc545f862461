package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's app widget service and the widget providers of its apps. Every
 * context's AppWidgetManager talks to the one service (Robolectric keeps a manager per context, so
 * each answers from the application's): it lists the providers installed for a user, binds ids to
 * providers, allocates ids device-wide from 1, shows a bound widget's initial layout in its host
 * view, starts a provider's configure screen, drops a deleted id's binding and, after a restore,
 * binds new ids and tells the host. src/test/resources/robolectric.properties installs the shadows.
 */
public class AppWidgetService {
    private static int sNextId = 1;

    /**
     * Installs the widget providers that the device's apps hold, one per row: "provider" and, for
     * one with a configure screen, "configure" (flattened component names), "label", "minWidth"
     * and "minHeight" in dp, "resizeMode" and "preview", the colour of its preview image. Each
     * shows the framework's one-line layout as its initial layout.
     */
    public static void install(Context context, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            float density = context.getResources().getDisplayMetrics().density;
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = ComponentName.unflattenFromString(row.getString("provider"));
            String pkg = info.provider.getPackageName();
            info.providerInfo = new ActivityInfo();
            info.providerInfo.packageName = pkg;
            info.providerInfo.name = info.provider.getClassName();
            info.providerInfo.nonLocalizedLabel = info.label = row.getString("label");
            info.providerInfo.applicationInfo = new ApplicationInfo();
            info.providerInfo.applicationInfo.packageName = pkg;
            info.providerInfo.applicationInfo.uid = Process.FIRST_APPLICATION_UID + i;
            info.minWidth = Math.round(row.getInt("minWidth") * density);
            info.minHeight = Math.round(row.getInt("minHeight") * density);
            info.resizeMode = row.optInt("resizeMode");
            info.initialLayout = android.R.layout.simple_list_item_1;
            info.previewImage = 1;
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                PackageInfo packageInfo = new PackageInfo();
                packageInfo.packageName = pkg;
                packageInfo.applicationInfo = info.providerInfo.applicationInfo;
                shadowOf(context.getPackageManager()).installPackage(packageInfo);
            }
            if (row.has("configure")) {
                info.configure = ComponentName.unflattenFromString(row.getString("configure"));
                shadowOf(context.getPackageManager()).addActivityIfNotPresent(info.configure);
            }
            Bitmap preview = Bitmap.createBitmap(info.minWidth, info.minHeight, Bitmap.Config.ARGB_8888);
            preview.eraseColor(Color.parseColor(row.getString("preview")));
            shadowOf(context.getPackageManager()).addDrawableResolution(pkg, info.previewImage,
                    new BitmapDrawable(context.getResources(), preview));
            Manager.device().addInstalledProvider(info);
        }
    }

    /**
     * Restores a host's widgets as the device does after a backup is restored: each old id gets a
     * new one bound to the same provider, and the host's app is told both.
     */
    public static int[] restoreHost(Context context, int hostId, int... oldIds) {
        int[] newIds = new int[oldIds.length];
        for (int i = 0; i < oldIds.length; i++) {
            newIds[i] = sNextId++;
            Manager.device().bindAppWidgetId(newIds[i], Manager.device().getAppWidgetInfo(oldIds[i]).provider);
            WidgetHost.unbind(oldIds[i]);
        }
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
                .setPackage(context.getPackageName()).putExtra(AppWidgetManager.EXTRA_HOST_ID, hostId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, oldIds)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, newIds));
        return newIds;
    }

    /**
     * Its user answers the screen that an activity started for a widget: the device's bind dialog
     * binds the widget when allowed, a provider's configure screen sets it up; either returns the
     * widget's id to the activity.
     */
    public static void answer(Activity activity, boolean ok) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        int id = request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (ok && AppWidgetManager.ACTION_APPWIDGET_BIND.equals(request.intent.getAction())) {
            Manager.device().bindAppWidgetId(id,
                    request.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName.class));
        }
        shadowOf(activity).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /**
     * Every context's AppWidgetManager: it answers from the application's, which holds the
     * service's providers and bindings.
     */
    @Implements(AppWidgetManager.class)
    public static class Manager extends ShadowAppWidgetManager {

        static Manager device() {
            return Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        }

        @Implementation
        protected List<AppWidgetProviderInfo> getInstalledProvidersForProfile(UserHandle user) {
            if (this != device()) {
                return device().getInstalledProvidersForProfile(user);
            }
            List<AppWidgetProviderInfo> providers = new ArrayList<>(super.getInstalledProvidersForProfile(user));
            for (AppWidgetProviderInfo info : getInstalledProviders()) {
                if (info.getProfile().equals(user) && !providers.contains(info)) {
                    providers.add(info);
                }
            }
            return providers;
        }

        @Implementation
        protected AppWidgetProviderInfo getAppWidgetInfo(int appWidgetId) {
            return this == device() ? super.getAppWidgetInfo(appWidgetId) : device().getAppWidgetInfo(appWidgetId);
        }

        @Implementation
        protected boolean bindAppWidgetIdIfAllowed(int appWidgetId, UserHandle user, ComponentName provider,
                Bundle options) {
            return device().bindAppWidgetIdIfAllowed(appWidgetId, provider, options);
        }

        @Resetter
        public static void resetService() {
            ShadowAppWidgetManager.reset();
            sNextId = 1;
        }
    }

    /**
     * An app's widget host: ids come from the service, and a created view shows the provider's
     * initial layout with its label, as a device shows it until the provider's views arrive.
     */
    @Implements(AppWidgetHost.class)
    public static class WidgetHost extends ShadowAppWidgetHost {

        static void unbind(int appWidgetId) {
            ReflectionHelpers.<Map<Integer, ?>>getField(Manager.device(), "widgetInfos").remove(appWidgetId);
        }

        @Implementation
        protected int allocateAppWidgetId() {
            return sNextId++;
        }

        @Implementation
        protected AppWidgetHostView createView(Context context, int appWidgetId, AppWidgetProviderInfo info) {
            AppWidgetHostView view = super.createView(context, appWidgetId, info);
            RemoteViews views = new RemoteViews(info.provider.getPackageName(), info.initialLayout);
            views.setTextViewText(android.R.id.text1, info.label);
            views.setTextColor(android.R.id.text1, Color.BLACK);
            views.setInt(android.R.id.text1, "setBackgroundColor", Color.LTGRAY);
            view.updateAppWidget(views);
            return view;
        }

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            unbind(appWidgetId);
        }

        @Implementation
        protected void startAppWidgetConfigureActivityForResult(Activity activity, int appWidgetId,
                int intentFlags, int requestCode, Bundle options) {
            activity.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(Manager.device().getAppWidgetInfo(appWidgetId).configure)
                    .addFlags(intentFlags).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                    requestCode, options);
        }
    }
}
