/*
 * Keeps one static tab bar. setup stores the names, icons, tab width and top, and resets the
 * selection to the first tab. handleKey moves the selection one step without wrapping. draw paints
 * the panel frame, the tabs centred across the panel with the selected one highlighted, and a line
 * below them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 带图标的分页标签，画在物品列表上方
 */
public class TabMenu {

    public static int selected;
    private static int top;
    private static String[] names;
    private static int[] icons;
    private static int tabWidth;

    /**
     * top 为标签栏在面板中的纵坐标
     */
    public static void setup(int tabTop, String[] tabNames, int[] tabIcons, int width) {
        top = tabTop;
        names = tabNames;
        icons = tabIcons;
        tabWidth = width;
        selected = 0;
    }

    /**
     * 左右键切换标签，切换了才返回 true
     */
    public static boolean handleKey(int key) {
        if (key == Canvas.LEFT && selected > 0) {
            selected--;
            return true;
        }
        if (key == Canvas.RIGHT && selected < names.length - 1) {
            selected++;
            return true;
        }
        return false;
    }

    public static void draw(Graphics graphics, boolean fillBlack) {
        RpgCanvas.drawFrame(graphics, 0, top, RpgCanvas.panelWidth - 1, RpgCanvas.panelHeight - 1, fillBlack);
        // Centres the row of tabs; e.g. a 176-wide panel with three 40-wide tabs gives
        // (176-120)>>1 = 28.
        int left = RpgCanvas.panelWidth - tabWidth * names.length >> 1;
        for (int idx = 0; idx < names.length; idx++) {
            int x = left + idx * tabWidth;
            if (idx == selected) {
                graphics.setColor(1644912);
                // The selected tab gets a filled band 23 pixels high behind its icon and name.
                graphics.fillRect(x, top + 4, tabWidth, 23);
            }
            RpgCanvas.uiSprites.draw(graphics, icons[idx], x + (tabWidth >> 1), top + 5, Graphics.HCENTER | Graphics.TOP, false);
            graphics.setColor(idx == selected ? 9800176 : 16777215);
            graphics.drawString(names[idx], x + (tabWidth >> 1), top + 27, Graphics.HCENTER | Graphics.BOTTOM);
        }
        graphics.setColor(6266528);
        graphics.drawLine(1, top + 28, RpgCanvas.panelWidth - 2, top + 28);
    }
}
