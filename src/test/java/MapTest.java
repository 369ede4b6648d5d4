/*
 * Tests the carnival map by setting its static fields directly and then pressing keys and
 * commands. One game is started and put on the map once, and every test must end on the idle map,
 * because the @Before step only waits for that state before it resets coins and position.
 * Positions are in hundredths of a pixel, in tiles of 3800 by 1400 units. The game's random
 * numbers can be scripted by replacing the map's generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The carnival map: walking, booths, its menu, event zones, the fortune teller, the bonus booth,
 * the prize collection, pausing and running out of coins.
 */
public class MapTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
        Game.enterMap();
    }

    /**
     * Every test starts on the map, standing still at the map's start with 50 coins.
     */
    @Before
    public void standAtTheStart() {
        // State -1 is the idle map; waiting until no dialog is pending stops the next keys from
        // going to a leftover dialog.
        Game.waitFor("map", () -> Game.state() == 12 && MapScreen.state == -1 && !DCCarnival.pending);
        Game.set("points", 50);
        // This is the centre of tile (8, 26): 8 * 3800 + 1900 = 32300 and 26 * 1400 + 700 = 37100.
        moveTo(8 * 3800 + 1900, 26 * 1400 + 700);
    }

    private static Object map(String name) {
        return Game.field(MapScreen.class, name);
    }

    private static void setMap(String name, Object value) {
        Game.set(MapScreen.class, name, value);
    }

    private static void moveTo(int x, int y) {
        setMap("posX", x);
        setMap("posY", y);
    }

    /**
     * The game's random numbers come from this script, in order.
     */
    private static void script(final int... values) {
        // Only the no-argument nextInt is overridden, so other Random methods still draw real
        // random numbers.
        setMap("rng", new Random() {
            private int next;

            public int nextInt() {
                // The modulo repeats the script: script(5) makes every call return 5.
                return values[next++ % values.length];
            }
        });
    }

    private static void walk(int key, long ms) {
        Game.press(key);
        Game.pause(ms);
        Game.release(key);
        // The pause after the release gives the game frames in which to stop the player.
        Game.pause(100);
    }

    /**
     * Paints a frame as the game does, and the map alone: the frame differs in the banner's top
     * row and below the banner, where the coin counter shows.
     */
    private static void assertBannerAndCounterShow() {
        int w = e.e();
        int h = e.a();
        Image frame = Image.createImage(w, h);
        Image map = Image.createImage(w, h);
        int[] framePixels = new int[w * h];
        int[] mapPixels = new int[w * h];
        int below;
        // Both images are painted while holding the lock, so no frame runs between the two renders
        // and they show the same moment.
        synchronized (d.a().lock) {
            d.a().render(frame.getGraphics());
            MapScreen.render(map.getGraphics());
            // Comparison below the banner starts 3 rows under the height renderHud returns, so
            // banner pixels are not counted as the counter.
            below = MapScreen.renderHud(Image.createImage(w, 40).getGraphics()) + 3;
        }
        frame.getRGB(framePixels, 0, w, 0, 0, w, h);
        map.getRGB(mapPixels, 0, w, 0, 0, w, h);
        boolean banner = false;
        boolean counter = false;
        for (int i = 0; i < w * h; i++) {
            // Row 0 is the first w pixels of the array.
            banner |= i < w && framePixels[i] != mapPixels[i];
            counter |= i >= below * w && framePixels[i] != mapPixels[i];
        }
        assertTrue("banner shows", banner);
        assertTrue("coin counter shows under the banner", counter);
    }

    private static void backToMapFrom(int state) {
        Game.waitFor("state " + state, () -> Game.state() == state);
        Game.dismissDialogs();
    }

    @Test
    public void directionKeysWalkTheDiagonalsAndTheViewFollows() {
        int x = (Integer) map("posX");
        int y = (Integer) map("posY");
        int camY = (Integer) map("camY");
        walk(Game.RIGHT, 300);
        assertTrue((Integer) map("posX") > x && (Integer) map("posY") > y);
        assertTrue((Integer) map("camY") > camY);
        // After a right walk moveMode reads -4, and after a left walk -3.
        assertEquals(-4, map("moveMode"));
        int stoppedX = (Integer) map("posX");
        Game.pause(200);
        // The position stays put once the key is up, so walking has no drift.
        assertEquals(stoppedX, map("posX"));
        walk(Game.DOWN, 200);
        assertTrue((Integer) map("posX") < stoppedX);
        walk(Game.UP, 200);
        walk(Game.LEFT, 200);
        assertEquals(-3, map("moveMode"));
    }

    @Test
    public void thePlayerStopsAtTheMapEdgeAndAtABooth() {
        moveTo(2 * 3800, 26 * 1400);
        walk(Game.LEFT, 600);
        // Walking left from column 2 is held at x 3800, the start of column 1.
        assertTrue((Integer) map("posX") >= 3800);
        // Walking up and left from here runs into the slot machine booth at tile (3, 20), whose
        // collision circle has its centre at (114, 284) and a radius of 16 + 4 pixels.
        moveTo(19400, 32400);
        Game.press(Game.LEFT);
        int closest = Integer.MAX_VALUE;
        // Up to 150 steps of 20 ms, about 3 seconds, until a booth is hit; the smallest squared
        // pixel distance to the booth centre is tracked along the way.
        for (int i = 0; i < 150 && (Integer) map("hitIndex") < 0; i++) {
            Game.pause(20);
            int dx = (Integer) map("posX") / 100 - 114;
            int dy = (Integer) map("posY") / 100 - 284;
            closest = Math.min(closest, dx * dx + dy * dy);
        }
        Game.pause(500);
        Game.release(Game.LEFT);
        // 19 squared is 361, one pixel inside the 20-pixel radius, which leaves room for the
        // division by 100 dropping fractions.
        assertTrue("kept out of the booth", closest >= 19 * 19);
        // objects keeps four ints per object, so hitIndex * 4 + 3 is the hit object's fourth
        // value.
        assertEquals(2, ((int[]) map("objects"))[(Integer) map("hitIndex") * 4 + 3]);
        Image banner = Image.createImage(240, 40);
        assertEquals(m.font.getHeight() + 2, MapScreen.renderHud(banner.getGraphics()));
        assertBannerAndCounterShow();
        // Command 0 enters the booth that was hit; command 9 then opens the booth's pause panel,
        // whose row 1 leads to the leave question.
        Game.command(0);
        Game.waitFor("slot machine", () -> Game.state() == 4);
        Game.dismissDialogs();
        Game.command(9);
        Game.waitFor("booth pause panel", () -> Game.panel() == 5);
        Game.select(1);
        Game.waitFor("leave question", () -> Game.panel() == 26);
        Game.command(2);
        backToMapFrom(12);
    }

    @Test
    public void mapMenuListsTheBoothsAndEntersThem() {
        Game.key(Game.FIRE);
        Game.waitFor("map menu", () -> MapScreen.state == 7);
        Game.command(5);
        Game.waitFor("map", () -> MapScreen.state == -1);
        // Command 100 opens the same menu that fire does.
        Game.command(100);
        Game.waitFor("map menu", () -> MapScreen.state == 7);
        // countItems counts the rows of the first 7 whose first text is set.
        assertEquals(7, countItems(MapScreen.menus[0]));
        assertBannerAndCounterShow();
        Game.select(MapScreen.menus[0], 5);
        Game.waitFor("prize collection", () -> Game.state() == 14);
        Game.dismissDialogs();
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        assertEquals(2, Game.get("wheelIndex"));
        Game.key(Game.LEFT);
        assertEquals(1, Game.get("wheelIndex"));
        Game.key(Game.FIRE);
        backToMapFrom(12);
        Game.chooseFromMapMenu(5);
        Game.waitFor("prize collection", () -> Game.state() == 14);
        // A second visit opens no help dialog within half a second.
        assertFalse("its help shows once", Game.waitMaybe(500, () -> DCCarnival.pending));
        Game.command(5);
        backToMapFrom(12);
    }

    private static int countItems(m menu) {
        int items = 0;
        for (int row = 0; row < 7; row++) {
            String[][] texts = (String[][]) Game.field(m.class, "texts", menu);
            items += texts[row][0] != null ? 1 : 0;
        }
        return items;
    }

    @Test
    public void anEventZoneShowsItsResultOnce() {
        int[] slots = (int[]) map("zoneSlots");
        int[] zones = (int[]) map("zoneData");
        synchronized (d.a().lock) {
            slots[0] = 3;
            slots[1] = 3;
            slots[2] = -1;
        }
        // zoneData keeps three ints per zone, so zone 3 starts at index 9: a column, a row and a
        // third value r. The x is the column's centre, and the y is 700 * r units into the row.
        int r = zones[3 * 3 + 2];
        int zoneX = zones[3 * 3] * 3800 + 1900;
        int zoneY = zones[3 * 3 + 1] * 1400 + 700 * r;
        script(5);
        moveTo(zoneX, zoneY);
        Game.waitFor("event result", () -> MapScreen.state == 8);
        // With every random number 5, the event adds 7 to the 50 coins.
        assertEquals(50 + 2 + 5, Game.get("points"));
        Game.command(1);
        Game.waitFor("map", () -> MapScreen.state == -1);
        // The used zone is cleared from slot 0, so standing one pixel to the right does not bring
        // the result back.
        assertEquals(-1, slots[0]);
        moveTo(zoneX + 100, zoneY);
        assertFalse(Game.waitMaybe(300, () -> MapScreen.state == 8));
    }

    @Test
    public void fortuneTellerTellsATipAfterThreeSeconds() {
        Game.chooseFromMapMenu(4);
        Game.waitFor("fortune teller", () -> MapScreen.state == 4);
        Game.dismissDialogs();
        Game.waitFor("question", () -> (Integer) map("menuIndex") == 1);
        Game.command(2);
        Game.waitFor("crystal ball", () -> (Integer) map("menuIndex") == 2);
        Game.command(1);
        Game.waitFor("waiting", () -> (Integer) map("menuIndex") == 3);
        Game.pause(2500);
        // After 2.5 seconds the ball is still waiting; the tip comes later, within the 10-second
        // wait.
        assertEquals(3, map("menuIndex"));
        Game.waitFor("tip", () -> (Integer) map("menuIndex") == 4);
        String tip = ((String[][]) Game.field(m.class, "texts", MapScreen.menus[4]))[1][1];
        assertTrue(tip.length() > 0);
        Game.command(1);
        Game.waitFor("map", () -> MapScreen.state == -1);
        Game.dismissDialogs();
        Game.chooseFromMapMenu(4);
        // The help is not shown again, so command 7 answers the question and returns to the map.
        Game.waitFor("question", () -> (Integer) map("menuIndex") == 1 && !DCCarnival.pending);
        Game.command(7);
        Game.waitFor("map", () -> MapScreen.state == -1);
    }

    @Test
    public void bonusBoothPaysThenWinsAPrizeOrNothing() {
        Game.set("difficulty", 2);
        Game.set("points", 120);
        Game.chooseFromMapMenu(6);
        Game.waitFor("bonus booth", () -> MapScreen.state == 6);
        Game.dismissDialogs();
        // A roll of 30 wins an item: tier 1, slot 4 of wheel 1.
        script(50, 1, 0, 4);
        Game.command(2);
        // The entry fee of 3 coins is taken as soon as command 2 is used, before any result shows.
        assertEquals(117, Game.get("points"));
        Game.waitFor("prize", () -> (Integer) map("menuIndex") == 8);
        assertEquals(137, Game.get("points"));
        // The prize raises coins from 117 to 137 and sets unlock bit 13 + 4 = 17.
        assertTrue(((Long) Game.get("unlocks") & 1L << (13 + 4)) != 0);
        Game.command(1);
        Game.waitFor("map", () -> MapScreen.state == -1);
        // With one of item 4 held, the second visit opens directly at menuIndex 5, and paying uses
        // up the item: coins stay 137.
        DCCarnival.itemCounts[4] = 1;
        Game.chooseFromMapMenu(6);
        Game.waitFor("bonus booth", () -> (Integer) map("menuIndex") == 5);
        script(599);
        Game.command(2);
        assertEquals(0, DCCarnival.itemCounts[4]);
        assertEquals(137, Game.get("points"));
        Game.waitFor("no win", () -> (Integer) map("menuIndex") == 7);
        Game.command(7);
        Game.waitFor("map", () -> MapScreen.state == -1);
        // Difficulty goes back to 0, which the later tests expect.
        Game.set("difficulty", 0);
    }

    @Test
    public void pausePanelResumesSetsSoundAndGoesToTheMainMenu() throws Exception {
        Game.command(9);
        Game.waitFor("pause panel", () -> Game.state() == 0 && Game.panel() == 4);
        Game.select(2);
        Game.key(Game.RIGHT);
        // Right on row 2 changes the setting that e.d() reports, from 0 to 1.
        Game.waitFor("sound level 1", () -> e.d() == 1);
        Game.select(0);
        Game.waitFor("map", () -> Game.state() == 12 && MapScreen.state == -1);
        Game.command(9);
        Game.waitFor("pause panel", () -> Game.panel() == 4);
        Game.set("points", 64);
        DCCarnival.a_16[7] = 1;
        Game.command(13);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
        // Leaving for the main menu writes record "sg", and its first int is the 64 coins set just
        // before.
        assertEquals(64, new java.io.DataInputStream(new java.io.ByteArrayInputStream(e.a("sg"))).readInt());
        // The test goes back onto the map so that the next test's @Before step finds it there.
        Game.enterMap();
    }

    @Test
    public void runningOutOfCoinsOnTheMapStartsANewGame() {
        // recover asserts that unlocks are 0 afterwards, so bit 8 set here must be cleared by the
        // new game.
        Game.set("unlocks", 1L << 8);
        Game.set("points", 0);
        Game.recover();
    }
}
