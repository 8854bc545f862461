package com.garrobex.productivityedge.content.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;

import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps widget layout under KEY_WIDGETS as a JSON array of panels, each {name, widgets:[{version,
 * providerPackage, providerClass, appWidgetId, userSerialNumber, columnSpan, rowSpan}]}.
 */
public class WidgetsPreferences {

    public static final String KEY_WIDGETS = "pedge_widgets";
    public static final String KEY_FIRST_WIDGET = "is_first_widget";
    public static final String KEY_FIRST_WIDGET_OVERFLOW = "is_first_widget_overflow";

    public static final String WIDGETS_JSON_PROP_VERSION = "version";
    public static final int WIDGETS_JSON_VERSION = 1;
    public static final String WIDGETS_JSON_PROP_PROV_PACKAGE = "providerPackage";
    public static final String WIDGETS_JSON_PROP_PROV_CLASS = "providerClass";
    public static final String WIDGETS_JSON_PROP_APP_WIDGET_ID = "appWidgetId";
    public static final String WIDGETS_JSON_PROP_USER_SERIAL_NO = "userSerialNumber";
    public static final String WIDGETS_JSON_PROP_COL_SPAN = "columnSpan";
    public static final String WIDGETS_JSON_PROP_ROW_SPAN = "rowSpan";
    public static final String WIDGETS_JSON_PROP_PANEL_WIDGETS = "widgets";
    public static final String WIDGETS_JSON_PROP_PANEL_NAME = "name";

    private static final String KEY_VIEW_USER_PROFILE = "view";

    private static final String PREFERENCES_WIDGETS = "preferences_widgets";

    private final EdgeService mService;
    private final SharedPreferences mPreferences;
    private Set<OnSharedPreferenceChangeListener> mListeners;

    /**
     * Set by loadWidgets. saveWidgets does nothing until then, so a save before the first load
     * cannot replace stored panels.
     */
    private boolean mLoadedOnce = false;

    public WidgetsPreferences(EdgeService service) {
        mService = service;
        mPreferences = mService.getSharedPreferences(PREFERENCES_WIDGETS, Context.MODE_PRIVATE);
        mListeners = new HashSet<OnSharedPreferenceChangeListener>();
    }

    public void registerListener(OnSharedPreferenceChangeListener listener) {
        // The listener is kept in mListeners and also registered with the SharedPreferences.
        mListeners.add(listener);
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(OnSharedPreferenceChangeListener listener) {
        mListeners.remove(listener);
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public boolean isFirstWidgetAdded() {
        // Defaults to true when the flag has never been written.
        return mPreferences.getBoolean(KEY_FIRST_WIDGET, true);
    }

    public void setFirstWidgetAdded(boolean value) {
        // commit writes synchronously, unlike the apply calls used for the widget data.
        mPreferences.edit().putBoolean(KEY_FIRST_WIDGET, value).commit();
    }

    public boolean isFirstWidgetOverflow() {
        return mPreferences.getBoolean(KEY_FIRST_WIDGET_OVERFLOW, true);
    }

    public void setFirstWidgetOverflow(boolean value) {
        mPreferences.edit().putBoolean(KEY_FIRST_WIDGET_OVERFLOW, value).commit();
    }

    public long getViewUserProfile() {
        // -1 means no profile has been saved.
        long value = -1;
        if (mPreferences.contains(KEY_VIEW_USER_PROFILE)) {
            value = mPreferences.getLong(KEY_VIEW_USER_PROFILE, -1);
        }
        return value;
    }

    public void setViewUserProfile(Profile p) {
        // A null profile removes the stored choice, so getViewUserProfile returns -1 again.
        if (p == null)
            mPreferences.edit().remove(KEY_VIEW_USER_PROFILE).apply();
        else
            mPreferences.edit().putLong(KEY_VIEW_USER_PROFILE, p.userSerialNumber).apply();
    }

    /**
     * Load up the widgets for the specified panel from the given list of widget previews
     * @param panelName The panel name widgets belong to
     * @param widgetPreviews The available widget previews to match saved widgets against
     */
    public void loadWidgets(WidgetsContent widgetsContent, String panelName, List<Data> widgetPreviews) {
        JSONArray widgets = null;
        JSONArray widgetsJSONArray = null;
        JSONObject widgetsJSONObject = null;
        String saveData = "[]";

        /* Load up the widgets from the specified panel in the widget data */
        try {
            // A missing key parses as an empty array; a parse failure is only logged.
            widgetsJSONArray = new JSONArray(mPreferences.getString(KEY_WIDGETS, "[]"));
            if (widgetsJSONArray.length() > 0) {
                for (int i = 0; i < widgetsJSONArray.length(); i++) {
                    JSONObject panelJSONObject = widgetsJSONArray.getJSONObject(i);
                    // A panel without a name is skipped rather than throwing; with duplicate names
                    // the first match wins.
                    String storedName = panelJSONObject.optString(WIDGETS_JSON_PROP_PANEL_NAME, null);
                    if (storedName != null) {
                        // Check for the panel name we are looking for
                        if (storedName.equals(panelName)) {
                            widgetsJSONObject = panelJSONObject;
                            break;
                        }
                    }
                }
            } else {
                widgetsJSONArray = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* Really just grab the widgets section for the above panel or create it if it doesn't exist */
        try {
            // If the widget data didn't contain an entry for the panel, create one
            if (widgetsJSONObject == null) {
                // A new panel is appended to the full array so that it is written back below.
                widgetsJSONObject = new JSONObject();
                widgetsJSONArray.put(widgetsJSONObject);
                widgets = new JSONArray();
                widgetsJSONObject.put(WidgetsPreferences.WIDGETS_JSON_PROP_PANEL_WIDGETS, widgets);
            }
            // Save the panel name and be done with it
            widgetsJSONObject.put(WidgetsPreferences.WIDGETS_JSON_PROP_PANEL_NAME, panelName);
            widgets = widgetsJSONObject.getJSONArray(WidgetsPreferences.WIDGETS_JSON_PROP_PANEL_WIDGETS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            int numWidgetsLoaded = 0;
            // Now that we have the widgets for the specified panel, restore them to the widget view
            if (widgets.length() > 0) {
                for (int i = 0; i < widgets.length(); i++) {
                    JSONObject widgetJSONObject = widgets.getJSONObject(i);
                    // Every stored widget entry must carry a version.
                    int version = widgetJSONObject.getInt(WIDGETS_JSON_PROP_VERSION);
                    // Entries with an unknown version match no case; they are skipped but stay in
                    // the stored array.
                    switch (version) {
                        case WIDGETS_JSON_VERSION: {
                            // Load up the widget data from its JSONObject
                            String providerPackage = widgetJSONObject.getString(WIDGETS_JSON_PROP_PROV_PACKAGE);
                            String providerClass = widgetJSONObject.getString(WIDGETS_JSON_PROP_PROV_CLASS);
                            int appWidgetId = widgetJSONObject.getInt(WIDGETS_JSON_PROP_APP_WIDGET_ID);
                            long userSerialNo = widgetJSONObject.getLong(WIDGETS_JSON_PROP_USER_SERIAL_NO);
                            int colSpan = widgetJSONObject.getInt(WIDGETS_JSON_PROP_COL_SPAN);
                            int rowSpan = widgetJSONObject.getInt(WIDGETS_JSON_PROP_ROW_SPAN);
                            // Search for the matching widget from the available widgets
                            WidgetPreview widgetPreview = null;
                            for (Data data : widgetPreviews) {
                                // Every entry in widgetPreviews must be a WidgetPreview.
                                WidgetPreview wp = (WidgetPreview)data;
                                ComponentName cn = wp.getAppWidgetProviderInfo().provider;
                                // The stored providerClass is compared against the short class
                                // name, which for a class inside the provider package is the form
                                // with a leading dot.
                                if (cn.getPackageName().equals(providerPackage) && cn.getShortClassName().equals(providerClass)) {
                                    widgetPreview = wp;
                                    break;
                                }
                            }
                            // Found the widget preview, create a Widget from it and refresh the widgets view
                            if (widgetPreview != null) {
                                // Refresh once, before the first matched widget is loaded.
                                if (numWidgetsLoaded == 0) {
                                    // Go simply refresh the whole view if we have any widgets to add
                                    widgetsContent.refresh(true);
                                }
                                // Each widget is restored in its own AsyncTask; i passes on its
                                // index in the stored panel.
                                AsyncTask<Void, Void, Boolean> loadWidget = new LoadWidget(widgetsContent, widgetPreview, appWidgetId, userSerialNo, colSpan, rowSpan, i);
                                loadWidget.execute();
                                numWidgetsLoaded++;
                            }
                        }
                    }
                }
            }
            if (numWidgetsLoaded == 0) {
                // If no widgets were loaded, then we didn't refresh the list above, force a list view refresh here
                widgetsContent.load(true);
            }
            // Saves the whole array back, including all panels and the widgets that found no
            // preview.
            saveData = widgetsJSONArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clear out the old data
        mPreferences.edit().remove(KEY_WIDGETS).apply();
        // Save the reworked JSON data to the XML preferences
        mPreferences.edit().putString(KEY_WIDGETS, saveData).apply();
        // Set even when the stored data could not be parsed.
        mLoadedOnce = true;
    }

    /**
     * saveWidgets - Save the widgets for a specified panel to the "pedge_widgets" preferences entry
     * @param panelName The panel name widgets belong to
     * @param widgets The widgets to be saved
     */
    public void saveWidgets(String panelName, List<Data> widgets) {
        // only save out widgets once they have been loaded
        if (mLoadedOnce) {
            JSONArray widgetsJSONArray = null;
            JSONArray widgets_parsed = null;
            JSONObject widgetsJSONObject = null;
            String saveData = "[]";

            /* Load up the widgets from the specified panel in the widget data */
            try {
                // Same lookup as in loadWidgets: find the stored panel with this name.
                widgetsJSONArray = new JSONArray(mPreferences.getString(KEY_WIDGETS, "[]"));
                if (widgetsJSONArray.length() > 0) {
                    for (int i = 0; i < widgetsJSONArray.length(); i++) {
                        JSONObject panelJSONObject = widgetsJSONArray.getJSONObject(i);
                        String storedName = panelJSONObject.getString(WIDGETS_JSON_PROP_PANEL_NAME);
                        if (storedName != null) {
                            // Check for the panel name we are looking for
                            if (storedName.equals(panelName)) {
                                widgetsJSONObject = panelJSONObject;
                                break;
                            }
                        }
                    }
                } else {
                    widgetsJSONArray = new JSONArray();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

             /* Really just grab the widgets section for the above panel or create it if it doesn't exist */
            try {
                // If the widget data didn't contain an entry for the panel, create one
                if (widgetsJSONObject == null) {
                    widgetsJSONObject = new JSONObject();
                    widgetsJSONArray.put(widgetsJSONObject);
                    widgetsJSONObject.put(WidgetsPreferences.WIDGETS_JSON_PROP_PANEL_WIDGETS, widgets_parsed);
                }
                // Save the panel name and be done with it
                widgetsJSONObject.put(WidgetsPreferences.WIDGETS_JSON_PROP_PANEL_NAME, panelName);
                // A fresh list replaces the panel's stored widgets, so only the given widgets are
                // kept.
                widgets_parsed = new JSONArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (widgets.size() > 0) {
                    for (Data data : widgets) {
                        // Every item in widgets must be a Widget.
                        Widget widget = (Widget)data;
                        JSONObject widgetJSONObject = widget.getJSONObject();
                        // Widgets whose getJSONObject returns null are left out of the saved list.
                        if (widgetJSONObject != null) {
                            widgets_parsed.put(widgetJSONObject);
                        }
                    }
                }
                if (widgets_parsed != null)
                    widgetsJSONObject.put(WidgetsPreferences.WIDGETS_JSON_PROP_PANEL_WIDGETS, widgets_parsed);
                // Just re-serialize the whole thing as is (for all panels)
                saveData = widgetsJSONArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Other panels are written back unchanged, since the whole array is serialized.
            mPreferences.edit().remove(KEY_WIDGETS).apply();
            mPreferences.edit().putString(KEY_WIDGETS, saveData).apply();
        }
    }
}
