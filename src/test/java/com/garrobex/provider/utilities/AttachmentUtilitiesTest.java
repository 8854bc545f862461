/*
 * Checks that AttachmentUtilities writes attachment data through the registered
 * AttachmentProvider, builds and converts between attachment and thumbnail URIs, and infers MIME
 * types. read opens a written URI through the content resolver and decodes it as UTF-8, so written
 * content is compared as text.
 */
package com.garrobex.provider.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.garrobex.message.service.MessageAttachmentValue;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import stubs.pim.AttachmentProvider;

/** Attachment data written to the attachment provider stand-in, attachment URIs and MIME types. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUtilitiesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private String read(String uri) throws Exception {
        // try-with-resources closes the provider stream even when the read fails.
        try (InputStream in = mApp.getContentResolver().openInputStream(Uri.parse(uri))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void attachmentsAreWrittenToTheAccountOrTheTemporaryStore() throws Exception {
        AttachmentProvider.register();
        MessageAttachmentValue attachment = new MessageAttachmentValue();
        attachment.mId = 12;
        attachment.mAccountId = 3;
        // With account 3 and id 12, the URI path is 3/12_ followed by a number and RAW. mSize is
        // set to the 6 bytes of "report", and the file lives in the "3.db_att" database directory.
        String uri = AttachmentUtilities.writeAttachment(mApp, attachment,
                new ByteArrayInputStream("report".getBytes(StandardCharsets.UTF_8)));
        assertEquals(6, attachment.mSize);
        assertEquals("report", read(uri));
        assertTrue(uri.matches("content://com.garrobex.attachment.provider/3/12_-?\\d+/RAW"));
        assertEquals(mApp.getDatabasePath("3.db_att"), AttachmentUtilities.getAttachmentFilename(mApp, Uri.parse(uri)).getParentFile());

        // With destination 2 and a file name, the data goes to a TMP_ URI ending in the name, and
        // an empty stream reads back as "".
        attachment.mDestination = 2;
        attachment.mFileName = "notes.txt";
        uri = AttachmentUtilities.writeAttachment(mApp, attachment, new ByteArrayInputStream(new byte[0]));
        assertTrue(uri.matches("content://com.garrobex.attachment.provider/TMP_-?\\d+_notes.txt"));
        assertEquals("", read(uri));
    }

    @Test
    public void thumbnailAndAttachmentUrisTranslate() {
        Uri raw = AttachmentUtilities.generateAttachmentUri(7, "Invoice Scan.pdf");
        // "Invoice Scan.pdf" loses its space and dot in the path segment.
        assertTrue(raw.getPathSegments().get(1).matches("InvoiceScanpdf_-?\\d+"));
        Uri thumbnail = AttachmentUtilities.getAttachmentThumbnailUri(raw, 64, 48);
        assertEquals(raw.getPathSegments().get(1), thumbnail.getPathSegments().get(1));
        // A thumbnail URI keeps the segment and replaces RAW with THUMBNAIL and the size, 64 by
        // 48; getAttachmentUri reverses this.
        assertEquals("THUMBNAIL/64/48", thumbnail.getPath().replaceFirst("^/7/[^/]+/", ""));
        assertEquals(raw, AttachmentUtilities.getAttachmentUri(thumbnail));
        // A name with no usable characters falls back to an ATT_ prefix.
        assertTrue(AttachmentUtilities.generateAttachmentUri(7, "***").getPathSegments().get(1).startsWith("ATT_"));
        try {
            AttachmentUtilities.getAttachmentUri(Uri.parse("content://com.garrobex.attachment.provider/x/y"));
            // Reached only if getAttachmentUri accepts a path that is not an attachment URI.
            throw new AssertionError();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void mimeTypesAreInferredFromTheExtension() {
        // The extension is matched regardless of case, so ".DOCM" maps to its macro-enabled Word
        // type.
        assertEquals("application/vnd.ms-word.document.macroenabled.12", AttachmentUtilities.inferMimeType("Plan.DOCM", null));
        assertEquals("image/png", AttachmentUtilities.inferMimeType("a.png", "application/octet-stream"));
        // A known extension overrides octet-stream, and an unknown one gives application/ plus the
        // extension. A specific given type wins and is lowercased; no extension with an empty type
        // yields octet-stream.
        assertEquals("application/zzz", AttachmentUtilities.inferMimeType("x.zzz", "application/octet-stream"));
        assertEquals("text/plain", AttachmentUtilities.inferMimeType("x.zzz", "Text/Plain"));
        assertEquals("application/octet-stream", AttachmentUtilities.inferMimeType("README", ""));
        // Wildcard matching ignores case in the subtype.
        assertTrue(AttachmentUtilities.mimeTypeMatches("image/JPEG", "image/*"));
        assertFalse(AttachmentUtilities.mimeTypeMatches("text/plain", "image/*"));
    }
}
