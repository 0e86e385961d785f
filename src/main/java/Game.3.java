import com.nokia.mid.sound.Sound;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable{
    private static int frameCounter;
    private static int fadeTarget;
    private static boolean paused;
    private static int frameIndex;
    private static int sceneId;
    private static int screenId;
    private static int stepCounter;
    private static int stepIndex;
    private static int stepLimit;
    private static boolean isBusy;
    private static boolean isStepDone;
    private static byte[] levelData;
    private static int[][] spawnTable;
    private static int[] activeIds;
    private static byte[] readBuffer;
    private static int readPos;
    private static byte[] savedBuffer;
    private static int savedPos;
    private static int pressedKeyDummy;
    private static boolean soundOn;
    private static int[] pageOffsets;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int[] cacheInts;
    private static int[] savedValues;
    private static String pathPrefix;
    private static int selectedItem;
    private static boolean hasHelp;
    private static int itemCount;
    private static int timerTicks;
    private static int[] counters;
    private static boolean hasSave;
    private static boolean hasSound;
    private static boolean hasVibrate;
    private static Sound sfx;
    private static Sound[] sfxClips;
    private static int menuCursor;
    private static int menuPage;
    static boolean enabled;
    private static byte[][] tileMap;
    private static int slotCount;
    private static byte[][] frameCache;
    private static int currentLevel;
    private static int[] colorR;
    private static int[] animTimers;
    private static int[] animIds;
    private static int[] animFlags;
    private static int cameraX;
    private static int cameraY;
    private static AnimationState hud;
    private static int[] mapOffsets;
    private static int lastAction;
    private static String statusText;
    private static int pendingAction;
    private static AnimationState overlay;
    private static byte[] soundData;
    private static short[] spriteFrames;
    private static byte[] paletteData;
    private static short[] indexData;
    private static boolean[] spriteVisible;
    private static short[] colorData;
    private static int[] trackPos;
    private static byte[] musicData;
    private static int[] tableA;
    private static int[] tableB;
    private static int[] tableC;
    private static int[] tableD;
    private static int[] tableE;
    private static int hoverIndex;
    private static boolean isDragging;
    private static int focusIndex;
    private static int scrollOffset;
    private static Actor menuScreen;
    private static AnimationState textBox;
    public static int languageIndex;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int targetX;
    private static int targetY;
    private static int hoverTarget;
    private static Actor dialog;
    private static int dialogOption;
    private static int dialogAnswer;
    private static boolean isTransition;
    private static boolean isSceneDirty;
    private static int sceneDelay;
    static int[][] levelStates;
    private static int[][] spriteLayers;
    private static int[] levelOrder;
    private static int frameTick;
    private static int levelIndex;
    private static int nextScene;
    private static boolean isDemo;
    private static Hero eventListener;
    public static int[] scores;
    private static int chapterId;
    private static Image[] images;
    public static Listener[] sprites;
    public static Hero soundPlayer;
    private static long randomSeed;
    static int clipWidth = 128;
    static int clipHeight = 128;
    private static MIDlet midlet;
    private static Image backBuffer = null;
    private static Game instance;
    static final int centerOffset = 180 * ((Game) null).angleSteps / 360;
    private static InputStream resourceStream;
    private static String[] labels;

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
     * This is true only for keys 17 and 19. isPairKeyAlt() applies the same test.
     */
    private static boolean isPairKey(int key) {
        return (key == 19) || (key == 17);
    }

    private static boolean isPairKeyAlt(int key) {
        return (key == 19) || (key == 17);
    }

    // Prepares the staged loading of the current screen: sets how many steps it takes.
    private static void beginStep() {
        isStepDone = false;
        isBusy = true;
        stepIndex = 0;
        // There is no default case, so a screenId not listed here keeps the stepLimit of the
        // previous screen. With a limit of 0 (screens 2 and 3), the first runStep() raises
        // stepIndex to 1 and ends loading at once.
        switch (screenId) {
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
            if (screenId == 0) {
                switch (stepIndex) {
                case 0:
                    loadScreen("/4");
                    sprites[0] = loadSprite(0, 1, true, true);
                    sprites[1] = loadSprite(1, 1, true, true);
                    finishStep();
                    break;

                case 1:
                    byte[] data;
                    // The record is accepted only if its first byte is 6 and it holds at least 35
                    // bytes, which is exactly what the reads below consume: nine single bytes, a
                    // 2-byte short and six 4-byte ints (9 + 2 + 24 = 35). Any other record falls
                    // back to initState().
                    if ((data = readResource("SherlockHolmes")) != null && data.length >= 35 && data[0] == 6) {
                        setReadBuffer(data, 0);
                        readUByte();
                        chapterId = readUByte();
                        hasSave = readBoolean();
                        readByte();
                        hasSound = readBoolean();
                        hasVibrate = readBoolean();
                        hasHelp = readBoolean();
                        itemCount = readUByte();
                        isDemo = readBoolean();
                        timerTicks = readShort();
                        readInts(counters, 0, 6);
                        // This returns to the buffer saved by setReadBuffer(). When readBuffer was
                        // null beforehand, it goes back to the null set by beginStep().
                        restoreReadBuffer();
                        chapterId = savedValues[0];
                    } else {
                        initState();
                    }
                    String path = new StringBuffer().append("/").append(getChapterPath(chapterId)).toString();
                    String pathArg = path;
                    clearAction();
                    loadScreen(pathArg);
                    setTrack(0);
                    readStream(resourceStream);
                    finishStep();
                    break;

                case 2:
                    loadScreen("/2");
                    break;

                case 3:
                    sprites[5] = loadSprite(1, 15, false, false);
                    // Slots 5 and 6 hold the same Listener object, so the two setFrames calls in
                    // step 4 act on one object.
                    sprites[6] = sprites[5];
                    break;

                case 4:
                    short[] frames = (short[])readObject(0);
                    sprites[5].setFrames(frames);
                    sprites[6].setFrames(frames);
                    break;

                case 5:
                    finishStep();
                    break;
                }
            } else {
                if (screenId == 1) {
                    switch (stepIndex) {
                    case 0:
                        tagText("/1", 0, 1);
                        startTiming(System.currentTimeMillis());
                        break;

                    case 1:
                        loadMenuSprites();
                        break;

                    case 2:
                        loadSounds();
                        break;

                    case 3:
                        finishStep();
                        break;

                    case 4:
                        loadScreen("/5");
                        byte[] bytes = readAsset(3);
                        images[1] = Image.createImage(bytes, 0, bytes.length);
                        finishStep();
                        DialogBox.show(GloftSHOL.instance, instance, clipWidth, clipHeight);
                        break;
                    }
                } else {
                    if ((screenId != 2) && (screenId != 3)) {
                        if (screenId == 4) {
                            switch (stepIndex) {
                            case 0:
                                nextScene = -1;
                                // Sound is stopped and sprites[2] is released before System.gc(),
                                // so that memory can be reclaimed before the chapter data is
                                // loaded.
                                stopSound();
                                sprites[2] = null;
                                System.gc();
                                String path = new StringBuffer().append("/").append(getChapterPath(chapterId)).toString();
                                int chapterIdx = levelIndex;
                                loadScreenRange(path, 0, 1 + levelOrder[chapterIdx]);
                                AnimationState.drawFrame(clipWidth, clipHeight - 24, 8, 8);
                                break;

                            case 1:
                                loadScreen("/6");
                                break;

                            case 2:
                                int spriteId = 11;
                                // Sprite ids 11 to 15 come from assets 0 to 4 of "/6". Inactive
                                // ids are set to null so no sprite from an earlier level stays in
                                // the slot.
                                for (int i = 0; i < 5; i++, spriteId++) {
                                    if (isActiveId(spriteId))
                                        sprites[spriteId] = loadSprite(0 + i, 1, isPairKey(spriteId), isPairKeyAlt(spriteId), false);
                                    else
                                        sprites[spriteId] = null;
                                }

                                break;

                            case 3:
                                finishStep();
                                break;

                            case 4:
                                loadScreen("/7");
                                break;

                            case 5:
                                spriteId = 16;
                                // The asset index i advances even for skipped ids, so id 16 uses
                                // asset 0 and id 22 uses asset 6. Ids 17 to 21 are skipped here
                                // and loaded from "/8" in step 8 as assets 0 to 4.
                                for (int i = 0; i < 31; i++, spriteId++) {
                                    if (isActiveId(spriteId) && ((spriteId < 17) || (spriteId > 21)))
                                        sprites[spriteId] = loadSprite(0 + i, 1, isPairKey(spriteId), isPairKeyAlt(spriteId), false);
                                    else
                                        sprites[spriteId] = null;
                                }

                                break;

                            case 6:
                                finishStep();
                                break;

                            case 7:
                                loadScreen("/8");
                                break;

                            case 8:
                                int slot = 0;
                                for (int i = 17; i <= 21; i++, slot++) {
                                    if (isActiveId(i))
                                        sprites[i] = loadSprite(0 + slot, 1, isPairKey(i), isPairKeyAlt(i), false);
                                    else
                                        sprites[i] = null;
                                }

                                break;

                            case 9:
                                finishStep();
                                break;

                            case 10:
                                loadScreen("/14");
                                break;

                            case 11:
                                (levelStates = new int[30][])[0] = new int[0];
                                spriteLayers = new int[20][];
                                slotCount = 0;
                                frameCache = new byte[200][];
                                currentLevel = -1;
                                byte[] scriptData = readAsset(0);
                                parseScript(scriptData);
                                break;

                            case 12:
                                chapterIdx = levelIndex;
                                // Each level has two script assets, 1 + 2n and 2 + 2n, where n is
                                // levelOrder[levelIndex]. Asset 0 is shared by all levels. For n =
                                // 3 this reads assets 7 and 8.
                                scriptData = readAsset(1 + (levelOrder[chapterIdx] << 1));
                                parseScript(scriptData);
                                break;

                            case 13:
                                resetLevelBuffers();
                                chapterIdx = levelIndex;
                                scriptData = readAsset(2 + (levelOrder[chapterIdx] << 1));
                                loadScript(scriptData);
                                break;

                            case 14:
                                finishStep();
                                break;

                            case 15:
                                loadScreen("/9");
                                break;

                            case 16:
                                sprites[7] = loadSprite(2 + 0, spawnTable[levelIndex][1], true, true);
                                sprites[7].setAnchor(spawnTable[levelIndex][0]);
                                levelData = readAsset(3 + 0);
                                break;

                            case 17:
                                finishStep();
                                break;

                            case 18:
                                path = "/10";
                                // The screen number is 10 plus levelIndex, so level 2 loads "/12".
                                int num = Integer.parseInt(path.substring(1));
                                loadScreen(new StringBuffer().append("/").append(num + levelIndex).toString());
                                break;

                            case 19:
                                for (int i = 0; i < 5; i++) {
                                    Listener spriteRef;
                                    if (((spriteRef = sprites[i + 7]) != null) && (i != 4)) {
                                        chapterIdx = levelIndex;
                                        int objIdx = levelOrder[chapterIdx];
                                        // Layer i uses assets 3i and 3i + 1. Layer 4 is never
                                        // built, and only layer 3 is passed -1 as its reverse
                                        // argument.
                                        byte[] data1 = readAsset(0 + 0 + i * 3);
                                        chapterIdx = levelIndex;
                                        objIdx = levelOrder[chapterIdx];
                                        byte[] data2 = readAsset(1 + 0 + i * 3);
                                        int reverse = i == 3 ? -1 : 0;
                                        AnimationState.buildLayer(i, data1, data2, null, spriteRef, reverse, 16, 0, 0);
                                    }
                                }

                                int mapId = 0;
                                // The tile map is sized from entries 2 and 3 of frameSizes[0] and
                                // is rebuilt empty on every level load, before applyTileTypes
                                // fills it.
                                int rows = AnimationState.frameSizes[mapId][2];
                                int cols = AnimationState.frameSizes[mapId][3];
                                tileMap = null;
                                tileMap = new byte[rows][cols];
                                applyTileTypes(mapId);
                                updateEntities();
                                break;

                            case 20:
                                finishStep();
                                break;

                            case 21:
                                // Scores start as 13 zeros on every level load.
                                scores = new int[13];
                                resetCamera();
                                Actor.linkTargets();
                                initEventQueue();
                                statusText = null;
                                pendingAction = -1;
                                overlay = null;
                                touchX = touchY = touchStartY = 0;
                                touchStartX = -1;
                                targetY = targetX = -1;
                                hoverTarget = -1;
                                dialogOption = -1;
                                dialogAnswer = 0;
                                isTransition = false;
                                isSceneDirty = false;
                                sceneDelay = 0;
                                dialog = null;
                                setMenuVisible(true);
                                writeSaveData(currentLevel);
                                executeSavedEvent(currentLevel);
                                resetPendingState();
                                textBox = new AnimationState();
                                textBox.setSprite(sprites[34]);
                                textBox.setSlot(8, -1);
                                assignTowers();
                                Hero hero;
                                if ((hero = eventListener) != null) {
                                    int v1;
                                    // Only positive counters are applied. counters[0] to
                                    // counters[2] map to stats 1 to 3.
                                    if ((v1 = counters[0]) > 0)
                                        hero.applyStat(1, v1, false);
                                    int v2;
                                    if ((v2 = counters[1]) > 0)
                                        hero.applyStat(2, v2, false);
                                    int v3;
                                    if ((v3 = counters[2]) > 0)
                                        hero.applyStat(3, v3, false);
                                }

                                break;
                            }

                        } else if (screenId == 5)
                            switch (stepIndex) {
                            // Screen 5 releases level state over steps 0 to 2. stepLimit is 4, so
                            // step 3 runs no case and only advances the counter.
                            case 0:
                                Actor.clearAll();
                                Hero.clearCache(true);
                                frameCache = null;
                                slotCount = 0;
                                currentLevel = -1;
                                clearActors();
                                clearSprites();
                                soundData = null;
                                indexData = null;
                                spriteVisible = null;
                                colorData = null;
                                trackPos = null;
                                musicData = null;
                                tableA = null;
                                tableB = null;
                                tableC = null;
                                tableD = null;
                                tableE = null;
                                spriteFrames = null;
                                paletteData = null;
                                hoverIndex = -1;
                                focusIndex = -1;
                                scrollOffset = 0;
                                isDragging = false;
                                clearMenuState();
                                menuScreen = null;
                                soundPlayer = null;
                                eventListener = null;
                                clearFrameBuffer();
                                spriteLayers = null;
                                levelStates = null;
                                resetPendingState();
                                dialog = null;
                                textBox = null;
                                clearNotice();
                                colorR = null;
                                animTimers = null;
                                animIds = null;
                                animFlags = null;
                                cameraY = cameraX = 0;
                                mapOffsets = null;
                                hud = null;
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
        if (!isStepDone) {
            stepIndex++;
            if (stepIndex >= stepLimit) {
                isStepDone = true;
            }
        }
    }

    private static Listener loadSprite(int id, int frames, boolean flagA, boolean flagB, boolean flagC) {
        return loadSprite(id, frames, 0, 0, flagA, flagB, flagC);
    }

    private static Listener loadSprite(int id, int frames, boolean flagA, boolean flagB) {
        return loadSprite(id, frames, 0, 0, flagA, flagB, false);
    }

    private static Listener loadSprite(int id, int frames, int param3, int param4, boolean flagA, boolean flagB, boolean flagC) {
        byte[] rawData = readAsset(id);
        // Assets of 26 bytes or fewer yield null, and callers store that null in the sprites slot.
        if (rawData.length <= 26) {
            return null;
        }
        Listener sprite = new Listener();
        sprite.load(rawData, 0);
        if (flagC) {
            sprite.setFlag(true);
        }
        // frames is a bit mask where bit i selects frame i. The loop stops once no higher bits
        // remain or frameTotal is reached. For example, frames = 1 touches only frame 0, and
        // frames = 15 covers frames 0 to 3.
        for (int i = 0; (frames >> i != 0) && (i < sprite.frameTotal); i++) {
            if ((frames >> i & 1) != 0 && flagA) {
                sprite.setCell(i, 0, -1, -1);
            }
        }

        // The sprite is committed only when both flags are set. Calls with flagA false also skip
        // the per-frame setCell above.
        if (flagA && flagB) {
            sprite.commit();
        }

        return sprite;
    }

    private static void loadMenuSprites() {
        loadScreen("/5");

        if (sprites[2] == null) {
            sprites[2] = loadSprite(0, 1, true, true);
        }

        if (sprites[3] == null) {
            sprites[3] = loadSprite(1, 1, false, false);
        }

        finishStep();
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
            values[i + 0] = readInt();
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
            writeInt(values[i + 0]);
        }
    }
}
