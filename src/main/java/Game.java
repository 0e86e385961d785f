import com.nokia.mid.sound.Sound;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that also runs as a Runnable. All state, lastFrameTime included, is static, so every
 * instance shares it.
 */
public final class Game extends Canvas implements Runnable  {

  private static int prevState;
  private static int state;
  private static int nextState;
  private static boolean stateChangePending;
  private static boolean stateEntered;
  private static int stateFrames;
  private static int stateTime;
  private static int loadingMode;
  private static int stateAfterLoad;
  private static int stepIndex;
  private static int stepLimit;
  private static boolean loadComplete;
  private static boolean resourcesReady;
  private static byte[] tileTypes;
  private static int[][] tilesetPalettes;
  private static int[] activeIds;
  private static byte[] readBuffer;
  private static int readPos;
  private static byte[] savedBuffer;
  private static int collisionMapWidth;
  private static int lastTouchedTileX;
  private static int lastTouchedTileY;
  private static boolean softKeyFlag;
  private static boolean pauseBlocked;
  /**
   * One remembered item per menu: 0 the main menu, 1 options, 2 pause; -1 means none.
   */
  private static int[] menuSelections;
  private static int[] listItems;
  private static int[] menuItems;
  private static int menuIndex;
  private static int menuTopIndex;
  private static int listCount;
  private static int visibleRows;
  private static int mapWidth;
  private static int mapHeight;
  private static int[] mainMenuItems;
  private static int[] levelSequence;
  private static int[] pauseMenuItems;
  private static int[] confirmMenuItems;
  private static int[] optionsMenuItems;
  private static int[] savedValues;
  private static boolean dialogShown;
  private static boolean dialogClosed;
  private static int dialogType;
  private static int dialogId;
  private static String dialogText;
  private static int dialogAnswer;
  private static boolean choiceCancelable;
  private static int textHeight;
  private static int[] offsetBuf;
  private static boolean bossActive;
  private static int gameProgress;
  private static int totalScore;
  private static int[] itemCounts;
  private static int drawColor;
  private static boolean soundEnabled;
  private static boolean vibrationEnabled;
  private static boolean soundPaused;
  private static Sound currentSound;
  private static Sound[] sounds;
  private static int currentSoundId;
  private static int queuedSoundId;
  private static boolean levelLoaded;
  static boolean inputBlocked;
  private static AnimationState markerAnimation;
  private static int markerX;
  private static int markerY;
  private static boolean markerVisible;
  private static byte[][] mapTiles;
  private static int eventRecordCount;
  private static byte[][] eventRecords;
  private static int startEventIndex;
  private static int[] eventQueueIds;
  private static int[] eventQueueLinks;
  private static int[] eventQueueLabels;
  private static int[] eventQueueOwners;
  private static int eventQueueHead;
  private static int eventQueueTail;
  private static AnimationState eventPanelState;
  private static int[] choices;
  private static int selectedItem;
  private static int hoveredItem;
  private static int pendingItem;
  private static int lastItem;
  private static int messageTimer;
  private static int messageLine;
  private static String noticeText;
  private static int noticeTime;
  private static AnimationState noticeIcon;
  private static String promptText;
  private static int promptType;
  private static int promptPhase;
  private static int promptSlot;
  private static Actor promptActor;
  private static int playerState;
  private static byte[] scriptBytes;
  private static int sceneCount;
  private static short[] sceneIds;
  private static byte[] sceneTrackCounts;
  private static int listenerCount;
  private static SpriteFont[] trackSprites;
  private static int actorCount;
  private static Actor[] actors;
  private static int trackCount;
  private static short[] trackStarts;
  private static boolean[] trackEnabled;
  private static short[] trackLengths;
  private static int[] trackPos;
  private static byte[] trackTypes;
  private static int[] tableA;
  private static int[] tableB;
  private static int[] tableC;
  private static int[] tableD;
  private static int[] tableE;
  private static int currentScene;
  static boolean fastForward;
  private static boolean cutsceneSkippable;
  private static boolean cutsceneSkipped;
  private static boolean inputEnabled;
  private static boolean batchMode;
  private static int letterboxState;
  private static int fadeTimer;
  private static int cameraStep;
  static int cameraX;
  static int cameraY;
  private static int cameraVelX;
  private static int cameraVelY;
  private static Actor cameraActor;
  private static int score;
  private static int displayedScore;
  private static int cameraPanElapsed;
  private static int cameraPanDuration;
  private static int cameraPanFromX;
  private static int cameraPanFromY;
  private static int[] cameraFrameCounter;
  private static int mapOffsetY;
  private static AnimationState textBox;
  /**
   * Bit mask of areas to repaint. requestState ORs its bits in rather than replacing them, so
   * other pending flags survive.
   */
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
  private static int pendingSkipTime;
  private static boolean pendingRunFast;
  private static boolean pendingSkippable;
  private static int continueChoice;
  private static String journalSignature;
  private static byte[] saveData;
  private static int saveSlot;
  public static int currentLevel;
  private static int lastPlayerX;
  private static int lastPlayerY;
  private static int lastCameraX;
  private static int lastCameraY;
  static int[][] itemDefs;
  private static int[][] eventSlots;
  private static int[] levelOrder;
  private static int layerCount;
  private static int levelIndex;
  private static boolean layersReady;
  private static int continueIndex;
  private static boolean gameCompleted;
  private static int playTime;
  private static int savedScore;
  private static Hero firstHero;
  private static Hero secondHero;
  public static int[] stats;
  private static int[] unlockAllCode;
  private static int unlockAllCodePos;
  private static int[] godModeCode;
  private static int godModeCodePos;
  public static boolean godMode;
  private static int[] noClipCode;
  private static int noClipCodePos;
  public static boolean noClip;
  private static int[] noDetectionCode;
  private static int noDetectionCodePos;
  static boolean detectionDisabled;
  private static int[] finishChapterCode;
  private static int finishChapterCodePos;
  private static int[] lastChapterEndCode;
  private static boolean lastStageForced;
  private static int textScroll;
  private static int textScrollTimer;
  private static int textScrollSpeed;
  private static int textPageCount;
  private static String statsTitle;
  private static int[][] statsRows;
  private static int statsRowsShown;
  private static int menuScroll;
  private static int screenStep;
  private static int screenTimer;
  private static int screenOffset;
  private static int[] usableItemActions;
  private static int[] itemActions;
  private static int[] currentActions;
  private static int actionCursor;
  private static boolean aboutAfterEnding;
  private static int flashTimer;
  private static boolean pauseEntered;
  private static Image[] images;
  public static SpriteFont[] sprites;
  public static Hero hero;
  public static boolean playerActive;
  private static String transitionText;
  private static int panelSlideDir;
  private static long elapsedTicks;
  private static short[] lineBounds;
  private static boolean needsRedraw;
  private static boolean redrawRequested;
  private static int fpsFrames;
  private static int fpsValue;
  private static long fpsStart;
  public static int deltaTime;
  public static Graphics screenGraphics = null;
  private static Graphics activeGraphics = null;
  static boolean suspended;
  static int runState;
  private static long now;
  private static boolean forceRedraw;
  /**
   * The 128x128 screen size is only the starting value; these fields are not final and may be
   * reassigned.
   */
  static int screenWidth = 128;
  static int screenHeight = 128;
  private static Display display;
  private static boolean painting;
  private static MIDlet midlet;
  /**
   * Delay per frame in milliseconds: 1000 / 62 gives about 16 frames per second.
   */
  private static int frameDelay = 62;
  /**
   * Time of the last frame in milliseconds, which the run loop uses to pace frames. It is static
   * like every other field, so all Game instances share it.
   */
  private static long lastFrameTime;
  private static int lastPaintedState = -1;
  private static Image backBuffer = null;
  private static Graphics backBufferGraphics = null;
  private static boolean firstPaint = true;
  private static int paintCount;
  private static long lastPaintTime;
  private static int totalTime;
  private static int animFrame;
  private static Game instance;
  private static int clipLeft;
  private static int clipTop;
  private static int clipRight;
  private static int clipBottom;
  private static int translateX;
  private static int translateY;
  private static int lastColor = -9999;
  private static int currentColor;
  private static Hashtable keyMap;
  private static Hashtable defaultKeyMap;
  private static int fixedOne = 256;
  static Random random;
  private static int[] cosTable;
  private static int[] angleTable;
  /**
   * Number of steps in a full turn. It must stay declared above the ANGLE constants, because
   * static initializers run in source order. If it were declared after them, they would read its
   * default of 0 and all come out as 0.
   */
  private static int angleSteps = 256;
  /**
   * The multiplication comes before the division so integer arithmetic keeps precision. With 256
   * steps: 90*256/360 = 64, 180 gives 128, 270 gives 192 and 360 gives 256. A step count that does
   * not divide evenly truncates; for example, 100 steps gives 90*100/360 = 25.
   */
  static final int ANGLE_QUARTER = 90 * angleSteps / 360;
  static final int ANGLE_HALF = 180 * angleSteps / 360;
  static final int ANGLE_THREE_QUARTER = 270 * angleSteps / 360;
  static final int ANGLE_FULL = 360 * angleSteps / 360;
  private static int resourceVersion = 804;
  private static String cachedName;
  private static InputStream resourceStream;
  private static int resourceOffset;
  private static short resourceEntryCount;
  private static int[] entryOffsets;
  private static short resourceFileCount;
  private static short[] fileFirstIds;
  private static int resourceFileIndex;
  private static int entryPrefix;
  private static boolean saveDirty;
  private static byte[] skipBuffer;
  private static byte[][] resourceCache;
  private static int countedBytes = 0;
  private static int messageCount;
  private static String charset = "UTF-8";
  private static byte[] textBuffer;
  private static int[] messageEnds;
  private static String[] labels;
  private static String langEnglish = "EN";
  private static String langGerman = "DE";
  private static String langFrench = "FR";
  private static String langItalian = "IT";
  private static String langSpanish = "ES";
  private static String langBrazilian = "BR";
  private static String langPortuguese = "PT";
  private static String langJapanese = "JP";
  private static String langChinese = "CN";
  private static String langKorean = "KR";
  private static String langRussian = "RU";
  private static String langTurkish = "TR";
  private static String langPolish = "PL";
  private static String langCzech = "CZ";
  private static String langDutch = "NL";
  private static RecordStore saveStore;
  private static boolean recordStoreOpen = false;
  /**
   * A blank final assigned once in the static block. Because it is not a compile-time constant,
   * code guarded by it is still compiled in.
   */
  static final boolean debug;
  private static boolean debugOverlay;
  static int debugCounter;
  static int[][] debugRects;
  private static Image overlayImage;
  private static Graphics overlayGraphics;
  private static int overlayX;
  private static int overlayY;
  private static int hintId;
  private static int hintState;
  private static boolean showDebugInfo;
  private static int inventoryMode;
  private static int inventoryCursor;
  private static int inventoryScroll;
  private static int pressedKeys;
  private static int releasedKeys;
  private static int heldKeysLive;
  private static int pressedKeysLive;
  private static int releasedKeysLive;
  private static int keyLockTime;
  private static int listSelectionIndex;
  private static int textScrollMax;
  private static int statsPhase;
  static int frameDelta;
  private static int heldKeys;
  private static int menuAction;
  private static int confirmType;
  private static int yesChoiceIndex;
  private static int choiceYesScript;
  private static int choiceNoScript;
  private static int choiceIndex;
  private static int eventPanelScroll;
  private static int promptSelection;
  private static Hero eventListener;
  private static int languageIndex;
  private static int savedPos;
  private static boolean isDragging;
  private static int focusIndex;
  private static int scrollOffset;
  private static int sceneDelay;
  private static int leftSoftKey;
  private static int rightSoftKey;
  private static int levelType;
  private static boolean autoPause;
  private static int eventPanelOwner;
  private static final int PROMPT_CLOSING = 3;
  private static final int PROMPT_WAITING = 2;
  private static final int PROMPT_OPENING = 1;
  private static final int FADE_OUT_BLACK = 0;
  private static final int FADE_IN_BLACK = 2;
  private static int scriptCameraX;
  private static int scriptCameraY;
  private static int trackSpriteCount;
  private static int[] trackTimes;
  private static int[] trackFlags;
  private static int[] trackActorSlots;
  private static int[] trackReadPos;
  private static int[] trackStepX;
  private static int[] trackStepY;
  private static int resumeStage;
  private static int lastChapterEndCodePos;
  private static int carouselIndex;

  static {
    debug = false;
    debugOverlay = false;
    debugCounter = 0;
    debugRects = null;
    overlayImage = null;
    overlayGraphics = null;
    overlayX = 0;
    overlayY = 0;
    // Four pairs of two values each. Code indexing into this table should stay within four rows of
    // two.
    tilesetPalettes = new int[][]{{0, 1}, {1, 2}, {2, 4}, {1, 2}};
    activeIds = new int[]{11, 17, 19, 21, 22, 27, 38, 18, 16, 29, 30, 31, 32, 34};
    readBuffer = null;
    readPos = 0;
    savedBuffer = null;
    collisionMapWidth = 0;
    // -1 on both axes marks that no tile has been touched yet.
    lastTouchedTileX = -1;
    lastTouchedTileY = -1;
    softKeyFlag = false;
    pauseBlocked = false;
    menuSelections = new int[5];
    menuItems = new int[20];
    mainMenuItems = new int[]{48, 32, 33, 34, 35, 36, 37, 38};
    levelSequence = new int[]{73, 74, 75, 76};
    pauseMenuItems = new int[]{49, 54, 12, 36, 51, 38};
    confirmMenuItems = new int[]{13, 14};
    int[] unusedTiles = {6, 7};
    optionsMenuItems = new int[]{12, 41};
    savedValues = new int[]{0};
    offsetBuf = new int[2];
    itemCounts = new int[6];
    sounds = new Sound[34];
    // -1 means no sound is currently selected or queued.
    currentSoundId = -1;
    queuedSoundId = -1;
    levelLoaded = true;
    inputBlocked = false;
    markerAnimation = null;
    markerVisible = false;
    eventRecordCount = 0;
    eventRecords = null;
    startEventIndex = -1;
    eventQueueIds = null;
    eventQueueLinks = null;
    eventQueueLabels = null;
    eventQueueOwners = null;
    eventQueueHead = 0;
    eventQueueTail = 0;
    selectedItem = -1;
    hoveredItem = -1;
    pendingItem = -1;
    lastItem = -1;
    messageTimer = 0;
    messageLine = 0;
    noticeText = null;
    noticeTime = 0;
    noticeIcon = null;
    sceneCount = 0;
    listenerCount = 0;
    // Fixed capacity of 48 track sprites. Java arrays cannot grow, so trackSpriteCount must stay
    // at or below this length.
    trackSprites = new SpriteFont[48];
    actorCount = 0;
    // Fixed capacity of 600 actors. actorCount must stay at or below this length.
    actors = new Actor[600];
    trackCount = 0;
    currentScene = -1;
    fastForward = false;
    cutsceneSkippable = false;
    cutsceneSkipped = false;
    inputEnabled = true;
    batchMode = false;
    letterboxState = -1;
    fadeTimer = 0;
    cameraStep = 0;
    cameraX = 0;
    cameraY = 0;
    cameraVelX = 0;
    cameraVelY = 0;
    cameraActor = null;
    score = 0;
    displayedScore = 0;
    cameraPanElapsed = 0;
    cameraPanDuration = 0;
    cameraFrameCounter = new int[7];
    mapOffsetY = 0;
    textBox = null;
    pendingEvent = -1;
    pendingSkipTime = 0;
    pendingRunFast = false;
    pendingSkippable = true;
    continueChoice = 0;
    currentLevel = 0;
    lastPlayerX = 0;
    lastPlayerY = 0;
    lastCameraX = 0;
    lastCameraY = 0;
    // Starts as the identity order for four levels.
    levelOrder = new int[]{0, 1, 2, 3};
    layerCount = 0;
    levelIndex = 0;
    layersReady = false;
    continueIndex = -1;
    gameCompleted = false;
    playTime = 0;
    savedScore = -1;
    // The six cheat codes read by checkCheatCodes, as game keys (16 '*', 17 '#', 7 '1', 15 '9'...).
    // Only index 4 differs between them, and code B also differs at index 3 (9 instead of 15).
    unlockAllCode = new int[]{16, 17, 7, 15, 10, 15, 17};
    godModeCode = new int[]{16, 17, 7, 9, 13, 15, 17};
    noClipCode = new int[]{16, 17, 7, 15, 9, 15, 17};
    noDetectionCode = new int[]{16, 17, 7, 15, 12, 15, 17};
    finishChapterCode = new int[]{16, 17, 7, 15, 13, 15, 17};
    lastChapterEndCode = new int[]{16, 17, 7, 15, 7, 15, 17};
    textScrollTimer = 0;
    textScrollSpeed = 0;
    // Each row holds three values. In the rows starting with 126 and 128, the second value is -1.
    statsRows = new int[][]{{123, 1, 2}, {124, 3, 4}, {125, 7, 8}, {126, -1, 9}, {128, -1, 0}};
    usableItemActions = new int[]{10, 3};
    itemActions = new int[]{3};
    aboutAfterEnding = false;
    // True from class load, before any instance is created.
    playerActive = true;
    deltaTime = 0;
  }

  // Schedules a switch to the given state and marks the whole screen for redraw
  private static void requestState(int state)
  {
    // A second call before the pending change is handled overwrites this value, so the last
    // request wins.
    nextState = state;
    stateChangePending = true;
    // Sets the low 24 bits of redrawFlags and leaves the top 8 bits as they were.
    redrawFlags |= 0xffffff;
  }

    /**
     * Runs one phase of the current state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
     */
    private void updateState(int phase) {
        switch (state) {
            case 1:
                {
                    if (phase == 0) {
                        loadCosTable("/1", 0, 1);
                        seedRandom(System.currentTimeMillis());
                        charset = "UTF-8";
                        images = new Image[2];
                        sprites = new SpriteFont[48];
                        soundEnabled = false;
                        vibrationEnabled = false;
                        soundPaused = false;
                        pauseEntered = false;
                    }
                    if (phase == 1) {
                        requestState(2);
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        needsRedraw = true;
                        loadingMode = 0;
                        beginStep();
                    }
                    if (phase == 1) {
                        // Resources load one step per update before the timed splash screens
                        // advance.
                        if (!resourcesReady) {
                            runStep();
                        } else {
                            // While the splash waits, these are kept cleared, so the loader moves
                            // on only after its own load finishes.
                            loadComplete = false;
                            stateAfterLoad = -1;
                            // After 12000 ms the loader runs, with the title state 3 next. Before
                            // 4000 ms, or while resources are not ready, the logo shows. The
                            // second image shows until 8000 ms, then text 22.
                            if (stateTime > 12000) {
                                stateAfterLoad = 3;
                                loadingMode = 1;
                                requestState(4);
                            }
                        }
                    }
                    // The splash is painted only on a full or forced redraw.
                    if (phase == 2 && (needsRedraw || forceRedraw)) {
                        if (stateTime >= 4000 && resourcesReady) {
                            if (stateTime < 8000) {
                                screenGraphics.setColor(0);
                                fillRect(screenGraphics, 0, 0, 128, 128);
                                sprites[5].setPalette(0);
                                sprites[1].drawFrame(screenGraphics, 0, 64, 51, 0, 0, 0);
                            } else {
                                screenGraphics.setColor(0);
                                fillRect(screenGraphics, 0, 0, 128, 128);
                                String text = getMessage(22);
                                short[] lines = sprites[5].wrapLines(text, 120);
                                sprites[5].drawWrapped(screenGraphics, text, lines, 64, 64, 0, -1, 3, -1);
                            }
                        } else {
                            screenGraphics.setColor(-1);
                            fillRect(screenGraphics, 0, 0, 128, 128);
                            // Minus binds tighter than >>, so this is (128 - width) / 2; a width
                            // of 80 gives 24.
                            int logoX = 128 - sprites[0].getFrameWidth(0) >> 1;
                            int logoY = 128 - sprites[0].getFrameHeight(0) >> 1;
                            sprites[0].drawFrame(screenGraphics, 0, logoX, logoY, 0, 0, 0);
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
                runTitle(phase);
                return;
            case 4:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        beginStep();
                    }
                    if (phase == 3) {
                        // Leaving the loader sets loadingMode 7, the same value gameplay sets on
                        // entry.
                        loadingMode = 7;
                    }
                    if (phase == 1) {
                        runStep();
                        // The loader leaves only when both the load and the resources are done.
                        // stateAfterLoad is cleared after the switch.
                        if (loadComplete && resourcesReady) {
                            requestState(stateAfterLoad);
                            loadComplete = false;
                            stateAfterLoad = -1;
                        }
                    }
                    if (phase == 2) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(16777215);
                        drawRectOutline(32, 92, 64, 9);
                        // 64 is the full bar width, so 5 of 10 gives 32. The fill is 2 pixels
                        // narrower so it sits inside the outline at 32 to 96.
                        int barWidth = 64 * stepIndex / stepLimit;
                        if (barWidth > 64) {
                            barWidth = 64;
                        }
                        screenGraphics.setColor(9437184);
                        fillRect(screenGraphics, 33, 93, barWidth - 2, 7);
                    }
                    return;
                }
            case 5:
                {
                    if (phase == 0) {
                        loadMenuSprites();
                        sprites[27] = null;
                        sprites[34] = null;
                        sprites[30] = null;
                        sprites[11] = null;
                        menuScroll = 0;
                        // Menu entries keep their id in the low 28 bits, and every check masks
                        // with 0xfffffff.
                        loadItems(0, mainMenuItems, 10);
                        if (gameProgress <= 0) {
                            removeItem(48, true);
                        }
                        setSoftKeys(-1, 0, false);
                        panelSlideDir = 1;
                        elapsedTicks = 0L;
                        needsRedraw = true;
                        switch (Extras.getStatus()) {
                            case -1:
                                removeItem(33, true);
                                break;
                            case 0:
                                // 1610612769 and 536870946 keep ids 33 and 34 in their low 28
                                // bits, so the masked checks below still match them.
                                replaceItem(33, 1610612769);
                                break;
                            default:
                                break;
                        }
                        if (!Extras.isAvailable()) {
                            removeItem(34, true);
                        } else {
                            replaceItem(34, 536870946);
                        }
                    }
                    if (phase == 3) {
                        menuSelections[0] = menuItems[menuIndex];
                    }
                    if (phase == 1) {
                        // Music (sound 0) is restarted unless sound is on and sound 0 is already
                        // playing.
                        if (!(soundEnabled && isSoundPlaying() && currentSoundId == 0)) {
                            playSoundIfEnabled(0, false);
                        }
                        if (dialogClosed) {
                            dialogClosed = false;
                            elapsedTicks = 0L;
                            panelSlideDir = 1;
                            // A yes to dialog 18 stops music and sets runState to -1. The break
                            // leaves the switch, which skips the menu transition this frame.
                            if (dialogId == 18 && dialogAnswer == 1) {
                                stopSound();
                                runState = -1;
                                break;
                            }
                            // A yes to dialog 21 wipes progress and starts level 0 through the
                            // loader, with progress set back to 1.
                            if (dialogId == 21 && dialogAnswer == 1) {
                                needsRedraw = false;
                                requestState(4);
                                stateAfterLoad = 14;
                                loadingMode = 4;
                                setCurrentIndex(0);
                                initState();
                                gameProgress = 1;
                                menuIndex--;
                                break;
                            }
                        } else {
                            checkCheatCodes();
                            moveSelection();
                            // Keys 18, 5 and 11 confirm. While a menu action is under way
                            // (menuAction not 0), keys are ignored.
                            int key = menuAction == 0 ? highestPressedBit() : 0;
                            if (key == 18 || key == 5 || key == 11) {
                                if ((menuItems[menuIndex] & 0xfffffff) == 48) {
                                    menuAction = 4;
                                    stateAfterLoad = 6;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 32) {
                                    // With no progress, item 32 starts level 0 at once and saves.
                                    // Otherwise dialog 21 asks first.
                                    if (gameProgress <= 0) {
                                        menuAction = 1;
                                        stateAfterLoad = 14;
                                        loadingMode = 4;
                                        setCurrentIndex(0);
                                        gameProgress = 1;
                                        writeRecord();
                                    } else {
                                        menuAction = 2;
                                        showChoice(21, 0, true);
                                    }
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 33) {
                                    menuAction = 4;
                                    stateAfterLoad = 22;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 34) {
                                    // Item 34 opens Extras and paints it without changing state.
                                    Extras.open();
                                    Extras.setTitle(26);
                                    Extras.paint(screenGraphics);
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 35) {
                                    menuAction = 4;
                                    stateAfterLoad = 7;
                                    menuSelections[1] = -1;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 36) {
                                    menuAction = 4;
                                    stateAfterLoad = 23;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 37) {
                                    menuAction = 4;
                                    stateAfterLoad = 16;
                                } else if ((menuItems[menuIndex] & 0xfffffff) == 38) {
                                    menuAction = 2;
                                    showChoice(18, 0, true);
                                }
                            }
                        }
                        stepMenuPanel(true);
                    }
                    if (phase == 2) {
                        if (redrawRequested) {
                            needsRedraw = true;
                            redrawRequested = false;
                        }
                        if (needsRedraw || forceRedraw) {
                            drawDimmer();
                            if (!dialogShown) {
                                drawMenuItems(66);
                                setClipRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                    }
                    return;
                }
            case 6:
                runChapterSelect(phase);
                return;
            case 7:
                {
                    if (phase == 0) {
                        loadItems(1, optionsMenuItems, 10);
                        setSoftKeys(2, 0, false);
                        // Item 41 is removed while there is no progress.
                        if (gameProgress <= 0) {
                            removeItem(41, false);
                        }
                        panelSlideDir = 1;
                        elapsedTicks = 0L;
                        needsRedraw = true;
                    }
                    if (phase == 3) {
                        menuSelections[1] = menuItems[menuIndex];
                    }
                    if (phase == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            elapsedTicks = 0L;
                            panelSlideDir = 1;
                            if (dialogId == 42 && dialogAnswer == 1) {
                                initState();
                                // After a yes to dialog 42, text 43 is shown, and item 41 is
                                // removed if gameProgress has dropped to 0 or below.
                                showTextDialog(getMessage(43));
                                dialogShown = true;
                                setSoftKeys(2, 0, false);
                                if (gameProgress <= 0) {
                                    removeItem(41, false);
                                }
                            }
                        } else {
                            moveSelection();
                            // Key 19 goes back to the main menu.
                            int key = highestPressedBit();
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    menuAction = 4;
                                    stateAfterLoad = 5;
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 41) {
                                menuAction = 2;
                                showChoice(42, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 12) {
                                menuAction = 4;
                                stateAfterLoad = 9;
                                confirmType = 1;
                            }
                        }
                        stepMenuPanel(true);
                    }
                    if (phase == 2 && (needsRedraw || forceRedraw)) {
                        drawDimmer();
                        if (!dialogShown) {
                            sprites[6].setPalette(1);
                            sprites[6].drawString(screenGraphics, getMessage(35), screenWidth >> 1, 11, 3, true);
                            drawMenuItems(66);
                            setClipRect(0, 0, screenWidth, screenHeight);
                        }
                        needsRedraw = false;
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        loadItems(-1, confirmMenuItems, 10);
                        // The cursor starts on item 0 when sound is on and on item 1 when it is
                        // off.
                        menuIndex = soundEnabled ? 0 : 1;
                        setSoftKeys(2, 0, false);
                        panelSlideDir = 1;
                        elapsedTicks = 0L;
                        needsRedraw = true;
                    }
                    if (phase == 1) {
                        moveSelection();
                        int key = highestPressedBit();
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                menuAction = 4;
                                stateAfterLoad = 7;
                            }
                        } else {
                            if ((menuItems[menuIndex] & 0xfffffff) == 13) {
                                // Item 13 turns sound on and starts music. Item 14 stops music and
                                // turns sound off. Any confirm then returns to options.
                                switch (confirmType) {
                                    case 1:
                                        soundEnabled = true;
                                        writeRecord();
                                        playSoundIfEnabled(0, true);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 14) {
                                switch (confirmType) {
                                    case 1:
                                        stopSound();
                                        soundEnabled = false;
                                        writeRecord();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            menuAction = 4;
                            stateAfterLoad = 7;
                        }
                        stepMenuPanel(true);
                    }
                    if (phase == 2 && (needsRedraw || forceRedraw)) {
                        drawDimmer();
                        drawMenuPanel(-536870912, -1);
                        switch (confirmType) {
                            case 1:
                                sprites[6].drawString(screenGraphics, getMessage(12), screenWidth >> 1, 11, 3, true);
                                break;
                            default:
                                break;
                        }
                        drawMenuItems(66);
                        setClipRect(0, 0, screenWidth, screenHeight);
                        needsRedraw = false;
                    }
                    return;
                }
            case 10:
                {
                    if (phase == 0) {
                        // Music stops on entering the pause menu.
                        stopSound();
                        loadItems(2, pauseMenuItems, 10);
                        // Item 54, which leads to state 11, is offered only while the player is
                        // one of the two heroes.
                        if (hero == null || hero != firstHero && hero != secondHero) {
                            removeItem(54, true);
                        }
                        setSoftKeys(2, 0, false);
                        panelSlideDir = 1;
                        elapsedTicks = 0L;
                        needsRedraw = true;
                    }
                    if (phase == 3) {
                        menuSelections[2] = menuItems[menuIndex];
                    }
                    if (phase == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            elapsedTicks = 0L;
                            panelSlideDir = 1;
                            // A yes to dialog 52 loads back to the main menu and sets queuedSoundId
                            // to -1.
                            if (dialogId == 52 && dialogAnswer == 1) {
                                loadingMode = 5;
                                stateAfterLoad = 5;
                                requestState(4);
                                queuedSoundId = -1;
                                break;
                            }
                            if (dialogId == 18 && dialogAnswer == 1) {
                                stopSound();
                                runState = -1;
                                break;
                            }
                        } else {
                            moveSelection();
                            // Key 19 and item 49 both resume gameplay.
                            int key = highestPressedBit();
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    menuAction = 4;
                                    stateAfterLoad = 14;
                                    flushPendingSound();
                                }
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 49) {
                                menuAction = 4;
                                stateAfterLoad = 14;
                                flushPendingSound();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 54) {
                                menuAction = 4;
                                stateAfterLoad = 11;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 12) {
                                // Sound is flipped, and the new value decides between playing an
                                // effect and stopping music. The setting is saved either way.
                                soundEnabled = !soundEnabled;
                                if (soundEnabled) {
                                    playSoundEffect(12);
                                } else {
                                    stopSound();
                                }
                                writeRecord();
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 36) {
                                menuAction = 4;
                                stateAfterLoad = 23;
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 51) {
                                menuAction = 2;
                                showChoice(52, 0, true);
                            } else if ((menuItems[menuIndex] & 0xfffffff) == 38) {
                                menuAction = 2;
                                showChoice(18, 0, true);
                            }
                            stepMenuPanel(true);
                        }
                    }
                    if (phase == 2 && (needsRedraw || forceRedraw)) {
                        screenGraphics.setColor(0);
                        setClipRect(0, 0, 128, 128);
                        fillRect(screenGraphics, 0, 0, 128, 128);
                        if (!dialogShown) {
                            drawMenuPanel(-536870912, -1);
                            sprites[6].setPalette(1);
                            sprites[6].drawString(screenGraphics, getMessage(46), screenWidth >> 1, 11, 3, true);
                            drawMenuItems(66);
                            setClipRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    return;
                }
            case 11:
                {
                    if (phase == 0) {
                        panelSlideDir = 1;
                        elapsedTicks = 0L;
                        needsRedraw = true;
                        screenTimer = 0;
                        screenOffset = 0;
                        screenStep = 1;
                        actionCursor = 0;
                        initInventory();
                    }
                    if (phase == 1) {
                        updateInventory();
                    }
                    if (phase == 2) {
                        drawInventory();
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
                            checkCheatCodes();
                            // deltaTime is set back to 150 on every update.
                            deltaTime = 150;
                            // inputBlocked is true whenever no script is running or fast-forward
                            // is on.
                            inputBlocked = !isScenePlaying() || fastForward;
                            if (isBusy()) {
                                setPauseBlocked(true);
                                if (isBusy()) {
                                    // Transition phases run as follows. Phase 0 closes the black
                                    // bars over 400 ms. Phase 2 warps under full black. Phases 3
                                    // and 4 hold a text screen or a timed screen. Phase 5 asks
                                    // whether to continue. Phase 1 opens the bars over 400 ms, and
                                    // -1 ends the transition. Type 3 goes from phase 0 straight to
                                    // phase 3, with no warp.
                                    switch (transitionPhase) {
                                        case 0:
                                            transitionTimer += frameDelta;
                                            if (transitionTimer >= 400) {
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
                                            transitionTimer += frameDelta;
                                            if (transitionTimer >= 400) {
                                                transitionPhase = -1;
                                                transitionTimer = 0;
                                            }
                                            break;
                                        case 2:
                                            // Phase 2 lasts one update: the warp runs once, then
                                            // the transition type picks the next phase.
                                            transitionTimer += frameDelta;
                                            waitForSceneReady();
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
                                                transitionTimer += frameDelta;
                                                boolean finished = false;
                                                // With text, each confirm press scrolls 6 lines, and
                                                // the screen ends once the scroll is within 6 of the
                                                // end. Without text, the screen ends after
                                                // transitionDuration ms.
                                                if (transitionTextId >= 0) {
                                                    if (isPressed(5) || isPressed(11)) {
                                                        if (listSelectionIndex >= textScrollMax - 6) {
                                                            finished = true;
                                                            clearKeys();
                                                            redrawFlags |= 2;
                                                        } else {
                                                            listSelectionIndex += 6;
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
                                                        stateAfterLoad = 15;
                                                        requestState(4);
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
                                                                hero.setCell(doorX, doorY);
                                                            }
                                                            hero.moveFlags = Actor.mirrorFlags(transitionDoor.params[0]);
                                                            hero.setState(hero.state);
                                                            // The camera is placed so cameraActor sits at the
                                                            // centre of the 128-pixel view, 64 pixels from each
                                                            // edge.
                                                            setCameraPosition(cameraActor.getScreenX() - 64, cameraActor.getScreenY() - 64);
                                                            updateLayerScroll();
                                                            // The last positions are reset to the new ones, so
                                                            // the barrier and map-edge checks do not treat the
                                                            // warp as a move across an edge.
                                                            lastCameraX = fromFixed(cameraX);
                                                            lastCameraY = fromFixed(cameraY);
                                                            lastPlayerX = hero.getScreenX();
                                                            lastPlayerY = hero.getScreenY();
                                                        } else {
                                                            // A fixed camera spot is used when either coordinate
                                                            // is 0 or more. It is applied with the follow target
                                                            // detached and the map refreshed, and only then does
                                                            // the camera follow the player again.
                                                            if (transitionCameraX >= 0 || transitionCameraY >= 0) {
                                                                setCameraTarget(null);
                                                                setCameraPosition(transitionCameraX, transitionCameraY);
                                                                updateLayerScroll();
                                                                setCameraTarget(hero);
                                                            }
                                                            // The event held back during the transition fires
                                                            // now and is cleared, so it fires once.
                                                            if (pendingEvent >= 0) {
                                                                requestSceneChange(pendingEvent, pendingSkipTime, pendingRunFast, pendingSkippable, false);
                                                                updateCamera();
                                                                pendingEvent = -1;
                                                                pendingSkipTime = 0;
                                                                pendingRunFast = false;
                                                                pendingSkippable = false;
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
                                                if (isScenePlaying()) {
                                                    unloadScene(currentScene);
                                                }
                                                // The left and right keys toggle between the two
                                                // options: (0 + 1) % 2 is 1 and (1 + 1) % 2 is 0.
                                                int key = highestPressedBit();
                                                if (key == 3 || key == 10 || key == 4 || key == 12) {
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
                                                        // dataEnd. The fixed fields, the target offsets and
                                                        // the params are all read before Actor.findById, so
                                                        // a record whose id matches no actor still moves the
                                                        // position past them.
                                                        while (getReadPos() < dataEnd) {
                                                            byte actorType = readByte();
                                                            short actorId = readShort();
                                                            short posX = readShort();
                                                            short posY = readShort();
                                                            short posZ = readShort();
                                                            short actorFlags = readShort();
                                                            int health = readInt();
                                                            short animationId = readShort();
                                                            // A positive target id is followed by six ints.
                                                            // Zero or less means none is stored, and the actor's
                                                            // target is cleared instead.
                                                            short targetId = readShort();
                                                            int[] targetOffsets = null;
                                                            if (targetId > 0) {
                                                                targetOffsets = new int[6];
                                                                readInts(targetOffsets, 0, 6);
                                                            }
                                                            // The parameter count is a signed byte. Zero or a
                                                            // negative count stores nothing and leaves params
                                                            // null.
                                                            byte paramCount = readByte();
                                                            int[] params = null;
                                                            if (paramCount > 0) {
                                                                params = new int[paramCount];
                                                                readInts(params, 0, paramCount);
                                                            }
                                                            Actor actor = Actor.findById(actorId);
                                                            if (actor != null) {
                                                                actor.setCell(posX, posY);
                                                                actor.setCellZ(posZ);
                                                                actor.flags = actorFlags;
                                                                actor.health = health;
                                                                // The saved animation is applied only when the actor
                                                                // has an animation and the stored id is not
                                                                // negative.
                                                                if (actor.animator != null && animationId >= 0) {
                                                                    actor.setAnimation(animationId, -1);
                                                                }
                                                                if (targetId > 0) {
                                                                    // Saved target offsets are scaled by 240/128 before
                                                                    // fromFixed, so 64 becomes 120 and 16 becomes 30.
                                                                    // Integer division truncates, so 3 becomes 5.
                                                                    actor.setTarget(targetId, fromFixed(targetOffsets[0] * 240 / 128),
                                                                            fromFixed(targetOffsets[1] * 240 / 128), fromFixed(targetOffsets[2] * 240 / 128),
                                                                            fromFixed(targetOffsets[3] * 240 / 128));
                                                                } else {
                                                                    actor.clearTarget(-1);
                                                                }
                                                                actor.params = params;
                                                                actor.resetState();
                                                                if (actorType == 10) {
                                                                    ((Hero) actor).initItems();
                                                                    int[][] items = ((Hero) actor).items;
                                                                    byte slot;
                                                                    // A type 10 record is followed by item entries of
                                                                    // slot, item id and charge bytes, ended by a negative
                                                                    // slot byte. The slot byte indexes the items array
                                                                    // directly.
                                                                    while ((slot = readByte()) >= 0) {
                                                                        items[slot] = new int[2];
                                                                        items[slot][0] = readByte();
                                                                        items[slot][1] = readByte();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Actors flagged FL_UNSAVED in list 1 are dropped after
                                                        // the restore. next is taken before unlink(), so
                                                        // unlinking the current actor does not end the walk.
                                                        Actor actor = Actor.lists[1];
                                                        while (actor != null) {
                                                            Actor current = actor;
                                                            actor = actor.next;
                                                            if (current.hasFlag(Actor.FL_UNSAVED)) {
                                                                current.unlink();
                                                            }
                                                        }
                                                        for (int col = 0; col < mapTiles.length; col++) {
                                                            for (int row = 0; row < mapTiles[col].length; row++) {
                                                                // 140 and 0x8c are the same bits, so any tile
                                                                // carrying one of them has all of them cleared.
                                                                if (isTileFlagSet(col, row, 140)) {
                                                                    mapTiles[col][row] &= ~0x8c;
                                                                }
                                                            }
                                                        }
                                                        // The map and level are rebuilt after the actors and
                                                        // tile flags are restored. Events and the saved
                                                        // script then run, so they see the restored world.
                                                        markActorTiles();
                                                        resetCamera();
                                                        updateCamera();
                                                        executeSavedEvent(saveSlot);
                                                        assignHeroes();
                                                    }
                                                } else {
                                                    loadingMode = 5;
                                                    stateAfterLoad = 5;
                                                    requestState(4);
                                                }
                                                // Music stops on both answers: after a restart, and
                                                // before loading back to the main menu.
                                                stopSound();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                            } else if (isPromptActive()) {
                                setPauseBlocked(false);
                                if (isPromptActive()) {
                                    switch (promptPhase) {
                                        // Prompt phase 1 turns into phase 2 after one update.
                                        // Phase 2 waits for input, and phase 3 finishes the
                                        // prompt.
                                        case PROMPT_OPENING:
                                            promptPhase = PROMPT_WAITING;
                                            break;
                                        case PROMPT_WAITING:
                                            // A type 1 prompt closes on confirm. A type 2 prompt
                                            // toggles between its two answers on the left and
                                            // right keys.
                                            if (promptType == 1) {
                                                if (!isPressed(11) && !isPressed(5)) {
                                                    break;
                                                }
                                                finishPrompt();
                                                break;
                                            }
                                            if (promptType == 2) {
                                                if (isPressed(10) || isPressed(3)) {
                                                    promptSelection = (promptSelection + 1) % 2;
                                                }
                                                if (isPressed(12) || isPressed(4)) {
                                                    promptSelection = (promptSelection + 1) % 2;
                                                }
                                                if (!isPressed(11) && !isPressed(5)) {
                                                    break;
                                                }
                                                finishPrompt();
                                                // Selection 0, the answer drawn on the left, passes
                                                // promptSlot to the player. A type 60 prompt actor
                                                // is then stopped and activated again.
                                                if (promptSelection == 0) {
                                                    hero.answerPrompt(promptSlot);
                                                    if (promptActor.actorType == 60) {
                                                        promptActor.hide();
                                                        promptActor.activate();
                                                    }
                                                }
                                            }
                                            break;
                                        case PROMPT_CLOSING:
                                            clearPrompt();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // The pause menu is blocked (and its soft-key icon hidden) while a
                                // script runs without fast-forward and while the player is defeated.
                                if (isScenePlaying() && !fastForward) {
                                    setPauseBlocked(true);
                                } else if (hero.isDefeated()) {
                                    setPauseBlocked(true);
                                } else {
                                    setPauseBlocked(false);
                                }
                                boolean skipped;
                                if (isScenePlaying() && cutsceneSkippable && !isBusy()) {
                                    // Holding the key in bit 19 of heldKeys skips a skippable
                                    // cutscene, but not while a transition runs. Both branches
                                    // clear cutsceneSkippable, so a cutscene is skipped at most
                                    // once.
                                    if ((heldKeys & 1 << 19) != 0) {
                                        // When cutsceneSkipped is already set, a transition with
                                        // -1 arguments is started instead of a direct warp.
                                        if (cutsceneSkipped) {
                                            startTransition(0, -1, -1, -1, false, false);
                                            cutsceneSkippable = false;
                                            cutsceneSkipped = true;
                                        } else {
                                            waitForSceneReady();
                                            cutsceneSkippable = false;
                                            cutsceneSkipped = true;
                                            // The pending event fires right away unless the warp
                                            // left a transition in phase 2. In that case the
                                            // transition fires it itself when its text or timed
                                            // screen ends.
                                            if ((!isBusy() || transitionPhase != 2) && pendingEvent >= 0) {
                                                requestSceneChange(pendingEvent, pendingSkipTime, pendingRunFast, pendingSkippable, false);
                                                pendingEvent = -1;
                                                pendingSkipTime = 0;
                                                pendingRunFast = false;
                                                pendingSkippable = false;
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
                                if (letterboxState != FADE_OUT_BLACK && letterboxState != FADE_IN_BLACK) {
                                    updateNoticeTimer();
                                    if (!hasQueuedEvent()) {
                                        // Text keeps advancing only until eventQueueTail reaches
                                        // eventQueueHead.
                                        if (eventQueueTail != eventQueueHead) {
                                            advanceQueueHead();
                                        }
                                    } else {
                                        eventPanelState.advance(frameDelta);
                                        if (isEventPanelActive()) {
                                            if (!isPressed(8) && !isPressed(1)) {
                                                if (isPressed(14) || isPressed(2)) {
                                                    choiceIndex = (choiceIndex + 1) % choices.length;
                                                    eventPanelScroll = 0;
                                                }
                                            } else {
                                                // Keys 8 and 1 step back and keys 14 and 2 step
                                                // forward, wrapping at both ends. Adding
                                                // choices.length first keeps the index non-negative:
                                                // with three choices, 0 - 1 + 3 gives 2.
                                                choiceIndex = (choiceIndex - 1 + choices.length) % choices.length;
                                                eventPanelScroll = 0;
                                            }
                                            if (isPressed(5) || isPressed(11)) {
                                                clearKeys();
                                                dequeueEvent();
                                                // The choice is copied before choices and
                                                // choiceIndex are cleared. Any running script is
                                                // cancelled so the chosen script starts alone, and a
                                                // script number of 0 or less runs nothing.
                                                int chosen = choiceIndex;
                                                choices = null;
                                                choiceIndex = -1;
                                                if (chosen == yesChoiceIndex) {
                                                    if (choiceYesScript > 0) {
                                                        if (isScenePlaying()) {
                                                            unloadScene(currentScene);
                                                        }
                                                        executeSavedEvent(findSavedSequence(choiceYesScript));
                                                    }
                                                } else if (choiceNoScript > 0) {
                                                    if (isScenePlaying()) {
                                                        unloadScene(currentScene);
                                                    }
                                                    executeSavedEvent(findSavedSequence(choiceNoScript));
                                                }
                                                redrawFlags |= 2;
                                            }
                                        } else if (isPressed(5) || isPressed(11)) {
                                            dequeueEvent();
                                            clearKeys();
                                            redrawFlags |= 2;
                                        }
                                    }
                                    // Actors and the marker update only while no text waits for
                                    // input, so the scene holds still behind a message.
                                    if (!hasQueuedEvent()) {
                                        Actor.updateAll();
                                        if (hero == null) {
                                            clearMarker();
                                        } else {
                                            // The marker goes to a nearby actor whose animation
                                            // has not finished. Failing that, it goes to a carried
                                            // actor that is active, has params[0] above 0 and is
                                            // in state 3.
                                            Actor target = null;
                                            if (hero.portal != null && hero.portal.animator != null
                                                    && !hero.portal.animator.isFinished()) {
                                                target = hero.portal;
                                            } else if (hero.usableTarget != null && !hero.usableTarget.isFrozen()
                                                    && hero.usableTarget.params[0] > 0 && hero.usableTarget.kind == 3) {
                                                target = hero.usableTarget;
                                            }
                                            if (markerVisible) {
                                                if (target == null) {
                                                    clearMarker();
                                                } else if (!fastForward) {
                                                    // Without fast-forward the marker runs at 10/16 of
                                                    // game speed, so 150 becomes 93. With fast-forward
                                                    // it runs at full speed.
                                                    markerAnimation.advance(deltaTime * 10 / 16);
                                                } else {
                                                    markerAnimation.advance(deltaTime);
                                                }
                                            } else if (target != null) {
                                                int targetX = target.getScreenX();
                                                // The marker is placed 18 pixels above the target
                                                // and keeps that spot until it is hidden.
                                                int targetY = target.getScreenY() - 18;
                                                // The marker animation is built from sprites[27] on
                                                // first use and then reused.
                                                if (markerAnimation == null) {
                                                    markerAnimation = new AnimationState();
                                                    markerAnimation.setSprite(sprites[27]);
                                                }
                                                markerAnimation.play(5, -1);
                                                markerX = targetX;
                                                markerY = targetY;
                                                markerVisible = true;
                                            }
                                        }
                                        stepScene();
                                    }
                                } else {
                                    stepScene();
                                }
                                updateCamera();
                                if (hero != null) {
                                    int playerX = hero.getScreenX();
                                    int playerY = hero.getScreenY();
                                    Actor actor = Actor.lists[1];
                                    // The view is 128 pixels wide and 92 tall, measured from the
                                    // camera corner.
                                    int viewLeft = fromFixed(cameraX);
                                    int viewTop = fromFixed(cameraY);
                                    int viewRight = viewLeft + 128;
                                    int viewBottom = viewTop + 92;
                                    // Barriers (type 18) stop the player and the camera on the sides set in params[2].
                                    for (; actor != null; actor = actor.next) {
                                        // params[0] and params[1] are the barrier's width and
                                        // height. A zero params[2] gives it no blocking sides, so
                                        // it is skipped.
                                        if (actor.actorType == 18 && !actor.isHidden() && !actor.isFrozen() && actor.params[2] != 0) {
                                            int sides = actor.params[2];
                                            int left = actor.getScreenX();
                                            int top = actor.getScreenY();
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
                                                    hero.setCell(playerX, playerY);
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
                                                setCameraPosition(viewLeft, viewTop);
                                                updateLayerScroll();
                                            }
                                        }
                                    }
                                    // Map edges work the same way. A coordinate is clamped to 0 or
                                    // to the map size only when this move crossed from inside, so
                                    // a player already outside is not snapped back.
                                    boolean clamped = false;
                                    int newX = hero.getScreenX();
                                    int newY = hero.getScreenY();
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
                                            hero.setCell(newX, newY);
                                        }
                                    }
                                    // The last positions are taken after all corrections, so next
                                    // frame's crossing tests start from where the player really
                                    // ended up.
                                    lastCameraX = fromFixed(cameraX);
                                    lastCameraY = fromFixed(cameraY);
                                    lastPlayerX = hero.getScreenX();
                                    lastPlayerY = hero.getScreenY();
                                }
                            }
                            // Pause opens on key 18, or on forceRedraw while pauseEntered is still
                            // clear, and never while isPauseBlocked() is true. pauseEntered stops
                            // forceRedraw from reopening the pause menu on later frames.
                            if ((highestPressedBit() == 18 || forceRedraw && !pauseEntered) && !isPauseBlocked()) {
                                pauseEntered = true;
                                stopAndQueueSound();
                                requestState(10);
                                // -1 drops the remembered pause-menu item.
                                menuSelections[2] = -1;
                            }
                        }
                    }
                    if (phase == 2) {
                        // The world is drawn in the 104-pixel area below a 24-pixel top strip.
                        setClipRect(0, 24, 128, 104);
                        AnimationState.prepare(null, 0);
                        AnimationState.drawLayers(screenGraphics, 0, 24, 0);
                        if (levelLoaded) {
                            Actor.sortAll();
                            if (markerVisible) {
                                markerAnimation.x = markerX - fromFixed(cameraX);
                                markerAnimation.y = markerY - fromFixed(cameraY);
                                markerAnimation.draw();
                            }
                            if (hasQueuedEvent()) {
                                setClipRect(0, 0, 128, 128);
                            }
                            drawEventPanel();
                            drawNotice();
                            if (isPromptActive()) {
                                switch (promptPhase) {
                                    case PROMPT_WAITING:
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
                                            setClipRect(10, boxTop, 108, boxHeight);
                                            setFillColor(-1073741824);
                                            fillRectColor(screenGraphics, 10, boxTop, 107, boxHeight - 1);
                                            screenGraphics.setColor(-1);
                                            drawRectOutline(10, boxTop, 107, boxHeight - 1);
                                            int textY = 64;
                                            if (promptType == 2) {
                                                textY = 64 - boxHeight / 4;
                                            }
                                            sprites[5].setPalette(1);
                                            short[] lines = sprites[5].wrapLines(promptText, 104);
                                            sprites[5].drawWrapped(screenGraphics, promptText, lines, 64, textY, 0, -1, 3, -1);
                                            if (promptType == 2) {
                                                int optionY = textY + (boxHeight / 2 - 5);
                                                sprites[5].drawString(screenGraphics, getMessage(6), 37, optionY, 3, true);
                                                sprites[5].drawString(screenGraphics, getMessage(7), 91, optionY, 3, true);
                                                // The underline is 27 pixels wide and starts at 23
                                                // or 77, under the options centred at 37 and 91.
                                                int markX = 23 + (promptSelection == 0 ? 0 : 54);
                                                int markY = optionY + (sprites[5].getLineHeight() / 2 + 3);
                                                screenGraphics.setColor(-1);
                                                fillRect(screenGraphics, markX, markY, 27, 2);
                                            }
                                            setClipRect(0, 0, 128, 128);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            drawHud();
                            setClipRect(0, 0, 128, 128);
                            if (isScenePlaying()) {
                                // While a script runs, every redraw flag is set so the whole
                                // screen repaints each frame.
                                redrawFlags |= 0xffffff;
                                Actor.drawForeground();
                                // Only scene 0 draws the bottom letterbox bar, and state -1 draws
                                // none. As fadeTimer counts down from 500 ms, state 0 grows the
                                // bar from 0 to 12 and state 2 shrinks it from 12 to 0. Any other
                                // state keeps it at 12. At 250 ms it is 6 tall.
                                if (letterboxState != -1 && currentScene == 0) {
                                    int barHeight = 12;
                                    if (letterboxState == FADE_OUT_BLACK) {
                                        barHeight = 12 - fadeTimer * 12 / 500;
                                    } else if (letterboxState == FADE_IN_BLACK) {
                                        barHeight = fadeTimer * 12 / 500;
                                    }
                                    screenGraphics.setColor(0);
                                    fillRect(screenGraphics, 0, 128 - barHeight, 128, barHeight);
                                }
                            }
                        } else {
                            drawHud();
                            drawNotice();
                            drawEventPanel();
                        }
                        setClipRect(0, 0, 128, 128);
                        if (isBusy()) {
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
                                        screenGraphics.setColor(0);
                                        fillRect(screenGraphics, 0, 0, 128, barHeight);
                                        fillRect(screenGraphics, 0, 128 - barHeight, 128, barHeight);
                                        return;
                                    }
                                case 2:
                                    screenGraphics.setColor(0);
                                    fillRect(screenGraphics, 0, 0, 128, 128);
                                    return;
                                case 3:
                                    screenGraphics.setColor(0);
                                    fillRect(screenGraphics, 0, 0, 128, 128);
                                    if (transitionTextId >= 0) {
                                        String text;
                                        if (transitionType == 3) {
                                            text = getMessage(23);
                                        } else {
                                            // Transition texts start at text id 147 for
                                            // transitionTextId 0.
                                            text = getMessage(147 + transitionTextId);
                                        }
                                        sprites[5].setPalette(1);
                                        short[] lines = sprites[5].wrapLines(text, 64);
                                        sprites[5].drawWrapped(screenGraphics, text, lines, 64, 64, 0, -1, 3, -1);
                                        // Bit 0x200 of the clock flips every 512 ms, which makes
                                        // the hint blink.
                                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                            drawButton(5, 0, getMessage(17), 64, 123, 33);
                                            return;
                                        }
                                    }
                                    break;
                                case 4:
                                    {
                                        screenGraphics.setColor(0);
                                        fillRect(screenGraphics, 0, 0, 128, 128);
                                        drawButton(6, 1, getMessage(73 + getStageOrder(levelIndex)), 64, 6, 17);
                                        if (transitionTextId >= 0) {
                                            sprites[5].setPalette(1);
                                            sprites[5].drawWrapped(screenGraphics, transitionText, lineBounds, 64, 64, listSelectionIndex, 6, 3, -1);
                                            if (listSelectionIndex >= textScrollMax - 6) {
                                                sprites[5].drawString(screenGraphics, journalSignature, 126, 112, 40, true);
                                            }
                                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                                drawButton(6, 0, getMessage(17), 64, 123, 33);
                                                return;
                                            }
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        screenGraphics.setColor(0);
                                        fillRect(screenGraphics, 0, 0, 128, 128);
                                        String text = getMessage(19);
                                        sprites[6].setPalette(5);
                                        short[] lines = sprites[6].wrapLines(text, 64);
                                        sprites[6].drawWrapped(screenGraphics, text, lines, 64, 64, 0, -1, 3, -1);
                                        drawButton(5, 0, getMessage(53), 64, 86, 17);
                                        drawButton(5, continueChoice == 0 ? 1 : 0, getMessage(6), 32, 106, 33);
                                        drawButton(5, continueChoice == 1 ? 1 : 0, getMessage(7), 96, 106, 33);
                                        // Choice 0 puts the mark at x 25 and choice 1 at x 89,
                                        // under the labels at 32 and 96.
                                        int markX = (continueChoice << 6) + 25;
                                        screenGraphics.setColor(16777215);
                                        fillRect(screenGraphics, markX, 109, 14, 2);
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
                        statsTitle = getMessage(24);
                        statsRowsShown = -1;
                        setSoftKeys(-1, 5, false);
                        panelSlideDir = 1;
                        elapsedTicks = 0L;
                    }
                    statsUpdate: {
                        if (phase == 1) {
                            if (dialogClosed) {
                                dialogClosed = false;
                                // A yes to dialog 52 here goes straight to the main menu state.
                                if (dialogId == 52 && dialogAnswer == 1) {
                                    requestState(5);
                                }
                            }
                            int key = highestPressedBit();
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
                                        if (levelIndex < levelOrder.length - 1) {
                                            setSoftKeys(8, 4, false);
                                        } else if (!gameCompleted) {
                                            setSoftKeys(-1, 4, false);
                                        } else {
                                            setSoftKeys(8, -1, false);
                                        }
                                        if (key != 18 && key != 5 && key != 11) {
                                            // Back asks about leaving for the main menu only when
                                            // the game is complete or another level follows.
                                            if (key == 19 && (gameCompleted || !gameCompleted && nextStageIndex(levelIndex) > 0)) {
                                                showChoice(52, 0, true);
                                                dialogShown = true;
                                                break statsUpdate;
                                            }
                                            break;
                                        }
                                        // A next level of 0 or above is started through the
                                        // loader. Otherwise the first completion goes to the
                                        // credits, marks the game complete and saves. A later
                                        // completion does nothing here.
                                        int nextLevel = nextStageIndex(levelIndex);
                                        if (nextLevel >= 0) {
                                            setCurrentIndex(nextLevel);
                                            loadingMode = 4;
                                            stateAfterLoad = 14;
                                            requestState(4);
                                            break statsUpdate;
                                        }
                                        if (!gameCompleted) {
                                            if (Extras.getStatus() != -1) {
                                                aboutAfterEnding = true;
                                            }
                                            requestState(16);
                                            queuedSoundId = 0;
                                            gameCompleted = true;
                                            writeRecord();
                                        }
                                        break statsUpdate;
                                    }
                                default:
                                    break;
                            }
                            // A confirm before phase 5 skips the reveal and shows every row at
                            // once.
                            if (statsPhase != 5 && (key == 18 || key == 5 || key == 11)) {
                                statsTitle = getMessage(24);
                                statsRowsShown = statsRows.length - 1;
                                statsPhase = 5;
                                if (levelIndex < levelOrder.length - 1) {
                                    setSoftKeys(8, 4, false);
                                } else {
                                    setSoftKeys(-1, 4, false);
                                }
                            }
                        }
                    }
                    if (phase == 2) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 128, 128);
                        if (!dialogShown) {
                            // This screen only sets phases 3 and 5, so the title is drawn at y 10.
                            int titleY = statsPhase >= 2 ? 10 : 64;
                            sprites[6].setPalette(0);
                            sprites[6].drawString(screenGraphics, statsTitle, 64, titleY, 3, true);
                            if (statsPhase >= 3) {
                                // Rows start at y 30 and are 15 pixels apart. Each row holds a
                                // text id, a stat index for the middle column (or a negative value
                                // for none), and a stat index for the right column.
                                int rowY = 30;
                                for (int row = 0; row <= statsRowsShown; row++) {
                                    SpriteFont font = sprites[5];
                                    // Rows with text id 128 draw their label with sprites[6] in
                                    // palette 4, while their values still use sprites[5].
                                    if (statsRows[row][0] == 128) {
                                        font = sprites[6];
                                        font.setPalette(4);
                                    } else {
                                        font.setPalette(1);
                                    }
                                    String label = getMessage(statsRows[row][0]);
                                    font.drawString(screenGraphics, label, 7, rowY, 36, true);
                                    if (statsRows[row][0] == 128) {
                                        font = sprites[5];
                                    }
                                    if (statsRows[row][1] >= 0) {
                                        font.setPalette(1);
                                        font.drawString(screenGraphics, "" + stats[statsRows[row][1]], 96, rowY, 40, true);
                                    }
                                    // Negative values are drawn in palette 5.
                                    int value = stats[statsRows[row][2]];
                                    if (value < 0) {
                                        font.setPalette(5);
                                    } else {
                                        font.setPalette(1);
                                    }
                                    font.drawString(screenGraphics, "" + value, 126, rowY, 40, true);
                                    rowY += 15;
                                }
                            }
                            // The blinking hint shows only once all rows are in and the stats can
                            // move on to another level or the credits.
                            if (statsPhase > 4 && (System.currentTimeMillis() & 0x200L) != 0L && (nextStageIndex(levelIndex) > 0 || !gameCompleted)) {
                                drawButton(5, 1, getMessage(17), 64, 122, 3);
                            }
                        }
                    }
                    return;
                }
            case 16:
                runAbout(phase);
                return;
            case 21:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, 0, false);
                    }
                    if (phase == 1) {
                        int key = highestReleasedBit();
                        showHeader(40);
                        menuAction = 0;
                        stepMenuPanel(true);
                        // Key 18 leaves this message box (message 40) for the extras state.
                        if (key == 18) {
                            requestState(22);
                        }
                    }
                    if (phase == 2) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        setClipRect(0, 0, 128, 128);
                        drawDialog();
                    }
                    return;
                }
            case 22:
                runMoreGames(phase);
                return;
            case 23:
                runCarousel(phase);
                return;
            default:
                break;
        }
    }

    static final int centerOffset = 180 * angleSteps / 360;

    /**
     * This is a linear scan over activeIds, which must be non-null. Duplicate ids make no
     * difference to the result.
     */
    private static boolean isActiveId(int id) {
        for (int i = 0; i < activeIds.length; i++) {
            if (activeIds[i] == id)
                return true;
        }

        return false;
    }

    /**
     * This is true only for sprites 17 and 19. shouldCommitSprite() applies the same test.
     */
    private static boolean shouldCacheSprite(int spriteId) {
        return (spriteId == 19) || (spriteId == 17);
    }

    private static boolean shouldCommitSprite(int spriteId) {
        return (spriteId == 19) || (spriteId == 17);
    }

    // Prepares the staged loading of the current screen: sets how many steps it takes.
    private static void beginStep() {
        resourcesReady = false;
        loadComplete = true;
        stepIndex = 0;
        // There is no default case, so a loadingMode not listed here keeps the stepLimit of the
        // previous screen. With a limit of 0 (screens 2 and 3), the first runStep() raises
        // stepIndex to 1 and ends loading at once.
        switch (loadingMode) {
        case 0:
            stepLimit = 6;
            break;

        case 1:
            stepLimit = 5;
            break;

        case 3:
            stepLimit = 0;
            break;

        case 2:
            stepLimit = 0;
            break;

        case 4:
            stepLimit = 22;
            break;

        case 5:
            stepLimit = 4;
            break;
        }
        // The buffers are cleared so that the first setReadBuffer() of a load has nothing stale to
        // remember.
        readBuffer = null;
        readPos = 0;
        savedBuffer = null;
        savedPos = 0;
    }

    // Runs one loading step of the current screen and advances to the next one.
    private static void runStep() {
        try {
            if (loadingMode == 0) {
                switch (stepIndex) {
                case 0:
                    loadResource("/4");
                    sprites[0] = loadSprite(0, 1, true, true);
                    sprites[1] = loadSprite(1, 1, true, true);
                    closeResource();
                    break;

                case 1:
                    // The record is accepted only if its first byte is 6 and it holds at least 35
                    // bytes, which is exactly what the reads below consume: nine single bytes, a
                    // 2-byte short and six 4-byte ints (9 + 2 + 24 = 35). Any other record falls
                    // back to initState().
                    byte[] data = loadSave("SherlockHolmes");
                    if (data != null && data.length >= 35 && data[0] == 6) {
                        setReadBuffer(data, 0);
                        readUByte();
                        languageIndex = readUByte();
                        soundEnabled = readBoolean();
                        readByte();
                        vibrationEnabled = readBoolean();
                        soundPaused = readBoolean();
                        bossActive = readBoolean();
                        gameProgress = readUByte();
                        gameCompleted = readBoolean();
                        totalScore = readShort();
                        readInts(itemCounts, 0, 6);
                        // This returns to the buffer saved by setReadBuffer(). When readBuffer was
                        // null beforehand, it goes back to the null set by beginStep().
                        restoreReadBuffer();
                        languageIndex = savedValues[0];
                    } else {
                        initState();
                    }
                    String path = new StringBuffer().append("/").append(languageName(languageIndex)).toString();
                    clearStrings();
                    loadResource(path);
                    seekResource(0);
                    readStringTable(resourceStream);
                    closeResource();
                    break;

                case 2:
                    loadResource("/2");
                    break;

                case 3:
                    sprites[5] = loadSprite(1, 15, false, false);
                    // Slots 5 and 6 hold the same SpriteFont object, so the two setCharMap calls
                    // in step 4 act on one object.
                    sprites[6] = sprites[5];
                    break;

                case 4:
                    short[] charMap = (short[])readObjectAt(0);
                    sprites[5].setCharMap(charMap);
                    sprites[6].setCharMap(charMap);
                    break;

                case 5:
                    closeResource();
                    break;
                }
            } else {
                if (loadingMode == 1) {
                    switch (stepIndex) {
                    case 0:
                        loadCosTable("/1", 0, 1);
                        seedRandom(System.currentTimeMillis());
                        break;

                    case 1:
                        loadMenuSprites();
                        break;

                    case 2:
                        loadSounds();
                        break;

                    case 3:
                        closeResource();
                        break;

                    case 4:
                        loadResource("/5");
                        byte[] bytes = readBytes(3);
                        images[1] = Image.createImage(bytes, 0, bytes.length);
                        closeResource();
                        Extras.init(GloftSHOL.instance, instance, screenWidth, screenHeight);
                        break;
                    }
                } else {
                    if ((loadingMode != 2) && (loadingMode != 3)) {
                        if (loadingMode == 4) {
                            switch (stepIndex) {
                            case 0:
                                continueIndex = -1;
                                // Sound is stopped and sprites[2] is released before System.gc(),
                                // so that memory can be reclaimed before the chapter data is
                                // loaded.
                                stopSound();
                                sprites[2] = null;
                                System.gc();
                                String path = new StringBuffer().append("/").append(languageName(languageIndex)).toString();
                                appendStrings(path, 0, 1 + levelOrder[levelIndex]);
                                AnimationState.initLayers(screenWidth, screenHeight - 24, 8, 8);
                                break;

                            case 1:
                                loadResource("/6");
                                break;

                            case 2:
                                int spriteId = 11;
                                // Sprite ids 11 to 15 come from assets 0 to 4 of "/6". Inactive
                                // ids are set to null so no sprite from an earlier level stays in
                                // the slot.
                                for (int i = 0; i < 5; i++, spriteId++) {
                                    if (isActiveId(spriteId))
                                        sprites[spriteId] = loadSprite(i, 1, shouldCacheSprite(spriteId), shouldCommitSprite(spriteId), false);
                                    else
                                        sprites[spriteId] = null;
                                }

                                break;

                            case 3:
                                closeResource();
                                break;

                            case 4:
                                loadResource("/7");
                                break;

                            case 5:
                                spriteId = 16;
                                // The asset index i advances even for skipped ids, so id 16 uses
                                // asset 0 and id 22 uses asset 6. Ids 17 to 21 are skipped here
                                // and loaded from "/8" in step 8 as assets 0 to 4.
                                for (int i = 0; i < 31; i++, spriteId++) {
                                    if (isActiveId(spriteId) && ((spriteId < 17) || (spriteId > 21)))
                                        sprites[spriteId] = loadSprite(i, 1, shouldCacheSprite(spriteId), shouldCommitSprite(spriteId), false);
                                    else
                                        sprites[spriteId] = null;
                                }

                                break;

                            case 6:
                                closeResource();
                                break;

                            case 7:
                                loadResource("/8");
                                break;

                            case 8:
                                int slot = 0;
                                for (int i = 17; i <= 21; i++, slot++) {
                                    if (isActiveId(i))
                                        sprites[i] = loadSprite(slot, 1, shouldCacheSprite(i), shouldCommitSprite(i), false);
                                    else
                                        sprites[i] = null;
                                }

                                break;

                            case 9:
                                closeResource();
                                break;

                            case 10:
                                loadResource("/14");
                                break;

                            case 11:
                                itemDefs = new int[30][];
                                itemDefs[0] = new int[0];
                                eventSlots = new int[20][];
                                eventRecordCount = 0;
                                eventRecords = new byte[200][];
                                startEventIndex = -1;
                                byte[] scriptData = readBytes(0);
                                loadLevelRecords(scriptData);
                                break;

                            case 12:
                                // Each level has two script assets, 1 + 2n and 2 + 2n, where n is
                                // levelOrder[levelIndex]. Asset 0 is shared by all levels. For n =
                                // 3 this reads assets 7 and 8.
                                scriptData = readBytes(1 + (levelOrder[levelIndex] << 1));
                                loadLevelRecords(scriptData);
                                break;

                            case 13:
                                collectActors();
                                scriptData = readBytes(2 + (levelOrder[levelIndex] << 1));
                                loadSceneScripts(scriptData);
                                break;

                            case 14:
                                closeResource();
                                break;

                            case 15:
                                loadResource("/9");
                                break;

                            case 16:
                                sprites[7] = loadSprite(2, tilesetPalettes[levelIndex][1], true, true);
                                sprites[7].setPalette(tilesetPalettes[levelIndex][0]);
                                tileTypes = readBytes(3);
                                break;

                            case 17:
                                closeResource();
                                break;

                            case 18:
                                // The screen number is 10 plus levelIndex, so level 2 loads "/12".
                                loadResource(new StringBuffer().append("/").append(10 + levelIndex).toString());
                                break;

                            case 19:
                                for (int i = 0; i < 5; i++) {
                                    SpriteFont spriteRef = sprites[i + 7];
                                    if (spriteRef != null && i != 4) {
                                        // Layer i uses assets 3i and 3i + 1. Layer 4 is never
                                        // built, and only layer 3 is passed -1 as its reverse
                                        // argument.
                                        byte[] data1 = readBytes(i * 3);
                                        byte[] data2 = readBytes(1 + i * 3);
                                        int reverse = i == 3 ? -1 : 0;
                                        AnimationState.buildLayer(i, data1, data2, null, spriteRef, reverse, 16, 0, 0);
                                    }
                                }

                                int mapId = 0;
                                // The tile map is sized from entries 2 and 3 of
                                // AnimationState.layers[0] (column and row count) and is rebuilt
                                // empty on every level load, before applyTileTypes fills it.
                                int cols = AnimationState.layers[mapId][2];
                                int rows = AnimationState.layers[mapId][3];
                                mapTiles = null;
                                mapTiles = new byte[cols][rows];
                                applyTileTypes(mapId);
                                markActorTiles();
                                break;

                            case 20:
                                closeResource();
                                break;

                            case 21:
                                // Scores start as 13 zeros on every level load.
                                stats = new int[13];
                                resetCamera();
                                Actor.linkTargets();
                                initEventQueue();
                                noticeText = null;
                                noticeTime = -1;
                                noticeIcon = null;
                                transitionDuration = transitionTimer = transitionType = 0;
                                transitionPhase = -1;
                                transitionCameraX = transitionTextId = -1;
                                transitionCameraY = -1;
                                pendingEvent = -1;
                                pendingSkipTime = 0;
                                pendingRunFast = false;
                                pendingSkippable = false;
                                sceneDelay = 0;
                                transitionDoor = null;
                                setPlayerActive(true);
                                saveGame(startEventIndex);
                                executeSavedEvent(startEventIndex);
                                clearPrompt();
                                textBox = new AnimationState();
                                textBox.setSprite(sprites[34]);
                                textBox.play(8, -1);
                                assignHeroes();
                                Hero listener = eventListener;
                                if (listener != null) {
                                    // Only positive counts are applied. itemCounts[0] to
                                    // itemCounts[2] map to items 1 to 3.
                                    if (itemCounts[0] > 0)
                                        listener.addItem(1, itemCounts[0], false);
                                    if (itemCounts[1] > 0)
                                        listener.addItem(2, itemCounts[1], false);
                                    if (itemCounts[2] > 0)
                                        listener.addItem(3, itemCounts[2], false);
                                }

                                break;
                            }

                        } else if (loadingMode == 5)
                            switch (stepIndex) {
                            // Screen 5 releases level state over steps 0 to 2. stepLimit is 4, so
                            // step 3 runs no case and only advances the counter.
                            case 0:
                                Actor.clearAll();
                                Hero.clearCache(true);
                                eventRecords = null;
                                eventRecordCount = 0;
                                startEventIndex = -1;
                                clearActors();
                                clearSprites();
                                scriptBytes = null;
                                trackStarts = null;
                                trackEnabled = null;
                                trackLengths = null;
                                trackPos = null;
                                trackTypes = null;
                                tableA = null;
                                tableB = null;
                                tableC = null;
                                tableD = null;
                                tableE = null;
                                sceneIds = null;
                                sceneTrackCounts = null;
                                currentScene = -1;
                                focusIndex = -1;
                                scrollOffset = 0;
                                isDragging = false;
                                clearMarker();
                                cameraActor = null;
                                hero = null;
                                eventListener = null;
                                clearSave();
                                eventSlots = null;
                                itemDefs = null;
                                clearPrompt();
                                transitionDoor = null;
                                textBox = null;
                                clearNotice();
                                eventQueueIds = null;
                                eventQueueLinks = null;
                                eventQueueLabels = null;
                                eventQueueOwners = null;
                                eventQueueTail = eventQueueHead = 0;
                                choices = null;
                                eventPanelState = null;
                                break;

                            case 1:
                                sprites[8] = null;
                                sprites[7] = null;
                                sprites[9] = null;
                                sprites[10] = null;
                                for (int i = 11; i <= 15; i++)
                                    sprites[i] = null;

                                // The two loops together with the four lines above clear slots 7
                                // to 47.
                                for (int i = 16; i <= 47; i++)
                                    sprites[i] = null;

                                break;

                            case 2:
                                AnimationState.clearSlot(0);
                                AnimationState.clearSlot(1);
                                AnimationState.clearSlot(2);
                                AnimationState.clearSlot(3);
                                break;
                            }

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stepIndex advances whether or not the step threw, since exceptions are only printed
        // above, so one failing step never stalls loading. Loading is marked done once stepIndex
        // reaches stepLimit.
        if (!resourcesReady) {
            stepIndex++;
            if (stepIndex >= stepLimit) {
                resourcesReady = true;
            }
        }
    }

    private static SpriteFont loadSprite(int id, int paletteMask, boolean cachePalettes, boolean commit, boolean flagC) {
        return loadSprite(id, paletteMask, 0, 0, cachePalettes, commit, flagC);
    }

    private static SpriteFont loadSprite(int id, int paletteMask, boolean cachePalettes, boolean commit) {
        return loadSprite(id, paletteMask, 0, 0, cachePalettes, commit, false);
    }

    private static SpriteFont loadSprite(int id, int paletteMask, int param3, int param4, boolean cachePalettes, boolean commit, boolean flagC) {
        byte[] rawData = readBytes(id);
        // Assets of 26 bytes or fewer yield null, and callers store that null in the sprites slot.
        if (rawData.length <= 26) {
            return null;
        }
        SpriteFont sprite = new SpriteFont();
        sprite.load(rawData, 0);
        if (flagC) {
            sprite.setFlag(true);
        }
        // paletteMask is a bit mask where bit i selects palette i. The loop stops once no higher
        // bits remain or paletteCount is reached. For example, paletteMask = 1 touches only
        // palette 0, and paletteMask = 15 covers palettes 0 to 3.
        for (int i = 0; (paletteMask >> i != 0) && (i < sprite.paletteCount); i++) {
            if ((paletteMask >> i & 1) != 0 && cachePalettes) {
                sprite.buildCache(i, 0, -1, -1);
            }
        }

        // The sprite is committed only when both flags are set. Calls with cachePalettes false
        // also skip the per-palette buildCache above.
        if (cachePalettes && commit) {
            sprite.commit();
        }

        return sprite;
    }

    private static void loadMenuSprites() {
        loadResource("/5");

        if (sprites[2] == null) {
            sprites[2] = loadSprite(0, 1, true, true);
        }

        if (sprites[3] == null) {
            sprites[3] = loadSprite(1, 1, false, false);
        }

        closeResource();
    }

    // Switches to a new read buffer, remembering the previous one for restoreReadBuffer().
    private static void setReadBuffer(byte[] buffer, int pos) {
        // Only one earlier buffer is remembered. A second nested call overwrites savedBuffer and
        // savedPos, so the first buffer cannot be restored.
        if (readBuffer != null) {
            savedBuffer = readBuffer;
            savedPos = readPos;
        }
        readBuffer = buffer;

        // A negative start position is clamped to 0.
        if (pos < 0) {
            pos = 0;
        }

        readPos = pos;
    }

    private static void restoreReadBuffer() {
        readBuffer = savedBuffer;
        readPos = savedPos;
    }

    private static int getReadPos() {
        return readPos;
    }

    /**
     * Only the byte value 1 reads as true. Every other value, 2 included, reads as false.
     */
    private static boolean readBoolean() {
        if ((readBuffer[readPos++] & 255) == 1)
            return true;
        else
            return false;
    }

    private static int readUByte() {
        return readBuffer[readPos++] & 255;
    }

    // Multi-byte values are stored little-endian.
    private static int readUShort() {
        return (readBuffer[readPos++] & 255) + ((readBuffer[readPos++] & 255) << 8);
    }

    private static byte readByte() {
        return readBuffer[readPos++];
    }

    /**
     * Unlike readUShort(), the result is sign-extended: the bytes FF FF read as -1 here but as
     * 65535 there.
     */
    private static short readShort() {
        return (short)((readBuffer[readPos++] & 255) + ((readBuffer[readPos++] & 255) << 8));
    }

    /**
     * The four bytes are read low byte first, so the bytes 01 00 00 00 read as 1. Like the other
     * readers, there is no bounds check: reading past the end throws
     * ArrayIndexOutOfBoundsException, which runStep() catches and prints.
     */
    private static int readInt() {
        return (readBuffer[readPos++] & 255) | ((readBuffer[readPos++] & 255) << 8) | ((readBuffer[readPos++] & 255) << 16) | ((readBuffer[readPos++] & 255) << 24);
    }

    /**
     * The second argument is ignored, and values are always filled from index 0 up to count - 1.
     */
    private static void readInts(int[] values, int unused, int count) {
        for (int i = 0; i < count; i++) {
            values[i] = readInt();
        }
    }

    private static void skipBytes(int count) {
        readPos += count;
    }

    /**
     * The writers share readBuffer and readPos with the readers, so writing advances the same
     * cursor, in the same little-endian order.
     */
    private static void writeBoolean(boolean value) {
        readBuffer[readPos++] = (byte)(value ? 1 : 0);
    }

    private static void writeByte(int value) {
        readBuffer[readPos++] = (byte)value;
    }

    private static void writeShort(int value) {
        readBuffer[readPos++] = (byte)value;
        readBuffer[readPos++] = (byte)(value >> 8);
    }

    private static void writeInt(int value) {
        readBuffer[readPos++] = (byte)value;
        readBuffer[readPos++] = (byte)(value >> 8);
        readBuffer[readPos++] = (byte)(value >> 16);
        // After the cast to byte, >>> and >> give the same top byte.
        readBuffer[readPos++] = (byte)(value >>> 24);
    }

    /**
     * As with readInts(), the second argument is ignored and writing starts at values[0].
     */
    private static void writeInts(int[] values, int unused, int count) {
        for (int i = 0; i < count; i++) {
            writeInt(values[i]);
        }
    }

	// Reads the level script record by record; each record starts with its type code.
	private static void loadLevelRecords(byte[] data) {
		setReadBuffer(data, 0);
		int heroId = -1;
		short startEventId = -1;
		int[] position = new int[3];
		Actor previousSwitch = null;
		int itemDefIndex = 1;
		// Each decode call advances readPos, so every record must read exactly its fields in
		// script order. A single misread byte shifts all records that follow.
		while(readPos < readBuffer.length)
		{
			// A fresh array per record, so slots a record does not set stay 0 rather than holding
			// the previous record's values.
			int[] values = new int[25];
			int recordType = readUByte();
			switch(recordType)
			{
			case 1:
				break;

			case 2:
				levelType = readUByte();
				heroId = readInt();
				startEventId = readShort();
				autoPause = readBoolean();
				// Read and discarded to keep the byte stream aligned.
				readBoolean();
				break;

			case 4:
			{
				int id = readInt();
				// Script coordinates are scaled by 256, e.g. a stored 12 becomes 3072.
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				Hero player = (Hero)Hero.spawn(10, 1, position);
				player.actorId = id;
				// The hero is picked only if a type 2 record has already set heroId; until then
				// heroId is -1.
				if(id == heroId)
				{
					hero = player;
					lastPlayerX = hero.getScreenX();
					lastPlayerY = hero.getScreenY();
				}
				int sprite = 16 + readUByte();
				int faction = readUByte();
				player.lives = readUByte();
				player.continues = readUByte();
				player.setCollisionBox(0, 0, 23, 22);
				player.setSprite(sprites[sprite]);
				player.kind = faction;
				values[0] = 0;
				values[1] = 0;
				values[2] = 0;
				values[3] = 100;
				values[4] = 10000;
				values[5] = values[4];
				values[6] = 0;
				player.setParams(values, 7);
				player.initItems();
				player.health = values[3];
				player.resetState();
				break;
			}

			case 5:
			{
				int id = readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				Enemy enemy = (Enemy)Enemy.spawn(12, 1, position);
				int sprite = 16 + readUByte();
				short anim = readShort();
				short rectX = readShort();
				short rectY = readShort();
				short rectW = readShort();
				short rectH = readShort();
				int power = readUByte();
				enemy.healthPoints = readShort();
				enemy.health = enemy.healthPoints;
				int bonus = readUByte();
				short speed = readShort();
				int mode = readUByte();
				boolean hidden = readBoolean();
				short rangeX = readShort();
				short rangeY = readShort();
				// Consumed only for alignment.
				readUByte();
				int extraX = readUByte();
				int extraY = readUByte();
				short animOffset = readShort();

				enemy.actorId = id;
				enemy.params[0] = mode;
				enemy.params[16] = power;
				enemy.params[3] = rectX;
				enemy.params[4] = rectY;
				enemy.params[5] = rectW;
				enemy.params[6] = rectH;
				enemy.params[7] = speed;
				enemy.params[22] = enemy.healthPoints;
				enemy.params[18] = 0;
				enemy.params[19] = 0;
				enemy.params[20] = rangeX;
				enemy.params[21] = rangeY;
				enemy.params[25] = bonus;
				enemy.params[23] = extraX;
				enemy.params[24] = extraY;
				enemy.params[8] = animOffset;

				enemy.setSprite(sprites[sprite]);
				// The offset is added here and also kept in params[8].
				enemy.setAnimation(anim + animOffset, -1);
				enemy.nextFrame = 0;
				enemy.resetState();

				if(hidden)
					enemy.hide();
				else
					enemy.show();

				enemy.setHitBox(rectX, rectY, rectW, rectH);
				break;
			}

			case 6:
			{
				int id = readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				Pickup pickup = (Pickup)Pickup.spawn(11, 1, position);
				// Signed byte, so a negative value leaves sprite below 16 and the pickup gets no
				// sprite.
				int sprite = 16 + readByte();
				short anim = readShort();
				short rectX = readShort();
				short rectY = readShort();
				short rectW = readShort();
				short rectH = readShort();
				int kind = readUByte();
				// Consumed only for alignment.
				readShort();
				short value = readShort();
				short target = readShort();
				boolean singleUse = readBoolean();
				boolean flagged = readBoolean();
				boolean hidden = readBoolean();
				short extraA = readShort();
				short extraB = readShort();

				pickup.actorId = id;
				if(sprite >= 16)
				{
					pickup.setSprite(sprites[sprite]);
					pickup.setAnimation(anim, -1);
				}
				pickup.animId = anim;
				pickup.kind = kind;
				pickup.actionId = value;

				values[0] = singleUse ? 1 : Integer.MAX_VALUE;
				values[1] = flagged ? 1 : 0;
				values[2] = extraA;
				values[3] = extraB;
				pickup.setHitBox(rectX, rectY, rectW, rectH);

				if(hidden)
					pickup.hide();
				else
					pickup.show();

				pickup.targetId = target;
				pickup.setParams(values, 4);
				break;
			}

			case 11:
			{
				int id = readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				boolean hidden = readBoolean();
				int sprite = 16 + readUByte();
				short anim = readShort();
				values[0] = readShort();
				// Stays -1 unless a later type 16 actor from a record of this type writes its id
				// into params[2].
				values[2] = -1;
				values[3] = readShort();
				values[4] = readShort();
				values[5] = readShort();
				values[6] = readByte();
				values[7] = readByte();
				values[8] = readShort();

				Actor actor = Actor.spawn(16, 1, position);
				actor.actorId = id;
				// With values[0] of -1 the script's visibility applies at once. Otherwise the
				// actor starts hidden, and the script flag is passed on in values[1].
				if(values[0] == -1)
				{
					if(hidden)
						actor.hide();
					else
						actor.show();
				} else
				{
					actor.hide();
					if(hidden)
						values[1] = 1;
					else
						values[1] = 0;
				}

				actor.setSprite(sprites[sprite]);
				actor.setAnimation(anim, -1);
				actor.setParams(values, 9);
				actor.resetState();

				// chain consecutive type 16 actors by id
				if(previousSwitch != null && previousSwitch.actorType == 16)
					previousSwitch.params[2] = id;

				// Only this record type updates previousSwitch, so a chain link may span other
				// record types in between.
				previousSwitch = actor;
				break;
			}

			case 13:
			{
				int id = readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				short first = readShort();
				short second = readShort();
				int third = readUByte();
				boolean hidden = readBoolean();

				Actor actor = Actor.spawn(18, 1, position);
				actor.actorId = id;
				if(hidden)
					actor.hide();
				else
					actor.show();

				values[0] = first;
				values[1] = second;
				values[2] = third;
				actor.setParams(values, 3);
				actor.resetState();
				break;
			}

			case 50:
				values[0] = 16 + readUByte();
				values[1] = readShort();
				values[2] = readByte();
				// Decoded bytes are stored with fixed offsets added: 16 for the sprite, 77 and 100
				// for these two fields.
				values[3] = 77 + readUByte();
				values[4] = 100 + readUByte();
				values[5] = readByte();
				values[6] = readShort();
				// Script entries fill itemDefs from index 1, so slot 0 is never filled here. An
				// entry past the end is dropped, but the index still advances.
				if(itemDefIndex >= 0 && itemDefIndex < itemDefs.length)
				{
					itemDefs[itemDefIndex] = new int[7];
					System.arraycopy(values, 0, itemDefs[itemDefIndex], 0, 7);
				}
				itemDefIndex++;
				break;

			case 51:
			{
				values[0] = readShort();
				values[1] = readShort();
				values[2] = readShort();
				// first free slot of the 20 event slots
				int slot = -1;
				for(int k = 0; k < 20; k++)
				{
					if(eventSlots[k] == null)
					{
						slot = k;
						break;
					}
				}
				// When all 20 slots are taken the record is dropped; its bytes were still
				// consumed.
				if(slot >= 0)
				{
					eventSlots[slot] = new int[3];
					System.arraycopy(values, 0, eventSlots[slot], 0, 3);
				}
				break;
			}

			// Records of these types are stored in eventRecords by saveRecord and then skipped by
			// fixed byte counts that must match their script layout.
			case 60:
				saveRecord(10);
				break;

			case 62:
				saveRecord(8);
				break;

			case 65:
				saveRecord(4);
				break;

			case 66:
				saveRecord(5);
				break;

			case 67:
				saveRecord(4);
				break;

			case 80:
			{
				int id = readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				boolean hidden = readBoolean();
				values[0] = readInt();
				short rectW = readShort();
				short rectH = readShort();
				// Read as a signed short; a value below 0 means no sprite is attached.
				int sprite = 16 + readShort();
				values[1] = readShort();
				values[2] = readShort();
				values[3] = readShort();
				values[4] = readShort();
				values[5] = readShort();
				boolean active = readBoolean();
				short rectX = readShort();
				short rectY = readShort();
				values[7] = readShort();

				Actor actor = Actor.spawn(60, 1, position);
				if(sprite >= 16)
					actor.setSprite(sprites[sprite]);
				if(autoPause)
					actor.nextFrame = 0;
				actor.actorId = id;
				actor.setHitBox(rectX, rectY, rectW, rectH);
				if(hidden)
					actor.hide();
				else
					actor.show();

				actor.setParams(values, 8);
				actor.setCollisionBox(0, 1, 3, 1);
				if(active)
					actor.activate();
				else
					actor.deactivate();
				actor.resetState();
				break;
			}

			case 81:
			{
				int id = readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				boolean hidden = readBoolean();
				values[0] = readUByte();
				short rectW = readShort();
				short rectH = readShort();
				values[1] = readShort();
				values[3] = readShort();
				values[4] = readShort();
				values[5] = readShort();
				short rectX = readShort();
				short rectY = readShort();
				int sprite = 16 + readShort();
				short anim = readShort();
				values[6] = readByte();
				// values[2] is read last because that is where it sits in the record.
				values[2] = readShort();

				Actor actor = Actor.spawn(61, 1, position);
				actor.actorId = id;
				actor.setHitBox(rectX, rectY, rectW, rectH);
				if(hidden)
					actor.hide();
				else
					actor.show();

				if(sprite >= 16)
				{
					actor.setSprite(sprites[sprite]);
					actor.setAnimation(anim, -1);
					if(sprite == 27)
						actor.setCellZ(999);
					if(autoPause)
						actor.nextFrame = 0;
				}
				actor.setParams(values, 7);
				actor.resetState();
				break;
			}

			case 82:
			{
				int id = readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				boolean hidden = readBoolean();
				values[0] = readShort();
				values[1] = readShort();
				values[2] = readShort();
				values[3] = readUByte();
				values[4] = readShort();
				values[6] = readShort();
				values[7] = readShort();
				values[8] = readShort();
				int sprite = 16 + readShort();
				short anim = readShort();
				values[5] = readShort();

				Actor actor = Actor.spawn(62, 1, position);
				actor.actorId = id;
				if(hidden)
					actor.hide();
				else
					actor.show();

				if(sprite >= 16)
				{
					actor.setSprite(sprites[sprite]);
					actor.setAnimation(anim, -1);
					if(autoPause)
						actor.nextFrame = 0;
				}
				actor.setParams(values, 12);
				actor.resetState();
				break;
			}

			case 85:
			{
				// The id is discarded, so this actor keeps no actorId from the script.
				readInt();
				position[0] = readShort() << 8;
				position[1] = readShort() << 8;
				position[2] = 0;
				boolean hidden = readBoolean();
				int sprite = 16 + readShort();
				short anim = readShort();
				short rectX = readShort();
				short rectY = readShort();
				short rectW = readShort();
				short rectH = readShort();
				values[0] = readShort();

				Actor actor = Actor.spawn(65, 1, position);
				if(sprite >= 16)
				{
					actor.setSprite(sprites[sprite]);
					actor.setAnimation(anim, -1);
				}
				actor.setParams(values, 1);
				actor.setHitBox(rectX, rectY, rectW, rectH);
				if(hidden)
					actor.hide();
				else
					actor.show();

				if(sprite == 27)
					actor.setCellZ(999);
				actor.resetState();
				break;
			}

			default:
				// An unknown type consumes no payload, so its first payload byte is read next as a
				// record type.
				break;
			}
		}
		collectActors();
		// The header's id names the stored event that starts the level: load step 21 keeps it
		// with the checkpoint and runs it. startEventId stays -1 when the script has no type 2 record.
		startEventIndex = findSavedSequence(startEventId);
	}

	/**
	 * Takes the right key first, then the left.
	 */
	private static void setSoftKeys(int rightKey, int leftKey, boolean flag) {
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		softKeyFlag = flag;
	}

	private static void drawStatus() {
		if(state == 14)
		{
			if(isBusy() && 2 == transitionType && transitionPhase == 5)
			{
				sprites[6].setPalette(0);
				sprites[6].drawString(screenGraphics, getMessage(0), 1, 126, 36, true);
			} else
			if(!pauseBlocked)
			{
				int frHeight = sprites[11].getFrameHeight(1);
				sprites[11].drawFrame(screenGraphics, 1, 2, screenHeight - frHeight - 2, 0, 0, 0);
			}
			// The hint (message 5) is drawn twice, one pixel apart: palette 2 at width-2, then
			// palette 4 at width-1 over it.
			if(isScenePlaying() && !isBusy() && cutsceneSkippable)
			{
				sprites[6].setPalette(2);
				sprites[6].drawString(screenGraphics, getMessage(5), screenWidth - 2, 126, 40, true);
				sprites[6].setPalette(4);
				sprites[6].drawString(screenGraphics, getMessage(5), screenWidth - 1, 126, 40, true);
			}
		} else
		if(sprites != null && sprites[6] != null)
		{
			sprites[6].setPalette(0);
			// -1 draws nothing, -2 draws frame 1 of sprites[11], and any other value is a message
			// index.
			if(leftSoftKey != -1)
			{
				if(leftSoftKey == -2)
				{
					if(sprites[11] != null)
					{
						int frHeight2 = sprites[11].getFrameHeight(1);
						sprites[11].drawFrame(screenGraphics, 1, 2, screenHeight - frHeight2 - 2, 0, 0, 0);
					}
				} else
				{
					sprites[6].drawString(screenGraphics, getMessage(leftSoftKey), 1, screenHeight - 1, 36, true);
				}
			}
			if(rightSoftKey != -1)
			{
				if(rightSoftKey == -2)
				{
					if(sprites[11] != null)
					{
						int frWidth = sprites[11].getFrameWidth(1);
						int frHeight2 = sprites[11].getFrameHeight(1);
						sprites[11].drawFrame(screenGraphics, 1, screenWidth - frWidth - 2, screenHeight - frHeight2 - 2, 0, 0, 0);
					}
				} else
				{
					sprites[6].drawString(screenGraphics, getMessage(rightSoftKey), screenWidth - 1, screenHeight - 1, 40, true);
				}
			}
		}
	}

	private static boolean isPauseBlocked() {
		return pauseBlocked;
	}

	private static void setPauseBlocked(boolean blocked) {
		pauseBlocked = blocked;
	}

	private static void loadItems(int selectionSlot, int[] items, int m) {
		int i, savedItem;
		// The caller's array is kept as is. menuItems must be at least as long as it.
		listItems = items;
		listCount = items.length;
		for(i = 0; i < listCount; i++)
		{
			menuItems[i] = items[i];
		}

		menuTopIndex = 0;
		visibleRows = 10;
		if(selectionSlot >= 0)
		{
			savedItem = menuSelections[selectionSlot];
			for(i = 0; i < listCount; i++)
			{
				// Only the low 28 bits are compared, so flag bits set in the top nibble (such as
				// by removeItem) do not stop a match.
				if((menuItems[i] & 0xfffffff) == savedItem)
				{
					menuIndex = i;
					break;
				}
			}

			// No stored selection matched, so the cursor falls back to the first entry.
			if(i >= listCount)
			{
				menuIndex = 0;
			}
		} else
		{
			menuIndex = 0;
		}
		if(menuIndex >= listCount)
		{
			menuIndex = 0;
		}
		// Scrolls so the cursor is on the last visible row, e.g. cursor 14 with 10 rows gives
		// scroll 5.
		if(menuIndex > visibleRows - 1)
		{
			menuTopIndex = menuIndex - (visibleRows - 1);
		}
	}

	private static void removeItem(int itemId, boolean removeEntry) {
		boolean removed = false;
		for(int i = 0; i < listCount; i++)
		{
			if(menuItems[i] == itemId)
			{
				// Sets the sign bit to mark the entry. With removeEntry false it stays marked in place
				// and listCount is unchanged.
				menuItems[i] |= 0x80000000;
				if(removeEntry)
				{
					removed = true;
				}
				if(menuIndex == i)
				{
					menuIndex = 0;
				} else
				if(menuIndex > i)
				{
					menuIndex--;
				}
			}
			// Once removed is set, every later entry moves down one place, overwriting the marked
			// one.
			if(removed)
			{
				menuItems[i] = menuItems[i + 1];
			}
		}

		if(removed)
		{
			listCount--;
			if(menuIndex >= listCount)
			{
				menuIndex = 0;
			}
			if(menuIndex > visibleRows - 1)
			{
				menuTopIndex = menuIndex - (visibleRows - 1);
			}
		}
	}

	private static void replaceItem(int itemId, int newItem) {
		for(int i = 0; i < listCount; i++)
		{
			// Only the first exact match is replaced; an entry with its sign bit set never matches
			// a plain value.
			if(menuItems[i] == itemId)
			{
				menuItems[i] = newItem;
				return;
			}
		}
	}

    // ── Menu list, panel and dialogs ──────────────────────────────────────────

    private static void moveSelection() {
        int dir = highestPressedBit();
        if (dir == 1 || dir == 8) {
            do {
                if (--menuIndex < menuTopIndex) menuTopIndex--;
                if (menuIndex < 0) { menuIndex = listCount - 1; menuTopIndex = listCount - visibleRows < 0 ? 0 : listCount - visibleRows; }
            } while ((menuItems[menuIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
        if (dir == 2 || dir == 14) {
            do {
                if (++menuIndex > menuTopIndex + visibleRows - 1) menuTopIndex++;
                if (menuIndex == listCount) { menuIndex = 0; menuTopIndex = 0; }
            } while ((menuItems[menuIndex] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
    }

    private static boolean stepMenuPanel(boolean flag) {
        if (menuAction != 0 && panelSlideDir == 0) panelSlideDir = -1;
        if (panelSlideDir > 0) {
            elapsedTicks += frameDelta; needsRedraw = true;
            if (elapsedTicks > 300) { elapsedTicks = 300; panelSlideDir = 0; return true; }
        } else if (panelSlideDir < 0) {
            elapsedTicks -= frameDelta; needsRedraw = true;
            if (elapsedTicks <= 0) {
                elapsedTicks = 0; panelSlideDir = 0;
                if      (menuAction == 4) requestState(stateAfterLoad);
                else if (menuAction == 1) requestState(4);
                else if (menuAction == 2) { dialogShown = true;  panelSlideDir = 1; }
                else if (menuAction == 3) { dialogShown = false; panelSlideDir = 1; }
                menuAction = 0; return true;
            }
        }
        return false;
    }

    private static void drawMenuPanel(int flag, int unused) {
        int w = (int)(screenWidth * elapsedTicks / 300);
        setClipRect((screenWidth - w) >> 1, 0, w, screenHeight);
        drawColor = flag;
        fillRectColor(screenGraphics, 7, 19, 114, 94);
        fillRectColor(screenGraphics, 7,  4, 114, 14);
        screenGraphics.setColor(-1);
        drawRectOutline(7, 19, 114, 94);
        drawRectOutline(7,  4, 114, 14);
    }

    private static void drawDimmer() {
        drawColor = -1610612736;
        fillRectColor(screenGraphics, 0, 0, 128, 128);
    }

    private static void drawMenuItems(int unused) {
        int y = 66 - ((listCount < visibleRows ? listCount : visibleRows) - 1) * 6;
        for (int i = 0; i < (listCount < visibleRows ? listCount : visibleRows); i++) {
            int slot = (menuTopIndex + i) % listCount;
            if (slot >= 0) {
                String label = listItems != null
                    ? getMessage(menuItems[slot] & 0xFFFFFFF)
                    : getMessage(0) + " " + (slot + 1);

                // Menu 10, item 12: append the on/off state text
                if (state == 10 && (menuItems[slot] & 0xFFFFFFF) == 12) {
                    if (soundEnabled) label += ": " + getMessage(13);
                    else          label += ": " + getMessage(14);
                }

                sprites[6].measureText(label.toUpperCase(), null);

                if ((menuItems[slot] & 0x80000000) == 0x80000000) {
                    sprites[6].setPalette(2);
                } else if (i + menuTopIndex == menuIndex) {
                    sprites[6].setPalette(1);
                    if ((menuItems[slot] & 0x20000000) == 0x20000000) sprites[6].setPalette(5);
                    sprites[3].drawFrame(screenGraphics, 1, 64, y, 0, 0, 0);
                } else {
                    sprites[6].setPalette(0);
                    if ((menuItems[slot] & 0x20000000) == 0x20000000) sprites[6].setPalette(5);
                }

                if ((menuItems[slot] & 0x40000000) == 0x40000000)
                    redrawRequested = Extras.drawIcon(screenGraphics, images[1], 130, y - 2, 24);

                sprites[6].drawString(screenGraphics, label.toUpperCase(), 64, y, 3, true);
            }
            y += 12;
        }
    }

    private static void showHeader(int unused) {
        dialogType = 0; dialogId = 40;
        dialogText = getMessage(40);
        transitionText = sprites[6].wrapText(dialogText, 92);
        sprites[6].measureText(transitionText, null);
        textHeight = SpriteFont.textHeight;
        needsRedraw = true;
    }

    private static void showTextDialog(String text) {
        dialogType = 0; dialogId = -1;
        dialogText = text;
        transitionText = sprites[6].wrapText(dialogText, 92);
        sprites[6].measureText(transitionText, null);
        textHeight = SpriteFont.textHeight;
        needsRedraw = true;
    }

    private static void showChoice(int idx, int page, boolean isGame) {
        dialogType = 1; choiceCancelable = isGame; dialogId = idx;
        dialogText = getMessage(idx); dialogAnswer = 0;
        transitionText = sprites[6].wrapText(dialogText, 92);
        sprites[6].measureText(transitionText, null);
        textHeight = SpriteFont.textHeight;
        needsRedraw = true;
    }

    private static void drawDialog() {
        int w = (int)(screenWidth * elapsedTicks / 300);
        setClipRect((screenWidth - w) >> 1, 0, w, screenHeight);
        int h = textHeight + 20;
        if (dialogType == 0) {
            drawColor = -536870912;
            fillRectColor(screenGraphics, 11, 61 - (h >> 1), 106, h);
            screenGraphics.setColor(-1);
            drawRectOutline(11, 61 - (h >> 1), 106, h);
            sprites[6].drawText(screenGraphics, transitionText, screenWidth >> 1, 61, 3);
            return;
        }
        if (dialogType == 1) {
            h += 40;
            drawColor = -536870912;
            fillRectColor(screenGraphics, 11, 61 - (h >> 1), 106, h);
            screenGraphics.setColor(-1);
            drawRectOutline(11, 61 - (h >> 1), 106, h);
            int y = 61 - (h >> 1) + 10 + (textHeight >> 1);
            sprites[6].setPalette(0);
            sprites[6].drawText(screenGraphics, transitionText, screenWidth >> 1, y, 3);
            y += (textHeight >> 1) + 8 + 12;
            sprites[6].measureText(getMessage(6), null);
            if (dialogAnswer != 2) {
                sprites[3].drawFrame(screenGraphics, 1, 64, y + (dialogAnswer == 1 ? 0 : 12), 0, 0, 0);
            }
            sprites[6].setPalette(dialogAnswer == 1 ? 1 : 0);
            sprites[6].drawString(screenGraphics, getMessage(6), screenWidth >> 1, y, 3, true);
            y += 12;
            sprites[6].setPalette(dialogAnswer == 0 ? 1 : 0);
            sprites[6].drawString(screenGraphics, getMessage(7), screenWidth >> 1, y, 3, true);
        }
    }

    // Wraps the text in \u0001 control markers; a negative code becomes 255
    public static final String tagText(String text, int tag, int code) {
        if (code < 0) {
            code = 255;
        }
        return "\u0001" + '\0' + text + "\u0001" + (char) code;
    }

    private static short readShort(byte[] buf, int off) {
        return (short)((buf[off++] & 0xFF) + ((buf[off] & 0xFF) << 8));
    }

    private static boolean readBool(byte[] buf, int off) {
        return buf[off] != 0;
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    public static boolean rectsIntersect(int[] r1, Actor sp1, int[] r2, Actor sp2) {
        int x1 = r1[0] + (sp1 != null ? sp1.getScreenX() : 0);
        int y1 = r1[1] + (sp1 != null ? sp1.getScreenY() : 0);
        int x2 = x1        + r1[2];
        int y2 = y1        + r1[3];
        int x3 = r2[0] + (sp2 != null ? sp2.getScreenX() : 0);
        int y3 = r2[1] + (sp2 != null ? sp2.getScreenY() : 0);
        int x4 = x3        + r2[2];
        int y4 = y3        + r2[3];
        if (x2 < x3) return false;
        if (x1 > x4) return false;
        if (y2 < y3) return false;
        if (y1 > y4) return false;
        return true;
    }

    public static boolean isNear(Actor self, Actor other, int direction, int reach, int maxDy) {
        if (Math.abs(self.getScreenY() - other.getScreenY()) > maxDy) return false;
        if (Math.abs(self.getScreenX() - other.getScreenX()) < 3 && Math.abs(self.getScreenY() - other.getScreenY()) < 3) return true;
        if ((direction & 0x1010) != 0) {
            if (self.getScreenX() - other.getScreenX() >= -3 && self.getScreenX() - other.getScreenX() <= reach) return true;
        } else if ((direction & 0x2040) == 0 && (direction & 0x404) == 0 && (direction & 0x900) == 0) {
            if (self.getScreenX() - other.getScreenX() >= -reach && self.getScreenX() - other.getScreenX() <= 0) return true;
        } else if (self.getScreenX() - other.getScreenX() >= -reach && self.getScreenX() - other.getScreenX() <= 3) {
            return true;
        }
        return false;
    }

    public static int fromFixed(int i) {
        return i + (fixedOne >> 1) >> 8;
    }

    public static int toFixed(int i) {
        return i << 8;
    }

	static int[] normalizeVector(int fromX, int fromY, int toX, int toY, boolean flag) {
		offsetBuf[0] = 0;
		offsetBuf[1] = 0;
		int fixedFromX = toFixed(fromX);
		int fixedFromY = toFixed(fromY);
		int fixedToX = toFixed(toX);
		int fixedToY = toFixed(toY);
		int dx = fromFixed(fixedToX - fixedFromX);
		int dy = fromFixed(fixedToY - fixedFromY);
		int lengthSq = dx * dx + dy * dy;
		int fixedLengthSq = toFixed(lengthSq);
		int length;

		if (fixedLengthSq == 0 || fixedLengthSq == fixedOne) {
			length = fixedLengthSq;
		} else {
			// Bitwise integer square root of the fixed-point length
			long rem = fixedLengthSq;
			long root = 0L;
			long bit = 1 << 30;

			while (bit >= 256) {
				long trial = root + bit;

				if (rem >= trial) {
					rem -= trial;
					root = trial + bit;
				}

				rem <<= 1;
				bit >>= 1;
			}

			length = (int) (root >> 12);
		}

		if (length == 0) {
			offsetBuf[0] = 0;
			offsetBuf[1] = 0;
			return offsetBuf;
		}

		offsetBuf[0] = fixedDivide(toFixed(dx), length);
		offsetBuf[1] = fixedDivide(toFixed(dy), length);
		return offsetBuf;
	}

    // ── Angle computation (octant lookup in a lazily built table) ────────────

    static int getAngle(int i, int j, int k, int l) {
        return getAngle(i, j, k, l, true);
    }

    static int getAngle(int i, int j, int k, int l, boolean flag) {
        j = -(l - j);
        k -= i;

		if (flag) {
			k = toFixed(k);
			j = toFixed(j);
		}

		if (angleTable == null) {
			angleTable = new int[fixedOne + 1];

			for (int index = 0; index < fixedOne + 1; index++) {
				angleTable[index] = fixedOne > 0 ? (index > 0 ? findAngleSegment(0, ANGLE_QUARTER, (index * fixedOne) / fixedOne) : (index == 0 ? 0 : findAngleSegment(ANGLE_THREE_QUARTER, ANGLE_FULL, (index * fixedOne) / fixedOne))) : (fixedOne == 0 ? (index > 0 ? ANGLE_QUARTER : (index == 0 ? 0 : ANGLE_THREE_QUARTER)) : (index > 0 ? findAngleSegment(ANGLE_QUARTER, ANGLE_HALF, (index * fixedOne) / fixedOne) : (index == 0 ? ANGLE_HALF : findAngleSegment(ANGLE_HALF, ANGLE_THREE_QUARTER, (index * fixedOne) / fixedOne))));
			}
		}

		int angle = 0;

        if (k == 0) {
            angle = j > 0 ? ANGLE_QUARTER : (j == 0 ? 0 : ANGLE_THREE_QUARTER);
        } else if (k > 0) {
            if (j >= 0) {
                if (k >= j) {
                    angle = angleTable[(j * fixedOne) / k];
                } else {
                    angle = ANGLE_QUARTER - angleTable[(k * fixedOne) / j];
                }
            } else if (k >= -j) {
                angle = ANGLE_FULL - angleTable[(-j * fixedOne) / k];
            } else {
                angle = ANGLE_THREE_QUARTER + angleTable[(k * fixedOne) / -j];
            }
        } else if (j >= 0) {
            if (-k >= j) {
                angle = ANGLE_HALF - angleTable[(j * fixedOne) / -k];
            } else {
                angle = ANGLE_QUARTER + angleTable[(-k * fixedOne) / j];
            }
        } else if (-k >= -j) {
            angle = ANGLE_HALF + angleTable[(-j * fixedOne) / -k];
        } else {
            angle = ANGLE_THREE_QUARTER - angleTable[(-k * fixedOne) / -j];
        }

        return angle;
    }

    static int distanceSquared(Actor a, Actor b) {
        if (a == null || b == null) return 0;
        int x1 = a.getScreenX(), y1 = a.getScreenY();
        int x2 = b.getScreenX(), y2 = b.getScreenY();
        int dx = x1 - x2, dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    public static int approxHypot(int dx, int dy) {
        dx = dx >= 0 ? dx : -dx;
        dy = dy >= 0 ? dy : -dy;
        int minAbs = dx < dy ? dx : dy;
        int maxAbs = dx < dy ? dy : dx;
        int approx = (maxAbs << 8) + maxAbs * 8 - maxAbs * 16 - maxAbs * 2 + minAbs * 128 - minAbs * 32 + minAbs * 8 - minAbs * 2;
        return approx >> 8;
    }

    private static void writeRecord() {
        byte[] buf = new byte[35];
        setReadBuffer(buf, 0);
        writeByte(6);
        writeByte(languageIndex);
        writeBoolean(soundEnabled);
        writeByte(0);
        writeBoolean(vibrationEnabled);
        writeBoolean(soundPaused);
        writeBoolean(bossActive);
        writeByte(gameProgress);
        writeBoolean(gameCompleted);
        writeShort(totalScore);
        writeInts(itemCounts, 0, 6);
        restoreReadBuffer();
        writeSave("SherlockHolmes", buf, 0, buf.length);
    }

    private static void initState() {
        languageIndex = savedValues[0];
        bossActive = false;
        gameProgress = 0;
        gameCompleted = false;
        totalScore = 0;
        itemCounts = new int[6];
        writeRecord();
    }

    private static void drawButton(int style, int colour, String label, int x, int y, int anchor) {
        sprites[style].setPalette(colour);
        sprites[style].drawString(screenGraphics, label, x, y, anchor, true);
    }

    public static void fillRectColor(Graphics g, int x, int y, int w, int h) {
        g.setColor(drawColor);
        g.fillRect(x, y, w, h);
    }

    public static void setFillColor(int c) {
        drawColor = c;
    }

    // ── Sound ─────────────────────────────────────────────────────────────────

    private static void loadSounds() {
        try {
            byte[][] data = new byte[34][];
            loadResource("/3");
            for (int i = 0; i < 34; i++) data[i] = readBytes(i);
            for (int i = 0; i < 34; i++) {
                if (sounds[i] != null) continue;
                if (data[i] != null && data[i].length > 0) {
                    try { sounds[i] = new Sound(data[i], Sound.FORMAT_TONE); } catch (Exception _e) {}
                }
            }
        } catch (Exception _e) {}
    }

    // Feedback the hero's grab phases give: the phone vibrates when the vibration setting is on.
    static void vibrate() {
        if (vibrationEnabled) {
            display.vibrate(200);
        }
    }

    public static void playSound(int id) {
        playSoundEffect(id);
    }

    private static void playSoundIfEnabled(int id, boolean flag) {
        playSoundEffect(id);
    }

	private static void playSoundEffect(int id) {
		if (id < 0 || id >= 34) {
			return;
		}

		if (!soundEnabled || sounds[id] == null) {
			return;
		}

		try {
			stopSound();

			if (currentSoundId != id || currentSound == null) {
				currentSound = sounds[id];
			}

			currentSound.play(1);
			currentSoundId = id;
		} catch (Exception _e) {
		}
	}

	public static final void stopSound() {
		try {
			if (currentSound != null) {
				currentSound.stop();
				currentSound = null;

				if (currentSoundId >= 0 && currentSoundId < 34 && sounds[currentSoundId] != null) {
					sounds[currentSoundId].stop();
				}
			}

			currentSoundId = -1;
		} catch (Exception _e) {
			currentSoundId = -1;
		}
	}

    /**
     * On suspend and when the pause menu opens, if sound is enabled, a playing sound with an id in
     * 0..33 is stopped and its id is kept in queuedSoundId for flushPendingSound to replay. A
     * value of -1 means nothing is pending, and any exception drops the pending id.
     */
    private static void stopAndQueueSound()
    {
    	try
    	{
    		if(soundEnabled && currentSoundId >= 0 && currentSoundId < 34 && currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING)
    		{
    			queuedSoundId = currentSoundId;
    			stopSound();
    		}
    	}
    	catch(Exception _ex)
    	{
    		queuedSoundId = -1;
    	}
    }

    private static void flushPendingSound()
    {
    	try
    	{
    		if(queuedSoundId >= 0)
    		{
    			playSoundEffect(queuedSoundId);
    			queuedSoundId = -1;
    		}
    	}
    	catch(Exception _ex) { }
    }

    /**
     * Returns true only while a sound with an id in 0..33 is playing; an exception counts as
     * false.
     */
    private static boolean isSoundPlaying()
    {
    	if(currentSoundId >= 0 && currentSoundId < 34 && currentSound != null)
    		try
    		{
    			return currentSound.getState() == Sound.SOUND_PLAYING;
    		}
    		catch(Exception _ex)
    		{
    			return false;
    		}
    	return false;
    }

    /**
     * Sets playerActive, which gates the hero's input; clearing it also resets hero to state 0.
     * enqueueEvent clears it and dequeueEvent sets it again.
     */
    private static void setPlayerActive(boolean flag)
    {
    	if(flag)
    		playerActive = true;
    	else
    	{
    		playerActive = false;
    		hero.setState(0);
    	}
    }

    private static void clearMarker()
    {
    	markerAnimation = null;
    	markerVisible = false;
    }

    private static void applyTileTypes(int layer)
    {
        for(int col = 0; col < mapTiles.length; col++)
            for(int row = 0; row < mapTiles[col].length; row++)
            {
                int index = AnimationState.getTile(0, col, row) & 0xff;
                // Builds a flag byte from the layer-0 sprite type: 3 gives 32, 4 gives 2, 6 gives
                // 3, 7 gives 68, and 12 gives 1. Every other type, including 8, gives 0. An index
                // of 0xff gives 1.
                mapTiles[col][row] =
                    index != 0xff ?
                        (byte)(
                            tileTypes[index] != 3 ? tileTypes[index] != 4 ? tileTypes[index] != 6 ? tileTypes[index] != 7 ? tileTypes[index] != 8 ? tileTypes[index] != 12 ? 0 : 1 : 0 : 68 : 3 : 2 : 32
                        ) : 1;
            }

    }

    private static void markActorTiles()
    {
        // Type 19, and type 60 with door state 2 (closed), block tiles with their collision box.
        // Type 11 with an animator is cast to Pickup and marks the label line selected by its
        // animId.
        for(Actor actor = Actor.lists[1]; actor != null;)
        {
            Actor next = actor.next;
            if(actor.actorType == 19 || actor.actorType == 60 && actor.params[Actor.PARAM_DOOR_STATE] == 2)
            {
                markEntityTiles(actor, 0, false);
            } else
            if(actor.actorType == 11 && actor.animator != null)
            {
                Pickup pickup = (Pickup)actor;
                markEntityLabelTiles(actor, pickup.animator.sprite, pickup.animId, actor.getScreenX(), actor.getScreenY(), false, 0);
            }
            actor = next;
        }

    }

    static boolean isCollidingAt(int x, int y)
    {
        return checkCollision(x, y, 173);
    }

    static boolean checkCollision(int x, int y, int flag)
    {
        // Samples the centre and the four corners of an 8x8 pixel box from x-4..x+3 and y-4..y+3,
        // each mapped to its 8-pixel tile.
        if(isTileFlagSet(x >> 3, y >> 3, flag) || isTileFlagSet(x - 4 >> 3, y + 3 >> 3, flag) || isTileFlagSet(x + 3 >> 3, y + 3 >> 3, flag) || isTileFlagSet(x - 4 >> 3, y - 4 >> 3, flag) || isTileFlagSet(x + 3 >> 3, y - 4 >> 3, flag))
            return true;
        else
            return false;
    }

    private static boolean isTileFlagSet(int col, int row, int flag)
    {
        // mapTiles is indexed [column][row]. Cells outside the grid count as not set, so nothing
        // beyond the map edge collides.
        if(mapTiles != null && col < mapTiles.length && col >= 0 && row < mapTiles[col].length && row >= 0)
            if((mapTiles[col][row] & flag) != 0)
                return true;
            else
                return false;
        else
            return false;
    }

    /**
     * Action 0 sets bit 4 on every tile under the actor's collision box, action 1 clears it (-5 is
     * ~4), and other actions do nothing. The box is given in tiles relative to the actor's own
     * tile, and off-grid cells are skipped.
     */
    static void markEntityTiles(Actor actor, int action, boolean statusOrDir)
    {
        if(actor != null && actor.collisionBox != null && mapTiles != null)
        {
            int tx = (actor.getScreenX() >> 3) + actor.collisionBox[0];
            int ty = (actor.getScreenY() >> 3) + actor.collisionBox[1];
            int width = actor.collisionBox[2];
            int height = actor.collisionBox[3];
            for(int x = 0; x < width; x++)
            {
                for(int y = 0; y < height; y++)
                    if(tx + x >= 0 && ty + y >= 0 && tx + x < mapTiles.length && ty + y < mapTiles[tx + x].length)
                        switch(action)
                        {
                        case 0:
                            mapTiles[tx + x][ty + y] |= 4;
                            break;

                        case 1:
                            mapTiles[tx + x][ty + y] &= -5;
                            break;
                        }

            }

        }
    }

    /**
     * Marks one row of tiles under a text label with bit 8, and mode 1 clears it (-9 is ~8). The
     * row is centred on screenX with a 4 px margin. For a 32 px label at screenX 100, width is 36,
     * tx is (100 - 18 + 4) >> 3 = 10, and tiles 10 to 13 are covered.
     */
    static void markEntityLabelTiles(Actor entity, SpriteFont panel, int line, int screenX, int screenY, boolean flag, int mode)
    {
        if(entity != null && mapTiles != null)
        {
            int width = panel.getFrameWidth(panel.getFrame(line, 0)) + 4;
            int tx = (screenX - width / 2 + 4) >> 3;
            int ty = screenY - 4 >> 3;
            int totalTx = width >> 3;
            // A label narrower than 8 px still marks the single tile under screenX.
            if(totalTx == 0)
            {
                totalTx = 1;
                tx = screenX >> 3;
            }
            for(int x = 0; x < totalTx; x++)
            {
                for(int y = 0; y < 1; y++)
                    if(tx + x >= 0 && ty + y >= 0 && tx + x < mapTiles.length && ty + y < mapTiles[tx + x].length)
                        switch(mode)
                        {
                        case 0:
                            mapTiles[tx + x][ty + y] |= 8;
                            break;

                        case 1:
                            mapTiles[tx + x][ty + y] &= -9;
                            break;
                        }

            }

        }
    }

    static boolean traceLine(int startX, int startY, int endX, int endY, int hitOut[], boolean giveStatusOrSetCellPixel, int flagInTile)
    {
        // Work in 8-bit fixed point while stepping along the line. Shifting by 8 keeps the
        // fractional part of dx / totalSteps that plain integer division would drop.
        startX <<= 8;
        startY <<= 8;
        endX <<= 8;
        endY <<= 8;
        int dx = endX - startX;
        int dy = endY - startY;
        // The step count is twice the larger span divided by 8, plus two. A longer-axis span of
        // 40 px (40 >> 3 = 5) gives 12 steps.
        int stepRatio = Math.max(Math.abs(fromFixed(dx)) >> 3, Math.abs(fromFixed(dy)) >> 3);
        int totalSteps = stepRatio << 1;
        totalSteps += 2;
        int x = startX;
        int y = startY;
        if(hitOut != null)
        {
            hitOut[0] = startX;
            hitOut[1] = startY;
        }
        int deltaDx = dx / totalSteps;
        int deltaDy = dy / totalSteps;
        // The start point itself is never tested, because the first sample lies one step in. The
        // method returns true at the first sample whose tile has flagInTile set.
        for(int i = 0; i < totalSteps; i++)
        {
            x += deltaDx;
            y += deltaDy;
            for(int d = 0; d < 1; d++)
            {
                int checkFlag = 0;
                if(d == 0)
                    checkFlag = flagInTile;
                int offX = 0;
                int offY = 0;
                if(Math.abs(dx) > Math.abs(dy))
                    offY = d;
                else
                    offX = d;
                if(isTileFlagSet((fromFixed(x) >> 3) + offX, (fromFixed(y) >> 3) + offY, checkFlag))
                {
                    if(hitOut != null)
                    {
                        hitOut[0] = x;
                        hitOut[1] = y;
                    }
                    return true;
                }
            }

        }

        if(hitOut != null)
        {
            hitOut[0] = endX;
            hitOut[1] = endY;
        }
        return false;
    }

    private static void saveRecord(int dataLength)
    {
        if(eventRecordCount >= 200)
        {
            return;
        } else
        {
            // Copies dataLength+1 bytes starting one before readPos, so byte 0 is the event type
            // already read. The short at offset 1 is the id that findSavedSequence matches, and
            // the fields start at offset 3. At most 200 records are kept.
            eventRecords[eventRecordCount] = new byte[dataLength + 1];
            System.arraycopy(readBuffer, readPos - 1, eventRecords[eventRecordCount], 0, dataLength + 1);
            eventRecordCount++;
            skipBytes(dataLength);
            return;
        }
    }

    public static int findSavedSequence(int savedId)
    {
        if(eventRecordCount < 0)
            return -1;
        // Linear search that returns -1 when no record has this id; executeSavedEvent ignores -1.
        for(int i = 0; i < eventRecordCount; i++)
            if(eventRecords[i] != null && readShort(eventRecords[i], 1) == savedId)
                return i;

        return -1;
    }

    public static void executeSavedEvent(int index)
    {
        if(index < 0)
            return;
        // Byte 0 of the record selects the action, and unknown types change no state.
        switch(eventRecords[index][0] & 0xff)
        {
        default:
            break;

        case 60:
            short messageId = readShort(eventRecords[index], 3);
            short owner = readShort(eventRecords[index], 5);
            short labelId = readShort(eventRecords[index], 7);
            enqueueEvent(messageId, readShort(eventRecords[index], 9), labelId, owner);
            break;

        case 61:
            short noticeId = readShort(eventRecords[index], 3);
            short duration = readShort(eventRecords[index], 5);
            showNoticeById(noticeId, duration, false);
            break;

        case 62:
            short sceneId = readShort(eventRecords[index], 3);
            short skipTime = readShort(eventRecords[index], 5);
            boolean runFast = readBool(eventRecords[index], 7);
            boolean skippable = readBool(eventRecords[index], 8);
            requestSceneChange(findScene(sceneId), skipTime, runFast, skippable);
            break;

        case 66:
            startTransition(Integer.MAX_VALUE, 3, readShort(eventRecords[index], 4));
            break;

        case 67:
            short actorId = readShort(eventRecords[index], 3);
            Actor actor = Actor.findById(actorId);
            if(actor != null)
            {
                actor.markDone();
            }
            break;
        }
    }

    private static void initEventQueue()
    {
        // Setting every id slot to -1 marks the ring empty. sprites[27] must be loaded before this
        // runs.
        eventQueueIds = new int[15];
        for(int i = 0; i < eventQueueIds.length; i++)
            eventQueueIds[i] = -1;

        eventQueueLinks = new int[15];
        eventQueueLabels = new int[15];
        eventQueueOwners = new int[15];
        eventQueueHead = 0;
        eventQueueTail = 0;
        choices = null;
        eventPanelState = new AnimationState();
        eventPanelState.setSprite(sprites[27]);
        eventPanelState.play(73, -1);
    }

    /**
     * Slots form a 15-entry ring in which an id of -1 marks a free slot. The ring is full when
     * tail has caught up with head and the head slot is taken; then -1 is returned, as it is for a
     * negative id. Otherwise the return value is the slot index written.
     */
    public static int enqueueEvent(int id, int linkedEventId, int labelId, int owner)
    {
        if((eventQueueTail == eventQueueHead && hasQueuedEvent()) || id < 0)
        {
            return -1;
        } else
        {
            int seq = eventQueueTail;
            // Stored as a message id offset by 147, the same offset showNoticeById applies when
            // rawId is false.
            eventQueueIds[eventQueueTail] = 147 + id;
            eventQueueLinks[eventQueueTail] = linkedEventId;
            eventQueueLabels[eventQueueTail] = labelId;
            eventQueueOwners[eventQueueTail] = owner;
            setPlayerActive(false);
            eventQueueTail = (eventQueueTail + 1) % 15;
            // If the head slot is still empty after the write, head steps one slot forward.
            if(!hasQueuedEvent())
            {
                advanceQueueHead();
            }
            return seq;
        }
    }

    /**
     * The head slot is marked free before any linked saved event runs, so an enqueue made by that
     * event does not see a full ring. A positive link runs the saved record with that id.
     */
    private static void dequeueEvent()
    {
        setPlayerActive(true);
        eventQueueIds[eventQueueHead] = -1;
        if(eventQueueLinks[eventQueueHead] > 0)
        {
            executeSavedEvent(findSavedSequence(eventQueueLinks[eventQueueHead]));
        }
        eventQueueLinks[eventQueueHead] = -1;
        eventQueueLabels[eventQueueHead] = -1;
        eventQueueOwners[eventQueueHead] = -1;
        advanceQueueHead();
    }

    private static void advanceQueueHead()
    {
        eventQueueHead = (eventQueueHead + 1) % 15;
    }

    private static boolean hasQueuedEvent()
    {
        return eventQueueIds != null && eventQueueIds[eventQueueHead] >= 0;
    }

    private static String getEventLabel(int id)
    {
        return id < 0 ? null : getMessage(60 + id);
    }

    private static void drawEventPanel()
    {
        if(!hasQueuedEvent())
            return;
        if(isEventPanelActive())
        {
            setClipRect(0, 0, 128, 90);
            drawColor = 0xc0000000;
            fillRectColor(screenGraphics, 0, 0, 128, 89);
            screenGraphics.setColor(-1);
            drawRectOutline(0, 0, 128, 0);
            drawRectOutline(0, 89, 128, 0);
            String title = getEventLabel(eventQueueLabels[eventQueueHead]);
            String headline = (new StringBuffer()).append(tagText(title, 0, 1)).append(" : ").append(getMessage(eventQueueIds[eventQueueHead])).toString();
            sprites[5].setPalette(1);
            short headWrap[] = sprites[5].wrapLines(headline, 115);
            int headHeight = sprites[5].getLineHeight();
            sprites[5].drawWrapped(screenGraphics, headline, headWrap, 10, 2, 0, -1, Graphics.LEFT | Graphics.TOP, -1);
            int textY = 2 + headWrap[0] * (headHeight + sprites[5].getLineSpacing()) + 5;
            for(int i = 0; i < choices.length; i++)
            {
                String line = getMessage(choices[i]);
                int textOffset = 0;
                if(i == choiceIndex)
                {
                    int midlineY = textY + headHeight / 2;
                    sprites[11].drawFrame(screenGraphics, 2, 16, midlineY - 1, 0, 0, 0);
                    sprites[5].setPalette(1);
                    sprites[5].measureText(line, null);
                    int maxOffset = SpriteFont.textWidth;
                    textOffset = eventPanelScroll;
                    // Long entries scroll horizontally and wrap around
                    if(maxOffset >= 103)
                        eventPanelScroll++;
                    if(eventPanelScroll > maxOffset)
                        eventPanelScroll = -103;
                    setClipRect(25, textY - 2, 128, 15);
                } else
                {
                    sprites[5].setPalette(0);
                }
                sprites[5].drawString(screenGraphics, line, 25 - textOffset, textY, Graphics.LEFT | Graphics.TOP, true);
                setClipRect(0, 0, 128, 128);
                textY += headHeight + 5 - 2;
            }

            eventPanelState.x = 7;
            eventPanelState.y = 82;
            eventPanelState.draw();
            setClipRect(0, 0, 128, 128);
            return;
        } else
        {
            String body = getMessage(eventQueueIds[eventQueueHead]);
            sprites[5].setPalette(1);
            String title = getEventLabel(eventQueueLabels[eventQueueHead]);
            if(title != null)
            {
                body = (new StringBuffer()).append(tagText(title, 0, 1)).append(" : ").append(body).toString();
            }
            // The 107 px wrap width leaves room for the icon drawn at x = 120.
            short wrapped[] = sprites[5].wrapLines(body, 107);
            int lineHeight = sprites[5].getLineHeight();
            int panelTop = 0;
            // Element 0 of the wrap result is used as the line count. Two lines of height 10 with
            // spacing 1 give 30. The minimum is 24, and 2 more are added after that, so 32 here.
            int panelHeight = wrapped[0] * (lineHeight + sprites[5].getLineSpacing()) + 8;
            if(panelHeight < 24)
            {
                panelHeight = 24;
            }
            panelHeight += 2;
            setClipRect(0, panelTop, 128, panelHeight);
            drawColor = 0xc0000000;
            fillRectColor(screenGraphics, 0, 0, 128, panelHeight - 1);
            screenGraphics.setColor(-1);
            drawRectOutline(0, 0, 128, 0);
            drawRectOutline(0, 0 + panelHeight - 1, 128, 0);
            sprites[5].drawWrapped(screenGraphics, body, wrapped, 7, 5, 0, -1, Graphics.LEFT | Graphics.TOP, -1);
            eventPanelState.x = 120;
            eventPanelState.y = panelTop + panelHeight / 2;
            eventPanelState.draw();
            setClipRect(0, 0, 128, 128);
            return;
        }
    }

    /**
     * The choice layout applies only while the items belong to the slot now at the head.
     */
    private static boolean isEventPanelActive()
    {
        return choices != null && eventPanelOwner == eventQueueHead;
    }

    public static void showNotice(int message, int duration)
    {
        showNoticeById(message, duration, false);
    }

    public static void showNoticeById(int id, int duration, boolean rawId)
    {
        if(id < 0)
            return;
        // Ids are offset by 147 unless rawId is true.
        String msg = getMessage(id + (rawId ? 0 : 147));
        showNoticeText(msg, duration, null, -1);
    }

    public static void showNoticeText(String message, int duration, SpriteFont fontIcon, int iconId)
    {
        if(message == null)
            return;
        noticeText = message;
        // noticeTime is the remaining lifetime, decremented by deltaTime in updateNoticeTimer. A
        // value of 3000 with deltaTime 50 lasts 60 updates, and zero or less clears the notice on
        // the next update.
        noticeTime = duration;
        if(fontIcon != null && iconId >= 0)
        {
            noticeIcon = new AnimationState();
            noticeIcon.setSprite(fontIcon);
            noticeIcon.play(iconId, -1);
        } else
        {
            noticeIcon = null;
        }
    }

    private static void clearNotice()
    {
        noticeText = null;
        noticeTime = 0;
        noticeIcon = null;
    }

    private static boolean hasNotice()
    {
        return noticeText != null;
    }

    private static void drawNotice()
    {
        if(!hasNotice())
            return;
        int minHeight = 0;
        int infoWidth = 120;
        int anchor = Graphics.HCENTER | Graphics.VCENTER;
        int textX = 64;
        // With an icon, text wraps at 90 px, is left-aligned at x 34, and the box is at least 28 px
        // tall before its 8 px padding.
        if(noticeIcon != null)
        {
            minHeight = 28;
            infoWidth = 90;
            anchor = Graphics.LEFT | Graphics.VCENTER;
            textX = 34;
        }
        sprites[5].setPalette(1);
        short infoWrap[] = sprites[5].wrapLines(noticeText, infoWidth);
        int infoHeight = (sprites[5].getLineSpacing() + sprites[5].getLineHeight()) * infoWrap[0];
        int boxHeight = Math.max(infoHeight, minHeight);
        boxHeight += 8;
        int boxY = 25;
        final int boxX = 2;
        setClipRect(boxX, boxY, 124, boxHeight);
        drawColor = 0xc0000000;
        fillRectColor(screenGraphics, boxX, boxY, 123, boxHeight - 1);
        screenGraphics.setColor(-1);
        drawRectOutline(boxX, boxY, 123, boxHeight - 1);
        sprites[5].drawWrapped(screenGraphics, noticeText, infoWrap, textX, boxY + boxHeight / 2, 0, -1, anchor, -1);
        if(noticeIcon != null)
        {
            int iconIndex = noticeIcon.sprite.getFrame(noticeIcon.animation, 0);
            int b[] = new int[4];
            noticeIcon.sprite.getBounds(b, iconIndex, 0, 0, 0);
            noticeIcon.sprite.drawFrame(screenGraphics, iconIndex, 14 - (b[0] + b[2]) / 2, (39 - (b[1] + b[3]) / 2) + 1, 0, 0, 0);
        }
        setClipRect(0, 0, 128, 128);
    }

    private static void updateNoticeTimer()
    {
        if(!hasNotice())
        {
            return;
        }
        noticeTime -= deltaTime;
        if(noticeTime <= 0)
        {
            clearNotice();
        }
    }

    private static void clearPrompt()
    {
        promptText = null;
        promptType = 0;
        promptPhase = 0;
        promptSlot = -1;
        promptActor = null;
        promptSelection = 0;
    }

    static void startPrompt(String name, int slot, Actor target, int value) {
        promptText = name;
        promptType = 2;
        promptPhase = PROMPT_OPENING;
        promptActor = target;
        promptSlot = value;
        promptSelection = 0;
    }

    private static void finishPrompt() {
        promptPhase = PROMPT_CLOSING;
    }

    private static boolean isPromptActive() {
        return promptPhase != 0;
    }

    private static void clearSprites() {
        // References are cleared as well as the count, so dropped sprites are not kept
        // reachable.
        for (int i = 0; i < trackSpriteCount; ++i) {
            trackSprites[i] = null;
        }
        trackSpriteCount = 0;
    }

    private static void collectActors() {
        // Only list 1 is gathered, in list order, appended to what is already collected.
        for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            addActor(actor);
        }
    }

    private static void addActor(Actor actor) {
        // Null actors, and any beyond the array's capacity, are dropped silently.
        if (actor != null && actorCount < actors.length) {
            actors[actorCount++] = actor;
        }
    }

    private static void clearActors() {
        for (int i = 0; i < actorCount; ++i) {
            actors[i] = null;
        }
        actorCount = 0;
    }

    private static boolean isScenePlaying() {
        // A negative currentScene means no current scene.
        return currentScene >= 0;
    }

    private static void loadSceneScripts(byte[] data) {
        if (data != null) {
            scriptBytes = data;
            setReadBuffer(data, 0);

            // Header: a count, then per entry a short id and a signed byte giving how many tracks
            // it owns. trackCount is their sum, so a count above 127 turns negative.
            sceneCount = readUByte();
            sceneIds = new short[sceneCount];
            sceneTrackCounts = new byte[sceneCount];

            trackCount = 0;

            for (int i = 0; i < sceneCount; ++i) {
                sceneIds[i] = readShort();
                sceneTrackCounts[i] = readByte();
                trackCount += sceneTrackCounts[i];
            }

            trackStarts = new short[trackCount];
            trackEnabled = new boolean[trackCount];
            trackLengths = new short[trackCount];
            trackTimes = new int[trackCount];
            trackTypes = new byte[trackCount];
            trackFlags = new int[trackCount];
            trackActorSlots = new int[trackCount];
            trackReadPos = new int[trackCount];
            trackStepX = new int[trackCount];
            trackStepY = new int[trackCount];

            // Per track: a type byte, a flag byte, two extra bytes for types 2 and 3, and a short
            // keyframe count. Each keyframe then has a two-byte time, a command count and its
            // commands. Parsing only measures; nothing is executed.
            for (int i = 0; i < trackCount; ++i) {
                // readPos serves as the script read position. trackStarts keeps where each
                // track starts, and trackLengths gets its length in bytes once the track is walked.
                // Both are stored as short, so positions and spans must stay below 32768.
                trackStarts[i] = (short) readPos;
                trackTypes[i] = readByte();
                trackFlags[i] = readByte();

                if (trackTypes[i] == 2 || trackTypes[i] == 3) {
                    skipBytes(2);
                }

                short count = readShort();

                for (int j = 0; j < count; ++j) {
                    skipBytes(2);
                    byte n = readByte();

                    for (int k = 0; k < n; ++k) {
                        skipOpcode(readUByte());
                    }
                }

                trackLengths[i] = (short) (readPos - trackStarts[i]);
            }

            restoreReadBuffer();
        }

        // Sprites 16 to 47 (32 entries) are registered even when data is null. They are appended
        // after whatever is already listed and dropped once trackSprites is full. sprites must hold
        // at least 48 entries.
        for (int i = 16; i <= 47; ++i) {
            SpriteFont sprite = sprites[i];

            if (trackSpriteCount < trackSprites.length) {
                trackSprites[trackSpriteCount++] = sprite;
            }
        }

        // -1 marks no current scene and no fade; isScenePlaying relies on this.
        currentScene = -1;
        letterboxState = -1;
        fadeTimer = 0;
        cutsceneSkippable = false;
        batchMode = false;
    }

    // Advances past the operands of a script command without running it.
    private static void skipOpcode(int opcode) {
        // Each operand size here must equal what runTrack reads for the same opcode, because both
        // walk one byte stream and a mismatch misreads everything after it. For example, 64 is two
        // shorts and two flags, 6 bytes. Opcodes not listed carry no operands.
        switch (opcode) {
            case 11:
            case 21:
                skipBytes(4);
                break;
            case 12:
                skipBytes(4);
                break;
            case 13:
                skipBytes(5);
                break;
            case 22:
                skipBytes(2);
                break;
            case 23:
            case 24:
            case 43:
            case 44:
                skipBytes(4);
                break;
            case 25:
            case 26:
            case 27:
            case 45:
            case 46:
            case 47:
            case 51:
                skipBytes(2);
                break;
            case 28:
                skipBytes(8);
                break;
            case 31:
                skipBytes(4);
                break;
            case 32:
                skipBytes(4);
                break;
            case 34:
                skipBytes(4);
                break;
            case 35:
                skipBytes(4);
                break;
            case 36:
                skipBytes(8);
                break;
            case 37:
                readShort();
                break;
            case 38:
                skipBytes(4);
                break;
            case 39:
                skipBytes(6);
                break;
            case 41:
                skipBytes(4);
                break;
            case 42:
                skipBytes(1);
                break;
            case 50:
                skipBytes(2);
                break;
            case 52:
                skipBytes(4);
                break;
            case 53:
                skipBytes(6);
                break;
            case 54:
            case 55:
            case 66:
                skipBytes(1);
                break;
            case 58:
                skipBytes(9);
                break;
            case 61:
                skipBytes(22);
                break;
            case 64:
                skipBytes(6);
                break;
            case 65:
                skipBytes(12);
                break;
            case 67:
                skipBytes(4);
                break;
            case 70:
                skipBytes(4);
                break;
            case 75:
                skipBytes(9);
        }
    }

    private static void resetTrack(int index) {
        if (index < trackCount && index > -1) {
            trackEnabled[index] = false;
            trackStepX[index] = 0;
            trackStepY[index] = 0;
            // -1 in trackReadPos marks the track inactive, which runTrack checks before doing
            // anything.
            trackReadPos[index] = -1;
            trackTimes[index] = 0;

            // trackActorSlots is an index into actors, or negative when the track drives no actor. A
            // bound actor has flag 256 cleared.
            if (trackActorSlots[index] >= 0 && actors[trackActorSlots[index]] != null) {
                actors[trackActorSlots[index]].setFlag(256, false);
            }
        }
    }

    // Runs the due script commands of a track; returns true when a command asks the caller to stop.
    private static boolean runTrack(int track, int scene) {
        // Runs only for a track that is in range, active (trackReadPos 0 or more) and bound to an
        // actor slot (trackActorSlots 0 or more), camera tracks included. Otherwise it returns false
        // without reading.
        if (track < trackCount && track > -1 && trackReadPos[track] > -1 && trackActorSlots[track] > -1) {
            int time = trackTimes[track] + deltaTime;
            // pendingWait starts at -1. Once opcode 25 sets it, it applies to every later 22 or 42
            // in this call, across keyframes.
            short pendingWait = -1;

            // Each pass seeks to the track's next keyframe. The loop repeats while the accumulated
            // time is still past the last handled keyframe, so one large deltaTime can fire
            // several keyframes in a single call.
            do {
                setReadBuffer(scriptBytes, trackReadPos[track]);

                // Keyframe times are stored in hundreds: a stored 15 means 1500, on the same scale
                // as deltaTime.
                int stopTime = readShort() * 100;
                if (time >= stopTime) {
                    int prevTime = trackTimes[track];
                    // The track clock jumps to the keyframe time, so any time left over carries
                    // into the next pass of the loop.
                    trackTimes[track] = stopTime;
                    int cmdCount = readUByte();

                    for (int c = 0; c < cmdCount; ++c) {
                        switch (readUByte()) {
                        case 11: {
                            short argX = readShort();
                            short argY = readShort();
                            // A negative coordinate keeps the camera's current axis. cameraX is
                            // fixed point, so it is converted to whole units first.
                            int px = argX < 0 ? fromFixed(cameraX) : argX;
                            int py = argY < 0 ? fromFixed(cameraY) : argY;
                            setCameraPosition(px, py);
                            setCameraTarget(null);
                            scriptCameraX = px;
                            scriptCameraY = py;
                            break;
                        }
                        case 12: {
                            short argX = readShort();
                            short argY = readShort();
                            // The given point is moved back by 64 on each axis: x 200 places the
                            // camera at 136. A negative value keeps the current axis, because the
                            // +64 and -64 cancel.
                            setCameraPosition((argX < 0 ? fromFixed(cameraX) + 64 : argX) - 64, (argY < 0 ? fromFixed(cameraY) + 64 : argY) - 64);
                            setCameraTarget(null);
                            break;
                        }
                        case 13: {
                            int trackOffset = readUByte();
                            readShort();
                            readShort();
                            // The actor is the one bound to the scene's first track plus the
                            // offset read from the script. The two shorts are read only to stay
                            // aligned.
                            int firstTrack = firstTrackOf(scene);
                            startCameraMove(actors[trackActorSlots[firstTrack + trackOffset]], 500);
                            break;
                        }
                        case 21: {
                            short argX = readShort();
                            short argY = readShort();
                            int curX = actors[trackActorSlots[track]].posX;
                            int curY = actors[trackActorSlots[track]].posY;
                            // A negative value keeps the actor's current coordinate. Otherwise
                            // whole units are shifted into fixed point, so x 3 becomes 768.
                            int destX = argX < 0 ? curX : argX << 8;
                            int destY = argY < 0 ? curY : argY << 8;
                            moveActorTo(actors[trackActorSlots[track]], destX, destY);
                            break;
                        }
                        case 22:
                            sendEntityEvent(actors[trackActorSlots[track]], readShort(), pendingWait);
                            break;
                        case 23: {
                            // Only bit 0x800000 of the four-byte flags is consulted; when it is
                            // clear, the command does nothing.
                            if ((readInt() & 8388608) != 0) {
                                actors[trackActorSlots[track]].setFlag(Actor.FL_FOREGROUND, true);
                            }
                            break;
                        }
                        case 24: {
                            if ((readInt() & 8388608) != 0) {
                                actors[trackActorSlots[track]].setFlag(Actor.FL_FOREGROUND, false);
                            }
                            break;
                        }
                        case 25:
                            pendingWait = readShort();
                            break;
                        case 26:
                            actors[trackActorSlots[track]].setCellZ(readShort());
                            break;
                        case 27:
                            actors[trackActorSlots[track]].animator.sprite.setPalette(readShort());
                            break;
                        case 31:
                            readShort();
                            readShort();
                            break;
                        case 32:
                            readShort();
                            readShort();
                            break;
                        case 37: {
                            int idx = findSavedSequence(readShort());
                            if (idx >= 0) {
                                int first = eventRecords[idx][0] & 255;
                                executeSavedEvent(idx);
                                // A saved sequence whose first byte is 62 ends this run, and the
                                // caller gets true.
                                if (first == 62) {
                                    return true;
                                }
                            }
                            break;
                        }
                        case 41: {
                            short argX = readShort();
                            short argY = readShort();
                            Actor actor = actors[trackActorSlots[track]];
                            moveActorTo(actor, argX << 8, argY << 8);
                            break;
                        }
                        case 42: {
                            int arg = readUByte();
                            sendEntityEvent(actors[trackActorSlots[track]], arg, pendingWait);
                            break;
                        }
                        case 43: {
                            if ((readInt() & 8388608) != 0) {
                                actors[trackActorSlots[track]].setFlag(Actor.FL_FOREGROUND, true);
                            }
                            break;
                        }
                        case 44: {
                            if ((readInt() & 8388608) != 0) {
                                actors[trackActorSlots[track]].setFlag(Actor.FL_FOREGROUND, false);
                            }
                            break;
                        }
                        case 45:
                            actors[trackActorSlots[track]].animator.sprite.setPalette(readShort());
                            break;
                        case 47:
                            actors[trackActorSlots[track]].setCellZ(readShort());
                            break;
                        case 50: {
                            Actor actor = Actor.findById(readShort());
                            if (actor != null) {
                                actor.hide();
                            }
                            break;
                        }
                        case 51: {
                            Actor actor = Actor.findById(readShort());
                            if (actor != null) {
                                actor.markDone();
                            }
                            break;
                        }
                        case 52: {
                            short noticeId = readShort();
                            short duration = readShort();
                            showNoticeById(noticeId, duration, false);
                            break;
                        }
                        case 53:
                            // Batch mode skips the operands, keeping the stream aligned without
                            // queueing. Java evaluates arguments left to right, so the three
                            // shorts are read in parameter order.
                            if (batchMode) {
                                skipBytes(6);
                            } else {
                                enqueueEvent(readShort(), -1, readShort(), readShort());
                            }
                            break;
                        case 54:
                            setPlayerActive(readBoolean());
                            break;
                        case 55: {
                            byte sound = readByte();
                            // A negative sound id stops the current sound instead of playing one.
                            if (sound < 0) {
                                stopSound();
                            } else {
                                playSoundEffect(sound);
                            }
                            break;
                        }
                        case 58:
                            readShort();
                            // The last argument is true only when the track clock had not moved
                            // past 0 before this keyframe.
                            startTransition(0, readShort(), readShort(), readShort(), readBoolean(), prevTime <= 0);
                            break;
                        case 61: {
                            // In batch mode the 22 operand bytes are skipped rather than read, so
                            // the stream stays aligned and no event is queued.
                            if (batchMode) {
                                skipBytes(22);
                            } else {
                                short messageId = readShort();
                                short labelId = readShort();
                                short owner = readShort();
                                int[] values = new int[5];
                                values[0] = readShort();
                                values[1] = readShort();
                                values[2] = readShort();
                                values[3] = readShort();
                                values[4] = readShort();
                                int yesChoice = readShort();
                                int kept = 0;
                                int[] keptValues = new int[5];
                                int k;

                                // Negative entries are dropped; the selected slot shifts with them.
                                for (k = 0; k < values.length; ++k) {
                                    if (values[k] < 0) {
                                        if (k <= yesChoice) {
                                            yesChoice--;
                                        }
                                    } else {
                                        keptValues[kept] = values[k];
                                        kept++;
                                    }
                                }

                                short yesScript = readShort();
                                short noScript = readShort();

                                // For values {5,-1,7,8,-1} with slot 2, the kept list is {5,7,8}
                                // and slot becomes 1, still pointing at 7. A slot of 0 whose first
                                // entry is dropped goes negative, and then no panel is set up.
                                if (kept > 0 && yesChoice >= 0) {
                                    // Panel fields are set only when enqueueEvent returns an id of
                                    // 0 or more; the scroll is reset either way.
                                    int eventId = enqueueEvent(messageId, -1, labelId, owner);
                                    if (eventId >= 0) {
                                        if (choices == null || choices.length != kept) {
                                            choices = new int[kept];
                                        }

                                        for (int m = 0; m < kept; ++m) {
                                            // Stored entries are offset by 147 from the script
                                            // values.
                                            choices[m] = keptValues[m] + 147;
                                        }

                                        yesChoiceIndex = yesChoice;
                                        choiceYesScript = yesScript;
                                        choiceNoScript = noScript;
                                        eventPanelOwner = eventId;
                                        choiceIndex = 0;
                                    }

                                    eventPanelScroll = 0;
                                }
                            }
                            break;
                        }
                        case 62:
                            if (!batchMode) {
                                // Fades last 500 time units and are not started in batch mode.
                                // These opcodes have no operands, so nothing needs skipping.
                                letterboxState = FADE_OUT_BLACK;
                                fadeTimer = 500;
                            }
                            break;
                        case 63:
                            if (!batchMode) {
                                letterboxState = FADE_IN_BLACK;
                                fadeTimer = 500;
                            }
                            break;
                        case 64: {
                            short sceneId = readShort();
                            short skipTime = readShort();
                            boolean runFast = readBoolean();
                            boolean skippable = readBoolean();
                            // An accepted scene change ends this run at once; later commands in
                            // the keyframe are not executed.
                            if (requestSceneChange(findScene(sceneId), skipTime, runFast, skippable)) {
                                return true;
                            }
                            break;
                        }
                        case 65: {
                            short actorId = readShort();
                            short targetId = readShort();
                            short offsetX = readShort();
                            short offsetY = readShort();
                            short rangeX = readShort();
                            short rangeY = readShort();
                            Actor actor = Actor.findById(actorId);
                            if (actor != null) {
                                actor.setTarget(targetId, offsetX, offsetY, rangeX, rangeY);
                            }
                            break;
                        }
                        case 66:
                            cutsceneSkippable = true;
                            cutsceneSkipped = readBoolean();
                            break;
                        case 67: {
                            short id = readShort();
                            int itemId = readUByte();
                            int amount = readUByte();
                            // The id must name a Hero or no actor at all; any other actor type
                            // throws ClassCastException on the cast.
                            Hero target = (Hero) Actor.findById(id);
                            if (target != null) {
                                target.addItem(itemId, amount);
                            }
                            break;
                        }
                        case 77:
                            startTransition(Integer.MAX_VALUE, 2, 0);
                        }
                    }

                    // trackStarts and trackLengths give the track's byte span. Once reading reaches
                    // its end, the track is finished (trackReadPos -1) and time is cleared so the loop
                    // exits.
                    if (readPos >= trackStarts[track] + trackLengths[track]) {
                        time = 0;
                        trackReadPos[track] = -1;
                    } else {
                        // trackReadPos now holds the position of the next keyframe. Its time and
                        // command count are read here only to plan movement, and are read again
                        // when that keyframe fires.
                        trackReadPos[track] = readPos;
                        int startTime = trackTimes[track];
                        int endTime = readShort() * 100;
                        int nextCmdCount = readUByte();
                        int index;
                        switch (trackTypes[track]) {
                        case 1:
                        case 2:
                        case 3:
                            // Look ahead for the next move command to derive a per-tick velocity.
                            int moveOp;
                            if (3 == trackTypes[track]) {
                                moveOp = 41;
                            } else if (2 == trackTypes[track]) {
                                moveOp = 21;
                            } else {
                                moveOp = 11;
                            }

                            int nextOp = readUByte();

                            // Only the next keyframe's commands are searched, skipping any that
                            // come before the move. If no move is found, both velocities stay 0.
                            for (index = 1; index < nextCmdCount && nextOp != moveOp; ++index) {
                                skipOpcode(nextOp);
                                nextOp = readUByte();
                            }

                            trackStepX[track] = 0;
                            trackStepY[track] = 0;
                            if (nextOp == moveOp) {
                                int fromX;
                                int fromY;
                                if (1 == trackTypes[track]) {
                                    fromX = cameraX;
                                    fromY = cameraY;
                                } else {
                                    fromX = actors[trackActorSlots[track]].posX;
                                    fromY = actors[trackActorSlots[track]].posY;
                                }

                                int destX = readShort() << 8;
                                int destY = readShort() << 8;

                                // Velocity is in fixed-point units per time unit, truncated by
                                // integer division. With cameraX at 2560 and a next move to x 30
                                // (7680) over a span of 1000, it is 5. Spans of 100 or less, and
                                // negative destinations, leave that axis at 0.
                                if (endTime - startTime > 100) {
                                    if (destX >= 0) {
                                        trackStepX[track] = (destX - fromX) / (endTime - startTime);
                                    }

                                    if (destY >= 0) {
                                        trackStepY[track] = (destY - fromY) / (endTime - startTime);
                                    }
                                }
                            }
                        }
                    }
                } else if ((trackFlags[track] & 1) != 0) {
                    switch (trackTypes[track]) {
                    case 0:
                        trackTimes[track] = time;
                        break;
                    case 1: {
                        int fromX = cameraX;
                        int fromY = cameraY;
                        int elapsed = time - trackTimes[track];
                        // Moves by velocity times the time since the last update, so many small
                        // steps cover the same distance as one large step.
                        int nx = fromX + trackStepX[track] * elapsed;
                        int ny = fromY + trackStepY[track] * elapsed;
                        cameraX = nx;
                        cameraY = ny;
                        trackTimes[track] = time;
                        break;
                    }
                    case 2:
                    case 3: {
                        Actor actor = actors[trackActorSlots[track]];
                        int curX = actor.posX;
                        int curY = actor.posY;
                        int elapsed = time - trackTimes[track];
                        int nx = curX + trackStepX[track] * elapsed;
                        int ny = curY + trackStepY[track] * elapsed;
                        moveActorTo(actor, nx, ny);
                        trackTimes[track] = time;
                    }
                    }
                } else {
                    trackTimes[track] = time;
                }

                restoreReadBuffer();
            } while (trackReadPos[track] >= 0 && time > trackTimes[track]);

            return false;
        } else {
            return false;
        }
    }

    static int findScene(int id) {
        // Linear search: the first matching id wins, and -1 means no entry has that id.
        for (int i = 0; i < sceneCount; ++i) {
            if (sceneIds[i] == id) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Entries of all groups are stored back to back. A group's first entry is the sum of the
     * lengths before it. For example, lengths {2, 3, 1} give firstTrackOf(2) = 5. An index outside
     * 0..sceneCount-1 gives -1.
     */
    private static int firstTrackOf(int scene) {
        if (scene >= sceneCount || scene <= -1) {
            return -1;
        }
        int first = 0;
        for (int i = 0; i < scene; i++) {
            first += sceneTrackCounts[i];
        }
        return first;
    }

    static boolean enterScene(int scene) {
        return requestSceneChange(scene, 0, false, false);
    }

    private static boolean requestSceneChange(int scene, int skipTime, boolean runFast, boolean skippable) {
        return requestSceneChange(scene, skipTime, runFast, skippable, true);
    }

    private static boolean requestSceneChange(int scene, int skipTime, boolean runFast, boolean skippable, boolean deferIfBusy) {
        if (scene < 0) {
            return false;
        }
        // a change requested while busy is remembered and applied later
        if (deferIfBusy && isBusy() || batchMode) {
            pendingEvent = scene;
            pendingSkipTime = skipTime;
            pendingRunFast = runFast;
            pendingSkippable = skippable;
            return false;
        }
        if (skipTime < 0) {
            skipTime = 0;
        }
        // The old group is unloaded before currentScene changes, because unloadScene resets currentScene
        // to -1.
        unloadScene(currentScene);
        mapOffsetY = 0;
        currentScene = scene;
        fastForward = runFast;
        cutsceneSkippable = skippable;
        cutsceneSkipped = false;
        inputEnabled = true;
        int first = firstTrackOf(currentScene);
        if (first >= 0) {
            letterboxState = -1;
            if (!fastForward) {
                setPlayerActive(false);
            }
            for (int i = 0; i < sceneTrackCounts[currentScene]; i++) {
                int track = first + i;
                if (track < trackCount && track > -1) {
                    resetTrack(track);
                    trackEnabled[track] = true;
                    setReadBuffer(scriptBytes, trackStarts[track] + 2);
                    switch (trackTypes[track]) {
                        case 2: {
                            short actorId = readShort();
                            int found = -1;
                            for (int n = 0; n < actorCount; n++) {
                                if (actors[n] != null && actors[n].actorId == actorId) {
                                    found = n;
                                    break;
                                }
                            }
                            trackActorSlots[track] = found;
                            actors[trackActorSlots[track]].setFlag(256, true);
                            break;
                        }
                        case 3: {
                            short spriteIndex = readShort();
                            // actorCount is recorded as this entry's actor slot before addActor
                            // is called below.
                            trackActorSlots[track] = actorCount;
                            int[] spawnParams = {0, 0, 0};
                            if (trackSprites[spriteIndex] == sprites[27]) {
                                spawnParams[2] = 999;
                            }
                            Actor created = Actor.createAt(13, spawnParams);
                            created.setSprite(trackSprites[spriteIndex]);
                            created.setFlag(Actor.FL_UNSAVED, true);
                            created.setFlag(256, true);
                            created.hide();
                            addActor(created);
                            break;
                        }
                        default:
                            break;
                    }
                    skipBytes(2);
                    trackReadPos[track] = readPos;
                    // Status bit 2 mirrors the loading-screen flag. -3 clears just that bit.
                    if (skippable) {
                        trackFlags[track] |= 2;
                    } else {
                        trackFlags[track] &= -3;
                    }
                    restoreReadBuffer();
                }
            }
            // While this is set, nested scene requests made by the ticks below are only stored in
            // pendingEvent and friends, not applied.
            batchMode = skipTime > 0;
            // Fast-forwards each entry by skipTime * 100 time units in deltaTime steps. The do-while
            // always ticks at least once. For example, skipTime = 3 with deltaTime 50 ticks 5
            // times, and skipTime = 0 ticks once.
            for (int i = 0; i < sceneTrackCounts[currentScene]; i++) {
                int remaining = skipTime * 100;
                do {
                    runTrack(first + i, currentScene);
                } while ((remaining -= deltaTime) > deltaTime);
            }
            batchMode = false;
            return true;
        }
        return false;
    }

    private static void unloadScene(int scene) {
        int first = firstTrackOf(scene);
        if (scene >= 0 && first != -1) {
            for (int i = 0; i < sceneTrackCounts[scene]; i++) {
                resetTrack(first + i);
            }
        }
        if (!fastForward) {
            setPlayerActive(true);
        }
        // After unloading, the camera pans back to hero, and the state returns to the
        // no-group defaults that requestSceneChange overwrites.
        currentScene = -1;
        startCameraMove(hero, 500);
        fastForward = true;
        cutsceneSkippable = false;
        cutsceneSkipped = false;
        inputEnabled = true;
        letterboxState = -1;
    }

    private static boolean isSceneReady(int scene) {
        // Group -1, or an index firstTrackOf rejects, counts as ready. Otherwise the group is not
        // ready while any active entry has trackReadPos != -1 and status bit 4 clear.
        if (scene == -1) {
            return true;
        }
        int first = firstTrackOf(scene);
        if (first == -1) {
            return true;
        }
        for (int i = 0; i < sceneTrackCounts[scene]; i++) {
            int track = first + i;
            if (trackEnabled[track] && trackReadPos[track] != -1 && (trackFlags[track] & 4) == 0) {
                return false;
            }
        }
        return true;
    }

    private static void stepScene() {
        if (!isScenePlaying()) {
            return;
        }
        // letterboxState acts as a phase. FADE_OUT_BLACK (0) counts fadeTimer down and then becomes
        // 1. FADE_IN_BLACK (2) counts down and then unloads. -1 and 1 tick the actors until the
        // group is ready.
        if (letterboxState == FADE_OUT_BLACK) {
            if ((fadeTimer -= deltaTime) <= 0) {
                letterboxState = 1;
                return;
            }
        } else {
            if (letterboxState == FADE_IN_BLACK) {
                if ((fadeTimer -= deltaTime) > 0) {
                    return;
                }
            } else {
                int scene = currentScene;
                if (sceneTrackCounts.length > 0) {
                    int first = firstTrackOf(scene);
                    int end = sceneTrackCounts[scene] + first;
                    // The empty body is intended. The scan skips inactive entries, and skips
                    // entries with status bit 4 unless bit 8 is also set. It stops at the first
                    // entry whose runTrack returns true, so later entries are not ticked this
                    // step.
                    for (int track = first; track < end
                            && (!trackEnabled[track] || (trackFlags[track] & 4) != 0 && (trackFlags[track] & 8) == 0 || !runTrack(track, scene)); track++) {
                    }
                }
                if (!isSceneReady(currentScene)) {
                    return;
                }
                // A loading-screen group restarts itself from scratch once ready, instead of
                // ending.
                if (cutsceneSkippable) {
                    requestSceneChange(currentScene, 0, fastForward, cutsceneSkippable);
                    return;
                }
                // Phase 1 waits a further 500 before unloading. Phase -1 falls through and unloads
                // at once.
                if (letterboxState == 1) {
                    letterboxState = FADE_IN_BLACK;
                    fadeTimer = 500;
                    return;
                }
            }
            // Reached when the phase-2 countdown expires, or when a ready group is in phase -1.
            unloadScene(currentScene);
        }
    }

    private static void waitForSceneReady() {
        if (isScenePlaying()) {
            batchMode = true;
            // Steps the group synchronously until it is ready, or until a scene change is queued
            // (pendingEvent >= 0). batchMode keeps those changes deferred during the loop.
            while (!isSceneReady(currentScene) && pendingEvent < 0) {
                stepScene();
            }
            batchMode = false;
            initEventQueue();
            // Afterwards the camera snaps to hero with zero velocity.
            setCameraTarget(hero);
            cameraVelX = 0;
            cameraVelY = 0;
            updateCamera();
        }
    }

    private static void moveActorTo(Actor actor, int x, int y) {
        if (actor != null) {
            if (actor.actorType == 11) {
                Pickup pickup = (Pickup) actor;
                // Tile marks are rewritten at the old position with 1, then at the new position
                // with 0, so they follow the move.
                markEntityLabelTiles(pickup, pickup.animator.sprite, pickup.animId, pickup.getScreenX(), pickup.getScreenY(), false, 1);
            }
            actor.setPos(x, y);
            if (actor.actorType == 11) {
                Pickup pickup = (Pickup) actor;
                markEntityLabelTiles(pickup, pickup.animator.sprite, pickup.animId, pickup.getScreenX(), pickup.getScreenY(), false, 0);
            }
            if (actor == hero) {
                lastPlayerX = hero.getScreenX();
                lastPlayerY = hero.getScreenY();
            }
        }
    }

    private static void sendEntityEvent(Actor e, int anim, int i2) {
        if (e != null) {
            // A type-60 entity only reacts to the event ids in params[1] (open) and params[2]
            // (close). Any other id is ignored, and no animation is played for it.
            if (e.actorType == 60) {
                if (anim == e.params[Actor.PARAM_OPEN_ANIM]) {
                    e.activate();
                    return;
                } else if (anim == e.params[Actor.PARAM_CLOSE_ANIM]) {
                    e.deactivate();
                    return;
                } else {
                    return;
                }
            }
            e.animator.play(anim, -1);
        }
        // Type 12 entities (enemies) also turn to face the direction of the animation played.
        if (e != null && e.actorType == 12) {
            Enemy enemy = (Enemy) e;
            enemy.setDirection(enemy.frameToDirection(anim));
        }
    }

    private static void resetCamera() {
        cameraStep = 0;
        cameraVelX = 0;
        cameraVelY = 0;
        cameraActor = null;
        score = 0;
        displayedScore = 0;
        cameraPanElapsed = 0;
        cameraPanDuration = 0;
        cameraPanFromX = 0;
        cameraPanFromY = 0;
        cameraFrameCounter[6] = 0;
        cameraX = hero.getScreenX();
        cameraY = hero.getScreenY();
        setCameraTarget(hero);
    }

    private static void setCameraPosition(int x, int y) {
        cameraX = x << 8;
        cameraY = y << 8;
    }

    private static void setCameraTarget(Actor target) {
        // A null target stops the camera following anything.
        if (target != null) {
            cameraActor = target;
            resetCameraTimers();
            cameraStep = 1;
            return;
        }
        cameraActor = null;
    }

    private static void startCameraMove(Actor target, int i) {
        // A null target leaves the camera unchanged. Otherwise the pan always lasts 500 and starts
        // from the current position.
        if (target != null) {
            cameraActor = target;
            cameraPanDuration = 500;
            cameraPanElapsed = 0;
            cameraPanFromX = cameraX;
            cameraPanFromY = cameraY;
            resetCameraTimers();
            cameraStep = 0;
        }
    }

    private static void resetCameraTimers() {
        if (cameraActor != null) {
            score = 0;
            displayedScore = 0;
        }
    }

    // camera values are fixed-point numbers with 8 fractional bits
    private static void updateCamera() {
        if (cameraActor != null) {
            // 19 << 8 = 4864 caps camera speed at 19 pixels per frame step.
            int maxVelY = 19 << 8;
            int maxVelX = 19 << 8;
            int stepY = 0;
            int stepX = 0;
            int prevBaseX = cameraX + cameraVelX;
            int prevBaseY = cameraY + cameraVelY;
            // 16384 is 64 << 8, so the target is placed 64 pixels in from the view's left and top.
            cameraX = cameraActor.posX - 16384;
            cameraY = cameraActor.posY - 16384;
            int dt = frameDelta;
            // Step 0 is a timed pan started by startCameraMove. Step 1 follows the target.
            switch (cameraStep) {
                case 0:
                    cameraVelX += cameraX - prevBaseX;
                    cameraVelY += cameraY - prevBaseY;
                    if (cameraPanElapsed >= 0 && cameraPanElapsed < cameraPanDuration) {
                        // The divisor is never below 1.
                        int remaining = cameraPanDuration - cameraPanElapsed > 0 ? cameraPanDuration - cameraPanElapsed : 1;
                        int fixed = fromFixed(Math.abs(cameraPanFromX - cameraX)) * dt;
                        // Shifting a value above 8388607 (2^23 - 1) left by 8 would overflow an
                        // int, so large products are divided first and shifted after, losing only
                        // fraction bits. For example, a scaled distance of 2000 with 500 left
                        // gives (2000 << 8) / 500 = 1024, which is 4 pixels per frame.
                        if (fixed > 8388607) {
                            stepX = (fixed / remaining) << 8;
                        } else {
                            stepX = (fixed << 8) / remaining;
                        }
                        int fixed2 = fromFixed(Math.abs(cameraPanFromY - cameraY)) * dt;
                        if (fixed2 > 8388607) {
                            stepY = (fixed2 / remaining) << 8;
                        } else {
                            stepY = (fixed2 << 8) / remaining;
                        }
                    } else {
                        stepX = Math.abs(cameraVelX);
                        stepY = Math.abs(cameraVelY);
                    }
                    cameraPanElapsed += dt;
                    // The pan ends when velocity reaches zero or its duration has elapsed. The
                    // camera then switches to following.
                    if (cameraVelX == 0 && cameraVelY == 0 || cameraPanElapsed >= cameraPanDuration) {
                        cameraStep = 1;
                    }
                    break;
                case 1:
                    // In follow mode only hero moves the camera; any other target leaves
                    // velocity at zero.
                    if (cameraActor != hero) {
                        cameraVelX = 0;
                        cameraVelY = 0;
                        break;
                    } else {
                        switch (hero.state) {
                            case 3:
                                if ((hero.moveFlags & 1028) != 0) {
                                    // In state 3, held direction keys push velocity by frameDelta
                                    // * 162 / 70 per step, up to the cap. An axis with no key held
                                    // decays at that same rate instead.
                                    cameraVelY += dt * 162 / 70;
                                    if (Math.abs(cameraVelY) > maxVelY) {
                                        cameraVelY = maxVelY;
                                    }
                                } else if ((hero.moveFlags & 2304) != 0) {
                                    cameraVelY -= dt * 162 / 70;
                                    if (Math.abs(cameraVelY) > maxVelY) {
                                        cameraVelY = -maxVelY;
                                    }
                                } else {
                                    stepY = dt * 162 / 70;
                                }
                                if ((hero.moveFlags & 8256) != 0) {
                                    cameraVelX -= dt * 162 / 70;
                                    if (Math.abs(cameraVelX) > maxVelX) {
                                        cameraVelX = -maxVelX;
                                    }
                                } else if ((hero.moveFlags & 4112) != 0) {
                                    cameraVelX += dt * 162 / 70;
                                    if (Math.abs(cameraVelX) > maxVelX) {
                                        cameraVelX = maxVelX;
                                    }
                                } else {
                                    stepX = dt * 162 / 70;
                                }
                                break;
                            default:
                                stepX = stepY = dt * 162 / 70;
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
            // Resting velocity is a look-ahead offset in the held direction: 6 << 8 = 1536 one
            // way, and 128 - 1536 = -1408 the other. Velocity moves toward it by at most stepY or
            // stepX per step without overshooting.
            int restVelY = 0;
            if (cameraActor == hero) {
                if ((hero.moveFlags & 2304) != 0) {
                    restVelY = 128 - (6 << 8);
                } else if ((hero.moveFlags & 1028) != 0) {
                    restVelY = 6 << 8;
                }
            }
            int restVelX = 0;
            if (cameraActor == hero) {
                if ((hero.moveFlags & 8256) != 0) {
                    restVelX = 128 - (6 << 8);
                } else if ((hero.moveFlags & 4112) != 0) {
                    restVelX = 6 << 8;
                }
            }
            if (cameraVelY > restVelY) {
                cameraVelY = cameraVelY - stepY > restVelY ? cameraVelY - stepY : restVelY;
            }
            if (cameraVelY < restVelY) {
                cameraVelY = cameraVelY + stepY < restVelY ? cameraVelY + stepY : restVelY;
            }
            if (cameraVelX > restVelX) {
                cameraVelX = cameraVelX - stepX > restVelX ? cameraVelX - stepX : restVelX;
            }
            if (cameraVelX < restVelX) {
                cameraVelX = cameraVelX + stepX < restVelX ? cameraVelX + stepX : restVelX;
            }
            cameraX -= cameraVelX;
            cameraY -= cameraVelY;
            if (cameraX < 0) {
                cameraX = 0;
            }
            // 32768 is 128 << 8, the view width, so the right edge stays inside the map.
            if (cameraX + 32768 > getMapWidth() << 8) {
                cameraX = (getMapWidth() - 128) << 8;
            }
            // -6144 is -24 pixels, letting the view rise by the 24-pixel HUD strip.
            if (cameraY < -6144) {
                cameraY = -6144;
            }
            if (cameraY + 23552 > getMapHeight() << 8) {
                cameraY = (getMapHeight() - 104) << 8;
            }
        }
        updateLayerScroll();
    }

    private static void updateLayerScroll() {
        if (isScenePlaying()) {
            // The 24-pixel HUD strip sits above the map only while a scene is playing.
            mapOffsetY = 24;
        } else {
            mapOffsetY = 0;
        }
        for (int layer = 0; layer < 4; layer++) {
            if (sprites[layer + 7] != null) {
                AnimationState.setScroll(layer, fromFixed(cameraX), fromFixed(cameraY) + mapOffsetY);
            }
        }
    }

    private static int getMapWidth() {
        return AnimationState.layers[0][4];
    }

    private static int getMapHeight() {
        return AnimationState.layers[0][5];
    }

    public static void drawTileLayers(Actor e) {
        int[] bounds = e.getBounds();
        if (bounds == null) {
            return;
        }
        // Widens the bounds by one pixel left and right. The +4 and +1 round the 8-pixel tile
        // counts up, so partly covered tiles are drawn.
        bounds[0]--;
        bounds[2]++;
        int cols = (((bounds[2] - bounds[0]) + 4) / 8) + 1;
        int rows = (((bounds[3] - bounds[1]) + 4) / 8) + 1;
        for (int layer = 0; layer < 3; layer++) {
            // Only layer 0 is redrawn here.
            if (layer != 1 && layer != 2) {
                int ty = bounds[1] / 8;
                // +24 places rows below the HUD strip.
                int y0 = (ty << 3) - AnimationState.getScrollY(layer) + 24;
                for (int i6 = 0; i6 < rows; i6++) {
                    if (ty >= 0) {
                        if (ty < AnimationState.layers[layer][3]) {
                            int tx = bounds[0] / 8;
                            int x0 = (tx << 3) - AnimationState.layers[layer][12];
                            for (int i9 = 0; i9 < cols; i9++) {
                                if (tx >= 0) {
                                    if (tx >= AnimationState.layers[layer][2]) {
                                        break;
                                    }
                                    if (isTileFlagSet(tx, ty, 2)) {
                                        short tile = (short) AnimationState.getTile(layer, tx, ty);
                                        int flags = AnimationState.getTileFlags(layer, tx, ty);
                                        if (tile >= 0) {
                                            SpriteFont sprite = sprites[layer + 7];
                                            // Flipped tiles are drawn 8 pixels further along the
                                            // flipped axis. For a vertical flip, y ends at y0 + 8.
                                            int y = (flags & 2) != 0 ? y0 + 8 + 8 : y0;
                                            int x = x0;
                                            if ((flags & 1) != 0) {
                                                x += 8;
                                            }
                                            if ((flags & 2) != 0) {
                                                y -= 8;
                                            }
                                            sprite.drawFrame(screenGraphics, tile, x, y, flags, 0, 0);
                                        }
                                    }
                                    x0 += 8;
                                    tx++;
                                }
                            }
                            y0 += 8;
                            ty++;
                            continue;
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void drawHud() {
        // The HUD is drawn only when bit 2 of redrawFlags is set. The bit is cleared afterwards, so
        // each redraw must be requested again.
        if (hero == null || hasQueuedEvent() || (redrawFlags & 2) == 0) {
            return;
        }
        setClipRect(0, 0, 128, 24);
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 128, 24);
        if (!isScenePlaying() || currentScene != 0) {
            SpriteFont hudSprite = sprites[11];
            int health = hero.health;
            int maxHealth = hero.params[3];
            hudSprite.setPalette(0);
            hudSprite.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            screenGraphics.setColor(255);
            drawRectOutline(34, 5, 46, 5);
            // Bar colour is based on health as a share of params[3]: below 30%, below 60%, or
            // above.
            if (health * 100 < maxHealth * 30) {
                screenGraphics.setColor(10701353);
            } else if (health * 100 < maxHealth * 60) {
                screenGraphics.setColor(16776960);
            } else {
                screenGraphics.setColor(65280);
            }
            // The clip width scales the bar to health. For example, 50 of 100 gives 23 of 46
            // pixels.
            setClipRect(34 + 1, 5 + 1, (health * 46) / maxHealth, 5);
            fillRect(screenGraphics, 34 + 1, 5 + 1, 45, 4);
            setClipRect(0, 0, 128, 128);
            textBox.x = 100 - 7;
            textBox.y = 21 - 5;
            textBox.draw();
            int itemCount = hero.params[6];
            sprites[6].setPalette(0);
            sprites[6].drawString(screenGraphics, new StringBuffer().append("x").append(itemCount).toString(), 27 + 75, 4 + 4, Graphics.LEFT | Graphics.VCENTER, true);
        }
        redrawFlags &= -3;
    }

    private static boolean isBusy() {
        // Values 0 to 5 count as busy, so scene requests are deferred while busy.
        return transitionPhase >= 0 && transitionPhase < 6;
    }

    static void enterDoor(Actor door) {
        startTransition(0, 0, -1);
        transitionDoor = door;
    }

    private static void startTransition(int i, int textId, int transitionX, int transitionY, boolean textScreen, boolean immediate) {
        startTransition(0, textScreen ? 4 : 1, textId);
        setTransitionCamera(transitionX, transitionY);
        // transitionPhase = 2 makes isBusy() true, so later scene requests are deferred.
        if (immediate || textScreen) {
            transitionPhase = 2;
        }
    }

  /**
   * Starts a screen transition at phase 0: the black bars close and the screen for the type is
   * shown; then the bars reopen (types 0 and 1), the continue question follows (type 2), the
   * results screen follows (type 3), or the transition ends at once (type 4).
   *
   * @param duration how long a timed screen without text stays, in ms
   * @param type the transition type: 0 door warp, 1 scripted warp, 2 continue question,
   *     3 end-of-level tally, 4 text screen
   * @param textId the text to show (message 147 + textId), or a negative value for none
   */
  static void startTransition(int duration, int type, int textId) {
    // A non-negative duration with no text gives that many ms, with 0 counted as 1. Anything
    // else has no time limit. For example, (3, t, -1) gives 3, (0, t, -1) gives 1, and (3, t, 0)
    // gives Integer.MAX_VALUE.
    transitionDuration = duration >= 0 && textId < 0 ? duration == 0 ? 1 : duration : Integer.MAX_VALUE;
    transitionTimer = 0;
    transitionPhase = 0;
    transitionType = type;
    transitionTextId = textId;
    pendingEvent = -1;
    // The transition camera point and the camera are reset for every type, before the
    // type-specific branches.
    setTransitionCamera(-1, -1);
    resetCamera();
    if (type == 2) {
      // Type 2 leads to the continue question. It unloads scene resumeStage, which is never
      // assigned and so is 0, and skips the scoring below.
      unloadScene(resumeStage);
      playSound(4);
      return;
    }
    if (type == 3) {
      playSound(3);
      Hero first = firstHero;
      if (first != null) {
        // A slot is only overwritten when the first hero carries the item, so a missing item keeps
        // the previous count.
        int index = first.findItemSlot(1);
        if (index >= 0) {
          itemCounts[0] = first.items[index][1];
        }
        index = first.findItemSlot(2);
        if (index >= 0) {
          itemCounts[1] = first.items[index][1];
        }
        index = first.findItemSlot(3);
        if (index >= 0) {
          itemCounts[2] = first.items[index][1];
        }
      }

      // tally the level score
      stats[2] = stats[1] * 10;
      stats[4] = stats[3] * 100;
      stats[8] = stats[7] * -200;
      stats[9] = 50 * (itemCounts[0] + itemCounts[3]);
      stats[9] += 100 * (itemCounts[1] + itemCounts[4]);
      stats[9] += 150 * (itemCounts[2] + itemCounts[5]);
      // Worked example: parts 1, 3 and 7 at 5, 2 and 1 give 50 + 200 - 200. Pickups of 2, 1, 0 in
      // slots 0..2 add 100 + 100. Parts 6 and 11 are added as already stored.
      stats[0] = stats[2] + stats[4] + stats[6] + stats[8] + stats[11] + stats[9];
      if (stats[0] < 0) {
        stats[0] = 0;
      }

      // rank, 0 being the best
      if (stats[0] > 2300) {
        stats[12] = 0;
      } else if (stats[0] > 1500) {
        stats[12] = 1;
      } else if (stats[0] > 1000) {
        stats[12] = 2;
      } else {
        stats[12] = 3;
      }
      totalScore += stats[0];

      // unlock the next level
      if (levelIndex >= gameProgress - 1 && gameProgress < levelOrder.length) {
        gameProgress++;
      }
      writeRecord();
      // runChapterSelect reads this on its next setup to preselect the following level, then resets it to
      // -1.
      continueIndex = levelIndex;
      return;
    }
    if (type == 4 && transitionTextId >= 0) {
      // The message index is offset by 147, so text id 0 reads message 147.
      transitionText = getMessage(147 + transitionTextId);
      lineBounds = sprites[5].wrapLines(transitionText, screenWidth - 20);
      textScrollMax = lineBounds[0];
      listSelectionIndex = 0;
      journalSignature = "Dr. John " + getMessage(62);
    }
  }

  private static void setTransitionCamera(int x, int y) {
    transitionCameraX = x;
    transitionCameraY = y;
  }

  private static void clearSave() {
    saveData = null;
    saveSlot = -1;
  }

  public static void saveGame() {
    saveGame(-1);
  }

  private static void saveGame(int slot) {
    clearSave();
    saveSlot = slot;
    saveData = new byte[15360];
    setReadBuffer(saveData, 2);
    // Stored in whole seconds, so the milliseconds part is lost.
    writeShort(playTime / 1000);
    writeShort(savedScore);
    writeShort(currentLevel);
    // Thirteen parts, 0..12, which include the rank in part 12.
    for (int i = 0; i < 13; i++) {
      writeShort(stats[i]);
    }
    if (hero != null) {
      writeShort(hero.actorId);
    } else {
      writeShort(-1);
    }
    // Each actor record is a type byte, then id, x, y and z as shorts, the flags as a short and
    // the extra value as an int. Next come the animation or -1 and the target id or -1 as shorts,
    // followed by six target ints only when a target exists. Last is a params length byte and its
    // ints. The continue restore in updateState reads this exact order.
    for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
      // The flag is cleared on the live actor itself, before its record is written.
      if (actor.hasFlag(Actor.FL_UNSAVED)) {
        actor.setFlag(Actor.FL_UNSAVED, false);
      }
      writeByte(actor.actorType);
      writeShort(actor.actorId);
      writeShort(actor.getScreenX());
      writeShort(actor.getScreenY());
      writeShort(actor.getScreenZ());
      writeShort(actor.flags);
      writeInt(actor.getHealth());
      if (actor.animator != null) {
        writeShort(actor.animator.animation);
      } else {
        writeShort(-1);
      }
      if (actor.target != null) {
        writeShort(actor.target.actorId);
        writeInts(actor.targetOffsets, 0, 6);
      } else {
        writeShort(-1);
      }
      if (actor.params != null) {
        writeByte(actor.params.length);
        writeInts(actor.params, 0, actor.params.length);
      } else {
        writeByte(0);
      }
      switch (actor.actorType) {
        case 10:
          {
            // list of carried items, terminated by -1
            int[][] items = ((Hero) actor).items;
            // Only slots with a positive first value are written, each prefixed by its slot index
            // so gaps survive.
            for (int i = 0; i < items.length; i++) {
              if (items[i] != null && items[i][0] > 0) {
                writeByte(i);
                writeByte(items[i][0]);
                writeByte(items[i][1]);
              }
            }
            writeByte(-1);
            break;
          }
        default:
          break;
      }
    }

    // store the data length at the start of the buffer
    int length = readPos;
    restoreReadBuffer();
    setReadBuffer(saveData, 0);
    writeShort(length);
    restoreReadBuffer();
  }

  public static int[] getItemDef(int id) {
    // Valid ids are 1..29. Any other id yields null, and getItemDefValue then returns -1; the
    // index is not checked.
    if (id >= 1 && id < 30) {
      return itemDefs[id];
    }
    return null;
  }

  public static int getItemDefValue(int id, int index) {
    int[] entry = getItemDef(id);
    if (entry == null) {
      return -1;
    }
    return entry[index];
  }

  private static int getStageOrder(int index) {
    return levelOrder[index];
  }

  private static int nextStageIndex(int index) {
    if (lastStageForced) {
      return -1;
    }
    // With four stages, index 2 gives 3, and index 3 gives -1.
    if (index >= levelOrder.length - 1) {
      return -1;
    }
    return (index + 1);
  }

  /**
   * Picking a stage explicitly cancels the lastStageForced toggle.
   */
  private static void setCurrentIndex(int index) {
    levelIndex = index;
    lastStageForced = false;
  }

  private static void assignHeroes() {
    // A later hero with the same kind replaces an earlier one. A hero that is not found keeps
    // its old reference.
    for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
      if (actor.actorType == 10) {
        Hero candidate = (Hero) actor;
        if (candidate.kind == 0) {
          firstHero = candidate;
        } else if (candidate.kind == 1) {
          secondHero = candidate;
        }
      }
    }
  }

  private static boolean checkCheatCodes() {
    // One key is read per call and shared by every code. A press of any other key restarts a code,
    // while -1 (no key) keeps its progress.
    int key = highestPressedBit();
    // Most codes only advance on screen 5 or 14. noDetectionCode below advances on any screen.
    if (state == 5 && key == unlockAllCode[unlockAllCodePos]) {
      if (++unlockAllCodePos == unlockAllCode.length) {
        unlockAllCodePos = 0;
        gameProgress = levelOrder.length;
        loadItems(0, mainMenuItems, 10);
        menuAction = 2;
        showTextDialog(getMessage(44));
        // Returning here means codes further down are not checked in this call.
        return true;
      }
    } else if (key != -1) {
      // mark not found
      unlockAllCodePos = 0;
    }

    if (state == 14 && key == godModeCode[godModeCodePos]) {
      if (++godModeCodePos == godModeCode.length) {
        godModeCodePos = 0;
        godMode = !godMode;
        return true;
      }
    } else if (key != -1) {
      // mark not found
      godModeCodePos = 0;
    }

    if (state == 14 && key == noClipCode[noClipCodePos]) {
      if (++noClipCodePos == noClipCode.length) {
        noClipCodePos = 0;
        noClip = !noClip;
        return true;
      }
    } else if (key != -1) {
      // mark not found
      noClipCodePos = 0;
    }

    if (key == noDetectionCode[noDetectionCodePos]) {
      if (++noDetectionCodePos == noDetectionCode.length) {
        noDetectionCodePos = 0;
        detectionDisabled = !detectionDisabled;
        return true;
      }
    } else if (key != -1) {
      // mark not found
      noDetectionCodePos = 0;
    }

    if (state == 14 && key == finishChapterCode[finishChapterCodePos]) {
      if (++finishChapterCodePos == finishChapterCode.length) {
        finishChapterCodePos = 0;
        // Mode 3 runs the full end-of-level tally, including unlocking and saving progress.
        startTransition(Integer.MAX_VALUE, 3, 0);
        return true;
      }
    } else if (key != -1) {
      // mark not found
      finishChapterCodePos = 0;
    }

    if (state == 14 && key == lastChapterEndCode[lastChapterEndCodePos]) {
      if (++lastChapterEndCodePos == lastChapterEndCode.length) {
        lastChapterEndCodePos = 0;
        // lastStageForced is toggled before the tally, so nextStageIndex already sees the new value.
        lastStageForced = !lastStageForced;
        startTransition(Integer.MAX_VALUE, 3, 0);
        return true;
      }
    } else if (key != -1) {
      // mark not found
      lastChapterEndCodePos = 0;
    }

    return false;
  }

  private void runChapterSelect(int pass) {
    if (pass == 0) {
      loadItems(1, levelSequence, 10);
      // Greys out chapter items 73 + gameProgress through 76. For example, gameProgress 2 greys
      // 75 and 76, and gameProgress 4 greys none.
      for (int i = gameProgress; i < 4; i++) {
        removeItem(i + 73, false);
      }
      setSoftKeys(2, 0, false);
      panelSlideDir = 1;
      elapsedTicks = 0L;
      needsRedraw = true;
      // The last level is never preselected as a continuation. The value is consumed so it applies
      // once.
      if (continueIndex >= 0 && continueIndex < levelOrder.length - 1) {
        menuIndex = continueIndex + 1;
        continueIndex = -1;
      }
    }
    if (pass == 3) {
      menuSelections[1] = menuItems[menuIndex];
    }
    if (pass == 1) {
      if (dialogClosed) {
        dialogClosed = false;
        elapsedTicks = 0L;
        panelSlideDir = 1;
      } else {
        moveSelection();
        int key = highestPressedBit();
        // Keys 18, 5 and 11 pick the highlighted level. Key 19 backs out to screen 5.
        if (key != 18 && key != 5 && key != 11) {
          if (key == 19) {
            menuAction = 4;
            stateAfterLoad = 5;
          }
        } else {
          menuAction = 1;
          stateAfterLoad = 14;
          loadingMode = 4;
          setCurrentIndex(menuIndex);
        }
      }
      stepMenuPanel(true);
    }
    if (pass == 2 && (needsRedraw || forceRedraw)) {
      drawDimmer();
      if (!dialogShown) {
        sprites[6].setPalette(1);
        sprites[6].drawString(screenGraphics, getMessage(39), screenWidth >> 1, 24, Graphics.HCENTER | Graphics.VCENTER, true);
        drawMenuItems(66);
        setClipRect(0, 0, screenWidth, screenHeight);
      }
      // Cleared even while a dialog is shown, when no text was drawn.
      needsRedraw = false;
    }
  }

  private static void runAbout(int pass) {
    if (pass == 0) {
      // The soft keys differ when this screen follows the game ending.
      if (aboutAfterEnding) {
        setSoftKeys(-1, 4, false);
      } else {
        setSoftKeys(2, -1, false);
      }
      listSelectionIndex = 1;
    }
    if (pass == 1) {
      int key = highestReleasedBit();
      if (key == 19 && !aboutAfterEnding) {
        requestState(5);
      } else if (aboutAfterEnding && key == 18 || key == 4 || key == 12) {
        listSelectionIndex = (listSelectionIndex < 2) ? listSelectionIndex + 1 : 1;
      } else if ((key == 10 || key == 3) && --listSelectionIndex < 1) {
        listSelectionIndex = 2;
      }

      // This sees the page after the step above has already moved it. Leaving goes to screen 21
      // when Extras.getStatus() is not -1, otherwise to screen 5.
      if (aboutAfterEnding && key == 18 && listSelectionIndex >= 2) {
        if (Extras.getStatus() != -1) {
          requestState(21);
        } else {
          requestState(5);
        }
        aboutAfterEnding = false;
      }
    }
    if (pass == 2) {
      // clear screen
      screenGraphics.setColor(0);
      fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);

      sprites[5].setPalette(0);
      // Page 1 shows message 55, and page 2 shows message 56.
      transitionText = getMessage(55 + listSelectionIndex - 1);
      if (listSelectionIndex == 1) {
        transitionText = substituteArgs(transitionText, midlet.getAppProperty("MIDlet-Version"));
      }
      lineBounds = sprites[5].wrapLines(transitionText, screenWidth - 6);
      sprites[5].drawWrapped(screenGraphics, transitionText, lineBounds, 64, 64, 0, 12,
          Graphics.HCENTER | Graphics.VCENTER, -1);

      setClipRect(0, 0, 128, 128);

      sprites[6].setPalette(1);
      sprites[6].drawString(screenGraphics, getMessage(37), 64, 5, Graphics.HCENTER | Graphics.VCENTER, true);

      // page number and arrows
      sprites[5].drawString(screenGraphics, listSelectionIndex + "/" + 2, screenWidth >> 1, 122,
          Graphics.HCENTER | Graphics.VCENTER, true);
      sprites[3].drawFrame(screenGraphics, 2, 52, 122, 0, 0, 0);
      sprites[3].drawFrame(screenGraphics, 3, 76, 122, 0, 0, 0);
    }
  }

  private static void runCarousel(int pass) {
    if (pass == 0) {
      // load extra sprites
      loadResource("/7");
      if (sprites[27] == null) {
        sprites[27] = loadSprite(11, 1, false, false);
      }
      if (sprites[34] == null) {
        sprites[34] = loadSprite(18, 1, false, false);
      }
      if (sprites[30] == null) {
        sprites[30] = loadSprite(14, 1, false, false);
      }
      closeResource();

      loadResource("/6");
      if (sprites[11] == null) {
        sprites[11] = loadSprite(0, 1, false, false);
      }
      closeResource();

      setSoftKeys(2, -1, false);
      carouselIndex = 0;
    }
    if (pass == 1) {
      int key = highestPressedBit();
      if (key == 19) {
        // Returns to screen 10 when it came from there, otherwise to the menu on screen 5.
        if (prevState == 10) {
          requestState(10);
        } else {
          requestState(5);
        }
      }
      else if (key != 10 && key != 3) {
        if (key == 12 || key == 4) {
          carouselIndex = (carouselIndex + 1) % 4;
        }
      }
      else {
        // Adding 3 modulo 4 steps back one page without going negative, so 0 becomes 3.
        carouselIndex = (carouselIndex + 3) % 4;
      }
    }
    if (pass == 2) {
      // clear screen
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 128);

      switch (carouselIndex) {
        case 0:
          {
            sprites[5].setPalette(1);
            String text = sprites[5].wrapText(getMessage(130), 123);
            sprites[5].drawText(screenGraphics, text, 64, 40, Graphics.HCENTER | Graphics.VCENTER);
            text = sprites[5].wrapText(getMessage(131), 123);
            sprites[5].drawText(screenGraphics, text, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            break;
          }

        case 1:
          {
            sprites[5].setPalette(1);
            String text = sprites[5].wrapText(getMessage(133), 118);
            sprites[5].drawText(screenGraphics, text, 10, 40, Graphics.LEFT | Graphics.VCENTER);
            text = sprites[5].wrapText(getMessage(132), 123);
            sprites[5].drawText(screenGraphics, text, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            break;
          }

        case 2:
          {
            sprites[5].setPalette(1);
            // Frames advance every fourth animFrame tick and wrap at the sprite's frame count.
            sprites[34].drawFrame(screenGraphics, 0, (animFrame >> 2) % sprites[34].getFrameCount(0), 12, 35, 0, 0, 0);
            String text = sprites[5].wrapText(getMessage(136), 98);
            sprites[5].drawText(screenGraphics, text, 25, 35, Graphics.LEFT | Graphics.VCENTER);

            sprites[34].drawFrame(screenGraphics, 1, (animFrame >> 2) % sprites[34].getFrameCount(1), 12, 65, 0, 0, 0);
            text = sprites[5].wrapText(getMessage(137), 98);
            sprites[5].drawText(screenGraphics, text, 25, 65, Graphics.LEFT | Graphics.VCENTER);

            sprites[34].drawFrame(screenGraphics, 2, (animFrame >> 2) % sprites[34].getFrameCount(2), 12, 95, 0, 0, 0);
            text = sprites[5].wrapText(getMessage(138), 98);
            sprites[5].drawText(screenGraphics, text, 25, 95, Graphics.LEFT | Graphics.VCENTER);
            break;
          }

        case 3:
          {
            sprites[5].setPalette(1);
            sprites[34].drawFrame(screenGraphics, 8, (animFrame >> 2) % sprites[34].getFrameCount(8), 12, 40, 0, 0, 0);
            String text = sprites[5].wrapText(getMessage(139), 98);
            sprites[5].drawText(screenGraphics, text, 25, 40, Graphics.LEFT | Graphics.VCENTER);

            sprites[27].drawFrame(screenGraphics, 13, (animFrame >> 2) % sprites[27].getFrameCount(13), 12, 85, 0, 0, 0);
            text = sprites[5].wrapText(getMessage(141), 98);
            sprites[5].drawText(screenGraphics, text, 25, 85, Graphics.LEFT | Graphics.VCENTER);
            break;
          }

        default:
          break;
      }

      setClipRect(0, 0, 128, 128);

      sprites[6].setPalette(0);
      sprites[6].drawString(screenGraphics, "< " + (carouselIndex + 1) + " / " + 4 + " >", 64, 122, Graphics.HCENTER | Graphics.VCENTER, true);
      sprites[6].setPalette(1);
      sprites[6].drawString(screenGraphics, getMessage(36), 64, 5, Graphics.HCENTER | Graphics.VCENTER, true);
    }
  }

  /**
   * Runs the title screen.
   */
  private static void runTitle(int pass) {
    if (pass == 0) {
      setSoftKeys(-1, -1, false);
      // Pass 0 opens dialog 11, so the blinking prompt below stays hidden until it closes.
      showChoice(11, 0, false);

      dialogShown = true;
      panelSlideDir = 1;
      elapsedTicks = 0L;
    }
    if (pass == 1) {
      if (dialogClosed) {
        dialogClosed = false;

        if (dialogId == 11) {
          if (dialogAnswer == 1) {
            soundEnabled = true;
            playSound(0);
          } else {
            soundEnabled = false;
          }
        }
      }
      int key = highestPressedBit();
      // Keys 5 and 11 leave for the menu whatever the action selection was.
      if (key == 5 || key == 11) {
        requestState(5);
        playSound(0);
      }
    }
    if (pass == 2) {
      // clear the screen
      screenGraphics.setColor(0x8F8F8F);
      fillRect(screenGraphics, 0, 0, 128, 128);

      sprites[2].drawFrame(screenGraphics, 0, 64, 64, 0, 0, 0);

      // blinking prompt
      if (!dialogShown && (System.currentTimeMillis() & 0x200L) != 0L) {
        drawButton(5, 0, getMessage(17), 64, 96, Graphics.HCENTER | Graphics.VCENTER);
      }

      drawButton(5, 3, getMessage(59), 64, 108, Graphics.HCENTER | Graphics.VCENTER);
    }
  }


    // Opens the inventory grid on its first slot.
    private static void initInventory() {
        inventoryMode = 1;
        inventoryCursor = 0;
        inventoryScroll = 0;
        needsRedraw = true;
    }

    private static void updateInventory() {
        int key = highestPressedBit();
        // An open popup takes all input. The grid redraws once when the popup closes.
        if (hasNotice()) {
            updateNoticeTimer();
            if (key != -1) {
                clearNotice();
            }
            if (!hasNotice()) {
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
                    if (inventoryMode == 1 && hero.items[inventoryCursor] != null) {
                        inventoryMode = 2;
                        actionCursor = 0;
                        if (hero.hasUsableItem(inventoryCursor)) {
                            currentActions = usableItemActions;
                        } else {
                            currentActions = itemActions;
                        }
                    }
                    needsRedraw = true;
                } else if (key == 19) {
                    if (inventoryMode == 1) {
                        menuAction = 4;
                        stateAfterLoad = 10;
                        elapsedTicks = -1L;
                    } else {
                        inventoryMode = 2;
                    }
                    needsRedraw = true;
                }
                // An empty slot offers no right soft key.
                if (hero.items[inventoryCursor] == null) {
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
                            if (hero.hasUsableItem(inventoryCursor)) {
                                hero.useItem(inventoryCursor);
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
        stepMenuPanel(true);
    }

    private static void drawInventory() {
        setClipRect(0, 0, 128, 128);
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 128, 128);
        sprites[6].drawString(screenGraphics, getMessage(54), 64, 10, Graphics.HCENTER | Graphics.VCENTER, true);
        sprites[11].setPalette(0);
        int[][] slots = hero.items;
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
                drawColor = color;
                fillRectColor(screenGraphics, left + 1, top + 1, 17, 17);
                if (slot < slots.length && slots[slot] != null) {
                    int[] info = getItemDef(slots[slot][0]);
                    SpriteFont icon = sprites[info[0]];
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
                        sprites[5].drawString(screenGraphics, "x" + slots[slot][1], left + 20 - 3, top + 20 - 1 - 2, Graphics.RIGHT | Graphics.BOTTOM, true);
                        sprites[5].setPalette(0);
                        sprites[5].drawString(screenGraphics, "x" + slots[slot][1], left + 20 - 2, top + 20 - 1 - 2, Graphics.RIGHT | Graphics.BOTTOM, true);
                    }
                }
                slot++;
                left += 20;
            }
            top += 20;
        }
        int[] info;
        if (inventoryCursor < slots.length && slots[inventoryCursor] != null && (info = getItemDef(slots[inventoryCursor][0])) != null) {
            String name = getMessage(info[3]);
            sprites[5].setPalette(0);
            sprites[5].drawString(screenGraphics, name, 64, 64, Graphics.HCENTER | Graphics.TOP, true);
            String description = getMessage(info[4]);
            // For type 0 items, the value in info[6] is inserted into the description.
            if (info[2] == 0) {
                description = substituteArgs(description, "" + info[6]);
            }
            sprites[5].setPalette(1);
            short[] lines = sprites[5].wrapLines(description, 126);
            sprites[5].drawWrapped(screenGraphics, description, lines, 3, 80, 0, -1, Graphics.LEFT | Graphics.TOP, -1);
        }
        if (inventoryMode == 2) {
            drawColor = -1610612736;
            fillRectColor(screenGraphics, 34, 42, 60, 45);
            SpriteFont font = sprites[5];
            // Center the action list on y=64. n lines take n*fontHeight + 3*(n-1) px. Example: 2
            // actions at height 10 give 23 px, starting at y=53.
            int lineY = 64 - (font.getLineHeight() * currentActions.length + 3 * (currentActions.length - 1)) / 2;
            for (int k = 0; k < currentActions.length; k++) {
                if (k == actionCursor) {
                    font.setPalette(0);
                } else {
                    font.setPalette(1);
                }
                // Action ids also serve as message ids for their labels.
                font.drawString(screenGraphics, getMessage(currentActions[k]), 64, lineY, Graphics.HCENTER | Graphics.TOP, true);
                lineY += font.getLineHeight() + 3;
            }
        }
        drawNotice();
        needsRedraw = false;
    }

    private static void runMoreGames(int event) {
        if (event == 0) {
            // Entering this state hides both soft keys and stops sound before the message box
            // opens.
            setSoftKeys(-1, -1, false);
            stopSound();
            Extras.show(getMessage(15), 0);
        }
        if (event == 1) {
            int key = highestPressedBit();
            int action = 0;
            // Translate game keys into the message box's own action codes. Unlisted keys send 0.
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 22;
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
            if (Extras.handleKey(action)) {
                requestState(5);
            }
        }
        if (event == 2) {
            Extras.paint(screenGraphics);
        }
        if (event == 4) {
            Extras.setActive(false);
        }
        if (event == 5) {
            Extras.setActive(true);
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
        keyMap = new Hashtable();
        keyMap.put(new Integer(KEY_NUM0), new Integer(6));
        keyMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyMap.put(new Integer(KEY_POUND), new Integer(17));
        keyMap.put(new Integer(KEY_STAR), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        defaultKeyMap.put(new Integer(-5), new Integer(5));
        defaultKeyMap.put(new Integer(-1), new Integer(1));
        defaultKeyMap.put(new Integer(-2), new Integer(2));
        defaultKeyMap.put(new Integer(-3), new Integer(3));
        defaultKeyMap.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        lastFrameTime = lastPaintTime;
        // These replace the constructor's entries for keys 2, 4, 6, 8 and 5. Code that tests 1 or
        // 8, 2 or 14, and so on accepts both the directional code and the digit code.
        mapKey(false, KEY_NUM2, 8);
        mapKey(false, KEY_NUM4, 10);
        mapKey(false, KEY_NUM6, 12);
        mapKey(false, KEY_NUM8, 14);
        mapKey(false, KEY_NUM5, 11);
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
        // stopAndQueueSound runs only on the first suspend, but sounds are stopped on every call.
        // It runs first, so the playing music is kept for flushPendingSound to replay.
        suspended = true;
        if (!wasSuspended) {
            stopAndQueueSound();
        }
        stopSound();
    }

    /**
     * Both blocks test the flag before it is cleared below, so they run together, only on a real
     * suspended-to-resumed transition.
     */
    public final void resume() {
        if (suspended) {
            // A state 14 that had not finished when interrupted is redirected to state 10.
            // The change to state 10 is only requested here, so a redirected game keeps its music
            // queued until the pause menu resumes it.
            if (state == 14 && !pauseBlocked) {
                requestState(10);
                menuSelections[2] = -1;
            } else if (state != 10) {
                flushPendingSound();
            }
            if (dialogShown && menuAction == 0) {
                dialogAnswer = 0;
            }
            needsRedraw = true;
            redrawFlags |= 0xffffff;
            if (hintId == 5 && hintState == 1) {
                hintState = 0;
            }
        }
        if (suspended) {
            // Reset frame timing so the first frameDelta after resuming does not cover the whole
            // suspension.
            long currentTimeMillis = System.currentTimeMillis();
            now = currentTimeMillis;
            lastPaintTime = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            suspended = false;
            bindDisplay();
            forceRedraw = true;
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
                    // The system may call paint from its event thread while this loop runs, so a
                    // frame's update and paint take turns.
                    synchronized (this) {
                        // Leave the old state (event 3) before switching, then enter the new one
                        // (event 0) on the same iteration. prevState keeps the state just left.
                        if (stateChangePending) {
                            updateState(3);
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
                            updateState(0);
                        }
                        // While a dialog is shown, only the dialog reads keys and the state's update
                        // (event 1) is skipped.
                        if (dialogShown) {
                            int key = highestPressedBit();
                            if (dialogType == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                                // Up and down toggle between selections 0 and 1. Back with
                                // choiceCancelable sets 2 instead.
                                dialogAnswer = (dialogAnswer + 1) % 2;
                                needsRedraw = true;
                            }
                            if (key == 18 || key == 5 || key == 11) {
                                menuAction = 3;
                                dialogClosed = true;
                            }
                            if (dialogType == 1 && choiceCancelable && key == 19) {
                                dialogClosed = true;
                                menuAction = 3;
                                dialogAnswer = 2;
                            }
                            stepMenuPanel(true);
                            // The dialog closed this frame, so drop the closing key press before the
                            // state updates, or the state would act on it too.
                            if (!dialogShown) {
                                clearKeys();
                                updateState(1);
                            }
                        } else {
                            updateState(1);
                        }
                        stateFrames++;
                        stateTime += frameDelta;
                        forceRedraw = false;
                    }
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

    public final synchronized void paint(Graphics graphics) {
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
            now = System.currentTimeMillis();
            frameDelta = (int) (now - lastPaintTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastPaintTime = now;
            totalTime += frameDelta;
            animFrame++;
            try {
                activeGraphics = graphics;
                screenGraphics = graphics;
                if (dialogShown) {
                    // While a dialog is shown, the screen is drawn only when a redraw is requested.
                    if (needsRedraw) {
                        updateState(2);
                        drawDialog();
                        int right = leftSoftKey;
                        int left = rightSoftKey;
                        boolean flag = softKeyFlag;
                        if (dialogType == 1) {
                            if (choiceCancelable) {
                                setSoftKeys(2, 0, true);
                            } else {
                                setSoftKeys(-1, 0, true);
                            }
                        } else {
                            setSoftKeys(-1, 1, true);
                        }
                        drawStatus();
                        // restore the soft keys of the underlying state
                        setSoftKeys(left, right, flag);
                        needsRedraw = false;
                    }
                } else {
                    updateState(2);
                    drawStatus();
                }
                if (showDebugInfo) {
                    fpsFrames++;
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - fpsStart > 1000L) {
                        // Frames counted over the last interval, scaled to per second. Example: 17
                        // frames in 1020 ms gives 16.
                        fpsValue = 1000 * fpsFrames / (int) (currentTimeMillis - fpsStart);
                        fpsFrames = 0;
                        fpsStart = currentTimeMillis;
                    }
                    if (sprites != null && sprites[5] != null && sprites[5].images != null) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(-16777216);
                        fillRect(screenGraphics, 0, 0, screenWidth, 20);
                        sprites[5].setPalette(1);
                        sprites[5].drawString(screenGraphics, "FPS = " + fpsValue, 5, 5, Graphics.LEFT | Graphics.TOP, true);
                        long totalMemory = Runtime.getRuntime().totalMemory() / 1024L;
                        long freeMemory = Runtime.getRuntime().freeMemory() / 1024L;
                        sprites[5].setPalette(1);
                        sprites[5].drawString(screenGraphics, "MEM: " + freeMemory + "/" + totalMemory, 123, 5, Graphics.RIGHT | Graphics.TOP, true);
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
        if (keyMap.get(key) != null) {
            keyMap.remove(key);
        }
        keyMap.put(key, new Integer(gameKey));
    }

    private static byte getGameKey(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        }
        Integer mapped = (Integer) keyMap.get(key);
        if (mapped != null) {
            // Game keys are small numbers, used as bit positions in the key masks. An unmapped key
            // code returns 0 and so sets bit 0.
            return mapped.byteValue();
        }
        // Codes not found in keyMap fall back to defaultKeyMap.
        Integer fallback = (Integer) defaultKeyMap.get(key);
        if (fallback != null) {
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


    public static boolean isHeld(int key_bit) {
        return (heldKeys & 1 << key_bit) != 0;
    }

    /**
     * This returns the highest set bit of pressedKeys among bits 0 to 23, or -1 when none is set.
     */
    private static int highestPressedBit() {
        if (pressedKeys == 0) {
            return -1;
        }
        int bit = 24;
        while (--bit >= 0) {
            if ((pressedKeys & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    /**
     * This is the same scan over releasedKeys.
     */
    private static int highestReleasedBit() {
        if (releasedKeys == 0) {
            return -1;
        }
        int bit = 24;
        while (--bit >= 0) {
            if ((releasedKeys & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    public static boolean isPressed(int key_bit) {
        return (pressedKeys & 1 << key_bit) != 0;
    }

    private static void loadCosTable(String sceneFile, int fontSizeA, int fontSizeB) {
        loadResource(sceneFile);
        // Object 0 is the quadrant table read by cosLookup, so it must be loaded before any angle
        // lookup.
        cosTable = (int[])readObjectAt(0);
        readObjectAt(1);

        closeResource();
    }

    private static void seedRandom(long input) {
        // The first call creates the generator and later calls reseed it, so equal seeds replay
        // the same sequence.
        if (random == null) {
            random = new Random(input);
            return;
        }
        random.setSeed(input);
    }

    // The table holds one quadrant; the other three are mirrored from it.
    private static int cosLookup(int angle) {
        // Negative angles give the same result as their positive counterparts.
        if (angle < 0) {
            angle = -angle;
        }
        // The mask wraps the angle into one turn only when ANGLE_FULL is a power of two. Results
        // are positive in the first and last quarters and negative in the middle two; e.g. index
        // ANGLE_HALF + 10 reads -cosTable[10].
        int index = angle & ANGLE_FULL - 1;
        if (index <= ANGLE_QUARTER) {
            return cosTable[index];
        }
        if (index < ANGLE_HALF) {
            int mirrored = ANGLE_HALF - index;
            return -cosTable[mirrored];
        }
        if (index <= ANGLE_THREE_QUARTER) {
            int mirrored = index - ANGLE_HALF;
            return -cosTable[mirrored];
        }
        int mirrored = ANGLE_FULL - index;
        return cosTable[mirrored];
    }

    private static int tanLookup(int angle) {
        int cos = cosLookup(angle);
        if (cos == 0) {
            return Integer.MAX_VALUE;
        }
        // This is the value at the complementary angle divided by the value at angle, in 8-bit
        // fixed point where 256 is 1.0. A zero divisor returns Integer.MAX_VALUE instead.
        return (cosLookup(ANGLE_QUARTER - angle) << 8) / cos;
    }

    /**
     * This is a linear search for the i with tanLookup(i) <= input < tanLookup(i + 1), so a match
     * needs the values to rise across start..end. With no match, a range touching ANGLE_QUARTER
     * gives ANGLE_QUARTER, one touching ANGLE_THREE_QUARTER gives that, and any other gives 0.
     */
    private static int findAngleSegment(int start, int end, int input) {
        for (int i = start; i < end; i++) {
            if (tanLookup(i) <= input && input < tanLookup(i + 1)) {
                return i;
            }
        }
        if (start != ANGLE_QUARTER && end != ANGLE_QUARTER) {
            if (start != ANGLE_THREE_QUARTER && end != ANGLE_THREE_QUARTER) {
                return 0;
            }
            return ANGLE_THREE_QUARTER;
        }
        return ANGLE_QUARTER;
    }

    // Rounded 8-bit fixed-point division.
    private static int fixedDivide(int num, int denom) {
        // The value is shifted by 9, then 1 is added and the result halved, which rounds to
        // nearest. E.g. 2 / 3 gives 341 + 1 = 342, halved to 171 (exact 170.67). A zero denom
        // throws ArithmeticException.
        return (int)(((long)num << 9) / denom + 1L) >> 1;
    }

    /**
     * The header is a 16-bit total entry count, a 16-bit file count, then the first entry id held
     * by each file. Asking again for the open name returns at once without rereading anything.
     */
    private static void loadResource(String filename) {
        if (cachedName != null && filename.compareTo(cachedName) == 0) {
            return;
        }
        closeResource();
        cachedName = filename;
        resourceStream = openResource(filename);
        
        resourceEntryCount = (short)readUnsignedShort();

        resourceFileCount = (short)readUnsignedShort();
        fileFirstIds = new short[resourceFileCount];
        for (int n = 0; n < resourceFileCount; ++n) {
            fileFirstIds[n] = (short)readUnsignedShort();
        }
        // Loading always starts at file 0 and reads its offset table right after the header.
        resourceFileIndex = 0;
        loadBlockOffsets();
    }

    private static InputStream openResource(String filename) {
        return "".getClass().getResourceAsStream(filename);
    }

    /**
     * This reads count + 1 little-endian 32-bit byte offsets, so entry k spans offsets k to k + 1.
     * The count is the id range of this file: the next file's first id minus this one's, or
     * resourceEntryCount minus this one's for the last file.
     */
    private static void loadBlockOffsets() {
        int count;
        if (resourceFileIndex == resourceFileCount - 1) {
            count = resourceEntryCount - fileFirstIds[resourceFileIndex];
        } else {
            count = fileFirstIds[resourceFileIndex + 1] - fileFirstIds[resourceFileIndex];
        }
        entryOffsets = new int[count + 1];
        for (int n = 0; n < count + 1; ++n) {
            entryOffsets[n] = readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
        }
    }

    /**
     * resourceOffset is reset even with no open stream, so the next read counts from the file
     * start.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
        resourceOffset = 0;
        System.gc();
    }

    // Positions the stream at the entry with the given id, switching to its split file
    // (name, name.1, name.2, ...) when needed; returns the entry's remaining length.
    private static int seekResource(int id) {
        // This picks the last file whose first id is at or below id; e.g. first ids 0, 40, 90 and
        // id 57 give file 1.
        int idx = resourceFileCount - 1;
        while (idx >= 0) {
            if (fileFirstIds[idx] <= id) break;
            --idx;
        }
        if (resourceFileIndex != idx) {
            resourceFileIndex = idx;
            closeResource();

            if (resourceFileIndex == 0) {
                // cachedName is cleared so loadResource does not return early, and the header and
                // offset table are read again.
                String name = cachedName;
                cachedName = null;
                loadResource(name);
            } else {
                resourceStream = openResource(new StringBuffer().append(cachedName).append(".").append(resourceFileIndex).toString());
                loadBlockOffsets();
            }
        } else if (resourceStream == null) {
            if (resourceFileIndex == 0) {
                String name = cachedName;
                cachedName = null;
                loadResource(name);
            } else {
                // Offsets count from the start of the file, so resourceOffset stays 0 here and the
                // skip below also passes over the file's own offset table.
                resourceStream = openResource(new StringBuffer().append(cachedName).append(".").append(resourceFileIndex).toString());
            }
        }
        int entry = id - fileFirstIds[resourceFileIndex];
        int dstOffset = entryOffsets[entry];
        int entryLength = entryOffsets[entry + 1] - entryOffsets[entry];
        if (resourceOffset != dstOffset) {
            // Streams only move forward, so a target behind the current position means reopening
            // the file and skipping from 0.
            if (resourceOffset > dstOffset) {
                closeResource();
                if (resourceFileIndex == 0) {
                    resourceStream = openResource(cachedName);
                } else {
                    resourceStream = openResource(new StringBuffer().append(cachedName).append(".").append(resourceFileIndex).toString());
                }
            } else {
                dstOffset -= resourceOffset;
            }
            skipStreamBytes(dstOffset);
        }
        saveDirty = false;
        // Each entry starts with one prefix byte, kept in entryPrefix; the returned length excludes
        // it.
        if (entryLength > 0) {
            entryPrefix = readUnsignedByte() & 255;
            --entryLength;
        }
        return entryLength;
    }

    private static byte[] readBytes(int idx) {
        int length = seekResource(idx);
        byte[] bytes = new byte[length];
        readFully(bytes, 0, length);
        return bytes;
    }

    /**
     * Bytes are discarded by reading them into a reused 256-byte scratch buffer; e.g. 600 reads
     * 256, 256 and 88.
     */
    private static void skipStreamBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        int n = count;
        while (n > 256) {
            readFully(skipBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readFully(skipBuffer, 0, n);
        }
    }

    private static int readUnsignedByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception ex) {}
        // The offset advances by one whatever read returned, so it tracks the requested position.
        ++resourceOffset;
        return value;
    }

    private static int readUnsignedShort() {
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        // This adds the requested length, not the count actually read.
        resourceOffset += length;
        return length;
    }

    private static Object readObjectAt(int idx) {
        seekResource(idx);
        countedBytes = 0;
        Object result = readObject(resourceStream);
        // readObject counts its bytes in countedBytes, not resourceOffset. Adding them here keeps the
        // next seekResource skipping the right distance.
        resourceOffset += countedBytes;
        return result;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRectOutline(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
    }

    static final Image createRgbImage(int[] rgb_data, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb_data, width, height, processAlpha);
    }

    static final void drawPixels(Graphics g, int[] rgb_data, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean unusedFlag, int transform) {
        // The 4 bit of transform swaps width and height. The transformed pixels are packed, so
        // scanlength becomes the new width.
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
                scanlength = width;
            }
            rgb_data = SpriteFont.transformPixels(rgb_data, width, height, transform);
        }
        int column = offset % scanlength;
        int row = offset / scanlength;
        int clipWidth = screenWidth;
        int clipHeight = screenHeight;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // Translation is removed so clipping below works in screen coordinates; it is restored
        // before each return.
        g.translate(-translateX, -translateY);
        int drawX = x + translateX;
        int drawY = y + translateY;
        int start = column + row * scanlength;
        // Clipping to screenWidth x screenHeight happens only for activeGraphics; e.g. drawX = -5
        // with width 20 starts 5 pixels in, draws 15 and moves drawX to 0.
        if (g == activeGraphics) {
            if (drawX >= clipWidth || drawX + width <= 0 || drawY >= clipHeight || drawY + height <= 0) {
                g.translate(translateX, translateY);
                return;
            }
            if (drawX <= 0) {
                start -= drawX;
                width += drawX;
                drawX = 0;
            }
            if (drawX + width >= clipWidth) {
                width = clipWidth - drawX;
            }
            if (drawY + height >= clipHeight) {
                height = clipHeight - drawY;
            }
            if (drawY <= 0) {
                // Clipping rows off the top skips whole scanlines; e.g. drawY = -3 moves start
                // forward by 3 * scanlength.
                start -= drawY * scanlength;
                height += drawY;
                drawY = 0;
            }
        }
        // Copies the visible pixels to the front of a new array so drawing starts at index 0; the
        // caller's array is left as it was.
        if (start > 0) {
            int length = rgb_data.length;
            int target = 0;
            int[] shifted = new int[length - start];
            for (int source = start; source < length; source++, target++) {
                shifted[target] = rgb_data[source];
            }
            rgb_data = shifted;
            start = 0;
        }
        g.drawRGB(rgb_data, start, scanlength, drawX, drawY, width, height, processAlpha);
        g.translate(translateX, translateY);
    }

    public static final Image createImageFromBytes(byte[] imageData, int offset, int dataLength) {
        return Image.createImage(imageData, offset, dataLength);
    }

    static short readShortAt(byte[] bytes, int offset) {
        // Reads a little-endian signed 16-bit value starting at offset.
        return (short)((bytes[offset++] & 255) | (bytes[offset] & 255) << 8);
    }

    // Header byte: high nibble is the element size, bit 3 selects a 16-bit length,
    // low bits give the type (byte, short, int arrays or nested arrays).
    private static Object readObject(InputStream is) {
        Object result = null;
        try {
            int header = readCountedByte(is);
            int elementSize = header >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readCountedShort(is);
            } else {
                length = readCountedByte(is);
            }
            switch (type) {
                case 0: {
                    byte[] bytes = new byte[length];
                    for (int n = 0; n < length; ++n) {
                        bytes[n] = (byte)readCountedByte(is);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[length];
                    // Element size 0 stores each value as a sign-extended byte. For ints, size 1
                    // is a sign-extended 16-bit value and any larger size a full 32-bit value.
                    if (elementSize == 0) {
                        for (int n = 0; n < length; ++n) {
                            shorts[n] = (byte)readCountedByte(is);
                        }
                    } else {
                        for (int n = 0; n < length; ++n) {
                            shorts[n] = (short)readCountedShort(is);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[length];
                    if (elementSize == 0) {
                        for (int n = 0; n < length; ++n) {
                            ints[n] = (byte)readCountedByte(is);
                        }
                    } else if (elementSize == 1) {
                        for (int n = 0; n < length; ++n) {
                            ints[n] = (short)readCountedShort(is);
                        }
                    } else {
                        for (int n = 0; n < length; ++n) {
                            ints[n] = readCountedInt(is);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    Object[] children;
                    // Types 3 to 7 are nested: the low two bits choose byte, short or int (3 also
                    // gives int). Element size 2 gives an array of flat arrays, any other size an
                    // array of 2-D arrays, and each child is read by a recursive call.
                    switch (type & 3) {
                        case 0: {
                            if (elementSize == 2) {
                                children = new byte[length][];
                            } else {
                                children = new byte[length][][];
                            }
                            break;
                        }
                        case 1: {
                            if (elementSize == 2) {
                                children = new short[length][];
                            } else {
                                children = new short[length][][];
                            }
                            break;
                        }
                        default: {
                            if (elementSize == 2) {
                                children = new int[length][];
                            } else {
                                children = new int[length][][];
                            }
                            break;
                        }
                    }
                    for (int n = 0; n < length; ++n) {
                        children[n] = readObject(is);
                    }
                    result = children;
                    break;
                }
            }
        } catch (Exception ex) {}
        return result;
    }

    private static int readCountedByte(InputStream is) throws IOException {
        int read = is.read();
        if (read >= 0) {
            ++countedBytes;
        }
        return read;
    }

    private static int readCountedShort(InputStream is) throws IOException {
        return readCountedByte(is) & 255 | (readCountedByte(is) & 255) << 8;
    }

    private static int readCountedInt(InputStream is) throws IOException {
        return readCountedByte(is) & 255 | (readCountedByte(is) & 255) << 8 | (readCountedByte(is) & 255) << 16 | (readCountedByte(is) & 255) << 24;
    }

    private static int readFully(InputStream is, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = is.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        countedBytes += length;
        return length;
    }

    private static String languageName(int lang_code) {
        // Codes 0 to 14 map to two-letter tags; any other code gives null.
        switch (lang_code) {
            case 0: {
                return langEnglish;
            }
            case 1: {
                return langGerman;
            }
            case 2: {
                return langFrench;
            }
            case 3: {
                return langItalian;
            }
            case 4: {
                return langSpanish;
            }
            case 5: {
                return langBrazilian;
            }
            case 6: {
                return langPortuguese;
            }
            case 7: {
                return langJapanese;
            }
            case 8: {
                return langChinese;
            }
            case 9: {
                return langKorean;
            }
            case 10: {
                return langRussian;
            }
            case 11: {
                return langTurkish;
            }
            case 12: {
                return langPolish;
            }
            case 13: {
                return langCzech;
            }
            case 14: {
                return langDutch;
            }
        }
        return null;
    }

    private static int readStringTable(InputStream is) {
        try {
            // The layout is a 32-bit count N, N end offsets, then the text. messageEnds[0] stays 0,
            // so string i spans messageEnds[i] to messageEnds[i + 1].
            messageCount = readCountedInt(is);
            messageEnds = new int[messageCount + 1];
            for (int n = 1; n < messageCount + 1; ++n) {
                messageEnds[n] = readCountedInt(is);
            }
            textBuffer = new byte[messageEnds[messageCount]];
            readFully(is, textBuffer, 0, textBuffer.length);
        } catch (Exception e) {}
        // This returns the bytes consumed, which are the text plus N + 1 ints (the count and the N
        // offsets); e.g. N = 3 with 40 bytes of text gives 40 + 16 = 56.
        return textBuffer.length + (messageCount + 1 << 2);
    }

    private static void appendStrings(String name, int firstTableId, int secondTableId) {
        
        clearStrings();
        loadResource(name);
        seekResource(firstTableId);
        // The table was read through the counting readers, so its size is added here to keep
        // resourceOffset in step with the stream.
        resourceOffset += readStringTable(resourceStream);
        int firstCount = messageCount;
        int[] firstOffsets = messageEnds;

        byte[] firstText = textBuffer;
        // clearStrings only drops the static references; the first table survives in the locals
        // above.
        clearStrings();
        seekResource(secondTableId);
        resourceOffset += readStringTable(resourceStream);
        int secondCount = messageCount;
        int[] secondOffsets = messageEnds;
        byte[] secondText = textBuffer;
        // The second table's offsets are moved past the first table's text so both index one
        // merged buffer; e.g. with 40 bytes of first text, second ends 10 and 25 become 50 and 65.
        for (int n = 1; n < secondCount + 1; ++n) {
            secondOffsets[n] += firstOffsets[firstCount];
        }
        clearStrings();
        closeResource();

        messageCount = firstCount + secondCount;
        messageEnds = new int[messageCount + 1];
        System.arraycopy(firstOffsets, 0, messageEnds, 0, firstOffsets.length);
        // The second table's leading 0 is skipped, so the merged table keeps a single 0 at index
        // 0.
        System.arraycopy(secondOffsets, 1, messageEnds, firstOffsets.length, secondOffsets.length - 1);
        textBuffer = new byte[messageEnds[messageCount]];
        System.arraycopy(firstText, 0, textBuffer, 0, firstText.length);
        System.arraycopy(secondText, 0, textBuffer, firstText.length, secondText.length);
    }

    static String getMessage(int index) {
        try {
            // An empty string comes back as null, as does an index outside the table or a failed
            // decode.
            int length = messageEnds[index + 1] - messageEnds[index];
            if (length == 0) {
                return null;
            }
            return new String(textBuffer, messageEnds[index], length, charset);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearStrings() {
        if (labels != null) {
            for (int n = 0; n < messageCount; ++n) {
                labels[n] = null;
            }
            labels = null;
        }
        messageEnds = null;
        textBuffer = null;
        messageCount = 0;
    }

    // Replaces "%s<digit>" placeholders in the template with the given argument.
    public static final String substituteArgs(String template, String arg) {
        // args holds one element, so templates may only use %s0; e.g. "Score %s0" with "12" gives
        // "Score 12".
        String[] args = { arg };
        String text = template;
        int copyStart = 0;
        int pos = 0;
        String result = "";
        if (text.indexOf('%') < 0) {
            return text;
        }
        do {
            // A '%' not followed by 's' and a digit stays as text. The loop ends when no '%' is
            // left or it is the last character, copying the remaining tail.
            if ((pos = text.indexOf('%', pos)) < 0 || pos == text.length() - 1) {
                result = new StringBuffer().append(result).append(text.substring(copyStart)).toString();
                pos = -1;
                continue;
            }
            if (text.charAt(pos + 1) != 's') {
                ++pos;
                continue;
            }
            int argIndex = -1;
            if (pos + 2 < text.length()) {
                argIndex = text.charAt(pos + 2) - '0';
            }
            if (argIndex < 0 || argIndex > 9) {
                ++pos;
                continue;
            }
            result = new StringBuffer().append(result).append(text.substring(copyStart, pos)).toString();
            pos += 3;
            result = new StringBuffer().append(result).append(args[argIndex]).toString();
            copyStart = pos;
        } while (pos >= 0);
        return result;
    }

    private static void closeSaveStore() {
        if (saveStore == null) {
            return;
        }
        try {
            saveStore.closeRecordStore();
        } catch (RecordStoreException ex) {}
        saveStore = null;
    }

    private static void openSaveStore(String store_id) throws RecordStoreException {
        saveStore = RecordStore.openRecordStore(store_id, true);
    }

    private static byte[] loadSave(String store_id) {
        byte[] data = null;
        try {
            openSaveStore(store_id);
            // The save is always record 1, read when present and null otherwise. Errors also give
            // null, and the store is closed either way.
            if (saveStore.getNumRecords() > 0) {
                data = saveStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeSaveStore();
        return data;
    }

    private static void writeSave(String store_id, byte[] data, int data_offset, int data_length) {
        try {
            openSaveStore(store_id);
            // Record 1 is overwritten once it exists, otherwise the first record is added. Opening
            // with true creates the store when it is absent, and errors are ignored.
            if (saveStore.getNumRecords() > 0) {
                saveStore.setRecord(1, data, data_offset, data_length);
            } else {
                saveStore.addRecord(data, data_offset, data_length);
            }
        } catch (RecordStoreException e) {}
        closeSaveStore();
    }

}
