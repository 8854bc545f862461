package com.garrobex.message.utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.common.Logging;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.provider.FolderContract;
import com.garrobex.provider.MessageContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class provides a set of utilities to deal with the Message Moving
 * functionality
 */
public class MessageMoveUtilities {
    /**
     * A non-null sync2 marks a pending move and holds the source folder id.
     */
    public static final String SELECTION_WITH_SYNC_DATA2_BY_ACCOUNT = "sync2 is not null and account_id=?";

    /**
     * Extract a list of all messages move for a given account.
     * <p>
     * Important: the data contained within MessageMove objects within the
     * returned list should not be stored anywhere since they have the potential
     * to become outdated should the actual list of folders be changed by the
     * user.
     *
     * @param context The current Context
     * @param accountId The identifier of the account for which to lookup moves
     * @return an ArrayList of MessageMove objects or null if none is required
     */
    public static ArrayList<MessageMove> getMoves(Context context, long accountId) {
        final ContentResolver cr = context.getContentResolver();

        // 1- Get the list of messages having a folder move request (basic info)

        // Note: sync2 contains the source folder id

        final Cursor moveRequestCursor = cr.query(MessageContract.Message.CONTENT_URI_AS_SAM,
                ProjectionMoveQuery.PROJECTION, SELECTION_WITH_SYNC_DATA2_BY_ACCOUNT,
                new String[] {
                        Long.toString(accountId)
                }, null);

        // A failed query is reported the same way as having no moves.
        if (moveRequestCursor == null) {
            return null;
        }

        // 2- Initial load (extract all IDs)

        final ArrayList<MessageMove> initialMoveArray = new ArrayList<MessageMove>();
        // The keys are the distinct source and destination folder ids. Every value stays null
        // until a server id is found.
        final HashMap<Long, String> initiallyIdedFolderIdMap = new HashMap<Long, String>();

        loadMoves(moveRequestCursor, initialMoveArray, initiallyIdedFolderIdMap);

        // 3- Match IDs with server IDs (when available) & get sync keys

        // At this point, we already know which folders are being queried,
        // so only the information about those specific folders is looked up.

        // The keys in the maps always refer to the folder IDs (database) and
        // not the server IDs.

        final HashMap<Long, String> remoteIdMap = new HashMap<Long, String>();
        // Both maps start with every folder mapped to null. A folder that cannot be resolved keeps
        // null, and pruneNoopMoves reverts its moves.
        remoteIdMap.putAll(initiallyIdedFolderIdMap);

        final HashMap<Long, String> syncKeyMap = new HashMap<Long, String>();
        syncKeyMap.putAll(initiallyIdedFolderIdMap);

        // This issues one folder query per distinct folder id, not one per message.
        updateWithFolderInfo(cr, remoteIdMap, syncKeyMap);

        // 4- Build the final array list, leaving out the moves that cannot or
        // need not be performed

        final ArrayList<MessageMove> finalMoveArray = new ArrayList<MessageMove>(
                initialMoveArray.size());

        // Pruning writes to the provider: skipped moves are completed or reverted in the database
        // here.
        final int unmovedCount = pruneNoopMoves(cr, initialMoveArray, remoteIdMap, syncKeyMap,
                finalMoveArray);

        if (unmovedCount != 0) {
            LogUtils.w(Logging.LOG_TAG, "%d message(s) will not be moved", unmovedCount);
        }

        // This returns null when every found move was pruned, not only when none were found.
        return (finalMoveArray.isEmpty() ? null : finalMoveArray);
    }

    /**
     * Should be called once a list of move requests have been completed (resolved
     * and sent to the server)
     *
     * @param cr The Content Resolver to use
     * @param moveRequests The move request list
     */
    public static void upsyncSuccessful(ContentResolver cr, ArrayList<MessageMove> moveRequests) {
        // Clearing sync2 keeps the destination folder_id, so the local move stands.
        for (MessageMove messageMove : moveRequests) {
            completeMoveRequest(cr, messageMove);
        }
    }

    /**
     * sync2 is left set, so these moves are returned again by the next getMoves call.
     */
    public static void upsyncRetry(ContentResolver cr, ArrayList<MessageMove> moveRequests) {
        // Nothing to do at this time
    }

    /**
     * Should be called once a list of move requests have failed to be resolved
     * (either locally or remotely)
     *
     * @param cr The Content Resolver to use
     * @param moveRequests The move request list
     */
    public static void upsyncFail(ContentResolver cr, ArrayList<MessageMove> moveRequests) {
        // Each message is put back in its source folder and its pending mark is cleared.
        for (MessageMove messageMove : moveRequests) {
            revertMoveRequest(cr, messageMove);
        }
    }

    private static void loadMoves(final Cursor moveRequestCursor,
            final ArrayList<MessageMove> initialMoveArray,
            final HashMap<Long, String> initiallyIdedFolderIdMap) {

        // Iterate through the cursor to get an array and a map

        try {
            // A new cursor is positioned before the first row, so moveToNext visits every row.
            while (moveRequestCursor.moveToNext()) {
                final long messageId = moveRequestCursor
                        .getLong(ProjectionMoveQuery.COLUMN_MESSAGE_ID);
                final String messageServerId = moveRequestCursor
                        .getString(ProjectionMoveQuery.COLUMN_REMOTE_ID);
                final long sourceFolderId = moveRequestCursor
                        .getLong(ProjectionMoveQuery.COLUMN_SYNC_DATA2);
                final long destFolderId = moveRequestCursor
                        .getLong(ProjectionMoveQuery.COLUMN_FOLDER_ID);

                initialMoveArray.add(new MessageMove(messageId, messageServerId, sourceFolderId,
                        destFolderId));

                // Repeated folder IDs simply overwrite the same entry

                initiallyIdedFolderIdMap.put(sourceFolderId, null); // No server Id yet
                initiallyIdedFolderIdMap.put(destFolderId, null); // No server Id yet
            }
        } finally {
            moveRequestCursor.close();
        }
    }

    private static void updateWithFolderInfo(final ContentResolver cr,
            final HashMap<Long, String> remoteIdMap, final HashMap<Long, String> syncKeyMap) {
        final String[] projection = {
                "remote_id", "sync3"
        };
        final String selection = "_id=?";

        // put is only called with keys that already exist, so the key set does not change
        // structurally during iteration.
        for (Long folderId : remoteIdMap.keySet()) {
            final Cursor folderRequestCursor = cr.query(FolderContract.Folder.CONTENT_URI_AS_SAM, projection,
                    selection, new String[] {
                        String.valueOf(folderId)
                    }, null);

            if (folderRequestCursor == null) {
                LogUtils.e(Logging.LOG_TAG, "%s - null database cursor", LogUtils.getMethodString());
                continue;
            }

            try {
                // The normal expected case
                if (folderRequestCursor.moveToFirst()) {

                    final String remoteId = folderRequestCursor.getString(folderRequestCursor
                            .getColumnIndex("remote_id"));

                    final String syncKey = folderRequestCursor.getString(folderRequestCursor
                            .getColumnIndex("sync3"));

                    // An empty or null server id leaves the map value null, so every move touching
                    // this folder is reverted.
                    if (remoteId == null || remoteId.isEmpty()) {
                        // The folder has no server counterpart
                        LogUtils.w(
                                Logging.LOG_TAG,
                                "Folder %d does not have a server id for a message move - ignoring the related moves",
                                folderId);
                    } else {
                        remoteIdMap.put(folderId, remoteId);
                        // The sync key is stored as read and may be null. Only the server id
                        // decides whether a move is kept.
                        syncKeyMap.put(folderId, syncKey);
                    }
                } else {
                    // The folder no longer exists
                    LogUtils.w(Logging.LOG_TAG,
                            "Folder %d not found for a message move - ignoring the related moves",
                            folderId);
                }
            } finally {
                folderRequestCursor.close();
            }
        }
    }

    private static void completeMoveRequest(ContentResolver cr, MessageMove messageMove) {
        // Clear the pending move data of the message

        final ContentValues messageValues = new ContentValues(1);
        // Once sync2 is null the message no longer matches SELECTION_WITH_SYNC_DATA2_BY_ACCOUNT.
        messageValues.putNull("sync2");

        // The update is flagged as coming from the sync adapter.
        cr.update(MessagingProviderUtilities.buildUri(MessageContract.Message.CONTENT_URI,
                messageMove.getMessageId(), true), messageValues,
                null, null);
    }

    private static void revertMoveRequest(ContentResolver cr, MessageMove messageMove) {
        final ContentValues messageValues = new ContentValues(2);
        messageValues.putNull("sync2");
        // Restores the folder recorded in sync2. Example: a message moved from folder 3 to 8 goes
        // back to folder_id 3.
        messageValues.put("folder_id", messageMove.getSourceFolderId());

        cr.update(MessagingProviderUtilities.buildUri(MessageContract.Message.CONTENT_URI,
                messageMove.getMessageId(), true), messageValues,
                null, null);
    }

    /**
     * Iterate through all messages and prune the moves that need not or cannot be
     * performed: moves of messages without a server id, moves into the same folder,
     * and moves involving a folder without a server id
     * <p>
     * @param cr The Content Resolver to use
     * @param movesToProcess the original array read from the database
     * @param remoteIdMap maps the folder id to the folder server id
     * @param syncKeyMap maps the folder id to the folder sync3 column (the sync key)
     * @param moves receives the moves to be performed
     * @return The number of moves ignored
     */
    private static int pruneNoopMoves(ContentResolver cr,
            ArrayList<MessageMove> movesToProcess,
            HashMap<Long, String> remoteIdMap,
            final HashMap<Long, String> syncKeyMap,
            final ArrayList<MessageMove> moves) {
        int unmovedCount = 0;
        for (final MessageMove messageMove : movesToProcess) {
            // A folder missing from the maps, or one without a server id, yields null here.
            messageMove.mSrcFolderServerId = remoteIdMap.get(messageMove.getSourceFolderId());
            messageMove.mDstFolderServerId = remoteIdMap.get(messageMove.getDestFolderId());

            messageMove.mDstFolderSyncKey = syncKeyMap.get(messageMove.getDestFolderId());

            // This check comes before the folder check. A message without a server id, or one with
            // source equal to destination (for example 5 to 5), keeps its current folder and only
            // has its mark cleared.
            if (messageMove.mMessageServerId == null || messageMove.mMessageServerId.length() == 0
                    || messageMove.mSrcFolderId == messageMove.mDstFolderId) {
                completeMoveRequest(cr, messageMove);
                unmovedCount += 1;
            } else if (messageMove.mSrcFolderServerId == null
                    || messageMove.mDstFolderServerId == null) {
                // Revert the move
                revertMoveRequest(cr, messageMove);
                unmovedCount += 1;
            } else {
                moves.add(messageMove);
            }
        }
        return unmovedCount;
    }

    /**
     * Contains the definition of the projection to be used into performing the
     * Messages query. Note that the specified "sync2" is really the
     * source folder id.
     */
    private interface ProjectionMoveQuery {
        /**
         * The COLUMN_ indices below must follow this order.
         */
        String[] PROJECTION = new String[] {
                "_id",
                "remote_id",
                "sync2",
                "folder_id"
        };

        int COLUMN_MESSAGE_ID = 0;
        int COLUMN_REMOTE_ID = 1;
        int COLUMN_SYNC_DATA2 = 2;
        int COLUMN_FOLDER_ID = 3;
    }

    /**
     * Container class for all data required to do a message move.
     * <p>
     * Note: identifiers of {@code long} type are database ids
     */
    public static class MessageMove {
        /**
         * The unique identifier of the source message to be moved
         */
        private final long mMessageId;
        /**
         * The server identifier of the message to be moved
         */
        private final String mMessageServerId;
        /**
         * The unique identifier of the source folder of the message to be moved
         */
        private final long mSrcFolderId;
        /**
         * The unique identifier of the folder to where the message should be moved
         */
        private long mDstFolderId;
        /**
         * The server identifier of the source folder
         */
        private String mSrcFolderServerId;
        /**
         * The server identifier of the destination folder
         */
        private String mDstFolderServerId;
        /**
         * The sync key associated to the destination folder
         */
        private String mDstFolderSyncKey;

        /**
         * The server ids and sync key stay null until pruneNoopMoves fills them from the folder
         * maps.
         */
        public MessageMove(long messageId, String messageServerId, long sourceFolderId,
                long destFolderId) {
            mMessageId = messageId;
            mMessageServerId = messageServerId;
            mSrcFolderId = sourceFolderId;
            mDstFolderId = destFolderId;

            mSrcFolderServerId = null; // Not determined yet
            mDstFolderServerId = null; // Not determined yet
            mDstFolderSyncKey = null; // Not determined yet
        }

        public final long getMessageId() {
            return mMessageId;
        }

        public final String getMessageServerId() {
            return mMessageServerId;
        }

        public final long getSourceFolderId() {
            return mSrcFolderId;
        }

        public final long getDestFolderId() {
            return mDstFolderId;
        }

        public final String getSourceFolderServerId() {
            return mSrcFolderServerId;
        }

        public final String getDestFolderServerId() {
            return mDstFolderServerId;
        }

        public final String getDestFolderSyncKey() {
            return mDstFolderSyncKey;
        }
    }
}
