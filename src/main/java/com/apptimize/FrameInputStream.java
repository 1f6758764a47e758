/*
 * Wraps an InputStream with a one-byte lookahead so a caller can wait for data and then read
 * frames. available reads a byte ahead and keeps it in peeked; readByte and readBytes hand that
 * byte out first. Reaching the end sets peeked to -1, so later calls to available report -1 and
 * reads throw EOFException.
 */
package com.apptimize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a WebSocket connection as {@link WebSocketFrameCodec} reads them; {@link #available()} blocks until a
 * byte comes and is -1 once the stream has ended.
 */
final class FrameInputStream {
    /**
     * A marker outside the range read() can return (-1 to 255), meaning no byte is held.
     */
    private static final int NONE = -2;

    private final InputStream in;
    private int peeked = NONE;

    FrameInputStream(InputStream in) {
        this.in = in;
    }

    int available() throws IOException {
        if (peeked == NONE) {
            // Blocks in read() until a byte arrives or the stream ends.
            peeked = in.read();
        }
        // The held byte counts as one, plus what the stream reports; for example, 3 more buffered
        // bytes give 4.
        return peeked < 0 ? -1 : 1 + in.available();
    }

    byte readByte() throws IOException {
        // A held byte is used before reading the stream again.
        int b = peeked == NONE ? in.read() : peeked;
        if (b < 0) {
            // The end is recorded so available reports -1 from now on.
            peeked = -1;
            throw new EOFException();
        }
        peeked = NONE;
        return (byte) b;
    }

    byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        int offset = 0;
        // The held byte must come first, or it would be lost and the bytes would be shifted by
        // one; a count of zero returns an empty array.
        if (count > 0 && peeked != NONE) {
            bytes[offset++] = readByte();
        }
        while (offset < count) {
            // read may return fewer bytes than asked, so the loop continues until count bytes are
            // in.
            int read = in.read(bytes, offset, count - offset);
            if (read < 0) {
                peeked = -1;
                throw new EOFException();
            }
            offset += read;
        }
        return bytes;
    }
}
