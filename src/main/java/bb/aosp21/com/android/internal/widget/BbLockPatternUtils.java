/*
 * Wraps one LockPatternUtils instance created from a context and forwards lock-screen, security
 * and biometric queries to it; the device-encryption check is static and needs no instance.
 */
package bb.aosp21.com.android.internal.widget;

import android.content.Context;

import com.android.internal.widget.LockPatternUtils;

public class BbLockPatternUtils {

    private LockPatternUtils mLockPatternUtils;

    public BbLockPatternUtils(Context context) {
        mLockPatternUtils = new LockPatternUtils(context);
    }

    public boolean isLockScreenDisabled() {
        return mLockPatternUtils.isLockScreenDisabled();
    }

    public boolean isSecure() {
        return mLockPatternUtils.isSecure();
    }

    public static boolean isDeviceEncryptionEnabled() {
        return LockPatternUtils.isDeviceEncryptionEnabled();
    }

    public boolean usingBiometricWeak() {
        return mLockPatternUtils.usingBiometricWeak();
    }

    public boolean isBiometricWeakInstalled() {
        return mLockPatternUtils.isBiometricWeakInstalled();
    }

    /**
     * Returns the stored quality code from the wrapped helper as is, without mapping it.
     */
    public int getKeyguardStoredPasswordQuality() {
        return mLockPatternUtils.getKeyguardStoredPasswordQuality();
    }
}
