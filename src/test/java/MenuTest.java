/*
 * Walks through the menu in one game session, with tests run in name order. Each test leaves the
 * menu where the next one expects it. playToTheWeaponShop plays to a shop and ends holding one
 * each of inventory items 1 and 2. The tests then open the status, items, equipment, skills and
 * quest screens, checking menuState values, painted strings and changes to stats, inventory,
 * equipment and skills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu: status, items and equipment, skills, quest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Game {

    private static short[] stats;

    @BeforeClass
    public static void playToTheWeaponShop() throws Exception {
        start();
        newGame();
        buy();
        toKarin();
        walk(LEFT, LEFT, LEFT, LEFT, LEFT, DOWN, DOWN, DOWN, LEFT);
        // These presses go through the shop so that items 1 and 2 are each held once, as asserted
        // below.
        keys(FIRE, FIRE, FIRE, DOWN, FIRE, SOFT_LEFT);
        read();
        assertEquals(1, at("inventory", 1));
        assertEquals(1, at("inventory", 2));
        stats = (short[]) get("stats");
    }

    @Test
    public void t1StatusShowsEachMember() throws Exception {
        // SOFT_LEFT opens the menu (menuState 2) and FIRE picks its first entry, the status view
        // (menuState 3).
        keys(SOFT_LEFT, FIRE);
        assertEquals(3, num("menuState"));
        String text = screenText();
        assertTrue(text, text.contains("1\u7d1a") && text.contains("\u751f\u547d: 50/50") && text.contains("\u653b\u64ca: 35")
                && text.contains("\u9632\u79a6: 30") && text.contains("\u9b54\u653b: 50") && text.contains("\u654f\u6377: 30"));
        // DOWN shows the second member, whose values differ.
        key(DOWN);
        text = screenText();
        assertTrue(text, text.contains("\u653b\u64ca: 42") && text.contains("\u9632\u79a6: 93"));
        key(SOFT_LEFT);
        assertEquals(2, num("menuState"));
    }

    @Test
    public void t2ItemsChangeTabsEquipAndHeal() throws Exception {
        keys(DOWN, FIRE);
        assertEquals(4, num("menuState"));
        assertTrue(screenText().contains("\u5149\u8f1d\u4e4b\u528d"));
        key(RIGHT);
        assertEquals(1, TabMenu.selected);
        assertTrue(screenText().contains("\u7a7a"));
        keys(LEFT, DOWN, RIGHT, RIGHT, RIGHT);
        assertEquals(3, TabMenu.selected);
        // Index 2 at 45 ends at 50, not the 55 that a 10-point heal would give, matching the 50
        // maximum shown in status.
        stats[2] = 45;
        keys(FIRE, FIRE);
        assertEquals(50, stats[2]);
        assertEquals(0, at("inventory", 20));
        // Back on the first tab, item 2 is equipped (equipment 0 becomes 2), then item 1 again,
        // which returns item 2 to the inventory.
        keys(LEFT, LEFT, LEFT, DOWN, FIRE, FIRE);
        assertEquals(2, at("equipment", 0));
        keys(FIRE, FIRE);
        assertEquals(1, at("equipment", 0));
        assertEquals(1, at("inventory", 2));
        // Status must then show a new fixed value for the first member.
        keys(SOFT_LEFT, UP, FIRE);
        assertTrue(screenText().contains("\u653b\u64ca: 37"));
        keys(SOFT_LEFT, DOWN);
    }

    @Test
    public void t3EquipmentShowsWhatEachMemberWears() throws Exception {
        keys(DOWN, FIRE);
        assertEquals(11, num("menuState"));
        assertTrue(screenText().contains("\u9435\u7532"));
        key(DOWN);
        assertEquals(1, num("menuIndex"));
        key(SOFT_LEFT);
    }

    @Test
    public void t4KarinsHealingSkillTakesHerMana() throws Exception {
        keys(DOWN, FIRE);
        assertEquals(6, num("menuState"));
        assertTrue(screenText().contains("\u70c8\u65e5\u71c3\u71d2"));
        // RIGHT then DOWN selects skill 10 in the second member's list.
        keys(RIGHT, DOWN);
        assertEquals(10, num("selectedItem"));
        stats[2] = 10;
        // The skill adds 10 to index 2 and brings index 14 to 37; with index 14 forced to 2,
        // another use leaves menuState at 6.
        keys(FIRE, FIRE);
        assertEquals(20, stats[2]);
        assertEquals(37, stats[14]);
        stats[14] = 2;
        key(FIRE);
        assertEquals(6, num("menuState"));
        key(SOFT_LEFT);
    }

    @Test
    public void t5QuestShowsTheLastQuestText() throws Exception {
        keys(DOWN, FIRE);
        assertEquals(8, num("menuState"));
        // The quest view shows the latest quest text, and FIRE closes it back to menuState 2.
        assertTrue(screenText().contains("\u5230\u5357\u908a\u7684\u68ee\u6797\u6551\u51fa\u7f85\u5110"));
        key(FIRE);
        assertEquals(2, num("menuState"));
    }
}
