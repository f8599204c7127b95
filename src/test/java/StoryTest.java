/*
 * Plays one game from a new start to the ending as a chain of tests that share a single running
 * game. startGame starts it once, and NAME_ASCENDING ordering runs t1 through t8 in turn, so each
 * test begins where the previous one left the hero, menus and saves. Input goes in through the
 * inherited key, keys and walk helpers, and the checks read canvas fields and the values returned
 * by num, get and at. Running one test alone, or renaming one so it sorts differently, breaks the
 * tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map and its story, played from New Game to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends Game {

    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once for the whole class, so the game is never restarted between tests.
        start();
    }

    @Test
    public void t1NewGameShowsTheFirstMapAndItsText() throws Exception {
        newGame();
        assertEquals(360, num("loadProgress"));
        assertEquals(0, num("stage"));
        assertEquals(0, num("currentMap"));
        assertEquals(0, canvas.activeTrigger);
        assertEquals(0, RpgCanvas.stepIndex);
        // Each FIRE advances the opening trigger by one step, and the second FIRE ends it,
        // dropping activeTrigger to -1.
        key(FIRE);
        assertEquals(1, RpgCanvas.stepIndex);
        key(FIRE);
        assertEquals(-1, canvas.activeTrigger);
        assertEquals("\u548c\u7f85\u5110\u6558\u820a", get("questText"));
        // buy() must leave the game registered and on screen 1, which is where the walking tests
        // start.
        buy();
        assertTrue(canvas.registered);
        assertEquals(1, screen());
    }

    @Test
    public void t2WalkingMovesAndTurnsTheHero() throws Exception {
        // Traced from the asserts, LEFT gives frame 0, and the number keys move like arrows: 1
        // moves left, 3 up (frame 2), 9 right (frame 4) and 7 down (frame 6).
        key(LEFT);
        assertPlace(2, 3, 0);
        key(Canvas.KEY_NUM1);
        assertPlace(1, 3, 0);
        key(LEFT); // the wall
        assertPlace(1, 3, 0);
        key(Canvas.KEY_NUM3);
        assertPlace(1, 2, 2);
        key(UP); // the chest
        assertPlace(1, 2, 2);
        key(Canvas.KEY_NUM9);
        assertPlace(2, 2, 4);
        key(Canvas.KEY_NUM7);
        assertPlace(2, 3, 6);
        // The last UP is blocked by the chest, yet it changes the frame from the LEFT's 0 to 2, so
        // a blocked step still turns the hero.
        keys(UP, LEFT, UP);
        assertPlace(1, 2, 2);
    }

    @Test
    public void t3ExaminingTheChestGivesGoldAndAnItem() throws Exception {
        // This only works because t2 ends with the hero facing the chest.
        key(FIRE);
        assertEquals(150, num("gold"));
        assertEquals(1, at("inventory", 20));
        assertEquals(8, map().objectImages[0]);
        read();
    }

    @Test
    public void t4StoryStepsChangeTheMap() throws Exception {
        // The fourth key examines a story object and starts trigger 2; the next FIRE runs its
        // steps, which move the hero, rewrite a map cell, change object 1 and set story flag 1.
        keys(RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(2, canvas.activeTrigger);
        key(FIRE);
        assertPlace(3, 5, 6);
        assertEquals(3, map().cells[6][3]);
        assertEquals(127, map().objectImages[1]);
        assertEquals(0, map().objectFlags[1]);
        assertTrue(((boolean[]) get("flags"))[1]);
        // Map 0 holds sprite image 0 but not 4, and stepping down to map 1 swaps them; walking
        // back up in walk(UP) brings image 0 back, so sprite images follow the current map.
        assertTrue(GameMap.sprites.getImage(0) != null && GameMap.sprites.getImage(4) == null);
        key(DOWN);
        assertEquals(1, num("currentMap"));
        assertPlace(4, 1, 6);
        assertTrue(GameMap.sprites.getImage(0) == null && GameMap.sprites.getImage(4) != null);
        // Two story steps run on map 1: the first puts the camera at (4,5), and the second changes
        // object 0 and moves the camera back up to (4,1).
        key(FIRE);
        assertEquals(4, map().cameraX);
        assertEquals(5, map().cameraY);
        key(FIRE);
        assertEquals(127, map().objectImages[0]);
        assertEquals(4, map().cameraX);
        assertEquals(1, map().cameraY);
        read();
        walk(UP);
        assertEquals(0, num("currentMap"));
        assertTrue(GameMap.sprites.getImage(0) != null);
        walk(DOWN);
        assertPlace(4, 1, 6);
    }

    @Test
    public void t5ShopsBuyAndSell() throws Exception {
        // Walks to the first shop, where two FIREs open menuState 9 and the next FIRE buys item 20
        // for 20 gold, taking gold from 150 to 130.
        walk(LEFT, LEFT, DOWN, DOWN, LEFT);
        keys(FIRE, FIRE);
        assertEquals(9, num("menuState"));
        key(FIRE);
        assertEquals(130, num("gold"));
        assertEquals(2, at("inventory", 20));
        key(RIGHT);
        assertEquals(10, num("menuState"));
        assertEquals(20, num("detailItem"));
        // FIRE, three DOWNs and FIRE in the detail view of item 20 change neither the gold nor the
        // count of item 23.
        keys(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(130, num("gold"));
        assertEquals(0, at("inventory", 23));
        // Leaving the shop sets menuState back to 0 while the shop's trigger is still running, and
        // read() follows.
        key(SOFT_LEFT);
        assertEquals(0, num("menuState"));
        assertTrue(canvas.activeTrigger >= 0);
        read();
        walk(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, RIGHT);
        // At the second shop, three FIREs sell one item 20 for 10 gold, taking gold from 130 to
        // 140 and the count from 2 to 1, half of the 20 it cost.
        keys(FIRE, FIRE, FIRE);
        assertEquals(140, num("gold"));
        assertEquals(1, at("inventory", 20));
        key(SOFT_LEFT);
        read();
    }

    @Test
    public void t6NextStageSavesAndLoadsStageOne() throws Exception {
        // The event here raises partySize to 2 before the walk into map 2.
        walk(UP, UP, UP, RIGHT);
        key(FIRE);
        read();
        assertEquals(2, num("partySize"));
        walk(DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, DOWN);
        assertEquals(2, num("currentMap"));
        read();
        walk(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        // Two FIREs lead to screen 2, and win() ends it; the story then moves to stage 1 and
        // starts it on map 0 at (1,1).
        keys(FIRE, FIRE);
        assertEquals(2, screen());
        win();
        read();
        assertEquals(1, num("stage"));
        assertEquals(1, screen());
        assertEquals(0, num("currentMap"));
        assertPlace(1, 1, 0);
        // Opening with createIfNecessary false throws if the store is absent, so this also checks
        // that the auto-save was written; the first byte of record 1 must be 101.
        RecordStore store = RecordStore.openRecordStore("SaveDataRMS", false);
        assertEquals(101, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void t7ContinueFromTheAutoSave() throws Exception {
        // These keys return to the title, screen 11. With a save present, RIGHT now stops on index
        // 1, which TitleTest shows is skipped when no save exists.
        keys(SOFT_RIGHT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(11, screen());
        key(RIGHT);
        assertEquals(1, num("titleMenuIndex"));
        key(FIRE);
        // Polls for up to 5000 ms while the save loads; the restored values must match those at
        // the end of t6.
        waitFor(5000, () -> screen() == 1);
        assertEquals(1, num("stage"));
        assertEquals(1, canvas.playerX);
        assertEquals(1, canvas.playerY);
        assertEquals(2, num("partySize"));
        boolean[] flags = (boolean[]) get("flags");
        assertTrue(flags[1] && flags[2] && flags[3] && flags[4]);
    }

    @Test
    public void t8TheEndingReturnsToTheTitle() throws Exception {
        read();
        // Crosses into map 1 again, where two FIREs and win() raise the stage to 2.
        walk(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(1, num("currentMap"));
        read();
        walk(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN);
        keys(FIRE, FIRE);
        win();
        read();
        assertEquals(2, num("stage"));
        read();
        walk(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        // The last story step leads back to screen 11, the title.
        key(FIRE);
        read();
        assertEquals(11, screen());
    }

    static void assertPlace(int x, int y, int frame) throws Exception {
        // Each message names the field that differs, since all three compare plain ints.
        assertEquals("x", x, canvas.playerX);
        assertEquals("y", y, canvas.playerY);
        assertEquals("frame", frame, RpgCanvas.playerFrame);
    }
}
