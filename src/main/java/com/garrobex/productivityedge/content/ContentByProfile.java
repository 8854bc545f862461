package com.garrobex.productivityedge.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class that holds the data list for all the profiles and provides a methods to get the filtered list given by
 * a profile. This is for the unified view, where it displays all data including that is filtered by all profiles
 * together.
 */
public abstract class ContentByProfile {
    // Below we maintain lists for each profile in the app along with one full list (unified list) which merges all
    // the individual lists into one long list for the unified view (i.e. all data items together).


    // The following items hold all the refresh lists
    private List<Data> mUnifiedRefreshList;

    /**
     * Refresh lists hold what is on screen. New data reaches them only through updateRefreshItems,
     * so incoming updates do not reorder the visible list until it is rebuilt.
     */
    private HashMap<Profile,List< Data>> mRefreshList;
    // The following items holds all the data, key'ed by profile
    private Map<Profile,List< Data>> mRawDataByProfile;
    // The following item holds all the data into one list. It excludes all the refresh items.
    private List<Data> mUnifiedList;
    protected final ProfileHelper profileHelper;
    protected final IntentHelper intentHelper;
    /**
     * A null comparator makes Collections.sort use the natural ordering, so every sorted Data item
     * must then be Comparable.
     */
    private Comparator mComparator;

    public ContentByProfile(final ProfileHelper profileHelper, IntentHelper intentHelper) {
        this.profileHelper = profileHelper;
        this.intentHelper = intentHelper;
        mComparator = null;
        mRawDataByProfile = new HashMap<>();
        mUnifiedList = new ArrayList<>();
        mUnifiedRefreshList = new ArrayList<>();
        mRefreshList = new HashMap<>();
    }

    /**
     * Re-sorts every stored profile list and rebuilds the unified list so the new order applies at
     * once. Refresh lists keep their order until updateRefreshItems runs.
     */
    public synchronized void setComparator(Comparator comparator) {
        mComparator = comparator;
        for (Map.Entry<Profile, List<Data>> entry : mRawDataByProfile.entrySet()) {
            updateItemsForProfile(entry.getValue(), entry.getKey());
        }

        updateUnifiedItems();
    }

    // Clears the unified refresh list and the refresh list of the given profile.
    public synchronized void clearRefreshItems(Profile profile) {
        // for unified
        mUnifiedRefreshList.clear();
        mRefreshList.remove(profile);
    }

    // Removes a single item from the unified refresh list and from every profile's refresh list.
    public synchronized void clearRefreshItem(Data removedTask) {
        // for unified
        mUnifiedRefreshList.remove(removedTask);

        // for individual Profile
        for (Map.Entry<Profile, List<Data>> entry : mRefreshList.entrySet()) {
            List<Data> profileList = entry.getValue();
            profileList.remove(removedTask);
        }
    }

    /**
     * Matches by reference (==), not equals. Each list is rebuilt rather than edited in place, so
     * a list handed out earlier by getRefreshItems is left unchanged. Example: [A, B, C] swapping
     * A and C gives [C, B, A]. If only one of the two is present, it is replaced by the other: [A,
     * B] swapping A and X gives [X, B].
     */
    public synchronized void swapRefreshItems(Data fromItem, Data toItem) {
        // For unified
        List<Data> unifiedList = new ArrayList<>();
        for (int i = 0; i < mUnifiedRefreshList.size(); i++) {
            Data dataItem = mUnifiedRefreshList.get(i);
            if (dataItem == fromItem) {
                unifiedList.add(toItem);
            } else if (dataItem == toItem) {
                unifiedList.add(fromItem);
            } else {
                unifiedList.add(dataItem);
            }
        }
        mUnifiedRefreshList = unifiedList;


        // For Individual Profile
        for (Map.Entry<Profile, List<Data>> entry : mRefreshList.entrySet()) {
            List<Data> profileList = entry.getValue();
            List<Data> refreshList = new ArrayList<>();
            for (int i = 0; i < profileList.size(); i++) {
                Data dataItem = profileList.get(i);
                if (dataItem == fromItem) {
                    refreshList.add(toItem);
                } else if (dataItem == toItem) {
                    refreshList.add(fromItem);
                } else {
                    refreshList.add(dataItem);
                }
            }

            // Replacing the value of a key that already exists does not structurally modify the
            // HashMap, so this put does not break the entrySet iteration.
            mRefreshList.put(entry.getKey(), refreshList);
        }
    }

    public synchronized void updateItems(final List<Data> jobs, final Profile profile) {
        updateItemsForProfile(jobs, profile);
        updateUnifiedItems();
    }

    // Rebuilds the refresh list for the given profile (or the unified refresh list when the profile is null)
    // from the current data.
    public synchronized void updateRefreshItems(Profile currentProfile) {
        if (currentProfile == null) {
            // The unified refresh list is the subclass filter applied to the merged list. A null
            // result is stored as an empty list.
            List<Data> unifiedRefreshList = getItems(mUnifiedList, currentProfile);
            if (unifiedRefreshList == null) {
                unifiedRefreshList = new ArrayList<>();
            }

            mUnifiedRefreshList = unifiedRefreshList;
        } else {
            List<Data> profileRefreshList = getItems(currentProfile);
            if (profileRefreshList == null) {
                profileRefreshList = new ArrayList<>();
            }

            mRefreshList.put(currentProfile, profileRefreshList);
        }
    }

    /**
     * A profile list whose first item is AlertData counts as an alert list, and only that first
     * item is used. Regular lists are merged and sorted first, then each alert is inserted at
     * index 0, so alerts stay above the sorted items. Among several alerts, the order follows
     * HashMap iteration.
     */
    private void updateUnifiedItems() {
        mUnifiedList.clear();
        for (List<Data> list : mRawDataByProfile.values()) {
            if (list.size() > 0 && !(list.get(0) instanceof AlertData)) {
                mUnifiedList.addAll(list);
            }
        }
        Collections.sort(mUnifiedList, mComparator);

        // Adding the alert items on the top of the List.
        for (List<Data> list : mRawDataByProfile.values()) {
            if (list.size() > 0 && list.get(0) instanceof AlertData) {
               mUnifiedList.add(0, list.get(0));
            }
        }
    }


    /**
     * The caller's list is stored by reference and sorted in place, so the caller sees the new
     * order. Alert lists are stored unsorted.
     */
    private void updateItemsForProfile(List<Data> jobs, Profile profile) {
        mRawDataByProfile.put(profile, jobs);

        if (jobs.size() > 0 && !(jobs.get(0) instanceof AlertData)) {
            Collections.sort(jobs, mComparator);
        }
    }

    public synchronized List<Data> getItems(Profile profile) {
        List<Data> returnValue;

        // A null profile means the unified view.
        if (profile == null) {
            returnValue = getItems(mUnifiedList, profile);
        } else {
            List<Data> profileList = mRawDataByProfile.get(profile);
            if (profileList == null) {
                returnValue = new ArrayList<>();
            } else {
                returnValue = getItems(profileList, profile);
            }
        }

        return returnValue;
    }


    protected abstract List<Data> getItems(List<Data> items, Profile profile);

    public synchronized List<Data> getRefreshItems(Profile profile) {
        List<Data> returnValue;
        if (profile == null) {
            // Returns the stored list itself, not a copy. Changes made by the caller change the
            // refresh list.
            returnValue = mUnifiedRefreshList;
        } else {
            returnValue = mRefreshList.get(profile);
        }

        // make sure we do not return null
        if (returnValue == null) {
            returnValue = new ArrayList<Data>();
        }

        return returnValue;
    }

    public Data getDefaultItem(Profile profile) {
        Data returnValue;

        if (profile == null) {
            returnValue = getDefaultItem(mUnifiedList);
        } else {
            List<Data> profileList = mRawDataByProfile.get(profile);
            if (profileList == null) {
                returnValue = null;
            } else {
                returnValue = getDefaultItem(profileList);
            }
        }

        return returnValue;
    }

    protected abstract Data getDefaultItem(List<Data> items);

    // Removes the data of profiles that are no longer among the current profiles
    public void resetProfiles() {
        List<Profile> profilesToBeRemoved = new ArrayList<>();
        List<Profile> currentProfiles = profileHelper.getProfiles();
        Set<Profile> existingProfiles = mRawDataByProfile.keySet();
        // Doomed profiles are collected first because removing from the map while iterating its
        // keySet would throw ConcurrentModificationException. Refresh lists of removed profiles
        // are kept.
        for(Profile existingProfile : existingProfiles) {
            if(!currentProfiles.contains(existingProfile)) {
                profilesToBeRemoved.add(existingProfile);
            }
        }

        for (Profile profile : profilesToBeRemoved) {
            mRawDataByProfile.remove(profile);
        }
        updateUnifiedItems();
    }

    /**
     * Runs the same test as resetProfiles without changing anything. It is true only when a stored
     * profile is no longer current; newly added profiles do not count.
     */
    public boolean shouldResetProfiles(){
        boolean returnValue = false;
        List<Profile> profiles = profileHelper.getProfiles();
        Set<Profile> existingProfiles = mRawDataByProfile.keySet();
        for(Profile existingProfile : existingProfiles) {
            if(!profiles.contains(existingProfile)) {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }
}
