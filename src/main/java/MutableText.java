/*
 * Keeps a growable char buffer with an explicit length, so text can be rebuilt in place from
 * strings, bytes, chars, another instance or decimal numbers. A backslash starts a three-char
 * escape that draws as one glyph. countWidth and escapedLength convert between raw chars and drawn
 * glyphs. cachedLength stores the glyph count of the whole text, so each method that changes the
 * text either resets it to -1 or sets it to a known count.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MutableText {
    public char[] chars;
    public short length;
    /**
     * A value of -1 means the whole-text glyph count has not been computed since the last change.
     */
    private short cachedLength = -1;

    public MutableText(int capacity) {
        ensureCapacity(capacity);
    }

    public MutableText(String text) {
        setText(text);
    }

    /**
     * Reads a short length prefix, then that many bytes or that many Java chars.
     */
    public MutableText(DataInputStream in, boolean useByteBuf) throws IOException {
        if (useByteBuf) {
            byte[] buf = new byte[in.readShort()];
            in.readFully(buf);
            setBytes(buf, 0, 0, buf.length);
            return;
        }
        ensureCapacity(in.readShort());
        // This is valid only because the buffer was just allocated at exactly the requested size.
        this.length = (short) this.chars.length;
        this.cachedLength = -1;
        for (int i = 0; i < this.length; i++) {
            this.chars[i] = in.readChar();
        }
    }

    public final void ensureCapacity(int capacity) {
        // Grows to exactly the requested capacity with no spare room, and copies only the first
        // length chars.
        if (this.chars == null || this.chars.length < capacity) {
            char[] newBuf = new char[capacity];
            if (this.chars != null) {
                System.arraycopy(this.chars, 0, newBuf, 0, this.length);
            }
            this.chars = newBuf;
        }
    }

    public final void setText(String text) {
        ensureCapacity(text.length());
        text.getChars(0, (this.length = (short) text.length()), this.chars, 0);
        this.cachedLength = -1;
    }

    public final void setNumber(int value) {
        setNumber(value, 0);
    }

    public final void setNumber(int value, int padWidth) {
        this.length = (short) writeDecimal(value, padWidth, 0);
        // Decimal digits contain no backslash, so the glyph count equals the length and can be
        // cached directly.
        this.cachedLength = this.length;
    }

    public final void setBytes(byte[] src, int destOffset, int srcOffset, int count) {
        ensureCapacity(destOffset + count);
        for (int i = 0; i < count; i++) {
            int b = src[srcOffset + i];
            // Bytes are read as unsigned, so -1 becomes 255.
            this.chars[destOffset + i] = (char) (b >= 0 ? b : 256 + b);
        }
        this.length = (short) (destOffset + count);
        this.cachedLength = -1;
    }

    public final void setChars(char[] src, int destOffset, int srcOffset, int count) {
        ensureCapacity(destOffset + count);
        System.arraycopy(src, srcOffset, this.chars, destOffset, count);
        this.length = (short) (destOffset + count);
        this.cachedLength = -1;
    }

    public final void copyFrom(MutableText other) {
        ensureCapacity(other.length);
        this.length = other.length;
        // Copying the cache is valid because the text is copied with it.
        this.cachedLength = other.cachedLength;
        System.arraycopy(other.chars, 0, this.chars, 0, this.length);
    }

    public final void appendText(String text) {
        int textLen = text.length();
        ensureCapacity(this.length + textLen);
        text.getChars(0, textLen, this.chars, this.length);
        this.length += textLen;
        this.cachedLength = -1;
    }

    public final void appendChar(char c) {
        ensureCapacity(this.length + 1);
        this.chars[this.length++] = c;
        this.cachedLength = -1;
    }

    public final void appendNumber(int value) {
        appendNumber(value, 0);
    }

    public final void appendNumber(int value, int padWidth) {
        this.length += writeDecimal(value, padWidth, this.length);
        this.cachedLength = -1;
    }

    // Each backslash escape spans three characters but draws as one glyph.
    public final int countWidth(int offset, int count) {
        // The cache only answers queries that cover the whole text.
        if (offset == 0 && count == this.length && this.cachedLength != -1) {
            return this.cachedLength;
        }
        int width = count;
        int i = offset;
        int remaining = count;
        while (remaining-- != 0) {
            if (this.chars[i++] == '\\') {
                width--;
                // Each backslash takes two off the width, or only one when it is the last char in
                // the range. For example, "a\3b" over 4 chars gives 4 - 2 = 2.
                if (remaining != 0) {
                    width--;
                }
            }
        }
        if (offset == 0 && count == this.length) {
            this.cachedLength = (short) width;
        }
        return width;
    }

    /**
     * Returns how many raw chars hold width glyphs starting at offset. A backslash skips itself
     * and its mark digit, and the base char then counts as the glyph, so "\3b" with width 1 gives
     * 3. It stops early at the end of the text.
     */
    public final int escapedLength(int offset, int width) {
        int count = 0;
        int remaining = width;
        while (remaining != 0 && offset != this.length) {
            if (this.chars[offset++] != '\\') {
                remaining--;
                count++;
            } else {
                offset++;
                count += 2;
            }
        }
        return count;
    }

    public final void truncate(int newLength) {
        // Clamps the new length to the capacity and never grows the buffer.
        this.length = (short) (newLength <= this.chars.length ? newLength : this.chars.length);
        this.cachedLength = -1;
    }

    public final int indexOf(int ch, int offset, int count) {
        while (count-- != 0) {
            if (this.chars[offset] == ch) {
                return offset;
            }
            offset++;
        }
        return -1;
    }

    /**
     * Scans backward from offset, including it, across count chars.
     */
    public final int lastIndexOf(int ch, int offset, int count) {
        while (count-- != 0) {
            if (this.chars[offset] == ch) {
                return offset;
            }
            offset--;
        }
        return -1;
    }

    private int writeDecimal(int value, int padWidth, int offset) {
        // Reserves padWidth chars, or 10 when unpadded, which is enough for the digits of any
        // positive int.
        ensureCapacity(offset + (padWidth != 0 ? padWidth : 10));
        int v = value;
        if (padWidth != 0) {
            // The padded form writes digits from the right end, then fills the rest with zeros.
            // For example, value 7 with padWidth 3 gives "007".
            int pos = (offset + padWidth) - 1;
            do {
                int digit = v % 10;
                v /= 10;
                this.chars[pos--] = (char) ('0' + digit);
            } while (v != 0);
            for (int pos3 = pos + 1; pos3 != offset; pos3--) {
                this.chars[pos3 - 1] = '0';
            }
            return padWidth;
        }
        int count = 0;
        int writePos = offset;
        // The unpadded form writes digits least significant first, then reverses them in place.
        // For example, 120 is written as "021" and one swap gives "120".
        do {
            int digit2 = v % 10;
            v /= 10;
            this.chars[writePos] = (char) ('0' + digit2);
            writePos++;
            count++;
        } while (v != 0);
        int left = offset;
        int right = (offset + count) - 1;
        for (int half = count >> 1; half != 0; half--) {
            char tmp = this.chars[left];
            this.chars[left] = this.chars[right];
            this.chars[right] = tmp;
            left++;
            right--;
        }
        return count;
    }
}
