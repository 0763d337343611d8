/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry
 * serves. getDirectGraphics wraps a MIDP 2.0 Graphics in a DirectGraphics that does its work with
 * drawRegion / createRGBImage; getPixels reads the target image of MicroEmu's Graphics by reflection.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    private static final class Impl implements DirectGraphics {
        // Index i is the manipulation code that gives the picture of MIDP Sprite transform i
        // (TRANS_NONE, TRANS_MIRROR_ROT180, TRANS_MIRROR, TRANS_ROT180, TRANS_MIRROR_ROT270,
        // TRANS_ROT90, TRANS_ROT270, TRANS_MIRROR_ROT90), the same table as GraphicsHelper.rotationCodes.
        private static final int[] MANIPULATIONS = {0, 16384, 8192, 180, 16474, 270, 90, 8282};

        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform = 0;
            for (int i = 0; i < MANIPULATIONS.length; i++) {
                if (MANIPULATIONS[i] == manipulation) {
                    transform = i;
                }
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        // Scanline fill over the bounding box, vertices and edges inclusive. Each row is filled
        // from its leftmost to its rightmost edge crossing, which is exact for convex polygons
        // (the callers pass rectangles).
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minX = Math.min(minX, xPoints[i] + xOffset);
                maxX = Math.max(maxX, xPoints[i] + xOffset);
                minY = Math.min(minY, yPoints[i] + yOffset);
                maxY = Math.max(maxY, yPoints[i] + yOffset);
            }
            int w = maxX - minX + 1;
            int h = maxY - minY + 1;
            int[] buffer = new int[w * h];
            for (int y = minY; y <= maxY; y++) {
                int left = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    int j = (i + 1) % nPoints;
                    int x0 = xPoints[i] + xOffset;
                    int y0 = yPoints[i] + yOffset;
                    int x1 = xPoints[j] + xOffset;
                    int y1 = yPoints[j] + yOffset;
                    if (y < Math.min(y0, y1) || y > Math.max(y0, y1)) {
                        continue;
                    }
                    if (y0 == y1) {
                        left = Math.min(left, Math.min(x0, x1));
                        right = Math.max(right, Math.max(x0, x1));
                    } else {
                        int x = x0 + (y - y0) * (x1 - x0) / (y1 - y0);
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
                int row = (y - minY) * w - minX;
                for (int x = left; x <= right; x++) {
                    buffer[row + x] = argbColor;
                }
            }
            drawArgb(buffer, w, h, minX, minY, true);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            Image target;
            try {
                // MicroEmu's Graphics for an image (J2SEDisplayGraphics) has a public getImage().
                target = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
            } catch (Exception e) {
                throw new RuntimeException("DirectGraphics.getPixels: cannot reach the Graphics' image: " + e);
            }
            int[] argb = new int[width * height];
            target.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8
                            | (p >> 12 & 15) << 4 | (p >> 4 & 15));
                }
            }
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int a = transparency ? (p >> 12 & 15) * 17 : 255;
                    argb[row * width + col] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
                }
            }
            drawArgb(argb, width, height, x, y, transparency);
        }

        // MicroEmu 2.0.4's Graphics.drawRGB writes straight into the target image, ignoring the
        // translation, the clip and the alpha, so the pixels go through an RGB image instead.
        private void drawArgb(int[] argb, int width, int height, int x, int y, boolean alpha) {
            g.drawImage(Image.createRGBImage(argb, width, height, alpha), x, y, 20);
        }
    }
}
