/*
 * Tests pending message moves and attachment download observation against a stub message provider
 * registered before each test. The helpers insert rows, and message() records a pending move with
 * its source folder in sync2 and its destination in folder_id. getMoves turns qualifying rows into
 * moves and settles the others at once; the upsync calls then settle the returned moves.
 */
package com.garrobex.message.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.provider.FolderContract;
import com.garrobex.provider.MessageContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.pim.MessageProvider;

/** Message moves and attachment download progress, on the message provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageUtilitiesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void setUp() {
        MessageProvider.register();
    }

    /**
     * Arguments alternate column name and value, and every value is stored as text. The id is
     * parsed from the URI of the inserted row.
     */
    private long insert(Uri table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(mResolver.insert(table, values));
    }

    private long message(String remoteId, long from, long to) {
        return insert(MessageContract.Message.CONTENT_URI, "account_id", 1, "remote_id", remoteId, "sync2", from,
                "folder_id", to);
    }

    /**
     * Returns "folder/sync2"; a cleared sync2 prints as "null" through string concatenation.
     */
    private String messageState(long id) {
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(MessageContract.Message.CONTENT_URI, id),
                new String[] {"folder_id", "sync2"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0) + "/" + c.getString(1);
        }
    }

    @Test
    public void pendingMovesAreResolvedAndPruned() {
        // Two server folders have remote ids and sync keys; the local folder has neither.
        long inbox = insert(FolderContract.Folder.CONTENT_URI, "remote_id", "INBOX", "sync3", "k1");
        long archive = insert(FolderContract.Folder.CONTENT_URI, "remote_id", "ARCH", "sync3", "k2");
        long local = insert(FolderContract.Folder.CONTENT_URI, "name", "On device");
        // Only moved qualifies. unsent has no remote id, same stays in one folder, and toLocal
        // targets a folder with no server id.
        long moved = message("m1", inbox, archive);
        long unsent = message("", inbox, archive);
        long same = message("m3", inbox, inbox);
        long toLocal = message("m4", inbox, local);

        ArrayList<MessageMoveUtilities.MessageMove> moves = MessageMoveUtilities.getMoves(mApp, 1);
        assertEquals(1, moves.size());
        MessageMoveUtilities.MessageMove move = moves.get(0);
        assertEquals(moved, move.getMessageId());
        assertEquals("INBOX", move.getSourceFolderServerId());
        assertEquals("ARCH", move.getDestFolderServerId());
        assertEquals("k2", move.getDestFolderSyncKey());
        // The rows that do not qualify are settled during getMoves: sync2 is cleared, unsent keeps
        // its destination and toLocal goes back to inbox.
        assertEquals(archive + "/null", messageState(unsent));
        assertEquals(inbox + "/null", messageState(same));
        assertEquals(inbox + "/null", messageState(toLocal));

        // A retry leaves the move pending, so getMoves still finds it.
        MessageMoveUtilities.upsyncRetry(mResolver, moves);
        assertEquals(1, MessageMoveUtilities.getMoves(mApp, 1).size());
        // A failure puts the message back in its source folder. With nothing pending, getMoves
        // returns null, not an empty list.
        MessageMoveUtilities.upsyncFail(mResolver, moves);
        assertEquals(inbox + "/null", messageState(moved));
        assertNull(MessageMoveUtilities.getMoves(mApp, 1));

        long again = message("m5", inbox, archive);
        // A success keeps the destination folder and clears sync2.
        MessageMoveUtilities.upsyncSuccessful(mResolver, MessageMoveUtilities.getMoves(mApp, 1));
        assertEquals(archive + "/null", messageState(again));
    }

    @Test
    public void attachmentDownloadIsFollowedUntilTheAttachmentGoes() {
        // Runs AsyncTask work inline, so the observer's queries finish before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MessageAttachmentValue attachment = new MessageAttachmentValue();
        // The value object mirrors the row's size 100 and state 1, which serve as the old values
        // of the first change.
        attachment.mId = insert(MessageContract.MessageAttachment.CONTENT_URI, "size", 100, "state", 1);
        attachment.mSize = 100;
        attachment.mState = 1;
        final List<String> events = new ArrayList<>();
        MessageAttachmentDownloadObserver observer = new MessageAttachmentDownloadObserver(mApp, attachment,
                new Handler(Looper.getMainLooper()), null) {
            @Override
            public void onDownloadedSizeChange(long oldSize, long newSize, long size) {
                events.add("size " + oldSize + ">" + newSize + "/" + size);
            }

            @Override
            public void onStateChange(int oldState, int newState) {
                events.add("state " + oldState + ">" + newState);
            }

            @Override
            public void onNotFound() {
                events.add("gone");
                super.onNotFound();
            }
        };
        // Observing must start before the updates; otherwise the first change is missed.
        assertTrue(observer.startObserving());
        Uri row = ContentUris.withAppendedId(MessageContract.MessageAttachment.CONTENT_URI, attachment.mId);
        ContentValues values = new ContentValues();
        values.put("downloaded_size", 40);
        mResolver.update(row, values, null, null);
        // Idling after each update delivers that change before the next one, giving "size
        // 0>40/100" first.
        shadowOf(Looper.getMainLooper()).idle();
        values.put("downloaded_size", 100);
        // Size, state and URI change in one update; the size and state callbacks each fire, and
        // mDataUri is filled from the uri column.
        values.put("state", 3);
        values.put("uri", "content://com.garrobex.attachment.provider/1/a/RAW");
        mResolver.update(row, values, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://com.garrobex.attachment.provider/1/a/RAW", attachment.mDataUri);
        mResolver.delete(row, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the row is deleted, onNotFound fires once; this later update to the missing row
        // adds no event.
        mResolver.update(row, values, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[size 0>40/100, size 40>100/100, state 1>3, gone]", events.toString());
    }
}
