/*
 * Parses a status line into a three-digit code and a reason phrase, and formats it back. parse
 * accepts one of two prefixes from the STRINGS table. After the first prefix the code starts at
 * index 9, and index 8 must be a space; after the second it starts at index 4. Any malformed line
 * raises ProtocolException with a table message followed by the input, and checked exceptions
 * leave through sneakyThrow, so parse declares none.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine
{
    public final int statusCode;
    public final String reasonPhrase;
    
    public StatusLine(final int statusCode, final String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }
    
    public static StatusLine parse(final String s) {
        try {
            final boolean flag = Flags.enabled;
            // Null input yields null rather than an exception.
            if (s == null) {
                return null;
            }
            int codeStart;
            if (s.startsWith(StatusLine.STRINGS[3])) {
                // A line that matches the first prefix but is shorter than 9 characters, or lacks
                // a space at index 8, is rejected outright rather than being tried against the
                // second prefix.
                if (s.length() < 9 || s.charAt(8) != ' ') {
                    throw new ProtocolException(StatusLine.STRINGS[0] + s);
                }
                codeStart = 9;
            }
            else {
                codeStart = -1;
            }
            // The shorter prefix is only tried when the longer one did not match.
            if (codeStart < 0 || flag) {
                // When Flags.enabled is true this test is always true, so parse throws for every
                // non-null line in that mode.
                if (!s.startsWith(StatusLine.STRINGS[4]) || flag) {
                    throw new ProtocolException(StatusLine.STRINGS[1] + s);
                }
                codeStart = 4;
            }
            // The three code digits must fit after codeStart. For example, with codeStart 9 the
            // line must be at least 12 characters long.
            if (s.length() < codeStart + 3) {
                throw new ProtocolException(StatusLine.STRINGS[2] + s);
            }
            int code;
            String reason;
            try {
                code = Integer.parseInt(s.substring(codeStart, codeStart + 3));
                reason = "";
            }
            catch (NumberFormatException ex) {
                // A non-numeric code surfaces as ProtocolException carrying the whole line, not as
                // NumberFormatException.
                throw new ProtocolException(StatusLine.STRINGS[5] + s);
            }
            // A line that ends right after the code keeps an empty reason. Anything longer needs a
            // space immediately after the digits, and the reason is everything after it. For
            // example, with codeStart 4, the character at index 7 must be a space and the reason
            // starts at index 8.
            if (s.length() > codeStart + 3) {
                if (s.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(StatusLine.STRINGS[6] + s);
                }
                reason = s.substring(codeStart + 4);
            }
            return new StatusLine(code, reason);
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public String toString() {
        // Appends the code in decimal, then a space and the reason whenever the reason is
        // non-null. Because parse sets the reason to "" rather than null, a parsed line with no
        // reason prints as "404 " with a trailing space.
        final StringBuilder sb = new StringBuilder();
        try {
            sb.append(this.statusCode);
            if (this.reasonPhrase != null) {
                sb.append(' ').append(this.reasonPhrase);
            }
            return sb.toString();
        }
        catch (NumberFormatException ex) {
            throw ex;
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    private static final String[] STRINGS;
    
    // Decodes the obfuscated string constants.
    static {
        // By index, entries 3 and 4 are the two accepted prefixes. The failure messages are 0 for
        // a bad separator after the first prefix, 1 for no accepted prefix, 2 for too short, 5 for
        // a non-numeric code, and 6 for a missing space after the code.
        final String[] encoded = { "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 35;
                        break;
                    }
                    case 1: {
                        mask = 13;
                        break;
                    }
                    case 2: {
                        mask = 79;
                        break;
                    }
                    case 3: {
                        mask = 13;
                        break;
                    }
                    default: {
                        mask = 1;
                        break;
                    }
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
