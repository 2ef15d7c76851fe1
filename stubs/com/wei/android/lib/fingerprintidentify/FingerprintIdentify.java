// Small replacement for the fingerprintidentify library, which is not served here: a plain device stand-in that reports no fingerprint hardware.
package com.wei.android.lib.fingerprintidentify;

import android.content.Context;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

/**
 * There is no fingerprint sensor: every check answers false and identification never starts, so
 * the listener is never called.
 */
public class FingerprintIdentify {

    public FingerprintIdentify(Context context) {
    }

    public boolean isFingerprintEnable() {
        return false;
    }

    public boolean isHardwareEnable() {
        return false;
    }

    public boolean isRegisteredFingerprint() {
        return false;
    }

    public void startIdentify(int maxAvailableTimes, BaseFingerprint.IdentifyListener listener) {
    }

    public void cancelIdentify() {
    }
}
