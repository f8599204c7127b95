import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator as the phone does and plays it through the canvas's keys.
 */
public class Game {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    public static RpgCanvas canvas;

    /** Starts the MIDlet in the headless host, as the phone does. */
    public static RpgCanvas start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml", "RPGMIDlet"});
        waitFor(5000, () -> RpgCanvas.instance != null);
        canvas = RpgCanvas.instance;
        return canvas;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static boolean waitFor(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Presses a key, holds it until the game has taken it, releases it and waits until the game has handled it. */
    public static void key(int code) throws Exception {
        boolean walking = (code < 0 && code >= RIGHT || "1379".indexOf(code) >= 0) && screen() == 1
                && num("menuState") == 0 && canvas.activeTrigger < 0;
        canvas.keyPressed(code);
        boolean taken = waitFor(20000, () -> walking ? RpgCanvas.playerFrame % 2 == 1 : (Boolean) get("keyUp"));
        canvas.keyReleased(code);
        if (!taken || !waitFor(20000, () -> ((Integer) get("pendingKey")) == -1000)) {
            throw new AssertionError("the game did not handle key " + code);
        }
        Thread.sleep(30);
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    public static Object get(String name) throws Exception {
        Field field = RpgCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    public static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static int at(String name, int index) throws Exception {
        return java.lang.reflect.Array.getInt(get(name), index);
    }

    public static void set(String name, Object value) throws Exception {
        Field field = RpgCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    public static int screen() throws Exception {
        return num("screen");
    }

    /** What the last screenText() painted. */
    public static java.awt.image.BufferedImage screenImage;

    /** Paints the canvas as the phone does and gives back the strings that it drew, one a line. */
    public static String screenText() {
        J2SEMutableImage image = new J2SEMutableImage(176, 204);
        screenImage = (java.awt.image.BufferedImage) image.getImage();
        StringBuffer text = new StringBuffer();
        java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 176, 204);
        canvas.paint(new J2SEDisplayGraphics(awt, image) {
            public void drawString(String string, int x, int y, int anchor) {
                text.append(string).append('\n');
                super.drawString(string, x, y, anchor);
            }
        });
        return text.toString();
    }

    public static GameMap map() throws Exception {
        return ((GameMap[]) get("maps"))[num("currentMap")];
    }

    /** Starts a new game from the title and waits for the first map. */
    public static void newGame() throws Exception {
        waitFor(10000, () -> screen() == 11);
        key(FIRE);
        waitFor(10000, () -> screen() == 1);
    }

    /** Waits for the trial's end and buys the game as a player does, the billing stand-in answering that the messages went. */
    public static void buy() throws Exception {
        waitFor(60000, () -> screen() == 127);
        SmsSender.getInstance().answerSent(true);
        keys(FIRE, FIRE);
        SmsSender.getInstance().answerSent(false);
    }

    /** Walks a cell a key, running from any random battle on the way. */
    public static void walk(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            if (screen() == 2) {
                keys(UP, FIRE);
                waitFor(5000, () -> screen() == 1);
                key('5'); // the battle came first: let the cell's triggers run
            }
        }
    }

    /** Pages through the texts of the trigger in hand. */
    public static void read() throws Exception {
        for (int page = 0; page < 50 && screen() == 1 && canvas.activeTrigger >= 0 && num("menuState") == 0; page++) {
            key(FIRE);
        }
    }

    /** Attacks with each member until the battle is won. */
    public static void win() throws Exception {
        for (int turn = 0; turn < 100 && num("battleState") != 4; turn++) {
            key(FIRE);
        }
        key(FIRE);
    }

    /** Plays from the first map, by the chest, to the village with Karin in the party. */
    public static void toKarin() throws Exception {
        read();
        walk(LEFT, LEFT, UP, UP);
        key(FIRE);
        read();
        walk(RIGHT, RIGHT, RIGHT);
        key(FIRE);
        read();
        walk(DOWN);
        read();
        walk(RIGHT, RIGHT, RIGHT, DOWN, DOWN);
        key(FIRE);
        read();
    }
}
