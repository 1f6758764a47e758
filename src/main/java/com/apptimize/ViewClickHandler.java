/*
 * Handles an intercepted call whose receiver is a View. It looks the view up in the tracker's view
 * index and, when a node is found, posts a ViewClickTask for it to the tracker's dispatcher, so
 * that work runs outside the intercepted call. A receiver that is not a View, or a view that is
 * not indexed, is logged and skipped.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class ViewClickHandler extends MethodHandler {
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
    };

    final ClickTracker tracker;

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Same per-index XOR over a five-step mask cycle as the other decoders, with its own
        // masks.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    ViewClickHandler(ClickTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] arguments) {
        if (!(receiver instanceof View)) {
            ApptimizeLogger.warning(ClickTracker.TAG, String.format(STRINGS[0], receiver));
            return;
        }

        View view = (View) receiver;

        ViewNode node = tracker.viewIndex.findNode(view);
        if (node == null) {
            ApptimizeLogger.debug(ClickTracker.TAG, STRINGS[1] + view);
            return;
        }

        tracker.dispatcher.post(new ViewClickTask(this, node));
    }
}
