/*
 * Checks how the game reacts when the phone pauses the MIDlet, hides its canvas behind another
 * screen, or switches full screen mode. One game, started once and played to the main menu, is
 * shared by every test, so each test ends in the main menu for the next. The map and booth tests
 * reach a pause panel, resume from it to check that play continues, then reopen it and leave.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * The phone pauses, hides, shows and resizes the game.
 */
public class InterruptTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    /**
     * Panel 4 is the map's pause panel: row 0 resumes onto the map, then command 9 reopens the
     * panel and command 13 leaves it for the main menu.
     */
    private static void resume() {
        Game.waitFor("pause panel", () -> Game.state() == 0 && Game.panel() == 4);
        Game.select(0);
        Game.waitFor("map", () -> Game.state() == 12);
        Game.dismissDialogs();
        Game.command(9);
        Game.waitFor("pause panel", () -> Game.state() == 0 && Game.panel() == 4);
        Game.command(13);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
    }

    @Test
    public void pausingTheMidletOnTheMapOpensThePausePanel() throws Exception {
        Game.enterMap();
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.pause(200);
        // pauseApp alone leaves the game on the map; the pause panel is only awaited after
        // startApp, inside resume.
        assertEquals(12, Game.state());
        MIDletBridge.getMIDletAccess().startApp();
        resume();
    }

    @Test
    public void hidingTheCanvasOnTheMapOpensThePausePanel() {
        Game.enterMap();
        Display display = Display.getDisplay(d.a());
        // Waiting until the canvas is visible keeps the later wait for it to be hidden from
        // passing before it was ever shown.
        Game.waitFor("shown", () -> d.a().visible);
        display.setCurrent(new Form("call"));
        Game.waitFor("hidden", () -> !d.a().visible);
        display.setCurrent(d.a().canvas);
        resume();
    }

    @Test
    public void hidingTheCanvasInABoothOpensTheBoothPausePanelAndResumeContinues() {
        Game.enterMap();
        Game.chooseFromMapMenu(0);
        Game.waitFor("slot machine", () -> Game.state() == 4);
        Game.dismissDialogs();
        Display display = Display.getDisplay(d.a());
        display.setCurrent(new Form("call"));
        Game.waitFor("hidden", () -> !d.a().visible);
        display.setCurrent(d.a().canvas);
        // Inside a booth the pause panel is 5, not 4, and leaving goes through the question on
        // panel 26, which command 2 confirms.
        Game.waitFor("booth pause panel", () -> Game.state() == 0 && Game.panel() == 5);
        Game.select(0);
        Game.waitFor("slot machine", () -> Game.state() == 4);
        Game.command(9);
        Game.waitFor("booth pause panel", () -> Game.panel() == 5);
        Game.command(13);
        Game.waitFor("leave question", () -> Game.panel() == 26);
        Game.command(2);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
    }

    /** The main menu, the list screen and the board are laid out at the new size and keep their commands. */
    @Test
    public void aNewScreenSizeRebuildsTheScreenAtThatSizeWithItsCommands() {
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
        Game.resize(true);
        Game.waitFor("main menu commands", () -> ((boolean[]) Game.field(e.class, "shown"))[0]
                && ((boolean[]) Game.field(e.class, "shown"))[6]);
        assertEquals(e.a(), ((m[]) Game.get("screens"))[2].height);
        Game.select(0);
        Game.waitFor("list screen", () -> Game.state() == 15);
        Game.resize(false);
        Game.waitFor("list at the new size",
                () -> ((m) Game.field(f.class, "page", Game.get("listScreen"))).height == e.a());
        Game.command(5);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
        Game.select(2);
        Game.waitFor("score board", () -> Game.state() == 8);
        Game.resize(true);
        Game.waitFor("score board", () -> Game.state() == 8);
        Game.command(5);
        Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
        // Game.resize waits for e.a() to change, so each call must switch to the other mode; this
        // call restores the mode the game started in.
        Game.resize(false);
    }
}
