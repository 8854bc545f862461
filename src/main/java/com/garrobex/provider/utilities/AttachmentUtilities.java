package com.garrobex.provider.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.MimeTypeMap;

import com.garrobex.common.Logging;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.provider.AttachmentContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * <p>
 * This class defines attachment helpers shared by providers.
 * </p>
 * <p>
 * Currently these methods are used to build attachment URIs, infer mime types and write attachment data to storage.
 * </p>
 */
public class AttachmentUtilities {

    public static final String LOG_TAG = "AttachmentUtilities";

    /**
     * valid errno messages handled via SDK
     */
    public static final String FILE_ALREADY_EXISTS_STRING = "File already exists";

    /**
     * Maximum time to spend copying attachment data.
     */
    private static final long READ_TIMEOUT = DateUtils.HOUR_IN_MILLIS;

    private static final String TEMP_ATTACHMENTS_DIR = "tempAttachments";

    private static final Random RANDOM = new Random();

    /* Build a unique name for the given attachmentIdString.
     *
     * You can pass any attachment ID you like into this method e.g. "Invoice Scan.pdf". Any nonalphanumeric
     * character will be removed; an empty result is replaced by "ATT".
     *
     * The name returned is of the form "${attachmentIdString}_${RANDOMNUMBER}". This
     * is necessary in case two attachments are sent with the same name.
     */
    private static String randomizeAttachmentIdString(String attachmentIdString) {
        if (attachmentIdString != null) {
            attachmentIdString = attachmentIdString.replaceAll("[^a-zA-Z0-9]+", "");
        }
        if (TextUtils.isEmpty(attachmentIdString)) {
            attachmentIdString = "ATT";
        }
        // nextInt may be negative, so a name can carry a minus sign, e.g. "Invoice Scan.pdf" gives
        // "InvoiceScanpdf_-1234"; null, empty or all-punctuation input gives "ATT_<n>".
        final int randomInt = RANDOM.nextInt();
        final StringBuilder uniqueFilename = new StringBuilder();
        uniqueFilename.append(attachmentIdString);
        uniqueFilename.append('_');
        uniqueFilename.append(randomInt);

        return uniqueFilename.toString();
    }

    /**
     * generates a uri for an attachment;
     *
     * @param accountId          the account the attachment belongs to
     * @param attachmentIdString the attachment id or name the unique name is built from
     * @return the uri to be used for inserting, retreive attachments
     */
    public static Uri generateAttachmentUri(long accountId, String attachmentIdString) {
        // Layout is CONTENT_URI/<accountId>/<name>/RAW; getAttachmentUri,
        // getAttachmentThumbnailUri and getAttachmentFilename read segments 0 and 1 back from it.
        return AttachmentContract.CONTENT_URI.buildUpon()
                .appendPath(Long.toString(accountId))
                .appendPath(randomizeAttachmentIdString(attachmentIdString))
                .appendPath("RAW")
                .build();
    }

    /**
     * Generate an attachment uri in the messages Temp. Attachments folder.
     *
     * @param FullFilenameIncludingExtension The full file name.
     * @return A URI.
     */
    public static Uri generateTempAttachmentUriWithFilename(String FullFilenameIncludingExtension) {
        final int randomInt = RANDOM.nextInt();
        // The file name is not filtered, only prefixed, e.g. "report.pdf" becomes
        // "TMP_42_report.pdf"; appendPath encodes it, so a slash stays inside one segment.
        final String filename = "TMP_" + randomInt + "_" + FullFilenameIncludingExtension;
        return AttachmentContract.CONTENT_URI
                .buildUpon()
                .appendPath(filename)
                .build();
    }

    public static Uri generateTempAttachmentUri(String attachmentIdString) {
        return AttachmentContract.CONTENT_URI
                .buildUpon()
                .appendPath("TMP_" + randomizeAttachmentIdString(attachmentIdString))
                .build();
    }

    /**
     * get the mime type of the attachment from the ContentResolver
     *
     * @param context
     * @param contentUri the uri of the attachment
     * @return the mime type in String of the attachment
     */
    public static String getAttachmentMimeType(final Context context, final Uri contentUri) {
        return context.getContentResolver().getType(contentUri);
    }

    /**
     * Translate an attachment "thumbnail" URI to a regular attachment URI
     *
     * @param attachmentThumbnailUri a URI used for attachment thumbnails
     * @return the corresponding attachment URI
     */
    public static Uri getAttachmentUri(Uri attachmentThumbnailUri) {
        final List<String> segments = attachmentThumbnailUri.getPathSegments();

        final long accountId = parseAccountId(segments, attachmentThumbnailUri);
        // Any segments after the attachment id, such as THUMBNAIL and the sizes, are dropped.
        final String attachmentIdString = segments.get(1);
        return AttachmentContract.CONTENT_URI.buildUpon()
                .appendPath(Long.toString(accountId))
                .appendPath(attachmentIdString)
                .appendPath("RAW")
                .build();
    }

    /**
     * Translate an attachment URI to an attachment "thumbnail" URI
     *
     * @param attachmentUri a URI for an attachment
     * @param width         a pixel count for the width
     * @param height        a pixel count for the height
     * @return a URI for the thumbnail of that attachment
     */
    public static Uri getAttachmentThumbnailUri(Uri attachmentUri, int width, int height) {
        final List<String> segments = attachmentUri.getPathSegments();

        final long accountId = parseAccountId(segments, attachmentUri);
        final String attachmentIdString = segments.get(1);
        return AttachmentContract.CONTENT_URI.buildUpon()
                .appendPath(Long.toString(accountId))
                .appendPath(attachmentIdString)
                .appendPath("THUMBNAIL")
                .appendPath(Integer.toString(width))
                .appendPath(Integer.toString(height))
                .build();
    }

    /**
     * Get an attachment filename, given an attachment Uri
     *
     * @param context       a context
     * @param attachmentUri the Uri associated with an attachment
     * @return the local name of that attachment
     */
    public static File getAttachmentFilename(Context context, Uri attachmentUri) {
        final List<String> segments = attachmentUri.getPathSegments();
        final long accountId = parseAccountId(segments, attachmentUri);
        final String attachmentIdString = segments.get(1);
        // The file is named by segment 1 exactly as it appears in the URI, inside the account's
        // attachment directory.
        return new File(getAttachmentDirectory(context, accountId), attachmentIdString);
    }

    public static File getAttachmentDirectory(Context context, long accountId) {

        // e.g. account 5 maps to "5.db_att" in the app's database directory.
        return context.getDatabasePath(accountId + ".db_att");
    }

    private static long parseAccountId(List<String> segments, Uri attachmentUri) {
        long accountId;
        // Segment 0 must be a decimal account id and segment 1 the attachment id; anything else
        // becomes an IllegalArgumentException.
        if (segments.size() < 2) {
            throw new IllegalArgumentException("Less than 2 segments in URI: " + attachmentUri);
        }
        try {
            accountId = Long.parseLong(segments.get(0));

        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Failed to parse account ID from URI: " + attachmentUri);
        }
        return accountId;
    }

    /**
     * Consulted before MimeTypeMap, so these entries override the system mapping.
     */
    private static final Map<String, String> extToMimeTypes = new HashMap<String, String>();

    static {

        extToMimeTypes.put("msg", "application/msg");
        extToMimeTypes.put("eml", "message/rfc822");
        extToMimeTypes.put("csv", "text/csv");
        //ms office mimetypes
        extToMimeTypes.put("docm", "application/vnd.ms-word.document.macroenabled.12");
        extToMimeTypes.put("dotm", "application/vnd.ms-word.template.macroenabled.12");
        extToMimeTypes.put("xlsm", "application/vnd.ms-excel.sheet.macroenabled.12");
        extToMimeTypes.put("xltm", "application/vnd.ms-excel.template.macroenabled.12");
        extToMimeTypes.put("xlam", "application/vnd.ms-excel.addin.macroenabled.12");
        extToMimeTypes.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroenabled.12");
        extToMimeTypes.put("pptm", "application/vnd.ms-powerpoint.presentation.macroenabled.12");
        extToMimeTypes.put("potm", "application/vnd.ms-powerpoint.template.macroenabled.12");
        extToMimeTypes.put("ppam", "application/vnd.ms-powerpoint.addin.macroenabled.12");
        extToMimeTypes.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroenabled.12");
    }

    /**
     * Infer the mime type for the given file from its extension. The extension is looked up in
     * the local table first, then in the system MimeTypeMap. If neither knows it, the provided
     * mime type is kept unless it is empty or application/octet-stream, in which case
     * "application/" plus the extension is used. Without an extension the provided mime type is
     * kept, falling back to application/octet-stream when empty.
     *
     * @param fileName
     * @param mimeType the mime type to fall back on.
     * @return mimeType after inference, in lower case.
     */
    public static String inferMimeType(final String fileName, final String mimeType) {
        String mimeTypeInferred = mimeType;
        final String ext = FilenameUtils.getExtension(fileName);
        String extLowerCase = "";
        if (!TextUtils.isEmpty(ext)) {
            extLowerCase = ext.toLowerCase(Locale.US);
            // e.g. "Plan.DOCM" hits the local table; "x.zzz" with mimeType "" or
            // application/octet-stream gives "application/zzz"; "x.zzz" with "text/plain" keeps
            // text/plain.
            mimeTypeInferred = extToMimeTypes.get(extLowerCase);
            if (mimeTypeInferred == null) {
                final MimeTypeMap map = MimeTypeMap.getSingleton();
                mimeTypeInferred = map.getMimeTypeFromExtension(extLowerCase);
                if (mimeTypeInferred == null) {
                    if (!TextUtils.isEmpty(mimeType) && !"application/octet-stream".equalsIgnoreCase(mimeType)) {
                        mimeTypeInferred = mimeType;
                    } else {
                        mimeTypeInferred = "application/" + extLowerCase;
                    }
                }
            }
        }
        // Reached with no extension: a null or empty mimeType becomes application/octet-stream.
        if (TextUtils.isEmpty(mimeTypeInferred)) {
            mimeTypeInferred = "application/octet-stream";
        }
        // Always lowercased, including a mimeType passed in by the caller.
        return mimeTypeInferred.toLowerCase(Locale.US);
    }

    /**
     * returns whether the provided mimeType matches the criteria defined in matchAgainst.
     *
     * @param mimeType the mimetype of some file.
     * @param matchAgainst a mimetype string that may contain the wildcard character * to indicate "match everything"
     * @return true if the mimeType matches what is expected in matchAgainst
     */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        Pattern p = Pattern.compile("\\Q" + matchAgainst.replace("*", "\\E.*\\Q") + "\\E", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mimeType);
        return m.matches();
    }

    /**
     * Save the given attachment to storage with the data currently in the Attachment object. Either:
     * <ul>
     * <li>save it to the attachment store of the given account</li>
     * <li>save it to the temporary attachment store, if its destination is temporary.</li>
     * </ul>
     *
     * @param context               the system calling context
     * @param attachment            the attachment to save
     * @param in                    the input stream that we read from, already initialized
     * @return the resolved content uri
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static String writeAttachment(Context context, MessageAttachmentValue attachment, InputStream in) throws IOException {
        final String filenameToWriteAs;
        if (attachment.mId == -1L) {
            // No stored database attachment; use the file name.
            filenameToWriteAs = attachment.mFileName;
        } else {
            // Use the attachment db id.
            filenameToWriteAs = String.valueOf(attachment.mId);
        }

        final long accountId = attachment.mAccountId;
        Uri attachmentUri = null;
        ContentResolver resolver = context.getContentResolver();

        // Retry up to 10 times with a new random name while the file already exists.
        for (int tryNumber = 0; tryNumber < 10; ++tryNumber) {

            // Pick the temporary or the permanent attachment store.
            if (attachment.mDestination == 2) {
                // Every branch adds a fresh random number, so each retry tries a new name.
                if (attachment.mFileName != null) {
                    // Use the filename, if provided.
                    attachmentUri = generateTempAttachmentUriWithFilename(attachment.mFileName);
                } else {
                    // Random filename.
                    attachmentUri = generateTempAttachmentUri(filenameToWriteAs);
                }
            } else {
                attachmentUri = generateAttachmentUri(accountId, filenameToWriteAs);
            }
            try {
                // openOutputStream is evaluated before copyFile reads anything, so an
                // already-exists failure leaves the input unread for the next name. copyFile
                // closes both streams, and a timeout stores -1 in mSize.
                final long size = copyFile(in, resolver.openOutputStream(attachmentUri));
                attachment.mSize = size;
                break;
            } catch (FileNotFoundException fnf) {
                final String message = fnf.getMessage();
                // Only the exact "File already exists" message means a name collision; any other
                // message, or none, is rethrown.
                if (message == null || !message.equals(FILE_ALREADY_EXISTS_STRING)) {
                    throw fnf;
                }
            }

            // Tries run from 0 to 9, so the tenth collision fails instead of looping.
            if (tryNumber == 9) {
                throw new IOException("Can't save attachment - exceeded 10 attempts to generate unique name");
            }

        } // Retry loop.

        return attachmentUri.toString();
    }

    /**
     * Copy the contents of the provided InputStream to the provided OutputStream
     *
     * @param in  the InputStream providing the data
     * @param out the OutputStream to write to
     * @return the number of bytes copied, or -1 if the copy timed out
     */
    public static long copyFile(InputStream in, OutputStream out) throws IOException {
        final long timeTransferStart = SystemClock.elapsedRealtime();
        long size = 0;
        byte[] bytes = new byte[64 * 1024];
        try {
            int len;
            // A read of 0 bytes also ends the copy. The timeout is checked only between reads, so
            // one blocked read is not interrupted.
            while ((len = in.read(bytes)) > 0) {
                size += len;
                out.write(bytes, 0, len);
                // Give up if the transfer takes too long.
                if ((SystemClock.elapsedRealtime() - timeTransferStart) > AttachmentUtilities.READ_TIMEOUT) {
                    LogUtils.e(Logging.LOG_TAG, "Timed out reading attachment data");
                    size = -1;
                    break;
                }
            }
        } finally {
            // The output is still flushed and closed if closing the input throws.
            try {
                in.close();
            } finally {
                try {
                    out.flush();
                } finally {
                    out.close();
                }
            }
        }
        return size;
    }
    @NonNull
    public static File getTempAttachmentsDir(final Context context){
        // A subdirectory of the cache directory; it is not created here.
        return new File(context.getCacheDir(),TEMP_ATTACHMENTS_DIR);
    }
}
