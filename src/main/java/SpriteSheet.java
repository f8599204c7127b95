/*
 * Reads a frame table followed by one image, then cuts frames out of that image as separate
 * Images. Type 1 cuts every frame at construction. Other types cut only on loadFrame, and
 * unloadFrame drops a frame again. draw quietly skips frames that are not cut or lie past the end,
 * so callers need not check first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图块表。文件格式：
 * 帧数 (byte)，每帧 x、y、宽、高 (short，在整张图中的位置) 及绘制偏移 dx、dy (byte)，
 * 之后是一整张 PNG 图片。
 * type 1 载入时切出全部帧；type 0 (地图图块) 只在 loadFrame 时切出用到的帧。
 */
public class SpriteSheet {

    /**
     * 战斗背景，每帧一张
     */
    public static SpriteSheet backgrounds;

    static {
        try {
            // An IOException while reading leaves backgrounds null.
            backgrounds = new SpriteSheet(1, SpriteSheet.class.getResourceAsStream("/bg.png"), 176, 204);
        } catch (IOException ex) {
        }
    }

    private Image sheet;
    private short[] frameX;
    private short[] frameY;
    private short[] frameW;
    private short[] frameH;
    private byte[] offsetX;
    private byte[] offsetY;
    private Image[] frames;

    public SpriteSheet(int type, InputStream in, int width, int height) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        // Read unsigned, so the count goes up to 255.
        int count = dis.readUnsignedByte();
        frameX = new short[count];
        frameY = new short[count];
        frameW = new short[count];
        frameH = new short[count];
        offsetX = new byte[count];
        offsetY = new byte[count];
        frames = new Image[count];
        for (int idx = 0; idx < count; idx++) {
            frameX[idx] = dis.readShort();
            frameY[idx] = dis.readShort();
            frameW[idx] = dis.readShort();
            frameH[idx] = dis.readShort();
            offsetX[idx] = dis.readByte();
            offsetY[idx] = dis.readByte();
        }
        // createImage takes the rest of the stream as the image, so the whole frame table must
        // come before it.
        sheet = Image.createImage(dis);
        dis.close();
        if (type == 1) {
            for (byte idx = 0; idx < count; idx++) {
                loadFrame(idx);
            }
        }
    }

    public int getFrameCount() {
        return frames.length;
    }

    public void loadFrame(byte frame) {
        // Copies the frame's rectangle out of the sheet with no transform (0).
        frames[frame] = Image.createImage(sheet, frameX[frame], frameY[frame], frameW[frame], frameH[frame], 0);
    }

    public void unloadFrame(byte frame) {
        frames[frame] = null;
    }

    public Image getImage(int frame) {
        return frames[frame];
    }

    /**
     * 按帧自身的偏移绘制
     */
    public void draw(Graphics graphics, int frame, int x, int y) {
        draw(graphics, frame, x, y, Graphics.LEFT | Graphics.TOP, true);
    }

    /**
     * useOffset 为 false 时不加帧的偏移，只按 anchor 定位
     */
    public void draw(Graphics graphics, int frame, int x, int y, int anchor, boolean useOffset) {
        if (frame >= frames.length || frames[frame] == null) {
            return;
        }
        if (useOffset) {
            // Offsets are signed bytes, so a frame can shift between -128 and 127 pixels each way.
            x += offsetX[frame];
            y += offsetY[frame];
        }
        graphics.drawImage(frames[frame], x, y, anchor);
    }
}
