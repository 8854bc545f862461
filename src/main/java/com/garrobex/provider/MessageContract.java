package com.garrobex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.garrobex.message.utilities.MessagingProviderUtilities;

/**
 * Contract of the message provider: messages, conversations and message attachments. Folders live
 * under the same authority (see {@link FolderContract}).
 */
public final class MessageContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.message.provider";

  /**
   * Authority used for content change notifications.
   */
  public static final String NOTIFY_AUTHORITY = "com.garrobex.message.notifier";

  private MessageContract() {
  }

  /**
   * Columns every message provider table has.
   */
  public interface BaseMessageColumns {
    /**
     * The account the row belongs to
     * <P>
     * Type: INTEGER (long)
     * </P>
     */
    public static final String ACCOUNT_ID = "account_id";
  }

  /**
   * Columns of rows that represent an entity.
   */
  public interface EntityColumns {
    /**
     * The URI identifying the entity
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String ENTITY_URI = "entity_uri";

    /**
     * The mime type of the entity
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String MIME_TYPE = "mime_type";

    /**
     * Set when the row has local changes not yet synced
     * <P>
     * Type: INTEGER (0 or 1)
     * </P>
     */
    public static final String DIRTY = "dirty";

    /**
     * Set when the row is deleted locally but not yet on the server
     * <P>
     * Type: INTEGER (0 or 1)
     * </P>
     */
    public static final String DELETED = "deleted";
  }

  /**
   * Columns kept for the sync adapter.
   */
  public interface SyncColumns {
    /**
     * The id of the row on the remote end point
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String REMOTE_ID = "remote_id";
  }

  /**
   * Columns of a message.
   */
  protected interface MessageColumns extends BaseColumns, BaseMessageColumns, EntityColumns, SyncColumns {
    /**
     * Bit flags of the message, see {@link Message.State}
     * <P>
     * Type: INTEGER (long)
     * </P>
     */
    public static final String STATE = "state";
  }

  /**
   * A message, one row of the message table.
   */
  public static final class Message implements MessageColumns {
    private Message() {
    }

    public static final String URI_SUFFIX = "message";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_SUFFIX);

    /**
     * The content notifier URI for this table.
     */
    public static final Uri CONTENT_NOTIFIER_URI = Uri.parse("content://" + NOTIFY_AUTHORITY + "/" + URI_SUFFIX);

    /**
     * The content URI for this table when a sync adapter is performing the query.
     */
    public static final Uri CONTENT_URI_AS_SAM = MessagingProviderUtilities.appendSamQueryParameter(CONTENT_URI, true);

    /**
     * Bits of the {@link MessageColumns#STATE} column.
     */
    public static final class State {
      private State() {
      }

      public static final long READ = 0x40L;
      public static final long UNREAD = 0x80L;
    }
  }

  /**
   * A conversation: the messages of one thread.
   */
  public static final class Conversation implements BaseColumns, BaseMessageColumns {
    private Conversation() {
    }

    public static final String URI_SUFFIX = "conversation";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_SUFFIX);

    public static final Uri CONTENT_NOTIFIER_URI = Uri.parse("content://" + NOTIFY_AUTHORITY + "/" + URI_SUFFIX);
  }

  /**
   * An attachment of a message. A single attachment is addressed by appending its id to the URIs.
   */
  public static final class MessageAttachment implements BaseColumns, BaseMessageColumns {
    private MessageAttachment() {
    }

    public static final String URI_SUFFIX = "attachment";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_SUFFIX);

    public static final Uri CONTENT_NOTIFIER_URI = Uri.parse("content://" + NOTIFY_AUTHORITY + "/" + URI_SUFFIX);

    public static final String FILE_NAME = "file_name";
    public static final String DESTINATION = "destination";
    public static final String STATE = "state";
    public static final String SIZE = "size";
    public static final String DOWNLOADED_SIZE = "downloaded_size";
    public static final String FLAGS = "flags";

    /**
     * URI of the downloaded data
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String URI = "uri";
  }
}
