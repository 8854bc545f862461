package com.garrobex.common;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Facts about this device: its own generated ID and its storage encryption support.
 */
public class Device {
    private static final String DEVICE_ID_FILE = "deviceId";
    private static String sDeviceId;

    /**
     * @return an ID made once for this device and kept in the app's files.
     * @throws IOException when the file can't be read or written.
     */
    public static synchronized String getDeviceId(Context context) throws IOException {
        if (sDeviceId == null) {
            File f = context.getFileStreamPath(DEVICE_ID_FILE);
            if (!f.exists()) {
                Files.write(f.toPath(), UUID.randomUUID().toString().replace("-", "")
                        .getBytes(StandardCharsets.UTF_8));
            }
            sDeviceId = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        }
        return sDeviceId;
    }

    public static boolean deviceSupportsEncryption(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.getStorageEncryptionStatus()
                != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    }
}
