import javax.microedition.lcdui.Graphics;

/**
 * The ring toss booth (booth text 53), run by DCCarnival in state 5. A row of pegs each holds a
 * prize of the wheels up to the current tier. The player moves the aim with left and right while
 * a power gauge swings up and down, and throws with fire; a throw costs coins by tier. The ring
 * reaches the row of pegs only with the power inside the gauge's green band, and then rings the
 * peg it was aimed at if it is close enough; anything else is a miss. One throw is one round.
 * Everything is static shared state, like the other booths.
 */
public final class k {
    /** Number of pegs in the row. */
    private static final int PEGS = 5;
    /** Horizontal places are kept in thousandths of the screen width. */
    private static final int WIDTH_UNITS = 1000;
    /** How far from a peg (in thousandths of the width) the aim may be and still ring it. */
    private static final int PEG_REACH = 40;
    /** Power gauge: 0 to 1000; the ring reaches the pegs with a power in the green band. */
    private static final int POWER_MAX = 1000;
    private static final int BAND_LOW = 650;
    private static final int BAND_HIGH = 850;
    /** Speed of the aim, in thousandths of the width per second. */
    private static final int AIM_SPEED = 400;
    /** How long the ring flies and how long it lies where it landed, in milliseconds. */
    private static final int FLIGHT_MS = 700;
    private static final int LANDED_MS = 600;
    /** Phases of a round: aiming, ring in the air, ring landed, over. */
    private static final int AIM = 0;
    private static final int FLYING = 1;
    private static final int LANDED = 2;
    private static final int OVER = 3;


    /** Wheel and slot of the prize on each peg. */
    private static int[] pegWheel;
    private static int[] pegSlot;
    /** Where the player aims, in thousandths of the width. */
    private static int aim;
    /** Current power of the gauge, and whether it is rising. */
    private static int power;
    private static boolean powerRising;
    /** Aim and power of the throw in the air. */
    private static int thrownAim;
    private static int thrownPower;
    /** Milliseconds the ring has flown, or lain after landing. */
    private static int clock;
    /** Peg the ring landed on, or -1 for a miss. */
    private static int ringedPeg;
    private static int phase;
    /** Whether fire was down in the previous frame, so only a new press counts. */
    private static boolean fireWasDown;

    /**
     * Loads the booth in steps: progress 0 to 100 loads the prize icons a share at a time.
     *
     * @param progress Loading progress, 0 to 100.
     */
    public static void a(int progress) {
        l.loadPrizeIcons(progress);
    }

    /**
     * Starts a new round: new prizes on the pegs from the wheels up to the current tier, the aim
     * on the middle peg and the gauge empty.
     */
    public static void a_4() {
        pegWheel = new int[PEGS];
        pegSlot = new int[PEGS];
        l.choosePrizes(pegWheel, pegSlot, l.random.nextInt(l.tier() + 1));
        aim = pegX(PEGS / 2);
        power = 0;
        powerRising = true;
        ringedPeg = -1;
        clock = 0;
        phase = AIM;
        fireWasDown = true;
    }

    /**
     * Runs one frame: shows the first-time help, then moves the aim and the gauge, throws on fire
     * and flies the ring until it lands.
     *
     * @param delta Milliseconds since the previous frame.
     * @return -1 when the throw has landed (or there are no coins to throw with), else 0.
     */
    public static int a_6(int delta) {
        DCCarnival.tryAction(8);
        DCCarnival.tryAction(9);
        if (DCCarnival.pending) {
            return 0;
        }
        if (pegWheel == null) {
            a_4();
        }
        if (delta > 100) {
            delta = 100;
        }
        int keys = DCCarnival.keyFlags;
        boolean fireDown = (keys & 16) != 0;
        boolean firePressed = fireDown && !fireWasDown;
        fireWasDown = fireDown;

        switch (phase) {
            case AIM:
                if (DCCarnival.points <= 0) {
                    // Nothing left to pay a throw with: the round ends with nothing won.
                    ringedPeg = -1;
                    phase = OVER;
                    return -1;
                }
                if ((keys & 1) != 0) {
                    aim -= AIM_SPEED * delta / 1000;
                }
                if ((keys & 2) != 0) {
                    aim += AIM_SPEED * delta / 1000;
                }
                aim = Math.max(PEG_REACH, Math.min(WIDTH_UNITS - PEG_REACH, aim));
                swingGauge(delta);
                if (firePressed) {
                    DCCarnival.deduct(l.playCost());
                    thrownAim = aim;
                    thrownPower = power;
                    clock = 0;
                    phase = FLYING;
                }
                break;
            case FLYING:
                clock += delta;
                if (clock >= FLIGHT_MS) {
                    ringedPeg = -1;
                    if (thrownPower >= BAND_LOW && thrownPower <= BAND_HIGH) {
                        for (int i = 0; i < PEGS; i++) {
                            if (Math.abs(thrownAim - pegX(i)) <= PEG_REACH) {
                                ringedPeg = i;
                            }
                        }
                    }
                    clock = 0;
                    phase = LANDED;
                }
                break;
            case LANDED:
                clock += delta;
                if (clock >= LANDED_MS) {
                    phase = OVER;
                    return -1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Coins won by the last throw: the ringed prize's coin value (10, 20, 30 or 40 by wheel), 0 on
     * a miss.
     */
    public static int a() {
        if (ringedPeg < 0) {
            return 0;
        }
        return (pegWheel[ringedPeg] + 1) * 10;
    }

    /**
     * Wheel of the prize the last throw ringed.
     */
    public static int c() {
        return ringedPeg < 0 ? 0 : pegWheel[ringedPeg];
    }

    /**
     * Slot (0 to 6) on its wheel of the prize the last throw ringed.
     */
    public static int b() {
        return ringedPeg < 0 ? 0 : pegSlot[ringedPeg];
    }

    /**
     * A new sprite of the prize the last throw ringed, for the win dialog.
     */
    public static a a_3() {
        return l.prizeSprite(c(), b());
    }

    /**
     * Draws the booth: the pegs with their prizes, the aim, the power gauge and the ring.
     *
     * @param g Graphics context.
     */
    public static void a(Graphics g) {
        int w = e.e();
        int h = e.a();
        m.a(g, 0, 0, w, h, 0x003060, 0x2090C0, 1);
        int rowY = pegRowY();
        int throwY = throwerY();
        // The booth's floor from the pegs to the player.
        g.setColor(0x805020);
        g.fillRect(0, rowY - 4, w, throwY - rowY + 24);
        g.setColor(0x603010);
        g.drawLine(0, rowY - 4, w, rowY - 4);
        if (pegWheel != null) {
            for (int i = 0; i < PEGS; i++) {
                int x = pegX(i) * w / WIDTH_UNITS;
                g.setColor(0xF0E0C0);
                g.fillRect(x - 2, rowY - 22, 5, 24);
                g.setColor(0x402000);
                g.drawRect(x - 2, rowY - 22, 4, 24);
                l.drawPrizeIcon(g, pegWheel[i], pegSlot[i], x, rowY - 26, 20);
            }
        }
        // The aim: a marker where the player stands and a dotted line towards the pegs.
        int aimX = (phase == AIM ? aim : thrownAim) * w / WIDTH_UNITS;
        g.setColor(0xFFFFFF);
        for (int y = rowY + 8; y < throwY - 8; y += 8) {
            g.drawLine(aimX, y, aimX, y + 2);
        }
        g.fillTriangle(aimX, throwY - 8, aimX - 7, throwY + 4, aimX + 7, throwY + 4);
        drawGauge(g, w, rowY, throwY);
        // The ring: in the player's hand, in the air, or where it landed.
        int ringY = throwY - 12;
        if (phase == FLYING || phase >= LANDED) {
            int landY = throwY - (throwY - rowY) * thrownPower * 2 / (BAND_LOW + BAND_HIGH);
            int flown = phase == FLYING ? clock : FLIGHT_MS;
            ringY = throwY - 12 + (landY - throwY + 12) * flown / FLIGHT_MS;
            // An arc: the ring is highest half way.
            ringY -= (h / 10) * flown * (FLIGHT_MS - flown) * 4 / FLIGHT_MS / FLIGHT_MS;
        }
        int ringX = aimX;
        if (phase >= LANDED && ringedPeg >= 0) {
            ringX = pegX(ringedPeg) * w / WIDTH_UNITS;
            ringY = rowY - 8;
        }
        g.setColor(phase >= LANDED && ringedPeg >= 0 ? 0xFFD040 : 0xFF3030);
        g.drawArc(ringX - 12, ringY - 5, 24, 10, 0, 360);
        g.drawArc(ringX - 11, ringY - 4, 22, 8, 0, 360);
        // The cost of one throw, as a number near the player.
        g.setColor(0xFFFFFF);
        g.drawString("-" + l.playCost(), w / 10, throwY - 4, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Frees the prize icons and the round.
     */
    public static void b_3() {
        l.freePrizeIcons();
        pegWheel = null;
        pegSlot = null;
    }

    /** Moves the power gauge up to full and back down, faster at higher tiers. */
    private static void swingGauge(int delta) {
        int sweepMs = 900 - 100 * Math.min(3, Math.max(0, DCCarnival.difficulty));
        int step = delta * POWER_MAX / sweepMs;
        if (powerRising) {
            power += step;
            if (power >= POWER_MAX) {
                power = 2 * POWER_MAX - power;
                powerRising = false;
            }
        } else {
            power -= step;
            if (power <= 0) {
                power = -power;
                powerRising = true;
            }
        }
    }

    /** Draws the power gauge at the right edge, its green band and the current power. */
    private static void drawGauge(Graphics g, int w, int rowY, int throwY) {
        int gaugeW = 10;
        int x = w - gaugeW - 6;
        int top = rowY + 10;
        int height = throwY - top;
        g.setColor(0x202020);
        g.fillRect(x, top, gaugeW, height);
        g.setColor(0x20C020);
        int bandTop = top + height - height * BAND_HIGH / POWER_MAX;
        int bandBottom = top + height - height * BAND_LOW / POWER_MAX;
        g.fillRect(x, bandTop, gaugeW, bandBottom - bandTop);
        int shown = phase == AIM ? power : thrownPower;
        int level = top + height - height * shown / POWER_MAX;
        g.setColor(0xFFFF00);
        g.fillRect(x - 3, level - 1, gaugeW + 6, 3);
        g.setColor(0xFFFFFF);
        g.drawRect(x, top, gaugeW - 1, height - 1);
    }

    /** X of peg i, in thousandths of the width. */
    private static int pegX(int i) {
        return (i + 1) * WIDTH_UNITS / (PEGS + 1);
    }

    /** Y of the foot of the pegs. */
    private static int pegRowY() {
        return e.a() * 2 / 5;
    }

    /** Y where the player stands. */
    private static int throwerY() {
        return e.a() * 4 / 5;
    }
}
