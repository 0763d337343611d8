import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: hands itself to GraphicsHelper and shows the canvas whose loop loads the
 * resources and then drives the screens.
 */
public class Game extends MIDlet {
    private Input canvas;

    protected void startApp() {
        if (canvas == null) {
            GraphicsHelper.app = this;
            canvas = new Input();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Input.running = false;
    }
}
