import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List screen (state 15): a scrolling list of text lines. List n of language l is the plain UTF-8
 * resource /list/l/n.txt; its first line is the title, the others are the list. List 2 is the
 * start-up notice (shown until e.b(true) marks it as seen), list 4 the one the main menu opens.
 */
public class f {
    /** Title of the loaded list. */
    private String title = "";
    /** Lines of the loaded list, wrapped to the screen width. */
    private String[] lines = new String[0];
    /** First line shown. */
    private int firstLine;
    /** Set when a list is loaded: the next update shows the Back command. */
    private boolean showCommands;
    /** Set by the Back command: the next update answers 1. */
    private boolean closing;

    /**
     * Loads list n for the current language and starts it at the top.
     *
     * @param n List number: 2 the start-up notice, 4 the main menu's list.
     * @return Whether the list has lines to show; false for the notice once it was seen.
     */
    public final boolean a(int n) {
        if (n == 2 && e.c_2()) {
            return false;
        }
        String[] read = readList(n);
        if (read.length == 0) {
            return false;
        }
        title = read[0];
        Font font = m.font;
        int width = e.e() - 2 * margin(font);
        Vector wrapped = new Vector();
        for (int i = 1; i < read.length; i++) {
            wrap(read[i], font, width, wrapped);
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        firstLine = 0;
        closing = false;
        showCommands = true;
        return true;
    }

    /**
     * The label of the main menu's first item: the title of list 4.
     *
     * @return The title, or null when there is no list 4 (no item).
     */
    public final String a_5() {
        String[] read = readList(4);
        return read.length == 0 ? null : read[0];
    }

    /**
     * Key event: up and down scroll one line, the Back command (5, type 3) closes the list.
     *
     * @param key  Key code or command id.
     * @param type 0 pressed, 1 released, 3 command.
     */
    public final void a(int key, int type) {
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
     * @return 1 when the list is closed, else 0.
     */
    public final int a_3(int delta) {
        if (showCommands) {
            // The game clears the soft keys when it enters the list.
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
     * Draws the title, the lines that fit from the first shown one, and arrows where more lines
     * are above or below.
     */
    public final void a(Graphics g) {
        int width = e.e();
        int height = e.a();
        Font font = m.font;
        int lineHeight = font.getHeight();
        int left = margin(font);
        m.a(g, 0, 0, width, height, 0x004d40, 0x000000, 1);
        g.setFont(font);
        g.setColor(0xffcc00);
        g.drawString(title, width / 2, lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        int top = listTop(font);
        int shown = visibleLines();
        for (int i = 0; i < shown && firstLine + i < lines.length; i++) {
            g.drawString(lines[firstLine + i], left, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffcc00);
        if (firstLine > 0) {
            g.drawString("^", width - left / 2, top, Graphics.TOP | Graphics.HCENTER);
        }
        if (firstLine + shown < lines.length) {
            g.drawString("v", width - left / 2, top + (shown - 1) * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Side margin, room for the scroll arrows. */
    private static int margin(Font font) {
        return font.charWidth('W') + 4;
    }

    /** Top of the first list line, below the title. */
    private static int listTop(Font font) {
        return font.getHeight() * 2;
    }

    /** How many list lines fit below the title. */
    private static int visibleLines() {
        Font font = m.font;
        return Math.max(1, (e.a() - listTop(font)) / font.getHeight());
    }

    /**
     * Reads list n of the current language, one entry per line, without trailing empty lines.
     * A missing list gives none.
     */
    private String[] readList(int n) {
        InputStream in = getClass().getResourceAsStream("/list/" + e.b() + "/" + n + ".txt");
        if (in == null) {
            return new String[0];
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException unreadable) {
            return new String[0];
        }
        Vector read = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            read.addElement(line);
            start = end + 1;
        }
        while (read.size() > 0 && ((String) read.lastElement()).length() == 0) {
            read.removeElementAt(read.size() - 1);
        }
        String[] result = new String[read.size()];
        read.copyInto(result);
        return result;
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
