/*
 * Runs the game as a state machine driven by update, keyEvent, render and systemEvent: state picks
 * the active mode, and nextState holds a requested change that updateState applies on a later
 * update. Moves that need assets pass through state 3, where a_16[1] climbs by 5 per update and
 * the loaders build panels, game data and sprites as it crosses fixed thresholds, finishing at
 * 100. Menu panels live in screens, are chosen by openScreen or queueScreen, and report picks as
 * event arrays that handleCurrentScreen turns into moves. Coins, tier, shown help and collected
 * prizes are shared statics, saved during queued loads, and while pending is set the dialog in
 * screens[19] gets keys and updates ahead of the current state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main game class. Every method returns at once, doing nothing, unless its guard field matches the
 * entry of the same index in Config.keys.
 */
public class DCCarnival extends d {
    /**
     * Requested next state, with -1 meaning none. updateState applies it, or returns early while a
     * state 3 load is below 100, and then sets it back to -1.
     */
    private static int nextState;
    /**
     * Active mode, which picks the branch in update, keyEvent and render: 0 panels, 1 and 2 timed
     * images, 3 loading, 4, 5, 6 and 11 games, 7, 8 and 9 other screens, 10 queued move, 12
     * MapScreen, 13 result dialog, 14 prize wheel, 15 list screen, 16 startup loading, 17 new-game
     * dialogs.
     */
    private static int state;
    /**
     * State that panels 4 and 5 go back to. It is set from the current game or MapScreen state
     * before one of those panels opens, and it is read by targets 106 and 113 and by the resume
     * after a pause.
     */
    private static int returnState;
    /**
     * State at the last systemEvent 0. systemEvent 1 brings a parked dialog back only when this
     * was 0.
     */
    private static int previousState;
    /**
     * Set by systemEvent 4. While it is true, keys, other system events and drawing are ignored,
     * and the next update rebuilds screens and assets before clearing it.
     */
    private static boolean paused = false;
    /**
     * Stays false until the state 2 timer ends, so systemEvent 4 cannot pause during startup.
     */
    private static boolean canPause = false;
    /**
     * Menu panels indexed by panel id. Null slots are filled by the build methods on the next load
     * that passes their threshold.
     */
    private static m[] screens;
    /**
     * Panel that each panel returns to when it reports command 5. For example, 4 and 5 go back to
     * 2, and 11 to 16 go back to 9.
     */
    private static int[] screenTargets;
    /**
     * Panel to show once state is 0, or -1 for none. handlePending consumes it.
     */
    private static int queuedScreen;
    /**
     * Panel that is drawn and gets keys in states 0, 13 and 17.
     */
    private static int currentScreen;

    /**
     * Skips re-initialising the next game stage.
     */
    public static boolean a_9;

    /**
     * True while the modal dialog is shown.
     */
    public static boolean pending;

    /**
     * Dialog state saved when the game was interrupted.
     */
    public static boolean c_4 = false;

    /**
     * Pending action on entering state 12.
     */
    public static boolean d_3 = false;
    /**
     * Two timed images: slot 0 is drawn in state 1 and slot 1 in state 2. handleSpinTimer drops
     * both when state 2 ends.
     */
    private static Image[] images;
    /**
     * Drawn twice by drawStartBackdrop. The second draw uses b(1) and is clipped to a band that
     * grows with loading progress.
     */
    private static a sunSprite;
    /**
     * Stacked upward from the middle by drawStartBackdrop. Each loading update advances it, unless
     * the load is heading to state 16.
     */
    private static a cloudSprite;
    /**
     * Drawn at x w >> 1, y 0 on the loading backdrop.
     */
    private static a topSprite;
    /**
     * Overlay sprite for the splash screen.
     */
    private static a overlaySprite;

    /**
     * Backbuffer image.
     */
    public static Image backBuffer;

    /**
     * Generic dialog icon sprite.
     */
    private static a defaultIcon;

    /**
     * Current local key flags.
     */
    public static int keyFlags;

    /**
     * Board screen used by state 8.
     */
    private static h boardScreen;

    /**
     * Screen used by state 15.
     */
    private static f listScreen;
    /**
     * Set when startup goes to the list screen. When that screen is dismissed, this flag sends the
     * game on to panel 1 instead of panel 2.
     */
    private static boolean confirmPending;
    /**
     * Running total of d.a().b_3() values across states 1 and 2. It is reset when state 1 starts
     * and when state 1 hands over to state 2.
     */
    private static int elapsed;
    /**
     * Shared slots. 0 is a flag moving between 0, 1 and 2 around calls to e.a(65538, -1). 1 is
     * loading progress from 0 to 100. 2 skips the profile choice at startup. 3 marks settings for
     * saving. 4 to 6 hold the state, panel and activate flag of a queued move. 7 marks the game
     * record for saving.
     */
    public static int[] a_16 = new int[8];
    /**
     * Text id for each help-dialog index passed to tryAction.
     */
    private static final int[] bitForScreen = new int[]{58, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 59, 76};
    /**
     * Text ids passed to e.a_10 by showReward when a prize is shown. Each row is a wheel and each
     * column a slot from 0 to 6.
     */
    private static final int[][] slotValues = new int[][]{
            {99, 94, 98, 95, 96, 97, 93},
            {100, 101, 102, 103, 104, 105, 106},
            {114, 115, 116, 117, 118, 119, 120},
            {107, 108, 109, 110, 111, 112, 113}};

    /**
     * Bitset of help dialogs already shown.
     */
    private static int unlockMask;

    /**
     * Coin count.
     */
    public static int points;

    /**
     * Last game state, drawn behind the result dialog.
     */
    private static int lastGame;
    /**
     * Tier-up messages still to show. It is set to 2 when difficulty rises, and each later update
     * with no dialog open shows one message and counts down.
     */
    private static int bonusSteps;
    public static int[] itemCounts;
    /**
     * Rows from e.a_5(). Column 0 labels panel 0's items, and column 1 is passed to e.a(0, ...) as
     * the highlighted row changes.
     */
    private static String[][] menuEntries;
    /**
     * True when panel 26 was opened by command 13 from panel 5, and false when it was opened by
     * target 115. With true, confirming panel 26 leads to panel 2; otherwise it leads to MapScreen
     * state 12.
     */
    private static boolean fromIntro;

    /**
     * One-shot flag handled on the main menu.
     */
    private static boolean initPending = false;

    /**
     * Lazily loaded HUD icon sprites.
     */
    public static a[] hudIcons;

    /**
     * Reward tier, raised at 100, 250 and 500 coins.
     */
    public static int difficulty;
    /**
     * The last eight keys pressed, one per 4-bit nibble, with the newest in the low nibble. Older
     * keys shift out at the top.
     */
    private static int codeBuffer;
    /**
     * Set once codeBuffer matches the fixed value. From then on, key 0 arms a bonus, and
     * submitScores and saveGame do nothing.
     */
    private static boolean codeEntry;
    /**
     * Armed by key 0 after code entry. The next press picks a bonus and clears the flag; while it
     * is set, tryAction shows its dialog regardless of the help mask or an open dialog.
     */
    private static boolean bonusPending;

    /**
     * These four constants are the first unlock bit of each wheel's seven prize bits: 6 to 12, 13
     * to 19, 20 to 26 and 27 to 33. drawWheel also uses the same numbers as b_8 indices.
     */
    public static final int e_4 = 6;
    public static final int f_2 = 13;
    public static final int g_3 = 20;
    public static final int h_2 = 27;
    /**
     * Wheel shown in state 14, from 0 to 3. Keys 52 and 54 move it, and loadWheelIcons resets it
     * to 0.
     */
    private static int wheelIndex;

    /**
     * Bitmask of collected prizes.
     */
    private static long unlocks;

    /**
     * Lazily loaded wheel icon sprites.
     */
    public static a[] b_8;
    /**
     * Each mask is seven set bits starting at a group's first bit. For example, 8128 is 127 << 6
     * and 1040384 is 127 << 13; the last two start at bits 20 and 27.
     */
    private static final long[] unlockMasks = new long[]{8128L, 1040384L, 133169152L, 17045651456L};

    /**
     * Coin prize of the last created prize.
     */
    public static int prizeCoins;

    /**
     * Group of the last created prize.
     */
    public static int prizeWheel;
    /**
     * Slot of the last created prize, from 0 to 6. Together with prizeWheel it selects the
     * slotValues text.
     */
    public static int prizeSlot;

    // Anti-tampering guards
    public static int _DD8 = 5723;
    public static int _DD9 = 18463;
    public static int _DD10 = 31347;
    public static int _DD11 = 4660;
    public static int _DD12 = 14626;
    public static int _DD13 = 59828;

    /**
     * Seed for the random number generator.
     */
    public static int c_6 = (int) System.currentTimeMillis();

    /**
     * Loads the HUD icon sprites.
     */
    public static final void loadHudIcons() {
        // Loads eleven sprites. Indices 7 to 9 are animated icons that deduct and animateHudIcons
        // drive, 5 and 6 are digit strips, and the rest are counter icons.
        if (_DD10 != Config.keys[10]) {
            return;
        }
        // The array order fixes the hudIcons indices used below. drawCounter draws kind 0 to 4 as
        // the counter icon and kind + 7 as the side icon.
        int[] hudIds = new int[]{
                327775, 327772, 327777, 327776, 327838, 327760,
                327827, 131154, 131118, 262250, 196642};
        hudIcons = new a[hudIds.length];
        for (int i = 0; i < hudIds.length; i++) {
            hudIcons[i] = new a(a.a(hudIds[i]), false);
        }
    }

    /**
     * Subtracts coins with floor at zero and refreshes the HUD.
     *
     * @param amount Coins to remove.
     */
    public static final void deduct(int amount) {
        if (_DD10 != Config.keys[10]) {
            return;
        }
        // Example: 30 coins minus 50 gives -20, which is clamped to 0. The tier is not lowered
        // here.
        points -= amount;
        if (points < 0) {
            points = 0;
        }
        // Resets the animated icons 7 to 9 to frame 0, so the loss shows from the start. This
        // needs loadHudIcons to have run first.
        for (int i = 7; i < 10; i++) {
            hudIcons[i].b(0);
        }
    }

    /**
     * Advances the animation of HUD icons 7 to 9.
     *
     * @param value Elapsed ticks.
     */
    public static final void animateHudIcons(int value) {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        // hudIcons stays null until the load step above 60, and update calls this in every state,
        // so the null test is needed.
        if (hudIcons != null) {
            for (int i = 7; i < 10; i++) {
                hudIcons[i].update(value);
            }
        }
    }

    /**
     * Draws the digit-by-digit animated HUD counter.
     *
     * @param g      Graphics context.
     * @param value  Display value.
     * @param kind   HUD kind (0-4).
     */
    public static final void drawCounter(Graphics g, int value, int kind) {
        if (_DD13 != Config.keys[13]) {
            return;
        }
        int w = e.e();
        int h = e.a();
        a icon = hudIcons[kind];
        a digit = hudIcons[5];
        // Digits are drawn right to left. The first sits three digit.f() steps right of w / 2, and
        // each next one sits one step further left.
        int dx = 3 * digit.f() + w / 2;
        int dy = 0;
        int iy = h;
        // Kind 4 uses the second digit strip and takes its y from MapScreen.renderHud. Kind 0
        // anchors at l.c_3, and kinds 1 to 3 anchor at e.a(). The digits sit icon.e() above the
        // anchor.
        if (kind == 4) {
            digit = hudIcons[6];
            dy = MapScreen.renderHud(g);
            icon.a(g, w / 2, dy);
        } else if (kind == 0) {
            dy = l.c_3 - icon.e();
            icon.a(g, w / 2, l.c_3);
            iy = l.c_3;
        } else {
            dy = h - icon.e();
            icon.a(g, w / 2, h);
        }
        // Seven places are drawn: frame 0 for leading places and frame d + 1 for digit d. Example:
        // 305 gives frames 6, 1 and 4 in the three right places and 0 in the four left places; 0
        // still shows frame 1 in the last place. Values above seven digits lose their top digits.
        for (int i = 0; i < 7; i++) {
            int frame;
            if (value > 0 || i == 0) {
                frame = value % 10 + 1;
            } else {
                frame = 0;
            }
            digit.b(frame);
            digit.a(g, dx, dy);
            dx -= digit.f();
            value /= 10;
        }
        // Kinds 0 to 3 also draw hudIcons[kind + 7] at x 0; kind 4 draws no side icon.
        if (kind != 4) {
            hudIcons[kind + 7].a(g, 0, iy);
        }
    }

    public final m a_3() {
        if (_DD12 != Config.keys[12]) {
            return null;
        }
        return new m();
    }

    /**
     * Routes one key event. Code entry is handled first, then any open dialog, then the current
     * state. In game states, type 0 sets movement bits and type 1 clears them; type 3 with key 9
     * leaves a game or MapScreen for panel 5 or 4.
     */
    public final void keyEvent(int key, int type) {
        if (_DD13 != Config.keys[13]) {
            return;
        }
        // Keys are ignored while paused; the next update rebuilds first.
        if (paused) {
            return;
        }

        // Hidden code entry; once accepted, 0 arms one bonus key (1, 2 or 3)
        if (type == 0) {
            // The event continues with type 3, so the dialog or state below receives it as type 3
            // rather than as a press.
            if (bonusPending) {
                bonusPending = false;
                type = 3;
                // 49, 50 and 51 are the codes of keys 1, 2 and 3.
                if (key == 49) {
                    points += 50;
                } else if (key == 50) {
                    // Sets bits 0 to 47. That covers every prize bit from 6 to 33, so hasExtra
                    // becomes true.
                    unlocks = 0xFFFFFFFFFFFFL;
                } else if (key == 51) {
                    // Raises coins to the next tier threshold and sets that tier directly, or
                    // drops back to 25 coins and tier 0 at 500 or more. Example: 180 coins become
                    // 250 at tier 2, and updateState then sees no rise, so no tier-up message
                    // follows.
                    if (points < 100) {
                        points = 100;
                        difficulty = 1;
                    } else if (points < 250) {
                        points = 250;
                        difficulty = 2;
                    } else if (points < 500) {
                        points = 500;
                        difficulty = 3;
                    } else {
                        points = 25;
                        difficulty = 0;
                    }
                }
            } else if (codeEntry) {
                // Key code 48 is digit 0.
                if (key == 48) {
                    bonusPending = true;
                    tryAction(14);
                }
            } else {
                // Example: pressing 1 then 2 leaves 0x12 in the low byte. Any key adds a nibble,
                // masked to 4 bits.
                codeBuffer = ((key - 48) & 15) | (codeBuffer << 4);
                if (codeBuffer == 1110602534) {
                    codeEntry = true;
                    tryAction(13);
                }
            }
        }

        // An open dialog takes every key, so the state below sees none.
        if (pending) {
            screens[19].handleKey(key, type);
            return;
        }

        switch (state) {
            case 0:
                // The first panel key after systemEvent 0 cleared slot 0 sets it back to 1.
                if (a_16[0] == 0) {
                    a_16[0] = 1;
                }
                screens[currentScreen].handleKey(key, type);
                // On panel 0, built from menuEntries, the row under the cursor after a type 3 or 0
                // event has its value passed to e.a(0, ...).
                if (currentScreen == 0 && (type == 3 || type == 0)) {
                    int row = screens[0].d_5;
                    e.a(0, menuEntries[row][1]);
                }
                break;
            case 1:
            case 2:
                // Any press while the timed images show sets bit 16. The timers treat any non-zero
                // keyFlags as a skip.
                if (type == 0) {
                    keyFlags |= 0x10;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 11:
                // The five direction or fire keys set bits in keyFlags while held and clear them on
                // release: 4 up, 1 left, 16 fire, 2 right, 8 down.
                int mapped;
                if (type == 0) {
                    mapped = e.a_9(key);
                    switch (mapped) {
                        case 50:
                            keyFlags |= 4;
                            break;
                        case 52:
                            keyFlags |= 1;
                            break;
                        case 53:
                            keyFlags |= 0x10;
                            break;
                        case 54:
                            keyFlags |= 2;
                            break;
                        case 56:
                            keyFlags |= 8;
                            break;
                    }
                }
                if (type == 1) {
                    mapped = e.a_9(key);
                    switch (mapped) {
                        case 50:
                            keyFlags &= ~4;
                            break;
                        case 52:
                            keyFlags &= ~1;
                            break;
                        case 53:
                            keyFlags &= ~0x10;
                            break;
                        case 54:
                            keyFlags &= ~2;
                            break;
                        case 56:
                            keyFlags &= ~8;
                            break;
                    }
                }
                // returnState lets target 106 or 113 bring play back to this game.
                if (type == 3 && key == 9) {
                    returnState = state;
                    openScreen(5, false, true);
                }
                break;
            case 7:
                // States 7 and 9 only act when e.b_6(6) or e.b_6(5) is non-null, the same tests
                // that add their menu items.
                if (e.b_6(6) != null) {
                    g.a(key, type);
                }
                break;
            case 8:
                boardScreen.a(key, type);
                break;
            case 9:
                if (e.b_6(5) != null) {
                    c.a(key, type);
                }
                break;
            case 12:
                MapScreen.onKeyEvent(key, type);
                if (type == 3 && key == 9) {
                    returnState = state;
                    openScreen(4, false, true);
                }
                break;
            case 13:
            case 17:
                screens[currentScreen].handleKey(key, type);
                break;
            case 14:
                // A mapped 52 or 54 steps the wheel within 0 to 3. A mapped 53, or any type 3
                // event, goes back to MapScreen state 12 through loading.
                if (type == 0) {
                    mapped = e.a_9(key);
                    switch (mapped) {
                        case 52:
                            if (wheelIndex > 0) {
                                wheelIndex--;
                            }
                            break;
                        case 54:
                            if (wheelIndex < 3) {
                                wheelIndex++;
                            }
                            break;
                        case 53:
                            enterScreen(12, true);
                            break;
                    }
                }
                if (type == 3) {
                    enterScreen(12, true);
                }
                break;
            case 15:
                listScreen.a(key, type);
                break;
            default:
                break;
        }
    }

    /**
     * Handles events by number. 2 starts the startup load; 0 leaves a game or MapScreen for a
     * panel and parks the dialog; 1 may restore it; 5 opens the list screen; 4 pauses.
     */
    public final void systemEvent(int evt) {
        if (_DD8 != Config.keys[8]) {
            return;
        }
        if (paused) {
            return;
        }
        if (evt == 2) {
            enterScreen(16, true);
        }
        if (evt == 0) {
            a_16[0] = 0;
            // Game states go to panel 5, and states 12 and 14 go to panel 4. returnState records
            // where to come back to.
            if (state == 4 || state == 5 || state == 6 || state == 11) {
                returnState = state;
                openScreen(5, false, true);
            } else if (state == 12 || state == 14) {
                returnState = state;
                openScreen(4, false, true);
            }
            // The dialog flag is parked in c_4 and cleared, so the panel gets the keys. Target 106
            // or 113, or event 1, sets it again.
            c_4 = pending;
            previousState = state;
            pending = false;
            e.e_3();
        }
        if (evt == 1) {
            m.c();
            if (c_4) {
                // The dialog comes back here only when the interruption happened while panel 4 or
                // 5 was already up. Otherwise it waits in c_4 until the player leaves the panel.
                if (previousState == 0 && (currentScreen == 4 || currentScreen == 5)) {
                    pending = true;
                    c_4 = false;
                }
            }
        }
        if (evt == 5) {
            enterScreen(15, true);
            if (pending) {
                pending = false;
            }
        }
        // Pausing is only possible after canPause is set.
        if (evt == 4 && canPause) {
            paused = true;
        }
    }

    public final String[][] boardNames() {
        if (_DD11 != Config.keys[11]) {
            return null;
        }
        // Returns a single row holding text 31.
        return new String[][]{{e.a_10(31)}};
    }

    public final String scoreText(int tag) {
        if (_DD10 != Config.keys[10]) {
            return null;
        }
        // Returns tag in decimal; for example, 25 gives "25".
        return String.valueOf(tag);
    }

    /**
     * Runs one tick. After a pause it rebuilds everything. Otherwise it applies any requested
     * state change and shows any queued panel, then either serves the open dialog or steps the
     * current state, followed by rewards and tier-up messages.
     */
    public final void update(int tick) {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        if (paused) {
            // Resuming after a pause: rebuild the screens
            if (pending) {
                pending = false;
            }
            l.a();
            b.a_3();
            k.b_3();
            MapScreen.unloadAssets();
            releaseWheelIcons();
            // resetScreens(true) also clears MapScreen.menus. Building at progress 100 passes
            // every build threshold in a single call.
            resetScreens(true);
            // A new backBuffer sized from e.e() and e.a().
            backBuffer = Image.createImage(e.e(), e.a());
            buildPanel2(100);
            buildPanels3to9(100);
            buildPanels11to26(100);
            // A load heading to a queued move goes straight to its target state through loading.
            // This skips the save step of state 10.
            if (state == 3 && nextState == 10) {
                enterScreen(a_16[4], true);
            } else if (state == 3) {
                enterScreen(nextState, true);
            } else if (state == 0 && (currentScreen == 4 || currentScreen == 5)) {
                enterScreen(returnState, true);
            } else if (state != 0 && state != 7 && state != 8 && state != 9 && state != 15) {
                // Dialog states cannot be rebuilt in place: 17 goes to MapScreen state 12 and 13
                // goes back to lastGame. Other states reload themselves.
                if (state == 17) {
                    enterScreen(12, true);
                } else if (state == 13) {
                    enterScreen(lastGame, true);
                } else {
                    enterScreen(state, true);
                }
            } else if (state == 0) {
                // The rebuilt panel shows its commands, as when it is opened.
                screens[currentScreen].b();
            } else if (state == 15) {
                // After the intro the list screen only shows the main menu's list 4.
                listScreen.a(4);
                enterScreen(15, false);
            } else if (state != 9) {
                // The page and the board are opened again at the new size; state 9 draws at the
                // screen's size and shows its commands itself.
                enterScreen(state, state == 8);
            }
            paused = false;
        } else {
            // updateState and handlePending run before the dialog check, so a requested change
            // applies even while a dialog is open.
            updateState();
            handlePending();
            if (pending) {
                // Only a report whose first entry is 0 closes the dialog. The follow-up call
                // depends on the state behind it.
                int[] dialogEvt = screens[19].update(tick);
                if (dialogEvt != null && dialogEvt[0] == 0) {
                    pending = false;
                    if (state == 12) {
                        MapScreen.refreshMenu();
                    } else if (state == 14) {
                        e.b_3();
                        e.b(5, 0);
                    } else {
                        e.b_3();
                        e.b(9, 0);
                    }
                }
            } else {
                // These collect a game's result; showReward runs below once gotReward is set.
                a icon = null;
                int slotValue = 0;
                int reward = 0;
                boolean gotReward = false;
                animateHudIcons(tick);
                switch (state) {
                    case 0:
                        handleCurrentScreen();
                        c();
                        break;
                    case 1:
                        handleIntroTimer();
                        c();
                        break;
                    case 2:
                        handleSpinTimer();
                        c();
                        break;
                    case 3:
                        // Progress rises by 5 per update, so a load from 0 takes 20 updates.
                        // updateState reads it before this increase and sees 0, 5, and so on up to
                        // 100.
                        a_16[1] += 5;
                        if (nextState != 16) {
                            cloudSprite.update(tick);
                        }
                        c();
                        break;
                    case 4:
                        // l.a_3 reports 1 when a round ends; the other games report -1.
                        int result = l.a_3(tick);
                        if (result == 1) {
                            reward = l.a_4();
                            // No coins and no win leads to state 17, which restarts with 25 coins
                            // after its two dialogs.
                            if (points == 0 && reward == 0) {
                                enterScreen(17, false);
                            } else {
                                // The slot game forces its own wheel and slot, so the prize bit of
                                // a win is recorded before the icon is read.
                                if (reward > 0) {
                                    recordPick(l.b_3, l.a_5);
                                    slotValue = slotValues[l.b_3][l.a_5];
                                    icon = l.a_5();
                                }
                                lastGame = 4;
                                gotReward = true;
                            }
                        }
                        break;
                    case 5:
                        result = k.a_6(tick);
                        if (result == -1) {
                            reward = k.a();
                            if (points == 0 && reward == 0) {
                                enterScreen(17, false);
                            } else {
                                if (reward > 0) {
                                    // k.c() picks the slotValues row and k.b() the column, so they
                                    // must stay within 0 to 3 and 0 to 6.
                                    slotValue = slotValues[k.c()][k.b()];
                                    recordPick(k.c(), k.b());
                                    icon = k.a_3();
                                }
                                lastGame = 5;
                                gotReward = true;
                            }
                        }
                        break;
                    case 6:
                        // Shows the help for this game the first time only. tryAction does nothing
                        // for help that was already shown.
                        tryAction(11);
                        tryAction(12);
                        result = b.a_4(tick);
                        if (result == -1) {
                            reward = b.a();
                            if (points == 0 && reward == 0) {
                                enterScreen(17, false);
                                slotValue = slotValues[prizeWheel][prizeSlot];
                            } else {
                                // A win equal to b.t stands for a prize. A random prize is drawn,
                                // and its coin value prizeCoins replaces the reward.
                                if (reward == b.t) {
                                    icon = pickRandomSprite();
                                    slotValue = slotValues[prizeWheel][prizeSlot];
                                    reward = prizeCoins;
                                } else {
                                    icon = null;
                                    slotValue = 0;
                                }
                                lastGame = 6;
                                gotReward = true;
                            }
                        }
                        break;
                    case 7:
                        if (e.b_6(6) != null) {
                            // Any non-zero result returns to panel 2.
                            if (g.a(tick) != 0) {
                                openScreen(2, false, false);
                            }
                            c();
                        }
                        break;
                    case 8:
                        // A result of 1 returns to panel 2.
                        if (boardScreen.a_3(tick) == 1) {
                            openScreen(2, false, false);
                        }
                        c();
                        break;
                    case 9:
                        if (e.b_6(5) != null) {
                            result = c.a(tick);
                            // Results 1 and 2 return to panel 2. Result 3 sets exitRequested on
                            // d.a().
                            switch (result) {
                                case 1:
                                case 2:
                                    openScreen(2, false, false);
                                    break;
                                case 3:
                                    d.a().exitRequested = true;
                                    break;
                            }
                            c();
                        }
                        break;
                    case 10:
                        // Second half of queueScreen. Target state 0 opens the queued panel,
                        // loading again only if that panel is missing. Any other state is entered,
                        // with loading when the activate flag was set.
                        if (a_16[4] == 0) {
                            openScreen(a_16[5], screens[a_16[5]] == null, a_16[6] == 1);
                        } else {
                            enterScreen(a_16[4], a_16[6] == 1);
                        }
                        break;
                    case 11:
                        // Shows help 10 the first time this game runs.
                        tryAction(10);
                        result = i.a_5(tick);
                        if (result == -1) {
                            reward = i.a();
                            if (points == 0 && reward == 0) {
                                enterScreen(17, false);
                                break;
                            }
                            // Same prize rule as state 6, with i.s as the prize value.
                            if (reward == i.s) {
                                icon = pickRandomSprite();
                                slotValue = slotValues[prizeWheel][prizeSlot];
                                reward = prizeCoins;
                            } else {
                                icon = null;
                                slotValue = 0;
                            }
                            lastGame = 11;
                            gotReward = true;
                        }
                        break;
                    case 12:
                        int choice = MapScreen.update(tick);
                        // A choice of -1 with no coins left restarts through state 17. Otherwise 0
                        // to 3 pick a game and 5 the prize wheel; other values keep state 12.
                        if (choice == -1 && points == 0) {
                            enterScreen(17, false);
                        }
                        switch (choice) {
                            case 0:
                                enterScreen(6, true);
                                break;
                            case 1:
                                enterScreen(5, true);
                                break;
                            case 2:
                                enterScreen(4, true);
                                break;
                            case 3:
                                enterScreen(11, true);
                                break;
                            case 5:
                                enterScreen(14, true);
                                break;
                        }
                        break;
                    case 13:
                        // The result panel reports 0 when closed, and its second entry picks the
                        // next step.
                        int[] recoverEvt = screens[currentScreen].update(tick);
                        if (recoverEvt != null && recoverEvt[0] == 0) {
                            if (points == 0) {
                                enterScreen(17, false);
                                break;
                            }
                            // 1 swaps to panel 25 and stays in state 13. 2 replays lastGame
                            // without loading, and because a_9 is false the game re-initialises.
                            if (recoverEvt[1] == 1) {
                                currentScreen = 25;
                                screens[currentScreen].b();
                                break;
                            }
                            if (recoverEvt[1] == 2) {
                                enterScreen(lastGame, false);
                                break;
                            }
                            // Any other choice drops and rebuilds all panels, then returns to
                            // MapScreen state 12 through loading.
                            resetScreens(true);
                            buildPanel2(100);
                            buildPanels3to9(100);
                            buildPanels11to26(100);
                            enterScreen(12, true);
                        }
                        break;
                    case 14:
                        // Shows help 1 the first time the wheel is open; later calls do nothing.
                        tryAction(1);
                        break;
                    case 15:
                        int dismiss = listScreen.a_3(tick);
                        // A non-zero result closes the list.
                        if (dismiss != 0) {
                            if (confirmPending) {
                                confirmPending = false;
                                e.b(true);
                                openScreen(1, false, true);
                                break;
                            }
                            openScreen(2, false, false);
                        }
                        break;
                    case 16:
                        // Startup choice: with several profiles and slot 2 unset, panel 0 asks for
                        // a profile. Otherwise the list screen may come first, and failing that,
                        // panel 1 opens.
                        if (a_16[2] == 0 && e.b_6(7) != null && e.a_5().length > 1) {
                            a_16[2] = 1;
                        }
                        if (e.a_5().length > 1 && a_16[2] == 0) {
                            openScreen(0, false, true);
                        } else if (listScreen.a(2)) {
                            enterScreen(15, false);
                            confirmPending = true;
                        } else {
                            openScreen(1, false, true);
                        }
                        break;
                    case 17:
                        int[] introEvt = screens[currentScreen].update(tick);
                        if (introEvt != null && introEvt[0] == 0) {
                            // Panel 23 leads to panel 24, and closing panel 24 starts a fresh
                            // game.
                            if (currentScreen == 23) {
                                currentScreen = 24;
                                screens[currentScreen].b();
                            } else {
                                // The reset is marked for saving and written by the queued load on
                                // later updates. That load runs after unlocks is cleared below.
                                points = 25;
                                a_16[7] = 1;
                                queueScreen(12, -1, true);
                                unlocks = 0L;
                                break;
                            }
                        }
                }

                // showReward adds the coins and queues the result dialog, so the next updates go
                // through loading to state 13.
                if (gotReward) {
                    showReward(reward, icon, slotValue);
                }

                // Tier-up messages wait until a game or the main menu is showing. In state 12 they
                // are held back while MapScreen.state is 8.
                if (bonusSteps > 0 && (state == 4 || state == 5 || state == 6 || state == 11
                        || state == 12 && MapScreen.state != 8)) {
                    // Example: a rise sets bonusSteps to 2, so text 87 shows now and text 88 on
                    // the first update after that dialog closes, because this block only runs with
                    // no dialog open.
                    if (bonusSteps == 2) {
                        showDialog(87, null);
                    } else if (bonusSteps == 1) {
                        showDialog(88, null);
                    }
                    bonusSteps--;
                }
            }
        }
    }

    /**
     * Shows the win dialog.
     *
     * @param amount Coins won.
     * @param icon   Optional prize icon.
     * @param slot   Optional slot text index.
     */
    public static final void showReward(int amount, a icon, int slot) {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        // A win fills panel 17. With an icon and a slot text it shows both plus text 90; otherwise
        // it shows an empty icon row, empty text and text 122. Either way the amount is filled in
        // by e.a. Example: 30 coins with no prize gives e.a(e.a_10(122), {"30"}).
        if (amount > 0) {
            currentScreen = 17;
            points += amount;
            if (slot == 0 || icon == null) {
                screens[17].a(1, 1, null, null, -1);
                screens[17].a(2, 1, null, -1);
                screens[17].a(3, 1, e.a(e.a_10(122),
                        new String[]{String.valueOf(amount)}), -1);
            } else {
                screens[17].a(1, 1, null, icon, -1);
                screens[17].a(2, 1, e.a_10(slot), -1);
                screens[17].a(3, 1, e.a(e.a_10(90),
                        new String[]{String.valueOf(amount)}), -1);
            }
            // Sized to 92 and 60 percent of e.e() and e.a().
            screens[17].b(e.e() * 92 / 100, e.a() * 60 / 100);
        } else {
            // No win shows panel 18 instead.
            currentScreen = 18;
        }
        // Coins are sent to the board screen and marked for saving. queueScreen(13) then loads
        // through state 10, whose save step writes the game record before state 13 opens, unless
        // code entry is active.
        submitScores(points, 20);
        a_16[7] = 1;
        queueScreen(13, -1, false);
    }

    /**
     * Pushes the coin count and a second value onto the board screen.
     *
     * @param coinCount Coin count.
     * @param tierCount Second board value.
     */
    public static final void submitScores(int coinCount, int tierCount) {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        // After code entry nothing reaches the board screen.
        if (codeEntry) {
            return;
        }
        boardScreen.a(0, new int[]{coinCount}, null);
        // The second value is sent only when e.b_6(3) is non-null.
        if (e.b_6(3) != null) {
            boardScreen.a(-1, new int[]{tierCount}, null);
        }
    }

    /**
     * Drops panels so they are built again. With all, every slot and MapScreen.menus are cleared;
     * otherwise panels 4, 5, 17, 18, 19 and 23 to 26 are kept.
     */
    private static final void resetScreens(boolean all) {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        for (int i = 0; i < screens.length; i++) {
            if (all || i != 4 && i != 17 && i != 18 && i != 19
                    && i != 5 && i != 23 && i != 24 && i != 25 && i != 26) {
                screens[i] = null;
            }
        }
        if (all) {
            MapScreen.menus = null;
        }
    }

    /**
     * Requests targetState for the next updateState. With restartLoading, state becomes 3 at
     * progress 0, so the target's loader runs as progress climbs. Without it, the current state
     * stays until the switch, and loaders that test state == 3 are skipped.
     */
    private static final void enterScreen(int targetState, boolean restartLoading) {
        if (_DD8 != Config.keys[8]) {
            return;
        }
        if (restartLoading) {
            a_16[1] = 0;
            state = 3;
        }
        e.e_3();
        e.b_3();
        nextState = targetState;
    }

    /**
     * Requests state 0 with panelIndex shown. Loading restarts only when asked and panel 2 is
     * missing, which rebuilds a dropped panel set. With activate, a() is called on an existing
     * panel first.
     */
    private static final void openScreen(int panelIndex, boolean restartLoading, boolean activate) {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        if (restartLoading && screens[2] == null) {
            a_16[1] = 0;
            state = 3;
            e.e_3();
            e.b_3();
        }
        if (activate && screens != null && screens[panelIndex] != null) {
            screens[panelIndex].a();
        }
        // handlePending shows the panel once updateState has set state 0.
        nextState = 0;
        queuedScreen = panelIndex;
    }

    private static final void handlePending() {
        if (_DD13 != Config.keys[13]) {
            return;
        }
        if (initPending) {
            initPending = false;
            if (state == 0) {
                queuedScreen = -1;
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
                e.a(65538, -1);
                a_16[0] = 2;
            }
        }
        // A queued panel is shown only once state is 0. b() prepares it and the queue is cleared.
        if (queuedScreen != -1 && state == 0) {
            currentScreen = queuedScreen;
            screens[currentScreen].b();
            queuedScreen = -1;
            // Panels 0 and 1 end here. Panels 4, 5, 6, 7, 20 and 26 call e.e_3 and e.d_3 and set
            // slot 0 to 1. Any other panel, while slot 0 is 1, calls e.a(65538, -1) and sets slot
            // 0 to 2, so that call happens once per switch between the two groups.
            if (currentScreen != 1 && currentScreen != 0) {
                if (currentScreen == 4 || currentScreen == 5 || currentScreen == 6 || currentScreen == 20 || currentScreen == 7 || currentScreen == 26) {
                    e.e_3();
                    e.d_3();
                    a_16[0] = 1;
                } else if (a_16[0] == 1) {
                    e.a(65538, -1);
                    a_16[0] = 2;
                }
            } else {
                return;
            }
        }
    }

    private static final void updateState() {
        if (_DD9 != Config.keys[9]) {
            return;
        }
        // The tier only rises here. Example: 120 coins at tier 0 skip the 500 and 250 tests and
        // give tier 1. 600 coins at tier 1 give tier 3, and the 250 test then fails because 3 is
        // not below 2.
        int prevTier = difficulty;
        if (points >= 500 && difficulty != 3) {
            difficulty = 3;
        }
        if (points >= 250 && difficulty < 2) {
            difficulty = 2;
        } else if (points >= 100 && difficulty < 1) {
            difficulty = 1;
        }
        // Any rise queues both tier-up messages.
        if (prevTier < difficulty) {
            bonusSteps = 2;
        }
        // During loading, each case hands the progress to its loader and returns until progress
        // reaches 100. Without loading, the same case runs its finishing steps at once.
        switch (nextState) {
            case -1:
                return;
            case 0:
                if (state == 3) {
                    buildPanel2(a_16[1]);
                    buildPanels3to9(a_16[1]);
                    buildPanels11to26(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                if (state == 12) {
                    // Leaving MapScreen for a panel calls e.a(65538, -1).
                    e.a(65538, -1);
                }
                break;
            case 1:
                // State 1 starts with a fresh timer and no held keys.
                a_16[0] = 1;
                elapsed = 0;
                keyFlags = 0;
                d.a().b();
                break;
            case 4:
                if (state == 3) {
                    l.a(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                // a_9, set by target 113, keeps the game as it was; otherwise l.b() re-initialises
                // it. e.b(9, 0) is skipped while a dialog is open. States 5, 6 and 11 follow the
                // same pattern.
                if (!a_9) {
                    l.b();
                }
                if (!pending) {
                    e.b(9, 0);
                }
                break;
            case 5:
                if (state == 3) {
                    k.a(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                if (!a_9) {
                    k.a_4();
                }
                if (!pending) {
                    e.b(9, 0);
                }
                break;
            case 6:
                if (state == 3) {
                    b.a(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                if (!a_9) {
                    b.b_3();
                }
                if (!pending) {
                    e.b(9, 0);
                }
                break;
            case 7:
                // Without e.b_6(6) the state still becomes 7, but no set-up runs. State 9 works
                // the same way with e.b_6(5).
                if (e.b_6(6) != null) {
                    e.e_3();
                    a_16[0] = 1;
                    g.a(e.a_10(155));
                    e.b_3();
                }
                break;
            case 8:
                // Progress steps by 5 from 0, so this set-up runs on exactly one update of the
                // load.
                if (a_16[1] == 50) {
                    e.e_3();
                    a_16[0] = 1;
                    boardScreen.a(0);
                    boardScreen.a_5();
                }
                if (a_16[1] < 100) {
                    return;
                }
                e.b_3();
                break;
            case 9:
                if (e.b_6(5) != null) {
                    e.e_3();
                    a_16[0] = 1;
                    e.b_3();
                }
                break;
            case 10:
                // Save step of a queued move. Settings are written once progress passes 50 and the
                // game record once it passes 70, each only if marked. The switch then waits until
                // 100.
                if (state == 3) {
                    saveProgress(a_16[1]);
                    saveGame(a_16[1]);
                }
                if (a_16[1] < 100) {
                    return;
                }
                break;
            case 11:
                if (state == 3) {
                    i.a_4(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                if (!a_9) {
                    i.a_3();
                }
                if (!pending) {
                    e.b(9, 0);
                }
                break;
            case 12:
                if (state == 3) {
                    MapScreen.loadByProgress(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                MapScreen.generateLevel();
                e.a(65537, -1);
                // d_3 is set by target 106 when a dialog was parked, and it is consumed only when
                // state 12 is entered.
                if (d_3) {
                    d_3 = false;
                    e.b_3();
                    e.b(1, 0);
                }
                break;
            case 13:
                screens[currentScreen].b();
                break;
            case 14:
                if (state == 3) {
                    loadWheelIcons(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                // The wheel arrives with e.b(1, 0) while a dialog is open, and with e.b(5, 0)
                // otherwise.
                if (pending) {
                    e.b(1, 0);
                } else {
                    e.b(5, 0);
                }
                break;
            case 16:
                if (state == 3) {
                    loadStageAssets(a_16[1]);
                    if (a_16[1] < 100) {
                        return;
                    }
                }
                break;
            case 17:
                // The new-game sequence starts on panel 23.
                currentScreen = 23;
                screens[currentScreen].b();
        }
        // Every switch clears held key bits and the one-shot a_9, so neither carries into the new
        // state.
        keyFlags = 0;
        a_9 = false;
        state = nextState;
        nextState = -1;
    }

    /**
     * Turns panel reports into moves. A report {1, target} comes from an item: targets 1 to 26
     * open that panel, and 100 and above start other states or actions. A report {0, target} is a
     * command, handled by target first and then by the current panel.
     */
    private static final void handleCurrentScreen() {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        // The panel is updated with d.a().b_3().
        int[] event = screens[currentScreen].update(d.a().b_3());
        if (event != null) {
            if (event[0] == 1) {
                int target = event[1];
                if (target > 0 && target < 27) {
                    openScreen(target, false, true);
                }
                if (target == 102) {
                    enterScreen(8, true);
                }
                if (e.b_6(5) != null && target == 103) {
                    enterScreen(9, false);
                }
                if (e.b_6(6) != null && target == 104) {
                    enterScreen(7, false);
                }
                if (target == 114) {
                    listScreen.a(4);
                    enterScreen(15, false);
                }
                if (target == 105) {
                    m panel = screens[currentScreen];
                    // Target 105 is the row-2 setting added by setupScreen. Its new value goes to
                    // e.c and e.a_3, settings are marked for saving, and panels 4, 5 and 6 are
                    // brought in line.
                    e.c(panel.a_5(2));
                    e.a_3(panel.a_5(2));
                    e.a(65539, 1);
                    a_16[3] = 1;
                    syncScreenCounts();
                }
                // Targets 100 and 101 are profile picks and only apply when e.a_5() has more than
                // one row.
                if (e.a_5().length > 1) {
                    if (target == 100) {
                        // A pick from panel 0 at startup passes its row to e.b_4 and rebuilds
                        // options, menus and overlaySprite. Either the list screen or panel 1
                        // follows.
                        e.b_4(screens[0].d_5);
                        a_16[3] = 1;
                        e.b_3();
                        registerOptions();
                        buildMenus();
                        overlaySprite = new a(a.a(327778), true);
                        if (listScreen.a(2)) {
                            enterScreen(15, false);
                            confirmPending = true;
                        } else {
                            openScreen(1, false, true);
                        }
                    }
                    if (target == 101) {
                        // A pick from panel 7 passes its row to e.b_4 and drops every panel. A
                        // queued load then saves settings and opens panel 6, rebuilding the panels
                        // on the way.
                        e.b_4(screens[7].d_5);
                        a_16[3] = 1;
                        e.b_3();
                        registerOptions();
                        resetScreens(true);
                        queueScreen(0, 6, true);
                    }
                }
                if (target == 107) {
                    enterScreen(12, true);
                }
                if (target == 115) {
                    fromIntro = false;
                    openScreen(26, false, true);
                }
                // Target 106 resumes returnState: through a queued load when settings need saving,
                // otherwise directly without loading. A parked dialog comes back with d_3 set for
                // state 12.
                if (target == 106) {
                    m.c();
                    if (a_16[3] == 1) {
                        queueScreen(returnState, -1, false);
                    } else {
                        enterScreen(returnState, false);
                    }
                    if (c_4) {
                        pending = true;
                        c_4 = false;
                        d_3 = true;
                    }
                }
                // Target 113 resumes with a_9 set, so the game keeps its state instead of
                // re-initialising.
                if (target == 113) {
                    a_9 = true;
                    enterScreen(returnState, false);
                    m.c();
                    if (c_4) {
                        pending = true;
                        c_4 = false;
                        e.b(1, 0);
                    }
                }
            }

            if (event[0] == 0) {
                int target = event[1];
                // Command 5 goes back to screenTargets[currentScreen]. Leaving panel 6 with
                // unsaved settings goes through a queued load so they are saved first.
                if (target == 5) {
                    if (currentScreen == 6 && a_16[3] == 1) {
                        queueScreen(0, screenTargets[currentScreen], true);
                    } else {
                        openScreen(screenTargets[currentScreen], false, false);
                    }
                }
                // Command 13 opens help panel 26 from panel 5. Elsewhere it goes to panel 2,
                // saving settings by a queued load when marked; if they are not marked, it marks
                // them and writes the game record at once, since 71 passes saveGame's threshold of
                // 70.
                if (target == 13) {
                    if (currentScreen == 5) {
                        fromIntro = true;
                        openScreen(26, false, true);
                    } else if (a_16[3] == 1) {
                        queueScreen(0, 2, true);
                    } else {
                        a_16[3] = 1;
                        saveGame(71);
                        openScreen(2, true, true);
                    }
                }

                switch (currentScreen) {
                    // Panel 1: command 2 makes sure e.d() is non-zero by setting it to 3, and any
                    // other command sets it to 0. Either way, state 1 follows.
                    case 1:
                        if (target == 2) {
                            if (e.d() == 0) {
                                e.c(3);
                                e.a_3(3);
                            }
                        } else if (e.d() != 0) {
                            e.c(0);
                            e.a_3(0);
                        }
                        a_16[3] = 1;
                        enterScreen(1, false);
                        break;
                    case 2:
                        if (target == 6) {
                            openScreen(3, false, true);
                            break;
                        }
                        break;
                    case 3:
                        // Panel 3: command 2 asks d.a() to exit, and anything else returns to
                        // panel 2.
                        if (target == 2) {
                            d.a().exitRequested = true;
                            break;
                        }
                        openScreen(2, false, false);
                        break;
                    case 20:
                        // Panel 20: command 2 resets coins to 25 and clears help, prizes and tier,
                        // then saves through a queued load before panel 6. Other commands return
                        // to panel 6.
                        if (target == 2) {
                            points = 25;
                            unlockMask = 0;
                            unlocks = 0L;
                            difficulty = 0;
                            a_16[7] = 1;
                            queueScreen(0, 6, true);
                            break;
                        }
                        openScreen(6, false, false);
                        break;
                    case 26:
                        // Panel 26: command 2 returns to where it came from, as fromIntro says;
                        // other commands open panel 5.
                        if (target == 2) {
                            if (fromIntro) {
                                if (a_16[3] == 1) {
                                    queueScreen(0, 2, true);
                                } else {
                                    openScreen(2, true, true);
                                }
                            } else {
                                enterScreen(12, true);
                            }
                        } else {
                            openScreen(5, false, true);
                        }
                }
            }
        }
    }

    private static final void handleSpinTimer() {
        if (_DD13 != Config.keys[13]) {
            return;
        }
        elapsed += d.a().b_3();
        // The timer ends once the total reaches 3000, on any key bit, or at once when images[1]
        // was never loaded. Both images are freed, pausing becomes possible, and a queued load
        // leads to panel 2.
        if (elapsed >= 3000 || keyFlags != 0 || images[1] == null) {
            images[1] = null;
            images[0] = null;
            keyFlags = 0;
            canPause = true;
            queueScreen(0, 2, true);
        }
    }

    private static final void handleIntroTimer() {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        elapsed += d.a().b_3();
        // Resetting elapsed gives state 2 its own full 3000.
        if (elapsed >= 3000 || keyFlags != 0) {
            enterScreen(2, false);
            keyFlags = 0;
            elapsed = 0;
        }
    }

    /**
     * Records a two-step move in slots 4 to 6 and starts loading toward state 10. There the save
     * step runs, and state 10 then performs the move. Example: queueScreen(0, 2, true) saves, then
     * opens panel 2 with activation.
     */
    private static final void queueScreen(int targetState, int targetPanel, boolean activate) {
        if (_DD9 != Config.keys[9]) {
            return;
        }
        a_16[4] = targetState;
        a_16[5] = targetPanel;
        a_16[1] = 0;
        if (activate) {
            a_16[6] = 1;
        } else {
            a_16[6] = 0;
        }
        enterScreen(10, true);
    }

    private static final void syncScreenCounts() {
        if (_DD13 != Config.keys[13]) {
            return;
        }
        // Row 2 of panels 4, 5 and 6 is the shared setting from setupScreen, and all three get the
        // current e.d().
        screens[6].e(2, e.d());
        screens[4].e(2, e.d());
        screens[5].e(2, e.d());
    }

    private static final void saveProgress(int progress) {
        if (_DD8 != Config.keys[8]) {
            return;
        }
        // Runs once per marked change, when progress is above 50 and slot 3 is set; the mark is
        // then cleared.
        if (progress > 50 && a_16[3] == 1) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // Record "s" holds e.d(), followed by e.b() only when e.a_5() has more than one
                // row. loadProgress reads it back with the same test.
                dos.writeInt(e.d());
                if (e.a_5().length > 1) {
                    dos.writeInt(e.b());
                }
            } catch (Exception ignored) {
            }
            // The store is wrapped in e.a(true) and e.a(false) only when e.b_6(10) is non-null.
            if (e.b_6(10) != null) {
                e.a(true);
            }
            e.a("s", bos.toByteArray());
            if (e.b_6(10) != null) {
                e.a(false);
            }
            a_16[3] = 0;
        }
    }

    private static final void loadProgress() {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        byte[] saved = e.a("s");
        // Values of 3 apply when no record exists. A failed read keeps whatever was already
        // applied.
        e.c(3);
        e.a_3(3);
        if (saved != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(saved);
                DataInputStream dis = new DataInputStream(bis);
                int slot = dis.readInt();
                e.c(slot);
                e.a_3(slot);
                if (e.a_5().length > 1) {
                    e.b_4(dis.readInt());
                }
            } catch (Exception ignored) {
            }
            // A stored record means settings were chosen, so startup skips panel 0.
            a_16[2] = 1;
        }
        if (e.b_6(7) != null) {
            a_16[2] = 1;
        }
    }

    private static final void saveGame(int progress) {
        if (_DD9 != Config.keys[9]) {
            return;
        }
        if (codeEntry) {
            return;
        }
        // Writes only when marked and past 70. Record "sg" is 20 bytes: coins, tier and help mask
        // as ints, then the prize bits as a long.
        if (progress > 70 && a_16[7] == 1) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeInt(points);
                dos.writeInt(difficulty);
                dos.writeInt(unlockMask);
                dos.writeLong(unlocks);
            } catch (Exception ignored) {
            }
            e.a("sg", bos.toByteArray());
            a_16[7] = 0;
        }
    }

    private static final void loadGame() {
        if (_DD8 != Config.keys[8]) {
            return;
        }
        byte[] saved = e.a("sg");
        // Defaults are 25 coins, no prizes and tier 0. unlockMask keeps its current value when
        // there is no record. A short record keeps the fields read before the failure.
        points = 25;
        unlocks = 0L;
        difficulty = 0;
        if (saved != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(saved);
                DataInputStream dis = new DataInputStream(bis);
                points = dis.readInt();
                difficulty = dis.readInt();
                unlockMask = dis.readInt();
                unlocks = dis.readLong();
            } catch (Exception ignored) {
            }
        }
    }

    public final void render(Graphics graphics) {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        if (paused) {
            return;
        }
        // The game or MapScreen under the current state is drawn first, then the state's own
        // screen.
        drawStage(state, graphics);
        switch (state) {
            case 0:
                screens[currentScreen].a(graphics, 0, 0);
                break;
            case 1:
                drawIntro(graphics);
                break;
            case 2:
                drawOverlay(graphics);
                break;
            case 3:
                drawStartBackdrop(graphics);
                break;
            case 7:
                if (e.b_6(6) != null) {
                    g.a(graphics);
                }
                break;
            case 8:
                boardScreen.a(graphics);
                break;
            case 9:
                if (e.b_6(5) != null) {
                    c.a(graphics);
                }
                break;
            case 13:
            case 17:
                drawStage(lastGame, graphics);
                // Centring: x = (e.e() - width) >> 1; for example, 240 and 220 give 10.
                int x = e.e() - screens[currentScreen].width >> 1;
                int y = e.a() - screens[currentScreen].height >> 1;
                screens[currentScreen].a(graphics, x, y);
                break;
            case 14:
                drawWheel(graphics);
                break;
            case 15:
                listScreen.a(graphics);
                break;
            default:
                break;
        }

        // The dialog is drawn last so it covers every state.
        if (pending) {
            int dx = e.e() - screens[19].width >> 1;
            int dy = e.a() - screens[19].height >> 1;
            screens[19].a(graphics, dx, dy);
        }
    }

    private static final void drawStage(int gameId, Graphics g) {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        // Kinds are 0 for state 4, 1 for 5, 3 for 6, 2 for 11 and 4 for 12. Other ids draw
        // nothing, which is why states 13 and 17 draw lastGame behind their panel.
        switch (gameId) {
            case 4:
                l.a(g);
                drawCounter(g, points, 0);
                break;
            case 5:
                k.a(g);
                drawCounter(g, points, 1);
                break;
            case 6:
                b.a(g);
                drawCounter(g, points, 3);
                break;
            case 11:
                i.a(g);
                drawCounter(g, points, 2);
                break;
            case 12:
                MapScreen.render(g);
                // The coin counter is hidden while MapScreen.state is 5.
                if (MapScreen.state != 5) {
                    drawCounter(g, points, 4);
                }
                break;
        }
    }

    private static final void drawIntro(Graphics g) {
        if (_DD8 != Config.keys[8]) {
            return;
        }
        int w = e.e();
        int h = e.a();
        // White fill, then images[0] centred.
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);
        g.drawImage(images[0], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the intro overlay image, if loaded.
     */
    private static final void drawOverlay(Graphics g) {
        if (_DD10 != Config.keys[10]) {
            return;
        }
        if (images[1] != null) {
            int w = e.e();
            int h = e.a();
            int x = w >> 1;
            // y is set so the image ends up vertically centred.
            int y = h - (h - images[1].getHeight() >> 1);
            // Example: with h 320 and a 200-high image, y is 320 - 60 = 260, so the image spans
            // rows 60 to 260. overlaySprite is drawn at the same point.
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);
            g.drawImage(images[1], x, y, Graphics.HCENTER | Graphics.BOTTOM);
            overlaySprite.a(g, x, y);
        }
    }

    private static void drawStartBackdrop(Graphics g) {
        if (_DD8 != Config.keys[8]) {
            return;
        }
        int w = e.e();
        int h = e.a();
        // A sprite scene is drawn during normal loads, and a plain bar while loading toward state
        // 16.
        if (nextState != 16) {
            m.a(g, 0, 0, w, h, 6654397, 7066588, 1);
            sunSprite.b(0);
            sunSprite.a(g, w >> 1, h >> 1);
            // Cloud copies are stacked upward from the middle, spaced by cloudSprite.g().
            int cloudGap = cloudSprite.g();
            for (int y = h >> 1; y > 0; y -= cloudGap) {
                cloudSprite.a(g, w >> 1, y);
            }
            // The second sunSprite draw is clipped to a band ending at the middle whose height
            // grows with progress. Example: sunSprite.e() of 80 at progress 50 shows 40 rows above
            // the centre.
            int reveal = sunSprite.e() * a_16[1] / 100;
            g.setClip(0, (h >> 1) - reveal, w, reveal);
            sunSprite.b(1);
            sunSprite.a(g, w >> 1, h >> 1);
            // The clip is reset before topSprite is drawn, and for later drawing.
            g.setClip(0, 0, w, h);
            topSprite.a(g, w >> 1, 0);
        } else {
            int barW = w >> 1;
            // Example: e.e() of 240 and e.a() of 320 give a 120 by 10 bar at x 60, y 155. Its
            // inner fill is (120 - 4) * progress / 100 wide, which is 58 at 50.
            int barH = Math.max(h >> 5, 6);
            int barX = w - barW >> 1;
            int barY = h - barH >> 1;
            g.setColor(7066588);
            g.fillRect(0, 0, w, h);
            g.setColor(16777215);
            g.fillRect(barX, barY, barW, barH);
            g.setColor(7066588);
            g.fillRect(barX + 1, barY + 1, barW - 2, barH - 2);
            g.setColor(16777215);
            g.fillRect(barX + 2, barY + 2, (barW - 4) * a_16[1] / 100, barH - 4);
        }
    }

    private static final void registerOptions() {
        if (_DD10 != Config.keys[10]) {
            return;
        }
        // Registers options 0 to 13 in order through e.a, then one at index 100 with text 36.
        // countdown increases with each call.
        int countdown = 0;
        e.a(countdown++, 172, null, 0);
        e.a(countdown++, 171, null, 0);
        e.a(countdown++, 173, null, 0);
        e.a(countdown++, 174, null, 1);
        e.a(countdown++, 175, null, 1);
        e.a(countdown++, 176, null, 2);
        e.a(countdown++, 177, null, 3);
        e.a(countdown++, 178, null, 2);
        e.a(countdown++, 179, null, 4);
        e.a(countdown++, 180, e.a_7(65557), 2);
        e.a(countdown++, 181, null, 2);
        e.a(countdown++, 182, null, 2);
        e.a(countdown++, 184, null, 0);
        e.a(countdown++, 163, null, 2);
        e.a(100, 36, null, 0);
    }

    /**
     * Loads gameplay assets if not yet loaded.
     */
    private static final void loadStageAssets(int progress) {
        if (_DD9 != Config.keys[9]) {
            return;
        }
        // Loading steps by 5, so these blocks first run at progress 25, 45 and 65, and the null
        // tests keep each to a single run.
        if (progress > 20 && screens == null) {
            // Saved settings and coins are read before the panels are built, so the panels start
            // from stored values.
            loadProgress();
            loadGame();
            try {
                a.b_3();
            } catch (IOException ignored) {
            }
            boardScreen = e.a_16();
            listScreen = e.a_15();
            registerOptions();
            // 27 slots cover panel ids 0 to 26.
            screens = new m[27];
            screenTargets = new int[27];
            m.a(new a(a.a(new int[]{65572, 65596}), true),
                    new a(a.a(new int[]{65570, 65590}), true));
            buildMenus();
        }
        if (progress > 40 && images == null) {
            images = new Image[2];
            images[0] = e.a_7(65554);
            defaultIcon = new a(a.a(393252), true);
        }
        if (progress > 60 && backBuffer == null) {
            backBuffer = Image.createImage(e.e(), e.a());
            loadHudIcons();
            sunSprite = new a(a.a(131122), true);
            cloudSprite = new a(a.a(131128), true);
            topSprite = new a(a.a(327818), true);
            // images[1] is only filled here, after images was created in the step at 45.
            images[1] = a.a(131171, 0, 1);
            overlaySprite = new a(a.a(327778), true);
            itemCounts = new int[5];
        }
    }

    /**
     * Sets up the start/profile menus from the current mode.
     */
    private static final void buildMenus() {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        // Panel 0 is built only when e.a_5() has several rows, with one item per row and target
        // 100.
        if (e.a_5().length > 1) {
            menuEntries = e.a_5();
            screens[0] = (m) d.a().a_3();
            screens[0].a(0, menuEntries.length, 3);
            screens[0].c(16777215, 16777215);
            screens[0].a_4 = 0;
            screens[0].a(0, 0);
            for (int i = 0; i < menuEntries.length; i++) {
                screens[0].a(i, 0, menuEntries[i][0], 100);
            }
            screens[0].b(e.e(), e.a());
        }
        // Panel 1 is rebuilt on each call, with an icon row and text 170.
        screens[1] = (m) d.a().a_3();
        screens[1].a(1, 2, 3);
        screens[1].c(16777215, 16777215);
        screens[1].a_4 = 0;
        screens[1].a(2, 0);
        screens[1].a(7, 1);
        a cover = new a(a.a(393245), false);
        screens[1].a(0, 1, null, cover, -1);
        screens[1].a(1, 1, e.a_10(170), -1);
        screens[1].b(e.e(), e.a());
    }

    private static final void buildPanel2(int progress) {
        if (_DD13 != Config.keys[13]) {
            return;
        }
        // Panel 2 item targets: 114 list screen, 107 MapScreen, 102 board, panels 6, 9 and 10, and
        // 103 and 104 when e.b_6(5) and e.b_6(6) are non-null. Row 0 stays empty when
        // listScreen.a_5() is null.
        if (progress > 10 && screens[2] == null) {
            screens[2] = (m) d.a().a_3();
            screens[2].a(0, 9, 0);
            screens[2].a(null, new a(a.a(327781), true), 1);
            screens[2].a(0, 0);
            screens[2].a(6, 1);
            a wallet = new a(a.a(new int[]{65578, 65578, 65578}), false);
            String userLabel = listScreen.a_5();
            if (userLabel != null) {
                screens[2].a(0, 0, userLabel, wallet, 114);
            }
            a findFriends = new a(a.a(new int[]{65580, 65580, 65580}), false);
            screens[2].a(1, 0, e.a_10(30), findFriends, 107);
            a multiplayer = new a(a.a(new int[]{65576, 65576, 65576}), false);
            // Row 2 shows text 195 or 31, depending on e.b_6(3).
            if (e.b_6(3) != null) {
                screens[2].a(2, 0, e.a_10(195), multiplayer, 102);
            } else {
                screens[2].a(2, 0, e.a_10(31), multiplayer, 102);
            }
            a salon = new a(a.a(new int[]{65566, 65566, 65566}), false);
            screens[2].a(3, 0, e.a_10(32), salon, 6);
            a hwSalon = new a(a.a(new int[]{65594, 65594, 65594}), false);
            screens[2].a(4, 0, e.a_10(38), hwSalon, 9);
            a zizz = new a(a.a(new int[]{65578, 65578, 65578}), false);
            if (e.b_6(5) != null) {
                screens[2].a(5, 0, e.a_10(187), zizz, 103);
            }
            if (e.b_6(6) != null) {
                a myGirl = new a(a.a(new int[]{65568, 65568, 65568}), false);
                screens[2].a(6, 0, e.a_10(190), myGirl, 104);
            }
            a stats = new a(a.a(new int[]{65562, 65562, 65562}), false);
            screens[2].a(7, 0, e.a_10(43), stats, 10);
            screens[2].a_7 = new a(a.a(262299), true);
            screens[2].b(e.e(), e.a());
        }
    }

    private static final void buildPanels3to9(int progress) {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        // Above 30, panels 3 to 5 are built. Panel 4 is always rebuilt here, and panel 5 only when
        // missing.
        if (progress > 30 && screens[3] == null) {
            screens[3] = (m) d.a().a_3();
            screens[3].a(1, 1, 0);
            screens[3].a(2, 0);
            screens[3].a(7, 1);
            screens[3].a(0, 1, e.a_10(35), -1);
            screens[3].b(e.e(), e.a());
            screens[4] = (m) d.a().a_3();
            // Panels 4 and 5 return to 2 on command 5. Panel 4's item 106 resumes, and panel 5's
            // items 113 and 115 resume without re-initialising or open help.
            screenTargets[4] = 2;
            screens[4].a(0, 3, 0);
            screens[4].a(e.a_10(180), (Image) null, 1);
            screens[4].a(0, 0);
            screens[4].a(13, 1);
            a info = new a(a.a(new int[]{65582, 65582, 65582}), false);
            screens[4].a(0, 0, e.a_10(47), info, 106);
            setupScreen(screens[4]);
            screens[4].b(e.e(), e.a());
            if (screens[5] == null) {
                screens[5] = (m) d.a().a_3();
                screenTargets[5] = 2;
                screens[5].a(0, 3, 0);
                screens[5].a(e.a_10(180), (Image) null, 1);
                screens[5].a(0, 0);
                screens[5].a(13, 1);
                a qm = new a(a.a(new int[]{65580, 65580, 65580}), false);
                screens[5].a(0, 0, e.a_10(47), qm, 113);
                screens[5].a(1, 0, e.a_10(40), qm, 115);
                setupScreen(screens[5]);
                screens[5].b(e.e(), e.a());
            }
        }
        // Above 50, this builds panel 6, panel 7 when there are several profiles, and the help
        // list panel 9, whose items 11 to 16 open the help text panels.
        if (progress > 50 && screens[6] == null) {
            screens[6] = (m) d.a().a_3();
            screenTargets[6] = 2;
            screens[6].a(0, 5, 0);
            screens[6].a(e.a_10(32), (Image) null, 1);
            screens[6].a(0, 0);
            screens[6].a(5, 1);
            setupScreen(screens[6]);
            if (e.a_5().length > 1) {
                a versus = new a(a.a(new int[]{65598, 65598, 65598}), false);
                // Row 3 appears only with several profiles and opens panel 7; row 4 opens panel
                // 20.
                screens[6].a(3, 0, e.a_10(33), versus, 7);
            }
            a retro = new a(a.a(new int[]{65592, 65592, 65592}), false);
            screens[6].a(4, 0, e.a_10(41), retro, 20);
            screens[6].b(e.e(), e.a());
            if (e.a_5().length > 1) {
                String[][] profiles = e.a_5();
                screens[7] = (m) d.a().a_3();
                screenTargets[7] = 6;
                screens[7].a(0, profiles.length, 0);
                screens[7].a(e.a_10(33), (Image) null, 1);
                screens[7].a(0, 0);
                screens[7].a(5, 1);
                for (int i = 0; i < profiles.length; i++) {
                    screens[7].a(i, 0, profiles[i][0], 101);
                }
                screens[7].b(e.e(), e.a());
            }
            screens[9] = (m) d.a().a_3();
            screenTargets[9] = 2;
            screens[9].a(0, 6, 0);
            screens[9].a(e.a_10(38), (Image) null, 1);
            a scratch = new a(a.a(new int[]{65594, 65594, 65594}), false);
            screens[9].a(0, 0, e.a_10(39), scratch, 11);
            screens[9].a(1, 0, e.a_10(55), scratch, 12);
            screens[9].a(2, 0, e.a_10(53), scratch, 13);
            screens[9].a(3, 0, e.a_10(52), scratch, 14);
            screens[9].a(4, 0, e.a_10(54), scratch, 15);
            screens[9].a(5, 0, e.a_10(40), scratch, 16);
            screens[9].a(0, 0);
            screens[9].a(5, 1);
            screens[9].b(e.e(), e.a());
        }
    }

    private static final void buildPanels11to26(int progress) {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        if (progress > 70 && screens[11] == null) {
            // Help text panels 11 to 16 each get a title and a body text id, and each returns to
            // panel 9.
            for (int i = 11; i <= 16; i++) {
                screens[i] = (m) d.a().a_3();
                screenTargets[i] = 9;
                screens[i].a(1, 1, 0);
                screens[i].a(5, 0);
                int titleId = -1;
                int bodyId = -1;
                if (i == 11) {
                    titleId = 39;
                    bodyId = 156;
                } else if (i == 12) {
                    titleId = 55;
                    bodyId = 161;
                } else if (i == 13) {
                    titleId = 53;
                    bodyId = 159;
                } else if (i == 14) {
                    titleId = 52;
                    bodyId = 158;
                } else if (i == 15) {
                    titleId = 54;
                    bodyId = 160;
                } else if (i == 16) {
                    titleId = 40;
                    bodyId = 157;
                }
                screens[i].a(e.a_10(titleId), (Image) null, 1);
                screens[i].a(0, 1, e.a_10(bodyId), -1);
                screens[i].b(e.e(), e.a());
            }
        }
        // Above 90, this builds stats panel 10, the dialog panels 17, 18, 19 and 25 (only when 17
        // is missing), panels 20 and 26, and the new-game panels 23 and 24.
        if (progress > 90 && screens[10] == null) {
            screens[10] = (m) d.a().a_3();
            screens[10].a(1, 3, 0);
            screens[10].a(e.a_10(43), (Image) null, 1);
            // Text 45 or 44 depending on e.b_6(10), the same test saveProgress uses.
            if (e.b_6(10) != null) {
                screens[10].a(0, 1, e.a_10(45), -1);
            } else {
                screens[10].a(0, 1, e.a_10(44), -1);
            }
            a emptiness = new a(a.a(131178), false);
            screens[10].a(1, 1, null, emptiness, -1);
            screens[10].a(2, 1, e.a_10(46), -1);
            screens[10].a(5, 0);
            screenTargets[10] = 2;
            screens[10].b(e.e(), e.a());
            if (screens[17] == null) {
                screens[17] = (m) d.a().a_3();
                screens[17].a(2, 4, 1);
                screens[17].a(0, 1, e.a_10(89), -1);
                screens[17].a(1, 1, null, null, -1);
                screens[17].a(2, 1, "", -1);
                screens[17].a(3, 1, e.a_10(90), -1);
                screens[17].a(1, 0);
                // Dialog panels are sized to 92 and 60 percent; for example, 240 and 320 give 220
                // and 192.
                screens[17].b(e.e() * 92 / 100, e.a() * 60 / 100);
                screens[18] = (m) d.a().a_3();
                screens[18].a(2, 1, 1);
                screens[18].a(0, 1, e.a_10(92), -1);
                screens[18].a(2, 0);
                screens[18].a(7, 1);
                screens[18].b(e.e() * 92 / 100, e.a() * 60 / 100);
                screens[25] = (m) d.a().a_3();
                screens[25].a(2, 1, 1);
                screens[25].a(0, 1, e.a_10(91), -1);
                screens[25].a(2, 0);
                screens[25].a(7, 1);
                screens[25].b(e.e() * 92 / 100, e.a() * 60 / 100);
                screens[19] = (m) d.a().a_3();
                screens[19].a(2, 2, 1);
                screens[19].a(0, 1, null, null, -1);
                screens[19].a(1, 1, "", -1);
                screens[19].a(1, 0);
                screens[19].b(e.e() * 92 / 100, e.a() * 60 / 100);
            }
            screens[20] = (m) d.a().a_3();
            screens[20].a(1, 1, 0);
            screens[20].a(e.a_10(41), (Image) null, 1);
            screens[20].a(0, 1, e.a_10(42), -1);
            screens[20].a(2, 0);
            screens[20].a(7, 1);
            screenTargets[20] = 6;
            screens[20].b(e.e(), e.a());
            screens[26] = (m) d.a().a_3();
            screens[26].a(1, 1, 0);
            screens[26].a(0, 1, e.a_10(162), -1);
            screens[26].a(2, 0);
            screens[26].a(7, 1);
            screens[26].b(e.e(), e.a());
            screens[23] = (m) d.a().a_3();
            screens[23].a(2, 1, 1);
            screens[23].a(0, 1, e.a_10(74), -1);
            screens[23].a(1, 0);
            screens[23].b(e.e() * 92 / 100, e.a() * 60 / 100);
            screens[24] = (m) d.a().a_3();
            screens[24].a(1, 1, 0);
            screens[24].a(0, 1, e.a_10(75), -1);
            screens[24].a(1, 0);
            screens[24].b(e.e(), e.a());
        }
        // Runs on every call, even when nothing was built.
        e.b_3();
    }

    private static final void setupScreen(m screen) {
        if (_DD11 != Config.keys[11]) {
            return;
        }
        // Adds row 2 with the current e.d() and target 105. handleCurrentScreen handles that
        // setting and keeps it equal across panels 4, 5 and 6.
        a coverA = new a(a.a(new int[]{65560, 65560, 65600}), false);
        screen.a(2, e.a_10(167), coverA, e.d(), 5, 105);
    }

    /**
     * Marks the one-shot screen bit for the given help screen, shows its
     * dialog on first use (or when a bonus is pending), and returns whether
     * a dialog is now open.
     *
     * @param screenId Help screen to unlock.
     */
    public static final boolean tryAction(int screenId) {
        if (_DD11 != Config.keys[11]) {
            return false;
        }
        // With && binding before ||, the test reads (!pending and bit clear) or bonusPending.
        // Normally each help shows once and never over another dialog, but an armed bonus always
        // shows. Example: tryAction(11) on a first run shows text 70 and sets bit 2048. Index 16
        // uses MapScreen.iconSprites[8].
        if (!pending && (unlockMask & (1 << screenId)) == 0 || bonusPending) {
            a icon = defaultIcon;
            if (screenId == 16) {
                icon = MapScreen.iconSprites[8];
            }
            showDialog(bitForScreen[screenId], icon);
            unlockMask |= 1 << screenId;
            // The new bit is marked for saving in the game record.
            a_16[7] = 1;
        }
        // Returns pending, which is also true when another dialog was already open.
        return pending;
    }

    /**
     * Displays a modal dialog with the given body text and optional icon.
     *
     * @return Whether a dialog is now open.
     */
    public static final boolean showDialog(int textId, a icon) {
        if (_DD12 != Config.keys[12]) {
            return false;
        }
        // Row 0 gets the icon and row 1 the text. Sizing and b() ready the panel before pending
        // routes keys and updates to it.
        screens[19].a(0, 1, null, icon, -1);
        screens[19].a(1, 1, e.a_10(textId), -1);
        screens[19].b(e.e() * 92 / 100, e.a() * 60 / 100);
        screens[19].b();
        pending = true;
        return pending;
    }

    /**
     * True once every prize slot has been claimed across the four wheels.
     */
    public static final boolean hasExtra() {
        if (_DD12 != Config.keys[12]) {
            return false;
        }
        // Each check needs all seven bits of a wheel's group.
        if ((unlocks & unlockMasks[0]) != unlockMasks[0]) {
            return false;
        }
        if ((unlocks & unlockMasks[1]) != unlockMasks[1]) {
            return false;
        }
        if ((unlocks & unlockMasks[2]) != unlockMasks[2]) {
            return false;
        }
        return (unlocks & unlockMasks[3]) == unlockMasks[3];
    }

    private static final void loadWheelIcons(int progress) {
        if (_DD9 != Config.keys[9]) {
            return;
        }
        // Runs from progress 25. Indices 0 to 3 are drawn as the wheels and 4 and 5 beside them; 6
        // to 33 match the unlock bit numbers.
        if (progress > 20 && b_8 == null) {
            wheelIndex = 0;
            int[] wheelIds = new int[]{
                    131181, 262329, 262257, 262226, 131192, 131180,
                    262360, 262354, 262374, 262366, 262395, 262388,
                    262401, 262306, 262284, 262269, 262187, 262282,
                    262186, 262188, 262320, 262311, 262340, 262238,
                    262265, 262283, 262256, 262303, 262308, 262305,
                    262304, 262352, 262353, 262339};
            b_8 = new a[wheelIds.length];
            for (int i = 0; i < b_8.length; i++) {
                b_8[i] = new a(a.a(wheelIds[i]), true);
            }
        }
    }

    /**
     * Frees previously loaded wheel icons.
     */
    private static final void releaseWheelIcons() {
        if (_DD13 != Config.keys[13]) {
            return;
        }
        // Each sprite is disposed before the array is dropped, so a later visit to state 14 loads
        // them again.
        if (b_8 != null) {
            for (int i = 0; i < b_8.length; i++) {
                b_8[i].dispose();
            }
        }
        b_8 = null;
    }

    /**
     * Picks a random prize from a random tier up to the current one.
     */
    private static final a pickRandomSprite() {
        if (_DD10 != Config.keys[10]) {
            return null;
        }
        a result = null;
        // Three steps of c_6 = (c_6 + 1) * -1644122275, wrapping in 32 bits.
        c_6++;
        c_6 *= -1644122275;
        c_6++;
        c_6 *= -1644122275;
        c_6++;
        c_6 *= -1644122275;
        int roll = c_6;
        // The unsigned shift keeps roll non-negative, so the modulo gives 0 to difficulty.
        roll >>>= 15;
        int tries = 0;
        // Example: tier 2 and roll 7 give wheel 7 % 3 = 1. While recordPick returns null, the loop
        // tries the next wheel, up to four times.
        while (tries < 4 && (result = recordPick(roll %= difficulty + 1, -1L)) == null) {
            roll++;
            tries++;
        }
        return result;
    }

    /**
     * Rolls the next prize from a wheel.
     *
     * @param wheelIndex Wheel used.
     * @param slotIndex  Slot forced (0..6) or -1 for random.
     * @return Prize icon.
     */
    public static final a recordPick(int wheelIndex, long slotIndex) {
        if (_DD10 != Config.keys[10]) {
            return null;
        }
        // prizeCoins is set by wheel to 10, 20, 30 or 40. Any index other than 0 to 2 uses the
        // last group.
        long groupStart = 0L;
        long slotCount = 7L;
        int[] ids;
        switch (wheelIndex) {
            case 0:
                groupStart = e_4;
                ids = new int[]{
                        327808, 327757, 327814, 327806, 327816,
                        327812, 327810};
                prizeCoins = 10;
                break;
            case 1:
                groupStart = f_2;
                ids = new int[]{
                        262181, 262184, 262160, 262162, 262156, 196634, 196618};
                prizeCoins = 20;
                break;
            case 2:
                groupStart = g_3;
                ids = new int[]{
                        131157, 131162, 131155, 131166, 131164, 131160, 131152};
                prizeCoins = 30;
                break;
            default:
                groupStart = h_2;
                ids = new int[]{
                        131140, 131142, 131148, 131150, 131146, 131135, 131144};
                prizeCoins = 40;
                break;
        }
        if (slotIndex == -1L) {
            c_6++;
            c_6 *= -1644122275;
            // c_6 >>> 12 is non-negative, so the slot is 0 to 6; for example, 100 gives 2.
            slotIndex = (c_6 >>> 12) % slotCount;
        }
        if (slotIndex != -1L) {
            prizeSlot = (int) slotIndex;
            prizeWheel = wheelIndex;
            // Example: wheel 1, slot 2 sets bit 13 + 2 = 15. A prize already held leaves unlocks
            // unchanged but is still returned. A forced slot outside 0 to 6 makes the ids lookup
            // throw.
            unlocks |= 1L << (groupStart + slotIndex);
            return new a(a.a(ids[(int) slotIndex]), true);
        }
        return null;
    }

    private static final void drawWheel(Graphics g) {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        int wheel;
        long slot;
        // slot is the wheel's first unlock bit, and the same numbers serve as b_8 indices.
        switch (wheelIndex) {
            case 0:
                wheel = 0;
                slot = e_4;
                break;
            case 1:
                wheel = 1;
                slot = f_2;
                break;
            case 2:
                wheel = 2;
                slot = g_3;
                break;
            default:
                wheel = 3;
                slot = h_2;
        }
        long endSlot = slot + 7L;
        a icon = b_8[wheel];
        // barW is 60 percent of what icon.f() leaves of e.e(). Two side strips of that size sit at
        // the edges and a middle strip fills the rest. Example: 240 and 100 give 84, side strips
        // at 0 and 156, and a middle strip 72 wide.
        int barW = (e.e() - icon.f()) * 6 / 10;
        m.a(g, 0, 0, barW, e.a(), 4005888, 11361280, 2);
        m.a(g, e.e() - barW, 0, barW, e.a(), 4005888, 11361280, 2);
        m.a(g, barW, 0, e.e() - barW * 2, e.a(), 5779200, 16418304, 2);
        icon.a(g, e.e() / 2, e.a() / 2);
        // b_8[4] shows only when there is a wheel to the left, and b_8[5] only when there is one
        // to the right.
        if (wheelIndex > 0) {
            b_8[4].a(g, (e.e() - icon.f()) / 4, e.a() / 2);
        }
        if (wheelIndex < 3) {
            b_8[5].a(g, e.e() - (e.e() - icon.f()) / 4, e.a() / 2);
        }
        // Each collected prize of this wheel is drawn at the centre, over the wheel icon.
        for (long i = slot; i < endSlot; i++) {
            if ((unlocks & 1L << (int) i) != 0L) {
                b_8[(int) i].a(g, e.e() / 2, e.a() / 2);
            }
        }
    }

    public void onPause() {
        if (_DD12 != Config.keys[12]) {
            return;
        }
        super.pauseGame();
    }

    public void onStart() throws MIDletStateChangeException {
        if (_DD10 != Config.keys[10]) {
            return;
        }
        super.startGame();
    }
}
