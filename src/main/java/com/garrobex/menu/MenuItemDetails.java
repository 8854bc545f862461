package com.garrobex.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.fab.FloatingActionButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuItemDetails implements Parcelable{

	/**
	 * This is the action which will be supplied by the intent for menu actions which are actually multiple actions.
	 */
	private final static String MULTI_INTENT = "com.garrobex.menu.MultiIntent";
	
	/**
	 * This is the key used to store the LabeledIntent in a parcelable bundle 
	 */
	private final static String PARCEL_KEY_INTENT = "MENU_INTENT";
	
	/**
	 *  This is the key used to store the menu action in a parcelable bundle
	 */
	private final static String PARCEL_KEY_MENU_ACTION = "MENU_ACTION";
	
	/**
	 *  This is the key used to store the show as action in a parcelable bundle
	 */
	private final static String PARCEL_KEY_SHOW_AS_ACTION = "SHOW_AS_ACTION";
	
	/**
	 *  This is the key used to store the type in a parcelable bundle
	 */
	private final static String PARCEL_KEY_MTYPE = "MTYPE";
	
	/**
	 *  This is the key used to store the start as service in a parcelable bundle
	 */
	private final static String PARCEL_KEY_M_START_AS_SERVICE = "M_START_AS_SERVICE";
	
	/**
	 *  This is the key used to store the alphabetic shortcut in a parcelable bundle
	 */
	private final static String PARCEL_KEY_M_ALPHABETIC_SHORTCUT = "M_ALPHABETIC_SHORTCUT";

	/**
	 * Stores whether a profile was written, so reading can tell a missing profile apart.
	 */
	private final static String PARCEL_KEY_HAS_PROFILE = "HAS_PROFILE";
	
	/**
	 * Stores the profile's serial number, present only when HAS_PROFILE is true.
	 */
	private final static String PARCEL_KEY_PROFILE = "PROFILE";

	/**
	 * Marker used in resource strings for an item that has no shortcut.
	 */
	private final static char SHORTCUT_NONE_FROM_RESOURCE = '|';

	/**
	 * Stored value meaning the item has no alphabetic shortcut.
	 */
	private final static char SHORTCUT_NONE = 0;
	
    /**
     * An extension to {@code MenuItem.onMenuItemClickListener} for returning a {@code MenuItemDetails}.
     */
	public static interface OnMenuItemDetailsClickListener {
        /**
         * Called when a menu item has been invoked.
         * 
         * @param item the menu item details that was invoked
         * @return true if the event is handled, false otherwise.
         */
        public boolean onMenuItemDetailsClick(MenuItemDetails item);
    }
	
	/**
	 * This is the intent which is associated with this object.
	 * This intent start the action that this object represents.
	 */
	private LabeledIntent mIntent = null;
	
	/**
	 * If true it starts a service otherwise it starts an activity
	 */
	private boolean mStartAsService = false;
	
	/**
	 *  This represents the enum for the menu action
	 */
	private int mMenuAction;
	
	/**
	 *  This defines if the menu item is displayed as an action button
	 *  or only as an item in the overflow menu
	 */
	private int mShowAsAction = 0;
	
	/**
	 * The type of this item
	 */
	private int mType = MenuContract.Types.TYPE_NORMAL;
	
	/**
	 * The alphabetic shortcut for this menu item, if one is associated
	 */
	private char mAlphabeticShortcut = SHORTCUT_NONE;
	
	/**
	 * This is a wrapper for the menuonmenuitemclick listeners
	 */
	private InternalOnMenuItemClickListener mOnMenuItemClickListener = new InternalOnMenuItemClickListener();
	
	/**
	 * The profile in which we are to start the service/Activity
	 */
	private ProfileValue mProfile = null;
	
	/**
	 * This public constructor creates a menu item details with
	 * @param menuAction	This is an enum declared in the class
	 * @param sourcePackage
	 * @param labelRes
	 * @param icon
	 */
	public MenuItemDetails(int menuAction, String sourcePackage, int labelRes, int icon){
		mIntent = new LabeledIntent(sourcePackage, labelRes, icon);
		mMenuAction = menuAction;
		mProfile = null;
	}
	
	/**
	 * This public constructor creates a Menu details with 
	 * @param menuAction	This is an enum declared in the class
	 * @param sourcePackage	
	 * @param nonLocalizedLabel
	 * @param icon
	 */
	public MenuItemDetails(int menuAction, String sourcePackage, CharSequence nonLocalizedLabel, int icon){
		mIntent = new LabeledIntent(sourcePackage, nonLocalizedLabel, icon);
		mMenuAction = menuAction;
		mProfile = null;
	}

	/**
	 * This public constructor creates a menu item details
	 * @param intent
	 * @param menuAction
	 */
	public MenuItemDetails(Intent intent, int menuAction){
		// An empty source package and no label make checkResourceIds fill in the label, icon and
		// shortcut from the cache for menuAction on first use.
		mIntent = new LabeledIntent(intent, "", 0, 0);
		mMenuAction = menuAction;
		mProfile = null;
	}
	
	/**
	 * This public constructor creates a menu item details 
	 * @param intent
	 * @param menuAction
	 * @param sourcePackage
	 * @param labelRes
	 * @param icon
	 */
	public MenuItemDetails(Intent intent, int menuAction, String sourcePackage, int labelRes, int icon){
		mIntent  = new LabeledIntent(intent, sourcePackage, labelRes, icon);
		mMenuAction = menuAction;
		mProfile = null;
	}
	
	/**
	 * This public constructor creates a menu item details
	 * @param intent
	 * @param menuAction
	 * @param sourcePackage
	 * @param nonLocalizedLabel
	 * @param icon
	 */
	public MenuItemDetails(Intent intent, int menuAction, String sourcePackage, CharSequence nonLocalizedLabel, int icon){
		mIntent = new LabeledIntent(intent, sourcePackage, nonLocalizedLabel, icon); 
		mMenuAction = menuAction;
		mProfile = null;
	}
	
	/**
	 * Reads a menu item from a parcel
	 * @param in
	 */
	protected MenuItemDetails(Parcel in){
		this.readFromParcel(in);
	}
	
	/**
	 * Copy constructor
	 * @param other	The menu item details to be cloned
	 */
	public MenuItemDetails(MenuItemDetails other){
		// The copy keeps whichever label form the source uses: a label resource when there is no
		// non-localized label, otherwise the text label.
		if(other.getNonLocalizedLabel() == null){
			mIntent = new LabeledIntent(other.mIntent, other.mIntent.getSourcePackage(), other.mIntent.getLabelResource(), other.mIntent.getIconResource());
		}else{
			mIntent = new LabeledIntent(other.mIntent, other.mIntent.getSourcePackage(), other.mIntent.getNonLocalizedLabel(), other.mIntent.getIconResource());
		}
		mMenuAction = other.mMenuAction;
		mShowAsAction = other.mShowAsAction;
		mType = other.mType;
		// The listener wrapper is shared, not copied, so listeners added through either object are
		// seen by both. The profile reference is shared as well.
		mOnMenuItemClickListener = other.mOnMenuItemClickListener;
		mStartAsService = other.mStartAsService;
		mAlphabeticShortcut = other.mAlphabeticShortcut;
		mProfile = other.mProfile;
	}

	/**
	 * This method calls the appropriate context method for starting this menu action
	 * @param context
	 * @return	true if the context method was called, false otherwise
	 */
	public boolean start(Context context){
		// Returns false only when there is no intent. Without a profile, the context starts the
		// intent directly in the current profile; with one, ProfileManager starts it in that
		// profile.
		if(mIntent == null){
			return false;
		}else if(this.mStartAsService){
			if (mProfile == null) {
				context.startService(this.getIntent());
			} else {
				ProfileManager.startService(context, mProfile, this.getIntent());
			}
		}else{
			if (mProfile == null) {
				context.startActivity(this.getIntent());
			} else {
				ProfileManager.startActivity(context, mProfile, this.getIntent());
			}
		}
		return true;
	}

	/**
	 * Returns the code which describes if this MenuItemDetails object should appear as an action button
	 * This code will be, for example, {@link MenuItem#SHOW_AS_ACTION_ALWAYS | MenuItem#SHOW_AS_ACTION_WITH_TEXT} 
	 * @return the display style code
	 */
	public int getShowAsAction() {
		return mShowAsAction;
	}

	/**
	 * Sets if this MenuItemDetails object should appear as an action button
	 * This actionEnum will be one of, for example {@link MenuItem#SHOW_AS_ACTION_ALWAYS | MenuItem#SHOW_AS_ACTION_WITH_TEXT}
	 * @param actionEnum the enum which represents this button
	 */
	public void setShowAsAction(int actionEnum) {
		mShowAsAction = actionEnum;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Accepts 1 through 255 only. 0, negatives and anything above 255 become 1; for example 256 |
	 * 0xFF is 0x1FF, not 0xFF.
	 */
	public void setType(int type) {
		// Only non-zero types within the low byte are accepted, anything else falls back to 1
		if (type != 0 && (type | MenuContract.Types.TYPE_ALL) == MenuContract.Types.TYPE_ALL) {
			mType = type;
		} else {
			mType = MenuContract.Types.TYPE_NORMAL;
		}
	}
	
	/**
	 * This sets the type of information expected by this object. 
	 * This would be a mime/type name similar to intent getType and setType.
	 * @param type the type of information that this object expects
	 */
	public void setIntentType(String type){
		// Does nothing when there is no intent.
		if(mIntent != null){
			mIntent.setType(type);
		}
	}
	
	public boolean getStartAsService(){
		return this.mStartAsService;
	}
	
	public void setStartAsService(boolean startAsService){
		this.mStartAsService = startAsService;
	}

	public char getAlphabeticShortcut() {
		return mAlphabeticShortcut;
	}

	public void setAlphabeticShortcut(char alphabeticShortcut) {
		// A '|' coming from a resource string means "no shortcut" and is stored as SHORTCUT_NONE.
		if(alphabeticShortcut == SHORTCUT_NONE_FROM_RESOURCE){
			mAlphabeticShortcut = SHORTCUT_NONE;
		}else{
			mAlphabeticShortcut = alphabeticShortcut;
		}
	}

	public boolean hasSubMenuItemDetails(){
		// An item counts as a group solely because its intent action equals MULTI_INTENT.
		return TextUtils.equals(this.mIntent.getAction(), MULTI_INTENT);
	}
	
	public List<MenuItemDetails> getSubMenuItemDetails(){
		if(!this.hasSubMenuItemDetails()){
			// Non-groups get a new empty list on every call, never null.
			return new ArrayList<MenuItemDetails>(0);
		}
		this.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
		return this.mIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
	}
	
	public void setProfile(ProfileValue profile) {
		this.mProfile = profile;
	}

	/**
	 * Returns a copy of the mProfile.
	 */
	public ProfileValue getProfile() {
		// Null when no profile is set. Otherwise a new value is built from the serial number on
		// every call.
		return mProfile == null ? null : ProfileValue.fromSerialNumber(mProfile.mSerialNumber);
	}

	/**
	 * Checks if a menu item details is a composite of multiple different Menu items
	 * @return true if it has multiple menu items, false otherwise
	 */
	boolean isGroupOfIntents(){
		return this.hasSubMenuItemDetails();
	}
	
	/**
	 * Gets the menu action enum of this menu item details
	 * @return the menu action
	 */
	public int getMenuAction(){
		return this.mMenuAction;
	}
	
	/**
	 * Gets a copy of the intent that is used to start this menu action
	 * @return
	 */
	public Intent getIntent(){
		// Callers may change the returned intent without affecting this item. The copy is a plain
		// Intent, so the label and icon stay here.
		return new Intent(mIntent);
	}
	
	/**
	 * Gets the id of the icon associate with this MenuItemDetail
	 * @param context
	 * @return
	 */
	public int getIconResource(Context context){
		this.checkResourceIds(context);
		return this.mIntent.getIconResource();
	}
	
	/**
	 * Gets the id of the label for this MenuItemDetails localised in the current locale.
	 * @param context
	 * @return
	 */
	public int getLabelResource(Context context){
		this.checkResourceIds(context);
		return this.mIntent.getLabelResource();
	}
	
	/**
	 * Gets the non-localised label for this MenuItemDetails
	 * @return
	 */
	public CharSequence getNonLocalizedLabel(){
		return mIntent.getNonLocalizedLabel();
	}

	/**
	 * Gets the package that resolved this MenuItemDetails
	 * @param context
	 * @return	The name of the package
	 */
	public String getSourcePackage(Context context){
		this.checkResourceIds(context);
		return this.mIntent.getSourcePackage();
	}
	
	/**
	 * Loads the icon for this MenuItemDetails
	 * @param context
	 * @return
	 */
	public Drawable loadIcon(Context context){
		this.checkResourceIds(context);
		return mIntent.loadIcon(context.getPackageManager());
	}
	
	/**
	 * Loads the label for this MenuItemDetails
	 * @param context
	 * @return
	 */
	public CharSequence loadLabel(Context context){
		this.checkResourceIds(context);
		return mIntent.loadLabel(context.getPackageManager());
	}
	
	/**
	 * This call will use the provided context to place this MenuItemDetails into the Menu object.
	 * 	The context is used for obtaining a package manager for retrieving the label and
	 * 	icon that are associated with this intent 
	 * @param menu		The menu into which this MenuItemDetails will be added
	 * @param context	The context used to create a package manager and to start the action
	 */
	public void addToMenu(Menu menu, Context context){
		MenuItem menuItem;
		// Loading the label must stay first. It can replace mIntent and set the shortcut from
		// resources, and the intent copy and shortcut read below must see those defaults.
		menuItem = menu.add(loadLabel(context));
		menuItem.setIntent(getIntent());
		menuItem.setIcon(loadIcon(context));
		menuItem.setShowAsAction(mShowAsAction);
		menuItem.setOnMenuItemClickListener(new MenuServiceOnMenuItemClickListener(context, mStartAsService, mOnMenuItemClickListener, mProfile, this));
		menuItem.setAlphabeticShortcut(this.getAlphabeticShortcut());
	}

	/**
	 * This call will use the provided context to obtain the icon of this MenuItemDetails
	 * 	and use it to set the icon for the floating action button and it will set the on click
	 * 	listener to start this MenuItemDetails
	 * @param fab		The floating action button that will be given an icon
	 * @param context	The context where the package manager can be obtained to obtain the icon
	 */
	public void addToFab(FloatingActionButton fab, Context context) {
			// The click listener is set before the icon lookup, so clicks still work when the icon
			// cannot be loaded. No default resources are resolved here, so an item without a
			// source package gets no icon.
			fab.setOnClickListener(new MenuServiceOnMenuItemClickListener(context, mStartAsService, mOnMenuItemClickListener, mProfile, this));

			PackageManager pm = context.getPackageManager();
			Resources res;
			try {
				String thePackage = this.mIntent.getSourcePackage();
				if(thePackage == null){
					return;
				}
				res = pm.getResourcesForApplication(thePackage);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}						
			fab.setIcon(res, this.mIntent.getIconResource());
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int index) {
		// All fields go into one Bundle and are read back by key, so the order of the puts does
		// not matter. The flags argument is not used.
		Bundle bundle = new Bundle();
		bundle.putInt(PARCEL_KEY_SHOW_AS_ACTION, this.mShowAsAction);
		bundle.putInt(PARCEL_KEY_MENU_ACTION, this.mMenuAction);
		bundle.putParcelable(PARCEL_KEY_INTENT, mIntent);
		bundle.putInt(PARCEL_KEY_MTYPE, this.mType);
		bundle.putBoolean(PARCEL_KEY_M_START_AS_SERVICE, this.mStartAsService);
		bundle.putChar(PARCEL_KEY_M_ALPHABETIC_SHORTCUT, this.mAlphabeticShortcut);
		if (mProfile == null) {
			bundle.putBoolean(PARCEL_KEY_HAS_PROFILE, false);
		} else {
			bundle.putBoolean(PARCEL_KEY_HAS_PROFILE, true);
			bundle.putLong(PARCEL_KEY_PROFILE, mProfile.mSerialNumber);
		}
		dest.writeBundle(bundle);
	}

	public void readFromParcel(Parcel in){
		Bundle bundle = in.readBundle();
		mIntent = bundle.getParcelable(PARCEL_KEY_INTENT);
		mMenuAction = bundle.getInt(PARCEL_KEY_MENU_ACTION);
		mShowAsAction = bundle.getInt(PARCEL_KEY_SHOW_AS_ACTION);
		mType = bundle.getInt(PARCEL_KEY_MTYPE);
		mStartAsService = bundle.getBoolean(PARCEL_KEY_M_START_AS_SERVICE);
		mAlphabeticShortcut = bundle.getChar(PARCEL_KEY_M_ALPHABETIC_SHORTCUT);
		// The flag tells "no profile" apart from a stored serial number. Without it, a missing
		// PROFILE key would still yield the default from getLong and be turned into a profile.
		boolean hasProfile = bundle.getBoolean(PARCEL_KEY_HAS_PROFILE, false);
		if (hasProfile) {
			mProfile = ProfileValue.fromSerialNumber(bundle.getLong(PARCEL_KEY_PROFILE, 0));
		} else {
			mProfile = null;
		}
	}
	
    /**
     * Whitespace-only text counts as empty, so a label of "  " still triggers the resource
     * fallback.
     */
    private boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.toString().trim().length() == 0;
	}

	/**
     * Used to obtain icon and label when they have not been entered by a provider intentionally
     * @param context
     */
    private void checkResourceIds(Context context){
    	String sourcePackage = this.mIntent.getSourcePackage();
    	if(this.isNullOrEmpty(sourcePackage) && this.isNullOrEmpty(this.mIntent.getNonLocalizedLabel())){ // If there is no source package and no label supplied by the provider, then we need to get the icon and label from here
    		MenuServiceResourceCache cache = MenuServiceResourceCache.getInstance(); 
    		// Replacing mIntent gives it a non-empty source package, so this fallback runs at most
    		// once per object and later calls skip it. Any getter that calls this method can
    		// therefore swap the intent in place. The new LabeledIntent copies the old intent's
    		// action, type and extras, and takes its label and icon from the cache for
    		// mMenuAction.
    		this.mIntent = new LabeledIntent(this.mIntent, "com.garrobex.infrastructure", cache.getLabelRes(context, this.mMenuAction), cache.getIconRes(context, this.mMenuAction)); 
    		
            boolean error = false; 
            Resources res = null; 
            try { 
                res = context.getPackageManager().getResourcesForApplication("com.garrobex.infrastructure"); 
            } catch (Exception e) { 
            	error = true;
            } 
            
            // If the infrastructure package cannot be found, the shortcut keeps its old value,
            // even though the label and icon were already replaced.
            if(!error && res != null){
            	int shortcutRes = cache.getShortcutRes(context, this.mMenuAction);
            	// A shortcut resource id of 0 or less means the action has no shortcut.
            	if(shortcutRes > 0){
            		CharSequence shortcut = res.getText(shortcutRes);
            		if (shortcut != null && shortcut.length() > 0) {
            			// Only the first character is used, and a '|' here becomes SHORTCUT_NONE
            			// through the setter.
            			this.setAlphabeticShortcut(shortcut.charAt(0));
                    } else {
                    	this.setAlphabeticShortcut(SHORTCUT_NONE);
                    }
            	}else{
                	this.setAlphabeticShortcut(SHORTCUT_NONE);
            	}
            }
    	}
    }
	
    /**
     * Sets the back end listener which does the call back
     * @param listener
     */
	void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		mOnMenuItemClickListener.setOnMenuItemClickListener(listener);
	}
	
	/**
	 * Sets the menu item details callback on the menu item click listener wrapper
	 * @param listener
	 */
	public void setOnMenuItemDetailsItemClickListener(OnMenuItemDetailsClickListener listener) {
		// Clearing first leaves exactly one details listener.
		mOnMenuItemClickListener.clearOnMenuItemDetailsClickListeners();
		mOnMenuItemClickListener.addOnMenuItemDetailsClickListener(listener);
	}

	/**
	 * Adds another menuitemclick listener to the menuitemdetails object 
	 * @param listener the additional on click listener to be called
	 */
	void addOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		this.mOnMenuItemClickListener.addOnMenuItemClickListener(listener);
	}

	/**
	 * adds another menu item details onclick listener to the item
	 * @param listener	the listener to be added
	 */
	void addOnMenuItemDetailsClickListener(OnMenuItemDetailsClickListener listener) {
		// Listeners already present, by equals, are skipped so they are not called twice.
		if(!mOnMenuItemClickListener.getOnMenuItemDetailsClickListeners().contains(listener)){
			mOnMenuItemClickListener.addOnMenuItemDetailsClickListener(listener);
		}
	}

	/**
	 * Adds a set of listeners to the menu item details
	 * @param listeners	The listeners to be added
	 */
	void addOnMenuItemDetailsClickListeners(List<MenuItemDetails.OnMenuItemDetailsClickListener> listeners) {
		for(OnMenuItemDetailsClickListener listener : listeners){
			if(!mOnMenuItemClickListener.getOnMenuItemDetailsClickListeners().contains(listener)){
				mOnMenuItemClickListener.addOnMenuItemDetailsClickListener(listener);
			}
		}
	}
	
	/**
	 * Adds a set of click listeners to the menu item details
	 * @param listeners
	 */
	void addOnMenuItemClickListeners(List<MenuItem.OnMenuItemClickListener> listeners) {
		mOnMenuItemClickListener.addOnMenuItemClickListeners(listeners);
	}

	
	@Deprecated
	List<MenuItem.OnMenuItemClickListener> getOnMenuItemClickListeners() {
		return mOnMenuItemClickListener.getOnMenuItemClickListeners();
	}

	/**
	 * Gets the menu item details listeners for this menu item details
	 * @return
	 */
	List<OnMenuItemDetailsClickListener> getOnMenuItemDetailsClickListeners(){
		return mOnMenuItemClickListener.getOnMenuItemDetailsClickListeners();
	}
	
	/**
	 * Gets the backend click listener
	 * @return
	 */
	MenuItem.OnMenuItemClickListener getOnMenuItemClickListener(){
		return mOnMenuItemClickListener.getOnMenuItemClickListener();
	}

	/**
	 * This merges the menu item details together without a given label or icon
	 * @param context
	 * @param menuItem
	 * @param newMenuItem
	 * @return
	 */
	public static MenuItemDetails merge(Context context, MenuItemDetails menuItem, MenuItemDetails newMenuItem){

    	return merge(context, menuItem, newMenuItem, null, 0, 0);
	}

	/**
	 * This merges the menu item details together given the label and the icon
	 * @param context
	 * @param menuItem		
	 * @param newMenuItem
	 * @param sourcePackage	The package name from which the icon and label will be obtained
	 * @param labelRes
	 * @param icon
	 * @return
	 */
	public static MenuItemDetails merge(Context context, MenuItemDetails menuItem, MenuItemDetails newMenuItem, String sourcePackage, int labelRes, int icon) {
		MenuItemDetails merged = null;
		// Items with different menu actions are never merged; the caller gets null. When either
		// item is already a group, the result is one of the arguments, changed in place.
		if (menuItem.getMenuAction() != newMenuItem.getMenuAction()) {
			return null;
		} else if (menuItem.isGroupOfIntents() || newMenuItem.isGroupOfIntents()) {
			return merge(menuItem, newMenuItem);
		} else {
			// We need to create an intent that will trigger the creation
			// of
			// multiple intents and creating a MenuItemDetails object that
			// will contain multiple intents.
			Intent multiIntent = new Intent(MULTI_INTENT);
			// The wrapper intent always targets MultiIntentActivity. The list extra key must match
			// the one read by getSubMenuItemDetails and by the group merge.
			multiIntent.setClass(context, MultiIntentActivity.class);

			// Add the two Menu objects to a single array to be
			// passed to MultiIntentActivity
			ArrayList<MenuItemDetails> mergedMenuItems = new ArrayList<MenuItemDetails>();
			mergedMenuItems.add(menuItem);
			mergedMenuItems.add(newMenuItem);
			// Add the Array to the MultiIntent as an extra so when the
			// activity is started back up again, it can be unmerged
			// into
			// those two objects
			multiIntent.putParcelableArrayListExtra("com.garrobex.menu.service.multiselect", mergedMenuItems);

			// Keep this activity out of the recent tasks
			multiIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			// Label and icon are chosen in this order. An explicit sourcePackage wins. Otherwise
			// both intent types must be non-null and equal, and both source packages non-null and
			// equal; then an equal non-localized label, or else an equal label resource, is
			// reused. Anything else yields an item with no label or icon. Comparing source
			// packages resolves default resources on both items, which can replace their intents.
			// Both items are already in the merged list, so the list holds the changed objects.
			if(sourcePackage != null){
				merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction(), sourcePackage, labelRes, icon);
			}else if (menuItem.getIntent().getType() != null && TextUtils.equals(menuItem.getIntent().getType(), newMenuItem.getIntent().getType()) && menuItem.getSourcePackage(context) != null && TextUtils
						.equals(menuItem.getSourcePackage(context), newMenuItem.getSourcePackage(context))) {
				// If the intent types and the source packages of both
				// menu items are non-null and match then we can assume
				// both menu items come from the same action and as such
				// we can use the same icon and label
					if (menuItem.getNonLocalizedLabel() != null && TextUtils.equals(menuItem.getNonLocalizedLabel(), newMenuItem.getNonLocalizedLabel())) {
						// If the two labels are equal and non-null
						// then we can assume the same label for the
						// multiselect
						merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction(), menuItem.getSourcePackage(context),
								menuItem.getNonLocalizedLabel(), menuItem.getIconResource(context));
					} else if (menuItem.getLabelResource(context) == newMenuItem.getLabelResource(context)) {
						// If the non-localized labels don't match up,
						// perhaps the localized labels
						// do. If the
						// labels are not the same then use the default
						// label resource.
						merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction(), menuItem.getSourcePackage(context),
								menuItem.getLabelResource(context), menuItem.getIconResource(context));
					} else {
						// This is the default. If there is not
						// enough information to produce a label and/or
						// an icon
						// the default constructor of this pair of
						// menuitems
						// will not draw a label or set an icon.
						merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction());
					}
				} else {
					// This case is reached if the intent types or the
					// source packages do not match. This is the default.
					// If there is not enough information to produce a
					// label and/or an icon the default
					// constructor of this pair of menuitems will not
					// draw a label or set an icon.
					merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction());
				}
			}

			mergeMenuItemDetailsFields(merged, menuItem, newMenuItem);
		return merged;
	}

	/**
	 * This merges the menu item details together given the label and the icon
	 * @param context
	 * @param menuItem		
	 * @param newMenuItem
	 * @param sourcePackage	The package name from which the icon and label will be obtained
	 * @param nonLocalizedLabel	A non localized label that describes this action, if one has been supplied
	 * @param icon	The resource to load an icon from, will always be ignored if sourcePackage is null
	 * @return
	 */
	public static MenuItemDetails merge(Context context, MenuItemDetails menuItem, MenuItemDetails newMenuItem, String sourcePackage, CharSequence nonLocalizedLabel, int icon) {
		MenuItemDetails merged = null;
		if (menuItem.getMenuAction() != newMenuItem.getMenuAction()) {
			return null;
		} else if (menuItem.isGroupOfIntents() || newMenuItem.isGroupOfIntents()) {
			return merge(menuItem, newMenuItem);
		} else {
		// We need to create an intent that will trigger the creation
			// of
			// multiple intents and creating a MenuItemDetails object that
			// will contain multiple intents.
			Intent multiIntent = new Intent(MULTI_INTENT);
			multiIntent.setClass(context, MultiIntentActivity.class);

			// Add the two Menu objects to a single array to be
			// passed to MultiIntentActivity
			ArrayList<MenuItemDetails> mergedMenuItems = new ArrayList<MenuItemDetails>();
			mergedMenuItems.add(menuItem);
			mergedMenuItems.add(newMenuItem);
			// Add the Array to the MultiIntent as an extra so when the
			// activity is started back up again, it can be unmerged
			// into
			// those two objects
			multiIntent.putParcelableArrayListExtra("com.garrobex.menu.service.multiselect", mergedMenuItems);

			// Keep this activity out of the recent tasks
			multiIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);


				if(sourcePackage != null){
					merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction(), sourcePackage, nonLocalizedLabel, icon);
				}else if (menuItem.getIntent().getType() != null && TextUtils.equals(menuItem.getIntent().getType(), newMenuItem.getIntent().getType()) && menuItem.getSourcePackage(context) != null && TextUtils
							.equals(menuItem.getSourcePackage(context), newMenuItem.getSourcePackage(context))) {
					// If the intent types and the source packages of both
					// menu items are non-null and match then we can assume
					// both menu items come from the same action and as such
					// we can use the same icon and label
						if (menuItem.getNonLocalizedLabel() != null && TextUtils.equals(menuItem.getNonLocalizedLabel(), newMenuItem.getNonLocalizedLabel())) {
							// If the two labels are equal and non-null
							// then we can assume the same label for the
							// multiselect
							merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction(), menuItem.getSourcePackage(context),
									menuItem.getNonLocalizedLabel(), menuItem.getIconResource(context));
						} else if (menuItem.getLabelResource(context) == newMenuItem.getLabelResource(context)) {
							// If the non-localized labels don't match up,
							// perhaps the localized labels
							// do. If the
							// labels are not the same then use the default
							// label resource.
							merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction(), menuItem.getSourcePackage(context),
									menuItem.getLabelResource(context), menuItem.getIconResource(context));
						} else {
							// This is the default. If there is not
							// enough information to produce a label and/or
							// an icon
							// the default constructor of this pair of
							// menuitems
							// will not draw a label or set an icon.
							merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction());
						}
					} else {
						// This case is reached if the intent types or the
						// source packages do not match. This is the default.
						// If there is not enough information to produce a
						// label and/or an icon the default
						// constructor of this pair of menuitems will not
						// draw a label or set an icon.
						merged = new MenuItemDetails(multiIntent, menuItem.getMenuAction());
					}
			}

			mergeMenuItemDetailsFields(merged, menuItem, newMenuItem);
		return merged;
	}

	/**
	 * This method merges two MenuItemDetails of which at least one is a group of intents
	 * @param menuItem		One of the two MenuItemDetails to be merged
	 * @param newMenuItem	The other MenuItemDetails to be merged
	 * @return	The MenuItemDetails which contains both menu items, or null if neither is a group
	 */
	private static MenuItemDetails merge(MenuItemDetails menuItem, MenuItemDetails newMenuItem) {
		if (menuItem.isGroupOfIntents() && newMenuItem.isGroupOfIntents()) {
			// Two groups of intents, need to combine them
			menuItem.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
			newMenuItem.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());

			ArrayList<MenuItemDetails> list = menuItem.mIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
			ArrayList<MenuItemDetails> newList = newMenuItem.mIntent
					.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
			list.addAll(newList);
			menuItem.mIntent.removeExtra("com.garrobex.menu.service.multiselect");
			menuItem.mIntent.putExtra("com.garrobex.menu.service.multiselect", list);
			// Copy the listeners to the existing menuItem
			mergeMenuItemDetailsFields(menuItem, menuItem, newMenuItem);
			return menuItem;
		} else if (menuItem.isGroupOfIntents()) {
			// the existing menuItem is the group of intents
			// add the new menuItem to it
			menuItem.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());

			ArrayList<MenuItemDetails> list = menuItem.mIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
			list.add(newMenuItem);
			menuItem.mIntent.removeExtra("com.garrobex.menu.service.multiselect");
			menuItem.mIntent.removeExtra("com.garrobex.menu.service.multiselect");
			menuItem.mIntent.putExtra("com.garrobex.menu.service.multiselect", list);
			// Copy the listeners to the existing menuItem
			mergeMenuItemDetailsFields(menuItem, menuItem, newMenuItem);
			return menuItem;
		} else if (newMenuItem.isGroupOfIntents()) {
			// The new menuItem is the group of intents
			// Add the existing menuItem to it
			newMenuItem.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());

			ArrayList<MenuItemDetails> list = newMenuItem.mIntent
					.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
			// The plain item is appended after the group's existing entries, so here menuItem ends
			// up last even though it was passed first.
			list.add(menuItem);
			newMenuItem.mIntent.removeExtra("com.garrobex.menu.service.multiselect");
			newMenuItem.mIntent.putExtra("com.garrobex.menu.service.multiselect", list);
			// Copy the listeners to the new menuItem
			mergeMenuItemDetailsFields(newMenuItem, menuItem, newMenuItem);
			return newMenuItem;
		} else {
			// Reached only when neither item is a group. The public merge methods call this only
			// when at least one is.
			return null;
		}
	}

	/**
	 * This method copies the listeners, the show as action and the shared shortcut into the merged MenuItemDetails
	 * @param mergedMenuItem	The MenuItemDetails which receives the fields
	 * @param menuItem			The MenuItemDetails whose listeners and show as action are copied
	 * @param newMenuItem		The other MenuItemDetails, whose shortcut is compared
	 */
	public static void mergeMenuItemDetailsFields(MenuItemDetails mergedMenuItem, MenuItemDetails menuItem, MenuItemDetails newMenuItem) {
		// Only menuItem's listeners and show-as-action reach the merged item; newMenuItem's are
		// not copied. The shortcut survives only when both sides share it: 'a' with 'a' keeps 'a',
		// while 'a' with 'b' gives no shortcut.
		mergedMenuItem.addOnMenuItemClickListeners(menuItem.getOnMenuItemClickListeners());
		mergedMenuItem.addOnMenuItemDetailsClickListeners(menuItem.getOnMenuItemDetailsClickListeners());

		mergedMenuItem.setShowAsAction(menuItem.getShowAsAction());

		if (menuItem.getAlphabeticShortcut() == newMenuItem.getAlphabeticShortcut()) {
			mergedMenuItem.setAlphabeticShortcut(menuItem.getAlphabeticShortcut());
		}else{
			mergedMenuItem.setAlphabeticShortcut(SHORTCUT_NONE);
		}
	}

	Intent setClass(Context packageContext, Class<?> cls) {
		return this.mIntent.setClass(packageContext, cls);
	}

	public void setExtrasClassLoader(ClassLoader loader) {
		this.mIntent.setExtrasClassLoader(loader);
	}

	public void putCharSequenceArrayListExtra(String name,
			ArrayList<CharSequence> value) {
		this.mIntent.putCharSequenceArrayListExtra(name, value);
	}

	public void putExtra(String name, double[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, int value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, CharSequence value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, char value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, Bundle value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, Parcelable[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, Serializable value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, int[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, float value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, byte[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, long[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, Parcelable value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, float[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, long value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, String[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, boolean value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, boolean[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, short value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, double value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, short[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, String value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, byte value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, char[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtra(String name, CharSequence[] value) {
		this.mIntent.putExtra(name, value);
	}

	public void putExtras(Intent src) {
		this.mIntent.putExtras(src);
	}

	public void putExtras(Bundle extras) {
		this.mIntent.putExtras(extras);
	}

	public void putIntegerArrayListExtra(String name, ArrayList<Integer> value) {
		this.mIntent.putIntegerArrayListExtra(name, value);
	}

	public void putParcelableArrayListExtra(String name,
			ArrayList<? extends Parcelable> value) {
		this.mIntent.putParcelableArrayListExtra(name, value);
	}

	public void putStringArrayLsitExtra(String name, ArrayList<String> value) {
		this.mIntent.putStringArrayListExtra(name, value);
	}

	public boolean hasExtra(String name) {
		return this.mIntent.hasExtra(name);
	}

	public boolean[] getBooleanArrayExtra(String name) {
		return this.mIntent.getBooleanArrayExtra(name);
	}

	public boolean getBooleanExtra(String name, boolean defaultValue) {
		return this.mIntent.getBooleanExtra(name, defaultValue);
	}

	public Bundle getBundleExtra(String name) {
		return this.mIntent.getBundleExtra(name);
	}

	public byte[] getByteArrayExtra(String name) {
		return this.mIntent.getByteArrayExtra(name);
	}

	public byte getByteExtra(String name, byte defaultValue) {
		return this.mIntent.getByteExtra(name, defaultValue);
	}

	public char[] getCharArrayExtra(String name) {
		return this.mIntent.getCharArrayExtra(name);
	}

	public char getCharExtra(String name, char defaultValue) {
		return this.mIntent.getCharExtra(name, defaultValue);
	}

	public CharSequence[] getCharSequenceArrayExtra(String name) {
		return this.mIntent.getCharSequenceArrayExtra(name);
	}

	public ArrayList<CharSequence> getCharSequenceArrayListExtra(String name) {
		return this.mIntent.getCharSequenceArrayListExtra(name);
	}

	public CharSequence getCharSequenceExtra(String name) {
		return this.mIntent.getCharSequenceExtra(name);
	}

	public double[] getDoubleArrayExtra(String name) {
		return this.mIntent.getDoubleArrayExtra(name);
	}

	public double getDoubleExtra(String name, double defaultValue) {
		return this.mIntent.getDoubleExtra(name, defaultValue);
	}

	public Bundle getExtras() {
		return this.mIntent.getExtras();
	}

	public float[] getFloatArrayExtra(String name) {
		return this.mIntent.getFloatArrayExtra(name);
	}

	public float getFloatExtra(String name, float defaultValue) {
		return this.mIntent.getFloatExtra(name, defaultValue);
	}

	public int[] getIntArrayExtra(String name) {
		return this.mIntent.getIntArrayExtra(name);
	}

	public int getIntExtra(String name, int defaultValue) {
		return this.mIntent.getIntExtra(name, defaultValue);
	}

	public ArrayList<Integer> getIntegerArrayListExtra(String name) {
		return this.mIntent.getIntegerArrayListExtra(name);
	}

	public long[] getLongArrayExtra(String name) {
		return this.mIntent.getLongArrayExtra(name);
	}

	public long getLongExtra(String name, long defaultValue) {
		return this.mIntent.getLongExtra(name, defaultValue);
	}

	public Parcelable[] getParcelableArrayExtra(String name) {
		return this.mIntent.getParcelableArrayExtra(name);
	}

	public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(
			String name) {
		return this.mIntent.getParcelableArrayListExtra(name);
	}

	public <T extends Parcelable> T getParcelableExtra(String name) {
		return this.mIntent.getParcelableExtra(name);
	}

	public Serializable getSerializableExtra(String name) {
		return this.mIntent.getSerializableExtra(name);
	}

	public short[] getShortArrayExtra(String name) {
		return this.mIntent.getShortArrayExtra(name);
	}

	public short getShortExtra(String name, short defaultValue) {
		return this.mIntent.getShortExtra(name, defaultValue);
	}

	public String[] getStringArrayExtra(String name) {
		return this.mIntent.getStringArrayExtra(name);
	}

	public ArrayList<String> getStringArrayListExtra(String name) {
		return this.mIntent.getStringArrayListExtra(name);
	}

	public String getStringExtra(String name) {
		return this.mIntent.getStringExtra(name);
	}

	/**
	 * Creates MenuItemDetails instances from a Parcel
	 */
	public static final Parcelable.Creator<MenuItemDetails> CREATOR = new Parcelable.Creator<MenuItemDetails>() {
		@Override
		public MenuItemDetails createFromParcel(Parcel source) {
			// Goes through the Parcel constructor, which reads the single Bundle written by
			// writeToParcel.
			return new MenuItemDetails(source);
		}

		@Override
		public MenuItemDetails[] newArray(int size) {
			return new MenuItemDetails[size];
		}
	};
}
