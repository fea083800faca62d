/*
 * Parses a status line into a three-digit code and a reason text, and formats it back with
 * toString. parse accepts two prefixes taken from errorMessages. One needs a space at index 8 and
 * reads the code from offset 9; the other reads the code from offset 4. It then checks the length,
 * parses three digits, and requires a space before any reason text. Malformed input raises
 * ProtocolException, which is rethrown unchecked, so parse declares no checked exception.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {

    public final int statusCode;
    public final String reason;
    /**
     * Entries 6 and 1 are the two accepted prefixes. The remaining entries are message prefixes
     * placed before the offending line in each ProtocolException.
     */
    final private static String[] errorMessages;

    static {
        // decode the obfuscated string constants
        String[] encoded = { "", "", "", "", "", "", "" };
        String[] decoded = new String[7];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            if (chars.length == 0) {
                decoded[slot] = "";
                continue;
            }
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 101;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 57;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[slot] = new String(chars).intern();
        }

        errorMessages = decoded;
    }

    public StatusLine(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public static StatusLine parse(String line) {
        try {
            int flag = SdkState.flag;
            // Null input returns null instead of throwing.
            if (line == null) {
                return null;
            }

            int offset;
            if (line.startsWith(StatusLine.errorMessages[6])) {
                // With this prefix, the line must be at least 9 characters long and have a space
                // at index 8; the code then starts at index 9.
                if (line.length() < 9 || line.charAt(8) != ' ') {
                    throw new ProtocolException(StatusLine.errorMessages[5] + line);
                }

                offset = 9;
            }
            else if (line.startsWith(StatusLine.errorMessages[1])) {
                offset = 4;
            }
            else {
                throw new ProtocolException(StatusLine.errorMessages[3] + line);
            }

            if (flag != 0) {
                throw new ProtocolException(StatusLine.errorMessages[3] + line);
            }

            // Three characters are needed for the code, so with offset 9 the line must be at least
            // 12 characters long.
            if (line.length() < offset + 3) {
                throw new ProtocolException(StatusLine.errorMessages[4] + line);
            }

            int code;
            try {
                // Any non-numeric text in these three positions becomes a ProtocolException that
                // carries the whole line.
                code = Integer.parseInt(line.substring(offset, offset + 3));
            }
            catch (NumberFormatException e) {
                throw new ProtocolException(StatusLine.errorMessages[0] + line);
            }

            String text = "";
            // A line ending right after the code gets an empty reason. Otherwise the next
            // character must be a space and the reason is everything after it. For example, with
            // offset 4, "200" at positions 4–6, a space at 7 and "OK" after it give code 200 and
            // reason OK.
            if (line.length() > offset + 3) {
                if (line.charAt(offset + 3) != ' ') {
                    throw new ProtocolException(StatusLine.errorMessages[2] + line);
                }

                text = line.substring(offset + 4);
            }

            return new StatusLine(code, text);
        }
        catch (Throwable thrown) {
            // Checked exceptions, ProtocolException included, leave parse unwrapped even though
            // parse does not declare them.
            throw sneakyThrow(thrown);
        }
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.statusCode);
        // A null reason prints just the code; an empty reason, as parse produces, still adds a
        // trailing space.
        if(this.reason != null) {
            builder.append(' ').append(this.reason);
        }

        return builder.toString();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is. The RuntimeException
        // return type exists only so that callers can write throw in front of the call.
        throw (T) thrown;
    }
}
