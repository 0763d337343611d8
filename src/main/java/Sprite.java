import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated game object built from a definition. Position and velocity are 8.8 fixed point;
 * x and y are the whole pixels. Definition layout: image group, first image, image count, type,
 * layer, priority, flags (1 sprite collision, 2 tile collision, 4 hidden), param, box set count and per
 * set a box count and 5 bytes a box (kind, x, y, width, height), then the animation count and per
 * animation a frame count and 4 bytes a frame (image, x offset, y offset, box set).
 */
public final class Sprite {
    public short x;
    public short y;
    public int fixedX;
    public int fixedY;
    public int vx;
    public int vy;
    public int height;
    public byte type;
    public byte layer;
    public byte priority;
    public boolean visible = true;
    public boolean onScreen;
    public boolean spriteCollision = true;
    public boolean tileCollision = true;
    public byte action;
    public byte nextAction;
    public byte status;
    public byte mode;
    public int timer;
    public int delay;
    public byte frame;
    public byte animId;
    public byte param;
    public byte orientation;
    public byte direction = 1;
    public byte[] byteVars = new byte[3];
    public short[] shortVars = new short[1];
    public int[] intVars = new int[3];
    public HitBox boxes;
    public BitmapFont frames;

    private byte[][] animations;
    private HitBox[] boxSets;
    private HitBox[] mirroredSets;

    // 2x2 matrices (xx, xy, yx, yy) of the eight MIDP transforms
    private static final byte[][] MATRICES = {{1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};

    public static Sprite load(byte[] def, Image[] images, int offset) {
        Sprite s = new Sprite();
        s.frames = new BitmapFont();
        int first = offset + (def[1] & 255);
        for (int i = 0; i < (def[2] & 255); i++) {
            s.frames.addImage(images[first + i]);
        }
        s.type = def[3];
        s.layer = def[4];
        s.priority = def[5];
        s.spriteCollision = (def[6] & 1) != 0;
        s.tileCollision = (def[6] & 2) != 0;
        s.visible = (def[6] & 4) == 0;
        s.param = def[7];
        int pos = 8;
        s.boxSets = new HitBox[def[pos++]];
        s.mirroredSets = new HitBox[s.boxSets.length];
        for (int i = 0; i < s.boxSets.length; i++) {
            s.boxSets[i] = new HitBox();
            int count = def[pos++];
            for (int b = 0; b < count; b++, pos += 5) {
                s.boxSets[i].setBox(b, def[pos], new byte[] {def[pos + 1], def[pos + 2], def[pos + 3], def[pos + 4]});
            }
            s.mirroredSets[i] = s.boxSets[i].mirror();
        }
        s.animations = new byte[def[pos++]][];
        for (int i = 0; i < s.animations.length; i++) {
            s.animations[i] = new byte[(def[pos] & 255) * 4];
            System.arraycopy(def, pos + 1, s.animations[i], 0, s.animations[i].length);
            pos += 1 + s.animations[i].length;
        }
        s.setAnimation(0);
        return s;
    }

    public static Sprite create(byte[] def, Image[] images, short offset) {
        return load(def, images, offset);
    }

    public final Sprite copy() {
        Sprite s = new Sprite();
        s.x = x;
        s.y = y;
        s.fixedX = fixedX;
        s.fixedY = fixedY;
        s.vx = vx;
        s.vy = vy;
        s.height = height;
        s.type = type;
        s.layer = layer;
        s.priority = priority;
        s.visible = visible;
        s.onScreen = onScreen;
        s.spriteCollision = spriteCollision;
        s.tileCollision = tileCollision;
        s.action = action;
        s.nextAction = nextAction;
        s.status = status;
        s.mode = mode;
        s.timer = timer;
        s.delay = delay;
        s.frame = frame;
        s.animId = animId;
        s.param = param;
        s.orientation = orientation;
        s.direction = direction;
        s.byteVars = byteVars.clone();
        s.shortVars = shortVars.clone();
        s.intVars = intVars.clone();
        s.boxes = boxes;
        s.frames = frames;
        s.animations = animations;
        s.boxSets = boxSets;
        s.mirroredSets = mirroredSets;
        return s;
    }

    public static Sprite[] resize(Sprite[] src, int pos, int count) {
        Sprite[] dest = new Sprite[src.length + count];
        System.arraycopy(src, 0, dest, 0, pos);
        if (count > 0) {
            System.arraycopy(src, pos, dest, pos + count, src.length - pos);
        } else {
            System.arraycopy(src, pos - count, dest, pos, src.length + count - pos);
        }
        return dest;
    }

    public final void setPosition(int fx, int fy) {
        fixedX = fx;
        fixedY = fy;
        x = (short) (fx >> 8);
        y = (short) (fy >> 8);
    }

    public final void moveBy(int dx, int dy) {
        setPosition(fixedX + dx, fixedY + dy);
    }

    public final void applyVelocity() {
        moveBy(vx, vy);
    }

    public final void halt() {
        vx = 0;
        vy = 0;
    }

    /** One step of a thrown body: it moves by its velocity and gravity pulls it down. */
    public final void launch() {
        applyVelocity();
        vy += 512;
    }

    public final void finish() {
        status = 0;
    }

    public final void setAction(int a) {
        nextAction = (byte) a;
    }

    public final void setAnimation(int a) {
        setAnimationFrame(a, 0);
    }

    public final void setAnimationFrame(int a, int f) {
        animId = (byte) a;
        frame = (byte) f;
        showFrame();
    }

    /** Next frame, back to the first after the last. */
    public final void stepFrame() {
        frame = (byte) ((frame + 1) % (animations[animId].length >> 2));
        showFrame();
    }

    /** Next frame, holding the last; true once the last frame has been shown. */
    public final boolean animate() {
        if (frame + 1 < animations[animId].length >> 2) {
            frame++;
            showFrame();
            return false;
        }
        return true;
    }

    private int frameIndex() {
        return Math.max(0, Math.min(frame, (animations[animId].length >> 2) - 1)) << 2;
    }

    private void showFrame() {
        if (animations == null || animId >= animations.length) {
            return;
        }
        int f = frameIndex();
        int set = animations[animId][f + 3];
        boxes = orientation == 2 ? mirroredSets[set] : boxSets[set];
        height = frames.glyphHeight(animations[animId][f] & 255);
    }

    /** The current image's x, y, width and height around the position. */
    public final int[] getBounds() {
        int f = frameIndex();
        int image = animations[animId][f] & 255;
        int w = frames.glyphWidth(image);
        int dx = animations[animId][f + 1];
        return new int[] {orientation == 2 ? -dx - w : dx, animations[animId][f + 2], w, frames.glyphHeight(image)};
    }

    public final int getWidth() {
        return getBounds()[2];
    }

    public final void paint(Graphics g, int ox, int oy) {
        if (visible && animations != null) {
            int[] b = getBounds();
            frames.drawTile(g, animations[animId][frameIndex()] & 255, ox + x + b[0], oy + y + b[1], orientation);
        }
    }

    public final void transform(int t) {
        orientation = (byte) combineTransform(orientation, t);
        direction = (byte) ((orientation & 2) != 0 ? -1 : 1);
        showFrame();
    }

    /** The transform that draws as a followed by b. */
    public static int combineTransform(int a, int b) {
        byte[] p = MATRICES[a];
        byte[] q = MATRICES[b];
        int xx = q[0] * p[0] + q[1] * p[2];
        int xy = q[0] * p[1] + q[1] * p[3];
        int yx = q[2] * p[0] + q[3] * p[2];
        int yy = q[2] * p[1] + q[3] * p[3];
        for (int i = 0; i < 8; i++) {
            if (MATRICES[i][0] == xx && MATRICES[i][1] == xy && MATRICES[i][2] == yx && MATRICES[i][3] == yy) {
                return i;
            }
        }
        return 0;
    }

    public static boolean intersectsRect(Sprite s, int box, int x, int y, int w, int h) {
        int left = s.x + s.boxes.x(box);
        int top = s.y + s.boxes.y(box);
        return left < x + w && x < left + s.boxes.width(box) && top < y + h && y < top + s.boxes.height(box);
    }

    public static boolean intersects(Sprite s, int box, Sprite o, int obox, boolean precise) {
        return intersectsRect(s, box, o.x + o.boxes.x(obox), o.y + o.boxes.y(obox), o.boxes.width(obox),
                o.boxes.height(obox));
    }

    /**
     * Coarse tests the cell from its corner to the shape's far corner; precise tests the shape
     * itself, and only when the box's kind and the shape's share a bit.
     */
    public static boolean intersectsTile(Sprite s, int box, HitBox shapes, int shape, int cellX, int cellY,
            boolean precise) {
        if (!precise) {
            return intersectsRect(s, box, cellX, cellY, shapes.x(shape) + shapes.width(shape),
                    shapes.y(shape) + shapes.height(shape));
        }
        return (s.boxes.kinds[box] & shapes.kinds[shape]) != 0 && intersectsRect(s, box, cellX + shapes.x(shape),
                cellY + shapes.y(shape), shapes.width(shape), shapes.height(shape));
    }
}
