import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The strength tester (booth b, state 6) and the shooting gallery (booth i, state 11), played
 * from the map's menu: strikes and shots are timed by reading the booths' own state.
 */
public class StrengthAndGalleryTest {
    /** Texts of the help dialogs closed on entering a booth, in the order they showed. */
    private static final List<String> helpSeen = new ArrayList<>();

    @BeforeClass
    public static void startGame() {
        Game.start();
        Game.select(1);
    }

    @Test
    public void strikePaysByHeightAndTheBellWinsAPrize() {
        enterBooth(2, 6);
        // Level 2 of the tower (power 50 to 74) pays two play prices: 2 coins at tier 0.
        int coins = coins();
        strikeWhen(52, 58);
        Game.waitFor("win dialog", () -> Game.state() == 13 && Game.panel() == 17);
        assertEquals(coins + 2, coins());
        assertNull(cell("sprites", 17, 1));
        assertTrue(((String) cell("texts", 17, 3)).contains("2"));
        playAgain(true);

        strikeWhen(0, 8);
        Game.waitFor("no-win dialog", () -> Game.state() == 13 && Game.panel() == 18);
        playAgain(false);

        coins = coins();
        strikeWhen(93, 100);
        Game.waitFor("prize dialog", () -> Game.state() == 13 && Game.panel() == 17);
        int wheel = (Integer) Game.get("prizeWheel");
        assertEquals(coins + (Integer) Game.get("prizeCoins"), coins());
        assertNotNull(cell("sprites", 17, 1));
        assertEquals(e.a_10(slotText(wheel)), cell("texts", 17, 2));
        assertTrue(((String) cell("texts", 17, 3)).contains("" + Game.get("prizeCoins")));
        long wheelStart = Long.numberOfTrailingZeros(((long[]) Game.get("unlockMasks"))[wheel]);
        long prizeBit = 1L << (wheelStart + (Integer) Game.get("prizeSlot"));
        assertEquals(prizeBit, (Long) Game.get("unlocks") & prizeBit);
    }

    @Test
    public void galleryPaysHitsAndAPrizeForEveryTarget() {
        enterBooth(3, 11);
        // One hit and seven misses above the targets: one play price, 1 coin.
        int coins = coins();
        hit(0);
        moveSightTo(0);
        for (int shot = 1; shot < 8; shot++) {
            Game.key(Game.FIRE);
        }
        Game.waitFor("win dialog", () -> Game.state() == 13 && Game.panel() == 17);
        assertEquals(coins + 1, coins());
        playAgain(true);

        coins = coins();
        for (int target = 0; target < 6; target++) {
            if (target == 3) {
                moveSightTo(rowY(1) + 3);
            }
            hit(target);
        }
        Game.waitFor("prize dialog", () -> Game.state() == 13 && Game.panel() == 17);
        assertEquals(coins + (Integer) Game.get("prizeCoins"), coins());
        assertNotNull(cell("sprites", 17, 1));
        playAgain(true);

        moveSightTo(0);
        for (int shot = 0; shot < 8; shot++) {
            Game.key(Game.FIRE);
        }
        Game.waitFor("no-win dialog", () -> Game.state() == 13 && Game.panel() == 18);
        coins = coins();
        Game.command(2);
        Game.waitFor("gallery again", () -> Game.state() == 11);
        assertEquals(coins - 1, coins());
        assertEquals(8, (int) (Integer) Game.field(i.class, "shotsLeft"));
    }

    @Test
    public void boothsTakeCoinsAndShowTheirHelpOnce() {
        assertEquals(1, enterBooth(2, 6));
        assertEquals(1, enterBooth(3, 11));
        // Entered again: no help this time.
        enterBooth(2, 6);
        assertEquals(1, count(helpText(10)));
        assertEquals(1, count(helpText(11)));
        assertEquals(1, count(helpText(12)));
        assertEquals(helpText(11), helpSeen.get(helpSeen.indexOf(helpText(12)) - 1));
    }

    /**
     * Goes back to the map: a round still running is played out, and a result dialog is answered
     * No to "play again?". Then closes any help the map shows.
     */
    private static void toMap() {
        if (Game.state() == 6 || Game.state() == 11) {
            int shots = Game.state() == 6 ? 1 : (Integer) Game.field(i.class, "shotsLeft");
            for (int shot = 0; shot < shots; shot++) {
                Game.key(Game.FIRE);
            }
            Game.waitFor("result", () -> Game.state() == 13);
        }
        if (Game.state() == 13) {
            if (Game.panel() == 17) {
                Game.command(1);
            }
            Game.command(7);
        }
        Game.waitFor("map", () -> Game.state() == 12 && MapScreen.state == -1);
        // The map's own first-time help opens in its first frames, one dialog after another.
        Game.pause(200);
        while (dialog()) {
            Game.key(Game.FIRE);
            Game.pause(200);
        }
    }

    /**
     * Goes to the map and enters the booth on the given row of the map's menu, closing its
     * first-time help.
     *
     * @return The coins the booth took for its first play.
     */
    private static int enterBooth(int row, int boothState) {
        toMap();
        int coins = coins();
        Game.chooseFromMapMenu(row);
        Game.waitFor("booth", () -> Game.state() == boothState);
        Class<?> booth = boothState == 6 ? b.class : i.class;
        String clock = boothState == 6 ? "swingTime" : "elapsed";
        while (true) {
            int before = (Integer) Game.field(booth, clock);
            Game.waitFor("a frame", () -> dialog() || (Integer) Game.field(booth, clock) != before);
            if (!dialog()) {
                return coins - coins();
            }
            helpSeen.add((String) cell("texts", 19, 1));
            Game.key(Game.FIRE);
        }
    }

    /** Presses fire when the strength tester's bar is between two powers, going up. */
    private static void strikeWhen(int low, int high) {
        Game.waitFor("bar at " + low, () -> {
            int power = (Integer) Game.field(b.class, "power");
            return (Integer) Game.field(b.class, "swingTime") < 1600 && power >= low && power <= high;
        });
        Game.key(Game.FIRE);
    }

    /** Fires when the target has just come under the sight (its row must be the sight's). */
    private static void hit(int target) {
        int hits = (Integer) Game.field(i.class, "hits");
        Game.waitFor("target " + target + " under the sight", () -> {
            int centre = ((int[]) Game.field(i.class, "targetX"))[target] + 12;
            // How far the sight is ahead of the target's centre: the upper row moves right, the
            // lower one left. A target 2 to 8 pixels behind has a good 14 pixels left to cover it.
            int ahead = (Integer) Game.field(i.class, "sightX") - centre;
            int lead = target < 3 ? ahead : -ahead;
            return lead >= 2 && lead <= 8;
        });
        Game.key(Game.FIRE);
        Game.waitFor("hit " + target, () -> (Integer) Game.field(i.class, "hits") == hits + 1);
    }

    /** Holds up or down until the sight reaches a height (it stops at the play area's top). */
    private static void moveSightTo(int y) {
        int key = sightY() < y ? Game.DOWN : Game.UP;
        Game.press(key);
        Game.waitFor("sight at " + y, () -> key == Game.DOWN ? sightY() >= y
                : sightY() <= Math.max(y, (Integer) Game.field(i.class, "playTop")));
        Game.release(key);
        Game.pause(80);
    }

    /** Closes the result dialog: OK then Yes after a win, Yes after a loss; a new round starts. */
    private static void playAgain(boolean won) {
        if (won) {
            Game.command(1);
            Game.waitFor("play again?", () -> Game.panel() == 25);
        }
        Game.command(2);
        Game.waitFor("booth again", () -> Game.state() != 13);
    }

    private static int sightY() {
        return (Integer) Game.field(i.class, "sightY");
    }

    private static int rowY(int row) {
        return ((int[]) Game.field(i.class, "rowY"))[row];
    }

    private static int coins() {
        return (Integer) Game.get("points");
    }

    private static boolean dialog() {
        return (Boolean) Game.get("pending");
    }

    private static int count(String text) {
        int n = 0;
        for (String seen : helpSeen) {
            if (seen.equals(text)) {
                n++;
            }
        }
        return n;
    }

    /** Text of first-time help dialog n. */
    private static String helpText(int n) {
        return e.a_10(((int[]) Game.get("bitForScreen"))[n]);
    }

    /** Text id of the name of the prize last won on a wheel. */
    private static int slotText(int wheel) {
        return ((int[][]) Game.get("slotValues"))[wheel][(Integer) Game.get("prizeSlot")];
    }

    /** A cell of a panel: its "texts" or "sprites" entry in column 1. */
    private static Object cell(String field, int panel, int row) {
        return ((Object[][]) Game.field(m.class, field, ((m[]) Game.get("screens"))[panel]))[row][1];
    }
}
