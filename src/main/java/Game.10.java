import com.nokia.mid.sound.Sound;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    private static int prevState;
    private static int state;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateEntered;
    private static int stateFrames;
    private static int stateTime;
    private static int overlayTimer;
    private static boolean busy;
    private static int softKeyMode;
    private static int softKeyRight;
    private static int softKeyLeft;
    private static boolean softKeyFlag;
    private static boolean stateFinished;
    private static int[] stateParams;
    private static int menuIndex;
    private static int overlayState;
    private static int[] levelData;
    private static boolean paused;
    private static boolean pauseClosing;
    private static int pauseMenuType;
    private static int pauseSelection;
    private static boolean pauseCanExit;
    private static int fillColor;
    private static Sound[] sounds;
    static boolean soundOn;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStep;
    private static int scrollLimit;
    private static Entity player;
    private static short[] textOffsets;
    static int levelIndex;
    public static int redrawMask;
    private static int hintId;
    private static int hintState;
    public static int currentLevel;
    private static boolean showDebugInfo;
    private static int inventoryMode;
    private static int inventoryCursor;
    private static int inventoryScroll;
    private static int[] usableItemActions;
    private static int[] itemActions;
    private static int[] currentActions;
    private static int actionCursor;
    private static boolean wasInterrupted;
    public static Sprite[] sprites;
    public static Inventory inventory;
    public static boolean active;
    private static String statusText;
    private static long overlayStart;
    private static boolean needsRedraw;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsStart;
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    static boolean suspended;
    static int runState;
    private static long now;
    private static boolean justResumed;
    static int screenWidth = 128;
    static int screenHeight = 128;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int frameDelay = 62;
    private long lastFrameTime;
    private static int frameDelta;
    private static long lastPaintTime;
    private static int totalTime;
    private static int frameCount;
    private static Game instance;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int heldKeysLive;
    private static int pressedKeysLive;
    private static int releasedKeysLive;
    private static int keyLockTime;
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    private static short languageId;
    private static byte[][] resourceCache;

    private static void updateInventory() {
        int key = readKey();
        // An open popup takes all input. The grid redraws once when the popup closes.
        if (isPopupShown()) {
            updatePopup();
            if (key != -1) {
                handlePopupKey();
            }
            if (!isPopupShown()) {
                needsRedraw = true;
            }
            return;
        }
        switch (inventoryMode) {
            case 1:
            case 3:
                // The grid has 5 columns and 2 rows, so cursor values run 0..9 and the row is
                // cursor / 5.
                if ((key == 1 || key == 8) && inventoryCursor >= 5) {
                    inventoryCursor -= 5;
                    int row = inventoryCursor / 5;
                    if (row < inventoryScroll) {
                        inventoryScroll = row;
                    }
                    needsRedraw = true;
                }
                if ((key == 2 || key == 14) && inventoryCursor < 5) {
                    inventoryCursor += 5;
                    int row = inventoryCursor / 5;
                    // keep the cursor within the two visible rows
                    if (row >= inventoryScroll + 2) {
                        inventoryScroll = row - 2 + 1;
                    }
                    needsRedraw = true;
                }
                if ((key == 3 || key == 10) && inventoryCursor > 0) {
                    int row = --inventoryCursor / 5;
                    if (row < inventoryScroll) {
                        inventoryScroll = row;
                    }
                    needsRedraw = true;
                }
                if ((key == 4 || key == 12) && inventoryCursor < 9) {
                    int row = ++inventoryCursor / 5;
                    if (row >= inventoryScroll + 2) {
                        inventoryScroll = row - 2 + 1;
                    }
                    needsRedraw = true;
                }
                if (key == 18 || key == 5 || key == 11) {
                    // Only mode 1 with an occupied slot opens the action list (mode 2). Usable
                    // items get a different action list.
                    if (inventoryMode == 1 && inventory.slots[inventoryCursor] != null) {
                        inventoryMode = 2;
                        actionCursor = 0;
                        if (inventory.isUsable(inventoryCursor)) {
                            currentActions = usableItemActions;
                        } else {
                            currentActions = itemActions;
                        }
                    }
                    needsRedraw = true;
                } else if (key == 19) {
                    if (inventoryMode == 1) {
                        overlayState = 4;
                        overlayTimer = 10;
                        overlayStart = -1L;
                    } else {
                        inventoryMode = 2;
                    }
                    needsRedraw = true;
                }
                // An empty slot offers no right soft key.
                if (inventory.slots[inventoryCursor] == null) {
                    setSoftKeys(2, -1, false);
                    break;
                }
                setSoftKeys(2, 0, false);
                break;
            case 2:
                if (key == 1 || key == 8) {
                    // The action list wraps around at both ends.
                    if (--actionCursor < 0) {
                        actionCursor = currentActions.length - 1;
                    }
                    needsRedraw = true;
                }
                if (key == 2 || key == 14) {
                    if (++actionCursor >= currentActions.length) {
                        actionCursor = 0;
                    }
                    needsRedraw = true;
                }
                if (key == 18 || key == 5 || key == 11) {
                    switch (currentActions[actionCursor]) {
                        case 3:
                            inventoryMode = 1;
                            needsRedraw = true;
                            break;
                        case 10:
                            // An item that is not usable keeps the action list open.
                            if (inventory.isUsable(inventoryCursor)) {
                                inventory.use(inventoryCursor);
                                inventoryMode = 1;
                                needsRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (key == 19) {
                    inventoryMode = 1;
                    needsRedraw = true;
                }
                setSoftKeys(3, 0, false);
                break;
            default:
                break;
        }
        // The overlay is updated every frame, even without a key press.
        updateOverlay(true);
    }

    private static void drawInventory() {
        setClipRect(0, 0, 128, 128);
        screenGraphics.setColor(0);
        fillBox(screenGraphics, 0, 0, 128, 128);
        sprites[6].drawString(screenGraphics, getMessage(54), 64, 10, 3, true);
        sprites[11].setPalette(0);
        int[][] slots = inventory.slots;
        // The first slot drawn is the top visible row times 5. slot is checked against
        // slots.length because all 10 cells are drawn even if the array is shorter.
        int slot = inventoryScroll * 5;
        int top = 25;
        for (int row = 0; row < 2; row++) {
            // Cells are 20 px apart from x=15, y=25. Example: column 4 starts at x=95.
            int left = 15;
            for (int col = 0; col < 5; col++) {
                int color = -1600126976;
                if (slot == inventoryCursor) {
                    color = -1593835521;
                } else if (slot < slots.length && slots[slot] != null) {
                    color = -1600126976;
                }
                fillColor = color;
                fillAlphaBox(screenGraphics, left + 1, top + 1, 17, 17);
                if (slot < slots.length && slots[slot] != null) {
                    int[] info = getItemInfo(slots[slot][0]);
                    Sprite icon = sprites[info[0]];
                    int[] bounds = new int[4];
                    int frame = icon.getFrame(info[1], 0);
                    icon.getBounds(bounds, frame, 0, 0, 0);
                    // center the icon inside its cell
                    int iconX = left + 10 - (bounds[2] + bounds[0]) / 2 - 2;
                    int iconY = top + 10 - (bounds[3] + bounds[1]) / 2 - 4;
                    icon.drawFrame(screenGraphics, frame, iconX, iconY, 0, 0, 0);
                    if (slots[slot][1] > 0) {
                        // item count with a one-pixel shadow
                        sprites[5].setPalette(3);
                        sprites[5].drawString(screenGraphics, "x" + slots[slot][1], left + 20 - 3, top + 20 - 1 - 2, 40, true);
                        sprites[5].setPalette(0);
                        sprites[5].drawString(screenGraphics, "x" + slots[slot][1], left + 20 - 2, top + 20 - 1 - 2, 40, true);
                    }
                }
                slot++;
                left += 20;
            }
            top += 20;
        }
        int[] info;
        if (inventoryCursor < slots.length && slots[inventoryCursor] != null && (info = getItemInfo(slots[inventoryCursor][0])) != null) {
            String name = getMessage(info[3]);
            sprites[5].setPalette(0);
            sprites[5].drawString(screenGraphics, name, 64, 64, 17, true);
            String description = getMessage(info[4]);
            // For type 0 items, the value in info[6] is inserted into the description.
            if (info[2] == 0) {
                description = formatText(description, "" + info[6]);
            }
            sprites[5].setPalette(1);
            short[] lines = sprites[5].wrapLines(description, 126);
            sprites[5].drawWrapped(screenGraphics, description, lines, 3, 80, 0, -1, 20, -1);
        }
        if (inventoryMode == 2) {
            fillColor = -1610612736;
            fillAlphaBox(screenGraphics, 34, 42, 60, 45);
            Sprite font = sprites[5];
            // Center the action list on y=64. n lines take n*fontHeight + 3*(n-1) px. Example: 2
            // actions at height 10 give 23 px, starting at y=53.
            int lineY = 64 - (font.getHeight() * currentActions.length + 3 * (currentActions.length - 1)) / 2;
            for (int k = 0; k < currentActions.length; k++) {
                if (k == actionCursor) {
                    font.setPalette(0);
                } else {
                    font.setPalette(1);
                }
                // Action ids also serve as message ids for their labels.
                font.drawString(screenGraphics, getMessage(currentActions[k]), 64, lineY, 17, true);
                lineY += font.getHeight() + 3;
            }
        }
        finishDraw();
        needsRedraw = false;
    }

    private static void exitConfirmState(int event) {
        if (event == 0) {
            // Entering this state hides both soft keys and stops sound before the message box
            // opens.
            setSoftKeys(-1, -1, false);
            stopSounds();
            MessageBox.show(getMessage(15), 0);
        }
        if (event == 1) {
            int key = readKey();
            int action = 0;
            // Translate game keys into the message box's own action codes. Unlisted keys send 0.
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    action = 25;
                    break;
                case 19:
                    action = 26;
                    break;
                default:
                    break;
            }
            // When the message box reports it is done, the game moves to state 5.
            if (MessageBox.handleKey(action)) {
                changeState(5);
            }
        }
        if (event == 2) {
            MessageBox.paint(screenGraphics);
        }
        if (event == 4) {
            MessageBox.setActive(false);
        }
        if (event == 5) {
            MessageBox.setActive(true);
        }
    }

    Game(Object midletObject, Object displayObject) {
        super();
        instance = this;
        runState = -1;
        // painting stays true until run() starts, which blocks paint from running game code before
        // the loop exists.
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        bindDisplay();
        defaultKeyMap = new Hashtable();
        (keyMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        defaultKeyMap.put(new Integer(-5), new Integer(5));
        defaultKeyMap.put(new Integer(-1), new Integer(1));
        defaultKeyMap.put(new Integer(-2), new Integer(2));
        defaultKeyMap.put(new Integer(-3), new Integer(3));
        defaultKeyMap.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        lastFrameTime = lastPaintTime;
        // These replace the constructor's entries for keys 50, 52, 54, 56 and 53. Code that tests
        // 1 or 8, 2 or 14, and so on accepts both the directional code and the digit code.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        state = 1;
        prevState = -1;
        nextState = -1;
        stateChangePending = false;
        // stateEntered makes the first loop iteration send the enter event (0) to state 1.
        stateEntered = true;
        stateFrames = 0;
        stateTime = 0;
    }

    public static void suspend() {
        boolean wasSuspended = suspended;
        // onSuspend runs only on the first suspend, but sounds are stopped on every call.
        if (!suspended) {
            suspended = true;
        }
        stopSounds();
        if (!wasSuspended) {
            onSuspend();
        }
    }

    /**
     * Both blocks test the flag before it is cleared below, so they run together, only on a real
     * suspended-to-resumed transition.
     */
    public final void resume() {
        if (suspended) {
            // A state 14 that had not finished when interrupted is redirected to state 10.
            if (state == 14 && !stateFinished) {
                wasInterrupted = true;
                changeState(10);
                stateParams[2] = -1;
            }
            if (state != 10) {
                onResume();
            }
            if (paused && overlayState == 0) {
                pauseSelection = 0;
            }
            needsRedraw = true;
            redrawMask |= 0xffffff;
            if (hintId == 5 && hintState == 1) {
                hintState = 0;
            }
        }
        if (suspended) {
            long currentTimeMillis;
            // Reset frame timing so the first frameDelta after resuming does not cover the whole
            // suspension.
            now = currentTimeMillis = System.currentTimeMillis();
            lastPaintTime = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            suspended = false;
            bindDisplay();
            justResumed = true;
            if (!painting) {
                repaint();
            }
            // Drop keys pressed or held before the suspension.
            clearKeys();
        }
    }

    protected final void start() {
        // A running or started game has runState >= 0, so a second call cannot start another loop
        // thread.
        if (runState >= 0) {
            return;
        }
        // Any size reported earlier by sizeChanged is overwritten here.
        screenWidth = 128;
        screenHeight = 128;
        seedRandom(System.currentTimeMillis());
        runState = 0;
        new Thread(this).start();
    }

    public final void hideNotify() {
        suspend();
    }

    public final void showNotify() {
        resume();
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void bindDisplay() {
        // setCurrent is only called when another displayable is showing.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    public final void run() {
        try {
            bindDisplay();
            painting = false;
            while (runState >= 0) {
                if (!suspended) {
                    // The frame is drawn before it is updated, so each paint shows the previous
                    // update's result.
                    repaint();
                    serviceRepaints();
                    // Leave the old state (event 3) before switching, then enter the new one
                    // (event 0) on the same iteration. prevState keeps the state just left.
                    if (stateChangePending) {
                        dispatchState(3);
                        stateChangePending = false;
                        stateEntered = true;
                        prevState = state;
                        state = nextState;
                        nextState = -1;
                    }
                    if (stateEntered) {
                        stateEntered = false;
                        stateFrames = 0;
                        stateTime = 0;
                        dispatchState(0);
                    }
                    // While paused, only the pause menu reads keys and the state's update (event
                    // 1) is skipped.
                    if (paused) {
                        int key = readKey();
                        if (pauseMenuType == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                            // Up and down toggle between selections 0 and 1. Back with
                            // pauseCanExit sets 2 instead.
                            pauseSelection = (pauseSelection + 1) % 2;
                            needsRedraw = true;
                        }
                        if (key == 18 || key == 5 || key == 11) {
                            overlayState = 3;
                            pauseClosing = true;
                        }
                        if (pauseMenuType == 1 && pauseCanExit && key == 19) {
                            pauseClosing = true;
                            overlayState = 3;
                            pauseSelection = 2;
                        }
                        updateOverlay(true);
                        // The pause closed this frame, so drop the closing key press before the
                        // state updates, or the state would act on it too.
                        if (!paused) {
                            clearKeys();
                            dispatchState(1);
                        }
                    } else {
                        dispatchState(1);
                    }
                    stateFrames++;
                    stateTime += frameDelta;
                    justResumed = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Pull lastFrameTime back if the clock went backwards, so the elapsed time is
                    // never negative.
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    // Sleep the rest of the 62 ms frame budget, which is about 16 frames per
                    // second. Example: 20 ms of work leaves 42 ms of sleep. Work over budget still
                    // sleeps 1 ms.
                    Thread.sleep(Math.max(1L, frameDelay - (currentTimeMillis - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While suspended, poll every millisecond without painting or updating.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            runState = -1;
        }
        resourceCache = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        if (!suspended && !painting) {
            painting = true;
            // Copy the masks written by keyPressed and keyReleased into per-frame masks, so one
            // frame sees a stable input set. Only the pressed and released live masks are cleared;
            // held bits persist until release.
            pressedKeys = pressedKeysLive;
            releasedKeys = releasedKeysLive;
            heldKeys = heldKeysLive;
            pressedKeysLive = 0;
            releasedKeysLive = 0;
            if (keyLockTime > 0) {
                // Integer.MAX_VALUE locks input indefinitely; any other positive value counts
                // down. This uses the previous frame's frameDelta, because the new one is computed
                // below.
                if (keyLockTime != Integer.MAX_VALUE) {
                    keyLockTime -= frameDelta;
                }
                clearKeys();
            }
            // The frame time is clamped to 0..1000 ms, so a clock that steps backwards gives 0 and
            // a long stall advances timers by at most one second.
            if ((frameDelta = (int) ((now = System.currentTimeMillis()) - lastPaintTime)) < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastPaintTime = now;
            totalTime += frameDelta;
            frameCount++;
            try {
                activeGraphics = graphics;
                screenGraphics = graphics;
                if (paused) {
                    // While paused, the screen is drawn only when a redraw is requested.
                    if (needsRedraw) {
                        dispatchState(2);
                        drawPauseMenu();
                        int right = softKeyRight;
                        int left = softKeyLeft;
                        boolean flag = softKeyFlag;
                        if (pauseMenuType == 1) {
                            if (pauseCanExit) {
                                setSoftKeys(2, 0, true);
                            } else {
                                setSoftKeys(-1, 0, true);
                            }
                        } else {
                            setSoftKeys(-1, 1, true);
                        }
                        drawSoftKeys();
                        // restore the soft keys of the underlying state
                        setSoftKeys(left, right, flag);
                        needsRedraw = false;
                    }
                } else {
                    dispatchState(2);
                    drawSoftKeys();
                }
                if (showDebugInfo) {
                    fpsFrames++;
                    long currentTimeMillis;
                    if ((currentTimeMillis = System.currentTimeMillis()) - fpsStart > 1000L) {
                        // Frames counted over the last interval, scaled to per second. Example: 17
                        // frames in 1020 ms gives 16.
                        fpsValue = 1000 * fpsFrames / (int) (currentTimeMillis - fpsStart);
                        fpsFrames = 0;
                        fpsStart = currentTimeMillis;
                    }
                    if (sprites != null && sprites[5] != null && sprites[5].images != null) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(-16777216);
                        fillBox(screenGraphics, 0, 0, screenWidth, 20);
                        sprites[5].setPalette(1);
                        sprites[5].drawString(screenGraphics, "FPS = " + fpsValue, 5, 5, 20, true);
                        long totalMemory = Runtime.getRuntime().totalMemory() / 1024L;
                        long freeMemory = Runtime.getRuntime().freeMemory() / 1024L;
                        sprites[5].setPalette(1);
                        sprites[5].drawString(screenGraphics, "MEM: " + freeMemory + "/" + totalMemory, 123, 5, 24, true);
                    }
                }
            } catch (Exception e) {
                runState = -1;
            }
            painting = false;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Called on the event thread. The live mask is only merged into the per-frame masks in
        // paint.
        int bit = 1 << getGameKey(keyCode);
        pressedKeysLive |= bit;
        heldKeysLive |= bit;
    }

    protected final void keyReleased(int keyCode) {
        int bit = 1 << getGameKey(keyCode);
        releasedKeysLive |= bit;
        heldKeysLive &= ~bit;
    }

    private static void mapKey(boolean unusedFlag, int keyCode, int gameKey) {
        Integer key = new Integer(keyCode);
        Hashtable map = keyMap;
        if (map.get(key) != null) {
            map.remove(key);
        }
        map.put(key, new Integer(gameKey));
    }

    private static byte getGameKey(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        }
        Integer mapped;
        if ((mapped = (Integer) keyMap.get(key)) != null) {
            // Game keys are small numbers, used as bit positions in the key masks. An unmapped key
            // code returns 0 and so sets bit 0.
            return mapped.byteValue();
        }
        Integer fallback;
        // Codes not found in keyMap fall back to defaultKeyMap.
        if ((fallback = (Integer) defaultKeyMap.get(key)) != null) {
            return fallback.byteValue();
        }
        return 0;
    }

    private static void clearKeys() {
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        heldKeysLive = 0;
        pressedKeysLive = 0;
        releasedKeysLive = 0;
    }
}
