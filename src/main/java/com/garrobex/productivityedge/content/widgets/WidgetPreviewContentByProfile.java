package com.garrobex.productivityedge.content.widgets;

import com.garrobex.productivityedge.content.ContentByProfile;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.IntentHelper;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class extends the {@link ContentByProfile} class to provide the widget preview content.
 */
public class WidgetPreviewContentByProfile extends ContentByProfile {

    WidgetsContent mWidgetsContent;

    public WidgetPreviewContentByProfile(ProfileHelper profileHelper, IntentHelper intentHelper) {
        super(profileHelper, intentHelper);
        // The comparator orders by label, so every item must be a WidgetPreview.
        setComparator(new WidgetPreviewComparator());
    }

    public void setWidgetsContent(WidgetsContent widgetsContent) {
        mWidgetsContent = widgetsContent;
    }

    /**
     * Returns all widget previews, assigning each its add-widget runnable.
     *
     * @param items All of the DataObjects.
     * @param profile The Profile to be used.
     *
     * @return The list of widget previews.
     */
    @Override
    protected List<Data> getItems(List<Data> items, Profile profile) {

        List<Data> returnValue = new ArrayList<Data>();
        List<Profile> profileList = new ArrayList<Profile>();

        // A null profile means all profiles.
        if (profile == null) {

            // All profiles -- create a profile list that contains all pertinent profiles
            List<Profile> allProfileList = profileHelper.getProfiles();
            Iterator<Profile> iter = allProfileList.iterator();
            while(iter.hasNext()) {
                Profile tempProfile = iter.next();
                profileList.add(tempProfile);
            }

        } else {
            profileList.add(profile);
        }

        // Every item is cast to WidgetPreview, so any other Data type throws ClassCastException.
        // The items are not filtered by profile.
        for (int i = 0; i < items.size(); i++) {

            Data item = items.get(i);
            WidgetPreview preview = (WidgetPreview)item;
            // Without widgets content, each preview keeps whatever runnable it already had,
            // possibly none.
            if (mWidgetsContent != null) {
                preview.setAddWidgetRunnable(mWidgetsContent.getAddWidgetsRunnable(preview));
            }
            returnValue.add(item);
        }

        return returnValue;
    }

    /**
     * Returns the default item. It will always return null, because there is no default widget.
     *
     * @param items All the items in the list.
     *
     * @return null;
     */
    @Override
    protected Data getDefaultItem(List<Data> items) {
        // Widgets have no default item.
        return null;
    }

    /**
     * This class provides the comparator for Widgets and is used within the {@link WidgetPreviewContentByProfile}
     * class to order the {@link WidgetPreview} objects in alphabetical order.
     */
    public static class WidgetPreviewComparator implements Comparator<WidgetPreview> {

        private Collator mCollator;

        public WidgetPreviewComparator() {

            // The locale is fixed when the comparator is built, so a later locale change does not
            // reorder the list.
            Locale locale = Locale.getDefault();
            mCollator = Collator.getInstance(locale);
            // Primary strength ignores case and accents, so labels such as "clock" and "Clock"
            // compare equal.
            mCollator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(WidgetPreview lhs, WidgetPreview rhs) {
            return mCollator.compare(lhs.getLabel(), rhs.getLabel());
        }
    }
}
