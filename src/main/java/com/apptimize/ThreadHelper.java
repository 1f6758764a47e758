/*
 * Static ring buffer of the last hundred formatted log lines, with optional forwarding to a
 * dashboard session. record formats the line and appends it under the buffer's lock, dropping the
 * oldest line when the buffer is full. It then forwards the line, unless no session is set or this
 * thread is already forwarding one.
 */
package com.apptimize;

import java.util.ArrayDeque;

/**
 * Keeps the SDK's recent log lines and, while a dashboard session is set, sends each new line to
 * it. A line logged while a line is being sent is kept but not sent, so sending cannot recurse.
 */
final class ThreadHelper {
    private static final int CAPACITY = 100;
    private static final ArrayDeque<String> lines = new ArrayDeque<String>();
    private static final ThreadLocal<Boolean> sending = new ThreadLocal<Boolean>();
    private static volatile ApptimizeSession session;

    private ThreadHelper() {
    }

    static void setSession(ApptimizeSession current) {
        session = current;
    }

    static void record(String level, String tag, String message, Throwable throwable) {
        // Lines read "level/tag: message", with the throwable's toString appended after a space
        // when one is given.
        String line = level + "/" + tag + ": " + message + (throwable == null ? "" : " " + throwable);
        synchronized (lines) {
            if (lines.size() == CAPACITY) {
                lines.removeFirst();
            }
            lines.addLast(line);
        }
        // The session is read once into a local, so a concurrent setSession cannot change it
        // between the check and the send.
        ApptimizeSession current = session;
        if (current == null || sending.get() != null) {
            return;
        }
        sending.set(Boolean.TRUE);
        try {
            current.sendMessage(line);
        } finally {
            sending.remove();
        }
    }
}
