/*
 * Runs a tile-map role-playing game on a fixed 176 by 204 canvas: walking, scripted map events,
 * menus, shops, turn-based battles, record-store saves, and a timed trial that ends on a
 * paid-unlock screen. The constructor starts one background thread. That thread polls the key last
 * stored by the key callbacks and passes it to processKey, which routes it by the screen field to
 * the map, battle, title or option handlers; paint then draws whichever screen that field names.
 * Almost all game state sits in static fields shared by these handlers and painters, with party
 * and enemy numbers packed into the stats array in blocks of ten. Animations work by changing
 * state and calling pause, which repaints at once and then sleeps, so they block the game thread
 * and hold back input until they end. A second thread on the same Runnable only keeps the loading
 * screen repainting while a stage is read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves both as the canvas that paints every screen and as the Runnable for two kinds of thread:
 * the first run becomes the game loop, and every later run only animates the loading screen.
 */
public final class RpgCanvas extends Canvas
        implements Runnable {

    /**
     * Set true when a new or saved game is started from the title; while it is true the main loop
     * counts trialTicks.
     */
    public boolean ready = false;
    /**
     * Counts main-loop iterations while a game is running; reaching exactly 200 switches to the
     * paid-unlock screen unless registered. Iterations differ in length, because processKey and
     * battle idling pause, so this is not a fixed time.
     */
    public int trialTicks = 0;
    public int helpPage;
    /**
     * Set when member 0 falls; paint then shows the defeat message and counts gameOverTicks up to
     * 30 before returning to the title. Any battle key jumps the count straight to 30.
     */
    private boolean gameOver = false;
    private byte gameOverTicks = 0;
    private short aboutScroll = 5;
    /**
     * While true, the battle screen shows the mana warning, and the next battle key only clears
     * it.
     */
    private boolean notEnoughMana = false;
    /**
     * Full-width glyphs per text line, computed from a 146-pixel text width; dialogue paging in
     * handleMapKey uses two such lines per page.
     */
    public static byte charsPerLine;

    private static String[] helpTitles = {
        "\u904a\u6232\u7c21\u4ecb", "\u6309\u9375\u8aaa\u660e", "\u95dc\u65bc"
    };
    /**
     * Frame counter for the title screen; the side arrows are drawn only on frames divisible by 7,
     * which makes them blink.
     */
    private int titleTicks;
    /**
     * 画面切换动画的宽度
     */
    private int transitionWidth;
    /**
     * Network error text, wrapped once in the constructor to 152 pixels so drawNetworkError only
     * prints the lines.
     */
    private String[] networkErrorLines;
    /**
     * Four battle command icons, indexed like battleCommand; they are loaded after the game thread
     * has already started.
     */
    private Image[] battleIcons = {
        null, null, null, null
    };
    /**
     * Holds the splash image, then the title background; it is set to null when a game starts so
     * the image memory can be reclaimed.
     */
    private Image backgroundImage;
    private Image arrowImage;
    /**
     * Holds six menu labels stacked vertically; drawTitle clips to one sixth of its height and
     * offsets by titleMenuIndex to show one label.
     */
    private Image menuTextImage;
    private Image titleTextImage;
    /**
     * Title animation position: titleY slides the title text down one pixel per frame until it
     * reaches 10.
     */
    private int titleX;
    private int titleY;
    /**
     * One GameMap per sub-map of the loaded stage, rebuilt by every loadStage call; currentMap
     * indexes into it.
     */
    private static GameMap[] maps;
    /**
     * 当前所在地图
     */
    private static byte currentMap;
    /**
     * Shared sheet loaded from /man.png. By the frames the code draws: 9 and 12 are the party
     * battle poses, 15 to 19 are spell effects, 20 and 8 are portraits, 21 to 25 are icons, and 26
     * is the battle target marker.
     */
    public static SpriteSheet uiSprites;
    /**
     * Enemy battle frames for the current stage; startBattle chooses the frame and drawBattle adds
     * the enemy pose offset.
     */
    private static SpriteSheet enemySprites;
    /**
     * Player tile coordinates on the current sub-map; they are bytes, so map sizes must stay
     * within byte range.
     */
    public byte playerX;
    public byte playerY;
    /**
     * Position after the last completed step. isTriggerActive fires nothing unless these equal
     * playerX and playerY, so triggers never run in the middle of a step.
     */
    public static byte lastX;
    public static byte lastY;
    /**
     * Facing and walk frame: even values 0, 2, 4, 6 stand facing left, up, right, down, and the
     * odd value just above each is the stepping frame shown during a move.
     */
    public static byte playerFrame;
    /**
     * Number of sub-maps in the loaded stage, read from the stage file; saveGame and loadGame loop
     * over exactly this many maps.
     */
    private static byte mapCount;
    /**
     * Tile the player last examined with FIRE, or -1 for none; trigger condition type 3 compares
     * against it, and starting any trigger resets it.
     */
    private static byte examineX;
    private static byte examineY;
    /**
     * Enemy id recorded when the battle result screen is closed, or -1; trigger condition type 5
     * matches it, so post-battle events fire once after that fight.
     */
    private static byte lastEnemy;
    /**
     * Current quest text, shown by game-menu entry 4; trigger step 19 replaces it and saveGame
     * writes it as record 2.
     */
    private static String questText;
    public static byte highlightX;
    public static byte highlightY;
    public static byte highlightIndex;
    /**
     * True just after entering a stage or sub-map. Condition type 1 requires it, and processKey
     * runs one pass even with no key pressed while it is set, so entry events fire without input.
     */
    private static boolean justEntered;
    /**
     * 地图画面中的菜单状态
     */
    private static byte menuState;
    /**
     * Index of the trigger page now running on the current map, or -1. While it is 0 or more, map
     * keys drive the waiting step instead of walking.
     */
    public byte activeTrigger;
    /**
     * Position within the running trigger's step list; runTrigger advances it and the map key
     * handler reads it to find the waiting step.
     */
    public static byte stepIndex;
    /**
     * 队伍人数
     */
    private static byte partySize;
    /**
     * Reused for two things: the dialogue page shown by a text step, and the party member picked
     * in the item-use view (0 or 1).
     */
    public static byte pageIndex;
    /**
     * 0-9：西莉斯，10-19：卡琳，20-29：敌人，30-31：经验值
     */
    private static short[] stats = new short[32];
    /**
     * Steps since the last encounter check reset; it is set to -5 after a fight starts or the map
     * changes, which gives a few safe steps before battles can happen again.
     */
    private static byte stepCounter = 0;
    /**
     * Starting values copied into stats 0 to 19 by resetGame, in the same ten-per-member layout.
     */
    private static byte[] initialStats = new byte[]{
        1, 40, 40, 35, 35, 35, 30, 50, 20, 30, 3, 42, 42, 42, 42, 42, 93, 45, 98, 25
    };
    /**
     * Reused cursor: the entry in the system and game menus, the member shown in the status and
     * skill views, and the shop category in state 9. In the system menu, -1, -2 and -3 stand for
     * saving, saved and save failed.
     */
    private static byte menuIndex;
    /**
     * Row cursor in the item, skill and shop lists; handlers keep it between 0 and the list length
     * minus one.
     */
    private static byte listIndex;
    /**
     * Number of the loaded stage; stages above 5 are downloaded by loadStage and the others are
     * bundled.
     */
    private static byte stage;
    public static byte displayMode = 0;
    /**
     * Item id in the item-use view (state 5), and skill id in the skill list and heal-target views
     * (states 6 and 7).
     */
    private static byte selectedItem;
    /**
     * Party member targeted by a single-target heal cast from the map menu: 0 or 1.
     */
    private static byte healTarget;
    /**
     * Set to 1 during the stage-change auto-save, so drawMap shows the auto-save message over the
     * map.
     */
    private static byte autoSaveState;
    /**
     * 1 when the read-only item detail was opened from a shop, 0 when opened from the battle item
     * list; it decides which screen closing the view returns to.
     */
    private static byte detailFromShop;
    private static byte detailItem;
    /**
     * Title menu cursor from 0 to 5: new game, load, settings, help, about, exit. Moving onto the
     * load entry is skipped when no save exists.
     */
    private static byte titleMenuIndex;
    /**
     * Blind-style fade level: 0 is off, and each step from 1 to 4 blackens two more pixel rows of
     * every 8-row band.
     */
    private static byte fadeStep = 0;
    /**
     * Story flags: indexes 0 to 9 survive stage changes and are cleared only by resetGame, while
     * loadStage clears 10 to 63 for every stage.
     */
    private static boolean[] flags = new boolean[64];
    /**
     * Count held of each item id. Index 0 is the empty item, so unequipping an empty slot
     * increments inventory[0]; shops and drops cap counts at 99.
     */
    private static byte[] inventory = new byte[32];
    /**
     * 角色装备，依次为2角色3物品栏
     */
    private static byte[] equipment = new byte[6];
    public static boolean firstRun = true;
    /**
     * Party gold; shop sales and battle rewards cap it at 9999, which lets saveGame store it as
     * two bytes of at most 99.
     */
    private static short gold;
    /**
     * Item ids in the list on screen, built by collectItems; the item menu keeps it between key
     * presses and the shop rebuilds it on every paint.
     */
    private static byte[] itemList;
    /**
     * 1 marks a learned skill. Ids 1 to 6 belong to member 0 and 7 to 13 to member 1, which is how
     * buildSkillList and the battle skill list split them.
     */
    private static byte[] learnedSkills = new byte[14];

    /**
     * Indexed by level in levelUp; the ratio F(level-1)/F(level) scales each level's stat gain.
     */
    private static final short[] FIBONACCI = new short[]{
        1, 1, 2, 3, 5, 8, 13, 21, 34, 55,
        89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
        6765, 10946, 17711
    };
    /**
     * Inclusive item id ranges for each tab: weapons, body, accessories, medicine, and a whole
     * range used for selling. The equipment menu uses them as given; shops pass the end minus one.
     */
    private byte[] categoryStart = {
        1, 9, 15, 20, 1
    };
    private byte[] categoryEnd = {
        8, 14, 19, 29, 30
    };
    /**
     * Shop window titles, indexed by the shop category held in menuIndex while menuState is 9.
     */
    private String[] shopTitles = {
        "\u8cfc\u8cb7\u6b66\u5668", "\u8cfc\u8cb7\u8863\u670d", "\u8cfc\u8cb7\u98fe\u54c1",
        "\u8cfc\u8cb7\u85e5\u8349", "\u51fa\u552e\u7269\u54c1"
    };

    /**
     * 物品
     */
    private static String[] itemNames = {
        "\u7a7a", "\u9435\u7532", "\u5149\u8f1d\u4e4b\u528d", "\u98db\u8679\u528d",
        "\u9f8d\u6cc9\u528d", "\u99ff\u528d", "\u771f\u6b66\u528d", "\u6731\u96c0\u5203", "\u9a5a\u5929\u65a7",
        "\u9435\u7532", "\u68c9\u5e03\u888d", "\u9396\u5b50\u7532", "\u767e\u7149\u8863", "\u91d1\u7e37\u8863",
        "\u795e\u62ab\u98a8", "\u8349\u74b0\u7d50", "\u6e05\u795e\u74b0", "\u8b77\u5fc3\u93e1",
        "\u795e\u98a8\u7b26", "\u795e\u9f8d\u4f69", "\u6b62\u8840\u8349", "\u7518\u8349\u9732",
        "\u9748\u829d\u7c89", "\u96ea\u53c3", "\u862d\u82b1\u9732", "\u72fc\u7259\u672b", "\u8c79\u809d",
        "\u85cd\u8056\u6c34", "\u8056\u829d", "\u795e\u6c34"};
    /**
     * Buy price for each item id; selling gives half, rounded down, and drawItemList shows the
     * same halved value.
     */
    private static short[] itemPrices = new short[]{
        0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50,
        150, 240, 360, 800, 1200, 45, 90, 150, 400, 900,
        20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    /**
     * 按位存放的物品加成
     */
    private static int[] itemBonuses = new int[]{
        0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760,
        -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728,
        1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095
    };
    /**
     * Description for each item id; drawItemDetail wraps it to the panel width at display time.
     */
    private static String[] itemDescriptions = {
        "",
        "\u751f\u9435\u6240\u9444\u4e4b\u7532\uff0c\u624b\u81c2\u4e0a\u9644\u6709\u5200\u5203\u3002\u653b\u64ca\u529b+2",
        "\u5149\u8f1d\u9a0e\u58eb\u6240\u7528\u4e4b\u528d\uff0c\u5916\u8868\u83ef\u9e97\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u64ca\u529b+5",
        "\u528d\u8eab\u8f15\u76c8\u537b\u6709\u4e00\u5b9a\u6bba\u50b7\u529b\uff0c\u4e00\u822c\u70ba\u5973\u6027\u914d\u528d\u3002\u653b\u64ca\u529b+10",
        "\u821e\u6b64\u528d\u6642\u6709\u9ad8\u5c71\u6d41\u6c34\u4e4b\u8072\uff0c\u8cb4\u65cf\u6240\u4f69\u4e4b\u528d\u3002\u653b\u64ca\u529b+15",
        "\u5c07\u9818\u6230\u5834\u4e0a\u6240\u7528\u4e4b\u528d\uff0c\u786c\u5ea6\u548c\u653b\u64ca\u529b\u4e0d\u540c\u4e00\u822c\u3002\u653b\u64ca\u529b+25",
        "\u51fa\u8272\u7375\u4eba\u624d\u914d\u64c1\u6709\u4e4b\u528d\u3002\u653b\u64ca\u529b+30\uff0c\u654f\u6377-3",
        "\u4ed9\u5883\u6731\u96c0\u795e\u6240\u8cdc\u3002\u653b\u64ca\u529b+20\uff0c\u654f\u6377+5",
        "\u7531\u795e\u5947\u7684\u9315\u9435\u51b6\u7149\u800c\u6210\u3002\u653b\u64ca\u529b+47",
        "\u4e00\u822c\u9435\u7926\u6240\u5236\uff0c\u5be6\u7528\u548c\u7f8e\u89c0\u6027\u90fd\u4e00\u822c\u3002\u9632\u79a6\u529b+3",
        "\u76f8\u6bd4\u5176\u9632\u79a6\u6548\u679c\uff0c\u9632\u5bd2\u6548\u679c\u66f4\u4f73\u3002\u9632\u79a6\u529b+7",
        "\u767e\u7149\u92fc\u6240\u9444\u4e4b\u7532\uff0c\u9632\u79a6\u6548\u679c\u751a\u4f73\u3002\u9632\u79a6\u529b+13",
        "\u7f55\u898b\u91d1\u5c6c\u5343\u9318\u767e\u7149\u800c\u6210\uff0c\u5c6c\u9632\u79a6\u4e2d\u6975\u54c1\u3002\u9632\u79a6\u529b+22",
        "\u7687\u5ba4\u6240\u50b3\u4e4b\u9632\u8eab\u5bf6\u7532\uff0c\u4e00\u822c\u4eba\u898b\u90fd\u96e3\u5f97\u4e00\u898b\u3002\u9632\u79a6\u529b+30\uff0c\u9b54\u9632+5",
        "\u7528\u767d\u72d0\u76ae\u6240\u505a\u4e4b\u62ab\u98a8\u4eba\u9593\u96e3\u5f97\u4e00\u898b\u3002\u9632\u79a6\u529b+25\uff0c\u9b54\u9632+15\uff0c \u654f\u6377+10",
        "\u5927\u773e\u5316\u7684\u98fe\u54c1\uff0c\u50f9\u683c\u4fbf\u5b9c\u3002\u654f\u6377+3\uff0c\u9632\u79a6\u529b+2",
        "\u7531\u5f97\u9053\u9ad8\u50e7\u6240\u5236\u7684\u8033\u74b0\uff0c\u5e36\u4e0a\u4e4b\u5f8c\u795e\u6e05\u6c23\u723d\u3002\u654f\u6377+10",
        "\u7f55\u898b\u91d1\u5c6c\u935b\u9020\uff0c\u5c6c\u9632\u79a6\u4e2d\u6975\u54c1\u3002\u9632\u79a6\u529b+9\uff0c\u9b54\u9632+6",
        "\u50b3\u8aaa\u5e36\u4e0a\u6b64\u7b26\u53ef\u5065\u6b65\u5982\u98db\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
        "\u5bae\u5ef7\u540d\u5320\u6240\u5236\uff0c\u7687\u5ba4\u5bf6\u7269\u4e4b\u4e00\u3002\u5177\u6709\u795e\u529b\u3002\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
        "\u5c71\u4e2d\u751f\u9577\u7684\u91ce\u8349\uff0c\u7642\u50b7\u6548\u679c\u4e00\u822c\u3002\u55ae\u4eba\u751f\u547d\u503c+10",
        "\u4e0a\u7b49\u91ab\u7642\u8349\u85e5\uff0c\u6548\u679c\u4e0d\u932f\u3002\u55ae\u4eba\u751f\u547d+20",
        "\u7f55\u898b\u73cd\u7a00\u88dc\u85e5\u3002\u55ae\u4eba\u751f\u547d+50",
        "\u7531\u5317\u6975\u751f\u9577\u53c3\u63d0\u7149\u3002\u55ae\u4eba\u751f\u547d\u5168\u6eff",
        "\u4e00\u822c\u7531\u6751\u6c11\u91ce\u5916\u63a1\u96c6\u3002\u55ae\u4eba\u6cd5\u529b\u503c+10",
        "\u5c71\u4e2d\u72fc\u7cbe\u63d0\u7149\u800c\u6210\u3002\u55ae\u4eba\u6cd5\u529b\u503c+20",
        "\u7531\u91ce\u5c71\u8c79\u809d\u7cbe\u7149\u800c\u6210\u3002\u55ae\u4eba\u6cd5\u529b\u503c+40",
        "\u7531\u91ce\u5730\u7b2c\u4e00\u6ef4\u8056\u6c34\u98a8\u4e7e\u3002\u55ae\u4eba\u6cd5\u529b\u503c\u5168\u6eff",
        "\u7531\u8056\u6c34\u548c\u9748\u829d\u63d0\u7149\u800c\u6210\u3002\u55ae\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
        "\u7981\u85e5\uff0c\u8acb\u5c11\u7528\u3002\u55ae\u4eba\u751f\u547d\u503c\u5168\u6eff\uff0c\u6cd5\u529b\u503c\u5168\u6eff"
    };
    /**
     * Loading progress from 0 to 360 set by loadStage; drawLoading divides it by 3, so 360 fills
     * the 120-pixel bar.
     */
    private int loadProgress;
    /**
     * 游标闪烁用
     */
    private boolean blink;
    /**
     * When false, paint redraws only the battle status bar and not the full battle scene; the game
     * loop clears it when idle in the command menu, and processKey sets it again on each key.
     */
    private boolean showBattleScene = true;
    private int[] battleMenuColors = {
        5636256, 5636282, 4063402, 7209130
    };
    /**
     * Command names shown under the status bar, indexed by battleCommand.
     */
    private String[] battleCommands = {
        "\u653b\u64ca", "\u6280\u80fd", "\u7269\u54c1", "\u9003\u8dd1"};
    public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line height used throughout for row spacing; it is read once from FONT.
     */
    public static int fontHeight = FONT.getHeight();
    /**
     * Size of the centred panels used by the menus and lists; painters translate by
     * (176-panelWidth)/2 and (204-panelHeight)/2 before drawing inside them.
     */
    public static int panelWidth = 150;
    public static int panelHeight = 150;
    /**
     * Music preference, persisted as one byte in the "sound" record store and read back at
     * start-up and after loading.
     */
    public static boolean musicOn;
    /**
     * The one looping MIDI player; every start-up path closes any existing player before creating
     * a new one.
     */
    public static Player musicPlayer;
    public static Image offscreenA;
    public static Image offscreenB;
    /**
     * False only for the first run of this Runnable; later threads see it true and act only as
     * loading-screen refreshers.
     */
    private boolean started;
    /**
     * Set by the title exit entry; it ends the game loop, which then calls destroyApp.
     */
    private boolean exitRequested;
    public static RpgCanvas instance;
    /**
     * Battle backdrop for the current sub-map, picked by prepareMap from the shared background
     * sheet.
     */
    public Image battleBackground;
    public boolean purchased = false;
    public SmsSender smsSender;
    /**
     * True while an unlock message is being sent; keyPressed ignores keys during that time so a
     * second send cannot be queued.
     */
    public boolean sending = false;
    /**
     * Badge drawn in the title's top-left 50 by 30 area once registered is true.
     */
    public Image badgeImage = null;
    /**
     * Width of one full-width glyph; the notice widths below estimate a string's width as its
     * length times this.
     */
    public static final int CHAR_WIDTH = FONT.charWidth('\u53e3');
    public String chargeNotice = "\u672c\u6b21\u64cd\u4f5c\u53d1\u90012\u6761\u77ed\u4fe1,\u6bcf\u6761\u6536\u8d39\u4eba\u6c11\u5e012\u5143.";
    public String freeNotice = "\u6b64\u540e\u53ef\u6c38\u4e45\u514d\u8d39\u8fdb\u884c\u6e38\u620f\uff01";
    /**
     * Used to wrap the scrolling notice: the scroll resets once it has passed both strings plus
     * the visible area.
     */
    public int chargeNoticeWidth = chargeNotice.length() * CHAR_WIDTH;
    public int freeNoticeWidth = freeNotice.length() * CHAR_WIDTH;
    /**
     * Counts successful first sends; unlock takes one successful send while this is 0 and another
     * after it.
     */
    public int sendCount = 0;
    /**
     * Unlocked state, persisted as a boolean in the "SMS" record store by saveRegistration and
     * read back by loadRegistration.
     */
    public boolean registered = false;
    public int noticeScroll = 0;
    /**
     * Skill ids learned by the member shown in the skill view, built by buildSkillList.
     */
    private byte[] skillList;
    /**
     * Skill names by skill id; ids above 13 appear only as enemy skills.
     */
    private static String[] skillNames = {
        "",
        "\u65cb\u98a8\u653b\u64ca",
        "\u6b66\u4ed9\u528d",
        "\u4f0f\u9b54\u528d",
        "\u70c8\u65e5\u71c3\u71d2",
        "\u5730\u547c\u562f",
        "\u4e7e\u5764\u4e00\u64ca",
        "\u6674\u5929\u9739\u9742",
        "\u8f2a\u56de\u795e\u6c23",
        "\u98db\u7389\u6f2b\u5929",
        "\u5713\u5149\u9644\u9ad4",
        "\u5f37\u5316",
        "\u91d1\u5149\u8b77\u9ad4",
        "\u7384\u5929\u771f\u6c23",
        "\u7121\u6839\u6c34",
        "\u5bd2\u51b0\u8a23",
        "\u8449\u821e\u8853",
        "\u65e5\u6708\u7121\u5149",
        "\u6c34\u6df9\u4e03\u8ecd",
        "\u4e09\u6627\u771f\u706b",
        "\u6b98\u91d1\u788e\u7389",
        "\u9435\u6a39\u958b\u82b1",
        "\u5929\u5730\u7121\u7528",
        "\u9435\u6a39\u958b\u82b1",
        "\u91d1\u5149\u5203",
        "\u4e09\u6627\u771f\u706b",
        "\u571f\u9748\u722a",
        "\u72c2\u6d6a\u8972",
        "\u9b54\u7130\u6c23"
    };
    /**
     * Multiplier applied to magic attack in spell damage; physical ids 0 to 3 and the heal spells
     * carry 0.
     */
    private static final byte[] SKILL_POWER = {
        0, 0, 0, 0, 1, 2, 3, 1, 2, 3,
        0, 0, 0, 0, 1, 2, 2, 2, 3, 3,
        3, 3, 3, 3, 2, 2, 2, 2, 3
    };
    /**
     * 法术消耗的法力
     */
    private static final byte[] SKILL_COST = {
        0, 10, 25, 45, 5, 20, 40, 10, 30, 50,
        5, 25, 30, 50, 20, 25, 25, 30, 40, 60,
        50, 80, 90, 70, 40, 50, 40, 45, 100
    };
    /**
     * 敌人使用的法术
     */
    private static final byte[] ENEMY_SKILLS = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 敌人的等级、生命、法力、攻击
     */
    private static final int[] ENEMY_STATS = {
        0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
        125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
        245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
        127285052, 179587920, 248008851, 264786067, 351782844
    };
    /**
     * 敌人的防御、魔攻、魔防、敏捷
     */
    private static final int[] ENEMY_MAGIC = {
        0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407,
        1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
        -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
        -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    /**
     * Experience awarded per enemy id; endBattle adds it to member 0 and, if two were fighting, to
     * member 1 as well.
     */
    private static final short[] ENEMY_EXP = new short[]{
        0, 4, 3, 4, 5, 6, 6, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73,
        39, 121, 50, 222, 18, 28, 33, 40, 385
    };
    /**
     * 金钱及掉落物品
     */
    private static final short[] ENEMY_LOOT = new short[]{
        0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800,
        5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606,
        32013
    };
    /**
     * 经验值表
     */
    private static final short[] EXP_TABLE = new short[]{
        0, 0, 21, 62, 124, 207,
        312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086,
        3996, 5303, 7240, 10184, 14745, 21910, 30000
    };
    /**
     * Id of the enemy in the current battle; it indexes every enemy table, and ids above 26 and id
     * 30 get damage reductions.
     */
    private static byte enemyId;
    /**
     * Highest party index taking part in battle (partySize minus 1); after it acts, the enemy
     * moves.
     */
    private static byte lastMember;
    /**
     * Base enemy frame chosen by the encounter or trigger.
     */
    private static byte enemyFrame;
    /**
     * Battle phase: 0 command choice, 1 skill list, 2 item list, 3 target choice, 4 result screen,
     * -1 while an action plays out.
     */
    private static byte battleState;
    /**
     * Command cursor: 0 attack, 1 skill list, 2 item list, 3 flee, following what handleBattleKey
     * does with each.
     */
    private static byte battleCommand;
    /**
     * Skill whose name is boxed at the top while an action plays; 0 hides the box.
     */
    private static byte castSkill;
    /**
     * Where the floating number is drawn: target*3 plus a kind (0 damage, 1 HP gain, 2 MP gain),
     * or -1 for none. Slots 0 to 2 sit on member 0, 3 to 5 on member 1, 6 to 8 on the enemy.
     */
    private static byte damageSlot;
    /**
     * Whose spot carries the battle marker: 0 or 1 for a party member, anything else for the
     * enemy.
     */
    private static byte targetMember;
    /**
     * Action chosen from the battle lists: a positive skill id, or a negated item id so one byte
     * carries both kinds.
     */
    private static byte selectedAction;
    /**
     * Side now acting: 0 or 1 for the party, 2 for the enemy.
     */
    private static byte actingMember;
    /**
     * Outcome shown on the result screen: 0 victory, 1 defeat, 2 escape.
     */
    private static byte battleResult;
    /**
     * Set to 1 while a physical attack targets member 1, which moves the enemy sprite up and right
     * toward that member.
     */
    private static byte enemyShift;
    /**
     * Row cursor in the battle skill and item lists; keys move it without limits, and drawBattle
     * clamps it.
     */
    private static byte listCursor;
    /**
     * Target of the action playing out; the status bar shows this member when it is 0 or 1, and
     * otherwise the acting member.
     */
    private static byte actionTarget;
    /**
     * Spell effect frame drawn over the enemy during a cast; 0 hides it.
     */
    private static byte effectFrame;

    /**
     * Pose offset per side (party 0, party 1, enemy): 0 standing, 1 physical attack, 2 casting; it
     * is added to the side's base frame while battleState is negative.
     */
    private static byte[] poses = {
        0, 0, 0
    };
    /**
     * Number shown in the floating slot given by damageSlot.
     */
    private static short damageValue;
    /**
     * Victory summary lines; endBattle fills them and drawBattle boxes the first resultCount of
     * them.
     */
    private static String[] resultLines;
    private static byte resultCount;
    /**
     * 伤害分色
     */
    private final static int[] DAMAGE_COLORS = {
        13369344, 52224, 204};
    /**
     * Party member whose status the target picker last pointed at, set alongside targetMember.
     */
    private byte statusMember;
    /**
     * Set when member 1 drops to 0 HP in battle; closing the result screen adds the partner back
     * with at least 1 HP.
     */
    private boolean partnerDown;
    /**
     * Last key stored by the key callbacks, with -1000 meaning none; the game loop reads it each
     * pass.
     */
    private static int pendingKey = -1000;
    /**
     * True once the key is released or a handler should not repeat; processKey then clears
     * pendingKey, so only walking on the map repeats while a key is held.
     */
    private static boolean keyUp;
    /**
     * Current screen: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 network error,
     * 16 settings, 17 about, 18 and 19 wipe transitions, 127 unlock notice.
     */
    private static byte screen;
    /**
     * Splash loop counter: from tick 11 the splash image changes, and at tick 30 a key is injected
     * to leave the splash.
     */
    private static byte splashTicks;
    private static Random random = new Random();
    /**
     * Open handle on the "SMS" store while the unlock flag is read or written; it is closed again
     * before each method returns.
     */
    public RecordStore smsStore;

    /**
     * 遊戲初始化
     */
    public RpgCanvas() {
        // Full-screen mode gives the whole 176 by 204 area that all drawing coordinates assume.
        setFullScreenMode(true);
        musicOn = true;
        instance = this;
        titleX = 176;
        titleY = -78;
        smsSender = SmsSender.getInstance();
        offscreenA = Image.createImage(176, 204);
        offscreenB = Image.createImage(176, 204);
        // Example: a 12-pixel glyph gives 146/12 = 12 glyphs per line; a font reporting zero width
        // falls back to 12.
        if (FONT.charWidth('\u4e2d') != 0) {
            charsPerLine = (byte) (146 / FONT.charWidth('\u4e2d'));
        } else {
            charsPerLine = 12;
        }
        // Starts on the splash screen; the game thread leaves it once a key arrives or the splash
        // loop times out.
        screen = 12;
        networkErrorLines = wrapText("\u672c\u904a\u6232\u9700\u8981\u901a\u904eGPRS\u7db2\u8def\u4e0b\u8f09\u8cc7\u6e90\u3002\u5982\u679c\u8cc7\u6e90\u4e0b\u8f09\u5931\u6557\uff0c\u5247\u53ef\u80fd\u662f\u7531\u65bc\u60a8\u7684\u7db2\u8def\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5617\u8a66\u6216\u5728\u7db2\u8def\u901a\u66a2\u6642\u518d\u8a66",
                152, FONT, '\n');
        backgroundImage = loadImage("/net.png");
        // Reads the saved music preference: first byte 0x01 means on. A missing store throws and
        // leaves music on.
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            musicOn = store.getRecord(1)[0] == 0x01;
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            musicOn = true;
        }
        // The game thread starts here while started is still false, so it enters the splash loop
        // and then the main loop.
        new Thread(this).start();
        // Battle icons load after the thread has started, so they are in place by the time any
        // battle screen is painted.
        battleIcons[0] = loadImage("/att.png");
        battleIcons[1] = loadImage("/skil.png");
        battleIcons[2] = loadImage("/item.png");
        battleIcons[3] = loadImage("/runa.png");
    }

    /**
     * 新游戏数据初始化
     */
    private void resetGame() {
        partySize = 1;
        // Clears every learned skill, then grants skill 4 to member 0 and skill 7 to member 1, so
        // each member's list has at least one entry.
        for (int idx = learnedSkills.length - 1; idx >= 0; idx--) {
            learnedSkills[idx] = 0;
        }
        learnedSkills[4] = 1;
        learnedSkills[7] = 1;
        // Clears only flags 0 to 9 here, since loadStage clears 10 to 63 for every stage it loads.
        for (int idx = 9; idx >= 0; idx--) {
            flags[idx] = false;
        }
        for (int idx = inventory.length - 1; idx >= 0; idx--) {
            inventory[idx] = 0;
        }
        for (int idx = equipment.length - 1; idx >= 0; idx--) {
            equipment[idx] = 0;
        }
        //设金钱
        gold = 100;
        //主角等参数初始化
        for (int idx = 19; idx >= 0; idx--) {
            // Copies both members' starting stats into stats 0 to 19; the enemy block 20 to 29 is
            // filled by startBattle.
            stats[idx] = initialStats[idx];
        }
        // Member 0 starts with no experience, while member 1 starts with a preset amount.
        stats[30] = 0;
        stats[31] = 62;
    }

    /**
     * Loads the resources shared by every stage: the title badge and the UI sprite sheet. A failed
     * load is swallowed, which leaves whichever field was not yet set as null.
     */
    private void loadCommonResources() {
        try {
            // Clearing ready keeps the trial counter still during start-up.
            ready = false;
            badgeImage = Image.createImage("/zb.png");
            uiSprites = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 176, 204);
        } catch (IOException ex) {
        }
    }

    /**
     * 换地图
     */
    private void loadStage(byte stageNo)
            throws IOException {
        // Records the stage before repainting, because drawLoading prints stage+1 as the stage
        // number.
        stage = stageNo;
        // Drops the previous stage's tile sheet before the new one is read, so both never occupy
        // memory at once.
        GameMap.sprites = null;
        // Shows the loading screen synchronously, then starts a helper thread. Because started is
        // already true, that thread only repaints while screen stays 14, and setting screen to 1
        // at the end stops it.
        screen = 14;
        loadProgress = 0;
        repaint();
        serviceRepaints();
        new Thread(this).start();
        autoSaveState = 0;
        InputStream in;
        // Stages above 5 come from the network, and openRemote throws IOException on failure,
        // which reaches the caller; the caller switches to the network error screen.
        if (stageNo > 5) {
            in = openRemote(new StringBuffer().append("m").append(stageNo).append(".png").toString());
        } else {
            in = getClass().getResourceAsStream(new StringBuffer().append("/m").append(stageNo).append(".png").toString());
        }
        loadProgress = 40;
        // Stage file layout: two ignored bytes, the sub-map count, each sub-map as read by
        // GameMap.load, then the player's start x and y as single bytes.
        in.skip(2L);
        mapCount = (byte) in.read();
        loadProgress = 50;
        examineX = -1;
        examineY = -1;
        lastEnemy = -1;
        questText = "\u770b\u770b\u5916\u9762\u767c\u751f\u4e86\u4ec0\u9ebc";
        maps = new GameMap[mapCount];
        for (byte idx = 0; idx < mapCount; idx++) {
            maps[idx] = new GameMap();
            maps[idx].load(in, idx);
        }
        loadProgress = 110;
        lastX = playerX = (byte) in.read();
        lastY = playerY = (byte) in.read();
        // Stage 0 always opens with the camera at tile (3,3); other stages centre the camera on
        // the start position.
        if (stageNo == 0) {
            maps[0].cameraX = maps[0].cameraY = 0x03;
        } else {
            maps[0].cameraX = playerX;
            maps[0].cameraY = playerY;
        }
        playerFrame = 0;

        in.close();
        loadProgress = 120;
        // The second file holds the stage's tile and object frames, installed as the shared
        // GameMap sprite sheet.
        if (stageNo > 5) {
            in = openRemote(new StringBuffer().append("p").append(stageNo).append(".png").toString());
        } else {
            in = getClass().getResourceAsStream(new StringBuffer().append("/p").append(stageNo).append(".png").toString());
        }
        loadProgress = 160;
        currentMap = 0;
        GameMap.sprites = new SpriteSheet(0, in, 176, 204);
        // Resets the per-stage flags 10 to 63, which leaves the story flags 0 to 9 intact across
        // stages.
        for (int idx = 10; idx < flags.length; idx++) {
            flags[idx] = false;
        }
        in.close();

        InputStream enemyIn = null;
        loadProgress = 260;
        if (stageNo > 5) {
            enemyIn = openRemote(new StringBuffer().append("60b").append(stageNo).append(".png").toString());
        } else {
            // Bundled stages 0 to 2 each have their own enemy sheet; stages 3 to 5 share one.
            switch (stageNo) {
                case 0:
                case 1:
                case 2:
                    enemyIn = getClass().getResourceAsStream(new StringBuffer().append("/60b").append(stageNo).append(".png").toString());
                    break;
                case 3:
                case 4:
                case 5:
                    enemyIn = getClass().getResourceAsStream("/60b3.png");
                    break;
                default:
                    break;
            }
        }

        loadProgress = 300;
        enemySprites = new SpriteSheet(1, enemyIn, 176, 204);
        enemyIn.close();

        loadProgress = 360;

        // Loads only the frames that sub-map 0 uses, before the screen switches to the map.
        prepareMap(0);

        // Leaving screen 14 ends the loading refresher thread. The menu and trigger cursors are
        // reset so no menu or event from the old stage carries over.
        screen = 1;
        menuIndex = 0;
        listIndex = 0;
        menuState = 0;
        activeTrigger = -1;
        stepIndex = -1;
        pageIndex = -1;
        highlightX = -1;
        highlightY = -1;
        highlightIndex = -1;
        stepCounter = -1;
        // Marks a fresh entry so the next loop pass runs the map's entry triggers without a key
        // press.
        justEntered = true;
    }

    /**
     * 只载入该地图用到的图块
     */
    private void prepareMap(int mapIdx) {
        // Frees every tile frame and then reloads only those this sub-map needs, keeping memory
        // use to one sub-map's tiles.
        GameMap map = maps[mapIdx];
        int count = GameMap.sprites.getFrameCount();
        byte[] imgCount = new byte[count];
        for (byte idx = 0; idx < imgCount.length; idx++) {
            GameMap.sprites.unloadFrame(idx);
        }
        // The low three bits of each cell give the tile type; only types 0 to 6 are loaded below,
        // so type 7 never loads a frame.
        boolean[] used = new boolean[8];
        for (byte idx = 0; idx < map.rows; idx++) {
            for (byte jdx = 0; jdx < map.cols; jdx++) {
                used[map.cells[idx][jdx] & 7] = true;
            }
        }
        for (byte idx = 0; idx < 7; idx++) {
            if (used[idx]) {
                GameMap.sprites.loadFrame(idx);
            }
        }
        // Object image ids also load their frames; ids beyond the sheet's frame count are skipped.
        for (byte idx = 0; idx < map.objectCount; idx++) {
            if (map.objectImages[idx] < imgCount.length) {
                imgCount[map.objectImages[idx]]++;
            }
        }
        for (byte idx = 0; idx < imgCount.length; idx++) {
            if (imgCount[idx] > 0) {
                GameMap.sprites.loadFrame(idx);
            }
        }
        // Each sub-map names its own battle backdrop in the shared background sheet.
        battleBackground = SpriteSheet.backgrounds.getImage(maps[mapIdx].backgroundIndex);
    }


    /**
     * 地图画面的按键处理
     */
    private void handleMapKey(int key) {
        // menuState values: 0 walking or running a trigger, 1 system menu, 2 game menu, 3 status,
        // 4 item list, 5 item use, 6 skills, 7 heal target, 8 quest text, 9 shop, 10 read-only
        // item detail, 11 equipment view.
        switch (menuState) {
            case 0:
                if (activeTrigger < 0)//不在触发页中
                {
                    boolean moved = false;
                    switch (key) {
                        // Soft-key codes arrive unchanged from processKey: 22 or -22 opens the
                        // system menu and 21 or -21 opens the game menu.
                        case -22:
                        case 22:
                            menuState = 1;
                            menuIndex = 0;
                            break;
                        case -21:
                        case 21:
                            menuState = 2;
                            menuIndex = 0;
                            break;
                        case Canvas.UP: /* 上 */
                            // A blocked move still turns the player and re-centres the camera. The
                            // 200 ms pause shows the stepping frame before the standing frame
                            // returns.
                            if (maps[currentMap].canMoveTo(playerX, playerY - 1)) {
                                playerY--;
                                stepCounter++;
                                moved = true;
                            }
                            playerFrame = 3;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            pause(200);
                            playerFrame = 2;
                            // lastY is updated only after the pause, so trigger checks during the
                            // step animation see lastY different from playerY and do not fire.
                            lastY = playerY;
                            break;
                        case Canvas.LEFT:/* 左 */
                            if (maps[currentMap].canMoveTo(playerX - 1, playerY)) {
                                playerX--;
                                stepCounter++;
                                moved = true;
                            }
                            playerFrame = 1;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            pause(200);
                            playerFrame = 0;
                            lastX = playerX;
                            break;
                        case Canvas.RIGHT: /* 右 */
                            if (maps[currentMap].canMoveTo(playerX + 1, playerY)) {
                                playerX++;
                                stepCounter++;
                                moved = true;
                            }
                            playerFrame = 5;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            pause(200);
                            playerFrame = 4;
                            lastX = playerX;
                            break;
                        case Canvas.DOWN: /* 下 */
                            if (maps[currentMap].canMoveTo(playerX, playerY + 1)) {
                                playerY++;
                                stepCounter++;
                                moved = true;
                            }
                            playerFrame = 7;
                            maps[currentMap].cameraX = playerX;
                            maps[currentMap].cameraY = playerY;
                            pause(200);
                            playerFrame = 6;
                            lastY = playerY;
                            break;
                        case Canvas.FIRE: //调查面前的格子
                            // Picks the tile in front from the standing frame: for example frame 4
                            // (facing right) at (5,7) examines (6,7). Odd stepping frames add no
                            // offset.
                            examineX = (byte) (playerX + (playerFrame == 0 ? -1 : 0) + (playerFrame == 4 ? 1 : 0));
                            examineY = (byte) (playerY + (playerFrame == 2 ? -1 : 0) + (playerFrame == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }
                    // Only real steps can start a fight. randomInt(6) returns 0 to 5, so the
                    // chance is stepCounter/6: after the -5 reset the sixth step has a 1-in-6
                    // chance, rising to certain once stepCounter reaches 6.
                    if (randomInt(6) < stepCounter && moved) {
                        //触发遇敌
                        stepCounter = -5;
                        // Maps with no encounter list never fight, but the counter is still reset.
                        if (maps[currentMap].encounterCount > 0) {
                            int encounter = randomInt(maps[currentMap].encounterCount);
                            startBattle(maps[currentMap].encounterEnemies[encounter], maps[currentMap].encounterFrames[encounter]);
                            return;
                        }
                    }
                    // Both branches run the trigger check; justEntered is cleared only afterwards,
                    // so entry conditions (type 1) still see it during this pass.
                    if (justEntered) {
                        checkTriggers();
                        justEntered = false;
                    } else {
                        checkTriggers();
                    }
                } else {
                    // Inside a trigger, only the waiting step types 6, 7 and 8 react to keys; each
                    // confirm key either turns a page or resumes the trigger.
                    switch (maps[currentMap].stepTypes[maps[currentMap].triggerSteps[activeTrigger][stepIndex]]) {
                        case 6://显示字符串
                            if (key == Canvas.FIRE || key == -22 || key == 22) {
                                byte textIndex = maps[currentMap].stepArg2[maps[currentMap].triggerSteps[activeTrigger][stepIndex]];
                                // The text table stores inclusive end offsets, hence the +1 for
                                // substring.
                                String string = maps[currentMap].text.substring(maps[currentMap].textStarts[textIndex], maps[currentMap].textEnds[textIndex] + 1);
                                // stepArg1 of 1 or 2 prefixes a speaker name to the line; other
                                // values show the text as is.
                                if (maps[currentMap].stepArg1[maps[currentMap].triggerSteps[activeTrigger][stepIndex]] == 0x01) {
                                    string = new StringBuffer().append("\u897f\u8389\u65af: ").append(string).toString();
                                }
                                if (maps[currentMap].stepArg1[maps[currentMap].triggerSteps[activeTrigger][stepIndex]] == 0x02) {
                                    string = new StringBuffer().append("\u5361\u6eab: ").append(string).toString();
                                }
                                // Two lines per page. Example: with 12 glyphs per line, a
                                // 50-character line gives (49)/24 = 2, so pages 0 to 2 are shown
                                // before the trigger continues.
                                byte pages = (byte) ((string.length() - 1) / (charsPerLine << 1));
                                if (pageIndex < pages) {
                                    pageIndex++;
                                } else {
                                    runTrigger(currentMap, true);
                                }
                            }
                            break;
                        case 7:
                            if (key == Canvas.FIRE || key == -22 || key == 22) {
                                runTrigger(currentMap, true);
                            }
                            break;
                        case 8:
                            if (key == Canvas.FIRE || key == -22 || key == 22) {
                                runTrigger(currentMap, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        if (menuIndex == 0) {
                            menuState = 0;
                        } else if (menuIndex == 1)//保存进度
                        {
                            // -1 shows the saving message, and pause forces it onto the screen
                            // before the save runs. The result (-2 saved, -3 failed) then stays up
                            // for 200 ms before the menu closes.
                            menuIndex = -1;
                            pause(100);
                            // A manual save stores the plain stage number (below 100), which tells
                            // loadGame to restore the position, all flags and the map state as
                            // well.
                            menuIndex = (byte) (saveGame(stage) ? -2 : -3);
                            pause(200);
                            menuState = 0;
                        } else if (menuIndex == 2)//音乐
                        {
                            // The preference store is deleted and recreated so it always holds
                            // exactly one record, which is what the loaders read as record 1.
                            musicOn = !musicOn;
                            try {
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException ex) {
                            }
                            try {
                                RecordStore store = RecordStore.openRecordStore("sound", true);
                                byte[] data = new byte[1];
                                data[0] = (byte) (musicOn ? 0x01 : 0x00);
                                store.addRecord(data, 0, data.length);
                                store.closeRecordStore();
                            } catch (RecordStoreException ex) {
                            }
                            try {
                                // Turning music on always builds a fresh looping MIDI player;
                                // turning it off closes the player and drops it.
                                if (musicOn) {
                                    InputStream stream = getClass().getResourceAsStream("1.mid");
                                    try {
                                        if (musicPlayer != null) {
                                            musicPlayer.close();
                                            musicPlayer = null;
                                        }
                                        musicPlayer = Manager.createPlayer(stream, "audio/midi");
                                        musicPlayer.setLoopCount(-1);
                                        musicPlayer.start();
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                        musicPlayer = null;
                                        System.gc();
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        } else if (menuIndex == 3)//主菜单
                        {
                            // Releases the stage tile sheet before the title screen reloads its
                            // images.
                            GameMap.sprites = null;
                            showTitle();
                        }
                        break;
                    case -21:
                    case 21:
                        // Cancel is ignored while a save message is up (negative index), so the
                        // message is not cut short.
                        if (menuIndex >= 0) {
                            menuState = 0;
                        }
                        break;
                    case Canvas.UP: /* 上 */
                        // The cursor wraps around the four system-menu rows in both directions.
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 3;
                        }
                        break;

                    case Canvas.DOWN: /* 下 */
                        menuIndex++;
                        if (menuIndex == 4) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        // Game-menu entries: 0 status view, 1 item list through openEquipMenu, 2
                        // equipment view, 3 skill list, 4 quest text.
                        if (menuIndex == 0) {
                            menuState = 3;
                            menuIndex = 0;
                        } else if (menuIndex == 3) {
                            menuState = 6;
                            menuIndex = 0;
                            buildSkillList();
                        } else if (menuIndex == 1) {
                            openEquipMenu(0);
                        } else if (menuIndex == 2) {
                            menuState = 11;
                            menuIndex = 0;
                        } else if (menuIndex == 4) {
                            menuState = 8;
                        }
                        break;
                    case -21:
                    case 21:
                        menuState = 0;
                        break;
                    case Canvas.UP: /* 上 */
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                        break;
                    case Canvas.DOWN: /* 下 */
                        menuIndex++;
                        if (menuIndex == 5) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 11://显示主角和队员状况
                switch (key) {
                    case -21:
                    case 21:
                        // Puts the game-menu cursor back on the entry that opened this view: 0 for
                        // status, 2 for equipment.
                        menuIndex = (byte) (menuState == 3 ? 0 : 2);
                        menuState = 2;
                        break;
                    case Canvas.UP: /* 上 */
                        menuIndex = 0;
                        break;
                    case Canvas.DOWN: /* 下 */
                        // The second member's row can be chosen only while the party has two
                        // members.
                        if (partySize == 2) {
                            menuIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4://装备变更
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        // With an empty list there is nothing to select, so confirm does nothing.
                        if (itemList.length > 0) {
                            menuState = 5;
                            pageIndex = 0;
                            selectedItem = itemList[listIndex];
                        }
                        break;
                    case -21:
                    case 21:
                        menuState = 2;
                        menuIndex = 1;
                        break;
                    case Canvas.UP: /* 上 */
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    case Canvas.DOWN: /* 下 */
                        if (listIndex < itemList.length - 1) {
                            listIndex++;
                        }
                        break;
                    default: //切换物品类别
                        // TabMenu handles left and right between the four tabs and returns true
                        // when the tab changed; the list is then rebuilt for that tab's id range.
                        if (TabMenu.handleKey(key)) {
                            listIndex = 0;
                            itemList = collectItems(categoryStart[TabMenu.selected], categoryEnd[TabMenu.selected], false);
                        }
                        break;
                }
                break;
            case 5:
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        if (TabMenu.selected == 3)// 使用药品
                        {
                            // Medicine adds its HP bonus (field 1) and MP bonus (field 3) to the
                            // chosen member, capped at the maximum. A packed 63 decodes to 300,
                            // which caps out as a full restore.
                            stats[2 + 10 * pageIndex] += itemBonus(selectedItem, 1);
                            stats[4 + 10 * pageIndex] += itemBonus(selectedItem, 3);
                            if (stats[2 + 10 * pageIndex] > stats[1 + 10 * pageIndex]) {
                                stats[2 + 10 * pageIndex] = stats[1 + 10 * pageIndex];
                            }
                            if (stats[4 + 10 * pageIndex] > stats[3 + 10 * pageIndex]) {
                                stats[4 + 10 * pageIndex] = stats[3 + 10 * pageIndex];
                            }

                        } else {
                            // The equipment slot is tab plus three times the member: for example
                            // member 1 on the accessory tab (2) uses slot 5. The old item returns
                            // to the inventory; an empty slot credits item 0.
                            byte slot = (byte) (TabMenu.selected + 3 * pageIndex);
                            inventory[equipment[slot]]++;
                            equipment[slot] = selectedItem;
                        }
                        // One unit is used up either way. When the last unit goes, the list is
                        // rebuilt and the cursor reset, so listIndex cannot point past its end.
                        inventory[selectedItem]--;
                        if (inventory[selectedItem] == 0) {
                            openEquipMenu(TabMenu.selected);
                        }
                        break;
                    case -21:
                    case 21:
                        menuState = 4;
                        break;
                    case Canvas.UP: /* 上 */
                        pageIndex = 0;
                        break;
                    case Canvas.DOWN: /* 下 */
                        if (partySize == 2) {
                            pageIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -21:
                    case 21:
                        menuState = 2;
                        menuIndex = 3;
                        break;
                    // selectedItem follows the highlighted skill, because the FIRE check below
                    // reads it.
                    case Canvas.UP: /* 上 */
                        if (listIndex > 0) {
                            listIndex--;
                            selectedItem = skillList[listIndex];
                        }
                        break;
                    // Left and right switch between the two members' skill lists; right needs a
                    // two-member party. Each switch rebuilds the list and resets the cursor.
                    case Canvas.LEFT:/* 左 */
                        if (menuIndex > 0) {
                            menuIndex = 0;
                            buildSkillList();
                        }
                        break;
                    case Canvas.RIGHT: /* 右 */
                        if (partySize == 2 && menuIndex == 0) {
                            menuIndex = 1;
                            buildSkillList();
                        }
                        break;
                    case Canvas.DOWN: /* 下 */
                        if (listIndex < skillList.length - 1) {
                            listIndex++;
                            selectedItem = skillList[listIndex];
                        }
                        break;
                    case Canvas.FIRE:
                        // The mana check uses the shown member's current MP, stats[4 +
                        // 10*menuIndex]; only heal spells can be cast outside battle.
                        if (selectedItem >= 10 && selectedItem <= 13 && SKILL_COST[selectedItem] <= stats[4 + menuIndex * 10]) {// 恢复型法术且法力足够
                            menuState = 7;
                            healTarget = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7://使用恢复型法术时选择目标
                switch (key) {
                    case -21:
                    case 21:
                        menuState = 6;
                        break;
                    case Canvas.UP: /* 上 */
                        healTarget = 0;
                        break;
                    case Canvas.DOWN: /* 下 */
                        healTarget = 1;
                        break;
                    case Canvas.FIRE: {
                        // Heal amounts are in twentieths of max HP: 4 is 20%, 16 is 80%, 7 is 35%,
                        // 12 is 60%. Example: max 200, HP 50, skill 11 gives 50 + 200*16/20 = 210,
                        // capped to 200.
                        int percent = 0;
                        if (selectedItem == 10) {
                            percent = 4;
                        }
                        if (selectedItem == 11) {
                            percent = 16;
                        }
                        if (selectedItem == 12) {
                            percent = 7;
                        }
                        if (selectedItem == 13) {
                            percent = 12;
                        }
                        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
                        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);
                        if (heroHp > stats[1]) {
                            heroHp = stats[1];
                        }
                        if (partnerHp > stats[11]) {
                            partnerHp = stats[11];
                        }
                        if (selectedItem <= 11) //单体恢复法术
                        {
                            if (healTarget == 0) {
                                stats[2] = heroHp;
                            } else {
                                stats[12] = partnerHp;
                            }
                        } else //全体恢复法术
                        {
                            stats[2] = heroHp;
                            stats[12] = partnerHp;
                        }
                        // Mana comes from stats[14], member 1's MP, since skills 10 to 13 are in
                        // member 1's range.
                        stats[14] -= SKILL_COST[selectedItem];
                        menuState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8://任务
                switch (key) {
                    case -21:
                    case Canvas.FIRE:
                    case 21:
                        menuState = 2;
                        menuIndex = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 9://商店
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        if (itemList.length == 0) {
                            break;
                        }
                        selectedItem = itemList[listIndex];
                        // Shop category 4 buys items back at half price, rounded down (a 75-gold
                        // item returns 37). Gold is capped at 9999.
                        if (menuIndex == 4) {
                            gold += itemPrices[selectedItem] / 2;
                            if (gold > 9999) {
                                gold = 9999;
                            }
                            inventory[selectedItem]--;
                            // If the last listed item sells out, the cursor moves up one row,
                            // because the list rebuilt at the next paint will be one shorter.
                            if (inventory[selectedItem] == 0 && listIndex > 0 && listIndex == itemList.length - 1) {
                                listIndex--;
                            }
                        } else if (itemPrices[selectedItem] <= gold && inventory[selectedItem] < 99) {
                            gold -= itemPrices[selectedItem];
                            inventory[selectedItem]++;
                        }
                        break;
                    case -21:
                    case 21:
                        menuState = 0;
                        // Leaving the shop resumes the trigger that opened it, at its next step.
                        runTrigger(currentMap, true);
                        break;
                    case Canvas.UP: /* 上 */
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    case Canvas.RIGHT: /* 右 */
                        // Right opens the read-only detail view for the highlighted item,
                        // remembering that it came from the shop.
                        if (itemList.length > 0) {
                            menuState = 10;
                            detailFromShop = 1;
                            detailItem = itemList[listIndex];
                        }
                        break;
                    case Canvas.DOWN: /* 下 */
                        if (listIndex < itemList.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10://物品详细信息
                switch (key) {
                    case -22:
                    case -21:
                    case Canvas.FIRE:
                    case 21:
                    case 22:
                        // Closing returns to the shop, or otherwise back to the battle screen that
                        // opened the detail from its item list.
                        if (detailFromShop == 1) {
                            menuState = 9;
                        } else {
                            screen = 2;
                            menuState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 列出当前角色已学会的法术
     */
    private void buildSkillList() {
        // Counts first, then fills an exactly sized array. Member 0 lists skills 1 to 6 and member
        // 1 lists 7 to 13.
        byte count = 0;
        if (menuIndex == 0) {
            for (byte id = 1; id <= 6; id++) {
                if (learnedSkills[id] == 1) {
                    count++;
                }
            }
            skillList = new byte[count];
            byte filled = 0;
            for (byte id = 1; id <= 6; id++) {
                if (learnedSkills[id] == 1) {
                    skillList[filled++] = id;
                }
            }
        } else {
            for (byte id = 7; id <= 13; id++) {
                if (learnedSkills[id] == 1) {
                    count++;
                }
            }
            skillList = new byte[count];
            byte filled = 0;
            for (byte id = 7; id <= 13; id++) {
                if (learnedSkills[id] == 1) {
                    skillList[filled++] = id;
                }
            }
        }

        // Reading skillList[0] needs at least one learned skill in the range; resetGame grants one
        // to each member.
        listIndex = 0;
        selectedItem = skillList[listIndex];
    }

    /**
     * Opens the item list (menuState 4) on the given tab and lists the owned items in that tab's
     * id range. Using up an item calls this again so the list and cursor stay valid.
     */
    private void openEquipMenu(int category) {
        menuState = 4;
        listIndex = 0;
        // Four tabs with icons 22 to 25, each a fifth of the panel wide.
        TabMenu.setup(0, new String[]{"\u6b66\u5668", "\u8eab\u9ad4", "\u98fe\u54c1", "\u85e5\u54c1"}, new int[]{22, 23, 24, 25}, panelWidth / 5);
        TabMenu.selected = category;
        itemList = collectItems(categoryStart[TabMenu.selected], categoryEnd[TabMenu.selected], false);
    }

    /**
     * 升级
     */
    private void levelUp(byte member) {
        if (stats[member * 10] >= 20) //是最高等级的情况
        {
            return;
        }
        // The level rises first, so every formula below uses the new level L with F(L-1)/F(L) near
        // 0.6.
        stats[member * 10]++; //升一级
        if (member == 0) {
            // Example for member 0 reaching level 2 (F1 = 1, F2 = 2) with attack 40 and defense
            // 30: max HP grows by 1*40*13/(2*2*10) = 13. Member 1 uses the factors 3/2 for HP and
            // 6/5 for MP instead.
            stats[member * 10 + 1] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 13 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 10);
            stats[member * 10 + 3] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 3 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 2);
        } else {
            stats[member * 10 + 1] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 3 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 2);
            stats[member * 10 + 3] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 6 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 5);
        }
        // A level-up refills HP and MP to the new maxima.
        stats[member * 10 + 2] = stats[member * 10 + 1];
        stats[member * 10 + 4] = stats[member * 10 + 3];
        // Attack and defense grow from the new max HP: with max HP 53 at level 2, 53*1*4/(2*2*3) =
        // 17 each.
        stats[member * 10 + 5] += stats[member * 10 + 1] * FIBONACCI[stats[member * 10] - 1] * 4 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 3); //攻击力提高
        stats[member * 10 + 6] += stats[member * 10 + 1] * FIBONACCI[stats[member * 10] - 1] * 4 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 3); //防御力提高
        // Magic attack and magic defense each gain the new max MP divided by the new level, and
        // agility gains the new level itself.
        stats[member * 10 + 7] += stats[member * 10 + 3] / stats[member * 10];	//魔攻力提高
        stats[member * 10 + 8] += stats[member * 10 + 3] / stats[member * 10];	//魔防力提高
        stats[member * 10 + 9] += stats[member * 10];	//敏捷提高
    }

    /**
     * 收集 min 到 max 之间的物品编号，all 为 false 时只收集持有的物品
     */
    private byte[] collectItems(int min, int max, boolean all) {
        byte[] items;
        // With all set, every id in the range is returned, for example 1 to 7 for a weapon shop.
        // Otherwise only ids with a positive count are returned, counted first and then filled in
        // order.
        if (all) {
            items = new byte[(max - min) + 1];
            for (int idx = items.length - 1; idx >= 0; idx--) {
                items[idx] = (byte) (idx + min);
            }
        } else {
            byte count = 0;
            for (int idx = min; idx <= max; idx++) {
                if (inventory[idx] > 0) {
                    count++;
                }
            }
            items = new byte[count];
            byte filled = 0;
            for (int idx = min; idx <= max; idx++) {
                if (inventory[idx] > 0) {
                    items[filled++] = (byte) idx;
                }
            }
        }
        return items;
    }

    /**
     * 从按位存放的数据中取出物品对指定属性的加成
     */
    private short itemBonus(byte itemId, int field) {
        short value = 0;
        // Bit layout of a packed bonus: bits 0-5 MP restore, 6-11 HP restore, 12-15 agility, 16-19
        // magic defense, bit 20 magic attack, 21-25 defense, 26-31 attack. Field numbers match the
        // stat offsets 1 to 9.
        switch (field) {
            case 1:
            case 2:
                value = (short) ((itemBonuses[itemId] >> 6) & 0x3F);
                // 63 is the top of the 6-bit range and stands for 300, which the callers' caps
                // turn into a full restore.
                if (value == 63) {
                    value = 300;
                }
                break;
            case 3:
            case 4:
                value = (short) (itemBonuses[itemId] & 0x3F);
                if (value == 63) {
                    value = 300;
                }
                break;
            case 5:
                // The shift sign-extends negative packed values, but the 6-bit mask keeps only
                // bits 26-31, so those entries still decode to 0 to 63.
                value = (short) (itemBonuses[itemId] >> 26 & 0x3F);
                break;
            case 6:
                value = (short) (itemBonuses[itemId] >> 21 & 0x1F);
                break;
            case 7:
                // Magic attack has one bit worth 6; item 19 alone gets 4 more.
                value = (short) (((itemBonuses[itemId] >> 20) & 0x1) * 6 + (itemId == 19 ? 4 : 0));
                break;
            case 8:
                value = (short) (itemBonuses[itemId] >> 16 & 0xF);
                break;
            case 9:
                value = (short) (itemBonuses[itemId] >> 12 & 0xF);
                // A stored 1 stands for -3, so an item can lower agility.
                if (value == 1) {
                    value = -3;
                }
                break;
            default:
                break;
        }
        return value;
    }

    //實際主角攻防魔攻魔防敏捷值
    private short getTotalStat(int statIdx) {
        // Enemy stats (index above 19) carry no equipment and are returned raw.
        if (statIdx > 19) {
            return stats[statIdx];
        }
        // Adds the three equipped items of the member's block to the base value. Example: index 15
        // (member 1 attack) is stats[15] plus the field-5 bonuses of slots 3, 4 and 5.
        return (short) (stats[statIdx] + itemBonus(equipment[0 + (statIdx >= 10 ? 3 : 0)], statIdx % 10) + itemBonus(equipment[1 + (statIdx >= 10 ? 3 : 0)], statIdx % 10) + itemBonus(equipment[2 + (statIdx >= 10 ? 3 : 0)], statIdx % 10));
    }

    /**
     * Draws the current sub-map with the player, then the overlay for the current menuState, so
     * menus always sit on top of the map.
     */
    private void drawMap(Graphics graphics) {
        maps[currentMap].draw(graphics, playerFrame, playerX, playerY);
        switch (menuState) {
            case 0:
                if (autoSaveState == 1) {
                    drawMessage(graphics, "\u81ea\u52d5\u5b58\u6a94\u4e2d...");
                }
                break;
            case 1://主选单
                // Negative indexes replace the system menu with the save progress messages set by
                // the key handler.
                if (menuIndex == -1) {
                    drawMessage(graphics, "\u5b58\u6a94\u4e2d\u8acb\u7a0d\u5019");
                } else if (menuIndex == -2) {
                    drawMessage(graphics, "\u5b58\u6a94\u5b8c\u7562");
                } else if (menuIndex == -3) {
                    drawMessage(graphics, "\u5b58\u6a94\u5931\u6557");
                } else {
                    drawMenu(graphics, new String[]{
                                "\u7e7c\u7e8c\u904a\u6232", "\u4fdd\u5b58\u9032\u5ea6",
                                musicOn ? "\u95dc\u9589\u97f3\u6a02" : "\u958b\u555f\u97f3\u6a02", "\u8fd4\u56de\u4e3b\u83dc\u55ae"
                            }, menuIndex, 88, 102, true);
                }
                break;
            case 2: {//游戏菜单
                drawMenu(graphics, new String[]{
                            "\u5c6c\u6027", "\u7269\u54c1", "\u88dd\u5099", "\u6cd5\u8853", "\u4efb\u52d9"
                        }, menuIndex, 88, 102, true);
                String goldText = Integer.toString(gold);
                // Gold is right-aligned next to coin icon 21. Four grey copies offset by one pixel
                // form an outline, and the white text is drawn on top.
                int goldX = 176 - goldText.length() * FONT.charWidth('0');
                uiSprites.draw(graphics, 21, goldX - 18, 23);
                graphics.setColor(192, 192, 192);
                graphics.drawString(goldText, goldX - 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(goldText, goldX + 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(goldText, goldX - 5, 1, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(goldText, goldX - 5, 3, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.drawString(goldText, goldX - 5, 2, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 3: //属性
                drawStatus(graphics, menuIndex);
                break;
            case 4://物品
                drawItemList(graphics, -1);
                break;
            case 5: //物品的详细
                drawItemDetail(graphics, true, selectedItem, TabMenu.selected);
                break;
            case 6: //法术
                drawSkillList(graphics);
                break;
            case 7: //恢复法术的目标
                drawHealPreview(graphics);
                break;
            case 8:
                drawMessage(graphics, questText);
                break;
            case 9://商店
                maps[currentMap].draw(graphics, playerFrame, playerX, playerY);
                drawItemList(graphics, menuIndex);
                break;
            case 10: //物品详细信息
                drawItemDetail(graphics, false, detailItem, detailFromShop == 1 ? -1 : 3);
                break;
            case 11://装备显示
                drawEquipment(graphics, menuIndex);
                break;
            default:
                break;
        }
        graphics.translate(0, 0);
    }

    /**
     * 主角升级判断，返回值：1西莉斯升级，2卡琳升级
     */
    private byte checkLevelUp() {
        byte levels = 0;
        // Each call raises each member at most one level, at the threshold EXP_TABLE[level + 1].
        // The result is 1 for member 0, 2 for member 1 and 3 for both, which endBattle reads as
        // bits.
        if (stats[30] >= EXP_TABLE[stats[0] + 1]) {
            levelUp((byte) 0);
            levels++;
            // New skills come from the level reached: member 0 learns skill 1 at 4 and skill 2 at
            // 11; member 1 learns 8 at 8, 9 at 15 and 13 at 16.
            if (stats[0] >= 4) {
                learnedSkills[1] = 1;
            }
            if (stats[0] >= 11) {
                learnedSkills[2] = 1;
            }
        }
        if (stats[31] >= EXP_TABLE[stats[10] + 1]) {
            levelUp((byte) 1);
            levels += 2;
            if (stats[10] >= 8) {
                learnedSkills[8] = 1;
            }
            if (stats[10] >= 15) {
                learnedSkills[9] = 1;
            }
            if (stats[10] >= 16) {
                learnedSkills[13] = 1;
            }
        }
        return levels;
    }

    /**
     * 进入战斗
     */
    private void startBattle(byte enemy, byte frame) {
        // Four fade steps of 100 ms darken the map before the battle screen appears.
        fadeStep = 0x01;
        while (fadeStep <= 0x04) {
            pause(100);
            fadeStep++;
        }
        fadeStep = 0;

        lastMember = (byte) (partySize - 1);
        enemyId = enemy;
        enemyFrame = frame;
        // ENEMY_STATS packs level, max HP, max MP and attack from the high byte down, and
        // ENEMY_MAGIC packs defense, magic attack, magic defense and agility. Masking with 0xFF
        // undoes sign extension, and current HP and MP start full.
        stats[20] = (short) ((ENEMY_STATS[enemy] >> 24) & 0xFF);
        stats[21] = (short) ((ENEMY_STATS[enemy] >> 16) & 0xFF);
        stats[22] = stats[21];
        stats[23] = (short) ((ENEMY_STATS[enemy] >> 8) & 0xFF);
        stats[24] = stats[23];
        stats[25] = (short) (ENEMY_STATS[enemy] & 0xFF);
        stats[26] = (short) ((ENEMY_MAGIC[enemy] >> 24) & 0xFF);
        stats[27] = (short) ((ENEMY_MAGIC[enemy] >> 16) & 0xFF);
        stats[28] = (short) ((ENEMY_MAGIC[enemy] >> 8) & 0xFF);
        stats[29] = (short) (ENEMY_MAGIC[enemy] & 0xFF);
        highlightIndex = -1;
        // Every battle starts on the command menu with member 0 acting and targeted.
        screen = 2;
        battleState = 0;
        battleCommand = 0;
        effectFrame = 0;
        actingMember = 0;
        targetMember = 0;
        System.gc();
    }

    /**
     * 战斗画面
     */
    private void drawBattle(Graphics graphics) {
        // Recomputed every frame so a partner who falls mid-battle disappears at once.
        lastMember = (byte) (partySize - 1);
        int enemyX = 15;
        int enemyY = 98;
        if (enemyShift == 1) {
            enemyX += 27;
            enemyY -= 28;
        }
        int curFrame = enemyFrame;
        // While an action plays, the enemy frame advances by the enemy's pose offset.
        if (battleState < 0) {
            curFrame += poses[2];
        }
        graphics.drawImage(battleBackground, 0, 0, Graphics.LEFT | Graphics.TOP); // 背景
        // The enemy is drawn under the party normally, but over them while it is acting, so its
        // attack pose overlaps the party.
        if (stats[22] > 0 && poses[2] == 0) {
            enemySprites.draw(graphics, curFrame, enemyX, enemyY);
        }
        if (effectFrame > 0) {
            uiSprites.draw(graphics, effectFrame, 15, 98);
        }
        if (lastMember == 1) {
            // Party sprites show their poses only while an action plays (battleState negative) and
            // stand otherwise.
            uiSprites.draw(graphics, (battleState >= 0 ? 0 : poses[1]) + 12, 144, 87);
        }
        uiSprites.draw(graphics, (battleState >= 0 ? 0 : poses[0]) + 9, 117, 115);
        if (stats[22] > 0 && poses[2] > 0) {
            enemySprites.draw(graphics, curFrame, enemyX, enemyY);
        }

        if (battleState == 4) //战斗结束
        {
            graphics.setColor(4620980);
            graphics.fillRect(0, 204 - FONT.getHeight() - 6, 176, FONT.getHeight() + 6);
            graphics.setColor(6266528);
            graphics.drawLine(0, 204 - FONT.getHeight() - 6, 175, 204 - FONT.getHeight() - 6);
            graphics.drawLine(175, 203, 175, 204 - FONT.getHeight() - 6);
            graphics.drawLine(0, 204 - FONT.getHeight() - 6, 0, 203);
            graphics.drawLine(0, 203, 175, 203);

            graphics.setColor(9800176);
            graphics.drawString(battleResult == 0 ? "\u6230\u9b25\u52dd\u5229"
                    : battleResult == 1 ? "\u6230\u9b25\u5931\u6557" : "\u812b\u96e2\u6230\u9b25", 88, 204 - FONT.getHeight() - 3, Graphics.HCENTER | Graphics.TOP);
            if (battleResult == 0) {
                int maxLength = 0;
                for (byte line = 0; line < resultCount; line++) {
                    if (resultLines[line].length() > maxLength) {
                        maxLength = resultLines[line].length();
                    }
                }
                // The summary box is centred on y = 102 and grows by one row of font height plus 2
                // for each result line.
                drawFrame(graphics, 24, 102 - (FONT.getHeight() + 2) * resultCount / 2 - 10, 152, 102 + (FONT.getHeight() + 2) * resultCount / 2 + 10, true);
                graphics.setColor(16777215);
                for (byte line = 0; line < resultCount; line++) {
                    graphics.drawString(resultLines[line], 88, 102 - (FONT.getHeight() + 2) * resultCount / 2 - 10 + line * (FONT.getHeight() + 2) + 13, Graphics.HCENTER | Graphics.TOP);
                }
            }
            return;
        }
        if (battleState < 0) //行动中
        {
            // The status bar follows the party member being acted on. When the enemy is the target
            // (2), it shows the acting member instead.
            if (actionTarget < 2) {
                drawBattleStatus(graphics, actionTarget, -1);
            } else {
                drawBattleStatus(graphics, actingMember, -1);
            }
            if (castSkill > 0) {
                // The box around the skill name is sized from its length at half a glyph width per
                // side around the centre.
                drawFrame(graphics, 82 - skillNames[castSkill].length() * (FONT.charWidth('\u4e2d') >> 1), 4,
                        94 + skillNames[castSkill].length() * (FONT.charWidth('\u4e2d') >> 1), 4 + FONT.getHeight() + 6, true);
                graphics.setColor(16777215);
                graphics.drawString(skillNames[castSkill], 88, 7, Graphics.HCENTER | Graphics.TOP);
            }
            if (damageSlot >= 0) {
                int textX;
                int textY;
                // Slot ranges place the number over member 0 (0-2), member 1 (3-5) or the enemy
                // (6-8).
                if (damageSlot < 3) {
                    textX = 131;
                    textY = 110;
                } else if (damageSlot < 6) {
                    textX = 158;
                    textY = 82;
                } else {
                    textX = 29;
                    textY = 93;
                }
                graphics.setColor(255, 255, 255);
                String string;
                // Zero in a damage slot (kind 0) means the attack missed, so the dodge text is
                // shown instead of 0.
                if (damageValue == 0 && damageSlot % 3 == 0) {
                    string = "\u8eb2\u9583";
                } else {
                    string = String.valueOf(damageValue);
                }
                // Four white copies offset by one pixel outline the number, which is then drawn in
                // its kind's colour.
                graphics.drawString(string, textX - 1, textY, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(string, textX, textY - 1, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(string, textX + 1, textY, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(string, textX, textY + 1, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(DAMAGE_COLORS[damageSlot % 3]);
                graphics.drawString(string, textX, textY, Graphics.HCENTER | Graphics.TOP);
            }
        } else //我方回合
        {
            // Marker on member 0, member 1, or the enemy for any other target value.
            if (targetMember == 0) {
                uiSprites.draw(graphics, 26, 139, 97);
            } else if (targetMember == 1) {
                uiSprites.draw(graphics, 26, 166, 79);
            } else {
                uiSprites.draw(graphics, 26, 37, 90);
            }
            drawBattleStatus(graphics, actingMember, battleCommand);

            if (battleState == 1 || battleState == 2) // 法术或物品选单
            {
                byte count = 0;
                byte[] ids;
                byte listed;
                String[] names;
                byte[] values;
                // The lists are rebuilt every frame from learned skills or owned medicine (ids
                // 20-29), so they always match current state.
                if (battleState == 1) {
                    if (actingMember == 0) {
                        for (byte id = 1; id <= 6; id++) {
                            if (learnedSkills[id] == 1) {
                                count++;
                            }
                        }
                        ids = new byte[count];
                        listed = 0;
                        for (byte id = 1; id <= 6; id++) {
                            if (learnedSkills[id] == 1) {
                                ids[listed++] = id;
                            }
                        }
                    } else {
                        for (byte id = 7; id <= 13; id++) {
                            if (learnedSkills[id] == 1) {
                                count++;
                            }
                        }
                        ids = new byte[count];
                        listed = 0;
                        for (byte id = 7; id <= 13; id++) {
                            if (learnedSkills[id] == 1) {
                                ids[listed++] = id;
                            }
                        }
                    }
                    names = new String[listed];
                    values = new byte[listed];
                    for (byte idx = 0; idx < listed; idx++) {
                        names[idx] = skillNames[ids[idx]];
                        values[idx] = SKILL_COST[ids[idx]];
                    }
                } else {
                    ids = collectItems(20, 29, false);
                    listed = (byte) ids.length;
                    names = new String[listed];
                    values = new byte[listed];
                    for (byte idx = 0; idx < listed; idx++) {
                        names[idx] = itemNames[ids[idx]];
                        values[idx] = inventory[ids[idx]];
                    }
                }
                drawFrame(graphics, 176 - panelWidth >> 1, 5, (176 - panelWidth >> 1) + panelWidth, 5 + panelHeight, true);

                if (listed == 0) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u7a7a", (176 - panelWidth >> 1) + (panelWidth >> 1), panelHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // The key handler moves listCursor without limits, and it is clamped here into
                    // 0 to listed-1.
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    if (listCursor >= listed) {
                        listCursor = (byte) (listed - 1);
                    }
                    // selectedAction is set only while painting, so the key handlers act on the
                    // entry shown at the last repaint. Item ids are stored negated to tell them
                    // apart from skills.
                    selectedAction = ids[listCursor];
                    if (battleState == 2) {
                        selectedAction = (byte) -selectedAction;
                    }
                    // Rows that fit in the panel: with a 14-pixel font, (150-8)/16 gives 8.
                    int visible = (panelHeight - 8) / (FONT.getHeight() + 2);
                    // The window tries to keep the cursor on the second row, then clamps to the
                    // list end and to 0. Example: 10 entries, 8 visible, cursor 9: top 8 becomes
                    // 2.
                    byte topIndex = (byte) (listCursor - 1);
                    if (topIndex > listed - visible) {
                        topIndex = (byte) (listed - visible);
                    }
                    if (topIndex < 0) {
                        topIndex = 0;
                    }
                    drawHighlight(graphics, (176 - panelWidth >> 1) + 5, (listCursor - topIndex) * (FONT.getHeight() + 2) + 5 + 6, (176 - panelWidth >> 1) + panelWidth - 10, (listCursor - topIndex) * (FONT.getHeight() + 2) + 5 + 4 + FONT.getHeight());
                    for (byte idx = 0; idx < visible && topIndex + idx < listed; idx++) {
                        graphics.setColor(topIndex + idx == listCursor ? 9800176 : 16777215);
                        // Skills costing more than the actor's current MP use the warning colour.
                        if (battleState == 1 && SKILL_COST[ids[topIndex + idx]] > stats[4 + actingMember * 10]) {
                            graphics.setColor(16275456);
                        }
                        graphics.drawString(names[topIndex + idx], (176 - panelWidth >> 1) + 9, idx * (FONT.getHeight() + 2) + 5 + 7, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(String.valueOf(values[topIndex + idx]), (176 - panelWidth >> 1) + panelWidth - 20, idx * (FONT.getHeight() + 2) + 5 + 7, Graphics.RIGHT | Graphics.TOP);
                        // A small three-line arrow beside the selected item hints that right opens
                        // its details.
                        if (battleState == 2 && topIndex + idx == listCursor) {
                            graphics.drawLine((176 - panelWidth >> 1) + panelWidth - 50, idx * (FONT.getHeight() + 2) + 5 + (FONT.getHeight() >> 1) - 1 + 4, (176 - panelWidth >> 1) + panelWidth - 50, idx * (FONT.getHeight() + 2) + 5 + (FONT.getHeight() >> 1) - 1 + 8);
                            graphics.drawLine((176 - panelWidth >> 1) + panelWidth - 49, idx * (FONT.getHeight() + 2) + 5 + (FONT.getHeight() >> 1) - 1 + 5, (176 - panelWidth >> 1) + panelWidth - 49, idx * (FONT.getHeight() + 2) + 5 + (FONT.getHeight() >> 1) - 1 + 7);
                            graphics.drawLine((176 - panelWidth >> 1) + panelWidth - 48, idx * (FONT.getHeight() + 2) + 5 + (FONT.getHeight() >> 1) - 1 + 6, (176 - panelWidth >> 1) + panelWidth - 48, idx * (FONT.getHeight() + 2) + 5 + (FONT.getHeight() >> 1) - 1 + 6);
                        }
                    }
                    //绘制滚动条
                    if (listed > visible) {
                        drawScrollBar(graphics, (176 - panelWidth >> 1) + panelWidth - 10, 34, 3, (FONT.getHeight() + 2) * visible, topIndex, listed - topIndex - visible, visible);
                    }
                }
            }
        }

        if (notEnoughMana) {
            drawMessage(graphics, "\u6cd5\u529b\u4e0d\u8db3");
        }
        System.gc();
    }

    //战斗菜单
    private void handleBattleKey(int key) {
        // Any key during the defeat message jumps the paint counter to its end, so the next paint
        // returns to the title.
        if (gameOver) {
            gameOverTicks = 30;
            repaint();
        }
        if (notEnoughMana) {
            notEnoughMana = false;
            return;
        }
        switch (battleState) {
            case 0://起始的选择选单
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        switch (battleCommand) {
                            case 0:
                                // A plain attack is skill 0 against target 2, the enemy.
                                performAction(actingMember, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battleState = 1;
                                listCursor = 0;
                                break;
                            case 2:
                                battleState = 2;
                                listCursor = 0;
                                break;
                            case 3:
                                // Fleeing has no check and always succeeds.
                                endBattle(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.UP:
                        battleCommand--;
                        if (battleCommand < 0) {
                            battleCommand = 3;
                        }
                        // Moving the cursor makes paint redraw only the status bar until the next
                        // key or idle cycle resets showBattleScene.
                        showBattleScene = false;
                        break;
                    case Canvas.DOWN:
                        battleCommand++;
                        if (battleCommand > 3) {
                            battleCommand = 0;
                        }
                        showBattleScene = false;
                        break;
                    default:
                        break;
                }
                break;
            case 1: //法术选单
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        // The mana check uses the acting member's current MP. Heal spells 10 to 13
                        // go to target choice; everything else hits the enemy at once.
                        if (SKILL_COST[selectedAction] > stats[4 + actingMember * 10]) {
                            notEnoughMana = true;
                        } //法力不足
                        else {
                            if (selectedAction >= 10 && selectedAction <= 13) {
                                battleState = 3;
                                targetMember = 0;
                            } //选择目标
                            else {
                                performAction(actingMember, (byte) 2, selectedAction);
                            }
                        }
                        break;
                    case -21:
                    case 21:
                        battleState = 0;
                        break;
                    case Canvas.UP:
                        listCursor--;
                        break;
                    case Canvas.DOWN:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 2: //物品选单
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        // With no medicine owned, confirm does nothing.
                        if (collectItems(20, 29, false).length == 0) {
                            break;
                        }
                        // With two members the item needs a target; alone, it is used on member 0.
                        if (lastMember == 1) {
                            battleState = 3;
                            targetMember = 0;
                        } //选择使用对象
                        else {
                            performAction(actingMember, (byte) 0, selectedAction);
                        }
                        break;
                    case -21:
                    case 21:
                        battleState = 0;
                        break;
                    case Canvas.UP:
                        listCursor--;
                        break;
                    case Canvas.RIGHT:
                        if (collectItems(20, 29, false).length > 0)//显示物品详细信息
                        {
                            screen = 1;
                            menuState = 10;
                            detailFromShop = 0;
                            // Opens the map's item detail view, switching to screen 1. Closing it
                            // (menuState 10) comes back to the battle screen because
                            // detailFromShop is 0.
                            detailItem = (byte) -selectedAction;
                        }
                        break;
                    case Canvas.DOWN:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 3://选择对象
                switch (key) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        performAction(actingMember, targetMember, selectedAction);
                        break;
                    case -21:
                    case 21:
                        // The sign of selectedAction tells whether to go back to the skill list or
                        // the item list.
                        if (selectedAction > 0) {
                            battleState = 1;
                        } else {
                            battleState = 2;
                        }
                        break;
                    case Canvas.UP:
                    case Canvas.RIGHT:
                        // Up and right pick member 1 only when present; left and down always pick
                        // member 0.
                        if (lastMember == 1) {
                            targetMember = 1;
                            statusMember = 1;
                        }
                        break;
                    case Canvas.LEFT:
                    case Canvas.DOWN:
                        targetMember = 0;
                        statusMember = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 4://战斗结束
                if (key == Canvas.FIRE || key == 22 || key == -22) {
                    // A partner knocked out during the fight rejoins with at least 1 HP.
                    if (partnerDown) {
                        partnerDown = false;
                        partySize = 2;
                        if (stats[12] == 0) {
                            stats[12] = 1;
                        }
                    }
                    screen = 1;
                    // Records the enemy and runs the trigger check at once, so events waiting on
                    // this victory start as soon as the map returns.
                    lastEnemy = enemyId;
                    checkTriggers();
                    pause(200);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 我方行动，之后轮到敌方
     */
    private void performAction(byte member, byte target, byte action) {
        // -1 makes drawBattle show the action layers and leaves handleBattleKey without a case, so
        // keys do nothing until the turn ends.
        battleState = -1;
        resolveAction(member, target, action);
        battleCommand = 0;
        // The battle is won as soon as the enemy's HP reaches 0, before the enemy can act.
        if (stats[22] <= 0) {
            endBattle(0);
        } else {
            // Turn order is member 0, then member 1 if present, then the enemy as side 2. Alone,
            // member 0 moves straight from 0 to 2.
            actingMember++;
            if (actingMember > lastMember) {
                actingMember = 0x02;
            } else {
                targetMember = actingMember;
            }
            if (actingMember == 2) {
                // The enemy picks a random living party slot, and half the time uses its listed
                // skill; a 0 entry means a plain attack.
                resolveAction(2,
                        randomInt(lastMember + 1),
                        randomInt(2) == 0 ? ENEMY_SKILLS[enemyId] : 0);

                // Only member 0 reaching 0 HP loses the battle. A fallen partner just leaves the
                // party until the result screen.
                if (stats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                if (stats[12] <= 0) {
                    partySize = 1;
                    partnerDown = true;
                }
                actingMember = 0x0;
                targetMember = 0x0;
                statusMember = 0x0;
            }
            // The enemy's turn returns control to member 0 on the command menu.
            battleState = 0x00;
        }
    }

    /**
     * 结算一次行动：skill 小于 0 为使用物品，0-3 为物理攻击，10-13 为恢复法术，其余为攻击法术
     */
    private void resolveAction(int side, int target, int skill) {
        actionTarget = (byte) target;
        castSkill = (byte) skill;
        enemyShift = 0;
        damageSlot = -1;
        if (skill >= 0) {
            // Mana is deducted for every non-item action, including physical skills 1 to 3 and the
            // enemy's own actions from stats[24].
            stats[4 + side * 10] -= SKILL_COST[skill]; // 扣法力
        }
        if (skill < 0) //使用道具
        {
            poses[side] = 0;
            // The negated action is the item id; one unit is used and its HP and MP bonuses are
            // applied with caps.
            inventory[-skill]--;
            short oldHp = stats[2 + target * 10];
            short oldMp = stats[4 + target * 10];
            stats[2 + 10 * target] += itemBonus((byte) -skill, 1);
            stats[4 + 10 * target] += itemBonus((byte) -skill, 3);
            if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
                stats[2 + 10 * target] = stats[1 + 10 * target];
            }
            if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
                stats[4 + 10 * target] = stats[3 + 10 * target];
            }
            // Only gains that actually happened after capping are shown, each for 500 ms in slot
            // kind 1 (HP) or 2 (MP).
            short hpGain = (short) (stats[2 + 10 * target] - oldHp);
            short mpGain = (short) (stats[4 + 10 * target] - oldMp);
            if (hpGain > 0) {
                damageValue = hpGain;
                damageSlot = (byte) (1 + target * 3);
                pause(500);
            }
            if (mpGain > 0) {
                damageValue = mpGain;
                damageSlot = (byte) (2 + target * 3);
                pause(500);
            }
        } else if (skill <= 3) //物攻
        {
            if (target == 0) {
                enemyShift = -1;
            }
            if (target == 1) {
                enemyShift = 1;
            }
            // Physical attack: the attack pose shows for 500 ms before the number appears in the
            // target's damage slot.
            poses[side] = 0x01;
            pause(500);
            damageSlot = (byte) (target * 3);
            int damage;
            // Miss test: a roll in [0, agility*(level+1)/targetLevel) below
            // targetAgility/(level+1) means a dodge. Example: agility 20 at level 4 against level
            // 5 with agility 15 rolls 0-19 and misses on 0-2, a 3-in-20 chance.
            if (randomInt(getTotalStat(9 + side * 10) * (stats[side * 10] + 1) / stats[target * 10]) < getTotalStat(9 + target * 10) / (stats[side * 10] + 1)) {
                damage = 0; //躲闪
            } else {
                // When attack barely exceeds defense (gap under 10), damage is
                // attack²/(3*defense): 30 against 25 gives 12. Otherwise it is
                // (level+2)*gap/(targetLevel+2): level 5 with 60 against a level 3 target with 20
                // gives 56. Both add a roll below twice the attacker's level.
                if (getTotalStat(5 + side * 10) - getTotalStat(6 + target * 10) < 10) {
                    damage = getTotalStat(5 + side * 10) * getTotalStat(5 + side * 10) / (getTotalStat(6 + target * 10) * 3) + randomInt(stats[side * 10] * 2);
                } else {
                    damage = (stats[side * 10] + 2) * (getTotalStat(5 + side * 10) - getTotalStat(6 + target * 10)) / (stats[target * 10] + 2)
                            + randomInt(stats[side * 10] * 2);
                }
                // Physical skills multiply damage by 4/3, 8/5 and 23/10 for skills 1, 2 and 3.
                if (skill == 1) {
                    damage = damage * 4 / 3;
                }
                if (skill == 2) {
                    damage = damage * 8 / 5;
                }
                if (skill == 3) {
                    damage = damage * 23 / 10;
                }
                // A plain attack doubles when a roll from 0 to 998 falls under the attacker's
                // agility.
                if (skill == 0 && randomInt(999) < getTotalStat(9 + side * 10)) {
                    damage *= 2;
                }
                // The minimum of 1 and the 1-damage cap for defense above 250 come before the
                // one-third cut for enemy ids above 26, so that cut can still round down to 0.
                if (damage < 1) {
                    damage = 1;
                }
                if (getTotalStat(6 + target * 10) > 250) {
                    damage = 1;
                }
                if (enemyId > 26) {
                    damage /= 3;
                }
            }
            damageValue = (short) damage;
            pause(500);
            // HP never goes below 0.
            stats[2 + 10 * target] -= damageValue;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
        } else if (skill > 9 && skill <= 13) //恢复法术
        {
            poses[side] = 0x02;
            pause(500);
            short oldHero = stats[2];
            short oldPartner = stats[12];
            // Single heal: (1 + (skill-10)*4)/5 of max HP, so skill 10 heals 20% and skill 11
            // heals 100%. Group heal: (7 + (skill-12)*5)/20, so 35% for skill 12 and 60% for skill
            // 13.
            if (skill <= 11) //单体
            {
                stats[2 + 10 * target] += stats[1 + 10 * target] * (1 + (skill - 10) * 4) / 5;
            } else //全体
            {
                stats[2] += stats[1] * (7 + (skill - 12) * 5) / 20;
                stats[12] += stats[11] * (7 + (skill - 12) * 5) / 20;
            }
            // Both members are capped after healing, which also keeps an untouched member
            // unchanged.
            if (stats[2] > stats[1]) {
                stats[2] = stats[1];
            }
            if (stats[12] > stats[11]) {
                stats[12] = stats[11];
            }
            short heroGain = (short) (stats[2] - oldHero);
            short partnerGain = (short) (stats[12] - oldPartner);
            if (heroGain > 0) {
                damageValue = heroGain;
                damageSlot = 1;
                pause(500);
            }
            if (partnerGain > 0) {
                damageValue = partnerGain;
                damageSlot = 4;
                pause(500);
            }
        } else //法攻
        {
            // Attack spells: ids 4 to 9 show an effect frame over the enemy during the 500 ms cast
            // pose; enemy-only ids above 13 show none.
            if (skill > 13) {
                enemyShift = 0;
            }
            if (skill <= 13) {
                switch (skill) {
                    case 4:
                        effectFrame = 15;
                        break;
                    case 5:
                        effectFrame = 16;
                        break;
                    case 6:
                    case 7:
                        effectFrame = 17;
                        break;
                    case 8:
                        effectFrame = 18;
                        break;
                    case 9:
                        effectFrame = 19;
                        break;
                    default:
                        break;
                }
            }
            poses[side] = 0x02;
            pause(500);
            effectFrame = 0x00;
            int damage;
            // Spell damage uses magicAttack*power against magic defense. Example: magic attack 30,
            // power 2, magic defense 20 gives 30*(60-20)*2/(20*5) = 24 plus the level roll. A gap
            // under 10 uses magicAttack²*power/(3*mdef) instead.
            if (getTotalStat(7 + side * 10) * SKILL_POWER[skill] - getTotalStat(8 + target * 10) < 10) {
                damage = getTotalStat(7 + side * 10) * SKILL_POWER[skill] * getTotalStat(7 + side * 10) / (getTotalStat(8 + target * 10) * 3) + randomInt(stats[side * 10] * 2);
            } else {
                damage = getTotalStat(7 + side * 10) * (getTotalStat(7 + side * 10) * SKILL_POWER[skill] - getTotalStat(8 + target * 10)) * 2 / (getTotalStat(8 + target * 10) * 5)
                        + randomInt(stats[side * 10] * 2);
            }
            // Enemy 30 takes a third of spell damage, just as ids above 26 do for physical damage.
            if (enemyId == 30) {
                damage /= 3;
            }
            damageValue = (short) damage;
            damageSlot = (byte) (target * 3);
            pause(500);
            stats[2 + 10 * target] -= damageValue;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
            if (skill > 22) //同时伤及另一名角色
            {
                // Area skills also hit the other party member, with damage worked out against that
                // member's magic defense.
                damageSlot = (byte) ((1 - target) * 3);
                int extraDamage;
                if (getTotalStat(7 + side * 10) * SKILL_POWER[skill] - getTotalStat(8 + (1 - target) * 10) < 10) {
                    extraDamage = getTotalStat(7 + side * 10) * SKILL_POWER[skill] * getTotalStat(7 + side * 10) / (getTotalStat(8 + (1 - target) * 10) * 3)
                            + randomInt(stats[side * 10] * 2);
                } else {
                    extraDamage = getTotalStat(7 + side * 10) * (getTotalStat(7 + side * 10) * SKILL_POWER[skill] - getTotalStat(8 + (1 - target) * 10)) * 2
                            / (getTotalStat(8 + (1 - target) * 10) * 5) + randomInt(stats[side * 10] * 2);
                }
                if (enemyId == 30) {
                    extraDamage /= 3;
                }
                damageValue = (short) extraDamage;
                pause(500);
                stats[2 + 10 * (1 - target)] -= damageValue;
                if (stats[2 + 10 * (1 - target)] < 0) {
                    stats[2 + 10 * (1 - target)] = 0;
                }
            }
        }
        poses[side] = 0x00; //回复站立动画
        enemyShift = 0;
        damageSlot = -1; //伤害数值消失
        castSkill = 0; //法术名称消失
        pause(500);
    }

    /**
     * 战斗结束：0胜利，1失败，2逃跑
     */
    private void endBattle(int outcome) {
        if (outcome == -1) {
            partySize = 2;
        }
        // Entering phase 4 stops further battle input except the result screen's confirm.
        battleResult = (byte) outcome;
        battleState = 4;
        // Escape goes straight back to the map and leaves both members with at least 1 HP.
        if (outcome == 2) {
            pause(500);
            screen = 1;
            if (stats[2] == 0) {
                stats[2] = 1;
            }
            if (stats[12] == 0) {
                stats[12] = 1;
            }
            pause(200);
        } else if (outcome == 1) {
            // Defeat only raises the flag; paint runs the message countdown and returns to the
            // title.
            gameOver = true;
            repaint();
        } else {
            actingMember = 0x00;
            targetMember = 0x00;
            statusMember = 0x00;
            resultLines = new String[10];
            resultCount = 0;
            resultLines[0] = new StringBuffer().append("\u7372\u5f97").append(ENEMY_EXP[enemyId]).append("\u9ede\u7d93\u9a57\u503c").toString();
            stats[30] += ENEMY_EXP[enemyId];
            // Experience is capped at 28000, which keeps it inside a short and within EXP_TABLE's
            // top threshold.
            if (stats[30] > 28000) {
                stats[30] = 28000;
            }
            // Member 1 gains experience only when present for this battle.
            if (lastMember == 1) {
                stats[31] += ENEMY_EXP[enemyId];
            }
            if (stats[31] > 28000) {
                stats[31] = 28000;
            }
            byte levels = checkLevelUp();
            // Bit 1 of the level-up result marks member 0 and bit 2 marks member 1.
            if (levels % 2 == 1) //1或3
            {
                resultCount++;
                resultLines[resultCount] = "\u897f\u8389\u65af\u5347\u7d1a";
            }
            if (levels >= 2) //2或3
            {
                resultCount++;
                resultLines[resultCount] = "\u5361\u6eab\u5347\u7d1a";
            }
            // A loot value packs gold and item: gold is the value/320 and the item is value % 32.
            // Example: 3210 gives 10 gold and item 10.
            gold += ENEMY_LOOT[enemyId] / 320;
            if (gold > 9999) {
                gold = 9999;
            }
            resultCount++;
            resultLines[resultCount] = new StringBuffer().append("\u7372\u5f97").append(ENEMY_LOOT[enemyId] / 320).append("\u91d1\u5e63").toString();

            int itemId = ENEMY_LOOT[enemyId] % inventory.length;
            // Enemies above id 18 always drop their item; others drop it 4 times in 10. Item 0
            // means no drop.
            if (itemId > 0 && (enemyId > 18 || randomInt(10) < 4)) {
                inventory[itemId]++;
                if (inventory[itemId] > 99) {
                    inventory[itemId] = 99;
                }
                resultCount++;
                resultLines[resultCount] = new StringBuffer().append("\u7372\u5f97").append(itemNames[itemId]).toString();
            }
            resultCount++;
        }
    }

    /**
     * 滚动条
     */
    private static void drawScrollBar(Graphics graphics,
            int x,
            int y,
            int width,
            int height,
            int before,
            int after,
            int visible) {
        // The bar length is the visible share of all rows, and its offset is the share of rows
        // scrolled past. Example: height 90, 5 visible, 2 before, 3 after gives a 45-pixel bar at
        // offset (90-45)*2/5 = 18.
        int barHeight = height * visible / (before + after + visible);
        graphics.setColor(128);
        graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int offset = (height - barHeight) * before / (before + after);
        graphics.setColor(6266528);
        graphics.fillRect(x, y + offset, width, barHeight);
    }

    /**
     * Draws the standard window: a light outer band, a dark inner fill, two outlines, and corner
     * squares that overlap the edges by a pixel.
     */
    public static void drawFrame(Graphics graphics, int left, int top, int right, int bottom, boolean fillBlack) {
        // Optionally lays a black base one pixel wider first, so nothing behind the window shows
        // at its right edge.
        if (fillBlack) {
            graphics.setColor(0);
            graphics.fillRect(left, top, right - left + 1, bottom - top);
        }

        graphics.setColor(6266528);
        graphics.fillRect(left, top, right - left, bottom - top);

        graphics.setColor(4620980);
        graphics.fillRect(left + 3, top + 3, right - left - 6, bottom - top - 6);

        graphics.setColor(128);
        graphics.drawRect(left, top, right - left, bottom - top);
        graphics.drawRect(left + 3, top + 3, right - left - 6, bottom - top - 6);

        graphics.fillRect(left - 1, top - 1, 6, 6);
        graphics.fillRect(right - 4, top - 1, 6, 6);
        graphics.fillRect(left - 1, bottom - 4, 6, 6);
        graphics.fillRect(right - 4, bottom - 4, 6, 6);
        graphics.setColor(6266528);
        graphics.fillRect(left, top, 4, 4);
        graphics.fillRect(right - 3, top, 4, 4);
        graphics.fillRect(left, bottom - 3, 4, 4);
        graphics.fillRect(right - 3, bottom - 3, 4, 4);
    }

    /**
     * 选中项的底色
     */
    private static void drawHighlight(Graphics graphics, int left, int top, int right, int bottom) {
        graphics.setColor(1644912);
        graphics.fillRect(left, top, right - left, bottom - top);
    }

    /**
     * Draws a centred vertical menu around (x, y), sized from the longest entry at full glyph
     * width, with the row at index highlighted. fillBlack here chooses whether the window frame is
     * drawn at all.
     */
    public static void drawMenu(Graphics graphics, String[] entries, int index, int x, int y, boolean fillBlack) {
        int lineHeight = fontHeight + 4;
        int maxLength = 0;
        for (byte idx = 0; idx < entries.length; idx++) {
            if (entries[idx].length() > maxLength) {
                maxLength = entries[idx].length();
            }
        }
        int width = maxLength * FONT.charWidth('\u52c7');
        if (fillBlack) {
            drawFrame(graphics, x - (width >> 1) - 11, y - (lineHeight * entries.length >> 1) - 10, x + (width >> 1) + 10, y + (lineHeight * entries.length >> 1) + 10, false);
        }
        // The highlight bar sits behind the selected row; the selected text is drawn one pixel up
        // and left in the highlight colour.
        int rowY = y - (lineHeight * entries.length >> 1) - 10 + index * lineHeight;
        drawHighlight(graphics, x - (width >> 1) - 6, rowY + 10, x + (width >> 1) + 5, rowY + 10 + lineHeight + 1);
        for (byte idx = 0; idx < entries.length; idx++) {
            rowY = y - (lineHeight * entries.length >> 1) - 10 + idx * lineHeight + 13;
            if (idx == index) {
                graphics.setColor(9800176);
                graphics.drawString(entries[idx], x - 1, rowY - 1, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.setColor(16777215);
                graphics.drawString(entries[idx], x, rowY, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * 法术显示页
     */
    private void drawSkillList(Graphics graphics) {
        // Translates to the panel's top-left, so all later coordinates are relative to the centred
        // panel.
        graphics.translate(176 - panelWidth >> 1, 204 - panelHeight >> 1);
        drawFrame(graphics, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true); // 画边框
        uiSprites.draw(graphics, 20, -12, 24);
        if (partySize == 2) {
            uiSprites.draw(graphics, 8, 39, 4);
        }
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer("\u6cd5\u529b:").append(stats[menuIndex * 10 + 4]).append('/').append(stats[menuIndex * 10 + 3]).toString(), 82, 26, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(9800176);
        graphics.drawString(menuIndex == 0 ? "\u897f\u8389\u65af" : "\u5361\u6eab", 82, 6, Graphics.LEFT | Graphics.TOP);
        int length = skillList.length;
        int topIndex = listIndex - 1;
        int height = panelHeight - 60;
        // Rows that fit the list area, minus one when it divides exactly. Example: height 90 and a
        // 15-pixel font give 6, then 5 rows of 18 pixels.
        int count = height / fontHeight;
        if (height % fontHeight == 0) {
            count--;
        }
        int elementHeight = height / count;
        // Keeps the cursor on the second visible row where possible, clamped to the list end and
        // to 0.
        if (topIndex > length - count) {
            topIndex = length - count;
        }
        if (topIndex < 0) {
            topIndex = 0;
        }
        int pos = (listIndex - topIndex) * elementHeight + 53;
        drawHighlight(graphics, 10, pos, panelWidth - 14, pos + elementHeight + 1);
        for (byte idx = 0; idx < count && topIndex + idx < length; idx++) {
            // Unaffordable skills use the warning colour even when selected; otherwise the
            // selection colour marks the cursor row.
            if (SKILL_COST[skillList[topIndex + idx]] > stats[4 + menuIndex * 10]) {
                graphics.setColor(16275456);
            } else if (topIndex + idx == listIndex) {
                graphics.setColor(9800176);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(skillNames[skillList[topIndex + idx]], 14, idx * elementHeight + 56, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(Integer.toString(SKILL_COST[skillList[topIndex + idx]]), panelWidth - 20, idx * elementHeight + 56, Graphics.RIGHT | Graphics.TOP);
        }
        if (length > count) {
            drawScrollBar(graphics, panelWidth - 10, 54, 3, height, listIndex, length - topIndex - count, count);
        } //画滚动条
    }

    /**
     * 战斗中的状态栏和指令图标
     */
    private void drawBattleStatus(Graphics graphics, int member, int command) {
        int top = 164;
        // Status bar across the bottom 38 pixels; the name above it gets a one-pixel dark outline
        // from four offset copies.
        drawFrame(graphics, 0, top, 174, 202, true);
        String name = member == 0 ? "\u897f\u8389\u65af" : "\u5361\u6eab";
        graphics.setColor(0);
        graphics.drawString(name, 175, top - 3, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawString(name, 173, top - 3, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawString(name, 174, top - 4, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawString(name, 174, top - 2, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.setColor(128);
        graphics.drawString(name, 174, top - 3, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.setColor(9800176);
        // Centres the HP and MP row in the bar's free space below the top border.
        graphics.drawString("\u547d:", 10, top + 2 + (204 - top - 2 - (FONT.getHeight() << 1) - 2 >> 1) + FONT.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u9b54:", 98, top + 2 + (204 - top - 2 - (FONT.getHeight() << 1) - 2 >> 1) + FONT.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(16275456);
        graphics.drawString(new StringBuffer().append(Integer.toString(stats[member * 10 + 2])).append('/').append(Integer.toString(stats[member * 10 + 1])).toString(), 30, top + 2 + (204 - top - 2 - (FONT.getHeight() << 1) - 2 >> 1) + FONT.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(new StringBuffer().append(Integer.toString(stats[member * 10 + 4])).append('/').append(Integer.toString(stats[member * 10 + 3])).toString(), 118, top + 2 + (204 - top - 2 - (FONT.getHeight() << 1) - 2 >> 1) + FONT.getHeight() + 2, Graphics.LEFT | Graphics.TOP);

        //画指令图标
        for (int icon = 3; icon >= 0; icon--) {
            // Odd-numbered icons sit at x = 88 and even ones at 98, one every 20 pixels. The
            // selected one is skipped here and drawn by drawSelectedIcon.
            if (icon != command) {
                if (icon % 2 == 1) {
                    graphics.drawImage(battleIcons[icon], 88, icon * 20 + 20, 0);
                } else {
                    graphics.drawImage(battleIcons[icon], 98, icon * 20 + 20, 0);
                }
            }
        }
        // Pass a negative command to hide the selection and its label, as happens while an action
        // plays.
        if (command >= 0) {
            drawSelectedIcon(graphics, command);
            graphics.drawString(battleCommands[command], 88, 174, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the chosen command icon, and on alternate calls a frame around it; blink flips on
     * every call, so each repaint toggles the frame.
     */
    private void drawSelectedIcon(Graphics graphics, int command) {
        if (command % 2 == 1) {
            graphics.drawImage(battleIcons[command], 88, command * 20 + 20, 0);
        } else {
            graphics.drawImage(battleIcons[command], 98, command * 20 + 20, 0);
        }
        if (blink) {
            graphics.setColor(6266528);
            if (command % 2 == 1) {
                graphics.drawRect(89, command * 20 + 21, 47, 17);
            } else {
                graphics.drawRect(99, command * 20 + 21, 47, 17);
            }
        }
        blink = !blink;
    }

    /**
     * 法术详细信息
     */
    private void drawHealPreview(Graphics graphics) {
        graphics.translate(176 - panelWidth >> 1, 204 - panelHeight >> 1);
        drawFrame(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
        graphics.setColor(16777215);
        graphics.drawString("\u6cd5\u8853", 15, 40, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(9800176);
        graphics.drawString(skillNames[selectedItem], 60, 40, Graphics.LEFT | Graphics.TOP);
        // Uses the same twentieths of max HP as the map key handler, so the preview matches what
        // casting will do.
        int percent = 0;
        if (selectedItem == 10) {
            percent = 4;
        }
        if (selectedItem == 11) {
            percent = 16;
        }
        if (selectedItem == 12) {
            percent = 7;
        }
        if (selectedItem == 13) {
            percent = 12;
        }
        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);
        if (heroHp > stats[1]) {
            heroHp = stats[1];
        }
        if (partnerHp > stats[11]) {
            partnerHp = stats[11];
        }
        int elementHeight = fontHeight + 4;
        // Single-target spells (10 and 11) highlight only healTarget's row; group spells highlight
        // both rows.
        if (selectedItem <= 11) //回复一人
        {
            int rowY = 57 + healTarget * elementHeight;
            drawHighlight(graphics, -2, rowY, panelWidth + 2, rowY + fontHeight + 5);
            graphics.setColor(healTarget == 0 ? 9800176 : 16777215);
            graphics.drawString(new StringBuffer().append("\u897f\u8389\u65af \u547d: ").append(stats[2]).append("->").append(heroHp).toString(), 2, 60, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(healTarget == 1 ? 9800176 : 16777215);
            graphics.drawString(new StringBuffer().append("\u5361\u6eab \u547d: ").append(stats[12]).append("->").append(partnerHp).toString(), 2, 60 + elementHeight, Graphics.LEFT | Graphics.TOP);
        } else //回復全体
        {
            drawHighlight(graphics, -2, 57, panelWidth + 2, 72 + elementHeight);
            graphics.setColor(9800176);
            graphics.drawString(new StringBuffer().append("\u897f\u8389\u65af \u547d:").append(stats[2]).append("->").append(heroHp).toString(), 2, 60, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(new StringBuffer().append("\u5361\u6eab \u547d:").append(stats[12]).append("->").append(partnerHp).toString(), 2, 60 + elementHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Full-screen error window with the pre-wrapped network text; the back label matches the soft
     * key that processKey maps to showTitle on screen 15.
     */
    private void drawNetworkError(Graphics graphics) {
        drawFrame(graphics, 0, 0, 174, 202, true);
        graphics.setColor(16777215);
        graphics.drawString("\u51fa\u932f\u4e86", 88, 9, Graphics.HCENTER | Graphics.TOP);
        for (int idx = 0; idx < networkErrorLines.length; idx++) {
            graphics.drawString(networkErrorLines[idx], 9, 26 + idx * fontHeight, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(9800176);
        graphics.drawString("\u8fd4\u56de", 173, 201, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * 百叶窗式淡出
     */
    private void drawFade(Graphics graphics) {
        graphics.setColor(0);
        // Twenty-six bands of 8 rows cover the 204-pixel height; fadeStep n blackens rows 0 to
        // 2n-1 of each band, so step 4 is fully black.
        for (byte col = 0; col < 26; col++) {
            for (byte row = 0; row <= (fadeStep << 1) - 1; row++) {
                int lineY = (col << 3) + row;
                graphics.drawLine(0, lineY, 176, lineY);
            }
        }
    }

    /**
     * 载入画面
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(16777215);
        // Shows stage+1 so stages count from 1 on screen.
        graphics.drawString(new StringBuffer().append("\u7b2c").append(stage + 1).append("\u95dc").toString(), 88, 51, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u8f09\u5165\u4e2d...", 88, 102, Graphics.HCENTER | Graphics.TOP);
        //画进度条
        graphics.setColor(4620980);
        graphics.fillRect(28, 172, 120, 7);
        graphics.setColor(6266528);
        graphics.fillRect(28, 172, loadProgress / 3, 7);
    }

    /**
     * 显示简单的提示窗口
     */
    public static void drawMessage(Graphics graphics, String string) {
        // The box is sized from the string width plus 12 and one line plus 10, centred on screen,
        // without the black base.
        drawFrame(graphics, 176 - FONT.stringWidth(string) - 12 >> 1, 204 - fontHeight - 10 >> 1, 176 + FONT.stringWidth(string) + 12 >> 1, 204 + fontHeight + 10 >> 1, false);
        graphics.setColor(16777215);
        graphics.drawString(string, 88, 204 - fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Lists the member's three equipment slots (member*3 plus 0, 1, 2) by item name under the
     * status header.
     */
    private void drawEquipment(Graphics graphics, int member) {
        drawStatusHeader(graphics, member);
        graphics.translate(176 - panelWidth >> 1, 204 - panelHeight >> 1);
        int baseX = 15, baseY = 20;
        uiSprites.draw(graphics, 22, baseX - 11, baseY + 9);
        uiSprites.draw(graphics, 23, baseX - 3, baseY + 23 + 38);
        uiSprites.draw(graphics, 24, baseX - 15 + 3, baseY + 23 + 59);
        graphics.setColor(16777215);
        graphics.drawString("\u6b66\u5668\uff1a", baseX + 20, baseY + 9, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u8eab\u9ad4\uff1a", baseX + 20, baseY + 35, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u98fe\u54c1\uff1a", baseX + 20, baseY + 60, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(9800176);
        int labelWidth = FONT.stringWidth("\u6b66\u5668\uff1a") + 3;
        graphics.drawString(itemNames[equipment[0 + member * 3]], baseX + 9 + labelWidth, baseY + 9, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(itemNames[equipment[1 + member * 3]], baseX + 9 + labelWidth, baseY + 35, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(itemNames[equipment[2 + member * 3]], baseX + 9 + labelWidth, baseY + 60, Graphics.LEFT | Graphics.TOP);
        graphics.translate(0, 0);
    }

    /**
     * 属性窗口的头像、名字和等级
     */
    private void drawStatusHeader(Graphics graphics, int member) {
        // Header inside the panel: portrait 20 or 8 for the shown member and both names with
        // levels; the shown member's name uses the selection colour.
        graphics.translate(176 - panelWidth >> 1, 204 - panelHeight >> 1);
        drawFrame(graphics, 0, 0, panelWidth, panelHeight, true);
        uiSprites.draw(graphics, member == 0 ? 20 : 8, 5, 8, Graphics.LEFT | Graphics.TOP, false);
        graphics.setColor(member == 0 ? 9800176 : 16777215);
        graphics.drawString("\u897f\u8389\u65af", 50, 5, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(new StringBuffer().append(stats[0]).append("\u7d1a").toString(), panelWidth - 12, 5, Graphics.RIGHT | Graphics.TOP);
        if (partySize == 2) {
            graphics.setColor(member == 1 ? 9800176 : 16777215);
            graphics.drawString("\u5361\u6eab", 50, 5 + fontHeight + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(new StringBuffer().append(stats[10]).append("\u7d1a").toString(), panelWidth - 12, 5 + fontHeight + 1, Graphics.RIGHT | Graphics.TOP);
        }
        graphics.translate(0, 0);
    }

    /**
     * HP and MP show current over maximum from the raw stats, while the other five go through
     * getTotalStat and so include equipment bonuses.
     */
    private void drawStatus(Graphics graphics, int member) {
        drawStatusHeader(graphics, member);
        int leftX = 7, rightX = 82, baseY = 42, step = 19;
        graphics.setColor(16777215);
        StringBuffer stringBuffer = new StringBuffer();
        graphics.drawString(stringBuffer.append("\u751f\u547d: ").append(stats[member * 10 + 2]).append('/').append(stats[member * 10 + 1]).toString(), leftX, baseY + step, Graphics.LEFT | Graphics.TOP);
        stringBuffer.setLength(0);
        graphics.drawString(stringBuffer.append("\u6cd5\u529b: ").append(stats[member * 10 + 4]).append('/').append(stats[member * 10 + 3]).toString(), leftX, baseY + step * 2, Graphics.LEFT | Graphics.TOP);
        stringBuffer.setLength(0);
        graphics.drawString(stringBuffer.append("\u653b\u64ca: ").append(getTotalStat(member * 10 + 5)).toString(), leftX, baseY + step * 3, Graphics.LEFT | Graphics.TOP);
        stringBuffer.setLength(0);
        graphics.drawString(stringBuffer.append("\u9632\u79a6: ").append(getTotalStat(member * 10 + 6)).toString(), leftX, baseY + step * 4, Graphics.LEFT | Graphics.TOP);
        stringBuffer.setLength(0);
        graphics.drawString(stringBuffer.append("\u9b54\u653b: ").append(getTotalStat(member * 10 + 7)).toString(), rightX, baseY + step, Graphics.LEFT | Graphics.TOP);
        stringBuffer.setLength(0);
        graphics.drawString(stringBuffer.append("\u9b54\u9632: ").append(getTotalStat(member * 10 + 8)).toString(), rightX, baseY + step * 2, Graphics.LEFT | Graphics.TOP);
        stringBuffer.setLength(0);
        graphics.drawString(stringBuffer.append("\u654f\u6377: ").append(getTotalStat(member * 10 + 9)).toString(), rightX, baseY + step * 3, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 物品详细信息，equipMode 为 true 时显示装备/使用对象
     */
    private void drawItemDetail(Graphics graphics,
            boolean equipMode,
            byte itemId,
            int category) {
        graphics.translate(176 - panelWidth >> 1, 204 - panelHeight >> 1);
        // A category of -1 is derived from the id: below 9 weapon, below 15 body, below 20
        // accessory, otherwise medicine (which labels the action as use).
        if (category == -1) {
            if (itemId < 9) {
                category = 0;
            } else if (itemId < 15) {
                category = 1;
            } else if (itemId < 20) {
                category = 2;
            } else {
                category = 3;
            }
        }
        drawFrame(graphics, 0, 0, panelWidth, panelHeight, false);
        int elementHeight = fontHeight + 1;
        int charWidth = FONT.charWidth('\u52c7');
        int boxX = 74, boxY = 6, boxW = charWidth * 3 + 10;

        // The equip and use mode adds a member picker; pageIndex moves its highlight, and the
        // second row appears only with two members.
        if (equipMode) {
            if (partySize == 1) {
                graphics.setColor(6266528);
                graphics.drawRect(boxX, boxY, boxW, (fontHeight << 1) + 7);
                graphics.drawRect(boxX, boxY, boxW, fontHeight + 3);
                graphics.drawString(category == 3 ? "\u4f7f \u7528" : "\u88dd \u5099", boxX + (boxW >> 1), 8, Graphics.HCENTER | Graphics.TOP);
                int posY = boxY + fontHeight + 3;
                drawHighlight(graphics, boxX + 2, posY, boxX + boxW - 3, posY + fontHeight + 1); //画选择游标
                graphics.setColor(9800176);
                graphics.drawString("\u897f\u8389\u65af", boxX + (boxW >> 1), boxY + fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.setColor(6266528);
                graphics.drawRect(boxX, boxY, boxW, fontHeight * 3 + 7);
                graphics.drawRect(boxX, boxY, boxW, fontHeight + 3);
                graphics.drawString(category == 3 ? "\u4f7f \u7528" : "\u88dd \u5099", boxX + (boxW >> 1), 8, Graphics.HCENTER | Graphics.TOP);
                int posY = boxY + fontHeight + 3 + pageIndex * (fontHeight + 2);
                drawHighlight(graphics, boxX + 2, posY, boxX + boxW - 3, posY + fontHeight + 1); //画选择游标
                graphics.setColor(pageIndex == 0 ? 9800176 : 16777215);
                graphics.drawString("\u897f\u8389\u65af", boxX + (boxW >> 1), boxY + fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(pageIndex == 1 ? 9800176 : 16777215);
                graphics.drawString("\u5361\u6eab", boxX + (boxW >> 1), boxY + (fontHeight << 1) + 6, Graphics.HCENTER | Graphics.TOP);
            }
        }
        int textY = 0;
        graphics.setColor(9800176);
        // Fonts under 14 pixels per glyph get a wider left indent for the name.
        if (charWidth < 14) {
            graphics.drawString(itemNames[itemId], 30, textY, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawString(itemNames[itemId], 15, textY, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append(equipMode ? "\u6578\u91cf:" : "\u64c1\u6709\u6578\u91cf:").append(String.valueOf(inventory[itemId])).toString(), 5, textY + elementHeight + 6, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(new StringBuffer().append(equipMode ? "\u50f9\u683c:" : "\u8cfc\u8cb7\u50f9\u683c:").append(String.valueOf(itemPrices[itemId])).toString(), 5, textY + (elementHeight << 1) + 6, Graphics.LEFT | Graphics.TOP);
        // Descriptions are wrapped to the panel width minus 8 on every paint.
        String[] lines = wrapText(itemDescriptions[itemId], panelWidth - 8, FONT, '\n');
        for (int idx = 0; idx < lines.length; idx++) {
            graphics.drawString(lines[idx], 4, idx * fontHeight + 70, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 游戏简介和按键说明
     */
    private void drawHelp(Graphics graphics) {
        int lineGap = 1;
        int elementHeight = fontHeight + 2;
        graphics.setColor(4620980);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(6266528);
        graphics.fillRect(4, 4, 168, 196);
        graphics.setColor(16777215);
        graphics.drawString(helpTitles[helpPage], 88, lineGap, Graphics.HCENTER | Graphics.TOP);
        if (helpPage == 0) {
            graphics.drawString("\u4e3b\u4eba\u516c\u897f\u8389\u65af\u5f9e\u9060\u65b9\u8d95", 88, lineGap + elementHeight, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u4f86\u770b\u671b\u6614\u65e5\u7684\u5925\u4f34\u7f85\u5110", 88, lineGap + elementHeight * 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u5169\u4eba\u5728\u5bb6\u88cf\u4f11\u606f\u6642\u7a81\u7136", 88, lineGap + elementHeight * 3, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u738b\u570b\u8ecd\u95d6\u5165,\u897f\u8389\u65af\u6b63", 88, lineGap + elementHeight * 4, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u8981\u88ab\u902e\u6355,\u6751\u838a\u906d\u53d7\u8ff7", 88, lineGap + elementHeight * 5, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u4e4b\u602a\u7269\u7684\u8972\u64ca\uff0c\u7f85\u5110", 88, lineGap + elementHeight * 6, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u88ab\u602a\u7269\u63a0\u8d70.....", 88, lineGap + elementHeight * 7, Graphics.HCENTER | Graphics.TOP);
        } else if (helpPage == 1) {
            graphics.drawString("1,4\u9375\u4f5c\u7528\u76f8\u540c\u5de6\u4e0a", 88, lineGap + elementHeight, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("2,3\u9375\u4f5c\u7528\u76f8\u540c\u53f3\u4e0a", 88, lineGap + elementHeight * 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("6,9\u9375\u4f5c\u7528\u76f8\u540c\u53f3\u4e0b", 88, lineGap + elementHeight * 3, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("7,8\u9375\u4f5c\u7528\u76f8\u540c\u5de6\u4e0b", 88, lineGap + elementHeight * 4, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u78ba\u8a8d\u9375\uff1a\u89f8\u767c\u5287\u60c5", 88, lineGap + elementHeight * 5, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u5de6\u9375\uff1a\u8abf\u51fa\u9078\u55ae", 88, lineGap + elementHeight * 6, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u53f3\u9375\uff1a\u8abf\u51fa\u5287\u60c5", 88, lineGap + elementHeight * 7, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawString("\u8fd4\u56de", 3, 204 - elementHeight, 0);
        graphics.drawString("\u7ffb\u9801", 144, 204 - elementHeight, 0);
        // Until the opening wipe is done (width above 88), each paint widens the gap by 2 pixels.
        if (transitionWidth <= 88) {
            drawOpenTransition(graphics);
        }
    }

    /**
     * 物品列表，category 小于 0 时为背包，否则为商店
     */
    private void drawItemList(Graphics graphics, int category) {
        graphics.translate(176 - panelWidth >> 1, 204 - panelHeight >> 1);
        if (category < 0) {
            TabMenu.draw(graphics, false);
        } else {
            // Shops list their whole id range except its last id; the sell list (category 4, all
            // false) shows only owned items. The list is rebuilt on every paint, so gold and
            // counts stay current.
            itemList = collectItems(categoryStart[category], categoryEnd[category] - 1, category < 4);
            drawFrame(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false); //画背景
            graphics.setColor(6266528);
            graphics.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8); //画分割线
            graphics.setColor(16777215);
            graphics.drawString(shopTitles[category], 3, 6, Graphics.LEFT | Graphics.TOP); //画标题
            //绘制金钱
            String goldText = Integer.toString(gold);
            int goldWidth = FONT.stringWidth(goldText);
            uiSprites.draw(graphics, 21, panelWidth - goldWidth - 20, 6, Graphics.LEFT | Graphics.TOP, false);
            graphics.drawString(goldText, panelWidth - goldWidth - 5, 6, Graphics.LEFT | Graphics.TOP);
        }
        // Keeps the cursor on the second visible row where possible, clamped to the list end and
        // to 0.
        int start = listIndex - 1;
        int height = panelHeight - 38;
        // Rows that fit, minus one on an exact fit. Example: 112 pixels and a 14-pixel font give
        // 8, then 7 rows of 16 pixels.
        int rows = height / fontHeight;
        if (height % fontHeight == 0) {
            rows--;
        }
        int rowHeight = height / rows;
        if (itemList.length != 0) {
            if (start + rows > itemList.length) {
                start = itemList.length - rows;
            }
            if (start < 0) {
                start = 0;
            }
            for (int idx = 0; idx < rows; idx++) {
                int y = 32 + idx * rowHeight;
                if (start + idx >= itemList.length) {
                    break;
                }
                if (start + idx == listIndex) {
                    drawHighlight(graphics, 7, 29 + idx * rowHeight, panelWidth - 5, 29 + idx * rowHeight + fontHeight + 5);
                }
                graphics.setColor(start + idx == listIndex ? 9800176 : 16777215);
                if (start + idx == listIndex && category >= 0) {
                    graphics.drawLine(panelWidth - 19, y + 4, panelWidth - 19, y + 8);
                    graphics.drawLine(panelWidth - 18, y + 5, panelWidth - 18, y + 7);
                    graphics.drawLine(panelWidth - 17, y + 6, panelWidth - 17, y + 6);
                }
                // In buy shops, items costing more than the gold held use the warning colour.
                if (category >= 0 && category < 4 && itemPrices[itemList[start + idx]] > gold) {
                    graphics.setColor(16275456);
                }
                if (category < 0) {
                    graphics.drawString(itemNames[itemList[start + idx]], 8, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(Integer.toString(inventory[itemList[start + idx]]), panelWidth - 22, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawString(new StringBuffer().append(itemNames[itemList[start + idx]]).append(" (").append(inventory[itemList[start + idx]]).append(")").toString(), 8, y, Graphics.LEFT | Graphics.TOP);
                    // Sell prices are halved with a shift, matching the gold the sell key pays.
                    graphics.drawString(Integer.toString(category == 4 ? itemPrices[itemList[start + idx]] >> 1 : itemPrices[itemList[start + idx]]), panelWidth - 22, y, Graphics.RIGHT | Graphics.TOP);
                }
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString("\u7a7a", panelWidth >> 1, 50, Graphics.HCENTER | Graphics.TOP);
        }
        if (itemList.length > rows) {
            drawScrollBar(graphics, panelWidth - 7, 32, 3, height, start, itemList.length - start - 5, 5);
        }
    }

    /**
     * 标题画面
     */
    private void drawTitle(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 204);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(titleTextImage, 88, titleY, Graphics.HCENTER | Graphics.TOP);
        // The title text slides down one pixel per frame until y = 10.
        if (titleY < 10) {
            titleY++;
        }
        if (titleX > 27) {
            titleX--;
        }
        titleTicks++;
        //菜单两侧的箭头闪烁
        if (titleTicks % 7 == 0) {
            // Arrows either side of the menu label, the right one mirrored, drawn only on every
            // seventh frame so they blink.
            graphics.drawImage(arrowImage, (176 - menuTextImage.getWidth()) / 2 - menuTextImage.getHeight() / 6, 170, Graphics.LEFT | Graphics.TOP);
            drawMirrored(graphics, arrowImage, (176 - menuTextImage.getWidth()) / 2 + menuTextImage.getWidth() + 3, 170, Graphics.LEFT | Graphics.TOP);
        }
        // Clips to one label's height and shifts the label strip up by titleMenuIndex sixths, so
        // only the chosen label shows.
        graphics.setClip((176 - menuTextImage.getWidth()) / 2, 170, menuTextImage.getWidth(), menuTextImage.getHeight() / 6);
        graphics.drawImage(menuTextImage, (176 - menuTextImage.getWidth()) / 2, 170 - titleMenuIndex * menuTextImage.getHeight() / 6, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 176, 204);
        if (registered) {
            graphics.setClip(0, 0, 50, 30);
            graphics.drawImage(badgeImage, 0, 0, 0);
        }
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * 关于画面
     */
    private void drawAbout(Graphics graphics, short offset) {
        graphics.setColor(4620980);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(6266528);
        graphics.fillRect(4, 4, 168, 196);
        graphics.setColor(16777215);
        graphics.setColor(4620980);
        graphics.fillRect(0, 204 - fontHeight - 2, 176, fontHeight + 2);
        graphics.fillRect(0, 0, 176, 4);
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 0, 204 - fontHeight - 4, 0);
        // Until the opening wipe is done (width above 88), each paint widens the gap by 2 pixels.
        if (transitionWidth <= 88) {
            drawOpenTransition(graphics);
        }
    }

    /**
     * Draws the whole image flipped left to right at the given anchor.
     */
    private void drawMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /**
     * Closing wipe: bars grow inward from both edges by one pixel per call, until paint sees the
     * width pass 88 and switches to the title.
     */
    public void drawCloseTransition(Graphics graphics) {
        transitionWidth++;
        graphics.setColor(4620980);
        graphics.fillRect(0, 0, transitionWidth, 176);
        graphics.fillRect(176 - transitionWidth, 0, 176, 204);
    }

    /**
     * Opening wipe: both bars shrink away from the centre by two pixels per call, until the width
     * passes 88.
     */
    public void drawOpenTransition(Graphics graphics) {
        transitionWidth += 2;
        graphics.setColor(4620980);
        graphics.fillRect(0, 0, 88 - transitionWidth, 204);
        graphics.fillRect(88 + transitionWidth, 0, 176, 204);
    }

    /**
     * 检查当前地图的触发页，成立则执行
     */
    private void checkTriggers() {
        if (activeTrigger >= 0) //在触发页中
        {
            return;
        }

        byte mapIdx = currentMap;
        byte triggerCount = maps[mapIdx].triggerCount;
        // Pages are checked in order, and only those with a state of 0 or more are eligible. A
        // page that finishes lets the scan go on to later pages in the same pass; one that waits
        // for input stops it.
        for (byte idx = 0; idx < triggerCount; idx++) {
            if (maps[mapIdx].triggerStates[idx] >= 0 && isTriggerActive(mapIdx, idx)) {
                activeTrigger = idx;
                stepIndex = 0;
                examineX = -1;
                examineY = -1;
                lastEnemy = -1;
                if (!runTrigger(mapIdx, false)) {
                    return;
                }
            }
        }
    }

    /**
     * 检查触发页的条件是否全部成立
     */
    private boolean isTriggerActive(int mapIdx, byte trigger) {
        // Nothing fires until the last step has finished moving. All listed conditions must hold,
        // so a page with no conditions passes whenever the player is standing still.
        if (lastX == playerX && lastY == playerY) {
            for (byte cond = 0; cond < maps[mapIdx].triggerConditions[trigger].length; cond++) {
                byte condIdx = maps[mapIdx].triggerConditions[trigger][cond];
                switch (maps[mapIdx].conditionTypes[condIdx]) {
                    case 1://刚进入地图
                        if (!justEntered) {
                            return false;
                        }
                        break;

                    case 2://坐标范围
                        if (playerX > maps[mapIdx].conditionX2[condIdx]
                                || playerX < maps[mapIdx].conditionX1[condIdx]
                                || playerY > maps[mapIdx].conditionY2[condIdx]
                                || playerY < maps[mapIdx].conditionY1[condIdx]) {
                            return false;
                        }
                        break;

                    case 3://调查的格子
                        if (examineX != maps[mapIdx].conditionX1[condIdx]) {
                            return false;
                        }
                        if (examineY != maps[mapIdx].conditionY1[condIdx]) {
                            return false;
                        }
                        break;
                    case 4://旗标判定
                        // Compares the flag with conditionY1 > 0, so a condition can require
                        // either a set or a cleared flag.
                        if (flags[maps[mapIdx].conditionX1[condIdx]] != maps[mapIdx].conditionY1[condIdx] > 0) {
                            return false;
                        }
                        break;
                    case 5://刚打败的敌人
                        if (lastEnemy != maps[mapIdx].conditionX1[condIdx]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * 执行触发页的步骤，返回 false 表示需要等待玩家操作
     */
    private boolean runTrigger(int mapIdx, boolean isContinuing) {
        // A resumed page starts after the step that was waiting; a fresh page starts at step 0.
        // pageIndex is reset so each text step starts on its first page.
        if (isContinuing) {
            stepIndex++;
        }
        while (stepIndex < maps[mapIdx].triggerSteps[activeTrigger].length) {
            byte step = maps[mapIdx].triggerSteps[activeTrigger][stepIndex];
            pageIndex = 0;

            switch (maps[mapIdx].stepTypes[step]) {
                case 1: //进入下一关
                    // Finishing stage 2 returns to the title instead of loading another stage.
                    if (stage == 2) {
                        GameMap.sprites = null;
                        showTitle();
                        return false;
                    }
                    stepCounter = -5;
                    autoSaveState = 1;
                    pause(300);
                    // The auto-save mark is stage+101, so loadGame's mark % 100 reopens the next
                    // stage from its start. Example: leaving stage 1 writes 102, and loading opens
                    // stage 2.
                    saveGame((byte) (stage + 101));
                    autoSaveState = 0;
                    // Fades out, shows the loading screen, fades back in, and only then reads the
                    // next stage. A read failure shows the network error screen.
                    fadeStep = 1;
                    while (fadeStep <= 4) {
                        pause(100);
                        fadeStep++;
                    }
                    fadeStep = 0;
                    screen = 14;
                    GameMap.sprites = null;
                    fadeStep = 4;
                    while (fadeStep >= 0) {
                        pause(100);
                        fadeStep--;
                    }
                    try {
                        loadStage((byte) (stage + 1));
                    } catch (IOException ex) {
                        screen = 15;
                    }
                    repaint();
                    return false;
                case 2: //旗标
                    flags[maps[mapIdx].stepArg1[step]] = maps[mapIdx].stepArg2[step] != 0;
                    break;
                case 3: { //切换地图
                    stepCounter = -5;
                    byte fromMap = currentMap;
                    // Sub-map change: the step arguments give the destination map, x, y and
                    // facing. Setting lastX and lastY to the new position lets entry triggers fire
                    // there immediately.
                    currentMap = maps[fromMap].stepArg1[step];
                    playerX = maps[fromMap].stepArg2[step];
                    playerY = maps[fromMap].stepArg3[step];
                    lastX = playerX;
                    lastY = playerY;
                    playerFrame = maps[fromMap].stepArg4[step];
                    justEntered = true;
                    prepareMap(currentMap);
                    // A negative x keeps a fixed camera start for sub-maps 1 and 2 instead of
                    // centring on the player.
                    if (playerX >= 0) {
                        maps[currentMap].cameraX = playerX;
                        maps[currentMap].cameraY = playerY;
                    } else if (currentMap == 1) {
                        maps[1].cameraX = 3;
                        maps[1].cameraY = 4;
                    } else if (currentMap == 2) {
                        maps[2].cameraX = maps[2].cameraY = 5;
                    }
                    activeTrigger = -1;
                    // Runs the new map's entry triggers right away; activeTrigger is cleared
                    // first, so this page ends here.
                    if (fromMap != currentMap) {
                        checkTriggers();
                    }
                    pause(200);
                    justEntered = false;
                    return true;
                }
                case 4: { //主角走到指定位置
                    // Walks along x first, then y, one tile per 400 ms, updating lastX and lastY
                    // after each tile. Example: x from 3 to 6 takes three +1 steps.
                    byte targetX = maps[mapIdx].stepArg1[step];
                    byte targetY = maps[mapIdx].stepArg2[step];
                    pause(200);
                    while (playerX != targetX) {
                        playerFrame = (byte) (playerX > targetX ? 0x01 : 0x05);
                        playerX += (targetX - playerX) / Math.abs(targetX - playerX);
                        maps[mapIdx].cameraX = playerX;
                        maps[mapIdx].cameraY = playerY;
                        pause(200);
                        playerFrame = (byte) (playerFrame == 0x01 ? 0x00 : 0x04);
                        lastX = playerX;
                        pause(200);
                    }
                    while (playerY != targetY) {
                        playerFrame = (byte) (playerY > targetY ? 0x03 : 0x07);
                        playerY += (targetY - playerY) / Math.abs(targetY - playerY);
                        maps[mapIdx].cameraX = playerX;
                        maps[mapIdx].cameraY = playerY;
                        pause(200);
                        playerFrame = (byte) (playerFrame == 0x03 ? 0x02 : 0x06);
                        lastY = playerY;
                        pause(200);
                    }
                    break;
                }
                case 5: { //镜头移动
                    byte targetX = maps[mapIdx].stepArg1[step];
                    byte targetY = maps[mapIdx].stepArg2[step];
                    // A target of (-1, -1) pans back to the player; (-1, n) pans to object n. The
                    // camera moves one tile per 200 ms, x before y.
                    if (targetX == -1) {
                        if (targetY != -1) {
                            targetX = maps[mapIdx].objectX[targetY];
                            targetY = maps[mapIdx].objectY[targetY];
                        } else {
                            targetX = playerX;
                            targetY = playerY;
                        }
                    }
                    while (maps[mapIdx].cameraX > targetX) {
                        maps[mapIdx].cameraX--;
                        pause(200);
                    }
                    while (maps[mapIdx].cameraX < targetX) {
                        maps[mapIdx].cameraX++;
                        pause(200);
                    }
                    while (maps[mapIdx].cameraY > targetY) {
                        maps[mapIdx].cameraY--;
                        pause(200);
                    }
                    while (maps[mapIdx].cameraY < targetY) {
                        maps[mapIdx].cameraY++;
                        pause(200);
                    }
                    break;
                }
                case 6: //显示字符串，等待按键
                    // Text and the two other waiting types stop here; the map key handler resumes
                    // the page with runTrigger(.., true).
                    pageIndex = 0;
                    pause(200);
                    return false;
                case 7:
                    pageIndex = 0;
                    pause(200);
                    return false;
                case 8:
                    pageIndex = 0;
                    pause(200);
                    return false;
                case 9: //改变地图格子
                    maps[mapIdx].cells[maps[mapIdx].stepArg1[step]][maps[mapIdx].stepArg2[step]] = maps[mapIdx].stepArg3[step];
                    pause(200);
                    break;
                case 10:
                    maps[mapIdx].objectImages[maps[mapIdx].stepArg1[step]] = maps[mapIdx].stepArg2[step];
                    highlightIndex = -1;
                    pause(200);
                    break;
                case 11:
                    maps[mapIdx].objectFlags[maps[mapIdx].stepArg1[step]] = maps[mapIdx].stepArg2[step];
                    highlightIndex = -1;
                    pause(200);
                    break;
                case 12: //获得金钱或物品
                    // Values of 40 or more give gold, (value - 40)*10, so 45 gives 50. Lower
                    // values are item ids, added only while the count is under 99.
                    if (maps[mapIdx].stepArg1[step] >= 40) {
                        gold += (maps[mapIdx].stepArg1[step] - 40) * 10;
                    } else if (inventory[maps[mapIdx].stepArg1[step]] < 99) {
                        inventory[maps[mapIdx].stepArg1[step]]++;
                    }
                    break;
                case 13: //战斗
                    startBattle(maps[mapIdx].stepArg1[step], maps[mapIdx].stepArg2[step]);
                    break;
                case 14: //商店
                    // The step's first argument becomes the shop category; returning false keeps
                    // the page open until the shop is left.
                    menuState = 9;
                    menuIndex = maps[mapIdx].stepArg1[step];
                    listIndex = 0;
                    return false;
                case 15:
                    return false;
                case 17: //改变角色参数
                    // Argument 99 levels member 1 up to member 0's level and sets its experience
                    // to that level's threshold; any other value is a stats index that gets the
                    // second argument added.
                    if (maps[mapIdx].stepArg1[step] == 99) {
                        while (stats[10] < stats[0]) {
                            levelUp((byte) 1);
                        }
                        stats[31] = EXP_TABLE[stats[10]];
                    } else {
                        stats[maps[mapIdx].stepArg1[step]] += maps[mapIdx].stepArg2[step];
                    }
                    break;
                case 18: //主角朝向
                    playerFrame = maps[mapIdx].stepArg1[step];
                    break;
                case 19: //任务信息
                    questText = maps[mapIdx].text.substring(maps[mapIdx].textStarts[maps[mapIdx].stepArg1[step]],
                            maps[mapIdx].textEnds[maps[mapIdx].stepArg1[step]] + 1);
                    break;
                case 20: //学会法术
                    learnedSkills[maps[mapIdx].stepArg1[step]] = 1;
                    break;
                case 21: //队伍人数
                    partySize = maps[mapIdx].stepArg1[step];
                    break;
                default:
                    break;
            }
            stepIndex++;
        }
        // A page state of 0 marks a one-shot page: it is set to -1 here, so the scan in
        // checkTriggers skips it from then on.
        if (maps[mapIdx].triggerStates[activeTrigger] == 0) {
            maps[mapIdx].triggerStates[activeTrigger] = -1;
        }
        activeTrigger = -1; // 结束触发页
        return true;
    }

    /**
     * 存档，stageMark 大于等于 100 表示在换关时自动保存，返回是否已写入
     */
    private boolean saveGame(byte stageMark) {
        // Recreating the store each time keeps the records at ids 1 to 3, which loadGame reads by
        // number.
        try {
            RecordStore.deleteRecordStore("SaveDataRMS");
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("SaveDataRMS", true);
            // Record 1 layout: 0 mark, 1 map, 2-3 position, 4 party size, 6-7 gold, 8-47 stats
            // 0-19 as pairs, 48-51 experience, 52-82 inventory, 83-88 equipment, 89-102 skills,
            // 103-166 flags, 167-174 current HP and MP, 175 facing.
            byte[] data = new byte[176];
            data[0x00] = stageMark;
            data[0x01] = currentMap;
            data[0x02] = playerX;
            data[0x03] = playerY;
            data[0x04] = partySize;
            data[0x05] = (byte) questText.getBytes().length;
            // Values are split into hundreds and remainder so each byte stays within 0 to 99: 1234
            // is stored as 12 and 34.
            data[0x06] = (byte) (gold / 100); //金币
            data[0x07] = (byte) (gold % 100); //金币
            for (int idx = 0; idx < 20; idx++) {
                data[8 + idx * 2] = (byte) (stats[idx] / 100);
                data[8 + idx * 2 + 1] = (byte) (stats[idx] % 100);
            }
            // Experience can reach 28000, which does not fit the two-digit split, so it is stored
            // as a high and a low byte.
            data[48] = (byte) (stats[30] >> 8);
            data[49] = (byte) stats[30];
            data[50] = (byte) (stats[31] >> 8);
            data[51] = (byte) stats[31];
            for (int idx = 1; idx < 32; idx++) {
                data[51 + idx] = inventory[idx];
            }
            for (int idx = 0; idx < 6; idx++) {
                data[83 + idx] = equipment[idx];
            }
            for (int idx = 0; idx < 14; idx++) {
                data[89 + idx] = learnedSkills[idx];
            }
            for (int idx = 0; idx < 64; idx++) {
                data[103 + idx] = (byte) (flags[idx] ? 0x01 : 0x00);
            }
            // Current HP and MP of both members are stored again here; loadGame restores them
            // after the stat block.
            data[167] = (byte) (stats[2] / 100);
            data[168] = (byte) (stats[2] % 100);
            data[169] = (byte) (stats[4] / 100);
            data[170] = (byte) (stats[4] % 100);
            data[171] = (byte) (stats[12] / 100);
            data[172] = (byte) (stats[12] % 100);
            data[173] = (byte) (stats[14] / 100);
            data[174] = (byte) (stats[14] % 100);
            data[175] = playerFrame;
            store.addRecord(data, 0, data.length);
            //写任务信息
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            // Record 2 holds the quest text as modified UTF-8.
            dos.writeUTF(questText);
            byte[] questData = out.toByteArray();
            store.addRecord(questData, 0, questData.length);
            //写地图状态
            if (stageMark < 100) {
                out.reset();
                for (int idx = 0; idx < mapCount; idx++) {
                    for (byte row = 0; row < maps[idx].rows; row++) {
                        for (byte col = 0; col < maps[idx].cols; col++) {
                            dos.writeByte(maps[idx].cells[row][col]);
                        }
                    }
                    dos.write(maps[idx].objectImages);
                    dos.write(maps[idx].objectFlags);
                    dos.write(maps[idx].triggerStates);
                }
                byte[] mapData = out.toByteArray();
                store.addRecord(mapData, 0, mapData.length);
            }
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    //读取存档
    private void loadGame() {
        if (storeExists("SaveDataRMS")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SaveDataRMS", false);
                byte[] record = store.getRecord(1);
                // Loading the stage first rebuilds the maps and clears the per-stage flags; the
                // values below then overwrite that fresh state.
                loadStage((byte) (record[0] % 100));
                // A manual save restores the saved map, position and all 64 flags. An auto-save
                // keeps the stage's start position and restores flags 0 to 8 only.
                if (record[0] < 100) {
                    currentMap = record[1];
                    playerX = record[2];
                    playerY = record[3];
                    for (int idx = 0; idx < 64; idx++) {
                        flags[idx] = record[103 + idx] == 0x01;
                    }
                } else {
                    for (int idx = 0; idx < 9; idx++) {
                        flags[idx] = record[103 + idx] == 0x01;
                    }
                }
                partySize = record[4];
                gold = (short) (record[6] * 100 + record[7]);
                for (int idx = 0; idx < 20; idx++) {
                    stats[idx] = (short) (record[8 + idx * 2] * 100 + record[8 + idx * 2 + 1]);
                }
                // Masking the low byte stops its sign from spilling into the high byte; the cast
                // back to short rebuilds the value. Example: 109 and 96 give 28000.
                stats[30] = (short) (record[48] << 8 | record[49] & 0xFF);
                stats[31] = (short) (record[50] << 8 | record[51] & 0xFF);
                // Current HP and MP come from their own fields at 167-174, replacing the copies
                // inside the stat block.
                stats[2] = (short) (record[167] * 100 + record[168]);
                stats[4] = (short) (record[169] * 100 + record[170]);
                stats[12] = (short) (record[171] * 100 + record[172]);
                stats[14] = (short) (record[173] * 100 + record[174]);
                playerFrame = record[175];
                for (int idx = 1; idx < 32; idx++) {
                    inventory[idx] = record[51 + idx];
                }
                for (int idx = 0; idx < 6; idx++) {
                    equipment[idx] = record[83 + idx];
                }
                for (int idx = 0; idx < 14; idx++) {
                    learnedSkills[idx] = record[89 + idx];
                }
                //读任务信息
                byte[] textData = store.getRecord(2);
                questText = new DataInputStream(new ByteArrayInputStream(textData)).readUTF();
                //读地图状态
                if (record[0] < 100) {
                    byte[] mapData = store.getRecord(3);
                    ByteArrayInputStream in = new ByteArrayInputStream(mapData);
                    DataInputStream dis = new DataInputStream(in);
                    for (int idx = 0; idx < mapCount; idx++) {
                        for (byte row = 0; row < maps[idx].rows; row++) {
                            for (byte col = 0; col < maps[idx].cols; col++) {
                                maps[idx].cells[row][col] = dis.readByte();
                            }
                        }
                        dis.read(maps[idx].objectImages);
                        dis.read(maps[idx].objectFlags);
                        dis.read(maps[idx].triggerStates);
                    }
                }
                // The camera is centred on the restored position, and only the restored sub-map's
                // tiles are loaded.
                lastX = playerX;
                lastY = playerY;
                maps[currentMap].cameraX = playerX;
                maps[currentMap].cameraY = playerY;
                prepareMap(currentMap);
            } catch (IOException ex) {
                // A stage that cannot be read shows the network error screen, dropping any pending
                // key if it was already released.
                screen = 15;
                repaint();
                if (keyUp) {
                    pendingKey = -1000;
                }
            } catch (RecordStoreException ex) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {
                }
            }
        }
        // Reloads the music preference, then restarts or stops the existing player; failures, such
        // as no player yet, are ignored.
        try {
            RecordStore store = RecordStore.openRecordStore("sound", false);
            musicOn = store.getRecord(1)[0] == 0x01;
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            musicOn = true;
        }
        try {
            if (musicOn) {
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
            } else {
                musicPlayer.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 从网络下载资源
     */
    private static InputStream openRemote(String name) throws IOException {
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            // The resource name is appended to a fixed download base and fetched over HTTP.
            connection = (HttpConnection) Connector.open(new StringBuffer().append("http://downloads.example/rpg/").append(name).toString());
            inputStream = connection.openInputStream();
        } catch (IOException ex) {
        } catch (SecurityException ex) {
        }
        // The connection is closed once the stream is open; under the connection framework an open
        // stream keeps the connection alive until the stream itself is closed.
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (IOException ex) {
            }
        }
        // Every failure, including a refused permission, surfaces to the caller as an IOException.
        if (inputStream == null) {
            throw new IOException();
        }
        return inputStream;
    }

    /**
     * Sets the shared font and draws the screen named by the screen field; any fade overlay is
     * drawn last so it covers every screen.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(FONT);
        switch (screen) {
            case 1:
                drawMap(graphics);
                break;
            case 2:
                // While idle in the command menu only the status bar is redrawn, which is what
                // makes the selected command blink.
                if (showBattleScene) {
                    drawBattle(graphics);
                } else {
                    drawBattleStatus(graphics, actingMember, battleCommand);
                }
                // Shows the defeat message for 30 paints, requesting a repaint each time, then
                // resets the counter and returns to the title.
                if (gameOver) {
                    if (gameOverTicks < 30) {
                        gameOverTicks++;
                        drawMessage(graphics, "\u4f60\u6302\u4e86");
                    }
                    if (gameOverTicks == 30) {
                        gameOver = false;
                        gameOverTicks = 0;
                        GameMap.sprites = null;
                        showTitle();
                    }
                    repaint();
                }
                break;
            case 11:
                drawTitle(graphics);
                break;
            case 12:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 204);
                graphics.drawImage(backgroundImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 13:
                drawHelp(graphics);
                break;
            case 14:
                drawLoading(graphics);
                break;
            case 15:
                drawNetworkError(graphics);
                break;
            case 16:
                drawSettings(graphics);
                break;
            case 17:
                drawAbout(graphics, aboutScroll);
                break;
            case 18:
                if (transitionWidth <= 88) {
                    drawCloseTransition(graphics);
                } else {
                    transitionWidth = 0;
                    screen = 11;
                }
                break;
            case 19:
                if (transitionWidth <= 88) {
                    drawOpenTransition(graphics);
                } else {
                    transitionWidth = 0;
                }
                break;
            case 127: //付费提示
                drawMap(graphics);
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(0);
                graphics.fillRect(0, 179, 176, 25);
                graphics.setColor(16777215);
                graphics.setClip(30, 179, 106, 25);
                // Two notices scroll left inside a clip window: the second starts right where the
                // first ends, both offset by the scroll the game loop advances.
                graphics.drawString(chargeNotice, 120 - noticeScroll, 182, 0);
                graphics.setColor(16711680);
                graphics.drawString(freeNotice, chargeNoticeWidth + 120 - noticeScroll, 182, 0);
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(16777215);
                graphics.drawString("\u53d6\u6d88", 0, 182, 0);
                graphics.drawString("\u64cd\u4f5c", 146, 182, 0);
                break;
            default:
                break;
        }

        if (fadeStep > 0) {
            drawFade(graphics);
        }
    }

    /**
     * 设置画面
     */
    private void drawSettings(Graphics graphics) {
        graphics.setColor(4620980);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(6266528);
        graphics.fillRect(4, 4, 168, 196);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("\u97f3\u6a02:    ").append(musicOn ? "\u958b" : "\u95dc").toString(), 88, 92, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u8fd4\u56de", 2, 204 - fontHeight - 1, 0);
        graphics.drawString("\u8a2d\u7f6e", 146, 204 - fontHeight - 1, 0);
        // Until the opening wipe is done (width above 88), each paint widens the gap by 2 pixels.
        if (transitionWidth <= 88) {
            drawOpenTransition(graphics);
        }
    }

    //按键处理
    protected void keyRepeated(int keyCode) {
        // Held keys keep arriving here; keyUp false lets the game loop repeat them where repeats
        // are allowed.
        pendingKey = keyCode;
        keyUp = false;
    }

    /**
     * Stores the key for the game loop to pick up, unless an unlock message is being sent.
     */
    protected void keyPressed(int keyCode) {
        if (sending) {
            return;
        }
        pendingKey = keyCode;
        keyUp = false;
    }

    /**
     * Marks the key released; the game loop clears pendingKey after its current pass.
     */
    protected void keyReleased(int keyCode) {
        keyUp = true;
    }

    /**
     * 处理一次按键，-1000 表示没有按键
     */
    private boolean processKey(int keyCode) {
        // With no key, the pass is skipped unless the player just entered a map, so entry triggers
        // still run once.
        if (keyCode == -1000 && !justEntered) {
            return false;
        }
        showBattleScene = true;
        int action = 0;
        // Soft-key codes pass through raw. Other keys become game actions, and the 3, 1, 9 and 7
        // keys are forced to up, left, right and down.
        if (keyCode != -1000 && keyCode != 22 && keyCode != 21 && keyCode != -22 && keyCode != -21) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (keyCode == KEY_NUM3) {
                action = Canvas.UP;
            } else if (keyCode == KEY_NUM1) {
                action = Canvas.LEFT;
            } else if (keyCode == KEY_NUM9) {
                action = Canvas.RIGHT;
            } else if (keyCode == KEY_NUM7) {
                action = Canvas.DOWN;
            }
        } else {
            action = keyCode;
        }

        // 只有在地图上行走时方向键可以连续按住
        if (screen != 1 || menuState != 0 || action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.UP && action != Canvas.DOWN) {
            // Every key except a direction while walking on the map is treated as released, so
            // menus act once per press.
            keyUp = true;
        }
        switch (screen) {
            case 1:
                handleMapKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            case 11:
                switch (action) {
                    case Canvas.LEFT:
                        titleMenuIndex--;
                        // The load entry is skipped in both directions when no save store exists;
                        // the index wraps between 0 and 5.
                        if (titleMenuIndex == 1 && !storeExists("SaveDataRMS")) {
                            titleMenuIndex--;
                        }
                        if (titleMenuIndex == -1) {
                            titleMenuIndex = 5;
                        }
                        break;
                    case Canvas.RIGHT:
                        titleMenuIndex++;
                        if (titleMenuIndex == 1 && !storeExists("SaveDataRMS")) {
                            titleMenuIndex++;
                        }
                        if (titleMenuIndex == 0x06) {
                            titleMenuIndex = 0;
                        }
                        break;
                    case Canvas.FIRE:
                    case 22:
                        switch (titleMenuIndex) {
                            case 0:
                                // New game and load both reset the trial counter and drop the
                                // title background before starting.
                                trialTicks = 0;
                                ready = true;
                                backgroundImage = null;
                                System.gc();
                                newGame();
                                repaint();
                                break;
                            case 1://读取存档
                                trialTicks = 0;
                                ready = true;
                                backgroundImage = null;
                                System.gc();
                                loadGame();
                                break;
                            case 2:
                                screen = 16;
                                break;
                            case 3:
                                screen = 13;
                                helpPage = 0;
                                break;
                            case 4:
                                screen = 17;
                                break;
                            case 5:
                                exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // Leaving the splash first reads the saved unlock flag, so the title can show the
                // badge.
                loadRegistration();
                showTitle();
                break;
            case 13:
                switch (action) {
                    case -22:
                    case 22:
                        // Toggles between the two help pages.
                        helpPage = 1 - helpPage;
                        break;
                    case -21:
                    case 21:
                        screen = 11;
                        transitionWidth = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                if (action == 21 || action == -21) {
                    showTitle();
                }
                break;
            case 16:
                switch (action) {
                    case -22:
                    case Canvas.FIRE:
                    case 22:
                        // The music toggle rewrites the single preference record and starts or
                        // closes the player, the same as the system menu entry.
                        musicOn = !musicOn;
                        try {
                            RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException ex) {
                        }
                        try {
                            RecordStore store = RecordStore.openRecordStore("sound", true);
                            byte[] data = new byte[1];
                            data[0] = (byte) (musicOn ? 0x01 : 0x00);
                            store.addRecord(data, 0, data.length);
                            store.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                        try {
                            if (musicOn) {
                                InputStream stream = getClass().getResourceAsStream("1.mid");
                                try {
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                        musicPlayer = null;
                                    }
                                    musicPlayer = Manager.createPlayer(stream, "audio/midi");
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.start();
                                } catch (Exception ex) {
                                }
                            } else {
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                    System.gc();
                                }
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case -21:
                    case 21:
                        screen = 11;
                        transitionWidth = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (action) {
                    case Canvas.UP: /* 上 */
                        aboutScroll += 5;
                        break;
                    case Canvas.DOWN: /* 下 */
                        aboutScroll -= 5;
                        break;
                    case 21:
                        transitionWidth = 0;
                        aboutScroll = 5;
                        screen = 11;
                        break;
                    default:
                        break;
                }
                // Either soft-key code also reloads the title images through showTitle.
                if (action == 21 || action == -21) {
                    showTitle();
                }
                break;
            case 127:
                switch (action) {
                    case Canvas.FIRE:
                    case 22: {
                        String number = "5550100";
                        String content = "<SMS_BILLING_CODE>";
                        // Unlocking takes two successful sends. The first success only raises
                        // sendCount and purchased is forced back to false; a later confirm sends
                        // again, and that result decides.
                        if (!purchased) {
                            sending = true;
                            smsSender = SmsSender.getInstance();
                            smsSender.prepare(number, content);
                            if (sendCount >= 1) {
                                purchased = smsSender.send();
                            }
                            // 需要发送两条短信，第一条成功后仍视为未完成
                            if (sendCount < 1) {
                                purchased = smsSender.send();
                                if (purchased) {
                                    sendCount++;
                                }
                                purchased = false;
                            }
                            sending = false;
                        }
                        // On success the unlock is saved and play resumes on the map. On failure
                        // the sender is dropped, and the next confirm fetches it again.
                        if (purchased) {
                            registered = true;
                            saveRegistration();
                            screen = 1;
                            repaint();
                        } else {
                            smsSender = null;
                            System.gc();
                        }
                        break;
                    }
                    case 21:
                        showTitle();
                        repaint();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every handled key is followed by 200 ms, which sets the walking and menu repeat rate.
        // The key is then cleared unless it is still held.
        pause(200);
        if (keyUp) {
            pendingKey = -1000;
        }
        return true;
    }

    /**
     * 读取标题画面的图片
     */
    private void showTitle() {
        // Reloads all title images, since starting a game may have dropped the background, and
        // resets the menu cursor.
        titleTextImage = loadImage("/chinese.png");
        backgroundImage = loadImage("/title.png");
        arrowImage = loadImage("/arrow.png");
        menuTextImage = loadImage("/font.png");
        screen = 11;
        titleMenuIndex = 0;
    }

    /**
     * Resets the party, skills, inventory and story flags, then loads stage 0. If the stage cannot
     * be read, the network error screen is shown.
     */
    private void newGame() {
        resetGame();
        try {
            loadStage((byte) 0);
        } catch (IOException ex) {
            screen = 15;
            repaint();
        }
    }

    /**
     * Two roles on one Runnable: later threads (started already true) just repaint the loading
     * screen every 100 ms until loadStage leaves screen 14; the first thread runs the splash and
     * then the game loop until exit.
     */
    public void run() {
        try {
            if (started) {
                // 载入画面的刷新线程
                while (screen == 14) {
                    repaint();
                    blink = !blink;
                    Thread.sleep(100L);
                }
            } else {
                started = true;
                loadCommonResources();

                // The splash ends on a key or, at the latest, at tick 30, when KEY_NUM5 is
                // injected; the main loop then handles that key on screen 12 and shows the title.
                while (pendingKey == -1000 && splashTicks < 40) {
                    splashTicks++;
                    if (splashTicks > 10) {
                        backgroundImage = loadImage("/sp.png");
                    }
                    repaint();
                    Thread.sleep(100L);
                    if (splashTicks == 30) {
                        pendingKey = KEY_NUM5;
                    }
                }

                if (musicOn) {
                    InputStream stream = getClass().getResourceAsStream("1.mid");
                    try {
                        if (musicPlayer != null) {
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                        musicPlayer = Manager.createPlayer(stream, "audio/midi");
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.start();
                    } catch (Exception ex) {
                    }
                }

                while (!exitRequested) {
                    if (ready) {
                        trialTicks++;
                    }
                    // The trial check runs once, at exactly 200 ticks; starting or loading a game
                    // resets the count, so the notice can return later.
                    if (trialTicks == 200) {
                        //试用结束
                        if (!registered) {
                            screen = 127;
                            purchased = false;
                            noticeScroll = 0;
                        }
                        repaint();
                    }
                    if (screen == 127) {
                        // Scrolls the unlock notice 5 pixels per pass and wraps to 0 after both
                        // strings and most of the screen width have gone by.
                        if (noticeScroll < chargeNoticeWidth + freeNoticeWidth + 176 - 70) {
                            noticeScroll += 5;
                        }
                        if (noticeScroll >= chargeNoticeWidth + freeNoticeWidth + 176 - 70) {
                            noticeScroll = 0;
                        }
                        repaint();
                    }
                    if (!processKey(pendingKey)) {
                        // When idle in the battle command menu, the full scene is drawn once and
                        // then only the status bar, every 300 ms.
                        if (screen == 2 && battleState == 0) {
                            pause(300);
                            showBattleScene = false;
                            continue;
                        }
                        // Animated screens (title, about, help, settings) repaint every 15 ms;
                        // other screens without a key just sleep 100 ms.
                        if (screen != 11 && screen != 17 && screen != 13 && screen != 16) {
                            Thread.sleep(100L);
                            continue;
                        }
                        repaint();
                        Thread.sleep(15L);
                    }
                }
                // Leaving the loop hands shutdown to the MIDlet's destroyApp.
                RPGMIDlet.instance.destroyApp(true);
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * 刷新画面并等待至少 delay 毫秒
     */
    private void pause(int delay) {
        long startTime = System.currentTimeMillis();
        // serviceRepaints blocks until the paint is done, so the state set just before each pause
        // call is visible for at least delay ms. Paint time counts toward the delay.
        repaint();
        serviceRepaints();
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (elapsedTime < delay) {
            try {
                Thread.sleep(delay - elapsedTime);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * 亂數產生
     */
    private static int randomInt(int range) {
        // The unsigned shift makes the value non-negative, so the result lies in 0 to range-1;
        // range must be positive.
        return ((random.nextInt() >>> 1) % range);
    }

    /**
     * Checks whether a record store of this name exists by scanning the MIDlet's store list; a
     * null list (no stores at all) means false.
     */
    private static boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte idx = 0; idx < names.length; idx++) {
                if (names[idx].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads a bundled image, returning null instead of throwing when it is missing or unreadable.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * 按宽度和分隔符把文字拆成多行
     */
    private static String[] wrapText(String text, int lineWidth, Font font, char separator) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        // A separator at the start of a line gives an empty line. Otherwise the line grows until
        // the next separator or until one more glyph would pass lineWidth. Example: "ab\ncd"
        // becomes "ab" and "cd".
        while (start < length) {
            if (text.charAt(start) == separator) {
                lines.addElement("");
                start++;
            } else {
                boolean lineEnded = false;
                for (int len = 1; start + len < length; len++) {
                    if (text.charAt(start + len) == separator) {
                        lines.addElement(text.substring(start, start + len));
                        start += (len + 1);
                        lineEnded = true;
                        break;
                    } else {
                        // The line ends before the glyph that would overflow, and that glyph
                        // starts the next line; the rest of the text becomes the last line.
                        if (font.charsWidth(text.toCharArray(), start, len + 1) > lineWidth) {
                            lines.addElement(text.substring(start, start + len));
                            start += len;
                            lineEnded = true;
                            break;
                        }
                    }
                }
                if (!lineEnded) {
                    lines.addElement(text.substring(start));
                    break;
                }
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int idx = 0; idx < size; idx++) {
            result[idx] = (String) lines.elementAt(idx);
        }
        return result;
    }

    /**
     * When the canvas is hidden, the music player is closed, and the held key is treated as
     * released so walking stops.
     */
    protected void hideNotify() {
        if (musicPlayer != null && musicOn) {
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
        keyUp = true;
    }

    protected void showNotify() {
        // Outside the splash, a fresh looping player is started if music is on. The full battle
        // scene is drawn again when the canvas returns.
        if (screen != 12) {
            if (musicPlayer != null && musicOn) {
                try {
                    musicPlayer.setMediaTime(0L);
                    musicPlayer.start();
                } catch (Exception ex) {
                }
            }

            if (musicOn) {
                InputStream stream = getClass().getResourceAsStream("1.mid");
                try {
                    if (musicPlayer != null) {
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                    musicPlayer = Manager.createPlayer(stream, "audio/midi");
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                } catch (Exception ex) {
                }
            }
        }
        showBattleScene = true;
        repaint();
    }

    /**
     * 保存是否已付费
     */
    public void saveRegistration() {
        try {
            // Keeps a single boolean record: it overwrites record 1 when present and adds it
            // otherwise, and prints a message on any failure.
            smsStore = RecordStore.openRecordStore("SMS", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeBoolean(registered);
            byte[] mydata = out.toByteArray();
            if (smsStore.getNumRecords() > 0) {
                smsStore.setRecord(1, mydata, 0, mydata.length);
            } else {
                smsStore.addRecord(mydata, 0, mydata.length);
            }
            out.close();
            smsStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * 读取是否已付费
     */
    public void loadRegistration() {
        try {
            // Opening with create set makes an empty store the first time; registered changes only
            // when record 1 exists.
            smsStore = RecordStore.openRecordStore("SMS", true);
            if (smsStore.getNumRecords() > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(smsStore.getRecord(1));
                DataInputStream dis = new DataInputStream(in);
                registered = dis.readBoolean();
                dis.close();
                in.close();
            }
            smsStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't load Role RMS");
        }
    }
}
