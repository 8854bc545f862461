/*
 * Stand-in for the message provider (com.garrobex.message.provider): messages (with the sender,
 * subject, preview and time that the messages panel shows), folders and message attachments. Each change is also announced on the notifier authority
 * (com.garrobex.message.notifier) under the same path, as the real provider does.
 */
package stubs.pim;

import android.net.Uri;

import stubs.TableProvider;

public class MessageProvider extends TableProvider {

    public static MessageProvider register() {
        return register(MessageProvider.class, "com.garrobex.message.provider");
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE message (_id INTEGER PRIMARY KEY, account_id INTEGER, entity_uri TEXT,"
                        + " mime_type TEXT, remote_id TEXT, state INTEGER DEFAULT 0, folder_id INTEGER,"
                        + " sync2 TEXT, subject TEXT, sender TEXT, body_preview TEXT, timestamp INTEGER)",
                "CREATE TABLE folder (_id INTEGER PRIMARY KEY, account_id INTEGER, entity_uri TEXT,"
                        + " mime_type TEXT, name TEXT, type INTEGER, parent_entity_uri TEXT,"
                        + " remote_id TEXT, sync3 TEXT, sync_enabled INTEGER DEFAULT 1)",
                "CREATE TABLE attachment (_id INTEGER PRIMARY KEY, account_id INTEGER, file_name TEXT,"
                        + " destination INTEGER, state INTEGER DEFAULT 0, size INTEGER DEFAULT 0,"
                        + " downloaded_size INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, uri TEXT)"
        };
    }

    @Override
    protected void notifyChange(Uri uri) {
        super.notifyChange(uri);
        super.notifyChange(uri.buildUpon().authority("com.garrobex.message.notifier").clearQuery().build());
    }
}
