import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite and bitmap-font class. A sprite holds modules (rectangles of palette-indexed pixels),
 * frames (modules placed at offsets), animations (timed sequences of frames) and palettes (every
 * module can be drawn in every palette). As a font, frames are glyphs and the palette is the text
 * colour.
 *
 * Binary layout read by load(), little-endian, "u" unsigned, "s" signed:
 * <pre>
 * u8  moduleCount;  per module: u8 width, u8 height
 * u8  frameCount;   per frame:  u8 partCount; per part: u8 module, s8 x, s8 y, u8 flags
 * u8  animCount;    per anim:   u8 aframeCount; per aframe: u8 frame, u16 durationMs, s8 x, s8 y, u8 flags
 * u8  paletteCount; u8 colorCount; then paletteCount * colorCount u32 ARGB colours (alpha 0 = transparent)
 * then per module: width * height u8 colour indices, row-major (an index >= colorCount is transparent)
 * </pre>
 * Flags: 1 = flip X, 2 = flip Y. A part's flags mirror its module inside the module's own
 * rectangle; the flags given to a draw mirror the whole frame about the draw point (x, y). The
 * game's loader drops entries of 26 bytes or fewer, so a sprite payload must be longer.
 *
 * Text: setCharMap() maps a char code to a glyph frame (-1 = none). A glyph's bounding box is put
 * at the pen x, its frame origin on the top of the line; it advances by its frame width + 1. A char
 * without glyph advances by getLineHeight() / 2. Line height = height of frame 0, spacing = 1.
 * Char 1 followed by a char c switches the palette to c - '0' inside a text.
 */
public final class SpriteFont {
    /** Number of palettes after load(). */
    int paletteCount;
    /** [palette][module] image cache; the outer array exists once loaded, buildCache fills a palette. */
    Image[][] images;
    /** Size of the text last given to measureText. */
    static int textWidth;
    static int textHeight;

    // Char 1 + c inside a text switches the palette
    private static final char TAG = 1;
    /**
     * Indexed by the flip flags: 1 flip X, 2 flip Y, and 3 (both) is a half turn.
     */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };

    private int moduleCount;
    private int[] moduleW;
    private int[] moduleH;
    // Offset of each module's colour indices in data; data is null after commit()
    private int[] moduleData;
    private byte[] data;
    private int[][] colors;

    private int frameCount;
    // Frame f owns the parts firstPart[f] .. firstPart[f + 1] - 1
    private int[] firstPart;
    private int[] partModule;
    private int[] partX;
    private int[] partY;
    private int[] partFlags;
    // Per frame: x, y, width, height of its bounding box (relative to the frame origin)
    private int[] box;

    private int animCount;
    // Anim a owns the aframes firstAFrame[a] .. firstAFrame[a + 1] - 1
    private int[] firstAFrame;
    private int[] afFrame;
    private int[] afTime;
    private int[] afX;
    private int[] afY;
    private int[] afFlags;

    private boolean flag;
    private short[] charMap;
    private int palette;
    // Palette of the text being drawn; the inline tags change it
    private int textPalette;

    SpriteFont() {
    }

    void load(byte[] d, int offset) {
        int p = offset;
        moduleCount = d[p++] & 0xFF;
        moduleW = new int[moduleCount];
        moduleH = new int[moduleCount];
        moduleData = new int[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleW[m] = d[p++] & 0xFF;
            moduleH[m] = d[p++] & 0xFF;
        }

        frameCount = d[p++] & 0xFF;
        // The total part count is found first so that the part arrays can be allocated once. Each
        // part is 4 bytes.
        int total = countEntries(d, p, frameCount, 4);
        firstPart = new int[frameCount + 1];
        partModule = new int[total];
        partX = new int[total];
        partY = new int[total];
        partFlags = new int[total];
        box = new int[frameCount * 4];
        int i = 0;
        for (int f = 0; f < frameCount; f++) {
            firstPart[f] = i;
            int left = 0, top = 0, right = 0, bottom = 0;
            boolean empty = true;
            // i runs on across frames, so all parts sit contiguously, frame after frame.
            for (int n = d[p++] & 0xFF; n > 0; n--, i++) {
                int m = partModule[i] = d[p++] & 0xFF;
                int x = partX[i] = d[p++];
                int y = partY[i] = d[p++];
                partFlags[i] = d[p++] & 3;
                // A part with a bad module is stored but left out of the box; drawFrame skips it
                // too.
                if (m >= moduleCount) {
                    continue;
                }
                // The first part starts the box, later ones widen it
                if (empty) {
                    empty = false;
                    left = x;
                    top = y;
                    right = x + moduleW[m];
                    bottom = y + moduleH[m];
                } else {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + moduleW[m]);
                    bottom = Math.max(bottom, y + moduleH[m]);
                }
            }
            // A frame with no valid part gets the box 0, 0, 0, 0.
            box[f * 4] = left;
            box[f * 4 + 1] = top;
            box[f * 4 + 2] = right - left;
            box[f * 4 + 3] = bottom - top;
        }
        // This end marker lets firstPart[f + 1] - firstPart[f] count the parts of the last frame
        // too.
        firstPart[frameCount] = i;

        animCount = d[p++] & 0xFF;
        // Each aframe is 6 bytes: frame, two duration bytes, x, y and flags.
        total = countEntries(d, p, animCount, 6);
        firstAFrame = new int[animCount + 1];
        afFrame = new int[total];
        afTime = new int[total];
        afX = new int[total];
        afY = new int[total];
        afFlags = new int[total];
        i = 0;
        for (int a = 0; a < animCount; a++) {
            firstAFrame[a] = i;
            for (int n = d[p++] & 0xFF; n > 0; n--, i++) {
                afFrame[i] = d[p++] & 0xFF;
                // The bytes 0xF4 0x01 give 500 ms.
                afTime[i] = (d[p++] & 0xFF) | (d[p++] & 0xFF) << 8;
                afX[i] = d[p++];
                afY[i] = d[p++];
                afFlags[i] = d[p++] & 3;
            }
        }
        firstAFrame[animCount] = i;

        paletteCount = d[p++] & 0xFF;
        int colorCount = d[p++] & 0xFF;
        colors = new int[paletteCount][colorCount];
        for (int pal = 0; pal < paletteCount; pal++) {
            for (int c = 0; c < colorCount; c++, p += 4) {
                // The fourth byte is alpha: the bytes 0x00 0x80 0xFF 0xFF give 0xFFFF8000.
                colors[pal][c] = (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | (d[p + 3] & 0xFF) << 24;
            }
        }
        // Module pixels are not copied; only their offsets in d are kept, and d must stay
        // unchanged until commit().
        for (int m = 0; m < moduleCount; m++) {
            moduleData[m] = p;
            p += moduleW[m] * moduleH[m];
        }
        data = d;
        // There is one slot per palette. A slot stays null until buildCache fills it, and drawing
        // then falls back to decoding.
        images = new Image[paletteCount][];
        palette = 0;
    }

    // Number of entries in count groups of "u8 n; n entries of size bytes" starting at p
    private static int countEntries(byte[] d, int p, int count, int size) {
        int total = 0;
        for (; count > 0; count--) {
            int n = d[p] & 0xFF;
            total += n;
            p += 1 + n * size;
        }
        return total;
    }

    void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Builds the images of modules m1..m2 (m2 = -1: to the last one) for the palette; the colours
     * come from paletteCopy when it is >= 0, else from the palette itself.
     */
    void buildCache(int palette, int m1, int m2, int paletteCopy) {
        // After commit() there are no pixels left, so nothing more can be built.
        if (data == null || palette < 0 || palette >= paletteCount) {
            return;
        }
        // This fills the palette's slot with another palette's colours; an out-of-range
        // paletteCopy uses the palette itself.
        int source = paletteCopy >= 0 && paletteCopy < paletteCount ? paletteCopy : palette;
        if (m2 < 0 || m2 >= moduleCount) {
            m2 = moduleCount - 1;
        }
        if (images[palette] == null) {
            images[palette] = new Image[moduleCount];
        }
        // A negative m1 starts at 0; m1 > m2 builds nothing.
        for (int m = Math.max(m1, 0); m <= m2; m++) {
            // Zero-sized modules stay null and are skipped when drawn.
            if (moduleW[m] > 0 && moduleH[m] > 0) {
                images[palette][m] = Game.createRgbImage(decode(m, source), moduleW[m], moduleH[m], true);
            }
        }
    }

    /** Drops the encoded pixels: from now on only the cached palettes can draw. */
    void commit() {
        data = null;
    }

    void setCharMap(short[] map) {
        charMap = map;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    private int[] decode(int m, int pal) {
        int size = moduleW[m] * moduleH[m];
        int[] argb = new int[size];
        int[] cols = colors[pal];
        for (int i = 0, p = moduleData[m]; i < size; i++, p++) {
            int c = data[p] & 0xFF;
            // An index past the palette's colours becomes 0, which is fully transparent.
            argb[i] = c < cols.length ? cols[c] : 0;
        }
        return argb;
    }

    private void drawFrame(Graphics g, int frame, int x, int y, int flags, int pal) {
        if (frame < 0 || frame >= frameCount || paletteCount == 0) {
            return;
        }
        // An unknown palette draws with palette 0.
        if (pal < 0 || pal >= paletteCount) {
            pal = 0;
        }
        Image[] cache = images[pal];
        for (int i = firstPart[frame]; i < firstPart[frame + 1]; i++) {
            int m = partModule[i];
            if (m >= moduleCount || moduleW[m] == 0 || moduleH[m] == 0) {
                continue;
            }
            int w = moduleW[m], h = moduleH[m];
            // Flip X mirrors about x: a part at offset 2 and 6 px wide covers x+2..x+8 unflipped
            // and x-8..x-2 flipped.
            int px = (flags & 1) != 0 ? x - partX[i] - w : x + partX[i];
            int py = (flags & 2) != 0 ? y - partY[i] - h : y + partY[i];
            // XOR: a part flipped in X drawn with flip X comes out unflipped.
            int t = (partFlags[i] ^ flags) & 3;
            if (cache != null && cache[m] != null) {
                if (t == 0) {
                    g.drawImage(cache[m], px, py, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(cache[m], 0, 0, w, h, TRANSFORMS[t], px, py, Graphics.TOP | Graphics.LEFT);
                }
            } else if (data != null) {
                // Uncached modules are decoded again on every draw; after commit() they draw
                // nothing.
                Game.drawPixels(g, decode(m, pal), 0, w, px, py, w, h, true, false, t);
            }
        }
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, frame, x + hx, y + hy, flags, palette);
    }

    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int i = aframeIndex(anim, aframe);
        if (i >= 0) {
            // The aframe's offset is added to the draw position, and its flags are combined with
            // the caller's by XOR.
            drawFrame(g, afFrame[i], x + afX[i] + hx, y + afY[i] + hy, flags ^ afFlags[i], palette);
        }
    }

    // Index of the aframe in the af arrays, -1 when out of range
    private int aframeIndex(int anim, int aframe) {
        // The count of an animation comes from the end marker firstAFrame[animCount].
        if (anim < 0 || anim >= animCount || aframe < 0 || aframe >= firstAFrame[anim + 1] - firstAFrame[anim]) {
            return -1;
        }
        return firstAFrame[anim] + aframe;
    }

    int getAnimCount() {
        return animCount;
    }

    int getFrameCount(int anim) {
        return anim < 0 || anim >= animCount ? 0 : firstAFrame[anim + 1] - firstAFrame[anim];
    }

    // Time in ms that the aframe stays on screen.
    int getFrameDuration(int anim, int aframe) {
        int i = aframeIndex(anim, aframe);
        return i < 0 ? 0 : afTime[i];
    }

    int getFrame(int anim, int aframe) {
        int i = aframeIndex(anim, aframe);
        return i < 0 ? -1 : afFrame[i];
    }

    int getFrameX(int anim, int aframe) {
        int i = aframeIndex(anim, aframe);
        return i < 0 ? 0 : afX[i];
    }

    int getFrameY(int anim, int aframe) {
        int i = aframeIndex(anim, aframe);
        return i < 0 ? 0 : afY[i];
    }

    // Value k (0 x, 1 y, 2 width, 3 height) of the frame's bounding box; 0 for a bad frame
    private int boxValue(int frame, int k) {
        return frame < 0 || frame >= frameCount ? 0 : box[frame * 4 + k];
    }

    int getFrameBoxX(int frame) {
        return boxValue(frame, 0);
    }

    int getFrameBoxY(int frame) {
        return boxValue(frame, 1);
    }

    int getFrameWidth(int frame) {
        return boxValue(frame, 2);
    }

    int getFrameHeight(int frame) {
        return boxValue(frame, 3);
    }

    void getBounds(int[] rc, int frame, int x, int y, int flags) {
        int left = boxValue(frame, 0), top = boxValue(frame, 1);
        int right = left + boxValue(frame, 2), bottom = top + boxValue(frame, 3);
        // A flip swaps and negates the box sides. For a box from -4 to 6 at x 50, it covers 46..56
        // unflipped and 44..54 flipped.
        rc[0] = (flags & 1) != 0 ? x - right : x + left;
        rc[1] = (flags & 2) != 0 ? y - bottom : y + top;
        rc[2] = (flags & 1) != 0 ? x - left : x + right;
        rc[3] = (flags & 2) != 0 ? y - top : y + bottom;
    }

    /**
     * Returns a new packed w x h array: bit 4 turns the source (h wide, w high) 90 degrees
     * clockwise, then bit 1 flips X and bit 2 flips Y.
     */
    static int[] transformPixels(int[] rgb, int w, int h, int transform) {
        int[] out = new int[w * h];
        for (int oy = 0, o = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++, o++) {
                int tx = (transform & 1) != 0 ? w - 1 - ox : ox;
                int ty = (transform & 2) != 0 ? h - 1 - oy : oy;
                // With bit 4, output (tx, ty) reads column ty, row w - 1 - tx of the h-wide
                // source.
                out[o] = (transform & 4) != 0 ? rgb[(w - 1 - tx) * h + ty] : rgb[ty * w + tx];
            }
        }
        return out;
    }

    // ---- Text ----

    int getLineHeight() {
        // A sprite with no frames has line height 0.
        return boxValue(0, 3);
    }

    int getLineSpacing() {
        return 1;
    }

    // Glyph frame of the char, -1 when it has none
    private int glyph(char c) {
        // Chars past the map and entries >= frameCount have no glyph.
        int f = charMap != null && c < charMap.length ? charMap[c] : -1;
        return f < frameCount ? f : -1;
    }

    private int advance(char c) {
        int f = glyph(c);
        // A glyph 5 wide advances 6; with no glyph and line height 9, the advance is 4.
        return f >= 0 ? box[f * 4 + 2] + 1 : getLineHeight() / 2;
    }

    // Width of s[start, end), skipping the palette tags
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            // The tag and its code take no width.
            if (c == TAG) {
                i++;
            } else {
                w += advance(c);
            }
        }
        return w;
    }

    // Applies the palette tag code c: c - '0' (raw values below '0' are taken as they are);
    // a code out of range goes back to the palette set by setPalette
    private void setTag(char c) {
        // '3' gives palette 3; a raw code of 2 also gives 2.
        int p = c >= '0' ? c - '0' : c;
        textPalette = p < paletteCount ? p : palette;
    }

    // Top of a block of n lines aligned on y by the anchor's vertical part
    private int alignY(int y, int n, int anchor) {
        // Spacing falls only between lines: 3 lines of height 9 span 3 * 10 - 1 = 29.
        int h = n * (getLineHeight() + getLineSpacing()) - getLineSpacing();
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        return y;
    }

    // Draws s[start, end) with its top at y, aligned on x by the anchor's horizontal part
    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Widths skip the tags, so centring uses the visible width only.
            x -= width(s, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, start, end);
        }
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == TAG) {
                if (++i < end) {
                    setTag(s.charAt(i));
                }
                continue;
            }
            int f = glyph(c);
            if (f >= 0) {
                // Subtracting the box x puts the glyph's left edge at the pen, whatever its origin
                // offset.
                drawFrame(g, f, x - box[f * 4], y, 0, textPalette);
            }
            x += advance(c);
        }
    }

    void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        if (s == null) {
            return;
        }
        // Each call starts from the setPalette colour; tags do not carry over between calls.
        textPalette = palette;
        drawLine(g, s, 0, s.length(), x, alignY(y, 1, anchor), anchor);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            drawWrapped(g, s, splitLines(s), x, y, 0, -1, anchor, -1);
        }
    }

    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int unused) {
        if (s == null || lines == null) {
            return;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        // lines[0] is the line count; a range running past it is cut to the lines that exist.
        if (lineCount < 0 || firstLine + lineCount > lines[0]) {
            lineCount = lines[0] - firstLine;
        }
        if (lineCount <= 0) {
            return;
        }
        textPalette = palette;
        // Tags in the lines scrolled away still set the colour of the first drawn line
        for (int i = 0, end = lines[1 + 2 * firstLine] - 1; i < end; i++) {
            if (s.charAt(i) == TAG) {
                setTag(s.charAt(++i));
            }
        }
        y = alignY(y, lineCount, anchor);
        // textPalette is not reset between lines, so a tag keeps colouring the lines after it.
        for (int l = firstLine; l < firstLine + lineCount; l++) {
            drawLine(g, s, lines[1 + 2 * l], lines[2 + 2 * l], x, y, anchor);
            y += getLineHeight() + getLineSpacing();
        }
    }

    // Line table of s split at its '\n' only
    private static short[] splitLines(String s) {
        int n = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        short[] lines = new short[1 + 2 * n];
        // Offsets are stored as short, so the text must be shorter than 32768 chars.
        lines[0] = (short) n;
        int start = 0;
        for (int l = 0; l < n; l++) {
            // "a\nb" gives {2, 0, 1, 2, 3}. A trailing '\n' gives an empty last line.
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            lines[1 + 2 * l] = (short) start;
            lines[2 + 2 * l] = (short) end;
            start = end + 1;
        }
        return lines;
    }

    /**
     * Line-break table: [0] = line count, then start and end (exclusive) index in s of each line.
     * Lines break at spaces (the space is dropped) and at '\n'; a word wider than width stays whole.
     */
    short[] wrapLines(String s, int width) {
        int n = s.length();
        // There can be at most n + 1 lines, and 1 + 2 * (n + 1) entries hold them.
        short[] t = new short[3 + 2 * n];
        int count = 0, lineStart = 0, lineW = 0, pos = 0;
        while (true) {
            int end = pos;
            while (end < n && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                // A tag skips two chars, so its code stays in the word even when it is a space.
                end += s.charAt(end) == TAG ? 2 : 1;
            }
            // The skip can pass n when a tag is the last char.
            end = Math.min(end, n);
            int wordW = width(s, pos, end);
            // The word does not fit: the line ends before the space in front of it
            if (pos > lineStart && lineW + wordW > width) {
                t[1 + 2 * count] = (short) lineStart;
                t[2 + 2 * count++] = (short) (pos - 1);
                lineStart = pos;
                lineW = 0;
            }
            lineW += wordW;
            if (end >= n) {
                break;
            }
            if (s.charAt(end) == '\n') {
                t[1 + 2 * count] = (short) lineStart;
                t[2 + 2 * count++] = (short) end;
                lineStart = end + 1;
                lineW = 0;
            } else {
                // A space only counts when another word follows on the same line.
                lineW += advance(' ');
            }
            pos = end + 1;
        }
        t[1 + 2 * count] = (short) lineStart;
        t[2 + 2 * count++] = (short) n;
        t[0] = (short) count;
        short[] lines = new short[1 + 2 * count];
        System.arraycopy(t, 0, lines, 0, lines.length);
        return lines;
    }

    String wrapText(String s, int width) {
        short[] lines = wrapLines(s, width);
        // One extra char per line is room for the '\n' put between lines.
        StringBuffer b = new StringBuffer(s.length() + lines[0]);
        for (int l = 0; l < lines[0]; l++) {
            if (l > 0) {
                b.append('\n');
            }
            // The spaces dropped at breaks are not restored.
            b.append(s.substring(lines[1 + 2 * l], lines[2 + 2 * l]));
        }
        return b.toString();
    }

    void measureText(String s, short[] lines) {
        if (lines == null) {
            lines = splitLines(s);
        }
        int w = 0;
        for (int l = 0; l < lines[0]; l++) {
            w = Math.max(w, width(s, lines[1 + 2 * l], lines[2 + 2 * l]));
        }
        textWidth = w;
        // This uses the same height rule as alignY; there is always at least one line.
        textHeight = lines[0] * (getLineHeight() + getLineSpacing()) - getLineSpacing();
    }
}
