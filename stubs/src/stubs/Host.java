package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.PermissionHelper;
import com.garrobex.productivityedge.content.widgets.WidgetsActivity;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;

import com.google.common.collect.Multimap;

import com.garrobex.menu.MenuContract.Actions;
import com.garrobex.menu.MenuContract.Types;
import com.garrobex.menu.internal.MenuServiceRegistryContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.apps.DecorMappingProvider;
import stubs.apps.TaskProvider;
import stubs.ddt.DiagnosticServiceStub;
import stubs.device.AppWidgetService;
import stubs.device.CalendarProvider;
import stubs.device.CallLogProvider;
import stubs.device.ContactsProvider;
import stubs.device.SmsProvider;
import stubs.menu.AppMenuProvider;
import stubs.menu.MenuServiceRegistry;
import stubs.pim.AccountProvider;
import stubs.pim.MessageProvider;

/**
 * Stand-in for the device that hosts the app: it does what the device and its settings app do
 * before and while the app runs. It turns the edge on (the setting that the device's settings app
 * writes), finishes the setup wizard, gives the app the memory and the permissions a device gives
 * it, installs the stand-ins of the other apps and the device's providers, fills them from a data
 * file, sends BOOT_COMPLETED and runs the services that the app starts, as Android would.
 */
public class Host {
    public static final String EDGE_ENABLED = "bbry_productivity_edge_enable";
    public static final String REPLY_ALL = "com.garrobex.hub.action.REPLY_ALL";

    private final Application mApp;
    private final Map<String, Service> mServices = new HashMap<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Set<Intent> mLaunched = Collections.newSetFromMap(new IdentityHashMap<>());
    private int mStartId;

    public Host(Application app) {
        mApp = app;
    }

    public Application app() {
        return mApp;
    }

    /**
     * Prepares the device: the edge enabled, setup finished, 6 GB of memory, the overlay and the
     * app's runtime permissions granted, the user unlocked and the stand-ins installed.
     */
    public Host prepare() throws Exception {
        newProcess();
        // The framework reads Robolectric's clock, the app's own code the real one: set them alike.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Settings.Secure.putInt(mApp.getContentResolver(), EDGE_ENABLED, 1);
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 6L << 30;
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(mApp).grantPermissions(info.requestedPermissions);
        addPlatformPermissions(info.requestedPermissions);
        shadowOf((android.os.UserManager) mApp.getSystemService(Context.USER_SERVICE))
                .setUserState(Process.myUserHandle(), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        installStandIns();
        // The background work of AsyncTasks runs at once, as on a device whose threads are idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return this;
    }

    /**
     * Gives the platform permissions among these their info as the framework's manifest declares
     * them, with the framework's label, as the device's package manager does (in place of
     * Robolectric's few, which keep the groups of Android 9). Since Android 10 the framework puts
     * them in the group UNDEFINED, a placeholder without a label, which is left out: the app then
     * shows the permission's own label.
     */
    private void addPlatformPermissions(String[] permissions) throws Exception {
        String android = "http://schemas.android.com/apk/res/android";
        List<String> asked = Arrays.asList(permissions);
        XmlResourceParser manifest = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml");
        while (manifest.next() != XmlPullParser.END_DOCUMENT) {
            if (manifest.getEventType() == XmlPullParser.START_TAG && manifest.getName().equals("permission")
                    && asked.contains(manifest.getAttributeValue(android, "name"))) {
                PermissionInfo permission = new PermissionInfo();
                permission.name = manifest.getAttributeValue(android, "name");
                permission.packageName = "android";
                permission.protectionLevel = manifest.getAttributeIntValue(android, "protectionLevel", 0);
                permission.nonLocalizedLabel = Resources.getSystem().getText(
                        manifest.getAttributeResourceValue(android, "label", 0), null);
                shadowOf(mApp.getPackageManager()).addPermissionInfo(permission);
            }
        }
        manifest.close();
    }

    /**
     * Starts the app's process afresh, as each run on a device does: Robolectric keeps the app's
     * classes, and the event bus outlives the services that shutdown() ends, with the subscribers
     * they registered (DataAgent, the panels) still on it; so do the panels' preferences (bound to
     * the first run's data folder), the permission helper (with the consent it read) and the
     * widgets panels' list of previews (with the first run's click listener).
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(EdgeService.class, "sEventBus", null);
        ReflectionHelpers.setStaticField(BaseContent.class, "mPanelsPreferences", null);
        ReflectionHelpers.setStaticField(PermissionHelper.class, "singleton", null);
        ReflectionHelpers.setStaticField(WidgetsContent.class, "mAllWidgetsContentByProfile", null);
    }

    /**
     * Writes a global setting and tells its observers, as the settings provider does.
     */
    public Host setGlobal(String name, int value) {
        Settings.Global.putInt(mApp.getContentResolver(), name, value);
        mApp.getContentResolver().notifyChange(Settings.Global.getUriFor(name), null);
        return this;
    }

    /**
     * Sets the device's time zone and tells the apps, as AlarmManager.setTimeZone does.
     */
    public Host setTimeZone(TimeZone zone) throws Exception {
        TimeZone.setDefault(zone);
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                .putExtra(Intent.EXTRA_TIMEZONE, zone.getID()));
        return idle();
    }

    /**
     * Installs the apps whose screens the app opens: each is an activity that answers the intents
     * that app answers on a device.
     */
    protected void installApps() throws IntentFilter.MalformedMimeTypeException {
        String task = "vnd.android.cursor.item/vnd.blackberry.task";
        app("com.android.settings", ".Settings", filter(null, null, "package",
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
                filter(null, null, null, Settings.ACTION_ADD_ACCOUNT));
        app("com.android.calendar", ".AllInOneActivity",
                filter(null, "com.android.calendar", "content", Intent.ACTION_VIEW, Intent.ACTION_INSERT),
                filter(Intent.CATEGORY_APP_CALENDAR, null, null, Intent.ACTION_MAIN));
        app("com.android.contacts", ".ContactsActivity",
                filter(null, "com.android.contacts", "content", Intent.ACTION_VIEW),
                filter(null, "vnd.android.cursor.dir/raw_contact", null, Intent.ACTION_INSERT),
                filter(Intent.CATEGORY_APP_CONTACTS, null, null, Intent.ACTION_MAIN));
        app("com.android.dialer", ".DialtactsActivity", filter(null, null, "tel", Intent.ACTION_DIAL));
        app("com.android.messaging", ".ConversationActivity",
                filter(null, null, "smsto", Intent.ACTION_VIEW, Intent.ACTION_SENDTO));
        app("com.garrobex.tasks", ".ui.list.TasksListActivity",
                filter(null, task, null, Intent.ACTION_VIEW, Intent.ACTION_INSERT),
                filter(null, null, null, Intent.ACTION_MAIN));
        app("com.garrobex.hub", ".ui.IntroActivity", filter(null, null, "mailto", Intent.ACTION_SENDTO),
                filter(null, null, null, Intent.ACTION_MAIN),
                filter(null, "com.garrobex.email", "content", Intent.ACTION_VIEW, Intent.ACTION_DELETE, REPLY_ALL));
        // the hub's art (its decor icons) is carried in the app's own resources
        ShadowPackageManager.resources.put("com.garrobex.hub", mApp.getResources());
    }

    /**
     * A filter of the default category and the given actions, with a category, a MIME type or
     * URI authority ("a.b" for a scheme), and a data scheme, where given.
     */
    private static IntentFilter filter(String category, String typeOrAuthority, String scheme,
            String... actions) throws IntentFilter.MalformedMimeTypeException {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) {
            filter.addCategory(category);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
            if (typeOrAuthority != null) {
                filter.addDataAuthority(typeOrAuthority, null);
            }
        } else if (typeOrAuthority != null) {
            filter.addDataType(typeOrAuthority);
        }
        return filter;
    }

    private void app(String pkg, String activity, IntentFilter... filters) {
        ComponentName component = new ComponentName(pkg, pkg + activity);
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        pm.addActivityIfNotPresent(component);
        for (IntentFilter filter : filters) {
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /**
     * Installs the stand-ins of the device's providers and of the other apps.
     */
    protected void installStandIns() throws Exception {
        installApps();
        CalendarProvider.register(both(CalendarContract.AUTHORITY));
        ContactsProvider.register(both(ContactsContract.AUTHORITY));
        CallLogProvider.register(both(CallLog.AUTHORITY));
        SmsProvider.register(both("sms"));
        TaskProvider.register(both("com.garrobex.task.provider"));
        DecorMappingProvider.register(both("com.garrobex.account.registry"));
        TableProvider.register(AccountProvider.class, "com.garrobex.account.provider",
                "0@com.garrobex.account.provider", "com.garrobex.unified.account.provider");
        TableProvider.register(MessageProvider.class, both("com.garrobex.message.provider"));
        MenuServiceRegistry.register(both(MenuServiceRegistry.AUTHORITY));
        installHubMenu();
        DiagnosticServiceStub.install();
    }

    /**
     * Adds a running work profile of that user id, as the device does once its admin sets one up:
     * the profile's own device providers and other apps' providers, reached as
     * "<userId>@authority", then ACTION_MANAGED_PROFILE_ADDED to the owner.
     */
    public Host addManagedProfile(int userId) throws Exception {
        UserHandle user = UserHandle.of(userId);
        ShadowUserManager users = shadowOf(mApp.getSystemService(UserManager.class));
        users.addProfile(0, userId, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        users.setUserState(user, ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        String prefix = userId + "@";
        CalendarProvider.register(prefix + CalendarContract.AUTHORITY);
        ContactsProvider.register(prefix + ContactsContract.AUTHORITY);
        CallLogProvider.register(prefix + CallLog.AUTHORITY);
        SmsProvider.register(prefix + "sms");
        TaskProvider.register(prefix + "com.garrobex.task.provider");
        DecorMappingProvider.register(prefix + "com.garrobex.account.registry");
        TableProvider.register(AccountProvider.class, prefix + "com.garrobex.account.provider");
        TableProvider.register(MessageProvider.class, prefix + "com.garrobex.message.provider");
        MenuServiceRegistry.register(prefix + MenuServiceRegistry.AUTHORITY);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED).putExtra(Intent.EXTRA_USER, user));
        return idle();
    }

    /**
     * Removes that work profile, as its admin does, then sends ACTION_MANAGED_PROFILE_REMOVED.
     */
    public Host removeManagedProfile(int userId) throws Exception {
        UserHandle user = UserHandle.of(userId);
        mApp.getSystemService(UserManager.class).removeUser(user);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED).putExtra(Intent.EXTRA_USER, user));
        return idle();
    }

    /**
     * Installs the hub's menu provider and registers it with the menu service as the owner of its
     * messages' MIME type: open (the default action), reply all and delete.
     */
    private void installHubMenu() {
        String authority = "com.garrobex.hub.menu";
        AppMenuProvider.register(both(authority))
                .addAction(Types.TYPE_NORMAL | Types.TYPE_DEFAULT_ACTION, Actions.ACTION_VIEW, Intent.ACTION_VIEW, "Open")
                .addAction(Types.TYPE_NORMAL | Types.TYPE_NOTIFICATION, Actions.ACTION_REPLY_ALL, REPLY_ALL, "Reply all")
                .addAction(Types.TYPE_NORMAL | Types.TYPE_NOTIFICATION, Actions.ACTION_DELETE, Intent.ACTION_DELETE, "Delete");
        ContentValues owner = new ContentValues();
        owner.put("provideruri", "content://" + authority);
        owner.put("mimetype", "message/rfc822");
        owner.put("package", "com.garrobex.hub");
        owner.put("isowner", 1);
        mApp.getContentResolver().insert(MenuServiceRegistryContract.Providers.CONTENT_URI, owner);
    }

    /**
     * @return the authority and the form that the app gives it for the user's own profile.
     */
    private static String[] both(String authority) {
        return new String[] {authority, "0@" + authority};
    }

    /**
     * Inserts the rows of a data file through the content resolver. The file maps content URIs to
     * lists of rows. A string value "@today 09:30", "@tomorrow", "@now+90m" or "@today-2d 14:00"
     * stands for that local time in milliseconds, "#today+3d" for that date as "yyyy-MM-dd", and a
     * trailing "Z" ("@todayZ") for the same date and time in UTC, as all-day events keep them, and
     * "res:drawable/name" for the id of that resource of the app, where the other apps' stand-ins
     * keep their art. The key "appwidgets" lists the widget providers of the device's apps instead
     * (see AppWidgetService.install).
     */
    public Host load(File data) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()),
                StandardCharsets.UTF_8));
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONArray rows = json.getJSONArray(uri);
            if (uri.equals("appwidgets")) {
                AppWidgetService.install(mApp, rows);
                continue;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = row.get(key);
                    if (value instanceof String) {
                        value = time((String) value);
                    }
                    if (value instanceof String && ((String) value).startsWith("res:")) {
                        value = mApp.getResources().getIdentifier(((String) value).substring(4), null,
                                mApp.getPackageName());
                    }
                    if (value == JSONObject.NULL) {
                        values.putNull(key);
                    } else if (value instanceof Boolean) {
                        values.put(key, (Boolean) value ? 1 : 0);
                    } else if (value instanceof Number) {
                        values.put(key, ((Number) value).longValue());
                    } else {
                        values.put(key, value.toString());
                    }
                }
                mApp.getContentResolver().insert(Uri.parse(uri), values);
            }
        }
        return this;
    }

    private static final Pattern TIME = Pattern.compile(
            "([@#])(now|today|tomorrow|yesterday)(?:([+-]\\d+)([mhd]))?(?: (\\d\\d):(\\d\\d))?(Z)?");

    /**
     * @return the time that the spec names: milliseconds for "@...", "yyyy-MM-dd" for "#...";
     *         with a trailing "Z", the same date and time in UTC.
     */
    static Object time(String spec) {
        Matcher m = TIME.matcher(spec);
        if (!m.matches()) {
            return spec;
        }
        Calendar c = Calendar.getInstance();
        if (!m.group(2).equals("now")) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, m.group(2).equals("tomorrow") ? 1 : m.group(2).equals("yesterday") ? -1 : 0);
        }
        if (m.group(3) != null) {
            int n = Integer.parseInt(m.group(3));
            c.add(m.group(4).equals("m") ? Calendar.MINUTE : m.group(4).equals("h")
                    ? Calendar.HOUR_OF_DAY : Calendar.DATE, n);
        }
        if (m.group(5) != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(5)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(6)));
        }
        if (m.group(7) != null) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            c = utc;
        }
        return m.group(1).equals("@") ? (Object) c.getTimeInMillis()
                : String.format(Locale.US, "%tF", c);
    }

    /**
     * Sends BOOT_COMPLETED, as the device does once it has started, and runs what it starts.
     */
    public Host boot() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return idle();
    }

    /**
     * Runs what is posted to the main thread, the event bus's background events, and the services
     * and activities that the app has started or stopped since, as Android does.
     */
    public Host idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            runMainThread();
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            for (Iterator<Service> it = mServices.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    it.remove();
                    changed = true;
                }
            }
            changed |= awaitBackground() | runActivities();
            if (!changed) {
                break;
            }
        }
        return this;
    }

    /**
     * Runs what is due on the main thread, then draws the frames that the app asks for, each a
     * frame's time after the last, as time passes on a device (the choreographer is paused at
     * prepare(), so only a clock that moves on draws a frame). An animation that repeats until the
     * screen is touched plays for 10 s at most.
     */
    private static void runMainThread() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        for (long end = SystemClock.uptimeMillis() + 10_000; ShadowChoreographer.getNextVsyncTime() != 0
                && SystemClock.uptimeMillis() < end; ) {
            main.idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    /**
     * Creates the service on its first start, as Android does: with a base context of its own
     * whose outer context is the service, then hands it the start; the app may then bind to it.
     */
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = mServices.get(name);
        if (service == null) {
            service = (Service) Class.forName(name).getDeclaredConstructor().newInstance();
            Context base = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ContextImpl"),
                    "createAppContext",
                    ClassParameter.from(ActivityThread.class, RuntimeEnvironment.getActivityThread()),
                    ClassParameter.from(Class.forName("android.app.LoadedApk"),
                            ReflectionHelpers.getField(mApp.getBaseContext(), "mPackageInfo")));
            ReflectionHelpers.callInstanceMethod(base, "setOuterContext",
                    ClassParameter.from(Context.class, service));
            ReflectionHelpers.callInstanceMethod(Service.class, service, "attach",
                    ClassParameter.from(Context.class, base),
                    ClassParameter.from(ActivityThread.class, RuntimeEnvironment.getActivityThread()),
                    ClassParameter.from(String.class, name),
                    ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(Application.class, mApp),
                    ClassParameter.from(Object.class, null));
            mServices.put(name, service);
            service.onCreate();
            shadowOf(mApp).setComponentNameAndServiceForBindService(intent.getComponent(),
                    service.onBind(intent));
        }
        service.onStartCommand(intent, 0, ++mStartId);
    }

    /**
     * Waits, for 5 s at most, until the work handed to AsyncTask's serial executor (where the
     * app's event bus runs its background events) has finished.
     *
     * @return whether there was any.
     */
    private static boolean awaitBackground() throws InterruptedException {
        boolean busy = false;
        for (int i = 0; i < 2500 && ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null; i++) {
            busy = true;
            Thread.sleep(2);
        }
        return busy;
    }

    /**
     * Runs the widgets activity when the app starts it, as Android does (the tests run the app's
     * other activities themselves): it is created and resumed, unless it runs already (its task
     * comes to the front); when it finishes, it is paused, stopped and destroyed.
     */
    private boolean runActivities() throws Exception {
        boolean changed = false;
        List<Intent> started = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivities");
        for (Intent intent : new ArrayList<>(started)) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(WidgetsActivity.class.getName())
                    && mLaunched.add(intent) && activity(WidgetsActivity.class) == null) {
                mActivities.add(Robolectric.buildActivity(WidgetsActivity.class, intent)
                        .create().start().postCreate(null).resume());
                changed = true;
            }
        }
        for (Iterator<ActivityController<? extends Activity>> it = mActivities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @return the running activity of the app of that class, or null.
     */
    public <T> T activity(Class<T> type) {
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (type.isInstance(controller.get())) {
                return type.cast(controller.get());
            }
        }
        return null;
    }

    /**
     * Shuts the device down: destroys the app's running activities and services. Tests that start the app call it
     * when they end: the JVM keeps the app's classes for the next start, so what the services keep
     * for the whole process (such as the telemetry client) must be let go, as a new process would.
     */
    public void shutdown() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            controller.pause().stop().destroy();
        }
        mActivities.clear();
        for (Service service : mServices.values()) {
            service.onDestroy();
        }
        mServices.clear();
    }

    /**
     * @return the running service of that class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) mServices.get(type.getName());
    }

    /**
     * Runs the main thread and waits for the app's background work (AsyncTask's executors, which
     * the event bus uses too) until neither has any left, as the time that passes on a device.
     */
    public Host drain() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 50; i++) {
            idle();
            CountDownLatch serial = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(serial::countDown);
            serial.await(10, TimeUnit.SECONDS);
            while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                Thread.sleep(5);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        return this;
    }

    /**
     * Locks the device, as its power key does: the keyguard shows and Android closes the system
     * dialogs for it (reason "lock"); or unlocks it, and Android tells the apps the user is present.
     */
    public Host lock(boolean locked) throws Exception {
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setKeyguardLocked(locked);
        keyguard.setIsDeviceLocked(locked);
        mApp.sendBroadcast(locked ? new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "lock")
                : new Intent(Intent.ACTION_USER_PRESENT));
        return idle();
    }

    /**
     * Starts or ends the screen saver as a dozing dream: the display dozes while it runs, and
     * Android tells the apps when it starts and stops.
     */
    public Host dream(boolean dreaming) throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(dreaming ? Display.STATE_DOZE : Display.STATE_ON);
        mApp.sendBroadcast(new Intent(dreaming ? Intent.ACTION_DREAMING_STARTED : Intent.ACTION_DREAMING_STOPPED));
        return idle();
    }

    /**
     * Changes the device's configuration by Robolectric's qualifiers ("+land", "+xhdpi", "+ar"...)
     * in the resources of the app and of its running services, and tells the apps, as Android
     * does: CONFIGURATION_CHANGED, and LOCALE_CHANGED as well when the language changed.
     */
    public Host configure(String qualifiers) throws Exception {
        Locale before = mApp.getResources().getConfiguration().getLocales().get(0);
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (Service service : mServices.values()) {
            service.getResources().updateConfiguration(mApp.getResources().getConfiguration(),
                    mApp.getResources().getDisplayMetrics());
        }
        mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        if (!before.equals(mApp.getResources().getConfiguration().getLocales().get(0))) {
            mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        }
        return idle();
    }

    /**
     * Sets the system UI flags that the app in front asks for (View.SYSTEM_UI_FLAG_FULLSCREEN,
     * ...) and hands them to each window, as the window manager does.
     */
    public Host systemUi(int flags) throws Exception {
        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            window.dispatchSystemUiVisibilityChanged(flags);
        }
        return idle();
    }

    /**
     * Installs a package of the device's user with these widget providers, or updates it to them,
     * and tells the launcher-apps callbacks: added, or changed for an update. The widget service
     * binds them as it binds the data file's providers.
     */
    public Host install(String pkg, AppWidgetProviderInfo... providers) throws Exception {
        boolean update = removeProviders(pkg);
        shadowOf(mApp.getPackageManager()).installPackage(packageInfo(pkg));
        for (ShadowAppWidgetManager widgets : widgetManagers()) {
            for (AppWidgetProviderInfo provider : providers) {
                widgets.addInstalledProvidersForProfile(Process.myUserHandle(), provider);
                widgets.addInstalledProvider(provider);
            }
        }
        return packageEvent(update ? "changed" : "added", pkg);
    }

    /**
     * Removes a package of the device's user with its widget providers, and tells the
     * launcher-apps callbacks.
     */
    public Host uninstall(String pkg) throws Exception {
        removeProviders(pkg);
        shadowOf(mApp.getPackageManager()).deletePackage(pkg);
        return packageEvent("removed", pkg);
    }

    /**
     * @return whether the package was installed; its widget providers are gone.
     */
    private boolean removeProviders(String pkg) {
        for (ShadowAppWidgetManager widgets : widgetManagers()) {
            Multimap<android.os.UserHandle, AppWidgetProviderInfo> forProfile =
                    ReflectionHelpers.getField(widgets, "installedProvidersForProfile");
            for (AppWidgetProviderInfo provider : new ArrayList<>(forProfile.get(Process.myUserHandle()))) {
                if (provider.provider.getPackageName().equals(pkg)) {
                    forProfile.remove(Process.myUserHandle(), provider);
                    widgets.removeInstalledProvider(provider);
                }
            }
        }
        try {
            return mApp.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tells each LauncherApps callback, on its handler, of an event of the device's user's
     * packages: "added", "removed", "changed", "available", "unavailable", "suspended" or
     * "unsuspended".
     */
    public Host packageEvent(String event, String... packages) throws Exception {
        List<Pair<LauncherApps.Callback, Handler>> callbacks =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "callbacks");
        android.os.UserHandle user = Process.myUserHandle();
        for (Pair<LauncherApps.Callback, Handler> c : new ArrayList<>(callbacks)) {
            LauncherApps.Callback cb = c.first;
            c.second.post(() -> {
                switch (event) {
                    case "added": cb.onPackageAdded(packages[0], user); break;
                    case "removed": cb.onPackageRemoved(packages[0], user); break;
                    case "changed": cb.onPackageChanged(packages[0], user); break;
                    case "available": cb.onPackagesAvailable(packages, user, false); break;
                    case "unavailable": cb.onPackagesUnavailable(packages, user, false); break;
                    case "suspended": cb.onPackagesSuspended(packages, user); break;
                    default: cb.onPackagesUnsuspended(packages, user); break;
                }
            });
        }
        return drain();
    }

    /**
     * @return the AppWidgetManager of the app and of each running service: Robolectric gives each
     *         context its own, where Android has one widget service.
     */
    private List<ShadowAppWidgetManager> widgetManagers() {
        List<ShadowAppWidgetManager> managers = new ArrayList<>();
        managers.add(shadowOf(AppWidgetManager.getInstance(mApp)));
        for (Service service : mServices.values()) {
            managers.add(shadowOf(AppWidgetManager.getInstance(service)));
        }
        return managers;
    }

    private static PackageInfo packageInfo(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        return info;
    }
}
