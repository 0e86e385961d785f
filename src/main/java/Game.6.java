import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    private static int difficulty3;
    private static int frameCount;
    private static int cursorRow;
    private static int cursorY2;
    private static int delayCounter;
    private static int jingleId;
    private static int ammoCount;
    private static byte[] spriteBytes;
    private static byte[] readBuffer;
    private static int readPos;
    private static byte[] levelBytes;
    private static int scrollX;
    private static int lastKey;
    private static int pendingBottom;
    private static boolean firing;
    private static boolean gameOver;
    private static int[] colorTable;
    private static int animPhase;
    private static int keyRepeatCount;
    private static int[] cacheInts;
    private static int drawColor;
    private static boolean fromSave;
    private static com.nokia.mid.sound.Sound currentSound;
    private static int currentSoundId;
    private static int bestTime;
    private static AnimationState gameData;
    private static boolean hasFocus;
    private static byte[][] mapTiles;
    private static int recordCount;
    private static byte[][] layerData;
    private static int[] eventQueueIds;
    private static int[] eventQueueLinks;
    private static int[] eventQueueIcons;
    private static int[] eventQueueOwners;
    private static int eventQueueHead;
    private static int eventQueueTail;
    private static AnimationState eventPanelState;
    private static int[] eventPanelItems;
    private static int eventPanelOwner;
    private static int eventPanelSelected;
    private static int eventPanelScroll;
    private static String levelName;
    private static int difficulty2;
    private static AnimationState dataStore;
    private static String bannerText;
    private static int hitCount;
    private static int killCount;
    private static int pendingValueC;
    private static Actor cursorPoint;
    private static int pendingValueD;
    private static short[] fontPixels;
    private static Actor[] actors;
    private static boolean[] entityActiveFlags;
    private static byte[] rawBuffer;
    static int cameraY2;
    private static AnimationState currentMenu;
    private static String currentLabel;
    static int[][] collisionMap;
    private static Image[] images;
    public static Listener[] fonts;
    public static Tower activeTower;
    private static String pendingText;

    /**
     * State 0 is Sound.SOUND_PLAYING in the Nokia UI API. When coming from a save, a playing sound
     * with an id in 0..33 is stopped and its id is kept in bestTime for flushPendingSound to
     * replay. A value of -1 means nothing is pending, and any exception drops the pending id.
     */
    private static void playPendingSound()
    {
    	try
    	{
    		if(fromSave && currentSoundId >= 0 && currentSoundId < 34 && currentSound != null && currentSound.getState() == 0)
    		{
    			bestTime = currentSoundId;
    			stopSound();
    		}
    	}
    	catch(Exception _ex)
    	{
    		bestTime = -1;
    	}
    }

    private static void flushPendingSound()
    {
    	try
    	{
    		if(bestTime >= 0)
    		{
    			playSoundEffect(bestTime);
    			bestTime = -1;
    		}
    	}
    	catch(Exception _ex) { }
    }

    /**
     * Returns true only while a sound with an id in 0..33 is playing; an exception counts as
     * false.
     */
    private static boolean isSoundReady()
    {
    	if(currentSoundId >= 0 && currentSoundId < 34 && currentSound != null)
    		try
    		{
    			return currentSound.getState() == 0;
    		}
    		catch(Exception _ex)
    		{
    			return false;
    		}
    	return false;
    }

    /**
     * Hiding also resets activeTower to state 0. enqueueEvent hides the menu and dequeueEvent
     * shows it again.
     */
    private static void setMenuVisible(boolean flag)
    {
    	if(flag)
    		drawEnabled = true;
    	else
    	{
    		drawEnabled = false;
    		activeTower.setState(0);
    	}
    }

    private static void clearMenuState()
    {
    	gameData = null;
    	hasFocus = false;
    }

    public static Graphics screenGraphics = null;
    private static Game instance;
    private static short fontIndex;
    private static void applyTileTypes(int difficulty)
    {
        for(int row = 0; row < mapTiles.length; row++)
            for(int col = 0; col < mapTiles[row].length; col++)
            {
                int index = AnimationState.tileAt(0, row, col) & 0xff;
                // Builds a flag byte from the layer-0 sprite type: 3 gives 32, 4 gives 2, 6 gives
                // 3, 7 gives 68, and 12 gives 1. Every other type, including 8, gives 0. An index
                // of 0xff gives 1.
                mapTiles[row][col] =
                    index != 0xff ?
                        (byte)(
                            spriteBytes[index] != 3 ? spriteBytes[index] != 4 ? spriteBytes[index] != 6 ? spriteBytes[index] != 7 ? spriteBytes[index] != 8 ? spriteBytes[index] != 12 ? 0 : 1 : 0 : 68 : 3 : 2 : 32
                        ) : 1;
            }

    }

    private static void updateEntities()
    {
        // Type 19, and type 60 with params[6] equal to 2, block tiles with their collision box.
        // Type 11 with an animator is cast to Pickup and marks the label line selected by its
        // timer.
        for(Actor puppet = Actor.lists[1]; puppet != null;)
        {
            Actor next = puppet.next;
            if(puppet.actorType == 19 || puppet.actorType == 60 && puppet.params[6] == 2)
            {
                markEntityTiles(puppet, 0, false);
            } else
            if(puppet.actorType == 11 && puppet.animator != null)
            {
                Pickup pickup = (Pickup)puppet;
                markEntityLabelTiles(puppet, pickup.animator.fontIcon, pickup.timer, puppet.getScreenX(), puppet.getScreenY(), false, 0);
            }
            puppet = next;
        }

    }

    static boolean isCollidingAt(int x, int y)
    {
        return checkCollision(x, y, 173);
    }

    static boolean checkCollision(int x, int y, int flag)
    {
        // Samples the centre and the four corners of an 8x8 pixel box from x-4..x+3 and y-4..y+3,
        // each mapped to its 8-pixel tile.
        if(isTileFlagSet(x >> 3, y >> 3, flag) || isTileFlagSet(x - 4 >> 3, y + 3 >> 3, flag) || isTileFlagSet(x + 3 >> 3, y + 3 >> 3, flag) || isTileFlagSet(x - 4 >> 3, y - 4 >> 3, flag) || isTileFlagSet(x + 3 >> 3, y - 4 >> 3, flag))
            return true;
        else
            return false;
    }

    private static boolean isTileFlagSet(int col, int row, int flag)
    {
        // mapTiles is indexed [column][row]. Cells outside the grid count as not set, so nothing
        // beyond the map edge collides.
        if(mapTiles != null && col < mapTiles.length && col >= 0 && row < mapTiles[col].length && row >= 0)
            if((mapTiles[col][row] & flag) != 0)
                return true;
            else
                return false;
        else
            return false;
    }

    /**
     * Action 0 sets bit 4 on every tile under the actor's collision box, action 1 clears it (-5 is
     * ~4), and other actions do nothing. The box is given in tiles relative to the actor's own
     * tile, and off-grid cells are skipped.
     */
    static void markEntityTiles(Actor actor, int action, boolean statusOrDir)
    {
        int snapToGrid = 0;
        if(actor != null && actor.collisionBox != null && mapTiles != null)
        {
            int tx = (actor.getScreenX() >> 3) + actor.collisionBox[0];
            int ty = (actor.getScreenY() >> 3) + actor.collisionBox[1];
            int width = actor.collisionBox[2];
            int height = actor.collisionBox[3];
            for(int x = 0; x < width; x++)
            {
                for(int y = 0; y < height; y++)
                    if(tx + x >= 0 && ty + y >= 0 && tx + x < mapTiles.length && ty + y < mapTiles[tx + x].length)
                        switch(action)
                        {
                        case 0:
                            mapTiles[tx + x][ty + y] |= 4;
                            break;

                        case 1:
                            mapTiles[tx + x][ty + y] &= -5;
                            break;
                        }

            }

            if(snapToGrid != 0)
            {
                actor.setCellX(actor.getScreenX() >> 3 << 3);
                actor.setCellY(actor.getScreenY() >> 3 << 3);
            }
        }
    }

    /**
     * Marks one row of tiles under a text label with bit 8, and mode 1 clears it (-9 is ~8). The
     * row is centred on screenX with a 4 px margin. For a 32 px label at screenX 100, width is 36,
     * tx is (100 - 18 + 4) >> 3 = 10, and tiles 10 to 13 are covered.
     */
    static void markEntityLabelTiles(Actor entity, Listener panel, int line, int screenX, int screenY, boolean flag, int mode)
    {
        if(entity != null && mapTiles != null)
        {
            int width = panel.measure(panel.find(line, 0)) + 4;
            panel.select(panel.find(line, 0));
            int tx = (screenX - width / 2 + 4) >> 3;
            int ty = screenY - 4 >> 3;
            int totalTx = width >> 3;
            // A label narrower than 8 px still marks the single tile under screenX.
            if(totalTx == 0)
            {
                totalTx = 1;
                tx = screenX >> 3;
            }
            for(int x = 0; x < totalTx; x++)
            {
                for(int y = 0; y < 1; y++)
                    if(tx + x >= 0 && ty + y >= 0 && tx + x < mapTiles.length && ty + y < mapTiles[tx + x].length)
                        switch(mode)
                        {
                        case 0:
                            mapTiles[tx + x][ty + y] |= 8;
                            break;

                        case 1:
                            mapTiles[tx + x][ty + y] &= -9;
                            break;
                        }

            }

        }
    }

    static boolean traceLine(int startX, int startY, int endX, int endY, int hitPoint[], boolean giveStatusOrSetCellPixel, int flagInTile)
    {
        int useFixedPoint = 1;
        int hitOut[] = null;
        // Work in 8-bit fixed point while stepping along the line
        if(useFixedPoint != 0)
        {
            // Shifting by 8 keeps the fractional part of dx / totalSteps that plain integer
            // division would drop.
            startX <<= 8;
            startY <<= 8;
            endX <<= 8;
            endY <<= 8;
        }
        int dx = endX - startX;
        int dy = endY - startY;
        // The step count is twice the larger span divided by 8, plus two. A value of 5 on the
        // longer axis gives 12 steps.
        int stepRatio = Math.max(Math.abs(fromFixed(dx)) >> 3, Math.abs(fromFixed(dy)) >> 3);
        int totalSteps = stepRatio << 1;
        totalSteps += 2;
        int x = startX;
        int y = startY;
        if(hitOut != null)
        {
            hitOut[0] = startX;
            hitOut[1] = startY;
        }
        int deltaDx = dx / totalSteps;
        int deltaDy = dy / totalSteps;
        // The start point itself is never tested, because the first sample lies one step in. The
        // method returns true at the first sample whose tile has flagInTile set.
        for(int i = 0; i < totalSteps; i++)
        {
            x += deltaDx;
            y += deltaDy;
            for(int d = 0; d < 1; d++)
            {
                int checkFlag = 0;
                if(d == 0)
                    checkFlag = flagInTile;
                int offX = 0;
                int offY = 0;
                if(Math.abs(dx) > Math.abs(dy))
                    offY = d;
                else
                    offX = d;
                if(isTileFlagSet((fromFixed(x) >> 3) + offX, (fromFixed(y) >> 3) + offY, checkFlag))
                {
                    if(hitOut != null)
                    {
                        hitOut[0] = x;
                        hitOut[1] = y;
                    }
                    return true;
                }
            }

        }

        if(hitOut != null)
        {
            hitOut[0] = endX;
            hitOut[1] = endY;
        }
        return false;
    }

    private static void saveRecord(int dataLength)
    {
        if(recordCount >= 200)
        {
            return;
        } else
        {
            // Copies dataLength+1 bytes starting one before readPos, so byte 0 is the event type
            // already read. The short at offset 1 is the id that findSavedSequence matches, and
            // the fields start at offset 3. At most 200 records are kept.
            layerData[recordCount] = new byte[dataLength + 1];
            System.arraycopy(readBuffer, readPos - 1, layerData[recordCount], 0, dataLength + 1);
            recordCount++;
            advanceRead(dataLength);
            return;
        }
    }

    public static int findSavedSequence(int savedId)
    {
        if(recordCount < 0)
            return -1;
        // Linear search that returns -1 when no record has this id; executeSavedEvent ignores -1.
        for(int i = 0; i < recordCount; i++)
            if(layerData[i] != null && readShort(layerData[i], 1) == savedId)
                return i;

        return -1;
    }

    public static void executeSavedEvent(int index)
    {
        if(index < 0)
            return;
        int eventType;
        // Byte 0 of the record selects the action, and unknown types change no state.
        switch(eventType = layerData[index][0] & 0xff)
        {
        default:
            new StringBuffer().append("Wrong event type to exec: ").append(eventType);
            break;

        case 60:
            short x = readShort(layerData[index], 3);
            short y = readShort(layerData[index], 5);
            short dir = readShort(layerData[index], 7);
            enqueueEvent(x, findSavedSequence(readShort(layerData[index], 9)), dir, y);
            break;

        case 61:
            short x_fade = readShort(layerData[index], 3);
            short y_fade = readShort(layerData[index], 5);
            showNoticeById(x_fade, y_fade, false);
            break;

        case 62:
            short id = readShort(layerData[index], 3);
            short fromWhere = readShort(layerData[index], 5);
            boolean multiplayerSlave = readBoolAt(layerData[index], 7);
            boolean inColony = readBoolAt(layerData[index], 8);
            startTransition(findSlot(id), fromWhere, multiplayerSlave, inColony);
            break;

        case 66:
            startScreen(0x7fffffff, 3, readShort(layerData[index], 4));
            break;

        case 67:
            short id_bot = readShort(layerData[index], 3);
            Actor bot = Actor.findById(id_bot);
            if(bot != null)
            {
                bot.markDone();
            }
            break;
        }
    }

    private static void initEventQueue()
    {
        // Setting every id slot to -1 marks the ring empty. fonts[27] must be loaded before this
        // runs.
        eventQueueIds = new int[15];
        for(int i = 0; i < eventQueueIds.length; i++)
            eventQueueIds[i] = -1;

        eventQueueLinks = new int[15];
        eventQueueIcons = new int[15];
        eventQueueOwners = new int[15];
        eventQueueHead = 0;
        eventQueueTail = 0;
        eventPanelItems = null;
        eventPanelState = new AnimationState();
        eventPanelState.setIcon(fonts[27]);
        eventPanelState.setIconId(73, -1);
    }

    /**
     * Slots form a 15-entry ring in which an id of -1 marks a free slot. The ring is full when
     * tail has caught up with head and the head slot is taken; then -1 is returned, as it is for a
     * negative id. Otherwise the return value is the slot index written.
     */
    public static int enqueueEvent(int id, int durationTime, int icon, int owner)
    {
        if((eventQueueTail == eventQueueHead && hasQueuedEvent()) || id < 0)
        {
            return -1;
        } else
        {
            int seq = eventQueueTail;
            // Stored as a message id offset by 147, the same offset showNoticeById applies when
            // statusOrDir is false.
            eventQueueIds[eventQueueTail] = 147 + id;
            eventQueueLinks[eventQueueTail] = durationTime;
            eventQueueIcons[eventQueueTail] = icon;
            eventQueueOwners[eventQueueTail] = owner;
            setMenuVisible(false);
            eventQueueTail = (eventQueueTail + 1) % 15;
            // If the head slot is still empty after the write, head steps one slot forward.
            if(!hasQueuedEvent())
            {
                advanceQueueHead();
            }
            return seq;
        }
    }

    /**
     * The head slot is marked free before any linked saved event runs, so an enqueue made by that
     * event does not see a full ring. A positive link runs the saved record with that id.
     */
    private static void dequeueEvent()
    {
        setMenuVisible(true);
        eventQueueIds[eventQueueHead] = -1;
        if(eventQueueLinks[eventQueueHead] > 0)
        {
            executeSavedEvent(findSavedSequence(eventQueueLinks[eventQueueHead]));
        }
        eventQueueLinks[eventQueueHead] = -1;
        eventQueueIcons[eventQueueHead] = -1;
        eventQueueOwners[eventQueueHead] = -1;
        advanceQueueHead();
    }

    private static void advanceQueueHead()
    {
        eventQueueHead = (eventQueueHead + 1) % 15;
    }

    private static boolean hasQueuedEvent()
    {
        return eventQueueIds != null && eventQueueIds[eventQueueHead] >= 0;
    }

    private static String getEventLabel(int id)
    {
        return id < 0 ? null : getMessage(60 + id);
    }

    private static void drawEventPanel()
    {
        if(!hasQueuedEvent())
            return;
        if(isEventPanelActive())
        {
            setClip(0, 0, 128, 90);
            drawColor = 0xc0000000;
            fillRectColor(screenGraphics, 0, 0, 128, 89);
            screenGraphics.setColor(-1);
            drawRectAt(0, 0, 128, 0);
            drawRectAt(0, 89, 128, 0);
            String title = getEventLabel(eventQueueIcons[eventQueueHead]);
            String headline = (new StringBuffer()).append(tagText(title, 0, 1)).append(" : ").append(getMessage(eventQueueIds[eventQueueHead])).toString();
            fonts[5].setStyle(1);
            short headWrap[] = fonts[5].wrap(headline, 115);
            int headHeight = fonts[5].lineHeight();
            fonts[5].drawWrappedText(screenGraphics, headline, headWrap, 10, 2, 0, -1, 20, -1);
            int textY = 2 + headWrap[0] * (headHeight + fonts[5].spacing()) + 5;
            for(int i = 0; i < eventPanelItems.length; i++)
            {
                String line = getMessage(eventPanelItems[i]);
                int textOffset = 0;
                if(i == eventPanelSelected)
                {
                    int midlineY = textY + headHeight / 2;
                    fonts[11].drawIcon(screenGraphics, 2, 16, midlineY - 1, 0, 0, 0);
                    fonts[5].setStyle(1);
                    fonts[5].measureText(line, null);
                    int maxOffset = Listener.scrollAmp;
                    textOffset = eventPanelScroll;
                    // Long entries scroll horizontally and wrap around
                    if(maxOffset >= 103)
                        eventPanelScroll++;
                    if(eventPanelScroll > maxOffset)
                        eventPanelScroll = -103;
                    setClip(25, textY - 2, 128, 15);
                } else
                {
                    fonts[5].setStyle(0);
                }
                fonts[5].drawText(screenGraphics, line, 25 - textOffset, textY, 20, true);
                setClip(0, 0, 128, 128);
                textY += headHeight + 5 - 2;
            }

            eventPanelState.textX = 7;
            eventPanelState.textY = 82;
            eventPanelState.flush();
            setClip(0, 0, 128, 128);
            return;
        } else
        {
            String body = getMessage(eventQueueIds[eventQueueHead]);
            fonts[5].setStyle(1);
            String title = getEventLabel(eventQueueIcons[eventQueueHead]);
            if(title != null)
            {
                body = (new StringBuffer()).append(tagText(title, 0, 1)).append(" : ").append(body).toString();
            }
            // The 107 px wrap width leaves room for the icon drawn at x = 120.
            short wrapped[] = fonts[5].wrap(body, 107);
            int lineHeight = fonts[5].lineHeight();
            int panelTop = 0;
            // Element 0 of the wrap result is used as the line count. Two lines of height 10 with
            // spacing 1 give 30. The minimum is 24, and 2 more are added after that, so 32 here.
            int panelHeight = wrapped[0] * (lineHeight + fonts[5].spacing()) + 8;
            if(panelHeight < 24)
            {
                panelHeight = 24;
            }
            panelHeight += 2;
            setClip(0, panelTop, 128, panelHeight);
            drawColor = 0xc0000000;
            fillRectColor(screenGraphics, 0, 0, 128, panelHeight - 1);
            screenGraphics.setColor(-1);
            drawRectAt(0, 0, 128, 0);
            drawRectAt(0, 0 + panelHeight - 1, 128, 0);
            fonts[5].drawWrappedText(screenGraphics, body, wrapped, 7, 5, 0, -1, 20, -1);
            eventPanelState.textX = 120;
            eventPanelState.textY = panelTop + panelHeight / 2;
            eventPanelState.flush();
            setClip(0, 0, 128, 128);
            return;
        }
    }

    /**
     * The choice layout applies only while the items belong to the slot now at the head.
     */
    private static boolean isEventPanelActive()
    {
        return eventPanelItems != null && eventPanelOwner == eventQueueHead;
    }

    public static void showNotice(int message, int difficulty)
    {
        showNoticeById(message, difficulty, false);
    }

    public static void showNoticeById(int id, int difficulty, boolean statusOrDir)
    {
        if(id < 0)
            return;
        // Ids are offset by 147 unless statusOrDir is true.
        String msg = getMessage(id + (statusOrDir ? 0 : 147));
        showNoticeText(msg, difficulty, null, -1);
    }

    public static void showNoticeText(String message, int difficulty, Listener fontIcon, int iconId)
    {
        if(message == null)
            return;
        levelName = message;
        // difficulty2 is the remaining lifetime, decremented by deltaTime in updateNoticeTimer. A
        // value of 3000 with deltaTime 50 lasts 60 updates, and zero or less clears the notice on
        // the next update.
        difficulty2 = difficulty;
        if(fontIcon != null && iconId >= 0)
        {
            dataStore = new AnimationState();
            dataStore.setIcon(fontIcon);
            dataStore.setIconId(iconId, -1);
        } else
        {
            dataStore = null;
        }
    }

    private static void clearNotice()
    {
        levelName = null;
        difficulty2 = 0;
        dataStore = null;
    }

    private static boolean hasNotice()
    {
        return levelName != null;
    }

    private static void drawNotice()
    {
        if(!hasNotice())
            return;
        int textX = 0;
        int infoWidth = 120;
        int maxLines = 3;
        int panelY = 64;
        // With an icon, text wraps at 90 px over up to 6 lines, and the box is at least 28 px tall
        // before its 8 px padding.
        if(dataStore != null)
        {
            textX = 28;
            infoWidth = 90;
            maxLines = 6;
            panelY = 34;
        }
        fonts[5].setStyle(1);
        short infoWrap[] = fonts[5].wrap(levelName, infoWidth);
        int infoHeight = (fonts[5].spacing() + fonts[5].charHeight()) * infoWrap[0];
        int boxHeight = Math.max(infoHeight, textX);
        boxHeight += 8;
        int boxY = 25;
        final int boxX = 2;
        setClip(boxX, boxY, 124, boxHeight);
        drawColor = 0xc0000000;
        fillRectColor(screenGraphics, boxX, boxY, 123, boxHeight - 1);
        screenGraphics.setColor(-1);
        drawRectAt(boxX, boxY, 123, boxHeight - 1);
        fonts[5].drawWrappedText(screenGraphics, levelName, infoWrap, panelY, boxY + boxHeight / 2, 0, -1, maxLines, -1);
        if(dataStore != null)
        {
            int iconIndex = dataStore.fontIcon.find(dataStore.iconId, 0);
            int b[] = new int[4];
            dataStore.fontIcon.measureTo(b, iconIndex, 0, 0, 0);
            dataStore.fontIcon.drawIcon(screenGraphics, iconIndex, 14 - (b[0] + b[2]) / 2, (39 - (b[1] + b[3]) / 2) + 1, 0, 0, 0);
        }
        setClip(0, 0, 128, 128);
    }

    private static void updateNoticeTimer()
    {
        if(!hasNotice())
        {
            return;
        }
        difficulty2 -= deltaTime;
        if(difficulty2 <= 0)
        {
            clearNotice();
        }
    }

    private static void resetPendingState()
    {
        bannerText = null;
        hitCount = 0;
        killCount = 0;
        pendingValueC = -1;
        cursorPoint = null;
        pendingValueD = 0;
    }

    public static boolean drawEnabled;
    public static int deltaTime;

}
