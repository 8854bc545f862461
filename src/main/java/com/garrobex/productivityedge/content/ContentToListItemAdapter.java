/*
 * RecyclerView adapter that shows a copy of the refresh list held by ContentByProfile for the
 * current profile, where a null profile means the unified view of all profiles. New data goes into
 * the ContentByProfile first, its refresh list is rebuilt for the current profile, and
 * setItemsForCurrentProfile then copies that list into mListItems and notifies the view. Swipe and
 * drag callbacks change mListItems and the stored refresh lists together so they stay in step.
 * Creating and binding view holders is handed to the DataAdapter, with the click listener passed
 * to each new holder.
 */
package com.garrobex.productivityedge.content;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.productivityedge.content.calendar.EventData;
import com.garrobex.productivityedge.content.contacts.ContactInteraction;
import com.garrobex.productivityedge.content.reorderlist.ItemTouchHelperAdapter;
import com.garrobex.productivityedge.content.task.TaskData;
import com.garrobex.productivityedge.content.widgets.Widget;
import com.garrobex.productivityedge.content.widgets.WidgetPreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ContentToListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SettableAdapter, ItemTouchHelperAdapter {
    /**
     * The rows shown on screen; positions passed by RecyclerView index into this list.
     */
    protected final List<Data> mListItems;
    private final DataAdapter mViewAdapter;
    protected final ContentByProfile mContentData;
    private final View.OnClickListener mClickListener;
    /**
     * Null means the unified view across all profiles.
     */
    protected Profile mCurrentProfile;

    public ContentToListItemAdapter(final DataAdapter viewAdapter, ContentByProfile contentData,
                                    final View.OnClickListener clickListener) {
        mListItems = new ArrayList<>();
        mViewAdapter = viewAdapter;
        mContentData = contentData;
        mClickListener = clickListener;
        mCurrentProfile = null;
    }

    /**
     * A null argument switches to the unified view, and from the unified view any profile can be
     * chosen. A profile equal to the current one reloads it. Any other profile leaves the
     * selection unchanged.
     */
    public void setCurrentProfile(final Profile profile) {
        // With current A and argument B nothing changes; with current null and argument B the view
        // switches to B and reloads.
        if (profile == null || mCurrentProfile == null || mCurrentProfile.equals(profile)) {
            mCurrentProfile = profile;
            setItemsForCurrentProfile();
        }
    }

    @Override
    public synchronized void setItemsNoRefresh(final List<Data> items, final Profile profile) {
        // The store and its refresh list are updated but the view is not notified; a later
        // refreshItems or setItems shows the change.
        mContentData.updateItems(items, profile);
        mContentData.updateRefreshItems(mCurrentProfile);
    }

    @Override
    public synchronized void setItems(final List<Data> items, final Profile profile) {
        mContentData.updateItems(items, profile);
        // The refresh list is rebuilt for the current profile, which may differ from the profile
        // whose data just changed.
        mContentData.updateRefreshItems(mCurrentProfile);

        // Redraws only when the change may be visible: in the unified view, for a null profile, or
        // for the profile already shown.
        if (mCurrentProfile == null || profile == null || mCurrentProfile.equals(profile)) {
            setItemsForCurrentProfile();
        }
    }

    public synchronized void updateRefreshItems() {
        mContentData.updateRefreshItems(mCurrentProfile);
    }

    @Override
    public synchronized void refreshItems(final Profile profile) {
        if (mCurrentProfile == null || profile == null || mCurrentProfile.equals(profile)) {
            setItemsForCurrentProfile();
        }
    }

    private synchronized void setItemsForCurrentProfile() {
        mListItems.clear();
        // The refresh items are copied into this adapter's own list, so clearing or reordering
        // mListItems leaves the stored list as it is.
        mListItems.addAll(mContentData.getRefreshItems(mCurrentProfile));
        notifyDataSetChanged();
    }

    // Clears the displayed items and the refresh items of the current profile.
    public synchronized void clearRefreshItems(Profile profile) {
        mListItems.clear();
        // Clears by the current profile; the argument is not read.
        mContentData.clearRefreshItems(mCurrentProfile);
        notifyDataSetChanged();
    }

    public synchronized List<Data> getItems(Profile profile) {
        return mContentData.getItems(profile);
    }

    public synchronized void refreshItem(Data item) {
        for (int i = 0; i < mListItems.size(); i++) {
            // Matches by identity, and only Widget items are re-rendered.
            if (mListItems.get(i) == item && mListItems.get(i) instanceof Widget) {
                mViewAdapter.refreshItem((Widget) mListItems.get(i));
            }
        }
    }

    public synchronized void refreshTimeData() {
        // Only app launch, event, widget, widget preview and contact interaction items get their
        // time text refreshed; other types are skipped.
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) instanceof AppLaunchData) {
                mViewAdapter.refreshTimeData((AppLaunchData) mListItems.get(i));
            } else if (mListItems.get(i) instanceof EventData) {
                mViewAdapter.refreshTimeData((EventData) mListItems.get(i));
            } else if (mListItems.get(i) instanceof Widget) {
                mViewAdapter.refreshTimeData((Widget) mListItems.get(i));
            } else if (mListItems.get(i) instanceof WidgetPreview) {
                mViewAdapter.refreshTimeData((WidgetPreview) mListItems.get(i));
            } else if (mListItems.get(i) instanceof ContactInteraction) {
                mViewAdapter.refreshTimeData((ContactInteraction) mListItems.get(i));
            }
        }
    }

    public synchronized boolean containsExpiredItems(boolean newDay) {
        // A new day always counts as expired; otherwise the first event whose end time has passed,
        // task with a positive due date that is past due, or empty item asking to reload returns
        // true.
        if (!newDay) {
            for (int i = 0; i < mListItems.size(); i++) {
                if (mListItems.get(i) instanceof EventData) {
                    long endTime = ((EventData) mListItems.get(i)).endTime;
                    long diff = endTime - System.currentTimeMillis();
                    if (diff < 0)
                        return true;
                }
                if (mListItems.get(i) instanceof TaskData) {
                    long dueDate = ((TaskData) mListItems.get(i)).dueDate;
                    if (dueDate > 0) {
                        boolean isPastDue = ((TaskData) mListItems.get(i)).isTaskPastDue();
                        if (isPastDue)
                            return true;
                    }
                }

                if (mListItems.get(i) instanceof EmptyData) {
                    if (((EmptyData) mListItems.get(i)).needToReload())
                        return true;
                }
            }
            return false;
        } else
            return true;
    }

    public synchronized void checkProfiles(IntentHelper intentHelper, Set<Profile> validExistingAppLaunchItems,
                                           Set<Profile> invalidExistingAppLaunchItems,
                                           Set<Profile> newAppLaunchItems) {
        // Each profile of every app launch item goes into the valid or invalid set by whether the
        // app launch intent is available for it; newAppLaunchItems receives the same available
        // profiles as the valid set.
        for (Data listItem : mListItems) {
            if (listItem instanceof AppLaunchData) {
                for (Profile profile : ((AppLaunchData) listItem).profileList) {
                    if (intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), profile)) {
                        validExistingAppLaunchItems.add(profile);
                    } else {
                        invalidExistingAppLaunchItems.add(profile);
                    }

                    if (intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), profile)) {
                        newAppLaunchItems.add(profile);
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return mViewAdapter.createViewHolder(parent, viewType, mClickListener);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The divider choice depends on the neighbouring rows, so it is decided per position at
        // bind time.
        mViewAdapter.bindViewHolder(mListItems.get(position), holder, shouldAddDividerToView(position));
    }

    @Override
    public void onItemDismiss(int position) {
        // The item leaves the stored refresh lists before it is removed from the displayed list,
        // so it is read while still at this position.
        mContentData.clearRefreshItem(mListItems.get(position));
        mListItems.remove(position);
        notifyItemRemoved(position);
    }

    // Hook for subclasses to keep their comparator data in sync when two items are swapped
    public synchronized void swapComparatorData(Data fromItem, Data toItem) {
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both calls read the items at their old positions, so they must run before
        // Collections.swap moves them.
        swapComparatorData(mListItems.get(fromPosition), mListItems.get(toPosition));
        mContentData.swapRefreshItems(mListItems.get(fromPosition), mListItems.get(toPosition));
        Collections.swap(mListItems, fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end report TYPE_EMPTY instead of throwing.
        return (position < mListItems.size()) ? mListItems.get(position).getDataType()
                : Data.TYPE_EMPTY;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an item's id changes when it moves.
        return position;
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    protected boolean shouldAddDividerToView(int position) {
        int size = mListItems.size();

        // The last row and out-of-range positions never get a divider. For example, task then
        // subheading gives none, a subheading after a task gets one, event then message gets one
        // because both are detail types, and an empty item then an app launch gets one.
        if ((position < size) && (position + 1 < size)) {
            int currentItemType = mListItems.get(position).getDataType();
            int nextItemType = mListItems.get(position + 1).getDataType();
            int lastItemType = -1;
            boolean isDetail = false, isNextItemDetail = false;

            if (position > 0) {
                lastItemType = mListItems.get(position - 1).getDataType();
            }

            for (int type : Data.DETAIL_TYPES) {
                isDetail |= (currentItemType == type);
                isNextItemDetail |= (nextItemType == type);
            }

            if ((currentItemType == Data.TYPE_TASK) && (nextItemType == Data.TYPE_SUBHEADING)) {
                return false;
            } else if ((currentItemType == Data.TYPE_TASK) && (nextItemType == Data.TYPE_TASK)) {
                return true;
            } else if ((currentItemType == Data.TYPE_SUBHEADING) && (lastItemType == Data.TYPE_TASK)) {
                return true;
            } else if (isDetail) {
                return (isNextItemDetail || (nextItemType == Data.TYPE_APP_LAUNCH));
            } else if (currentItemType == Data.TYPE_EMPTY) {
                return (nextItemType == Data.TYPE_APP_LAUNCH);
            } else if (currentItemType == Data.TYPE_APP_LAUNCH) {
                return (nextItemType == Data.TYPE_APP_LAUNCH);
            } else
                return false;
        } else
            return false;
    }

    /**
     * Finds the store's default item in the displayed list using equals; if there is none, or it
     * is not shown, position 0 is returned.
     */
    public int getDefaultPosition() {
        Data defaultItem = mContentData.getDefaultItem(mCurrentProfile);
        if (defaultItem != null) {
            for (int i = 0; i < mListItems.size(); i++) {
                if (defaultItem.equals(mListItems.get(i))) {
                    return i;
                }
            }
        }
        return 0;
    }

    public boolean shouldResetProfiles() {
        return mContentData.shouldResetProfiles();
    }

    public void resetProfiles() {
        // Removes data for profiles that are gone, then redisplays the current profile's refresh
        // items.
        mContentData.resetProfiles();
        setItemsForCurrentProfile();
    }
}
