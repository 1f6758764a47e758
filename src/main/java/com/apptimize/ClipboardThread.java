/*
 * A worker thread that runs a ClipboardTask, built from this thread, through Flags.runGuarded
 * under the environment log tag. The task can reach the context and the shared reference through
 * the thread's fields.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardThread extends Thread {

    /**
     * Decoded once, when the class loads, and passed as the third argument of every guarded run.
     */
    private static final String key = decode("");

    /**
     * Supplied by whoever creates the thread, so anything stored in it is visible to every holder
     * of the same reference.
     */
    final AtomicReference<String> clipRef;

    final android.content.Context ctx;

    ClipboardThread(android.content.Context ctx, AtomicReference<String> clipRef) {
        this.ctx = ctx;
        this.clipRef = clipRef;
    }


    @Override
    public void run() {
        Flags.runGuarded(AppEnvironmentUtils.logTag, new ClipboardTask(this), key);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // Each character is XORed with a mask picked by its index mod 5. For example, index 7
            // gives 7 % 5 = 2, so the mask is 25. The result is interned.
            switch (i % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
