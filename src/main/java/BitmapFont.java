/*
 * Renders text from a sheet of fixed-size glyphs, with optional small marks drawn above glyphs.
 * load reads a font description resource and maps each character to a sheet cell, and it must run
 * before any drawing. drawText and drawCentered pass a MutableText buffer to drawChars, which
 * draws one glyph at a time under a per-glyph clip. drawWrapped splits text into lines using
 * MutableText's escape-aware counting, then calls drawChars for each line.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image sheet;
    private short[] glyphX;
    private short[] glyphY;
    /**
     * Holds five x/y pairs of sheet offsets, one pair per mark digit.
     */
    private short[] digitOffsets;
    public int glyphWidth;
    private int glyphHeight;
    private int digitHeight;
    private int baseline;
    private int altBaseline;
    public int letterSpacing;
    public int lineSpacing;
    private int firstChar;

    public BitmapFont() {
        this.lineSpacing = 1;
        this.digitOffsets = new short[10];
    }

    public final int getLineHeight() {
        return this.glyphHeight - this.baseline;
    }

    /**
     * The resource holds, in order: first char, char count, glyph width and height, and signed
     * letter spacing. Next comes the mark height, followed by two signed baselines and ten mark
     * offsets only when that height is non-zero. After that come 32-bit presence masks.
     */
    public final void load(int fontId, Image src) throws IOException {
        this.glyphX = null;
        this.glyphY = null;
        this.sheet = src;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(fontId).append(".fnt").toString()));
        this.firstChar = in.read();
        int charCount = in.read();
        this.glyphX = new short[charCount];
        this.glyphY = new short[charCount];
        this.glyphWidth = in.read();
        this.glyphHeight = in.read();
        this.letterSpacing = (byte) in.read();
        this.digitHeight = in.read();
        if (this.digitHeight != 0) {
            this.baseline = (byte) in.read();
            this.altBaseline = (byte) in.read();
            for (int i = 0; i < 10; i++) {
                this.digitOffsets[i] = (short) in.readUnsignedByte();
            }
        }
        // Bits are read most significant first. Bits before the first set bit use no character
        // slot. After that bit, every bit uses a slot, and a clear bit leaves its character at
        // cell 0,0. A row wraps only when posX equals the sheet width exactly.
        boolean startOfRow = false;
        int idx = 0;
        short posX = 0;
        short posY = 0;
        while (idx != charCount) {
            int maskWord = in.readInt();
            int bit = 32;
            while (bit-- != 0) {
                if ((maskWord & (1 << bit)) != 0) {
                    startOfRow = true;
                    this.glyphX[idx] = posX;
                    this.glyphY[idx] = posY;
                    posX = (short) (posX + this.glyphWidth);
                    if (posX == this.sheet.getWidth()) {
                        posX = 0;
                        posY = (short) (posY + this.glyphHeight);
                    }
                }
                if (startOfRow) {
                    idx++;
                    if (idx == charCount) {
                        break;
                    }
                }
            }
        }
        in.close();
    }

    public final int measure(MutableText str) {
        return measure(str, 0, str.length);
    }

    public final int measure(MutableText str, int offset, int len) {
        int logicalLen = str.countWidth(offset, len);
        // For example, 3 glyphs of width 8 with spacing 1 give 3*8 + 2*1 = 26 pixels.
        return (logicalLen * this.glyphWidth) + ((logicalLen - 1) * this.letterSpacing);
    }

    public final int drawCentered(Graphics g, int y, MutableText str) {
        return drawChars(g, g.getClipX() + ((g.getClipWidth() - measure(str)) >> 1), y, str.chars, 0, str.length);
    }

    public final int drawText(Graphics g, int x, int y, MutableText str) {
        return drawChars(g, x, y, str.chars, 0, str.length);
    }

    public final int drawChars(Graphics g, int startX, int y, char[] chars, int offset, int length) {
        int x = startX;
        int oldClipY = g.getClipY();
        int oldClipH = g.getClipHeight();
        int oldClipX = g.getClipX();
        int oldClipW = g.getClipWidth();
        // The glyph row is fixed here. From this point y is reused as the vertical offset of the
        // mark.
        int drawY = y - this.baseline;
        int remaining = length;
        while (remaining-- != 0) {
            char c = chars[offset++];
            char highChar = 0;
            // Escape: backslash, mark digit, then the base character
            if (c == '\\') {
                highChar = chars[offset++];
                c = chars[offset++];
                // An escape takes three chars: the backslash, the mark digit and the base char.
                // Lowercase base chars use the alternate mark offset.
                y = c >= 'a' && c <= 'z' ? altBaseline : baseline;
            }
            boolean isSpecial = c == ' ' || c == '_';
            if (!isSpecial) {
                // A plain 'i' gets mark '3' added. The +2 here cancels the -2 below, so no extra
                // input is consumed.
                if (c == 'i' && highChar == 0) {
                    highChar = '3';
                    y = altBaseline;
                    remaining += 2;
                }
                g.setClip(x, drawY, glyphWidth, glyphHeight);
                int glyphIdx = c - firstChar;
                g.drawImage(sheet, x - glyphX[glyphIdx], drawY - glyphY[glyphIdx], 20);
            }
            if (highChar != 0) {
                g.setClip(x, drawY + y, glyphWidth, digitHeight);
                // The digit selects a pair in digitOffsets, so only digits 0 to 4 have offsets.
                int digit = (highChar - '0') << 1;
                g.drawImage(sheet, x - digitOffsets[digit], (drawY - digitOffsets[digit + 1]) + y, 20);
                remaining -= 2;
            }
            x += glyphWidth + letterSpacing;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // The returned x lies one letter spacing past the last glyph, ready for more text.
        return x;
    }

    public final int drawWrapped(Graphics g, int x, int y, int maxWidth, int maxHeight, MutableText str, int offset) {
        int startOffset;
        // Counts the glyphs that fit on a line. With width 100, glyph width 8 and spacing 1,
        // (100-8)/9+1 gives 11 glyphs, which take 98 pixels.
        int charsPerLine = ((maxWidth - this.glyphWidth) / (this.glyphWidth + this.letterSpacing)) + 1;
        int currentOffset = offset;
        int lineHeight = this.glyphHeight - this.baseline;
        short totalLen = str.length;
        int endY = y + maxHeight;
        char[] buf = str.chars;
        while (currentOffset < totalLen && y + lineHeight <= endY) {
            // Converts the glyph count into a raw char count so that no escape is split.
            int lineLen = str.escapedLength(currentOffset, charsPerLine);
            int breakPos = str.indexOf('>', currentOffset, lineLen);
            if (breakPos != -1) {
                lineLen = breakPos - currentOffset;
            } else if (currentOffset + lineLen != totalLen && (breakPos = str.lastIndexOf(' ', currentOffset + lineLen, lineLen)) != -1 && breakPos > currentOffset) {
                lineLen = breakPos - currentOffset;
            }
            // A negative x asks for the line to be centred within maxWidth, starting at -x.
            int drawX = x >= 0 ? x : -x + ((maxWidth - measure(str, currentOffset, lineLen)) >> 1);
            drawChars(g, drawX, y, buf, currentOffset, lineLen);
            currentOffset += lineLen;
            // Drops one space or '>' at the break so the next line does not start with it.
            if (currentOffset != totalLen && ((startOffset = buf[currentOffset]) == ' ' || startOffset == '>')) {
                currentOffset++;
            }
            y += lineHeight + this.lineSpacing;
        }
        // If the text did not fit in maxHeight, returns the offset to continue from. A return of 0
        // means all of the text fit.
        if (currentOffset < totalLen) {
            return currentOffset;
        }
        return 0;
    }
}
