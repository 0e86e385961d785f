import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

  private static int previousScreen;
  private static int frameCounter;
  private static boolean active;
  private static int pendingPass;
  private static int pendingScreen;
  private static int targetPass;
  private static int targetScreen;
  private static int savedScreen;
  private static int savedPass;
  private static boolean loaded;
  private static boolean suspended;
  private static byte[] readBuffer;
  private static byte[] resourceData;
  private static int writePosition;
  private static byte[] scratchBuffer;
  private static int offsetY;
  private static boolean menuOpen;
  private static boolean stopped;
  private static int[] cursorOverride;
  private static int[] frameTimes;
  private static int animPhase;
  private static int dialogMode;
  private static int[] menuSequence;
  private static int[] levelSequence;
  private static int[] keyMap;
  private static boolean paused;
  private static boolean actionPressed;
  private static int actionSelection;
  private static int selectedIconIndex;
  private static int difficulty;
  private static int totalScore;
  private static int[] pickupCounts;
  private static boolean fromSave;
  private static int menuIndex;
  private static int menuOffset;
  static boolean paintPending;
  private static Attachment activeAttachment;
  private static int loadedBank;
  private static SpriteFont[] spriteCache;
  private static short[] textLayout;
  private static int resumeStage;
  static int frameCount;
  private static int repeatCount;
  private static int stepIndex;
  private static int stepTimer;
  private static int startMode;
  private static int startOption;
  private static int markerX;
  private static int markerY;
  private static int pendingEvent;
  private static String speakerName;
  private static byte[] saveBuffer;
  private static int saveSlot;
  public static int unlockedHeroes;
  static int[][] collisionMap;
  private static int[] levelOrder;
  private static int currentIndex;
  private static int continueIndex;
  private static int elapsedTime;
  private static int stageCount;
  private static Hero firstTower;
  private static Hero secondTower;
  public static int[] scoreParts;
  private static int[] codeA;
  private static int codeAPos;
  private static int[] codeB;
  private static int codeBPos;
  public static boolean noSound;
  private static int[] codeC;
  private static int codeCPos;
  public static boolean noMusic;
  private static int[] codeD;
  private static int codeDPos;
  private static boolean ceMode;
  private static int[] codeE;
  private static int codeEPos;
  private static int[] codeF;
  private static boolean stageOrder;
  private static int codeFPos;
  private static int listSelectionIndex;
  private static int lineCount;
  private static int carouselIndex;

  /**
   * Whether a game is in progress.  This changes how the settings screen
   * is set up and left.
   */
  private static boolean gameStarted;
  private static Image[] images;
  public static SpriteFont[] fonts;
  public static Hero hero;
  private static String strbuf;
  private static int frameStep;
  private static long elapsedTicks;
  private static short[] lineBounds;
  private static boolean needsRedraw;
  public static Graphics graphics = null;
  static int tickCount;
  private static boolean frameBusy;
  static int screenWidth = 128;
  static int screenHeight = 128;
  private static MIDlet midlet;
  private static int animFrame;
  private static String versionText;
  private static short lastMessage;
  static final boolean debugEnabled;

  /**
   * Starts a level.
   *
   * @param level the number of repeats, or a negative value for no limit
   * @param mode the start mode
   * @param option extra value for the start mode
   */
  static void startGame(int level, int mode, int option) {
    // A non-negative level with a negative option gives that many repeats, with 0 counted as 1.
    // Anything else is unlimited. For example, (3, m, -1) gives 3, (0, m, -1) gives 1, and (3, m,
    // 0) gives Integer.MAX_VALUE.
    repeatCount = level >= 0 && option < 0 ? level == 0 ? 1 : level : Integer.MAX_VALUE;
    stepIndex = 0;
    stepTimer = 0;
    startMode = mode;
    startOption = option;
    pendingEvent = -1;
    // The marker and camera are reset for every mode, before the mode-specific branches.
    setMarker(-1, -1);
    resetCamera();
    if (mode == 2) {
      // Resuming restores the saved stage and skips the scoring below.
      restoreStage(resumeStage);
      playMusic(4);
      return;
    }
    if (mode == 3) {
      playMusic(3);
      Hero tower = firstTower;
      if (tower != null) {
        // A slot is only overwritten when the tower carries the item, so a missing item keeps the
        // previous count.
        int index = tower.findItem(1);
        if (index >= 0) {
          pickupCounts[0] = tower.items[index][1];
        }
        index = tower.findItem(2);
        if (index >= 0) {
          pickupCounts[1] = tower.items[index][1];
        }
        index = tower.findItem(3);
        if (index >= 0) {
          pickupCounts[2] = tower.items[index][1];
        }
      }

      // tally the level score
      scoreParts[2] = scoreParts[1] * 10;
      scoreParts[4] = scoreParts[3] * 100;
      scoreParts[8] = scoreParts[7] * -200;
      scoreParts[9] = 50 * (pickupCounts[0] + pickupCounts[3]);
      scoreParts[9] += 100 * (pickupCounts[1] + pickupCounts[4]);
      scoreParts[9] += 150 * (pickupCounts[2] + pickupCounts[5]);
      // Worked example: parts 1, 3 and 7 at 5, 2 and 1 give 50 + 200 - 200. Pickups of 2, 1, 0 in
      // slots 0..2 add 100 + 100. Parts 6 and 11 are added as already stored.
      scoreParts[0] = scoreParts[2] + scoreParts[4] + scoreParts[6] + scoreParts[8] + scoreParts[11] + scoreParts[9];
      if (scoreParts[0] < 0) {
        scoreParts[0] = 0;
      }

      // rank, 0 being the best
      if (scoreParts[0] > 2300) {
        scoreParts[12] = 0;
      } else if (scoreParts[0] > 1500) {
        scoreParts[12] = 1;
      } else if (scoreParts[0] > 1000) {
        scoreParts[12] = 2;
      } else {
        scoreParts[12] = 3;
      }
      totalScore += scoreParts[0];

      // unlock the next level
      if (currentIndex >= difficulty - 1 && difficulty < levelOrder.length) {
        difficulty++;
      }
      storeProgress();
      // runGame reads this on its next setup to preselect the following level, then resets it to
      // -1.
      continueIndex = currentIndex;
      return;
    }
    if (mode == 4 && startOption >= 0) {
      // The message index is offset by one, so option 0 reads message 147.
      strbuf = getMessage(146 + startOption + 1);
      lineBounds = fonts[5].layoutText(strbuf, screenWidth - 20);
      lineCount = lineBounds[0];
      listSelectionIndex = 0;
      speakerName = "Dr. John " + getMessage(62);
    }
  }

  private static void setMarker(int x, int y) {
    markerX = x;
    markerY = y;
  }

  private static void clearSave() {
    saveBuffer = null;
    saveSlot = -1;
  }

  public static void saveGame() {
    saveGame(-1);
  }

  private static void saveGame(int slot) {
    clearSave();
    saveSlot = slot;
    openBuffer(saveBuffer = new byte[15360], 2);
    // Stored in whole seconds, so the milliseconds part is lost.
    writeInt(elapsedTime / 1000);
    writeInt(stageCount);
    writeInt(unlockedHeroes);
    // Thirteen parts, 0..12, which include the rank in part 12.
    for (int i = 0; i < 13; i++) {
      writeInt(scoreParts[i]);
    }
    if (hero != null) {
      writeInt(hero.id);
    } else {
      writeInt(-1);
    }
    // Each actor record is a type byte, then id, x, y, z and heading as ints, then status as a
    // short. Next come the attachment id or -1, and the target id or -1, followed by six target
    // ints only when a target exists. Last is an extra-data length byte and its ints. A reader
    // must follow this exact order.
    for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
      // The flag is cleared on the live actor itself, before its record is written.
      if (actor.hasFlag(512)) {
        actor.setFlag(512, false);
      }
      int type = actor.actorType;
      int id = actor.id;
      writeByte(type);
      writeInt(id);
      writeInt(actor.getX());
      writeInt(actor.getY());
      writeInt(actor.getZ());
      writeInt(actor.getHeading());
      writeShort(actor.status);
      if (actor.attachment != null) {
        writeInt(actor.attachment.id);
      } else {
        writeInt(-1);
      }
      if (actor.target != null) {
        writeInt(actor.target.id);
        writeInts(actor.targetData, 0, 6);
      } else {
        writeInt(-1);
      }
      if (actor.extraData != null) {
        writeByte(actor.extraData.length);
        writeInts(actor.extraData, 0, actor.extraData.length);
      } else {
        writeByte(0);
      }
      switch (actor.actorType) {
        case 10:
          {
            // list of carried items, terminated by -1
            int[][] items = ((Hero) actor).items;
            // Only slots with a positive first value are written, each prefixed by its slot index
            // so gaps survive.
            for (int i = 0; i < items.length; i++) {
              if (items[i] != null && items[i][0] > 0) {
                writeByte(i);
                writeByte(items[i][0]);
                writeByte(items[i][1]);
              }
            }
            writeByte(-1);
            break;
          }
        default:
          break;
      }
    }

    // store the data length at the start of the buffer
    int length = writePosition;
    commitBuffer();
    openBuffer(saveBuffer, 0);
    writeInt(length);
    commitBuffer();
  }

  public static int[] getCollisionEntry(int id) {
    // Valid ids are 1..29. Any other id yields null, and getCollisionValue then returns -1; the
    // index is not checked.
    if (id >= 1 && id < 30) {
      return collisionMap[id];
    }
    return null;
  }

  public static int getCollisionValue(int id, int index) {
    int[] entry = getCollisionEntry(id);
    if (entry == null) {
      return -1;
    }
    return entry[index];
  }

  private static int getStageOrder(int index) {
    return levelOrder[index];
  }

  private static int nextStageIndex(int index) {
    if (stageOrder) {
      return -1;
    }
    // With four stages, index 2 gives 3, and index 3 gives -1.
    if (index >= levelOrder.length - 1) {
      return -1;
    }
    return (index + 1);
  }

  /**
   * Picking a stage explicitly cancels the stageOrder toggle.
   */
  private static void setCurrentIndex(int index) {
    currentIndex = index;
    stageOrder = false;
  }

  private static void assignTowers() {
    // A later hero with the same heroIndex replaces an earlier one. A tower that is not found
    // keeps its old reference.
    for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
      if (actor.actorType == 10) {
        Hero tower = (Hero) actor;
        if (tower.heroIndex == 0) {
          firstTower = tower;
        } else if (tower.heroIndex == 1) {
          secondTower = tower;
        }
      }
    }
  }

  private static boolean checkCheatCodes() {
    // One key is read per call and shared by every code. A press of any other key restarts a code,
    // while -1 (no key) keeps its progress.
    int key = readKey();
    // Most codes only advance on screen 5 or 14. Code D below advances on any screen.
    if (frameCounter == 5 && key == codeA[codeAPos]) {
      if (++codeAPos == codeA.length) {
        codeAPos = 0;
        difficulty = levelOrder.length;
        loadItems(0, menuSequence, 10);
        dialogMode = 2;
        showTextDialog(getMessage(44));
        // Returning here means codes further down are not checked in this call.
        return true;
      }
    } else if (key != -1) {
      // mark not found
      codeAPos = 0;
    }

    if (frameCounter == 14 && key == codeB[codeBPos]) {
      if (++codeBPos == codeB.length) {
        codeBPos = 0;
        noSound = !noSound;
        return true;
      }
    } else if (key != -1) {
      // mark not found
      codeBPos = 0;
    }

    if (frameCounter == 14 && key == codeC[codeCPos]) {
      if (++codeCPos == codeC.length) {
        codeCPos = 0;
        noMusic = !noMusic;
        return true;
      }
    } else if (key != -1) {
      // mark not found
      codeCPos = 0;
    }

    if (key == codeD[codeDPos]) {
      if (++codeDPos == codeD.length) {
        codeDPos = 0;
        ceMode = !ceMode;
        return true;
      }
    } else if (key != -1) {
      // mark not found
      codeDPos = 0;
    }

    if (frameCounter == 14 && key == codeE[codeEPos]) {
      if (++codeEPos == codeE.length) {
        codeEPos = 0;
        // Mode 3 runs the full end-of-level tally, including unlocking and saving progress.
        startGame(Integer.MAX_VALUE, 3, 0);
        return true;
      }
    } else if (key != -1) {
      // mark not found
      codeEPos = 0;
    }

    if (frameCounter == 14 && key == codeF[codeFPos]) {
      if (++codeFPos == codeF.length) {
        codeFPos = 0;
        // stageOrder is toggled before the tally, so nextStageIndex already sees the new value.
        stageOrder = !stageOrder;
        startGame(Integer.MAX_VALUE, 3, 0);
        return true;
      }
    } else if (key != -1) {
      // mark not found
      codeFPos = 0;
    }

    return false;
  }

  private void runGame(int pass) {
    if (pass == 0) {
      loadItems(1, levelSequence, 10);
      // Sets options 73 + difficulty through 76. For example, difficulty 2 sets 75 and 76, and
      // difficulty 4 sets none.
      for (int i = difficulty; i < 4; i++) {
        setOption(i + 73, true);
      }
      setPending(2, 0, false);
      frameStep = 1;
      elapsedTicks = 0L;
      needsRedraw = true;
      // The last level is never preselected as a continuation. The value is consumed so it applies
      // once.
      if (continueIndex >= 0 && continueIndex < levelOrder.length - 1) {
        animPhase = continueIndex + 1;
        continueIndex = -1;
      }
    }
    if (pass == 3) {
      cursorOverride[1] = frameTimes[animPhase];
    }
    if (pass == 1) {
      if (actionPressed) {
        actionPressed = false;
        elapsedTicks = 0L;
        frameStep = 1;
      } else {
        moveSelection();
        int key = readKey();
        // Keys 18, 5 and 11 pick the highlighted level. Key 19 backs out to screen 5.
        if (key != 18 && key != 5 && key != 11) {
          if (key == 19) {
            dialogMode = 4;
            targetScreen = 5;
          }
        } else {
          dialogMode = 1;
          targetScreen = 14;
          targetPass = 4;
          setCurrentIndex(animPhase);
        }
      }
      stepTransition(true);
    }
    if (pass == 2 && (needsRedraw || frameBusy)) {
      drawDimmer();
      if (!paused) {
        fonts[6].setStyle(1);
        fonts[6].drawText(graphics, getMessage(39), screenWidth >> 1, 24, Graphics.HCENTER | Graphics.VCENTER, true);
        drawMenuItems(66);
        flushRegion(0, 0, screenWidth, screenHeight);
      }
      // Cleared even while paused, when no text was drawn.
      needsRedraw = false;
    }
  }

  private static void runSettings(int pass) {
    if (pass == 0) {
      // The pending setup differs depending on whether this screen was entered from a running
      // game.
      if (gameStarted) {
        setPending(-1, 4, false);
      } else {
        setPending(2, -1, false);
      }
      listSelectionIndex = 1;
    }
    if (pass == 1) {
      int key = readAction();
      if (key == 19 && !gameStarted) {
        setScreen(5);
      } else if (gameStarted && key == 18 || key == 4 || key == 12) {
        listSelectionIndex = (listSelectionIndex < 2) ? listSelectionIndex + 1 : 1;
      } else if ((key == 10 || key == 3) && --listSelectionIndex < 1) {
        listSelectionIndex = 2;
      }

      // This sees the page after the step above has already moved it. Leaving goes to screen 21
      // when the dialog holds a selection, otherwise to screen 5.
      if (gameStarted && key == 18 && listSelectionIndex >= 2) {
        if (DialogBox.getSelection() != -1) {
          setScreen(21);
        } else {
          setScreen(5);
        }
        gameStarted = false;
      }
    }
    if (pass == 2) {
      // clear screen
      graphics.setColor(0);
      fillRect(graphics, 0, 0, screenWidth, screenHeight);

      fonts[5].setStyle(0);
      // Page 1 shows message 55, and page 2 shows message 56.
      strbuf = getMessage(55 + listSelectionIndex - 1);
      if (listSelectionIndex == 1) {
        strbuf = buildVersion(strbuf, midlet.getAppProperty("MIDlet-Version"));
      }
      lineBounds = fonts[5].layoutText(strbuf, screenWidth - 6);
      lineBounds = fonts[5].layoutText(strbuf, screenWidth - 6);
      fonts[5].drawLines(graphics, strbuf, lineBounds, 64, 64, 0, 12,
          Graphics.HCENTER | Graphics.VCENTER, -1);

      flushRegion(0, 0, 128, 128);

      fonts[6].setStyle(1);
      fonts[6].drawText(graphics, getMessage(37), 64, 5, Graphics.HCENTER | Graphics.VCENTER, true);

      // page number and arrows
      fonts[5].drawText(graphics, listSelectionIndex + "/" + 2, screenWidth >> 1, 122,
          Graphics.HCENTER | Graphics.VCENTER, true);
      fonts[3].drawSprite(graphics, 2, 52, 122, 0, 0, 0);
      fonts[3].drawSprite(graphics, 3, 76, 122, 0, 0, 0);
    }
  }

  private static void runCarousel(int pass) {
    if (pass == 0) {
      // load extra sprites
      loadBank("/7");
      if (fonts[27] == null) {
        fonts[27] = loadFont(11, 1, false, false);
      }
      if (fonts[34] == null) {
        fonts[34] = loadFont(18, 1, false, false);
      }
      if (fonts[30] == null) {
        fonts[30] = loadFont(14, 1, false, false);
      }
      flushCache();

      loadBank("/6");
      if (fonts[11] == null) {
        fonts[11] = loadFont(0, 1, false, false);
      }
      flushCache();

      setPending(2, -1, false);
      carouselIndex = 0;
    }
    if (pass == 1) {
      int key = readKey();
      if (key == 19) {
        // Returns to screen 10 when it came from there, otherwise to the menu on screen 5.
        if (previousScreen == 10) {
          setScreen(10);
        } else {
          setScreen(5);
        }
      }
      else if (key != 10 && key != 3) {
        if (key == 12 || key == 4) {
          carouselIndex = (carouselIndex + 1) % 4;
        }
      }
      else {
        // Adding 3 modulo 4 steps back one page without going negative, so 0 becomes 3.
        carouselIndex = (carouselIndex + 3) % 4;
      }
    }
    if (pass == 2) {
      // clear screen
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);

      switch (carouselIndex) {
        case 0:
          {
            fonts[5].setStyle(1);
            String text = fonts[5].wrapText(getMessage(130), 123);
            fonts[5].drawText(graphics, text, 64, 40, Graphics.HCENTER | Graphics.VCENTER);
            text = fonts[5].wrapText(getMessage(131), 123);
            fonts[5].drawText(graphics, text, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            break;
          }

        case 1:
          {
            fonts[5].setStyle(1);
            String text = fonts[5].wrapText(getMessage(133), 118);
            fonts[5].drawText(graphics, text, 10, 40, Graphics.LEFT | Graphics.VCENTER);
            text = fonts[5].wrapText(getMessage(132), 123);
            fonts[5].drawText(graphics, text, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            break;
          }

        case 2:
          {
            fonts[5].setStyle(1);
            // Frames advance every fourth animFrame tick and wrap at the sprite's frame count.
            fonts[34].drawFrame(graphics, 0, (animFrame >> 2) % fonts[34].getFrameCount(0), 12, 35, 0, 0, 0);
            String text = fonts[5].wrapText(getMessage(136), 98);
            fonts[5].drawText(graphics, text, 25, 35, Graphics.LEFT | Graphics.VCENTER);

            fonts[34].drawFrame(graphics, 1, (animFrame >> 2) % fonts[34].getFrameCount(1), 12, 65, 0, 0, 0);
            text = fonts[5].wrapText(getMessage(137), 98);
            fonts[5].drawText(graphics, text, 25, 65, Graphics.LEFT | Graphics.VCENTER);

            fonts[34].drawFrame(graphics, 2, (animFrame >> 2) % fonts[34].getFrameCount(2), 12, 95, 0, 0, 0);
            text = fonts[5].wrapText(getMessage(138), 98);
            fonts[5].drawText(graphics, text, 25, 95, Graphics.LEFT | Graphics.VCENTER);
            break;
          }

        case 3:
          {
            fonts[5].setStyle(1);
            fonts[34].drawFrame(graphics, 8, (animFrame >> 2) % fonts[34].getFrameCount(8), 12, 40, 0, 0, 0);
            String text = fonts[5].wrapText(getMessage(139), 98);
            fonts[5].drawText(graphics, text, 25, 40, Graphics.LEFT | Graphics.VCENTER);

            fonts[27].drawFrame(graphics, 13, (animFrame >> 2) % fonts[27].getFrameCount(13), 12, 85, 0, 0, 0);
            text = fonts[5].wrapText(getMessage(141), 98);
            fonts[5].drawText(graphics, text, 25, 85, Graphics.LEFT | Graphics.VCENTER);
            break;
          }

        default:
          break;
      }

      flushRegion(0, 0, 128, 128);

      fonts[6].setStyle(0);
      fonts[6].drawText(graphics, "< " + (carouselIndex + 1) + " / " + 4 + " >", 64, 122, Graphics.HCENTER | Graphics.VCENTER, true);
      fonts[6].setStyle(1);
      fonts[6].drawText(graphics, getMessage(36), 64, 5, Graphics.HCENTER | Graphics.VCENTER, true);
    }
  }

  /**
   * Runs the title screen.
   */
  private static void runTitle(int pass) {
    if (pass == 0) {
      setPending(-1, -1, false);
      // Pass 0 starts paused, so the blinking prompt below stays hidden until paused is cleared.
      addDialogButton(11, 0, false);

      paused = true;
      frameStep = 1;
      elapsedTicks = 0L;
    }
    if (pass == 1) {
      if (actionPressed) {
        actionPressed = false;

        if (actionSelection == 11) {
          if (selectedIconIndex == 1) {
            fromSave = true;
            playMusic(0);
          } else {
            fromSave = false;
          }
        }
      }
      int key = readKey();
      // Keys 5 and 11 leave for the menu whatever the action selection was.
      if (key == 5 || key == 11) {
        setScreen(5);
        playMusic(0);
      }
    }
    if (pass == 2) {
      // clear the screen
      graphics.setColor(0x8F8F8F);
      fillRect(graphics, 0, 0, 128, 128);

      fonts[2].drawSprite(graphics, 0, 64, 64, 0, 0, 0);

      // blinking prompt
      if (!paused && (System.currentTimeMillis() & 0x200L) != 0L) {
        drawButton(5, 0, getMessage(17), 64, 96, 3);
      }

      drawButton(5, 3, getMessage(59), 64, 108, 3);
    }
  }
}
