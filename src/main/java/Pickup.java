public final class Pickup extends Actor {

    int targetId = -1;
    int animId = 0;
    int kind = 0;

    int actionId = -1;

    /**
     * Creates a pickup, sets it up and inserts it into list 1; the list argument is not used.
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
     * Unblocks the tiles under the sprite (mode 1) before the base cleanup runs, while animator
     * and position are still in place.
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
            animator.x = screenX;
            animator.y = screenY;

            animator.draw();
            Game.drawTileLayers(this);
        }
    }
}
