/*
 * Covers TokenUtils.isTokenPresent under system-property overrides and a stubbed token service,
 * and the parsing of the device-insecure property. It also covers FileUtils copying, sizing,
 * counting and purging in a temporary folder. Finally it binds a stub token service through
 * ContextDebugger and BinderWrapper to check that calls still reach the service.
 */
package com.garrobex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.garrobex.tokenservice.ITokenService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.ddt.TokenServiceStub;

/** File helpers, the token check, system properties and the debugging wrappers. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void tokenGrantsFeaturesByRoleOnSecureDevices() {
        // The stub stands in for the token service that TokenUtils reads from.
        TokenServiceStub service = TokenServiceStub.install();
        // On a device marked secure, the token must be present for any feature to pass.
        ShadowSystemProperties.override(SystemPropUtils.DEVICE_IS_INSECURE, "false");
        // With no token stored, even mask 0 fails.
        assertFalse(TokenUtils.isTokenPresent(0));

        service.put("ddt.tkn", "role=carrier");
        assertTrue(TokenUtils.isTokenPresent(4));
        // With this role, mask 4 passes but 1 | 2 does not.
        assertFalse(TokenUtils.isTokenPresent(1 | 2));
        ShadowSystemProperties.override("diag.enabled", "0");
        // The diag.enabled property set to "0" turns the role's feature off again.
        assertFalse(TokenUtils.isTokenPresent(4));
    }

    @Test
    public void insecureDevicesSkipTheTokenCheck() {
        // The value is matched without regard to case; on an insecure device the check passes with
        // no token at all.
        ShadowSystemProperties.override(SystemPropUtils.DEVICE_IS_INSECURE, "TRUE");
        assertFalse(SystemPropUtils.isDeviceSecure());
        assertTrue(TokenUtils.isTokenPresent(2));

        ShadowSystemProperties.override(SystemPropUtils.DEVICE_IS_INSECURE, "maybe");
        // "maybe" also reads as insecure.
        assertFalse(SystemPropUtils.isDeviceSecure());
        ShadowSystemProperties.override(SystemPropUtils.DEVICE_IS_INSECURE, "");
        assertTrue(SystemPropUtils.isDeviceSecure());
    }

    @Test
    public void copiesMeasuresAndPurgesDirectories() throws IOException {
        File src = mFolder.newFolder("src");
        new File(src, "sub").mkdir();
        Files.write(new File(src, "a.log").toPath(), new byte[3]);
        Files.write(new File(src, "sub/b.log").toPath(), new byte[5]);
        Files.write(new File(src, "sub/c.txt").toPath(), new byte[7]);
        File dst = new File(mFolder.getRoot(), "dst");

        // The filter keeps directories so the copy descends into sub, and keeps .log files only.
        FileUtils.copyDirectory(src, dst, f -> f.isDirectory() || f.getName().endsWith(".log"), false);

        // 3 bytes from a.log plus 5 from sub/b.log make 8; c.txt was not copied.
        assertEquals(8, FileUtils.sizeOf(dst.getPath()));
        assertEquals(2, FileUtils.statsOf(dst).files);
        // The filter counts only src's one .txt file.
        assertEquals(1, FileUtils.statsOf(src, f -> f.getName().endsWith(".txt")).files);
        assertThrows(IllegalArgumentException.class, () -> FileUtils.copyDirectory(src, dst, null, false));

        // b.log is named in the keep list, so it is the one file left in src.
        FileUtils.purgeDirectory(src, true, new String[] {"b.log"});
        assertEquals(1, FileUtils.listFilesRecursively(src).size());
        assertTrue(new File(src, "sub/b.log").exists());
    }

    @Test
    public void wrappersHandEveryCallOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stub serves "payload" for key "t"; wrapped in BinderWrapper, it is what binding to
        // the component returns.
        TokenServiceStub service = new TokenServiceStub();
        service.put("t", "payload");
        ComponentName component = new ComponentName("com.example", "com.example.Tokens");
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                new BinderWrapper(service));
        // A one-element array lets the anonymous connection hand the binder back to the test.
        final IBinder[] bound = new IBinder[1];

        assertTrue(new ContextDebugger(app).bindService(new Intent().setComponent(component),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = binder;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 0));
        // Idling delivers onServiceConnected.
        shadowOf(Looper.getMainLooper()).idle();

        // The binder seen through both wrappers still reports the token-service descriptor and
        // answers a real call.
        assertEquals(ITokenService.class.getName(), bound[0].getInterfaceDescriptor());
        assertEquals("payload", ITokenService.Stub.asInterface(bound[0]).getTokenPayload("t"));
    }
}
