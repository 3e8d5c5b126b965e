package app.ui;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Sprite data in the pixel format, read and drawn as GameCanvas reads the explosion: sizes, offsets
// and part ids of 128 and more.
public class SpriteTest {
    static final int BLUE = 0xFF0000FF;

    // one frame of cells red and blue (4 bits of run, 4 of cell); each sprite one row of runs of cell `cells[i]`
    static byte[] pixelSprite(boolean extended, int[] widths, int[] cells, int partSprite, int partX) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Sizes and part values go through value(): one byte in plain data, a short in extended
        // data.
        out.writeByte(1);
        out.writeByte(extended ? 1 : 0);
        out.writeShort(widths.length);
        for (int width : widths) {
            value(out, extended, width);
            value(out, extended, 1);
        }
        out.writeByte(2);
        out.writeByte(1);
        out.writeByte(4);
        out.writeShort(0xFF00);
        out.writeShort(0xF00F);
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        int[] starts = new int[widths.length];
        for (int i = 0; i < widths.length; i++) {
            starts[i] = runs.size();
            for (int left = widths[i]; left > 0; left -= 16) {
                // The high nibble holds run length minus 1 and the low nibble the cell, so runs
                // are at most 16. A width of 200 makes 12 runs of 16 and one of 8.
                runs.write((Math.min(left, 16) - 1) << 4 | cells[i]);
            }
        }
        out.writeInt(runs.size());
        // This is the start of each sprite's runs within the run block.
        for (int start : starts) {
            out.writeInt(start);
        }
        out.write(runs.toByteArray());
        out.writeShort(1);
        out.writeShort(1);
        value(out, extended, partSprite);
        value(out, extended, partX);
        value(out, extended, 0);
        out.writeShort(1);
        out.writeShort(1);
        out.write(new byte[]{0, 10, 0});
        return bytes.toByteArray();
    }

    static void value(DataOutputStream out, boolean extended, int value) throws IOException {
        if (extended) {
            out.writeShort(value);
        } else {
            out.writeByte(value);
        }
    }

    static int[] drawPart(Sprite sprite, int width) {
        Image image = Image.createImage(width, 1);
        sprite.drawPart(image.getGraphics(), 0, 0, 0, (byte) 0);
        int[] argb = new int[width];
        image.getRGB(argb, 0, width, 0, 0, width, 1);
        return argb;
    }

    @Test
    public void sizesOffsetsAndIdsOf128AndMoreAreReadUnsignedWhereTheyCannotBeNegative() throws IOException {
        Phone.start();

        // extended data: a sprite 200 wide, drawn 200 to the right
        Sprite wide = new Sprite(pixelSprite(true, new int[]{200}, new int[]{1}, 0, 200), 0, false);
        assertEquals(200, wide.getWidth(0));
        int[] row = drawPart(wide, 420);
        // Offset and width of 200 both read unsigned put blue at 200 to 399. 199 and 400 keep the
        // untouched white, -1.
        assertEquals(BLUE, row[200]);
        assertEquals(BLUE, row[399]);
        assertEquals(-1, row[199]);
        assertEquals(-1, row[400]);

        // plain data: a part showing sprite 129, the only blue one
        int[] widths = new int[130], cells = new int[130];
        java.util.Arrays.fill(widths, 1);
        cells[129] = 1;
        Sprite many = new Sprite(pixelSprite(false, widths, cells, 129, 0), 16, false);
        // Sprite 129 would sign-extend as a byte to a negative id. Only sprite 129 is blue, so a
        // blue pixel shows it was read unsigned.
        assertEquals(BLUE, drawPart(many, 2)[0]);
    }
}
