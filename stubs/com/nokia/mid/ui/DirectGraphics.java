/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no package
 * registry serves. It holds only the calls GraphicsHelper makes; DirectUtils supplies an
 * implementation built on plain MIDP 2.0 Graphics for running the game under MicroEmu.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    // manipulation: 0, 8192 (horizontal flip), 16384 (vertical flip), 90/180/270 (counter-clockwise
    // rotation) or a flip plus 90.
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    // argbColor's top byte is the alpha.
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    // format 4444 only: one short per pixel, ARGB with 4 bits each.
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    // format 4444 only; manipulation 0 only.
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
