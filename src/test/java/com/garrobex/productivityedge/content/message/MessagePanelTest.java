/*
 * Tests the messages panel on the sample data after the host has booted. Each test opens the
 * panel, reads the section headers and senders through shown(), reaches a row's view holder
 * through row(), and checks colours, icons, visibility and the intents that taps start. Tests that
 * change provider rows or the panel's visibility settings call settle or idle, so the list reloads
 * before the checks. The last two tests build MessageData directly, without the screen, to check
 * the midnight section split and which triage actions a mimetype and state allow.
 */
package com.garrobex.productivityedge.content.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.account.registry.MimetypeRegistryContract;
import com.garrobex.productivityedge.MainView;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Screen;
import com.garrobex.productivityedge.content.DataAdapter;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.provider.MessageContract.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.Host;

/** The messages panel on the accounts, decor mappings and messages of the data file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // tall enough to show every row without scrolling
public class MessagePanelTest {
    /**
     * EMAIL and NOTIFICATION are mimetypes used by message() and the decor row, and AGENDA is the
     * entity URI of the sample email that opening, reply-all and delete must carry.
     */
    private static final String EMAIL = "message/rfc822";
    private static final String NOTIFICATION = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification";
    private static final Uri AGENDA = Uri.parse("content://com.garrobex.email/message/1");

    private Application mApp;
    private Host mHost;
    private Screen mScreen;

    @Before
    public void start() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The boot is chained into setup, so changes made by a test reach the panel only after it
        // reloads, when the panel is opened or settled.
        mHost = new Host(mApp).prepare().load(new File("stubs/sample-data.json")).boot();
        mScreen = new Screen(mHost);
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    /** The section headers and the senders shown, top to bottom. */
    private static List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (TextView text : Screen.texts()) {
            // Only header and sender views are kept, so subjects, previews and times do not enter
            // the lists.
            if (text.getId() == R.id.content_holder_list_item_header_text
                    || text.getId() == R.id.content_holder_list_item_message_from) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    private static DataAdapter.MessageViewHolder row(String text) {
        // Walks up from the text view to the direct child of the RecyclerView, which is the view
        // the adapter bound, so getChildViewHolder accepts it; the text must lie inside the list.
        View view = Screen.text(text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return (DataAdapter.MessageViewHolder) ((RecyclerView) view.getParent()).getChildViewHolder(view);
    }

    /** The name of the drawable that the icon was made from. */
    private static String icon(ImageView view) {
        // The shadow bitmap's description records what it was made from; the part after the last
        // slash is the drawable's name, for example "ic_email_white_24dp".
        String made = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription();
        return made.substring(made.lastIndexOf('/') + 1);
    }

    private boolean drawerOpen() {
        return Screen.window(MainView.class).isDrawerOpen();
    }

    private Intent started() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void unreadMessagesSinceYesterdayShowWithAccountAndDecorAndATapRunsTheMenuDefault() throws Exception {
        mScreen.openPanel("messages");

        // "Today" holds Calendar and Ann Lee, and "Yesterday" holds Dee Park and Eve Stone; read
        // and older rows stay hidden by default, as the settings test shows when it widens those
        // choices.
        assertEquals(Arrays.asList("Today", "Calendar", "Ann Lee", "Yesterday", "Dee Park", "Eve Stone"), shown());
        DataAdapter.MessageViewHolder agenda = row("Agenda for Monday");
        assertEquals("Here is the plan", agenda.preview.getText().toString());
        assertTrue(agenda.timestamp.getText().toString().startsWith("8:15"));
        // The account colour is applied as an SRC colour filter, so comparing filters checks the
        // account's colour value exactly.
        assertEquals(new PorterDuffColorFilter(-14575885, PorterDuff.Mode.SRC), agenda.accountColour.getColorFilter());
        assertEquals(new PorterDuffColorFilter(-1754827, PorterDuff.Mode.SRC), row("Dee Park").accountColour.getColorFilter());
        // The flag stays hidden on this unflagged email; reply-all shows for the email but not for
        // the Calendar notification, matching the rule checked in the last test.
        assertEquals(View.INVISIBLE, agenda.flagIcon.getVisibility());
        assertEquals(View.VISIBLE, agenda.primaryTriageIcon.getVisibility());
        assertEquals(View.INVISIBLE, row("Calendar").primaryTriageIcon.getVisibility());
        // the registry's decor for the state, else the account's icon
        assertEquals("ic_email_white_24dp", icon(agenda.icon));
        assertEquals("ic_notifications_none_white_24dp", icon(row("Calendar").icon));
        assertEquals("ic_launcher_hub", icon(row("Dee Park").icon));

        mScreen.tap(agenda.itemView);

        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(AGENDA, open.getData());
        // The open intent must carry FLAG_ACTIVITY_NEW_TASK, and the drawer closes once it has
        // been sent.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(drawerOpen());
    }

    @Test
    public void aTappedNotificationIsMarkedReadByTheUserThoughNoMenuOwnerOpensIt() throws Exception {
        mScreen.openPanel("messages");

        mScreen.tap(row("Calendar").itemView);

        // No activity starts and the drawer stays open, yet the row leaves the list because its
        // state has become READ.
        assertNull(started());
        assertTrue(drawerOpen());
        assertFalse(shown().contains("Calendar"));
        // The state is read back by entity URI to check that the write reached the provider, not
        // only the list.
        try (Cursor c = mApp.getContentResolver().query(Message.CONTENT_URI, new String[] {Message.STATE},
                Message.ENTITY_URI + "=?", new String[] {"content://com.garrobex.bbsis/notification/1"}, null)) {
            c.moveToFirst();
            assertEquals(Message.State.READ, c.getLong(0));
        }
        boolean byUser = false;
        // At least one change notification must carry user_action=true; OR-ing over all the
        // notified URIs makes their order irrelevant.
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(mApp.getContentResolver()).getNotifiedUris()) {
            byUser |= "true".equals(notified.uri.getQueryParameter("user_action"));
        }
        assertTrue(byUser);
    }

    @Test
    public void replyAllAndDeleteRunTheirMenuActionsAndTheTriageClosesTheDrawerWhileTheMessageStays() throws Exception {
        mScreen.openPanel("messages");

        mScreen.tap(row("Ann Lee").primaryTriageIcon);
        Intent replyAll = started();
        // The primary triage icon starts the host's reply-all action for the message's URI, and
        // the drawer closes after it.
        assertEquals(Host.REPLY_ALL, replyAll.getAction());
        assertEquals(AGENDA, replyAll.getData());
        assertFalse(drawerOpen());

        mScreen.openDrawer().tap(row("Ann Lee").secondaryTriageIcon);
        Intent delete = started();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(AGENDA, delete.getData());
        assertFalse(drawerOpen());

        // once the hub has deleted it, the triage leaves the drawer open
        mScreen.openDrawer();
        // The row is deleted before the worker is run by hand, so after idle the test sees how the
        // triage behaves once the message is gone.
        mApp.getContentResolver().delete(Message.CONTENT_URI, Message.ENTITY_URI + "=?", new String[] {AGENDA.toString()});
        new MessageTriageWorker(null, mApp.getContentResolver(), mHost.service(EdgeService.class), AGENDA.toString()).execute();
        mHost.idle();
        assertTrue(drawerOpen());
        assertFalse(shown().contains("Ann Lee"));

        mScreen.tap(Screen.find("New message"));
        Intent compose = started();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("mailto:", compose.getDataString());
        // "New message" composes mail through an empty mailto URI aimed at the hub package.
        assertEquals("com.garrobex.hub", compose.getPackage());
    }

    @Test
    public void aMessageOfAnAccountMissingFromTheAccountsTableShowsWithoutColourAndOpens() throws Exception {
        // the registry still maps a decor of the removed account, for another state
        ContentValues decor = new ContentValues();
        // This decor belongs to account 7 but is mapped for the READ state; Eve's message is
        // unread, so its icon must come from elsewhere, here "emailprovider_ca_message_unread".
        decor.put("account_id", 7);
        decor.put("mime_type", EMAIL);
        decor.put("element_resource_id", R.drawable.ic_message_white_24dp);
        decor.put("item_state", Message.State.READ);
        decor.put("package_name", "com.garrobex.hub");
        mApp.getContentResolver().insert(MimetypeRegistryContract.DecorMapping.CONTENT_URI, decor);
        mScreen.openPanel("messages");

        DataAdapter.MessageViewHolder orphan = row("Eve Stone");
        // With no accounts row, the colour mark is hidden rather than coloured, while reply-all
        // and opening still work from the message's own URI.
        assertEquals(View.INVISIBLE, orphan.accountColour.getVisibility());
        assertEquals("emailprovider_ca_message_unread", icon(orphan.icon));
        mScreen.tap(orphan.primaryTriageIcon);
        assertEquals(Host.REPLY_ALL, started().getAction());

        mScreen.openDrawer().tap(row("Eve Stone").itemView);
        assertEquals(Uri.parse("content://com.garrobex.email/message/5"), started().getData());
    }

    @Test
    public void theVisibilitySettingsChooseTheRowsAndTheirSections() throws Exception {
        mScreen.openPanel("messages");
        // what the settings panel's visibility choices set
        MessageContent panel = mHost.service(EdgeService.class).getMainView().getContentView().getTabView()
                .getMessageContent();

        panel.setReadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY);
        mScreen.settle();
        // Turning on read messages for today and yesterday adds Cy Diaz under Yesterday.
        assertEquals(Arrays.asList("Today", "Calendar", "Ann Lee", "Yesterday", "Dee Park", "Cy Diaz", "Eve Stone"), shown());

        // all flagged messages: no time bound in the query, the unread cut-off still holds
        panel.setFlaggedVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_ALL);
        mScreen.settle();
        // Flagged Bo Chen appears twice, once under Today and once under Older, and both flagged
        // rows show the flag icon.
        assertEquals(Arrays.asList("Today", "Calendar", "Ann Lee", "Bo Chen", "Yesterday", "Dee Park", "Cy Diaz",
                "Eve Stone", "Older", "Bo Chen"), shown());
        assertEquals(View.VISIBLE, row("Invoice").flagIcon.getVisibility());
        assertEquals(View.VISIBLE, row("Contract").flagIcon.getVisibility());

        panel.setUnreadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_ALL);
        mScreen.settle();
        // Before this step, indexes 0 to 8 run from Today to Older, so 8 to 10 are Older, the
        // newly shown unread Ann Lee, and the flagged Bo Chen.
        assertEquals(Arrays.asList("Older", "Ann Lee", "Bo Chen"), shown().subList(8, 11));

        panel.setReadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_NONE);
        mScreen.settle();
        panel.setUnreadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_NONE);
        mScreen.settle();
        // With read and unread both at NONE, only the flagged rows remain, each still under its
        // section header.
        assertEquals(Arrays.asList("Today", "Bo Chen", "Older", "Bo Chen"), shown());
        panel.setFlaggedVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_NONE);
        mScreen.settle();
        assertTrue(shown().isEmpty());
        // Once every row is hidden, the no-unread-messages text is shown instead.
        Screen.text(mApp.getString(R.string.no_unread_messages));
    }

    /**
     * Only mimetype, state and timestamp vary; the entity URI is AGENDA, and the sender and
     * subject are fixed.
     */
    private static MessageData message(String mimetype, long state, long timestamp) {
        return new MessageData(null, AGENDA, mimetype, timestamp, state, "Ann Lee", "Agenda", null, null, null);
    }

    /**
     * Returns local midnight shifted by that many days; for example, -1 gives the start of
     * yesterday in the default time zone.
     */
    private static long midnight(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    @Test
    public void sectionsSplitAtLocalMidnights() {
        long today = midnight(0);
        long yesterday = midnight(-1);
        // An exact midnight belongs to the day it starts, and one millisecond earlier belongs to
        // the day before; Older begins 1 ms before yesterday's midnight.
        assertTrue(message(EMAIL, 128, today).isToday());
        assertTrue(message(EMAIL, 128, today - 1).isYesterday());
        assertFalse(message(EMAIL, 128, today - 1).isOlder());
        assertTrue(message(EMAIL, 128, yesterday).isYesterday());
        assertTrue(message(EMAIL, 128, yesterday - 1).isOlder());
        assertFalse(message(EMAIL, 128, yesterday - 1).isYesterday());
    }

    @Test
    public void replyAllIsHiddenForMeetingsTextsNotificationsAndStateBitZeroDeleteOnlyForMeetings() {
        String meeting = "vnd.android.cursor.item/vnd.bb.meeting-message";
        for (String mimetype : new String[] {meeting, "vnd.android-dir/mms-sms", NOTIFICATION,
                "com.garrobex.bbsis.notification.im"}) {
            // None of these four mimetypes offers reply-all, and of them only the meeting mimetype
            // also lacks delete.
            assertFalse(mimetype, message(mimetype, 128, 0).hasPrimaryTriageIntent());
            assertEquals(mimetype, !mimetype.equals(meeting), message(mimetype, 128, 0).hasSecondaryTriageIntent());
        }
        // State 129 is 128 with bit zero set, and that bit alone hides reply-all even for an
        // email.
        assertFalse(message(EMAIL, 129, 0).hasPrimaryTriageIntent());
        assertTrue(message(EMAIL, 128, 0).hasPrimaryTriageIntent());
    }
}
