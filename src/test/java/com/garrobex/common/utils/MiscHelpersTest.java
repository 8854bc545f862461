/*
 * Covers several small utilities with one test each: the service that dumps the in-process log,
 * the version-string comparator, two output stream wrappers, device information taken from the
 * build, and package lookups. Robolectric supplies the service lifecycle, the build fields and the
 * package manager that these read.
 */
package com.garrobex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.garrobex.common.DeviceInformation;
import com.garrobex.common.LedUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

/** The PIM log, version ordering, output stream limits, device facts and packages. */
@RunWith(RobolectricTestRunner.class)
public class MiscHelpersTest {

    /**
     * Calls dump with a null file descriptor and collects what it prints into a string.
     */
    private static String dump(PIMLoggerService service, String... args) {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out, true), args);
        return out.toString();
    }

    @Test
    public void loggerServiceDumpsRecordsOldestFirstThenFlushes() {
        // setupService takes the service through its creation lifecycle; the logger singleton it
        // dumps is filled afterwards.
        PIMLoggerService service = Robolectric.setupService(PIMLoggerService.class);
        PIMLogger.getInstance().log(Log.INFO, "Sync", "started", null);
        PIMLogger.getInstance().log(Log.ERROR, "Sync", "failed", new IOException("offline"));

        String kept = dump(service, "keep");
        // Each record is a time stamp, a level letter, the tag, a number in parentheses and the
        // message, and an exception's stack trace follows its record.
        assertTrue(kept, kept.matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/Sync\\(\\d+\\): "
                + "started\n\\d\\d-\\d\\d [\\d:.]+ E/Sync\\(\\d+\\): failed\njava.io.IOException: offline.*"));
        // The keep argument left the records in place, so a dump without arguments prints them
        // again and then clears them, and the next dump is empty.
        assertEquals(kept, dump(service, (String[]) null));
        assertEquals("", dump(service, (String[]) null));
    }

    @Test
    public void versionsCompareByNumberThenSuffixIgnoringTrailingZeros() {
        List<String> versions = Arrays.asList("1.10", "2", "1.2", "1.0.1", "1.2beta", "1", "1.0.0");
        // Traced: 1 and 1.0.0 tie because trailing zeros are ignored, and the stable sort keeps
        // their input order. 1.2beta precedes 1.2, so a suffix ranks below the bare number. 1.10
        // follows 1.2 because fields compare as numbers.
        versions.sort(new VersionComparator());
        assertEquals(Arrays.asList("1", "1.0.0", "1.0.1", "1.2beta", "1.2", "1.10", "2"), versions);
        // A null version is rejected rather than ordered first or last.
        assertThrows(IllegalArgumentException.class, () -> new VersionComparator().compare(null, "1"));
    }

    @Test
    public void streamsKeepToTheirSizeLimitAndLineEnds() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With a limit of 4 bytes, exactly four pass; the fifth throws and is not written.
        MaxSizeOutputStream limited = new MaxSizeOutputStream(bytes, 4);
        limited.write("abcd".getBytes());
        assertFalse(limited.isThresholdExceeded());
        assertThrows(MaxSizeOutputStream.ThresholdReachedException.class, () -> limited.write('e'));
        assertTrue(limited.isThresholdExceeded());
        assertEquals("abcd", bytes.toString());

        bytes.reset();
        EOLConvertingOutputStream eol = new EOLConvertingOutputStream(bytes);
        // The \r ending this write and the \n starting the next form a single line end, so a pair
        // split across two writes is not doubled.
        eol.write("a\nb\r".getBytes());
        eol.write("\nc\n\nd\r".getBytes());
        // After flush the trailing \r also becomes \r\n, and every bare \n has gained its \r.
        eol.flush();
        assertEquals("a\r\nb\r\nc\r\n\r\nd\r\n", bytes.toString());
    }

    @Test
    public void deviceInformationDescribesTheBuildAndItsLed() {
        // These build fields decide the LED kind and the user agent below; the space in the model
        // becomes an underscore in the user agent.
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setDevice("bullhead");
        ShadowBuild.setModel("Nexus 5X");
        Context context = RuntimeEnvironment.getApplication();

        DeviceInformation info = DeviceInformation.getInstance(context);

        assertEquals(LedUtil.LedSupport.RGB, info.ledSupport);
        assertEquals("Android-Nexus_5X/" + Build.VERSION.RELEASE, info.userAgent);
        // The id is checked only for its length of 32 characters.
        assertEquals(32, info.id.length());
        ShadowBuild.setManufacturer("Nubia");
        // Changing the manufacturer alone turns the result to UNKNOWN, so getLedFunctionality
        // reads the current build fields rather than the instance made above.
        assertEquals(LedUtil.LedSupport.UNKNOWN, LedUtil.getLedFunctionality());
    }

    @Test
    public void packageUtilsFindInstalledPackages() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PackageUtils.packageExists(context, context.getPackageName()));
        assertFalse(PackageUtils.packageExists(context, "com.example.absent"));
        // The package name comes from the scheme-specific part of a package: data URI, the form
        // that package broadcasts use.
        assertEquals("com.example.app", PackageUtils.getPackageNameFromIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app"))));
    }
}
