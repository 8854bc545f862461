package com.garrobex.productivityedge.content.message;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garrobex.account.registry.IconData;
import com.garrobex.account.registry.ListItemDecor;
import com.garrobex.account.registry.MimetypeRegistryContract;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataLoader;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.SettableAdapter;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.MessageContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Message-specific DataLoader that handles deep interrogation of content providers and other
 * low-level means of obtaining messaging related data.
 */
public class MessageLoader extends DataLoader {

    /**
     * Provider clients keyed by provider name. The loader reads the DEFAULT_CONTENT_PROVIDER,
     * MIME_CONTENT_PROVIDER and ACCOUNT_CONTENT_PROVIDER entries, so all three are looked up here
     * on every load.
     */
    private final HashMap<String, ContentProviderClient> mContentProviderClientMap;
    private final MessageContent mMessageContent;

    public MessageLoader(final MessageContent messageContent, final EdgeService service,
                         final Profile queryProfile, final HashMap<String, ContentProviderClient>
                                 contentProviderClientMap, SettableAdapter adapter,
                         final boolean refreshAfterLoad) {
        super(messageContent, service, messageContent.profileHelper, queryProfile,
                adapter,
                refreshAfterLoad, R.string.type_messages);

        mContentProviderClientMap = contentProviderClientMap;
        mMessageContent = messageContent;
    }

    /**
     * Runs three queries in order: accounts, then mimetype decor, then messages. Each MessageData
     * needs the two earlier maps, so the message query is skipped if either map is null (mReload
     * is then set), if the content is disabled, or if the task is cancelled. Each category uses a
     * visibility value: 1 shows messages since midnight yesterday, 2 shows all, and 3 hides the
     * category. When all three categories are 3, an empty list is returned.
     */
    @Override
    protected List<Data> background(Void... params) {

        List<Data> returnValue = new ArrayList<>();

        // No point in loading anything if not displaying.
        if(mMessageContent.getUnreadVisibleMessages() != MessagePreferences.VISIBLE_MESSAGES_NONE ||
                mMessageContent.getReadVisibleMessages() != MessagePreferences.VISIBLE_MESSAGES_NONE ||
                mMessageContent.getFlaggedVisibleMessages() != MessagePreferences.VISIBLE_MESSAGES_NONE) {

            // Get the account details.
            Map<Long, MessageAccountInfo> accountDetails = getMessageAccountInfos();

            // Bail if the accounts query fails.
            if (accountDetails != null && mMessageContent.isEnabled() && !isCancelled()) {

                // Get the mimetype  + account specific details.
                Map<MessageMimetypeCompositeKey, MessageMimetypeInfo> mimetypeDetails =
                        getMessageMimetypeInfos();

                // Bail if the mimetypes query fails.
                if (mimetypeDetails != null && mMessageContent.isEnabled() && !isCancelled()) {

                    Cursor c;

                    // Midnight at the start of the previous day in the default time zone. For
                    // example, at 15:30 today this becomes 00:00:00.000 of the day before, so the
                    // "since yesterday" window spans between 24 and 48 hours.
                    Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
                    yesterday.setTimeInMillis(yesterday.getTimeInMillis() - TimeUnit.DAYS.toMillis
                            (1));
                    yesterday.set(Calendar.MILLISECOND, 0);
                    yesterday.set(Calendar.SECOND, 0);
                    yesterday.set(Calendar.MINUTE, 0);
                    yesterday.set(Calendar.HOUR_OF_DAY, 0);

                    // Generate the query "where" clause and parameters.
                    String whereClause = "";
                    // The timestamp bound goes into the SQL only when no category is set to 2. Its
                    // '?' then needs exactly one selection argument, which the query branch below
                    // passes under the same nested condition. The two conditions must stay
                    // identical.
                    boolean whereStarted = false;
                    if (mMessageContent.getUnreadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY || mMessageContent.getUnreadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_NONE) {
                        if (mMessageContent.getReadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY || mMessageContent.getReadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_NONE) {
                            if (mMessageContent.getFlaggedVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY || mMessageContent.getFlaggedVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_NONE) {
                                whereClause += MESSAGES_CLAUSE_WHERE_YESTERDAY + MESSAGES_CLAUSE_WHERE_AND;
                            }
                        }
                    }

                    // Visible categories are OR-ed inside the parentheses so that a leading
                    // timestamp AND applies to the whole group. For example, unread=1, read=3,
                    // flagged=2 gives "( ((state&(128+16384)) = 128) OR ((state&16384) = 16384) )
                    // " with no timestamp bound, because flagged is 2.
                    whereClause += "( ";

                    // The outer guard ensures at least one category is not 3, so the parentheses
                    // are never empty.
                    if(mMessageContent.getUnreadVisibleMessages() != MessagePreferences.VISIBLE_MESSAGES_NONE) {
                        whereClause += MESSAGES_CLAUSE_WHERE_UNREAD;
                        whereStarted = true;
                    }

                    if(mMessageContent.getReadVisibleMessages()  != MessagePreferences.VISIBLE_MESSAGES_NONE) {
                        if(whereStarted) {
                            whereClause += MESSAGES_CLAUSE_WHERE_OR;
                        }
                        whereClause += MESSAGES_CLAUSE_WHERE_READ;
                        whereStarted = true;
                    }

                    if(mMessageContent.getFlaggedVisibleMessages()  != MessagePreferences.VISIBLE_MESSAGES_NONE) {
                        if(whereStarted) {
                            whereClause += MESSAGES_CLAUSE_WHERE_OR;
                        }
                        whereClause += MESSAGES_CLAUSE_WHERE_FLAGGED;
                    }

                    whereClause+= " ) ";
                    long yesterdayMs = yesterday.getTimeInMillis();

                    // Execute the query for all messages.
                    if(mMessageContent.getUnreadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY || mMessageContent.getUnreadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_NONE) {

                        if(mMessageContent.getReadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY || mMessageContent.getReadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_NONE) {

                            if(mMessageContent.getFlaggedVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY || mMessageContent.getFlaggedVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_NONE) {
                                // Only messages since yesterday.
                                c = Utilities.safeQuery(
                                        mContentProviderClientMap.get(MessageContent.DEFAULT_CONTENT_PROVIDER),
                                        Utilities.getProfileUri(MessageContract.Message.CONTENT_URI, mQueryProfile),
                                        MESSAGES_PROJECTION, whereClause, new String[]{String.valueOf(yesterdayMs)}, null);
                            }else {
                                c = Utilities.safeQuery(
                                        mContentProviderClientMap.get(MessageContent.DEFAULT_CONTENT_PROVIDER),
                                        Utilities.getProfileUri(MessageContract.Message.CONTENT_URI, mQueryProfile),
                                        MESSAGES_PROJECTION, whereClause, null, null);
                            }
                        }else {
                                c = Utilities.safeQuery(
                                        mContentProviderClientMap.get(MessageContent.DEFAULT_CONTENT_PROVIDER),
                                        Utilities.getProfileUri(MessageContract.Message.CONTENT_URI, mQueryProfile),
                                        MESSAGES_PROJECTION, whereClause, null, null);
                        }
                    }else {
                        c = Utilities.safeQuery(
                                mContentProviderClientMap.get(MessageContent.DEFAULT_CONTENT_PROVIDER),
                                Utilities.getProfileUri(MessageContract.Message.CONTENT_URI, mQueryProfile),
                                MESSAGES_PROJECTION, whereClause, null, null);
                    }

                    // Create the model object representing each message.  If this query fails
                    // the loader is irrecoverably outdated.
                    if (c != null) {

                        // An empty result adds nothing, but the cursor is still closed below.
                        if (c.moveToFirst()) {

                            // Get indices.
                            int columnIndexAccount = c.getColumnIndex(MESSAGES_ACCOUNT);
                            int columnIndexUri = c.getColumnIndex(MESSAGES_URI);
                            int columnIndexSubject = c.getColumnIndex(MESSAGES_SUBJECT);
                            int columnIndexSender = c.getColumnIndex(MESSAGES_SENDER);
                            int columnIndexPreview = c.getColumnIndex(MESSAGES_PREVIEW);
                            int columnIndexTimestamp = c.getColumnIndex(MESSAGES_TIMESTAMP);
                            int columnIndexState = c.getColumnIndex(MESSAGES_STATE);
                            int columnIndexMimetype = c.getColumnIndex(MESSAGES_MIMETYPE);

                            // Retrieve data.
                            for (int i = 0; i < c.getCount(); i++) {

                                // The retry budget is per row and resets for each row.
                                int retryCount = 0;

                                try {

                                    long account = c.getLong(columnIndexAccount);
                                    String uriAsString = c.getString(columnIndexUri);

                                    String subject = c.getString(columnIndexSubject);
                                    String sender = c.getString(columnIndexSender);
                                    String preview = c.getString(columnIndexPreview);
                                    String mimetype = c.getString(columnIndexMimetype);
                                    long timestamp = c.getLong(columnIndexTimestamp);
                                    long state = c.getLong(columnIndexState);

                                    Uri uri = Uri.parse(uriAsString);

                                    // Messages with state bit 0x10 set are not shown.
                                    boolean messageExcluded = ((state & 0x10L) == 0x10L);

                                    if (!messageExcluded) {

                                        // Categories are tested in this order: flagged, then
                                        // unread, then read. A message lands in at most one
                                        // category, matching the SQL clauses that mask out the
                                        // flagged bit for unread and read. A row with none of
                                        // these bits set is skipped.
                                        boolean messageFlagged = ((state & 0x4000L) == 0x4000L);

                                        if(messageFlagged) {

                                            // Value 1 applies the yesterday cutoff, 2 adds every
                                            // row, and 3 adds nothing. Both map lookups return
                                            // null when the account, or the mimetype/account pair,
                                            // has no entry, and MessageData receives that null.
                                            if (mMessageContent.getFlaggedVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY ) {
                                                if (timestamp >= yesterdayMs) {
                                                    // Add a new entry for the data.
                                                    returnValue.add(new MessageData(mQueryProfile, uri, mimetype,
                                                            timestamp, state, sender, subject, preview,
                                                            accountDetails.get(account),
                                                            mimetypeDetails.get(
                                                                    new MessageMimetypeCompositeKey(
                                                                            mimetype, account))));
                                                }
                                            } else if (mMessageContent.getFlaggedVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_ALL ) {
                                                //Show All flagged messages

                                                // Add a new entry for the data.
                                                returnValue.add(new MessageData(mQueryProfile, uri, mimetype,
                                                        timestamp, state, sender, subject, preview,
                                                        accountDetails.get(account),
                                                        mimetypeDetails.get(
                                                                new MessageMimetypeCompositeKey(
                                                                        mimetype, account))));

                                            }
                                        } else {

                                            boolean messageUnread = ((state & MessageContract.Message.State.UNREAD) == MessageContract.Message.State.UNREAD);

                                            if(messageUnread) {


                                                // Same 1/2/3 handling as for flagged messages,
                                                // applied to unread ones.
                                                if (mMessageContent.getUnreadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY ) {
                                                    if (timestamp >= yesterdayMs) {
                                                        // Add a new entry for the data.
                                                        returnValue.add(new MessageData(mQueryProfile, uri, mimetype,
                                                                timestamp, state, sender, subject, preview,
                                                                accountDetails.get(account),
                                                                mimetypeDetails.get(
                                                                        new MessageMimetypeCompositeKey(
                                                                                mimetype, account))));
                                                    }
                                                } else if (mMessageContent.getUnreadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_ALL) {
                                                    //Show All Unread messages

                                                    // Add a new entry for the data.
                                                    returnValue.add(new MessageData(mQueryProfile, uri, mimetype,
                                                            timestamp, state, sender, subject, preview,
                                                            accountDetails.get(account),
                                                            mimetypeDetails.get(
                                                                    new MessageMimetypeCompositeKey(
                                                                            mimetype, account))));
                                                }
                                            } else {

                                                boolean messageRead = ((state & MessageContract.Message.State.READ) == MessageContract.Message.State.READ);

                                                if (messageRead) {

                                                    // Same 1/2/3 handling again, applied to read
                                                    // messages.
                                                    if (mMessageContent.getReadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY) {
                                                        if (timestamp >= yesterdayMs) {
                                                            // Add a new entry for the data.
                                                            returnValue.add(new MessageData(mQueryProfile, uri, mimetype,
                                                                    timestamp, state, sender, subject, preview,
                                                                    accountDetails.get(account),
                                                                    mimetypeDetails.get(
                                                                            new MessageMimetypeCompositeKey(
                                                                                    mimetype, account))));
                                                        }
                                                    } else if (mMessageContent.getReadVisibleMessages() == MessagePreferences.VISIBLE_MESSAGES_ALL) {
                                                        //Show All read messages

                                                        // Add a new entry for the data.
                                                        returnValue.add(new MessageData(mQueryProfile, uri, mimetype,
                                                                timestamp, state, sender, subject, preview,
                                                                accountDetails.get(account),
                                                                mimetypeDetails.get(
                                                                        new MessageMimetypeCompositeKey(
                                                                                mimetype, account))));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (IllegalStateException ise) {

                                    // The cursor could not be read, so retry a limited number of times.
                                    i--;
                                    // After more than 10 failures on one row, with a 10 ms pause
                                    // between attempts (about 100 ms in total), the read loop
                                    // stops and asks for a reload.
                                    if(++retryCount > 10) {
                                        mReload = true;
                                        break;
                                    } else {

                                        // Arbitrary sleep for now ...
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException ie1) {

                                        }
                                    }
                                }

                                // A failed move before the last row is retried. On the last row,
                                // moveToNext() returning false is the normal end of the data.
                                boolean moveWorked = c.moveToNext();
                                while (!moveWorked && i < c.getCount()-1) {

                                    Log.d("MessageLoader", "retry cursor move after failure ...");

                                    if(++retryCount > 10) {
                                        mReload = true;
                                        break;
                                    }

                                    // Arbitrary sleep for now ...
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException ie1) {

                                    }
                                    moveWorked = c.moveToNext();
                                }
                            }
                        }

                        // Reached for every non-null cursor, including empty results and reads
                        // that stopped early.
                        c.close();

                    } else {

                        // Info for cursor failed to load.  Reload.
                        mReload = true;
                    }
                }
            }
        }
        return returnValue;
    }

    // Query information & resources for each of the given mimetypes.
    @NonNull
    private Map<MessageMimetypeCompositeKey, MessageMimetypeInfo> getMessageMimetypeInfos() {
        // Builds one MessageMimetypeInfo per (mimetype, account) pair from the decor rows selected
        // by DECOR_CLAUSE_WHERE. Returns null and sets mReload when the query fails, and returns
        // an empty map when there are no rows.
        Map<MessageMimetypeCompositeKey, MessageMimetypeInfo> returnValue = null;

        // Get the Mimetype data.
        Cursor c = Utilities.safeQuery(
                mContentProviderClientMap.get(MessageContent.MIME_CONTENT_PROVIDER),
                Utilities.getProfileUri(MimetypeRegistryContract.DecorMapping.CONTENT_URI, mQueryProfile),
                DECOR_PROJECTION, DECOR_CLAUSE_WHERE, null, null);

        // Create the model object representing each account's mimetype information.  If this query
        // fails the loader is irrecoverably outdated.
        if (c != null) {

            returnValue = new HashMap<>();

            if (c.moveToFirst()) {

                // Get indices.
                int columnIndexAccount = c.getColumnIndex(DECOR_ACCOUNT_KEY);
                int columnIndexMimetype = c.getColumnIndex(DECOR_MIMETYPE);
                int columnIndexResId = c.getColumnIndex(DECOR_ELEMENT_RESOURCE_ID);
                int columnIndexState = c.getColumnIndex(DECOR_ITEM_STATE);
                int columnIndexPackageName = c.getColumnIndex(DECOR_PACKAGE_NAME);

                // Retrieve data.
                for (int i = 0; i < c.getCount(); i++) {
                    long account = c.getLong(columnIndexAccount);
                    String mimetypeId = c.getString(columnIndexMimetype);
                    c.getInt(columnIndexResId);
                    long state = c.getLong(columnIndexState);
                    String packageName = c.getString(columnIndexPackageName);

                    // Get the definition of the overall content for the given mimetype and account.
                    MessageMimetypeCompositeKey compositeKey = new MessageMimetypeCompositeKey(mimetypeId, account);
                    // Several rows can share a key, one per item state and package. They
                    // accumulate in the same info object.
                    MessageMimetypeInfo mimetypeInfo = returnValue.get(compositeKey);

                    if(mimetypeInfo == null) {
                        mimetypeInfo = new MessageMimetypeInfo();
                        returnValue.put(compositeKey, mimetypeInfo);
                    }

                    // A state/package pair already loaded skips the decor search, so duplicate
                    // rows cost only one lookup.
                    if(!mimetypeInfo.resourceExists(state, packageName)) {

                        // Only the first icon at element position 0 is used. Without an icon, the
                        // resource is still stored with a null drawable, so the same pair is not
                        // searched again.
                        ListItemDecor.Result decors = ListItemDecor.Search.get(mService, account,
                                0, mimetypeId, state);

                        Drawable drawable = null;

                        if (decors.contains(0, ListItemDecor.Type.Icon)) {
                            final ArrayList<IconData> icons = decors.getIconAt(0);
                            drawable = icons.get(0).drawable();
                        }

                        mimetypeInfo.addResource(mService, state, drawable, packageName);
                    }

                    c.moveToNext();
                }
            }

            c.close();

        } else {

            // Info for cursor failed to load.  Reload.
            mReload = true;
        }
        return returnValue;
    }

    // Query information for each account.
    @NonNull
    private Map<Long, MessageAccountInfo> getMessageAccountInfos() {
        // Maps each account id to its colour, application icon resource and package. Returns null
        // and sets mReload when the query fails, and returns an empty map when there are no
        // accounts. A later row with the same id replaces an earlier one.
        Map<Long, MessageAccountInfo> returnValue = null;

        Cursor c = Utilities.safeQuery(
                mContentProviderClientMap.get(MessageContent.ACCOUNT_CONTENT_PROVIDER),
                Utilities.getProfileUri(AccountContract.Account.CONTENT_URI, mQueryProfile),
                ACCOUNTS_PROJECTION, null, null, null);

        // Create the model object representing each account.  If this query fails
        // the loader is irrecoverably outdated.
        if (c != null) {

            returnValue = new HashMap<>();

            if (c.moveToFirst()) {

                // Get indices.
                int columnIndexId = c.getColumnIndex(ACCOUNTS_ID);
                int columnIndexColour = c.getColumnIndex(ACCOUNTS_COLOUR);
                int columnIndexIconId = c.getColumnIndex(ACCOUNTS_ICON);
                int columnPackageName = c.getColumnIndex(ACCOUNTS_PACKAGE_NAME);

                // Retrieve data.
                for (int i = 0; i < c.getCount(); i++) {

                    long id = c.getLong(columnIndexId);
                    // A NULL colour becomes a null Integer rather than being read as 0, so "no
                    // colour" stays distinct from a colour value of 0.
                    boolean colourExists = !c.isNull(columnIndexColour);

                    int appIconRes = c.getInt(columnIndexIconId);
                    String packageName = c.getString(columnPackageName);
                    returnValue.put(id, new MessageAccountInfo(
                            id,
                            colourExists ? Integer.valueOf(c.getInt(columnIndexColour)) : null,
                            appIconRes,
                            packageName
                    ));

                    c.moveToNext();
                }
            }

            c.close();

        } else {

            // Info for cursor failed to load.  Reload.
            mReload = true;
        }
        return returnValue;
    }

    /**
     * Columns are found by name through the *_ID/COLOUR/ICON/PACKAGE_NAME constants, so the order
     * here does not matter but the names must match.
     */
    private final static String[] ACCOUNTS_PROJECTION = {
            "_id",
            "color",
            "application_icon",
            "package_name"
    };

    private final static String ACCOUNTS_ID = "_id";
    private final static String ACCOUNTS_COLOUR = "color";

    private final static String ACCOUNTS_ICON = "application_icon";
    private final static String ACCOUNTS_PACKAGE_NAME = "package_name";

    /**
     * Read by name through the MESSAGES_* constants below; each name must appear in this
     * projection.
     */
    private final static String[] MESSAGES_PROJECTION = {
            "account_id",
            "entity_uri",
            "subject",
            "sender",
            "body_preview",
            "timestamp",
            "state",
            "mime_type"
    };

    final private static String MESSAGES_ACCOUNT = "account_id";
    final private static String MESSAGES_URI = "entity_uri";
    final private static String MESSAGES_SUBJECT = "subject";
    final private static String MESSAGES_SENDER = "sender";
    final private static String MESSAGES_PREVIEW = "body_preview";
    final private static String MESSAGES_TIMESTAMP = "timestamp";
    final private static String MESSAGES_STATE = "state";

    final private static String MESSAGES_MIMETYPE = "mime_type";
    /**
     * Its single '?' is bound to the yesterday midnight value in milliseconds. Any query that
     * includes this fragment must pass exactly one selection argument.
     */
    final private static String MESSAGES_CLAUSE_WHERE_YESTERDAY = "timestamp>=? ";
    private final static String MESSAGES_CLAUSE_WHERE_AND = " AND ";
    private final static String MESSAGES_CLAUSE_WHERE_OR = " OR ";
    /**
     * The unread and read clauses also mask the flagged bit, 16384 (0x4000), so flagged rows match
     * only the flagged clause. Here 128+16384 = 16512, and a result of 128 means unread is set and
     * flagged is clear. These clauses mirror the bit tests in background().
     */
    private final static String MESSAGES_CLAUSE_WHERE_UNREAD = "((state&(128+16384)) = 128)";
    private final static String MESSAGES_CLAUSE_WHERE_READ = "((state&(64+16384)) = 64)";
    private final static String MESSAGES_CLAUSE_WHERE_FLAGGED = "((state&16384) = 16384)";

    private final static String[] DECOR_PROJECTION = {
            "account_id",
            "mime_type",
            "element_type",
            "element_position",
            "element_resource_id",
            "item_state",
            "package_name"
    };

    final private static String DECOR_ACCOUNT_KEY = "account_id";
    final private static String DECOR_MIMETYPE = "mime_type";
    final private static String DECOR_ELEMENT_TYPE = "element_type";
    final private static String DECOR_ELEMENT_POSITION = "element_position";
    final private static String DECOR_ELEMENT_RESOURCE_ID = "element_resource_id";
    final private static String DECOR_ITEM_STATE = "item_state";
    final private static String DECOR_PACKAGE_NAME = "package_name";
    /**
     * Selects only icon decor in the primary icon position. It reuses the messages " AND "
     * fragment, giving "(element_type)= <icon> AND (element_position)= <primary icon>".
     */
    final private static String DECOR_CLAUSE_WHERE = "(" + DECOR_ELEMENT_TYPE + ")= " + ListItemDecor.Type.Icon.toInt()
            + MESSAGES_CLAUSE_WHERE_AND + "(" + DECOR_ELEMENT_POSITION + ")= " + ListItemDecor.StandardListItemTemplate.PrimaryIcon.toInt();
}
