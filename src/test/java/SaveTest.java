/*
 * Checks the trial end, purchase, system menu, save and Continue in one session, with tests run in
 * name order. t1 tries to buy with no sent answer set. t2 buys through the SmsSender answer and
 * checks the stored record. t3 forces two stats, toggles music and saves. t4 continues from the
 * title and checks that the saved state returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial's end and the purchase, the system menu, save and Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends Game {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void t1UnpaidTheTrialEndsInThePurchaseScreen() throws Exception {
        newGame();
        // The trial runs until screen 127; waitFor gives up after 60 seconds.
        assertTrue(waitFor(60000, () -> screen() == 127));
        assertTrue(screenText().contains("\u53d6\u6d88"));
        keys(FIRE, FIRE);
        // The message goes to a fixed number, yet with no sent answer the game stays unregistered
        // on screen 127.
        assertEquals("5550100", SmsSender.getInstance().number);
        assertFalse(canvas.registered);
        assertEquals(127, screen());
        key(SOFT_LEFT);
        assertEquals(11, screen());
    }

    @Test
    public void t2BuyingRegistersTheGame() throws Exception {
        newGame();
        waitFor(60000, () -> screen() == 127);
        // answerSent(true) makes the send report success; it is reset to false after the two
        // presses.
        SmsSender.getInstance().answerSent(true);
        key(FIRE);
        // Registration needs the second FIRE; after the first it is still false.
        assertFalse(canvas.registered);
        key(FIRE);
        SmsSender.getInstance().answerSent(false);
        assertTrue(canvas.registered);
        assertEquals(1, screen());
        // Record 1 of the SMS store must start with 1 once the game is bought.
        RecordStore store = RecordStore.openRecordStore("SMS", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        read();
        keys(SOFT_RIGHT, UP, FIRE);
        assertEquals(11, screen());
        screenText();
        // After returning to the title, the pixel at (10,10) must have a fixed colour.
        assertEquals(0xdcb428, screenImage.getRGB(10, 10) & 0xffffff);
    }

    @Test
    public void t3SystemMenuResumesTogglesMusicAndSaves() throws Exception {
        newGame();
        toKarin();
        ((short[]) get("stats"))[30] = 17;
        ((short[]) get("stats"))[31] = 28000; // the cap that late levels reach
        keys(SOFT_RIGHT, FIRE);
        assertEquals(0, num("menuState"));
        // FIRE on the third entry toggles musicOn, off and then on again.
        keys(SOFT_RIGHT, DOWN, DOWN, FIRE);
        assertFalse(RpgCanvas.musicOn);
        key(FIRE);
        assertTrue(RpgCanvas.musicOn);
        key(UP);
        // Pressed without key's waits so the short phases can be watched: menuIndex -1 while
        // saving, -2 when done, then menuState back to 0.
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        assertTrue(waitFor(2000, () -> num("menuIndex") == -1));
        assertTrue(screenText().contains("\u5b58\u6a94\u4e2d\u8acb\u7a0d\u5019"));
        assertTrue(waitFor(2000, () -> num("menuIndex") == -2));
        assertTrue(screenText().contains("\u5b58\u6a94\u5b8c\u7562"));
        assertTrue(waitFor(2000, () -> num("menuState") == 0));
    }

    @Test
    public void t4ContinueRestoresTheSavedGame() throws Exception {
        // Picks the title's second entry, which must restore what t3 saved: map 1 at cell (7,2),
        // two members, gold 150 and the forced stats.
        keys(SOFT_RIGHT, UP, FIRE);
        assertEquals(11, screen());
        keys(RIGHT, FIRE);
        waitFor(5000, () -> screen() == 1);
        assertEquals(1, num("currentMap"));
        assertEquals(7, canvas.playerX);
        assertEquals(2, canvas.playerY);
        assertEquals(2, num("partySize"));
        assertEquals(150, num("gold"));
        assertEquals(17, at("stats", 30));
        assertEquals(28000, at("stats", 31));
        assertEquals(1, at("inventory", 20));
        assertEquals(1, at("learnedSkills", 10));
        assertTrue(((boolean[]) get("flags"))[3]);
        assertEquals("\u5230\u5357\u908a\u7684\u68ee\u6797\u6551\u51fa\u7f85\u5110", get("questText"));
        // The house map's changed cell, object image and trigger state -1 must come back too, so
        // map state is part of the save.
        GameMap house = ((GameMap[]) get("maps"))[0];
        assertEquals(3, house.cells[6][3]);
        assertEquals(8, house.objectImages[0]);
        assertEquals(-1, house.triggerStates[1]);
    }
}
