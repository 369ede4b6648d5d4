/*
 * Plays the slot machine and ring toss booths in the running game and checks coins, recorded
 * prizes, help-dialog bits, the tier and the pause menu. A @Before step puts each test on the map
 * with 25 coins and tier 0, so every expected sum starts from there. Booth internals are read by
 * field name on l and k through slot and ring. Reels and throws are timed by polling those fields
 * and then pressing fire. backToTheMap accepts a start on the main menu as well as on the map.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The slot machine (l, state 4) and the ring toss (k, state 5), played from the map: wins, a miss,
 * running out of coins, the tier rising, and the pause menu inside a booth.
 */
public class SlotAndRingTest {
    /** Rows of the booths in the map's menu. */
    private static final int SLOT_ROW = 0;
    private static final int RING_ROW = 1;

    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    /** Each test starts on the map with the starting purse and tier. */
    @Before
    public void backToTheMap() {
        // On the main menu, row 1 leads to the map. From anywhere else, the wait below must find
        // the map without help.
        if (Game.state() == 0 && Game.panel() == 2) {
            Game.select(1);
        }
        Game.waitFor("map", () -> Game.state() == 12 && MapScreen.state == -1);
        Game.dismissDialogs();
        // Fixed coins and tier keep every sum exact. For example, a ring win at wheel 0 from 25
        // coins gives 25 - 1 + 10 = 34.
        Game.set("points", 25);
        Game.set("difficulty", 0);
    }

    @Test
    public void slotMachineWinIsKeptThenPlaysAgainOrLeaves() {
        enterBooth(SLOT_ROW, 4);
        // 3 << 6 is 192, which is bits 6 and 7. Both bits must be set, so entering the booth
        // marked both of its help dialogs as shown.
        int helpBits = (Integer) Game.get("unlockMask") & (3 << 6);
        assertEquals("help dialogs 6 and 7 were shown", 3 << 6, helpBits);

        winSlot();
        Game.command(1);
        Game.waitFor("play again?", () -> Game.panel() == 25);
        Game.command(2);
        // Command 2 answers yes to "play again?", and the new round is state 4 with phase 0 again.
        // Command 7 below answers no and returns to the map.
        Game.waitFor("a new round", () -> Game.state() == 4 && (Integer) slot("phase") == 0);

        winSlot();
        Game.command(1);
        Game.waitFor("play again?", () -> Game.panel() == 25);
        Game.command(7);
        Game.waitFor("the map", () -> Game.state() == 12);
    }

    @Test
    public void ringOnAPegWinsAndAMissOffersAnotherGo() {
        enterBooth(RING_ROW, 5);
        int helpBits = (Integer) Game.get("unlockMask") & (3 << 8);
        assertEquals("help dialogs 8 and 9 were shown", 3 << 8, helpBits);

        int peg = 2;
        // The peg's prize is a wheel and a slot. A win pays 10 * (wheel + 1) less the 1 coin the
        // throw cost.
        int wheel = ((int[]) ring("pegWheel"))[peg];
        int prize = ((int[]) ring("pegSlot"))[peg];
        throwRing(true);
        Game.waitFor("win dialog", () -> Game.state() == 13 && Game.panel() == 17);
        assertEquals(25 - 1 + 10 * (wheel + 1), Game.get("points"));
        // The shift binds more loosely than +, so the bit index is 6 + 7 * wheel + prize; for
        // example, wheel 1 and prize 2 give bit 15.
        assertTrue("prize kept", ((Long) Game.get("unlocks") & 1L << 6 + 7 * wheel + prize) != 0);
        assertWinDialog(wheel, prize, 10 * (wheel + 1));
        Game.command(1);
        Game.waitFor("play again?", () -> Game.panel() == 25);
        Game.command(2);
        Game.waitFor("a new round", () -> Game.state() == 5 && (Integer) ring("phase") == 0);

        int coins = (Integer) Game.get("points");
        throwRing(false);
        Game.waitFor("no-win dialog", () -> Game.state() == 13 && Game.panel() == 18);
        // A miss costs only the throw's coin and opens panel 18. Command 2 there starts another go
        // without the play-again question.
        assertEquals(coins - 1, Game.get("points"));
        Game.command(2);
        Game.waitFor("another go", () -> Game.state() == 5 && (Integer) ring("phase") == 0);
        leaveBooth();
    }

    @Test
    public void lastCoinLostStartsANewGame() {
        // One coin and one prize bit are set before entering, so the miss below spends the last
        // coin. The test makes no assertion of its own and ends with Game.recover().
        Game.set("points", 1);
        Game.set("unlocks", 1L << 6);
        enterBooth(RING_ROW, 5);
        throwRing(false);
        Game.recover();
    }

    @Test
    public void reachingAHundredRaisesTheTierOnce() {
        // 95 - 1 + 10 * (wheel + 1) is at least 104, so any win crosses 100 and the tier must move
        // from 0 to 1.
        Game.set("points", 95);
        enterBooth(RING_ROW, 5);
        throwRing(true);
        Game.waitFor("win dialog", () -> Game.state() == 13 && Game.panel() == 17);
        Game.waitFor("tier 1", () -> (Integer) Game.get("difficulty") == 1);
        Game.command(1);
        Game.waitFor("play again?", () -> Game.panel() == 25);
        Game.command(2);
        // Texts 87 and 88 must each appear in row 1 of panel 19, one after the other. After a 400
        // ms pause, no third dialog may be pending.
        for (int text : new int[]{87, 88}) {
            Game.waitFor("tier message " + text, () -> Game.state() == 5 && (Boolean) Game.get("pending"));
            m dialog = ((m[]) Game.get("screens"))[19];
            assertEquals(e.a_10(text), ((String[][]) Game.field(m.class, "texts", dialog))[1][1]);
            Game.command(1);
        }
        Game.pause(400);
        assertFalse("no third message", (Boolean) Game.get("pending"));
        boolean higherWheel = false;
        // At tier 1, at least one peg must hold a prize from wheel 1.
        for (int wheel : (int[]) ring("pegWheel")) {
            higherWheel |= wheel == 1;
        }
        assertTrue("a peg holds a prize of wheel 1", higherWheel);
        leaveBooth();
    }

    @Test
    public void pauseResumesTheSameRoundOrLeaves() {
        enterBooth(SLOT_ROW, 4);
        Game.waitFor("ready", () -> (Integer) slot("phase") == 0);
        Game.key(Game.FIRE);
        Game.waitFor("spinning", () -> (Integer) slot("phase") == 1);
        // The stripWheel array is compared by reference, so assertSame below shows that resuming
        // kept the same round.
        Object round = slot("stripWheel");
        Game.command(9);
        Game.waitFor("pause menu", () -> Game.state() == 0 && Game.panel() == 5);
        // reelPosition[2] is sampled once the pause menu is up and again 200 ms later, and the two
        // values must match.
        int held = ((int[]) slot("reelPosition"))[2];
        Game.pause(200);
        assertEquals("reels stand still while paused", held, ((int[]) slot("reelPosition"))[2]);
        Game.select(0);
        Game.waitFor("resumed", () -> Game.state() == 4);
        Game.waitFor("reels turn again", () -> ((int[]) slot("reelPosition"))[2] != held);
        assertEquals(1, slot("phase"));
        assertSame("same round", round, slot("stripWheel"));
        // Three different icons lose; with coins left the round goes on and records no prize.
        long prizes = (Long) Game.get("unlocks");
        for (int reel = 0; reel < 3; reel++) {
            stopReel(reel, reel);
        }
        Game.waitFor("next spin", () -> (Integer) slot("phase") == 0);
        assertEquals(4, Game.state());
        // 24 is the starting 25 less the 1 coin the spin cost.
        assertEquals(24, Game.get("points"));
        assertEquals(prizes, (long) (Long) Game.get("unlocks"));

        leaveBooth();

        enterBooth(SLOT_ROW, 4);
        // Command 13 in the pause menu asks to leave the game, and yes ends on the main menu,
        // which the next test's backToTheMap accepts.
        Game.command(9);
        Game.waitFor("pause menu", () -> Game.state() == 0 && Game.panel() == 5);
        Game.command(13);
        Game.waitFor("leave the game?", () -> Game.panel() == 26);
        Game.command(2);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
    }

    /** Opens the map's menu, chooses a booth and closes the help dialogs that open. */
    private static void enterBooth(int row, int boothState) {
        Game.chooseFromMapMenu(row);
        Game.waitFor("booth " + boothState, () -> Game.state() == boothState);
        Game.dismissDialogs();
    }

    /** Leaves a booth through the pause menu. */
    private static void leaveBooth() {
        Game.command(9);
        Game.waitFor("pause menu", () -> Game.state() == 0 && Game.panel() == 5);
        Game.select(1);
        Game.waitFor("leave the booth?", () -> Game.panel() == 26);
        Game.command(2);
        Game.waitFor("the map", () -> Game.state() == 12 && MapScreen.state == -1);
    }

    /** Spins and stops every reel on icon 0, then checks the win dialog, the coins and the prize. */
    private static void winSlot() {
        Game.waitFor("ready", () -> (Integer) slot("phase") == 0);
        int coins = (Integer) Game.get("points");
        Game.key(Game.FIRE);
        Game.waitFor("spinning", () -> (Integer) slot("phase") == 1);
        for (int reel = 0; reel < 3; reel++) {
            stopReel(reel, 0);
        }
        Game.waitFor("win dialog", () -> Game.state() == 13 && Game.panel() == 17);
        int wheel = ((int[]) slot("stripWheel"))[0];
        int prize = ((int[]) slot("stripSlot"))[0];
        assertEquals(coins - 1 + 10 * (wheel + 1), Game.get("points"));
        assertTrue("prize kept", ((Long) Game.get("unlocks") & 1L << 6 + 7 * wheel + prize) != 0);
        assertWinDialog(wheel, prize, 10 * (wheel + 1));
    }

    /**
     * Stops a turning reel on an icon (0 to 5) by pressing fire just after the icon before it
     * has passed the pay line.
     */
    private static void stopReel(int reel, int icon) {
        // Each icon spans 1000 position units, and the window opens 100 to 400 units past the icon
        // before the target. For icon 0, (0 + 5) % 6 * 1000 = 5000, so fire waits for 5100 to
        // 5400; for icon 3 the window is 2100 to 2400.
        int from = (icon + 5) % 6 * 1000;
        Game.waitFor("reel " + reel + " before icon " + icon, () -> {
            int position = ((int[]) slot("reelPosition"))[reel];
            return position > from + 100 && position < from + 400;
        });
        Game.press(Game.FIRE);
        // Fire is held until reelTarget leaves -1, so the game sees the press before it is
        // released. 80 ms later, the target must be the requested icon.
        Game.waitFor("reel " + reel + " stopping", () -> ((int[]) slot("reelTarget"))[reel] != -1);
        Game.release(Game.FIRE);
        Game.pause(80);
        assertEquals(icon, ((int[]) slot("reelTarget"))[reel]);
    }

    /**
     * Throws when the power gauge rises through the middle of its green band (a ring on the
     * aimed peg) or when it is still low (a short throw).
     */
    private static void throwRing(boolean onThePeg) {
        Game.waitFor("aiming", () -> (Integer) ring("phase") == 0);
        int low = onThePeg ? 680 : 0;
        int high = onThePeg ? 740 : 300;
        Game.waitFor("power", () -> {
            int power = (Integer) ring("power");
            return power >= low && power <= high && (Boolean) ring("powerRising");
        });
        Game.press(Game.FIRE);
        // Fire stays down until phase leaves 0, which shows the game took the throw.
        Game.waitFor("thrown", () -> (Integer) ring("phase") != 0);
        Game.release(Game.FIRE);
    }

    /** Checks that the win dialog shows the prize's icon and name and the coins. */
    private static void assertWinDialog(int wheel, int prize, int coins) {
        m dialog = ((m[]) Game.get("screens"))[17];
        // In the dialog, row 1 holds the prize icon, row 2 the name from slotValues[wheel][prize],
        // and row 3 text 90 filled with the coin count through e.a.
        assertNotNull("prize icon", ((a[][]) Game.field(m.class, "sprites", dialog))[1][1]);
        int nameId = ((int[][]) Game.get("slotValues"))[wheel][prize];
        assertEquals(e.a_10(nameId), ((String[][]) Game.field(m.class, "texts", dialog))[2][1]);
        assertEquals(e.a(e.a_10(90), new String[]{"" + coins}), ((String[][]) Game.field(m.class, "texts", dialog))[3][1]);
    }

    /**
     * Reads a static field of l by name; ring does the same on k.
     */
    private static Object slot(String name) {
        return Game.field(l.class, name);
    }

    private static Object ring(String name) {
        return Game.field(k.class, name);
    }
}
