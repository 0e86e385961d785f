/**
 * Keeps game actors in two doubly linked lists, each ordered by a key built from depth, then Y,
 * then X, and drives their per-frame update and drawing. Each frame collectNearby copies the
 * actors near the camera into per-list scratch arrays. updateAll runs update on that snapshot and
 * then moves any actor whose position changed (flag 1) back into key order. sortAll quicksorts the
 * snapshot and draws each actor through syncAnimation; drawForeground draws the flag-64 actors
 * that syncAnimation skips. update gives each actorType its behaviour: ground items the hero picks
 * up, doors stepped through a state slot, hero-touched triggers, flag conditions on other actors
 * and level save points, and it ends by letting an actor follow a target.
 */
class Actor {
    /**
     * Number of valid leading entries in each row of sortedActors, rewritten by every
     * collectNearby; later slots are stale.
     */
    static int[] sortedCounts = new int[2];

    /**
     * Six slots filled by setTarget: X and Y offsets, X and Y ranges, then the target's last seen
     * posX and posY; null while nothing is followed.
     */
    int[] targetOffsets = null;
    /**
     * Per-type slots copied in by setParams; the same index means different things per actorType,
     * e.g. slot 6 is the door state or the item id.
     */
    int[] params = null;
    /**
     * Box as {x, y, width, height} with non-negative sizes, tested against the hero's
     * collisionBox.
     */
    int[] hitBox = null;

    /**
     * Box as {left, top, width, height} anchored at bottom centre; when present, markDone calls
     * Game.markEntityTiles for the actor.
     */
    int[] collisionBox = null;

    /**
     * Heads of the two lists, each kept in ascending sortKey order by insert; findById and
     * linkTargets search list 1 only.
     */
    static Actor[] lists = new Actor[2];
    Actor next;

    private Actor prev;
    /**
     * Index into lists of the list holding this actor, or -1 after unlink.
     */
    int listIndex = -1;

    /**
     * Selects the branch in update, syncAnimation and resetState; -1 removes the actor on its next
     * active update.
     */
    int actorType;

    int actorId;

    /**
     * Fixed-point world coordinates; change them through the setters so flag 1 is raised for
     * reordering.
     */
    int posX;
    int posY;

    /**
     * Fixed-point third coordinate; it is the most significant part of sortKey, so it outranks Y
     * and X in draw order.
     */
    private int depth;
    int screenX;
    int screenY;

    /**
     * Per-list scratch arrays of nearby actors; each starts with 50 slots and is replaced by a
     * doubled copy when it fills.
     */
    static Actor[][] sortedActors = new Actor[2][50];

    /**
     * Bits used here: 1 position changed since the last reorder, 2 trigger latch, 4 frozen, 8
     * tested by item, door and trigger code, 64 foreground, 256 makes canAct false and disables
     * fast-forward speed, 512 unsaved.
     */
    int flags;

    int tickCount = 0;

    /**
     * Created lazily by setSprite; null for actors without a sprite, and most drawing and door
     * code checks for that.
     */
    AnimationState animator;

    Actor target = null;

    /**
     * Set by markDone; update and syncAnimation then skip the actor, and followers drop it as
     * target.
     */
    static final int FL_FROZEN = 4;

    static final int FL_FOREGROUND = 64;

    static final int FL_UNSAVED = 512;

    /**
     * Door state slot: activate writes 0, deactivate 2, tryOpen 1 when starting from 2; in update
     * states 1 and 3 call activate and deactivate once the animation finishes.
     */
    static final int PARAM_DOOR_STATE = 6;

    static final int PARAM_OPEN_ANIM = 1;
    static final int PARAM_CLOSE_ANIM = 2;
    static final int PARAM_KEY_ITEM = 3;

    /**
     * Ground items from create hold -1 here, and both the pickup test and their drawing require
     * that value.
     */
    static final int PARAM_FILE_INDEX = 0;

    int health = 0;
    // Written as 0 by the enemy record, by the door record when autoPause is set, and by
    // trigger/condition records when autoPause is set and they have a sprite; never read.
    int nextFrame;

    private static final int TYPE_ZONE_LINK = 60;

    private static final int TYPE_CONDITION = 62;

    /**
     * Fills sortedActors with actors inside the camera window widened by 15360 on each side, over
     * a 32768 span; a list's array starts with room for 50 and doubles when more lie inside.
     */
    static void collectNearby() {
        // With the camera at (0, 0) an actor counts when both coordinates lie in -15360..48128
        // inclusive.
        for (int list = 0; list < Actor.lists.length; list++) {
            int count = 0;
            for (Actor actor = Actor.lists[list]; actor != null; actor = actor.next) {
                if ((actor.posX >= Game.cameraX - 15360 &&
                        actor.posY >= Game.cameraY - 15360 &&
                        actor.posX <= Game.cameraX + 32768 + 15360 &&
                        actor.posY <= Game.cameraY + 32768 + 15360)) {
                    // The 51st actor copies the 50-slot array into a 100-slot one, which is kept
                    // for later frames.
                    if (count == Actor.sortedActors[list].length) {
                        Actor[] grown = new Actor[count * 2];
                        System.arraycopy(Actor.sortedActors[list], 0, grown, 0, count);
                        Actor.sortedActors[list] = grown;
                    }
                    Actor.sortedActors[list][count++] = actor;
                }
            }
            Actor.sortedCounts[list] = count;
        }
    }

    static void updateAll() {
        // Updates run over the snapshot rather than the list, so update may unlink actors (types
        // -1 and 5) without breaking this loop.
        collectNearby();

        for (int list = 0; list < Actor.lists.length; list++) {
            for (int i = 0; i < Actor.sortedCounts[list]; i++) {
                Actor.sortedActors[list][i].update();
            }

            for (Actor a = Actor.lists[list]; a != null; a = a.next) {
                // Only actors that moved this frame and now break the order with a neighbour are
                // reinserted; insert walks from the list head to the new place.
                if (a.hasFlag(1) && ((a.next != null && a.sortKey() > a.next.sortKey()) || (a.prev != null && a.sortKey() < a.prev.sortKey()))) {
                    // unlink resets listIndex to -1, so the list number is saved for reinsertion.
                    int saved = a.listIndex;
                    a.unlink();
                    insert(a, saved);
                }

                // Clearing flag 1 here means the next frame only reorders actors that move again.
                a.setFlag(1, false);
            }
        }
    }

    /**
     * Draws the actors that a running scene keeps in front (flag 64), which the sorted pass skips.
     */
    static void drawForeground() {
        for (int list = 0; list < Actor.lists.length; list++) {
            for (int i = 0; i < Actor.sortedCounts[list]; i++) {
                Actor actor = Actor.sortedActors[list][i];
                if (actor.hasFlag(FL_FOREGROUND)) {
                    // syncAnimation returns at once on flag 64, so the flag is dropped for this
                    // draw and restored so the sorted pass keeps skipping the actor.
                    actor.setFlag(FL_FOREGROUND, false);
                    actor.syncAnimation();
                    actor.setFlag(FL_FOREGROUND, true);
                }
            }
        }
    }

    static void sortAll() {
        for (int list = 0; list < Actor.lists.length; list++) {
            quickSort(Actor.sortedActors[list], 0, Actor.sortedCounts[list] - 1);

            for (int i = 0; i < Actor.sortedCounts[list]; i++) {
                // Drawing in ascending key order means actors with higher keys are drawn later.
                Actor.sortedActors[list][i].syncAnimation();
            }
        }
    }

    /**
     * Never returns 0: an equal key gives 1 like a lower one, so quickSort's right scan stops on
     * equals and its left scan steps over them.
     */
    private int compareDepth(Actor other) {
        if (this.sortKey() > other.sortKey()) {
            return -1;
        }

        return 1;
    }

    /**
     * Sorts by ascending sortKey; it recurses into the left part and loops over the right part to
     * bound stack depth.
     */
    private static void quickSort(Actor[] actors, int l, int r) {
        while (true) {
            int i = l;
            int j = r;
            // The pivot is the leftmost element; its slot is the hole that the two scans fill in
            // turn.
            Actor x = actors[i];
            while (i < j) {
                while (actors[j].compareDepth(x) == -1 && i < j) {
                    j--;
                }

                actors[i] = actors[j];
                // Example with keys [5, 8, 2]: j stops on 2 giving [2, 8, 2], i stops on 8 giving
                // [2, 8, 8], j then meets i at 1 and the pivot fills it: [2, 5, 8].
                while (actors[i].compareDepth(x) == 1 && i < j) {
                    i++;
                }
                actors[j] = actors[i];
            }

            actors[i] = x;

            // Only the left part recurses; the right part continues the loop with l moved past the
            // pivot.
            if (i - 1 > l) {
                quickSort(actors, l, i - 1);
            }
            if (r > i + 1) {
                l = i + 1;
                continue;
            } else {
                return;
            }
        }
    }

    static void clearAll() {
        for (int list = 0; list < Actor.lists.length; list++) {
            // Slots 0 to 24 are cleared; the count reset below is what keeps every slot out of the
            // loops.
            for (int i = 0; i < 25; i++) {
                Actor.sortedActors[list][i] = null;
            }

            Actor.sortedCounts[list] = 0;
            // Each unlink moves the head to its successor, so the loop empties the list and leaves
            // every removed actor with listIndex -1 and null links.
            while (Actor.lists[list] != null) {
                Actor.lists[list].unlink();
            }
        }
    }

    /**
     * Inserts in ascending sortKey order into list number list and records it in listIndex.
     */
    static void insert(Actor actor, int list) {
        // The actor must not already be in a list; its links are overwritten without unlinking.
        actor.listIndex = list;
        Actor a = null;
        Actor b;
        // The >= test puts the new actor after all equal keys; a ends as the last actor before it
        // and b as the first larger one, or null at the end.
        for (b = Actor.lists[list]; b != null && actor.sortKey() >= b.sortKey(); b = b.next) {
            a = b;
        }
        actor.prev = a;
        actor.next = b;

        if (a == null) {
            Actor.lists[list] = actor;
        } else {
            a.next = actor;
        }

        if (b != null) {
            b.prev = actor;
        }
    }

    /**
     * Call only on a linked actor: with no prev it rewrites lists[listIndex], and index -1 is out
     * of range.
     */
    final void unlink() {
        if (this.prev != null) {
            this.prev.next = this.next;
        } else {
            Actor.lists[this.listIndex] = this.next;
        }

        if (this.next != null) {
            this.next.prev = this.prev;
        }

        this.listIndex = -1;
        this.next = null;
        this.prev = null;
    }

    // Draw order: depth first, then Y, then X (pixel coordinates packed into one key).
    private long sortKey() {
        // Example: depth 1, Y 2 and X 3 pixels give 2^40 + 2 * 2^20 + 3; X and Y each need to stay
        // in 0..2^20-1 so one field does not spill into the next.
        return ((long) Game.fromFixed(this.depth) << 40) + ((long) Game.fromFixed(this.posY) << 20) + Game.fromFixed(this.posX);
    }

    public void resetState() {
        // With an animator, type 60 plays the open animation once in state 0 and the close
        // animation once in any other state.
        switch (this.actorType) {
            case TYPE_ZONE_LINK:
                if (this.animator != null) {
                    if (this.params[PARAM_DOOR_STATE] == 0) {
                        this.setAnimation(this.params[PARAM_OPEN_ANIM], 1);
                    } else {
                        this.setAnimation(this.params[PARAM_CLOSE_ANIM], 1);
                    }
                }

                return;
        }
    }

    public final void setup(int type, int[] params) {
        // Any earlier flags, including frozen, are dropped.
        this.flags = 0;
        this.actorType = type;
        // params needs at least three entries: fixed-point X, Y and depth.
        this.setPosX(params[0]);
        this.setPosY(params[1]);
        this.setPosZ(params[2]);
        // Forced even when the setters saw no change, as with an all-zero position on a new actor.
        this.setFlag(1, true);
    }

    public final void setSprite(SpriteFont observer) {
        if (observer == null) {
            return;
        }
        // Made once and reused, so later calls only swap the sprite.
        if (this.animator == null) {
            this.animator = new AnimationState();
        }
        this.animator.setSprite(observer);
    }

    public final void setAnimation(int anim, int loops) {
        if (this.animator != null) {
            this.animator.play(anim, loops, true);
        }
    }

    public final void setCell(int x, int y) {
        this.setCellX(x);
        this.setCellY(y);
    }

    public final void setPos(int x, int y) {
        this.setPosX(x);
        this.setPosY(y);
    }

    final void setCellX(int cellX) {
        this.setPosX(Game.toFixed(cellX));
    }

    final void setCellY(int cellY) {
        this.setPosY(Game.toFixed(cellY));
    }

    final void setCellZ(int cellZ) {
        this.setPosZ(Game.toFixed(cellZ));
    }

    private void setPosX(int posX) {
        // Raised only on a real change, so updateAll reorders just the actors that moved.
        if (this.posX != posX) {
            this.setFlag(1, true);
        }

        this.posX = posX;
    }

    private void setPosY(int posY) {
        if (this.posY != posY) {
            this.setFlag(1, true);
        }

        this.posY = posY;
    }

    private void setPosZ(int posZ) {
        if (this.depth != posZ) {
            this.setFlag(1, true);
        }

        this.depth = posZ;
    }

    final void setHitBox(int x, int y, int w, int h) {
        // A negative size is made positive and the origin shifted by it: x 10, w -4 becomes x 14,
        // w 4.
        if (w < 0) {
            x -= w;
            w = -w;
        }

        if (h < 0) {
            y -= h;
            h = -h;
        }

        this.hitBox = new int[4];
        this.hitBox[0] = x;
        this.hitBox[1] = y;
        this.hitBox[2] = w;
        this.hitBox[3] = h;
    }

    final void setCollisionBox(int x, int y, int w, int h) {
        if (w < 0) {
            x -= w;
            w = -w;
        }

        if (h < 0) {
            y -= h;
            h = -h;
        }

        this.collisionBox = new int[4];
        // Example: x 0, y 0, w 16, h 24 gives {-8, -24, 16, 24}; an odd width rounds its half
        // down, w 5 putting the left edge 2 left of x.
        this.collisionBox[0] = x - w / 2;
        this.collisionBox[1] = y - h;
        this.collisionBox[2] = w;
        this.collisionBox[3] = h;
    }

    final void setParams(int[] src, int length) {
        // A fresh array each time; null src leaves every slot 0, otherwise src needs at least
        // length entries or System.arraycopy throws.
        this.params = new int[length];
        if (src != null) {
            System.arraycopy(src, 0, this.params, 0, length);
        }
    }

    final void setFlag(int flag, boolean set) {
        if (set) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    /**
     * World position in pixels; unlike screenX it has no camera offset.
     */
    final int getScreenX() {
        return Game.fromFixed(this.posX);
    }

    final int getScreenY() {
        return Game.fromFixed(this.posY);
    }

    final int getScreenZ() {
        return Game.fromFixed(this.depth);
    }

    /**
     * True when any bit of the mask is set, so hasFlag(-1) is true for any non-zero flags.
     */
    final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final int getHealth() {
        return this.health;
    }

    final boolean canAct() {
        // True only while Game.inputBlocked is set and flag 256 is clear; otherwise update skips
        // the type branches.
        return Game.inputBlocked && !this.hasFlag(256);
    }

    /**
     * Returns left, top, right, bottom in pixels from the current frame's box, or null with no
     * sprite or animation.
     */
    public final int[] getBounds() {
        if (this.animator == null || this.animator.sprite == null || this.animator.animation < 0) {
            return null;
        }

        int bounds[] = new int[4];
        int aframe = this.animator.frame;
        int anim = this.animator.animation;

        int offsetX = this.animator.sprite.getFrameX(anim, aframe);
        int offsetY = this.animator.sprite.getFrameY(anim, aframe);

        int frame = this.animator.sprite.getFrame(anim, aframe);
        int boxX = this.animator.sprite.getFrameBoxX(frame);
        int boxY = this.animator.sprite.getFrameBoxY(frame);

        int boxWidth = this.animator.sprite.getFrameWidth(frame);
        int boxHeight = this.animator.sprite.getFrameHeight(frame);

        // Example: X 100 pixels, box X -8, frame offset 2 and width 16 give left 94 and right 110.
        bounds[0] = Game.fromFixed(this.posX) + boxX + offsetX;
        bounds[1] = Game.fromFixed(this.posY) + boxY + offsetY;
        bounds[2] = bounds[0] + boxWidth;
        bounds[3] = bounds[1] + boxHeight;

        return bounds;
    }

    public static int mirrorFlags(int flags) {
        // Swaps group 0x1010 with 0x2040 and 0x404 with 0x900; any bit marks a group present and
        // it is replaced whole, so 0x10 becomes 0x2040, and with both groups of a pair set the
        // first test wins: 0x3050 becomes 0x2040.
        if ((flags & 0x1010) != 0) {
            flags = (flags & ~0x1010) | 0x2040;
        } else if ((flags & 0x2040) != 0) {
            flags = (flags & ~0x2040) | 0x1010;
        }

        if ((flags & 0x404) != 0) {
            flags = (flags & ~0x404) | 0x900;
        } else if ((flags & 0x900) != 0) {
            flags = (flags & ~0x900) | 0x404;
        }

        return flags;
    }

    void update() {
        // Frozen actors skip everything, including target following.
        if (this.hasFlag(FL_FROZEN)) {
            return;
        }

        this.advanceAnimation();
        // When canAct is false only the animation and target following run.
        if (!this.canAct()) {
            this.moveWithTarget();

            return;
        }

        switch (this.actorType) {
            // The actor leaves the list but still belongs to this frame's snapshot.
            case -1:
                this.unlink();
                break;
            case 5:
                // Needs an animator; the actor is removed once its animation finishes.
                if (this.animator.isFinished()) {
                    this.unlink();
                }
                break;
            case 16:
                if (!this.hasFlag(FL_FROZEN) && !this.isVisible()) {
                    // Pickup needs flag 8 set, slot 0 of -1 and item definition value 2 equal to 4
                    // for the item in slot 6; markDone then freezes the item so it counts once.
                    if (this.params[PARAM_FILE_INDEX] == -1 && Game.getItemDefValue(this.params[6], 2) == 4) {
                        if (this.isTouchedBy(Game.hero)) {
                            Game.hero.params[6]++;
                            Game.redrawFlags |= 2;

                            Game.stats[1]++;
                            Game.playSound(23);

                            this.markDone();
                        }
                    }
                }
                break;
            case TYPE_ZONE_LINK:
                if (!this.hasFlag(FL_FROZEN)) {
                    switch (this.params[PARAM_DOOR_STATE]) {
                        case 0:
                        case 2:
                            if (this.animator != null) {
                                this.setAnimation(this.animator.animation, 1);
                            }

                            if (this.params[PARAM_DOOR_STATE] == 0) {
                                // Entry needs state 0, an arrival point in slots 4 and 5, hero
                                // overlap and flag 8 set.
                                if (this.hasArrivalPoint() && this.collidesWith(Game.hero)) {
                                    if (!this.isVisible()) {
                                        Game.enterDoor(this);
                                    }
                                }
                            }

                            break;
                        case 1:
                            // States 1 and 3 need an animator and settle into 0 or 2 when its
                            // animation finishes.
                            if (this.animator.isFinished()) {
                                this.activate();
                            }

                            break;
                        case 3:
                            if (this.animator.isFinished()) {
                                this.deactivate();
                            }

                            break;
                    }
                }

                break;
            case 61:
                if (!this.isVisible()) {
                    if (Game.hero != null) {
                        if (Game.rectsIntersect(this.hitBox, this, Game.hero.collisionBox, Game.hero)) {
                            // Flag 2 latches on the first overlapping frame and clears when the
                            // hero leaves, so standing inside fires once; a zero in slot 6 makes
                            // it one-shot through markDone.
                            if (!this.hasFlag(2)) {
                                this.setFlag(2, true);
                                applyAction(this.params[1], this.params[2], this.params[3], this.params[4], this.params[5]);

                                if (this.params[6] == 0) {
                                    this.markDone();
                                }
                            }
                        } else if (this.hasFlag(2)) {
                            this.setFlag(2, false);
                        }
                    }
                }

                break;
            case TYPE_CONDITION:
                if (!this.isVisible()) {
                    // Passes when every linked actor that exists has the required flag state.
                    boolean ok = false;

                    // Slot 3 picks the test on the linked ids in slots 0 to 2: 0 needs flag 2 set,
                    // 1 needs it clear, 2 needs flag 4 set, other values need any flag set; if no
                    // id resolves, ok stays false and nothing fires.
                    for (int i = 0; i < 3; i++) {
                        Actor a = findById(this.params[i]);

                        if (a != null) {
                            int flag = -1;
                            ok = true;

                            switch (this.params[3]) {
                                case 0:
                                    flag = 2;
                                    ok = true;
                                    break;
                                case 1:
                                    flag = 2;
                                    ok = false;
                                    break;
                                case 2:
                                    flag = 4;
                                    ok = true;
                                    break;
                                default:
                                    break;
                            }

                            boolean has = a.hasFlag(flag);
                            // Slot 9 ends with the flags of the last actor checked, the failing
                            // one if any.
                            this.params[9] = a.flags;
                            if (has != ok) {
                                ok = false;
                                // This break leaves the for loop, since the switch has already
                                // ended.
                                break;
                            } else {
                                ok = true;
                            }
                        }
                    }

                    if (ok) {
                        applyAction(this.params[4], this.params[5], this.params[6], this.params[7], this.params[8]);
                        this.markDone();
                    }
                }

                break;
            case 65:
                if (!this.isVisible()) {
                    if (Game.hero != null) {
                        if (Game.rectsIntersect(this.hitBox, this, Game.hero.collisionBox, Game.hero)) {
                            // Same latch as type 61; markDone runs before slot 0 becomes
                            // Game.currentLevel and the game is saved.
                            if (!this.hasFlag(2)) {
                                this.setFlag(2, true);
                                this.markDone();

                                Game.currentLevel = this.params[0];
                                Game.saveGame();
                            }
                        } else if (this.hasFlag(2)) {
                            this.setFlag(2, false);
                        }
                    }
                }

                break;
        }

        // Runs after the type branch, even for an actor unlinked above.
        this.moveWithTarget();
    }

    final int advanceAnimation() {
        int speed;
        // Full frameDelta needs fastForward with flag 256 clear; otherwise 10/16 of it, e.g. 16
        // gives 10 and 5 gives 3.
        if (Game.fastForward && !this.hasFlag(256)) {
            speed = Game.frameDelta;
        } else {
            speed = Game.frameDelta * 10 / 16;
        }

        if (this.animator != null) {
            this.animator.advance(speed);
        }

        return speed;
    }

    void markDone() {
        if (this.collisionBox != null) {
            // Same tile call as activate; freezing then makes update and syncAnimation skip the
            // actor.
            Game.markEntityTiles(this, 1, false);
        }

        this.setFlag(FL_FROZEN, true);
    }

    final void hide() {
        // isVisible is the negation of flag 8, and several types act or draw only while it is set.
        this.setFlag(8, true);
    }

    final void show() {
        this.setFlag(8, false);
    }

    final boolean isHidden() {
        return this.hasFlag(8);
    }

    final boolean isVisible() {
        return !this.hasFlag(8);
    }

    final boolean isFrozen() {
        return this.hasFlag(FL_FROZEN);
    }

    public final void clearTarget(int unused) {
        // The argument is ignored; id -1 never resolves, so target and offsets are both cleared.
        this.setTarget(-1, 0, 0, 0, 0);
    }

    public final void setTarget(int actorId, int offsetX, int offsetY, int rangeX, int rangeY) {
        // An id of 0 or less, or one missing from list 1, clears any existing target.
        Actor target = findById(actorId);
        if (target == null) {
            this.target = null;

            this.targetOffsets = null;

            return;
        }

        this.target = target;

        if (this.targetOffsets == null) {
            this.targetOffsets = new int[6];
        }

        // Offsets are given in cells and scaled by 128/240 after conversion.
        this.targetOffsets[0] = (Game.toFixed(offsetX) << 7) / 240;
        this.targetOffsets[1] = (Game.toFixed(offsetY) << 7) / 240;
        this.targetOffsets[2] = (Game.toFixed(rangeX) << 7) / 240;
        this.targetOffsets[3] = (Game.toFixed(rangeY) << 7) / 240;

        // Recording the target's current position means the first moveWithTarget adds no delta.
        this.targetOffsets[4] = this.target.posX;
        this.targetOffsets[5] = this.target.posY;
    }

    public final void moveWithTarget() {
        if (this.target == null) {
            return;
        }

        // clearTarget nulls targetOffsets, so the check below returns without moving.
        if (this.target.hasFlag(FL_FROZEN)) {
            this.clearTarget(-1);
        }

        if (this.targetOffsets == null) {
            return;
        }

        // The actor is first carried by the target's movement since the last call, then clamped
        // into the box offset from the target.
        int dx = this.target.posX - this.targetOffsets[4];
        int dy = this.target.posY - this.targetOffsets[5];
        this.setPos(this.posX + dx, this.posY + dy);

        this.targetOffsets[4] = this.target.posX;
        this.targetOffsets[5] = this.target.posY;

        int minX = this.target.posX + this.targetOffsets[0];
        int maxX = minX + this.targetOffsets[2];
        // Example: target X 1000, offset -100, range 200 clamps X into 900..1100, so 1200 becomes
        // 1100; a negative range leaves maxX below minX and X becomes maxX.
        int x = Math.min(Math.max(minX, this.posX), maxX);

        int minY = this.target.posY + this.targetOffsets[1];
        int maxY = minY + this.targetOffsets[3];
        int y = Math.min(Math.max(minY, this.posY), maxY);

        this.setPos(x, y);
    }

    /**
     * Called after sortAll, so drawing is queued in ascending sortKey order.
     */
    public void syncAnimation() {
        if (this.hasFlag(FL_FROZEN)) {
            return;
        }

        if (this.hasFlag(FL_FOREGROUND)) {
            return;
        }

        this.updateScreenPos();

        switch (this.actorType) {
            case 5:
                // Type 5 draws without an animator check, so it needs a sprite.
                this.animator.sprite.setPalette(0);
                this.animator.x = this.screenX;
                this.animator.y = this.screenY;
                this.animator.draw();
                break;
            case 16:
                // Drawn only with flag 8 set and slot 0 of -1, the same state the pickup test
                // needs.
                if (!this.hasFlag(FL_FROZEN) && !this.isVisible()) {
                    if (this.params[PARAM_FILE_INDEX] == -1) {
                        this.animator.x = this.screenX;
                        this.animator.y = this.screenY;
                        this.animator.draw();
                    }
                }
                break;
            case TYPE_ZONE_LINK:
                // Type 60 draws whenever it has an animator, regardless of flag 8.
                if (this.animator != null) {
                    this.animator.sprite.setPalette(0);
                    this.animator.x = this.screenX;
                    this.animator.y = this.screenY;
                    this.animator.draw();
                }

                break;
            case 61:
                // Types 61, 62 and 65 draw only with flag 8 set.
                if (!this.isVisible()) {
                    if (this.animator != null) {
                        this.animator.sprite.setPalette(0);
                        this.animator.x = this.screenX;
                        this.animator.y = this.screenY;
                        this.animator.draw();
                    }
                }

                break;
            case TYPE_CONDITION:
                if (!this.isVisible()) {
                    if (this.animator != null) {
                        this.animator.sprite.setPalette(0);
                        this.animator.x = this.screenX;
                        this.animator.y = this.screenY;
                        this.animator.draw();
                    }
                }

                break;
            case 65:
                if (!this.isVisible()) {
                    if (this.animator != null) {
                        this.animator.sprite.setPalette(0);
                        this.animator.x = this.screenX;
                        this.animator.y = this.screenY;
                        this.animator.draw();
                    }
                }

                break;
        }

        // Runs for every actor that gets this far, whether or not a branch drew it.
        Game.drawTileLayers(this);
    }

    final void updateScreenPos() {
        // Subtracts layer 0 offsets, AnimationState.layers[0][12] here and getScrollY(0) below.
        this.screenX = Game.fromFixed(this.posX) - AnimationState.layers[0][12];
        // The world view is drawn 24 pixels down, below the top strip.
        this.screenY = Game.fromFixed(this.posY) - AnimationState.getScrollY(0) + 24;
    }

    static void applyAction(int sceneId, int eventId, int id1, int id2, int id3) {
        // Scene and saved event run first, then id1 gets flag 8 set, id2 has it cleared and id3 is
        // frozen; an id of 0 or less skips its step.
        Game.enterScene(Game.findScene(sceneId));
        Game.executeSavedEvent(Game.findSavedSequence(eventId));
        Actor actor = findById(id1);
        if (actor != null) {
            actor.setFlag(8, true);
        }

        actor = findById(id2);
        if (actor != null) {
            actor.setFlag(8, false);
        }

        actor = findById(id3);
        if (actor != null) {
            actor.markDone();
        }
    }

    final boolean hasArrivalPoint() {
        // Slots 4 and 5 both zero or negative mean the door has no arrival point.
        return !(this.params[4] <= 0 && this.params[5] <= 0);
    }

    final boolean collidesWith(Hero hero) {
        if ((hero == null) || (this.hitBox == null)) {
            return false;
        }

        // A door without an arrival point, with flag 8 set and in state 0, never collides.
        if (!this.hasArrivalPoint() && (this.hasFlag(8) && this.params[PARAM_DOOR_STATE] == 0)) {
            return false;
        }

        return Game.rectsIntersect(this.hitBox, this, hero.collisionBox, hero);
    }

    final void activate() {
        if (this.animator == null) {
            return;
        }

        this.setAnimation(this.params[PARAM_OPEN_ANIM], 1);
        this.params[PARAM_DOOR_STATE] = 0;
        // Tile marking passes 1 here and 0 in deactivate.
        Game.markEntityTiles(this, 1, false);
    }

    final void deactivate() {
        if (this.animator == null) {
            return;
        }

        this.setAnimation(this.params[PARAM_CLOSE_ANIM], 1);
        this.params[PARAM_DOOR_STATE] = 2;
        Game.markEntityTiles(this, 0, false);
    }

    /**
     * Flag 8 set means an unlocked door: when closed (state 2) it starts opening; otherwise the
     * hero's matching item slot decides between a dialog and a message.
     */
    final boolean tryOpen() {
        // Returns false only with flag 8 set and no animator; with flag 8 in any state but 2 it
        // just returns true.
        if (this.hasFlag(8)) {
            if (this.animator != null) {
                if (this.params[PARAM_DOOR_STATE] == 2) {
                    this.setAnimation(this.params[PARAM_OPEN_ANIM], 1);
                    this.params[PARAM_DOOR_STATE] = 1;
                    Game.playSound(17);
                }

                return true;
            }

            return false;
        }

        // Needs Game.hero set; a negative slot means the key item is missing.
        int slot = Game.hero.findItemSlot(this.params[PARAM_KEY_ITEM]);
        if (slot >= 0) {
            int required = Game.getItemDefValue(this.params[PARAM_KEY_ITEM], 3);
            // Message 27 with the message whose id is item definition value 3 of the key
            // substituted in.
            String message = Game.substituteArgs(Game.getMessage(27), Game.getMessage(required));
            Game.startPrompt(message, 2, this, slot);
        } else {
            // Slot 7 holds a notice id; a negative value falls back to notice 30.
            if (this.params[7] >= 0) {
                Game.showNotice(this.params[7], 5000);
            } else {
                Game.showNoticeById(30, 5000, true);
            }
        }

        return true;
    }

    public static Actor findById(int id) {
        // Ids of 0 or less give null, so items from create, with id 0, are never found.
        if (id <= 0) {
            return null;
        }

        // Only list 1 is searched; with duplicate ids the first in key order wins.
        for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            if (actor.actorId == id) {
                return actor;
            }
        }

        return null;
    }

    /**
     * Stores the current flags of each condition actor's three linked actors in slots 9 to 11.
     */
    public static void linkTargets() {
        for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            if (actor.actorType == TYPE_CONDITION) {
                // A slot whose id resolves to nothing keeps its old value.
                Actor t1 = findById(actor.params[0]);
                if (t1 != null) {
                    actor.params[9] = t1.flags;
                }

                Actor t2 = findById(actor.params[1]);
                if (t2 != null) {
                    actor.params[10] = t2.flags;
                }

                Actor t3 = findById(actor.params[2]);
                if (t3 != null) {
                    actor.params[11] = t3.flags;
                }
            }
        }
    }

    final boolean isTouchedBy(Hero hero) {
        // Requires flag 8 set and slot 0 of -1; getBounds then needs a sprite and animation.
        if (hero == null || this.isVisible()) {
            return false;
        }

        if (this.params[PARAM_FILE_INDEX] != -1) {
            return false;
        }

        int[] bounds = this.getBounds();
        // Converts to x, y, width, height, then keeps a quarter-height band 3/8 down: {10, 20, 42,
        // 60} becomes {10, 35, 32, 10}.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];

        bounds[1] += bounds[3] * 3 / 8;
        bounds[3] /= 4;
        return Game.rectsIntersect(bounds, null, hero.collisionBox, hero);
    }

    /**
     * Builds a ground item (flag 8 set, flagged unsaved) at cell x, y, with the item id in slot 6;
     * returns null for unknown items.
     */
    static Actor create(int itemId, int x, int y) {
        int[] info = Game.getItemDef(itemId);
        if (info == null) {
            return null;
        }

        // Cell X and Y become fixed point; depth is 0 and the actor joins list 1.
        int[] params = new int[]{Game.toFixed(x), Game.toFixed(y), 0};
        Actor actor = spawn(16, 1, params);
        actor.actorId = 0;
        actor.setSprite(Game.sprites[info[0]]);
        // Sprite index and animation come from slots 0 and 1 of the item definition.
        actor.setAnimation(info[1], -1);
        params = new int[9];
        params[PARAM_FILE_INDEX] = -1;
        params[1] = 0;
        params[2] = -1;
        params[3] = 0;
        params[4] = 0;
        params[5] = 0;
        params[6] = itemId;
        params[7] = 0;
        actor.setParams(params, 9);
        actor.setFlag(FL_UNSAVED, true);

        actor.setFlag(8, true);
        return actor;
    }

    public static Actor createAt(int type, int[] params) {
        return spawn(type, 1, params);
    }

    public static Actor spawn(int type, int list, int[] params) {
        Actor actor = new Actor();
        // setup must run before insert, which orders by the key built from the position setup
        // sets; the actor reaches sortedActors only at the next collectNearby.
        actor.setup(type, params);
        insert(actor, list);

        return actor;
    }
}
