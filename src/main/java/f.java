import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List screen (state 15): a scrolling list of text lines. List n of language l is the plain UTF-8
 * resource /list/l/n.txt; its first line is the title, the others are the list. List 2 is the
 * start-up notice (shown until e.b(true) marks it as seen), list 4 the one the main menu opens.
 */
public class f {
    /** The page that shows the loaded list. */
    private m page;
    /** Set when a list is loaded: the next update shows the page's Back command. */
    private boolean showCommands;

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
        String list = readList(n);
        if (list.length() == 0) {
            return false;
        }
        int titleEnd = list.indexOf('\n') < 0 ? list.length() : list.indexOf('\n');
        page = d.a().a_3();
        page.a(0, 1, 0);
        page.a(list.substring(0, titleEnd), (Image) null, 1);
        page.a(0, 1, list.substring(Math.min(titleEnd + 1, list.length())), -1);
        page.a(5, 1);
        page.b(e.e(), e.a());
        showCommands = true;
        return true;
    }

    /**
     * The label of the main menu's first item: the title of list 4.
     *
     * @return The title, or null when there is no list 4 (no item).
     */
    public final String a_5() {
        String list = readList(4);
        int titleEnd = list.indexOf('\n');
        return list.length() == 0 ? null : titleEnd < 0 ? list : list.substring(0, titleEnd);
    }

    /**
     * Key event: up and down scroll, the Back command (5, type 3) closes the list.
     *
     * @param key  Key code or command id.
     * @param type 0 pressed, 1 released, 3 command.
     */
    public final void a(int key, int type) {
        page.handleKey(key, type);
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
            page.b();
        }
        int[] event = page.update(delta);
        return event != null && event[0] == 0 && event[1] == 5 ? 1 : 0;
    }

    /**
     * Draws the list.
     */
    public final void a(Graphics g) {
        page.a(g, 0, 0);
    }

    /**
     * @return List n of the current language, without the blank lines at its ends; "" when there
     * is none.
     */
    private static String readList(int n) {
        return e.readUtf8("/list/" + e.b() + "/" + n + ".txt").trim();
    }
}
