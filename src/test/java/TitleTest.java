/*
 * Checks the splash and every entry of the title menu on one game, started once before any save
 * exists. startGame times how long the game takes to go from screen 12 to screen 11.
 * NAME_ASCENDING order lets each test start from the menu index the previous one left, so the
 * tests depend on running in sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The splash and the title menu's entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends Game {

    private static long splashMillis;

    @BeforeClass
    public static void startGame() throws Exception {
        long begin = System.currentTimeMillis();
        start();
        assertEquals(12, screen());
        // Polls for up to 10000 ms; the measured time covers start() itself as well as the splash.
        waitFor(10000, () -> screen() == 11);
        splashMillis = System.currentTimeMillis() - begin;
    }

    @Test
    public void t1TheSplashGivesWayToTheTitleByItself() {
        assertTrue("splash lasted " + splashMillis, splashMillis >= 2500 && splashMillis < 6000);
    }

    @Test
    public void t2LeftAndRightCycleTheEntriesSkippingContinueWithoutASave() throws Exception {
        // From index 0, RIGHT gives 2, 3, 4 and 5, then wraps to 0; index 1 is never reached
        // because no save exists yet. LEFT from 0 wraps to 5, and four more give 4, 3, 2 and 0.
        int[] right = {2, 3, 4, 5, 0};
        for (int expected : right) {
            key(RIGHT);
            assertEquals(expected, num("titleMenuIndex"));
        }
        key(LEFT);
        assertEquals(5, num("titleMenuIndex"));
        keys(LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, num("titleMenuIndex"));
    }

    @Test
    public void t3HelpHasTwoPages() throws Exception {
        // From 0, two RIGHTs reach index 3, the help entry; SOFT_RIGHT flips between its two
        // pages, and SOFT_LEFT returns to the title with the index still at 3.
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(13, screen());
        assertEquals(0, canvas.helpPage);
        key(SOFT_RIGHT);
        assertEquals(1, canvas.helpPage);
        key(SOFT_RIGHT);
        assertEquals(0, canvas.helpPage);
        key(SOFT_LEFT);
        assertEquals(11, screen());
    }

    @Test
    public void t4SettingsToggleTheMusicAndKeepIt() throws Exception {
        // Index 2 is the settings entry, where each FIRE toggles the music and stores it, 0 for
        // off and 1 for on.
        assertEquals(3, num("titleMenuIndex"));
        keys(LEFT, FIRE);
        assertEquals(16, screen());
        assertTrue(RpgCanvas.musicOn);
        key(FIRE);
        assertFalse(RpgCanvas.musicOn);
        assertEquals(0, storedSound());
        key(FIRE);
        assertTrue(RpgCanvas.musicOn);
        assertEquals(1, storedSound());
        key(SOFT_LEFT);
        assertEquals(11, screen());
    }

    @Test
    public void t5AboutGoesBackToTheTitle() throws Exception {
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(17, screen());
        key(SOFT_LEFT);
        assertEquals(11, screen());
        // Returning from About resets the index to 0, while Help and Settings keep theirs.
        assertEquals(0, num("titleMenuIndex"));
    }

    @Test
    public void t6ExitEndsTheMIDlet() throws Exception {
        assertSame(RPGMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        // From 0, LEFT wraps to index 5, the exit entry; the test passes once the emulator no
        // longer reports this MIDlet as current.
        keys(LEFT, FIRE);
        assertTrue(waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance));
    }

    private static int storedSound() throws Exception {
        // Opens without creating the store, so this throws if the setting was never saved; the
        // first byte of record 1 holds the flag.
        RecordStore store = RecordStore.openRecordStore("sound", false);
        int value = store.getRecord(1)[0];
        store.closeRecordStore();
        return value;
    }
}
