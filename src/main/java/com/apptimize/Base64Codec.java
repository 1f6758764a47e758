/*
 * A static helper over android.util.Base64 with the DEFAULT flags. It turns the
 * IllegalArgumentException thrown for malformed input into an IOException that carries the cause.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

/**
 * Decodes base64 text (the payload of a data URI); bad input is an IOException.
 */
final class Base64Codec {
    private Base64Codec() {
    }

    static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
