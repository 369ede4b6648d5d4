/*
 * Runs one fresh launch from the loading bar through the language list, the start-up notice, the
 * sound question and two splashes to the main menu, then declines the exit and confirms it.
 * selectLabel reads the label of the first command held by e. loopRunning checks d's "loop" field,
 * which is null once the frame loop has ended.
 */
import javax.microedition.lcdui.Command;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The first start, from the loading bar to the main menu, and leaving the game.
 */
public class StartupTest {
    private static String selectLabel() {
        return ((Command[]) Game.field(e.class, "commands"))[0].getLabel();
    }

    @Test
    public void firstStartAsksLanguageAndSoundShowsSplashesThenMainMenuAndExitEndsTheGame() {
        Game.launch();
        Game.waitFor("loading bar", () -> Game.state() == 3 && (Integer) Game.get("nextState") == 16);
        Game.waitFor("language list", () -> Game.state() == 0 && Game.panel() == 0);
        // Moving down the language list changes the select command to German before anything is
        // chosen, and moving up brings back "Select".
        Game.key(Game.DOWN);
        assertEquals("Wählen", selectLabel());
        Game.key(Game.UP);
        assertEquals("Select", selectLabel());
        Game.command(0);
        Game.waitFor("start-up notice", () -> Game.state() == 15);
        Game.command(5);
        Game.waitFor("sound question", () -> Game.state() == 0 && Game.panel() == 1);
        Game.command(2);
        Game.waitFor("first splash", () -> Game.state() == 1);
        // After command 2 answers the sound question, e.d() must read 3.
        assertEquals(3, e.d());
        Game.waitFor("second splash after 3 seconds", () -> Game.state() == 2);
        Game.key(Game.FIRE);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);

        Game.command(6);
        Game.waitFor("exit question", () -> Game.panel() == 3);
        // Command 7 declines the exit, so exitRequested stays false. Command 2 below confirms it
        // and the frame loop must stop.
        Game.command(7);
        Game.waitFor("main menu again", () -> Game.panel() == 2);
        assertFalse(d.a().exitRequested);
        Game.command(6);
        Game.waitFor("exit question", () -> Game.panel() == 3);
        Game.command(2);
        Game.waitFor("frame loop ended", () -> !loopRunning());
        assertTrue(d.a().exitRequested);
    }

    private static boolean loopRunning() {
        return Game.field(d.class, "loop", d.a()) != null;
    }
}
