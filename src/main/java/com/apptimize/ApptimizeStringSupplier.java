/*
 * Supplies the SDK's device id while holding the shared Apptimize lock, with two fallbacks: an
 * empty string when the SDK state's verbose log call returns true, and null with a warning when no
 * SDK instance exists. The two log texts are built once by the static initializer, which XORs each
 * character of an encoded array with a key chosen by the character's position modulo five.
 */
package com.apptimize;

final class ApptimizeStringSupplier implements Supplier<String> {
    @Override
    public String getValue() {
        synchronized (Apptimize.lock) {
            // The state check runs first, so a true result from log returns before the SDK is
            // looked at.
            if (Apptimize.sdkState != null && Apptimize.sdkState.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[0])) {
                return "";
            } else if (Apptimize.sdk == null) {
                ApptimizeLogger.warningTagged(Apptimize.logTag, messages[1]);
                return null;
            } else {
                return Apptimize.sdk.getDeviceId();
            }
        }
    }
    private static final String[] messages;
    // Decodes the messages with a repeating five-value XOR key.
    static {
        String[] encoded = {"", ""};
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // For example, indexes 0 and 5 use 26, index 1 uses 35, and index 9 uses 86.
                switch (i % 5) {
                    case 0:
                        key = 26;
                        break;
                    case 1:
                        key = 35;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 104;
                        break;
                    default:
                        key = 86;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // intern() makes each decoded text the pooled canonical instance.
            messages[n] = new String(chars).intern();
        }
    }
}
