// Makes the game's binary resources in src/main/resources: the bitmap font (glyphs rendered
// from a system font), flat placeholder art (bubbles, backgrounds, the three sprite files),
// silent sounds and the 40 level files. Run from the project root:
//   java tools/ResourceGenerator.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ResourceGenerator {
    /**
     * Relative to the working directory, so main must run from the project root; write() throws if
     * the folder is missing.
     */
    static final String OUT = "src/main/resources/";
    // the seven bubble colours of GameCanvas.bubbleColors: six colours and the grey of a lost chain
    static final int[] COLORS = {0xE03030, 0xE0D030, 0x3060E0, 0x30C040, 0xA040D0, 0xF08020, 0x808080};

    /**
     * Writes the font, seven bubble PNGs, backgrounds 1.png to 4.png, the three sprite files,
     * 0.mid to 7.mid and level0.dat to level39.dat, overwriting each existing file.
     */
    public static void main(String[] args) throws IOException {
        // Set before font() first touches AWT, so glyphs can be rendered with no display.
        System.setProperty("java.awt.headless", "true");
        font();
        // Each bubble is a 14 by 14 disc of palette index 1 on index 0. Entry 0 is 0 and so
        // transparent, while entry 1 gets full alpha even though COLORS hold no alpha byte.
        for (int c = 0; c < COLORS.length; c++) write("bubble" + c + ".png", png(disc(14, 1), 14, 14, new int[]{0, COLORS[c]}));
        int[] backgrounds = {0x102040, 0x103020, 0x301020, 0x202020};
        // An all-zero image with a one-entry palette whose alpha byte is FF: entry 0 stays opaque,
        // so each background is one flat colour over all 176 by 208 pixels.
        for (int b = 0; b < backgrounds.length; b++) write((b + 1) + ".png", png(new byte[176 * 208], 176, 208, new int[]{0xFF000000 | backgrounds[b]}));
        // bom.bin: part 0 wildcard, sequence 1 fireball, sequence 2 colour bomb
        write("bom.bin", imageSprite(new int[]{0, 0xFFFFFF, 0xFF4000, 0x000000},
                new byte[][]{disc(14, 1), disc(14, 2), disc(14, 3)}, new int[]{14, 14, 14}, new int[]{14, 14, 14}));
        // bubbles.bin: sequences 0-8 power-up marks, 9-11 goal icons
        int[] marks = {0, 0xFFFFFF, 0x000000, 0xFF00FF, 0x00FFFF, 0xFFFF00, 0xFF8080, 0x80FF80, 0x8080FF, 0xFF8000};
        byte[][] images = new byte[12][];
        int[] widths = new int[12], heights = new int[12];
        for (int i = 0; i < 12; i++) {
            // Nine 6-pixel marks in palette indices 1 to 9, then three 10-pixel icons in indices 1
            // to 3. For example, i = 10 gives a 10 by 10 disc of index 1 + 1 % 3 = 2, which is
            // black in marks.
            int size = i < 9 ? 6 : 10;
            images[i] = disc(size, i < 9 ? 1 + i : 1 + (i - 9) % 3);
            widths[i] = heights[i] = size;
        }
        write("bubbles.bin", imageSprite(marks, images, widths, heights));
        write("explosion.bin", explosionSprite());
        for (int s = 0; s < 8; s++) write(s + ".mid", silentMidi());
        for (int l = 0; l < 40; l++) write("level" + l + ".dat", level(l));
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) { out.write(data); }
    }

    // a disc of palette index colour on index 0 (transparent)
    static byte[] disc(int size, int colour) {
        // A pixel is set when its centre lies within size / 2 of the image centre. For size 14,
        // pixel (0, 0) has its centre 6.5 off on each axis, 84.5 squared against 49, so the
        // corners stay index 0.
        byte[] pixels = new byte[size * size];
        double r = size / 2.0;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if ((x + 0.5 - r) * (x + 0.5 - r) + (y + 0.5 - r) * (y + 0.5 - r) <= r * r) pixels[y * size + x] = (byte) colour;
        return pixels;
    }

    static void font() throws IOException {
        // If this family is not installed, AWT maps the name to a default font, and the glyph
        // widths and height change with it.
        Font awt = new Font("DejaVu Sans", Font.PLAIN, 9);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(awt);
        // One height for every glyph, ascent plus descent, with each glyph drawn on a baseline at
        // the ascent.
        int height = metrics.getAscent() + metrics.getDescent();
        List<Character> chars = new ArrayList<>();
        // Printable ASCII from '!' to '~', 94 characters; space gets no glyph.
        for (char c = 33; c < 127; c++) chars.add(c);
        byte[][] glyphs = new byte[chars.size()][];
        int[] widths = new int[chars.size()], heights = new int[chars.size()];
        for (int i = 0; i < glyphs.length; i++) {
            // At least 1, so a character of zero width still has an image.
            int w = Math.max(1, metrics.charWidth(chars.get(i)));
            BufferedImage image = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setFont(awt);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(chars.get(i)), 0, metrics.getAscent());
            glyphs[i] = new byte[w * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < w; x++)
                    if ((image.getRGB(x, y) >>> 24) > 100) glyphs[i][y * w + x] = 1;
            widths[i] = w;
            heights[i] = height;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(height);
        out.writeByte(2);
        out.writeByte(0);
        out.writeByte(3);
        // Then the character-to-glyph map: one char and one short index per character, in glyph
        // order.
        out.writeInt(chars.size());
        for (int i = 0; i < chars.size(); i++) {
            out.writeChar(chars.get(i));
            out.writeShort(i);
        }
        // centred false stands each glyph on the drawing point, raised by its full height.
        out.write(imageSprite(new int[]{0, 0xFFFFFF}, glyphs, widths, heights, false));
        write("font.bin", bytes.toByteArray());
    }

    static byte[] imageSprite(int[] palette, byte[][] images, int[] widths, int[] heights) throws IOException {
        return imageSprite(palette, images, widths, heights, true);
    }

    // Sprite's image format: sizes, PNG header/palette/end shared, one IDAT a image, parts, sequences
    static byte[] imageSprite(int[] palette, byte[][] images, int[] widths, int[] heights, boolean centred) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(images.length);
        for (int i = 0; i < images.length; i++) {
            out.writeByte(widths[i]);
            out.writeByte(heights[i]);
        }
        byte[] header = concat(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10}, chunk("IHDR", ihdr(0, 0, 3)));
        byte[] pal = paletteChunks(palette);
        byte[] end = chunk("IEND", new byte[0]);
        byte[][] idats = new byte[images.length][];
        // The byte length of the biggest IDAT chunk, written ahead of the chunks.
        int largest = 0;
        for (int i = 0; i < images.length; i++) {
            idats[i] = chunk("IDAT", deflate(images[i], widths[i], heights[i], 1));
            largest = Math.max(largest, idats[i].length);
        }
        // Header, palette and end are each prefixed by their int length.
        for (byte[] part : new byte[][]{header, pal, end}) {
            out.writeInt(part.length);
            out.write(part);
        }
        out.writeInt(largest);
        for (byte[] idat : idats) {
            out.writeInt(idat.length);
            out.write(idat);
        }
        out.writeByte(0);
        parts(out, widths, heights, centred);
        return bytes.toByteArray();
    }

    // one part an image (centred on the drawing point, or a glyph standing on it), one one-frame sequence a part
    static void parts(DataOutputStream out, int[] widths, int[] heights, boolean centred) throws IOException {
        // Parts first: their count, one short i + 1 per part, then for each part the image index
        // and x and y offsets as signed bytes. Centred offsets are truncated halves, so width 13
        // gives -6 and width 14 gives -7; a glyph gets 0 and minus its height.
        out.writeShort(widths.length);
        for (int i = 0; i < widths.length; i++) out.writeShort(i + 1);
        for (int i = 0; i < widths.length; i++) {
            out.writeByte(i);
            out.writeByte(centred ? -widths[i] / 2 : 0);
            out.writeByte(centred ? -heights[i] / 2 : -heights[i]);
        }
        // Sequences in the same layout, each one frame of image i, with the bytes 30 and 0 written
        // for every frame.
        out.writeShort(widths.length);
        for (int i = 0; i < widths.length; i++) out.writeShort(i + 1);
        for (int i = 0; i < widths.length; i++) {
            out.writeByte(i);
            out.writeByte(30);
            out.writeByte(0);
        }
    }

    // Sprite's pixel format: one 14x14 image, a palette frame a bubble colour, 4444 pixels in runs
    static byte[] explosionSprite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(1);
        out.writeByte(14);
        out.writeByte(14);
        // One palette frame per COLORS entry, seven in all.
        out.writeByte(COLORS.length);
        out.writeByte(2);
        out.writeByte(4);
        for (int colour : COLORS) {
            out.writeShort(0);
            // Entry 0 is 0, fully transparent. Entry 1 keeps the top four bits of each channel
            // under full alpha, so 0xE03030 becomes 0xFE33.
            out.writeShort(0xF000 | (colour >> 12 & 0xF00) | (colour >> 8 & 0xF0) | (colour >> 4 & 0xF));
        }
        // Clearing a 10-pixel disc set two pixels in leaves a ring about two pixels thick in index
        // 1.
        byte[] ring = disc(14, 1);
        byte[] inner = disc(10, 1);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                if (inner[y * 10 + x] != 0) ring[(y + 2) * 14 + x + 2] = 0;
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        // Runs of equal pixels continue across row ends and are capped at 16, so the length minus
        // one fits the high four bits and the index the low four. For example, 20 transparent
        // pixels in a row become 0xF0 then 0x30.
        for (int i = 0; i < ring.length; ) {
            int run = 1;
            while (i + run < ring.length && ring[i + run] == ring[i] && run < 16) run++;
            runs.write((run - 1) << 4 | ring[i]);
            i += run;
        }
        out.writeInt(runs.size());
        // The single image's runs start at offset 0.
        out.writeInt(0);
        out.write(runs.toByteArray());
        parts(out, new int[]{14}, new int[]{14}, true);
        return bytes.toByteArray();
    }

    static byte[] png(byte[] pixels, int w, int h, int[] palette) throws IOException {
        // A complete indexed PNG of bit depth 8, with palette and transparency.
        return concat(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10}, chunk("IHDR", ihdr(w, h, 3)), paletteChunks(palette),
                chunk("IDAT", deflate(pixels, w, h, 1)), chunk("IEND", new byte[0]));
    }

    static byte[] ihdr(int w, int h, int colourType) {
        // Width and height big-endian, then bit depth 8, the colour type, and zeros for
        // compression, filter and interlace.
        return new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, (byte) colourType, 0, 0, 0};
    }

    // PLTE and tRNS: entry 0 transparent unless it carries alpha
    static byte[] paletteChunks(int[] palette) throws IOException {
        byte[] rgb = new byte[palette.length * 3];
        byte[] alpha = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            rgb[i * 3] = (byte) (palette[i] >> 16);
            rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
            rgb[i * 3 + 2] = (byte) palette[i];
            // Only entry 0 can be transparent, and every other entry gets alpha 255 whatever its
            // top byte; {0, 0xE03030} yields alpha 0 then 255.
            alpha[i] = (byte) (i == 0 && (palette[i] >>> 24) == 0 ? 0 : 255);
        }
        return concat(chunk("PLTE", rgb), chunk("tRNS", alpha));
    }

    static byte[] deflate(byte[] pixels, int w, int h, int bytesPerPixel) {
        // Each scanline is led by filter byte 0, so a 14 by 14 image at one byte a pixel needs 14
        // * 15 = 210 raw bytes.
        byte[] raw = new byte[h * (w * bytesPerPixel + 1)];
        for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w * bytesPerPixel, raw, y * (w * bytesPerPixel + 1) + 1, w * bytesPerPixel);
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        // One deflate call into a buffer 64 bytes larger than the raw data; only the length it
        // reports is copied out.
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        // writeBytes keeps the low byte of each char, which suits the four ASCII chunk types.
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, hence offset 4 and data.length + 4
        // bytes.
        crc.update(bytes.toByteArray(), 4, data.length + 4);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) bytes.write(part);
        return bytes.toByteArray();
    }

    // a standard MIDI file of one track that holds only its end
    static byte[] silentMidi() {
        // Header chunk of length 6: format 0, one track, 96 ticks per quarter note. The track's
        // four bytes are delta time 0 and the end-of-track meta event FF 2F 00.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    // loadLevel's format; goal kinds in turn; a serpentine path sampled every 11 pixels below the shooter
    static byte[] level(int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(index % 4);
        int goal = index % 4;
        out.writeByte(goal);
        // Each goal kind writes its own value. For level 5 (goal 1) that is 60 + 10 = 70; goal 0
        // also writes index / 4 % 4 first.
        switch (goal) {
            case 0: out.writeByte(index / 4 % 4); out.writeInt(10 + index); break;
            case 1: out.writeInt(60 + index * 2); break;
            case 2: out.writeInt(40 + index * 2); break;
            default: out.writeInt(300 + index * 40); break;
        }
        // For level 5: rows 4, margin 10 + 1 * 8 = 18 and gap 144 / 3 = 48, so the rows lie at y
        // 40, 88, 136 and 184. rows is at least 3, so gap never divides by zero.
        int rows = 3 + index % 4;
        int margin = 10 + index / 4 % 3 * 8;
        int top = 40, bottom = 184;
        int gap = (bottom - top) / (rows - 1);
        List<int[]> corners = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            int y = top + r * gap;
            boolean right = r % 2 == 0;
            // Even rows run left to right and odd rows right to left, and each row's end joins the
            // next row's start vertically, giving one serpentine polyline.
            corners.add(new int[]{right ? margin : 176 - margin, y});
            corners.add(new int[]{right ? 176 - margin : margin, y});
        }
        List<int[]> points = new ArrayList<>();
        double carry = 0;
        for (int c = 0; c + 1 < corners.size(); c++) {
            int[] a = corners.get(c), b = corners.get(c + 1);
            double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // carry keeps the spacing at 11 across corners. Level 5's first row is 140 long and is
            // sampled at 0 to 132; d stops at 143, so the next segment starts at 3.
            double d = carry;
            for (; d < length; d += 11) points.add(new int[]{(int) Math.round(a[0] + (b[0] - a[0]) * d / length), (int) Math.round(a[1] + (b[1] - a[1]) * d / length)});
            carry = d - length;
        }
        // The last corner is added so the path always ends at its true end, whatever spacing is
        // left over.
        points.add(corners.get(corners.size() - 1));
        out.writeShort(points.size());
        for (int[] p : points) {
            out.writeShort(p[0]);
            out.writeShort(p[1]);
        }
        // One point between each pair of rows, at x 60 and 116 in turn and y halfway down the gap;
        // for level 5 the first is (60, 64).
        out.writeShort(rows - 1);
        for (int r = 0; r + 1 < rows; r++) {
            out.writeShort(r % 2 == 0 ? 60 : 116);
            out.writeShort(top + r * gap + gap / 2);
        }
        return bytes.toByteArray();
    }
}
