/*
 * Builds and runs a title scene and menu from the "/menu.pak" resource. The static block decodes
 * the first 68 frame images into the shared images array and adds two blank images, 272x144 and
 * 272x16. The constructor pre-renders a tile map and decorations into those two images and loads
 * the scene sprites. update drives the intro and then handleInput, which moves a row/column cursor
 * over item codes and calls handleAction for the chosen code. paint and paintItems draw the scene,
 * the current item, or text pages 1 and 2, with scroll offsets taken from Input.getTick().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen implements Screen {
    /**
     * The streak arrays and the bird arrays are parallel pairs: entry i of one X array always
     * matches entry i of its Y array, because every insertInts call below changes both arrays at
     * the same index.
     */
    private int[] streakX = new int[0];
    private int[] streakY = new int[0];
    /**
     * A bird entry lives for two updates: it starts with positive x, is negated on the next
     * update, and is removed on the one after; paint draws the two states as arcs of different
     * widths.
     */
    private int[] birdX = new int[0];
    private int[] birdY = new int[0];
    private Image skyImage;
    private Image groundImage;
    private Image logoImage;
    private BitmapFont hintPanel;
    private Sprite hillLayer;
    private Sprite frontLayer;
    private Sprite treeLayer;
    private Sprite farLayer;
    private Sprite mainSprite;
    private Image[] buttonImages;
    /**
     * 0 is the scene and menu, 1 and 2 are text pages; refreshText and paintItems pick their
     * content from this value.
     */
    public byte state;
    private static byte[][] menuPak;
    private TextBox textPanel = new TextBox(0, 164, GraphicsHelper.screenHeight - 74, -16777216, -16777216, 0, 0);
    private int centerX = GraphicsHelper.offsetX + 88;
    private int baseY = GraphicsHelper.offsetY + GraphicsHelper.screenHeight - 32;
    /**
     * Entry r is the item code that opens row r, so code 0 opens row 1 and code 5 opens row 2; -1
     * marks row 0 as having no opening item.
     */
    private byte[] targets = {-1, 0, 5};
    /**
     * One list of item codes per row; the codes are also frame indexes into iconSet. Row 0 stays
     * null when the screen is built with full set to false.
     */
    private byte[][] menuItems;
    private BitmapFont iconSet;
    private String[] labels;
    private BitmapFont cursor;
    public byte row = 0;
    public byte column = 0;
    /**
     * Set when an option changes a record; the records are saved only once, when the player leaves
     * the row.
     */
    private boolean dirty = false;
    public boolean full;
    public static Image[] images;

    static {
        menuPak = GraphicsHelper.restoreResources("/menu.pak");
        images = new Image[70];

        for (int i = 0; i < 68; ++i) {
            images[i] = GraphicsHelper.getFrameImage(i);
            // Progress climbs from 90 toward 95, e.g. i = 67 gives 90 + 335 / 68 = 94.
            GraphicsHelper.loadProgress = 90 + 5 * i / 68;
            menuPak[i] = null;
            Thread.yield();
        }

        // 17 × 16 by 9 × 16 pixels, one 16-pixel tile per map cell; the constructor draws the sky
        // into this image through getGraphics.
        images[68] = Image.createImage(17 << 4, 9 << 4);
        // Holds a single 16-pixel row, the last map row, which is the ground strip.
        images[69] = Image.createImage(17 << 4, 1 << 4);
        GraphicsHelper.releaseFrames();
    }

    public MenuScreen() {
        this(true);
    }

    public MenuScreen(boolean full) {
        this.full = full;
        // This must come before the getFrame calls below, so that they read from the menu pack.
        GraphicsHelper.frameData = menuPak;
        if (full) {
            Graphics g;
            int idx;
            this.skyImage = loadImage(68);
            this.groundImage = loadImage(69);
            byte[] tileInfo = GraphicsHelper.getFrame(76);
            BitmapFont tiles = new BitmapFont();
            // Byte 0 is the number of tile images. Groups of three bytes follow, and only the last
            // two of each group are read: a start index and a count. For example, pos 3 reads
            // bytes 2 and 3, and the next pass reads bytes 5 and 6. A group is always loaded
            // whole, even if it goes past the total.
            int total = tileInfo[0] & 255;
            int pos = 3;
            int loaded = 0;

            for (; loaded < total; pos += 3) {
                idx = tileInfo[pos - 1] & 255;

                for (int n = 0; n < (tileInfo[pos] & 255); ++n) {
                    tiles.addImage(loadImage(idx + n));
                    ++loaded;
                }
            }

            byte[] mapData = GraphicsHelper.getFrame(75);
            // Rows 0 to 8 become the sky image and row 9 becomes the ground image.
            short[][] map = new short[10][17];
            int offset = 20;

            int i;
            for (int r = 0; r < 10; ++r) {
                for (i = 0; i < 17; ++i) {
                    // The low 7 bits give the tile index, and bit 7 of the source byte moves to
                    // bit 8. drawTile later gets bits 7 and 8 as a value from 0 to 3. For example,
                    // byte 0x85 for a cell that is also in the extra list gives 5 | 256 | 128 =
                    // 389, and 389 >> 7 & 3 = 3.
                    map[r][i] = (short) (mapData[offset] & 127);
                    if (GraphicsHelper.hasBits(mapData[offset], 128)) {
                        map[r][i] |= 256;
                    }

                    ++offset;
                }
            }

            // Extra list of cells whose tile gets the 128 flag
            short count = GraphicsHelper.readShortAt(mapData, offset = GraphicsHelper.readShortAt(mapData, 0));

            // The list's start comes from the short at byte 0. The short at that start is the
            // entry count, and each entry is two bytes: column first, then row.
            for (offset += 2; count > 0; offset += 2) {
                map[mapData[offset + 1] & 255][mapData[offset] & 255] |= 128;
                --count;
            }

            g = this.skyImage.getGraphics();

            int j;
            for (i = 0; i < 9; ++i) {
                for (j = 0; j < 17; ++j) {
                    tiles.drawTile(g, map[i][j] & 127, j << 4, i << 4, map[i][j] >> 7 & 3);
                }
            }

            Sprite decor = Sprite.load(GraphicsHelper.getFrame(68), images, 0);
            int[][] positions = new int[][] {new int[] {14, 61}, new int[] {87, 42}, new int[] {206, 45}, new int[] {0, 45}, new int[] {65, 38}, new int[] {166, 76}, new int[] {177, 58}, new int[] {123, 65}, new int[] {205, 32}, new int[] {71, 72}, new int[] {233, 84}};

            for (j = 0; j < positions.length; j++) {
                // The first three positions use the default animation. From the fourth on it is
                // switched once with setAnimationFrame(0, 1).
                if (j == 3) {
                    decor.setAnimationFrame(0, 1);
                }
                // Decorations are drawn into the sky image itself, so they scroll with it and cost
                // nothing per frame.
                decor.paint(g, positions[j][0], positions[j][1]);
            }

            g = this.groundImage.getGraphics();

            for (idx = 0; idx < 17; ++idx) {
                tiles.drawTile(g, map[9][idx] & 127, idx << 4, 0, map[9][idx] >> 7 & 3);
            }

            this.frontLayer = Sprite.load(GraphicsHelper.getFrame(72), images, 0);
            // These coordinates are multiples of 256: 15360 = 60 × 256, 37888 = 148 × 256, and
            // 36864 = 144 × 256.
            this.frontLayer.setPosition(15360, 37888);
            this.hillLayer = Sprite.load(GraphicsHelper.getFrame(73), images, 0);
            this.hillLayer.setPosition(0, 36864);
            this.farLayer = Sprite.load(GraphicsHelper.getFrame(71), images, 0);
            this.farLayer.setPosition(0, 40960);
            this.treeLayer = Sprite.load(GraphicsHelper.getFrame(74), images, 0);
            this.treeLayer.setPosition(0, 36864);
            this.mainSprite = Sprite.load(GraphicsHelper.getFrame(69), images, 0);
            this.mainSprite.setPosition(22528, 17920);
            // mainSprite.frame also serves as the intro counter; -1 makes the first update bring
            // it to 0.
            this.mainSprite.frame = -1;
            this.logoImage = loadImage(66);
        }

        // labels[0] is the text for state 1 and labels[1] is the text for state 2.
        this.labels = new String[] {GraphicsHelper.decodeUtf8(GraphicsHelper.copyFrame(78)), GraphicsHelper.decodeUtf8(GraphicsHelper.copyFrame(77))};
        this.cursor = new BitmapFont();
        this.cursor.addImage(loadImage(67));
        if (!full) {
            // Indexes 30 to 49 are filled in before the Sprite.load call below, which is given the
            // images array.
            for (int i = 30; i < 50; ++i) {
                images[i] = loadImage(i);
            }
        }

        this.iconSet = Sprite.load(GraphicsHelper.getFrame(70), images, 0).frames;
        this.hintPanel = new BitmapFont();
        this.hintPanel.addImage(loadImage(59));
        this.hintPanel.addImage(loadImage(60));
        this.buttonImages = new Image[5];
        this.buttonImages[0] = loadImage(56);
        this.buttonImages[1] = loadImage(57);
        this.buttonImages[2] = loadImage(58);
        this.buttonImages[3] = loadImage(61);
        this.buttonImages[4] = loadImage(62);
        this.menuItems = new byte[this.targets.length][];
        // Without row 0 the screen opens straight on row 1, with the item strip centred vertically
        // instead of near the bottom.
        if (!full) {
            this.row = 1;
            this.baseY = GraphicsHelper.offsetY + (GraphicsHelper.screenHeight >> 1);
        }

        this.buildItems();
        this.refreshText();
    }

    /**
     * Rebuilds rows 1 and 2 from the saved records, so option changes show up right away.
     */
    private void buildItems() {
        if (this.full) {
            this.menuItems[0] = new byte[1];
            // A non-zero record byte 2 puts item 2 at the front of row 1; item 2 switches screens
            // without the reset that item 1 does.
            if (Input.getRecordByte(2) != 0) {
                this.menuItems[1] = new byte[] {2, 1, 5, 3, 4, 19, 13};
            } else {
                this.menuItems[1] = new byte[] {1, 5, 3, 4, 19, 13};
            }
        } else {
            this.menuItems[1] = new byte[] {18, 14, 16, 17, 15, 5, 3, 4, 19, 13};
        }

        // The first option shows 6 plus the volume level. Choosing it advances the level: 6 stores
        // 1, so the rebuilt row shows 7; 7 leads to 8, 8 to 9, and 9 stores 0, giving 6 again. The
        // volume therefore cycles through 33, 66, 100 and 0.
        this.menuItems[2] = new byte[] {(byte) (6 + Input.getRecordByte(6)), 12};
    }

    /**
     * Always returns its argument unchanged; the switch only applies the side effects of the
     * chosen item code.
     */
    private int handleAction(int action) {
        switch (action) {
            case 1:
                // Clears record ints 0 to 41 and the listed bytes, keeps byte 3 at no less than 2,
                // and saves before changing screen.
                for (int i = 0; i < 42; ++i) {
                    Input.setRecordInt(i, 0);
                }

                Input.setRecordShort(8, 0);
                Input.setRecordByte(0, 0);
                Input.setRecordByte(1, 0);
                Input.setRecordByte(2, 0);
                Input.setRecordByte(5, 1);
                Input.setRecordByte(7, 0);
                Input.setRecordByte(3, Math.max(2, Input.getRecordByte(3)));
                Input.saveRecords();
                Input.switchScreen(6);
                return action;
            case 2:
                Input.switchScreen(6);
                return action;
            case 3:
                Input.showPage(1);
                return action;
            case 4:
                Input.showPage(2);
                return action;
            case 5:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            default:
                return action;
            case 6:
                Input.setRecordByte(6, 1);
                Sound.setVolume(33);
                this.dirty = true;
                this.buildItems();
                return action;
            case 7:
                Input.setRecordByte(6, 2);
                Sound.setVolume(66);
                this.dirty = true;
                this.buildItems();
                return action;
            case 8:
                Input.setRecordByte(6, 3);
                Sound.setVolume(100);
                this.dirty = true;
                this.buildItems();
                return action;
            case 9:
                Input.setRecordByte(6, 0);
                Sound.setVolume(0);
                this.dirty = true;
                this.buildItems();
                return action;
            case 10:
            case 11:
                // Code 10 stores 1 and code 11 stores 0.
                Input.setRecordByte(8, 11 - action);
                this.dirty = true;
                this.buildItems();
                return action;
            case 13:
                Input.switchScreen(0);
                return action;
            case 19:
                try {
                    // Passes the text of frame 5 of "/_img.pak" to platformRequest; any exception
                    // is dropped and the menu stays as it is.
                    GraphicsHelper.app
                            .platformRequest(GraphicsHelper.decodeUtf8(GraphicsHelper.getResourceFrame("/_img.pak", 5)));
                } catch (Exception ex) {
                    /* ignore */
                }

                return action;
        }
    }

    /**
     * Decodes an image on first use and caches it in the shared array; later calls return the same
     * Image.
     */
    private static Image loadImage(int index) {
        if (images[index] == null) images[index] = GraphicsHelper.getFrameImage(index);

        return images[index];
    }

    /**
     * Only stores the value; refreshText must follow so the text panel matches the new state.
     */
    public final void setState(int value) {
        this.state = (byte) value;
    }

    /**
     * The panel is always cleared first, so state 0 leaves it empty.
     */
    public final void refreshText() {
        this.textPanel.clear();
        switch (this.state) {
            case 0:
                return;
            case 1:
                this.textPanel.alignment = 0;
                this.textPanel.setText(this.labels[0]);
                this.textPanel.spacing = 6;
                return;
            case 2:
                this.textPanel.alignment = 2;
                this.textPanel.setText(this.labels[1]);
                this.textPanel.spacing = 3;
            default:
                return;
        }
    }

    public final void update() {
        int i;
        int start;
        switch (this.state) {
            // Intro timing: frames 0..15 and 24, 32, 40 step the main sprite, and the other frames
            // up to 50 do nothing. From 51 the scene moves; input is read only past 60. The count
            // stops at 61, as frame is a byte.
            case 0:
                if (this.mainSprite.frame <= 60) ++this.mainSprite.frame;
                if (this.mainSprite.frame < 16 || this.mainSprite.frame == 24 || this.mainSprite.frame == 32
                        || this.mainSprite.frame == 40) {
                    this.mainSprite.animate();
                    return;
                }

                if (this.mainSprite.frame > 50) {
                    this.frontLayer.animate();
                    this.treeLayer.animate();

                    // The walk runs from the end so that removing entry i with a count of -1
                    // leaves the entries not yet visited at their indexes.
                    for (i = this.birdX.length - 1; i >= 0; --i) {
                        if (this.birdX[i] > 0) {
                            this.birdX[i] = -this.birdX[i];
                        } else {
                            this.birdX = GraphicsHelper.insertInts(this.birdX, i, -1);
                            this.birdY = GraphicsHelper.insertInts(this.birdY, i, -1);
                        }
                    }

                    // Each update a streak moves 30 left and 40 down. Once its y reaches 148, a
                    // bird entry takes its place at the same x, at a y of 144 plus randomRange(3,
                    // 10).
                    for (i = this.streakX.length - 1; i >= 0; --i) {
                        this.streakX[i] -= 30;
                        this.streakY[i] += 40;
                        if (this.streakY[i] >= 148) {
                            start = this.birdX.length;
                            this.birdX = GraphicsHelper.insertInts(this.birdX, start, 1);
                            this.birdY = GraphicsHelper.insertInts(this.birdY, start, 1);
                            this.birdX[start] = this.streakX[i];
                            this.birdY[start] = 144 + GraphicsHelper.randomRange(3, 10);
                            this.streakX = GraphicsHelper.insertInts(this.streakX, i, -1);
                            this.streakY = GraphicsHelper.insertInts(this.streakY, i, -1);
                        }
                    }

                    // Four new streaks are added every update, with x from randomRange(0, 284) and
                    // y from randomRange(0, 20).
                    start = this.streakX.length;
                    this.streakX = GraphicsHelper.insertInts(this.streakX, start, 4);
                    this.streakY = GraphicsHelper.insertInts(this.streakY, start, 4);

                    for (i = 0; i < 4; ++i) {
                        this.streakX[start + i] = GraphicsHelper.randomRange(0, 284);
                        this.streakY[start + i] = GraphicsHelper.randomRange(0, 20);
                    }

                    if (this.mainSprite.frame > 60) {
                        this.handleInput();
                        return;
                    }
                }
                break;
            default:
                // States 1 and 2 have no animation and only read input.
                this.handleInput();
        }
    }

    /**
     * Returns -1 unless an item was chosen, in which case it returns that item's code from
     * handleAction.
     */
    public final int handleInput() {
        int result = -1;
        switch (this.state) {
            case 0:
                // Mask 131072 is the key that also closes the text pages. Leaving a row is also
                // possible by choosing item 12.
                if (this.row != 0 && Input.wasPressed(131072)
                        || this.menuItems[this.row][this.column] == 12 && Input.wasPressed(327712)) {
                    if (this.dirty) {
                        this.dirty = false;
                        Input.saveRecords();
                    }

                    // Go back to the entry that leads to the current row
                    boolean found = false;

                    // Finds the item that opens the current row and puts the cursor on it. For
                    // example, on row 2 the target is 5, which sits at column 1 of the six-item
                    // row 1 list. On a non-full screen, row 1 has no item 0 to find, so the cursor
                    // does not move.
                    for (byte r = 0; r < this.menuItems.length; ++r) {
                        if (this.menuItems[r] != null) {
                            for (byte c = 0; c < this.menuItems[r].length; ++c) {
                                if (this.menuItems[r][c] == this.targets[this.row]) {
                                    this.row = r;
                                    this.column = c;
                                    found = true;
                                    break;
                                }
                            }

                            if (found) break;
                        }
                    }
                    break;
                }

                // On row 0 the mask -1 accepts any key.
                if (Input.wasPressed(327712) || this.row == 0 && Input.wasPressed(-1)) {
                    result = this.handleAction(this.menuItems[this.row][this.column]);

                    // The check runs after handleAction, so it sees the rebuilt list: a volume
                    // choice turns into 7, 8, 9 or 6, none of which open a row, and the cursor
                    // stays put.
                    for (byte i = 0; i < this.targets.length; ++i) {
                        if (this.menuItems[this.row][this.column] == this.targets[i]
                                && this.menuItems[i] != null) {
                            this.row = i;
                            this.column = 0;
                            break;
                        }
                    }
                } else if (Input.wasPressed(16400)) {
                    // The left and right masks move through the row and wrap around at both ends.
                    --this.column;
                    if (this.column < 0) {
                        this.column = (byte) (this.menuItems[this.row].length - 1);
                    }
                } else if (Input.wasPressed(32832)) {
                    ++this.column;
                    if (this.column >= this.menuItems[this.row].length) {
                        this.column = 0;
                    }
                }
                break;
            case 1:
            case 2:
                this.textPanel.update();
                if (Input.wasPressed(131072)) Input.showPage(0);
                break;
            default:
                return result;
        }

        return result;
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                Input.clearScreen(g, -16777216);
                if (this.mainSprite.frame > 50) {
                    int offset;
                    // When randomRange(0, 100) is under 5, the sky area is filled with -1 in place
                    // of the sky image.
                    if (GraphicsHelper.randomRange(0, 100) < 5) {
                        GraphicsHelper.fillRectColor(g, GraphicsHelper.offsetX, GraphicsHelper.offsetY, 17 << 4,
                                9 << 4, -1);
                    } else {
                        // The sky scrolls 2 pixels per tick in two clipped pieces. For example,
                        // tick 100 gives offset 200: source x 200, width 72, drawn at screen x 0,
                        // then source x 0, width 200, drawn at screen x 72.
                        offset = (Input.getTick() << 1) % (17 << 4);
                        GraphicsHelper.drawImageClipped(g, this.skyImage, offset, 0, (17 << 4) - offset, 9 << 4,
                                GraphicsHelper.offsetX, GraphicsHelper.offsetY);
                        GraphicsHelper.drawImageClipped(g, this.skyImage, 0, 0, offset, 9 << 4,
                                GraphicsHelper.offsetX + (17 << 4) - offset, GraphicsHelper.offsetY);
                    }

                    // Three copies at 8 pixels per tick, wrapping at the layer width, cover the
                    // 272-pixel scene while it scrolls.
                    offset = (Input.getTick() << 3) % this.hillLayer.getWidth();

                    int i;
                    for (i = 0; i < 3; ++i) {
                        this.hillLayer.paint(g, GraphicsHelper.offsetX + (i * this.hillLayer.getWidth() - offset),
                                GraphicsHelper.offsetY);
                    }

                    offset = (Input.getTick() << 3) % 128;

                    for (i = 0; i < 3; ++i) {
                        this.treeLayer.paint(g, GraphicsHelper.offsetX + (i * 128 - offset), GraphicsHelper.offsetY);
                    }

                    // The ground scrolls at the same 8 pixels per tick as the hills, split into
                    // two pieces in the same way as the sky.
                    offset = (Input.getTick() << 3) % (17 << 4);
                    GraphicsHelper.drawImageClipped(g, this.groundImage, offset, 0, (17 << 4) - offset, 16,
                            GraphicsHelper.offsetX, GraphicsHelper.offsetY + (9 << 4));
                    GraphicsHelper.drawImageClipped(g, this.groundImage, 0, 0, offset, 16,
                            GraphicsHelper.offsetX + (17 << 4) - offset, GraphicsHelper.offsetY + (9 << 4));
                    this.frontLayer.paint(g, GraphicsHelper.offsetX, GraphicsHelper.offsetY);
                    g.setColor(-8355712);

                    for (i = this.streakX.length - 1; i >= 0; --i) {
                        // Each line goes 30 right and 40 up from its point, along the direction
                        // the streak moves in update.
                        g.drawLine(GraphicsHelper.offsetX + this.streakX[i],
                                GraphicsHelper.offsetY + this.streakY[i],
                                GraphicsHelper.offsetX + this.streakX[i] + 30,
                                GraphicsHelper.offsetY + this.streakY[i] - 40);
                    }

                    for (i = this.birdX.length - 1; i >= 0; --i) {
                        // For x = 100 the arc covers 99 to 102, 3 wide. After the flip to -100 it
                        // covers 98 to 103, 5 wide, centred at the same spot.
                        offset = this.birdX[i] > 0 ? this.birdX[i] - 1 : -this.birdX[i] - 2;
                        g.drawArc(GraphicsHelper.offsetX + offset, GraphicsHelper.offsetY + this.birdY[i],
                                this.birdX[i] > 0 ? 3 : 5, 2, 0, 360);
                    }

                    offset = (Input.getTick() << 3) % 128;
                    // The shift applies to (128 - offset), so an offset of 0 gives x = 256 - 88 =
                    // 168.
                    this.treeLayer.paint(g, GraphicsHelper.offsetX + ((-offset + 128 << 1) - 88),
                            GraphicsHelper.offsetY + 16);
                    // The far layer moves 16 pixels per tick, the fastest of all the layers, and
                    // is drawn last of the scenery, so it sits in front.
                    offset = (Input.getTick() << 4) % 144;

                    for (i = 0; i < 3; ++i) {
                        this.farLayer.paint(g, GraphicsHelper.offsetX + (i * 144 - offset), GraphicsHelper.offsetY);
                    }

                    if (this.mainSprite.frame <= 60) {
                        // Black bars at the top and bottom shrink by 8 pixels per frame, from 80
                        // at frame 51 to 8 at frame 60.
                        offset = 80 - (this.mainSprite.frame - 51) * 8;
                        GraphicsHelper.fillRectColor(g, GraphicsHelper.offsetX, GraphicsHelper.offsetY,
                                17 << 4, offset, -16777216);
                        GraphicsHelper.fillRectColor(g, GraphicsHelper.offsetX,
                                GraphicsHelper.offsetY + (9 << 4) + 16 - offset, 17 << 4, offset,
                                -16777216);
                        // The move is made here, once per paint during frames 51 to 60, not in
                        // update.
                        this.mainSprite.moveBy(-768, -1280);
                    } else {
                        // The logo is centred in the 176-pixel width, 20 pixels above the bottom
                        // of the screen.
                        GraphicsHelper.drawImageRotated(g, this.logoImage,
                                GraphicsHelper.offsetX + (176 - this.logoImage.getWidth() >> 1),
                                GraphicsHelper.offsetY + GraphicsHelper.screenHeight - 20, 0);
                        this.paintItems(g);
                    }
                }

                this.mainSprite.paint(g, GraphicsHelper.offsetX, GraphicsHelper.offsetY);
                break;
            default:
                this.paintItems(g);
        }
    }

    public final void paintItems(Graphics g) {
        switch (this.state) {
            case 0:
                // On row 0 the item blinks: it is drawn on 4 ticks out of every 6.
                if (this.row != 0 || Input.getTick() % 6 < 4) {
                    if (this.row != 0) {
                        this.hintPanel.drawFrame(g, 0, this.centerX, this.baseY, 0, 0, 0, 3);
                        this.hintPanel.drawFrame(g, 1, this.centerX - (this.hintPanel.glyphWidth(0) >> 1), this.baseY, 0, 0, 0, 10);
                        this.hintPanel.drawFrame(g, 1, this.centerX + (this.hintPanel.glyphWidth(0) >> 1), this.baseY, 0, 0, 0, 6);
                    }

                    // The item code is used directly as the icon frame index.
                    this.iconSet.drawFrame(g, this.menuItems[this.row][this.column], this.centerX, this.baseY, 0, 0, 0, 3);
                }

                // The side arrows appear only when the row has more than one item; their position
                // moves with a sine of the tick, multiplied by 3 and shifted right 8 bits.
                if (this.menuItems[this.row].length > 1) {
                    this.cursor.drawFrame(g, 0,
                            this.centerX - 80 + 3 + (MathUtil.sin(Input.getTick() * 30 << 8) * 3 >> 8),
                            this.baseY + 2, 161, 0, 0, 6);
                    this.cursor.drawFrame(g, 0, this.centerX - 80, this.baseY + 2,
                            158 - (MathUtil.sin(Input.getTick() * 30 << 8) * 3 >> 8), 0, 2, 10);
                }
                break;
            case 1:
            case 2:
                Input.clearScreen(g, -2567231);
                // Text pages: a tiled strip at the top and at the bottom, corner images, and title
                // image 3 for state 1 or 4 for state 2, then the text panel at (6, 48).
                GraphicsHelper.drawImageTiled(g, this.buttonImages[0], GraphicsHelper.offsetX,
                        GraphicsHelper.offsetY, 176, this.buttonImages[0].getHeight(), 0);
                GraphicsHelper.drawImageTiled(g, this.buttonImages[0], GraphicsHelper.offsetX,
                        GraphicsHelper.offsetY + GraphicsHelper.screenHeight - this.buttonImages[0].getHeight(), 176,
                        this.buttonImages[0].getHeight(), 0);
                GraphicsHelper.drawImageAligned(g, this.buttonImages[2], GraphicsHelper.offsetX,
                        GraphicsHelper.offsetY + GraphicsHelper.screenHeight - this.buttonImages[0].getHeight(), 0, 0,
                        0, 36);
                GraphicsHelper.drawImageAligned(g, this.buttonImages[1], GraphicsHelper.offsetX,
                        GraphicsHelper.offsetY, 0, 0, 0, 20);
                GraphicsHelper.drawImageAligned(g, this.buttonImages[1], GraphicsHelper.offsetX,
                        GraphicsHelper.offsetY, 176, 0, 2, 24);
                GraphicsHelper.drawImageAligned(g, this.buttonImages[this.state == 1 ? 3 : 4],
                        GraphicsHelper.offsetX + 88, GraphicsHelper.offsetY + 34, 0, 0, 0, 3);
                this.textPanel.paint(g, GraphicsHelper.offsetX + 6, GraphicsHelper.offsetY + 48);
                this.cursor.drawFrame(g, 0, GraphicsHelper.offsetX + 5, GraphicsHelper.offsetY, 166,
                        GraphicsHelper.screenHeight - 2 + (2 * MathUtil.sin(Input.getTick() << 8 << 4) >> 8), 6, 40);
                break;
            default:
                break;
        }
    }

    /**
     * The screen holds no running resources, so there is nothing to pause when it is hidden.
     */
    public final void hideNotify() {
        /* no-op */
    }

    /**
     * Nothing to resume; the next update and paint carry on from the state as it was.
     */
    public final void showNotify() {
        /* no-op */
    }
}
