import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private static int _state;
    private static boolean _running;
    private static int _keyState;
    private static int _keyPressed;
    private static int _ELAPSEDTICKS;
    private static int[] _palette;
    private static int[] _tempValues;
    private static int[] _savedValues;
    private static int _viewLeft;
    private static int _viewTop;
    private static int _viewWidth;
    private static int _viewHeight;
    private static int _timer;
    private static int _score;
    private static int _lives;
    private static Sound[] _sounds;
    private static String _message;
    private static byte[] _SCRIPTBUFFER;
    private static int _entryCount;
    private static byte[] _entryLengths;
    private static Sprite[] _actorFonts;
    private static int _actorCount;
    private static Entity[] _actorList;
    private static int _scriptCount;
    private static short[] _entryOffsets;
    private static boolean[] _actorActive;
    private static byte[] _ACTIONS;
    private static int[] _actorStatus;
    private static int[] _actorIndex;
    private static int[] _actorFlag;
    private static int _GROUPID;
    static boolean _BACKGROUND;
    private static boolean _LOADINGSCREEN;
    private static boolean _GROUPSKIP;
    private static boolean _GROUPISNEW;
    private static boolean _IMMEDIATECALL;
    private static int _FLAG;
    private static int _ANIMLENGTH;
    private static int _CAMERASTEP;
    static int _CAMERAX;
    static int _CAMERAY;
    private static int _CAMERAVX;
    private static int _CAMERAVY;
    private static Entity _camTarget;
    private static int _CAMERAFALL;
    private static int _CAMERACLIMBING;
    private static int _CAMERAMOVETIME;
    private static int _CAMERAMOVEDURATION;
    private static int _CAMERASTARTX;
    private static int _CAMERASTARTY;
    private static int[] _CAMERAFCOUNTER;
    private static int _HUDOFFSET;
    private static Layer _menu;
    public static int _FADE3;
    private static int _OVERRIDELOGIC;
    private static Entity bossSprite;
    private static int _SCENEID;
    private static int _SCENELENGTH;
    private static boolean _SCENEBACKGROUND;
    private static boolean _SCENELOADINGSCREEN;
    private static int _cameraXPIXEL;
    private static int _cameraYPIXEL;
    static int[][] _table;
    public static int[] _values;
    private static String _text;
    private static int[][] _grid;
    private static Image[] _images;
    public static Sprite[] _UIFONTS;
    public static Player activeTower;
    public static int deltaTime;
    public static Graphics _screenGfx = null;
    static boolean _paused;
    static int _screenWidth = 128;
    private static int _FRAMESTEP;
    private static Game _game;

    /**
     * Entries of all groups are stored back to back. A group's first entry is the sum of the
     * lengths before it. For example, lengths {2, 3, 1} give offsetOf(2) = 5. An index outside
     * 0.._entryCount-1 gives -1.
     */
    private static int offsetOf(int i) {
        if (i >= _entryCount || i <= -1) {
            return -1;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < i; i3++) {
            i2 += _entryLengths[i3];
        }
        return i2;
    }

    static boolean enterScene(int i) {
        return requestSceneChange(i, 0, false, false);
    }

    private static boolean requestSceneChange(int i, int i2, boolean z, boolean z2) {
        return requestSceneChange(i, i2, z, z2, true);
    }

    private static boolean requestSceneChange(int i, int i2, boolean z, boolean z2, boolean z3) {
        if (i < 0) {
            return false;
        }
        // a change requested while busy is remembered and applied later
        if (z3 && isBusy() || _IMMEDIATECALL) {
            _SCENEID = i;
            _SCENELENGTH = i2;
            _SCENEBACKGROUND = z;
            _SCENELOADINGSCREEN = z2;
            return false;
        }
        if (i2 < 0) {
            i2 = 0;
        }
        // The old group is unloaded before _GROUPID changes, because unloadScene resets _GROUPID
        // to -1.
        unloadScene(_GROUPID);
        _HUDOFFSET = 0;
        _GROUPID = i;
        _BACKGROUND = z;
        _LOADINGSCREEN = z2;
        _GROUPSKIP = false;
        _GROUPISNEW = true;
        int offsetOf;
        if ((offsetOf = offsetOf(_GROUPID)) >= 0) {
            _FLAG = -1;
            if (!_BACKGROUND) {
                setMenuVisible(false);
            }
            for (int i4 = 0; i4 < _entryLengths[_GROUPID]; i4++) {
                int animationIndex = offsetOf + i4;
                if (animationIndex < _scriptCount && animationIndex > -1) {
                    stopAnimation(animationIndex);
                    _actorActive[animationIndex] = true;
                    seekScript(_SCRIPTBUFFER, _entryOffsets[animationIndex] + 2);
                    switch (_ACTIONS[animationIndex]) {
                        case 2: {
                            short actorId = readNextShort();
                            int found = -1;
                            for (int i5 = 0; i5 < _actorCount; i5++) {
                                if (_actorList[i5] != null && _actorList[i5].id == actorId) {
                                    found = i5;
                                    break;
                                }
                            }
                            _actorIndex[animationIndex] = found;
                            _actorList[_actorIndex[animationIndex]].setFlag(256, true);
                            break;
                        }
                        case 3: {
                            short readNextShort = readNextShort();
                            // _actorCount is recorded as this entry's actor slot before addActor
                            // is called below.
                            _actorIndex[animationIndex] = _actorCount;
                            int[] is = {0, 0, 0};
                            if (_actorFonts[readNextShort] == _UIFONTS[27]) {
                                is[2] = 999;
                            }
                            Entity createAt = Entity.createAt(13, is);
                            createAt.addEffect(_actorFonts[readNextShort]);
                            createAt.setFlag(512, true);
                            createAt.setFlag(256, true);
                            createAt.hide();
                            addActor(createAt);
                            break;
                        }
                        default:
                            break;
                    }
                    setPhase(2);
                    _actorFlag[animationIndex] = _ELAPSEDTICKS;
                    // Status bit 2 mirrors the loading-screen flag. -3 clears just that bit.
                    if (z2) {
                        int[] iArr = _actorStatus;
                        iArr[animationIndex] = iArr[animationIndex] | 2;
                    } else {
                        int[] iArr2 = _actorStatus;
                        iArr2[animationIndex] = iArr2[animationIndex] & -3;
                    }
                    resetSlot();
                }
            }
            // While this is set, nested scene requests made by the ticks below are only stored in
            // _SCENEID and friends, not applied.
            _IMMEDIATECALL = i2 > 0;
            // Fast-forwards each entry by i2 * 100 time units in deltaTime steps. The do-while
            // always ticks at least once. For example, i2 = 3 with deltaTime 50 ticks 5 times, and
            // i2 = 0 ticks once.
            for (int i7 = 0; i7 < _entryLengths[_GROUPID]; i7++) {
                int i10 = i2 * 100;
                do {
                    actorSMTick(offsetOf + i7, _GROUPID);
                } while ((i10 -= deltaTime) > deltaTime);
            }
            _IMMEDIATECALL = false;
            return true;
        }
        return false;
    }

    private static void unloadScene(int i) {
        int offsetOf;
        if (i >= 0 && (offsetOf = offsetOf(i)) != -1) {
            for (int i2 = 0; i2 < _entryLengths[i]; i2++) {
                stopAnimation(offsetOf + i2);
            }
        }
        if (!_BACKGROUND) {
            setMenuVisible(true);
        }
        // After unloading, the camera pans back to activeTower, and the state returns to the
        // no-group defaults that requestSceneChange overwrites.
        _GROUPID = -1;
        startCameraMove(activeTower, 500);
        _BACKGROUND = true;
        _LOADINGSCREEN = false;
        _GROUPSKIP = false;
        _GROUPISNEW = true;
        _FLAG = -1;
    }

    private static boolean isSceneReady(int i) {
        // Group -1, or an index offsetOf rejects, counts as ready. Otherwise the group is not
        // ready while any active entry has _actorFlag != -1 and status bit 4 clear.
        if (i == -1) {
            return true;
        }
        int offsetOf = offsetOf(i);
        if (offsetOf == -1) {
            return true;
        }
        for (int i2 = 0; i2 < _entryLengths[i]; i2++) {
            int i3 = offsetOf + i2;
            if (_actorActive[i3] && _actorFlag[i3] != -1 && (_actorStatus[i3] & 4) == 0) {
                return false;
            }
        }
        return true;
    }

    private static void stepTransition() {
        if (!hasCurrentTrack()) {
            return;
        }
        // _FLAG acts as a phase. 0 counts _ANIMLENGTH down and then becomes 1. 2 counts down and
        // then unloads. -1 and 1 tick the actors until the group is ready.
        if (_FLAG == 0) {
            if ((_ANIMLENGTH -= deltaTime) <= 0) {
                _FLAG = 1;
                return;
            }
        } else {
            if (_FLAG == 2) {
                if ((_ANIMLENGTH -= deltaTime) > 0) {
                    return;
                }
            } else {
                int i5 = _GROUPID;
                if (_entryLengths.length > 0) {
                    int i6 = offsetOf(i5);
                    int end = _entryLengths[i5] + i6;
                    // The empty body is intended. The scan skips inactive entries, and skips
                    // entries with status bit 4 unless bit 8 is also set. It stops at the first
                    // entry whose actorSMTick returns true, so later entries are not ticked this
                    // step.
                    for (int i7 = i6; i7 < end
                            && (!_actorActive[i7] || (_actorStatus[i7] & 4) != 0 && (_actorStatus[i7] & 8) == 0 || !actorSMTick(i7, i5)); i7++) {
                    }
                }
                if (!isSceneReady(_GROUPID)) {
                    return;
                }
                // A loading-screen group restarts itself from scratch once ready, instead of
                // ending.
                if (_LOADINGSCREEN) {
                    requestSceneChange(_GROUPID, 0, _BACKGROUND, _LOADINGSCREEN);
                    return;
                }
                // Phase 1 waits a further 500 before unloading. Phase -1 falls through and unloads
                // at once.
                if (_FLAG == 1) {
                    _FLAG = 2;
                    _ANIMLENGTH = 500;
                    return;
                }
            }
            // Reached when the phase-2 countdown expires, or when a ready group is in phase -1.
            unloadScene(_GROUPID);
        }
    }

    private static void waitForSceneReady() {
        if (hasCurrentTrack()) {
            _IMMEDIATECALL = true;
            // Steps the group synchronously until it is ready, or until a scene change is queued
            // (_SCENEID >= 0). _IMMEDIATECALL keeps those changes deferred during the loop.
            while (!isSceneReady(_GROUPID) && _SCENEID < 0) {
                stepTransition();
            }
            _IMMEDIATECALL = false;
            initEventQueue();
            // Afterwards the camera snaps to activeTower with zero velocity.
            setCameraTarget(activeTower);
            _CAMERAVX = 0;
            _CAMERAVY = 0;
            updateCamera();
        }
    }

    private static void renderEntityAt(Entity e, int i, int i2) {
        if (e != null) {
            if (e.type == 11) {
                TileEntity tileEntity;
                // Tile marks are rewritten at the old position with 1, then at the new position
                // with 0, so they follow the move.
                markEntityTiles(tileEntity = (TileEntity) e, tileEntity.anim.frame, tileEntity.tileShape, tileEntity.getX(), tileEntity.getY(), false, 1);
            }
            e.setPosition(i, i2);
            if (e.type == 11) {
                TileEntity tileEntity;
                markEntityTiles(tileEntity = (TileEntity) e, tileEntity.anim.frame, tileEntity.tileShape, tileEntity.getX(), tileEntity.getY(), false, 0);
            }
            if (e == activeTower) {
                _cameraXPIXEL = activeTower.getX();
                _cameraYPIXEL = activeTower.getY();
            }
        }
    }

    private static void sendEntityEvent(Entity e, int i, int i2) {
        if (e != null) {
            // A type-60 entity only reacts to the event ids in params[1] (open) and params[2]
            // (close). Any other id is ignored, and no animation is played for it.
            if (e.type == 60) {
                if (i == e.params[1]) {
                    e.open();
                    return;
                } else if (i == e.params[2]) {
                    e.close();
                    return;
                } else {
                    return;
                }
            }
            e.anim.play(i, -1);
        }
        // Type 12 entities also switch state to the one findState returns for the event id.
        if (e != null && e.type == 12) {
            ScriptedActor fVar = (ScriptedActor) e;
            fVar.setState(((ScriptedActor) e).findState(i));
        }
    }

    private static void resetCamera() {
        _CAMERASTEP = 0;
        _CAMERAVX = 0;
        _CAMERAVY = 0;
        _camTarget = null;
        _CAMERAFALL = 0;
        _CAMERACLIMBING = 0;
        _CAMERAMOVETIME = 0;
        _CAMERAMOVEDURATION = 0;
        _CAMERASTARTX = 0;
        _CAMERASTARTY = 0;
        int[] iArr = _CAMERAFCOUNTER;
        iArr[6] = 0;
        _CAMERAX = activeTower.getX();
        _CAMERAY = activeTower.getY();
        setCameraTarget(activeTower);
    }

    private static void setCameraPosition(int i, int i2) {
        _CAMERAX = i << 8;
        _CAMERAY = i2 << 8;
    }

    private static void setCameraTarget(Entity b2) {
        // A null target stops the camera following anything.
        if (b2 != null) {
            _camTarget = b2;
            resetCameraTimers();
            _CAMERASTEP = 1;
            return;
        }
        _camTarget = null;
    }

    private static void startCameraMove(Entity b2, int i) {
        // A null target leaves the camera unchanged. Otherwise the pan always lasts 500 and starts
        // from the current position.
        if (b2 != null) {
            _camTarget = b2;
            _CAMERAMOVEDURATION = 500;
            _CAMERAMOVETIME = 0;
            _CAMERASTARTX = _CAMERAX;
            _CAMERASTARTY = _CAMERAY;
            resetCameraTimers();
            _CAMERASTEP = 0;
        }
    }

    private static void resetCameraTimers() {
        if (_camTarget != null) {
            _CAMERAFALL = 0;
            _CAMERACLIMBING = 0;
        }
    }

    // camera values are fixed-point numbers with 8 fractional bits
    private static void updateCamera() {
        if (_camTarget != null) {
            // 19 << 8 = 4864 caps camera speed at 19 pixels per frame step.
            int i3 = 19 << 8;
            int i5 = 19 << 8;
            int i6 = 0;
            int i7 = 0;
            int i8 = _CAMERAX + _CAMERAVX;
            int i9 = _CAMERAY + _CAMERAVY;
            // 16384 is 64 << 8, so the target is placed 64 pixels in from the view's left and top.
            _CAMERAX = _camTarget.posX - 16384;
            _CAMERAY = _camTarget.posY - 16384;
            int i13 = _FRAMESTEP;
            // Step 0 is a timed pan started by startCameraMove. Step 1 follows the target.
            switch (_CAMERASTEP) {
                case 0:
                    _CAMERAVX += _CAMERAX - i8;
                    _CAMERAVY += _CAMERAY - i9;
                    if (_CAMERAMOVETIME >= 0 && _CAMERAMOVETIME < _CAMERAMOVEDURATION) {
                        // The divisor is never below 1.
                        int i17 = _CAMERAMOVEDURATION - _CAMERAMOVETIME > 0 ? _CAMERAMOVEDURATION - _CAMERAMOVETIME : 1;
                        int fixed = fromFixed(Math.abs(_CAMERASTARTX - _CAMERAX)) * i13;
                        // Shifting a value above 8388607 (2^23 - 1) left by 8 would overflow an
                        // int, so large products are divided first and shifted after, losing only
                        // fraction bits. For example, a scaled distance of 2000 with 500 left
                        // gives (2000 << 8) / 500 = 1024, which is 4 pixels per frame.
                        if (fixed > 8388607) {
                            i7 = (fixed / i17) << 8;
                        } else {
                            i7 = (fixed << 8) / i17;
                        }
                        int fixed2 = fromFixed(Math.abs(_CAMERASTARTY - _CAMERAY)) * i13;
                        if (fixed2 > 8388607) {
                            i6 = (fixed2 / i17) << 8;
                        } else {
                            i6 = (fixed2 << 8) / i17;
                        }
                    } else {
                        i7 = Math.abs(_CAMERAVX);
                        i6 = Math.abs(_CAMERAVY);
                    }
                    _CAMERAMOVETIME += i13;
                    // The pan ends when velocity reaches zero or its duration has elapsed. The
                    // camera then switches to following.
                    if (_CAMERAVX == 0 && _CAMERAVY == 0 || _CAMERAMOVETIME >= _CAMERAMOVEDURATION) {
                        _CAMERASTEP = 1;
                    }
                    break;
                case 1:
                    // In follow mode only activeTower moves the camera; any other target leaves
                    // velocity at zero.
                    if (_camTarget != activeTower) {
                        _CAMERAVX = 0;
                        _CAMERAVY = 0;
                        break;
                    } else {
                        switch (activeTower.state) {
                            case 3:
                                if ((activeTower.keys & 1028) != 0) {
                                    // In state 3, held direction keys push velocity by _FRAMESTEP
                                    // * 162 / 70 per step, up to the cap. An axis with no key held
                                    // decays at that same rate instead.
                                    int i25 = _CAMERAVY + i13 * 162 / 70;
                                    _CAMERAVY = i25;
                                    if (Math.abs(i25) > i3) {
                                        _CAMERAVY = i3;
                                    }
                                } else if ((activeTower.keys & 2304) != 0) {
                                    int i26 = _CAMERAVY - i13 * 162 / 70;
                                    _CAMERAVY = i26;
                                    if (Math.abs(i26) > i3) {
                                        _CAMERAVY = -i3;
                                    }
                                } else {
                                    i6 = i13 * 162 / 70;
                                }
                                if ((activeTower.keys & 8256) != 0) {
                                    int i27 = _CAMERAVX - i13 * 162 / 70;
                                    _CAMERAVX = i27;
                                    if (Math.abs(i27) > i5) {
                                        _CAMERAVX = -i5;
                                    }
                                } else if ((activeTower.keys & 4112) != 0) {
                                    int i28 = _CAMERAVX + i13 * 162 / 70;
                                    _CAMERAVX = i28;
                                    if (Math.abs(i28) > i5) {
                                        _CAMERAVX = i5;
                                    }
                                } else {
                                    i7 = i13 * 162 / 70;
                                }
                                break;
                            default:
                                i7 = i6 = i13 * 162 / 70;
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
            // Resting velocity is a look-ahead offset in the held direction: 6 << 8 = 1536 one
            // way, and 128 - 1536 = -1408 the other. Velocity moves toward it by at most i6 or i7
            // per step without overshooting.
            int i30 = 0;
            if (_camTarget == activeTower) {
                if ((activeTower.keys & 2304) != 0) {
                    i30 = 128 - (6 << 8);
                } else if ((activeTower.keys & 1028) != 0) {
                    i30 = 6 << 8;
                }
            }
            int i31 = 0;
            if (_camTarget == activeTower) {
                if ((activeTower.keys & 8256) != 0) {
                    i31 = 128 - (6 << 8);
                } else if ((activeTower.keys & 4112) != 0) {
                    i31 = 6 << 8;
                }
            }
            if (_CAMERAVY > i30) {
                _CAMERAVY = _CAMERAVY - i6 > i30 ? _CAMERAVY - i6 : i30;
            }
            if (_CAMERAVY < i30) {
                _CAMERAVY = _CAMERAVY + i6 < i30 ? _CAMERAVY + i6 : i30;
            }
            if (_CAMERAVX > i31) {
                _CAMERAVX = _CAMERAVX - i7 > i31 ? _CAMERAVX - i7 : i31;
            }
            if (_CAMERAVX < i31) {
                _CAMERAVX = _CAMERAVX + i7 < i31 ? _CAMERAVX + i7 : i31;
            }
            _CAMERAX -= _CAMERAVX;
            _CAMERAY -= _CAMERAVY;
            if (_CAMERAX < 0) {
                _CAMERAX = 0;
            }
            // 32768 is 128 << 8, the view width, so the right edge stays inside the map.
            if (_CAMERAX + 32768 > getMapWidth() << 8) {
                _CAMERAX = (getMapWidth() - 128) << 8;
            }
            // -6144 is -24 pixels, letting the view rise by the 24-pixel HUD strip.
            if (_CAMERAY < -6144) {
                _CAMERAY = -6144;
            }
            if (_CAMERAY + 23552 > getMapHeight() << 8) {
                _CAMERAY = (getMapHeight() - 104) << 8;
            }
        }
        placeSprites();
    }

    private static void placeSprites() {
        if (hasCurrentTrack()) {
            // The 24-pixel HUD strip sits above the map only while a track is playing.
            _HUDOFFSET = 24;
        } else {
            _HUDOFFSET = 0;
        }
        for (int i2 = 0; i2 < 4; i2++) {
            if (_UIFONTS[i2 + 7] != null) {
                Layer.setScroll(i2 + 0, fromFixed(_CAMERAX), fromFixed(_CAMERAY) + _HUDOFFSET);
            }
        }
    }

    private static int getMapWidth() {
        return Layer.layers[0][4];
    }

    private static int getMapHeight() {
        return Layer.layers[0][5];
    }

    public static void drawTileLayers(Entity e) {
        int[] a3;
        if ((a3 = e.getBounds()) == null) {
            return;
        }
        int[] iArr = a3;
        // Widens the bounds by one pixel each side. The +4 and +1 round the 8-pixel tile counts
        // up, so partly covered tiles are drawn.
        iArr[0] = iArr[0] - 1;
        int[] iArr2 = a3;
        iArr2[2] = iArr2[2] + 1;
        int i = (((a3[2] - a3[0]) + 4) / 8) + 1;
        int i2 = (((a3[3] - a3[1]) + 4) / 8) + 1;
        for (int i3 = 0; i3 < 3; i3++) {
            // Only layer 0 is redrawn here.
            if (i3 != 1 && i3 != 2) {
                int i4 = a3[1] / 8;
                // +24 places rows below the HUD strip.
                int i5 = (i4 << 3) - Layer.getScrollY(i3) + 24;
                for (int i6 = 0; i6 < i2; i6++) {
                    if (i4 >= 0) {
                        if (i4 < Layer.layers[i3][3]) {
                            int i7 = a3[0] / 8;
                            int i8 = (i7 << 3) - Layer.layers[i3][12];
                            for (int i9 = 0; i9 < i; i9++) {
                                if (i7 >= 0) {
                                    if (i7 >= Layer.layers[i3][2]) {
                                        break;
                                    }
                                    if (checkTile(i7, i4, 2)) {
                                        short tile = (short) Layer.getTile(i3, i7, i4);
                                        int flags = Layer.getTileFlags(i3, i7, i4);
                                        if (tile >= 0) {
                                            Sprite sprite = _UIFONTS[i3 + 7];
                                            // Flipped tiles are drawn 8 pixels further along the
                                            // flipped axis. For a vertical flip, y ends at i5 + 8.
                                            int y = (flags & 2) != 0 ? i5 + 8 + 8 : i5;
                                            int x = i8;
                                            if ((flags & 1) != 0) {
                                                x += 8;
                                            }
                                            if ((flags & 2) != 0) {
                                                y -= 8;
                                            }
                                            sprite.drawFrame(_screenGfx, tile, x, y, flags, 0, 0);
                                        }
                                    }
                                    i8 += 8;
                                    i7++;
                                }
                            }
                            i5 += 8;
                            i4++;
                            continue;
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void drawHud() {
        // The HUD is drawn only when bit 2 of _FADE3 is set. The bit is cleared afterwards, so
        // each redraw must be requested again.
        if (activeTower == null || hasQueuedEvent() || (_FADE3 & 2) == 0) {
            return;
        }
        clipRect(0, 0, 128, 24);
        _screenGfx.setColor(0);
        fillRectColor(_screenGfx, 0, 0, 128, 24);
        if (!hasCurrentTrack() || _GROUPID != 0) {
            Sprite b2 = _UIFONTS[11];
            int i = activeTower.health;
            int i2 = activeTower.params[3];
            b2.setFrameSet(0);
            b2.drawFrame(_screenGfx, 0, 0, 0, 0, 0, 0);
            _screenGfx.setColor(255);
            drawLine(34, 5, 46, 5);
            // Bar colour is based on health as a share of params[3]: below 30%, below 60%, or
            // above.
            if (i * 100 < i2 * 30) {
                _screenGfx.setColor(10701353);
            } else if (i * 100 < i2 * 60) {
                _screenGfx.setColor(16776960);
            } else {
                _screenGfx.setColor(65280);
            }
            // The clip width scales the bar to health. For example, 50 of 100 gives 23 of 46
            // pixels.
            clipRect(34 + 1, 5 + 1, (i * 46) / i2, 5);
            fillRectColor(_screenGfx, 34 + 1, 5 + 1, 45, 4);
            clipRect(0, 0, 128, 128);
            _menu.x = 100 - 7;
            _menu.y = 21 - 5;
            _menu.draw();
            int i3 = activeTower.params[6];
            _UIFONTS[6].setFrameSet(0);
            _UIFONTS[6].drawString(_screenGfx, new StringBuffer().append("x").append(i3).toString(), 27 + 75, 4 + 4, 6, true);
        }
        _FADE3 &= -3;
    }

    private static boolean isBusy() {
        // Values 0 to 5 count as busy, so scene requests are deferred while busy.
        return _OVERRIDELOGIC >= 0 && _OVERRIDELOGIC < 6;
    }

    static void setPendingTarget(Entity c_91) {
        startScreen(0, 0, -1);
        bossSprite = c_91;
    }

    private static void startTransition(int i, int i2, int i3, int i4, boolean z, boolean z2) {
        startScreen(0, z ? 4 : 1, i2);
        setOffset(i3, i4);
        // _OVERRIDELOGIC = 2 makes isBusy() true, so later scene requests are deferred.
        if (z2 || z) {
            _OVERRIDELOGIC = 2;
        }
    }

}
