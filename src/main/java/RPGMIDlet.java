/*
 * Entry point the phone starts: it records itself in instance, and each startApp shows the one
 * RpgCanvas made on the first start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戲入口，由手機啟動
 */
public class RPGMIDlet extends MIDlet {

    public static RPGMIDlet instance;
    private RpgCanvas canvas;

    public RPGMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // Reusing the canvas keeps the game's state when startApp runs again after pauseApp.
        if (canvas == null) {
            canvas = new RpgCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
