/*
 * Caches the visible tiles and map objects in an off-screen image the size of the view. paint
 * blits that image and then draws the sprites over it in array order, which addSprite keeps sorted
 * by priority. drawBuffer rebuilds the whole image whenever the view has moved or invalidate was
 * called. scroll and centerOn keep the view inside the map's pixel size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view of the map: the tiles and objects under it live in a buffer the size of the view,
 * redrawn when the view moves or is invalidated; the sprites handed in are drawn over it by
 * priority.
 */
public final class MapLayer {
    public int screenX;
    public int screenY;
    public int viewX;
    public int viewY;
    public int width;
    public int height;
    /**
     * Offsets are read from GraphicsHelper when the layer is constructed. Later changes there do
     * not reach this layer.
     */
    public int offsetX = GraphicsHelper.offsetX;
    public int offsetY = GraphicsHelper.offsetY;
    public boolean drawTiles = true;
    public Sprite[] sprites = new Sprite[0];
    public Graphics graphics;

    private TileMap map;
    private Image buffer;
    private boolean dirty = true;
    private int bufferX = -1;
    private int bufferY = -1;

    public MapLayer(TileMap map) {
        this.map = map;
    }

    public final void setPosition(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
        // setSize must run before paint draws tiles, since the buffer and graphics exist only
        // after it.
        buffer = Image.createImage(w, h);
        graphics = buffer.getGraphics();
        dirty = true;
    }

    /** Scrolls so that the map point is in the middle, kept inside the map. */
    public final void centerOn(int x, int y) {
        viewX = x - (width >> 1);
        viewY = y - (height >> 1);
        scroll(0, 0);
    }

    public final void scroll(int dx, int dy) {
        // When the map is narrower than the view, the upper bound is negative and max(0, …) wins.
        // A 160-pixel map with a 176-pixel view gives viewX 0.
        viewX = Math.max(0, Math.min(viewX + dx, map.m_pixelWidth - width));
        viewY = Math.max(0, Math.min(viewY + dy, map.m_pixelHeight - height));
    }

    /**
     * The cell range is ignored; the whole buffer is marked for a redraw.
     */
    public final void invalidate(int c0, int r0, int c1, int r1) {
        dirty = true;
    }

    public final void clearSprites() {
        sprites = new Sprite[0];
    }

    /** Adds the sprite after those of lower or equal priority. */
    public final void addSprite(Sprite s) {
        int pos = sprites.length;
        // Steps back only past higher priorities, so equal priorities keep insertion order. Adding
        // priority 2 to [1, 2, 2, 5] lands at index 3.
        while (pos > 0 && sprites[pos - 1].priority > s.priority) {
            pos--;
        }
        sprites = Sprite.resize(sprites, pos, 1);
        sprites[pos] = s;
    }

    public final void paint(Graphics g) {
        int left = offsetX + screenX;
        int top = offsetY + screenY;
        g.setClip(left, top, width, height);
        if (drawTiles && map.m_cells != null) {
            // Any move of the view redraws the full buffer; the old contents are not shifted.
            if (dirty || bufferX != viewX || bufferY != viewY) {
                drawBuffer();
            }
            g.drawImage(buffer, left, top, 20);
        }
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            int[] b = s.getBounds();
            // The bounds test is done in map coordinates, and onScreen is refreshed for every
            // sprite on each paint.
            s.onScreen = s.x + b[0] < viewX + width && s.x + b[0] + b[2] > viewX && s.y + b[1] < viewY + height
                    && s.y + b[1] + b[3] > viewY;
            if (s.onScreen) {
                s.paint(g, left - viewX, top - viewY);
            }
        }
        g.setClip(0, 0, 1 << 12, 1 << 12);
    }

    private void drawBuffer() {
        dirty = false;
        bufferX = viewX;
        bufferY = viewY;
        Graphics gb = graphics;
        gb.setColor(0);
        gb.fillRect(0, 0, width, height);
        int tw = map.m_tileWidth;
        int th = map.m_tileHeight;
        // c1 includes a partly visible column. With viewX 10, width 176 and 16-pixel tiles,
        // columns 0 to 11 are drawn.
        int c0 = Math.max(0, viewX / tw);
        int r0 = Math.max(0, viewY / th);
        int c1 = Math.min(map.m_columns - 1, (viewX + width) / tw);
        int r1 = Math.min(map.m_rows - 1, (viewY + height) / th);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                map.m_tileImages.drawTile(gb, map.getTile(c, r), c * tw - viewX, r * th - viewY,
                        map.getTileVariant(c, r));
            }
        }
        if (map.m_objectImages == null) {
            return;
        }
        // Objects rise above their anchor and spread sideways: anchors up to 4 cells around count.
        for (int r = Math.max(0, r0 - 4); r <= Math.min(map.m_rows - 1, r1 + 4); r++) {
            for (int c = Math.max(0, c0 - 4); c <= Math.min(map.m_columns - 1, c1 + 4); c++) {
                if (map.isObject(c, r)) {
                    // The object id is held in bits 9-12 of the cell.
                    int id = map.m_cells[c][r] >> 9 & 15;
                    byte[] def = map.m_objectDefs[id];
                    int w = map.m_objectImages.glyphWidth(id);
                    int h = map.m_objectImages.glyphHeight(id);
                    // Centres the image across def[2] tiles. Its bottom edge sits at row r +
                    // def[3], lifted def[4] pixels.
                    map.m_objectImages.drawTile(gb, id, c * tw + (def[2] * tw - w >> 1) - viewX,
                            (r + def[3]) * th - h - def[4] - viewY, map.getObjectVariant(c, r));
                }
            }
        }
    }
}
