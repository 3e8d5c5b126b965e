// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only the call that
// app.ui.Sprite makes, for 4444 pixels and the horizontal flip.
package com.nokia.mid.ui;

public interface DirectGraphics {
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
