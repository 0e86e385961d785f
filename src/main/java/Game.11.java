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

public final class Game extends Canvas implements Runnable {
    private static int lastKey;
    private static int[] cacheInts;
    private static int cameraX;
    private static int cameraY;
    private static int minX;
    private static int minY;
    private static String bannerText;
    private static short[] animData;
    static boolean exitRequested2;
    static int cameraY2;
    public static int fadeAlpha;
    private static long elapsedTicks;
    public static Graphics screenGraphics;
    private static Graphics activeGraphics;
    static int screenWidth;
    static int screenHeight;
    private static Display display;
    private static MIDlet midlet;
    private static Image backBuffer;
    private static Game gameInstance;
    private static int prevHeld;
    private static int hudMode;
    private static int hudAlpha;
    private static Hashtable keyMap;
    static Random random;
    private static int[] xLookup;
    static final int ANGLE_QUARTER;
    static final int ANGLE_HALF;
    static final int ANGLE_THREE_QUARTER;
    static final int ANGLE_FULL;
    private static String cachedName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short fontIndex;
    private static int[] animFrameIndex;
    private static short stringCount;
    private static short[] frameOffsets;
    private static int saveOffset;
    private static int saveLength;
    private static boolean saveDirty;
    private static byte[] recordData;
    private static int loadFlag;
    private static int loadPos;
    private static String charset;
    private static byte[] textBuffer;
    private static int[] lineWidths;
    private static String[] labels;
    private static String langEnglish;
    private static String langGerman;
    private static String langFrench;
    private static String langItalian;
    private static String langSpanish;
    private static String langBrazilian;
    private static String langPortuguese;
    private static String langJapanese;
    private static String langChinese;
    private static String langKorean;
    private static String langRussian;
    private static String langTurkish;
    private static String langPolish;
    private static String langCzech;
    private static String langDutch;
    private static RecordStore saveStore;
    static final boolean debugEnabled;

    public static boolean isHeld(int key_bit) {
        if ((hudAlpha & 1 << key_bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * This returns the highest set bit of prevHeld among bits 0 to 23, or -1 when none is set.
     */
    private static int highestPressedBit() {
        if (prevHeld == 0) {
            return -1;
        }
        int bit = 24;
        while (--bit >= 0) {
            if ((prevHeld & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    /**
     * This is the same scan over hudMode.
     */
    private static int highestReleasedBit() {
        if (hudMode == 0) {
            return -1;
        }
        int bit = 24;
        while (--bit >= 0) {
            if ((hudMode & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    public static boolean isPressed(int key_bit) {
        if ((prevHeld & 1 << key_bit) != 0) {
            return true;
        }
        return false;
    }

    private static void loadScene(String sceneFile, int fontSizeA, int fontSizeB) {
        loadResource(sceneFile);
        // Object 0 is the quadrant table read by sinLookup, so it must be loaded before any angle
        // lookup.
        xLookup = (int[])readObjectAt(0);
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
    private static int sinLookup(int angle) {
        // Negative angles give the same result as their positive counterparts.
        if (angle < 0) {
            angle = -angle;
        }
        int index;
        // The mask wraps the angle into one turn only when ANGLE_FULL is a power of two. Results
        // are positive in the first and last quarters and negative in the middle two; e.g. index
        // ANGLE_HALF + 10 reads -xLookup[10].
        if ((index = angle & ANGLE_FULL - 1) <= ANGLE_QUARTER) {
            return xLookup[index];
        }
        if (index < ANGLE_HALF) {
            int mirrored = ANGLE_HALF - index;
            return -xLookup[mirrored];
        }
        if (index <= ANGLE_THREE_QUARTER) {
            int mirrored = index - ANGLE_HALF;
            return -xLookup[mirrored];
        }
        int mirrored = ANGLE_FULL - index;
        return xLookup[mirrored];
    }

    private static int tanLookup(int angle) {
        int sin;
        if ((sin = sinLookup(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        int cos;
        // This is the value at the complementary angle divided by the value at angle, in 8-bit
        // fixed point where 256 is 1.0. A zero divisor returns Integer.MAX_VALUE instead.
        return ((cos = sinLookup(ANGLE_QUARTER - angle)) << 8) / sin;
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
        return (int)(((long)num << 8 << 1) / (long)denom + 1L) >> 1;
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
        
        fontIndex = (short)readUnsignedShort();

        frameOffsets = new short[stringCount = (short)readUnsignedShort()];
        for (int n = 0; n < stringCount; ++n) {
            frameOffsets[n] = (short)readUnsignedShort();
        }
        // Loading always starts at file 0 and reads its offset table right after the header.
        saveOffset = 0;
        loadBlockOffsets();
    }

    private static InputStream openResource(String filename) {
        InputStream stream = "".getClass().getResourceAsStream(filename);
        InputStream streamCopy = stream;
        InputStream streamAlias = stream;
        return stream;
    }

    /**
     * This reads count + 1 little-endian 32-bit byte offsets, so entry k spans offsets k to k + 1.
     * The count is the id range of this file: the next file's first id minus this one's, or
     * fontIndex minus this one's for the last file.
     */
    private static void loadBlockOffsets() {
        int count;
        if (saveOffset == stringCount - 1) {
            count = fontIndex - frameOffsets[saveOffset];
        } else {
            count = frameOffsets[saveOffset + 1] - frameOffsets[saveOffset];
        }
        animFrameIndex = new int[count + 1];
        for (int n = 0; n < count + 1; ++n) {
            animFrameIndex[n] = readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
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
        int idx = stringCount - 1;
        while (idx >= 0) {
            if (frameOffsets[idx] <= id) break;
            --idx;
        }
        if (saveOffset != idx) {
            saveOffset = idx;
            closeResource();

            if (saveOffset == 0) {
                // cachedName is cleared so loadResource does not return early, and the header and
                // offset table are read again.
                String name = cachedName;
                cachedName = null;
                loadResource(name);
            } else {
                resourceStream = openResource(new StringBuffer().append(cachedName).append(".").append(saveOffset).toString());
                loadBlockOffsets();
            }
        } else if (resourceStream == null) {
            if (saveOffset == 0) {
                String name = cachedName;
                cachedName = null;
                loadResource(name);
            } else {
                // Offsets count from the start of the file, so resourceOffset stays 0 here and the
                // skip below also passes over the file's own offset table.
                resourceStream = openResource(new StringBuffer().append(cachedName).append(".").append(saveOffset).toString());
            }
        }
        int entry = id - frameOffsets[saveOffset];
        int entryStart = animFrameIndex[entry];
        int entryLength = animFrameIndex[entry + 1] - animFrameIndex[entry];
        int dstOffset = entryStart;
        if (resourceOffset != dstOffset) {
            // Streams only move forward, so a target behind the current position means reopening
            // the file and skipping from 0.
            if (resourceOffset > dstOffset) {
                closeResource();
                if (saveOffset == 0) {
                    resourceStream = openResource(cachedName);
                } else {
                    resourceStream = openResource(new StringBuffer().append(cachedName).append(".").append(saveOffset).toString());
                }
            } else {
                dstOffset -= resourceOffset;
            }
            skipBytes(dstOffset);
        }
        saveDirty = false;
        // Each entry starts with one prefix byte, kept in saveLength; the returned length excludes
        // it.
        if (entryLength > 0) {
            saveLength = readUnsignedByte() & 255;
            --entryLength;
        }
        return entryLength;
    }

    private static byte[] readBytes(int idx) {
        int length = seekResource(idx);
        Object unused = null;
        byte[] bytes;
        readFully(bytes = new byte[length], 0, bytes.length);
        return bytes;
    }

    /**
     * Bytes are discarded by reading them into a reused 256-byte scratch buffer; e.g. 600 reads
     * 256, 256 and 88.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (recordData == null) {
            recordData = new byte[256];
        }
        int n = count;
        while (n > 256) {
            readFully(recordData, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readFully(recordData, 0, n);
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
        Object result = null;
        loadFlag = 0;
        result = readObject(resourceStream);
        // readObject counts its bytes in loadFlag, not resourceOffset. Adding them here keeps the
        // next seekResource skipping the right distance.
        resourceOffset += loadFlag;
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
        Image image = Image.createRGBImage(rgb_data, width, height, processAlpha);
        return image;
    }

    static final void drawPixels(Graphics g, int[] rgb_data, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean flagA, int transform) {
        // Bit 4 of transform swaps width and height. The transformed pixels are packed, so
        // scanlength becomes the new width.
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
                scanlength = width;
            }
            rgb_data = Listener.transformPixels(rgb_data, width, height, transform);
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
        // Shifts the visible pixels to the front of the array so drawing starts at index 0.
        if (start > 0) {
            int length = rgb_data.length;
            int target = 0;
            // When transform is 0 this writes into the caller's array.
            for (int source = start; source < length; source++, target++) {
                rgb_data[target] = rgb_data[source];
            }
            start = 0;
        }
        g.drawRGB(rgb_data, start, scanlength, drawX, drawY, width, height, processAlpha);
        g.translate(translateX, translateY);
    }

    public static final Image createImageFromBytes(byte[] imageData, int offset, int dataLength) {
        return Image.createImage(imageData, 0, dataLength);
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
            int header;
            int elementSize = (header = readCountedByte(is)) >> 4;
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
                    switch (type &= 3) {
                        case 0: {
                            if (elementSize == 2) {
                                children = (Object[])(new byte[length][]);
                            } else {
                                children = (Object[])(new byte[length][][]);
                            }
                            break;
                        }
                        case 1: {
                            if (elementSize == 2) {
                                children = (Object[])(new short[length][]);
                            } else {
                                children = (Object[])(new short[length][][]);
                            }
                            break;
                        }
                        default: {
                            if (elementSize == 2) {
                                children = (Object[])(new int[length][]);
                            } else {
                                children = (Object[])(new int[length][][]);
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
        int read;
        if ((read = is.read()) >= 0) {
            ++loadFlag;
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
        loadFlag += length;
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
            // The layout is a 32-bit count N, N end offsets, then the text. lineWidths[0] stays 0,
            // so string i spans lineWidths[i] to lineWidths[i + 1].
            lineWidths = new int[(loadPos = readCountedInt(is)) + 1];
            for (int n = 1; n < loadPos + 1; ++n) {
                lineWidths[n] = readCountedInt(is);
            }
            textBuffer = new byte[lineWidths[loadPos]];
            readFully(is, textBuffer, 0, textBuffer.length);
        } catch (Exception e) {}
        // This returns the bytes consumed, which are the text plus N + 1 ints (the count and the N
        // offsets); e.g. N = 3 with 40 bytes of text gives 40 + 16 = 56.
        return textBuffer.length + (loadPos + 1 << 2);
    }

    private static void appendStrings(String name, int offsetLang, int offsetSeason) {
        
        clearStrings();
        loadResource(name);
        seekResource(0);
        // The table was read through the counting readers, so its size is added here to keep
        // resourceOffset in step with the stream.
        resourceOffset += readStringTable(resourceStream);
        int firstCount = loadPos;
        int[] firstOffsets = lineWidths;

        byte[] firstText = textBuffer;
        // clearStrings only drops the static references; the first table survives in the locals
        // above.
        clearStrings();
        seekResource(offsetSeason);
        resourceOffset += readStringTable(resourceStream);
        int secondCount = loadPos;
        int[] secondOffsets = lineWidths;
        byte[] secondText = textBuffer;
        // The second table's offsets are moved past the first table's text so both index one
        // merged buffer; e.g. with 40 bytes of first text, second ends 10 and 25 become 50 and 65.
        for (int n = 1; n < secondCount + 1; ++n) {
            secondOffsets[n] += firstOffsets[firstCount];
        }
        clearStrings();
        closeResource();

        lineWidths = new int[(loadPos = firstCount + secondCount) + 1];
        System.arraycopy(firstOffsets, 0, lineWidths, 0, firstOffsets.length);
        // The second table's leading 0 is skipped, so the merged table keeps a single 0 at index
        // 0.
        System.arraycopy(secondOffsets, 1, lineWidths, firstOffsets.length, secondOffsets.length - 1);
        textBuffer = new byte[lineWidths[loadPos]];
        System.arraycopy(firstText, 0, textBuffer, 0, firstText.length);
        System.arraycopy(secondText, 0, textBuffer, firstText.length, secondText.length);
    }

    static String getMessage(int index) {
        try {
            int length;
            // An empty string comes back as null, as does an index outside the table or a failed
            // decode.
            if ((length = lineWidths[index + 1] - lineWidths[index]) == 0) {
                return null;
            }
            String message = new String(textBuffer, lineWidths[index], length, charset);
            return message;
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearStrings() {
        if (labels != null) {
            for (int n = 0; n < loadPos; ++n) {
                labels[n] = null;
            }
            labels = null;
        }
        lineWidths = null;
        textBuffer = null;
        loadPos = 0;
    }

    // Replaces "%s<digit>" placeholders in the template with the given argument.
    public static final String substituteArgs(String template, String arg) {
        // args holds one element, so templates may only use %s0; e.g. "Score %s0" with "12" gives
        // "Score 12".
        String[] args = { arg };
        String text = template;
        int copyStart = 0;
        int pos = 0;
        int firstPercent = 0;
        String result = "";
        if ((firstPercent = text.indexOf('%')) < 0) {
            return text;
        }
        copyStart = 0;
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
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
            data = null;
        }
        closeSaveStore();
        return data;
    }

    private static void writeSave(String store_id, byte[] s, int data_offset, int data_length) {
        try {
            openSaveStore(store_id);
            // Record 1 is overwritten once it exists, otherwise the first record is added. Opening
            // with true creates the store when it is absent, and errors are ignored.
            if (saveStore.getNumRecords() > 0) {
                saveStore.setRecord(1, s, 0, data_length);
            } else {
                saveStore.addRecord(s, 0, data_length);
            }
        } catch (RecordStoreException e) {}
        closeSaveStore();
    }

    static {
        screenGraphics = null;
        activeGraphics = null;
        screenWidth = 128;
        screenHeight = 128;
        backBuffer = null;
        // Angles use units where ANGLE_FULL is one turn. Integer division keeps the quarter points
        // exact only when renderScale is divisible by 4.
        ANGLE_QUARTER = 90 * renderScale / 360;
        ANGLE_HALF = 180 * renderScale / 360;
        ANGLE_THREE_QUARTER = 270 * renderScale / 360;
        ANGLE_FULL = 360 * renderScale / 360;
        loadFlag = 0;
        charset = "UTF-8";
        langEnglish = "EN";
        langGerman = "DE";
        langFrench = "FR";
        langItalian = "IT";
        langSpanish = "ES";
        langBrazilian = "BR";
        langPortuguese = "PT";
        langJapanese = "JP";
        langChinese = "CN";
        langKorean = "KR";
        langRussian = "RU";
        langTurkish = "TR";
        langPolish = "PL";
        langCzech = "CZ";
        langDutch = "NL";
    }
}
