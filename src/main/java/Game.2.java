import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main MIDlet canvas managing game initialization, main loop, input handling, and rendering.
 */
public final class Game extends Canvas implements Runnable {
    private static int previousState;
    private static int state;
    private static boolean suspended;
    private static int stateFrames;
    private static int stateTime;
    private static int loadingMode;
    private static int nextState;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loadComplete;
    private static boolean resourcesReady;
    private static byte[] archiveData;
    private static byte[] readBuffer;
    private static int readPosition;
    private static byte[] writeBuffer;
    private static int repeatKey;
    private static int repeatTimer;
    private static int repeatDelay;
    private static boolean keyRepeating;
    private static boolean keyHeld;
    /**
     * This holds one remembered item per menu: 0 the main menu, 1 options, 2 pause; -1 means none.
     */
    private static int[] menuSelections;
    private static int[] menuItems;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuAction;
    private static int confirmType;
    private static int[] mainMenuItems;
    private static int[] gameMenuItems;
    private static int[] pauseMenuItems;
    private static int[] confirmMenuItems;
    private static int[] optionsMenuItems;
    private static boolean dialogShown;
    private static boolean dialogClosed;
    private static int dialogTimer;
    private static int dialogId;
    private static String dialogText;
    private static int dialogAnswer;
    private static int gameProgress;
    private static int dialogLines;
    private static int dialogScroll;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean soundPaused;
    private static Sound currentSound;
    private static Sound[] sounds;
    private static int soundDelay;
    private static int menuReturn;
    private static boolean levelLoaded;
    static boolean inputBlocked;
    private static Animation markerAnimation;
    private static int markerX;
    private static int markerY;
    private static boolean markerVisible;
    private static byte[][] tileFlags;
    private static byte[][] tileLayers;
    private static int messageStart;
    private static int messageLength;
    private static int messageProgress;
    private static Animation choiceAnimation;
    private static int[] choices;
    private static int choiceYes;
    private static int choiceYesScript;
    private static int choiceNoScript;
    private static int choiceIndex;
    private static int choiceTimer;
    private static String choiceText;
    private static String promptText;
    private static int promptType;
    private static int promptPhase;
    private static int promptParam;
    private static Actor promptActor;
    private static int promptSelection;
    private static short[] messageLines;
    private static byte[] messageData;
    private static Actor[] actorPool;
    private static byte[] actorData;
    private static int scriptChannel;
    static boolean fastForward;
    private static boolean cutsceneSkippable;
    private static boolean cutsceneSkipped;
    private static int letterboxState;
    private static int letterboxTimer;
    static int cameraX;
    static int cameraY;
    private static Actor cameraActor;
    private static Animation effectAnimation;
    public static int redrawFlags;
    private static int transitionDuration;
    private static int transitionTimer;
    private static int transitionPhase;
    private static int transitionType;
    private static int transitionTextId;
    private static int transitionCameraX;
    private static int transitionCameraY;
    private static Actor transitionDoor;
    private static int pendingEvent;
    private static int pendingEventArg;
    private static boolean pendingEventFlag;
    private static boolean pendingEventWait;
    private static int continueChoice;
    private static String continueHint;
    private static byte[] saveData;
    private static int currentScript;
    public static int currentLevel;
    private static int lastPlayerX;
    private static int lastPlayerY;
    private static int lastCameraX;
    private static int lastCameraY;
    static int[][] levelTable;
    private static int[] levelList;
    private static int levelIndex;
    private static boolean gameCompleted;
    private static int playTime;
    private static int savedScore;
    private static Player firstHero;
    private static Player secondHero;
    public static int[] stats;
    private static int textScroll;
    private static int textScrollMax;
    private static int statsPhase;
    private static String statsTitle;
    private static int[][] statsRows;
    private static int statsRowsShown;
    private static int menuScroll;
    private static int screenStep;
    private static int screenTimer;
    private static int screenOffset;
    private static int screenSelection;
    private static boolean extrasPending;
    private static boolean pauseEntered;
    private static Image[] images;
    public static Sprite[] sprites;
    public static Player player;
    private static String transitionText;
    private static int menuFrame;
    private static long menuTime;
    private static short[] transitionLines;
    private static boolean fullRedraw;
    private static boolean redrawRequested;
    public static int gameSpeed;
    public static Graphics graphics = null;
    static boolean exitRequested;
    static int exitState;
    private static boolean forceRedraw;
    static int screenWidth = 128;
    static int screenHeight = 128;
    private static int frameTime;
    private static Game instance;
    private static int keyState;
    private static String statusText;
    private static short textCount;
    private static String encoding = "UTF-8";
    static final boolean debugMode;

    /**
     * Runs one phase of the current state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
     */
    private void updateState(int phase) {
        switch (state) {
            case 1:
                {
                    if (phase == 0) {
                        openArchive("/1", 0, 1);
                        seedRandom(System.currentTimeMillis());
                        encoding = "UTF-8";
                        images = new Image[2];
                        sprites = new Sprite[48];
                        soundEnabled = false;
                        vibrationEnabled = false;
                        soundPaused = false;
                        pauseEntered = false;
                    }
                    if (phase == 1) {
                        setState(2);
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        fullRedraw = true;
                        loadingMode = 0;
                        startLoading();
                    }
                    if (phase == 1) {
                        // Resources load one step per update before the timed splash screens
                        // advance.
                        if (!resourcesReady) {
                            loadStep();
                        } else {
                            // While the splash waits, these are kept cleared, so the loader moves
                            // on only after its own load finishes.
                            loadComplete = false;
                            nextState = -1;
                            // After 12000 ms the loader runs, with the title state 3 next. Before
                            // 4000 ms, or while resources are not ready, the logo shows. The
                            // second image shows until 8000 ms, then text 22.
                            if (stateTime > 12000) {
                                nextState = 3;
                                loadingMode = 1;
                                setState(4);
                            }
                        }
                    }
                    // The splash is painted only on a full or forced redraw.
                    if (phase == 2 && (fullRedraw || forceRedraw)) {
                        if (stateTime >= 4000 && resourcesReady) {
                            if (stateTime < 8000) {
                                graphics.setColor(0);
                                fillRect(graphics, 0, 0, 128, 128);
                                sprites[5].setPalette(0);
                                sprites[1].drawFrame(graphics, 0, 64, 51, 0, 0, 0);
                            } else {
                                graphics.setColor(0);
                                fillRect(graphics, 0, 0, 128, 128);
                                String text = getText(22);
                                short[] lines = sprites[5].wrapText(text, 120);
                                sprites[5].drawWrapped(graphics, text, lines, 64, 64, 0, -1, 3, -1);
                            }
                        } else {
                            graphics.setColor(-1);
                            fillRect(graphics, 0, 0, 128, 128);
                            // Minus binds tighter than >>, so this is (128 - width) / 2; a width
                            // of 80 gives 24.
                            int logoX = 128 - sprites[0].getFrameWidth(0) >> 1;
                            int logoY = 128 - sprites[0].getFrameHeight(0) >> 1;
                            sprites[0].drawFrame(graphics, 0, logoX, logoY, 0, 0, 0);
                        }
                    }
                    if (phase == 3) {
                        // The splash images are released when the splash ends.
                        sprites[0] = null;
                        sprites[1] = null;
                    }
                    return;
                }
            case 3:
                runTitleState(phase);
                return;
            case 4:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        startLoading();
                    }
                    if (phase == 3) {
                        // Leaving the loader sets loadingMode 7, the same value gameplay sets on
                        // entry.
                        loadingMode = 7;
                    }
                    if (phase == 1) {
                        loadStep();
                        // The loader leaves only when both the load and the resources are done.
                        // nextState is cleared after the switch.
                        if (loadComplete && resourcesReady) {
                            setState(nextState);
                            loadComplete = false;
                            nextState = -1;
                        }
                    }
                    if (phase == 2) {
                        setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        drawRect(32, 92, 64, 9);
                        int barWidth;
                        // 64 is the full bar width, so 5 of 10 gives 32. The fill is 2 pixels
                        // narrower so it sits inside the outline at 32 to 96.
                        if ((barWidth = 64 * loadProgress / loadTotal) > 64) {
                            barWidth = 64;
                        }
                        graphics.setColor(9437184);
                        fillRect(graphics, 33, 93, barWidth - 2, 7);
                    }
                    return;
                }
            case 5:
                {
                    if (phase == 0) {
                        prepareMenu();
                        sprites[27] = null;
                        sprites[34] = null;
                        sprites[30] = null;
                        sprites[11] = null;
                        menuScroll = 0;
                        // Menu entries keep their id in the low 28 bits, and every check masks
                        // with 0xfffffff.
                        openMenu(0, mainMenuItems, 10);
                        if (gameProgress <= 0) {
                            removeMenuItem(48, true);
                        }
                        setSoftKeys(-1, 0, false);
                        menuFrame = 1;
                        menuTime = 0L;
                        fullRedraw = true;
                        switch (Extras.getStatus()) {
                            case -1:
                                removeMenuItem(33, true);
                                break;
                            case 0:
                                // 1610612769 and 536870946 keep ids 33 and 34 in their low 28
                                // bits, so the masked checks below still match them.
                                setMenuItem(33, 1610612769);
                                break;
                            default:
                                break;
                        }
                        if (!Extras.isAvailable()) {
                            removeMenuItem(34, true);
                        } else {
                            setMenuItem(34, 536870946);
                        }
                    }
                    if (phase == 3) {
                        menuSelections[0] = menuItems[menuIndex];
                    }
                    if (phase == 1) {
                        // Music is restarted unless sound is on, music is playing and no delay is
                        // pending.
                        if (!(soundEnabled && isMusicPlaying() && soundDelay == 0)) {
                            playMusic(0, false);
                        }
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuTime = 0L;
                            menuFrame = 1;
                            // A yes to dialog 18 stops music and sets exitState to -1. The break
                            // leaves the switch, which skips the menu transition this frame.
                            if (dialogId == 18 && dialogAnswer == 1) {
                                stopMusic();
                                exitState = -1;
                                break;
                            }
                            // A yes to dialog 21 wipes progress and starts level 0 through the
                            // loader, with progress set back to 1.
                            if (dialogId == 21 && dialogAnswer == 1) {
                                fullRedraw = false;
                                setState(4);
                                nextState = 14;
                                loadingMode = 4;
                                startLevel(0);
                                resetProgress();
                                gameProgress = 1;
                                menuIndex--;
                                break;
                            }
                        } else {
                            pollKeys();
                            updateMenu();
                            int key;
                            // Keys 18, 5 and 11 confirm. While a menu action is under way
                            // (menuAction not 0), keys are ignored.
                            if ((key = menuAction == 0 ? readMenuKey() : 0) == 18 || key == 5 || key == 11) {
                                if ((menuItems[menuIndex] & 0xfffffff) == 48) {
                                    menuAction = 4;
                                    nextState = 6;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 32) {
                                    // With no progress, item 32 starts level 0 at once and saves.
                                    // Otherwise dialog 21 asks first.
                                    if (gameProgress <= 0) {
                                        menuAction = 1;
                                        nextState = 14;
                                        loadingMode = 4;
                                        startLevel(0);
                                        gameProgress = 1;
                                        saveSettings();
                                    } else {
                                        menuAction = 2;
                                        showDialog(21, 0, true);
                                    }
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 33) {
                                    menuAction = 4;
                                    nextState = 22;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 34) {
                                    // Item 34 opens Extras and paints it without changing state.
                                    Extras.open();
                                    Extras.setTitle(26);
                                    Extras.paint(graphics);
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 35) {
                                    menuAction = 4;
                                    nextState = 7;
                                    menuSelections[1] = -1;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 36) {
                                    menuAction = 4;
                                    nextState = 23;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 37) {
                                    menuAction = 4;
                                    nextState = 16;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 38) {
                                    menuAction = 2;
                                    showDialog(18, 0, true);
                                }
                            }
                        }
                        updateMenuTransition(true);
                    }
                    if (phase == 2) {
                        if (redrawRequested) {
                            fullRedraw = true;
                            redrawRequested = false;
                        }
                        if (fullRedraw || forceRedraw) {
                            drawMenuBackground();
                            if (!dialogShown) {
                                drawMenu(66);
                                setClip(0, 0, screenWidth, screenHeight);
                            }
                        }
                    }
                    return;
                }
            case 6:
                runLevelSelectState(phase);
                return;
            case 7:
                {
                    if (phase == 0) {
                        openMenu(1, optionsMenuItems, 10);
                        setSoftKeys(2, 0, false);
                        // Item 41 is removed while there is no progress.
                        if (gameProgress <= 0) {
                            removeMenuItem(41, false);
                        }
                        menuFrame = 1;
                        menuTime = 0L;
                        fullRedraw = true;
                    }
                    if (phase == 3) {
                        menuSelections[1] = menuItems[menuIndex];
                    }
                    if (phase == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuTime = 0L;
                            menuFrame = 1;
                            if (dialogId == 42 && dialogAnswer == 1) {
                                resetProgress();
                                // After a yes to dialog 42, text 43 is shown, and item 41 is
                                // removed if gameProgress has dropped to 0 or below.
                                showMessage(getText(43));
                                dialogShown = true;
                                setSoftKeys(2, 0, false);
                                if (gameProgress <= 0) {
                                    removeMenuItem(41, false);
                                }
                            }
                        } else {
                            updateMenu();
                            int key;
                            // Key 19 goes back to the main menu.
                            if ((key = readMenuKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    menuAction = 4;
                                    nextState = 5;
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 41) {
                                menuAction = 2;
                                showDialog(42, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 12) {
                                menuAction = 4;
                                nextState = 9;
                                confirmType = 1;
                            }
                        }
                        updateMenuTransition(true);
                    }
                    if (phase == 2 && (fullRedraw || forceRedraw)) {
                        drawMenuBackground();
                        if (!dialogShown) {
                            sprites[6].setPalette(1);
                            sprites[6].drawString(graphics, getText(35), screenWidth >> 1, 11, 3, true);
                            drawMenu(66);
                            setClip(0, 0, screenWidth, screenHeight);
                        }
                        fullRedraw = false;
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        openMenu(-1, confirmMenuItems, 10);
                        // The cursor starts on item 0 when sound is on and on item 1 when it is
                        // off.
                        menuIndex = soundEnabled ? 0 : 1;
                        setSoftKeys(2, 0, false);
                        menuFrame = 1;
                        menuTime = 0L;
                        fullRedraw = true;
                    }
                    if (phase == 1) {
                        updateMenu();
                        int key;
                        if ((key = readMenuKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                menuAction = 4;
                                nextState = 7;
                            }
                        } else {
                            if ((menuItems[menuIndex] & 0xfffffff) == 13) {
                                // Item 13 turns sound on and starts music. Item 14 stops music and
                                // turns sound off. Any confirm then returns to options.
                                switch (confirmType) {
                                    case 1:
                                        soundEnabled = true;
                                        saveSettings();
                                        playMusic(0, true);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 14) {
                                switch (confirmType) {
                                    case 1:
                                        stopMusic();
                                        soundEnabled = false;
                                        saveSettings();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            menuAction = 4;
                            nextState = 7;
                        }
                        updateMenuTransition(true);
                    }
                    if (phase == 2 && (fullRedraw || forceRedraw)) {
                        drawMenuBackground();
                        drawMenuFrame(-536870912, -1);
                        switch (confirmType) {
                            case 1:
                                sprites[6].drawString(graphics, getText(12), screenWidth >> 1, 11, 3, true);
                                break;
                            default:
                                break;
                        }
                        drawMenu(66);
                        setClip(0, 0, screenWidth, screenHeight);
                        fullRedraw = false;
                    }
                    return;
                }
            case 10:
                {
                    if (phase == 0) {
                        // Music stops on entering the pause menu.
                        stopMusic();
                        openMenu(2, pauseMenuItems, 10);
                        // Item 54, which leads to state 11, is offered only while the player is
                        // one of the two heroes.
                        if (player == null || player != firstHero && player != secondHero) {
                            removeMenuItem(54, true);
                        }
                        setSoftKeys(2, 0, false);
                        menuFrame = 1;
                        menuTime = 0L;
                        fullRedraw = true;
                    }
                    if (phase == 3) {
                        menuSelections[2] = menuItems[menuIndex];
                    }
                    if (phase == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuTime = 0L;
                            menuFrame = 1;
                            // A yes to dialog 52 loads back to the main menu and sets menuReturn
                            // to -1.
                            if (dialogId == 52 && dialogAnswer == 1) {
                                loadingMode = 5;
                                nextState = 5;
                                setState(4);
                                menuReturn = -1;
                                break;
                            }
                            if (dialogId == 18 && dialogAnswer == 1) {
                                stopMusic();
                                exitState = -1;
                                break;
                            }
                        } else {
                            updateMenu();
                            int key;
                            // Key 19 and item 49 both resume gameplay.
                            if ((key = readMenuKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    menuAction = 4;
                                    nextState = 14;
                                    resumeGame();
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 49) {
                                menuAction = 4;
                                nextState = 14;
                                resumeGame();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 54) {
                                menuAction = 4;
                                nextState = 11;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 12) {
                                // This is an assignment, not a comparison: sound is flipped, and
                                // the new value decides between playing an effect and stopping
                                // music. The setting is saved either way.
                                if (soundEnabled = !soundEnabled) {
                                    playSoundEffect(12);
                                } else {
                                    stopMusic();
                                }
                                saveSettings();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 36) {
                                menuAction = 4;
                                nextState = 23;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 51) {
                                menuAction = 2;
                                showDialog(52, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 38) {
                                menuAction = 2;
                                showDialog(18, 0, true);
                            }
                            updateMenuTransition(true);
                        }
                    }
                    if (phase == 2 && (fullRedraw || forceRedraw)) {
                        graphics.setColor(0);
                        setClip(0, 0, 128, 128);
                        fillRect(graphics, 0, 0, 128, 128);
                        if (!dialogShown) {
                            drawMenuFrame(-536870912, -1);
                            sprites[6].setPalette(1);
                            sprites[6].drawString(graphics, getText(46), screenWidth >> 1, 11, 3, true);
                            drawMenu(66);
                            setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    return;
                }
            case 11:
                {
                    if (phase == 0) {
                        menuFrame = 1;
                        menuTime = 0L;
                        fullRedraw = true;
                        screenTimer = 0;
                        screenOffset = 0;
                        screenStep = 1;
                        screenSelection = 0;
                        initSwitchScreen();
                    }
                    if (phase == 1) {
                        updateSwitchScreen();
                    }
                    if (phase == 2) {
                        drawSwitchScreen();
                    }
                    return;
                }
            case 14:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -2, false);
                        loadingMode = 7;
                    }
                    gameUpdate: {
                        if (phase == 1) {
                            pollKeys();
                            // gameSpeed is set back to 150 on every update.
                            gameSpeed = 150;
                            // inputBlocked is true whenever no script is running or fast-forward
                            // is on.
                            inputBlocked = !isScriptRunning() || fastForward;
                            if (isTransitionActive()) {
                                setHudHidden(true);
                                if (isTransitionActive()) {
                                    // Transition phases run as follows. Phase 0 closes the black
                                    // bars over 400 ms. Phase 2 warps under full black. Phases 3
                                    // and 4 hold a text screen or a timed screen. Phase 5 asks
                                    // whether to continue. Phase 1 opens the bars over 400 ms, and
                                    // -1 ends the transition. Type 3 goes from phase 0 straight to
                                    // phase 3, with no warp.
                                    switch (transitionPhase) {
                                        case 0:
                                            if ((transitionTimer += frameTime) >= 400) {
                                                if (transitionType == 3) {
                                                    transitionPhase = 3;
                                                    transitionTimer = 0;
                                                    break;
                                                }
                                                transitionPhase = 2;
                                                transitionTimer = 0;
                                            }
                                            break;
                                        case 1:
                                            if ((transitionTimer += frameTime) >= 400) {
                                                transitionPhase = -1;
                                                transitionTimer = 0;
                                            }
                                            break;
                                        case 2:
                                            // Phase 2 lasts one update: the warp runs once, then
                                            // the transition type picks the next phase.
                                            transitionTimer += frameTime;
                                            performWarp();
                                            if (transitionType == 4) {
                                                transitionPhase = 4;
                                            } else if (transitionType == 2) {
                                                transitionPhase = 5;
                                                // Type 2 leads to the continue question, with the
                                                // first option preselected.
                                                continueChoice = 0;
                                            } else {
                                                transitionPhase = 3;
                                            }
                                            transitionTimer = 0;
                                            break;
                                        case 3:
                                        case 4:
                                            {
                                                transitionTimer += frameTime;
                                                boolean finished = false;
                                                // With text, each confirm press scrolls 6 lines, and
                                                // the screen ends once the scroll is within 6 of the
                                                // end. Without text, the screen ends after
                                                // transitionDuration ms.
                                                if (transitionTextId >= 0) {
                                                    if (isKeyPressed(5) || isKeyPressed(11)) {
                                                        if (textScroll >= textScrollMax - 6) {
                                                            finished = true;
                                                            clearKeys();
                                                            redrawFlags |= 2;
                                                        } else {
                                                            textScroll += 6;
                                                        }
                                                    }
                                                } else {
                                                    finished = transitionTimer >= transitionDuration;
                                                }
                                                if (finished) {
                                                    // Type 3 ends in the results screen through the
                                                    // loader instead of reopening the bars. Type 4 ends
                                                    // the transition at once, and the other types reopen
                                                    // the bars in phase 1.
                                                    if (transitionType == 3) {
                                                        loadingMode = 5;
                                                        nextState = 15;
                                                        setState(4);
                                                        redrawFlags |= 2;
                                                    } else {
                                                        if (transitionType == 4) {
                                                            transitionPhase = -1;
                                                        } else {
                                                            transitionPhase = 1;
                                                        }
                                                        if (transitionType == 0) {
                                                            // Door params 4 and 5 give the arrival point. -1 in
                                                            // both keeps the player where the warp put it, but
                                                            // if either one is set, both are used.
                                                            int doorX = transitionDoor.params[4];
                                                            int doorY = transitionDoor.params[5];
                                                            if (doorX > -1 || doorY > -1) {
                                                                player.setPosition(doorX, doorY);
                                                            }
                                                            player.facing = Actor.decodeFacing(transitionDoor.params[0]);
                                                            player.setAnimationSet(player.animationSet);
                                                            // The camera is placed so cameraActor sits at the
                                                            // centre of the 128-pixel view, 64 pixels from each
                                                            // edge.
                                                            setCamera(cameraActor.getX() - 64, cameraActor.getY() - 64);
                                                            refreshMap();
                                                            // The last positions are reset to the new ones, so
                                                            // the barrier and map-edge checks do not treat the
                                                            // warp as a move across an edge.
                                                            lastCameraX = toPixels(cameraX);
                                                            lastCameraY = toPixels(cameraY);
                                                            lastPlayerX = player.getX();
                                                            lastPlayerY = player.getY();
                                                        } else {
                                                            // A fixed camera spot is used when either coordinate
                                                            // is 0 or more. It is applied with the follow target
                                                            // detached and the map refreshed, and only then does
                                                            // the camera follow the player again.
                                                            if (transitionCameraX >= 0 || transitionCameraY >= 0) {
                                                                setCameraTarget(null);
                                                                setCamera(transitionCameraX, transitionCameraY);
                                                                refreshMap();
                                                                setCameraTarget(player);
                                                            }
                                                            // The event held back during the transition fires
                                                            // now and is cleared, so it fires once.
                                                            if (pendingEvent >= 0) {
                                                                triggerEvent(pendingEvent, pendingEventArg, pendingEventFlag, pendingEventWait, false);
                                                                processEvents();
                                                                pendingEvent = -1;
                                                                pendingEventArg = 0;
                                                                pendingEventFlag = false;
                                                                pendingEventWait = false;
                                                            }
                                                        }
                                                    }
                                                    transitionTimer = 0;
                                                }
                                                break;
                                            }
                                        case 5:
                                            {
                                                // While the continue question is shown, a running
                                                // script is cancelled on every update.
                                                if (isScriptRunning()) {
                                                    cancelScript(scriptChannel);
                                                }
                                                int key;
                                                // Any of the four direction keys toggles between the
                                                // two options: (0 + 1) % 2 is 1 and (1 + 1) % 2 is
                                                // 0.
                                                if ((key = readMenuKey()) == 3 || key == 10 || key == 4 || key == 12) {
                                                    continueChoice = (continueChoice + 1) % 2;
                                                }
                                                if (key != 18 && key != 5 && key != 11) {
                                                    break;
                                                }
                                                // Choice 0 restores the checkpoint, and choice 1
                                                // loads back to the main menu.
                                                if (continueChoice == 0) {
                                                    transitionPhase = -1;
                                                    transitionTimer = 0;
                                                    // Restore the last checkpoint from the saved data.
                                                    if (saveData != null) {
                                                        // The checkpoint record is read field by field, so
                                                        // this order must match whatever wrote saveData: a
                                                        // short end offset, play time in whole seconds,
                                                        // score, level, 13 stat shorts, one more short, then
                                                        // actor records up to the end offset. Play time is
                                                        // stored in seconds and kept in milliseconds, so 95
                                                        // becomes 95000.
                                                        setReadBuffer(saveData, 0);
                                                        short dataEnd = readShort();
                                                        playTime = readShort() * 1000;
                                                        savedScore = readShort();
                                                        currentLevel = readShort();
                                                        for (int index = 0; index < 13; index++) {
                                                            // Stat 7 is not restored. Its saved short is read
                                                            // and dropped so the live count survives, then the
                                                            // count is raised by one and capped at 32767, the
                                                            // largest value a short holds.
                                                            if (index == 7) {
                                                                readShort();
                                                            } else {
                                                                stats[index] = readShort();
                                                            }
                                                        }
                                                        stats[7]++;
                                                        if (stats[7] > 32767) {
                                                            stats[7] = 32767;
                                                        }
                                                        // This short is read only to keep the position
                                                        // aligned with the actor records that follow.
                                                        readShort();
                                                        // The loop stops once the read position reaches
                                                        // dataEnd. The fixed fields, the hitbox and the
                                                        // params are all read before Actor.create, so a
                                                        // record whose type gives null still moves the
                                                        // position past them.
                                                        while (getReadPosition() < dataEnd) {
                                                            byte kind = readByte();
                                                            short actorType = readShort();
                                                            short posX = readShort();
                                                            short posY = readShort();
                                                            short direction = readShort();
                                                            short actorFlags = readShort();
                                                            int tag = readInt();
                                                            short animationId = readShort();
                                                            short hitboxType;
                                                            int[] hitbox;
                                                            // A positive hitbox type is followed by six ints.
                                                            // Zero or less means none is stored, and the actor
                                                            // gets hitbox mode -1 instead.
                                                            if ((hitboxType = readShort()) > 0) {
                                                                readInts(hitbox = new int[6], 0, 6);
                                                            } else {
                                                                hitbox = null;
                                                            }
                                                            byte paramCount;
                                                            int[] params;
                                                            // The parameter count is a signed byte. Zero or a
                                                            // negative count stores nothing and leaves params
                                                            // null.
                                                            if ((paramCount = readByte()) > 0) {
                                                                readInts(params = new int[paramCount], 0, paramCount);
                                                            } else {
                                                                params = null;
                                                            }
                                                            Actor actor;
                                                            if ((actor = Actor.create(actorType)) != null) {
                                                                actor.setPosition(posX, posY);
                                                                actor.setDirection(direction);
                                                                actor.flags = actorFlags;
                                                                actor.tag = tag;
                                                                // The saved animation is applied only when the actor
                                                                // has an animation and the stored id is not
                                                                // negative.
                                                                if (actor.animation != null && animationId >= 0) {
                                                                    actor.setAnimation(animationId, -1);
                                                                }
                                                                if (hitboxType > 0) {
                                                                    // Saved hitbox values are scaled by 240/128 before
                                                                    // toPixels, so 64 becomes 120 and 16 becomes 30.
                                                                    // Integer division truncates, so 3 becomes 5.
                                                                    actor.setHitbox(hitboxType, toPixels(hitbox[0] * 240 / 128),
                                                                            toPixels(hitbox[1] * 240 / 128), toPixels(hitbox[2] * 240 / 128),
                                                                            toPixels(hitbox[3] * 240 / 128));
                                                                } else {
                                                                    actor.setHitboxMode(-1);
                                                                }
                                                                actor.params = params;
                                                                actor.initialize();
                                                                switch (kind) {
                                                                    case 10:
                                                                        {
                                                                            ((Player) actor).initWaypoints();
                                                                            int[][] waypoints = ((Player) actor).waypoints;
                                                                            byte slot;
                                                                            // A kind 10 record is followed by waypoint entries
                                                                            // of slot, x and y bytes, ended by a negative slot
                                                                            // byte. The slot byte indexes the waypoints array
                                                                            // directly.
                                                                            while ((slot = readByte()) >= 0) {
                                                                                waypoints[slot] = new int[2];
                                                                                waypoints[slot][0] = readByte();
                                                                                waypoints[slot][1] = readByte();
                                                                            }
                                                                            continue;
                                                                        }
                                                                    default:
                                                                        continue;
                                                                }
                                                            }
                                                        }
                                                        // Actors flagged 512 in list 1 are dropped after the
                                                        // restore. next is taken before remove(), so
                                                        // unlinking the current actor does not end the walk.
                                                        Actor actor = Actor.lists[1];
                                                        while (actor != null) {
                                                            Actor current = actor;
                                                            actor = actor.next;
                                                            if (current.hasFlag(512)) {
                                                                current.remove();
                                                            }
                                                        }
                                                        for (int row = 0; row < tileFlags.length; row++) {
                                                            for (int col = 0; col < tileFlags[row].length; col++) {
                                                                // 140 and 0x8c are the same bits, so any tile
                                                                // carrying one of them has all of them cleared.
                                                                if (hasTileFlag(row, col, 140)) {
                                                                    tileFlags[row][col] &= ~0x8c;
                                                                }
                                                            }
                                                        }
                                                        // The map and level are rebuilt after the actors and
                                                        // tile flags are restored. Events and the saved
                                                        // script then run, so they see the restored world.
                                                        rebuildMap();
                                                        refreshLevel();
                                                        processEvents();
                                                        runScript(currentScript);
                                                        startGameplay();
                                                    }
                                                } else {
                                                    loadingMode = 5;
                                                    nextState = 5;
                                                    setState(4);
                                                }
                                                // Music stops on both answers: after a restart, and
                                                // before loading back to the main menu.
                                                stopMusic();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                            } else if (isPromptActive()) {
                                setHudHidden(false);
                                if (isPromptActive()) {
                                    switch (promptPhase) {
                                        // Prompt phase 1 turns into phase 2 after one update.
                                        // Phase 2 waits for input, and phase 3 finishes the
                                        // prompt.
                                        case 1:
                                            promptPhase = 2;
                                            break;
                                        case 2:
                                            // A type 1 prompt closes on confirm. A type 2 prompt
                                            // toggles between its two answers on any direction
                                            // key.
                                            if (promptType == 1) {
                                                if (!isKeyPressed(11) && !isKeyPressed(5)) {
                                                    break;
                                                }
                                                closePrompt();
                                                break;
                                            }
                                            if (promptType == 2) {
                                                if (isKeyPressed(10) || isKeyPressed(3)) {
                                                    promptSelection = (promptSelection + 1) % 2;
                                                }
                                                if (isKeyPressed(12) || isKeyPressed(4)) {
                                                    promptSelection = (promptSelection + 1) % 2;
                                                }
                                                if (!isKeyPressed(11) && !isKeyPressed(5) && !isKeyPressed(5)) {
                                                    break;
                                                }
                                                closePrompt();
                                                // Selection 0, the answer drawn on the left, passes
                                                // promptParam to the player. A type 60 prompt actor
                                                // is then stopped and activated again.
                                                if (promptSelection == 0) {
                                                    player.answerPrompt(promptParam);
                                                    if (promptActor.type == 60) {
                                                        promptActor.stop();
                                                        promptActor.activate();
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            finishPrompt();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // The HUD is hidden while a script runs without fast-forward and
                                // while the player is busy.
                                if (isScriptRunning() && !fastForward) {
                                    setHudHidden(true);
                                } else if (player.isBusy()) {
                                    setHudHidden(true);
                                } else {
                                    setHudHidden(false);
                                }
                                boolean skipped;
                                if (isScriptRunning() && cutsceneSkippable && !isTransitionActive()) {
                                    // Holding the key in bit 19 of keyState skips a skippable
                                    // cutscene, but not while a transition runs. Both branches
                                    // clear cutsceneSkippable, so a cutscene is skipped at most
                                    // once.
                                    if ((keyState & 1 << 19) != 0) {
                                        // When cutsceneSkipped is already set, a transition with
                                        // -1 arguments is started instead of a direct warp.
                                        if (cutsceneSkipped) {
                                            startTransition(0, -1, -1, -1, false, false);
                                            cutsceneSkippable = false;
                                            cutsceneSkipped = true;
                                        } else {
                                            performWarp();
                                            cutsceneSkippable = false;
                                            cutsceneSkipped = true;
                                            // The pending event fires right away unless the warp
                                            // left a transition in phase 2. In that case the
                                            // transition fires it itself when its text or timed
                                            // screen ends.
                                            if ((!isTransitionActive() || transitionPhase != 2) && pendingEvent >= 0) {
                                                triggerEvent(pendingEvent, pendingEventArg, pendingEventFlag, pendingEventWait, false);
                                                pendingEvent = -1;
                                                pendingEventArg = 0;
                                                pendingEventFlag = false;
                                                pendingEventWait = false;
                                            }
                                        }
                                        clearKeys();
                                        skipped = true;
                                    } else {
                                        skipped = false;
                                    }
                                } else {
                                    skipped = false;
                                }
                                // A skip ends this update early, so the world, the barriers and
                                // the pause check do not run this frame.
                                if (skipped) {
                                    break gameUpdate;
                                }
                                // Letterbox states 0 and 2 are the bar animations. While they run
                                // only the world updates, and text, choices and actor updates
                                // wait.
                                if (letterboxState != 0 && letterboxState != 2) {
                                    updateText();
                                    if (!isTextWaiting()) {
                                        // Text keeps advancing only until messageProgress reaches
                                        // messageLength.
                                        if (!(messageProgress == messageLength && !isTextWaiting())) {
                                            advanceText();
                                        }
                                    } else {
                                        choiceAnimation.update(frameTime);
                                        if (hasChoices()) {
                                            if (!isKeyPressed(8) && !isKeyPressed(1)) {
                                                if (isKeyPressed(14) || isKeyPressed(2)) {
                                                    choiceIndex = (choiceIndex + 1) % choices.length;
                                                    choiceTimer = 0;
                                                }
                                            } else {
                                                // Keys 8 and 1 step back and keys 14 and 2 step
                                                // forward, wrapping at both ends. Adding
                                                // choices.length first keeps the index non-negative:
                                                // with three choices, 0 - 1 + 3 gives 2.
                                                choiceIndex = (choiceIndex - 1 + choices.length) % choices.length;
                                                choiceTimer = 0;
                                            }
                                            if (isKeyPressed(5) || isKeyPressed(11)) {
                                                clearKeys();
                                                closeText();
                                                // The choice is copied before choices and
                                                // choiceIndex are cleared. Any running script is
                                                // cancelled so the chosen script starts alone, and a
                                                // script number of 0 or less runs nothing.
                                                int chosen = choiceIndex;
                                                choices = null;
                                                choiceIndex = -1;
                                                if (chosen == choiceYes) {
                                                    if (choiceYesScript > 0) {
                                                        if (isScriptRunning()) {
                                                            cancelScript(scriptChannel);
                                                        }
                                                        runScript(getScriptAddress(choiceYesScript));
                                                    }
                                                } else if (choiceNoScript > 0) {
                                                    if (isScriptRunning()) {
                                                        cancelScript(scriptChannel);
                                                    }
                                                    runScript(getScriptAddress(choiceNoScript));
                                                }
                                                redrawFlags |= 2;
                                            }
                                        } else if (isKeyPressed(5) || isKeyPressed(11)) {
                                            closeText();
                                            clearKeys();
                                            redrawFlags |= 2;
                                        }
                                    }
                                    // Actors and the marker update only while no text waits for
                                    // input, so the scene holds still behind a message.
                                    if (!isTextWaiting()) {
                                        Actor.updateAll();
                                        if (player == null) {
                                            hideMarker();
                                        } else {
                                            // The marker goes to a nearby actor whose animation
                                            // has not finished. Failing that, it goes to a carried
                                            // actor that is active, has params[0] above 0 and is
                                            // in state 3.
                                            Actor target = null;
                                            if (player.nearbyActor != null && player.nearbyActor.animation != null
                                                    && !player.nearbyActor.isFinished()) {
                                                target = player.nearbyActor;
                                            } else if (player.carriedActor != null && player.carriedActor.isActive()
                                                    && player.carriedActor.params[0] > 0 && player.carriedActor.state == 3) {
                                                target = player.carriedActor;
                                            }
                                            if (markerVisible) {
                                                if (target == null) {
                                                    hideMarker();
                                                } else if (!fastForward) {
                                                    // Without fast-forward the marker runs at 10/16 of
                                                    // game speed, so 150 becomes 93. With fast-forward
                                                    // it runs at full speed.
                                                    markerAnimation.update(gameSpeed * 10 / 16);
                                                } else {
                                                    markerAnimation.update(gameSpeed);
                                                }
                                            } else if (target != null) {
                                                int targetX = target.getX();
                                                // The marker is placed 18 pixels above the target
                                                // and keeps that spot until it is hidden.
                                                int targetY = target.getY() - 18;
                                                // The marker animation is built from sprites[27] on
                                                // first use and then reused.
                                                if (markerAnimation == null) {
                                                    (markerAnimation = new Animation()).setSprite(sprites[27]);
                                                }
                                                markerAnimation.play(5, -1);
                                                markerX = targetX;
                                                markerY = targetY;
                                                markerVisible = true;
                                            }
                                        }
                                        updateWorld();
                                    }
                                } else {
                                    updateWorld();
                                }
                                processEvents();
                                if (player != null) {
                                    int playerX = player.getX();
                                    int playerY = player.getY();
                                    Actor actor = Actor.lists[1];
                                    // The view is 128 pixels wide and 92 tall, measured from the
                                    // camera corner.
                                    int viewLeft = toPixels(cameraX);
                                    int viewTop = toPixels(cameraY);
                                    int viewRight = viewLeft + 128;
                                    int viewBottom = viewTop + 92;
                                    // Barriers (type 18) stop the player and the camera on the sides set in params[2].
                                    for (; actor != null; actor = actor.next) {
                                        // params[0] and params[1] are the barrier's width and
                                        // height. A zero params[2] gives it no blocking sides, so
                                        // it is skipped.
                                        if (actor.type == 18 && !actor.isHidden() && !actor.isDisabled() && actor.params[2] != 0) {
                                            int sides = actor.params[2];
                                            int left = actor.getX();
                                            int top = actor.getY();
                                            int right = left + actor.params[0];
                                            int bottom = top + actor.params[1];
                                            boolean playerBlocked = false;
                                            // The player is pushed back only when this frame's
                                            // move crossed a blocked edge from outside, and only
                                            // within the barrier's span on the other axis. Bit 1
                                            // is the left edge, 2 the right, 4 the top and 8 the
                                            // bottom. A player who was already inside is left
                                            // alone.
                                            if (playerX != lastPlayerX || playerY != lastPlayerY) {
                                                if ((sides & 1) != 0 && playerY > top && playerY < bottom && playerX > left && lastPlayerX <= left) {
                                                    playerX = left;
                                                    playerBlocked = true;
                                                }
                                                if ((sides & 2) != 0 && playerY > top && playerY < bottom && playerX < right && lastPlayerX >= right) {
                                                    playerX = right;
                                                    playerBlocked = true;
                                                }
                                                if ((sides & 4) != 0 && playerX > left && playerX < right && playerY > top && lastPlayerY <= top) {
                                                    playerY = top;
                                                    playerBlocked = true;
                                                }
                                                if ((sides & 8) != 0 && playerX > left && playerX < right && playerY < bottom && lastPlayerY >= bottom) {
                                                    playerY = bottom;
                                                    playerBlocked = true;
                                                }
                                                if (playerBlocked) {
                                                    player.setPosition(playerX, playerY);
                                                }
                                            }
                                            boolean cameraBlocked = false;
                                            // The view is treated the same way. When the player is
                                            // on the blocked side, the view overlaps the edge, and
                                            // last frame's camera corner was on that side, the
                                            // view snaps to the edge. Left and right keep the
                                            // 128-pixel width; the top side puts the view 104
                                            // pixels above the edge, and the bottom side starts it
                                            // at the edge.
                                            if ((sides & 1) != 0 && playerX <= left && playerY <= bottom && playerY >= top && viewRight > left && lastCameraX <= left) {
                                                viewRight = left;
                                                viewLeft = left - 128;
                                                cameraBlocked = true;
                                            }
                                            if ((sides & 2) != 0 && playerX >= right && playerY <= bottom && playerY >= top && viewLeft < right && lastCameraX >= right) {
                                                viewLeft = right;
                                                viewRight = right + 128;
                                                cameraBlocked = true;
                                            }
                                            if ((sides & 4) != 0 && playerY <= top && playerX <= right && playerX >= left && viewBottom > top && lastCameraY <= top) {
                                                viewBottom = top;
                                                viewTop = top - 104;
                                                cameraBlocked = true;
                                            }
                                            if ((sides & 8) != 0 && playerY >= bottom && playerX <= right && playerX >= left && viewTop < bottom && lastCameraY >= bottom) {
                                                viewTop = bottom;
                                                viewBottom = bottom + 92;
                                                cameraBlocked = true;
                                            }
                                            if (cameraBlocked) {
                                                setCamera(viewLeft, viewTop);
                                                refreshMap();
                                            }
                                        }
                                    }
                                    // Map edges work the same way. A coordinate is clamped to 0 or
                                    // to the map size only when this move crossed from inside, so
                                    // a player already outside is not snapped back.
                                    boolean clamped = false;
                                    int newX = player.getX();
                                    int newY = player.getY();
                                    if (newX != lastPlayerX || newY != lastPlayerY) {
                                        int maxX = getMapWidth();
                                        int maxY = getMapHeight();
                                        if (newX < 0 && lastPlayerX >= 0) {
                                            newX = 0;
                                            clamped = true;
                                        }
                                        if (newX > maxX && lastPlayerX <= maxX) {
                                            newX = maxX;
                                            clamped = true;
                                        }
                                        if (newY < 0 && lastPlayerY >= 0) {
                                            newY = 0;
                                            clamped = true;
                                        }
                                        if (newY > maxY && lastPlayerY <= maxY) {
                                            newY = maxY;
                                            clamped = true;
                                        }
                                        if (clamped) {
                                            player.setPosition(newX, newY);
                                        }
                                    }
                                    // The last positions are taken after all corrections, so next
                                    // frame's crossing tests start from where the player really
                                    // ended up.
                                    lastCameraX = toPixels(cameraX);
                                    lastCameraY = toPixels(cameraY);
                                    lastPlayerX = player.getX();
                                    lastPlayerY = player.getY();
                                }
                            }
                            // Pause opens on key 18, or on forceRedraw while pauseEntered is still
                            // clear, and never while isPauseBlocked() is true. pauseEntered stops
                            // forceRedraw from reopening the pause menu on later frames.
                            if ((readMenuKey() == 18 || forceRedraw && !pauseEntered) && !isPauseBlocked()) {
                                pauseEntered = true;
                                pauseGame();
                                setState(10);
                                // -1 drops the remembered pause-menu item.
                                menuSelections[2] = -1;
                            }
                        }
                    }
                    if (phase == 2) {
                        // The world is drawn in the 104-pixel area below a 24-pixel top strip.
                        setClip(0, 24, 128, 104);
                        Animation.prepare(null, 0);
                        Animation.drawLayers(graphics, 0, 24, 0);
                        if (levelLoaded) {
                            Actor.drawAll();
                            if (markerVisible) {
                                markerAnimation.x = markerX - toPixels(cameraX);
                                markerAnimation.y = markerY - toPixels(cameraY);
                                markerAnimation.draw();
                            }
                            if (isTextWaiting()) {
                                setClip(0, 0, 128, 128);
                            }
                            drawTextBox();
                            drawChoiceBox();
                            if (isPromptActive()) {
                                switch (promptPhase) {
                                    case 2:
                                        {
                                            // One row is 22 pixels tall, and yes/no prompts get a
                                            // second row. For a height of 44, the box top is (128
                                            // - 44) / 2 = 42, the text centre is 64 - 11 = 53, and
                                            // the options row is at 53 + 17 = 70.
                                            int boxHeight = 22;
                                            if (promptType == 2) {
                                                boxHeight += 22;
                                            }
                                            int boxTop = (128 - boxHeight) / 2;
                                            setClip(10, boxTop, 108, boxHeight);
                                            setBlendColor(-1073741824);
                                            fillBlendRect(graphics, 10, boxTop, 107, boxHeight - 1);
                                            graphics.setColor(-1);
                                            drawRect(10, boxTop, 107, boxHeight - 1);
                                            int textY = 64;
                                            if (promptType == 2) {
                                                textY = 64 - boxHeight / 4;
                                            }
                                            sprites[5].setPalette(1);
                                            short[] lines = sprites[5].wrapText(promptText, 104);
                                            sprites[5].drawWrapped(graphics, promptText, lines, 64, textY, 0, -1, 3, -1);
                                            if (promptType == 2) {
                                                int optionY = textY + (boxHeight / 2 - 5);
                                                sprites[5].drawString(graphics, getText(6), 37, optionY, 3, true);
                                                sprites[5].drawString(graphics, getText(7), 91, optionY, 3, true);
                                                // The underline is 27 pixels wide and starts at 23
                                                // or 77, under the options centred at 37 and 91.
                                                int markX = 23 + (promptSelection == 0 ? 0 : 54);
                                                int markY = optionY + (sprites[5].getLineHeight() / 2 + 3);
                                                graphics.setColor(-1);
                                                fillRect(graphics, markX, markY, 27, 2);
                                            }
                                            setClip(0, 0, 128, 128);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            drawHud();
                            setClip(0, 0, 128, 128);
                            if (isScriptRunning()) {
                                // While a script runs, every redraw flag is set so the whole
                                // screen repaints each frame.
                                redrawFlags |= 0xffffff;
                                Actor.drawForeground();
                                // Only channel 0 scripts draw the bottom letterbox bar, and state
                                // -1 draws none. State 0 shrinks the bar from 12 to 0 over 500 ms,
                                // state 2 grows it from 0 to 12, and any other state keeps it at
                                // 12. At 250 ms it is 6 tall.
                                if (letterboxState != -1 && scriptChannel == 0) {
                                    int barHeight = 12;
                                    if (letterboxState == 0) {
                                        barHeight = 12 - letterboxTimer * 12 / 500;
                                    } else if (letterboxState == 2) {
                                        barHeight = letterboxTimer * 12 / 500;
                                    }
                                    graphics.setColor(0);
                                    fillRect(graphics, 0, 128 - barHeight, 128, barHeight);
                                }
                            }
                        } else {
                            drawHud();
                            drawChoiceBox();
                            drawTextBox();
                        }
                        setClip(0, 0, 128, 128);
                        if (isTransitionActive()) {
                            redrawFlags |= 0xffffff;
                            switch (transitionPhase) {
                                case 0:
                                case 1:
                                    {
                                        int barHeight;
                                        // Each bar reaches 64 pixels, so the two meet at the
                                        // centre; after 200 of 400 ms each bar is 32 tall.
                                        if (transitionPhase == 0) {
                                            barHeight = 64 * transitionTimer / 400;
                                        } else {
                                            barHeight = 64 - 64 * transitionTimer / 400;
                                        }
                                        graphics.setColor(0);
                                        fillRect(graphics, 0, 0, 128, barHeight);
                                        fillRect(graphics, 0, 128 - barHeight, 128, barHeight);
                                        return;
                                    }
                                case 2:
                                    graphics.setColor(0);
                                    fillRect(graphics, 0, 0, 128, 128);
                                    return;
                                case 3:
                                    graphics.setColor(0);
                                    fillRect(graphics, 0, 0, 128, 128);
                                    if (transitionTextId >= 0) {
                                        String text;
                                        if (transitionType == 3) {
                                            text = getText(23);
                                        } else {
                                            // Transition texts start at text id 147 for
                                            // transitionTextId 0.
                                            text = getText(146 + transitionTextId + 1);
                                        }
                                        sprites[5].setPalette(1);
                                        short[] lines = sprites[5].wrapText(text, 64);
                                        sprites[5].drawWrapped(graphics, text, lines, 64, 64, 0, -1, 3, -1);
                                        // Bit 0x200 of the clock flips every 512 ms, which makes
                                        // the hint blink.
                                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                            drawLabel(5, 0, getText(17), 64, 123, 33);
                                            return;
                                        }
                                    }
                                    break;
                                case 4:
                                    {
                                        graphics.setColor(0);
                                        fillRect(graphics, 0, 0, 128, 128);
                                        drawLabel(6, 1, getText(73 + getLevelTextOffset(levelIndex)), 64, 6, 17);
                                        if (transitionTextId >= 0) {
                                            sprites[5].setPalette(1);
                                            sprites[5].drawWrapped(graphics, transitionText, transitionLines, 64, 64, textScroll, 6, 3, -1);
                                            if (textScroll >= textScrollMax - 6) {
                                                sprites[5].drawString(graphics, continueHint, 126, 112, 40, true);
                                            }
                                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                                drawLabel(6, 0, getText(17), 64, 123, 33);
                                                return;
                                            }
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        graphics.setColor(0);
                                        fillRect(graphics, 0, 0, 128, 128);
                                        String text = getText(19);
                                        sprites[6].setPalette(5);
                                        short[] lines = sprites[6].wrapText(text, 64);
                                        sprites[6].drawWrapped(graphics, text, lines, 64, 64, 0, -1, 3, -1);
                                        drawLabel(5, 0, getText(53), 64, 86, 17);
                                        drawLabel(5, continueChoice == 0 ? 1 : 0, getText(6), 32, 106, 33);
                                        drawLabel(5, continueChoice == 1 ? 1 : 0, getText(7), 96, 106, 33);
                                        // Choice 0 puts the mark at x 25 and choice 1 at x 89,
                                        // under the labels at 32 and 96.
                                        int markX = (continueChoice << 6) + 25;
                                        graphics.setColor(16777215);
                                        fillRect(graphics, markX, 109, 14, 2);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                }
            case 15:
                {
                    if (phase == 0) {
                        // The results screen starts in phase 3, so rows appear one at a time.
                        // Phase 5 means every row is shown and the keys act.
                        statsPhase = 3;
                        statsTitle = getText(24);
                        statsRowsShown = -1;
                        setSoftKeys(-1, 5, false);
                        menuFrame = 1;
                        menuTime = 0L;
                    }
                    statsUpdate: {
                        if (phase == 1) {
                            if (dialogClosed) {
                                dialogClosed = false;
                                // A yes to dialog 52 here goes straight to the main menu state.
                                if (dialogId == 52 && dialogAnswer == 1) {
                                    setState(5);
                                }
                            }
                            int key = readMenuKey();
                            switch (statsPhase) {
                                case 3:
                                    // One row is revealed per update, and the count is pinned to
                                    // the last row once it gets there.
                                    if (++statsRowsShown >= statsRows.length) {
                                        statsRowsShown = statsRows.length - 1;
                                        statsPhase = 5;
                                    }
                                    break;
                                case 5:
                                    {
                                        // The soft keys depend on whether a later level remains
                                        // and whether the game has been completed.
                                        if (levelIndex < levelList.length - 1) {
                                            setSoftKeys(8, 4, false);
                                        } else if (!gameCompleted) {
                                            setSoftKeys(-1, 4, false);
                                        } else {
                                            setSoftKeys(8, -1, false);
                                        }
                                        if (key != 18 && key != 5 && key != 11) {
                                            // Back asks about leaving for the main menu only when
                                            // the game is complete or another level follows.
                                            if (key == 19 && (gameCompleted || !gameCompleted && getNextLevel(levelIndex) > 0)) {
                                                showDialog(52, 0, true);
                                                dialogShown = true;
                                                break statsUpdate;
                                            }
                                            break;
                                        }
                                        int nextLevel;
                                        // A next level of 0 or above is started through the
                                        // loader. Otherwise the first completion goes to the
                                        // credits, marks the game complete and saves. A later
                                        // completion does nothing here.
                                        if ((nextLevel = getNextLevel(levelIndex)) >= 0) {
                                            startLevel(nextLevel);
                                            loadingMode = 4;
                                            nextState = 14;
                                            setState(4);
                                            break statsUpdate;
                                        }
                                        if (!gameCompleted) {
                                            if (Extras.getStatus() != -1) {
                                                extrasPending = true;
                                            }
                                            setState(16);
                                            menuReturn = 0;
                                            gameCompleted = true;
                                            saveSettings();
                                        }
                                        break statsUpdate;
                                    }
                                default:
                                    break;
                            }
                            // A confirm before phase 5 skips the reveal and shows every row at
                            // once.
                            if (statsPhase != 5 && (key == 18 || key == 5 || key == 11)) {
                                statsTitle = getText(24);
                                statsRowsShown = statsRows.length - 1;
                                statsPhase = 5;
                                if (levelIndex < levelList.length - 1) {
                                    setSoftKeys(8, 4, false);
                                } else {
                                    setSoftKeys(-1, 4, false);
                                }
                            }
                        }
                    }
                    if (phase == 2) {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, 128, 128);
                        if (!dialogShown) {
                            // This screen only sets phases 3 and 5, so the title is drawn at y 10.
                            int titleY = statsPhase >= 2 ? 10 : 64;
                            sprites[6].setPalette(0);
                            sprites[6].drawString(graphics, statsTitle, 64, titleY, 3, true);
                            if (statsPhase >= 3) {
                                // Rows start at y 30 and are 15 pixels apart. Each row holds a
                                // text id, a stat index for the middle column (or a negative value
                                // for none), and a stat index for the right column.
                                int rowY = 30;
                                for (int row = 0; row <= statsRowsShown; row++) {
                                    Sprite font = sprites[5];
                                    // Rows with text id 128 draw their label with sprites[6] in
                                    // palette 4, while their values still use sprites[5].
                                    if (statsRows[row][0] == 128) {
                                        (font = sprites[6]).setPalette(4);
                                    } else {
                                        font.setPalette(1);
                                    }
                                    String label = getText(statsRows[row][0]);
                                    font.drawString(graphics, label, 7, rowY, 36, true);
                                    if (statsRows[row][0] == 128) {
                                        font = sprites[5];
                                    }
                                    if (statsRows[row][1] >= 0) {
                                        font.setPalette(1);
                                        font.drawString(graphics, "" + stats[statsRows[row][1]], 96, rowY, 40, true);
                                    }
                                    int value;
                                    // Negative values are drawn in palette 5.
                                    if ((value = stats[statsRows[row][2]]) < 0) {
                                        font.setPalette(5);
                                    } else {
                                        font.setPalette(1);
                                    }
                                    font.drawString(graphics, "" + value, 126, rowY, 40, true);
                                    rowY += 15;
                                }
                            }
                            // The blinking hint shows only once all rows are in and the stats can
                            // move on to another level or the credits.
                            if (statsPhase > 4 && (System.currentTimeMillis() & 0x200L) != 0L && (getNextLevel(levelIndex) > 0 || !gameCompleted)) {
                                drawLabel(5, 1, getText(17), 64, 122, 3);
                            }
                        }
                    }
                    return;
                }
            case 16:
                runCreditsState(phase);
                return;
            case 21:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, 0, false);
                    }
                    if (phase == 1) {
                        int key = readKey();
                        updateScroll(40);
                        menuAction = 0;
                        updateMenuTransition(true);
                        // Key 18 leaves this scrolling text for the extras state.
                        if (key == 18) {
                            setState(22);
                        }
                    }
                    if (phase == 2) {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        setClip(0, 0, 128, 128);
                        drawScrollingText();
                    }
                    return;
                }
            case 22:
                runExtrasState(phase);
                return;
            case 23:
                runHelpState(phase);
                return;
            default:
                {
                    new StringBuffer().append("State [").append(state).append("] is undefined.");
                    break;
                }
        }
    }
}
