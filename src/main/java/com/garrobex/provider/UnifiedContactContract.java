package com.garrobex.provider;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Unified contact is an entity that contains contact related data (ex: email, phones, etc.)
 */
public final class UnifiedContactContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.contacts.provider";

  /**
   * The base path of the provider
   */
  public static final String BASE_PATH = "unified";

  /**
   * The authority URI of the provider
   */
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  /**
   * The content:// style URL for this table
   */
  public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI + "/" + BASE_PATH);

  /**
   * The content:// style URL for the unified contact lookup table
   */
  public static final Uri LOOKUP_URI = Uri.withAppendedPath(CONTENT_URI, "lookup");

  /**
   * The content URI for join (link) support.
   */
  public static final Uri JOIN_URI = Uri.withAppendedPath(CONTENT_URI, "join");

  /**
   * The content URI for split (unlink) support.
   */
  public static final Uri SPLIT_URI = Uri.withAppendedPath(CONTENT_URI, "split");

  /**
   * The content:// style URL for Raw contacts under the unified contact
   */
  public static final Uri RAW_CONTACTS = buildUnifiedUri(ContactsContract.RawContacts.CONTENT_URI);

  /**
   * The content:// style URL for data rows under the unified contact
   */
  public static final Uri DATA = buildUnifiedUri(ContactsContract.Data.CONTENT_URI);

  /**
   * Unified ID of the Unified contact.
   * <P>Type: TEXT</P>
   */
  public static final String UNIFIED_ID = "unified_id";

  /**
   * Title of the Unified contact.
   */
  public static final String TITLE = "title";

  /**
   * The name of the company where this contact works.
   */
  public static final String COMPANY = "company";

  /**
   * The office where Unified contact is located.
   */
  public static final String OFFICE = "office";

  /**
   * The status of interaction with Global Address List (for this contact).
   */
  public static final String GAL_SEARCH_STATUS = "gal_search_status";

  /**
   * Group member's profile IDs.
   */
  public static final String GROUP_MEMBER_PIDS = "group_member_pids";

  /**
   * Id of the profile.
   */
  public static final String PROFILE_ID = "profile_id";

  /**
   * Id of the source.
   */
  public static final String SOURCE_ID = "source_id";

  /**
   * Lookup key of the contact.
   */
  public static final String LOOKUP_KEY = "lookup_key";

  /**
   * Selection asking the provider to use stable IDs.
   */
  public static final String SELECTION_USE_STABLE_ID = "useStableId=1";

  /**
   * Unified contact parameter to specify Unified ID.
   * Usage e.g., x.y.z?uid=abc, where abc is unified contact's Unified ID.
   */
  public static final String PARAM_UNIFIED_ID = "uid";

  /**
   * Lookup parameter to search for Unified contacts.
   * Usage e.g., x.y.z?lookup=abc, where abc is a contact's lookup_key.
   */
  public static final String PARAM_LOOKUP_KEY = "lookup";
  /**
   * Usage e.g., x.y.z?lookup2=abc, where abc is a contact's lookup_key which is used for Join.
   */
  public static final String PARAM_LOOKUP_KEY2 = "lookup2";

  /**
   * Unified contact parameter to specify profile ID.
   * Usage e.g., x.y.z?pid=abc, where abc is unified contact's profile ID.
   */
  public static final String PARAM_PROFILE_ID = "pid";

  /**
   * Unified contact parameter to specify profile ID2.
   * Usage e.g., x.y.z?pid2=abc, where abc is unified contact's profile ID2 (for linking purposes).
   */
  public static final String PARAM_PROFILE_ID2 = "pid2";

  /**
   * Unified contact parameter to specify source ID.
   * Usage e.g., x.y.z?sid=abc, where abc is unified contact's source ID.
   */
  public static final String PARAM_SOURCE_ID = "sid";

  /**
   * Get the source ID2
   */
  public static final String PARAM_SOURCE_ID2 = "sid2";

  /**
   * Unified contact parameter to specify unified ID2 (for linking purposes).
   * Usage e.g., x.y.z?uid2=abc, where abc is unified contact's Unified ID.
   */
  public static final String PARAM_UNIFIED_ID2 = "uid2";

  /**
   * Mimetype filter parameter.
   */
  public static final String PARAM_MIMETYPE_FILTER = "mimetype_filter";


  /**
   * IMS Capability param to be added to lookup query so it returns information about capabilities of IM contacts.
   */
  public static final String PARAM_LOOKUP_IMS_CAPS = "ims_caps";

  /**
   * Bit flag constant for IMS video calling (2^1).
   **/
  public static final long IMS_CAPABILITY_VIDEO = 2;

  /**
   * Bit flag constant for IMS voice calling (2^0).
   **/
  public static final long IMS_CAPABILITY_VOICE = 1;

  /**
   * Bit flag constant for IMS Presence Service (2^2).
   **/
  public static final long IMS_CAPABILITY_PRESENCE = 4;

  /**
   * Table keeping the grouping information.
   */
  public static final class Groups {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI + "/groups");

    /**
     * Flag to indicate whether device can access local contact groups.
     */
    public static final String LOCAL_GROUPS_SUPPORTED = "local_groups_supported";

    // Do not allow initialization of this class
    private Groups() {
    }

  }

  /**
   * Table keeping member list for Unified groups.
   */
  public static final class GroupMembers {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI + "/group_members");

    // Do not allow initialization of this class
    private GroupMembers() {
    }

  }

  /**
   * Builds a Unified Contact {@link Uri} from the given content URI.
   *
   * @param contentUri The content URI.
   * @return A unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    return buildUnifiedUri(contentUri, null, null);
  }

  public static Uri buildUnifiedUri(Uri contentUri, String unifiedId) {
    return buildUnifiedUri(contentUri, unifiedId, null);
  }

  /**
   * Passing -1 as profileId leaves pid out, which gives the same URI as passing null.
   */
  public static Uri buildUnifiedUri(Uri contentUri, Long profileId) {
    return buildUnifiedUri(contentUri, null, profileId, null);
  }

  public static Uri buildUnifiedUri(Uri contentUri, String unifiedId, Long profileId) {
    return buildUnifiedUri(contentUri, unifiedId, profileId, null);
  }

  /**
   * Builds a Unified Contact {@link Uri} with the given unified, profile and source IDs.
   *
   * @param contentUri The content URI.
   * @param unifiedId  Unified ID
   * @param profileId  Profile ID
   * @param sourceId   Source ID
   * @return A unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri, String unifiedId, Long profileId, Long sourceId) {
    // Query parameters already on contentUri are kept. The new ones are appended after them, not
    // merged.
    return appendUnifiedParam(contentUri.buildUpon().authority(AUTHORITY), unifiedId, profileId, sourceId, null);
  }

  /**
   * Append unified id, profile id, source id and lookup key and return the resulting URI
   *
   * @param builder   A Uri builder.
   * @param unifiedId Unified ID
   * @param profileId Profile ID
   * @param sourceId  source ID
   * @param lookupKey Lookup key
   * @return The resulting {@link Uri}
   */
  public static Uri appendUnifiedParam(Uri.Builder builder, String unifiedId, Long profileId, Long sourceId,
      String lookupKey) {
    // Parameters are appended in the order uid, sid, lookup, pid. For example, ("abc", 5, 7, null)
    // yields ?uid=abc&sid=7&pid=5. Each null argument is skipped. Keys already on the builder are
    // not replaced, so a repeated key ends up with two values.
    if (unifiedId != null) {
      builder.appendQueryParameter(PARAM_UNIFIED_ID, unifiedId);
    }
    if (sourceId != null) {
      builder.appendQueryParameter(PARAM_SOURCE_ID, String.valueOf(sourceId));
    }
    if (lookupKey != null) {
      builder.appendQueryParameter(PARAM_LOOKUP_KEY, lookupKey);
    }
    // a profile id of -1 is left out of the URI
    if (profileId != null && profileId.longValue() != -1L) {
      builder.appendQueryParameter(PARAM_PROFILE_ID, String.valueOf(profileId));
    }
    return builder.build();
  }

  public static Uri appendUnifiedParam(Uri.Builder builder, String unifiedId, Long profileId) {
    return appendUnifiedParam(builder, unifiedId, profileId, null, null);
  }

  public static Uri appendUnifiedParam(Uri uri, String unifiedId, Long profileId, Long sourceId) {
    return appendUnifiedParam(uri.buildUpon(), unifiedId, profileId, sourceId, null);
  }

  /**
   * With primitive IDs the source ID is always appended, even when it is -1. Only a profile ID of
   * -1 is dropped.
   */
  public static Uri appendUnifiedParam(Uri uri, String unifiedId, long profileId, long sourceId) {
    return appendUnifiedParam(uri.buildUpon(), unifiedId, Long.valueOf(profileId), Long.valueOf(sourceId), null);
  }

  /**
   * A profileId of -1 omits pid entirely.
   */
  public static Uri appendUnifiedParam(Uri uri, String unifiedId, long profileId) {
    return appendUnifiedParam(uri.buildUpon(), unifiedId, Long.valueOf(profileId), null, null);
  }

  /**
   * Adds only pid. With -1 no parameter is added, and the URI comes back with the same content.
   */
  public static Uri appendUnifiedParam(Uri uri, long profileId) {
    return appendUnifiedParam(uri.buildUpon(), null, Long.valueOf(profileId), null, null);
  }

  public static Uri appendUnifiedParam(Uri uri, String unifiedId) {
    return appendUnifiedParam(uri.buildUpon(), unifiedId, null, null, null);
  }

  /**
   * Gives "pid5_selection" for 5. A null profileId gives "pidnull_selection" through string
   * concatenation.
   */
  public static String getProfileSelectionKey(Long profileId) {
    return "pid" + profileId + "_selection";
  }


  /**
   * For managing join flow in provider (first step, one of profiles remains visible)
   *
   * @param uid   Primary Unified ID
   * @param uid2  Secondary Unified ID
   * @param pid   Primary profile ID
   * @param pid2  Secondary profile ID
   * @param sid2  Secondary source ID
   * @param lookup2 Secondary lookup key
   */
  public static Uri buildJoinUri(String uid, String uid2, Long pid, Long pid2, Long sid2, String lookup2) {
    Uri.Builder b = JOIN_URI.buildUpon();

    // The primary unified ID is always written first, before any optional key.
    b.appendQueryParameter(UnifiedContactContract.PARAM_UNIFIED_ID, uid);

    if (pid != null) {
      // this is optional param
      b.appendQueryParameter(UnifiedContactContract.PARAM_PROFILE_ID, String.valueOf(pid));
    }

    // pid2 and sid2 are always written, unlike pid, uid2 and lookup2, which appear only when
    // non-null.
    b.appendQueryParameter(UnifiedContactContract.PARAM_PROFILE_ID2, String.valueOf(pid2));
    b.appendQueryParameter(UnifiedContactContract.PARAM_SOURCE_ID2, String.valueOf(sid2));

    if (uid2 != null) {
      // this is optional param
      b.appendQueryParameter(UnifiedContactContract.PARAM_UNIFIED_ID2, uid2);
    }

    if (lookup2 != null) {
      b.appendQueryParameter(UnifiedContactContract.PARAM_LOOKUP_KEY2, lookup2);
    }

    // return new build uri with appended parameters
    return b.build();
  }

  /**
   * For managing join flow in provider (first step, one of profiles remains visible)
   *
   * @param uid   Primary Unified ID
   * @param uid2  Secondary Unified ID
   * @param pid2  Secondary profile ID
   * @param sid2  Secondary source ID
   * @param lookup2 Secondary lookup key
   */
  public static Uri buildJoinUri(String uid, String uid2, long pid2, long sid2, String lookup2) {
    // This form never sends the primary profile ID. The secondary IDs are boxed and always
    // appended.
    return buildJoinUri(uid, uid2, null, Long.valueOf(pid2), Long.valueOf(sid2), lookup2);
  }

  /**
   * Get Unified Paramater (ex: Unified ID)
   *
   * @param uri
   * @param paramName
   * @return The value of the param, or -1 if there isn't one.
   */
  public static long getUnifiedParam(Uri uri, String paramName) {

    // -1 stands for both a null URI and an absent key, so a parameter actually set to -1 cannot be
    // told apart from a missing one. getProfileId returns null instead in that case.
    long ret_value;

    if (uri != null) {
      String tmp_val = uri.getQueryParameter(paramName);
      if (tmp_val != null) {
        // A value that is not a decimal long, including an empty one, throws NumberFormatException
        // rather than returning -1.
        ret_value = Long.valueOf(tmp_val).longValue();
      } else {
        ret_value = -1;
      }
    } else ret_value = -1;

    return ret_value;
  }

  /**
   * For managing join flow in provider after user confirms join
   *
   * @param uid   Unified ID
   * @param uid2  Secondary Unified ID
   * @param pid   Profile ID
   * @param pid2  Secondary Profile ID
   * @param sid   Source ID
   * @param sid2  Secondary source ID
   */
  public static Uri buildJoinUri(String uid, String uid2, Long pid, Long pid2, Long sid, Long sid2) {
    // Every ID is required in this form. A single null rejects the call before any URI is built,
    // so the result always carries all six keys.
    if( uid == null || uid2 == null || pid == null || pid2 == null || sid == null || sid2 == null) {
      throw new IllegalArgumentException("Input variables contain null value!");
    }
    Uri.Builder b = JOIN_URI.buildUpon();
    b.appendQueryParameter(UnifiedContactContract.PARAM_UNIFIED_ID, uid);
    b.appendQueryParameter(UnifiedContactContract.PARAM_UNIFIED_ID2, uid2);
    b.appendQueryParameter(UnifiedContactContract.PARAM_PROFILE_ID, String.valueOf(pid));
    b.appendQueryParameter(UnifiedContactContract.PARAM_PROFILE_ID2, String.valueOf(pid2));
    b.appendQueryParameter(UnifiedContactContract.PARAM_SOURCE_ID, String.valueOf(sid));
    b.appendQueryParameter(UnifiedContactContract.PARAM_SOURCE_ID2, String.valueOf(sid2));
    return b.build();
  }

  /**
   * Gets the value of the "profile" parameter in a data URI.
   *
   * @param dataUri The data URI.
   * @return The value of the profile parameter in {@code dataUri}, or null if there isn't one.
   */
  public static Long getProfileId(Uri dataUri) {
    // Returns null, not -1, when pid is absent. A non-numeric value throws NumberFormatException.
    return getLongValue(dataUri, PARAM_PROFILE_ID);
  }

  /**
   * Gets the value of the "source" parameter in a data URI.
   *
   * @param dataUri The data URI.
   * @return The value of the source parameter in {@code dataUri}, or null if there isn't one.
   */
  public static Long getSourceId(Uri dataUri) {
    // Reads sid, the key appendUnifiedParam writes for source IDs.
    return getLongValue(dataUri, PARAM_SOURCE_ID);
  }

  /**
   * uri.getQueryParameter returns null if the key is not existing
   * @param uri
   * @param name
   * @return
   */
  private static Long getLongValue(Uri uri, String name) {
    // uri must be non-null. Unlike getUnifiedParam there is no null guard here, so a null uri
    // throws NullPointerException.
    String value = uri.getQueryParameter(name);
    return (value != null) ? Long.valueOf(value) : null;
  }

  /**
   * Obtains the size of a file; if the descriptor doesn't know the length,
   * the size reported by its input stream is used.
   *
   * @param fd
   * @return file size of input file descriptor.
   */
  public static int getSizeFromFile(AssetFileDescriptor fd) {
    // UNKNOWN_LENGTH is -1L and stays -1 after the cast to int, so the comparison below still
    // matches.
    int size = (int) fd.getLength();

    if (size == AssetFileDescriptor.UNKNOWN_LENGTH) {
      // length unknown, ask the stream instead
      FileInputStream is = null;
      try {
        is = fd.createInputStream();
        // available() reports the bytes readable without blocking, and that count is taken as the
        // size here.
        size = is.available();
      } catch (IOException ex) {
        // A failure to open or query the stream reports -1, the same as an unknown length.
        size = (int) AssetFileDescriptor.UNKNOWN_LENGTH;
      } finally {
        // Close errors are ignored so they cannot replace the size already found.
        if (is != null) {
          try {
            is.close();
          } catch (IOException ioe) {
          }
        }
      }
    }

    // return size of the file
    return size;
  }
}
