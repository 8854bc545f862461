package com.garrobex.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.garrobex.ddt.telemetry.ClientInfo;
import com.garrobex.ddt.telemetry.EventBuilder;
import com.garrobex.ddt.telemetry.SessionEndEventBuilder;
import com.garrobex.ddt.telemetry.SessionStartEventBuilder;
import com.garrobex.ddt.telemetry.StructuredEventBuilder;
import com.garrobex.ddt.telemetry.exceptions.EventValidationException;

import java.util.Map;

/**
 * Helper class for using the DDT telemetry SDK.
 */
public class TelemetryHelper {

    public static final String TAG = "TelemetryHelper";

    /**
     * Timeout value for the start of a telemetry "session".
     *
     * A session is a grouping of events by a period of time. This value means
     * that we consider a period of 30 mins of less, with no telemetry events het, to be a sesion,
     * however it will be extended if another event occurs within the 30 mins.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 30L * 60L * 1000L;

    public enum GeneralCategory implements Category {
        APP("app"),
        BUTTON("button"),
        CONTENT("content"),
        KEYBOARD("keyboard");

        private final String text;
        private GeneralCategory(String text) {
            this.text = text;
        }
        @Override
        public String toString() {
            return text;
        }
    }

    public enum GeneralAction implements Action {
        CLICKED("clicked"),
        CREATED("created"),
        DELETED("deleted"),
        MODIFIED("modified"),
        STARTED("started"),
        SWIPED("swiped"),
        VIEWED("viewed");

        private final String text;
        private GeneralAction(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Interface for categories of client telemetry events.
     *
     * @see StructuredEventBuilder#setCategory(String)
     */
    public interface Category {
        /**
         * Returns the string representation of a Category to be used in the telemetry event.
         *
         * {@link GeneralCategory} provides a generic total list of (more general) category strings.
         * Client's should create their own Category implementation if generic ones are not
         * suitable.
         *
         * @return A category string
         * @see GeneralCategory#toString()
         */
        String toString();
    }

    /**
     * Interface for actions of client telemetry events.
     *
     * @see StructuredEventBuilder#setAction(String)
     */
    public interface Action {
        /**
         * Returns the string representation of an Action to be used in the telemetry event.
         *
         * {@link GeneralAction} provides a generic total list of (more general) action strings.
         * Client's should create their own Action implementation if generic ones are not
         * suitable.
         *
         * @return An action string
         * @see GeneralAction#toString()
         */
        String toString();
    }

    /**
     * Interface for sources of client telemetry events.
     *
     * @see StructuredEventBuilder#setSource(String)
     */
    public interface Source {
        /**
         * Return the string name of the "source" of an event. Where it happened or the source trigger.
         *
         * For example:
         * <ul>
         *     <li>SCROLL, when a scroll event happened</li>
         *     <li>MENU, when a menu item was clicked</li>
         *     <li>PHYSICAL, when a physical device button was pressed</li>
         * </ul>
         *
         * @return A source string
         */
        String toString();
    }

    private static final String STARTING_SESSION = "startingSession";
    private static final String ENDING_SESSION = "endingSession";
    private ClientInfo mClientInfo;

    /**
     * Constructor with a custom {@link com.garrobex.ddt.telemetry.ClientInfo}.
     * This constructor should be used when you need to provide more specific client
     * information.
     *
     * @param clientInfo Information about the client using the SDK.
     */
    public TelemetryHelper(ClientInfo clientInfo) {
        mClientInfo = clientInfo;
    }

    /**
     * Constructor which creates a {@link com.garrobex.ddt.telemetry.ClientInfo} from the given client product name.
     *
     * @param clientName A client identifier to be used for reporting.
     */
    public TelemetryHelper(Context context, String clientName) {
        mClientInfo = new ClientInfo(clientName, getAppVersion(context));
    }

    /**
     * Starts a new telemetry session. The session ends
     * automatically after 30 minutes of inactivity.
     *
     * @see SessionStartEventBuilder#setTimeout(long)
     * @see #endSession()
     */
    public void startSession() {
        SessionStartEventBuilder builder = new SessionStartEventBuilder(mClientInfo).setTimeout(SESSION_TIMEOUT_MILLIS);
        tryBuilding(builder, STARTING_SESSION);
    }

    /**
     * End the current telemetry session.
     *
     * @see #startSession()
     */
    public void endSession() {
        SessionEndEventBuilder builder = new SessionEndEventBuilder(mClientInfo);
        tryBuilding(builder, ENDING_SESSION);
    }

    /**
     * Record the start of an activity in the application. When callers call
     * {@link #finishViewingActivity(com.garrobex.ddt.telemetry.StructuredEventBuilder, com.garrobex.common.utils.TelemetryHelper.Source)}
     * an event indicating the duration will be sent with them as the source.
     *
     * @return A {@link com.garrobex.ddt.telemetry.StructuredEventBuilder} with
     * category "content", action "viewed" and timing started.
     *
     * @see #finishViewingActivity(StructuredEventBuilder, Source)
     * @see StructuredEventBuilder#startTiming()
     * @see StructuredEventBuilder#stopTiming()
     */
    public StructuredEventBuilder startViewingActivity() {
        StructuredEventBuilder builder = new StructuredEventBuilder(
                mClientInfo, GeneralCategory.CONTENT.toString(), GeneralAction.VIEWED.toString());
        builder.startTiming();
        return builder;
    }

    /**
     * End a structured viewing activity type. Should be called during your Activity's {@code onPause()} method.
     * Creates a structured telemetry event with an {@code action} "viewed".
     *
     * @param builder The builder that was returned by {@link #startViewingActivity()}.
     * @param viewTrigger The source of the activity ending: what triggered or lead to the end.
     * <br/>
     * Some possible examples:
     * <ul>
     *      <li>RECENTS - when the activity goes to the background, from the recents menu</li>
     *      <li>PHYSICAL - when the activity goes to the background, from the physical button</li>
     *      <li>ACTIVITY - when the activity starts another while going to the background</li>
     *      <li>TOAST - when something causes a toast to display on the activity, while in foreground</li>
     *      <li>FINISHING - when the activity is finishing for any reason</li>
     *      <li>APP - when the activity is the beginning of the application & not finishing</li>
     * </ul>
     *
     * @see #startViewingActivity()
     * @see StructuredEventBuilder#stopTiming()
     */
    public void finishViewingActivity(StructuredEventBuilder builder, Source viewTrigger) {
        builder.setSource(viewTrigger.toString());
        builder.stopTiming();
        String logMessage = makeLogMessage(GeneralCategory.CONTENT, GeneralAction.VIEWED, viewTrigger);
        tryBuilding(builder, logMessage);
    }

    /**
     * Sends a structured telemetry event with {@link GeneralCategory#BUTTON} and
     * {@link GeneralAction#CLICKED} for category and action.
     * <br/>
     *
     * @param label   A {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setLabel(String)} value
     *                to describe what action occurred on the button being clicked.
     *   In practice this can be anything from the button's resource string,
     *   if the button displays text, but can be a view resource or ID also.
     * @param location The {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setSource(String)} value
     *                 describing where the button is located on a screen/view/other component.
     *                 For example, a good example would be {@code ACTION_BAR},
     *                 or {@code FOOTER} to describe where on the screen a button appeared.
     * @see StructuredEventBuilder
     */
    public void sendButtonClickedEvent(String label, Source location) {
        sendEvent(GeneralCategory.BUTTON, GeneralAction.CLICKED, label, location);
    }

    /**
     * Sends a structured telemetry event with the {@code category}, {@code action} and {@code source}.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     *
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean)
     */
    public void sendEvent(Category category, Action action, Source source) {
        sendEvent(category, action, null, source, null, null, null);
    }

    /**
     * Sends a structured telemetry event with the {@code category}, {@code action}
     * and {@code label}.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param label A {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setLabel(String)} value.
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean)
     */
    public void sendEvent(Category category, Action action, String label) {
        sendEvent(category, action, label, null, null, null, null);
    }

    /**
     * Sends a structured telemetry event with the {@code category}, {@code action}
     * and {@code label} and an extra map of property names/values.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param label A {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setLabel(String)} value.
     * @param properties A Map of key/value pair properties to be passed along with the telemetry event.
     *
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean)
     */
    public void sendEvent(Category category, Action action, String label, Map<String, Object> properties) {
        sendEvent(category, action, label, null, null, null, properties);
    }

    /**
     * Sends a structured telemetry event with the {@code category}, {@code action},
     * {@code label} and {@code source}.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param label A {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setLabel(String)} value.
     * @param source The {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setSource(String)}
     *               value describing where the event was initiated.
     *
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean)
     */
    public void sendEvent(Category category, Action action, String label, Source source) {
        sendEvent(category, action, label, source, null, null, null);
    }

    /**
     * Sends a structured telemetry event with the {@code category}, {@code action},
     * {@code source} and {@code property}.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param source The {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setSource(String)}
     *               value describing where the event was initiated.
     * @param property The property value to use for the event.
     *
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean) 
     */
    public void sendEvent(Category category, Action action, Source source,
                          String property) {
        sendEvent(category, action, null, source, property, null, null);
    }

    /**
     * Sends a structured telemetry event with the {@code category}, {@code action},
     * {@code source} and {@code value}.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param source The {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setSource(String)}
     *               value describing where the event was initiated.
     * @param value The value to use for the event.
     *
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean) 
     */
    public void sendEvent(Category category, Action action, Source source,
                          Number value) {
        sendEvent(category, action, null, source, null, value, null);
    }

    /**
     * Sends a structured telemetry event with the {@code category}, {@code action},
     * {@code source} and an extra map of property names/values.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param source The {@link com.garrobex.ddt.telemetry.StructuredEventBuilder#setSource(String)}
     *               value describing where the event was initiated.
     * @param properties A Map of key/value pair properties to be passed along with the telemetry event.
     *
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean)
     */
    public void sendEvent(Category category, Action action, Source source,
                          Map<String, Object> properties) {
        sendEvent(category, action, null, source, null, null, properties);
    }

    /**
     * The expanded version of a structured telemetry event. Send a structured event created
     * from the given values.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param label A short description of something that happened that can be used
     *              to distinguish the event from a similar but different event.
     * @param source Where (where as in an activity or view) the event occurred.
     * @param property A more specific store of data related to the event. Can be anything that fits in a string.
     * @param value A number that contains a measurement (that may or may not be related to label). This can contain
     *              an integer or a floating point number.
     * @param properties A Map of key/value pair properties to be passed along with the telemetry event. Values can
     *                   be of any type, supported by the serialization that the telemetry SDK uses.
     *
     * @see #sendEvent(Category, Action, String, Source, String, Number, Map, String, Integer, Boolean)
     */
    public void sendEvent(@NonNull Category category, @NonNull Action action,
            String label, Source source, String property, Number value,
            Map<String, Object> properties) {
        sendEvent(category, action, label, source, property, value,
                properties, null, null, null);
    }

    /**
     * The expanded version of a structured telemetry event. Send a structured event created
     *  from the given values.
     *
     * @param category An {link Category} to indicate the category of what happened.
     * @param action An {@link Action} to indicate the action of what happened.
     * @param label A short description of something that happened that can be used
     *              to distinguish the event from a similar but different event.
     * @param source Where (when as in an activity or view) the event occurred.
     * @param property A more specific store of data related to the event. Can be anything that fits in a string.
     * @param value A number that contains a measurement (that may or may not be related to label). This can contain
     *              an integer or a floating point number.
     * @param properties A Map of key/value pair properties to be passed along with the telemetry event. Values can
     *                   be of any type, supported by the serialization that the telemetry SDK uses.
     * @param funnel Use a {@link Enum} as the source and get the current value like below: <br/><br/>
     * {@code funnel.getClass().getSimpleName()}
     * @param step A {@code STEP_x} depending on where in the {@code funnel} enum list the {@code source} is.
     *             This should correlate with the order of the source enums.
     * @param exited true if this step exits the funnel, false otherwise.
     *
     * @see StructuredEventBuilder#setFunnel(String)
     * @see StructuredEventBuilder#setFunnelStep(int)
     * @see StructuredEventBuilder#setFunnelExited(boolean)
     */
    public void sendEvent(@NonNull Category category, @NonNull Action action,
            String label, Source source, String property, Number value,
            Map<String, Object> properties, String funnel, Integer step, Boolean exited) {
        StructuredEventBuilder builder =
                new StructuredEventBuilder(mClientInfo, category.toString(), action.toString())
                        .setSource(source != null ? source.toString() : null)
                        .setLabel(label)
                        .setProperty(property);
        if (value != null) {
            if (value instanceof Double) {
                builder.setValue(value.doubleValue());
            } else if (value instanceof Integer) {
                builder.setValue(value.intValue());
            } else {
                LogUtils.w(TAG, "unsupported number: %s", value);
            }
        }
        if (funnel != null && !funnel.isEmpty()) {
            builder.setFunnel(funnel);
            if (step != null) {
                builder.setFunnelStep(step);
            }
            if (exited != null) {
                builder.setFunnelExited(exited);
            }
        }
        String logMessage =
                makeLogMessage(category, action, label,
                        source, value, property, funnel, step, exited);
        // Don't forget to add the props to the log message too.
        StringBuilder msg = new StringBuilder().append(logMessage);
        if (properties != null) {
            for (Map.Entry<String, Object> e : properties.entrySet()) {
                String propName = e.getKey();
                Object value1 = e.getValue();
                builder.setAttribute(propName, value1);
                msg.append("\n\t").append(propName).append(':').append(value1);
            }
        }
        tryBuilding(builder, msg.toString());
    }

    private static String getAppVersion(Context context) {
        String pkgName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, e, "NameNotFoundException when getting package info for %s", pkgName);
        }
        return "unknown";
    }

    private static void tryBuilding(EventBuilder builder, String msg) {
        try {
            if (!builder.build().sendEvent()) {
                LogUtils.i(TAG, "Failed to send telemetry data: %s", msg);
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, e, "RemoteException when sending telemetry data: %s", msg);
        } catch (EventValidationException e) {
            LogUtils.e(TAG, e, "EventValidationException when sending telemetry data: %s", msg);
        }
        // Always log regardless of the send event results.
        LogUtils.d(TAG, msg);
    }

    @NonNull
    private static String makeLogMessage(Object... params) {
        StringBuilder msg = new StringBuilder();
        boolean first = true;
        for (Object param : params) {
            if (param != null) {
                if (first) {
                    first = false;
                } else {
                    msg.append(" ");
                }
                msg.append(param);
            }
        }
        return msg.toString();
    }

}
