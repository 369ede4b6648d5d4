import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Feature 5 screen (state 9): offers to leave the game for the address held by the application
 * property of feature 5 (e.b_6(5)). Yes hands the address to the phone, No or Back stays.
 */
public class c {
    /** The player's answer: 0 none yet, else the result the next update returns. */
    private static int answer;

    /**
     * Key event. Yes (command 2) asks the phone to open the address; No (7) or Back (5) declines.
     *
     * @param key  Key code or command id.
     * @param type 0 pressed, 1 released, 3 command.
     */
    public static final void a(int key, int type) {
        if (type != 3 || answer != 0) {
            return;
        }
        if (key == 2) {
            answer = 1;
            try {
                if (d.a().platformRequest(e.b_6(5))) {
                    // The phone opens the address only after the MIDlet has ended.
                    answer = 3;
                }
            } catch (ConnectionNotFoundException unsupported) {
                // The phone cannot open it: back to the main menu.
            }
        } else if (key == 7 || key == 5) {
            answer = 2;
        }
    }

    /**
     * Per-frame update.
     *
     * @param delta Milliseconds since the previous frame.
     * @return 0 while asking; 1 after the address was handed to the phone, 2 when declined, 3 when
     * the MIDlet must end for the phone to open it.
     */
    public static final int a(int delta) {
        // Yes and No are shown on every update: the game clears the soft keys when it enters this
        // screen and when it rebuilds itself at a new screen size.
        e.b(2, 0);
        e.b(7, 1);
        int result = answer;
        // Ready for the next visit.
        answer = 0;
        return result;
    }

    /**
     * Draws the question (text 187) and the address, centred.
     */
    public static final void a(Graphics g) {
        int width = e.e();
        int height = e.a();
        Font font = m.font;
        m.a(g, 0, 0, width, height, 0x0d47a1, 0x000000, 1);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(e.a_10(187), width / 2, height / 2 - font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffcc00);
        g.drawString(e.b_6(5), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
