public final class Pickup extends Actor {

    int targetId = -1;
    int timer = 0;
    int frame = 0;

    int lastTargetId = -1;

    /**
     * Creates a pickup, sets it up and inserts it into layer 1. The y argument is not used.
     */
    public static Actor spawn(int x, int y, int[] params) {
        Pickup pickup = new Pickup();
        pickup.setup(x, params);

        insert(pickup, 1);
        return pickup;
    }

    final void update() {
        if (isFrozen())
            return;

        computeSpeed();
    }

    public final void tickState() {}

    /**
     * The held item is released at the current position before the base cleanup runs, while
     * animator and position are still in place.
     */
    final void markDone() {
        if (animator != null)
            Game.markEntityLabelTiles(this, animator.sprite, timer, getScreenX(), getScreenY(), false, 1);
        super.markDone();
        extra = 0;
    }

    public final void syncAnimation() {
        if (isFrozen())
            return;
        if (hasFlag(64))
            return;

        updateCell();
        // A pickup may have no animator. In that case nothing is drawn.
        if (animator != null) {
            AnimationState anim = animator;
            int drawX = screenX;
            int drawY = screenY;
            int x;
            AnimationState sameAnim;
            (sameAnim = anim).x = x = drawX;
            sameAnim.y = drawY;

            animator.draw();
            Game.drawTileLayers(this);
        }
    }
}
