/*
 * Parses a packed font blob into spacing metrics, a character-to-glyph table and a glyph sprite,
 * then measures and draws text one glyph part at a time. parseData fills two parallel arrays
 * (character keys and sprite part numbers) and sorts them together, because every later lookup is
 * a binary search over the keys. Multi-line text goes through wrapText, which returns {first char,
 * last char, pixel width} spans; drawWrappedLines, drawLines and drawLinesWithIcons then place
 * those spans row by row through drawLineSpan and drawChar. Single-line text skips wrapping and
 * goes through drawTextChars.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public Sprite glyphs;
    public int cellHeight;
    public int lineSpacing;
    public int charSpacing;
    public int spaceWidth;
    /**
     * Sprite part number for each entry; it stays index-aligned with charKeys, and the sort keeps
     * the two aligned.
     */
    private short[] charIndices;
    private char[] charKeys;
    public static short formatVersion = 2;
    public static final int LINE_WIDTH = 2;

    public static BitmapFont fromBytes(byte[] data) {
        return parseData(data);
    }

    /**
     * Layout: one skipped byte, four signed bytes (cellHeight, lineSpacing, charSpacing,
     * spaceWidth), an int count, then count pairs of char and short. pos counts the bytes consumed
     * so the sprite can read from where the table ends; with count 3, pos = 5 + 4 + 3*4 = 21. On
     * any exception the trace is printed and the partly filled font is still returned.
     */
    private static BitmapFont parseData(byte[] data) {
        BitmapFont font = new BitmapFont();
        int pos = 0;
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bin);
            in.readByte();
            pos++;
            font.cellHeight = in.readByte();
            pos++;
            font.lineSpacing = in.readByte();
            pos++;
            font.charSpacing = in.readByte();
            pos++;
            font.spaceWidth = in.readByte();
            pos++;
            int count = in.readInt();
            pos += 4;
            font.charKeys = new char[count];
            font.charIndices = new short[count];
            for (int k = 0; k < count; k++) {
                font.charKeys[k] = in.readChar();
                pos += 2;
                font.charIndices[k] = in.readShort();
                pos += 2;
            }
            font.glyphs = new Sprite(data, pos);
            // Sorting must follow loading, since findCharIndex assumes ascending keys.
            font.sortChars();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    private void sortChars() {
        quickSort(0, this.charKeys.length - 1);
    }

    /**
     * Partitions around the middle key, moving i right and j left and swapping out-of-place pairs.
     * Each swap moves the key and its part number together so the mapping survives. Both sides
     * recurse until i passes j.
     */
    private void quickSort(int low, int high) {
        int i = low;
        int j = high;
        char pivot = this.charKeys[(low + high) / 2];
        while (true) {
            if (this.charKeys[i] >= pivot || i >= high) {
                while (pivot < this.charKeys[j] && j > low) {
                    j--;
                }
                if (i <= j) {
                    char tmpKey = this.charKeys[i];
                    short tmpVal = this.charIndices[i];
                    this.charKeys[i] = this.charKeys[j];
                    this.charIndices[i] = this.charIndices[j];
                    this.charKeys[j] = tmpKey;
                    this.charIndices[j] = tmpVal;
                    i++;
                    j--;
                }
                if (i > j) {
                    if (low < j) {
                        quickSort(low, j);
                    }
                    if (i < high) {
                        quickSort(i, high);
                        return;
                    }
                    return;
                }
            } else {
                i++;
            }
        }
    }

    public final void setGlyphMode(int mode) {
        this.glyphs.setFrame(mode);
    }

    public final short[][] wrapAndDraw(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        return wrapAndDrawChars(g, text.toCharArray(), x, y, width, height, anchor);
    }

    public final short[][] wrapAndDrawChars(Graphics g, char[] chars, int x, int y, int width, int height, int anchor) {
        short[][] lines = wrapText(chars, width);
        return drawWrappedLines(g, chars, x, y, width, height, anchor, lines);
    }

    public final int drawText(Graphics g, String text, int x, int y, int anchor) {
        return drawTextChars(g, text.toCharArray(), x, y, anchor);
    }

    /**
     * With a TOP anchor y gains a full cell height, the same offset the wrapped-line drawers add
     * to their start row. For a left anchor textWidth stays 0 and the first loop adds up width
     * while drawing, including a trailing charSpacing. RIGHT and HCENTER measure first (no
     * trailing spacing), shift x, and then advance x in the second loop.
     */
    private int drawTextChars(Graphics g, char[] chars, int x, int y, int anchor) {
        int textWidth = 0;
        if ((anchor & Graphics.TOP) != 0) {
            y += this.cellHeight;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineSpacing;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += this.cellHeight / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            textWidth = measureText(chars);
            x -= textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            textWidth = measureText(chars);
            x -= textWidth / 2;
        }
        if (textWidth == 0) {
            for (int i = 0; i < chars.length; i++) {
                textWidth += drawChar(g, chars[i], x + textWidth, y) + this.charSpacing;
            }
        } else {
            for (int i = 0; i < chars.length; i++) {
                x += drawChar(g, chars[i], x, y) + this.charSpacing;
            }
        }
        return textWidth;
    }

    /**
     * Draws a scrolled window of already wrapped lines: rows visibleStart up to visibleStart +
     * visibleCount, with the end clamped to the line count. posX is moved to the right edge or the
     * centre so drawLineSpan can subtract all or half of each span's width. Zero-width rows draw
     * nothing but still take up vertical space.
     */
    public final void drawLines(Graphics g, char[] allChars, short[][] lines, int posX, int posY, int lineWidth, int anchor, int visibleStart, int visibleCount) {
        int end = visibleStart + visibleCount;
        if (end > lines.length) {
            end = lines.length;
        }
        int y = posY + this.cellHeight;
        if ((anchor & Graphics.RIGHT) != 0) {
            posX += lineWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            posX += lineWidth / 2;
        }
        for (int row = visibleStart; row < end; row++) {
            if (lines[row][2] != 0) {
                drawLineSpan(g, allChars, posX, y, anchor, lines[row]);
            }
            y += this.lineSpacing + this.cellHeight;
        }
    }

    public final void drawLinesWithIcons(Graphics g, char[] allChars, short[][] lines, int left, int top, int width, int anchor, int visibleStart, int visibleCount) {
        int lineX;
        int icon = 0;
        int iconCount = 0;
        int end = visibleStart + visibleCount;
        if (end > lines.length) {
            end = lines.length;
        }
        int y = top + this.cellHeight;
        if ((anchor & Graphics.RIGHT) != 0) {
            lineX = left + width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            lineX = left + (width / 2);
        } else {
            lineX = left;
        }
        for (int row = visibleStart; row < end; row++) {
            if (lines[row][2] != 0) {
                // a '~' followed by a digit replaces the line with that bubble icon
                for (int i = lines[row][0]; i < lines[row][1] + 1; i++) {
                    if (allChars[i] == '~') {
                        iconCount++;
                        // The character after '~' is read as a decimal number; if a line holds
                        // several markers, the last one sets the icon.
                        icon = Integer.valueOf(allChars[i + 1] + "").intValue();
                    }
                }
                // A marked line draws the bubble image and icon frame instead of its text, at a
                // fixed x and vertically centred on the row.
                if (iconCount != 0) {
                    g.drawImage(GameCanvas.blueBubbleImage, 88, y + (GameCanvas.blueBubbleImage.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.bubblesSprites.drawFrame(g, icon, GameCanvas.now, 88, y + (GameCanvas.blueBubbleImage.getHeight() >> 1), true);
                    iconCount = 0;
                } else {
                    drawLineSpan(g, allChars, lineX, y, anchor, lines[row]);
                }
            }
            y += this.lineSpacing + this.cellHeight;
        }
    }

    /**
     * Fits rows into the box: with height 50 and cellHeight 12, 50/12 = 4, and the remainder of 2
     * drops that to 3 rows. The count is then capped by the number of lines. With VCENTER the
     * block is centred using totalH; with BOTTOM it ends at y. Only the first visibleCount lines
     * are drawn, and the full array is returned.
     */
    private short[][] drawWrappedLines(Graphics g, char[] chars, int x, int y, int width, int height, int anchor, short[][] lines) {
        int visibleCount = height / this.cellHeight;
        if (visibleCount > 1 && height % this.cellHeight != 0) {
            visibleCount--;
        }
        if (lines.length < visibleCount) {
            visibleCount = lines.length;
        }
        int totalH = visibleCount == 1 ? visibleCount * this.cellHeight : visibleCount * (this.lineSpacing + this.cellHeight);
        int startY = (anchor & Graphics.BOTTOM) != 0 ? y - totalH : (anchor & Graphics.VCENTER) != 0 ? (y + this.cellHeight) + ((height - totalH) >> 1) : y + this.cellHeight;
        if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        }
        int currentY = startY;
        for (int i = 0; i < visibleCount; i++) {
            if (lines[i][2] != 0) {
                drawLineSpan(g, chars, x, currentY, anchor, lines[i]);
            }
            currentY += this.lineSpacing + this.cellHeight;
        }
        return lines;
    }

    /**
     * Draws chars span[0] through span[1] inclusive. The width stored in span[2] has the trailing
     * charSpacing already removed, so centring and right alignment use the true ink width.
     */
    private void drawLineSpan(Graphics g, char[] chars, int x, int y, int anchor, short[] span) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= span[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= span[2] / 2;
        }
        for (int i = span[0]; i < span[1] + 1; i++) {
            x += drawChar(g, chars[i], x, y) + this.charSpacing;
        }
    }

    /**
     * A space advances by spaceWidth without drawing; a character missing from the table draws
     * nothing and advances 0, so only charSpacing is added after it.
     */
    private int drawChar(Graphics g, char ch, int x, int y) {
        if (ch == ' ') {
            return this.spaceWidth;
        }
        int idx = findCharIndex(ch, 0, this.charKeys.length - 1);
        if (idx == -1) {
            return 0;
        }
        this.glyphs.drawPart(g, this.charIndices[idx], x, y, (byte) 0);
        return this.glyphs.getPartWidth(this.charIndices[idx]);
    }

    // Each line is {first char index, last char index, pixel width}.
    public final short[][] wrapText(char[] chars, int width) {
        Vector lines = new Vector();
        short[] line = new short[3];
        line[0] = 0;
        line[1] = 0;
        line[2] = 0;
        for (int i = 0; i < chars.length; i++) {
            // Collects one word up to a space or newline. Each char counts its glyph width plus
            // charSpacing, so glyphs 4 and 5 wide with spacing 1 give 11. The for loop's i++ then
            // steps over the delimiter.
            int segmentWidth = 0;
            while (i < chars.length && chars[i] != '\n' && chars[i] != ' ') {
                segmentWidth += measureChar(chars[i]) + this.charSpacing;
                i++;
            }
            // The first word on an empty line is always taken, even if it is wider than width.
            // Later words need the line plus a space plus the word to stay strictly below width.
            if (line[2] == 0) {
                line[1] = (short) (i - 1);
                line[2] += segmentWidth;
            } else if (line[2] + this.spaceWidth + this.charSpacing + segmentWidth < width) {
                line[1] = (short) (i - 1);
                line[2] += this.spaceWidth + this.charSpacing + segmentWidth;
            } else {
                lines.addElement(line);
                line = new short[3];
                // A wrapped line begins two chars after the previous line's last char, skipping
                // the single space between them.
                line[0] = (short) (((short[]) lines.elementAt(lines.size() - 1))[1] + 2);
                line[1] = (short) (i - 1);
                line[2] = (short) segmentWidth;
            }
            // A newline closes the current line, even when empty, and opens a new one at the
            // following char with zero width.
            if (i < chars.length && chars[i] == '\n') {
                lines.addElement(line);
                line = new short[3];
                line[0] = (short) (i + 1);
                line[1] = (short) (i + 1);
                line[2] = 0;
            }
        }
        // Keeps the last line's indices within the array. For empty input both clamps turn -1 into
        // 0, giving one {0,0,0} line.
        if (line[0] > chars.length - 1) {
            line[0] = (short) (chars.length - 1);
        }
        if (line[1] > chars.length - 1) {
            line[1] = (short) (chars.length - 1);
        }
        if (line[0] < 0) {
            line[0] = 0;
        }
        if (line[1] < 0) {
            line[1] = 0;
        }
        lines.addElement(line);
        short[][] result = new short[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            short[] srcLine = (short[]) lines.elementAt(i);
            result[i] = new short[3];
            result[i][0] = srcLine[0];
            result[i][1] = srcLine[1];
            // Drops the spacing counted after the last glyph; in the example above, 11 becomes 10.
            result[i][2] = srcLine[2] >= this.charSpacing ? (short) (srcLine[2] - this.charSpacing) : (short) 0;
        }
        return result;
    }

    /**
     * Matches wrapText's trimmed width: spacing is added only between glyphs, never after the last
     * one.
     */
    private int measureText(char[] chars) {
        if (chars.length < 1) {
            return 0;
        }
        int total = measureChar(chars[0]);
        for (int i = 1; i < chars.length; i++) {
            total += measureChar(chars[i]) + this.charSpacing;
        }
        return total;
    }

    private int measureChar(char ch) {
        if (ch == ' ') {
            return this.spaceWidth;
        }
        int idx = findCharIndex(ch, 0, this.charKeys.length - 1);
        if (idx < 0) {
            return 0;
        }
        return this.glyphs.getPartWidth(this.charIndices[idx]);
    }

    /**
     * Recursive binary search over the sorted keys; returns -1 when the range empties.
     */
    private int findCharIndex(char ch, int start, int end) {
        if (end < start) {
            return -1;
        }
        int mid = (start + end) / 2;
        if (this.charKeys[mid] == ch) {
            return mid;
        }
        if (ch < this.charKeys[mid]) {
            return findCharIndex(ch, start, mid - 1);
        }
        return findCharIndex(ch, mid + 1, end);
    }
}
