import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shooting gallery booth (booth text 54, DCCarnival state 11). Two rows of three targets
 * move across the screen, the upper row to the right and the lower one to the left, always the
 * same way from the start of a round. The player moves a sight with the direction keys and has a
 * fixed number of shots. Each hit pays one play price in coins; hitting every target wins a random
 * prize instead. A play costs 1, 2, 3 or 5 coins by tier. Everything is static shared state, like
 * the other booths.
 */
public final class i {
    /**
     * Result of a() when every target was hit: DCCarnival draws a random prize instead of paying
     * coins. Coin wins are never negative, so no coin win equals it.
     */
    public static final int s = -1;

    /** Rows of targets and targets in each row. */
    private static final int ROWS = 2;
    private static final int PER_ROW = 3;
    /** Shots in one round. */
    private static final int SHOTS = 8;
    /** Size of a target in pixels. */
    private static final int TARGET_W = 24;
    private static final int TARGET_H = 18;
    /** Speeds of the targets and of the sight, in pixels per second. */
    private static final int TARGET_SPEED = 90;
    private static final int SIGHT_SPEED = 120;
    /** Milliseconds a shot's flash shows, and the result before the round is over. */
    private static final int FLASH_MS = 150;
    private static final int SHOW_MS = 1000;

    /** Round phases: shooting, showing the result, over. */
    private static final int SHOOTING = 0;
    private static final int SHOWING = 1;
    private static final int OVER = 2;

    /** Current phase of the round. */
    private static int phase = OVER;
    /** Milliseconds since the round started; the targets' positions follow from it. */
    private static int elapsed;
    /** Left x of each target, row by row (0..2 upper row, 3..5 lower row). */
    private static int[] targetX = new int[ROWS * PER_ROW];
    /** Top y of each row of targets. */
    private static int[] rowY = new int[ROWS];
    /** Bit k is set once target k is hit. */
    private static int hitMask;
    /** Targets hit this round. */
    private static int hits;
    /** Shots left this round. */
    private static int shotsLeft;
    /** Centre of the sight. */
    private static int sightX;
    private static int sightY;
    /** Milliseconds left of the current shot's flash, and of the result on show. */
    private static int flashTime;
    private static int showTime;
    /** True while a paid play has not been used by a shot yet (a restarted round is not paid again). */
    private static boolean paid;
    /** Top and bottom of the area the sight moves in. */
    private static int playTop;
    private static int playBottom;
    /** The static backdrop (wall and shelves), drawn once while loading. */
    private static Image backdrop;

    private i() {
    }

    /**
     * Loads the booth in steps: the layout for the current screen size while progress is below
     * 50, then the backdrop.
     *
     * @param progress Loading progress, 0 to 100.
     */
    public static final void a_4(int progress) {
        if (progress < 50) {
            layout();
            backdrop = null;
        } else if (backdrop == null) {
            backdrop = createBackdrop();
        }
    }

    /**
     * Starts a new round: takes the price of a play (unless a paid play was not used yet), puts
     * all targets back at their start and the sight on the upper row, and loads the shots.
     */
    public static final void a_3() {
        if (!paid) {
            DCCarnival.deduct(l.playCost());
            paid = true;
        }
        phase = SHOOTING;
        elapsed = 0;
        hitMask = 0;
        hits = 0;
        shotsLeft = SHOTS;
        flashTime = 0;
        showTime = 0;
        sightX = e.e() / 2;
        sightY = rowY[0] + TARGET_H / 2;
        placeTargets();
    }

    /**
     * Advances the round: moves the targets and the sight, fires a shot when fire is pressed and
     * shows the result for a moment once the shots are used up or every target is hit.
     *
     * @param delta Milliseconds since the previous frame.
     * @return -1 when the round is over, else 0.
     */
    public static final int a_5(int delta) {
        if (flashTime > 0) {
            flashTime -= delta;
        }
        if (phase == SHOOTING) {
            elapsed += delta;
            placeTargets();
            moveSight(delta);
            if ((DCCarnival.keyFlags & 16) != 0) {
                // The fire key is used up: one press is one shot, however long it is held.
                DCCarnival.keyFlags &= ~16;
                shoot();
            }
        } else if (phase == SHOWING) {
            showTime += delta;
            if (showTime >= SHOW_MS) {
                phase = OVER;
            }
        }
        return phase == OVER ? -1 : 0;
    }

    /**
     * Result of the round: one play price in coins for each hit, or the marker {@link #s} when
     * every target was hit.
     */
    public static final int a() {
        if (hits == ROWS * PER_ROW) {
            return s;
        }
        return hits * l.playCost();
    }

    /**
     * Draws the booth: backdrop, the targets not hit yet, the sight, a shot's flash and the shots
     * left.
     */
    public static final void a(Graphics g) {
        if (backdrop == null) {
            layout();
            backdrop = createBackdrop();
        }
        g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int k = 0; k < targetX.length; k++) {
            if ((hitMask & (1 << k)) == 0) {
                int x = targetX[k];
                int y = rowY[k / PER_ROW];
                g.setColor(0xF0D020);
                g.fillRect(x, y + 6, TARGET_W, TARGET_H - 6);
                g.fillArc(x + TARGET_W / 2 - 6, y, 12, 12, 0, 360);
                g.setColor(0x000000);
                g.drawRect(x, y + 6, TARGET_W - 1, TARGET_H - 7);
            }
        }
        if (flashTime > 0) {
            g.setColor(0xFFFFFF);
            g.fillArc(sightX - 6, sightY - 6, 12, 12, 0, 360);
        }
        g.setColor(0xE00000);
        g.drawArc(sightX - 8, sightY - 8, 16, 16, 0, 360);
        g.drawLine(sightX - 12, sightY, sightX + 12, sightY);
        g.drawLine(sightX, sightY - 12, sightX, sightY + 12);
        g.setColor(0x404040);
        for (int shot = 0; shot < shotsLeft; shot++) {
            g.fillRect(4 + shot * 8, 6, 5, 12);
        }
    }

    /**
     * Sets each target's x for the time since the round started. The targets of a row are evenly
     * spaced on a track one target wider than the screen, and wrap round to its start.
     */
    private static void placeTargets() {
        int w = e.e();
        int track = w + TARGET_W;
        int offset = (int) ((long) elapsed * TARGET_SPEED / 1000 % track);
        for (int k = 0; k < targetX.length; k++) {
            int pos = ((k % PER_ROW) * track / PER_ROW + offset) % track;
            // The upper row moves right, the lower row left.
            targetX[k] = k < PER_ROW ? pos - TARGET_W : w - pos;
        }
    }

    /**
     * Moves the sight by the held direction keys, inside the play area.
     */
    private static void moveSight(int delta) {
        int step = (delta * SIGHT_SPEED + 999) / 1000;
        int keys = DCCarnival.keyFlags;
        if ((keys & 1) != 0) {
            sightX -= step;
        }
        if ((keys & 2) != 0) {
            sightX += step;
        }
        if ((keys & 4) != 0) {
            sightY -= step;
        }
        if ((keys & 8) != 0) {
            sightY += step;
        }
        sightX = Math.max(0, Math.min(e.e() - 1, sightX));
        sightY = Math.max(playTop, Math.min(playBottom, sightY));
    }

    /**
     * Fires one shot at the sight's centre: the first target not hit yet under it is hit. The
     * round ends when the shots are used up or every target is hit.
     */
    private static void shoot() {
        paid = false;
        shotsLeft--;
        flashTime = FLASH_MS;
        for (int k = 0; k < targetX.length; k++) {
            int y = rowY[k / PER_ROW];
            if ((hitMask & (1 << k)) == 0
                    && sightX >= targetX[k] && sightX < targetX[k] + TARGET_W
                    && sightY >= y && sightY < y + TARGET_H) {
                hitMask |= 1 << k;
                hits++;
                break;
            }
        }
        if (shotsLeft == 0 || hits == targetX.length) {
            phase = SHOWING;
        }
    }

    /**
     * Places the play area and the rows for the current screen size, keeping the top free for the
     * shots and the bottom for the coin counter.
     */
    private static void layout() {
        int h = e.a();
        playTop = 24;
        playBottom = h - h / 5;
        int span = playBottom - playTop;
        rowY[0] = playTop + span / 4;
        rowY[1] = playTop + span * 5 / 8;
    }

    /**
     * Draws the parts that never change: the back wall and a shelf under each row.
     */
    private static Image createBackdrop() {
        int w = e.e();
        int h = e.a();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        m.a(g, 0, 0, w, h, 0x203080, 0x8090E0, 1);
        g.setColor(0x8B5A2B);
        for (int row = 0; row < ROWS; row++) {
            g.fillRect(0, rowY[row] + TARGET_H, w, 6);
        }
        g.fillRect(0, playBottom + 12, w, h - playBottom - 12);
        return image;
    }
}
