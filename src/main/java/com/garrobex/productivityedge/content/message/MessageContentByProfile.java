/*
 * Turns one profile's flat data list into the displayed list. An app-launch entry comes first,
 * then the first alert, then Today, Yesterday and Older sections, each under a header. An empty
 * placeholder is added when nothing was counted, and a blank trailing entry is added otherwise.
 * The Older section depends on the visibility preferences read from MessageContent, and
 * MessageDataComparator is installed on the base class.
 */
package com.garrobex.productivityedge.content.message;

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

import java.util.ArrayList;
import java.util.List;

public class MessageContentByProfile extends ContentByProfile {
    /**
     * The headers are created once and reused each time the list is built.
     */
    private final HeaderData mTodayHeader;
    private final HeaderData mYesterdayHeader;
    private final HeaderData mOlderHeader;
    /**
     * Used only to read the three visibility preferences.
     */
    private MessageContent mMessageContent;

    public MessageContentByProfile(MessageContent messageContent,
            ProfileHelper profileHelper, IntentHelper intentHelper) {
        super(profileHelper, intentHelper);

        setComparator(new MessageDataComparator());

        mTodayHeader = new HeaderData(R.string.messages_for_today);
        mYesterdayHeader = new HeaderData(R.string.messages_yesterday);
        mOlderHeader = new HeaderData(R.string.messages_older);

        mMessageContent = messageContent;
    }

    private AppLaunchData getAppLaunchInfo(List<Profile> profiles) {
        return new AppLaunchData(MessageContent.ICON_PACKAGE_NAME,
                R.drawable.ic_hub_account_white_24dp, profiles);
    }

    @Override
    protected MessageData getDefaultItem(List<Data> data) {
        // Messages have no default item.
        return null;
    }

    @Override
    protected List<Data> getItems(List<Data> data, Profile userHandle) {
        // The first pass only counts, so that each header is added only when its section has
        // items.
        int todayCount = 0;
        int yesterdayCount = 0;
        int olderCount = 0;
        int alertCount = 0;

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) instanceof MessageData) {
                if (((MessageData) data.get(i)).isToday()) {
                    todayCount++;
                } else if (((MessageData) data.get(i)).isYesterday()) {
                    yesterdayCount++;
                } else if (((MessageData) data.get(i)).isOlder()) {
                    // Older messages count only when at least one of the three visibility
                    // preferences is VISIBLE_MESSAGES_ALL; otherwise the whole Older section is
                    // left out.
                    if (mMessageContent.getUnreadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_ALL
                            || mMessageContent.getReadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_ALL
                            || mMessageContent.getFlaggedVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_ALL) {
                        olderCount++;
                    }
                }
            } else if (data.get(i) instanceof AlertData) {
                alertCount++;
            }
        }

        List<Data> newData = new ArrayList<Data>();

        final List<Profile> availableProfilesList = new ArrayList<Profile>();

        // A null handle means the combined view, so every profile whose launch intent is available
        // gets listed.
        if (userHandle == null) {
            for (final Profile p : profileHelper.getProfiles()) {
                if (intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), p)) {
                    availableProfilesList.add(p);
                }
            }
        } else {
            if (intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), userHandle)) {
                availableProfilesList.add(userHandle);
            }
        }

        // The launch entry is always at index 0, even when it has no profiles.
        newData.add(getAppLaunchInfo(availableProfilesList));

        // Find the Alert first
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) instanceof AlertData) {
                newData.add(data.get(i));
                break;
            }
        }

        if (todayCount > 0) {
            newData.add(mTodayHeader);

            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) instanceof MessageData
                        && ((MessageData) data.get(i)).isToday()) {
                    newData.add(data.get(i));
                }
            }
        }

        if (yesterdayCount > 0) {
            newData.add(mYesterdayHeader);

            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) instanceof MessageData
                        && ((MessageData) data.get(i)).isYesterday()) {
                    newData.add(data.get(i));
                }
            }
        }

        if (olderCount > 0) {
            newData.add(mOlderHeader);

            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) instanceof MessageData
                        && ((MessageData) data.get(i)).isOlder()) {
                    newData.add(data.get(i));
                }
            }
        }

        // Example: data with only older messages and no preference set to ALL gives counts 0, 0,
        // 0, 0, so the placeholder is shown.
        if (todayCount + yesterdayCount + olderCount + alertCount == 0) {
            newData.add(new EmptyData(EmptyData.THEME_SAIL, R.string.no_unread_messages));
        }

        // Example: launch entry, Today header and two messages make size 4 with index 1 a header,
        // so a blank EmptyData is appended; launch entry plus placeholder gets nothing more.
        if (newData.size() > 1 && !(newData.get(1) instanceof EmptyData)) {
            newData.add(new EmptyData());
        }

        return newData;
    }
}
