/*
 * Hosts app widgets for an EdgeService: binds to that service, takes its AppWidgetHost, and
 * registers itself with the service's tab view. Adding a widget goes through these steps: allocate
 * an id, bind it (directly if allowed, otherwise through the system bind screen), open the
 * provider's configure screen when it has one, then createWidget pairs the bound id with a queued
 * WidgetPreview by provider and hands a built Widget to WidgetsContent. mProfile and
 * mWidgetsContent are set by the public add, recreate and restore calls and read by the later
 * result callbacks. Host views whose provider names an Advanceable view are advanced on a timer
 * that runs only while the window is attached, the screen is on and at least one such view is
 * registered.
 */
package com.garrobex.productivityedge.content.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Advanceable;
import android.widget.Toast;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.TabInfo;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.service.EdgeServiceConnection;
import com.garrobex.productivityedge.service.EdgeServiceConnectionListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WidgetsActivity extends Activity {

    private static final String TAG = "WidgetsActivity";

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a finished
     * configure screen (create) from the system bind screen (bind).
     */
    private static final int REQUEST_CREATE_APPWIDGET = 6;
    private static final int REQUEST_BIND_APPWIDGET = 7;

    /**
     * Both stay null until addWidget, recreateWidget or restoreWidget runs, and createWidget reads
     * them when a result comes back.
     */
    private Profile mProfile;
    WidgetsContent mWidgetsContent;

    /**
     * Written only through setConnected; non-null means onContentServiceConnected has run and has
     * not been undone by disconnectFromEdgeService or the failure path of connectToEdgeService.
     */
    private EdgeService mService = null;
    private EdgeServiceConnectionListener mConnectionListener;
    private EdgeServiceConnection mConnection;

    private AppWidgetManager mAppWidgetManager;
    /**
     * Taken from the service after connecting, and read from it again after each host view is
     * created.
     */
    private TabAppWidgetHost mAppWidgetHost = null;

    /**
     * mStarted stops onStart and onResume from binding twice; mFinished becomes true once the
     * service connects and gates the teardown in onDestroy.
     */
    private boolean mStarted = false;
    private boolean mFinished = false;

    /**
     * Handler that posts the auto advance of widgets.
     *
     * This is a static nested class with a weak reference to the containing activity so
     * that the mHandler can still exist without leaking the activity.
     */
    private static class WidgetAdvanceHandler extends Handler {
        private final WeakReference<WidgetsActivity> mActivity;
        public WidgetAdvanceHandler(WidgetsActivity view) {
            mActivity = new WeakReference<WidgetsActivity>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            WidgetsActivity activity = mActivity.get();

            // A collected activity leaves get() null; nothing is posted then, so the repeating
            // advance cycle ends there.
            if (activity != null) {
                if (msg.what == ADVANCE_MSG) {
                    int i = 0;
                    // Each registered host view gets its own delayed advance, offset by its
                    // position in HashMap iteration order: with three views the delays are 0, 250
                    // and 500 ms.
                    for (final View key : activity.mWidgetsToAdvance.keySet()) {
                        // The view to advance is looked up inside the host view by the provider's
                        // autoAdvanceViewId; if it is missing or not Advanceable it is skipped but
                        // still counts toward the stagger.
                        final View v = key.findViewById(activity.mWidgetsToAdvance.get(key).autoAdvanceViewId);
                        int delay = i * ADVANCE_STAGGER;
                        if (v instanceof Advanceable) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((Advanceable) v).advance();
                                }
                            }, delay);
                        }
                        i++;
                    }

                    // Schedules the next round ADVANCE_INTERVAL ms later; sendAdvanceMessage also
                    // records the send time that updateRunning uses to save the time left when
                    // advancing stops.
                    activity.sendAdvanceMessage(ADVANCE_INTERVAL);
                }
            }
        }
    }

    /**
     * Milliseconds between advance rounds, and the offset between views within one round.
     */
    private static final int ADVANCE_INTERVAL = 20000;
    private static final int ADVANCE_STAGGER = 250;
    private static final int ADVANCE_MSG = 1;
    private final Handler mHandler = new WidgetAdvanceHandler(this);
    /**
     * -1 means no saved remainder, so the next start waits a full ADVANCE_INTERVAL; otherwise it
     * holds what was left of the interval when advancing last stopped.
     */
    private long mAutoAdvanceTimeLeft = -1;
    private long mAutoAdvanceSentTime;
    /**
     * Last running state acted on by updateRunning, compared against the new state to detect a
     * change.
     */
    private boolean mAutoAdvanceRunning = false;
    /**
     * Keyed by the host view, so registering the same host view twice keeps one entry with the
     * newer provider info.
     */
    private HashMap<View, AppWidgetProviderInfo> mWidgetsToAdvance =
            new HashMap<View, AppWidgetProviderInfo>();

    /**
     * mAttached tracks whether mReceiver is registered; mVisible is cleared on screen-off and on
     * detach, and auto-advance runs only while it is true.
     */
    private boolean mAttached = false;
    private boolean mVisible = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Screen off stops auto-advance while attached. Screen on restores the visible flag
            // and restarts it while attached.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mVisible = false;
                if (mAttached) {
                    updateRunning();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (mAttached) {
                    mVisible = true;
                    updateRunning();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent status bar plus layout-in-screen and no-limits lets the window draw behind
        // the status bar and past the screen decor insets.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Log.d(TAG, "onStart: started: " + mStarted + " service: " + mService);
            // Binds only once: onResume sets mStarted too, so whichever of the two runs first
            // opens the connection. Runtime exceptions are logged rather than rethrown.
            if (!mStarted && mService == null) {
                mStarted = true;
                connectToEdgeService();
            }
            Log.d(TAG, "onStart: started: " + mStarted + " service: " + mService);
        } catch (RuntimeException e) {
            Log.e(TAG, "onStart: exception: ", e);
        }
        Log.d(TAG, "onStart");
    }

    protected void connectToEdgeService() {
        Log.d(TAG, "connectToEdgeService");
        mConnection = new EdgeServiceConnection();
        // Runs when EdgeService connects or drops; it is where mService, mAppWidgetHost and the
        // registration with the tab view get set up.
        mConnectionListener = new EdgeServiceConnectionListener()  {
            public void onContentServiceConnected(EdgeService service) {
                // mService is set before the widget host is read because the following calls go
                // through it; mFinished tells onDestroy there is a host and a binding to tear
                // down.
                setConnected(service);
                mFinished = true;

                Log.d(TAG, "onContentServiceConnected: finished: " + mFinished + " service: " + mService);

                // Starts a host on the service only if it has none, so reconnecting reuses an
                // existing host.
                if (mService.getAppWidgetHost() == null) {
                    mService.startWidgetHost();
                }
                mAppWidgetHost = mService.getAppWidgetHost();

                registerActivity();

                if (mService != null && mService.getMainView() != null) {
                    TabInfo tabInfo = mService.getMainView().getContentView().getTabView().getCurrentTab();
                    // Asks the service to show the edge only when the current tab holds widget
                    // content.
                    if (tabInfo != null && tabInfo.content instanceof WidgetsContent) {
                        mService.requestShowEdge();
                    }
                }
            }

            public void onContentServiceDisconnected() {
                // Clearing mStarted lets a later instance bind again; clearing mFinished makes
                // onDestroy skip destroyWidgetHost and the unbind.
                mStarted = false;
                mFinished = false;
                finishAndRemoveTask();

                Log.d(TAG, "onContentServiceDisconnected: started: " + mStarted +
                      " finished: " + mFinished + " service: " + mService);
            }
        };

        // Registered before binding, and undone in the catch below if bindService or getInstance
        // throws, leaving the fields as if no connection had been tried.
        mConnection.register(mConnectionListener);
        try {
            Intent intent = new Intent(this, EdgeService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            // mAppWidgetManager stays null until the first connection attempt reaches this line.
            mAppWidgetManager = AppWidgetManager.getInstance(this);
        } catch (RuntimeException e) {
            mConnection.unregister(mConnectionListener);
            unbindService(mConnection);

            setConnected(null);
            mConnection = null;
            mConnectionListener = null;

            mStarted = false;
            mFinished = false;

            Log.d(TAG, "connectToEdgeService: started: " + mStarted +
                    " finished: " + mFinished + " service: " + mService);
            Log.e(TAG, "connectToEdgeService: exception: ", e);
        }
    }

    protected void disconnectFromEdgeService() {
        Log.d(TAG, "disconnectFromEdgeService");
        // Unregistering comes first because unregisterActivity goes through mService, which
        // setConnected(null) clears further down.
        unregisterActivity();
        unbindService(mConnection);

        mConnection.unregister(mConnectionListener);
        mStarted = false;

        setConnected(null);
        mConnection = null;
        mConnectionListener = null;

        Log.d(TAG, "disconnectFromEdgeService: started: " + mStarted + " service: " + mService);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animation resources suppress the window transition.
        overridePendingTransition(0, 0);
        // Hides the edge content only when the widgets tab is current; onStop and onDestroy repeat
        // the same check.
        if (mService != null && mService.getMainView() != null) {
            TabInfo tabInfo = mService.getMainView().getContentView().getTabView().getCurrentTab();
            if (tabInfo != null && tabInfo.content instanceof WidgetsContent) {
                mService.hideContent(true);
            }
        }
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);

        Log.d(TAG, "onResume: started: " + mStarted + " service: " + mService);
        // Not yet connected: bind unless onStart already did. Connected: reopen the drawer on the
        // widgets tab if the service allows the edge to show.
        if (mService == null) {
            if (!mStarted) {
                mStarted = true;
                connectToEdgeService();
            }
            Log.d(TAG, "onResume: started: " + mStarted + " service: " + mService);
        } else {
            if (mService != null && mService.getMainView() != null) {
                TabInfo tabInfo = mService.getMainView().getContentView().getTabView().getCurrentTab();
                if (tabInfo != null && tabInfo.content instanceof WidgetsContent
                        && mService.canShowEdge()) {
                    mService.getMainView().openDrawer();
                }
            }
        }

        Log.d(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mService != null && mService.getMainView() != null) {
            TabInfo tabInfo = mService.getMainView().getContentView().getTabView().getCurrentTab();
            if (tabInfo != null && tabInfo.content instanceof WidgetsContent) {
                mService.hideContent(true);
            }
        }
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null && mService.getMainView() != null) {
            TabInfo tabInfo = mService.getMainView().getContentView().getTabView().getCurrentTab();
            if (tabInfo != null && tabInfo.content instanceof WidgetsContent) {
                mService.hideContent(true);
            }
        }

        try {
            Log.d(TAG, "onDestroy: finished: " + mFinished + " service: " + mService);
            // Only tears down when this instance completed a connection; destroyWidgetHost runs
            // before the unbind, while mService is still set.
            if (mFinished && mService != null) {
                mService.destroyWidgetHost();
                disconnectFromEdgeService();
                mFinished = false;
            }
            Log.d(TAG, "onDestroy: finished: " + mFinished + " service: " + mService);
        } catch (RuntimeException e) {
            Log.e(TAG, "onDestroy: exception: ", e);
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing transition has no animation.
        overridePendingTransition(0, 0);
        Log.d(TAG, "finish");
    }

    /**
     * Synchronized with setConnected so the connection state read here is the latest write from
     * any thread.
     */
    public synchronized boolean isConnected() {
        return mService != null;
    }

    private synchronized void setConnected(EdgeService service) {
        mService = service;
    }

    private void registerActivity() {
        Log.d(TAG, "registerActivity");

        if (mService != null && mService.getMainView() != null) {
            // The tab view keeps this activity; unregisterActivity clears it by passing null
            // through the same method.
            mService.getMainView().getContentView().getTabView().registerWidgetsActivity(this);
        }
    }

    private void unregisterActivity() {
        Log.d(TAG, "unregisterActivity");
        if (mService != null && mService.getMainView() != null) {
            mService.getMainView().getContentView().getTabView().registerWidgetsActivity(null);
        }
    }

    /**
     * Returns null when the manager has no provider info for the id, or when the host fails to
     * create a view.
     */
    public AppWidgetHostView createAppWidgetHostView(Widget widget) {
        int appWidgetId = widget.getAppWidgetId();
        Log.d(TAG, "createAppWidgetHostView:  widget id: " + appWidgetId);

        AppWidgetProviderInfo appProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        AppWidgetHostView hostView = null;
        if (appProviderInfo!= null){
            if (hostView == null){
                // The view is created with the service as context, and mAppWidgetHost is then read
                // again from the service so later calls use its current host.
                hostView = mAppWidgetHost.tabCreateView(mService, appWidgetId, appProviderInfo);

                mAppWidgetHost = mService.getAppWidgetHost();
            }

            if (hostView == null){
                return null;
            } else {
                hostView.setAppWidget(appWidgetId, appProviderInfo);
                widget.setHostView(hostView);

                // Sizes are passed to the widget only once WidgetsContent reports nonzero cell
                // dimensions.
                if (WidgetsContent.getDesktopCellWidth() > 0 && WidgetsContent.getDesktopCellHeight() > 0) {
                    widget.onBindAppWidget(WidgetsContent.getDesktopCellWidthPx(), WidgetsContent.getDesktopCellHeightPx());
                }

                // Registers the view for auto-advance if its provider names an Advanceable view.
                addWidgetToAutoAdvanceIfNeeded(hostView, appProviderInfo);

                return hostView;
            }
        } else {
            Log.e(TAG, "Cannot find widget info, widget id:"+appWidgetId+
                    ", provider name:" + widget.getComponentName() +
                    ", serial number:" + widget.getSerialNumberForUser());
            return null;
        }
    }

    /**
     * Frees the id at the host; removeWidget calls this after unbinding the widget's view.
     */
    public void deleteAppWidgetId(int appWidgetId) {
        Log.d(TAG, "deleteAppWidgetId:  widget id: " + appWidgetId);
        mAppWidgetHost.deleteAppWidgetId(appWidgetId);
    }

    /**
     * Unlike removeWidget, the app widget id is kept.
     */
    public void unbindWidget(Widget widget) {
        Log.d(TAG, "unbindWidget:  widget id: " + widget.getAppWidgetId());
        removeWidgetToAutoAdvance(widget.getHostView());

        widget.onUnBind();
    }

    public void removeWidget(Widget widget) {
        Log.d(TAG, "removeWidget:  widget id: " + widget.getAppWidgetId());
        removeWidgetToAutoAdvance(widget.getHostView());

        widget.onUnBind();
        deleteAppWidgetId(widget.getAppWidgetId());
    }

    private void sendAdvanceMessage(long delay) {
        // Clearing first keeps at most one advance message queued, so repeated calls only
        // reschedule.
        mHandler.removeMessages(ADVANCE_MSG);
        Message msg = mHandler.obtainMessage(ADVANCE_MSG);
        mHandler.sendMessageDelayed(msg, delay);
        mAutoAdvanceSentTime = System.currentTimeMillis();
    }

    private void updateRunning() {
        Log.d(TAG, "updateRunning");
        boolean running = mVisible && !mWidgetsToAdvance.isEmpty();
        // This acts only when the running state changes; adding a second widget does not restart
        // the timer.
        if (running != mAutoAdvanceRunning) {
            mAutoAdvanceRunning = running;
            if (running) {
                long delay = mAutoAdvanceTimeLeft == -1 ? ADVANCE_INTERVAL : mAutoAdvanceTimeLeft;
                sendAdvanceMessage(delay);
            } else {
                if (!mWidgetsToAdvance.isEmpty()) {
                    // Saves the unspent part of the interval: sent at T and stopped at T+15000
                    // leaves 5000; stopped at T+25000 clamps to 0, so the next start fires at
                    // once. When the map is empty the previous value is kept.
                    mAutoAdvanceTimeLeft = Math.max(0, ADVANCE_INTERVAL - (System.currentTimeMillis() - mAutoAdvanceSentTime));
                }
                mHandler.removeMessages(ADVANCE_MSG);
                mHandler.removeMessages(0); // also remove any messages with what 0
            }
        }
    }

    void addWidgetToAutoAdvanceIfNeeded(View hostView, AppWidgetProviderInfo appWidgetInfo) {
        // A provider without an auto-advance view reports -1 and is never registered; a missing or
        // non-Advanceable view is also skipped.
        if (appWidgetInfo == null || appWidgetInfo.autoAdvanceViewId == -1) return;
        View v = hostView.findViewById(appWidgetInfo.autoAdvanceViewId);
        if (v instanceof Advanceable) {
            mWidgetsToAdvance.put(hostView, appWidgetInfo);
            ((Advanceable) v).fyiWillBeAdvancedByHostKThx();
            updateRunning();
        }
    }

    void removeWidgetToAutoAdvance(View hostView) {
        // updateRunning is called only when a view was actually registered, so removing the last
        // one stops the timer.
        if (mWidgetsToAdvance.containsKey(hostView)) {
            mWidgetsToAdvance.remove(hostView);
            updateRunning();
        }
    }

    /**
     * Converts the preview's span into a dp size for the bind options, less the provider's default
     * padding. Example at density 2 with 16 px horizontal padding, a 2-column span and a 150 px
     * cell: padding is 8 dp and width is 2*150/2 - 8 = 142 dp. Min and max get the same values, so
     * the widget is told one fixed size.
     */
    Bundle getDefaultOptionsForWidget(WidgetPreview pendingAddWidgetInfo) {
        Bundle options = new Bundle();
        final Rect landRect =
                AppWidgetHostView.getDefaultPaddingForWidget(mService,
                        pendingAddWidgetInfo.getAppWidgetProviderInfo().provider, null);
        float density = getResources().getDisplayMetrics().density;

        int xPaddingDips = (int) ((landRect.left + landRect.right) / density);
        int yPaddingDips = (int) ((landRect.top + landRect.bottom) / density);

        int minWidthDips = (int) (pendingAddWidgetInfo.getColumnSpan()
                * WidgetsContent.getDesktopCellWidthPx() / density) - xPaddingDips;
        int minHeightDips = (int) (pendingAddWidgetInfo.getRowSpan()
                * WidgetsContent.getDesktopCellHeightPx() / density) - yPaddingDips;

        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDips);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDips);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidthDips);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeightDips);

        return options;
    }

    /**
     * Same calculation as the preview overload, taking the span from the existing widget and the
     * provider from its preview.
     */
    Bundle getDefaultOptionsForWidget(Widget recreateWidget) {
        Bundle options = new Bundle();
        final Rect landRect =
                AppWidgetHostView.getDefaultPaddingForWidget(mService,
                        recreateWidget.getWidgetPreview().getAppWidgetProviderInfo().provider, null);
        float density = getResources().getDisplayMetrics().density;

        int xPaddingDips = (int) ((landRect.left + landRect.right) / density);
        int yPaddingDips = (int) ((landRect.top + landRect.bottom) / density);

        int minWidthDips = (int) (recreateWidget.getColumnSpan()
                * WidgetsContent.getDesktopCellWidthPx() / density) - xPaddingDips;
        int minHeightDips = (int) (recreateWidget.getRowSpan()
                * WidgetsContent.getDesktopCellHeightPx() / density) - yPaddingDips;

        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDips);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDips);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidthDips);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeightDips);

        return options;
    }

    public void addWidget(Profile profile, WidgetsContent widgetsContent, WidgetPreview pendingAddWidgetInfo) {
        mProfile = profile;
        mWidgetsContent = widgetsContent;
        // Each call allocates a new id from the service's host; it is freed again on a cancelled
        // bind or configure, or when createWidget finds no matching preview.
        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        Log.d(TAG, "addWidget:  widget id: " + appWidgetId);

        // Queued before binding so createWidget can later pair it with the bound id by provider.
        widgetsContent.addPendingWidget(pendingAddWidgetInfo);

        AppWidgetProviderInfo appWidgetInfo = pendingAddWidgetInfo.getAppWidgetProviderInfo();
        Bundle options = getDefaultOptionsForWidget(pendingAddWidgetInfo);

        // Binds straight away when the user already allowed this app; otherwise the system bind
        // screen is started and the flow continues in onActivityResult with
        // REQUEST_BIND_APPWIDGET.
        boolean isBound = mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId,
                appWidgetInfo.getProfile(), appWidgetInfo.provider, options);
        if (isBound) {
            // Provider info is read back for the bound id, since configureWidget needs its
            // configure activity.
            appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            configureWidget(appWidgetId, appWidgetInfo);
        } else {
            Log.d(TAG, "addWidget: request bind: widget id: " + appWidgetId);

            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetInfo.provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE,
                    appWidgetInfo.getProfile());
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);

            startActivityForResult(intent, REQUEST_BIND_APPWIDGET);
        }
    }

    /**
     * Like addWidget but stores the fresh id on the existing widget and does not queue the
     * preview, so createWidget pairs the id only with a preview already pending.
     */
    public void recreateWidget(Profile profile, WidgetsContent widgetsContent, Widget recreateWidget) {
        mWidgetsContent = widgetsContent;
        mProfile = profile;
        WidgetPreview pendingAddWidgetInfo = recreateWidget.getWidgetPreview();

        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        Log.d(TAG, "recreateWidget: widget id: " + appWidgetId);
        recreateWidget.setAppWidgetId(appWidgetId);

        AppWidgetProviderInfo appWidgetInfo = pendingAddWidgetInfo.getAppWidgetProviderInfo();
        Bundle options = getDefaultOptionsForWidget(recreateWidget);

        boolean isBound = mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId,
                appWidgetInfo.getProfile(), appWidgetInfo.provider, options);
        if (isBound) {
            appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            configureWidget(appWidgetId, appWidgetInfo);
        } else {
            Log.d(TAG, "recreateWidget: request bind: widget id: " + appWidgetId);

            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetInfo.provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, appWidgetInfo.getProfile());
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);

            startActivityForResult(intent, REQUEST_BIND_APPWIDGET);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result handling is posted to mHandler and so runs after onActivityResult returns rather
        // than inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        Log.w(TAG, "onActivityResult w RESULT_OK & null intent; reqCode: " + requestCode);
                    } else {
                        if (requestCode == REQUEST_BIND_APPWIDGET) {
                            // A missing id extra reads as 0.
                            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                            Log.d(TAG, "onActivityResult: result bind: widget id: " + appWidgetId);
                            // After the user allows the bind, the flow continues with the
                            // provider's configure screen or goes straight to createWidget.
                            configureWidget(data);
                        } else if (requestCode == REQUEST_CREATE_APPWIDGET) {
                            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                            Log.d(TAG, "onActivityResult: result create: widget id: " + appWidgetId);
                            createWidget(appWidgetId);
                        }
                    }
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    // A cancelled bind or configure frees the allocated id; the next pending
                    // preview is then taken off the queue and dropped.
                    int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    Log.d(TAG, "onActivityResult: result cancelled: widget id: " + appWidgetId);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        mAppWidgetHost.deleteAppWidgetId(appWidgetId);
                    }

                    mWidgetsContent.getPendingAddWidget();
                }
            }
        });
    }

    /**
     * Handles the configuration flow for a newly added widget when it returns
     */
    private void configureWidget(Intent data) {
        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Log.d(TAG, "configureWidget: widget id: " + appWidgetId);
        // Provider info is looked up for the id carried in the result, since only the id comes
        // back.
        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        configureWidget(appWidgetId, appWidgetInfo);
    }

    private void configureWidget(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
        // appWidgetInfo must not be null here. When the provider declares a configure activity,
        // the host launches it and createWidget waits for a REQUEST_CREATE_APPWIDGET result; if it
        // cannot be launched, a toast is shown through the service context.
        if (appWidgetInfo.configure != null) {
            try {
                Log.d(TAG, "configureWidget: request bind: widget id: " + appWidgetId);
                mAppWidgetHost.startAppWidgetConfigureActivityForResult(this,
                        appWidgetId, 0, REQUEST_CREATE_APPWIDGET, null);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mService, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                Toast.makeText(mService, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Productivity Tab does not have the permission to " +
                        "startAppWidgetConfigureActivityResult. " + e.getLocalizedMessage());
            }
        } else {
            createWidget(appWidgetId);
        }
    }

    /**
     * Creates the final widget and adds it to the widgets content
     */
    private void createWidget(int appWidgetId) {
        Log.d(TAG, "createWidget: widget id: " + appWidgetId);
        if (mWidgetsContent.matchesExistingWidget(appWidgetId)) {
            // Return early if we're trying to re-add an existing widget
            mWidgetsContent.updateWidgets();
            return;
        }

        // The bound provider is read back so the pending previews can be matched against it.
        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

        WidgetPreview pendingAddWidgetInfo = null;
        boolean found = false;
        // Takes pending previews one by one until one has the same provider as the bound widget,
        // none is returned, or a handed-back preview comes round again. Previews with another
        // provider are handed back with addPendingWidget.
        WidgetPreview firstRequeued = null;
        do {
            pendingAddWidgetInfo = mWidgetsContent.getPendingAddWidget();
            if (pendingAddWidgetInfo != null) {
                if (pendingAddWidgetInfo.getAppWidgetProviderInfo().provider.equals(appWidgetInfo.provider)) {
                    found = true;
                } else if (pendingAddWidgetInfo == firstRequeued) {
                    mWidgetsContent.addPendingWidget(pendingAddWidgetInfo);
                    pendingAddWidgetInfo = null;
                    found = true;
                } else {
                    if (firstRequeued == null) {
                        firstRequeued = pendingAddWidgetInfo;
                    }
                    mWidgetsContent.addPendingWidget(pendingAddWidgetInfo);
                }
            } else {
                found = true;
            }
        } while(!found);

        // Needs both a valid id and a matched preview; otherwise a valid id is freed below.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && pendingAddWidgetInfo != null) {
            UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            // The serial number of the provider's profile is stored on the widget as a stable user
            // identifier.
            long serialNumber = userManager.getSerialNumberForUser(pendingAddWidgetInfo
                    .getAppWidgetProviderInfo().getProfile());

            Widget widget = new Widget.Builder(appWidgetId, pendingAddWidgetInfo.getAppWidgetProviderInfo())
                    .widgetPreview(pendingAddWidgetInfo)
                    .rowSpan(pendingAddWidgetInfo.getRowSpan())
                    .columnSpan(pendingAddWidgetInfo.getColumnSpan())
                    .label(pendingAddWidgetInfo.getLabel())
                    .userSerialNumber(serialNumber)
                    .widgetsContent(mWidgetsContent)
                    .profile(mProfile)
                    .build(mService);

            // After adding, the drawer is opened and the tab refreshed only when the widgets tab
            // is current.
            mWidgetsContent.addWidget(mProfile, widget);

            if (mService != null && mService.getMainView() != null) {
                TabInfo tabInfo = mService.getMainView().getContentView().getTabView().getCurrentTab();
                if (tabInfo != null && tabInfo.content instanceof WidgetsContent) {
                    mService.getMainView().openDrawer();
                    ((WidgetsContent)tabInfo.content).refresh(false, true, true, null);
                }
            }
        } else {
            Log.w(TAG, "Invalid parameters on creating widget, appWidgetId=" + appWidgetId);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    public void restoreWidget(Profile profile, WidgetsContent widgetsContent, Widget recreateWidget) {
        Log.d(TAG, "restoreWidget: widget id: " + recreateWidget.getAppWidgetId());

        mWidgetsContent = widgetsContent;
        mProfile = profile;

        // Takes one pending preview; the existing widget is restored through WidgetsContent only
        // when its id is valid and a preview was queued, and the preview itself is not passed on.
        WidgetPreview pendingAddWidgetInfo = mWidgetsContent.getPendingAddWidget();

        if (recreateWidget.getAppWidgetId() != AppWidgetManager.INVALID_APPWIDGET_ID && pendingAddWidgetInfo != null) {
            mWidgetsContent.restoreWidget(mProfile, recreateWidget);
        } else {
            Log.w(TAG, "Invalid parameters on creating widget, appWidgetId=" + recreateWidget.getAppWidgetId());
            if (recreateWidget.getAppWidgetId() != AppWidgetManager.INVALID_APPWIDGET_ID) {
                mAppWidgetHost.deleteAppWidgetId(recreateWidget.getAppWidgetId());
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Screen on and off broadcasts drive mVisible while attached; attaching marks the activity
        // visible and may start auto-advance.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, filter);
        mAttached = true;
        mVisible = true;
        updateRunning();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mVisible = false;

        // Guarded so the receiver is unregistered only once; updateRunning then stops advancing
        // because mVisible is false.
        if (mAttached) {
            unregisterReceiver(mReceiver);
            mAttached = false;
        }

        updateRunning();
    }
}
