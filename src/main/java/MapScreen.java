/*
 * Runs the map screen of the carnival game. Map data is read from a resource stream into a tile
 * byte grid, packed sprite cells, up to seven touchable objects and ten event zones. Each frame,
 * update moves the player with collision sliding, finds touched objects and event zones, and
 * drives a menu state machine. render then draws a wrap-around tile buffer, the cells in Y order
 * with the player, and any active menu, and renderHud draws the top banner. Everything is static
 * shared state. loadByProgress must have reached 100 before generateLevel, because buildMenus
 * reads iconSprites and createMapImage reads tileMap.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图页面
 */
public final class MapScreen
{
    /** 主角各方向精灵的资源ID */
    private static final int[] cursorIds = new int[] {
        131202, 262177, 131202, 262164, 131215
    };

    /** 显示宽度 */
    private static int viewWidth;

    /** 显示高度 */
    private static int viewHeight;
    
    /** 地图上主角的x坐标 */
    private static int posX = -1;
    
    /** 地图上主角的y坐标 */
    private static int posY = -1;

    /** 移动时主角临时的x坐标，如果没有碰撞则采用，否则保持原位置 */
    private static int probeX;
    
    /** 移动时主角临时的y坐标，如果没有碰撞则采用，否则保持原位置 */
    private static int probeY;
    
    /** 主角在屏幕上的x坐标 */
    private static int markX;
    
    /** 主角在屏幕上的y坐标 */
    private static int markY;

    /** 移动方向：小于0为停止，1~4为四个移动方向 */
    private static int moveMode;

    /** 主角各方向的精灵 */
    private static a[] cursors;
    
    /** Icon精灵 */
    public static a[] iconSprites;
    
    /**
     * 当前页面阶段<br>
     * <code>-1 : 在地图上移动</code><br>
     * <code> 0~6 : 主菜单选项或地图物体对应的阶段</code><br>
     * <code> 7 : 显示主菜单</code><br>
     * <code> 8 : 显示事件结果</code>
     */
    public static int state;

    /** 所有使用的菜单列表 */
    public static m[] menus;
    
    /** 当前激活的菜单索引 */
    private static int menuIndex;

    /** 确认键已按下，等待处理 */
    private static boolean stepPending;

    /** rng */
    private static Random rng;

    /** 计时器 */
    private static int frameClock;

    /** 定时器 */
    private static int timer;

    /** 进入阶段4时是否已触发特殊动作（此时不显示菜单） */
    private static boolean bonusOpen;

    /** 各类地图物体的提示文字ID */
    private static final int[] labelIds = new int[] {
        55, 53, 52, 54, 50, 49, 51
    };
    
    /** [难度][物体类型] */
    private static final int[][] levelCounts = new int[][] {
        {
            2, 2, 1, 2, 0, 0, 1
        }, {
            3, 3, 1, 3, 0, 0, 2
        }, {
            5, 5, 1, 5, 0, 0, 3
        }, {
            7, 7, 1, 7, 0, 0, 5
        }
    };
    
    /** [难度类型][大类别] */
    private static final int[][] bonusNames = new int[][] {
        {
            99, 94, 98, 95, 96, 97, 93
        }, {
            100, 101, 102, 103, 104, 105, 106
        }, {
            114, 115, 116, 117, 118, 119, 120
        }, {
            107, 108, 109, 110, 111, 112, 113
        }
    };
    
    /** [难度类型][大类别] */
    private static final int[][] bonusSpriteIds = new int[][] {
        {
            327808, 327757, 327814, 327806, 327816, 327812, 327810
        }, {
            262181, 262184, 262160, 262162, 262156, 196634, 196618
        }, {
            131157, 131162, 131155, 131166, 131164, 131160, 131152
        }, {
            131140, 131142, 131148, 131150, 131146, 131135, 131144
        }
    };

    /** Object精灵ID */
    private static final int[] tileSpriteIds = new int[] {
        196641, 196633, 262309, 262183, 262267, 262307, 262209, 262337,
        262349, 262327, 262218, 262297, 327689, 327690, 262321, 262343,
        262189, 262194, 262200, 262277, 262246, 262251, 262220, 262243,
        262213, 262239, 262285, 262312, 262316, 196644, 131216
    };
    
    /**
     * Sprite kinds, meaning indices into tileSpriteIds and tileSprites, from which generateLevel
     * picks one at random when an event's placement group is 1. Every value is below 31, the
     * length of tileSpriteIds.
     */
    private static final int[] typeOneIds = new int[] { 14, 15, 16, 17, 21, 26, 27, 28 };
    /**
     * Sprite kinds picked for event placement group 2.
     */
    private static final int[] typeTwoIds = new int[] { 22, 24 };
    /**
     * Sprite kinds picked for event placement group 3.
     */
    private static final int[] typeThreeIds = new int[] { 19, 20, 25 };

    /** Object选中精灵ID */
    private static final int[] highlightIds = new int[] {
        131194, 196627, 196636, 196620, 262351, 262289, 262270
    };

    /** Icon精灵ID */
    private static final int[] iconIds = new int[] {
        327698, 327745, 327707, 327736, 327889, 393217, 393250, 393247,
        393254, 393261, 393258, 393256, 393263, 393259
    };

    /** 各个碰撞触发事件对应的提示ID */
    private static final int[][] eventTable = new int[][] {
        // 第一项是事件类型{0:无|1:随机|2:加积分|3:得到道具|4:扣积分}；第二项是放置的物体组{0:不放置|1|2|3}；第三项是文本ID；第四项是Icon编号(-1为无)；
        {
            1, 0, 129, -1
        }, {
            3, 0, 130, 5
        }, {
            4, 0, 131, 7
        }, {
            2, 0, 132, 4
        }, {
            4, 0, 133, 6
        }, {
            3, 3, 134, 12
        }, {
            0, 1, 139, 9
        }, {
            0, 2, 141, 10
        }, {
            0, 2, 145, 11
        }, {
            0, 2, 146, 10
        }, {
            0, 2, 147, 11
        }, {
            0, 3, 151, 13
        }, {
            0, 3, 152, 12
        }, {
            0, 3, 153, 13
        }, {
            0, 3, 154, 12
        }
    };

    /** 实况地图 */
    private static byte[] tileMap;

    /** 地图尺寸:X */
    public static int mapWidth;
    
    /** 地图尺寸:Y */
    public static int mapHeight;

    /** Tile贴图 */
    private static Image tileSheet;

    /*
     * 每项: X(31-24)|Y(23-16)|类型(15-8, 255为空, 31为随机放置的物体)|类型为31时的精灵编号(7-0)
     */
    /** Tile簇信息 */
    public static int cells[];

    /** Tile簇长度 */
    private static int cellCount;
    
    /** 所有Tile簇的精灵，没加载的值为NULL */
    private static a[] tileSprites;
    
    /** 地图物体被触碰时的精灵 */
    private static a[] highlightSprites;
    
    /** 地图物体数据，每项4个int：x、y、半径、类型 */
    private static int[] objects;

    /** 触碰到的物体的索引，-1重置 */
    private static int hitIndex;

    /** 上一帧触碰到的物体索引，-10表示重置 */
    private static int prevHitIndex;

    /** 所有特殊区域，每项3个int：x、y、半径 */
    private static int[] zoneData;
    
    /** 随机事件，每项2个int：区域索引(-1为已触发)、事件索引 */
    private static int[] zoneSlots;

    /** 地图缓冲图片 */
    public static Image mapImage;
    
    /** 地图小贴图 */
    private static Image[] tileImages;

    /** 缓冲区宽 */
    private static int bufferTilesW;
    
    /** 缓冲区高 */
    private static int bufferTilesH;

    /** 缓冲区对应的地图Tile坐标 */
    private static int bufferOriginX;
    
    /** 缓冲区对应的地图Tile坐标 */
    private static int bufferOriginY;

    /** 相机所在地图坐标 */
    private static int camX;
    
    /** 相机所在地图坐标 */
    private static int camY;

    /**
     * Sum of the delta values passed to updateMenu. Nothing else in this class reads it.
     */
    public static int elapsed;

    /**
     * Each method returns early, or returns 0 or false, unless its guard field equals the matching
     * Config.keys entry: guardA with index 14, guardB with 15, guardC with 16 and guardD with 17.
     */
    public static int guardA = 10677;
    public static int guardB = 21832;
    public static int guardC = 56763;
    public static int guardD = 18611;

    /**
     * 提示弹框
     */
    private static void showTip()
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        // Twenty-seven string IDs, one of which is chosen uniformly through randomInt(27).
        int[] ids = new int[] {
            2, 3, 4, 5, 6, 
            7, 8, 9, 10, 11, 
            12, 13, 14, 15, 16, 
            17, 18, 19, 20, 21, 
            22, 23, 24, 25, 26, 
            27, 28
        };
        // Row 1 of the hint menu is overwritten on every call, so only the latest tip shows. The
        // size matches every other menu: 92% of screen width and 60% of height, so a 240x320
        // screen gives 220x192 after integer division.
        menus[4].a(1, 1, e.a_10(ids[randomInt(ids.length)]), -1);
        menus[4].b(e.e() * 92 / 100, e.a() * 60 / 100);
    }

    /**
     * 
     * 各个碰撞触发事件
     * @param eventIndex 事件在eventTable中的索引
     */
    private static void applyEvent(int eventIndex)
    {
        if (guardC != Config.keys[16]) {
            return;
        }
        // Columns of an eventTable row: 0 is the event kind, 2 the text ID and 3 the icon index.
        // Column 1 is used only by generateLevel.
        int textId = eventTable[eventIndex][2];
        int kind = eventTable[eventIndex][0];
        int iconId = eventTable[eventIndex][3];
        // Rows 2 and 3 and the icon cell are cleared first, so text from an earlier event never
        // stays in menu 9 when this event fills fewer rows.
        menus[9].a(1, 1, e.a_10(textId), -1);
        menus[9].a(2, 1, "", -1);
        menus[9].a(3, 1, "", -1);
        menus[9].a(0, 1, null, null, -1);

        // if the item is random.
        if (kind == 1) {
            // A random event becomes points with icon 4, or an item with icon 5 when
            // randomInt(1000) is odd. That is 500 of the 1000 values, so each outcome has an even
            // chance.
            kind = 2;
            iconId = 4;
            if (randomInt(1000) % 2 == 1) {
                kind = 3;
                iconId = 5;
            }
        }
        // Kind 0, and any value not listed, leaves only the event text and the optional icon.
        int value;
        switch (kind) {
        default:
            break;
        case 2: // receive points
            // randomInt(9) yields 0..8, so between 2 and 10 points are added straight to
            // DCCarnival.points.
            value = 2 + randomInt(9);
            String text = e.a(e.a_10(122), new String[] {
                "+" + value
            });
            menus[9].a(2, 1, e.a_10(121), -1);
            menus[9].a(3, 1, text, -1);
            DCCarnival.points += value;
            break;
        case 3: // receive an item
            // Item name IDs, indexed in parallel with DCCarnival.itemCounts, which must therefore
            // hold at least five entries.
            int[] ids = new int[] {
                123, 124, 125, 126, 127
            };
            int index = randomInt(ids.length);
            value = 1;
            // Item index 3 grants five units at once; the other items grant one.
            if (index == 3) {
                value = 5;
            }
            DCCarnival.itemCounts[index] += value;
            menus[9].a(2, 1, e.a_10(121), -1);
            menus[9].a(3, 1, e.a_10(ids[index]), -1);
            break;
        case 4: // deduct points
            // Deductions are 2..10 points, except event row 4, which takes 2..5 through
            // randomInt(4). Removal goes through DCCarnival.deduct rather than direct subtraction.
            value = 2 + randomInt(9);
            if (eventIndex == 4) {
                value = 2 + randomInt(4);
            }
            String format = e.a(e.a_10(122), new String[] {
                "-" + value
            });
            // Only row 3 is written here, so row 2 keeps the empty text set above.
            menus[9].a(3, 1, format, -1);
            DCCarnival.deduct(value);
            break;
        }
        // An icon index of -1 leaves the icon cell cleared, as for row 0 of eventTable.
        if (iconId >= 0) {
            menus[9].a(0, 1, null, iconSprites[iconId], -1);
        }
        menus[9].b(e.e() * 92 / 100, e.a() * 60 / 100);
        // Switching to state 8 with menu 9 hands input to the result dialog. stopMove keeps a held
        // direction from moving the player once the dialog closes.
        state = 8;
        menuIndex = 9;
        stopMove();
        refreshMenu();
    }

    /**
     * 按加载进度分步加载地图资源。
     * 
     * @param progress 加载进度，取值0~100
     */
    public static void loadByProgress(int progress)
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        // Each step runs once, when progress passes its threshold while its target is still null.
        // Calls with rising progress therefore spread the loading, and one call with 100 does
        // every remaining step in order. The thresholds are 20 for the map, 40 for tile sprites,
        // 60 for cursors, 70 for highlights and 80 for icons.
        if (progress > 20 && tileMap == null) {
            // Mode 0 passes no extra offset to loadMap's header skip, so the first header entry is
            // used.
            loadMap(e.openStream(65536), 0);
        }
        if (progress > 40 && tileSprites == null) {
            initTileSprites();
        }
        int i;
        // One cursor sprite per moveMode value 0..4. drawCells indexes them with
        // Math.abs(moveMode).
        if (progress > 60 && cursors == null) {
            cursors = new a[cursorIds.length];
            for (i = 0; i < cursorIds.length; i++) {
                cursors[i] = new a(a.a(cursorIds[i]), true);
            }
        }
        if (progress > 70 && highlightSprites == null) {
            highlightSprites = new a[highlightIds.length];
            for (i = 0; i < highlightIds.length; i++) {
                highlightSprites[i] = new a(a.a(highlightIds[i]), true);
            }
        }
        // Icons have to be loaded before generateLevel, because buildMenus and applyEvent index
        // iconSprites directly.
        if (progress > 80 && iconSprites == null) {
            iconSprites = new a[iconIds.length];
            for (i = 0; i < iconIds.length; i++) {
                iconSprites[i] = new a(a.a(iconIds[i]), true);
            }
        }
    }

    /**
     * Frees everything loadByProgress and generateLevel created. A null cells array means nothing
     * is loaded, so a second call does nothing.
     */
    public static void unloadAssets()
    {
        if (guardB != Config.keys[15]) {
            return;
        }
        if (cells == null) {
            return;
        }
        int i;
        // Once cells is non-null, the loops below expect tileSprites, cursors, highlightSprites
        // and iconSprites to be non-null as well.
        cells = null;
        objects = null;
        zoneData = null;
        tileMap = null;
        // Nulling mapImage lets createMapImage build a new buffer on the next setViewport.
        // tileSheet, rng and posX are kept, so a reload reuses the sheet and the player keeps its
        // position.
        mapImage = null;
        tileImages = null;
        for (i = 0; i < tileSprites.length; i++) {
            if (tileSprites[i] != null) {
                tileSprites[i].dispose();
            }
        }
        tileSprites = null;
        for (i = 0; i < cursors.length; i++) {
            cursors[i].dispose();
        }
        cursors = null;
        for (i = 0; i < highlightSprites.length; i++) {
            highlightSprites[i].dispose();
        }
        highlightSprites = null;
        for (i = 0; i < iconSprites.length; i++) {
            iconSprites[i].dispose();
        }
        iconSprites = null;
        // With menus null, the next buildMenus call creates all ten menus again.
        menus = null;
    }

    /**
     * Only state -1 and the menu states 4, 6, 7 and 8 react to keys. The other states ignore input
     * here.
     */
    public static void onKeyEvent(int key, int event)
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        if (state == -1) { // 在地图上移动时，按键控制主角
            if (event == 0) { // 按下
                // Actions 50, 56, 52 and 54 set moveMode to 1, 2, 3 and 4; action 53 queues a
                // confirm that advanceState handles on the next update.
                int idx = e.a_9(key);
                switch (idx) {
                default:
                    break;
                case 50:
                    moveMode = 1;
                    break;
                case 52:
                    moveMode = 3;
                    break;
                case 53:
                    stepPending = true;
                    break;
                case 54:
                    moveMode = 4;
                    break;
                case 56:
                    moveMode = 2;
                    break;
                }
            } else if (event == 1) { // 松开
                int idx = e.a_9(key);
                switch (idx) {
                default:
                    break;
                case 50:
                case 52:
                case 54:
                case 56:
                    // On release the direction becomes negative instead of 0. updatePosition moves
                    // only when moveMode > 0, while drawCells still shows cursors[abs(moveMode)]
                    // facing the last direction. Releasing any direction key stops movement, even
                    // if another one is still held.
                    moveMode = -Math.abs(moveMode);
                    break;
                }
            } else if (event == 3) {
                // Event code 3 with key 0 or 100 queues the same confirm as action 53.
                if (key == 0 || key == 100) {
                    stepPending = true;
                }
            }
        } else if (state == 7 || state == 6 || state == 4 || state == 8) {
            // Key events go only to the active menu. In states 0 to 3 and 5 no menu is active, so
            // keys are dropped.
            menus[menuIndex].handleKey(key, event);
        }
    }

    /**
     * Stop scroll the map.
     * 
     */
    private static final void stopMove()
    {
        if (guardD != Config.keys[17]) {
            return;
        }
        // This matches a key release: movement stops but the facing is kept. Clearing stepPending
        // drops a queued confirm, so returning to the map cannot reopen a menu at once.
        moveMode = -Math.abs(moveMode);
        stepPending = false;
    }

    /**
     * 更新当前菜单，并处理菜单的选择结果
     */
    private static final void updateMenu(int delta)
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        elapsed += delta;
        int[] res = null;
        // m.update returns null while no choice has been made; otherwise res[0] is the result
        // kind and res[1] the value.
        if ((res = menus[menuIndex].update(delta)) != null) {
            if (res[0] == 1) {
                int value = res[1];
                // The values 100 to 106 come from menu 0. Each enters the same state as touching
                // an object of that type: menu item 102 uses string 55, which is labelIds[0], so
                // it leads to state 0. States 4 and 6 also get their first menu (1 or 5); the
                // other states leave menuIndex at -1, so render draws no menu for them.
                menuIndex = -1;
                if (value == 100) {
                    state = 2;
                } else if (value == 101) {
                    state = 1;
                } else if (value == 102) {
                    state = 0;
                } else if (value == 103) {
                    state = 3;
                } else if (value == 104) {
                    state = 4;
                    menuIndex = 1;
                } else if (value == 105) {
                    state = 5;
                } else if (value == 106) {
                    state = 6;
                    menuIndex = 5;
                }
                refreshMenu();
            }
            if (res[0] == 0) {
                int value;
                if ((value = res[1]) == 2) {
                    // Command 2 from state 4 moves from menu 1 to menu 2.
                    if (state == 4) {
                        menuIndex = 2;
                    } else if (DCCarnival.points == 0) {
                        state = -1; // 回到地图
                    } else {
                        // The three-second countdown on menu 6 ends in rollBonus. One item of
                        // index 4 pays for it if any are held; otherwise the price follows
                        // difficulty 0..3 as 1, 2, 3 or 5 points, so difficulty 2 without the item
                        // deducts 3.
                        timer = 3000;
                        menuIndex = 6;
                        int price = 1;
                        if (DCCarnival.difficulty == 1) {
                            price = 2;
                        } else if (DCCarnival.difficulty == 2) {
                            price = 3;
                        } else if (DCCarnival.difficulty == 3) {
                            price = 5;
                        }
                        if (DCCarnival.itemCounts[4] > 0) {
                            DCCarnival.itemCounts[4]--;
                        } else {
                            DCCarnival.deduct(price);
                        }
                    }
                    refreshMenu();
                    return;
                }
                if (value == 1) {
                    // Confirming the event result in menu 9 returns to the map with no scoring
                    // side effects.
                    if (menuIndex == 9) {
                        state = -1;
                        // The value -10 never equals a real hitIndex. The next updateHits
                        // therefore sees a change and calls refreshMenu, which puts back the map
                        // commands that were cleared in the menu states.
                        prevHitIndex = -10;
                        stopMove();
                        return;
                    }
                    // Confirming menu 2 starts the three-second wait on menu 3; the tip follows in
                    // update.
                    if (menuIndex == 2) {
                        timer = 3000;
                        menuIndex = 3;
                        refreshMenu();
                        return;
                    }
                    // 回到地图
                    if (state == 4) {
                        // Leaving state 4 triggers action 4. Every exit that reaches this point
                        // also records the current points with submitScores and sets a_16[7].
                        DCCarnival.tryAction(4);
                    }
                    DCCarnival.submitScores(DCCarnival.points, 5);
                    DCCarnival.a_16[7] = 1;
                    state = -1;
                    prevHitIndex = -10;
                    stopMove();
                    return;
                }
                // Commands 7 and 5 return to the map without recording anything.
                if (value == 7 || value == 5) {
                    state = -1; // 回到地图
                    prevHitIndex = -10;
                    stopMove();
                    return;
                }
            }
        } else {
            // 菜单没有结果时，根据当前菜单设置命令
            if (menuIndex == 2) {
                // With no result this frame, the commands for the active menu are set again every
                // frame.
                e.b(1, 1);
                return;
            }
            if (menuIndex == 1) {
                if (!DCCarnival.pending) {
                    e.b(2, 0);
                    e.b(7, 0);
                    return;
                }
                // While DCCarnival.pending is set, only command 1 is offered on menu 1.
                e.b_3();
                e.b(1, 0);
                return;
            }
            if (menuIndex == 5) {
                e.b(2, 0);
                e.b(7, 0);
            }
        }
    }

    /**
     * 处理确认键：进入触碰到的物体对应的阶段，否则打开主菜单。
     */
    private static final void advanceState()
    {
        if (guardD != Config.keys[17]) {
            return;
        }
        // The confirm is used up only here. It opens the touched object's state, or the main menu
        // (state 7, menu 0) when nothing is touched.
        if (stepPending) {
            menuIndex = -1;
            // The new state is the object's type, 0..6, taken from objects. Types 4 and 6 also
            // pick their first menu; the other types leave menuIndex at -1. hitIndex is reset, so
            // the banner text and highlight disappear.
            if (hitIndex >= 0) {
                state = objects[hitIndex * 4 + 3];
                hitIndex = -1;
                if (state == 4) {
                    menuIndex = 1;
                } else if (state == 6) {
                    menuIndex = 5;
                }
            } else {
                state = 7;
                menuIndex = 0;
            }
            refreshMenu();
            stepPending = false;
        }
    }

    /**
     * Update the map and objects.
     * 
     * @param delta
     *            经过的时间
     * @return 当前页面阶段
     */
    public static int update(int delta)
    {
        if (guardA != Config.keys[14]) {
            return 0;
        }
        // advanceState runs first, so a confirm pressed before this frame changes state before the
        // branches below.
        advanceState();
        // The state-7 check is separate from the else-if chain below. When the main menu returns
        // to the map in this call, the map step also runs in the same frame.
        if (state == 7) {
            updateMenu(delta);
        }
        // Map step order: animate tiles, move and set the camera, then test zones and objects.
        // updateHits can call applyEvent and switch to state 8. After that, actions 0 and 15, plus
        // 16 when DCCarnival.hasExtra() is true, are tried every frame.
        if (state == -1) {
            updateSprites(delta);
            updatePosition(delta); // update location coordinates, camera position, and detect collisions.
            updateHits(delta);
            DCCarnival.tryAction(0);
            DCCarnival.tryAction(15);
            if (DCCarnival.hasExtra()) {
                DCCarnival.tryAction(16);
            }
        } else if (state == 4) {
            // State 4 runs menu 1, then menu 2, then menu 3 for 3000 ms, then the hint in menu 4.
            // Confirming menu 4 takes the generic value-1 exit in updateMenu back to the map.
            updateMenu(delta);
            if (menuIndex == 3) {
                timer -= delta;
                if (timer < 0) {
                    showTip();
                    menuIndex = 4; // hint menu
                    refreshMenu();
                }
            } else if (menuIndex == 4) {
                e.b(1, 1);
            }
        } else if (state == 6) {
            // The menu is updated until the countdown drops below 500. From a start of 3000, input
            // is frozen for the last half second before the roll, so no command can cut in.
            if (menuIndex != 6 || timer >= 500) {
                updateMenu(delta);
            }
            DCCarnival.tryAction(5);
            if (menuIndex == 6) {
                timer -= delta;
                if (timer < 0) {
                    // rollBonus fills menu 8 and returns true on a win; otherwise menu 7 shows the
                    // no-win message.
                    if (rollBonus()) {
                        menuIndex = 8;
                    } else {
                        menuIndex = 7;
                    }
                    refreshMenu();
                }
            } else if (menuIndex == 7) {
                // Menu 7 is shown again every frame through refreshMenu and gets no updateMenu
                // call, so it stays on screen.
                refreshMenu();
            } else if (menuIndex == 8) {
                e.b(1, 1);
            }
        } else if (state == 8) {
            // If updateMenu has just returned to the map, the commands below stay set for one
            // frame. The next updateHits sees prevHitIndex -10 and refreshes them.
            updateMenu(delta);
            e.b_3();
            e.b(1, 0);
        }
        // The caller receives the state and takes over in states 0 to 3 and 5, where this class
        // draws no menu.
        return state;
    }

    /**
     * 绘制地图、物体和当前菜单
     * 
     * @param g
     *            GRAPHICS
     */
    public static void render(Graphics g)
    {
        if (guardD != Config.keys[17]) {
            return;
        }
        int width = e.e();
        int height = e.a();
        // Drawing order: tile background, then sprites with the player, then the menu on top.
        drawMap(g);
        drawCells(g);
        if (state == 7 || state == 4 || state == 6 || state == 8) {
            m menu = menus[menuIndex];
            // Shift binds more loosely than subtraction, so this is (width - menu.width) / 2: a
            // 240-wide screen and a 220-wide menu give x = 10.
            int x = width - menu.width >> 1;
            int y = height - menu.height >> 1;
            menu.a(g, x, y);
        }
    }

    /**
     * Draws the top banner and returns its extra height: 0 when nothing is touched, otherwise the
     * font height plus 2.
     */
    public static int renderHud(Graphics g)
    {
        if (guardB != Config.keys[15]) {
            return 0;
        }
        int maxWidth = e.e();
        // The banner is 2 px normally and grows by one text line plus 2 px while an object is
        // touched.
        int bannerH = 2;
        if (hitIndex >= 0) {
            g.setFont(m.font);
            bannerH = 2 + (m.font.getHeight() + 2);
        }
        g.setColor(10162953);
        g.fillRect(0, 0, maxWidth, bannerH);
        g.setColor(16734506);
        g.fillRect(0, bannerH, maxWidth, 1);
        if (hitIndex >= 0) {
            // The object's type, 0..6, indexes labelIds and the columns of levelCounts.
            int textIndex = objects[hitIndex * 4 + 3];
            // 触碰到的物体的提示文字
            String text = e.a_10(labelIds[textIndex]);
            // frameClock cycles 0..3999 ms, so the name shows for the first 2 s and the count text
            // for the next 2 s. For example, difficulty 1 with type 6 gives count 2, which formats
            // string 56 with "2". A count of 0 keeps the name.
            if (frameClock > 2000) {
                int count = levelCounts[DCCarnival.difficulty][textIndex];
                if (count == 1) {
                    text = e.a_10(57);
                } else if (count > 1) {
                    text = e.a(e.a_10(56), new String[] {
                        String.valueOf(count)
                    });
                }
            }
            g.setColor(16777045);
            g.drawString(text, maxWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
        }
        return bannerH - 2;
    }

    /**
     * 初始化地图：设置视口、创建菜单，并随机放置事件区域和物体。
     */
    public static void generateLevel()
    {
        if (guardC != Config.keys[16]) {
            return;
        }
        // Setting -10 makes the first map update call refreshMenu and start the banner timer.
        prevHitIndex = -10;
        setViewport(e.e(), e.a());
        buildMenus();
        stopMove();
        int i;
        int cell;
        // Only randomly placed cells (kind 31) are reset to the empty value, 255 in the type byte.
        // Cells read from the map file stay.
        for (i = 0; i < cells.length; i++) {
            cell = cells[i];
            int kind = cell >> 8 & 255;
            if (kind == 31) {
                cells[i] = 65280; // 清除上次随机放置的物体
            }
        }
        int zone, event, group;
        // zoneSlots holds two slots of zone index and event index. Both draws are independent, so
        // the two slots may share a zone or an event.
        for (i = 0; i < zoneSlots.length >> 1; i++) {
            // The draw covers all ten zoneData records, however many zones the map file supplied.
            zone = randomInt(10);
            event = randomInt(eventTable.length);
            zoneSlots[(i << 1) + 0] = zone;
            zoneSlots[(i << 1) + 1] = event;
            group = eventTable[event][1]; // 0|1|2|3
            // 在区域中放置一个对应组的随机物体
            if (group != 0) {
                // Placement group 1, 2 or 3 picks a random sprite kind from the matching type
                // list.
                int spriteKind = 0;
                if (group == 1) {
                    spriteKind = typeOneIds[randomInt(typeOneIds.length)];
                } else if (group == 2) {
                    spriteKind = typeTwoIds[randomInt(typeTwoIds.length)];
                } else if (group == 3) {
                    spriteKind = typeThreeIds[randomInt(typeThreeIds.length)];
                }
                // The object goes into the first empty cell; when all 50 are used, nothing is
                // placed.
                for (int j = 0; j < cells.length; j++) {
                    cell = cells[j];
                    int kind = cell >> 8 & 255;
                    if (kind == 255) { // empty spot
                        // Addition binds tighter than shift, so the Y byte is zone y + r/2: a zone
                        // at (5, 10) with r = 4 places the cell at tile (5, 12), with type 31 and
                        // the sprite kind in the low byte.
                        int cx = (zoneData[zone * 3 + 0] << 24) | (zoneData[zone * 3 + 1] + (zoneData[zone * 3 + 2] >> 1) << 16) | (31 << 8);
                        cells[j] = cx | (spriteKind << 0);
                        break;
                    }
                }
            }
        }
        // 放置两个固定物体
        int fixedKind = 29;
        // Kind 29 goes at tile (0, mapHeight - 1) in the first empty cell. The loop then switches
        // to kind 30 at (6, 8) for the next empty cell and stops.
        int fixedX = 0;
        int fixedY = mapHeight - 1;
        for (i = 0; i < cells.length; i++) {
            cell = cells[i];
            int kind = cell >> 8 & 255;
            if (kind == 255) {
                int cx = (fixedX << 24) | (fixedY << 16) | (fixedKind << 8);
                cells[i] = cx;
                if (fixedKind == 29) {
                    fixedKind = 30;
                    fixedX = 6;
                    fixedY = 8;
                } else {
                    break;
                }
            }
        }
        // The cells just written are unsorted, so the list is sorted again before drawCells and
        // tryMove use it.
        sortCells();
    }

    /**
     * Prepares the view: buffer image, stopped cursor, sorted cells, starting state and random
     * generator.
     */
    private static void setViewport(int width, int height)
    {
        if (guardC != Config.keys[16]) {
            return;
        }
        viewWidth = width;
        viewHeight = height;
        // createMapImage does nothing when a buffer already exists, so a viewport change keeps the
        // old buffer size.
        createMapImage();
        // The player starts stopped, facing cursors[2].
        moveMode = -2;
        sortCells();
        // An open event, bonus or result flow (states 4, 6, 8) survives a reset; every other state
        // returns to the map.
        if (state != 6 && state != 4 && state != 8) {
            state = -1;
        }
        // The generator is seeded once, from the clock, and randomInt depends on it.
        if (rng == null) {
            rng = new Random(System.currentTimeMillis());
        }
    }

    /**
     * 创建所有菜单
     */
    static private void buildMenus()
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        // Ten menus are built once, when menus[0] is missing; later calls reuse them. Menu 0 is
        // the main menu, 1 to 4 serve state 4, 5 to 8 serve state 6, and 9 shows event results.
        if (menus == null) {
            menus = new m[10];
        }
        if (menus[0] == null) {
            menus[0] = (m) d.a().a_3();
            menus[0].a(0, 7, 0);
            menus[0].a(e.a_10(36), (Image) null, 1);
            menus[0].a(0, 0);
            menus[0].a(5, 1);
            menus[0].a(0, 0, e.a_10(52), 100);
            menus[0].a(1, 0, e.a_10(53), 101);
            menus[0].a(2, 0, e.a_10(55), 102);
            menus[0].a(3, 0, e.a_10(54), 103);
            menus[0].a(4, 0, e.a_10(50), 104);
            menus[0].a(5, 0, e.a_10(49), 105);
            menus[0].a(6, 0, e.a_10(51), 106);
            menus[0].b(e.e() * 92 / 100, e.a() * 60 / 100);
            menus[1] = (m) d.a().a_3();
            menus[1].a(2, 2, 1);
            menus[1].a(2, 0);
            menus[1].a(7, 1);
            menus[1].a(1, 1, e.a_10(77), -1);
            menus[1].b(e.e() * 92 / 100, e.a() * 60 / 100);
            menus[2] = (m) d.a().a_3();
            menus[2].a(2, 2, 1);
            menus[2].a(1, 0);
            // Menus 2 to 6 read iconSprites[0..3], which is why icons must be loaded first.
            menus[2].a(0, 1, null, iconSprites[0], -1);
            menus[2].a(1, 1, e.a_10(78), -1);
            menus[2].b(e.e() * 92 / 100, e.a() * 60 / 100);
            menus[3] = (m) d.a().a_3();
            menus[3].a(2, 1, 1);
            menus[3].a(0, 1, null, iconSprites[1], -1);
            menus[3].b(e.e() * 92 / 100, e.a() * 60 / 100);
            // hints menu.
            menus[4] = (m) d.a().a_3();
            // Row 1 starts empty; showTip fills it before the menu is shown.
            menus[4].a(2, 2, 1);
            menus[4].a(1, 0);
            menus[4].a(0, 1, null, iconSprites[0], -1);
            menus[4].a(1, 1, "", -1);
            menus[4].b(e.e() * 92 / 100, e.a() * 60 / 100);
            menus[5] = (m) d.a().a_3();
            menus[5].a(2, 2, 1);
            menus[5].a(2, 0);
            menus[5].a(7, 1);
            menus[5].a(0, 1, null, iconSprites[2], -1);
            menus[5].a(1, 1, e.a_10(79), -1);
            menus[5].b(e.e() * 92 / 100, e.a() * 60 / 100);
            menus[6] = (m) d.a().a_3();
            menus[6].a(2, 1, 1);
            menus[6].a(0, 1, null, iconSprites[3], -1);
            menus[6].b(e.e() * 92 / 100, e.a() * 60 / 100);
            menus[7] = (m) d.a().a_3();
            menus[7].a(2, 1, 1);
            menus[7].a(2, 0);
            menus[7].a(7, 1);
            menus[7].a(0, 1, e.a_10(80), -1);
            menus[7].b(e.e() * 92 / 100, e.a() * 60 / 100);
            // 奖励结果菜单
            menus[8] = (m) d.a().a_3();
            // Row 0 is fixed text, row 1 the description, cell 2 the reward icon and row 3 the
            // points line, all written by rollBonus.
            menus[8].a(2, 4, 1);
            menus[8].a(1, 0);
            menus[8].a(0, 1, e.a_10(81), -1);
            menus[8].a(1, 1, "", -1);
            menus[8].a(2, 1, null, null, -1);
            menus[8].a(3, 1, "", -1);
            menus[8].b(e.e() * 92 / 100, e.a() * 60 / 100);
            // 事件结果菜单
            menus[9] = (m) d.a().a_3();
            // Cell 0 holds the icon and rows 1 to 3 the texts; applyEvent clears and refills them
            // for each event.
            menus[9].a(2, 4, 1);
            menus[9].a(1, 0);
            menus[9].a(0, 1, null, null, -1);
            menus[9].a(1, 1, "", -1);
            menus[9].a(2, 1, "", -1);
            menus[9].a(3, 1, "", -1);
            menus[9].b(e.e() * 92 / 100, e.a() * 60 / 100);
        }
    }

    /**
     * Reads one map from the stream into tileMap, cells, objects and zoneData. It returns true
     * even when reading fails.
     */
    private static final boolean loadMap(DataInputStream in, int mode)
    {
        if (guardD != Config.keys[17]) {
            return false;
        }
        try {
            // Allocated once: 50 packed cells, 7 objects of 4 ints, 10 zones of 3 ints and 2 event
            // slots of 2 ints. A file with more records than these limits raises an index
            // exception, which the IOException handler does not catch.
            if (cells == null) {
                // the maximum number of cells(tiles) on the map
                cells = new int[50];
                // not cell, but object.
                objects = new int[28];
                zoneData = new int[30];
                zoneSlots = new int[4];
            }
            // Clearing tileMap first leaves it null if the read fails early, so loadByProgress
            // tries again on its next call.
            tileMap = null;
            int i, length, cell;
            // Header: one byte skipped, mode × 4 bytes skipped, then an int giving how many more
            // bytes to skip before the map data.
            in.read();
            in.skip(mode << 2);
            int localSize = in.readInt();
            in.skip(localSize);
            // Width and height are single bytes, so each is at most 255 tiles; the tile grid that
            // follows is read row by row.
            mapWidth = in.read();
            mapHeight = in.read();
            tileMap = new byte[length = mapWidth * mapHeight];
            in.read(tileMap, 0, length);
            // A 16-bit record count follows, and each record starts with a type byte.
            length = in.readShort();
            cellCount = 0;
            int cellObjCount = 0;
            int zoningCount = 0;
            // Every cell is marked empty (type byte 255) before records fill cells from index 0.
            for (i = 0; i < 50; i++) {
                cells[i] = 65280; // empty cell.
            }
            for (i = 0; i < length; i++) {
                int type = in.read();
                // Tile coordinates become position units of 1/100 px. A tile is 3800 units wide
                // and 1400 tall, and half a tile centres the player: tile (3, 5) gives (13300,
                // 7700).
                if (type == 0) { // 主角初始位置（仅在尚未设置时使用）
                    int maxX = in.readUnsignedByte();
                    int maxY = in.readUnsignedByte();
                    // posX keeps its value across reloads, so only the first load sets the start
                    // position.
                    if (posX < 0) {
                        posX = maxX * 3800 + 1900;
                        posY = maxY * 1400 + 700;
                    }
                } else if (type == 1) { // object.
                    // Record type 1 is a touchable object. It adds a cell and an objects entry in
                    // the same order, so objects index i is the i-th type-1 record.
                    cell = (in.readUnsignedByte() << 24) | (in.readUnsignedByte() << 16);
                    int objectKind = in.read();
                    cell |= (objectKind << 8) | (0 << 0);
                    cells[cellCount++] = cell;
                    objects[cellObjCount * 4 + 0] = in.read(); // x
                    objects[cellObjCount * 4 + 1] = in.read(); // y
                    // One byte between y and radius is skipped, for objects as for zones.
                    in.read();
                    objects[cellObjCount * 4 + 2] = in.read(); // radius.
                    objects[cellObjCount * 4 + 3] = objectKind; // objectKind.
                    cellObjCount++;
                } else if (type == 2) { // 类型从7开始的物体
                    cell = (in.readUnsignedByte() << 24) | (in.readUnsignedByte() << 16);
                    // Type-2 records store kinds 7 and up, type-3 records kinds 14 and up, so one
                    // byte covers each range of tileSpriteIds.
                    int offset = 7 + in.read();
                    cell |= (offset << 8) | (0 << 0);
                    cells[cellCount++] = cell;
                } else if (type == 3) { // 类型从14开始的物体
                    cell = (in.readUnsignedByte() << 24) | (in.readUnsignedByte() << 16);
                    int offset = 14 + in.read();
                    cell |= (offset << 8) | (0 << 0);
                    cells[cellCount++] = cell;
                } else if (type == 4) { // 可以触发随机事件的区域
                    // Event zones are kept in zoneData. generateLevel picks from them, and
                    // updateHits uses x, y and r.
                    zoneData[zoningCount * 3 + 0] = in.read(); // x
                    zoneData[zoningCount * 3 + 1] = in.read(); // y
                    in.read();
                    zoneData[zoningCount * 3 + 2] = in.read(); // r
                    zoningCount++;
                }
            }
            // The stream is closed only when reading succeeds.
            in.close();
            // The tile sheet is loaded once and kept even across unloadAssets.
            if (tileSheet == null) {
                tileSheet = e.a_7(65555);
            }
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Creates the tile ring buffer once and paints the tiles inside the current buffer window
     * through setTile.
     */
    private static void createMapImage()
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        if (mapImage == null && tileImages == null) {
            // The buffer is one tile larger than the view, plus one more when the view is not a
            // whole number of tiles. Width 240 gives 240/38 = 6, plus 1, plus 1 for the remainder
            // 12: 8 columns, 304 px. Height 320 gives 24 rows, 336 px.
            bufferTilesW = viewWidth / 38 + 1;
            if (viewWidth % 38 != 0) {
                bufferTilesW++;
            }
            bufferTilesH = viewHeight / 14 + 1;
            if (viewHeight % 14 != 0) {
                bufferTilesH++;
            }
            mapImage = Image.createImage(bufferTilesW * 38, bufferTilesH * 14);
            int index = 0;
            // Every map tile goes through setTile, but only those inside the window starting at
            // bufferOriginX/Y are painted.
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    setTile(x, y, tileMap[index++]);
                }
            }
        }
    }

    /**
     * Clamps the camera so the view stays inside the map, whose size in pixels is tiles × 38 by
     * tiles × 14.
     */
    private static final void setCamera(int cx, int cy)
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        camX = cx;
        camY = cy;
        // With a 20-tile-wide map (760 px) and a 240-px view, camX stays within 0..520.
        if (camX < 0) {
            camX = 0;
        } else if (camX + viewWidth > mapWidth * 38) {
            camX = mapWidth * 38 - viewWidth;
        }
        if (camY < 0) {
            camY = 0;
        } else if (camY + viewHeight > mapHeight * 14) {
            camY = mapHeight * 14 - viewHeight;
        }
    }

    /**
     * Set a tile and update the buffer image. Tiles are zero-indexed.
     */
    private static final void setTile(int x, int y, byte tile)
    {
        if (guardC != Config.keys[16]) {
            return;
        }
        // The grid is row-major, with index x + y × mapWidth.
        tileMap[x + y * mapWidth] = tile;
        // The buffer is a ring: a tile in the window is drawn at column x mod bufferTilesW and row
        // y mod bufferTilesH.
        if (x >= bufferOriginX && x < bufferOriginX + bufferTilesW && y >= bufferOriginY && y < bufferOriginY + bufferTilesH) {
            int pixelX = x % bufferTilesW * 38;
            int pixelY = y % bufferTilesH * 14;
            Graphics g = mapImage.getGraphics();
            g.setClip(pixelX, pixelY, 38, 14);
            // The tile sheet is read as a run of 38×14 cells filling rows from left to right. Tile
            // t starts 38t pixels into that run: with a 190-px sheet, tile 7 is at 266, so 76 px
            // across in row 1. This works only when the sheet width is a multiple of 38.
            int tmp = 38 * (tile & 255);
            int dx = pixelX - (tmp % tileSheet.getWidth());
            int dy = pixelY - tmp / tileSheet.getWidth() * 14;
            // The whole sheet is drawn at an offset that puts the wanted cell under the clip;
            // anchor 20 is TOP | LEFT.
            g.drawImage(tileSheet, dx, dy, 20);
        }
    }

    /**
     * 绘制子地图
     * 
     * @param canvas
     *            GRAPHICS
     */
    private static final void drawMap(Graphics canvas)
    {
        if (guardA != Config.keys[14]) {
            return;
        }
        // Clipping to the view stops the wrap copies in drawViewport from painting past it.
        canvas.setClip(0, 0, viewWidth, viewHeight);
        drawViewport(canvas, 0, 0, viewWidth, viewHeight, camX, camY);
    }

    /**
     * 绘制地图
     * 
     * @param canvas
     *            GRAPHICS
     * @param x
     *            矩形区域左上角的x轴坐标
     * @param y
     *            矩形区域左上角的y轴坐标
     * @param width
     *            矩形区域宽度
     * @param height
     *            矩形区域高度
     * @param lastcamX
     *            相机在地图上的横向坐标
     * @param lastcamY
     *            相机在地图上的纵向坐标
     */
    private static final void drawViewport(Graphics canvas, int x, int y, int width, int height, int lastcamX, int lastcamY)
    {
        if (guardB != Config.keys[15]) {
            return;
        }
        int dx = 0;
        int dy = 0;
        // The camera is clamped again here, so any value passed in gives a position inside the
        // map.
        int drawX = lastcamX;
        int drawY = lastcamY;
        // These locals hide the static fields. Here they are the buffer's size in pixels, while
        // MapScreen.mapWidth and mapHeight are the map's size in tiles.
        int mapWidth = mapImage.getWidth();
        int mapHeight = mapImage.getHeight();
        if (drawX < 0) {
            drawX = 0;
        } else {
            int odd = MapScreen.mapWidth * 38 - width;
            if (drawX > odd) {
                drawX = odd;
            }
        }
        if (drawY < 0) {
            drawY = 0;
        } else {
            int odd = MapScreen.mapHeight * 14 - height;
            if (drawY > odd) {
                drawY = odd;
            }
        }
        // tx and ty are the top-left visible tile, and ox and oy the pixel offset inside it.
        int tx = drawX / 38;
        int ty = drawY / 14;
        int ox = drawX - tx * 38;
        int oy = drawY - ty * 14;
        // The change in top-left tile since the last draw decides whether the whole buffer or one
        // edge is repainted.
        int dtx = tx - bufferOriginX;
        int dty = ty - bufferOriginY;
        // A move of more than one tile repaints the whole ring in four blocks. With bufferTilesW 8
        // and tx 10, tilex is 2, so map columns 10..15 fill buffer columns 2..7 and 16..17 wrap to
        // columns 0..1. Rows are split the same way.
        if (bufferOriginX == -1 || dtx > 1 || dtx < -1 || dty > 1 || dty < -1) {
            // 移动较大时重绘整个缓冲区
            int tmpdx = (drawX - ox) % mapWidth;
            int tmpdy = (drawY - oy) % mapHeight;
            int tilex = tx % bufferTilesW;
            int tiley = ty % bufferTilesH;
            int dtx1 = bufferTilesW - tilex;
            int dty2 = bufferTilesH - tiley;
            drawTiles(tmpdx, tmpdy, tx, ty, dtx1, dty2);
            drawTiles(tmpdx, tmpdy - tiley * 14, tx, ty + dty2, dtx1, tiley);
            drawTiles(tmpdx - tilex * 38, tmpdy, tx + dtx1, ty, tilex, dty2);
            drawTiles(tmpdx - tilex * 38, tmpdy - tiley * 14, tx + dtx1, ty + dty2, tilex, tiley);
        } else if (dtx != 0 || dty != 0) {
            // 只移动了一个Tile时，只重绘新露出的一列和一行
            int loopCountX = 0;
            // On a one-tile move only the new leading column is repainted: buffer column 0 when
            // moving left, the last column when moving right. The same goes for rows.
            int loopCountY = 0;
            int idxX = -1;
            int idxY = -1;
            if (tx < bufferOriginX) {
                idxX = 0;
            } else if (tx > bufferOriginX) {
                idxX = bufferTilesW - 1;
            }
            if (ty < bufferOriginY) {
                idxY = 0;
            } else if (ty > bufferOriginY) {
                idxY = bufferTilesH - 1;
            }
            Graphics tmpg = mapImage.getGraphics();
            int drawX1;
            int drawY1 = (drawY - oy);
            int tempRenderX;
            int tempRenderY;
            // The new column is painted top to bottom from row ty, with the buffer y wrapping back
            // to 0 at the buffer's bottom.
            if (idxX != -1) {
                drawX1 = (drawX - ox) + idxX * 38;
                tempRenderX = drawX1 % mapWidth;
                tempRenderY = drawY1 % mapHeight;
                // This is the map index of tile (tx + idxX, ty), with the column wrapped to the
                // map width.
                int tile = (tx + idxX) % MapScreen.mapWidth + ty * MapScreen.mapWidth;
                loopCountY = bufferTilesH;
                if (ty + loopCountY > MapScreen.mapHeight) {
                    loopCountY = MapScreen.mapHeight - ty;
                }
                for (int row = 0; row < bufferTilesH; row++) {
                    tmpg.setClip(tempRenderX, tempRenderY, 38, 14);
                    int colour = (tileMap[tile] & 255);
                    int tmp = 38 * colour;
                    int cyForX = tmp / tileSheet.getWidth();
                    int tmpGraphicsX = tempRenderX - tmp + cyForX * tileSheet.getWidth();
                    int tmpGraphicsY = tempRenderY - cyForX * 14;
                    tmpg.drawImage(tileSheet, tmpGraphicsX, tmpGraphicsY, 20);
                    // increase and reset modification
                    tile += MapScreen.mapWidth;
                    tempRenderY += 14;
                    if (tempRenderY >= mapHeight) {
                        tempRenderY = 0;
                    }
                    // Once the rows pass the map's last row, the index wraps to row 0 of the same
                    // column, so tileMap reads stay in bounds.
                    if (row == loopCountY - 1) {
                        tile %= MapScreen.mapWidth;
                    }
                }
            }
            // The new row is painted left to right from column tx, with the buffer x wrapping back
            // to 0 at the buffer's right edge.
            if (idxY != -1) {
                drawX1 = drawX - ox;
                drawY1 = (drawY - oy) + idxY * 14;
                tempRenderX = drawX1 % mapWidth;
                tempRenderY = drawY1 % mapHeight;
                int row = (ty + idxY) % MapScreen.mapHeight;
                int tile = tx + row * MapScreen.mapWidth;
                loopCountX = bufferTilesW;
                if (tx + loopCountX > MapScreen.mapWidth) {
                    loopCountX = MapScreen.mapWidth - tx;
                }
                for (int col = 0; col < bufferTilesW; col++) {
                    int colour = (tileMap[tile] & 255);
                    int tmp = 38 * colour;
                    tmpg.setClip(tempRenderX, tempRenderY, 38, 14);
                    int cyForX = (tmp / tileSheet.getWidth());
                    int tmpGraphicsX = tempRenderX - tmp + cyForX * tileSheet.getWidth();
                    int _dy = tempRenderY - cyForX * 14;
                    tmpg.drawImage(tileSheet, tmpGraphicsX, _dy, 20);

                    // increase and reset modification
                    tile++;
                    tempRenderX += 38;
                    if (tempRenderX >= mapWidth) {
                        tempRenderX = 0;
                    }
                    // After the map's last column the index drops back to column 0 of the same
                    // row.
                    if (col == loopCountX - 1) {
                        tile -= MapScreen.mapWidth;
                    }
                }
            }
        }
        // The origin recorded here is what the next call compares against to find the move.
        bufferOriginX = tx;
        bufferOriginY = ty;
        // The ring is drawn four times, at offsets of one buffer width and height. Whatever split
        // the wrap causes, the visible area is covered: with tmpdx 76 and ox 5, the copies start
        // at x = -81 and -81 + buffer width.
        int tmpdx = (drawX - ox) % mapWidth;
        int tmpdy = (drawY - oy) % mapHeight;
        int gx = x - ox - tmpdx;
        int gy = y - oy - tmpdy;
        canvas.drawImage(mapImage, gx, gy, 20);
        canvas.drawImage(mapImage, gx, gy + mapHeight, 20);
        int dx1 = gx + mapWidth;
        canvas.drawImage(mapImage, dx1, gy, 20);
        canvas.drawImage(mapImage, dx1, gy + mapHeight, 20);
    }

    /**
     * 把地图的一块矩形Tile区域绘制到缓冲图片中
     */
    private static final void drawTiles(int dstx, int dsty, int tileX, int tileY, int tileWidth, int tileHeight)
    {
        if (guardD != Config.keys[17]) {
            return;
        }
        // A block running past the map's right or bottom edge is cut by one tile only.
        if (tileX + tileWidth > MapScreen.mapWidth) {
            tileWidth--;
        }
        if (tileY + tileHeight > MapScreen.mapHeight) {
            tileHeight--;
        }
        int tmpy = dsty;
        int tmpx = dstx;
        // The block is painted row by row, moving one map row and 14 buffer pixels down each time.
        int index = tileX + tileY * MapScreen.mapWidth;
        int cyForX;
        Graphics tmpg = mapImage.getGraphics();
        for (int y = 0; y < tileHeight; y++) {
            tmpx = dstx;
            int tile = index;
            for (int x = 0; x < tileWidth; x++) {
                // Source lookup is the same as in setTile: tile × 38 gives a position in the
                // sheet's row-major run of cells.
                int colour = (tileMap[tile] & 255);
                int tmp = 38 * colour;
                cyForX = tmp / tileSheet.getWidth();
                tmpg.setClip(tmpx, tmpy, 38, 14);
                int tmpGraphicsX = (tmpx - tmp + cyForX * tileSheet.getWidth());
                int dy = tmpy - cyForX * 14;
                tmpg.drawImage(tileSheet, tmpGraphicsX, dy, 20);
                tmpx += 38;
                tile++;
            }
            tmpy += 14;
            index += MapScreen.mapWidth;
        }
    }

    /**
     * 绘制所有Tile簇
     * 
     * @param g
     *            GRAPHICS
     */
    private static final void drawCells(Graphics g)
    {
        if (guardB != Config.keys[15]) {
            return;
        }
        // The cells are sorted by tile row, so the player is drawn exactly once, between the
        // objects above and below it.
        boolean markerDrawn = false;
        int i;
        int cell;
        int tilePxX;
        int tilePxY;
        for (i = 0; i < cells.length; i++) {
            cell = cells[i];
            int tileKind = cell >> 8 & 255;
            if (tileKind == 255) {
                continue;
            }
            // For randomly placed cells the sprite kind is stored in the low byte.
            if (tileKind == 31) {
                tileKind = cell >> 0 & 255;
            }
            tilePxX = (cell >> 24 & 255) * 38; //mapPxWidth
            tilePxY = (cell >> 16 & 255) * 14; //mapPxHeight
            tilePxX -= camX;
            // The sprite is anchored one tile row lower, at the bottom edge of its tile, which
            // matches the anchor used by tryMove.
            tilePxY += 14;
            tilePxY -= camY;
            a sprite = tileSprites[tileKind];
            // 触碰到的物体使用选中精灵
            if (hitIndex >= 0 && tileKind == objects[hitIndex * 4 + 3]) {
                // Every cell whose kind equals the touched object's type is highlighted.
                // highlightSprites has seven entries, matching object types 0..6.
                sprite = highlightSprites[tileKind];
            }
            int pxWidth = sprite.f();
            int pxHeight = sprite.g();
            // The bounding box is worked out from the sprite's reference point and used only to
            // skip sprites outside the view.
            int pxLeft = tilePxX - sprite.getRefX();
            int pxTop = tilePxY - sprite.e();
            int pxRight = pxLeft + pxWidth - 1;
            int pxBottom = pxTop + pxHeight - 1;
            // 主角在第一个位于其下方的物体之前绘制，以保证遮挡正确
            if (!markerDrawn && markY < tilePxY) {
                // The player goes under the first sprite anchored lower on screen, so objects in
                // front overlap it.
                cursors[Math.abs(moveMode)].a(g, markX, markY);
                markerDrawn = true;
            }
            if (pxRight >= 0 && pxLeft < viewWidth && pxBottom >= 0 && pxTop < viewHeight) {
                sprite.a(g, tilePxX, tilePxY);
            }
        }
        // When no sprite is anchored below the player, the player is drawn last, on top of
        // everything.
        if (!markerDrawn) {
            cursors[Math.abs(moveMode)].a(g, markX, markY);
        }
    }

    /**
     * 按Y坐标对Tile所有簇进行冒泡排序
     */
    private static final void sortCells()
    {
        if (guardD != Config.keys[17]) {
            return;
        }
        // sort the sprites for a correct overlay.
        boolean sorted = false;
        // A bubble sort on the Y byte, bits 23..16. The comparison is strict, so cells with the
        // same row keep their order, and empty cells (row 0) move to the front.
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < cells.length - 1; i++) {
                if ((cells[i] >> 16 & 255) > (cells[i + 1] >> 16 & 255)) {
                    sorted = false;
                    int swap = cells[i];
                    cells[i] = cells[i + 1];
                    cells[i + 1] = swap;
                }
            }
        }
    }

    /**
     * 初始化Tile精灵
     * 
     * @return 是否成功
     */
    private static final boolean initTileSprites()
    {
        if (guardD != Config.keys[17]) {
            return false;
        }
        if (tileSprites == null) {
            tileSprites = new a[tileSpriteIds.length];
        }
        // Only missing entries are loaded, so calling this again only fills gaps.
        for (int i = 0; i < tileSpriteIds.length; i++) {
            if (tileSprites[i] == null) {
                tileSprites[i] = new a(a.a(tileSpriteIds[i]), true);
            }
        }
        return true;
    }

    /**
     * 根据移动方向调整主角位置碰撞检查
     */
    private static final void updatePosition(int delta)
    {
        if (guardB != Config.keys[15]) {
            return;
        }
        // The move is worked out on the probe, and posX/posY change only when the probe is
        // accepted.
        probeX = posX;
        probeY = posY;
        // Movement is 3 units per ms; with 1/100 px units, a delta of 50 ms gives 150 units, or
        // 1.5 px.
        int step = 3 * delta;
        // The cursor animates only while moving; a negative moveMode leaves the probe where it is.
        if (moveMode > 0) {
            cursors[moveMode].update(delta);
            switch (moveMode) {
            default:
                break;
            case 1:
                probeY -= step;
                probeX += step;
                break;
            case 2:
                probeY += step;
                probeX -= step;
                break;
            case 3:
                // The diagonal moves in mode 3 and 4 take twice as much x as y: a step of 150
                // gives y -100 and x -200 for mode 3.
                probeY -= step * 2 / 3;
                probeX -= step * 4 / 3;
                break;
            case 4:
                probeY += step * 2 / 3;
                probeX += step * 4 / 3;
                break;
            }
        }
        // 碰撞时先尝试沿障碍物滑动，再检查一次
        boolean collided = false;
        // The first call tests the probe and, on a hit, replaces it with a 100-unit slide from the
        // old position. The second call only tests that slide. The move is blocked only when the
        // slide collides too.
        if (tryMove(100)) {
            collided = tryMove(-1);
        }
        // Allowed range: x from one tile to mapWidth - 1 tiles, y from three tiles (4200) to
        // mapHeight - 1 tiles. Outside it the move is refused.
        if (probeX < 3800 || probeX > (mapWidth - 1) * 3800 || probeY < 4200 || probeY > (mapHeight - 1) * 1400) {
            collided = true;
        }
        if (!collided) {
            posX = probeX;
            posY = probeY;
            // Dividing by 100 gives map pixels. The camera centres on the player, and the marker
            // is placed relative to the clamped camera, so it leaves the screen centre near map
            // edges.
            int mapX = posX * 38 / 3800;
            int mapY = posY * 14 / 1400;
            setCamera(mapX - (viewWidth >> 1), mapY - (viewHeight >> 1));
            // markX and markY change only when a move is accepted, so a blocked move leaves the
            // player drawn in place.
            markX = mapX - camX;
            markY = mapY - camY;
        }
    }

    /**
     * 检查临时位置是否与物体碰撞；delta大于0时把临时位置调整为沿障碍物滑动。
     */
    private static final boolean tryMove(int delta)
    {
        if (guardC != Config.keys[16]) {
            return false;
        }
        // The probe is tested in map pixels, against a player radius of a quarter of cursor 0's
        // width.
        int px = probeX * 38 / 3800;
        int py = probeY * 14 / 1400;
        // 主角的碰撞半径
        int w = cursors[0].f() >> 2;
        int i;
        int cell;
        int tilePxX;
        int tilePxY;
        int splitIndex;
        int posCount;
        int spX;
        int spY;
        int spHalfWidth;
        int spHalfHeight;
        int sx;
        int sy;
        for (i = 0; i < cells.length; i++) {
            cell = cells[i];
            int kind = cell >> 8 & 255;
            if (kind == 255) {
                continue;
            }
            if (kind == 31) {
                kind = cell >> 0 & 255;
            }
            tilePxX = (cell >> 24 & 255) * 38;
            tilePxY = (cell >> 16 & 255) * 14 + 14;
            // The collision shapes come from the sprite's frame data, starting at getFrameStart. A
            // negative start means the sprite has no shapes and is skipped.
            short[] positionData = tileSprites[kind].getFrameData();
            splitIndex = tileSprites[kind].getFrameStart();
            if (splitIndex < 0) {
                continue;
            }
            int pos = splitIndex;
            // Layout read here: a count, then for each entry one skipped value, then x, y, width
            // and height relative to the tile anchor.
            for (posCount = positionData[pos++]; posCount > 0; posCount--) {
                pos++;
                spX = positionData[pos++]; // x
                spY = positionData[pos++]; // y
                spHalfWidth = positionData[pos++] >> 1;
                spHalfHeight = positionData[pos++] >> 1;
                // Each shape is a circle centred at its half-width and half-height. Its radius is
                // half its width plus the player radius; the height does not count toward the
                // radius.
                sx = spX + (tilePxX + spHalfWidth);
                sy = spY + (tilePxY + spHalfHeight);
                int dx = px - sx;
                int dy = py - sy;
                int r = spHalfWidth + w;
                if (dx * dx + dy * dy < r * r) {
                    // A positive delta moves the probe back to the old position and nudges it
                    // along the obstacle. The side depends on where the player is relative to the
                    // shape's centre.
                    if (delta > 0) {
                        probeX = posX;
                        probeY = posY;
                        // With r = 20, r² is 400, so tmp is 200 and tmp2 is 80. In mode 1, being
                        // more than about 14 px left of the centre (dx² > 200) slides the probe
                        // back and left; otherwise it slides forward and right.
                        int tmp = r * r >> 1;
                        int tmp2 = r * r / 5;
                        if (moveMode == 1) {
                            if (dx < 0 && dx * dx > tmp) {
                                probeY -= delta;
                                probeX -= delta;
                            } else {
                                probeY += delta;
                                probeX += delta;
                            }
                        } else if (moveMode == 2) {
                            if (dx > 0 && dx * dx > tmp) {
                                probeY += delta;
                                probeX += delta;
                            } else {
                                probeY -= delta;
                                probeX -= delta;
                            }
                        } else if (moveMode == 3) {
                            if (dy > 0 && dy * dy > tmp2) {
                                probeY += delta * 4 / 3;
                                probeX -= delta * 2 / 3;
                            } else {
                                probeY -= delta * 4 / 3;
                                probeX += delta * 2 / 3;
                            }
                        } else if (moveMode == 4) {
                            if (dy < 0 && dy * dy > tmp2) {
                                probeY -= delta * 4 / 3;
                                probeX += delta * 2 / 3;
                            } else {
                                probeY += delta * 4 / 3;
                                probeX -= delta * 2 / 3;
                            }
                        }
                    }
                    // The first overlap found ends the search, so only one obstacle shapes the
                    // slide.
                    return true;
                }
            }
        }
        // No overlap: the probe keeps its value and the move goes on to the bounds check.
        return false;
    }

    /**
     * Tests the player against the two event zones and the seven objects, animates the touched
     * highlight and refreshes commands when the touched object changes.
     */
    private static final void updateHits(int delta)
    {
        if (guardD != Config.keys[17]) {
            return;
        }
        int idx;
        int i;
        long radius;
        long sx;
        long sy;
        // A zone slot with index -1 has already fired and is skipped.
        for (i = 0; i < zoneSlots.length >> 1; i++) {
            if (zoneSlots[(i << 1) + 0] >= 0) {
                // Multiplication comes before the shift, so the radius is r × 1400 / 2: r = 4
                // gives 2800 units. The centre is the middle of the tile in x and one radius below
                // the zone's row in y.
                radius = 1400 * zoneData[zoneSlots[(i << 1) + 0] * 3 + 2] >> 1;
                sx = zoneData[zoneSlots[(i << 1) + 0] * 3 + 0] * 3800 + 1900;
                sy = zoneData[zoneSlots[(i << 1) + 0] * 3 + 1] * 1400 + radius;
                // The arithmetic uses long because a map coordinate can reach 255 × 3800 units,
                // and the square of that overflows int.
                long dx = posX - sx;
                long dy = posY - sy;
                if (dx * dx + dy * dy < radius * radius) {
                    applyEvent(zoneSlots[(i << 1) + 1]);
                    // The slot is marked fired after applyEvent, so each zone event triggers only
                    // once per generateLevel. One event a frame: another slot fires once the result
                    // dialog is closed.
                    zoneSlots[(i << 1) + 0] = -1;
                    break;
                }
            }
        }
        // All seven object entries are tested, and the last one that matches wins. Unused entries
        // have radius 0 and can never match.
        hitIndex = -1;
        for (i = 0; i < 7; i++) {
            // Object circles use the same centre and radius rule as zones.
            radius = 1400 * objects[i * 4 + 2] >> 1;
            sx = objects[i * 4 + 0] * 3800 + 1900;
            sy = objects[i * 4 + 1] * 1400 + radius;
            sx = posX - sx;
            sy = posY - sy;
            if (sx * sx + sy * sy < radius * radius) {
                hitIndex = i;
            }
        }
        // frameClock wraps every 4000 ms for the banner's two-second switch between name and
        // count.
        frameClock += delta;
        frameClock %= 4000;
        if (hitIndex >= 0) {
            idx = objects[hitIndex * 4 + 3];
            highlightSprites[idx].update(delta);
        }
        // A change of touched object switches the command between 0 and 100, and resets the clock
        // so the name shows first.
        if (prevHitIndex != hitIndex) {
            refreshMenu();
            // 触碰的物体改变时重新计时
            frameClock = 0;
        }
        // Only a change from this value calls refreshMenu; the -10 reset forces one.
        prevHitIndex = hitIndex;
    }

    private static final void updateSprites(int delta)
    {
        if (guardB != Config.keys[15]) {
            return;
        }
        // Entries that are still null are skipped, so a partly loaded set can be animated.
        for (int i = 0; i < tileSprites.length; i++) {
            if (tileSprites[i] != null) {
                tileSprites[i].update(delta);
            }
        }
    }

    /**
     * Sets the softkey commands for the current state and shows the active menu when there is one.
     */
    public static void refreshMenu()
    {
        if (guardB != Config.keys[15]) {
            return;
        }
        // All commands are cleared first, so states 0 to 3 with no menu end up with none.
        e.b_3();
        if (state == -1) {
            // On the map, command 0 is offered while an object is touched and command 100
            // otherwise, with command 9 always present.
            if (hitIndex >= 0) {
                e.b(0, 0);
            } else {
                e.b(100, 0);
            }
            e.b(9, 0);
        } else if (state == 5) {
            // State 5 has no menu, only command 1.
            e.b(1, 0);
        } else if (menuIndex != -1) {
            // In state 4, action 2 is tried first, then action 3. When either returns true, the
            // menu is not shown.
            if (state == 4) {
                bonusOpen = DCCarnival.tryAction(2);
                if (!bonusOpen) {
                    bonusOpen = DCCarnival.tryAction(3);
                }
            }
            if (state != 4 || !bonusOpen) {
                menus[menuIndex].b();
            }
            // The flag is reset after every use, so a true result affects only this call.
            bonusOpen = false;
        }
    }

    /**
     * Reduces rng.nextInt() modulo n for use as an array index. setViewport must have created rng
     * first.
     */
    private static final int randomInt(int n)
    {
        if (guardD != Config.keys[17]) {
            return 0;
        }
        return Math.abs(rng.nextInt()) % n;
    }

    /**
     * 随机抽取奖励，并填充奖励结果菜单
     * 
     * @return 是否得到奖励
     */
    private static boolean rollBonus()
    {
        if (guardD != Config.keys[17]) {
            return false;
        }
        String desc = null;
        a rewardIcon = null;
        int points = 0;
        // Out of 600 values, 0..19 (20 of 600) award points and 20..99 (80 of 600) a special item.
        // The remaining 500 award nothing and return false.
        int val = randomInt(600);
        int rarity = -1;
        val -= 20;
        if (val < 0) { // points!
            // The points win gives 4..20 points, shown with string 122 and no sign.
            points = 4 + randomInt(17);
            desc = e.a(e.a_10(122), new String[] {
                String.valueOf(points)
            });
            rewardIcon = iconSprites[4];
        } else {
            // After both subtractions, val is negative only for the 80 item values.
            val -= 80;
            if (val < 0) { // special item.
                // The item tier runs from 0 to the current difficulty, so higher difficulty opens
                // higher tiers. The tier selects a row of bonusNames and bonusSpriteIds.
                int kind = randomInt(DCCarnival.difficulty + 1);
                // This draw is thrown away and only moves the generator forward.
                randomInt(4);
                rarity = randomInt(7);
                desc = e.a_10(bonusNames[kind][rarity]);
                // A new Sprite is loaded for every item win; nothing in this class disposes of it.
                rewardIcon = new a(a.a(bonusSpriteIds[kind][rarity]), true);
                // Tiers 0 to 3 award 10, 20, 30 or 40 points.
                points = 10;
                if (kind == 1) {
                    points = 20;
                } else if (kind == 2) {
                    points = 30;
                } else if (kind == 3) {
                    points = 40;
                }
                DCCarnival.recordPick(kind, rarity);
            }
        }
        // A non-null description means something was won: points are added, and rows 1 to 3 of
        // menu 8 are filled.
        if (desc != null) {
            DCCarnival.points += points;
            menus[8].a(1, 1, desc, -1);
            menus[8].a(2, 1, null, rewardIcon, -1);
            // Only item wins show the points line (string 90); a points win leaves row 3 empty.
            if (rarity >= 0) {
                menus[8].a(3, 1, e.a(e.a_10(90), new String[] {
                    String.valueOf(points)
                }), -1);
            } else {
                menus[8].a(3, 1, "", -1);
            }
            menus[8].b(e.e() * 92 / 100, e.a() * 60 / 100);
            return true;
        }
        // No win: menu 8 keeps its last contents, and update shows menu 7 instead.
        return false;
    }
}
