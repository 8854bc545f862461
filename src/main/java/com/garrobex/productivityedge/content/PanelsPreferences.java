package com.garrobex.productivityedge.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the panel configurations as one JSON array string under KEY_PANELS in a private
 * preferences file. Icons are stored as small indices into mIconLookup, not as R.drawable values,
 * because generated resource IDs can change between builds.
 */
public class PanelsPreferences {

    /*
     * Preference key under which the panels are stored as a JSON array.
     */
    public static final String KEY_PANELS = "pedge_panels";

    /**
     * Name of the preferences file; the MODE_PRIVATE file is created on first use.
     */
    private static final String PREFERENCES_PANELS = "preferences_panels";

    /*
     * The JSONObject property names for the stored panels.
     */

    private static final String PANELS_JSON_PROP_ACCESSIBLE = "accessible";
    private static final String PANELS_JSON_PROP_ICON_PACKAGE = "iconPackage";
    private static final String PANELS_JSON_PROP_ICON_RESOURCE_ID = "iconResourceId";
    private static final String PANELS_JSON_PROP_LABEL = "label";
    private static final String PANELS_JSON_PROP_NAME = "name";
    private static final String PANELS_JSON_PROP_POSITION = "position";
    private static final String PANELS_JSON_PROP_SELECTED_ICON_PACKAGE = "selectedIconPackage";
    private static final String PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID = "selectedIconResourceId";
    private static final String PANELS_JSON_PROP_TITLE = "title";
    private static final String PANELS_JSON_PROP_VERSION = "version";
    /**
     * Every panel object written by loadPanel and savePanel is stamped with this value; no code
     * here reads it back.
     */
    private static final int PANELS_JSON_VERSION = 1; // v1
    /**
     * The indices 0 to 6 below are what is persisted in the JSON. Changing one breaks every stored
     * panel that uses it, so new icons need new indices.
     */
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR = 0;
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_HUB = 1;
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_TASKS = 2;
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS = 3;
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS_SELECTED = 4;
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS = 5;
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED = 6;
    /**
     * Has no entry in mIconLookup, so it marks a resource id that cannot be mapped back.
     */
    private static final int PANELS_JSON_PROP_ICON_ID_INDEX_INVALID = 10000;
    
    /*
     * Provides access to the android shared preferences.
     */
    private final SharedPreferences mPreferences;

    private final EdgeService mService;
    
    /**
     * Each registered listener is held strongly here while registered; SharedPreferences itself
     * holds registered listeners only weakly.
     */
    private Set<OnSharedPreferenceChangeListener> mListeners;
    
    /* 
     Resource IDs for the default tab icons, used when saving and restoring panels.
     Stored as a map where the key is the index stored in the JSON and the value is the actual resource id.
    */
    private final HashMap<Integer, Integer> mIconLookup;
    /**
     * Must stay the exact inverse of mIconLookup; an icon added to one map and not the other fails
     * to round-trip through savePanel and loadPanel.
     */
    private final HashMap<Integer, Integer> mIconIndexLookup; //used for reverse lookup only
    
    public PanelsPreferences(final EdgeService service) {
        mService = service;
        // All panel state lives in this one file, separate from the service's other preferences.
        mPreferences = mService.getSharedPreferences(PREFERENCES_PANELS, Context.MODE_PRIVATE);
        
        mListeners = new HashSet<OnSharedPreferenceChangeListener>();
        mIconLookup = new HashMap<Integer, Integer>();
        mIconIndexLookup = new HashMap<Integer, Integer>();
        
        mIconLookup.put(PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR, R.drawable.ic_launcher_calendar);
        mIconLookup.put(PANELS_JSON_PROP_ICON_ID_INDEX_HUB, R.drawable.ic_launcher_hub);
        mIconLookup.put(PANELS_JSON_PROP_ICON_ID_INDEX_TASKS, R.drawable.ic_launcher_tasks);
        mIconLookup.put(PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS, R.drawable.ic_contacts_white_48dp);
        mIconLookup.put(PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS_SELECTED, R.drawable.ic_launcher_contacts);
        mIconLookup.put(PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS, R.drawable.ic_edge_widgets_icon_48dp);
        mIconLookup.put(PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED, R.drawable.ic_edge_widgets_icon_48dp_selected);
        
        mIconIndexLookup.put(R.drawable.ic_launcher_calendar, PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR);
        mIconIndexLookup.put(R.drawable.ic_launcher_hub, PANELS_JSON_PROP_ICON_ID_INDEX_HUB);
        mIconIndexLookup.put(R.drawable.ic_launcher_tasks, PANELS_JSON_PROP_ICON_ID_INDEX_TASKS);
        mIconIndexLookup.put(R.drawable.ic_contacts_white_48dp, PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS);
        mIconIndexLookup.put(R.drawable.ic_launcher_contacts, PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS_SELECTED);
        mIconIndexLookup.put(R.drawable.ic_edge_widgets_icon_48dp, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);
        mIconIndexLookup.put(R.drawable.ic_edge_widgets_icon_48dp_selected, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED);
    }
    
    /*
     * Lookup the JSON Index number for the specified actual resource ID number
     * used by the application resources. This is essentially a reverse map lookup.
     */
    public int lookupDefaultTabIconJSONIndex(int resourceId) {
        
        // Unknown resource ids, including 0, fall through to
        // PANELS_JSON_PROP_ICON_ID_INDEX_INVALID rather than throwing.
        int index = PANELS_JSON_PROP_ICON_ID_INDEX_INVALID;
        Integer indexObj = mIconIndexLookup.get(resourceId);
        if(indexObj != null) {
            index = indexObj.intValue();
        }
        
        return index; //returns the int or invalid icon index if not found

    }
    
    /*
     * Lookup the actual resource ID used by the application resources.
     */
    public int lookupDefaultTabIconResourceId(int jsonIndex) {
        // An index with no entry, including PANELS_JSON_PROP_ICON_ID_INDEX_INVALID, makes get
        // return null, and the unboxing throws NullPointerException. In loadPanel that lands in
        // the catch-all, and the panel's values are not applied.
        return mIconLookup.get(jsonIndex).intValue();
    }

    /*
     * Forces the icons and the label of a default panel to their default values, and resets
     * the title as well when it equals the stored label.
     * 
     * Note: modifies the given panel object only, nothing is written to the preferences.
     */
    public void verifyPanelJSONObject(JSONObject panelJSONObject) {
        //Force the tab icons for a panel name to one of the default icons (if it is one of the default panels)

        try {
            // All five reads come before any put. A missing property throws JSONException before
            // the object is touched, so the panel stays unchanged. A non-string value throws
            // ClassCastException, which this method does not catch.
            String panelName = (String)panelJSONObject.get(PANELS_JSON_PROP_NAME);
            String panelLabel = (String)panelJSONObject.get(PANELS_JSON_PROP_LABEL);
            String panelTitle = (String)panelJSONObject.get(PANELS_JSON_PROP_TITLE);
            int iconIndex = panelJSONObject.getInt(PANELS_JSON_PROP_ICON_RESOURCE_ID);
            int selectedIconIndex = panelJSONObject.getInt(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID);
            
            if (panelName.equals(mService.getResources().getString(R.string.panel_name_calendar))) {
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR) { //default panel, set the correct icon
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR);
                }
                // This comparison must run before the label is overwritten below, because it
                // compares against the stored label. Reversing the order would always compare the
                // title with the new default label.
                if(panelLabel.equals(panelTitle)) {//title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_calendar));
                } 
                
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_calendar)); //update label

            } else if (panelName.equals(mService.getResources().getString(R.string.panel_name_messages))) {
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_HUB || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_HUB) { //default panel, set the correct icon
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_HUB);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_HUB);
                }
                if(panelLabel.equals(panelTitle)) {//title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_messages));
                }
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_messages)); //update label
                
            } else if (panelName.equals(mService.getResources().getString(R.string.panel_name_tasks))) {
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_TASKS || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_TASKS) { //default panel, set the correct icon
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_TASKS);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_TASKS);
                }
                if(panelLabel.equals(panelTitle)) {//title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_tasks));
                }
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_tasks)); //update label
                
            } else if (panelName.equals(mService.getResources().getString(R.string.panel_name_contacts))) {
                // Contacts uses a different index for the selected icon, so both halves of the
                // pair are checked and reset together.
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS_SELECTED) { //default panel, set the correct icons
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS_SELECTED);
                }
                if(panelLabel.equals(panelTitle)) {//title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_contacts));
                }
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_contacts)); //update label
                
            } else if (panelName.equals(mService.getResources().getString(R.string.panel_name_widgets))) {
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED) { //default panel, set the correct icons
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED);
                }
                if(panelLabel.equals(panelTitle)) { //title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets));
                }
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets)); //update label
                
            } else if (panelName.equals(mService.getResources().getString(R.string.panel_name_widgets) + 1)) { //additional widgets panels whose names carry number suffixes
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED) { //default panel, set the correct icons
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED);
                }
                if(panelLabel.equals(panelTitle)) { //title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets_format, 2));
                }
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets_format, 2)); //update label
                
            } else if (panelName.equals(mService.getResources().getString(R.string.panel_name_widgets) + 2)) { //additional widgets panels whose names carry number suffixes
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED) { //default panel, set the correct icons
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED);
                }
                if(panelLabel.equals(panelTitle)) { //title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets_format, 3));
                }
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets_format, 3)); //update label
                
            } else if (panelName.equals(mService.getResources().getString(R.string.panel_name_widgets) + 3)) { //additional widgets panels whose names carry number suffixes
                if(iconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS || selectedIconIndex != PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED) { //default panel, set the correct icons
                    panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);
                    panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED);
                }
                if(panelLabel.equals(panelTitle)) { //title still matches the label, reset it
                    panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets_format, 4));
                }
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets_format, 4)); //update label
               
            }
             
        } catch (JSONException e) {
            // The exception is swallowed, and the panel is then used as read. Only a failure in
            // the reads can occur here, so nothing is half-updated.
            e.printStackTrace();
        }
       
    }
    
    /**
     * Registers a listener to be notified when any of the preferences changes.
     *
     * @param listener listener
     */
    public void registerListener(final OnSharedPreferenceChangeListener listener) {
        mListeners.add(listener);
        // HashSet ignores a duplicate add, and SharedPreferences registers a given listener only
        // once, so registering twice needs only one unregister.
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unregisters listener from receiving notifications when preferences are
     * changed.
     *
     * @param listener listener
     */
    public void unregisterListener(final OnSharedPreferenceChangeListener listener) {
        mListeners.remove(listener);
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    /*
     * Load the panel with the specified panel name into the target content panel.
     * When fewer than eight panels are stored, the stored panels are replaced by the defaults.
     * Returns whether a panel with that name was found.
     */
    public boolean loadPanel(BaseContent contentTarget, String panelName) {
        boolean found = false;
        // A missing key parses as an empty array, and that triggers the rebuild of the defaults
        // below.
        final String defaultPanelsJSON = "[]";
        String panelsJSON = defaultPanelsJSON;
        JSONObject panelJSONObject = null;
        JSONArray panelsJSONArray = null;
        
        try {
            /* check for an empty panels preference or if the panels preference is missing the required number of panels,
             * if so initialize the panels preference with the defaults
              */
            panelsJSONArray = new JSONArray(mPreferences.getString(KEY_PANELS, defaultPanelsJSON));
            // The rebuild replaces the whole stored array, edited panels included. For example, a
            // stored array of 7 panels is discarded and replaced by the 8 defaults. The rebuilt
            // array is persisted only if the requested panel is then found and loads without
            // error.
            if (panelsJSONArray.length() == 0 || panelsJSONArray.length() < 8) {
                // The defaults get positions 0 through 7 in array order.
                int panelPosition = 0;
                panelsJSONArray = new JSONArray();
                
                // Default Calendar Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_calendar));
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_calendar));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_calendar));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "com.garrobex.calendar");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR);
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "com.garrobex.calendar");
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CALENDAR);
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, true);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
                panelPosition++;

                // Default Messages Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_messages));
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_messages));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_messages));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "com.garrobex.hub");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_HUB);
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "com.garrobex.hub");
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_HUB);
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, true);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
                panelPosition++;

                // Default Tasks Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_tasks));
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_tasks));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_tasks));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "com.garrobex.tasks");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_TASKS);
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "com.garrobex.tasks");
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_TASKS);
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, true);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
                panelPosition++;
                
                // Default Contacts Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_contacts));
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_contacts));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_contacts));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS);      //unselected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "com.garrobex.contacts"); 
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_CONTACTS_SELECTED); //selected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, true);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
                panelPosition++;
                
                // Default Widgets Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_widgets));
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);        //unselected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED); //selected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, true);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
                panelPosition++;
                
                // Default Widgets 1 Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_widgets) + 1);
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets_format, 2));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets_format, 2));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);        //unselected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED); //selected tab/badge
                // Only the first five default panels start accessible; the three extra widgets
                // panels start with accessible set to false.
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, false);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
                panelPosition++;

                // Default Widgets 2 Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_widgets) + 2);
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets_format, 3));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets_format, 3));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);        //unselected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED); //selected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, false);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
                panelPosition++;

                // Default Widgets 3 Panel
                panelJSONObject = new JSONObject();
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, mService.getResources().getString(R.string.panel_name_widgets) + 3);
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, mService.getResources().getString(R.string.panel_label_widgets_format, 4));
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, mService.getResources().getString(R.string.panel_label_widgets_format, 4));
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS);             //unselected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, "");
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, PANELS_JSON_PROP_ICON_ID_INDEX_WIDGETS_SELECTED); //selected tab/badge
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, false);
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, panelPosition);
                panelsJSONArray.put(panelJSONObject);
            }
            
            // This captures the array before verifyPanelJSONObject runs on the matched panel, and
            // this string is what gets stored below.
            panelsJSON = panelsJSONArray.toString(); // Update the JSON string     
            // panelJSONObject still holds the last default built above. Without this reset, the
            // last default panel would count as found whatever name was asked for.
            panelJSONObject = null; // No panel found yet
            
            //locate the panel whose config matches the panel name, if found save to the shared pref storage
            for (int i = 0; i < panelsJSONArray.length(); i++) {
                // A non-object element throws here and ends the scan. A match found at an earlier
                // index is still loaded.
                JSONObject nextPanelJSONObject = panelsJSONArray.getJSONObject(i);
                // A panel without a name is skipped instead of aborting the scan. With duplicate
                // names the last match wins, because the loop does not break.
                String nextPanelName = nextPanelJSONObject.optString(PANELS_JSON_PROP_NAME, null);

                // Check if this is the panel info
                if (nextPanelName != null && nextPanelName.equals( panelName)) {
                    panelJSONObject = nextPanelJSONObject;
                }
            }
        } catch (final JSONException e) {
            // Unparseable stored JSON leaves panelJSONObject null, so the method returns false and
            // the stored value is left as it is.
            e.printStackTrace();
        }
        
        // Values are applied to contentTarget one at a time. A failure part way through leaves the
        // setters that already ran applied.
        if (panelJSONObject != null) {
            // We have found the panel!
            found = true;
            try {
                
                // Force the tab icons for the panel name to one of the default icons (if it is one of the default panels)
                verifyPanelJSONObject(panelJSONObject);
                
                // These casts require the stored types to match: a string for name, label, title
                // and packages. A mismatch throws ClassCastException, which the catch-all below
                // handles.
                contentTarget.setPanelName((String) panelJSONObject
                        .get(PANELS_JSON_PROP_NAME));
                contentTarget.setPanelLabel((String) panelJSONObject
                        .get(PANELS_JSON_PROP_LABEL));
                contentTarget.setPanelTitle((String) panelJSONObject
                        .get(PANELS_JSON_PROP_TITLE));
                contentTarget.setPanelIconPackage((String) panelJSONObject
                        .get(PANELS_JSON_PROP_ICON_PACKAGE));
                // Default-named panels have their indices repaired by verifyPanelJSONObject first,
                // so a stored invalid index still resolves for them. Any other panel with an
                // unmapped index fails here.
                contentTarget.setPanelIconResourceId(this.lookupDefaultTabIconResourceId(panelJSONObject.getInt(PANELS_JSON_PROP_ICON_RESOURCE_ID)));
                contentTarget.setPanelSelectedIconPackage((String) panelJSONObject
                        .get(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE));
                contentTarget.setPanelSelectedIconResourceId(this.lookupDefaultTabIconResourceId(panelJSONObject.getInt(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID)));                
                // accessible must be stored as a JSON boolean; a string such as "true" fails the
                // cast.
                contentTarget.setPanelAccessible((Boolean) panelJSONObject.get(PANELS_JSON_PROP_ACCESSIBLE));
                contentTarget.setPanelPosition(panelJSONObject.getInt(PANELS_JSON_PROP_POSITION));
            } catch (Exception e) {
               //not a valid panel so reset to null since configuration failed
                e.printStackTrace(); 
                // Clearing the object also stops the preference rewrite below for a panel that
                // failed to load.
                panelJSONObject = null;
            }
        }  
        
        // Remove and store the panels preference again if the panel was loaded
        if (panelJSONObject != null) {
            // Each apply() updates the in-memory value at once and writes to disk in the
            // background. The separate remove and put are applied in order, so the key ends up
            // holding panelsJSON.
            mPreferences.edit().remove(KEY_PANELS).apply();
            mPreferences.edit().putString(KEY_PANELS, panelsJSON).apply();
        }
        
        return found;
    }
    
    /*
     * Save the name and arrangement information of the panel to preferences so that it may be restored
     * in the same arrangement. Only a panel that is already stored is updated.
     */
    public void savePanel(BaseContent currentPanel) {
        final String defaultPanelsJSON = "[]";
        String panelsJSON = defaultPanelsJSON;
        JSONObject panelJSONObject = null;
        JSONArray panelsJSONArray = null;

        /*
         * load up all the current stored panels so that we can update the matching panel config if 
         * it exists.
         */
        try {
            // The stored array is only edited in place. A panel whose name is not already present
            // is not added, and the array is written back unchanged.
            panelsJSON = mPreferences.getString(KEY_PANELS, defaultPanelsJSON);
            panelsJSONArray = new JSONArray(panelsJSON);

            if (panelsJSONArray.length() > 0) {
                for (int i = 0; i < panelsJSONArray.length(); i++) {
                    JSONObject nextPanelJSONObject = panelsJSONArray.getJSONObject(i);

                    // Unlike loadPanel, getString throws when a name is missing. That ends the
                    // scan, so a panel after such an entry is never matched.
                    String nextPanelName = nextPanelJSONObject.getString(PANELS_JSON_PROP_NAME);
                    // With duplicate names the last matching entry is the one updated.
                    if (nextPanelName != null && nextPanelName.equals( currentPanel.getPanelName())) {
                        panelJSONObject = nextPanelJSONObject;
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        try{
            // If we are updating an existing panel...
            if (panelJSONObject != null) { 
                // Update panel
                panelJSONObject.put(PANELS_JSON_PROP_VERSION, PANELS_JSON_VERSION);
                panelJSONObject.put(PANELS_JSON_PROP_NAME, currentPanel.getPanelName());
                panelJSONObject.put(PANELS_JSON_PROP_LABEL, currentPanel.getPanelLabel());
                panelJSONObject.put(PANELS_JSON_PROP_TITLE, currentPanel.getPanelTitle());
                panelJSONObject.put(PANELS_JSON_PROP_POSITION, currentPanel.getPanelPosition());
                panelJSONObject.put(PANELS_JSON_PROP_ACCESSIBLE, currentPanel.isPanelAccessible());
                panelJSONObject.put(PANELS_JSON_PROP_ICON_PACKAGE, currentPanel.getPanelIconPackage());
                // A resource id missing from mIconIndexLookup is stored as
                // PANELS_JSON_PROP_ICON_ID_INDEX_INVALID. loadPanel can read that back only for
                // the default panel names that verifyPanelJSONObject repairs.
                panelJSONObject.put(PANELS_JSON_PROP_ICON_RESOURCE_ID, this.lookupDefaultTabIconJSONIndex(currentPanel.getPanelIconResourceId()));
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_PACKAGE, currentPanel.getPanelSelectedIconPackage());
                panelJSONObject.put(PANELS_JSON_PROP_SELECTED_ICON_RESOURCE_ID, this.lookupDefaultTabIconJSONIndex(currentPanel.getPanelSelectedIconResourceId()));
            } 

            // panelJSONObject refers to an element inside panelsJSONArray, so the puts above are
            // already part of this string.
            panelsJSON = panelsJSONArray.toString(); // Update the JSON string 
        } catch (JSONException e) {
            e.printStackTrace();   
        }
        
        // This rewrite runs even when nothing matched, and it notifies registered listeners the
        // same way an update does.
        mPreferences.edit().remove(KEY_PANELS).apply();    
        mPreferences.edit().putString(KEY_PANELS, panelsJSON).apply();
    }

    
}
