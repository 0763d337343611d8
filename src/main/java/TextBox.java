/*
 * setText splits the text at newlines and wraps each paragraph into width-limited lines held in a
 * Vector. update reads Input's per-frame key masks to move firstLine by a line or a page, and it
 * reports when the last page is dismissed. paint draws the lines from firstLine that fit, clipped
 * to the box, and restores the caller's clip afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A box of word-wrapped text that shows as many lines as fit and scrolls or pages on keys.
public class TextBox {
    private int kind;
    private int width;
    public int height;
    private int fillColor;
    private int outlineColor;
    private int borderFlags;
    // bit 1 (2): centre each line horizontally; bit 0 (1): centre the lines vertically
    public int alignment;
    // extra pixels between lines
    public int spacing;
    // scroll up one line, scroll down one line, next page, close on the last page
    public int[] keys = {4100, 8448, 262176, 262176};

    private Vector lines = new Vector();
    private int firstLine;

    public TextBox(int kind, int width, int height, int fillColor, int outlineColor, int borderFlags, int alignment) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.borderFlags = borderFlags;
        this.alignment = alignment;
    }

    public void clear() {
        lines.removeAllElements();
        firstLine = 0;
    }

    public void setText(String s) {
        clear();
        int start = 0;
        // Uses <= so a trailing newline yields a final empty line, and an empty string yields one
        // empty line.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            wrap(s.substring(start, end));
            start = end + 1;
        }
    }

    // Breaks one paragraph at spaces, or inside a word that is wider than the box.
    private void wrap(String p) {
        while (GraphicsHelper.measureString(p) > width) {
            int cut = -1;
            int space = p.indexOf(' ');
            // Keeps the last space whose prefix still fits, so each line takes as many whole words
            // as possible.
            while (space >= 0 && GraphicsHelper.measureString(p.substring(0, space)) <= width) {
                cut = space;
                space = p.indexOf(' ', space + 1);
            }
            // A space at index 0 is not used as a break, and that paragraph is cut by characters
            // instead.
            if (cut > 0) {
                lines.addElement(p.substring(0, cut));
                p = p.substring(cut + 1);
            } else {
                // Starts at one character, so every line takes at least one character even if it
                // alone overflows. This makes sure the loop ends.
                cut = 1;
                while (GraphicsHelper.measureString(p.substring(0, cut + 1)) <= width) {
                    cut++;
                }
                lines.addElement(p.substring(0, cut));
                p = p.substring(cut);
            }
        }
        lines.addElement(p);
    }

    private int visibleLines() {
        // n lines need n × fontHeight + (n - 1) × spacing. With height 50, font 12 and spacing 2,
        // 52 / 14 gives 3, and the result is never below 1.
        return Math.max(1, (height + spacing) / (GraphicsHelper.fontHeight + spacing));
    }

    // Returns true when keys[3] is pressed on the last page.
    public boolean update() {
        int visible = visibleLines();
        boolean more = firstLine + visible < lines.size();
        if (Input.wasPressed(keys[0]) && firstLine > 0) {
            firstLine--;
        } else if (Input.wasPressed(keys[1]) && more) {
            firstLine++;
        } else if (more) {
            if (Input.wasPressed(keys[2])) {
                // Paging can go past the last full page. With 7 lines and 3 visible, firstLine
                // goes 0, 3, 6, and the last page shows one line.
                firstLine += visible;
            }
        } else if (Input.wasPressed(keys[3])) {
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int x, int y) {
        int lineStep = GraphicsHelper.fontHeight + spacing;
        int count = Math.min(visibleLines(), lines.size() - firstLine);
        int ly = y;
        if ((alignment & 1) != 0) {
            // Centres only the lines actually shown, with no spacing after the last one.
            ly += (height - (count * lineStep - spacing)) >> 1;
        }
        int anchor = (alignment & 2) != 0 ? 16 : 20;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, which is saved above and restored after
        // drawing.
        g.clipRect(x, y, width, height);
        for (int i = 0; i < count; i++) {
            GraphicsHelper.drawAlignedText(g, (String) lines.elementAt(firstLine + i), fillColor, outlineColor,
                    x, ly, width, GraphicsHelper.fontHeight, borderFlags, anchor);
            ly += lineStep;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
