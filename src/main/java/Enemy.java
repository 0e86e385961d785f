/**
 * Runs an enemy actor as a per-frame state machine: update() reads the hero, picks transitions
 * through setState(), and moves the enemy with tryMove() or sliding steps. setState() seeds each
 * state's timer in params[15] and other per-state values before it switches, so every transition
 * must go through it. The params array is shared by all methods: params[13] and params[14] hold
 * velocity, params[15] is a countdown in ms, and params[8] is the base animation index. Damage
 * enters state 100 through takeDamage(). From there the enemy recovers, or goes to 102 or 666 and
 * finally 104. updateAnimation() turns state, subState and the direction flags into a frame, and
 * syncAnimation() draws the result and the health bar.
 */
public final class Enemy extends Actor {

    /**
     * previousState is captured by setState(100) before state is overwritten; subState holds the
     * hit kind from takeDamage, or the death variant (1 or 2) read by states 104 and 666.
     */
    private int state, previousState, subState;
    /**
     * Direction flags saved from the last hit; state 100 pushes along them, and subState 4 also
     * takes its frame from them.
     */
    private int hitDirection = 0;
    /**
     * Facing as bit flags: updateHeading sets 8256 for params[13] > 128, 4112 for < -128, 2304 for
     * params[14] > 128, and 1028 for < -128.
     */
    private int direction = 0;
    /**
     * Angle in Game.getAngle units; canSee converts the difference to degrees as ×360/256.
     */
    private int heading = 0;
    /**
     * Speed chosen in the last full update; updateAnimation in state 5 picks run frames for 45 and
     * walk frames for any other nonzero value.
     */
    private int lastMoveSpeed = 0;
    /**
     * Screen y of the carrier released by hit kind 3; 0 means there is no fall to perform.
     */
    private int fallToY = 0;
    /**
     * While true, isBlocked uses Game.checkCollision(x, y, 1) instead of Game.isCollidingAt.
     */
    private boolean useSolidCheck = false;
    /**
     * Screen x and y that state 14 averages with the current cell.
     */
    private int[] targetPos = new int[2];
    /**
     * Copy of health shown by the bar; it is refreshed only during state 100, the only state in
     * which the bar is drawn.
     */
    int healthPoints;
    /**
     * Reset to 0 whenever a normal chase move succeeds or the state leaves 5.
     */
    private int lastSlideStep = 0;
    /**
     * Last values passed to setAnimation, so that updateAnimation calls it only when the frame or
     * flag changes.
     */
    private int animationId, animationFlag;

    /**
     * Builds an enemy, replaces its params with a fresh 30-slot array after setup, and inserts it
     * into layer 1. The list argument is not used here.
     */
    public static Actor spawn(int type, int list, int[] params) {
        Enemy enemy = new Enemy();
        enemy.setup(type, params);

        enemy.params = new int[30];
        insert(enemy, 1);
        return enemy;
    }

    /**
     * The check order matters: a frozen enemy in state 104 does nothing. When isVisible() is true
     * the animation still advances, but state logic, movement and drawing data are skipped.
     */
    final void update() {
        if (isFrozen() && state == 104)
            return;

        // Runs before the isVisible() return, so the sprite keeps animating even when the rest of
        // the update is skipped.
        advanceAnimation();

        if (isVisible())
            return;

        // While the hit reaction (state 100) runs, the health bar value tracks the health field.
        if (isHurt())
            healthPoints = health;

        // Default move speed is 22. Case 5 raises it to 45 when the player is more than 32 px away,
        // which makes updateAnimation pick the run frames in state 5.
        int moveSpeed = 22;
        Hero player = Game.hero;
        // This forces state 0 before the switch, so case 0 decides again in this same frame, even
        // for an enemy in a hit or death state.
        if (Game.hero.isDefeated())
            setState(0, -1);

        // While canAct() is false (a script is running without fast-forward, or flag 256 is set),
        // the enemy only follows its target and skips the state machine, animation and timer
        // updates below.
        if (!canAct()) {
            moveWithTarget();
            return;
        } else {
            // Each case only chooses the next state or sets velocity. The speed, animation,
            // params[26] and target follow-up after the switch run for every state.
            switch (state) {
                case 0:
                    // isDefeated is true once health has dropped to 0 or below, so an enemy at
                    // zero health goes straight to state 104.
                    if (isDefeated())
                        setState(104, -1);
                    else if (canSee(player)) {
                        // params[16] selects the first reaction on sighting: 0 goes to the timed
                        // state 9, and any other value goes straight to the chase state 5.
                        if (params[16] == 0)
                            setState(9, -1);
                        else
                            setState(5, -1);
                    }

                    break;

                case 1:
                    if (canSee(player))
                        setState(5, -1);

                    break;

                case 5:
                    // traceLine returning true means the line is blocked (see canSee), so state 9
                    // starts only with a clear line under mask 197.
                    if (Game.isNear(this, player, direction, 20, 8)) {
                        if (!Game.traceLine(getScreenX(), getScreenY(), player.getScreenX(), player.getScreenY(), null, true, 197)) {
                            setState(9, -1);
                        }
                        // Leaving here skips tryMove, so a nearby enemy stands still instead of
                        // walking into the player.
                        break;
                    } else {
                        // The x target is the midpoint between enemy and player, because >> binds
                        // looser than +: (player + enemy) / 2. For example, player 100 and enemy 60
                        // give 80.
                        moveTowardPoint(this, player.getScreenX() + getScreenX() >> 1, player.getScreenY(), 0);
                        if (Game.approxHypot(getScreenX() - player.getScreenX(), getScreenY() - player.getScreenY()) > 32)
                            moveSpeed = 45;
                        // Each mask has three set bits, so each test passes about 1 time in 8, and
                        // both together about 1 in 64 per frame.
                        if ((Game.random.nextInt() & 1041) == 1041 && (Game.random.nextInt() & 1042) == 1042) {
                            setState(12, -1);
                        }
                    }

                    // tryMove still runs in a frame that just switched to state 12. The `state !=
                    // 5` test then stops the sliding code from running for the new state.
                    if (tryMove(moveSpeed, -1) || state != 5) {
                        lastSlideStep = 0;
                        break;
                    }

                    // blocked: try to slide around the obstacle
                    int speedX = 0;
                    int speedY = 0;
                    if (params[13] > 0)
                        speedX = 1;
                    else if (params[13] < 0)
                        speedX = -1;
                    if (params[14] > 0)
                        speedY = 1;
                    else if (params[14] < 0)
                        speedY = -1;

                    // lastSlideStep holds the last slide step: ±1 for x, ±2 for y. The lastSlideStep +
                    // step != 0 tests stop the enemy from undoing the previous slide and
                    // oscillating.
                    int moveDir = lastSlideStep;
                    if (speedX > 0)
                        moveDir = 1;
                    else if (speedX < 0)
                        moveDir = -1;

                    // The slide steps one screen pixel per frame through setCellX or setCellY,
                    // instead of a fixed-point move.
                    int cellX = getScreenX();
                    int cellY = getScreenY();
                    // A slide along x is tried first, then one along y. Each is refused if it
                    // would reverse the previous slide.
                    if (speedX != 0 && !isBlocked(cellX + moveDir, cellY) && lastSlideStep + moveDir != 0) {
                        setCellX(cellX + moveDir);
                        lastSlideStep = moveDir;
                    } else if (speedY != 0 && !isBlocked(cellX, cellY + speedY) && lastSlideStep + speedY * 2 != 0) {
                        setCellY(cellY + speedY);
                        lastSlideStep = speedY * 2;
                    } else if (!isBlocked(cellX + moveDir, cellY) || isBlocked(cellX, cellY + moveDir)) {
                        if (speedY != 0 && !isBlocked(cellX - moveDir, cellY) && isBlocked(cellX, cellY + speedY)) {
                            setCellX(cellX - moveDir);
                            lastSlideStep = -speedY;
                        } else if (!isBlocked(cellX + moveDir, cellY) || isBlocked(cellX, cellY - moveDir)) {
                            if (speedY != 0 && !isBlocked(cellX + moveDir, cellY) && isBlocked(cellX, cellY + speedY)) {
                                setCellX(cellX + moveDir);
                                lastSlideStep = speedY;
                            }
                        } else {
                            setCellY(cellY - moveDir);
                            lastSlideStep = moveDir * -2;
                        }
                    } else {
                        setCellY(cellY + moveDir);
                        lastSlideStep = moveDir * 2;
                    }
                    break;

                case 9:
                    // The timer is seeded by setState(9). nextInt() can be negative, so % 3 gives
                    // -2..2 and the start value is -300, 0, 300, 600 or 900 ms. Values of 0 or
                    // less expire on the first frame.
                    params[15] -= Game.frameDelta;
                    // On expiry the enemy attacks (state 10) if the player is still near with a
                    // clear line, and otherwise goes to state 12.
                    if (params[15] <= 0) {
                        if (Game.isNear(this, player, direction, 20, 8) && !Game.traceLine(getScreenX(), getScreenY(), player.getScreenX(), player.getScreenY(), null, true, 197)) {
                            // This aims the velocity at the player's 8-pixel cell centre before
                            // attacking.
                            moveToTarget(this, player, 0);
                            params[15] = 0;
                            setState(10, -1);
                            break;
                        }

                        setState(12, -1);
                    } else if (!Game.isNear(this, player, direction, 20, 8))
                        setState(5, -1);

                    break;

                case 10:
                    // Game.isNear is tested twice here, so changing one copy alone leaves the
                    // other still in force.
                    if (Game.isNear(this, player, direction, 20, 8) && !Game.traceLine(getScreenX(), getScreenY(), player.getScreenX(), player.getScreenY(), null, true, 197) && Game.isNear(this, player, direction, 20, 8)) {
                        // The push direction keeps 4112 for that facing. Every other facing flag
                        // maps to 8256, and no facing maps to 0.
                        int dirFlags = direction;
                        int flags;
                        if ((dirFlags & 4112) != 0)
                            flags = 4112;
                        else if ((dirFlags & 8256) != 0)
                            flags = 8256;
                        else if ((dirFlags & 1028) != 0)
                            flags = 8256;
                        else if ((dirFlags & 2304) != 0)
                            flags = 8256;
                        else
                            flags = 0;

                        moveToTarget(this, player, 0);
                        // The grab and the push run on every update while the animation stays on
                        // frame 1, not just once. The push happens only within 4 px horizontally.
                        if (animator.frame == 1) {
                            if (player.state != 8)
                                player.startGrab(0, flags, 8);
                            if (Math.abs(player.getScreenX() - getScreenX()) <= 4)
                                tryMove(1280, flags);
                        }
                    }
                    // The attack ends when its animation finishes, whether or not the range test
                    // passed.
                    if (animator.isFinished())
                        setState(5, -1);
                    break;

                case 11:
                    // States 11 and 12 both wait for the timer to go negative and for the last
                    // animation frame. For state 11, % 2 * 500 starts the timer at -500, 0 or 500.
                    params[15] -= Game.frameDelta;
                    if (params[15] < 0 && animator.frame >= animator.sprite.getFrameCount(animator.animation) - 1)
                        setState(5, -1);
                    break;

                case 12:
                    params[15] -= Game.frameDelta;
                    if (params[15] < 0 && animator.frame >= animator.sprite.getFrameCount(animator.animation) - 1)
                        setState(5, -1);
                    break;

                case 13:
                    params[15] -= Game.frameDelta;
                    // Seeing the player wins over the timer. Otherwise state 13 settles back into
                    // state 1 once both the timer and the animation are done.
                    if (canSee(player))
                        setState(5, -1);
                    else if (params[15] < 0 && animator.frame >= animator.sprite.getFrameCount(animator.animation) - 1)
                        setState(1, -1);
                    break;

                case 14:
                    // Steps halfway to targetPos, using the same >> precedence as above, then
                    // returns to previousState, which is recorded on entry to state 100. Nothing
                    // in Enemy enters state 14.
                    setCellX(getScreenX() + targetPos[0] >> 1);
                    setCellY(getScreenY() + targetPos[1] >> 1);
                    setState(previousState, -1);
                    break;

                case 99:
                    if (subState == 0 && animator.isFinished())
                        subState = 1;
                    else if (subState == 1) {
                        // params[15] is 2000 on entry to state 99, so subState 1 lasts about two
                        // seconds before the chase resumes.
                        params[15] -= Game.frameDelta;
                        if (params[15] < 0)
                            setState(5, -1);
                    }
                    break;

                case 100:
                    // While the hit animation plays, subState picks the knockback. Kinds 5 and 1
                    // get none, and kinds 4 and 6 push only within their frame windows.
                    if (!animator.isFinished()) {
                        int flags;
                        if (subState == 4) {
                            if (animator.frame > 2 && animator.frame < 7) {
                                flags = 0;
                                // Kind 4 pushes against the x component of the hit: 4112 gives
                                // 8256 and 8256 gives 4112. A hit with only y flags gives 0, which
                                // tryMove turns into a zero move.
                                if ((hitDirection & 4112) != 0)
                                    flags = 8256;
                                else if ((hitDirection & 8256) != 0)
                                    flags = 4112;
                                tryMove(3072, flags);
                            }
                        } else if (subState == 3) {
                            // When a carrier is hit, fallToY holds its y. The enemy falls using
                            // the solid-tile check until it reaches that height.
                            if (fallToY != 0 && getScreenY() <= fallToY) {
                                useSolidCheck = true;
                                tryMove(3072, 2304);
                                tryMove(3840, hitDirection);
                                useSolidCheck = false;
                                if (animator.frame >= 5)
                                    setCellZ(0);
                            } else
                                tryMove(2304, hitDirection);
                        } else if (subState == 8)
                            tryMove(768, hitDirection);
                        else if (subState == 6) {
                            if (animator.frame >= 0 && animator.frame <= 5)
                                tryMove(1280, hitDirection);
                        } else if (subState != 5 && subState != 1)
                            tryMove(512, hitDirection);
                    } else if (!isDefeated()) {
                        if (subState == 4 || subState == 3 || subState == 8) {
                            if (params[15] < 0)
                                setState(103, -1);
                            params[15] -= Game.frameDelta;
                        } else if (subState == 7)
                            setState(99, -1);
                        else
                            setState(9, -1);
                    } else if (subState == 3)
                        startDying(1);
                    else if (subState == 4)
                        startDying(2);
                    else
                        setState(102, 0);
                    break;

                case 102:
                    // params[15] is 500 on entry. Both the animation and the timer must finish
                    // before the enemy recovers or dies.
                    params[15] -= Game.frameDelta;
                    if (animator.isFinished() && params[15] < 0)
                        if (!isDefeated())
                            setState(103, -1);
                        else
                            startDying(1);
                    break;

                case 103:
                    if (animator.isFinished())
                        setState(5, -1);
                    break;

                case 104:
                    // This flag is set again on every frame spent in state 104.
                    setFlag(64, true);
                    break;

                case 105:
                    if (canSee(player))
                        setState(5, -1);
                    break;

                case 666:
                    // The 2000 ms timer comes from setState(666). During the last 1000 ms flag 64
                    // toggles every frame, then state 104 follows.
                    params[15] -= Game.frameDelta;
                    if (params[15] <= 0)
                        setState(104, -1);
                    else if (params[15] < 1000)
                        setFlag(64, !hasFlag(64));
                    break;
            }

        }

        // Stored after the switch, so updateAnimation sees this frame's speed. The early returns
        // above leave the old value in place.
        lastMoveSpeed = moveSpeed;
        updateAnimation(true);
        // params[26] counts up in ms and is capped near 7000. It can overshoot the cap by one
        // frameDelta.
        if (params[26] < 7000)
            params[26] += Game.frameDelta;
        moveWithTarget();
    }

    /**
     * The first matching flag gives a multiplier of -1, 1, -2 or 2. For example, value 3072 with
     * flags 2304 gives 6144, which tryMove halves to 3072 for y.
     */
    private static int scaleByDirection(int value, int flags) {
        int direction = 0;
        if ((flags & 4112) != 0)
            direction = -1;
        else if ((flags & 8256) != 0)
            direction = 1;
        else if ((flags & 1028) != 0)
            direction = -2;
        else if ((flags & 2304) != 0)
            direction = 2;

        return direction * value;
    }

    /**
     * Ignored while a hit reaction is already in progress. The damage is subtracted from health,
     * which is clamped at 0, and added to params[19]. Hit kind 3 releases the carrier.
     */
    final boolean takeDamage(int hitKind, int direction, int damage) {
        // A second hit during the reaction returns false and changes nothing, not even params[19].
        if (100 == state)
            return false;
        health -= damage;
        if (health < 0)
            health = 0;
        // The full damage is counted even past zero: health 5 and damage 8 leave health at 0 but
        // add 8 to params[19].
        params[19] += damage;
        // Cleared on every hit, so only a kind-3 hit while attached to a target leaves a fall
        // height.
        fallToY = 0;
        if (hitKind == 3 && target != null) {
            fallToY = target.getScreenY();
            target = null;
        }

        subState = hitKind;
        hitDirection = direction;
        // setState records the current state as previousState before overwriting it with 100.
        setState(100, -1);
        return true;
    }

    /**
     * subStateValue picks the death frames: 1 gives base 16 and 2 gives base 18 in states 666 and
     * 104.
     */
    private boolean startDying(int subStateValue) {
        subState = subStateValue;
        setState(666, -1);
        return true;
    }

    /**
     * Movement is speed × params velocity per second, scaled by frameDelta in ms. A customDir other
     * than -1 instead gives a fixed push whose y part is halved. If the target spot is blocked and
     * the enemy is already inside a blocked cell, it snaps to the cell centre or to a free
     * neighbour on the 8-pixel grid.
     */
    private boolean tryMove(int speed, int customDir) {
        boolean success = false;
        int startX = posX;
        int startY = posY;
        // For example, frameDelta 50, speed 22 and params[13] 256 give 50*22*256/1000 = 281 after
        // truncation. Small velocities can truncate to 0.
        int moveX = Game.frameDelta * speed * params[13] / 1000;
        int moveY = Game.frameDelta * speed * params[14] / 1000;
        if (customDir != -1) {
            // The masks split the flags into an x group (4112 | 8256) and a y group (1028 | 2304).
            // These fixed pushes ignore frameDelta.
            moveX = scaleByDirection(speed, customDir & 12368);
            moveY = scaleByDirection(speed, customDir & 3332) / 2;
        }

        // Collision is tested at the destination after converting fixed-point position to screen
        // pixels.
        boolean blocked = isBlocked(Game.fromFixed(startX + moveX), Game.fromFixed(startY + moveY));
        if (!blocked) {
            setPos(startX + moveX, startY + moveY);
            success = true;
        } else if (isBlocked(getScreenX(), getScreenY())) {
            // This snaps to the centre of the enemy's 8-pixel cell: x 21 gives 2*8+4 = 20.
            int adjustedX = (getScreenX() / 8 << 3) + 4;
            int adjustedY = (getScreenY() / 8 << 3) + 4;
            if (!isBlocked(adjustedX, adjustedY)) {
                setCell(adjustedX, adjustedY);
                success = true;
            } else {
                // This scans the 3×3 block of cell centres 8 px apart around the snapped point, x
                // column by column and y from top to bottom.
                int startOffsetX = adjustedX - 8;
                int endOffsetX = adjustedX + 8;
                int startOffsetY = adjustedY - 8;
                int endOffsetY = adjustedY + 8;
                int x = startOffsetX;

                while (x <= endOffsetX) {
                    for (int y = startOffsetY; y <= endOffsetY; y += 8) {
                        if (!isBlocked(x, y)) {
                            setCell(x, y);
                            success = true;
                            break;
                        }
                    }

                    x += 8;
                }
            }
        }

        return success;
    }

    /**
     * This reverses the dirIndex mapping in updateAnimation for the four base frames (0→1028,
     * 1→4112, 2→2304, 3→8256). Any other offset falls back to 2304.
     */
    final int frameToDirection(int animation) {
        switch (animation - params[8]) {
            case 0:
                return 1028;
            case 1:
                return 4112;
            case 2:
                return 2304;
            case 3:
                return 8256;
            default:
                return 2304;
        }
    }

    /**
     * Facing is derived from the current animation, and velocity is cleared so that updateHeading
     * takes the heading from those facing flags.
     */
    public final void resetState() {
        direction = frameToDirection(animator.animation);
        params[13] = 0;
        params[14] = 0;
        updateHeading();
        setState(0, -1);
        updateAnimation(true);
    }

    final boolean isCharging() {
        return state == 102;
    }

    final boolean isDying() {
        return state == 666;
    }

    /**
     * True when health has dropped to 0 or below, or once the enemy is in state 104.
     */
    final boolean isDefeated() {
        // The state 104 check keeps an enemy counted as defeated even if health is changed after
        // it reaches 104.
        return health <= 0 || state == 104;
    }

    private boolean isHurt() {
        return state == 100;
    }

    final boolean canBeGrabbed() {
        // True only in states 0, 1 and 105, and only when params[0] is not 1.
        return !(state != 0 && state != 1 && state != 105 || params[0] == 1);
    }

    // true when the other actor is inside the view cone, in range and not behind a blocker
    private boolean canSee(Actor other) {
        if (Game.detectionDisabled)
            return false;
        if (other == null)
            return false;
        int angle = Game.getAngle(getScreenX(), getScreenY(), other.getScreenX(), other.getScreenY());
        // Because the absolute difference is taken, wraparound is handled by the >= 360 - range
        // test. For example, angle 250 and heading 10 give 240*360>>8 = 337, which passes a 30°
        // cone because 337 >= 330.
        int angleDiff = (Math.abs(angle - heading) * 360 >> 8) % 360;
        int detectionRangeInDegrees = params[23];
        int baseDistance = params[24];
        // The range is params[24] squared times 64. When the other actor is attached to (carried
        // by) a target, the cone widens to 80° and the range grows by 25/16, which is 1.25× in
        // distance.
        int followDistance = baseDistance * baseDistance << 6;
        if (other.target != null) {
            detectionRangeInDegrees = 80;
            followDistance = followDistance * 25 / 16;
        }

        return (angleDiff <= detectionRangeInDegrees || angleDiff >= 360 - detectionRangeInDegrees)
                && !(Game.distanceSquared(this, other) >= followDistance)
                && !Game.traceLine(getScreenX(), getScreenY(), other.getScreenX(), other.getScreenY(), null, true, 1);
    }

    private boolean isBlocked(int x, int y) {
        if (useSolidCheck)
            return Game.checkCollision(x, y, 1);
        else
            return Game.isCollidingAt(x, y);
    }

    final boolean isFree() {
        return !isBlocked(getScreenX(), getScreenY());
    }

    /**
     * Only 4112 gives index 0, and every other set flag gives 1. No flags also gives 0, so
     * directional animations come in pairs of frames.
     */
    private static int flagToIndex(int flags) {
        int index = 0;
        if ((flags & 4112) != 0)
            index = 0;
        else if ((flags & 8256) != 0)
            index = 1;
        else if ((flags & 1028) != 0)
            index = 1;
        else if ((flags & 2304) != 0)
            index = 1;
        return index;
    }

    final void setDirection(int dirFlags) {
        direction = dirFlags;
    }

    /**
     * This runs only when velocity is nonzero or the facing already holds a flag.
     */
    private void updateHeading() {
        // Velocity within ±128 on both axes leaves direction 0. x is tested first, so params[13] =
        // 200 and params[14] = 300 give 8256.
        if (params[13] != 0 || params[14] != 0) {
            direction = 0;
            if (params[13] > 128)
                direction |= 8256;
            else if (params[13] < -128)
                direction |= 4112;
            else if (params[14] > 128)
                direction |= 2304;
            else if (params[14] < -128)
                direction |= 1028;
        }

        // With zero velocity the heading comes from the facing flags. With no flag set, heading
        // keeps its old value.
        if (params[13] == 0 && params[14] == 0) {
            if ((direction & 4112) != 0)
                heading = Game.ANGLE_HALF;
            else if ((direction & 8256) != 0)
                heading = Game.ANGLE_FULL;
            else if ((direction & 1028) != 0)
                heading = Game.ANGLE_QUARTER;
            else if ((direction & 2304) != 0)
                heading = Game.ANGLE_THREE_QUARTER;
        } else
            heading = Game.getAngle(0, 0, params[13], params[14], false);
    }

    /**
     * The result is always 0. animFlag is 1 for states 10, 100, 102 and 103, and -1 for all
     * others.
     */
    private int updateAnimation(boolean force) {
        int dirIndex = 0;
        if ((direction & 4112) != 0)
            dirIndex = 1;
        else if ((direction & 8256) != 0)
            dirIndex = 3;
        else if ((direction & 1028) != 0)
            dirIndex = 0;
        else if ((direction & 2304) != 0)
            dirIndex = 2;

        // States not listed below keep the base frames 0..3 chosen by dirIndex.
        int animFrame = dirIndex;
        int animFlag = -1;
        switch (state) {
            case 1:
                animFrame = dirIndex + 4;
                break;

            case 3:
            case 4:
                animFrame = dirIndex + 20;
                break;

            case 5:
                if (lastMoveSpeed == 45)
                    animFrame = dirIndex + 20;
                else if (lastMoveSpeed != 0)
                    animFrame = 26 + flagToIndex(direction);
                break;

            case 7:
            case 9:
            case 12:
                animFrame = 24 + flagToIndex(direction);
                break;

            case 10:
                int idx1 = flagToIndex(direction);
                int offset1 = 0;
                // The attack variant chosen at random on entry to state 10 picks frame pair 28,
                // 30, 32 or 34.
                switch (params[17]) {
                    case 0:
                        offset1 = 28;
                        break;
                    case 1:
                        offset1 = 30;
                        break;
                    case 2:
                        offset1 = 32;
                        break;
                    case 3:
                        offset1 = 34;
                        break;
                }

                animFrame = idx1 + offset1;
                animFlag = 1;
                break;

            case 100:
                // idx1 and offset1 swap roles here: idx1 is the frame base and offset1 the pair
                // index. For example, subState 4 with hitDirection 8256 gives 39 + 1 = 40.
                offset1 = flagToIndex(direction);
                idx1 = 0;
                switch (subState) {
                    case 1:
                    case 11:
                        idx1 = 10;
                        break;
                    case 2:
                        idx1 = 8;
                        break;
                    case 3:
                        idx1 = 36;
                        break;
                    case 4:
                        idx1 = 39;
                        break;
                    default:
                        idx1 = 8;
                }

                if (subState == 4)
                    offset1 = flagToIndex(hitDirection);

                animFrame = idx1 + offset1;
                animFlag = 1;
                break;

            case 102:
                animFrame = 12 + flagToIndex(direction);
                animFlag = 1;
                break;

            case 103:
                animFrame = 14 + flagToIndex(direction);
                animFlag = 1;
                break;

            case 104:
                offset1 = 18;
                idx1 = flagToIndex(direction);
                switch (subState) {
                    case 1:
                        offset1 = 16;
                        break;
                    case 2:
                        offset1 = 18;
                        break;
                    default:
                        offset1 = 18;
                }

                animFrame = offset1 + idx1;
                break;

            case 666:
                offset1 = 0;
                idx1 = flagToIndex(direction);
                switch (subState) {
                    case 1:
                        offset1 = 16;
                        break;
                    case 2:
                        offset1 = 18;
                        break;
                }

                animFrame = idx1 + offset1;
                break;
        }

        // params[8] is the base frame for this enemy's sprite set. frameToDirection subtracts the
        // same base.
        animFrame += params[8];
        // Skipping setAnimation when nothing changed stops the running animation from restarting
        // every frame.
        if (animationId == animFrame && animationFlag == animFlag)
            return 0;
        else {
            setAnimation(animFrame, animFlag);
            animationId = animFrame;
            animationFlag = animFlag;
            return 0;
        }
    }

    private void moveToTarget(Actor mover, Actor goal, int i) {
        // This snaps the goal to its 8-pixel cell centre: x 37 gives 32 + 4 = 36.
        int targetX = (goal.getScreenX() >> 3 << 3) + 4;
        int targetY = (goal.getScreenY() >> 3 << 3) + 4;
        moveTowardPoint(mover, targetX, targetY, 0);
    }

    private void moveTowardPoint(Actor mover, int x, int y, int flags) {
        int[] delta = Game.normalizeVector(mover.getScreenX(), mover.getScreenY(), x, y, true);
        mover.params[13] = delta[0];
        mover.params[14] = delta[1];
        // A zero vector, such as when the enemy is already at the point, leaves heading and facing
        // unchanged.
        if (delta[0] != 0 || delta[1] != 0)
            updateHeading();
    }

    private void setState(int newState, int subStateValue) {
        // Timers and values are set before state is assigned, so case 100 reads the old state into
        // previousState.
        switch (newState) {
            case 5:
                params[27] = Hero.tickCounter;
                break;

            case 9:
                // The start value is -300, 0, 300, 600 or 900 ms, because nextInt() % 3 can be
                // negative. State 12 uses the same formula.
                params[15] = (Game.random.nextInt() % 3 + 1) * 300;
                break;

            case 10:
                // Always 0..3: Math.abs(Integer.MIN_VALUE) stays negative, but its % 4 is 0.
                params[17] = Math.abs(Game.random.nextInt()) % 4;
                break;

            case 11:
                params[15] = Game.random.nextInt() % 2 * 500;
                break;

            case 12:
                params[15] = (Game.random.nextInt() % 3 + 1) * 300;
                break;

            case 13:
                // This gives 0, 300 or 600 ms.
                params[15] = (Game.random.nextInt() % 2 + 1) * 300;
                break;

            case 99:
                params[15] = 2000;
                break;

            case 100:
                previousState = state;
                params[15] = 500;
                break;

            case 102:
                subState = subStateValue;
                params[15] = 500;
                Game.playSound(16);
                break;

            case 104:
                params[15] = 5000;
                break;

            // On death, FL_FROZEN is set and, if params[25] is positive, that id is created at the
            // enemy's position.
            case 666:
                params[15] = 2000;
                setFlag(FL_FROZEN, true);
                if (params[25] > 0)
                    create(params[25], getScreenX(), getScreenY());
                break;
        }

        state = newState;
        // Game.stats[3] increases on every call that enters 104, including the one from markDone.
        if (newState == 104)
            Game.stats[3] += 1;

    }

    final void markDone() {
        // The base cleanup runs first. After it, health is set to 0 and state 104 is entered,
        // which also applies the 104 bookkeeping.
        super.markDone();
        health = 0;
        setState(104, -1);
    }

    public final void syncAnimation() {
        // These early exits match update(), with an extra skip for foreground actors.
        if (isFrozen() && state == 104)
            return;
        if (isVisible())
            return;
        if (hasFlag(FL_FOREGROUND))
            return;

        updateScreenPos();
        animator.sprite.setPalette(0);
        animator.x = screenX;
        animator.y = screenY;
        animator.draw();
        Game.drawTileLayers(this);

        if (isHurt()) {
            int barX = screenX - 15;
            int barY = screenY - 35;
            // The fill width scales healthPoints against params[22] over 29 px. For example, 50 of
            // 100 gives 14 px inside the 30×4 outline, inset by 1 px.
            int barWidth = healthPoints * 29 / params[22];
            Game.screenGraphics.setColor(16777215);
            Game.screenGraphics.drawRect(barX, barY, 30, 4);
            Game.screenGraphics.setColor(10701353);
            Game.screenGraphics.fillRect(barX + 1, barY + 1, barWidth, 3);
        }
    }
}
