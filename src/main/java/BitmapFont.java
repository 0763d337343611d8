/*
 * Holds images in the order they are added and draws them by index through GraphicsHelper, rotated
 * or anchored within a box. Width and height come straight from the stored image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A list of images (glyphs, tiles or frames) drawn by index.
public class BitmapFont {
    private Image[] images = new Image[0];

    public void addImage(Image img) {
        // The array grows by exactly one slot on each add. The new image's index therefore equals
        // the count before the add, and n adds copy about n²/2 references.
        Image[] grown = new Image[images.length + 1];
        System.arraycopy(images, 0, grown, 0, images.length);
        grown[images.length] = img;
        images = grown;
    }

    public int glyphWidth(int i) {
        return images[i].getWidth();
    }

    public int glyphHeight(int i) {
        return images[i].getHeight();
    }

    public void drawTile(Graphics g, int i, int x, int y, int rotation) {
        GraphicsHelper.drawImageRotated(g, images[i], x, y, rotation);
    }

    public void drawFrame(Graphics g, int i, int x, int y, int w, int h, int rotation, int anchor) {
        GraphicsHelper.drawImageAligned(g, images[i], x, y, w, h, rotation, anchor);
    }
}
