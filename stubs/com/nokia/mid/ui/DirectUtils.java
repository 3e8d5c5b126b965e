// Stand-in for the Nokia UI API's DirectUtils (no registry serves it): hands out a DirectGraphics
// that draws ARGB 4-4-4-4 pixels through Graphics.drawRGB, flipped horizontally for manipulation 8192.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12 & 15) * 17 : 255;
                        int target = manipulation == 8192 ? width - 1 - col : col;
                        argb[row * width + target] = a << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
