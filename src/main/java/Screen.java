import javax.microedition.lcdui.Graphics;

/**
 * A screen that Input drives every frame: the main menu or the level screen.
 */
interface Screen {
    void update();

    void paint(Graphics g);

    void setState(int state);

    void refreshText();

    void showNotify();

    void hideNotify();
}
