/*
 * Computes order-independent Adler-32 checksums of sets and maps and folds longs into a running
 * checksum. It also checks that arguments are serializable and can encrypt a string with an
 * optional public key, returning the result as Base64.
 */
package com.apptimize;

import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

import javax.crypto.Cipher;

/** Checksums that processes compare to see that they hold the same state, and argument checks. */
final class CryptoUtils {
    /** Key with which updates are encrypted before they leave the process; none: sent as given. */
    static PublicKey publicKey;

    private CryptoUtils() {
    }

    /** Checksum of a set, independent of its iteration order. */
    static long checksum(Set<?> values) {
        // Each element becomes text and the texts are sorted, so two sets with equal elements give
        // the same checksum whatever their iteration order.
        List<String> sorted = new ArrayList<String>();
        for (Object value : values) {
            sorted.add(String.valueOf(value));
        }
        Collections.sort(sorted);
        Adler32 cs = new Adler32();
        for (String value : sorted) {
            cs.update(value.getBytes(StandardCharsets.UTF_8));
            // A zero byte after each value separates the values, so {"ab","c"} and {"a","bc"} do
            // not feed the same bytes.
            cs.update(0);
        }
        return cs.getValue();
    }

    /** Checksum of a map, independent of its iteration order; values are compared by their text. */
    static long mapChecksum(Map<?, ?> map) {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Nested sets and maps are replaced by their own checksums, so the order inside them
            // does not matter either.
            String text = value instanceof Set ? String.valueOf(checksum((Set<?>) value))
                    : value instanceof Map ? String.valueOf(mapChecksum((Map<?, ?>) value))
                    : String.valueOf(value);
            entries.add(entry.getKey() + "=" + text);
        }
        // Sorting the whole "key=text" strings makes the result independent of the map's iteration
        // order.
        Collections.sort(entries);
        Adler32 cs = new Adler32();
        for (String entry : entries) {
            cs.update(entry.getBytes(StandardCharsets.UTF_8));
            cs.update(0);
        }
        return cs.getValue();
    }

    /** Folds a checksum into a running one. */
    static void updateChecksum(Adler32 cs, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            // Feeds the eight bytes of the value, most significant first; update(int) keeps only
            // the low byte of each shifted value.
            cs.update((int) (value >>> shift));
        }
    }

    /** The arguments cross process boundaries in a Bundle: each must be serializable. */
    static void checkArguments(Object[] arguments) {
        if (arguments == null) {
            return;
        }
        for (Object argument : arguments) {
            checkSerializable(argument);
        }
    }

    static void checkSerializable(Object value) {
        // null passes, and any other value that is not Serializable throws with its class name as
        // the message.
        if (value != null && !(value instanceof Serializable)) {
            throw new IllegalArgumentException(value.getClass().getName());
        }
    }

    static String encryptWithPublicKey(String value) {
        if (publicKey == null) {
            // Without a key the text is returned unchanged.
            return value;
        }
        try {
            Cipher cipher = Cipher.getInstance(publicKey.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cipher failure is rethrown as an unchecked exception instead of returning the
            // plain text.
            throw new IllegalStateException(e);
        }
    }
}
