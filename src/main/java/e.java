import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Static services of the phone: screen size, texts and languages, soft-key commands, sound, record
 * stores, the MIDlet's optional features and key actions.
 */
public final class e {
    /**
     * Language files under /text, in the order of the language list.
     */
    private static final String[] LANGUAGES = {"en", "de"};
    /**
     * Text id of each file's own language name; text 172 is the label of command 0.
     */
    private static final int LANGUAGE_NAME = 0;
    private static final int SELECT_LABEL = 172;

    private static Hashtable[] texts;
    private static int language;

    /**
     * Registered commands by id, their MIDP types, and whether each is shown.
     */
    private static final Command[] commands = new Command[101];
    private static final int[] commandTypes = new int[101];
    private static final boolean[] shown = new boolean[101];

    private static int soundLevel;
    private static final Player[] players = new Player[3];

    private e() {
    }

    /**
     * @return Screen width.
     */
    public static int e() {
        return d.a().canvas.getWidth();
    }

    /**
     * @return Screen height.
     */
    public static int a() {
        return d.a().canvas.getHeight();
    }

    /**
     * @return Text id of the current language, or "" when it has none.
     */
    public static String a_10(int id) {
        String text = (String) texts()[language].get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Fills the numbered placeholders {0}, {1}, ... of a text.
     */
    public static String a(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int close = text.indexOf('}', i);
            if (ch == '{' && close > i + 1) {
                int n = Integer.parseInt(text.substring(i + 1, close));
                out.append(n < args.length ? args[n] : "");
                i = close + 1;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Digit keys stay as they are; the game actions become the digits of a phone pad: UP 50, LEFT
     * 52, FIRE 53, RIGHT 54, DOWN 56. Other keys stay as they are.
     */
    public static int a_9(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key;
        }
        int action;
        try {
            action = d.a().canvas.getGameAction(key);
        } catch (IllegalArgumentException notAKey) {
            return key;
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            default:
                return key;
        }
    }

    /**
     * @return The image of a resource: all frames of its sprite side by side.
     */
    public static Image a_7(int id) {
        return a.a(id, 0, -1);
    }

    /**
     * @return A stream over the binary resource id, from /res/ID.bin.
     */
    public static DataInputStream openStream(int id) {
        InputStream in = e.class.getResourceAsStream("/res/" + id + ".bin");
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * @return For each language: its name and the label of command 0 in it.
     */
    public static String[][] a_5() {
        Hashtable[] all = texts();
        String[][] list = new String[all.length][];
        for (int i = 0; i < all.length; i++) {
            list[i] = new String[]{(String) all[i].get(new Integer(LANGUAGE_NAME)),
                    (String) all[i].get(new Integer(SELECT_LABEL))};
        }
        return list;
    }

    /**
     * Sets the language.
     */
    public static void b_4(int index) {
        if (index >= 0 && index < LANGUAGES.length) {
            language = index;
        }
    }

    /**
     * @return The current language.
     */
    public static int b() {
        return language;
    }

    private static Hashtable[] texts() {
        if (texts == null) {
            texts = new Hashtable[LANGUAGES.length];
            for (int i = 0; i < LANGUAGES.length; i++) {
                texts[i] = readTexts("/text/" + LANGUAGES[i] + ".txt");
            }
        }
        return texts;
    }

    /**
     * Reads a text file of lines "id=text", where "\n" stands for a line break.
     */
    private static Hashtable readTexts(String name) {
        Hashtable table = new Hashtable();
        String all = readUtf8(name);
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            int eq = line.indexOf('=');
            if (eq > 0 && line.charAt(0) != '#') {
                String text = line.substring(eq + 1);
                for (int nl = text.indexOf("\\n"); nl >= 0; nl = text.indexOf("\\n")) {
                    text = text.substring(0, nl) + '\n' + text.substring(nl + 2);
                }
                table.put(Integer.valueOf(line.substring(0, eq).trim()), text);
            }
            start = end + 1;
        }
        return table;
    }

    /**
     * @return The whole UTF-8 resource as text; "" when there is none.
     */
    static String readUtf8(String name) {
        StringBuffer out = new StringBuffer();
        InputStream in = e.class.getResourceAsStream(name);
        if (in == null) {
            return "";
        }
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            int ch;
            while ((ch = reader.read()) != -1) {
                if (ch != '\r') {
                    out.append((char) ch);
                }
            }
            reader.close();
        } catch (IOException ignored) {
        }
        return out.toString();
    }

    /**
     * Gives a registered command a new label.
     */
    public static void a(int cmd, String label) {
        Command old = commands[cmd];
        commands[cmd] = new Command(label, commandTypes[cmd], cmd);
        if (shown[cmd]) {
            d.a().canvas.removeCommand(old);
            d.a().canvas.addCommand(commands[cmd]);
        }
    }

    /**
     * Registers a command. Kind 0 is positive, 2 back, 3 exit, 1 and 4 others.
     */
    public static void a(int cmd, int textId, Image icon, int kind) {
        switch (kind) {
            case 0:
                commandTypes[cmd] = Command.OK;
                break;
            case 2:
                commandTypes[cmd] = Command.BACK;
                break;
            case 3:
                commandTypes[cmd] = Command.EXIT;
                break;
            case 1:
                commandTypes[cmd] = Command.SCREEN;
                break;
            default:
                commandTypes[cmd] = Command.ITEM;
        }
        a(cmd, a_10(textId));
    }

    /**
     * @return The id of a registered command, or -1.
     */
    static int a(Command command) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == command) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a registered command. The slot (0 left, 1 right) is a wish: where a command goes is the
     * phone's choice, by the command's type, and several commands may share a slot.
     */
    public static void b(int cmd, int slot) {
        if (!shown[cmd] && commands[cmd] != null) {
            shown[cmd] = true;
            d.a().canvas.addCommand(commands[cmd]);
        }
    }

    /**
     * Removes all shown commands.
     */
    public static void b_3() {
        for (int cmd = 0; cmd < shown.length; cmd++) {
            if (shown[cmd]) {
                d.a().canvas.removeCommand(commands[cmd]);
                shown[cmd] = false;
            }
        }
    }

    /**
     * Sets the sound level, 0 (off) to 5.
     */
    public static void c(int level) {
        soundLevel = level;
    }

    /**
     * Sets the volume of the players to a level 0 to 5.
     */
    public static void a_3(int level) {
        for (int i = 0; i < players.length; i++) {
            setVolume(players[i], level);
        }
    }

    private static void setVolume(Player player, int level) {
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level * 20);
            }
        }
    }

    /**
     * @return The sound level.
     */
    public static int d() {
        return soundLevel;
    }

    /**
     * Plays sound 65537 to 65539 from /res/ID.wav; loops -1 plays it until stopped.
     */
    public static void a(int soundId, int loops) {
        if (soundLevel == 0) {
            return;
        }
        e_3();
        int index = soundId - 65537;
        try {
            if (players[index] == null) {
                players[index] = Manager.createPlayer(
                        e.class.getResourceAsStream("/res/" + soundId + ".wav"), "audio/x-wav");
                players[index].realize();
            }
            players[index].setLoopCount(loops == -1 ? -1 : Math.max(loops, 1));
            setVolume(players[index], soundLevel);
            players[index].start();
        } catch (Exception noSound) {
            players[index] = null;
        }
    }

    /**
     * Stops every player.
     */
    public static void e_3() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Releases every player.
     */
    public static void d_3() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    /**
     * @return The first record of a record store, or null when there is none.
     */
    public static byte[] a(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception none) {
            return null;
        }
    }

    /**
     * Writes the first record of a record store, creating it when needed.
     */
    public static void a(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * @return Optional feature n: the MIDlet's application property "Feature-n", or null.
     */
    public static String b_6(int n) {
        return d.a().getAppProperty("Feature-" + n);
    }

    /**
     * Holds painting while a record is written (feature 10).
     */
    public static void a(boolean hold) {
        d.a().hold = hold;
    }

    /**
     * Marks the start-up list as seen, in record "n".
     */
    public static void b(boolean seen) {
        a("n", new byte[]{(byte) (seen ? 1 : 0)});
    }

    /**
     * @return Whether the start-up list was seen.
     */
    static boolean c_2() {
        byte[] seen = a("n");
        return seen != null && seen[0] == 1;
    }

    /**
     * @return A new score board.
     */
    public static h a_16() {
        return new h();
    }

    /**
     * @return A new list screen.
     */
    public static f a_15() {
        return new f();
    }
}
