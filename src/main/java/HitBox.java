/**
 * A list of boxes or tile shapes: a kind (collision mask bits) and a rectangle of x, y, width and
 * height in pixels each.
 */
public final class HitBox {
    public int count;
    public byte[] kinds = new byte[0];
    public byte[][] rects = new byte[0][];

    public final void addShape(int kind, int data, byte[] rect) {
        setBox(count, kind, rect);
    }

    public final void setBox(int index, int kind, byte[] rect) {
        if (index >= count) {
            byte[] newKinds = new byte[index + 1];
            byte[][] newRects = new byte[index + 1][];
            System.arraycopy(kinds, 0, newKinds, 0, count);
            System.arraycopy(rects, 0, newRects, 0, count);
            for (int i = count; i < index; i++) {
                newRects[i] = new byte[4];
            }
            kinds = newKinds;
            rects = newRects;
            count = index + 1;
        }
        kinds[index] = (byte) kind;
        rects[index] = rect;
    }

    public final HitBox copy() {
        HitBox box = new HitBox();
        for (int i = 0; i < count; i++) {
            box.setBox(i, kinds[i], new byte[] {rects[i][0], rects[i][1], rects[i][2], rects[i][3]});
        }
        return box;
    }

    /**
     * Turns the shapes into the given tile variant: bit 0 flips them upside down and bit 1
     * mirrors them, about the tile centre (half sizes in 8.8 fixed point).
     */
    public final void prepareVariant(int variant, int halfW, int halfH) {
        for (int i = 0; i < count; i++) {
            byte[] r = rects[i];
            if ((variant & 1) != 0) {
                r[1] = (byte) ((halfH >> 7) - r[1] - r[3]);
            }
            if ((variant & 2) != 0) {
                r[0] = (byte) ((halfW >> 7) - r[0] - r[2]);
            }
        }
    }

    public final int x(int i) {
        return rects[i][0];
    }

    public final int y(int i) {
        return rects[i][1];
    }

    public final int width(int i) {
        return rects[i][2] & 255;
    }

    public final int height(int i) {
        return rects[i][3] & 255;
    }

    /** Mirrored copy: every box flipped about x 0. */
    final HitBox mirror() {
        HitBox box = copy();
        for (int i = 0; i < count; i++) {
            box.rects[i][0] = (byte) (-rects[i][0] - (rects[i][2] & 255));
        }
        return box;
    }

    /** True if the segment from (x1, y1) to (x2, y2) touches the rectangle. */
    public static boolean intersectsLine(int x, int y, int w, int h, int x1, int y1, int x2, int y2) {
        // Liang-Barsky clipping of the segment against the rectangle, in 8.8 fractions of it.
        int t0 = 0;
        int t1 = 256;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int[] p = {-dx, dx, -dy, dy};
        int[] q = {x1 - x, x + w - 1 - x1, y1 - y, y + h - 1 - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                int t = (q[i] << 8) / p[i];
                if (p[i] < 0) {
                    if (t > t1) {
                        return false;
                    }
                    if (t > t0) {
                        t0 = t;
                    }
                } else {
                    if (t < t0) {
                        return false;
                    }
                    if (t < t1) {
                        t1 = t;
                    }
                }
            }
        }
        return true;
    }
}
