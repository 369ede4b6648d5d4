import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu panel: a list of items (kind 0), a page of text (kind 1) or a dialog (kind 2). Rows hold
 * a selectable item in column 0, text or an icon in column 1, or a value control. The panel shows
 * its own soft-key commands, moves the selection or scrolls with up and down, and reports what was
 * chosen through update.
 */
public class m {
    /**
     * The font of every panel.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font TITLE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final int PAD = 4;
    /**
     * A held direction key repeats after this many milliseconds, then every REPEAT_MS.
     */
    private static final int REPEAT_DELAY_MS = 400;
    private static final int REPEAT_MS = 150;

    /**
     * Scroll arrows (frame 0 up, frame 1 down) and the selection marker, shared by all panels.
     */
    private static a arrows;
    private static a marker;

    /**
     * The held direction key shared by all panels, and how long it has been held.
     */
    private static int heldAction;
    private static int heldTime;

    /**
     * Frame style: 0 draws no border.
     */
    public int a_4 = 1;
    /**
     * Decoration sprite drawn in the bottom right corner, or null.
     */
    public a a_7;
    /**
     * Selected row.
     */
    public int d_5;
    /**
     * Width and height.
     */
    public int width;
    public int height;

    private int kind;
    private int style;
    private String title;
    private Image titleImage;
    private a titleSprite;
    private String[][] texts;
    private a[][] sprites;
    private int[] targets;
    private int[] values;
    private int[] maxValues;
    private final int[] commands = {-1, -1};
    private int background = 0x1E3C78;
    private int backgroundEnd = 0x7A2E8C;
    private int scroll;
    private int[] pending;

    /**
     * Sets the kind (0 list, 1 page, 2 dialog), the number of rows and the style (0 left-aligned,
     * otherwise centred), and clears the rows.
     */
    public void a(int kind, int rows, int style) {
        this.kind = kind;
        this.style = style;
        texts = new String[rows][2];
        sprites = new a[rows][2];
        targets = new int[rows];
        values = new int[rows];
        maxValues = new int[rows];
        for (int i = 0; i < rows; i++) {
            targets[i] = -1;
            maxValues[i] = -1;
        }
        d_5 = 0;
        scroll = 0;
    }

    /**
     * Sets a text title, with an optional image.
     */
    public void a(String title, Image image, int style) {
        this.title = title;
        titleImage = image;
    }

    /**
     * Sets a sprite title, with optional text.
     */
    public void a(String title, a sprite, int style) {
        this.title = title;
        titleSprite = sprite;
    }

    /**
     * Shows command cmd in soft-key slot 0 (left) or 1 (right) while the panel is shown.
     */
    public void a(int cmd, int slot) {
        commands[slot] = cmd;
    }

    /**
     * Sets the text of a cell; target is the value an item in column 0 reports when chosen.
     */
    public void a(int row, int col, String text, int target) {
        texts[row][col] = text;
        targets[row] = col == 0 ? target : targets[row];
    }

    /**
     * Sets the text and icon of a cell.
     */
    public void a(int row, int col, String text, a sprite, int target) {
        a(row, col, text, target);
        sprites[row][col] = sprite;
    }

    /**
     * Makes a row a value control from 0 to max; left and right change it and report target.
     */
    public void a(int row, String label, a sprite, int value, int max, int target) {
        a(row, 0, label, sprite, target);
        values[row] = value;
        maxValues[row] = max;
    }

    /**
     * @return The value of a value control.
     */
    public int a_5(int row) {
        return values[row];
    }

    /**
     * Sets the value of a value control.
     */
    public void e(int row, int value) {
        values[row] = value;
    }

    /**
     * Sets the background colours, top and bottom.
     */
    public void c(int top, int bottom) {
        background = top;
        backgroundEnd = bottom;
    }

    /**
     * Selects the first selectable row and scrolls to the top.
     */
    public void a() {
        scroll = 0;
        d_5 = 0;
        while (d_5 < targets.length - 1 && !selectable(d_5)) {
            d_5++;
        }
    }

    /**
     * Forgets the held key shared by all panels.
     */
    public static void c() {
        heldAction = 0;
        heldTime = 0;
    }

    /**
     * Fills a rectangle with a gradient from c1 to c2: dir 1 top to bottom, 2 left to right.
     */
    public static void a(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir) {
        int steps = dir == 1 ? h : w;
        for (int i = 0; i < steps; i++) {
            g.setColor(mix(c1, c2, i, Math.max(steps - 1, 1)));
            if (dir == 1) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /**
     * @return The colour i n-ths of the way from c1 to c2.
     */
    static int mix(int c1, int c2, int i, int n) {
        int out = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int from = c1 >> shift & 255;
            int to = c2 >> shift & 255;
            out |= (from + (to - from) * i / n) << shift;
        }
        return out;
    }

    /**
     * Sets the scroll arrows and the selection marker shared by all panels.
     */
    public static void a(a arrowSprite, a markerSprite) {
        arrows = arrowSprite;
        marker = markerSprite;
    }

    /**
     * Sets the size.
     */
    public void b(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Shows the panel: its commands replace the shown ones, and a selection on a row that cannot be
     * selected moves to the first one that can.
     */
    public void b() {
        if (!selectable(d_5)) {
            a();
        }
        e.b_3();
        for (int slot = 0; slot < commands.length; slot++) {
            if (commands[slot] >= 0) {
                e.b(commands[slot], slot);
            }
        }
        pending = null;
    }

    private boolean selectable(int row) {
        return targets[row] >= 0 && (texts[row][0] != null || maxValues[row] >= 0);
    }

    private boolean hasItems() {
        for (int i = 0; i < targets.length; i++) {
            if (selectable(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a key: type 0 press, 1 release, 3 command.
     */
    public void handleKey(int key, int type) {
        if (type == 3) {
            if (key == 0 && hasItems()) {
                pending = new int[]{1, targets[d_5]};
            } else {
                pending = new int[]{0, key};
            }
            return;
        }
        int action = e.a_9(key);
        if (type == 1) {
            c();
            return;
        }
        if (type != 0) {
            return;
        }
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
            heldAction = action;
            heldTime = 0;
            move(action == Canvas.KEY_NUM2 ? -1 : 1);
        } else if ((action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) && selectable(d_5) && maxValues[d_5] >= 0) {
            int value = values[d_5] + (action == Canvas.KEY_NUM4 ? -1 : 1);
            if (value >= 0 && value <= maxValues[d_5]) {
                values[d_5] = value;
                pending = new int[]{1, targets[d_5]};
            }
        } else if (action == Canvas.KEY_NUM5) {
            if (hasItems()) {
                if (maxValues[d_5] < 0) {
                    pending = new int[]{1, targets[d_5]};
                }
            } else if (commands[0] >= 0) {
                pending = new int[]{0, commands[0]};
            }
        }
    }

    /**
     * Moves the selection in a list, or scrolls a page or dialog, by one step.
     */
    private void move(int step) {
        if (hasItems()) {
            for (int row = d_5 + step; row >= 0 && row < targets.length; row += step) {
                if (selectable(row)) {
                    d_5 = row;
                    break;
                }
            }
        } else {
            scroll += step * font.getHeight();
        }
    }

    /**
     * Runs the panel for one frame.
     *
     * @return {1, target} when an item was chosen, {0, command} when a command was used, else null.
     */
    public int[] update(int delta) {
        if (heldAction != 0) {
            heldTime += delta;
            if (heldTime >= REPEAT_DELAY_MS) {
                heldTime -= REPEAT_MS;
                move(heldAction == Canvas.KEY_NUM2 ? -1 : 1);
            }
        }
        if (a_7 != null) {
            a_7.update(delta);
        }
        int[] result = pending;
        pending = null;
        return result;
    }

    private int titleHeight() {
        int h = 0;
        if (titleSprite != null) {
            h = titleSprite.g() + PAD;
        } else if (titleImage != null) {
            h = titleImage.getHeight() + PAD;
        }
        if (title != null) {
            h += TITLE_FONT.getHeight() + PAD;
        }
        return h;
    }

    /**
     * Breaks a text into lines that fit the given width.
     */
    private static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                if (font.stringWidth(next) > width && line.length() > 0) {
                    lines.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private int rowHeight(int row) {
        if (texts[row][0] != null || sprites[row][0] != null) {
            int icon = sprites[row][0] == null ? 0 : sprites[row][0].g();
            int h = Math.max(font.getHeight(), icon) + PAD;
            return maxValues[row] >= 0 ? h + font.getHeight() : h;
        }
        int h = 0;
        if (texts[row][1] != null) {
            h += wrap(texts[row][1], width - 2 * PAD).length * font.getHeight();
        }
        if (sprites[row][1] != null) {
            h += sprites[row][1].g();
        }
        return h == 0 ? 0 : h + PAD;
    }

    /**
     * Draws the panel at x, y, and restores the clip it found.
     */
    public void a(Graphics g, int x, int y) {
        int textColour = luminance(background) > 140 ? 0x000000 : 0xFFFFFF;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        a(g, x, y, width, height, background, backgroundEnd, 1);
        if (a_4 != 0) {
            g.setColor(0xFFD040);
            g.drawRect(x, y, width - 1, height - 1);
        }
        int top = y + PAD / 2;
        if (titleSprite != null) {
            titleSprite.a(g, x + width / 2, top + titleSprite.e());
            top += titleSprite.g() + PAD;
        } else if (titleImage != null) {
            g.drawImage(titleImage, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += titleImage.getHeight() + PAD;
        }
        if (title != null) {
            g.setFont(TITLE_FONT);
            g.setColor(textColour);
            g.drawString(title, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += TITLE_FONT.getHeight() + PAD;
        }
        int areaTop = y + titleHeight() + PAD / 2;
        int areaHeight = y + height - areaTop;
        int[] rowTops = new int[targets.length + 1];
        for (int row = 0; row < targets.length; row++) {
            rowTops[row + 1] = rowTops[row] + rowHeight(row);
        }
        int contentHeight = rowTops[targets.length];
        if (hasItems()) {
            if (rowTops[d_5] < scroll) {
                scroll = rowTops[d_5];
            } else if (rowTops[d_5 + 1] > scroll + areaHeight) {
                scroll = rowTops[d_5 + 1] - areaHeight;
            }
        }
        scroll = Math.max(0, Math.min(scroll, contentHeight - areaHeight));
        int contentTop = contentHeight < areaHeight && kind != 0 ? areaTop + (areaHeight - contentHeight) / 2 : areaTop;
        g.clipRect(x, areaTop, width, areaHeight);
        g.setFont(font);
        for (int row = 0; row < targets.length; row++) {
            int rowY = contentTop + rowTops[row] - scroll;
            int h = rowTops[row + 1] - rowTops[row];
            if (h == 0 || rowY + h < areaTop || rowY > y + height) {
                continue;
            }
            if (texts[row][0] != null || sprites[row][0] != null) {
                drawItem(g, row, x, rowY, h, textColour);
            } else {
                drawCell(g, row, x, rowY, textColour);
            }
        }
        g.setClip(x, y, width, height);
        if (arrows != null && scroll > 0) {
            arrows.b(0);
            arrows.a(g, x + width / 2, areaTop + arrows.e());
        }
        if (arrows != null && scroll < contentHeight - areaHeight) {
            arrows.b(1);
            arrows.a(g, x + width / 2, y + height);
        }
        if (a_7 != null) {
            a_7.a(g, x + width - a_7.getRefX() - PAD, y + height - PAD);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawItem(Graphics g, int row, int x, int rowY, int h, int textColour) {
        boolean selected = row == d_5 && selectable(row);
        if (selected) {
            g.setColor(0xFFD040);
            g.fillRect(x + PAD, rowY, width - 2 * PAD, h - PAD / 2);
            if (marker != null) {
                marker.b(0);
                marker.a(g, x + width - PAD - marker.getRefX(), rowY + (h + marker.g()) / 2);
            }
        }
        int textX = x + 2 * PAD;
        a icon = sprites[row][0];
        if (icon != null) {
            if (maxValues[row] >= 0) {
                icon.b(values[row] == 0 ? 2 : 0);
            }
            icon.a(g, textX + icon.getRefX(), rowY + (h + icon.g()) / 2 - (maxValues[row] >= 0 ? font.getHeight() / 2 : 0));
            textX += icon.f() + PAD;
        }
        g.setColor(selected ? 0x000000 : textColour);
        if (texts[row][0] != null) {
            if (style != 0 && icon == null) {
                g.drawString(texts[row][0], x + width / 2, rowY + PAD / 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(texts[row][0], textX, rowY + PAD / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (maxValues[row] >= 0) {
            int barY = rowY + font.getHeight() + PAD / 2;
            int segment = (width - textX + x - 3 * PAD) / Math.max(maxValues[row], 1);
            for (int i = 0; i < maxValues[row]; i++) {
                if (i < values[row]) {
                    g.fillRect(textX + i * segment, barY, segment - 2, font.getHeight() - PAD);
                } else {
                    g.drawRect(textX + i * segment, barY, segment - 3, font.getHeight() - PAD - 1);
                }
            }
        }
    }

    private void drawCell(Graphics g, int row, int x, int rowY, int textColour) {
        int cellY = rowY;
        a icon = sprites[row][1];
        if (icon != null) {
            icon.a(g, x + width / 2, cellY + icon.g());
            cellY += icon.g();
        }
        if (texts[row][1] != null) {
            g.setColor(textColour);
            String[] lines = wrap(texts[row][1], width - 2 * PAD);
            for (int i = 0; i < lines.length; i++) {
                if (style != 0) {
                    g.drawString(lines[i], x + width / 2, cellY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(lines[i], x + PAD, cellY, Graphics.TOP | Graphics.LEFT);
                }
                cellY += font.getHeight();
            }
        }
    }

    /**
     * @return The brightness of a colour, 0 to 255.
     */
    static int luminance(int colour) {
        return ((colour >> 16 & 255) * 3 + (colour >> 8 & 255) * 6 + (colour & 255)) / 10;
    }
}
