/*
 * Drives the running game from the main menu into the help, about and options panels and checks
 * what each one shows and changes. open waits for the main menu (state 0, panel 2), picks a row
 * and waits for the target panel. back sends command 5 and waits for the panel it should return
 * to. Every test ends with back(2), so the next test's open finds the main menu again; a test that
 * fails midway can leave the game elsewhere and make the next open time out.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The main menu's help, about and options panels.
 */
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    /**
     * Looks up a panel by index in the game's "screens" array, for reading its fields directly.
     */
    private static m panel(int index) {
        return ((m[]) Game.get("screens"))[index];
    }

    private static void open(int row, int panel) {
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
        Game.select(row);
        Game.waitFor("panel " + panel, () -> Game.state() == 0 && Game.panel() == panel);
    }

    private static void back(int panel) {
        Game.command(5);
        Game.waitFor("panel " + panel, () -> Game.state() == 0 && Game.panel() == panel);
    }

    @Test
    public void helpListsSixTopicsEachWithItsPage() {
        open(4, 9);
        // Help rows map to pages 11 to 16: topic 0 opens page 11 and topic 5 opens page 16, and
        // each page is closed back to help panel 9.
        for (int topic = 0; topic < 6; topic++) {
            Game.select(topic);
            int page = 11 + topic;
            Game.waitFor("help page " + page, () -> Game.panel() == page);
            back(9);
        }
        back(2);
    }

    @Test
    public void aboutShowsAndBackReturns() {
        open(7, 10);
        back(2);
    }

    @Test
    public void soundControlSetsTheLevel() {
        open(3, 6);
        assertEquals(2, panel(6).d_5);
        Game.key(Game.RIGHT);
        Game.waitFor("level 1", () -> e.d() == 1);
        assertEquals(1, panel(4).a_5(2));
        back(2);
    }

    @Test
    public void languageListChangesEveryText() {
        open(3, 6);
        Game.select(3);
        Game.waitFor("language list", () -> Game.panel() == 7);
        // Row 1 switches the language so that text 32 reads "Optionen". Row 0 below switches back,
        // so later tests see the English labels again.
        Game.select(1);
        Game.waitFor("options rebuilt", () -> Game.state() == 0 && Game.panel() == 6);
        assertEquals(1, e.b());
        assertEquals("Optionen", e.a_10(32));
        Game.select(3);
        Game.waitFor("language list", () -> Game.panel() == 7);
        Game.select(0);
        Game.waitFor("options rebuilt", () -> Game.state() == 0 && Game.panel() == 6);
        assertEquals("Options", e.a_10(32));
        back(2);
    }

    @Test
    public void resetClearsCoinsTierHelpAndPrizes() {
        Game.set("points", 300);
        Game.set("difficulty", 2);
        Game.set("unlocks", 1L << 6);
        Game.set("unlockMask", 1);
        open(3, 6);
        Game.select(4);
        Game.waitFor("reset question", () -> Game.panel() == 20);
        // Command 7 turns the reset question down and leaves the coins at 300. Command 2 below
        // confirms it, which puts coins back to 25 and clears the tier, unlocks and mask.
        Game.command(7);
        Game.waitFor("options", () -> Game.panel() == 6);
        assertEquals(300, Game.get("points"));
        Game.select(4);
        Game.waitFor("reset question", () -> Game.panel() == 20);
        Game.command(2);
        Game.waitFor("options", () -> Game.state() == 0 && Game.panel() == 6);
        assertEquals(25, Game.get("points"));
        assertEquals(0, Game.get("difficulty"));
        assertEquals(0L, Game.get("unlocks"));
        assertEquals(0, Game.get("unlockMask"));
        back(2);
    }
}
