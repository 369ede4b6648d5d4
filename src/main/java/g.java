import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Feature 6 page (state 7): shows a text word-wrapped to the screen, scrolled with up and down and
 * left with Back.
 */
public class g {
    /** The text, wrapped to the screen width. */
    private static String[] lines = new String[0];
    /** First line shown. */
    private static int firstLine;
    /** Set when a text is given: the next update shows the Back command. */
    private static boolean showCommands;
    /** Set by the Back command: the next update answers 1. */
    private static boolean closing;

    /**
     * Sets the text to show and starts at its top.
     *
     * @param text The text; "\n" starts a new line.
     */
    public static final void a(String text) {
        Font font = m.font;
        int width = e.e() - 2 * margin(font);
        Vector wrapped = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end), font, width, wrapped);
            start = end + 1;
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        firstLine = 0;
        closing = false;
        showCommands = true;
    }

    /**
     * Key event: up and down scroll one line, the Back command (5, type 3) leaves the page.
     *
     * @param key  Key code or command id.
     * @param type 0 pressed, 1 released, 3 command.
     */
    public static final void a(int key, int type) {
        if (type == 3 && key == 5) {
            closing = true;
        } else if (type == 0) {
            int action = e.a_9(key);
            if (action == 50 && firstLine > 0) {
                firstLine--;
            } else if (action == 56 && firstLine < lines.length - visibleLines()) {
                firstLine++;
            }
        }
    }

    /**
     * Per-frame update.
     *
     * @param delta Milliseconds since the previous frame.
     * @return 1 when the page is left, else 0.
     */
    public static final int a(int delta) {
        if (showCommands) {
            // The game clears the soft keys when it enters the page.
            showCommands = false;
            e.b(5, 1);
        }
        if (closing) {
            closing = false;
            return 1;
        }
        return 0;
    }

    /**
     * Draws the lines that fit from the first shown one, with arrows where more text is above or
     * below.
     */
    public static final void a(Graphics graphics) {
        int width = e.e();
        int height = e.a();
        Font font = m.font;
        int lineHeight = font.getHeight();
        int left = margin(font);
        m.a(graphics, 0, 0, width, height, 0x4a148c, 0x000000, 1);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        int shown = visibleLines();
        for (int i = 0; i < shown && firstLine + i < lines.length; i++) {
            graphics.drawString(lines[firstLine + i], left, lineHeight / 2 + i * lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0xffcc00);
        if (firstLine > 0) {
            graphics.drawString("^", width - left / 2, lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (firstLine + shown < lines.length) {
            graphics.drawString("v", width - left / 2, lineHeight / 2 + (shown - 1) * lineHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Side margin, room for the scroll arrows. */
    private static int margin(Font font) {
        return font.charWidth('W') + 4;
    }

    /** How many lines fit on the screen. */
    private static int visibleLines() {
        Font font = m.font;
        return Math.max(1, (e.a() - font.getHeight()) / font.getHeight());
    }

    /** Adds the line to out, broken at spaces into pieces no wider than width. */
    private static void wrap(String line, Font font, int width, Vector out) {
        while (font.stringWidth(line) > width) {
            int cut = line.length();
            while (cut > 0 && font.substringWidth(line, 0, cut) > width) {
                cut--;
            }
            int space = line.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            } else if (cut == 0) {
                cut = 1;
            }
            out.addElement(line.substring(0, cut));
            line = line.substring(cut).trim();
        }
        out.addElement(line);
    }
}
