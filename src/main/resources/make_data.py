#!/usr/bin/env python3
"""Writes the game's data files (placeholder content) beside this script.

Remake them from the repository root with:

    python3 src/main/resources/make_data.py

Standard library only. Every file is a jar-root resource without extension:
"1" .. "14" and "EN". All numbers are little-endian.

Layouts written (readers: Game.loadResource/readObject/appendStrings,
Game.loadLevelRecords, Game.loadSceneScripts, SpriteFont.load,
AnimationState.buildLayer):

  container   u16 T (entries), u16 F (=1 file), u16 first[F] (=0),
              u32 off[T+1] absolute offsets; each non-empty entry is one
              prefix byte (0) + payload; an empty entry has span 0.
  object      header h (h>>4 element size, h&8 u16 length, h&7 type:
              0 byte[], 1 short[], 2 int[]), length, elements.
  strings     s32 N, s32 end[N], UTF-8 text (read right after the prefix).
  sprite      u8 modules {u8 w, u8 h}; u8 frames {u8 parts {u8 module,
              s8 x, s8 y, u8 flags}}; u8 anims {u8 aframes {u8 frame,
              u16 ms, s8 x, s8 y, u8 flags}}; u8 palettes, u8 colours,
              palettes*colours u32 ARGB; per module w*h u8 colour indices.
  tile layer  /10+L: #0 u16 cols, u16 rows; #1 cols*rows u8 tiles; #2 empty.
  /1          #0 int[65] cosine quarter table (x256), #1 empty byte[].
  /2          #0 short[256] char map (char code -> font frame, -1 none),
              #1 font sprite (one frame per glyph, 6 palettes = text colours).
  /3          34 Nokia Smart Messaging tone sequences.
  /4 /5 /6 /7 /8 sprites (see SLOTS below), /5#3 a PNG.
  /9          #2 tileset sprite (frame t = 8x8 tile t, 3 palettes),
              #3 tile-type table (u8 per tile: 0 floor, 12 solid).
  /14         #0 shared records, #1+2n level records, #2+2n cinematic script.
  /EN         #0 147 general strings, #1+n the strings of chapter n (147+k).
"""
import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------- container

def archive(entries):
    """Resource container, one file: header, offset table, prefixed entries."""
    n = len(entries)
    pos = 6 + 4 * (n + 1)
    offs, body = [], b''
    for e in entries:
        offs.append(pos)
        if e:                       # empty entry: zero span, no prefix byte
            body += b'\x00' + e
            pos += 1 + len(e)
    offs.append(pos)
    return struct.pack('<HHH', n, 1, 0) + struct.pack('<%dI' % (n + 1), *offs) + body


def obj_array(values, kind):
    """Object encoding: kind 0 byte[], 1 short[], 2 int[] (s16 elements for 1/2)."""
    n = len(values)
    es = 0 if kind == 0 else 1
    h = es << 4 | kind | (8 if n > 255 else 0)
    head = bytes([h]) + (struct.pack('<H', n) if n > 255 else bytes([n]))
    fmt = '<%d%s' % (n, 'b' if kind == 0 else 'h')
    return head + struct.pack(fmt, *values)


def strtab(strings):
    """String table: s32 N, s32 end[N], UTF-8 text. No string may be empty."""
    data, ends = b'', []
    for s in strings:
        assert s, 'empty strings read back as null'
        data += s.encode('utf-8')
        ends.append(len(data))
    return struct.pack('<i%di' % len(ends), len(ends), *ends) + data

# ---------------------------------------------------------------- pixel font (3x5)
# Each glyph: five rows of three bits as octal digits (4 = left, 2 = middle, 1 = right).
GLYPHS = dict(zip(
    'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?:;\'"-+/()%*=_<>#&[]',
    ('25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 '
     '65555 25552 65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 '
     '75557 26227 61247 61216 55711 74616 34757 71222 75757 75716 00002 00024 22202 '
     '61202 02020 02024 22000 55000 00700 02720 11244 12221 42224 51245 05250 07070 '
     '00007 12421 42124 57575 25253 32223 62226').split()))


def glyph_rows(ch):
    """Rows of a glyph as bit strings, trimmed to the columns it uses."""
    if ch == ' ':
        return ['00'] * 5
    rows = [format(int(d), '03b') for d in GLYPHS[ch.upper()]]
    cols = [c for c in range(3) if any(r[c] == '1' for r in rows)] or [1]
    return [r[cols[0]:cols[-1] + 1] for r in rows]


def text_pixels(text, scale, ink):
    """Renders text with the pixel font into (w, h, indices) for logo modules."""
    cols = []
    for ch in text:
        rows = glyph_rows(ch)
        for c in range(len(rows[0])):
            cols.append([rows[r][c] == '1' for r in range(5)])
        cols.append([False] * 5)
    w, h = len(cols) * scale, 5 * scale
    px = [ink if cols[x // scale][y // scale] else 0 for y in range(h) for x in range(w)]
    return w, h, px

# ---------------------------------------------------------------- sprites

# Shared palette for placeholder art (index 0 transparent).
CLEAR, BLACK, WHITE, GREY, RED, GREEN, BLUE, YELLOW, BROWN, SKIN, DARK = range(11)
BASE = [0x00000000, 0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFFD03030, 0xFF30B040,
        0xFF3050D0, 0xFFF0D020, 0xFF8A5A2B, 0xFFF0C090, 0xFF203060]


class Sprite:
    def __init__(self, palettes=None):
        self.palettes = palettes or [BASE]
        self.modules, self.frames, self.anims = [], [], []

    def module(self, w, h, px):
        assert len(px) == w * h and 0 < w < 256 and 0 < h < 256
        self.modules.append((w, h, px))
        return len(self.modules) - 1

    def frame(self, *parts):            # parts: (module, x, y[, flags])
        self.frames.append([p + (0,) * (4 - len(p)) for p in parts])
        return len(self.frames) - 1

    def anim(self, *aframes):           # aframes: (frame, ms[, x, y, flags])
        self.anims.append([a + (0,) * (5 - len(a)) for a in aframes])
        return len(self.anims) - 1

    def pack(self):
        out = bytes([len(self.modules)])
        for w, h, _ in self.modules:
            out += bytes([w, h])
        out += bytes([len(self.frames)])
        for parts in self.frames:
            out += bytes([len(parts)])
            for m, x, y, f in parts:
                out += struct.pack('<BbbB', m, x, y, f)
        out += bytes([len(self.anims)])
        for afs in self.anims:
            out += bytes([len(afs)])
            for fr, ms, x, y, f in afs:
                out += struct.pack('<BHbbB', fr, ms, x, y, f)
        ncol = len(self.palettes[0])
        out += bytes([len(self.palettes), ncol])
        for pal in self.palettes:
            out += struct.pack('<%dI' % ncol, *pal)
        for _, _, px in self.modules:
            out += bytes(px)
        assert len(out) > 26, 'the loader drops sprites of 26 bytes or less'
        assert max(len(self.modules), len(self.frames), len(self.anims)) < 256
        return out


def box(w, h, fill, edge=None):
    """Filled rectangle, optionally with a 1-pixel outline."""
    edge = fill if edge is None else edge
    return [edge if x in (0, w - 1) or y in (0, h - 1) else fill
            for y in range(h) for x in range(w)]


def figure(fill, facing):
    """12x22 person: skin head, coloured body, black outline, a dot on the facing side."""
    w, h = 12, 22
    px = box(w, h, fill, BLACK)
    for y in range(1, 8):
        for x in range(1, w - 1):
            px[y * w + x] = SKIN
    dot = {0: (5, 1), 1: (1, 4), 2: (5, 5), 3: (10, 4)}[facing]   # up, left, down, right
    px[dot[1] * w + dot[0]] = px[dot[1] * w + dot[0] + 1] = BLACK
    return w, h, px


def person_sprite(fill, nanims):
    """Hero / enemy: 4 facing frames, anim a uses facing a % 4, two aframes (bob)."""
    s = Sprite()
    for d in range(4):
        s.frame((s.module(*figure(fill, d)), -6, -22))
    for a in range(nanims):
        s.anim((a % 4, 200), (a % 4, 200, 0, -1))
    return s


def icon_sprite(icons, nanims, special=None):
    """Small centred icons; anim i shows icon special.get(i, 0)."""
    s = Sprite()
    for w, h, col in icons:
        s.frame((s.module(w, h, box(w, h, col, BLACK)), -(w // 2), -(h // 2)))
    special = special or {}
    for a in range(nanims):
        f = special.get(a, 0)
        s.anim((f, 250), (f, 250, 0, -1))
    return s


def logo_sprite(text, w, h, fill, ink, centred):
    s = Sprite()
    back = s.module(w, h, box(w, h, fill, BLACK))
    tw, th, tp = text_pixels(text, 2, ink)
    label = s.module(tw, th, tp)
    x0, y0 = (-(w // 2), -(h // 2)) if centred else (0, 0)
    s.frame((back, x0, y0), (label, x0 + (w - tw) // 2, y0 + (h - th) // 2))
    s.anim((0, 1000))
    return s.pack()


def font_sprite():
    """One frame per glyph (frame 0 is a full-height glyph), 6 text palettes."""
    colours = [0xFFFFFFFF, 0xFFFFE040, 0xFF909090, 0xFFFF8040, 0xFFE0E0E0, 0xFF60E0FF]
    s = Sprite([[0x00000000, c] for c in colours])
    chars = list(GLYPHS) + [' ']
    for ch in chars:
        rows = glyph_rows(ch)
        w = len(rows[0])
        px = [0 if ch == ' ' else int(b) for r in rows for b in r]
        s.frame((s.module(w, 5, px), 0, 0))
    s.anim((0, 100))
    charmap = [-1] * 256
    for i, ch in enumerate(chars):
        charmap[ord(ch)] = i
        charmap[ord(ch.lower())] = i
    return s.pack(), obj_array(charmap, 1)


def menu_widgets():
    s = Sprite()
    s.frame((s.module(8, 8, box(8, 8, GREY, WHITE)), -4, -4))        # 0 spare box
    s.frame((s.module(124, 11, box(124, 11, DARK, BLUE)), -62, -6))  # 1 menu cursor bar
    arrow = [[1 if abs(y - 3) <= x else 0 for x in range(4)] for y in range(7)]
    left = s.module(4, 7, [WHITE if v else 0 for r in arrow for v in r])
    right = s.module(4, 7, [WHITE if v else 0 for r in arrow for v in reversed(r)])
    s.frame((left, -2, -3))                                          # 2 arrow left
    s.frame((right, -2, -3))                                         # 3 arrow right
    s.anim((1, 200))
    return s.pack()


def hud_sprite():
    s = Sprite()
    s.frame((s.module(24, 20, box(24, 20, GREY, WHITE)), 2, 2),      # 0 HUD: portrait box,
            (s.module(48, 8, box(48, 8, 0, WHITE)), 33, 4))           #   health bar frame
    pause = [WHITE if x in (1, 2, 5, 6) and 0 < y < 7 else BLACK for y in range(8) for x in range(8)]
    s.frame((s.module(8, 8, pause), 0, 0))                           # 1 soft-key (pause) icon
    down = [WHITE if abs(x - 2) <= 2 - y else 0 for y in range(3) for x in range(5)]
    s.frame((s.module(5, 3, down), -2, -1))                          # 2 list arrow
    s.anim((2, 300), (2, 300, 0, 1))
    return s.pack()


def item_sprite():
    # anim 0 coin, 1 gem, 2 tonic, 3 key (bottom-centred like actors)
    s = Sprite()
    for w, h, col in ((6, 6, YELLOW), (5, 5, BLUE), (4, 7, GREEN), (8, 4, BROWN)):
        f = s.frame((s.module(w, h, box(w, h, col, BLACK)), -(w // 2), -h))
        s.anim((f, 300), (f, 300, 0, -1))
    return s.pack()


def door_sprite():
    # anim 0 open (floor strip), anim 1 closed (bar over the 3 gate tiles, 8 px below the door)
    s = Sprite()
    s.frame((s.module(24, 2, box(24, 2, GREY)), 0, 14))
    s.frame((s.module(24, 8, box(24, 8, BROWN, BLACK)), 0, 8))
    s.anim((0, 300))
    s.anim((1, 300))
    return s.pack()


def tileset():
    # tile 0 floor, 1 wall, 2 mat; one palette per chapter colouring (3)
    pals = [BASE, BASE[:], BASE[:]]
    pals[1][GREY], pals[1][BROWN] = 0xFF607080, 0xFF405060
    pals[2][GREY], pals[2][BROWN] = 0xFF706050, 0xFF604020
    s = Sprite(pals)
    floor = [BROWN if (x + y) % 7 else GREY for y in range(8) for x in range(8)]
    s.frame((s.module(8, 8, floor), 0, 0))
    s.frame((s.module(8, 8, box(8, 8, GREY, BLACK)), 0, 0))
    s.frame((s.module(8, 8, box(8, 8, RED, YELLOW)), 0, 0))
    s.anim((0, 100))
    return s.pack()


def png(w, h, rows):
    """RGBA PNG from rows of (r, g, b, a) tuples."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\x00' + bytes(c for p in r for c in p) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def new_arrow():
    on, off = (255, 220, 0, 255), (0, 0, 0, 0)
    return png(8, 8, [[on if abs(y - 3.5) < x - 2 or (x < 4 and 2 < y < 5) else off
                       for x in range(8)] for y in range(8)])

# ---------------------------------------------------------------- sounds

def tone(notes, tempo=14):
    """Nokia Smart Messaging ringtone: notes are (note 0..12, duration 0..5)."""
    bits = '00000010' + '0100101' + '0011101' + '001' + '0000' + '00000001'
    bits += '000' + '00' + '0000' + format(len(notes) + 2, '08b')     # pattern A, no loop
    bits += '100' + format(tempo, '05b') + '010' + '01'              # tempo, scale 1
    for n, d in notes:
        bits += '001' + format(n, '04b') + format(d, '03b') + '00'
    bits += '0' * (-len(bits) % 8)
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8)) + b'\x00'


def sounds():
    out = []
    for i in range(34):
        if i in (0, 1, 2, 3, 4):        # music-like ids: a short phrase
            out.append(tone([(1 + (i + k) % 12, 3) for k in range(4)]))
        else:                           # effects: one short note
            out.append(tone([(1 + i % 12, 4)]))
    return out

# ---------------------------------------------------------------- strings

GENERAL = {
    0: 'Select', 1: 'OK', 2: 'Back', 3: 'Cancel', 4: 'Next', 5: 'Skip', 6: 'Yes', 7: 'No',
    8: 'Menu', 10: 'Use', 11: 'Enable sound?', 12: 'Sound', 13: 'On', 14: 'Off',
    15: 'Thank you for playing!', 17: 'Press 5', 18: 'Exit the game?', 19: 'Game over',
    21: 'Start a new game? Saved progress will be lost.', 22: 'A detective adventure',
    23: 'Chapter complete!', 24: 'Results', 26: 'Extras', 27: 'Use %s0?',
    28: 'You got %s0', 30: 'It is locked.', 32: 'New game', 33: 'More games', 34: 'Extras',
    35: 'Options', 36: 'Help', 37: 'About', 38: 'Exit', 39: 'Chapters', 40: 'Choose an option.',
    41: 'Reset', 42: 'Reset all progress?', 43: 'Progress has been reset.',
    44: 'All chapters unlocked!', 46: 'Paused', 48: 'Continue', 49: 'Resume', 51: 'Main menu',
    52: 'Quit to the main menu?', 53: 'Continue?', 54: 'Inventory',
    55: 'Detective game\nVersion %s0\n\nA placeholder build for testing.',
    56: 'Made by the team.\nArt, sound and text are placeholders.',
    59: 'Placeholder build',
    60: 'Detective', 61: 'Inspector', 62: 'Smith', 63: 'Landlady', 64: 'Guard', 65: 'Stranger',
    73: 'Chapter 1: The Gate', 74: 'Chapter 2: The Cellar', 75: 'Chapter 3: The Docks',
    76: 'Chapter 4: The Tower',
    77: 'Coin', 78: 'Gem', 79: 'Tonic', 80: 'Key',
    100: 'A coin found on the floor.', 101: 'A small shining gem.',
    102: 'Restores %s0% of your health.', 103: 'An iron key. It opens a gate.',
    123: 'Items', 124: 'Enemies', 125: 'Continues', 126: 'Item bonus', 128: 'Total',
    130: 'Move with the joystick or keys 2, 4, 6 and 8.',
    131: 'Keys 1, 3, 7 and 9 move diagonally.',
    132: 'Hold 5 to act: pick up, open, talk or fight.',
    133: 'Left soft key pauses the game.',
    136: 'Walk around the room.', 137: 'Press 5 to act.', 138: 'Hold right soft key to skip.',
    139: 'Read messages, then press 5.', 141: 'Marks show where to go.',
}

# Per chapter: (title, intro notice, dialogue line, locked notice, key dialogue)
CHAPTERS = [
    ('The Gate', 'A quiet house. Something is wrong.', 'Let us find the key to the gate.',
     'The gate is locked. A key is needed.', 'This key should open the gate.'),
    ('The Cellar', 'The cellar is dark and damp.', 'Careful, someone is down here.',
     'The cellar door is locked.', 'A cellar key. Good.'),
    ('The Docks', 'Fog lies over the docks.', 'The smugglers must be near.',
     'The warehouse gate is locked.', 'The warehouse key!'),
    ('The Tower', 'The old tower at last.', 'The answer waits at the top.',
     'The tower door is locked.', 'The key to the tower.'),
]


def general_strings():
    return [GENERAL.get(i, 'Text %d' % i) for i in range(147)]


# Strings 5..14 of every chapter: the people, the trigger zone, the condition, the cutscene and
# the journal page (147+k).
SCENES = [
    'Nobody passes the gate without a key.',                           # 5 guard's line
    'I found a diary by the door. Will you read it?',                  # 6 stranger's question
    'Read the diary', 'Not now',                                       # 7, 8 the choices
    'As you wish.',                                                    # 9 the No branch
    'The floor creaks here.',                                          # 10 trigger zone
    'That was the last coin.',                                         # 11 condition
    'The stranger opens the diary.',                                   # 12 cutscene notice
    'Read it carefully, detective.',                                   # 13 cutscene speech
    'Monday. The gate was locked again at nine. The guard kept the key on his belt '
    'all evening and never left the yard. Tuesday. A stranger asked about the cellar '
    'and the old docks. He paid in new coins. Wednesday. The lamp in the tower was lit '
    'although nobody lives there. I will watch the stairs tonight and write down who '
    'comes and goes. If anything happens to me, give this diary to the police.',  # 14 journal
]


def chapter_strings(n):
    t = CHAPTERS[n]
    # k: 0 intro notice, 1 dialogue, 2 locked notice, 3 key dialogue, 4 chapter title, 5.. SCENES
    return [t[1], t[2], t[3], t[4], t[0]] + SCENES

# ---------------------------------------------------------------- levels (/14, Game.loadLevelRecords)

def rec(rtype, fmt, *values):
    return bytes([rtype]) + struct.pack('<' + fmt, *values)

HERO_ID, ENEMY_ID, DOOR_ID = 1, 2, 10
GUARD_ID, STRANGER_ID, WARP_ID = 4, 5, 11     # a person's id is its speaker label (60+id)
ITEM_COIN, ITEM_GEM, ITEM_TONIC, ITEM_KEY = 1, 2, 3, 4
EV_END, EV_KEYTALK = 2, 3                     # stored event ids
EV_READ, EV_NOTNOW, EV_CREAK, EV_LASTCOIN = 4, 5, 6, 7
CINE_INTRO, CINE_TALK, CINE_JOURNAL, CINE_DIARY = 1, 2, 3, 5   # cinematic group ids

def item_defs():
    # type 50: u8 spr, s16 anim, s8 kind, u8 name, u8 desc, s8 amount, s16 value
    d = [(0, 0, 4, 0, 0, 0, 0),    # 1 coin: kind 4, collected on touch
         (0, 1, 2, 1, 1, 1, 0),    # 2 gem: stacks
         (0, 2, 0, 2, 2, 1, 50),   # 3 tonic: kind 0, usable, heals 50 %
         (0, 3, 1, 3, 3, 0, 0)]    # 4 key: opens the gate
    return b''.join(rec(50, 'BhbBBbh', *x) for x in d)


def shared_records():
    # 67 (id 1000, actor 0) is a harmless first stored event; then the item table.
    return rec(67, 'hh', 1000, 0) + item_defs()


def ground_item(aid, x, y, item, anim, event=-1):
    # type 11: i32 id, s16 x, y, b flag8, u8 spr, s16 anim, s16 p0(-1 ground), s16 p3 actor,
    #          s16 p4 cinematic, s16 p5 stored event, s8 p6 item, s8 p7, s16 p8
    return rec(11, 'ihhBBhhhhhbbh', aid, x, y, 1, 0, anim, -1, -1, -1, event, item, 0, 0)


def enemy(aid, x, y):
    # type 5: i32 id, s16 x, y, u8 spr, s16 anim, s16 rx, ry, rw, rh, u8 power, s16 hp,
    #         u8 drop, s16 speed, u8 mode, b flag8, s16 rangeX, rangeY, u8, u8 cone, u8 dist, s16 base
    return rec(5, 'ihhBhhhhhBhBhBBhhBBBh', aid, x, y, 2, 2, -6, -20, 12, 20, 1, 20,
               ITEM_COIN, 16, 0, 1, 32, 32, 0, 45, 8, 0)


def checkpoint(x, y):
    # type 85: i32 id (unused), s16 x, y, b flag8, s16 spr (-1 none), s16 anim, s16 rx, ry, rw, rh,
    #          s16 p0 level
    return rec(85, 'ihhBhhhhhhh', 0, x, y, 1, -1, 0, -8, -8, 16, 16, 1)


def trigger(aid, x, y, w, h, cinematic, event, repeat=0):
    # type 81: i32 id, s16 x, y, b flag8, u8 p0, s16 rw, rh, s16 p1 cinematic, s16 p3, p4, p5,
    #          s16 rx, ry, s16 spr(-1), s16 anim, s8 p6 (0 one-shot, else once per entry),
    #          s16 p2 stored event
    return rec(81, 'ihhBBhhhhhhhhhhbh', aid, x, y, 1, 0, w, h, cinematic, -1, -1, -1,
               -(w // 2), -(h // 2), -1, 0, repeat, event)


def door(aid, x, y, item, notice):
    # type 80: i32 id, s16 x, y, b flag8 (0 = locked door, no warp), i32 p0 facing, s16 rw, rh,
    #          s16 spr, s16 p1 open anim, p2 close anim, p3 item, p4, p5 arrival, b active,
    #          s16 rx, ry, s16 p7 notice
    return rec(80, 'ihhBihhhhhhhhBhhh', aid, x, y, 0, 0, 40, 32, 6, 0, 1, item, -1, -1,
               0, -8, 0, notice)


def person(aid, x, y, spr, kind, value, hidden, msg):
    # type 6: i32 id, s16 x, y, s8 spr, s16 anim, s16 rx, ry, rw, rh, u8 kind, s16 (unused),
    #         s16 value, s16 target, b single use, b flagged, b flag8, s16 item, s16 msg.
    # Shown (flag8 0): hold 5 queues msg, speaker 60+id. Hidden, kind 3: runs cinematic value.
    return rec(6, 'ihhbhhhhhBhhhBBBhh', aid, x, y, spr, 2, -8, -8, 16, 8, kind, 0, value, -1,
               0, 0, hidden, 0, msg)


def warp_door(aid, x, y, ax, ay):
    # an open door (flag8 1, active) whose hit box takes the hero to the arrival point (ax, ay);
    # p0 = the way in (up), so the hero arrives facing down
    return rec(80, 'ihhBihhhhhhhhBhhh', aid, x, y, 1, 1028, 16, 8, 13, 0, 1, -1, ax, ay,
               1, -8, 0, -1)


def condition(aid, ids, state, event):
    # type 82: i32 id, s16 x, y, b flag8, s16 p0, p1, p2 linked ids, u8 p3 state (2 = done),
    #          s16 p4 cinematic, s16 p6, p7, p8, s16 spr, s16 anim, s16 p5 stored event
    return rec(82, 'ihhBhhhBhhhhhhh', aid, 0, 0, 1, ids[0], ids[1], ids[2], state, -1, -1, -1,
               -1, -1, 0, event)


def barrier(aid, x, y, w, h, sides):
    # type 13: i32 id, s16 x, y, w, h, u8 sides (1 L, 2 R, 4 T, 8 B), b flag8 (0 = in force)
    return rec(13, 'ihhhhBB', aid, x, y, w, h, sides, 0)


def level_records(n):
    hx, hy = 40, 40 + 8 * (n % 2)
    r = rec(2, 'BihBB', 0, HERO_ID, -1, 0, 0)                         # header: hero id, no start event
    r += rec(4, 'ihhBBBB', HERO_ID, hx, hy, 1, 0, 3, 3)              # hero, sprite 17
    r += enemy(ENEMY_ID, 128, 48)
    r += checkpoint(80, 52)                                          # on the way to the enemy
    if n > 0:
        r += enemy(ENEMY_ID + 1, 120, 104)                           # behind the gate
    r += ground_item(20, 64, 32, ITEM_COIN, 0)
    r += ground_item(21, 96, 56, ITEM_COIN, 0)
    r += ground_item(22, 24, 64, ITEM_KEY, 3, EV_KEYTALK)            # pick up: stored event 3
    r += ground_item(23, 112, 24, ITEM_TONIC, 2)
    r += ground_item(24, 32, 112, ITEM_GEM, 1)
    r += door(DOOR_ID, 64, 64, ITEM_KEY, 2)                          # gate tiles (8..10, 9)
    r += trigger(30, hx, hy, 16, 16, CINE_INTRO, -1)                 # start: cinematic 1
    r += trigger(31, 124, 112, 24, 16, -1, EV_END)                   # exit mat: end chapter
    r += rec(60, 'hhhhh', EV_KEYTALK, 3, -1, 0, -1)                  # dialogue 147+3, speaker 60
    r += rec(66, 'hBh', EV_END, 0, 0)                                # end of chapter, text 23
    # the top strip of the upper room: two people and a door down to the lower room
    r += person(GUARD_ID, 52, 16, 3, 0, -1, 0, 5)                    # hold 5: "Guard : ..."
    r += person(STRANGER_ID, 84, 16, 5, 3, CINE_TALK, 1, 0)          # hold 5: cinematic 2
    r += warp_door(WARP_ID, 16, 8, 32, 96)                            # to (32,96) below the wall
    r += rec(62, 'hhhBB', EV_READ, CINE_DIARY, 0, 0, 0)              # choice Yes: the cutscene
    r += rec(60, 'hhhhh', EV_NOTNOW, 9, -1, STRANGER_ID, -1)         # choice No: a line
    # the lower room: a creaking spot (each entry), a barrier left of the arrival point
    r += trigger(32, 64, 96, 8, 8, -1, EV_CREAK, 1)
    r += rec(60, 'hhhhh', EV_CREAK, 10, -1, 0, -1)
    r += barrier(41, 8, 80, 16, 40, 2)                               # right side at x 24
    # both coins taken: a line
    r += condition(40, (20, 21, -1), 2, EV_LASTCOIN)
    r += rec(60, 'hhhhh', EV_LASTCOIN, 11, -1, 0, -1)
    return r


def op(code, fmt='', *values):
    return bytes([code]) + struct.pack('<' + fmt, *values)


def track(ttype, flags, keys, param=None):
    """u8 type, u8 flags, [s16 param for types 2 and 3], s16 K, K x {s16 time/100ms, u8 n, ops}."""
    t = bytes([ttype, flags]) + (struct.pack('<h', param) if param is not None else b'')
    t += struct.pack('<h', len(keys))
    for time, ops in keys:
        t += struct.pack('<hB', time, len(ops)) + b''.join(ops)
    return t


def cinematic():
    """Cinematic script (Game.loadSceneScripts): u8 groups, {s16 id, s8 tracks}, then the tracks of all groups in order.
    Only group 0 is drawn letterboxed with the HUD hidden, so the cutscene comes first."""
    groups = [
        # 5: the diary cutscene (choice Yes). Skippable (66); letterbox bar (62); a sound; the
        # camera pans right; the stranger walks down and back; a notice and a speech line; then it goes
        # on to the journal group, which is also where a skip lands.
        (CINE_DIARY, [
            track(0, 0, [(0, [op(62), op(66, 'B', 0), op(55, 'b', 5), op(52, 'hh', 12, 2000)]),
                         (10, [op(53, 'hhh', 13, STRANGER_ID, -1)]),
                         (50, [op(64, 'hhBB', CINE_JOURNAL, 0, 0, 0)]),
                         (60, [op(31, 'hh', 0, 0)])]),              # a skip stops at the 64
            track(1, 1, [(0, [op(11, 'hh', 0, 0)]), (20, [op(11, 'hh', 24, 0)])]),
            track(2, 1, [(0, [op(21, 'hh', 84, 16)]), (10, [op(21, 'hh', 84, 40)]),
                         (20, [op(21, 'hh', 84, 16)])], STRANGER_ID),
        ]),
        # 1: the intro, run by the trigger at the hero's start
        (CINE_INTRO, [
            track(0, 0, [(0, [op(52, 'hh', 0, 3000)]),                 # notice 147+0, 3 s
                         (5, [op(53, 'hhh', 1, 0, -1)])]),             # dialogue 147+1, speaker 60
        ]),
        # 2: the stranger's question with two choices (147+7, 147+8); Yes index 0 runs stored
        # event EV_READ, No runs EV_NOTNOW
        (CINE_TALK, [
            track(0, 0, [(0, [op(61, 'hhhhhhhhhhh', 6, STRANGER_ID, -1, 7, 8, -1, -1, -1, 0,
                                 EV_READ, EV_NOTNOW)])]),
        ]),
        # 3: the journal page 147+14 (transition type 4), read with 5
        (CINE_JOURNAL, [
            track(0, 0, [(0, [op(58, 'hhhhB', 0, 14, -1, -1, 1)])]),
        ]),
    ]
    head = bytes([len(groups)]) + b''.join(struct.pack('<hb', g, len(t)) for g, t in groups)
    return head + b''.join(b''.join(t) for g, t in groups)

# ---------------------------------------------------------------- maps (/10../13)

COLS, ROWS = 20, 16


def room(n):
    t = [[0] * COLS for _ in range(ROWS)]
    for y in range(ROWS):
        for x in range(COLS):
            if x in (0, COLS - 1) or y in (0, ROWS - 1) or (y == 9 and not 8 <= x <= 10):
                t[y][x] = 1
    for x, y in ((14, 13), (15, 13), (16, 13), (14, 14), (15, 14), (16, 14)):
        t[y][x] = 2                                                  # exit mat
    if n % 2:
        t[4][6] = t[4][7] = 1                                        # a small pillar
    return [struct.pack('<HH', COLS, ROWS), bytes(v for row in t for v in row), b'']

# ---------------------------------------------------------------- files


def cos_table():
    return obj_array([round(256 * math.cos(2 * math.pi * i / 256)) for i in range(65)], 2)


def build():
    font, charmap = font_sprite()
    blank = b''
    generic = icon_sprite([(8, 8, GREY)], 8).pack()
    ui27 = icon_sprite([(6, 6, GREY), (5, 4, YELLOW), (8, 8, BLUE), (5, 5, WHITE)], 74,
                       {5: 1, 13: 2, 73: 3}).pack()                 # marker, help, dialog icon
    box34 = icon_sprite([(8, 8, GREEN), (8, 8, YELLOW), (8, 8, RED), (8, 8, WHITE)], 9,
                        {1: 1, 2: 2, 8: 3}).pack()
    files = {
        '1': [cos_table(), obj_array([], 0)],
        '2': [charmap, font],
        '3': sounds(),
        '4': [logo_sprite('STUDIO', 96, 40, WHITE, BLACK, False),
              logo_sprite('PRESENTS', 100, 30, BLACK, WHITE, True)],
        '5': [logo_sprite('DETECTIVE', 120, 40, DARK, YELLOW, True), menu_widgets(), blank,
              new_arrow()],
        '6': [hud_sprite(), blank, blank, blank, blank],
        '7': [blank] * 23,
        '8': [person_sprite(BLUE, 56).pack(), person_sprite(RED, 41).pack(),
              person_sprite(GREEN, 56).pack(), blank, person_sprite(BROWN, 56).pack()],
        '9': [blank, blank, tileset(), bytes([0, 12, 0])],
        '14': [shared_records()],
        'EN': [strtab(general_strings())],
    }
    # /7: #0 items (16), #6 door (22), #11 UI icons (27), #18 text box (34), others generic
    for i, data in ((0, item_sprite()), (6, door_sprite()), (11, ui27), (18, box34),
                    (13, generic), (14, generic), (15, generic), (16, generic), (22, generic)):
        files['7'][i] = data
    for n in range(4):
        files[str(10 + n)] = room(n)
        files['14'] += [level_records(n), cinematic()]
        files['EN'].append(strtab(chapter_strings(n)))
    for name, entries in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(archive(entries))


if __name__ == '__main__':
    build()
