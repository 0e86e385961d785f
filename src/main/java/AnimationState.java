import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation player (instance part) plus a static tile-layer engine.
 *
 * The player shows one animation of a SpriteFont at (x, y): play() starts it, advance(dt) moves
 * through its aframes, draw() paints the current aframe on Game.screenGraphics and isFinished()
 * tells when a finite loop count has ended (the last aframe then stays on screen).
 *
 * Layers 0..4 are grids of tiles; a tile is a frame of the layer's SpriteFont, drawn at its
 * cell's top-left corner. Per layer, layers[i] holds:
 * [0] palette (0 or -1 = keep the tile sprite's own palette), [1] origin anchor (only TOP is
 * handled), [2] width in tiles, [3] height in tiles, [4] width px, [5] height px,
 * [6] wrap X, [7] wrap Y (0 = no wrap), [8] camera x and [9] camera y the back buffer was drawn
 * with, [10] 1 while the back buffer is up to date, [11] 1 once the layer is built,
 * [12] camera x px, [13] camera y px.
 * Map data: cols * rows bytes, row-major (cell (tx, ty) at ty * cols + tx), one tile frame per
 * cell, 0xFF = empty. Flip data: the same layout, bit 1 = flip X, bit 2 = flip Y.
 * Each layer is drawn opaque: empty cells and cells outside the map are black.
 */
class AnimationState {
    private static final int LAYER_COUNT = 5;

    private static final int L_PALETTE = 0;
    private static final int L_ORIGIN = 1;
    private static final int L_COLS = 2;
    private static final int L_ROWS = 3;
    private static final int L_WIDTH = 4;
    private static final int L_HEIGHT = 5;
    private static final int L_WRAP_X = 6;
    private static final int L_WRAP_Y = 7;
    private static final int L_BUF_X = 8;
    private static final int L_BUF_Y = 9;
    private static final int L_BUF_VALID = 10;
    private static final int L_BUILT = 11;
    private static final int L_CAM_X = 12;
    private static final int L_CAM_Y = 13;

    SpriteFont sprite;
    int animation = -1;
    int frame;
    int x;
    int y;

    // Loops still to play, counting the current one; -1 = forever.
    private int loopsLeft;
    // Milliseconds spent on the current aframe.
    private int elapsed;
    private boolean finished = true;

    /**
     * Indexed by the L_ constants. clearSlot resets a whole row to zeros, so a cleared layer reads
     * as not built and as having no valid buffer.
     */
    static int[][] layers = new int[LAYER_COUNT][16];

    private static int viewWidth = 128;
    private static int viewHeight = 104;
    private static int tileWidth = 8;
    private static int tileHeight = 8;

    private static byte[][] maps = new byte[LAYER_COUNT][];
    private static byte[][] flips = new byte[LAYER_COUNT][];
    private static SpriteFont[] tileSprites = new SpriteFont[LAYER_COUNT];
    private static Image[] buffers = new Image[LAYER_COUNT];

    AnimationState() {
    }

    /**
     * A new sprite drops the current animation, so isFinished() stays true until play() is called.
     */
    void setSprite(SpriteFont s) {
        this.sprite = s;
        this.animation = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.finished = true;
    }

    /**
     * Starts anim unless it is already playing and has not finished. loops: n > 0 plays it n
     * times, -1 (or any value below 1) loops forever.
     */
    void play(int anim, int loops) {
        // This can be called every tick: it restarts only when the animation changes or has
        // finished, so a running one is not reset to its first aframe.
        if (anim != this.animation || this.isFinished()) {
            this.play(anim, loops, true);
        }
    }

    void play(int anim, int loops, boolean force) {
        // Without force this goes through the two-argument play. That comes back here with force
        // true, so the two calls end after one round.
        if (!force) {
            this.play(anim, loops);
            return;
        }
        this.animation = anim;
        this.frame = 0;
        this.elapsed = 0;
        // For example, loops 3 gives 3, while 0 or -5 gives -1 (forever).
        this.loopsLeft = loops > 0 ? loops : -1;
        // An animation with no aframes ends at once when its loop count is finite.
        this.finished = anim >= 0 && this.frameCount() <= 0 && this.loopsLeft > 0;
    }

    /**
     * Adds dtMs to the time of the current aframe and steps on each time it reaches the aframe's
     * duration. A duration of 0 steps exactly once per call.
     */
    void advance(int dtMs) {
        if (this.animation < 0 || this.finished) {
            return;
        }
        int count = this.frameCount();
        if (count <= 0) {
            return;
        }
        // The frame can be out of range after the sprite or its aframe count changed, so it starts
        // again at 0.
        if (this.frame >= count) {
            this.frame = 0;
        }
        int d = this.duration();
        // Elapsed time is dropped here, so a zero-length aframe never builds up time and skips at
        // most one aframe per call.
        if (d <= 0) {
            this.elapsed = 0;
            this.step(count);
            return;
        }
        // Leftover time carries over: with 100 ms aframes and dtMs 250, it steps twice and keeps
        // 50.
        this.elapsed += dtMs;
        while (!this.finished && this.elapsed >= d) {
            this.elapsed -= d;
            this.step(count);
            // Each aframe has its own duration, so it is read again after every step.
            d = this.duration();
            if (d <= 0) {
                // A zero-length aframe waits for the next call.
                this.elapsed = 0;
                break;
            }
        }
    }

    void draw() {
        if (this.sprite == null || this.animation < 0) {
            return;
        }
        // Only an aframe index inside the animation is drawn; otherwise nothing is painted.
        if (this.frame < this.sprite.getFrameCount(this.animation)) {
            this.sprite.drawFrame(Game.screenGraphics, this.animation, this.frame, this.x, this.y, 0, 0, 0);
        }
    }

    boolean isFinished() {
        return this.animation < 0 || this.finished;
    }

    private int frameCount() {
        return this.sprite == null ? 0 : this.sprite.getFrameCount(this.animation);
    }

    // Duration in ms of the current aframe, as the sprite data gives it.
    private int duration() {
        // Only reached after frameCount() > 0, which needs sprite to be non-null.
        return this.sprite.getFrameDuration(this.animation, this.frame);
    }

    // Moves to the next aframe; after the last one either wraps or ends the last loop.
    private void step(int count) {
        if (this.frame + 1 < count) {
            this.frame++;
            return;
        }
        // With -1 the count never reaches 0, so it loops forever. With 2, the first pass leaves 1
        // and wraps, and the second finishes on the last aframe.
        if (this.loopsLeft > 0 && --this.loopsLeft == 0) {
            this.finished = true;
            this.elapsed = 0;
            return;
        }
        this.frame = 0;
    }

    // ---- static tile-layer engine ----

    static void initLayers(int viewW, int viewH, int tileW, int tileH) {
        // This replaces every layer's state and back buffer. The tile size only affects layers
        // built after this call.
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW;
        tileHeight = tileH;
        layers = new int[LAYER_COUNT][16];
        maps = new byte[LAYER_COUNT][];
        flips = new byte[LAYER_COUNT][];
        tileSprites = new SpriteFont[LAYER_COUNT];
        buffers = new Image[LAYER_COUNT];
    }

    /**
     * Builds a layer. size = u16 cols, u16 rows (little-endian); map = cols * rows tile frames,
     * row-major, 0xFF = empty; flip = null or cols * rows flip flags (1 X, 2 Y).
     */
    static void buildLayer(int layer, byte[] size, byte[] map, byte[] flip, SpriteFont tiles,
            int palette, int origin, int wrapX, int wrapY) {
        // Clearing first drops the old back buffer and zeroes the valid flag, so prepare repaints
        // the rebuilt layer.
        clearSlot(layer);
        // Little-endian: the bytes 0x20 0x01 give 288 columns.
        int cols = (size[0] & 0xff) | ((size[1] & 0xff) << 8);
        int rows = (size[2] & 0xff) | ((size[3] & 0xff) << 8);
        int[] l = layers[layer];
        l[L_PALETTE] = palette;
        l[L_ORIGIN] = origin;
        l[L_COLS] = cols;
        l[L_ROWS] = rows;
        // Uses the tile size current at build time: 40 columns of 8 px give 320.
        l[L_WIDTH] = cols * tileWidth;
        l[L_HEIGHT] = rows * tileHeight;
        l[L_WRAP_X] = wrapX;
        l[L_WRAP_Y] = wrapY;
        l[L_BUILT] = 1;
        maps[layer] = map;
        flips[layer] = flip;
        tileSprites[layer] = tiles;
    }

    static void clearSlot(int layer) {
        maps[layer] = null;
        flips[layer] = null;
        tileSprites[layer] = null;
        buffers[layer] = null;
        int[] l = layers[layer];
        for (int i = 0; i < l.length; i++) {
            l[i] = 0;
        }
    }

    /** The map byte as a signed value (0xFF gives -1 = empty); -1 outside the map. */
    static int getTile(int layer, int tx, int ty) {
        int i = cellIndex(layer, tx, ty, maps[layer]);
        // The byte is sign-extended, so 0x80..0xFE also come out negative, and redraw skips every
        // negative tile.
        return i < 0 ? -1 : maps[layer][i];
    }

    static int getTileFlags(int layer, int tx, int ty) {
        int i = cellIndex(layer, tx, ty, flips[layer]);
        // Only the two flip bits are kept.
        return i < 0 ? 0 : flips[layer][i] & 3;
    }

    /**
     * This does not mark the buffer stale; prepare compares the camera with the position the
     * buffer was drawn at.
     */
    static void setScroll(int layer, int x, int y) {
        layers[layer][L_CAM_X] = x;
        layers[layer][L_CAM_Y] = y;
    }

    static int getScrollY(int layer) {
        return layers[layer][L_CAM_Y];
    }

    /** Redraws the layer's back buffer if the camera moved since it was last drawn. */
    static void prepare(Object unused, int layer) {
        int[] l = layers[layer];
        if (l[L_BUILT] == 0 || tileSprites[layer] == null) {
            return;
        }
        if (buffers[layer] == null) {
            buffers[layer] = Image.createImage(viewWidth, viewHeight);
            l[L_BUF_VALID] = 0;
        }
        // Only the camera is compared, so a change to the map array shows after the camera moves
        // or the layer is rebuilt.
        if (l[L_BUF_VALID] != 0 && l[L_BUF_X] == l[L_CAM_X] && l[L_BUF_Y] == l[L_CAM_Y]) {
            return;
        }
        redraw(layer, buffers[layer].getGraphics());
        l[L_BUF_X] = l[L_CAM_X];
        l[L_BUF_Y] = l[L_CAM_Y];
        l[L_BUF_VALID] = 1;
    }

    /** Draws the layer's view (viewWidth x viewHeight) with its top-left corner at x, y. */
    static void drawLayers(Graphics g, int x, int y, int layer) {
        // An unbuilt layer, or one without tiles, draws nothing.
        prepare(null, layer);
        if (buffers[layer] != null) {
            g.drawImage(buffers[layer], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Index of cell (tx, ty) in data, or -1 when outside the map or the data.
    private static int cellIndex(int layer, int tx, int ty, byte[] data) {
        int[] l = layers[layer];
        if (data == null || tx < 0 || ty < 0 || tx >= l[L_COLS] || ty >= l[L_ROWS]) {
            return -1;
        }
        int i = ty * l[L_COLS] + tx;
        // Map or flip data shorter than cols * rows counts as outside from that index on.
        return i < data.length ? i : -1;
    }

    // Draws every tile seen by the layer's camera into g (view-sized, origin at the view corner).
    private static void redraw(int layer, Graphics g) {
        int[] l = layers[layer];
        SpriteFont tiles = tileSprites[layer];
        g.setClip(0, 0, viewWidth, viewHeight);
        // Clearing to black is what leaves empty and off-map cells black.
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // The palette stays set on the SpriteFont after the redraw, including for other users of
        // the same sprite.
        if (l[L_PALETTE] > 0) {
            tiles.setPalette(l[L_PALETTE]);
        }
        int camX = l[L_CAM_X];
        int camY = l[L_CAM_Y];
        // Rounds down for negative cameras: camX -3 with 8 px tiles gives tx0 -1 and a first px of
        // -5.
        int tx0 = floorDiv(camX, tileWidth);
        int ty0 = floorDiv(camY, tileHeight);
        int ty = ty0;
        for (int py = ty0 * tileHeight - camY; py < viewHeight; py += tileHeight, ty++) {
            // With wrap, row -1 of a 13-row map reads row 12.
            int cy = l[L_WRAP_Y] != 0 ? wrap(ty, l[L_ROWS]) : ty;
            int tx = tx0;
            for (int px = tx0 * tileWidth - camX; px < viewWidth; px += tileWidth, tx++) {
                int cx = l[L_WRAP_X] != 0 ? wrap(tx, l[L_COLS]) : tx;
                int tile = getTile(layer, cx, cy);
                if (tile < 0) {
                    continue;
                }
                int flags = getTileFlags(layer, cx, cy);
                // A flipped frame mirrors about its draw point, so move it one tile along.
                int dx = (flags & 1) != 0 ? px + tileWidth : px;
                int dy = (flags & 2) != 0 ? py + tileHeight : py;
                tiles.drawFrame(g, tile, dx, dy, flags, 0, 0);
            }
        }
    }

    private static int floorDiv(int a, int b) {
        // Plain division rounds toward zero. Here -9 / 8 gives -((9 + 7) / 8) = -2, where plain
        // division gives -1.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    private static int wrap(int a, int n) {
        // An empty axis is left unwrapped; cellIndex then rejects the cell.
        if (n <= 0) {
            return a;
        }
        a %= n;
        // Java's % keeps the sign of the dividend: -1 % 13 is -1, which becomes 12.
        return a < 0 ? a + n : a;
    }
}
