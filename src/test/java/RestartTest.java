/*
 * Checks that the player's choices are kept by launching the game twice in child JVMs that share a
 * temporary home directory. The test method calls run with "first" and then "second". Each child
 * enters main, drives the game through the Game helper and prints one "result: " line, which run
 * hands back for comparison. The second run must start in German, with sound 4 and 77 coins, and
 * skip the language list.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * What the player chose lasts: the game runs twice in new JVMs on the same record files.
 */
public class RestartTest {
    @Test
    public void languageSoundAndCoinsLastAcrossARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        assertEquals("saved", run(home, "first"));
        assertEquals("no language list, language 1, sound 4, coins 77", run(home, "second"));
    }

    private static String run(File home, String part) throws Exception {
        // Under Surefire the test class path is in its own property; otherwise the JVM's own class
        // path is passed on, so the child finds the game and this class.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // user.home points both runs at the same directory, and headless lets the game start
        // without a display.
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", cp, "RestartTest", part).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String last = null;
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            // Keeps only the text after the last "result: " line, which is 8 characters long. If
            // the child prints no such line, run returns null and the assertion fails.
            if (line.startsWith("result: ")) {
                last = line.substring(8);
            }
        }
        // The output is read to its end before waitFor, so the child cannot block on a full output
        // pipe.
        p.waitFor();
        return last;
    }

    /**
     * One run of the game with records in files: the first chooses German, sound level 4 and 77
     * coins; the second reports what it starts with.
     */
    public static void main(String[] args) {
        Game.launchWith("file");
        if (args[0].equals("first")) {
            Game.waitFor("language list", () -> Game.state() == 0 && Game.panel() == 0);
            Game.select(1);
            Game.waitFor("start-up notice", () -> Game.state() == 15);
            Game.command(5);
            Game.waitFor("sound question", () -> Game.panel() == 1);
            Game.command(2);
            Game.waitFor("splash", () -> Game.state() == 1);
            Game.key(Game.FIRE);
            Game.waitFor("second splash", () -> Game.state() == 2);
            Game.key(Game.FIRE);
            Game.waitFor("main menu", () -> Game.state() == 0 && Game.panel() == 2);
            Game.set("points", 77);
            DCCarnival.a_16[7] = 1;
            Game.select(3);
            Game.waitFor("options", () -> Game.panel() == 6);
            Game.key(Game.RIGHT);
            Game.command(5);
            Game.waitFor("saved and back", () -> Game.state() == 0 && Game.panel() == 2);
            System.out.println("result: saved");
        } else {
            // Panel 0 is the language list and panel 1 the sound question, so waiting for either
            // one shows whether the saved language skipped the list.
            Game.waitFor("sound question", () -> Game.state() == 0 && Game.panel() <= 1);
            System.out.println("result: " + (Game.panel() == 1 ? "no language list" : "language list")
                    + ", language " + e.b() + ", sound " + e.d() + ", coins " + Game.get("points"));
        }
        // Ends the child JVM, so the parent's read loop reaches the end of the output.
        System.exit(0);
    }
}
