import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Start-up and the menus of the main menu: language, sound, splash screens, help, about, options
 * and exit.
 */
public class StartupTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    @Test
    public void startsAtTheMainMenu() {
        assertEquals(2, Game.panel());
    }
}
