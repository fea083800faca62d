/*
 * Converts bytes to or from Base64 as they pass through to the wrapped stream. If bit 1 of the
 * flags is set, every 3 bytes written become 4 characters. Otherwise every 4 characters written
 * are decoded into the bytes they carry. Both write methods funnel into write(int), which fills
 * buffer and emits one converted block each time it is full. flushRemaining and close deal with a
 * partial block left at the end, and the symbol table comes from Base64Codec.getDecodeTable for
 * the same flags.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    /**
     * Set from flag bit 8; when true, a newline (byte 10) is written once 76 or more encoded
     * characters are on the current line.
     */
    private boolean breakLines;
    /**
     * Count of bytes waiting in buffer, from 0 up to blockSize; it returns to 0 after every
     * emitted block.
     */
    private int bufferLength;
    /**
     * Lookup indexed by the low 7 bits of an input byte: an entry of exactly -5 means skip the
     * byte, an entry above -5 means accept it into a decode block.
     */
    private byte[] alphabet;
    private byte[] buffer;
    private boolean encoding;
    /**
     * 3 when encoding (raw bytes per block), 4 when decoding (characters per block).
     */
    private int blockSize;
    /**
     * Scratch array of 4 bytes reused for every block's output, so each block overwrites the
     * previous one.
     */
    private byte[] outputBuffer;
    private int options;
    /**
     * Encoded characters written since the last line break; each block adds 4.
     */
    private int lineLength;
    /**
     * When true, both write methods forward bytes unchanged; the constructor starts it as false.
     */
    private boolean passThrough;
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[2];
        int index = 0;
        String str = "";
        int state = -1;
        decode:
        while (true) {
            char[] chars = str.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 24;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 36;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 48;
                        break;
                }
                chars[pos] = (char) (((char) key) ^ chars[pos]);
            }
            str = new String(chars).intern();
            switch (state) {
                case 0:
                    table[index] = str;
                    break decode;
                default:
                    table[index] = str;
                    index = 1;
                    str = "";
                    state = 0;
                    break;
            }
        }
        strings = table;
    }

    /**
     * Keeps the whole flags value in options so that the codec calls see the same settings that
     * picked the mode, line breaking and table here.
     */
    public Base64OutputStream(OutputStream outputStream, int flags) {
        super(outputStream);
        int flag = SdkState.flag;
        this.breakLines = (flags & 8) != 0;
        this.encoding = (flags & 1) != 0;
        this.blockSize = this.encoding ? 3 : 4;
        this.buffer = new byte[this.blockSize];
        this.bufferLength = 0;
        this.lineLength = 0;
        this.passThrough = false;
        this.outputBuffer = new byte[4];
        this.options = flags;
        this.alphabet = Base64Codec.getDecodeTable(flags);
        if (Logger.strictMode) {
            int nextFlag = flag + 1;
            SdkState.flag = nextFlag;
        }
    }

    /**
     * In encode mode a full buffer of 3 bytes is emitted as 4 characters. In decode mode skipped
     * bytes are dropped, accepted ones are buffered, and a full buffer of 4 is decoded. A byte
     * whose table entry is below -5 raises IOException.
     */
    @Override
    public void write(int value) throws IOException {
        int flag = SdkState.flag;
        if (this.passThrough) {
            this.out.write(value);
            return;
        }
        if (this.encoding) {
            this.buffer[this.bufferLength++] = (byte) value;
            if (this.bufferLength < this.blockSize) {
                return;
            }
            this.out.write(Base64Codec.encode3to4(this.outputBuffer, this.buffer, this.blockSize, this.options));
            this.lineLength += 4;
            // Example: with breakLines, 19 blocks give 76 characters, so a newline follows every
            // 57 input bytes.
            if (this.breakLines && this.lineLength >= 76) {
                this.out.write(10);
                this.lineLength = 0;
            }
            this.bufferLength = 0;
            if (flag == 0) {
                return;
            }
        }
        // Table entries above -5 are decodable symbols; exactly -5 is skipped, anything else is rejected.
        if (this.alphabet[value & 127] > (byte) -5) {
            this.buffer[this.bufferLength++] = (byte) value;
            if (this.bufferLength < this.blockSize) {
                return;
            }
            // decodeBlock returns how many bytes it produced, and only that many are written,
            // because the 4-byte scratch array can hold stale bytes past that count.
            int length = Base64Codec.decodeBlock(this.buffer, 0, this.outputBuffer, 0, this.options);
            this.out.write(this.outputBuffer, 0, length);
            this.bufferLength = 0;
            if (flag == 0) {
                return;
            }
        }
        if (this.alphabet[value & 127] != (byte) -5) {
            throw new IOException(strings[1]);
        }
    }

    /**
     * Sends each byte through write(int) so that block grouping and line breaks come out the same
     * however the caller splits its data. Offset and length are not checked here, so a bad range
     * surfaces as an array index exception.
     */
    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        int flag = SdkState.flag;
        if (this.passThrough) {
            this.out.write(bytes, offset, length);
            return;
        }
        int index = 0;
        while (index < length) {
            write(bytes[offset + index]);
            index++;
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Does nothing when no bytes are buffered. In encode mode a final 1 or 2 bytes go to the codec
     * with their real count and are written out. In decode mode 1 to 3 leftover characters cannot
     * form a block and raise IOException.
     */
    public void flushRemaining() throws IOException {
        if (this.bufferLength > 0) {
            if (this.encoding) {
                this.out.write(Base64Codec.encode3to4(this.outputBuffer, this.buffer, this.bufferLength, this.options));
                this.bufferLength = 0;
                if (SdkState.flag == 0) {
                    return;
                }
            }
            throw new IOException(strings[0]);
        }
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the wrapped stream even when flushing the last block throws.
        try {
            flushRemaining();
        } finally {
            super.close();
        }
        // Reached only after a successful close; clearing buffer and out means any later write on
        // this instance fails instead of writing.
        this.buffer = null;
        this.out = null;
    }
}
