/*
 * Derives a device signature by hashing the maker, model, build fingerprint and Android ID with
 * SHA-256, and stores it as lowercase hex in the given DeviceInfo.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Fills a DeviceInfo from the device's build and its Android ID. */
final class DeviceInfoCollector {
    private DeviceInfoCollector() {
    }

    static DeviceInfo collect(Context context, DeviceInfo deviceInfo) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Newlines keep adjacent fields from running together; a null Android ID becomes the text
        // "null".
        String identity = Build.MANUFACTURER + '\n' + Build.MODEL + '\n' + Build.FINGERPRINT + '\n' + androidId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive, so each byte prints as two
                // digits and the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            deviceInfo.signature = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, the error is logged and the signature keeps its earlier
            // value.
            ApptimizeLogger.errorThrowable(AppEnvironmentUtils.logTag, e.getMessage(), e);
        }
        return deviceInfo;
    }
}
