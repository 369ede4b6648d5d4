import javax.microedition.lcdui.Graphics;

/**
 * Feature 6 page (state 7): shows a text word-wrapped to the screen, scrolled with up and down and
 * left with Back.
 */
public class g {
    /** The page that shows the text. */
    private static m page;
    /** Set when a text is given: the next update shows the page's Back command. */
    private static boolean showCommands;

    /**
     * Sets the text to show and starts at its top.
     *
     * @param text The text; "\n" starts a new line.
     */
    public static final void a(String text) {
        page = d.a().a_3();
        page.a(0, 1, 0);
        page.a(0, 1, text, -1);
        page.a(5, 1);
        page.b(e.e(), e.a());
        showCommands = true;
    }

    /**
     * Key event: up and down scroll, the Back command (5, type 3) leaves the page.
     *
     * @param key  Key code or command id.
     * @param type 0 pressed, 1 released, 3 command.
     */
    public static final void a(int key, int type) {
        page.handleKey(key, type);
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
            page.b();
        }
        int[] event = page.update(delta);
        return event != null && event[0] == 0 && event[1] == 5 ? 1 : 0;
    }

    /**
     * Draws the page.
     */
    public static final void a(Graphics graphics) {
        page.a(graphics, 0, 0);
    }
}
