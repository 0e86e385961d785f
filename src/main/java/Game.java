import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also runs as a Runnable. Nearly all state is static, so every instance shares it;
 * lastFrameTime is the only per-instance field.
 */
public final class Game extends Canvas implements Runnable  {

  private static int gameState;
  private static int previousGameState;
  private static int nextGameState;
  private static boolean stateChangeRequested;
  private static boolean stateInitialized;
  private static int stateTimer;
  private static int menuSelection;
  private static int menuScroll;
  private static int menuItemCount;
  private static int menuTop;
  private static int menuBottom;
  private static boolean menuVisible;
  private static boolean menuChanged;
  private static byte[] levelData;
  private static int[][] speedSteps;
  private static int[] specialTileIds;
  private static byte[] packedMapData;
  private static int packedMapOffset;
  private static byte[] collisionMap;
  private static int collisionMapWidth;
  private static int lastTouchedTileX;
  private static int lastTouchedTileY;
  private static boolean mapLoaded;
  private static boolean mapDirty;
  private static int[] hudValues;
  private static int[] hudPositions;
  private static int[] effectTimers;
  private static int cameraX;
  private static int cameraY;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int mapWidth;
  private static int mapHeight;
  private static int[] walkableTiles;
  private static int[] doorTiles;
  private static int[] hazardTiles;
  private static int[] ladderTiles;
  private static int[] platformTiles;
  private static int[] emptyTiles;
  private static boolean scrollingX;
  private static boolean scrollingY;
  private static int scrollOffsetX;
  private static int scrollOffsetY;
  private static String levelName;
  private static int levelIndex;
  private static boolean levelCompleted;
  private static int levelCount;
  private static int[] spawnPoint;
  private static boolean spawnSet;
  private static int checkpointX;
  private static int checkpointY;
  private static int[] inventory;
  private static int inventoryCount;
  private static boolean soundEnabled;
  private static boolean vibrationEnabled;
  private static boolean musicEnabled;
  private static Sound currentSound;
  private static Sound[] sounds;
  private static int currentSoundIndex;
  private static int queuedSoundIndex;
  private static boolean soundAvailable;
  static boolean soundPlaying;
  private static AnimationState playerAnimation;
  private static int playerFrame;
  private static int playerFrameTimer;
  private static boolean animationsLoaded;
  private static byte[][] animationData;
  private static int animationCount;
  private static byte[][] frameData;
  private static int loadedFrameSet;
  private static int[] frameOffsetsX;
  private static int[] frameOffsetsY;
  private static int[] frameWidths;
  private static int[] frameHeights;
  private static int frameCount;
  private static int frameSetCount;
  private static AnimationState enemyAnimation;
  private static int[] enemyFrames;
  private static int selectedItem;
  private static int hoveredItem;
  private static int pendingItem;
  private static int lastItem;
  private static int messageTimer;
  private static int messageLine;
  private static String message;
  private static int messageLength;
  private static AnimationState effectAnimation;
  private static String statusText;
  private static int statusX;
  private static int statusY;
  private static int statusColor;
  private static Entity player;
  private static int playerState;
  private static byte[] playerFlags;
  private static int triggerCount;
  private static short[] triggerData;
  private static byte[] triggerFlags;
  private static int listenerCount;
  private static Listener[] listeners;
  private static int entityCount;
  private static Entity[] entities;
  private static int activeEntityCount;
  private static short[] entityTypes;
  private static boolean[] entityVisible;
  private static short[] entityParams;
  private static int[] entityX;
  private static byte[] entityDirections;
  private static int[] entityY;
  private static int[] entityVelocityX;
  private static int[] entityVelocityY;
  private static int[] entityTimers;
  private static int[] entityHealth;
  private static int focusedEntity;
  static boolean bossActive;
  private static boolean bossDefeated;
  private static boolean cutsceneActive;
  private static boolean inputEnabled;
  private static boolean inputLocked;
  private static int heldKey;
  private static int keyState;
  private static int pressedKeys;
  static int releasedKeys;
  static int keyRepeat;
  private static int keyHoldTime;
  private static int lastKeyCode;
  private static Entity targetEntity;
  private static int score;
  private static int displayedScore;
  private static int highScore;
  private static int bonusScore;
  private static int lives;
  private static int health;
  private static int[] stats;
  private static int statIndex;
  private static AnimationState hudAnimation;
  /**
   * Bit mask of areas to repaint. requestState ORs its bits in rather than replacing them, so
   * other pending flags survive.
   */
  public static int redrawFlags;
  private static int timeLeft;
  private static int timeTicks;
  private static int comboCount;
  private static int comboTimer;
  private static int coins;
  private static int keysCollected;
  private static int secretsFound;
  private static Entity carriedEntity;
  private static int dialogIndex;
  private static int dialogPage;
  private static boolean dialogOpen;
  private static boolean dialogSkippable;
  private static int dialogTimer;
  private static String dialogText;
  private static byte[] dialogBuffer;
  private static int dialogLength;
  public static int difficulty;
  private static int shakeTimer;
  private static int shakeX;
  private static int shakeY;
  private static int shakeStrength;
  static int[][] tileLayers;
  private static int[][] tileAnimations;
  private static int[] layerOrder;
  private static int layerCount;
  private static int activeLayer;
  private static boolean layersReady;
  private static int menuId;
  private static boolean menuOpen;
  private static int menuTimer;
  private static int menuCursor;
  private static Hero leftHero;
  private static Hero rightHero;
  public static int[] unlockedLevels;
  private static int[] menuLayoutMain;
  private static int menuLayoutMainIndex;
  private static int[] menuLayoutPause;
  private static int menuLayoutPauseIndex;
  public static boolean paused;
  private static int[] menuLayoutOptions;
  private static int menuLayoutOptionsIndex;
  public static boolean gameOver;
  private static int[] menuLayoutHelp;
  private static int menuLayoutHelpIndex;
  private static boolean helpShown;
  private static int[] menuLayoutAbout;
  private static int menuLayoutAboutIndex;
  private static int[] menuLayoutExit;
  private static boolean exitConfirmed;
  private static int textScroll;
  private static int textScrollTimer;
  private static int textScrollSpeed;
  private static int textPageCount;
  private static String textContent;
  private static int[][] menuTransitions;
  private static int transitionFrom;
  private static int transitionTo;
  private static int transitionTimer;
  private static int transitionStep;
  private static int transitionLength;
  private static int[] fadeSteps;
  private static int[] flashSteps;
  private static int[] fadeColors;
  private static int fadeLevel;
  private static boolean fading;
  private static int flashTimer;
  private static boolean flashing;
  private static Image[] images;
  public static Listener[] activeListeners;
  public static Hero hero;
  public static boolean running;
  private static String versionText;
  private static int frameNumber;
  private static long frameStartTime;
  private static short[] frameTimes;
  private static boolean slowFrame;
  private static boolean frameSkipped;
  private static int fps;
  private static int fpsCounter;
  private static long fpsTime;
  public static int tickCount;
  public static Graphics graphics = null;
  private static Graphics savedGraphics = null;
  static boolean landscape;
  static int orientation;
  private static long startTime;
  private static boolean started;
  /**
   * The 128x128 screen size is only the starting value; these fields are not final and may be
   * reassigned.
   */
  static int screenWidth = 128;
  static int screenHeight = 128;
  private static Display display;
  private static boolean shown;
  private static MIDlet midlet;
  /**
   * Delay per frame in milliseconds: 1000 / 62 gives about 16 frames per second.
   */
  private static int frameDelay = 62;
  /**
   * The only non-static field, so each Game instance keeps its own frame timestamp.
   */
  private long lastFrameTime;
  private static int lastPaintedState = -1;
  private static Image backBuffer = null;
  private static Graphics backBufferGraphics = null;
  private static boolean firstPaint = true;
  private static int paintCount;
  private static long lastPaintTime;
  private static int clipWidth;
  private static int clipHeight;
  private static Game instance;
  private static int clipLeft;
  private static int clipTop;
  private static int clipRight;
  private static int clipBottom;
  private static int translateX;
  private static int translateY;
  private static int lastColor = -9999;
  private static int currentColor;
  private static Hashtable resourceCache;
  private static Hashtable imageCache;
  private static int tableSize = 256;
  static Random random;
  private static int[] sinTable;
  private static int[] cosTable;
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
  static final int ANGLE_90 = 90 * angleSteps / 360;
  static final int ANGLE_180 = 180 * angleSteps / 360;
  static final int ANGLE_270 = 270 * angleSteps / 360;
  static final int ANGLE_360 = 360 * angleSteps / 360;
  private static int resourceVersion = 804;
  private static String resourceName;
  private static InputStream resourceStream;
  private static int resourcePosition;
  private static short resourceCount;
  private static int[] resourceOffsets;
  private static short textCount;
  private static short[] textOffsets;
  private static int textBase;
  private static int textSize;
  private static boolean textLoaded;
  private static byte[] textData;
  private static byte[][] textBanks;
  private static int languageIndex = 0;
  private static int languageCount;
  private static String encoding = "UTF-8";
  private static byte[] languageData;
  private static int[] languageOffsets;
  private static String[] languageCodes;
  private static String langEn = "EN";
  private static String langDe = "DE";
  private static String langFr = "FR";
  private static String langIt = "IT";
  private static String langEs = "ES";
  private static String langBr = "BR";
  private static String langPt = "PT";
  private static String langJp = "JP";
  private static String langCn = "CN";
  private static String langKr = "KR";
  private static String langRu = "RU";
  private static String langTr = "TR";
  private static String langPl = "PL";
  private static String langCz = "CZ";
  private static String langNl = "NL";
  private static RecordStore recordStore;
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
    speedSteps = new int[][]{{0, 1}, {1, 2}, {2, 4}, {1, 2}};
    specialTileIds = new int[]{11, 17, 19, 21, 22, 27, 38, 18, 16, 29, 30, 31, 32, 34};
    packedMapData = null;
    packedMapOffset = 0;
    collisionMap = null;
    collisionMapWidth = 0;
    // -1 on both axes marks that no tile has been touched yet.
    lastTouchedTileX = -1;
    lastTouchedTileY = -1;
    mapLoaded = false;
    mapDirty = false;
    hudValues = new int[5];
    effectTimers = new int[20];
    walkableTiles = new int[]{48, 32, 33, 34, 35, 36, 37, 38};
    doorTiles = new int[]{73, 74, 75, 76};
    hazardTiles = new int[]{49, 54, 12, 36, 51, 38};
    ladderTiles = new int[]{13, 14};
    int[] unusedTiles = {6, 7};
    platformTiles = new int[]{12, 41};
    emptyTiles = new int[]{0};
    spawnPoint = new int[2];
    inventory = new int[6];
    sounds = new Sound[34];
    // -1 means no sound is currently selected or queued.
    currentSoundIndex = -1;
    queuedSoundIndex = -1;
    soundAvailable = true;
    soundPlaying = false;
    playerAnimation = null;
    animationsLoaded = false;
    animationCount = 0;
    frameData = null;
    loadedFrameSet = -1;
    frameOffsetsX = null;
    frameOffsetsY = null;
    frameWidths = null;
    frameHeights = null;
    frameCount = 0;
    frameSetCount = 0;
    selectedItem = -1;
    hoveredItem = -1;
    pendingItem = -1;
    lastItem = -1;
    messageTimer = 0;
    messageLine = 0;
    message = null;
    messageLength = 0;
    effectAnimation = null;
    triggerCount = 0;
    listenerCount = 0;
    // Fixed capacity of 48 listeners. Java arrays cannot grow, so listenerCount must stay at or
    // below this length.
    listeners = new Listener[48];
    entityCount = 0;
    // Fixed capacity of 600 entities. entityCount must stay at or below this length.
    entities = new Entity[600];
    activeEntityCount = 0;
    focusedEntity = -1;
    bossActive = false;
    bossDefeated = false;
    cutsceneActive = false;
    inputEnabled = true;
    inputLocked = false;
    heldKey = -1;
    keyState = 0;
    pressedKeys = 0;
    releasedKeys = 0;
    keyRepeat = 0;
    keyHoldTime = 0;
    lastKeyCode = 0;
    targetEntity = null;
    score = 0;
    displayedScore = 0;
    highScore = 0;
    bonusScore = 0;
    stats = new int[7];
    statIndex = 0;
    hudAnimation = null;
    dialogIndex = -1;
    dialogPage = 0;
    dialogOpen = false;
    dialogSkippable = true;
    dialogTimer = 0;
    difficulty = 0;
    shakeTimer = 0;
    shakeX = 0;
    shakeY = 0;
    shakeStrength = 0;
    // Starts as the identity order for four layers.
    layerOrder = new int[]{0, 1, 2, 3};
    layerCount = 0;
    activeLayer = 0;
    layersReady = false;
    menuId = -1;
    menuOpen = false;
    menuTimer = 0;
    menuCursor = -1;
    // All six menu layouts hold seven entries and share the same outer values. Only index 4
    // differs between them, and the pause layout also differs at index 3 (9 instead of 15).
    menuLayoutMain = new int[]{16, 17, 7, 15, 10, 15, 17};
    menuLayoutPause = new int[]{16, 17, 7, 9, 13, 15, 17};
    menuLayoutOptions = new int[]{16, 17, 7, 15, 9, 15, 17};
    menuLayoutHelp = new int[]{16, 17, 7, 15, 12, 15, 17};
    menuLayoutAbout = new int[]{16, 17, 7, 15, 13, 15, 17};
    menuLayoutExit = new int[]{16, 17, 7, 15, 7, 15, 17};
    textScrollTimer = 0;
    textScrollSpeed = 0;
    // Each row holds three values. In the rows starting with 126 and 128, the second value is -1.
    menuTransitions = new int[][]{{123, 1, 2}, {124, 3, 4}, {125, 7, 8}, {126, -1, 9}, {128, -1, 0}};
    fadeSteps = new int[]{10, 3};
    flashSteps = new int[]{3};
    fading = false;
    // True from class load, before any instance is created.
    running = true;
    tickCount = 0;
  }

  // Schedules a switch to the given state and marks the whole screen for redraw
  private static void requestState(int state)
  {
    // A second call before the pending change is handled overwrites this value, so the last
    // request wins.
    nextGameState = state;
    stateChangeRequested = true;
    // Sets the low 24 bits of redrawFlags and leaves the top 8 bits as they were.
    redrawFlags |= 0xffffff;
  }
}
