import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GraphicsHelper {
    public static MIDlet app;
    public static int screenHeight = 66;
    public static boolean paused = false;
    public static int maxScreenHeight = 208;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int loadProgress;

    // -- rotation code lookup for DirectGraphics --
    private static final short[] rotationCodes = new short[] {
        0, 16384, 8192, 180, 16474, 270, 90, 8282
    };

    public static Font font;
    public static int fontHeight;

    // -- cached resources, keyed by resource path --
    private static Hashtable imageCache;
    private static Hashtable dataCache;

    // -- current frame (images/data) --
    private static Image[] frameImages;
    public static byte[][] frameData;

    private static Image scratchImage;
    private static Random random;

    static {
        setFontSize(8);
        imageCache = new Hashtable();
        dataCache = new Hashtable();
        random = new Random();
        buildCrcTable();
    }

    // Uses a local stub connection for "sms://" addresses; the message is only built, never sent.
    public static final int sendSms(String text, String address) {
        int result = -1;
        try {
            String url = new StringBuffer("sms://").append(address).toString();
            XConnection stubConnection = new XConnection();
            Connection connection;
            if (url.startsWith("sms")) {
                connection = stubConnection;
            } else {
                connection = Connector.open(url);
            }
            MessageConnection conn = (MessageConnection) connection;
            TextMessage message = (TextMessage) new XMessage();
            message.setPayloadText(text);
            result = 1;
            System.out.println("someuser cracked");
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            if (result == 1) {
                result = 0;
            }
        }
        return result;
    }

    public static final void fillRectColor(Graphics gr, int x, int y, int w, int h, int color) {
        if ((color & -16777216) == -16777216) {
            gr.setColor(color);
            gr.fillRect(x, y, w, h);
        } else if ((color & -16777216) != 0) {
            DirectUtils.getDirectGraphics(gr).fillPolygon(
                new int[]{x, x, x+w-1, x+w-1}, 0,
                new int[]{y, y+h-1, y+h-1, y}, 0, 4, color);
        }
    }

    public static final void drawRectBorder(Graphics gr, int x, int y, int w, int h, int thickness, int color) {
        fillRectColor(gr, x, y, w - thickness, thickness, color);
        fillRectColor(gr, x + w - thickness, y, thickness, h - thickness, color);
        fillRectColor(gr, x + thickness, y + h - thickness, w - thickness, thickness, color);
        fillRectColor(gr, x, y + thickness, thickness, h - thickness, color);
    }

    public static final void drawImageClipped(Graphics gr, Image img, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        int oldClipX = gr.getClipX();
        int oldClipY = gr.getClipY();
        int oldClipW = gr.getClipWidth();
        int oldClipH = gr.getClipHeight();
        gr.clipRect(dstX, dstY, w, h);
        gr.drawImage(img, dstX - srcX, dstY - srcY, 20);
        gr.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static final void drawImageRotated(Graphics gr, Image img, int x, int y, int rotation) {
        if (rotation == 0) {
            gr.drawImage(img, x, y, 20);
        } else {
            DirectUtils.getDirectGraphics(gr).drawImage(img, x, y, 20, rotationCodes[rotation]);
        }
    }

    // scale is fixed point, 256 = 1.0
    public static final void drawImageScaled(Graphics gr, Image img, int px, int py, int pw, int ph, int dstX, int dstY, int scale) {
        Image scaled = scaleImage(img, px, py, pw, ph, scale);
        drawImageClipped(gr, scaled, 0, 0, (pw * scale) >> 8, (ph * scale) >> 8, dstX, dstY);
    }

    public static void drawImageAligned(Graphics gr, Image img, int x, int y, int w, int h, int rotation, int anchor) {
        int rw;
        int rh;
        if (rotation < 4) {
            rw = img.getWidth();
            rh = img.getHeight();
        } else {
            rw = img.getHeight();
            rh = img.getWidth();
        }
        int dx = (anchor & 4) != 0 ? x
               : (anchor & 8) != 0 ? x + w - rw
               : x + ((w - rw) >> 1);
        int dy = (anchor & 16) != 0 ? y
               : (anchor & 32) != 0 ? y + h - rh
               : y + ((h - rh) >> 1);
        drawImageRotated(gr, img, dx, dy, rotation);
    }

    public static void drawImageTiled(Graphics gr, Image img, int x, int y, int w, int h, int rotation) {
        int rw;
        int rh;
        if (rotation < 4) {
            rw = img.getWidth();
            rh = img.getHeight();
        } else {
            rw = img.getHeight();
            rh = img.getWidth();
        }
        int cols = (w + rw - 1) / rw;
        int rows = (h + rh - 1) / rh;
        int oldClipX = gr.getClipX();
        int oldClipY = gr.getClipY();
        int oldClipW = gr.getClipWidth();
        int oldClipH = gr.getClipHeight();
        gr.clipRect(x, y, w, h);
        int startX = x;
        for (int row = 0; row < rows; row++) {
            int curX = startX;
            for (int col = 0; col < cols; col++) {
                drawImageRotated(gr, img, curX, y, rotation);
                curX += rw;
            }
            y += rh;
        }
        gr.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static final void setFontSize(int size) {
        if (font == null || font.getSize() != size) {
            font = Font.getFont(0, 0, size);
            fontHeight = font.getHeight();
        }
    }

    public static final int measureString(String s) {
        return font.stringWidth(s);
    }

    // borderFlags: one bit per cell of the 3x3 neighbourhood in which the outline is drawn
    private static void drawOutlinedText(Graphics gr, String text, int x, int y, int fillColor, int outlineColor, int borderFlags) {
        gr.setFont(font);
        if (borderFlags != 0) {
            gr.setColor(outlineColor);
            for (int yy = y - 1; yy <= y + 1; yy++) {
                for (int xx = x - 1; xx <= x + 1; xx++) {
                    if ((borderFlags & 1) != 0) {
                        gr.drawString(text, xx, yy, 20);
                    }
                    borderFlags >>= 1;
                }
            }
        }
        gr.setColor(fillColor);
        gr.drawString(text, x, y, 20);
    }

    public static final void drawAlignedText(Graphics gr, String text, int fillColor, int outlineColor, int x, int y, int w, int h, int borderFlags, int anchor) {
        int textW = measureString(text);
        int dx = (anchor & 4) != 0 ? x
               : (anchor & 8) != 0 ? x + w - textW
               : x + ((w - textW) >> 1);
        int dy = (anchor & 16) != 0 ? y
               : (anchor & 32) != 0 ? y + h - fontHeight
               : y + ((h - fontHeight) >> 1);
        drawOutlinedText(gr, text, dx, dy, fillColor, outlineColor, borderFlags);
    }

    private static void drawBitmapText(Graphics gr, BitmapFont bf, char firstChar, int spacing, String s, int x, int y) {
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            int idx = s.charAt(i) - firstChar;
            bf.drawTile(gr, idx, cx, y, 0);
            cx += bf.glyphWidth(idx) + spacing;
        }
    }

    public static final void drawBitmapTextAligned(Graphics gr, BitmapFont bf, char firstChar, int spacing, String s, int x, int y, int w, int h, int anchor) {
        int textW = (bf.glyphWidth(0) + spacing) * s.length() - spacing;
        int textH = bf.glyphHeight(0);
        int dx = (anchor & 4) != 0 ? x
               : (anchor & 8) != 0 ? x + w - textW
               : x + ((w - textW) >> 1);
        int dy = (anchor & 16) != 0 ? y
               : (anchor & 32) != 0 ? y + h - textH
               : y + ((h - textH) >> 1);
        drawBitmapText(gr, bf, firstChar, spacing, s, dx, dy);
    }

    public static final void drawBitmapTextAlignedAlt(Graphics gr, BitmapFont bf, char firstChar, int spacing, String s, int x, int y, int w, int h, int anchor) {
        int textW = bf.glyphWidth(0);
        int textH = (bf.glyphHeight(0) + spacing) * s.length() - spacing;
        int dx = (anchor & 4) != 0 ? x
               : (anchor & 8) != 0 ? x + w - textW
               : x + ((w - textW) >> 1);
        int dy = (anchor & 16) != 0 ? y
               : (anchor & 32) != 0 ? y + h - textH
               : y + ((h - textH) >> 1);
        drawBitmapTextVertical(gr, bf, firstChar, spacing, s, dx, dy);
    }

    private static void drawBitmapTextVertical(Graphics gr, BitmapFont bf, char firstChar, int spacing, String s, int x, int y) {
        int cy = y;
        for (int i = 0; i < s.length(); i++) {
            int idx = s.charAt(i) - firstChar;
            bf.drawTile(gr, idx, x, cy, 0);
            cy += bf.glyphHeight(idx) + spacing;
        }
    }

    public static final String decodeUtf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            try {
                return new String(data, "UTF8");
            } catch (Exception e2) {
                return null;
            }
        }
    }

    public static final String[] splitBytes(byte[] data, char delimiter) {
        return splitString(decodeUtf8(data), delimiter);
    }

    public static final String[] newEmptyStrings(int count) {
        String[] arr = new String[count];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = "";
        }
        return arr;
    }

    private static String[] splitString(String s, char delimiter) {
        Vector parts = new Vector();
        int start = 0;
        int end = 0;
        while (end < s.length()) {
            end = s.indexOf(delimiter, start);
            if (end == -1) {
                end = s.length();
            }
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static final void loadResources(String path, int mode, int progStart, int progEnd) {
        try {
            InputStream is = app.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            if (mode == 1) {
                int size = 0;
                while (is.read() != -1) {
                    size++;
                }
                is.close();
                byte[] data = new byte[size];
                is = app.getClass().getResourceAsStream(path);
                dis = new DataInputStream(is);
                dis.readFully(data);
                dataCache.put(path, data);
                try {
                    imageCache.put(path, Image.createImage(path));
                    Thread.yield();
                } catch (Exception e) {
                }
            } else {
                int count = dis.readShort();
                frameData = new byte[count][];
                frameImages = new Image[count];
                // every stored byte is offset by (count * 2 + 1)
                int key = (count << 1) + 1;
                for (int i = 0; i < count; i++) {
                    int len = dis.readShort();
                    frameData[i] = new byte[len];
                    dis.readFully(frameData[i]);
                    for (int j = len - 1; j >= 0; j--) {
                        frameData[i][j] -= key;
                    }
                    try {
                        frameImages[i] = createImageFromBytes(frameData[i]);
                        Thread.yield();
                    } catch (Exception e2) {
                    }
                    loadProgress = progStart + (i * (progEnd - progStart)) / count;
                }
                dataCache.put(path, frameData);
                imageCache.put(path, frameImages);
            }
            is.close();
        } catch (Exception e3) {
        }
        loadProgress = progEnd;
    }

    public static final byte[][] restoreResources(String path) {
        frameData = (byte[][]) dataCache.get(path);
        frameImages = (Image[]) imageCache.get(path);
        return frameData;
    }

    public static void releaseFrames() {
        frameData = null;
    }

    public static final Image getFrameImage(int index) {
        return frameImages[index];
    }

    private static Image createImageFromBytes(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    // nearest-neighbour scaling of a region; scale is fixed point, 256 = 1.0
    private static Image scaleImage(Image img, int x, int y, int w, int h, int scale) {
        short[] srcPixels = new short[w * h];
        if (scratchImage == null || scratchImage.getWidth() < w || scratchImage.getHeight() < h) {
            scratchImage = null;
            scratchImage = Image.createImage(w, h);
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(scratchImage.getGraphics());
        dg.drawImage(img, -x, -y, 20, 0);
        dg.getPixels(srcPixels, 0, w, 0, 0, w, h, 4444);
        int destW = (w * scale) >> 8;
        int destH = (h * scale) >> 8;
        short[] destPixels = new short[destW * destH];
        for (int row = 0; row < destH; row++) {
            int srcRow = ((row << 8) / scale) * w;
            int destRow = row * destW;
            for (int col = 0; col < destW; col++) {
                int srcCol = (col << 8) / scale;
                destPixels[destRow + col] = srcPixels[srcRow + srcCol];
            }
        }
        if (scratchImage.getWidth() < destW || scratchImage.getHeight() < destH) {
            scratchImage = null;
            scratchImage = Image.createImage(destW, destH);
        }
        dg = DirectUtils.getDirectGraphics(scratchImage.getGraphics());
        dg.drawPixels(destPixels, true, 0, destW, 0, 0, destW, destH, 0, 4444);
        return scratchImage;
    }

    public static final byte[] getResourceBytes(String path) {
        return (byte[]) dataCache.get(path);
    }

    public static final byte[] copyFrame(int index) {
        byte[] copy = new byte[frameData[index].length];
        System.arraycopy(frameData[index], 0, copy, 0, frameData[index].length);
        return copy;
    }

    public static final byte[] getFrame(int index) {
        return frameData[index];
    }

    public static final byte[] getResourceFrame(String path, int index) {
        byte[][] arr = (byte[][]) dataCache.get(path);
        return arr[index];
    }

    public static final byte[] loadRecord() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("Assassin-T", true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public static final void saveRecord(byte[] data) {
        try {
            RecordStore.deleteRecordStore("Assassin-T");
            RecordStore store = RecordStore.openRecordStore("Assassin-T", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final int[] computeRotatedRect(int x, int y, int w, int h, int anchorX, int anchorY, int rotation) {
        int halfW = w >> 1;
        int halfH = h >> 1;
        int dx = x + halfW - anchorX;
        int dy = y + halfH - anchorY;
        if (rotation >= 4) {
            int tmp = w;
            w = h;
            h = tmp;
            halfW = w >> 1;
            halfH = h >> 1;
        }
        switch (rotation) {
            case 0:
                break;
            case 1:
                y = anchorY - dy - halfH;
                break;
            case 2:
                x = anchorX - dx - halfW;
                break;
            case 3:
                x = anchorX - dx - halfW;
                y = anchorY - dy - halfH;
                break;
            case 4:
                x = anchorX + dy - halfW;
                y = anchorY + dx - halfH;
                break;
            case 5:
                x = anchorX - dy - halfW;
                y = anchorY + dx - halfH;
                break;
            case 6:
                x = anchorX + dy - halfW;
                y = anchorY - dx - halfH;
                break;
            case 7:
                x = anchorX - dy - halfW;
                y = anchorY - dx - halfH;
                break;
        }
        return new int[]{x, y, w, h};
    }

    public static final byte[] insertBytes(byte[] src, int pos, int count) {
        int srcLen = src.length;
        byte[] dest = new byte[srcLen + count];
        System.arraycopy(src, 0, dest, 0, pos);
        if (count > 0) {
            System.arraycopy(src, pos, dest, pos + count, srcLen - pos);
        } else {
            System.arraycopy(src, pos - count, dest, pos, srcLen + count - pos);
        }
        return dest;
    }

    public static final int[] insertInts(int[] src, int pos, int count) {
        int srcLen = src.length;
        int[] dest = new int[srcLen + count];
        System.arraycopy(src, 0, dest, 0, pos);
        if (count > 0) {
            System.arraycopy(src, pos, dest, pos + count, srcLen - pos);
        } else {
            System.arraycopy(src, pos - count, dest, pos, srcLen + count - pos);
        }
        return dest;
    }

    public static final short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] << 8 & 65280) | (data[offset + 1] & 255));
    }

    public static final int readIntAt(byte[] data, int offset) {
        return (data[offset] << 24 & -16777216) | (data[offset + 1] << 16 & 16711680) | (data[offset + 2] << 8 & 65280) | (data[offset + 3] & 255);
    }

    public static boolean hasBits(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setBitFlag(int value, boolean enabled, int mask) {
        return enabled ? (value | mask) : (value & ~mask);
    }

    public static int mergeBits(int value, int bits, int mask, int shift) {
        return (value & ~mask) | ((bits << shift) & mask);
    }

    public static int randomRange(int min, int max) {
        return ((random.nextInt() >>> 1) % (max - min + 1)) + min;
    }

    // CRC-32 lookup table (polynomial 0xEDB88320)
    private static final int[] buildCrcTable() {
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0)
                    crc = (crc >>> 1) ^ -306674912;
                else
                    crc >>>= 1;
            }
            table[n] = crc;
        }
        return table;
    }
}
