import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The strength tester booth (booth text 55, DCCarnival state 6). A power bar swings up and down;
 * fire strikes the pad with the power the bar shows. The puck then rises that high up the tower.
 * A height in the bottom quarter wins nothing, each quarter above pays one more play price in
 * coins, and a strike near the top rings the bell, which wins a random prize. A play costs 1, 2,
 * 3 or 5 coins by tier. Everything is static shared state, like the other booths.
 */
public final class b {
    /**
     * Result of a() when the bell rang: DCCarnival draws a random prize instead of paying coins.
     * Coin wins are never negative, so no coin win equals it.
     */
    public static final int t = -1;

    /** Milliseconds the power bar takes from the bottom to the top (and as long back down). */
    private static final int SWEEP_MS = 1600;
    /** Lowest power (0..100) that rings the bell. */
    private static final int BELL_POWER = 92;
    /** Power steps of one marked level of the tower: levels 0..3 pay 0..3 play prices. */
    private static final int LEVEL_POWER = 25;
    /** Speed of the rising puck, in power points per second. */
    private static final int PUCK_SPEED = 150;
    /** Milliseconds the result stays on show before the strike is over. */
    private static final int SHOW_MS = 1000;

    /** Round phases: the bar swings, the puck rises, the result shows, the strike is over. */
    private static final int SWINGING = 0;
    private static final int RISING = 1;
    private static final int SHOWING = 2;
    private static final int OVER = 3;

    /** Current phase of the round. */
    private static int phase = OVER;
    /** Milliseconds the bar has been swinging this round; the bar position follows from it. */
    private static int swingTime;
    /** Position of the power bar, 0 (bottom) to 100 (top). */
    private static int power;
    /** Power of the strike, fixed when fire is pressed. */
    private static int strikePower;
    /** Height of the puck in power points while it rises (times 1000, for smooth steps). */
    private static int puckMilli;
    /** Milliseconds the result has been on show. */
    private static int showTime;
    /** True while a paid play has not been used by a strike yet (a restarted round is not paid again). */
    private static boolean paid;

    /** Screen layout: tower column x, its top and bottom y, and the power gauge x. */
    private static int towerX;
    private static int towerTop;
    private static int towerBottom;
    private static int gaugeX;
    /** The static backdrop (sky, tower and its marks), drawn once while loading. */
    private static Image backdrop;

    private b() {
    }

    /**
     * Loads the booth in steps: the layout for the current screen size while progress is below
     * 50, then the backdrop.
     *
     * @param progress Loading progress, 0 to 100.
     */
    public static final void a(int progress) {
        if (progress < 50) {
            layout();
            backdrop = null;
        } else if (backdrop == null) {
            backdrop = createBackdrop();
        }
    }

    /**
     * Starts a new round: takes the price of a play (unless a paid play was not used yet) and
     * sets the bar swinging from the bottom.
     */
    public static final void b_3() {
        if (!paid) {
            DCCarnival.deduct(l.playCost());
            paid = true;
        }
        phase = SWINGING;
        swingTime = 0;
        power = 0;
        strikePower = 0;
        puckMilli = 0;
        showTime = 0;
    }

    /**
     * Advances the round: swings the bar, strikes when fire is held, lets the puck rise and shows
     * the result for a moment.
     *
     * @param delta Milliseconds since the previous frame.
     * @return -1 when the strike is over, else 0.
     */
    public static final int a_4(int delta) {
        switch (phase) {
            case SWINGING:
                swingTime = (swingTime + delta) % (2 * SWEEP_MS);
                // Up for one sweep, then down for one: a triangle from 0 to 100 and back.
                int sweep = swingTime < SWEEP_MS ? swingTime : 2 * SWEEP_MS - swingTime;
                power = sweep * 100 / SWEEP_MS;
                if ((DCCarnival.keyFlags & 16) != 0) {
                    // The fire key is used up, so holding it does not carry into the next round.
                    DCCarnival.keyFlags &= ~16;
                    strikePower = power;
                    paid = false;
                    phase = RISING;
                }
                break;
            case RISING:
                puckMilli += delta * PUCK_SPEED;
                if (puckMilli >= strikePower * 1000) {
                    puckMilli = strikePower * 1000;
                    phase = SHOWING;
                }
                break;
            case SHOWING:
                showTime += delta;
                if (showTime >= SHOW_MS) {
                    phase = OVER;
                }
                break;
            default:
                break;
        }
        return phase == OVER ? -1 : 0;
    }

    /**
     * Result of the last strike: coins by the height reached (0 at the bottom), or the marker
     * {@link #t} when the bell rang.
     */
    public static final int a() {
        if (strikePower >= BELL_POWER) {
            return t;
        }
        return strikePower / LEVEL_POWER * l.playCost();
    }

    /**
     * Draws the booth: backdrop, the power gauge, the puck and the bell (lit when rung).
     */
    public static final void a(Graphics g) {
        if (backdrop == null) {
            layout();
            backdrop = createBackdrop();
        }
        g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        int span = towerBottom - towerTop;
        // Power gauge: the part below the bar's position is filled.
        int gaugePower = phase == SWINGING ? power : strikePower;
        int fill = span * gaugePower / 100;
        g.setColor(0xE02020);
        g.fillRect(gaugeX, towerBottom - fill, 10, fill);
        g.setColor(0x000000);
        g.drawRect(gaugeX, towerTop, 10, span);
        // The puck, at its height on the tower.
        int puckY = towerBottom - span * (puckMilli / 1000) / 100;
        g.setColor(0x2040E0);
        g.fillRect(towerX - 8, puckY - 6, 16, 6);
        // The bell; it lights up once the puck reaches it.
        boolean rung = phase != SWINGING && phase != RISING && strikePower >= BELL_POWER;
        g.setColor(rung ? 0xFFFF40 : 0xB08020);
        g.fillArc(towerX - 12, towerTop - 22, 24, 24, 0, 360);
    }

    /**
     * Frees the backdrop.
     */
    public static final void a_3() {
        backdrop = null;
    }

    /**
     * Places the tower and gauge for the current screen size, keeping the bottom free for the
     * coin counter.
     */
    private static void layout() {
        int w = e.e();
        int h = e.a();
        towerX = w / 2;
        towerTop = 32;
        towerBottom = h - h / 5;
        gaugeX = w / 6;
    }

    /**
     * Draws the parts that never change: the sky, the ground, the tower with its level marks and
     * the striking pad.
     */
    private static Image createBackdrop() {
        int w = e.e();
        int h = e.a();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        m.a(g, 0, 0, w, h, 0x80C0FF, 0xFFFFFF, 1);
        g.setColor(0x60A040);
        g.fillRect(0, towerBottom, w, h - towerBottom);
        g.setColor(0xC08040);
        g.fillRect(towerX - 4, towerTop, 8, towerBottom - towerTop);
        int span = towerBottom - towerTop;
        // A mark for each paying level, and a gold one where the bell starts to ring.
        g.setColor(0x000000);
        for (int level = 1; level * LEVEL_POWER < BELL_POWER; level++) {
            int y = towerBottom - span * level * LEVEL_POWER / 100;
            g.drawLine(towerX - 14, y, towerX + 14, y);
        }
        g.setColor(0xD0A000);
        int bellY = towerBottom - span * BELL_POWER / 100;
        g.drawLine(towerX - 14, bellY, towerX + 14, bellY);
        g.setColor(0x404040);
        g.fillRect(towerX - 16, towerBottom, 32, 6);
        return image;
    }
}
