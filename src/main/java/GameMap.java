/*
 * Holds one isometric map read from a binary stream and draws it. load fills parallel arrays for
 * objects, encounters, conditions and steps. Each trigger page keeps lists of indices into the
 * condition and step arrays. canMoveTo checks the map bounds, the cell's blocked bit and any solid
 * objects. draw paints the cells, then objects and the player ordered by x+y, then a text box for
 * a running step of type 6, reading the active trigger and paging state from RpgCanvas statics.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 一张斜视角地图，连同它的物件、遇敌表、触发页和文字
 */
public class GameMap {

    /**
     * 格子中表示不能通行的位
     */
    private static final int BLOCKED = 0x08;
    /**
     * 物件旗标中表示挡路的位
     */
    private static final int SOLID = 0x01;
    /**
     * 格子在画面上的半宽和半高
     */
    private static final int HALF_W = 16;
    private static final int HALF_H = 8;

    /**
     * Tile sheet shared by every map; draw uses it for both cells and objects, so it must be
     * assigned before any map is painted.
     */
    public static SpriteSheet sprites;
    /**
     * Map cell that projects to the screen centre (88,102); screenX and screenY measure every cell
     * relative to it.
     */
    public byte cameraX;
    public byte cameraY;
    /**
     * Bounds of cells, which is indexed [row][col], that is [y][x].
     */
    public byte rows;
    public byte cols;
    /**
     * A cell's low three bits select a tile frame and bit 0x08 marks it impassable; e.g. 11 (0x0B)
     * draws frame 3 and blocks movement.
     */
    public byte[][] cells;
    public byte backgroundIndex;
    /**
     * The four object arrays are parallel, each objectCount long; objectX and objectY are cell
     * coordinates.
     */
    public byte objectCount;
    public byte[] objectImages;
    public byte[] objectFlags;
    public byte[] objectX;
    public byte[] objectY;
    public byte encounterCount;
    public byte[] encounterEnemies;
    public byte[] encounterFrames;
    /**
     * Condition arrays are parallel and indexed by the condition numbers held in
     * triggerConditions.
     */
    public byte[] conditionTypes;
    public byte[] conditionX1;
    public byte[] conditionY1;
    public byte[] conditionX2;
    public byte[] conditionY2;
    /**
     * Step arrays are parallel and indexed by the step numbers held in triggerSteps; for type 6,
     * draw reads stepArg1 as the speaker and stepArg2 as the text segment.
     */
    public byte[] stepTypes;
    public byte[] stepArg1;
    public byte[] stepArg2;
    public byte[] stepArg3;
    public byte[] stepArg4;
    /**
     * For page t, triggerConditions[t] and triggerSteps[t] are index lists whose lengths vary from
     * page to page.
     */
    public byte triggerCount;
    public byte[] triggerStates;
    public byte[][] triggerConditions;
    public byte[][] triggerSteps;
    /**
     * All map text in one string; segment i spans textStarts[i] to textEnds[i], both ends
     * included.
     */
    public String text;
    public short[] textStarts;
    public short[] textEnds;

    /**
     * 读入一张地图，各项依次为（未注明的都是 byte）：
     * 行数、列数、战斗背景；各格子（逐行）；
     * 物件数，每个物件的图像、旗标、x、y；
     * 遇敌数，每项敌人编号和它在敌人图块中的首帧；
     * 条件数，每项类型、x1、y1、x2、y2；
     * 步骤数，每项类型和四个参数；
     * 触发页数，每页状态、条件数及各条件编号、步骤数及各步骤编号；
     * 全部文字 (UTF)，文字段数，每段起点和终点 (short，终点包含在内)。
     */
    public void load(InputStream in, byte idx) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        rows = dis.readByte();
        cols = dis.readByte();
        backgroundIndex = dis.readByte();
        // Each row is read whole, so the stream must store cells row by row, cols bytes each.
        cells = new byte[rows][cols];
        for (byte row = 0; row < rows; row++) {
            dis.readFully(cells[row]);
        }
        objectCount = dis.readByte();
        objectImages = new byte[objectCount];
        objectFlags = new byte[objectCount];
        objectX = new byte[objectCount];
        objectY = new byte[objectCount];
        for (byte obj = 0; obj < objectCount; obj++) {
            objectImages[obj] = dis.readByte();
            objectFlags[obj] = dis.readByte();
            objectX[obj] = dis.readByte();
            objectY[obj] = dis.readByte();
        }
        encounterCount = dis.readByte();
        encounterEnemies = new byte[encounterCount];
        encounterFrames = new byte[encounterCount];
        for (byte enc = 0; enc < encounterCount; enc++) {
            encounterEnemies[enc] = dis.readByte();
            encounterFrames[enc] = dis.readByte();
        }
        // count is reused for conditions, steps and text segments, whose sizes have no field of
        // their own.
        int count = dis.readByte();
        conditionTypes = new byte[count];
        conditionX1 = new byte[count];
        conditionY1 = new byte[count];
        conditionX2 = new byte[count];
        conditionY2 = new byte[count];
        for (int cond = 0; cond < count; cond++) {
            conditionTypes[cond] = dis.readByte();
            conditionX1[cond] = dis.readByte();
            conditionY1[cond] = dis.readByte();
            conditionX2[cond] = dis.readByte();
            conditionY2[cond] = dis.readByte();
        }
        count = dis.readByte();
        stepTypes = new byte[count];
        stepArg1 = new byte[count];
        stepArg2 = new byte[count];
        stepArg3 = new byte[count];
        stepArg4 = new byte[count];
        for (int step = 0; step < count; step++) {
            stepTypes[step] = dis.readByte();
            stepArg1[step] = dis.readByte();
            stepArg2[step] = dis.readByte();
            stepArg3[step] = dis.readByte();
            stepArg4[step] = dis.readByte();
        }
        triggerCount = dis.readByte();
        triggerStates = new byte[triggerCount];
        triggerConditions = new byte[triggerCount][];
        triggerSteps = new byte[triggerCount][];
        for (byte trigger = 0; trigger < triggerCount; trigger++) {
            triggerStates[trigger] = dis.readByte();
            // Both lists of a page are length-prefixed and read straight into arrays of that
            // length.
            triggerConditions[trigger] = new byte[dis.readByte()];
            dis.readFully(triggerConditions[trigger]);
            triggerSteps[trigger] = new byte[dis.readByte()];
            dis.readFully(triggerSteps[trigger]);
        }
        // readUTF expects a two-byte length before the modified UTF-8 bytes.
        text = dis.readUTF();
        count = dis.readByte();
        textStarts = new short[count];
        textEnds = new short[count];
        for (int part = 0; part < count; part++) {
            textStarts[part] = dis.readShort();
            textEnds[part] = dis.readShort();
        }
    }

    /**
     * True only when (x, y) lies on the map, its cell lacks the BLOCKED bit and no object with the
     * SOLID bit stands there; non-solid objects never block.
     */
    public boolean canMoveTo(int x, int y) {
        if (x < 0 || y < 0 || x >= cols || y >= rows || (cells[y][x] & BLOCKED) != 0) {
            return false;
        }
        for (byte obj = 0; obj < objectCount; obj++) {
            if (objectX[obj] == x && objectY[obj] == y && (objectFlags[obj] & SOLID) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 先画格子，再由远到近画物件和主角，最后是对话框
     */
    public void draw(Graphics graphics, byte playerFrame, byte playerX, byte playerY) {
        // Clears the whole 176x204 screen to black first.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        for (byte row = 0; row < rows; row++) {
            for (byte col = 0; col < cols; col++) {
                // Masking with 7 keeps only the tile frame and drops the blocked bit.
                sprites.draw(graphics, cells[row][col] & 7, screenX(col, row), screenY(col, row));
            }
        }
        // Sweeps depth = x+y from 0 to rows+cols-1, so items with a smaller sum, higher on screen,
        // are painted first and nearer ones overlap them; at one depth, objects come before the
        // player.
        for (int depth = 0; depth < rows + cols; depth++) {
            for (byte obj = 0; obj < objectCount; obj++) {
                if (objectX[obj] + objectY[obj] == depth) {
                    sprites.draw(graphics, objectImages[obj], screenX(objectX[obj], objectY[obj]), screenY(objectX[obj], objectY[obj]));
                }
            }
            // A negative playerX hides the player.
            if (playerX >= 0 && playerX + playerY == depth) {
                RpgCanvas.uiSprites.draw(graphics, playerFrame, screenX(playerX, playerY), screenY(playerX, playerY));
            }
        }
        // A negative trigger or step index means nothing is running, and the bounds check keeps a
        // finished page from indexing past its step list.
        byte trigger = RpgCanvas.instance.activeTrigger;
        byte stepIndex = RpgCanvas.stepIndex;
        if (trigger >= 0 && stepIndex >= 0 && stepIndex < triggerSteps[trigger].length
                && stepTypes[triggerSteps[trigger][stepIndex]] == 6) {
            byte step = triggerSteps[trigger][stepIndex];
            // The +1 turns the inclusive end into substring's exclusive end.
            String string = text.substring(textStarts[stepArg2[step]], textEnds[stepArg2[step]] + 1);
            // Speakers 1 and 2 get a fixed name prefixed; any other value shows the text alone.
            if (stepArg1[step] == 0x01) {
                string = new StringBuffer().append("\u897f\u8389\u65af: ").append(string).toString();
            }
            if (stepArg1[step] == 0x02) {
                string = new StringBuffer().append("\u5361\u6eab: ").append(string).toString();
            }
            int lineHeight = RpgCanvas.fontHeight + 2;
            // The box holds two text lines with 8 pixels above the first and ends at y 201.
            RpgCanvas.drawFrame(graphics, 2, 196 - lineHeight * 2 - 8, 173, 201, true);
            graphics.setColor(16777215);
            for (int line = 0; line < 2; line++) {
                // Each page shows two lines of charsPerLine characters; e.g. with 10 per line,
                // page 1 shows characters 20–29 and 30–39. Lines past the string's end are
                // skipped.
                int start = (RpgCanvas.pageIndex * 2 + line) * RpgCanvas.charsPerLine;
                if (start < string.length()) {
                    graphics.drawString(string.substring(start, Math.min(string.length(), start + RpgCanvas.charsPerLine)),
                            10, 196 - lineHeight * 2 + line * lineHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * One column right moves 16 pixels right and one row down moves 16 left; e.g. camera (3,4) and
     * cell (5,4) give 88 + 2*16 = 120.
     */
    private int screenX(int x, int y) {
        return 88 + (x - cameraX - y + cameraY) * HALF_W;
    }

    /**
     * A step in x or in y moves 8 pixels down; the same cell (5,4) gives 102 + 2*8 = 118.
     */
    private int screenY(int x, int y) {
        return 102 + (x - cameraX + y - cameraY) * HALF_H;
    }
}
