import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator's Headless host inside the test JVM, on the 240x320 phone, and
 * drives it like a player: keys, soft-key commands and the frames of the game's own loop.
 */
final class Game {
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

    private Game() {
    }

    /**
     * Starts the game with fresh records and plays through the start-up screens to the main menu.
     */
    static void start() {
        startWith();
    }

    /**
     * The same with the given application properties ("Name: value").
     */
    static void startWith(String... properties) {
        launch(properties);
        waitFor("language list", () -> state() == 0 && panel() == 0);
        key(FIRE);
        if (waitMaybe(() -> state() == 15)) {
            command(5);
        }
        waitFor("sound question", () -> state() == 0 && panel() == 1);
        command(7);
        waitFor("splash", () -> state() == 1);
        key(FIRE);
        waitFor("second splash", () -> state() == 2);
        key(FIRE);
        waitFor("main menu", () -> state() == 0 && panel() == 2);
    }

    /**
     * From the main menu onto the carnival map, past its first-time help.
     */
    static void enterMap() {
        waitFor("main menu", () -> state() == 0 && panel() == 2);
        select(1);
        waitFor("map", () -> state() == 12 && MapScreen.state == -1);
        dismissDialogs();
    }

    /**
     * On the map, with nothing touched: fire opens the map's menu, and a row of it is chosen.
     */
    static void chooseFromMapMenu(int row) {
        key(FIRE);
        waitFor("map menu", () -> MapScreen.state == 7);
        select(MapScreen.menus[0], row);
    }

    /**
     * Closes the modal dialogs the game opens, until none has come for half a second.
     */
    static void dismissDialogs() {
        while (waitMaybe(500, () -> DCCarnival.pending)) {
            command(1);
        }
    }

    /**
     * Starts the MIDlet with the given application properties ("Name: value") and returns at once.
     */
    static void launch(String... properties) {
        launchWith("memory", properties);
    }

    /**
     * Starts the MIDlet with records kept in "memory" or in "file"s.
     */
    static void launchWith(String records, String... properties) {
        try {
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: DCCarnival, , DCCarnival\nMIDlet-Name: DCCarnival\n"
                    + "MIDlet-Vendor: DCCarnival\nMIDlet-Version: 1.0.0\n");
            for (String property : properties) {
                out.write(property + "\n");
            }
            out.close();
            Headless.main(new String[]{"--rms", records, "--appclassloader", "system",
                    "--device", "org/microemu/device/large/device.xml",
                    "--propertiesjad", jad.getPath(), "DCCarnival"});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key, a frame apart.
     */
    static void key(int code) {
        press(code);
        pause(60);
        release(code);
        pause(60);
    }

    static void press(int code) {
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
    }

    /**
     * Uses a soft-key command; it must be one that is shown.
     */
    static void command(int id) {
        waitFor("command " + id + " shown", () -> ((boolean[]) field(e.class, "shown"))[id]);
        Command command = ((Command[]) field(e.class, "commands"))[id];
        display().commandAction(command, d.a().canvas);
        pause(120);
    }

    /**
     * Moves the current panel's selection to a row and chooses it.
     */
    static void select(int row) {
        select(((m[]) get("screens"))[panel()], row);
    }

    /**
     * Moves a panel's selection to a row and chooses it.
     */
    static void select(m panel, int row) {
        for (int i = 0; i < 20 && panel.d_5 != row; i++) {
            key(panel.d_5 < row ? DOWN : UP);
        }
        assertTrue("row " + row + " selected", panel.d_5 == row);
        key(FIRE);
    }

    /**
     * Down scrolls a page that does not fit, and up scrolls it back.
     */
    static void scrollsDownAndUp(m page) {
        key(DOWN);
        waitFor("scrolled down", () -> (Integer) field(m.class, "scroll", page) > 0);
        key(UP);
        waitFor("scrolled up", () -> (Integer) field(m.class, "scroll", page) == 0);
    }

    /**
     * Switches full screen mode, which changes the screen's height, and waits for the game to have
     * rebuilt itself at the new size.
     */
    static void resize(boolean fullScreen) {
        int height = e.a();
        d.a().canvas.setFullScreenMode(fullScreen);
        waitFor("rebuilt", () -> e.a() != height && DCCarnival.backBuffer.getHeight() == e.a());
    }

    /**
     * Out of coins: the two recovery dialogs start a new game on the map with 25 coins and no
     * prizes.
     */
    static void recover() {
        waitFor("out of coins", () -> state() == 17 && panel() == 23);
        command(1);
        waitFor("new start", () -> panel() == 24);
        command(1);
        waitFor("map", () -> state() == 12);
        assertEquals(25, get("points"));
        assertEquals(0L, get("unlocks"));
    }

    static int state() {
        return (Integer) get("state");
    }

    static int panel() {
        return (Integer) get("currentScreen");
    }

    static Object get(String name) {
        return field(DCCarnival.class, name);
    }

    static void set(String name, Object value) {
        set(DCCarnival.class, name, value);
    }

    /**
     * Sets a static field, between two frames.
     */
    static void set(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            synchronized (d.a().lock) {
                f.set(null, value);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Class<?> owner, String name) {
        return field(owner, name, null);
    }

    /**
     * @return A field of an object, or a static one when the object is null.
     */
    static Object field(Class<?> owner, String name, Object object) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits up to 10 seconds for a condition.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!check(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + state() + ", panel " + panel()
                        + ", map state " + MapScreen.state + (DCCarnival.pending ? ", dialog open" : ""));
            }
            pause(20);
        }
    }

    /**
     * @return Whether a condition comes true within 2 seconds.
     */
    static boolean waitMaybe(BooleanSupplier condition) {
        return waitMaybe(2000, condition);
    }

    static boolean waitMaybe(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!check(condition)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    private static boolean check(BooleanSupplier condition) {
        synchronized (d.a() == null ? Game.class : d.a().lock) {
            return condition.getAsBoolean();
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
