/*
 * Decodes incoming WebSocket frames with a five-state parser, encodes outgoing frames, and reports
 * results through the connection's listener. parseStream loops on the stream, and each state
 * consumes a header byte, a length byte, an extended length, a mask key or the payload before
 * setting the next state. After the payload, dispatchMessage unmasks it and routes it by opcode.
 * Fragmented text or binary messages build up in fragmentBuffer until a final continuation frame
 * arrives. encodeFrame builds outgoing frames and masks them with a fresh random key while masked
 * is true. Pings are answered with pongs through the connection's send.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Codec for converting to/from WebSocket frames. As per the WebSocket spec:
 *
 * <pre>
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-------+-+-------------+-------------------------------+
 * |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
 * |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
 * |N|V|V|V|       |S|             |   (if payload len==126/127)   |
 * | |1|2|3|       |K|             |                               |
 * +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
 * |     Extended payload length continued, if payload len == 127  |
 * + - - - - - - - - - - - - - - - +-------------------------------+
 * |                               |Masking-key, if MASK set to 1  |
 * +-------------------------------+-------------------------------+
 * | Masking-key (continued)       |          Payload Data         |
 * +-------------------------------- - - - - - - - - - - - - - - - +
 * :                     Payload Data continued ...                :
 * + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
 * |                     Payload Data continued ...                |
 * +---------------------------------------------------------------+
 * </pre>
 */
public class WebSocketFrameCodec {
  /**
   * validOpcodes holds continuation, text, binary, close, ping and pong; only the dataOpcodes may
   * arrive with FIN clear.
   */
  private static final List<Integer> validOpcodes = Arrays.asList(0, 1, 2, 8, 9, 10);
  private static final List<Integer> dataOpcodes = Arrays.asList(0, 1, 2);

  private static final int OP_CONTINUATION = 0x0;
  private static final int OP_TEXT = 0x1;
  private static final int OP_BINARY = 0x2;
  private static final int OP_CLOSE = 0x8;
  private static final int OP_PING = 0x9;
  private static final int OP_PONG = 0xA;

  private WebSocketConnection callback;

  /**
   * Decides both the mask bit and the four-byte key slot in frames this codec builds.
   */
  private boolean masked = true;

  /**
   * Starts at 0, which is STATE_HEADER, and persists between parseStream calls, so a frame can be
   * consumed across several calls.
   */
  private int state;
  private boolean fin;
  private int opcode;
  private boolean maskPayload;
  private int payloadLength;
  private int extLengthSize;
  /**
   * An empty key means no masking, because applyMask returns its input unchanged when the key has
   * no bytes.
   */
  private byte[] maskKey = new byte[0];
  private byte[] payload = new byte[0];
  private boolean closed = false;

  /**
   * Holds the payloads of a fragmented message; fragmentOpcode 0 means no fragmented message is in
   * progress.
   */
  private ByteArrayOutputStream fragmentBuffer = new ByteArrayOutputStream();
  private int fragmentOpcode;

  /**
   * Create a new WebSocketFrameCodec
   * @param callback The callback to invoke when new messages arrive
   */
  public WebSocketFrameCodec(WebSocketConnection callback) {
    this.callback = callback;
  }

  /**
   * Parse as many full frames in the stream as possible
   * @param stream Stream from which to parse frames
   */
  public void parseStream(FrameInputStream stream) {
    try {
      while (true) {
        // A -1 from available is treated as end of stream: the listener gets onClose with code 0
        // and the loop ends.
        if (stream.available() == -1) {
          callback.getListener().onClose(0, messages[4]);
          break;
        }

        // Each pass reads only what the current state needs; EXTLENGTH and MASK are visited only
        // when the length byte calls for them.
        switch (state) {
          case STATE_HEADER:
            parseHeaderByte(stream.readByte());
            break;

          case STATE_LENGTH:
            parseLengthByte(stream.readByte());
            break;

          case STATE_EXTLENGTH:
            parseExtendedLength(stream.readBytes(extLengthSize));
            break;

          case STATE_MASK:
            maskKey = stream.readBytes(4);
            state = STATE_PAYLOAD;
            break;

          case STATE_PAYLOAD:
            // A payloadLength of 0 still dispatches, so empty frames such as a bare close reach
            // the listener.
            payload = stream.readBytes(payloadLength);
            dispatchMessage();
            state = STATE_HEADER;
            break;
        }
      }
    } catch (Throwable t) {
      // Any failure, including a checked ApptimizeIOException, propagates to the caller without
      // being wrapped.
      throw sneakyThrow(t);
    }

  }

  private void parseHeaderByte(byte chunk) {
    try {
      // Bits 0x40, 0x20 and 0x10 are RSV1 to RSV3; no extension is handled here, so any set bit
      // rejects the frame.
      boolean rsv1 = (chunk & 0x40) == 0x40;
      boolean rsv2 = (chunk & 0x20) == 0x20;
      boolean rsv3 = (chunk & 0x10) == 0x10;

      if (rsv1 || rsv2 || rsv3) {
        throw new ApptimizeIOException(messages[9]);
      }

      fin = (chunk & 0x80) == 0x80;
      opcode = chunk & 0x0F;
      // Cleared per frame so an unmasked frame cannot reuse the previous frame's key or payload.
      maskKey = new byte[0];
      payload = new byte[0];

      if (!validOpcodes.contains(opcode)) {
        throw new ApptimizeIOException(messages[7]);
      }

      // Close, ping and pong must arrive with FIN set.
      if (!dataOpcodes.contains(opcode) && !fin) {
        throw new ApptimizeIOException(messages[8]);
      }

      state = STATE_LENGTH;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private void parseLengthByte(byte chunk) {
    maskPayload = (chunk & 0x80) == 0x80;
    // The low 7 bits give 0 to 127. For example, byte 0xFE sets the mask bit and gives 126, which
    // selects a two-byte extended length.
    payloadLength = (int) chunk & 0x7F;

    if (payloadLength < 0 || payloadLength > 125) {
      // 126 means a 16-bit length follows, and 127 means a 64-bit one.
      extLengthSize = (payloadLength == 126) ? 2 : 8;
      state = STATE_EXTLENGTH;
    } else {
      state = maskPayload ? STATE_MASK : STATE_PAYLOAD;
    }
  }

  private void parseExtendedLength(byte[] chunk) {
    // Replaces the 126 or 127 marker with the real length before the mask or payload is read.
    payloadLength = decodeLength(chunk);
    state = maskPayload ? STATE_MASK : STATE_PAYLOAD;
  }

  /**
   * Encode the payload in a frame with a binary opcode
   * @param msg Data to frame
   * @return The framed data
   */
  public byte[] toFrame(byte[] msg) {
    // The -1 close code means no code bytes are written.
    return buildFrame(msg, OP_BINARY, -1);
  }

  private byte[] buildFrame(byte[] payload, int opcode, int closeCode) {
    return encodeFrame(payload, opcode, closeCode);
  }

  /**
   * Accepts a String, which is UTF-8 encoded, or a byte[]; it returns null once closed is set.
   */
  private byte[] encodeFrame(Object msg, int opcode, int closeCode) {
    if (closed) {
      return null;
    }

    byte[] payload = msg instanceof String ? encodeUtf8((String) msg) : (byte[]) msg;
    // A positive close code adds two bytes ahead of the payload.
    int codeLen = closeCode > 0 ? 2 : 0;

    int dataLen = payload.length + codeLen;
    // lenBytes includes the opcode byte: 2 up to 125, 4 for a 16-bit length, 10 for a 64-bit one.
    // For a 300-byte payload, lenBytes is 4 and headerLen is 8 when masked, giving a 308-byte
    // frame.
    int lenBytes = dataLen <= 125 ? 2 : dataLen <= 65535 ? 4 : 10;
    int headerLen = lenBytes + (masked ? 4 : 0);
    int maskBit = masked ? 0x80 : 0;

    byte[] frame = new byte[headerLen + dataLen];

    // FIN is always set, so outgoing messages are never fragmented.
    frame[0] = (byte) (0x80 | (byte) opcode);
    if (dataLen <= 125) {
      frame[1] = (byte) (maskBit | dataLen);
    } else if (dataLen <= 65535) {
      frame[1] = (byte) (maskBit | 0x7E);
      // Big-endian 16-bit length: for 300, 300 / 256 = 1 and 300 & 0xFF = 44, so the bytes are 1
      // and 44.
      frame[2] = (byte) Math.floor(dataLen / 256);
      frame[3] = (byte) (dataLen & 0xFF);
    } else {
      frame[1] = (byte) (maskBit | 0x7F);
      // dataLen is an int, so the quotients by 2^56 down to 2^32 floor to 0; only frame[6] to
      // frame[9] carry the value.
      frame[2] = (byte) ((int) Math.floor(dataLen / Math.pow(2, 56)) & 0xFF);
      frame[3] = (byte) ((int) Math.floor(dataLen / Math.pow(2, 48)) & 0xFF);
      frame[4] = (byte) ((int) Math.floor(dataLen / Math.pow(2, 40)) & 0xFF);
      frame[5] = (byte) ((int) Math.floor(dataLen / Math.pow(2, 32)) & 0xFF);
      frame[6] = (byte) ((int) Math.floor(dataLen / Math.pow(2, 24)) & 0xFF);
      frame[7] = (byte) ((int) Math.floor(dataLen / Math.pow(2, 16)) & 0xFF);
      frame[8] = (byte) ((int) Math.floor(dataLen / Math.pow(2, 8)) & 0xFF);
      frame[9] = (byte) (dataLen & 0xFF);
    }

    if (closeCode > 0) {
      // Big-endian close code: 1000 gives 3 and 232.
      frame[headerLen] = (byte) ((int) Math.floor(closeCode / 256) & 0xFF);
      frame[headerLen + 1] = (byte) (closeCode & 0xFF);
    }

    // The payload starts after the header and after the close code when one is present.
    System.arraycopy(payload, 0, frame, headerLen + codeLen, payload.length);

    if (masked) {
      byte[] maskKey = new byte[]{
          (byte) Math.floor(Math.random() * 256),
          (byte) Math.floor(Math.random() * 256),
          (byte) Math.floor(Math.random() * 256),
          (byte) Math.floor(Math.random() * 256)
      };

      // The key sits right after the length bytes, and everything from headerLen on is XORed with
      // it, including the close code.
      System.arraycopy(maskKey, 0, frame, lenBytes, maskKey.length);
      applyMask(frame, maskKey, headerLen);
    }

    return frame;
  }

  private void dispatchMessage() {
    try {
      // Unmasks in place; an empty key leaves the payload as is.
      payload = applyMask(payload, maskKey, 0);

      // A continuation frame with no fragmented message in progress is rejected.
      if (opcode == OP_CONTINUATION && fragmentOpcode == 0) {
        throw new ApptimizeIOException(messages[1]);
      } else if (opcode == OP_CONTINUATION) {
        fragmentBuffer.write(payload);
        if (fin) {
          byte[] fullMsg = fragmentBuffer.toByteArray();
          if (fragmentOpcode == OP_TEXT) {
            callback.getListener().onTextMessage(decodeUtf8(fullMsg));
          } else {
            callback.getListener().onBinaryMessage(fullMsg);
          }
          // Clears the buffer and the opcode so the next continuation without a starting frame is
          // rejected.
          resetFragments();
        }
      } else if (opcode == OP_TEXT && fin) {
        String msg = decodeUtf8(payload);
        callback.getListener().onTextMessage(msg);
      } else if (opcode == OP_TEXT) {
        fragmentOpcode = OP_TEXT;
        fragmentBuffer.write(payload);
      } else if (opcode == OP_BINARY && fin) {
        callback.getListener().onBinaryMessage(payload);
      } else if (opcode == OP_BINARY) {
        fragmentOpcode = OP_BINARY;
        fragmentBuffer.write(payload);
      } else if (opcode == OP_CLOSE) {
        // The code is the first two bytes big-endian, so 0x03 0xE8 gives 1000; a shorter payload
        // gives 0, and bytes after the code become the reason.
        int code = payload.length >= 2 ? 256 * (payload[0] & 0xFF) + (payload[1] & 0xFF) : 0;
        String reason = payload.length > 2 ? decodeUtf8(copyFrom(payload, 2)) : null;
        callback.getListener().onClose(code, reason);
      } else if (opcode == OP_PING) {
        // Ping payloads are limited to 125 bytes. The pong echoes the payload, and incoming pongs
        // fall through with no action.
        if (payload.length > 125) {
          throw new ApptimizeIOException(messages[2]);
        }

        callback.send(buildFrame(payload, OP_PONG, -1));
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private void resetFragments() {
    fragmentOpcode = 0;
    fragmentBuffer.reset();
  }

  private static byte[] applyMask(byte[] payload, byte[] maskKey, int offset) {
    if (maskKey.length == 0) {
      return payload;
    }

    // The offset lets encodeFrame skip the header; the key index i % 4 restarts at the first data
    // byte.
    for (int i = 0; i < payload.length - offset; i++) {
      payload[offset + i] = (byte) (payload[offset + i] ^ maskKey[i % 4]);
    }

    return payload;
  }

  private String decodeUtf8(byte[] bytes) {
    try {
      return new String(bytes, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private byte[] encodeUtf8(String str) {
    try {
      return str.getBytes(StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private int decodeLength(byte[] bytes) {
    try {
      // Reads big-endian, so 0x01 0x2C gives 300. An eight-byte length with the top bit set comes
      // out as a negative long and is rejected, as is anything above Integer.MAX_VALUE.
      long len = readBigEndian(bytes, 0, bytes.length);
      if (len < 0 || len > Integer.MAX_VALUE) {
        throw new ApptimizeIOException(messages[0] + len);
      }
      return (int) len;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private byte[] copyFrom(byte[] original, int from) {
    return copyRange(original, from, original.length);
  }

  /**
   * When to exceeds the source length, the copy is zero-padded; from must lie within the array.
   */
  private static byte[] copyRange(byte[] original, int from, int to) {
    if (from > to) {
      throw new IllegalArgumentException();
    }
    int originalLength = original.length;
    if (from < 0 || from > originalLength) {
      throw new ArrayIndexOutOfBoundsException();
    }
    int newLength = to - from;
    int copyLength = Math.min(newLength, originalLength - from);
    byte[] copy = new byte[newLength];
    System.arraycopy(original, from, copy, 0, copyLength);
    return copy;
  }

  private static long readBigEndian(byte[] bytes, int offset, int length) {
    // Checks only length, not offset plus length; the single caller passes offset 0.
    if (bytes.length < length) {
      throw new IllegalArgumentException(messages[3]);
    }
    long result = 0;
    for (int i = 0; i < length; i++) {
      // Byte i is shifted by (length - 1 - i) * 8 bits, so the first byte is the most significant.
      result += (long) (bytes[i + offset] & 0xFF) << ((length - 1 - i) * 8);
    }
    return result;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Strings are stored XOR-encoded and decoded on class load.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 114;
          break;
        case 1:
          key = 120;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 108;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Static initialisers run in textual order, so decode is already defined and messages is filled
   * before any instance uses it.
   */
  private static final String[] messages = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  /**
   * These are compile-time constants, so the switch in parseStream can use them even though they
   * are declared below it; their values follow the order in which a frame is read.
   */
  private static final int STATE_HEADER = 0;
  private static final int STATE_LENGTH = 1;
  private static final int STATE_EXTLENGTH = 2;
  private static final int STATE_MASK = 3;
  private static final int STATE_PAYLOAD = 4;
}
