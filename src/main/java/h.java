import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Score board (state 8). It keeps the best values of each board, highest first, in a record store
 * per board, so they last across restarts. The game names the boards (d.a().boardNames()) and turns
 * a value into text (d.a().scoreText(int)).
 */
public class h {
    /** How many values a board keeps. */
    private static final int KEPT = 5;

    /** Board that is shown. */
    private int shownBoard;
    /** Values of the shown board, highest first. */
    private int[] shownValues = new int[0];
    /** Row of the newest result on the shown board, or -1. */
    private int newestRow = -1;
    /** Board and value of the newest result submitted in this run. */
    private int newestBoard = -1;
    private int newestValue;
    /** Set when the board is entered: the next update shows the Back command. */
    private boolean showCommands;
    /** Set by the Back command: the next update answers 1. */
    private boolean leaving;

    /**
     * Chooses the board to show.
     *
     * @param board Board index, 0 for the first name of d.a().boardNames().
     */
    public final void a(int board) {
        shownBoard = board;
    }

    /**
     * Prepares the chosen board for showing: reads what is kept and marks the newest result.
     */
    public final void a_5() {
        shownValues = readBoard(shownBoard);
        newestRow = -1;
        if (newestBoard == shownBoard) {
            for (int row = 0; row < shownValues.length; row++) {
                if (shownValues[row] == newestValue) {
                    newestRow = row;
                    break;
                }
            }
        }
        leaving = false;
        showCommands = true;
    }

    /**
     * Key event. The Back command (5, type 3) leaves the board.
     *
     * @param key  Key code or command id.
     * @param type 0 pressed, 1 released, 3 command.
     */
    public final void a(int key, int type) {
        if (type == 3 && key == 5) {
            leaving = true;
        }
    }

    /**
     * Per-frame update.
     *
     * @param delta Milliseconds since the previous frame.
     * @return 1 when the player leaves the board, else 0.
     */
    public final int a_3(int delta) {
        if (showCommands) {
            // The game clears the soft keys when it enters the board.
            showCommands = false;
            e.b(5, 1);
        }
        if (leaving) {
            leaving = false;
            return 1;
        }
        return 0;
    }

    /**
     * Draws the board: its name, then one row per kept place. Places with no value show a dash.
     */
    public final void a(Graphics g) {
        int width = e.e();
        int height = e.a();
        m.a(g, 0, 0, width, height, 0x1a237e, 0x000000, 1);
        Font font = m.font;
        g.setFont(font);
        int lineHeight = font.getHeight() + 4;
        int y = lineHeight;
        g.setColor(0xffffff);
        g.drawString(boardName(shownBoard), width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight * 2;
        for (int row = 0; row < KEPT; row++) {
            String value = row < shownValues.length ? d.a().scoreText(shownValues[row]) : "-";
            if (row == newestRow) {
                g.setColor(0xffcc00);
                g.fillRect(width / 8, y - 2, width * 3 / 4, lineHeight);
                g.setColor(0x000000);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString((row + 1) + ".", width / 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(value, width * 3 / 4, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
        }
    }

    /**
     * Submits results to a board. Each value takes its place if it beats a kept one or the board
     * is not full; a value already kept is not kept twice. Boards without a name are not kept.
     *
     * @param board  Board index.
     * @param values Results to submit.
     * @param name   Player name; the game has none and passes null, so it is not kept.
     */
    public final void a(int board, int[] values, String name) {
        if (board < 0 || board >= d.a().boardNames().length) {
            return;
        }
        int[] kept = readBoard(board);
        for (int i = 0; i < values.length; i++) {
            kept = insert(kept, values[i]);
            newestBoard = board;
            newestValue = values[i];
        }
        writeBoard(board, kept);
    }

    /** Name of a board, or "" if the game names none. */
    private static String boardName(int board) {
        String[][] names = d.a().boardNames();
        if (board >= 0 && board < names.length && names[board].length > 0) {
            return names[board][0];
        }
        return "";
    }

    /** Returns the values with the value placed by rank, at most KEPT, with no value twice. */
    private static int[] insert(int[] kept, int value) {
        int place = 0;
        while (place < kept.length && kept[place] > value) {
            place++;
        }
        if (place < kept.length && kept[place] == value || place >= KEPT) {
            return kept;
        }
        int[] result = new int[Math.min(kept.length + 1, KEPT)];
        for (int i = 0, from = 0; i < result.length; i++) {
            result[i] = i == place ? value : kept[from++];
        }
        return result;
    }

    /** Reads the values kept for a board: a count, then the values. None kept gives none. */
    private static int[] readBoard(int board) {
        byte[] data = e.a(recordName(board));
        if (data == null) {
            return new int[0];
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int[] values = new int[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        } catch (IOException damaged) {
            return new int[0];
        }
    }

    /** Writes the values kept for a board. */
    private static void writeBoard(int board, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (IOException cannotHappen) {
            // Writing to memory does not fail.
        }
        e.a(recordName(board), bytes.toByteArray());
    }

    /** Record store name of a board. */
    private static String recordName(int board) {
        return "h" + board;
    }
}
