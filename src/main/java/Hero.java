/**
 * Runs one player-controlled actor per frame. update reads direction input into the moveFlags
 * bits, calls scanNeighbors to find enemies, a portal, a usable object and a pickup, then steps a
 * state machine and finally moves by speed times frame time through moveBy's wall checks. setState
 * applies entry actions when the state or the move bits change, and on every call it recomputes
 * the speed and drives the attack combo. updateSprite turns state, phase and facing into an
 * animation number. The class also keeps a ten-slot item inventory, and the static sharedCache is
 * refilled by every scan, whichever instance runs it.
 */
public final class Hero extends Actor {
   /**
    * Current state: 0, 3, 5, 8, 9, 12, 13, 14, 100 and 103 are handled in update. Apart from
    * resetState, which writes it directly, it changes only through setState.
    */
   int state;
   /**
    * Sub-state of the current state: the attack combo uses 199 to 204 in state 8, and a hit uses 0
    * to 3 in state 100 (startGrab sets 0).
    */
   private int phase;
   /**
    * Attack phase to switch to when the current attack animation finishes; setState compares it
    * with phase.
    */
   private int queuedPhase;
   /**
    * When bit 1 is set, entering state 8 skips the combo and grab setup.
    */
   int flags2 = 0;
   /**
    * Milliseconds left in state 13. It is set to 500 on entry and reduced by frameDelta each
    * frame.
    */
   private int cooldown = -1;
   // The hero index (0 or 1) from the hero record.
   int kind = 0;
   /**
    * Shared across instances: grows by frameDelta while the hero has no speed and resets to 0
    * while it moves.
    */
   static int tickCounter = 0;
   /**
    * Milliseconds since the last attack phase change. It grows in setState until it passes 500,
    * and nextPhase continues a combo only while it is below 500.
    */
   private int idleTime = 0;
   // direction bits: 1028 up, 2304 down, 4112 left, 8256 right
   int moveFlags = 0;
   /**
    * Direction bits of the last grab, used to orient and push the hero while in state 100.
    */
   private int hitDirection = 0;
   /**
    * moveFlags as of the last state change. setState runs its entry actions when state or
    * moveFlags differ from the stored values.
    */
   private int lastMoveFlags = 0;
   /**
    * Speeds are magnitudes that setState clamps to zero or above. The sign comes from dirX and
    * dirY.
    */
   private int speedX = 0;
   private int speedY = 0;
   /**
    * Milliseconds spent walking in state 3. Entering state 3 resets it, and it stops growing once
    * past 800.
    */
   private int elapsed = 0;
   /**
    * Frame countdown for state 5; when it reaches zero the hero leaves state 5.
    */
   private int timer = 0;
   /**
    * Sign (+1 or -1) applied to each axis step in moveBy.
    */
   private int dirX = 1;
   private int dirY = 1;
   /**
    * Set by moveBy when a corner slide moved the hero on this slice.
    */
   private boolean nudged;
   /**
    * True when a live, visible enemy is within about 32 pixels. It is recomputed only while the
    * player controls the hero.
    */
   private boolean enemyNear = false;
   /**
    * First actor of type 60 touching the hero in the latest scan.
    */
   Actor portal = null;
   Pickup usableTarget = null;
   private Actor pickup = null;
   private Enemy grabbed = null;
   private Enemy unusedFocus = null;
   /**
    * Screen position the hero moves to for a grab attack: x, then y.
    */
   private int[] pendingPos = new int[2];
   private static boolean cacheFlag = false;
   /**
    * Enemies within attack reach and line of sight. Only the first nearbyCount entries are
    * current.
    */
   private Enemy[] nearby = new Enemy[10];
   private int nearbyCount = 0;
   private Actor[] reserved = new Actor[10];
   private int reservedCount = 0;
   private Actor[] recycled = new Actor[4];
   /**
    * Shared list of enemies inside a 128-pixel window from the view origin, refilled by each
    * scanNeighbors call; cacheCount is its length.
    */
   private static Actor[] sharedCache = new Actor[300];
   private static int cacheCount;
   /**
    * Frame and loop mode of the animation last started, so updateSprite restarts it only on a
    * change.
    */
   private int lastAnimation;
   private int lastLoop;
   /**
    * Last sprite direction: 1 is left and 3 is right. It starts at 3.
    */
   private int facing = 3;
   /**
    * Ten slots, each null or {itemId, amount}, created by initItems.
    */
   int[][] items;
   // Read from the hero's level record.
   int lives;
   int continues;

   /**
    * Builds the hero from its record data, then adds it to actor list 1 and returns it.
    */
   public static Actor spawn(int type, int list, int[] data) {
      Hero hero = new Hero();
      hero.setup(type, data);
      Actor.insert(hero, 1);
      return hero;
   }

   /**
    * Gates all input reading and commands: true only while the player is active and the game's
    * hero aims at the same target as this actor.
    */
   private boolean isTargetLocked() {
      if (!Game.playerActive) {
         return false;
      } else if (Game.hero != null) {
         return Game.hero.target == this.target;
      } else {
         return false;
      }
   }

   /**
    * True once health is 0 or below, or the hero is in state 14.
    */
   final boolean isDefeated() {
      if (this.health > 0 && this.state != 14) {
         return false;
      }

      return true;
   }

   final void update() {
      // A frozen hero neither animates nor moves nor reads input.
      if (this.isFrozen()) {
         return;
      }
      // The animator advances before any state test, so the isFinished checks below see this
      // frame's progress.
      if (this.animator != null) {
         this.animator.advance(150);
      }

      // While the hero cannot act, it only follows its target and skips input, states and its own
      // movement.
      if (!this.canAct()) {
         this.moveWithTarget();
         return;
      }
      // Both stay 0 without player control, so the states below see no direction input.
      int pressedDir = 0;
      int heldDir = 0;
      this.enemyNear = false;
      if (this.isTargetLocked()) {
         int pressed = 0;
         // Input codes 1, 7, 8 and 9 mean up; 2, 13, 14 and 15 mean down only if no up code is
         // pressed. Code 7 is also in the left list (3, 7, 10, 13), so it yields 1028|4112,
         // up-left.
         if ((!Game.isPressed(1) && !Game.isPressed(7) && !Game.isPressed(8) && !Game.isPressed(9))) {
            if (Game.isPressed(2) || Game.isPressed(13) || Game.isPressed(14) || Game.isPressed(15)) {
               pressed = 2304;
            }
         } else {
            pressed = 1028;
         }
         if ((!Game.isPressed(3) && !Game.isPressed(7) && !Game.isPressed(10) && !Game.isPressed(13))) {
            if (Game.isPressed(4) || Game.isPressed(9) || Game.isPressed(12) || Game.isPressed(15)) {
               pressed |= 8256;
            }
         } else {
            pressed |= 4112;
         }
         pressedDir = pressed;
         int held = 0;
         // Same mapping as above, for held rather than freshly pressed input.
         if ((!Game.isHeld(1) && !Game.isHeld(7) && !Game.isHeld(8) && !Game.isHeld(9))) {
            if (Game.isHeld(2) || Game.isHeld(13) || Game.isHeld(14) || Game.isHeld(15)) {
               held = 2304;
            }
         } else {
            held = 1028;
         }
         if ((!Game.isHeld(3) && !Game.isHeld(7) && !Game.isHeld(10) && !Game.isHeld(13))) {
            if (Game.isHeld(4) || Game.isHeld(9) || Game.isHeld(12) || Game.isHeld(15)) {
               held |= 8256;
            }
         } else {
            held |= 4112;
         }
         // A held direction counts only on frames with no fresh press: a tap turns the hero,
         // holding walks.
         if (pressed != 0) {
            heldDir = 0;
         } else {
            heldDir = held;
         }
         // Cleared so the scan can refill them; each test in scanNeighbors keeps only the first
         // match while its field is still null.
         this.portal = null;
         this.usableTarget = null;
         this.pickup = null;
         // Runs only under player control. It refills nearby, portal, usableTarget, pickup and
         // enemyNear before the state switch reads them. Without control, enemyNear stays false
         // for the frame.
         this.scanNeighbors(this.moveFlags, 24, 8);
      }

      // States 0, 5 and 9 end with a plain break and fall into the shared idle handling after the
      // switch; break idle skips it and goes straight to movement.
      idle: {
         switch (this.state) {
         case 0:
         case 9:
            break;
         // Walking: the elapsed time grows until it passes 800.
         case 3:
            if (this.elapsed <= 800) {
               this.elapsed += Game.frameDelta;
            }

            // Takes the held direction only if it does not hold both vertical bits (3332 = 1028|2304)
            // or both horizontal bits (12368 = 4112|8256) at once, together with the current
            // moveFlags. Otherwise the walk ends in state 5.
            if (heldDir != 0 && ((heldDir | this.moveFlags) & 3332 ^ 3332) != 0 && ((heldDir | this.moveFlags) & 12368 ^ 12368) != 0) {
               this.setMoveFlags(heldDir);
               this.setState(3);
               break idle;
            }
            this.setState(5);
            break idle;
         // Each frame lowers the timer by one; reaching zero ends the pause in state 9 if an enemy
         // is near, else state 0.
         case 5:
            if (this.timer > 0) {
               --this.timer;
               if (this.timer <= 0) {
                  if (!this.enemyNear) {
                     this.setState(0);
                  } else {
                     this.setState(9);
                  }
               }
            }
            break;
         // Calling setState(8) again each frame runs the attack step in its speed section: hits,
         // lunges and combo changes. Because that can queue and start a new phase first,
         // isFinished below ends the attack only when nothing was queued.
         case 8:
            this.setState(8);
            if (this.animator.isFinished()) {
               if (this.enemyNear) {
                  this.setState(9);
               } else {
                  this.setState(0);
               }
            }
            break idle;
         // Cautious walk near enemies. It uses the same valid-direction test as state 3, and it
         // falls back to a normal walk once no enemy is near.
         case 12:
            if (heldDir != 0 && ((heldDir | this.moveFlags) & 3332 ^ 3332) != 0 && ((heldDir | this.moveFlags) & 12368 ^ 12368) != 0) {
               this.setMoveFlags(heldDir);
               this.setState(12);
            } else {
               this.setState(9);
            }

            if (!this.enemyNear) {
               this.setState(3);
            }
            break idle;
         // Leaves the dying state for 14 only after the animation ends and the 500 ms cooldown
         // from entry has run out.
         case 13:
            this.cooldown -= Game.frameDelta;
            if (this.animator.isFinished() && this.cooldown < 0) {
               this.setState(14);
            }
            break idle;
         // While the hit animation runs, the hero faces the hit direction and, unless in phase 3,
         // is pushed 768 along x each frame. When it ends, facing returns to moveFlags.
         case 100:
            if (this.animator.isFinished()) {
               this.applyDirection(this.moveFlags);
               if (this.isDefeated()) {
                  // isDefeated is true once health is used up or the state is 14. Phase 3 goes
                  // straight to 14, and other phases pass through 13 first.
                  if (this.phase == 3) {
                     this.setState(14);
                  } else {
                     this.setState(13);
                  }
               } else {
                  this.setState(9);
               }
            } else {
               this.applyDirection(this.hitDirection);
               if (this.phase != 3) {
                  this.moveBy(this.hitDirection, 768, 0, 0);
               }
            }
            break idle;
         // When the pickup animation ends: sound 23, the item from params[6] is added with its def
         // field 5 as amount, the action from params 4, 5 and 3 runs, and the picked actor is
         // marked done.
         case 103:
            if (this.animator.isFinished()) {
               if (this.pickup != null) {
                  Game.playSound(23);
                  this.addItem(this.pickup.params[6], Game.getItemDefValue(this.pickup.params[6], 5), true);
                  Actor.applyAction(this.pickup.params[4], this.pickup.params[5], this.pickup.params[3], -1, -1);
                  this.pickup.markDone();
               }

               this.setState(0);
            }
            break idle;
         default:
            break idle;
         }

         // Shared idle handling: held input starts a walk (3), or a cautious walk (12) near
         // enemies. A fresh press only changes moveFlags, and setState(this.state) then runs the
         // entry actions because lastMoveFlags now differs.
         if (this.enemyNear) {
            this.setState(9);
         } else {
            this.setState(0);
         }

         if (heldDir != 0) {
            this.setMoveFlags(heldDir);
            if (!this.enemyNear) {
               this.setState(3);
            } else {
               this.setState(12);
            }
         } else if (pressedDir != 0) {
            this.setMoveFlags(pressedDir);
            this.setState(this.state);
         }

         // A portal that accepts tryOpen takes the command. Otherwise a usableTarget is tried,
         // and only if nothing consumed the command does the hero start a pickup (103) or an
         // attack (8).
         if (this.canCommand() && (this.portal == null || !this.portal.tryOpen())) {
            if (this.usableTarget != null && !this.usableTarget.isFrozen()) {
               boolean used;
               if (!this.usableTarget.isHidden()) {
                  int slot;
                  // An item the player already has a slot for is announced instead of
                  // probed. Using it consumes the command.
                  if (this.usableTarget.params[2] > 0 && this.usableTarget.params[2] < Game.itemDefs.length && (slot = Game.hero.findItemSlot(this.usableTarget.params[2])) >= 0) {
                     int nameIndex = Game.getItemDefValue(this.usableTarget.params[2], 3);
                     Game.startPrompt(Game.substituteArgs(Game.getMessage(27), Game.getMessage(nameIndex)), 2, this.usableTarget, slot);
                     used = true;
                  } else {
                     // Otherwise the target's own event from params[3] is queued. The use succeeds
                     // only if enqueueEvent returns 0 or more.
                     used = Game.enqueueEvent(this.usableTarget.params[3], -1, this.usableTarget.actorId, this.usableTarget.targetId) >= 0;
                  }
               } else {
                  used = false;
                  if (this.usableTarget.kind == 0 || this.usableTarget.kind == 1) {
                     if (this.usableTarget.actionId >= 0) {
                        used = Game.enqueueEvent(this.usableTarget.actionId, -1, this.usableTarget.actorId, this.usableTarget.targetId) >= 0;
                     }
                  } else if (this.usableTarget.kind == 3 && this.usableTarget.params[0] > 0) {
                     int sceneSlot = Game.findScene(this.usableTarget.actionId);
                     Game.enterScene(sceneSlot);
                     --this.usableTarget.params[0];
                     used = true;
                  }
               }

               // A consumed command ends the frame's logic before the pickup or attack below. An
               // unused target falls through to them.
               if (used) {
                  this.usableTarget = null;
                  break idle;
               }
            }

            if (this.pickup != null) {
               this.setState(103);
            } else {
               this.setState(8);
            }
         }
      }

      // tickCounter thus holds how long the hero has stood still.
      int delta = Game.frameDelta;
      if (this.speedX != 0 || this.speedY != 0) {
         tickCounter = 0;
      } else {
         tickCounter += delta;
      }

      // Distance is speed times frame time. The corner nudge is fromFixed(delta*9728/1000); for delta
      // 50 that is fromFixed(486).
      this.moveBy(this.moveFlags, this.speedX * delta, this.speedY * delta, Game.fromFixed(delta * 9728 / 1000));
      // Runs after the hero's own movement so it carries the hero along with its target.
      this.moveWithTarget();
   }

   public final void resetState() {
      // state is written directly first, so setState below counts as a change only if moveFlags
      // differs from the cleared lastMoveFlags. It zeroes speeds either way.
      this.state = 0;
      this.lastMoveFlags = 0;
      this.speedX = 0;
      this.speedY = 0;
      this.elapsed = 0;
      this.dirX = 1;
      this.dirY = 1;
      this.params[0] = 0;
      this.params[1] = 0;
      this.setState(this.state);
      // -1 matches no frame, so updateSprite always restarts the animation here.
      this.lastAnimation = -1;
      this.updateSprite();
   }

   /**
    * A grab is refused while already held (100) or once isDefeated is true. It costs 8 of health,
    * floored at 0, except in godMode.
    */
   final boolean startGrab(int hitKind, int direction, int hitForce) {
      if (100 == this.state) {
         return false;
      } else if (this.isDefeated()) {
         return false;
      } else {
         int damage = 8;
         if (!Game.godMode) {
            // The health display is flagged for redraw only when health really changes.
            Game.redrawFlags |= 2;
            this.health -= damage;
            if (this.health < 0) {
               this.health = 0;
            }
         }

         // Phase 0 selects sprite base 36 in updateSprite. setState does not read hitDirection, so
         // storing it afterwards is enough for update's state 100.
         this.phase = 0;
         this.setState(100);
         this.hitDirection = direction;
         return true;
      }
   }

   private boolean moveBy(int flags, int distX, int distY, int nudge) {
      // Distances are fixed-point like posX. Directions come from dirX and dirY; flags only choose
      // which snapping and slide tests apply. A distance of 0 or less on both axes skips the loop.
      int remainingX = distX;
      int remainingY = distY;
      this.nudged = false;
      int stepX;
      int stepY;

      // Moves in slices of at most 1024 per axis, so a long frame cannot skip over a wall. It
      // returns false on the first slice that ends inside a wall, after pulling back or sliding.
      // It returns true if the whole distance is used without that happening, including zero
      // distance or noClip.
      for (; remainingX > 0 || remainingY > 0; remainingX -= stepX, remainingY -= stepY) {
         // The cell is taken before this slice's step, so the snaps and slides return to the last
         // free position. Example: distX 2500 gives slices of 1024, 1024 and 452.
         int cellX = Game.fromFixed(this.posX);
         int cellY = Game.fromFixed(this.posY);
         stepX = remainingX > 1024 ? 1024 : remainingX;
         stepY = remainingY > 1024 ? 1024 : remainingY;
         this.setPos(this.posX + stepX * this.dirX, this.posY + stepY * this.dirY);
         // snap the previous cell to the centre of its 8-pixel tile on the moving axis
         if ((flags & 1028) != 0) {
            // Example: cellY 13 gives (13>>3)<<3 = 8, plus 4 = 12.
            cellY = ((cellY >> 3) << 3) + 4;
         }

         if ((flags & 2304) != 0) {
            cellY = ((cellY >> 3) << 3) + 4;
         }

         if ((flags & 4112) != 0) {
            cellX = ((cellX >> 3) << 3) + 4;
         }

         if ((flags & 8256) != 0) {
            cellX = ((cellX >> 3) << 3) + 4;
         }

         if (!Game.noClip) {
            // Collision is tested at the new screen position after the slice.
            if (Game.isCollidingAt(this.getScreenX(), this.getScreenY())) {
               // When moving sideways, if only the off-axis offset is blocking, snapping y to the
               // tile centre clears it and the move stops there.
               if ((flags & 12368) != 0 && !Game.isCollidingAt(this.getScreenX(), cellY)) {
                  this.setCellY(cellY);
                  return false;
               }

               // Vertical counterpart: when moving up or down, snapping x to the tile centre is
               // tried.
               if ((flags & 3332) != 0 && !Game.isCollidingAt(cellX, this.getScreenY())) {
                  this.setCellX(cellX);
                  return false;
               }

               // try to slide around a corner
               if ((flags & 3332) != 0) {
                  // Probe distances to the tiles on either side. For cellX 13: gapRight = |8 - (9
                  // - 8)| = 7 and gapLeft = |17 - 16| = 1, so x 20 and x 12 are tested.
                  int gapRight = Math.abs(8 - (cellX - 4 - (((cellX - 4) >> 3) << 3)));
                  int gapLeft = Math.abs(cellX + 4 - (((cellX + 4) >> 3) << 3));
                  if (gapRight == 0) {
                     gapRight = 4;
                  }

                  // If one side of the corner is free, the hero is nudged toward the free side by
                  // the frame's nudge and nudged is set, which keeps the plain cell snap below from
                  // undoing the slide.
                  if (!Game.isCollidingAt(cellX + gapRight, this.getScreenY())) {
                     this.setCell(cellX + nudge, cellY);
                     this.nudged = true;
                  } else if (!Game.isCollidingAt(cellX - gapLeft, this.getScreenY())) {
                     this.setCell(cellX - nudge, cellY);
                     this.nudged = true;
                  }
               }

               if ((flags & 12368) != 0) {
                  // Same probes on the y axis, for horizontal movement; the hero is nudged down
                  // first if that side is free.
                  int gapUp = Math.abs(cellY + 4 - (((cellY + 4) >> 3) << 3));
                  int gapDown = Math.abs(8 - (cellY - 4 - (((cellY - 4) >> 3) << 3)));
                  if (!Game.isCollidingAt(this.getScreenX(), cellY + gapDown)) {
                     this.setCell(cellX, cellY + nudge);
                     this.nudged = true;
                  } else if (!Game.isCollidingAt(this.getScreenX(), cellY - gapUp)) {
                     this.setCell(cellX, cellY - nudge);
                     this.nudged = true;
                  }
               }

               if (!this.nudged) {
                  this.setCell(cellX, cellY);
               }

               // Any blocked slice stops the movement for this frame.
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Left takes priority over right and up over down. An axis with no bit keeps its previous sign.
    */
   private void setMoveFlags(int flags) {
      this.moveFlags = flags;
      if ((this.moveFlags & 4112) != 0) {
         this.dirX = -1;
      } else if ((this.moveFlags & 8256) != 0) {
         this.dirX = 1;
      }

      if ((this.moveFlags & 1028) != 0) {
         this.dirY = -1;
      } else if ((this.moveFlags & 2304) != 0) {
         this.dirY = 1;
      }

   }

   /**
    * Resets the nearby, reserved and shared cache counts, then refills nearby and the cache
    * (reserved is never refilled). Phase 202 of an attack widens the strike reach to 35.
    */
   private void scanNeighbors(int flags, int reach, int width) {
      this.nearbyCount = 0;
      this.reservedCount = 0;
      cacheCount = 0;
      // View origin used for the 128-pixel cache window: x from layer 0 field 12, y from the
      // layer's scroll.
      int viewX = AnimationState.layers[0][12];
      int viewY = AnimationState.getScrollY(0);
      if (this.state == 8 && this.phase == 202) {
         reach = 35;
      }

      for (int layer = 0; layer < 2; ++layer) {
         for (int index = 0; index < Actor.sortedCounts[layer]; ++index) {
            Actor actor = Actor.sortedActors[layer][index];
            if (!actor.isFrozen()) {
               if (actor.actorType == 12) {
                  Enemy enemy = (Enemy) actor;
                  // Only live, idle, free and visible enemies are considered.
                  if (!enemy.isDefeated() && !enemy.isDying() && !enemy.isCharging() && enemy.isFree() && enemy.isHidden()) {
                     // The window is open at both ends: an enemy exactly at the view origin or 128
                     // away is not cached.
                     if (enemy.getScreenX() - viewX < 128 && enemy.getScreenX() - viewX > 0 && enemy.getScreenY() - viewY < 128 && enemy.getScreenY() - viewY > 0) {
                        sharedCache[cacheCount++] = enemy;
                     }

                     // Measured in any direction, unlike the facing-based reach below.
                     if (Game.approxHypot(this.getScreenX() - enemy.getScreenX(), this.getScreenY() - enemy.getScreenY()) <= 32) {
                        this.enemyNear = true;
                     }

                     // Kept for attacks if within reach along the facing flags and with nothing
                     // blocking traceLine between the two.
                     if (Game.isNear(this, enemy, flags, reach, 8) && !Game.traceLine(this.getScreenX(), this.getScreenY(), enemy.getScreenX(), enemy.getScreenY(), null, true, 197)) {
                        this.nearby[this.nearbyCount] = enemy;
                        ++this.nearbyCount;
                     }
                  }
               } else if (this.portal == null && actor.actorType == 60 && actor.collidesWith(this)) {
                  this.portal = actor;
               } else {
                  if (this.usableTarget == null && actor.actorType == 11) {
                     Pickup candidate = (Pickup) actor;
                     boolean reachable;
                     // A visible object counts on hitbox overlap. A hidden one counts only if it
                     // has an action: actionId of 0 or more for kinds 0 and 1, above 0 for kind 3.
                     if (candidate.hitBox == null) {
                        reachable = false;
                     } else if (!candidate.isHidden()) {
                        reachable = Game.rectsIntersect(candidate.hitBox, candidate, this.collisionBox, this);
                     } else if (candidate.actionId >= 0 && (candidate.kind == 0 || candidate.kind == 1) || candidate.actionId > 0 && candidate.kind == 3) {
                        reachable = Game.rectsIntersect(candidate.hitBox, candidate, this.collisionBox, this);
                     } else {
                        reachable = false;
                     }

                     if (reachable) {
                        this.usableTarget = candidate;
                        // Once the actor is taken as usableTarget, continue skips the pickup test for
                        // the same actor.
                        continue;
                     }
                  }

                  // The first actor of type 16 that is in line of sight, whose item kind is not 4,
                  // and whose isTouchedBy accepts the hero becomes the pickup.
                  if (this.pickup == null && actor.actorType == 16 && !Game.traceLine(this.getScreenX(), this.getScreenY(), actor.getScreenX(), actor.getScreenY(), null, true, 69) && Game.getItemDefValue(actor.params[6], 2) != 4 && actor.isTouchedBy(this)) {
                     this.pickup = actor;
                  }
               }
            }
         }
      }

   }

   /**
    * Reduces the bits to one horizontal side. Left wins; right, up and down all map to right; 0
    * gives 0.
    */
   private static int facingMask(int flags) {
      int mask = 0;
      if ((flags & 4112) != 0) {
         mask = 4112;
      } else if ((flags & 8256) != 0) {
         mask = 8256;
      } else if ((flags & 1028) != 0) {
         mask = 8256;
      } else if ((flags & 2304) != 0) {
         mask = 8256;
      }

      return mask;
   }

   /**
    * Same sign rule as setMoveFlags without storing the flags. The result is always 0.
    */
   private int applyDirection(int flags) {
      if ((flags & 4112) != 0) {
         this.dirX = -1;
      } else if ((flags & 8256) != 0) {
         this.dirX = 1;
      }

      if ((flags & 1028) != 0) {
         this.dirY = -1;
      } else if ((flags & 2304) != 0) {
         this.dirY = 1;
      }

      return 0;
   }

   /**
    * Combo order is 200, 201, 202 and then back to 200. Any other phase, or no enemy in reach, or
    * idleTime of 500 or more, restarts at 200.
    */
   private int nextPhase(int current) {
      int next = 200;
      int count = this.nearbyCount;
      if (current == 201) {
         // From 201 the rescan uses the wider reach 35. The count is restored, but the nearby
         // entries, enemyNear and the shared cache now come from this rescan.
         int savedCount = this.nearbyCount;
         this.scanNeighbors(this.moveFlags, 35, 8);
         count = this.nearbyCount;
         this.nearbyCount = savedCount;
      }

      if (count > 0 && this.idleTime < 500) {
         switch (current) {
         case 200:
            next = 201;
            break;
         case 201:
            next = 202;
         }
      }

      return next;
   }

   private static void hitEnemy(Enemy enemy, int hitKind, int direction, int damage) {
      enemy.takeDamage(hitKind, direction, damage);
   }

   /**
    * Every phase change goes through here, so the feedback choice stays in one place.
    */
   private void setPhase(int newPhase) {
      this.phase = newPhase;
      // Combo phases 200..203 skip the feedback. Every other phase triggers it.
      if (newPhase < 200 || newPhase > 203) {
         Game.vibrate();
      }

   }

   final void setState(int newState) {
      // Entry actions run only when the state or the move bits changed since the last change.
      if (this.state != newState || this.lastMoveFlags != this.moveFlags) {
         switch (newState) {
         case 3:
            // Re-entering walk with new flags keeps elapsed; only a real switch into state 3
            // resets it.
            if (newState != this.state) {
               this.elapsed = 0;
            }
            break;
         case 8:
            if ((this.flags2 & 1) == 0) {
               this.setPhase(this.nextPhase(this.phase));
               this.queuedPhase = this.phase;
               this.idleTime = 0;
               // A grab needs exactly one enemy in reach 24. The hero takes a spot 5 pixels from
               // it: facing left (mask 4112) with the enemy at x 100 gives grabX 105, the enemy's
               // right side.
               if (this.nearbyCount == 1 && Game.isNear(this, this.nearby[0], this.moveFlags, 24, 8) && this.nearby[0].canBeGrabbed()) {
                  this.grabbed = this.nearby[0];
                  int mask = facingMask(this.moveFlags);
                  int grabX = this.grabbed.getScreenX();
                  int grabY = this.grabbed.getScreenY();
                  if ((mask & 4112) != 0) {
                     grabX += 5;
                  } else if ((mask & 8256) != 0) {
                     grabX -= 5;
                  }

                  this.pendingPos[0] = grabX;
                  this.pendingPos[1] = grabY;
                  // Already on the spot: the grab strike (204) starts at once; otherwise phase 199
                  // approaches first.
                  if (this.getScreenX() - grabX == 0 && this.getScreenY() - grabY == 0) {
                     this.setPhase(204);
                     this.queuedPhase = 204;
                     break;
                  }

                  this.setPhase(199);
                  this.queuedPhase = this.phase;
                  break;
               }
            }
            break;
         case 13:
            this.cooldown = 500;
            break;
         case 14:
            // Entering the final state starts the screen transition only if the current animation
            // has already ended.
            if (this.animator.isFinished()) {
               Game.startTransition(Integer.MAX_VALUE, 2, 0);
            }
            break;
         default:
            break;
         }

         this.state = newState;
         this.updateSprite();
         // State 4 leaves lastMoveFlags alone, so the next call with the same flags still counts as a
         // change.
         if (this.state != 4) {
            this.lastMoveFlags = this.moveFlags;
         }
      }

      // This part runs on every call. Moving on both axes lowers the step to 13 and the cap to 17
      // per axis.
      int accelX = 20;
      int accelY = 20;
      int maxX = 26;
      int maxY = 26;
      if ((this.moveFlags & 3332) != 0 && (this.moveFlags & 12368) != 0) {
         accelY = accelX = 13;
         maxY = maxX = 17;
      }

      int deltaX = 0;
      int deltaY = 0;
      int limitX = 0;
      int limitY = 0;
      switch (this.state) {
      // Axes with a direction bit gain accel per call up to the cap (0, 20, 26 to the right); axes
      // without one are cancelled to 0.
      case 3:
         limitX = maxX;
         limitY = maxY;
         if ((this.moveFlags & 12368) != 0) {
            deltaX = accelX;
         } else {
            deltaX = -this.speedX;
         }

         if ((this.moveFlags & 3332) != 0) {
            deltaY = accelY;
         } else {
            deltaY = -this.speedY;
         }
         break;
      // Attack step. All limits stay 0, so the clamp below stops the hero while attacking.
      case 8: {
         boolean clearAhead = true;
         int hitStart = -1;
         int lungeStart = -1;
         int hitKind = 0;
         int hitDamage = 0;
         int mask = facingMask(this.moveFlags);
         // Pressing the command again after the phase began queues the next combo phase.
         if (this.canCommand() && this.idleTime > 0) {
            this.queuedPhase = this.nextPhase(this.phase);
         }

         // Grab strike: the hero snaps to the grab spot, turns the enemy, hits it once (kind 4,
         // damage 100), then drops the reference so later frames do not hit again.
         if (this.phase == 204) {
            if (this.grabbed != null && this.grabbed.canBeGrabbed()) {
               this.setCell(this.pendingPos[0], this.pendingPos[1]);
               this.grabbed.setDirection(mask);
               hitEnemy(this.grabbed, 4, mask, 100);
               this.grabbed = null;
            }

            if (this.animator.frame == 1) {
               Game.playSound(12);
            }
         } else if (this.phase == 199) {
            // close half of the remaining gap to the grab position
            this.setCell(this.getScreenX() + (this.pendingPos[0] - this.getScreenX() >> 1), this.getScreenY() + (this.pendingPos[1] - this.getScreenY() >> 1));
            // Example: a 9-pixel gap closes by 4 (9>>1). Only x is tested, and within 2 pixels the
            // strike starts.
            if (Math.abs(this.getScreenX() - this.pendingPos[0]) <= 2) {
               this.setPhase(204);
               this.queuedPhase = 204;
               this.updateSprite();
            }
         } else {
            // Phases 200 and 201 hit for 10 (kind 1); 202 and 203 hit for 30 (kind 3) and allow a
            // lunge from frame 0.
            switch (this.phase) {
            case 200:
            case 201:
               hitStart = 1;
               hitDamage = 10;
               hitKind = 1;
               break;
            case 202:
            case 203:
               hitStart = 1;
               hitDamage = 30;
               hitKind = 3;
               lungeStart = 0;
               break;
            default:
               break;
            }

            // Each call on animation frames hitStart to hitStart+2 hits every listed enemy that is
            // not charging. An enemy within 4 pixels on x blocks the lunge.
            for (int n = 0; n < this.nearbyCount; ++n) {
               Enemy enemy = this.nearby[n];
               if (enemy != null && !enemy.isCharging()) {
                  if (Math.abs(enemy.getScreenX() - this.getScreenX()) <= 4) {
                     clearAhead = false;
                  }

                  if (this.animator.frame >= hitStart && this.animator.frame <= hitStart + 2 && hitStart >= 0) {
                     hitEnemy(enemy, hitKind, mask, hitDamage);
                     Game.playSound(12);
                  }
               }
            }

            // Only phase 202 lunges, 1280 along x on frames 0 and 1, when no enemy is right in
            // front.
            if (clearAhead && hitStart >= 0 && this.animator.frame >= lungeStart && this.animator.frame < lungeStart + 2 && this.phase == 202) {
               this.moveBy(mask, 1280, 0, 0);
            }
         }

         // Starting the queued phase restarts the animation through updateSprite, so update sees
         // it unfinished and stays in state 8.
         if (this.animator.isFinished() && this.queuedPhase != this.phase) {
            this.setPhase(this.queuedPhase);
            this.idleTime = 0;
            this.updateSprite();
         }
         break;
      }
      // Cautious walk: each moving axis gains 4 per call, capped at the normal step (20, or 13
      // diagonally).
      case 12:
         limitX = accelX;
         limitY = accelY;
         if ((this.moveFlags & 12368) != 0) {
            deltaX = 4;
         } else {
            deltaX = -this.speedX;
         }

         if ((this.moveFlags & 3332) != 0) {
            deltaY = 4;
         } else {
            deltaY = -this.speedY;
         }
         break;
      case 103:
         break;
      default:
         this.speedX = 0;
         this.speedY = 0;
      }

      // Every state except 3 and 12 leaves the limits at 0, so these clamps end its speed at 0.
      this.speedX += deltaX;
      if (this.speedX < 0) {
         this.speedX = 0;
      }

      if (this.speedX > limitX) {
         this.speedX = limitX;
      }

      this.speedY += deltaY;
      if (this.speedY < 0) {
         this.speedY = 0;
      }

      if (this.speedY > limitY) {
         this.speedY = limitY;
      }

      // Stops growing once past 500, which is enough for the nextPhase test.
      if (this.idleTime <= 500) {
         this.idleTime += Game.frameDelta;
      }

   }

   private void updateSprite() {
      // dir is 1 for left, 3 for right, 0 for up and 2 for down.
      int dir = 0;
      if ((this.moveFlags & 4112) != 0) {
         dir = 1;
      } else if ((this.moveFlags & 8256) != 0) {
         dir = 3;
      } else if ((this.moveFlags & 1028) != 0) {
         dir = 0;
      } else if ((this.moveFlags & 2304) != 0) {
         dir = 2;
      }

      // vertical movement keeps the last sideways facing
      if (this.facing != 0 && this.facing != 2 && (dir == 0 || dir == 2)) {
         dir = this.facing;
      }

      // Because facing starts at 3 and any vertical dir is replaced by it, facing only ever holds
      // 1 or 3.
      this.facing = dir;

      // Idle and other unlisted states show frame dir; walking adds 12.
      int frame = dir;
      int loop = -1;
      switch (this.state) {
      case 3:
         frame += 12;
         break;
      case 8: {
         // Combo phases show 20 facing left and 24 otherwise. The approach (199) uses 16 or 17 and
         // the grab strike (204) uses 28 or 29.
         int base = 0;
         int offset = 0;
         if ((this.moveFlags & 4112) != 0) {
            base = 0;
         } else if ((this.moveFlags & 8256) != 0) {
            base = 4;
         } else if ((this.moveFlags & 1028) != 0) {
            base = 4;
         } else if ((this.moveFlags & 2304) != 0) {
            base = 4;
         }

         switch (this.phase) {
         case 199:
            offset = 16;
            base = facingIndex(this.moveFlags);
            break;
         case 200:
         case 201:
         case 202:
         case 203:
            offset = 20;
            break;
         case 204:
            offset = 28;
            base = facingIndex(this.moveFlags);
            break;
         default:
            break;
         }

         frame = base + offset;
         // Attack animations use loop mode 1, except the approach phase, which keeps -1 like the
         // idle frames.
         loop = 1;
         if (199 == this.phase) {
            loop = -1;
         }
         break;
      }
      case 9:
         // Frame number is a base plus facingIndex, for example 38 + 1 = 39 for state 13 facing
         // right.
         frame = 16 + facingIndex(this.moveFlags);
         break;
      case 12:
         frame = 18 + facingIndex(this.moveFlags);
         break;
      case 13:
         frame = 38 + facingIndex(this.moveFlags);
         loop = 1;
         break;
      case 14:
         frame = 42 + facingIndex(this.moveFlags);
         break;
      // Hit phases 0, 1 and 2 use bases 36, 34 and 38; phase 3 and others use base 0.
      case 100: {
         int base = 0;
         switch (this.phase) {
         case 0:
            base = 36;
            break;
         case 1:
            base = 34;
            break;
         case 2:
            base = 38;
            break;
         default:
            break;
         }

         frame = base + facingIndex(this.moveFlags);
         loop = 1;
         break;
      }
      case 101:
         frame = 38 + facingIndex(this.moveFlags);
         loop = 1;
         break;
      case 103:
         frame = 54 + facingIndex(this.moveFlags);
         loop = 1;
         break;
      default:
         break;
      }

      // The animation restarts only when the frame or the loop mode changes. resetState sets
      // lastAnimation to -1 to force one restart.
      if (this.lastAnimation != frame || this.lastLoop != loop) {
         this.setAnimation(frame, loop);
         this.lastAnimation = frame;
         this.lastLoop = loop;
      }

   }

   /**
    * 0 for left or no bits; any other direction gives 1.
    */
   private static int facingIndex(int flags) {
      int index = 0;
      if ((flags & 4112) != 0) {
         index = 0;
      } else if ((flags & 8256) != 0) {
         index = 1;
      } else if ((flags & 1028) != 0) {
         index = 1;
      } else if ((flags & 2304) != 0) {
         index = 1;
      }

      return index;
   }

   /**
    * Commands need player control and input code 5 or 11 pressed this frame.
    */
   private boolean canCommand() {
      if (!this.isTargetLocked()) {
         return false;
      } else {
         if (!Game.isPressed(5) && !Game.isPressed(11)) {
            return false;
         }

         return true;
      }
   }

   /**
    * Must run before any inventory call, since those index items directly.
    */
   final void initItems() {
      this.items = new int[10][];
   }

   /**
    * Linear search of the ten slots by item id; an out-of-range id or no match gives -1.
    */
   final int findItemSlot(int itemId) {
      if (itemId > 0 && itemId <= Game.itemDefs.length) {
         int slot = 0;

         while (true) {
            if (slot >= 10) {
               return -1;
            }

            if (this.items[slot] != null && this.items[slot][0] == itemId) {
               return slot;
            }

            ++slot;
         }
      } else {
         return -1;
      }
   }

   /**
    * Always announces the item.
    */
   final int addItem(int itemId, int amount) {
      return this.addItem(itemId, amount, true);
   }

   final int addItem(int itemId, int amount, boolean announce) {
      if (itemId > 0 && itemId < Game.itemDefs.length) {
         // An item already held reuses its slot. Otherwise the first slot that is null or has an
         // id of 0 or less gets a fresh {itemId, 0}, and with no such slot the result is -1.
         int slot = this.findItemSlot(itemId);
         if (slot < 0) {
            slot = 0;

            while (true) {
               if (slot >= 10) {
                  slot = -1;
                  break;
               }

               if (this.items[slot] == null || this.items[slot][0] <= 0) {
                  break;
               }

               ++slot;
            }

            if (slot < 0) {
               return -1;
            }

            this.items[slot] = new int[2];
            this.items[slot][0] = itemId;
         }

         // The amount accumulates only for items whose field 5 is positive. Other items just
         // occupy a slot.
         if (Game.getItemDefValue(itemId, 5) > 0 && amount > 0) {
            this.items[slot][1] += amount;
         }

         int nameIndex;
         // The notice appears for 3000 ms only when announce is set and the item has a name (field
         // 3 of 0 or more), with the icon from fields 0 and 1.
         if (announce && (nameIndex = Game.getItemDefValue(itemId, 3)) >= 0) {
            int iconIndex = Game.getItemDefValue(itemId, 0);
            int iconFrame = Game.getItemDefValue(itemId, 1);
            String message = Game.substituteArgs(Game.getMessage(28), Game.tagText(Game.getMessage(nameIndex), 0, -1));
            Game.showNoticeText(message, 3000, Game.sprites[iconIndex], iconFrame);
         }

         return slot;
      } else {
         return -1;
      }
   }

   final boolean hasUsableItem(int slot) {
      // Field 2 equal to 0 marks the same healing items that useItem accepts.
      return slot >= 0 && slot < 10 && this.items[slot] != null && Game.getItemDefValue(this.items[slot][0], 2) == 0;
   }

   /**
    * The yes-answer to a "use the item?" prompt: the item in the slot is spent by one charge and
    * its slot freed at zero; an item without charges (a key) is given up at once.
    */
   final void answerPrompt(int slot) {
      if (slot >= 0 && slot < 10 && this.items[slot] != null) {
         // Example: {id, 2} becomes {id, 1}; {id, 1} and {id, 0} free the slot.
         if (this.items[slot][1] > 0) {
            this.items[slot][1]--;
         }
         if (this.items[slot][1] <= 0) {
            this.items[slot] = null;
         }
      }
   }

   final boolean useItem(int slot) {
      // The slot must be occupied, since its record is read without a check.
      int[] record = Game.getItemDef(this.items[slot][0]);
      if (record == null) {
         return false;
      } else if (record[2] == 0) {
         // Heals a percentage of params[3], capped at params[3]. Example: params[3] 80 and percent
         // 25 give 20.
         int percent = record[6];
         int heal = this.params[3] * percent / 100;
         this.health += heal;
         if (this.health > this.params[3]) {
            this.health = this.params[3];
         }

         // Charges drop by one and the slot is freed at zero; an item with amount 0 stays in its
         // slot.
         if (this.items[slot][1] > 0) {
            this.items[slot][1]--;
            if (this.items[slot][1] <= 0) {
               this.items[slot] = null;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears nearby, reserved and recycled and their counts. grabbed, usableTarget, pickup, portal
    * and the shared cache are kept.
    */
   final void markDone() {
      super.markDone();
      // Health 0 and state 14 both make isDefeated true.
      this.health = 0;
      this.setState(14);
      this.nearbyCount = 0;
      this.reservedCount = 0;

      for (int i = 0; i < this.nearby.length; ++i) {
         this.nearby[i] = null;
      }

      for (int i = 0; i < this.reserved.length; ++i) {
         this.reserved[i] = null;
      }

      for (int i = 0; i < this.recycled.length; ++i) {
         this.recycled[i] = null;
      }

   }

   /**
    * Clears the cache shared by every instance.
    */
   static void clearCache(boolean unused) {
      cacheCount = 0;

      for (int i = 0; i < sharedCache.length; ++i) {
         sharedCache[i] = null;
      }

   }

   public final void syncAnimation() {
      if (this.isFrozen()) {
         return;
      }

      // An FL_FOREGROUND actor is not drawn here; Actor.drawForeground draws it while a script
      // runs.
      if (this.hasFlag(FL_FOREGROUND)) {
         return;
      }
      // The animator is placed at the updated screen position before drawing, then the tile layers
      // are drawn with this hero.
      this.updateScreenPos();
      this.animator.x = this.screenX;
      this.animator.y = this.screenY;
      this.animator.draw();
      Game.drawTileLayers(this);
   }
}
