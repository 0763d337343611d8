import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once in MicroEmu's headless phone, as the README's run command does with a
 * window, then stops its loop so that tests step frames themselves and press keys on its canvas.
 */
class GameHarness {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR;

    static Input canvas;
    static Image screen;
    static byte[] fresh;

    static synchronized void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
            }
        }.start();
        for (int i = 0; i < 600 && Input.current == null; i++) {
            Thread.sleep(50);
        }
        Input.running = false;
        Thread.sleep(300);
        screen = Image.createImage(176, 220);
        canvas = (Input) Display.getDisplay(GraphicsHelper.app).getCurrent();
        Input.saveRecords();
        fresh = GraphicsHelper.loadRecord();
    }

    /** Puts back the fresh progress record of the start and opens the main menu past its intro. */
    static MenuScreen freshMenu() throws Exception {
        boot();
        if (Input.current instanceof GamePlay) {
            // leaving a game, as its quit paths do
            world().invalidateCache();
        }
        GraphicsHelper.saveRecord(fresh);
        Input.loadRecords();
        Sound.setVolume(0);
        Input.clearKeys();
        Input.current = new MenuScreen();
        frames(62);
        return (MenuScreen) Input.current;
    }

    /** Steps and paints n frames, like the game loop. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Input.step();
            Input.current.paint(screen.getGraphics());
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
    }

    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
    }

    static int digit(int n) {
        return Canvas.KEY_NUM0 + n;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object getStatic(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int pixel(int x, int y) {
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    static GamePlay game() {
        return (GamePlay) Input.current;
    }

    static TileMap world() throws Exception {
        return (TileMap) get(game(), "world");
    }

    static int mode() throws Exception {
        return ((Byte) get(game(), "mode")).intValue();
    }

    static int state() throws Exception {
        return ((Byte) get(game(), "state")).intValue();
    }

    static Sprite player() throws Exception {
        return (Sprite) get(game(), "player");
    }

    /** New game from the menu, through the opening message and the dialogue line: free look. */
    static void lookAtAreaA() throws Exception {
        freshMenu();
        press(FIRE);
        press(FIRE);
        frames(2);
        press(FIRE);
        frames(15);
        press(FIRE);
        frames(15);
    }

    /** New game, past the free look. */
    static void newGame() throws Exception {
        lookAtAreaA();
        press(STAR);
        frames(2);
    }

    /** Puts the player at the cell and steps until the script has moved on. */
    static void walkInto(int col) throws Exception {
        Sprite p = player();
        p.setPosition(col * 16 + 8 << 8, 10 * 16 + 15 << 8);
        frames(3);
    }

    /** Continue from the menu with these slots cleared and bought: the slot map. */
    static void slotMap(int cleared, int bought, int money) throws Exception {
        MenuScreen menu = freshMenu();
        Input.setRecordByte(2, cleared);
        Input.setRecordByte(4, bought);
        Input.setRecordShort(8, money);
        menu = new MenuScreen();
        Input.current = menu;
        frames(62);
        press(FIRE);
        press(FIRE);
        frames(3);
    }
}
