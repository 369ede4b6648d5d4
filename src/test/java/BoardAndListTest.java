import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The score board (h), the list screen (f) and the main menu of a game started with no features.
 */
public class BoardAndListTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    /** The start-up notice was shown (Game.start closed it), is marked as seen and is not shown again. */
    @Test
    public void noticeIsMarkedSeenAndNotShownAgain() {
        synchronized (d.a().lock) {
            assertEquals(1, e.a("n")[0]);
            assertFalse(((f) Game.get("listScreen")).a(2));
        }
    }

    /** The first item opens list 4; down and up scroll it; Back returns to the main menu. */
    @Test
    public void listOpensScrollsAndGoesBack() {
        Game.select(0);
        Game.waitFor("list screen", () -> Game.state() == 15);
        Game.scrollsDownAndUp((m) Game.field(f.class, "page", Game.get("listScreen")));
        Game.command(5);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
    }

    /** The board opens empty before any result, then lists the best coin totals kept. */
    @Test
    public void boardListsBestCoinTotals() {
        openBoardAndLeave(new int[0]);
        synchronized (d.a().lock) {
            DCCarnival.submitScores(40, 20);
            DCCarnival.submitScores(70, 20);
            DCCarnival.submitScores(55, 20);
            DCCarnival.submitScores(55, 20);
        }
        openBoardAndLeave(new int[]{70, 55, 40});
        assertTrue("board kept in a record", e.a("h0") != null);
    }

    /** Without the feature properties the main menu has neither feature item. */
    @Test
    public void featureItemsAbsentWithoutProperties() {
        int[] targets = (int[]) Game.field(m.class, "targets", ((m[]) Game.get("screens"))[2]);
        for (int target : targets) {
            assertTrue(target != 103 && target != 104);
        }
    }

    private static void openBoardAndLeave(int[] expected) {
        Game.select(2);
        Game.waitFor("score board", () -> Game.state() == 8);
        assertArrayEquals(expected, (int[]) Game.field(h.class, "shownValues", Game.get("boardScreen")));
        Game.command(5);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
    }
}
