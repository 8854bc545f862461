/*
 * Runs a long-lived foreground service that hosts an overlay view (MainView), but builds it only
 * once the global DEVICE_PROVISIONED setting is non-zero. Until then it watches that setting. Once
 * provisioned, initialize() creates the preferences, crash handler, data agent, view and broadcast
 * receiver. System broadcasts then arrive in onReceiveBroadcast, which hides or re-shows the edge,
 * rebuilds the view and notifies the profile and time listener sets. requestShowEdge polls canShow
 * with retries, and two teardown paths free the shared state: shutdownService with stopSelf, and
 * onDestroy. The listener sets and preferences are null until initialize runs, so register calls
 * must come after it.
 */
package com.garrobex.productivityedge.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.garrobex.productivityedge.MainView;
import com.garrobex.productivityedge.Preferences;
import com.garrobex.productivityedge.TabInfo;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.PermissionRequestData;
import com.garrobex.productivityedge.content.UserIntent;
import com.garrobex.productivityedge.content.widgets.AppWidgetsRestoredReceiver;
import com.garrobex.productivityedge.content.widgets.TabAppWidgetHost;
import com.garrobex.productivityedge.content.widgets.WidgetPreviewLoader;
import com.garrobex.productivityedge.events.DataAgent;
import com.garrobex.productivityedge.events.InitEvent;
import com.garrobex.productivityedge.events.LauncherAppsCallback;
import com.garrobex.productivityedge.events.LocaleChangedEvent;
import com.garrobex.productivityedge.events.SerialExecutorService;
import com.garrobex.productivityedge.events.UserProfileRemovedEvent;
import com.garrobex.productivityedge.telemetry.EventReporter;
import com.garrobex.productivityedge.telemetry.SessionHandler;
import com.garrobex.productivityedge.telemetry.events.ActivityStartEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EdgeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final static String TAG = "EdgeService";
	/**
	 * The first attempt runs with no delay. Failed attempts then retry every 100 ms up to 20
	 * times, so polling covers about 2 seconds.
	 */
	private static final int REQUEST_SHOW_EDGE_DELAY_MILLIS = 0;
	private static final int REQUEST_SHOW_EDGE_RETRY_DELAY_MILLIS = 100;
	private static final int REQUEST_SHOW_EDGE_RETRY_MAX_COUNT = 20;
	/**
	 * The pinned variant retries every 500 ms for 10 rounds, about 5 seconds, and keeps retrying
	 * even after the edge has been shown.
	 */
	private static final int REQUEST_SHOW_EDGE_PINNED_RETRY_DELAY_MILLIS = 500;
	private static final int REQUEST_SHOW_EDGE_PINNED_RETRY_MAX_COUNT = 10;
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
	 */
	private static final long PT_DISABLE_INACTIVITY_TIME_ONE_WEEK_MILLIS = 7L * 24L * 60L * 60L * 1000L;
	/**
	 * 5 × 60 × 1000 = 300,000 ms.
	 */
	private static final long PT_DISABLE_UNINITIALIZED_TIME_FIVE_MINUTES_MILLIS = 5L * 60L * 1000L;
	/**
	 * The crash handler absorbs this many counted uncaught exceptions before it passes one to the
	 * previous default handler. TIME_TICK lowers the count by one each minute.
	 */
	private static final int UNCAUGHT_EXCEPTION_LIMIT = 5;

	/**
	 * This is a process-wide bus, built lazily by getEventBus under a lock.
	 */
	private static EventBus sEventBus = null;

	/**
	 * This is true from onCreate until initialize runs. onDestroy uses it to decide whether the
	 * provisioning observer must still be unregistered.
	 */
	private boolean mWaitingForSetupWizard;
	/**
	 * Guards initialize against running twice and gates the teardown in onDestroy.
	 */
	private boolean mServiceStarted;
	private MainView mMainView = null;
	private WindowManager mWindowManager;
	private KeyguardManager mKeyguardManager;
	private ContentObserver mSettingsObserver;
	private EdgeServiceLifecycleEventReceiver mReceiver;
	private SessionHandler mSessionHandler;
	private EventReporter mEventReporter;
	private Preferences mPreferences;
	private Set<ProfileListener> mProfileListeners;
	private Set<TimeListener> mMinuteListeners;
	private Set<TimeListener> mDayListeners;
	private DataAgent mDataAgent;
	private WidgetPreviewLoader mWidgetPreviewLoader = null;
	private TabAppWidgetHost mAppWidgetHost = null;
	private AppWidgetsRestoredReceiver mAppWidgetsRestoredReceiver = null;
	/**
	 * This field is public and also set through setSettingsTab. onDestroy resets its content when
	 * it is non-null.
	 */
	public TabInfo mSettingsTab = null;
	/**
	 * Holds the last density seen. A configuration change compares against it to decide whether
	 * the view must be rebuilt.
	 */
	private int mDensityDpi;
	private AlertDialog dialog;
	private LauncherAppsCallback mAppsCallbacks;

	public void setSettingsTab(TabInfo tabInfo) {
		mSettingsTab = tabInfo;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder wrapping this service.
		return new EdgeServiceBinder(this);
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		// When the service is disabled, nothing is set up here and onStartCommand stops the
		// service.
		if (Utilities.isServiceEnabled(this)) {
			mWaitingForSetupWizard = true;
			// The observer's handler uses the main looper, so onChange and the initialize it may
			// trigger run on the main thread.
			mSettingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public boolean deliverSelfNotifications() {
					return true;
				}

				@Override
				public void onChange(boolean selfChange) {
					// The enabled state is checked again because the setting can change after the
					// service was disabled.
					if (isEnabled() && canInitialize())
						initialize();
					super.onChange(selfChange);
				}
			};
			getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), false,
					mSettingsObserver);
			// If the device is already provisioned, initialize runs now; otherwise the observer
			// triggers it later.
			if (canInitialize())
				initialize();
		}
	}

	/**
	 * Returns true only when DEVICE_PROVISIONED reads non-zero. A missing setting or any runtime
	 * error while reading it counts as not provisioned.
	 */
	private boolean canInitialize() {
		boolean returnValue;
		try {
			returnValue = Settings.Global.getInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED) != 0;
		} catch (Settings.SettingNotFoundException e) {
			Log.d(TAG, "Setup wizard property not found. Assuming it is pending.");
			returnValue = false;
		} catch (RuntimeException e) {
			Log.d(TAG, "Productivity Edge may not have access to Settings at this time.");
			returnValue = false;
		}
		return returnValue;
	}

	private void initialize() {
		Log.d(TAG, "initialize");
		// A second call is a no-op, since mServiceStarted is set near the end of the first.
		if (!mServiceStarted) {
			mWaitingForSetupWizard = false;
			// The observer is not needed after initialization, and the null tells onDestroy there
			// is nothing to unregister.
			getContentResolver().unregisterContentObserver(mSettingsObserver);
			mSettingsObserver = null;
			mSessionHandler = new SessionHandler(EdgeService.this);
			mEventReporter = new EventReporter(EdgeService.this);
			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			// The starting density is recorded so that a later ACTION_CONFIGURATION_CHANGED can
			// detect a density change.
			final DisplayMetrics metrics = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics(metrics);
			mDensityDpi = metrics.densityDpi;
			mProfileListeners = new HashSet<ProfileListener>();
			mMinuteListeners = new HashSet<TimeListener>();
			mDayListeners = new HashSet<TimeListener>();
			// Registering this service as listener sends later preference changes to
			// onSharedPreferenceChanged and then to updateFromSettings.
			final SharedPreferences sharedPreferences = getSharedPreferences("edge_service_settings",
					Context.MODE_PRIVATE);
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			mPreferences = new Preferences(this, sharedPreferences);
			Log.i(TAG, "exception count = " + Integer.toString(mPreferences.getExceptionCount()));
			// The previous handler is captured before it is replaced, so the new handler can chain
			// to it.
			final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// While the stored count is below the limit, the handler increments the count and
			// skips the default handler. For example, count 3 becomes 4. At 5 the default handler
			// runs. The handler then reports the stack trace and ends the process with status 2.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					if (mPreferences != null) {
						int cExceptionCount = mPreferences.getExceptionCount();
						if (cExceptionCount < UNCAUGHT_EXCEPTION_LIMIT) {
							mPreferences.setExceptionCount(cExceptionCount + 1);
						} else {
							defaultHandler.uncaughtException(thread, throwable);
						}
					} else {
						defaultHandler.uncaughtException(thread, throwable);
					}

					if (throwable != null) {
						throwable.printStackTrace();
						mEventReporter.reportUncaughtJavaExceptions(Log.getStackTraceString(throwable));
					} else {
						defaultHandler.uncaughtException(thread, throwable);
					}
					System.exit(2);
				}
			});
			// This timestamp is the baseline for the inactivity checks that TIME_TICK runs on
			// low-performance devices.
			mPreferences.setLastOpenedTimeMillis(new Date().getTime());
			mDataAgent = new DataAgent(this);
			mAppsCallbacks = new LauncherAppsCallback(this);
			InitEvent.fire(this);

			mAppWidgetsRestoredReceiver = new AppWidgetsRestoredReceiver(this);

			mWidgetPreviewLoader = new WidgetPreviewLoader(this);

			// The view must exist before requestShowEdge, because the polling runnable does
			// nothing useful while mMainView is null.
			initializeMainView();
			requestShowEdge();
			mReceiver = new EdgeServiceLifecycleEventReceiver(this);
			// These are the actions that onReceiveBroadcast branches on.
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			filter.addAction(Intent.ACTION_DREAMING_STARTED);
			filter.addAction(Intent.ACTION_DREAMING_STOPPED);
			filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
			filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
			filter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
			filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
			filter.addAction(Intent.ACTION_DATE_CHANGED);
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			filter.addAction(Intent.ACTION_LOCALE_CHANGED);
			registerReceiver(mReceiver, filter);
			// The flag is set only after the receiver is registered, so the teardown it gates can
			// unregister that receiver.
			mServiceStarted = true;
			Utilities.startForeground(this);

			// Start background GC
			Utilities.runDelayedGarbageCollector();
		}
	}

	/**
	 * Any existing view is hidden, cleared, removed from the window and detached from preferences
	 * before a new one replaces it. Without overlay permission, the new view gets no preference
	 * listener and no settings; the system overlay-permission screen is opened instead.
	 */
	private void initializeMainView() {
		Log.d(TAG, "initializeMainView");
		if (mMainView != null) {
			hideEdge();
			clearContent();
			if (mMainView != null && mMainView.isWindowAdded()) {
				mMainView.removeViews();
				getWindowManager().removeView(mMainView);
			}
			mPreferences.unregisterListener(this);
			mMainView.stopListening();
		}
		mMainView = new MainView(this);
		if (!mMainView.canDrawOverlay()) {
			Log.i(TAG, "Unable to draw overlay");
			final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"
					+ getPackageName()));
			startActivityAsNewTask(new UserIntent(intent, null), Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					null);
		} else {
			mPreferences.registerListener(this);
			// The stored values are applied straight away, so the new view does not wait for a
			// preference change to get them.
			updateFromSettings("pedge_height");
			updateFromSettings("pedge_offset_vertical");
			updateFromSettings("pedge_transparency");
			updateFromSettings("tab_affinity");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		int result;
		if (!Utilities.isServiceEnabled(this)) {
			Utilities.log("Service is not enabled, exiting.");
			stopSelf();
			result = START_NOT_STICKY;
		} else {
			if (intent != null && intent.getBooleanExtra("boot_completed", false)) {
				if (mPreferences != null) {
					mPreferences.setExceptionCount(0);
				}
			}
			Utilities.startForeground(this);
			result = START_STICKY;
		}
		return result;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		Utilities.stopForeground(this);
		// The observer is unregistered only if setup never completed, since initialize already
		// unregistered it otherwise.
		if (mWaitingForSetupWizard) {
			getContentResolver().unregisterContentObserver(mSettingsObserver);
			mSettingsObserver = null;
		}
		// Teardown runs only after a full initialize, because it relies on the listener sets, the
		// preferences and the registered receiver all existing.
		if (mServiceStarted) {
			hideEdge();
			clearContent();
			if (mMainView != null && mMainView.isWindowAdded())
				getWindowManager().removeView(mMainView);
			stopListening();
			if (mSessionHandler != null) {
				mSessionHandler.shutdown();
				mSessionHandler = null;
			}
			if (mEventReporter != null) {
				mEventReporter.shutdown();
				mEventReporter = null;
			}

			// The object fields are nulled afterwards so any late callback sees an uninitialized
			// service.
			unregisterReceiver(mAppWidgetsRestoredReceiver);
			mAppWidgetsRestoredReceiver = null;
			if (mAppWidgetHost != null) {
				destroyWidgetHost();
			}

			mAppsCallbacks.dismiss();
			mAppsCallbacks = null;
			mDataAgent = null;
			mReceiver = null;
			mWindowManager = null;
			mMainView = null;
			mPreferences = null;
			if (mSettingsTab != null)
				mSettingsTab.content.reset();
			mProfileListeners = null;
			mMinuteListeners = null;
			mDayListeners = null;
			mServiceStarted = false;
		}
	}

	/**
	 * The listener sets are cleared so that no profile or time callbacks are delivered after
	 * teardown. The sets must be non-null, which holds only after initialize.
	 */
	private void stopListening() {
		mDayListeners.clear();
		mMinuteListeners.clear();
		mProfileListeners.clear();
		mPreferences.unregisterListener(this);
		unregisterReceiver(mReceiver);
		if (mMainView != null) {
			mMainView.stopListening();
		}
	}

	public boolean isEnabled() {
		return Utilities.isServiceEnabled(this);
	}

	public void setAlertDailog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	private void dismissAlertDialog() {
		Log.d(TAG, "dismissAlertDialog");
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Records the reason and the inactivity time through Utilities, then runs the same shutdown as
	 * a manual disable.
	 */
	public void autoDisableService(String reason, long inactivityTimeMillis) {
		Log.d(TAG, "autoDisableService");
		Utilities.autoDisableService(this, reason, inactivityTimeMillis);
		shutdownService();
	}

    public void disableService() {
		Log.d(TAG, "disableService");
        Utilities.disableService(this);
        shutdownService();
    }

    /**
     * Closes the open content, using a callback that also closes the widgets activity, and then
     * dismisses the dialog. It then stops the widget host, session handler and event reporter
     * before stopSelf. The remaining teardown happens in onDestroy.
     */
    private void shutdownService() {
        if (mMainView != null) {
            mMainView.setCloseCallback(new CloseWidgetsCallback());
        }
        hideContent(true);

        dismissAlertDialog();

        if (mAppWidgetHost != null) {
            destroyWidgetHost();
        }

        if (mSessionHandler != null) {
            mSessionHandler.shutdown();
            mSessionHandler = null;
        }

        if (mEventReporter != null) {
            mEventReporter.shutdown();
            mEventReporter = null;
        }

        stopSelf();
    }

	/**
	 * Passed to MainView.setCloseCallback just before hideContent(true), so closing the drawer
	 * also closes the widgets activity.
	 */
	private class CloseWidgetsCallback implements Runnable {
		@Override
		public void run() {
			if (mMainView != null) {
				mMainView.getContentView().closeWidgetsActivity();
			}
		}
	}

	private void clearContent() {
		Log.d(TAG, "clearContent");
		if (mMainView != null) {
			mMainView.getContentView().clearTabs();
			mMainView.removeViews();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateFromSettings(key);
	}

	/**
	 * Dispatches on the intent's action. The intent must carry an action, because equals is called
	 * on it directly.
	 */
	void onReceiveBroadcast(Context context, Intent intent) {
		final String action = intent.getAction();
		// When system dialogs close, the open content is closed but the edge is kept. The view is
		// rebuilt if permission now exists but its init never completed, and then the pinned show
		// request keeps re-checking for about 5 seconds.
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			Log.d(TAG, "onReceiveBroadcast: close system dialogs");
			if (mMainView != null) {
				mMainView.setCloseCallback(new CloseWidgetsCallback());
			}
			hideContent(true);
			dismissAlertDialog();
			if (mMainView != null && mMainView.canDrawOverlay() && !mMainView.isInitCompleted()) {
				initializeMainView();
			}
			requestShowEdgePinned();
		} else if (action.equals(Intent.ACTION_DREAMING_STARTED)) {
			Log.d(TAG, "onReceiveBroadcast: dreaming started");
			if (mMainView != null) {
				mMainView.setCloseCallback(new CloseWidgetsCallback());
			}
			hideContent(true);
			dismissAlertDialog();
		} else if (action.equals(Intent.ACTION_DREAMING_STOPPED)) {
			// On the way out of the screensaver, the view is rebuilt if it is missing or was left
			// uninitialized, and then the edge is requested.
			Log.d(TAG, "onReceiveBroadcast: dreaming stopped");
			if (mMainView != null) {
				if (mMainView.canDrawOverlay() && !mMainView.isInitCompleted()) {
					initializeMainView();
				}
			} else {
				initializeMainView();
			}
			requestShowEdge();
		} else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			Log.d(TAG, "onReceiveBroadcast: configuration changed");
			boolean initMainView = false;
			if (mMainView != null) {
				mMainView.setCloseCallback(new CloseWidgetsCallback());
			}
			dismissAlertDialog();
			// The edge is hidden first. Only the portrait branch below requests it again, so in
			// landscape it stays hidden.
			hideEdge();
			DisplayMetrics metrics = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics(metrics);
			// A density change forces a rebuild. initMainView records this so the rotation branch
			// does not rebuild a second time.
			if (mDensityDpi != metrics.densityDpi) {
				mDensityDpi = metrics.densityDpi;
				if (mMainView != null) {
					if (mMainView.canDrawOverlay()) {
						initializeMainView();
						initMainView = true;
					}
				} else {
					initializeMainView();
					initMainView = true;
				}
			}
			// Only rotations 0 and 180 show the edge again. For example, turning to 90 leaves it
			// hidden after the hideEdge above.
			switch (mWindowManager.getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					if (!initMainView) {
						if (mMainView != null) {
							if (mMainView.canDrawOverlay() && !mMainView.isInitCompleted()) {
								initializeMainView();
							}
						} else {
							initializeMainView();
						}
					}
					requestShowEdge();
					break;
				default:
					break;
			}
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			Log.d(TAG, "onReceiveBroadcast: user present");
			if (mMainView != null) {
				if (mMainView.canDrawOverlay() && !mMainView.isInitCompleted()) {
					initializeMainView();
				}
			} else {
				initializeMainView();
			}
			requestShowEdge();
		} else if (action.equals(Intent.ACTION_MANAGED_PROFILE_ADDED)
				|| action.equals(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)) {
			// A work profile is added successfully or work profile is available
			Log.d(TAG, "onReceiveBroadcast: managed profile added");
			final UserHandle userHandle = intent.getParcelableExtra(Intent.EXTRA_USER);
			final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
			// Listeners receive the profile's serial number, not the UserHandle itself.
			long profileDefined = userManager.getSerialNumberForUser(userHandle);
			// The snapshot copy lets a listener register or unregister during its callback without
			// a ConcurrentModificationException from the live set.
			Set<ProfileListener> listeners = new HashSet<ProfileListener>();
			listeners.addAll(mProfileListeners);
			for (ProfileListener listener : listeners) {
				listener.profileAdded(profileDefined);
			}
		} else if (action.equals(Intent.ACTION_MANAGED_PROFILE_REMOVED)
				|| action.equals(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)) {
			// A work profile is removed or is unavailable
			Log.d(TAG, "onReceiveBroadcast: managed profile removed");
			final UserHandle userHandle = intent.getParcelableExtra(Intent.EXTRA_USER);
			final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
			long profileRemoved = userManager.getSerialNumberForUser(userHandle);
			Set<ProfileListener> listeners = new HashSet<ProfileListener>();
			listeners.addAll(mProfileListeners);
			for (ProfileListener listener : listeners) {
				listener.profileRemoved(profileRemoved);
			}
			UserProfileRemovedEvent.fire(this, userHandle);
		} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) || action.equals(Intent.ACTION_TIME_CHANGED)) {
			Log.d(TAG, "onReceiveBroadcast: time / time zone changed");
			Set<TimeListener> listeners = new HashSet<TimeListener>();
			listeners.addAll(mMinuteListeners);
			listeners.addAll(mDayListeners);
			for (TimeListener listener : listeners) {
				listener.timeChanged();
			}
		} else if (action.equals(Intent.ACTION_DATE_CHANGED)) {
			Log.d(TAG, "onReceiveBroadcast: date changed");
			Set<TimeListener> listeners = new HashSet<TimeListener>();
			listeners.addAll(mDayListeners);
			for (TimeListener listener : listeners) {
				listener.timeChanged();
			}
		} else if (action.equals(Intent.ACTION_TIME_TICK)) {
			Log.d(TAG, "onReceiveBroadcast: time ticked");

			// Each minute's tick forgives one counted crash. For example, after 5 crashes the
			// count is back to 0 five minutes later.
			if (mPreferences != null) {
				int eCount = mPreferences.getExceptionCount();
				if (eCount > 0) {
					eCount--;
					mPreferences.setExceptionCount(eCount);
				}

				if (Utilities.isDeviceLowPerformance(this )) {
					// A value of -1 means no usable last-opened time, and it stays below both
					// thresholds.
					long deltaTime = -1;
					if (mPreferences.getLastOpenedTimeMillis() >= 0) {
						deltaTime = (new Date().getTime()) - mPreferences.getLastOpenedTimeMillis();
					}

					// For example, with the first swipe still pending and 6 minutes elapsed,
					// 360,000 ≥ 300,000 and the service disables itself.
					if (mPreferences.isFirstSwipe() && deltaTime >= PT_DISABLE_UNINITIALIZED_TIME_FIVE_MINUTES_MILLIS) {
						// User has not swiped the edge within 5 minutes of the
						// service being enabled. Disable the service
						autoDisableService("low_memory_device_uninitialized", 0);
						// Returning skips the minute listeners, since the service is shutting
						// down.
						return;
					}

					if (deltaTime >= PT_DISABLE_INACTIVITY_TIME_ONE_WEEK_MILLIS) {
						// User has not been active for a week.
						autoDisableService("low_memory_device_inactivity", deltaTime);
						return;
					}

				}
			}
			Set<TimeListener> listeners = new HashSet<TimeListener>();
			listeners.addAll(mMinuteListeners);
			for (TimeListener listener : listeners) {
				listener.timeChanged();
			}

		} else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
			Log.d(TAG, "onReceiveBroadcast: locale changed");
			if (mMainView != null) {
				mMainView.getContentView().localeChanged();
			}
			LocaleChangedEvent.fire(this);
		}
	}

	/**
	 * Keys other than these four are ignored, and nothing happens while the view is null.
	 */
	private void updateFromSettings(String key) {
		if (mMainView != null) {
			if ("tab_affinity".equals(key)) {
				mMainView.setTabAffinity(mPreferences.getTabAffinity());
			} else if ("pedge_height".equals(key)) {
				mMainView.setHandleHeight(mPreferences.getHandleHeight());
			} else if ("pedge_transparency".equals(key)) {
				mMainView.setHandleTransparency(mPreferences.getHandleTransparency());
			} else if ("pedge_offset_vertical".equals(key)) {
				mMainView.setHandleVerticalOffset(mPreferences.getHandleVerticalOffset());
			}
		}
	}

	public void startActivityAsNewTask(UserIntent userIntent, String launchType, String launchInfo) {
		startActivityAsNewTask(userIntent, launchType, launchInfo, true);
	}

	public void startActivityAsNewTask(UserIntent userIntent, String launchType, String launchInfo,
			boolean hideContent) {
		// A null intent is ignored: nothing is launched, reported or hidden.
		if (userIntent != null) {
			userIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Utilities.safeStartActivity(this, userIntent);
			ActivityStartEvent.fire(this, userIntent, launchType, launchInfo);
			// Passing true closes the drawer but keeps the edge handle.
			if (hideContent) {
				hideContent(true);
			}
		}
	}

	/**
	 * Returns true only when the device is unlocked, the service is initialized, the display is
	 * on, the rotation is 0 or 180 and overlay drawing is allowed. The fullscreen, immersive and
	 * low-profile system UI flags must also all be clear.
	 */
	public boolean canShowEdge() {
		boolean result = false;
		if (!mKeyguardManager.isKeyguardLocked() && !mKeyguardManager.isDeviceLocked()) {
			if (mWindowManager == null) {
				Log.d(TAG, "canShowEdge: service not initialized: false");
			} else {
				final Display display = mWindowManager.getDefaultDisplay();
				if (display.getState() != Display.STATE_ON) {
					Log.d(TAG, "canShowEdge: display off: false");
				} else {
					switch (display.getRotation()) {
						case Surface.ROTATION_90:
						case Surface.ROTATION_270:
							Log.d(TAG, "canShowEdge: device in landscape: false");
							break;
						default:
							if (mMainView.canDrawOverlay()) {
								final int visibility = mMainView.getGlobalSystemUiVisibility();
								if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
										|| (visibility & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0
										|| (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
									Log.d(TAG, "canShowEdge: fullscreen or low profile: false");
								} else {
									result = true;
								}
							} else {
								Log.d(TAG, "canShowEdge: overlay not allowed: false");
							}
							break;
					}
				}
			}
		} else {
			Log.d(TAG, "canShowEdge: device is locked: false");
		}
		return result;
	}

	/**
	 * hideContent(false) closes the drawer without keeping the edge, while hideContent(true) keeps
	 * the edge.
	 */
	public void hideEdge() {
		Log.d(TAG, "hideEdge");
		hideContent(false);
	}

	public void hideContent(boolean showEdge) {
		Log.d(TAG, "hideContent: show edge: " + showEdge);
		if (mMainView != null) {
			mMainView.hideHints();
			mMainView.closeDrawer(showEdge);
		}
	}

	public void requestShowEdge() {
		requestShowEdge(REQUEST_SHOW_EDGE_RETRY_DELAY_MILLIS, REQUEST_SHOW_EDGE_RETRY_MAX_COUNT, false);
	}

	public void requestShowEdgePinned() {
		requestShowEdge(REQUEST_SHOW_EDGE_PINNED_RETRY_DELAY_MILLIS, REQUEST_SHOW_EDGE_PINNED_RETRY_MAX_COUNT, true);
	}

	/**
	 * Each run hides the edge if it cannot be shown, or shows it if it can and is hidden. Without
	 * forceRetry, a successful check ends the polling; otherwise it reschedules itself until
	 * maxRetries runs out. For example, with the defaults, a view that is never showable is
	 * checked 21 times over about 2 seconds.
	 */
	public void requestShowEdge(int delay, int maxRetries, boolean forceRetry) {
		Log.d(TAG, "requestShowEdge");
		Utilities.runDelayed(new Runnable() {
			final boolean FORCE_RETRY = forceRetry;
			private final int MAX_RETRIES = maxRetries;
			private final int RETRY_DELAY = delay;
			private int mRetryCount = 0;

			@Override
			public void run() {
				boolean canShow = false;
				if (mMainView != null) {
					canShow = mMainView.canShow(true);
				}
				if (!canShow && mMainView != null && mMainView.isEdgeVisible()) {
					hideEdge();
				}
				if (canShow && mMainView != null && !mMainView.isEdgeVisible()) {
					mMainView.showEdge();
				}
				if (canShow && !FORCE_RETRY) {
					// completed
				} else {
					if (mRetryCount < MAX_RETRIES) {
						mRetryCount++;
						Utilities.runDelayed(this, RETRY_DELAY);
					} else {
						// The count resets, so a new call starts with a full budget; this runnable
						// just stops scheduling itself.
						mRetryCount = 0;
					}
				}
			}
		}, REQUEST_SHOW_EDGE_DELAY_MILLIS);
	}

	public MainView getMainView() {
		return mMainView;
	}

	public Preferences getPreferences() {
		return mPreferences;
	}

	public SessionHandler getSessionHandler() {
		return mSessionHandler;
	}

	public EventReporter getEventReporter() {
		return mEventReporter;
	}

	public WindowManager getWindowManager() {
		return mWindowManager;
	}

	public void forceContentReload() {
		if (mMainView != null) {
			mMainView.getContentView().forceReload();
		}
	}

	public void registerProfileListener(ProfileListener l) {
		if (l != null) {
			mProfileListeners.add(l);
		}
	}

	public void unregisterProfileListener(ProfileListener l) {
		if (l != null) {
			mProfileListeners.remove(l);
		}
	}

	public void registerMinuteListener(TimeListener l) {
		if (l != null) {
			mMinuteListeners.add(l);
		}
	}

	public void unregisterMinuteListener(TimeListener l) {
		if (l != null) {
			mMinuteListeners.remove(l);
		}
	}

	public void registerDayListener(TimeListener l) {
		if (l != null) {
			mDayListeners.add(l);
		}
	}

	public void unregisterDayListener(TimeListener l) {
		if (l != null) {
			mDayListeners.remove(l);
		}
	}

	/**
	 * ALL and MIIT_GENERIC requests load every tab and finish the intro. Any other type shows the
	 * content and opens the drawer. The view must exist when this is called.
	 */
	public void showContentAfterRequestingPermissions(PermissionRequestData.PermissionRequestType
			permissionRequestType) {
		switch(permissionRequestType) {
			case ALL:
			case MIIT_GENERIC:
				getMainView().getContentView().loadAllTabs();
				getMainView().getContentView().finishIntro();
				break;
			default:
				getMainView().getContentView().showContent(true);
				getMainView().openDrawer();
				break;
		}
	}

	public WidgetPreviewLoader getWidgetPreviewLoader() {
		return mWidgetPreviewLoader;
	}

	/**
	 * The host methods share this object's lock, so create, stop and delete never overlap.
	 */
	public synchronized TabAppWidgetHost getAppWidgetHost() {
		return mAppWidgetHost;
	}

	/**
	 * With an existing host, it is deleted and then listening restarts. With no host, a throwaway
	 * host is built just to delete it.
	 */
	public synchronized void deleteWidgetHost () {
		if (mAppWidgetHost != null) {
			mAppWidgetHost.deleteHost();
			mAppWidgetHost.startListening();
		} else {
			TabAppWidgetHost host = new TabAppWidgetHost(this);
			host.deleteHost();
		}
	}

	/**
	 * The field is cleared only when stopListening succeeds, so after a caught exception the old
	 * host remains set.
	 */
	public synchronized void destroyWidgetHost () {
		if (mAppWidgetHost != null) {
			try {
				mAppWidgetHost.stopListening();
				mAppWidgetHost = null;
			} catch (NullPointerException ex) {
				Log.d(TAG, "App widget host not initialized");
			} catch (RuntimeException runtimeException) {
				Log.d(TAG, "Likely transaction too large");
			}
		}
	}

	/**
	 * A host is created only when none exists. If startListening throws, the error is logged and
	 * the new host is kept.
	 */
	public synchronized void startWidgetHost () {
		if (mAppWidgetHost == null) {
			mAppWidgetHost = new TabAppWidgetHost(this);
			try {
				mAppWidgetHost.startListening();
			} catch (NullPointerException ex) {
				Log.d(TAG, "App widget host not initialized");
			} catch (RuntimeException runtimeException) {
				Log.d(TAG, "Likely transaction too large");
			}
		}
	}

	/**
	 * Builds the bus once, under a lock on EventBus.class so concurrent first calls share one
	 * instance. Subscriber exceptions are rethrown rather than swallowed, and the executor wraps
	 * AsyncTask's serial executor.
	 */
	public static EventBus getEventBus() {
		synchronized (EventBus.class) {
			if (sEventBus == null) {
				EventBusBuilder eventbusBuilder = EventBus.builder();

				eventbusBuilder.throwSubscriberException(true);
				eventbusBuilder.executorService(new SerialExecutorService(AsyncTask.SERIAL_EXECUTOR));

				sEventBus = eventbusBuilder.build();
			}
			return sEventBus;
		}
	}
}
