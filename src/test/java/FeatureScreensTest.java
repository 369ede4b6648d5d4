import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The optional screens of features 5 (c, leave for an address) and 6 (g, a page of text). The phone's
 * answer to platformRequest is faked. The names fix the order: the last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeatureScreensTest {
    private static final String ADDRESS = "http://localhost/carnival";
    /** Addresses the game handed to the phone. */
    private static final Vector<String> requested = new Vector<>();
    /** The phone's answer: whether the MIDlet must end before it opens an address. */
    private static volatile boolean mustExit;
    private static volatile boolean destroyed;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startWith("Feature-5: " + ADDRESS, "Feature-6: on");
        Field field = MIDletBridge.class.getDeclaredField("emulator");
        field.setAccessible(true);
        MicroEmulator phone = (MicroEmulator) field.get(null);
        field.set(null, Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requested.add((String) args[0]);
                        return mustExit;
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                        return null;
                    }
                    try {
                        return method.invoke(phone, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                }));
    }

    /** After a new screen size the story page is laid out again and both screens keep their commands. */
    @Test
    public void aNewScreenSizeKeepsThePageAndTheAddressScreenUsable() {
        Game.select(6);
        Game.waitFor("page", () -> Game.state() == 7);
        Game.resize(true);
        Game.waitFor("page at the new size", () -> ((m) Game.field(g.class, "page")).height == e.a());
        Game.command(5);
        openAddressScreen();
        Game.resize(false);
        Game.command(7);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
    }

    /** Item 187 is in the main menu, opens the screen of feature 5, and No returns. */
    @Test
    public void noReturnsToTheMainMenu() {
        m menu = ((m[]) Game.get("screens"))[2];
        assertEquals(e.a_10(187), ((String[][]) Game.field(m.class, "texts", menu))[5][0]);
        openAddressScreen();
        Game.command(7);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
        assertTrue(requested.isEmpty());
    }

    /** Item 190 opens text 155 as a page; it scrolls; Back returns to the main menu. */
    @Test
    public void pageShowsTextScrollsAndGoesBack() {
        Game.select(6);
        Game.waitFor("page", () -> Game.state() == 7);
        m page = (m) Game.field(g.class, "page");
        assertEquals(e.a_10(155), ((String[][]) Game.field(m.class, "texts", page))[0][1]);
        Game.scrollsDownAndUp(page);
        Game.command(5);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
    }

    /** Yes hands the address to the phone: back to the main menu, or the MIDlet ends if the phone asks. */
    @Test
    public void yesHandsTheAddressToThePhone() {
        openAddressScreen();
        Game.command(2);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
        assertEquals(ADDRESS, requested.lastElement());
        mustExit = true;
        openAddressScreen();
        Game.command(2);
        Game.waitFor("MIDlet ended", () -> destroyed);
        assertEquals(2, requested.size());
    }

    private static void openAddressScreen() {
        Game.select(5);
        Game.waitFor("address screen", () -> Game.state() == 9);
    }
}
