package com.garrobex.productivityedge.content.contacts;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.content.AlertData;
import com.garrobex.productivityedge.content.AppLaunchData;
import com.garrobex.productivityedge.content.ContentByProfile;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.EmptyData;
import com.garrobex.productivityedge.content.HeaderData;
import com.garrobex.productivityedge.content.IntentHelper;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the rows for one profile, or for all when the profile is null: a launch entry, the first
 * alert, then the Favourites, Recent calls and Recent messages sections, each with its header and
 * left out when empty, and finally a placeholder.
 */
public class ContactsContentByProfile extends ContentByProfile {
    private final HeaderData mFavouritesHeader;
    private final HeaderData mCallsHeader;
    private final HeaderData mMessagesHeader;

    public ContactsContentByProfile(ProfileHelper profileHelper, IntentHelper intentHelper) {
        super(profileHelper, intentHelper);

        setComparator(new ContactsDataComparator());

        mFavouritesHeader = new HeaderData(R.string.contacts_favourites);
        mCallsHeader = new HeaderData(R.string.contacts_recent_calls);
        mMessagesHeader = new HeaderData(R.string.contacts_recent_messages);
    }

    @Override
    protected Data getDefaultItem(List<Data> data) {
        // Contacts have no default item.
        return null;
    }

    @Override
    protected List<Data> getItems(List<Data> data, Profile profile) {
        List<Data> newData = new ArrayList<>();

        List<Profile> availableProfiles = new ArrayList<>();
        for (Profile p : (profile == null) ? profileHelper.getProfiles() : Collections.singletonList(profile)) {
            if (intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), p)) {
                availableProfiles.add(p);
            }
        }
        newData.add(new AppLaunchData(ContactsContent.ICON_PACKAGE_NAME, R.drawable.ic_contacts_white_48dp,
                availableProfiles));

        boolean alertFound = false;
        for (Data item : data) {
            if (item instanceof AlertData) {
                newData.add(item);
                alertFound = true;
                break;
            }
        }

        int count = addSection(newData, data, mFavouritesHeader, Data.TYPE_FAVOURITE_CONTACT)
                + addSection(newData, data, mCallsHeader, Data.TYPE_CALL_LOG_INTERACTION)
                + addSection(newData, data, mMessagesHeader, Data.TYPE_SMS_INTERACTION);

        if (count == 0 && !alertFound) {
            newData.add(new EmptyData(EmptyData.THEME_PARK, R.string.contacts_empty));
        }

        // Index 0 is always the launch entry, so a trailing spacer follows only real content.
        if (newData.size() > 1 && !(newData.get(1) instanceof EmptyData)) {
            newData.add(new EmptyData());
        }

        return newData;
    }

    /**
     * Adds the header and the items of the given type, in list order, when there are any; returns
     * how many items were added.
     */
    private static int addSection(List<Data> newData, List<Data> data, HeaderData header, int dataType) {
        int count = 0;
        for (Data item : data) {
            if (item instanceof ContactsData && item.getDataType() == dataType) {
                if (count == 0) {
                    newData.add(header);
                }
                newData.add(item);
                count++;
            }
        }
        return count;
    }

    /**
     * Favourites come first, ordered by name ignoring case and accents, then calls and then
     * messages, each newest first.
     */
    static class ContactsDataComparator implements Comparator<Data> {
        private final Collator mCollator = Collator.getInstance();

        ContactsDataComparator() {
            mCollator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(Data first, Data second) {
            if (first.getDataType() != second.getDataType()) {
                return Integer.compare(first.getDataType(), second.getDataType());
            }
            if (first instanceof ContactInteraction && second instanceof ContactInteraction) {
                return Long.compare(((ContactInteraction) second).date, ((ContactInteraction) first).date);
            }
            if (first instanceof ContactsData && second instanceof ContactsData) {
                return mCollator.compare(nameOf((ContactsData) first), nameOf((ContactsData) second));
            }
            return 0;
        }

        private static String nameOf(ContactsData data) {
            return (data.displayName == null) ? "" : data.displayName;
        }
    }
}
