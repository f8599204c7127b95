/*
 * Plays battles in one shared game session. playToTheForest reaches map 2 once, and the tests, run
 * in name order, rely on the state each one leaves. Tests write into the canvas's stats array to
 * force outcomes, then check screen numbers, fields read by reflection and painted strings. watch
 * presses a key while a thread samples damageSlot and the painted text, catching what shows only
 * while the key is being handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Random and scripted battles, from the first turn to victory, flight and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Game {

    /**
     * The same array object the canvas held when it was read, so writes here change the running
     * game's values.
     */
    private static short[] stats;
    /**
     * Filled by watch's sampler: each damageSlot value seen and all text painted during one key.
     */
    private static final Set<Integer> slots = new HashSet<Integer>();
    private static final StringBuffer seen = new StringBuffer();

    @BeforeClass
    public static void playToTheForest() throws Exception {
        start();
        newGame();
        buy();
        toKarin();
        // walk flees any random battle on the way and carries on, so the route holds whatever
        // encounters occur.
        walk(LEFT, DOWN, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, DOWN);
        assertEquals(2, num("currentMap"));
        read();
        stats = (short[]) get("stats");
    }

    /** Presses a key and keeps what the battle screen showed while the game handled it. */
    static void watch(int code) throws Exception {
        slots.clear();
        seen.setLength(0);
        // Polls every 20 ms until interrupted; an interrupt that arrives outside sleep stays set
        // as the thread's flag, so the next sleep throws and the catch ends the loop.
        Thread sampler = new Thread(() -> {
            try {
                while (true) {
                    slots.add(num("damageSlot"));
                    seen.append(screenText());
                    Thread.sleep(20);
                }
            } catch (Exception ex) {
            }
        });
        sampler.start();
        key(code);
        sampler.interrupt();
        sampler.join();
    }

    /** Moves the cursor to a battle command and chooses it. */
    static void choose(int command) throws Exception {
        // Presses DOWN at most four times, stopping once battleCommand matches, then FIRE.
        for (int step = 0; step < 4 && num("battleCommand") != command; step++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Walks to and fro until a random battle starts. */
    static boolean encounter(int there, int back) throws Exception {
        // Alternates the two keys up to 60 times, stepping between two cells until screen 2
        // appears.
        for (int step = 0; step < 60 && screen() != 2; step++) {
            key(step % 2 == 0 ? there : back);
        }
        return screen() == 2;
    }

    @Test
    public void t1WalkingStartsARandomBattle() throws Exception {
        // An array so the lambda can write it; fadeStep is sampled while encounter presses keys
        // because it is positive only during the fade.
        boolean[] faded = {false};
        Thread sampler = new Thread(() -> {
            try {
                while (!faded[0]) {
                    faded[0] = num("fadeStep") > 0;
                    Thread.sleep(10);
                }
            } catch (Exception ex) {
            }
        });
        sampler.start();
        assertTrue(encounter(DOWN, UP));
        sampler.interrupt();
        assertTrue(faded[0]);
        assertEquals(1, num("enemyId"));
        // The forest battle must use background frame 2, the same Image object that was cut at
        // load.
        assertSame(SpriteSheet.backgrounds.getImage(2), canvas.battleBackground);
    }

    @Test
    public void t2AttackHitsAndTheEnemyAnswers() throws Exception {
        // Index 22 is set to 200. If it fell, the drop must be painted alone on a line, e.g. 200 →
        // 185 needs "\n15\n"; if not, a fixed message must show.
        stats[22] = 200;
        watch(FIRE);
        assertTrue(seen.toString(), stats[22] < 200 ? seen.indexOf("\n" + (200 - stats[22]) + "\n") >= 0 : seen.indexOf("\u8eb2\u9583") >= 0);
        // After the first action, member 1 acts; after the second, member 0 again, with damageSlot
        // 0 or 3 seen in between.
        assertEquals(1, num("actingMember"));
        watch(FIRE);
        assertTrue(slots.contains(0) || slots.contains(3));
        assertEquals(0, num("actingMember"));
    }

    @Test
    public void t3SkillsCostManaOrWantMore() throws Exception {
        choose(1);
        assertEquals(1, num("battleState"));
        String text = screenText();
        // The first skill's row must show the value 5, and using it must bring index 4 to 30.
        assertTrue(text, text.contains("\u70c8\u65e5\u71c3\u71d2\n5\n"));
        key(FIRE);
        assertEquals(30, stats[4]);
        choose(1);
        keys(DOWN, FIRE);
        assertEquals(3, num("battleState"));
        // With index 2 at 10, the second skill must paint a 10 with damageSlot 1 seen, and index
        // 14 must drop to 37.
        stats[2] = 10;
        watch(FIRE);
        assertTrue(slots.contains(1) && seen.indexOf("\n10\n") >= 0);
        assertEquals(37, stats[14]);
        // With index 4 emptied, the first skill shows a fixed message; the first SOFT_LEFT clears
        // it and the second returns to battleState 0.
        stats[4] = 0;
        choose(1);
        key(FIRE);
        assertTrue(screenText().contains("\u6cd5\u529b\u4e0d\u8db3"));
        key(SOFT_LEFT);
        assertFalse(screenText().contains("\u6cd5\u529b\u4e0d\u8db3"));
        key(SOFT_LEFT);
        assertEquals(0, num("battleState"));
    }

    @Test
    public void t4ItemsUseAMedicine() throws Exception {
        choose(2);
        assertEquals(2, num("battleState"));
        assertTrue(screenText().contains("\u6b62\u8840\u8349\n1\n"));
        // RIGHT shows screen 1 and FIRE brings screen 2 back before the medicine is used.
        key(RIGHT);
        assertEquals(1, screen());
        key(FIRE);
        assertEquals(2, screen());
        stats[2] = 10;
        keys(FIRE, FIRE);
        // The medicine adds 10 to index 2 (10 → 20) and uses the only one held, so slot 20 ends at
        // 0 and the list shows a fixed empty entry.
        assertEquals(20, stats[2]);
        assertEquals(0, at("inventory", 20));
        choose(2);
        assertTrue(screenText().contains("\u7a7a"));
        key(SOFT_LEFT);
    }

    @Test
    public void t5KarinDownTheBattleGoesOn() throws Exception {
        // Attacks repeat for up to 100 turns until partySize leaves 2; index 12 must then be 0,
        // lastMember 0 and the battle screen still shown.
        stats[2] = 50;
        stats[12] = 1;
        stats[22] = 999;
        stats[29] = 99;
        for (int turn = 0; turn < 100 && num("partySize") == 2; turn++) {
            choose(0);
        }
        assertEquals(0, stats[12]);
        assertEquals(0, num("lastMember"));
        assertEquals(2, screen());
    }

    @Test
    public void t6VictoryGivesExperienceGoldAndALevel() throws Exception {
        // Indexes 22, 29 and 30 are set so the fight ends soon; the victory state (battleState 4)
        // must show four fixed messages and index 0 must read 2.
        stats[22] = 1;
        stats[29] = 15;
        stats[30] = 20;
        for (int turn = 0; turn < 100 && num("battleState") != 4; turn++) {
            choose(0);
        }
        String text = screenText();
        assertTrue(text, text.contains("\u6230\u9b25\u52dd\u5229") && text.contains("\u7372\u5f974\u9ede\u7d93\u9a57\u503c")
                && text.contains("\u897f\u8389\u65af\u5347\u7d1a") && text.contains("\u7372\u5f972\u91d1\u5e63"));
        assertEquals(2, stats[0]);
        key(FIRE);
        // Leaving the victory screen returns to the map with both members and index 12 at 1 or
        // more.
        assertEquals(1, screen());
        assertEquals(2, num("partySize"));
        assertTrue(stats[12] >= 1);
    }

    @Test
    public void t7FlightReturnsToTheMap() throws Exception {
        assertTrue(encounter(DOWN, UP));
        // Fleeing with index 12 at 0 still returns to the map and sets it to 1.
        stats[12] = 0;
        choose(3);
        assertEquals(1, screen());
        assertEquals(1, stats[12]);
    }

    @Test
    public void t8AScriptedBattleWonFiresItsTrigger() throws Exception {
        // Walks down until playerY reaches 6; then DOWN, FIRE, FIRE start the scripted fight with
        // enemy 2.
        for (int step = 0; step < 20 && canvas.playerY < 6; step++) {
            walk(DOWN);
        }
        keys(DOWN, FIRE, FIRE);
        assertEquals(2, num("enemyId"));
        win();
        assertEquals(1, screen());
        // Winning must leave a trigger active whose first condition has type 5.
        assertTrue(canvas.activeTrigger >= 0);
        assertEquals(5, map().conditionTypes[map().triggerConditions[canvas.activeTrigger][0]]);
    }

    @Test
    public void t9DefeatEndsAtTheTitle() throws Exception {
        // The two read calls, with a wait between them, clear the texts shown before and after
        // stage becomes 1.
        read();
        waitFor(10000, () -> screen() == 1 && num("stage") == 1);
        read();
        assertTrue(encounter(RIGHT, LEFT));
        // Index 2 at 1 and the large values at 22, 25 and 29 make the party lose; the sampler
        // tries to catch gameOver with gameOverTicks still positive before screen 11 appears.
        stats[2] = 1;
        stats[22] = 999;
        stats[25] = 99;
        stats[29] = 99;
        boolean[] shown = {false};
        Thread sampler = new Thread(() -> {
            try {
                while (!shown[0] && screen() != 11) {
                    shown[0] = (Boolean) get("gameOver") && num("gameOverTicks") > 0;
                }
            } catch (Exception ex) {
            }
        });
        sampler.start();
        for (int turn = 0; turn < 100 && screen() == 2; turn++) {
            choose(0);
        }
        // The sampler ends by itself once it sees game over or the title screen 11.
        sampler.join();
        assertTrue(shown[0]);
        assertEquals(11, screen());
    }
}
