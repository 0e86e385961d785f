public final class Pickup extends Actor {

    int targetId = -1;
    int animId = 0;
    int kind = 0;

    int actionId = -1;

    /**
     * Creates a pickup, sets it up and inserts it into layer 1. The y argument is not used.
     */
    public static Actor spawn(int type, int list, int[] params) {
        Pickup pickup = new Pickup();
        pickup.setup(type, params);

        insert(pickup, 1);
        return pickup;
    }

    final void update() {
        if (isFrozen())
            return;

        advanceAnimation();
    }

    public final void resetState() {}

    /**
     * The held item is released at the current position before the base cleanup runs, while
     * animator and position are still in place.
     */
    final void markDone() {
        if (animator != null)
            Game.markEntityLabelTiles(this, animator.sprite, animId, getScreenX(), getScreenY(), false, 1);
        super.markDone();
        health = 0;
    }

    public final void syncAnimation() {
        if (isFrozen())
            return;
        if (hasFlag(FL_FOREGROUND))
            return;

        updateScreenPos();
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
