import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold the running script's state. Tracks are parsed from one byte
 * array and advanced by runTrack.
 */
public final class Game extends Canvas implements Runnable {

    private static final int NOTICE_IDLE = 3;
    private static final int NOTICE_RUNNING = 2;
    private static final int NOTICE_READY = 1;

    private static final int FADE_OUT_BLACK = 0;
    private static final int FADE_IN_BLACK = 2;

    private static int frameCounter;
    private static int currentSection;

    static int cameraX2;
    static int cameraY2;
    private static int alphaLevel;
    private static int cursorX;
    private static int cursorY;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static String currentLabel;
    private static boolean paused;
    private static int elapsedTicks2;

    private static boolean firing;
    private static int[] colorTable;

    static int[][] collisionMap;

    public static Listener[] fonts;

    private static String levelPath;

    public static int deltaTime;

    private static int[] cacheInts;
    private static byte[] frameBuffer;
    private static Image[] images;

    private static int[] bonusIds;
    private static String dialogText;

    private static Sound currentSound;
    private static Sound[] soundClips;
    private static byte[][] layerData;

    private static int[] eventPanelItems;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int eventPanelOwner;
    private static int eventPanelSelected;
    private static int eventPanelScroll;

    private static String levelName;
    private static String bannerText;
    private static int hitCount;
    private static int killCount;
    private static int pendingValueC;
    private static Actor cursorPoint;
    private static int pendingValueD;

    private static byte[] scriptBytes;
    private static int lastTargetY;
    private static int entryCount;

    private static short[] fontPixels;
    private static byte[] entryLengths;
    private static int fontCount;

    private static Listener[] actorList;
    private static int actorCount;

    private static Actor[] actors;

    private static int effectCount;
    private static short[] offsetTable;
    private static boolean[] entityActiveFlags;
    private static short[] animData;
    private static int[] frameDelays;
    private static byte[] rawBuffer;
    private static int[] lastTime;
    private static int[] delayTimes;
    private static int[] hpValues;
    private static int[] speedValues;
    private static int[] damageValues;

    private static int bonusTimer2;
    private static boolean waiting;
    private static boolean dirtyFlag;
    private static boolean batchMode;

    private static int fadeMode;
    private static int fadeTimer;

    static void startSequence(String name, int slot, Actor target, int value) {
        bannerText = name;
        hitCount = NOTICE_RUNNING;
        killCount = NOTICE_READY;
        cursorPoint = target;
        pendingValueC = value;
        pendingValueD = 0;
    }

    private static void finishSequence() {
        killCount = NOTICE_IDLE;
    }

    private static boolean isSequenceRunning() {
        return killCount != 0;
    }

    private static void clearSprites() {
        // References are cleared as well as the count, so dropped listeners are not kept
        // reachable.
        for (int i = 0; i < fontCount; ++i) {
            actorList[i] = null;
        }
        fontCount = 0;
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

    private static boolean hasCurrentTrack() {
        // A negative bonusTimer2 means no current track.
        return bonusTimer2 >= 0;
    }

    private static void loadScript(byte[] data) {
        if (data != null) {
            scriptBytes = data;
            seekScript(data, 0);

            // Header: a count, then per entry a short id and a signed byte giving how many tracks
            // it owns. effectCount is their sum, so a count above 127 turns negative.
            fontPixels = new short[entryCount = readInt()];
            entryLengths = new byte[entryCount];

            effectCount = 0;

            for (int i = 0; i < entryCount; ++i) {
                fontPixels[i] = readShortValue();
                entryLengths[i] = readByte();
                effectCount += entryLengths[i];
            }

            offsetTable = new short[effectCount];
            entityActiveFlags = new boolean[effectCount];
            animData = new short[effectCount];
            frameDelays = new int[effectCount];
            rawBuffer = new byte[effectCount];
            lastTime = new int[effectCount];
            delayTimes = new int[effectCount];
            hpValues = new int[effectCount];
            speedValues = new int[effectCount];
            damageValues = new int[effectCount];

            // Per track: a type byte, a flag byte, two extra bytes for types 2 and 3, and a short
            // keyframe count. Each keyframe then has a two-byte time, a command count and its
            // commands. Parsing only measures; nothing is executed.
            for (int i = 0; i < effectCount; ++i) {
                // elapsedTicks2 serves as the script read position. offsetTable keeps where each
                // track starts, and animData gets its length in bytes once the track is walked.
                // Both are stored as short, so positions and spans must stay below 32768.
                offsetTable[i] = (short) elapsedTicks2;
                rawBuffer[i] = readByte();
                lastTime[i] = readByte();

                if (rawBuffer[i] == 2 || rawBuffer[i] == 3) {
                    skipBytes(2);
                }

                short count = readShortValue();

                for (int j = 0; j < count; ++j) {
                    skipBytes(2);
                    byte n = readByte();

                    for (int k = 0; k < n; ++k) {
                        int opcode;
                        skipOpcode(opcode = readInt());
                    }
                }

                animData[i] = (short) (elapsedTicks2 - offsetTable[i]);
            }

            updateTrack();
        }

        // Fonts 16 to 47 (32 entries) are registered even when data is null. They are appended
        // after whatever is already listed and dropped once actorList is full. fonts must hold at
        // least 48 entries.
        for (int i = 16; i <= 47; ++i) {
            Listener listener = fonts[i];

            if (fontCount < actorList.length) {
                actorList[fontCount++] = listener;
            }
        }

        // -1 marks no current track and no fade; hasCurrentTrack relies on this.
        bonusTimer2 = -1;
        fadeMode = -1;
        fadeTimer = 0;
        waiting = false;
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
                readShortValue();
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
        if (index < effectCount && index > -1) {
            entityActiveFlags[index] = false;
            speedValues[index] = 0;
            damageValues[index] = 0;
            // -1 in hpValues marks the track inactive, which runTrack checks before doing
            // anything.
            hpValues[index] = -1;
            frameDelays[index] = 0;

            // delayTimes is an index into actors, or negative when the track drives no actor. A
            // bound actor has flag 256 cleared.
            if (delayTimes[index] >= 0 && actors[delayTimes[index]] != null) {
                actors[delayTimes[index]].setFlag(256, false);
            }
        }
    }

    // Runs the due script commands of a track; returns true when a command asks the caller to stop.
    private static boolean runTrack(int track, int base) {
        int delta = deltaTime;

        // Runs only for a track that is in range, active (hpValues 0 or more) and bound to an
        // actor slot (delayTimes 0 or more), camera tracks included. Otherwise it returns false
        // without reading.
        if (track < effectCount && track > -1 && hpValues[track] > -1 && delayTimes[track] > -1) {
            int time = frameDelays[track] + delta;
            // pendingWait starts at -1. Once opcode 25 sets it, it applies to every later 22 or 42
            // in this call, across keyframes.
            short pendingWait = -1;

            // Each pass seeks to the track's next keyframe. The loop repeats while the accumulated
            // time is still past the last handled keyframe, so one large deltaTime can fire
            // several keyframes in a single call.
            do {
                seekScript(scriptBytes, hpValues[track]);

                // Keyframe times are stored in hundreds: a stored 15 means 1500, on the same scale
                // as deltaTime.
                int stopTime = readShortValue() * 100;
                if (time >= stopTime) {
                    int prevTime = frameDelays[track];
                    // The track clock jumps to the keyframe time, so any time left over carries
                    // into the next pass of the loop.
                    frameDelays[track] = stopTime;
                    int cmdCount = readInt();

                    for (int c = 0; c < cmdCount; ++c) {
                        int op;

                        switch (op = readInt()) {
                        case 11: {
                            short argX = readShortValue();
                            short argY = readShortValue();
                            // A negative coordinate keeps the camera's current axis. cameraX2 is
                            // fixed point, so it is converted to whole units first.
                            int px = argX < 0 ? fromFixed(cameraX2) : (int) argX;
                            int py = argY < 0 ? fromFixed(cameraY2) : (int) argY;
                            setCameraPosition(px, py);
                            setCameraTarget((Actor) null);
                            alphaLevel = px;
                            lastTargetY = py;
                            break;
                        }
                        case 12: {
                            short argX = readShortValue();
                            short argY = readShortValue();
                            // The given point is moved back by 64 on each axis: x 200 places the
                            // camera at 136. A negative value keeps the current axis, because the
                            // +64 and -64 cancel.
                            setCameraPosition((argX < 0 ? fromFixed(cameraX2) + 64 : (int) argX) - 64, (argY < 0 ? fromFixed(cameraY2) + 64 : (int) argY) - 64);
                            setCameraTarget((Actor) null);
                            break;
                        }
                        case 13: {
                            int slotOff = readInt();
                            readShortValue();
                            readShortValue();
                            // The actor slot is found relative to base plus the offset read from
                            // the script. The two shorts are read only to stay aligned.
                            int slot = offsetOf(base);
                            Actor actor;
                            startCameraMove(actor = actors[delayTimes[slot + slotOff]], 500);
                            break;
                        }
                        case 21: {
                            short argX = readShortValue();
                            short argY = readShortValue();
                            int curX = actors[delayTimes[track]].posX;
                            int curY = actors[delayTimes[track]].posY;
                            int destX, destY;
                            // A negative value keeps the actor's current coordinate. Otherwise
                            // whole units are shifted into fixed point, so x 3 becomes 768.
                            int fx = destX = argX < 0 ? curX : (int) (argX << 8);
                            int fy = destY = argY < 0 ? curY : (int) (argY << 8);
                            renderEntityAt(actors[delayTimes[track]], fx, fy);
                            break;
                        }
                        case 22:
                            sendEntityEvent(actors[delayTimes[track]], readShortValue(), pendingWait);
                            break;
                        case 23: {
                            int flags;
                            // Only bit 0x800000 of the four-byte flags is consulted; when it is
                            // clear, the command does nothing.
                            if (((flags = readFlags()) & 8388608) != 0) {
                                actors[delayTimes[track]].setFlag(64, true);
                            }
                            break;
                        }
                        case 24: {
                            int flags;
                            if (((flags = readFlags()) & 8388608) != 0) {
                                actors[delayTimes[track]].setFlag(64, false);
                            }
                            break;
                        }
                        case 25:
                            pendingWait = readShortValue();
                            break;
                        case 26:
                            actors[delayTimes[track]].setCellZ(readShortValue());
                            break;
                        case 27:
                            actors[delayTimes[track]].animator.sequence.setFrame(readShortValue());
                            break;
                        case 31:
                            readShortValue();
                            readShortValue();
                            break;
                        case 32:
                            readShortValue();
                            break;
                        case 37: {
                            short arg = readShortValue();
                            short sx = arg;
                            short sy = arg;
                            int idx;
                            int result;
                            if ((idx = findSavedSequence(arg)) >= 0) {
                                byte[] script = layerData[idx];
                                int zeroValue = 0;
                                byte[] copy = script;
                                int first = script[zeroValue] & 255;
                                executeSavedEvent(idx);
                                // A saved sequence whose first byte is 62 ends this run, and the
                                // caller gets true.
                                result = first == 62 ? 1 : 0;
                            } else {
                                result = 0;
                            }

                            if (result != 0) {
                                return true;
                            }
                            break;
                        }
                        case 41: {
                            short argX = readShortValue();
                            short argY = readShortValue();
                            Actor actor = actors[delayTimes[track]];
                            short sx = argX;
                            short sy = argY;
                            renderEntityAt(actor, argX << 8, argY << 8);
                            break;
                        }
                        case 42: {
                            int arg = readInt();
                            sendEntityEvent(actors[delayTimes[track]], arg, pendingWait);
                            break;
                        }
                        case 43: {
                            int flags;
                            if (((flags = readFlags()) & 8388608) != 0) {
                                actors[delayTimes[track]].setFlag(64, true);
                            }
                            break;
                        }
                        case 44: {
                            int flags;
                            if (((flags = readFlags()) & 8388608) != 0) {
                                actors[delayTimes[track]].setFlag(64, false);
                            }
                            break;
                        }
                        case 45:
                            actors[delayTimes[track]].animator.sequence.setFrame(readShortValue());
                            break;
                        case 47:
                            actors[delayTimes[track]].setCellZ(readShortValue());
                            break;
                        case 50: {
                            short arg;
                            Actor actor;
                            if ((actor = Actor.findById(arg = readShortValue())) != null) {
                                actor.hide();
                            }
                            break;
                        }
                        case 51: {
                            short arg;
                            Actor actor;
                            if ((actor = Actor.findById(arg = readShortValue())) != null) {
                                actor.markDone();
                            } else {
                                new StringBuffer().append("try to destroy a null actor:").append(arg);
                            }
                            break;
                        }
                        case 52: {
                            short argX = readShortValue();
                            short argY = readShortValue();
                            short sx = argX;
                            short sy = argY;
                            showNoticeById(argX, argY, false);
                            break;
                        }
                        case 53:
                            // Batch mode skips the operands, keeping the stream aligned without
                            // queueing. Java evaluates arguments left to right, so the three
                            // shorts are read in parameter order.
                            if (batchMode) {
                                skipBytes(6);
                            } else {
                                enqueueEvent(readShortValue(), -1, readShortValue(), readShortValue());
                            }
                            break;
                        case 54:
                            setMenuVisible(readFlag());
                            break;
                        case 55: {
                            byte kind;
                            // A negative sound id stops the current sound instead of playing one.
                            if ((kind = readByte()) < 0) {
                                stopSound();
                            } else {
                                if (kind < 11) {
                                    int ignored = 0;
                                    byte copy = kind;
                                    playSoundEffect(kind);
                                } else {
                                    byte copy = kind;
                                    playSoundEffect(kind);
                                }
                            }
                            break;
                        }
                        case 58:
                            readShortValue();
                            // The last argument is true only when the track clock had not moved
                            // past 0 before this keyframe.
                            startTransition(0, readShortValue(), readShortValue(), readShortValue(), readFlag(), prevTime <= 0);
                            break;
                        case 61: {
                            // In batch mode the 22 operand bytes are skipped rather than read, so
                            // the stream stays aligned and no event is queued.
                            if (batchMode) {
                                skipBytes(22);
                            } else {
                                int eventId;
                                int id;
                                short arg1 = readShortValue();
                                short arg2 = readShortValue();
                                short arg3 = readShortValue();
                                int[] values;
                                (values = new int[5])[0] = readShortValue();
                                values[1] = readShortValue();
                                values[2] = readShortValue();
                                values[3] = readShortValue();
                                values[4] = readShortValue();
                                int slotCount = readShortValue();
                                int kept = 0;
                                int[] keptValues = new int[5];
                                int k;

                                // Negative entries are dropped; the selected slot shifts with them.
                                for (k = 0; k < values.length; ++k) {
                                    if (values[k] < 0) {
                                        if (k <= slotCount) {
                                            slotCount--;
                                        }
                                    } else {
                                        keptValues[kept] = values[k];
                                        kept++;
                                    }
                                }

                                short arg5 = readShortValue();
                                short arg6 = readShortValue();

                                // For values {5,-1,7,8,-1} with slot 2, the kept list is {5,7,8}
                                // and slot becomes 1, still pointing at 7. A slot of 0 whose first
                                // entry is dropped goes negative, and then no panel is set up.
                                if (kept > 0 && slotCount >= 0) {
                                    short copy6 = arg6;
                                    short copy5 = arg5;
                                    int copySlots = slotCount;
                                    int copyKept = kept;
                                    int[] copyValues = keptValues;
                                    short copy3 = arg3;
                                    short copy2 = arg2;
                                    short copy1 = arg1;
                                    // Panel fields are set only when enqueueEvent returns an id of
                                    // 0 or more; the scroll is reset either way.
                                    if ((eventId = enqueueEvent(arg1, -1, copy2, copy3)) >= 0) {
                                        id = eventId;
                                        short c6 = copy6;
                                        short c5 = copy5;
                                        int cSlots = copySlots;
                                        int cKept = copyKept;
                                        int[] cValues = copyValues;
                                        if (eventPanelItems == null) {
                                            eventPanelItems = new int[cKept];
                                        }

                                        for (int m = 0; m < cKept; ++m) {
                                            // Stored entries are offset by 147 from the script
                                            // values.
                                            eventPanelItems[m] = cValues[m] + 146 + 1;
                                        }

                                        minX = cSlots;
                                        minY = c5;
                                        maxX = c6;
                                        eventPanelOwner = id;
                                        eventPanelSelected = 0;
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
                                fadeMode = FADE_OUT_BLACK;
                                fadeTimer = 500;
                            }
                            break;
                        case 63:
                            if (!batchMode) {
                                fadeMode = FADE_IN_BLACK;
                                fadeTimer = 500;
                            }
                            break;
                        case 64: {
                            short arg1 = readShortValue();
                            short arg2 = readShortValue();
                            boolean flagA = readFlag();
                            boolean flagB = readFlag();
                            // An accepted scene change ends this run at once; later commands in
                            // the keyframe are not executed.
                            if (requestSceneChange(findSlot(arg1), arg2, flagA, flagB)) {
                                return true;
                            }
                            break;
                        }
                        case 65: {
                            short arg1 = readShortValue();
                            short arg2 = readShortValue();
                            short arg3 = readShortValue();
                            short arg4 = readShortValue();
                            short arg5 = readShortValue();
                            short arg6 = readShortValue();
                            Actor actor;
                            if ((actor = Actor.findById(arg1)) != null) {
                                actor.setTarget(arg2, arg3, arg4, arg5, arg6);
                            }
                            break;
                        }
                        case 66:
                            waiting = true;
                            dirtyFlag = readFlag();
                            break;
                        case 67: {
                            short id = readShortValue();
                            int x = readInt();
                            int y = readInt();
                            Hero hero;
                            // The id must name a Hero or no actor at all; any other actor type
                            // throws ClassCastException on the cast.
                            if ((hero = (Hero) Actor.findById(id)) != null) {
                                hero.addStat(x, y);
                            }
                            break;
                        }
                        case 77:
                            startScreen(Integer.MAX_VALUE, 2, 0);
                        }
                    }

                    // offsetTable and animData give the track's byte span. Once reading reaches
                    // its end, the track is finished (hpValues -1) and time is cleared so the loop
                    // exits.
                    if (elapsedTicks2 >= offsetTable[track] + animData[track]) {
                        time = 0;
                        hpValues[track] = -1;
                    } else {
                        // hpValues now holds the position of the next keyframe. Its time and
                        // command count are read here only to plan movement, and are read again
                        // when that keyframe fires.
                        hpValues[track] = elapsedTicks2;
                        int startTime = frameDelays[track];
                        int endTime = readShortValue() * 100;
                        int steps = readInt();
                        int index;
                        switch (rawBuffer[track]) {
                        case 1:
                        case 2:
                        case 3:
                            // Look ahead for the next move command to derive a per-tick velocity.
                            int waitOp;
                            if (3 == rawBuffer[track]) {
                                waitOp = 41;
                            } else if (2 == rawBuffer[track]) {
                                waitOp = 21;
                            } else {
                                waitOp = 11;
                            }

                            int nextOp = readInt();

                            // Only the next keyframe's commands are searched, skipping any that
                            // come before the move. If no move is found, both velocities stay 0.
                            for (index = 1; index < steps && nextOp != waitOp; ++index) {
                                skipOpcode(nextOp);
                                nextOp = readInt();
                            }

                            speedValues[track] = 0;
                            damageValues[track] = 0;
                            if (nextOp == waitOp) {
                                int fromX;
                                int fromY;
                                if (1 == rawBuffer[track]) {
                                    fromX = cameraX2;
                                    fromY = cameraY2;
                                } else {
                                    fromX = actors[delayTimes[track]].posX;
                                    fromY = actors[delayTimes[track]].posY;
                                }

                                short argX;
                                int destX = (argX = readShortValue()) << 8;
                                short argY;
                                int destY = (argY = readShortValue()) << 8;

                                // Velocity is in fixed-point units per time unit, truncated by
                                // integer division. With cameraX2 at 2560 and a next move to x 30
                                // (7680) over a span of 1000, it is 5. Spans of 100 or less, and
                                // negative destinations, leave that axis at 0.
                                if (endTime - startTime > 100) {
                                    if (destX >= 0) {
                                        speedValues[track] = (destX - fromX) / (endTime - startTime);
                                    }

                                    if (destY >= 0) {
                                        damageValues[track] = (destY - fromY) / (endTime - startTime);
                                    }
                                }
                            }
                        }
                    }
                } else if ((lastTime[track] & 1) != 0) {
                    switch (rawBuffer[track]) {
                    case 0:
                        frameDelays[track] = time;
                        break;
                    case 1: {
                        int fromX = cameraX2;
                        int fromY = cameraY2;
                        int elapsed = time - frameDelays[track];
                        // Moves by velocity times the time since the last update, so many small
                        // steps cover the same distance as one large step.
                        int nx = fromX + speedValues[track] * elapsed;
                        int ny = fromY + damageValues[track] * elapsed;
                        int unusedX = nx;
                        cameraX2 = nx;
                        cameraY2 = ny;
                        frameDelays[track] = time;
                        break;
                    }
                    case 2:
                    case 3: {
                        Actor actor;
                        int curX = (actor = actors[delayTimes[track]]).posX;
                        int curY = actor.posY;
                        int elapsed = time - frameDelays[track];
                        int nx = curX + speedValues[track] * elapsed;
                        int ny = curY + damageValues[track] * elapsed;
                        renderEntityAt(actors[delayTimes[track]], nx, ny);
                        frameDelays[track] = time;
                    }
                    }
                } else {
                    frameDelays[track] = time;
                }

                updateTrack();
            } while (hpValues[track] >= 0 && time > frameDelays[track]);

            return false;
        } else {
            return false;
        }
    }

    static int findSlot(int id) {
        // Linear search: the first matching id wins, and -1 means no entry has that id.
        for (int i = 0; i < entryCount; ++i) {
            if (fontPixels[i] == id) {
                return i;
            }
        }

        return -1;
    }
}
