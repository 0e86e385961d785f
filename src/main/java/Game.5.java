import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    // ── Global state ──────────────────────────────────────────────────────────
    private static int currentSection;
    private static int frameCounter;
    private static int nextSection;
    private static boolean running;
    private static int delayCounter;
    private static boolean paused;
    private static boolean firing;
    private static boolean gameOver;
    private static boolean dead;
    private static int animFrames[];
    private static int frameTimes[];
    private static int animPhase;
    private static int keyRepeatCount;
    private static int itemCount;
    private static int visibleRows;
    private static int pageId;
    private static int cacheInts[];
    private static int initialValues[];
    private static boolean inGame;
    private static int cursorX;
    private static int cursorY;
    private static String dialogText;
    private static int bulletCount;
    private static boolean choiceFlag;
    private static int textHeight;
    private static int offsetBuf[];
    private static boolean bossActive;
    private static int difficulty;
    private static int hintCount;
    private static int progressFlags[];
    private static int drawColor;
    private static boolean fromSave;
    private static boolean sfxEnabled;
    private static boolean vibrateOn;
    private static Sound currentSound;
    private static Sound soundClips[];
    private static int currentSoundId;
    static boolean exitRequested;
    private static AnimationState gameData;
    private static byte mapTiles[][];
    private static byte layerData[][];
    private static Actor cursorPoint;
    private static short fontPixels[];
    private static short animData[];
    static int fontIndex;
    private static boolean controlsInverted;
    private static int backgroundIndex;
    private static Image images[];
    public static Listener fonts[];
    private static String currentLabel2;
    private static int errorTimer;
    private static long elapsedTicks;
    private static boolean dirty;
    private static boolean arrowVisible;
    public static Graphics screenGraphics = null;
    static int screenWidth = 128;
    static int screenHeight = 128;
    private static MIDlet midlet;
    private static int frameDelta;
    private static Game instance;
    private static int fontScale = 256;
    private static int angleTable[];
    static final int ANGLE_QUARTER       = 90  * Game.angleSteps / 360;
    static final int ANGLE_HALF          = 180 * Game.angleSteps / 360;
    static final int ANGLE_THREE_QUARTER = 270 * Game.angleSteps / 360;
    static final int ANGLE_FULL          = 360 * Game.angleSteps / 360;
    private static short packedValue;

    private static void moveSelection() {
        int dir;
        if ((dir = getKeyAction()) == 1 || dir == 8) {
            do {
                if (--animPhase < keyRepeatCount) keyRepeatCount--;
                if (animPhase < 0) { animPhase = itemCount - 1; keyRepeatCount = itemCount - visibleRows < 0 ? 0 : itemCount - visibleRows; }
            } while ((frameTimes[animPhase] & 0x80000000) == 0x80000000);
            dirty = true;
        }
        if (dir == 2 || dir == 14) {
            do {
                if (++animPhase > keyRepeatCount + visibleRows - 1) keyRepeatCount++;
                if (animPhase == itemCount) { animPhase = 0; keyRepeatCount = 0; }
            } while ((frameTimes[animPhase] & 0x80000000) == 0x80000000);
            dirty = true;
        }
    }

    private static boolean stepTransition(boolean flag) {
        if (pageId != 0 && errorTimer == 0) errorTimer = -1;
        if (errorTimer > 0) {
            elapsedTicks += frameDelta; dirty = true;
            if (elapsedTicks > 300) { elapsedTicks = 300; errorTimer = 0; return true; }
        } else if (errorTimer < 0) {
            elapsedTicks -= frameDelta; dirty = true;
            if (elapsedTicks <= 0) {
                elapsedTicks = 0; errorTimer = 0;
                if      (pageId == 4) setFadeLevel(delayCounter);
                else if (pageId == 1) setFadeLevel(4);
                else if (pageId == 2) { inGame = true;  errorTimer = 1; }
                else if (pageId == 3) { inGame = false; errorTimer = 1; }
                pageId = 0; return true;
            }
        }
        return false;
    }

    private static void drawProgress(int flag, int unused) {
        int w = (int)(screenWidth * elapsedTicks / 300);
        setClip((screenWidth - w) >> 1, 0, w, screenHeight);
        drawColor = flag;
        fillRectColor(screenGraphics, 7, 19, 114, 94);
        fillRectColor(screenGraphics, 7,  4, 114, 14);
        screenGraphics.setColor(-1);
        drawRectOutline(7, 19, 114, 94);
        drawRectOutline(7,  4, 114, 14);
    }

    private static void drawDimmer() {
        drawColor = -1610612736;
        fillRectColor(screenGraphics, 0, 0, 128, 128);
    }

    private static void drawMenuItems(int unused) {
        int y = 66 - ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 6;
        for (int i = 0; i < (itemCount < visibleRows ? itemCount : visibleRows); i++) {
            int slot = (keyRepeatCount + i) % itemCount;
            if (slot >= 0) {
                String label = animFrames != null
                    ? getMessage(frameTimes[slot] & 0xFFFFFFF)
                    : getMessage(0) + " " + (slot + 1);

                // Menu 10, item 12: append the on/off state text
                if (frameCounter == 10 && (frameTimes[slot] & 0xFFFFFFF) == 12) {
                    if (fromSave) label += ": " + getMessage(13);
                    else          label += ": " + getMessage(14);
                }

                fonts[6].setText(label.toUpperCase(), null);

                if ((frameTimes[slot] & 0x80000000) == 0x80000000) {
                    fonts[6].setStyle(2);
                } else if (i + keyRepeatCount == animPhase) {
                    fonts[6].setStyle(1);
                    if ((frameTimes[slot] & 0x20000000) == 0x20000000) fonts[6].setStyle(5);
                    fonts[3].drawFrame(screenGraphics, 1, 64, y, 0, 0, 0);
                } else {
                    fonts[6].setStyle(0);
                    if ((frameTimes[slot] & 0x20000000) == 0x20000000) fonts[6].setStyle(5);
                }

                if ((frameTimes[slot] & 0x40000000) == 0x40000000)
                    arrowVisible = DialogBox.drawIcon(screenGraphics, images[1], 130, y - 2, 24);

                fonts[6].drawString(screenGraphics, label.toUpperCase(), 64, y, 3, true);
            }
            y += 12;
        }
    }

    private static void showHeader(int unused) {
        cursorX = 0; cursorY = 40;
        dialogText = getMessage(40);
        currentLabel2 = fonts[6].wrapText(dialogText, 92);
        fonts[6].setText(currentLabel2, null);
        textHeight = Listener.textHeight;
        dirty = true;
    }

    private static void showTextDialog(String text) {
        cursorX = 0; cursorY = -1;
        dialogText = text;
        currentLabel2 = fonts[6].wrapText(dialogText, 92);
        fonts[6].setText(currentLabel2, null);
        textHeight = Listener.textHeight;
        dirty = true;
    }

    private static void showChoice(int idx, int page, boolean isGame) {
        cursorX = 1; choiceFlag = isGame; cursorY = idx;
        dialogText = getMessage(idx); bulletCount = 0;
        currentLabel2 = fonts[6].wrapText(dialogText, 92);
        fonts[6].setText(currentLabel2, null);
        textHeight = Listener.textHeight;
        dirty = true;
    }

    private static void drawDialog() {
        int w = (int)(screenWidth * elapsedTicks / 300);
        setClip((screenWidth - w) >> 1, 0, w, screenHeight);
        int h = textHeight + 20;
        if (cursorX == 0) {
            drawColor = -536870912;
            fillRectColor(screenGraphics, 11, 61 - (h >> 1), 106, h);
            screenGraphics.setColor(-1);
            drawRectOutline(11, 61 - (h >> 1), 106, h);
            fonts[6].drawText(screenGraphics, currentLabel2, screenWidth >> 1, 61, 3);
            return;
        }
        if (cursorX == 1) {
            h += 40;
            drawColor = -536870912;
            fillRectColor(screenGraphics, 11, 61 - (h >> 1), 106, h);
            screenGraphics.setColor(-1);
            drawRectOutline(11, 61 - (h >> 1), 106, h);
            int y = 61 - (h >> 1) + 10 + (textHeight >> 1);
            fonts[6].setStyle(0);
            fonts[6].drawText(screenGraphics, currentLabel2, screenWidth >> 1, y, 3);
            y += (textHeight >> 1) + 8 + 12;
            fonts[6].setText(getMessage(6), null);
            if (bulletCount != 2) {
                fonts[3].drawFrame(screenGraphics, 1, 64, y + (bulletCount == 1 ? 0 : 12), 0, 0, 0);
            }
            fonts[6].setStyle(bulletCount == 1 ? 1 : 0);
            fonts[6].drawString(screenGraphics, getMessage(6), screenWidth >> 1, y, 3, true);
            y += 12;
            fonts[6].setStyle(bulletCount == 0 ? 1 : 0);
            fonts[6].drawString(screenGraphics, getMessage(7), screenWidth >> 1, y, 3, true);
        }
    }

    // Wraps the text in \u0001 control markers; a negative code becomes 255
    public static final String tagText(String text, int tag, int code) {
        if (code < 0) {
            code = 255;
        }
        return "\u0001" + '\0' + text + "\u0001" + (char) code;
    }

    private static short readShort(byte[] buf, int off) {
        return (short)((buf[off++] & 0xFF) + ((buf[off] & 0xFF) << 8));
    }

    private static boolean readBool(byte[] buf, int off) {
        return buf[off] != 0;
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    public static boolean rectsIntersect(int[] r1, Actor sp1, int[] r2, Actor sp2) {
        int x1 = r1[0] + (sp1 != null ? sp1.getScreenX() : 0);
        int y1 = r1[1] + (sp1 != null ? sp1.getScreenY() : 0);
        int x2 = x1        + r1[2];
        int y2 = y1        + r1[3];
        int x3 = r2[0] + (sp2 != null ? sp2.getScreenX() : 0);
        int y3 = r2[1] + (sp2 != null ? sp2.getScreenY() : 0);
        int x4 = x3        + r2[2];
        int y4 = y3        + r2[3];
        if (x2 < x3) return false;
        if (x1 > x4) return false;
        if (y2 < y3) return false;
        if (y1 > y4) return false;
        return true;
    }

    public static boolean isNear(Actor le, Actor le1, int i, int j, int k) {
        if (Math.abs(le.getScreenY() - le1.getScreenY()) > k) return false;
        if (Math.abs(le.getScreenX() - le1.getScreenX()) < 3 && Math.abs(le.getScreenY() - le1.getScreenY()) < 3) return true;
        if ((i & 0x1010) != 0) {
            if (le.getScreenX() - le1.getScreenX() >= -3 && le.getScreenX() - le1.getScreenX() <= j) return true;
        } else if ((i & 0x2040) == 0 && (i & 0x404) == 0 && (i & 0x900) == 0) {
            if (le.getScreenX() - le1.getScreenX() >= -j && le.getScreenX() - le1.getScreenX() <= 0) return true;
        } else if (le.getScreenX() - le1.getScreenX() >= -j && le.getScreenX() - le1.getScreenX() <= 3) {
            return true;
        }
        return false;
    }

    public static int fromFixed(int i) {
        return i + (fontScale >> 1) >> 8;
    }

    public static int toFixed(int i) {
        return i << 8;
    }

	static int[] normalizeVector(int i, int j, int k, int l, boolean flag) {
		offsetBuf[0] = 0;
		offsetBuf[1] = 0;
		int i1 = toFixed(i);
		int j1 = toFixed(j);
		int k1 = toFixed(k);
		int l1 = toFixed(l);
		int i2 = fromFixed(k1 - i1);
		int j2 = fromFixed(l1 - j1);
		int k2 = i2 * i2 + j2 * j2;
		int l2 = toFixed(k2);
		int i3;

		if (l2 == 0 || l2 == fontScale) {
			i3 = l2;
		} else {
			// Bitwise integer square root of the fixed-point length
			long l4 = l2;
			long l5 = 0L;
			long l6 = 1 << 30;

			while (l6 >= 256) {
				long l7 = l5 + l6;

				if (l4 >= l7) {
					l4 -= l7;
					l5 = l7 + l6;
				}

				l4 <<= 1;
				l6 >>= 1;
			}

			i3 = (int) (l5 >> 12);
		}

		int j3 = i3;

		if (i3 == 0) {
			offsetBuf[0] = 0;
			offsetBuf[1] = 0;
			return offsetBuf;
		}

		offsetBuf[0] = fixedDiv(toFixed(i2), j3);
		offsetBuf[1] = fixedDiv(toFixed(j2), j3);
		return offsetBuf;
	}

    // ── Angle computation (octant lookup in a lazily built table) ────────────

    static int getAngle(int i, int j, int k, int l) {
        return getAngleDegrees(i, j, k, l, true);
    }

    static int getAngleDegrees(int i, int j, int k, int l, boolean flag) {
        j = -(l - j);
        k -= i;

		if (flag) {
			k = toFixed(k);
			j = toFixed(j);
		}

		if (angleTable == null) {
			angleTable = new int[fontScale + 1];

			for (int i1 = 0; i1 < fontScale + 1; i1++) {
				angleTable[i1] = fontScale > 0 ? (i1 > 0 ? lerp(0, ANGLE_QUARTER, (i1 * fontScale) / fontScale) : (i1 == 0 ? 0 : lerp(ANGLE_THREE_QUARTER, ANGLE_FULL, (i1 * fontScale) / fontScale))) : (fontScale == 0 ? (i1 > 0 ? ANGLE_QUARTER : (i1 == 0 ? 0 : ANGLE_THREE_QUARTER)) : (i1 > 0 ? lerp(ANGLE_QUARTER, ANGLE_HALF, (i1 * fontScale) / fontScale) : (i1 == 0 ? ANGLE_HALF : lerp(ANGLE_HALF, ANGLE_THREE_QUARTER, (i1 * fontScale) / fontScale))));
			}
		}

		int l1 = 0;

        if (k == 0) {
            l1 = j > 0 ? ANGLE_QUARTER : (j == 0 ? 0 : ANGLE_THREE_QUARTER);
        } else if (k > 0) {
            if (j >= 0) {
                if (k >= j) {
                    l1 = angleTable[(j * fontScale) / k];
                } else {
                    l1 = ANGLE_QUARTER - angleTable[(k * fontScale) / j];
                }
            } else if (k >= -j) {
                l1 = ANGLE_FULL - angleTable[(-j * fontScale) / k];
            } else {
                l1 = ANGLE_THREE_QUARTER + angleTable[(k * fontScale) / -j];
            }
        } else if (j >= 0) {
            if (-k >= j) {
                l1 = ANGLE_HALF - angleTable[(j * fontScale) / -k];
            } else {
                l1 = ANGLE_QUARTER + angleTable[(-k * fontScale) / j];
            }
        } else if (-k >= -j) {
            l1 = ANGLE_HALF + angleTable[(-j * fontScale) / -k];
        } else {
            l1 = ANGLE_THREE_QUARTER - angleTable[(-k * fontScale) / -j];
        }

        return l1;
    }

    static int distanceSquared(Actor le, Actor le1) {
        if (le == null || le1 == null) return 0;
        int x1 = le.getScreenX(), y1 = le.getScreenY();
        int x2 = le1.getScreenX(), y2 = le1.getScreenY();
        int dx = x1 - x2, dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    public static int approxHypot(int i, int j) {
        i = i >= 0 ? i : -i;
        j = j >= 0 ? j : -j;
        int k = i < j ? i : j;
        int l = i < j ? j : i;
        int l1 = (l << 8) + l * 8 - l * 16 - l * 2 + k * 128 - k * 32 + k * 8 - k * 2;
        return l1 >> 8;
    }

    private static void writeRecord() {
        byte[] buf = new byte[35];
        beginWrite(buf, 0);
        writeByte(6);
        writeByte(backgroundIndex);
        writeBoolean(fromSave);
        writeByte(0);
        writeBoolean(sfxEnabled);
        writeBoolean(vibrateOn);
        writeBoolean(bossActive);
        writeByte(difficulty);
        writeBoolean(controlsInverted);
        writeShort(hintCount);
        writeInts(progressFlags, 0, 6);
        endWrite();
        saveRecord("SherlockHolmes", buf, 0, buf.length);
    }

    private static void initState() {
        backgroundIndex = initialValues[0];
        bossActive = false;
        difficulty = 0;
        controlsInverted = false;
        hintCount = 0;
        progressFlags = new int[6];
        writeRecord();
    }

    private static void drawButton(int style, int colour, String label, int x, int y, int anchor) {
        fonts[style].setStyle(colour);
        fonts[style].drawString(screenGraphics, label, x, y, anchor, true);
    }

    public static void fillRectColor(Graphics g, int x, int y, int w, int h) {
        g.setColor(drawColor);
        g.fillRect(x, y, w, h);
    }

    public static void setFillColor(int c) {
        drawColor = c;
    }

    // ── Sound ─────────────────────────────────────────────────────────────────

    private static void loadSounds() {
        try {
            byte[][] data = new byte[34][];
            openPack("/3");
            for (int i = 0; i < 34; i++) data[i] = readEntry(i);
            for (int i = 0; i < 34; i++) {
                if (i < 0 || i >= 34) continue;
                if (soundClips[i] != null) continue;
                if (data[i] != null && data[i].length > 0) {
                    try { soundClips[i] = new Sound(data[i], 1); } catch (Exception _e) {}
                }
            }
        } catch (Exception _e) {}
    }

    public static void playSound(int id) {
        playSoundEffect(id);
    }

    private static void playSoundIfEnabled(int i, boolean flag) {
        playSoundEffect(i);
    }

	private static void playSoundEffect(int id) {
		if (id < 0) {
			return;
		}

		if (id < 0 || id >= 34) {
			return;
		}

		if (!fromSave || soundClips[id] == null) {
			return;
		}

		try {
			stopSound();

			if (currentSoundId != id || currentSound == null) {
				currentSound = soundClips[id];
			}

			currentSound.play(1);
			currentSoundId = id;
		} catch (Exception _e) {
		}
	}

	public static final void stopSound() {
		try {
			if (currentSound != null) {
				currentSound.stop();
				currentSound = null;

				if (currentSoundId >= 0 && currentSoundId < 34 && soundClips[currentSoundId] != null) {
					soundClips[currentSoundId].stop();
				}
			}

			currentSoundId = -1;
		} catch (Exception _e) {
			currentSoundId = -1;
		}
	}
}
