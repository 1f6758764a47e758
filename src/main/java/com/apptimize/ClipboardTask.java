/*
 * Reads the primary clip through the thread's context and stores its first item, coerced to text,
 * in clipRef; every early return leaves the reference as it was.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the text of the clipboard's first item into the thread's reference.
 */
final class ClipboardTask implements Runnable {
    final ClipboardThread thread;

    ClipboardTask(ClipboardThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) thread.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // hasPrimaryClip is checked first, so an empty clipboard returns without fetching a clip.
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        // coerceToText also turns a URI or intent item into text, so clips that are not plain text
        // still give a string.
        CharSequence text = clip.getItemAt(0).coerceToText(thread.ctx);
        thread.clipRef.set(text == null ? null : text.toString());
    }
}
