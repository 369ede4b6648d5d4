import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The slot machine booth (booth text 52), run by DCCarnival in state 4. Each spin costs coins by
 * tier; three reels scroll the prize icons of the wheels up to the current tier, and each press of
 * fire stops the next reel on the next icon that comes into the window. Three alike win that
 * prize and its coin value. A round ends only on a win, or when a losing spin took the last coin.
 * Everything is static shared state, like the other booths.
 */
public final class l {
    /**
     * Y coordinate of the bottom of the coin counter that DCCarnival draws over the machine.
     */
    public static int c_3;

    /**
     * Wheel of the prize the reels show when the round ends with a win.
     */
    public static int b_3;

    /**
     * Slot (0 to 6) on its wheel of the prize the reels show when the round ends with a win.
     */
    public static int a_5;

    /**
     * Sprite ids of the prize icons by [wheel][slot]: the ones DCCarnival.recordPick uses. The
     * prize icons, their loading, the price of a play and the choice of prizes on show are shared
     * by the booths.
     */
    static final int[][] PRIZE_IDS = new int[][]{
            {327808, 327757, 327814, 327806, 327816, 327812, 327810},
            {262181, 262184, 262160, 262162, 262156, 196634, 196618},
            {131157, 131162, 131155, 131166, 131164, 131160, 131152},
            {131140, 131142, 131148, 131150, 131146, 131135, 131144}};
    /** Number of icons on each reel. */
    private static final int REEL_SIZE = 6;
    /** Number of reels. */
    private static final int REELS = 3;
    /** Reel positions count in thousandths of an icon. */
    private static final int UNIT = 1000;
    /** Phases of a round: waiting for fire to spin, reels turning, showing the result, over. */
    private static final int READY = 0;
    private static final int SPINNING = 1;
    private static final int RESULT = 2;
    private static final int OVER = 3;
    /** How long a win and a loss stay on screen before the round goes on, in milliseconds. */
    private static final int WIN_SHOW_MS = 1000;
    private static final int LOSS_SHOW_MS = 600;

    /** Prize icons by [wheel][slot]; null until loaded. */
    static a[][] icons;
    /** How many icons are loaded so far (they load in PRIZE_IDS order). */
    private static int loadedIcons;
    static Random random = new Random();

    /** Wheel and slot of each icon on the reels, chosen per round. */
    private static int[] stripWheel;
    private static int[] stripSlot;
    /** Position of each reel in thousandths of an icon; icon n is centred at n * UNIT. */
    private static int[] reelPosition;
    /** Icon each reel stops on, or -1 while it turns freely. */
    private static int[] reelTarget;
    /** True once the reel has reached its target. */
    private static boolean[] reelStopped;
    /** Next reel that fire stops. */
    private static int nextReel;
    private static int phase;
    /** Milliseconds the current result has still to show. */
    private static int resultTimer;
    /** Coins won by the round that just ended. */
    private static int coinsWon;
    /** Whether fire was down in the previous frame, so only a new press counts. */
    private static boolean fireWasDown;
    /** Milliseconds since the phase began, for the blinking of the win frame and the cost. */
    private static int blinkClock;

    /**
     * Loads the machine in steps: progress 0 to 100 loads the prize icons a share at a time.
     *
     * @param progress Loading progress, 0 to 100.
     */
    public static void a(int progress) {
        loadPrizeIcons(progress);
        c_3 = counterBottom();
    }

    /**
     * Starts a new round: new icons on the reels from the wheels up to the current tier, reels at
     * random places, waiting for fire to spin.
     */
    public static void b() {
        stripWheel = new int[REEL_SIZE];
        stripSlot = new int[REEL_SIZE];
        choosePrizes(stripWheel, stripSlot, 0);
        reelPosition = new int[REELS];
        reelTarget = new int[REELS];
        reelStopped = new boolean[REELS];
        for (int r = 0; r < REELS; r++) {
            reelPosition[r] = random.nextInt(REEL_SIZE) * UNIT;
            reelTarget[r] = reelPosition[r] / UNIT;
            reelStopped[r] = true;
        }
        phase = READY;
        coinsWon = 0;
        b_3 = 0;
        a_5 = 0;
        fireWasDown = true;
        c_3 = counterBottom();
    }

    /**
     * Runs one frame: shows the first-time help, then spins on fire, stops the next reel on each
     * further fire and judges the three icons.
     *
     * @param delta Milliseconds since the previous frame.
     * @return 1 when the round has ended (a win, or no coins left after a loss), else 0.
     */
    public static int a_3(int delta) {
        DCCarnival.tryAction(6);
        DCCarnival.tryAction(7);
        if (DCCarnival.pending) {
            return 0;
        }
        if (stripWheel == null) {
            b();
        }
        if (delta > 100) {
            delta = 100;
        }
        blinkClock += delta;
        boolean fireDown = (DCCarnival.keyFlags & 16) != 0;
        boolean firePressed = fireDown && !fireWasDown;
        fireWasDown = fireDown;

        switch (phase) {
            case READY:
                if (DCCarnival.points <= 0) {
                    // Nothing left to pay a spin with: the round ends with nothing won.
                    return endRound(0);
                }
                if (firePressed) {
                    DCCarnival.deduct(playCost());
                    for (int r = 0; r < REELS; r++) {
                        reelTarget[r] = -1;
                        reelStopped[r] = false;
                    }
                    nextReel = 0;
                    phase = SPINNING;
                }
                break;
            case SPINNING:
                if (firePressed && nextReel < REELS) {
                    // The reel stops on the next icon to reach the middle of the window.
                    reelTarget[nextReel] = ((reelPosition[nextReel] + UNIT - 1) / UNIT) % REEL_SIZE;
                    nextReel++;
                }
                turnReels(delta);
                if (reelStopped[0] && reelStopped[1] && reelStopped[2]) {
                    int first = reelTarget[0];
                    if (sameIcon(first, reelTarget[1]) && sameIcon(first, reelTarget[2])) {
                        b_3 = stripWheel[first];
                        a_5 = stripSlot[first];
                        coinsWon = (b_3 + 1) * 10;
                        resultTimer = WIN_SHOW_MS;
                    } else {
                        coinsWon = 0;
                        resultTimer = LOSS_SHOW_MS;
                    }
                    blinkClock = 0;
                    phase = RESULT;
                }
                break;
            case RESULT:
                resultTimer -= delta;
                if (resultTimer <= 0) {
                    if (coinsWon > 0) {
                        return endRound(coinsWon);
                    }
                    if (DCCarnival.points <= 0) {
                        return endRound(0);
                    }
                    phase = READY;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Coins won by the round that just ended: the prize's coin value (10, 20, 30 or 40 by wheel),
     * 0 when the player ran out of coins.
     */
    public static int a_4() {
        return coinsWon;
    }

    /**
     * A new sprite of the prize the round was won with (wheel b_3, slot a_5), for the win dialog.
     */
    public static a a_5() {
        return prizeSprite(b_3, a_5);
    }

    /**
     * Draws the machine: its body, the three reels with the pay line, the lamps of the reels that
     * still turn, and the cost of a spin.
     *
     * @param g Graphics context.
     */
    public static void a(Graphics g) {
        int w = e.e();
        int h = e.a();
        c_3 = counterBottom();
        m.a(g, 0, 0, w, h, 0x400060, 0xC04080, 1);
        // Machine body.
        int bodyX = w / 20;
        int bodyY = h / 12;
        int bodyW = w - 2 * bodyX;
        int bodyH = c_3 - bodyY;
        g.setColor(0xB01010);
        g.fillRoundRect(bodyX, bodyY, bodyW, bodyH, 20, 20);
        g.setColor(0xFFD040);
        g.drawRoundRect(bodyX, bodyY, bodyW - 1, bodyH - 1, 20, 20);
        g.drawRoundRect(bodyX + 3, bodyY + 3, bodyW - 7, bodyH - 7, 16, 16);

        int cellH = cellHeight();
        int centreY = reelCentreY();
        int windowH = cellH * 3 / 2;
        int windowW = w * 24 / 100;
        int windowY = centreY - windowH / 2;
        boolean winShown = phase >= RESULT && coinsWon > 0;
        for (int r = 0; r < REELS; r++) {
            int cx = reelCentreX(r);
            int windowX = cx - windowW / 2;
            g.setColor(0xFFFFFF);
            g.fillRect(windowX, windowY, windowW, windowH);
            if (stripWheel != null) {
                g.setClip(windowX, windowY, windowW, windowH);
                int base = reelPosition[r] / UNIT;
                int fraction = reelPosition[r] % UNIT;
                // The next icon comes from above, so the reels roll downwards.
                for (int d = -1; d <= 2; d++) {
                    int index = ((base + d) % REEL_SIZE + REEL_SIZE) % REEL_SIZE;
                    int iconY = centreY - (d * UNIT - fraction) * cellH / UNIT;
                    drawPrizeIcon(g, stripWheel[index], stripSlot[index], cx, iconY + cellH / 3, cellH * 2 / 3);
                }
                g.setClip(0, 0, w, h);
            }
            // A blinking gold frame marks a win; a lamp above each reel glows while it turns.
            if (winShown && (blinkClock / 150) % 2 == 0) {
                g.setColor(0xFFD040);
            } else {
                g.setColor(0x202020);
            }
            g.drawRect(windowX - 1, windowY - 1, windowW + 1, windowH + 1);
            g.drawRect(windowX - 2, windowY - 2, windowW + 3, windowH + 3);
            boolean turning = reelStopped != null && !reelStopped[r];
            g.setColor(turning ? 0x40FF40 : 0x404040);
            g.fillArc(cx - 5, windowY - 16, 10, 10, 0, 360);
        }
        // Pay line.
        g.setColor(0xFF2020);
        g.drawLine(bodyX + 6, centreY, bodyX + bodyW - 7, centreY);
        // The cost of one spin, shown as a number under the reels; it flashes while a new spin
        // can be started.
        if (phase != READY || (blinkClock / 400) % 2 == 0) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFFD040);
        }
        g.drawString("-" + playCost(), w / 2, windowY + windowH + 8,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Frees the prize icons and the round.
     */
    public static void a() {
        freePrizeIcons();
        stripWheel = null;
        stripSlot = null;
        reelPosition = null;
        reelTarget = null;
        reelStopped = null;
    }

    /** Ends the round with the given coins won; later frames do nothing until b() is called. */
    private static int endRound(int coins) {
        coinsWon = coins;
        phase = OVER;
        return 1;
    }

    /** Moves every reel that has not stopped; a reel with a target halts when it reaches it. */
    private static void turnReels(int delta) {
        int step = delta * UNIT / symbolPeriod();
        int length = REEL_SIZE * UNIT;
        for (int r = 0; r < REELS; r++) {
            if (reelStopped[r]) {
                continue;
            }
            int position = reelPosition[r];
            if (reelTarget[r] >= 0) {
                int goal = reelTarget[r] * UNIT;
                int distance = ((goal - position) % length + length) % length;
                if (distance <= step) {
                    reelPosition[r] = goal;
                    reelStopped[r] = true;
                    continue;
                }
            }
            reelPosition[r] = (position + step) % length;
        }
    }

    /** True when two reel places show the same prize. */
    private static boolean sameIcon(int first, int second) {
        return stripWheel[first] == stripWheel[second] && stripSlot[first] == stripSlot[second];
    }

    /**
     * Loads the prize icons in steps: progress 0 to 100 loads them a share at a time. Icons that
     * are already loaded are kept.
     */
    static void loadPrizeIcons(int progress) {
        if (icons == null) {
            icons = new a[PRIZE_IDS.length][];
            for (int wheel = 0; wheel < PRIZE_IDS.length; wheel++) {
                icons[wheel] = new a[PRIZE_IDS[wheel].length];
            }
            loadedIcons = 0;
        }
        int total = PRIZE_IDS.length * 7;
        int wanted = progress >= 100 ? total : progress * total / 100;
        while (loadedIcons < wanted) {
            int wheel = loadedIcons / 7;
            int slot = loadedIcons % 7;
            icons[wheel][slot] = new a(a.a(PRIZE_IDS[wheel][slot]), true);
            loadedIcons++;
        }
    }

    /** Frees the prize icons. */
    static void freePrizeIcons() {
        if (icons != null) {
            for (int wheel = 0; wheel < icons.length; wheel++) {
                for (int slot = 0; slot < icons[wheel].length; slot++) {
                    if (icons[wheel][slot] != null) {
                        icons[wheel][slot].dispose();
                    }
                }
            }
        }
        icons = null;
        loadedIcons = 0;
    }

    /** A new sprite of a prize, for the win dialog. */
    static a prizeSprite(int wheel, int slot) {
        return new a(a.a(PRIZE_IDS[wheel][slot]), true);
    }

    /**
     * Puts prizes of the wheels up to the tier on show: every wheel gets a share, starting with
     * the given one, so a higher tier always shows its new prizes; the slot is random but not
     * repeated on the same wheel.
     */
    static void choosePrizes(int[] wheels, int[] slots, int firstWheel) {
        int tiers = tier() + 1;
        for (int i = 0; i < wheels.length; i++) {
            int wheel = (i + firstWheel) % tiers;
            int slot;
            boolean used;
            do {
                slot = random.nextInt(7);
                used = false;
                for (int j = 0; j < i; j++) {
                    if (wheels[j] == wheel && slots[j] == slot) {
                        used = true;
                    }
                }
            } while (used);
            wheels[i] = wheel;
            slots[i] = slot;
        }
    }

    /** Draws a prize icon standing at x, bottom y, or a coloured square of the size if not loaded. */
    static void drawPrizeIcon(Graphics g, int wheel, int slot, int x, int bottom, int size) {
        a icon = icons == null ? null : icons[wheel][slot];
        if (icon != null) {
            icon.a(g, x, bottom);
            return;
        }
        int[] colours = new int[]{0x2080FF, 0x20C040, 0xFF8000, 0xC020C0};
        g.setColor(colours[wheel]);
        g.fillRect(x - size / 2, bottom - size, size, size);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(slot + 1), x, bottom - size, Graphics.TOP | Graphics.HCENTER);
    }

    /** Coins one play of a booth costs: 1, 2, 3 or 5 by tier. */
    static int playCost() {
        int[] costs = new int[]{1, 2, 3, 5};
        return costs[tier()];
    }

    /** Milliseconds an icon takes to pass the window; the reels get faster with the tier. */
    private static int symbolPeriod() {
        return 240 - 30 * tier();
    }

    /** The tier, 0 to 3. */
    static int tier() {
        int tier = DCCarnival.difficulty;
        if (tier < 0) {
            return 0;
        }
        return tier > 3 ? 3 : tier;
    }

    /** Height of one icon place on a reel. */
    private static int cellHeight() {
        return e.a() / 7;
    }

    /** Y of the pay line through the middle of the reels. */
    private static int reelCentreY() {
        return e.a() * 2 / 5;
    }

    /** X of the middle of reel r. */
    private static int reelCentreX(int r) {
        return e.e() / 2 + (r - 1) * e.e() * 28 / 100;
    }

    /** Y of the bottom of the coin counter: near the foot of the screen, on the machine. */
    private static int counterBottom() {
        return e.a() * 95 / 100;
    }
}
