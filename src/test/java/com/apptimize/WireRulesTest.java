package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Rules of the dashboard wire: WebSocket frames, the upgrade reply's status line, the bounded message queue. */
public class WireRulesTest {
    private final List<String> got = new ArrayList<String>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final WebSocketConnection connection = new WebSocketConnection(URI.create("ws://127.0.0.1/"),
            new WebSocketConnection.Listener() {
                public void onTextMessage(String message) {
                    got.add("text:" + message);
                }

                public void onBinaryMessage(byte[] message) {
                    got.add("binary:" + message.length);
                }

                public void onClose(int code, String reason) {
                    got.add("close:" + code + ":" + reason);
                }
            });

    private void parse(byte[]... frames) {
        ReflectionHelpers.setField(connection, "out", written);
        ReflectionHelpers.setField(connection, "open", true);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            all.write(frame, 0, frame.length);
        }
        new WebSocketFrameCodec(connection).parseStream(new FrameInputStream(new ByteArrayInputStream(all.toByteArray())));
    }

    /** A short unmasked frame: first byte, length, payload. */
    private static byte[] frame(int head, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = Arrays.copyOf(new byte[] {(byte) head, (byte) p.length}, 2 + p.length);
        System.arraycopy(p, 0, f, 2, p.length);
        return f;
    }

    @Test
    public void clientFramesAreMaskedFinalBinaryAndReadBack() {
        WebSocketFrameCodec codec = new WebSocketFrameCodec(connection);
        int[][] sizes = {{5, 2}, {300, 4}, {70000, 10}};
        for (int[] size : sizes) {
            byte[] payload = new byte[size[0]];
            Arrays.fill(payload, (byte) 'a');
            byte[] f = codec.toFrame(payload);
            assertEquals(0x82, f[0] & 0xFF);
            assertTrue("mask bit", (f[1] & 0x80) != 0);
            assertEquals(size[1] + 4 + size[0], f.length);
            byte[] body = Arrays.copyOfRange(f, size[1] + 4, f.length);
            for (int i = 0; i < body.length; i++) {
                body[i] ^= f[size[1] + i % 4];
            }
            assertArrayEquals(payload, body);
            parse(f);
        }
        assertEquals(Arrays.asList("binary:5", "close:0:", "binary:300", "close:0:", "binary:70000", "close:0:"), got);
    }

    @Test
    public void serverFramesFragmentsPingAndClose() {
        parse(frame(0x01, "Hel"), frame(0x89, "p"), frame(0x80, "lo"), frame(0x81, "x"), frame(0x88, "\u0003\u00e8bye"));
        assertEquals(Arrays.asList("text:Hello", "text:x", "close:1000:bye", "close:0:"), got);
        byte[] pong = written.toByteArray();
        assertEquals(0x8A, pong[0] & 0xFF);
        assertEquals(0x81, pong[1] & 0xFF);
        assertEquals('p', pong[6] ^ pong[2]);
    }

    @Test
    public void protocolErrorsAreRefused() {
        byte[][] bad = {
                frame(0x80, "orphan continuation"),
                frame(0xC1, "reserved bit"),
                frame(0x09, "control frame not final"),
                "\u0082\u007f\u0000\u0000\u0000\u0001\u0000\u0000\u0000\u0000x".getBytes(StandardCharsets.ISO_8859_1), // 2^32
        };
        for (byte[] frame : bad) {
            got.clear();
            try {
                parse(frame);
                throw new AssertionError("accepted " + Arrays.toString(frame) + " " + got);
            } catch (Exception e) {
                assertTrue(e.toString(), e instanceof ApptimizeIOException);
            }
        }
    }

    @Test
    public void statusLineOfUpgradeReply() throws Exception {
        StatusLine ok = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, ok.statusCode);
        assertEquals("Switching Protocols", ok.reasonPhrase);
        assertEquals("404", StatusLine.parse("HTTP/1.1 404").toString().trim());
        for (String bad : new String[] {"HTTP/1.1X101 x", "HTTP/1.1 10", "HTTP/1.1 abc", "HTTP/1.1 1011"}) {
            try {
                StatusLine.parse(bad);
                throw new AssertionError(bad);
            } catch (Exception e) {
                assertTrue(bad, e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void queueKeepsNewestUpToCapacity() {
        JsonQueue<Integer> queue = new JsonQueue<Integer>(10);
        for (int i = 0; i < 12; i++) {
            queue.add(i);
        }
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10, 11), queue.drain());
        assertTrue(queue.drain().isEmpty());
    }
}
