/*
 * Game runs this canvas's loop on its own thread. That loop starts a second thread for start, then
 * calls step and repaint roughly every 60 ms. Key events set bits in down and latched. Each step
 * moves latched into pressed and works out held, so a screen's update sees the keys of the frame
 * just ended. Screens ask for a switch through nextScreen, and step applies it after the current
 * update. The progress record lives in three arrays and is written to and read from one byte
 * array, high bytes first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its loop: keys as bits, the frame tick, the current screen and the progress
 * record. Key bits: 0-9 keys '0'-'9', 10 '*', 11 '#', 12 up, 13 down, 14 left, 15 right, 16 left
 * soft key, 17 right soft key, 18 fire.
 */
public final class Input extends Canvas implements Runnable {
    public static boolean running = true;
    public static boolean busy;
    public static int pendingMenu = -2;
    public static int transition;
    public static Screen current;

    /**
     * down holds the keys physically down now. latched collects presses since the last step, so a
     * tap released before that step is still seen.
     */
    private static int down;
    private static int latched;
    private static int pressed;
    private static int held;
    private static int prevDown;
    private static int tick;
    private static int nextScreen = -1;
    private static boolean loaded;

    // progress record: 16 bytes, 9 shorts, 42 ints; a fresh one has slot 0 (free) bought in byte 4
    private static byte[] bytes = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static short[] shorts = new short[9];
    private static int[] ints = new int[42];

    public Input() {
        setFullScreenMode(true);
    }

    public void run() {
        // loads on its own thread while this loop paints the loading bar
        new Thread() {
            public void run() {
                // Loading runs alongside this loop, and paint shows the loading bar until start
                // sets loaded.
                Input.start(getWidth(), getHeight());
            }
        }.start();
        while (running) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // The loop aims at a 60 ms frame but always sleeps at least 5 ms. A 20 ms frame sleeps
            // 40 ms, and a 70 ms frame sleeps 5.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Loads every resource, runs the static blocks and opens the main menu. */
    static void start(int width, int height) {
        GraphicsHelper.screenHeight = Math.min(height, GraphicsHelper.maxScreenHeight);
        // Centres a 176-pixel-wide view. A 240-pixel screen gives offsetX 32, and the height,
        // capped at maxScreenHeight, is centred the same way.
        GraphicsHelper.offsetX = (width - 176) >> 1;
        GraphicsHelper.offsetY = (height - GraphicsHelper.screenHeight) >> 1;
        GraphicsHelper.viewWidth = 176;
        GraphicsHelper.viewHeight = GraphicsHelper.screenHeight;
        String[] files = {"/gameconfig", "/img.pak", "/config.pak", "/scripts.pak", "/menu.pak", "/_img.pak"};
        for (int i = 0; i < files.length; i++) {
            // The six files split progress 0 to 20 as 0-3, 3-6, 6-10, 10-13, 13-16 and 16-20. Only
            // the first file gets flag 1.
            GraphicsHelper.loadResources(files[i], i == 0 ? 1 : 0, i * 20 / files.length, (i + 1) * 20 / files.length);
        }
        // If either table is still null after loading, loaded stays false and paint keeps drawing
        // the loading bar.
        if (TileMap.s_tileShapes != null && MenuScreen.images != null) {
            loadRecords();
            // The low two bits of record byte 6 pick the volume. A value of 2 gives 66.
            Sound.setVolume(new int[] {0, 33, 66, 100}[getRecordByte(6) & 3]);
            current = new MenuScreen();
            loaded = true;
        }
    }

    /** One frame: the keys of this frame, the screen's update, then a screen switch it asked for. */
    static void step() {
        // latched is copied and then cleared, so each press is reported by wasPressed for exactly
        // one update.
        pressed = latched;
        latched = 0;
        // held needs the key down at this step and at the previous one. prevDown is saved only
        // after update, so update compares against the last frame.
        held = down & prevDown;
        if (current != null) {
            current.update();
        }
        prevDown = down;
        tick++;
        // The switch happens after the current screen's update has finished. Id 0 ends the loop
        // and destroys the MIDlet instead of opening a screen.
        if (nextScreen != -1) {
            int id = nextScreen;
            nextScreen = -1;
            if (id == 0) {
                running = false;
                GraphicsHelper.app.notifyDestroyed();
                return;
            }
            current = id == 6 ? new GamePlay() : new MenuScreen();
        }
    }

    protected void paint(Graphics g) {
        if (!loaded) {
            // Fills with opaque black, then draws a white outline 101 wide with a bar loadProgress
            // pixels wide inside it.
            clearScreen(g, -16777216);
            g.setColor(-1);
            g.drawRect(GraphicsHelper.offsetX + 37, getHeight() / 2 - 4, 101, 8);
            g.fillRect(GraphicsHelper.offsetX + 38, getHeight() / 2 - 3, GraphicsHelper.loadProgress, 7);
        } else if (current != null) {
            current.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        down |= bit;
        // Release clears only down. latched keeps the press until the next step.
        latched |= bit;
    }

    protected void keyReleased(int keyCode) {
        down &= ~keyBit(keyCode);
    }

    protected void showNotify() {
        if (current != null) {
            current.showNotify();
        }
    }

    protected void hideNotify() {
        // Keys released while the canvas is hidden never send keyReleased, so down is cleared here
        // to avoid stuck keys.
        down = 0;
        if (current != null) {
            current.hideNotify();
        }
    }

    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digit keys map to bits 0-9. For example, '7' gives 1 << 7 = 128.
            return 1 << keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 11;
            // Raw codes -6 and -7 are taken as the left and right soft keys before game actions
            // are tried.
            case -6:
                return 1 << 16;
            case -7:
                return 1 << 17;
            default:
                break;
        }
        int action;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key code.
        // Such a key sets no bit.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case LEFT:
                return 1 << 14;
            case RIGHT:
                return 1 << 15;
            case FIRE:
                return 1 << 18;
            default:
                return 0;
        }
    }

    /** A key of the mask was pressed since the last update. */
    public static boolean wasPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** A key of the mask is down now. */
    public static boolean isDown(int mask) {
        // Counts pressed as well, so a tap released before the frame still reads as down for that
        // one update.
        return ((down | pressed) & mask) != 0;
    }

    /** A key of the mask is down and was already down at the last update. */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static void clearKeys() {
        down = 0;
        latched = 0;
        pressed = 0;
        held = 0;
        prevDown = 0;
    }

    public static int getTick() {
        return tick;
    }

    public static void clearScreen(Graphics g, int argb) {
        g.setColor(argb);
        // A 4096-square clip resets clipping to cover any screen before the fill.
        g.setClip(0, 0, 1 << 12, 1 << 12);
        g.fillRect(0, 0, 1 << 12, 1 << 12);
    }

    /** 0 leaves the program, 6 opens the level screen, any other id the main menu. */
    public static void switchScreen(int id) {
        // Only recorded here; step applies it at the end of the next frame.
        nextScreen = id;
    }

    /** Page n of the current screen: its state, then its text. */
    public static void showPage(int n) {
        // The state is set before the text is refreshed.
        current.setState(n);
        current.refreshText();
    }

    public static void setPendingMenu(int v) {
        pendingMenu = v;
    }

    public static void setTransition(int v) {
        transition = v;
    }

    public static byte getRecordByte(int i) {
        return bytes[i];
    }

    public static short getRecordShort(int i) {
        return shorts[i];
    }

    public static int getRecordInt(int i) {
        return ints[i];
    }

    public static void setRecordByte(int i, int v) {
        bytes[i] = (byte) v;
    }

    public static void setRecordShort(int i, int v) {
        shorts[i] = (short) v;
    }

    public static void setRecordInt(int i, int v) {
        ints[i] = v;
    }

    static void loadRecords() {
        byte[] data = GraphicsHelper.loadRecord();
        // A valid record is 16 + 9×2 + 42×4 = 202 bytes. A missing record or any other length
        // keeps the in-memory defaults.
        if (data == null || data.length != bytes.length + shorts.length * 2 + ints.length * 4) {
            return;
        }
        System.arraycopy(data, 0, bytes, 0, bytes.length);
        int pos = bytes.length;
        for (int i = 0; i < shorts.length; i++, pos += 2) {
            shorts[i] = GraphicsHelper.readShortAt(data, pos);
        }
        for (int i = 0; i < ints.length; i++, pos += 4) {
            ints[i] = GraphicsHelper.readIntAt(data, pos);
        }
    }

    public static void saveRecords() {
        byte[] data = new byte[bytes.length + shorts.length * 2 + ints.length * 4];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        int pos = bytes.length;
        for (int i = 0; i < shorts.length; i++) {
            // Each short is written high byte first, followed by each int from bits 24 down to 0.
            data[pos++] = (byte) (shorts[i] >> 8);
            data[pos++] = (byte) shorts[i];
        }
        for (int i = 0; i < ints.length; i++) {
            for (int s = 24; s >= 0; s -= 8) {
                data[pos++] = (byte) (ints[i] >> s);
            }
        }
        GraphicsHelper.saveRecord(data);
    }
}
