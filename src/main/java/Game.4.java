import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

	private static int prevState;
	private static int gameState;
	private static boolean running;
	private static boolean loading;
	private static byte[] script;
	private static int scriptPos;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static boolean softKeyFlag;
	private static boolean paused;
	private static int lastSelection[];
	private static int listItems[];
	private static int listEntries[];
	private static int listCursor;
	private static int listScroll;
	private static int listCount;
	private static int listVisibleRows;
	private static int levelFlags[];
	private static int levelScores[];
	private static int levelTimes[];
	private static String listIhelp;
	private static Sound midi;
	private static Sound sfx[];
	private static int lastMusicId;
	private static boolean showHint;
	private static int menuPage;
	private static int menuMode;
	private static int heroStartX;
	private static int heroStartY;
	static int itemDefs[][];
	private static int[][] eventSlots;
	private static int levelType;
	private static boolean autoPause;
	public static Listener sprites[];
	public static Hero hero;
	public static Graphics _gg = null;
	static int _width = 128;
	static int _height = 128;
	private static short queuedSound;

	// Reads the level script record by record; each record starts with its type code.
	private static void loadScript(byte[] data) {
		beginScript(data, 0);
		int heroId = -1;
		short musicId = -1;
		int[] position = new int[3];
		Actor previousSwitch = null;
		int itemDefIndex = 1;
		// Each decode call advances scriptPos, so every record must read exactly its fields in
		// script order. A single misread byte shifts all records that follow.
		while(scriptPos < script.length)
		{
			// A fresh array per record, so slots a record does not set stay 0 rather than holding
			// the previous record's values.
			int[] values = new int[25];
			int recordType = decodeUByte();
			switch(recordType)
			{
			case 1:
				break;

			case 2:
				levelType = decodeUByte();
				heroId = decodeInt();
				musicId = decodeShort();
				autoPause = decodeBoolean();
				// Read and discarded to keep the byte stream aligned.
				decodeBoolean();
				break;

			case 4:
			{
				int id = decodeInt();
				// Script coordinates are scaled by 256, e.g. a stored 12 becomes 3072.
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				Hero player = (Hero)Hero.spawn(10, 1, position);
				player.actorId = id;
				// The hero is picked only if a type 2 record has already set heroId; until then
				// heroId is -1.
				if(id == heroId)
				{
					hero = player;
					if(player != null)
					{
						heroStartX = hero.getX();
						heroStartY = hero.getY();
					}
				}
				int sprite = 16 + decodeUByte();
				int faction = decodeUByte();
				player.lives = decodeUByte();
				player.continues = decodeUByte();
				player.setHitBox(0, 0, 23, 22);
				player.addEffect(sprites[sprite]);
				player.faction = faction;
				values[0] = 0;
				values[1] = 0;
				values[2] = 0;
				values[3] = 100;
				values[4] = 10000;
				values[5] = values[4];
				values[6] = 0;
				player.setup(values, 7);
				player.setupStats();
				player.healthPoints = values[3];
				player.tickState();
				break;
			}

			case 5:
			{
				int id = decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				Enemy enemy = (Enemy)Enemy.spawn(12, 1, position);
				int sprite = 16 + decodeUByte();
				short anim = decodeShort();
				short rectX = decodeShort();
				short rectY = decodeShort();
				short rectW = decodeShort();
				short rectH = decodeShort();
				int power = decodeUByte();
				enemy.healthPoints = decodeShort();
				enemy.maxHealthPoints = enemy.healthPoints;
				int bonus = decodeUByte();
				short speed = decodeShort();
				int mode = decodeUByte();
				boolean hidden = decodeBoolean();
				short rangeX = decodeShort();
				short rangeY = decodeShort();
				// Consumed only for alignment.
				decodeUByte();
				int extraX = decodeUByte();
				int extraY = decodeUByte();
				short animOffset = decodeShort();

				enemy.actorId = id;
				enemy.params[0] = mode;
				enemy.params[16] = power;
				enemy.params[3] = rectX;
				enemy.params[4] = rectY;
				enemy.params[5] = rectW;
				enemy.params[6] = rectH;
				enemy.params[7] = speed;
				enemy.params[22] = enemy.healthPoints;
				enemy.params[18] = 0;
				enemy.params[19] = 0;
				enemy.params[20] = rangeX;
				enemy.params[21] = rangeY;
				enemy.params[25] = bonus;
				enemy.params[23] = extraX;
				enemy.params[24] = extraY;
				enemy.params[8] = animOffset;

				enemy.addEffect(sprites[sprite]);
				// The offset is added here and also kept in params[8].
				enemy.setAnimation(anim + animOffset, -1);
				enemy.nextFrame = 0;
				enemy.tickState();

				if(hidden)
					enemy.hide();
				else
					enemy.show();

				enemy.setRect(rectX, rectY, rectW, rectH);
				break;
			}

			case 6:
			{
				int id = decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				Pickup pickup = (Pickup)Pickup.spawn(11, 1, position);
				// Signed byte, so a negative value leaves sprite below 16 and the pickup gets no
				// sprite.
				int sprite = 16 + decodeByte();
				short anim = decodeShort();
				short rectX = decodeShort();
				short rectY = decodeShort();
				short rectW = decodeShort();
				short rectH = decodeShort();
				int kind = decodeUByte();
				// Consumed only for alignment.
				decodeShort();
				short value = decodeShort();
				short target = decodeShort();
				boolean singleUse = decodeBoolean();
				boolean flagged = decodeBoolean();
				boolean hidden = decodeBoolean();
				short extraA = decodeShort();
				short extraB = decodeShort();

				pickup.actorId = id;
				if(sprite >= 16)
				{
					pickup.addEffect(sprites[sprite]);
					pickup.setAnimation(anim, -1);
				}
				pickup.baseAnim = anim;
				pickup.pickupType = kind;
				pickup.pickupValue = value;

				values[0] = singleUse ? 1 : Integer.MAX_VALUE;
				values[1] = flagged ? 1 : 0;
				values[2] = extraA;
				values[3] = extraB;
				pickup.setRect(rectX, rectY, rectW, rectH);

				if(hidden)
					pickup.hide();
				else
					pickup.show();

				pickup.targetId = target;
				pickup.setup(values, 4);
				break;
			}

			case 11:
			{
				int id = decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				boolean hidden = decodeBoolean();
				int sprite = 16 + decodeUByte();
				short anim = decodeShort();
				values[0] = decodeShort();
				// Stays -1 unless a later type 16 actor from a record of this type writes its id
				// into params[2].
				values[2] = -1;
				values[3] = decodeShort();
				values[4] = decodeShort();
				values[5] = decodeShort();
				values[6] = decodeByte();
				values[7] = decodeByte();
				values[8] = decodeShort();

				Actor actor = Actor.spawn(16, 1, position);
				actor.actorId = id;
				// With values[0] of -1 the script's visibility applies at once. Otherwise the
				// actor starts hidden, and the script flag is passed on in values[1].
				if(values[0] == -1)
				{
					if(hidden)
						actor.hide();
					else
						actor.show();
				} else
				{
					actor.hide();
					if(hidden)
						values[1] = 1;
					else
						values[1] = 0;
				}

				actor.addEffect(sprites[sprite]);
				actor.setAnimation(anim, -1);
				actor.setup(values, 9);
				actor.tickState();

				// chain consecutive type 16 actors by id
				if(previousSwitch != null && previousSwitch.kind == 16)
					previousSwitch.params[2] = id;

				// Only this record type updates previousSwitch, so a chain link may span other
				// record types in between.
				previousSwitch = actor;
				break;
			}

			case 13:
			{
				int id = decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				short first = decodeShort();
				short second = decodeShort();
				int third = decodeUByte();
				boolean hidden = decodeBoolean();

				Actor actor = Actor.spawn(18, 1, position);
				actor.actorId = id;
				if(hidden)
					actor.hide();
				else
					actor.show();

				values[0] = first;
				values[1] = second;
				values[2] = third;
				actor.setup(values, 3);
				actor.tickState();
				break;
			}

			case 50:
				values[0] = 16 + decodeUByte();
				values[1] = decodeShort();
				values[2] = decodeByte();
				// Decoded bytes are stored with fixed offsets added: 16 for the sprite, 77 and 100
				// for these two fields.
				values[3] = 77 + decodeUByte();
				values[4] = 100 + decodeUByte();
				values[5] = decodeByte();
				values[6] = decodeShort();
				// Script entries fill itemDefs from index 1, so slot 0 is never filled here. An
				// entry past the end is dropped, but the index still advances.
				if(itemDefIndex >= 0 && itemDefIndex < itemDefs.length)
				{
					itemDefs[itemDefIndex] = new int[7];
					System.arraycopy(values, 0, itemDefs[itemDefIndex], 0, 7);
				}
				itemDefIndex++;
				break;

			case 51:
			{
				values[0] = decodeShort();
				values[1] = decodeShort();
				values[2] = decodeShort();
				// first free slot of the 20 event slots
				int slot = -1;
				for(int k = 0; k < 20; k++)
				{
					if(eventSlots[k] == null)
					{
						slot = k;
						break;
					}
				}
				// When all 20 slots are taken the record is dropped; its bytes were still
				// consumed.
				if(slot >= 0)
				{
					eventSlots[slot] = new int[3];
					System.arraycopy(values, 0, eventSlots[slot], 0, 3);
				}
				break;
			}

			// Records of these types are skipped by fixed byte counts that must match their script
			// layout.
			case 60:
				skipScript(10);
				break;

			case 62:
				skipScript(8);
				break;

			case 65:
				skipScript(4);
				break;

			case 66:
				skipScript(5);
				break;

			case 67:
				skipScript(4);
				break;

			case 80:
			{
				int id = decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				boolean hidden = decodeBoolean();
				values[0] = decodeInt();
				short rectW = decodeShort();
				short rectH = decodeShort();
				// Read as a signed short; a value below 0 means no sprite is attached.
				int sprite = 16 + decodeShort();
				values[1] = decodeShort();
				values[2] = decodeShort();
				values[3] = decodeShort();
				values[4] = decodeShort();
				values[5] = decodeShort();
				boolean active = decodeBoolean();
				short rectX = decodeShort();
				short rectY = decodeShort();
				values[7] = decodeShort();

				Actor actor = Actor.spawn(60, 1, position);
				if(sprite >= 16)
					actor.addEffect(sprites[sprite]);
				if(autoPause)
					actor.nextFrame = 0;
				actor.actorId = id;
				actor.setRect(rectX, rectY, rectW, rectH);
				if(hidden)
					actor.hide();
				else
					actor.show();

				actor.setup(values, 8);
				actor.setHitBox(0, 1, 3, 1);
				if(active)
					actor.activate();
				else
					actor.deactivate();
				actor.tickState();
				break;
			}

			case 81:
			{
				int id = decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				boolean hidden = decodeBoolean();
				values[0] = decodeUByte();
				short rectW = decodeShort();
				short rectH = decodeShort();
				values[1] = decodeShort();
				values[3] = decodeShort();
				values[4] = decodeShort();
				values[5] = decodeShort();
				short rectX = decodeShort();
				short rectY = decodeShort();
				int sprite = 16 + decodeShort();
				short anim = decodeShort();
				values[6] = decodeByte();
				// values[2] is read last because that is where it sits in the record.
				values[2] = decodeShort();

				Actor actor = Actor.spawn(61, 1, position);
				actor.actorId = id;
				actor.setRect(rectX, rectY, rectW, rectH);
				if(hidden)
					actor.hide();
				else
					actor.show();

				if(sprite >= 16)
				{
					actor.addEffect(sprites[sprite]);
					actor.setAnimation(anim, -1);
					if(sprite == 27)
						actor.setDepth(999);
					if(autoPause)
						actor.nextFrame = 0;
				}
				actor.setup(values, 7);
				actor.tickState();
				break;
			}

			case 82:
			{
				int id = decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				boolean hidden = decodeBoolean();
				values[0] = decodeShort();
				values[1] = decodeShort();
				values[2] = decodeShort();
				values[3] = decodeUByte();
				values[4] = decodeShort();
				values[6] = decodeShort();
				values[7] = decodeShort();
				values[8] = decodeShort();
				int sprite = 16 + decodeShort();
				short anim = decodeShort();
				values[5] = decodeShort();

				Actor actor = Actor.spawn(62, 1, position);
				actor.actorId = id;
				if(hidden)
					actor.hide();
				else
					actor.show();

				if(sprite >= 16)
				{
					actor.addEffect(sprites[sprite]);
					actor.setAnimation(anim, -1);
					if(autoPause)
						actor.nextFrame = 0;
				}
				actor.setup(values, 12);
				actor.tickState();
				break;
			}

			case 85:
			{
				// The id is discarded, so this actor keeps no actorId from the script.
				decodeInt();
				position[0] = decodeShort() << 8;
				position[1] = decodeShort() << 8;
				position[2] = 0;
				boolean hidden = decodeBoolean();
				int sprite = 16 + decodeShort();
				short anim = decodeShort();
				short rectX = decodeShort();
				short rectY = decodeShort();
				short rectW = decodeShort();
				short rectH = decodeShort();
				values[0] = decodeShort();

				Actor actor = Actor.spawn(65, 1, position);
				if(sprite >= 16)
				{
					actor.addEffect(sprites[sprite]);
					actor.setAnimation(anim, -1);
				}
				actor.setup(values, 1);
				actor.setRect(rectX, rectY, rectW, rectH);
				if(hidden)
					actor.hide();
				else
					actor.show();

				if(sprite == 27)
					actor.setDepth(999);
				actor.tickState();
				break;
			}

			default:
				// An unknown type consumes no payload, so its first payload byte is read next as a
				// record type.
				new StringBuffer().append("invalid type: ").append(recordType).append("!");
				break;
			}
		}
		onScriptLoaded();
		// musicId stays -1 when the script has no type 2 record.
		lastMusicId = resolveTrack(musicId);
	}

	/**
	 * Takes the right key first, then the left.
	 */
	private static void setPending(int rightKey, int leftKey, boolean flag) {
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		softKeyFlag = flag;
	}

	private static void drawStatus() {
		if(gameState == 14)
		{
			if(isBusy() && 2 == menuMode && menuPage == 5)
			{
				sprites[6].setFrame(0);
				sprites[6].drawText(_gg, getMessage(0), 1, 126, 36, true);
			} else
			if(!paused)
			{
				int frHeight = sprites[11].getFrameHeight(1);
				sprites[11].drawSprite(_gg, 1, 2, _height - frHeight - 2, 0, 0, 0);
			}
			// The hint is drawn twice, one pixel apart: frame 2 at width-2, then frame 4 at
			// width-1 over it.
			if(hasCurrentTrack() && !isBusy() && showHint)
			{
				sprites[6].setFrame(4);
				sprites[6].setFrame(2);
				sprites[6].drawText(_gg, getMessage(5), (_width - 1) - 1, 126, 40, true);
				sprites[6].setFrame(4);
				sprites[6].drawText(_gg, getMessage(5), _width - 1, 126, 40, true);
			}
		} else
		if(sprites != null && sprites[6] != null)
		{
			sprites[6].setFrame(0);
			// -1 draws nothing, -2 draws frame 1 of sprites[11], and any other value is a message
			// index.
			if(leftSoftKey != -1)
			{
				if(leftSoftKey == -2)
				{
					if(sprites[11] != null)
					{
						int frHeight2 = sprites[11].getFrameHeight(1);
						sprites[11].drawSprite(_gg, 1, 2, _height - frHeight2 - 2, 0, 0, 0);
					}
				} else
				{
					sprites[6].drawText(_gg, getMessage(leftSoftKey), 1, _height - 1, 36, true);
				}
			}
			if(rightSoftKey != -1)
			{
				if(rightSoftKey == -2)
				{
					if(sprites[11] != null)
					{
						int frWidth = sprites[11].getFrameWidth(1);
						int frHeight2 = sprites[11].getFrameHeight(1);
						sprites[11].drawSprite(_gg, 1, _width - frWidth - 2, _height - frHeight2 - 2, 0, 0, 0);
					}
				} else
				if(rightSoftKey == 2 || rightSoftKey == 3)
				{
					sprites[6].drawText(_gg, getMessage(rightSoftKey), _width - 1, _height - 1, 40, true);
				} else
				{
					sprites[6].drawText(_gg, getMessage(rightSoftKey), _width - 1, _height - 1, 40, true);
				}
			}
		}
	}

	private static boolean isPaused() {
		return paused;
	}

	private static void setPaused(boolean x) {
		paused = x;
	}

	private static void loadItems(int n, int aInts[], int m) {
		int i, j;
		// The caller's array is kept as is. listEntries must be at least as long as it.
		listItems = aInts;
		listCount = aInts.length;
		for(i = 0; i < listCount; i++)
		{
			listEntries[i] = aInts[i];
		}

		listScroll = 0;
		listVisibleRows = 10;
		if(n >= 0)
		{
			j = lastSelection[n];
			for(i = 0; i < listCount; i++)
			{
				// Only the low 28 bits are compared, so flag bits set in the top nibble (such as
				// by removeItem) do not stop a match.
				if((listEntries[i] & 0xfffffff) == j)
				{
					listCursor = i;
					break;
				}
			}

			// No stored selection matched, so the cursor falls back to the first entry.
			if(i >= listCount)
			{
				listCursor = 0;
			}
		} else
		{
			listCursor = 0;
		}
		if(listCursor >= listCount)
		{
			listCursor = 0;
		}
		// Scrolls so the cursor is on the last visible row, e.g. cursor 14 with 10 rows gives
		// scroll 5.
		if(listCursor > listVisibleRows - 1)
		{
			listScroll = listCursor - (listVisibleRows - 1);
		}
		return;
	}

	private static void removeItem(int index, boolean flag) {
		boolean removed = false;
		for(int i = 0; i < listCount; i++)
		{
			if(listEntries[i] == index)
			{
				// Sets the sign bit to mark the entry. With flag false it stays marked in place
				// and listCount is unchanged.
				listEntries[i] |= 0x80000000;
				if(flag)
				{
					removed = true;
				}
				if(listCursor == i)
				{
					listCursor = 0;
				} else
				if(listCursor > i)
				{
					listCursor--;
				}
			}
			// Once removed is set, every later entry moves down one place, overwriting the marked
			// one.
			if(removed)
			{
				listEntries[i] = listEntries[i + 1];
			}
		}

		if(removed)
		{
			listCount--;
			if(listCursor >= listCount)
			{
				listCursor = 0;
			}
			if(listCursor > listVisibleRows - 1)
			{
				listScroll = listCursor - (listVisibleRows - 1);
				return;
			}
		}
	}

	private static void replaceItem(int n1, int n2) {
		for(int i = 0; i < listCount; i++)
		{
			// Only the first exact match is replaced; an entry with its sign bit set never matches
			// a plain value.
			if(listEntries[i] == n1)
			{
				listEntries[i] = n2;
				return;
			}
		}
	}

}
