#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the formats their loaders read.

Paks (GraphicsHelper.loadResources): a short count, then per entry a short length and the bytes,
each stored plus (2 * count + 1). Art is blank placeholder: plain filled PNGs of a plain size.
Run: python3 tools/makedata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgba):
    row = b'\0' + bytes(rgba) * w
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def pak(entries):
    key = 2 * len(entries) + 1
    out = struct.pack('>h', len(entries))
    for e in entries:
        out += struct.pack('>h', len(e)) + bytes((b + key) & 255 for b in e)
    return out


def u8(*values):
    return bytes(v & 255 for v in values)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


GREY, DARK, WHITE, CLEAR = (128, 128, 128, 255), (40, 40, 48, 255), (255, 255, 255, 255), (0, 0, 0, 0)
RED, BLUE, GREEN, YELLOW, BROWN = (200, 40, 40, 255), (60, 90, 220, 255), (40, 160, 60, 255), (230, 210, 40, 255), (120, 80, 40, 255)

# ---- sprite definitions (Sprite.load) ----
# body box kinds match tile kinds: 1 solid, 2 one-way platform, 4 floor surface, 8 hazard

def sprite(first, count, type_, layer, priority, flags, param, box_sets, anims, group=2):
    out = u8(group, first, count, type_, layer, priority, flags, param, len(box_sets))
    for boxes in box_sets:
        out += u8(len(boxes))
        for box in boxes:
            out += u8(*box)
    out += u8(len(anims))
    for frames in anims:
        out += u8(len(frames))
        for frame in frames:
            out += u8(*frame)
    return out


def anim(image, dx, dy, box_set=0, frames=1):
    return [(image, dx, dy, box_set)] * frames


# images of group 2, the sprite images: name -> (index, width, height, colour)
SPRITE_IMAGES = []


def image(w, h, colour):
    SPRITE_IMAGES.append((w, h, colour))
    return len(SPRITE_IMAGES) - 1


IMG_PLAYER = image(12, 28, BLUE)
IMG_PLAYER_LOW = image(12, 14, BLUE)
IMG_ENEMY = image(12, 28, RED)
IMG_ENEMY_DEAD = image(24, 6, RED)
IMG_EFFECT = image(6, 6, YELLOW)
IMG_SMALL = image(8, 8, WHITE)
IMG_SPRING = image(16, 8, GREEN)
IMG_HUD = image(176, 16, DARK)
IMG_HUD_ICONS = [image(10, 10, c) for c in (GREEN, YELLOW, RED)]
IMG_AMMO = [image(8 * (n + 1), 6, WHITE) for n in range(5)]
IMG_STATUS = [image(10, 10, GREY) for n in range(7)]
IMG_TALL = image(16, 48, BROWN)
IMG_PORTRAIT = [image(32, 32, GREY) for n in range(5)]
IMG_FONT = [image(6, 8, WHITE) for n in range(19)]
IMG_DIGITS = [image(6, 8, YELLOW) for n in range(10)]
IMG_PANEL = image(176, 33, DARK)
IMG_DIALOG = [image(174, 24, GREY) for n in range(8)]
IMG_CURSOR = [image(9, 9, WHITE), image(9, 9, RED)]

# boxes: 0 body, 1 feet (one-way platforms), 2 ground sensor, 3 ahead (walls, floor), 4 weapon while striking;
# set 3 has boxes 1 and 2 at the hands: jumps catch a bar with them and hanging rests on it
HUMAN = [[(9, -6, -28, 12, 28), (2, -6, -1, 12, 1), (7, -8, 0, 16, 1), (7, 6, -26, 4, 20)],
         [(9, -6, -14, 12, 14), (2, -6, -1, 12, 1), (7, -8, 0, 16, 1), (7, 6, -12, 4, 8)],
         [(9, -6, -28, 12, 28), (2, -6, -1, 12, 1), (7, -8, 0, 16, 1), (7, 6, -26, 4, 20), (1, 4, -24, 16, 10)],
         [(9, -6, -28, 12, 28), (2, -6, -30, 12, 1), (7, -8, -29, 16, 1), (7, 6, -26, 4, 20)]]
# an enemy's box 2 is what it sees up close (kind 0: no tiles); box 3 the floor ahead
ENEMY = [[(9, -6, -28, 12, 28), (2, -6, -1, 12, 1), (0, 0, -28, 40, 28), (7, 8, 0, 4, 4)],
         [(9, -6, -28, 12, 28), (2, -6, -1, 12, 1), (0, 0, -28, 40, 28), (7, 8, 0, 4, 4), (1, 4, -24, 26, 10)]]
SMALL = [[(1, -4, -8, 8, 8), (1, -4, -8, 8, 8), (1, -4, -8, 8, 8)]]

LOW_ANIMS = (4, 5, 30, 31)
HANDS = (2, 6, 22, 32)  # jumps, hanging from a bar and pulling up onto it
STRIKES = (12, 13)
FINISHERS = range(16, 30)
player = sprite(IMG_PLAYER, 2, 0, 2, 3, 3, 0, HUMAN,
                [anim(1, -6, -14, 1, 3) if a in LOW_ANIMS else anim(0, -6, -28, 2 if a in STRIKES else 3 if a in HANDS else 0,
                                                                   6 if a in STRIKES else 7 if a in FINISHERS
                                                                   else 1 if a == 32 else 3)
                 for a in range(34)])
enemy_anims = ([anim(0, -6, -28, 0, 3), anim(0, -6, -28, 1, 3), anim(0, -6, -28, 0, 3)]
               + [anim(0, -6, -28, 0, 8) + anim(1, -12, -6, 0)] + [anim(0, -6, -28, 0, 3)] * 3)


def simple(first, type_, layer, priority, param=0, frames=1, anims=1, w=8, h=8, flags=3):
    return sprite(first, frames, type_, layer, priority, flags, param, [[(1, -(w >> 1), -h, w, h)] * 3],
                  [[(f, -(w >> 1), -h, 0) for f in range(frames)]] * anims)


DEFS = {
    0: player,
    1: sprite(IMG_ENEMY, 2, 1, 1, 2, 3, 31, ENEMY, enemy_anims),
    2: sprite(IMG_ENEMY, 2, 2, 1, 2, 3, 0, ENEMY, enemy_anims),
    5: sprite(IMG_EFFECT, 1, 5, 7, 5, 0, 0, SMALL, [anim(0, -3, -6, 0, 4)] * 20),
    10: simple(IMG_SMALL, 10, 4, 1, frames=1),
    12: simple(IMG_TALL, 12, 3, 1, w=16, h=48, flags=1),
    13: simple(IMG_SMALL, 13, 7, 5),
    14: sprite(IMG_HUD, 16, 14, 7, 6, 0, 0, SMALL,
               [anim(0, 0, -16, 0, 3), [(4 + n, 4, -12, 0) for n in range(5)], [(9 + n, 0, -12, 0) for n in range(7)],
                [(1, 60, -12, 0), (2, 60, -12, 0)], [(3, -12, -12, 0)]]),
    # the spring's position is its top, where GamePlay pins the player
    17: sprite(IMG_SPRING, 1, 17, 0, 1, 3, 0, [[(1, -8, 0, 16, 8), (2, -8, 0, 16, 1), (7, -8, -2, 16, 2)]],
               [anim(0, -8, 0)]),
    22: simple(IMG_SMALL, 22, 4, 4, flags=1),
    23: simple(IMG_SMALL, 23, 3, 1, frames=2),
    # a shot walks on: box 1 feels the floor ahead
    24: sprite(IMG_SMALL, 1, 24, 5, 2, 3, 0, [[(1, -4, -8, 8, 8), (3, 4, 0, 4, 2)]], [anim(0, -4, -8)]),
    27: simple(IMG_TALL, 27, 3, 1, w=16, h=48, flags=1),
    31: sprite(IMG_CURSOR[0], 2, 31, 4, 6, 1, 0, [[(1, 0, 0, 1, 1)]], [[(0, -4, -4, 0), (1, -4, -4, 0)]]),
    32: simple(IMG_TALL, 32, 3, 1, w=16, h=48, flags=1),
    38: sprite(IMG_FONT[0], 19, 38, 7, 6, 0, 0, SMALL, [anim(0, 0, 0)]),
    39: sprite(IMG_DIGITS[0], 10, 39, 5, 2, 1, 0, SMALL, [[(f, -3, -8, 0) for f in range(3)]]),
    40: sprite(IMG_CURSOR[0], 2, 40, 4, 6, 0, 0, SMALL, [[(0, -4, -4, 0), (1, -4, -4, 0)]]),
    41: sprite(IMG_PANEL, 1, 41, 7, 6, 0, 0, SMALL, [anim(0, -88, -33)]),
    42: sprite(IMG_DIALOG[0], 8, 42, 7, 6, 0, 0, SMALL, [anim(0, 0, 0)]),
    43: simple(IMG_SMALL, 43, 5, 2),
    # the gate blocks with box 0 and feels the player with the wider box 1
    44: sprite(IMG_TALL, 1, 44, 0, 1, 3, 0, [[(1, -8, -48, 16, 48), (1, -12, -48, 24, 48)]], [anim(0, -8, -48)]),
    45: simple(IMG_SMALL, 45, 5, 2),
    46: simple(IMG_SMALL, 46, 3, 1, anims=20),
    47: simple(IMG_SMALL, 47, 5, 2, frames=5),
}
for n in range(5):
    DEFS[33 + n] = sprite(IMG_PORTRAIT[n], 1, 33 + n, 7, 6, 0, 0, SMALL, [anim(0, 0, -32)])
# keys: type 45, the permission bit in param
for n, bit in enumerate((2, 3, 7, 15)):
    DEFS[48 + n] = simple(IMG_SMALL, 45, 5, 2, param=bit)
DEFS[52] = sprite(IMG_ENEMY, 2, 1, 1, 2, 3, 32, ENEMY, enemy_anims)  # an enemy that spawns (param bit 32)
for n in range(6):
    DEFS[53 + n] = simple(IMG_SMALL, 43, 5, 2, param=n)  # the six collectibles
for n in range(2):
    DEFS[59 + n] = simple(IMG_SMALL, 10, 4, 1, param=n + 1, frames=3)  # markers showing frame param
TEMPLATES = 61
for t in range(TEMPLATES):
    DEFS.setdefault(t, simple(IMG_SMALL, t, 5, 1))

# ---- tiles, shapes, objects ----
# shape: kind, data int, x, y, w, h
# shapes: 0 none, 1 solid, 2 one-way platform, 3 hazard, 4 ledge (solid with a floor surface to grab),
# 5 bar (a platform with a floor surface: hung from)
SHAPES = [(0, 0, 0, 0, 0, 0), (1, 0, 0, 0, 16, 16), (2, 0, 0, 0, 16, 1), (8, 0, 0, 8, 16, 8), (5, 0, 0, 0, 16, 16),
          (6, 0, 0, 0, 16, 16)]
TILE_COLOURS = [CLEAR, BROWN, GREY, RED, (30, 30, 60, 255), (150, 100, 50, 255), (200, 200, 210, 255)]
TILE_SHAPES = [0, 1, 2, 3, 0, 4, 5]
TILESET = u8(len(TILE_COLOURS), 0, 0, len(TILE_COLOURS)) + bytes(
    (TILE_SHAPES[i] << 4 | (TILE_SHAPES[i + 1] if i + 1 < len(TILE_SHAPES) else 0)) for i in range(0, len(TILE_SHAPES), 2))
# object def bits: 27-30 group, 19-26 image, 16-18 width, 13-15 height, 7-12 y offset, 5-6 layer, 0-4 shape
OBJECT_SET = u8(1) + struct.pack('>i', 1 << 27 | 0 << 19 | 1 << 16 | 1 << 13 | 0 << 7 | 0 << 5 | 1)


def level(rows, tileset=0, objects=-1, placed=(), spawns=(), templates=()):
    cols = len(rows[0])
    cells = b''.join(u8(*['.#-^:L='.index(c) for c in r]) for r in rows)
    header_size = 20
    variants = u16(0)
    object_list = u16(len(placed)) + b''.join(u8(0, c, r) for c, r in placed)
    spawn = u8(sum(len(s[1]) for s in spawns))
    for template, where in spawns:
        spawn += u8(template, len(where))
        for c, r, flags in where:
            spawn += u8(c, r, flags)
    nibbles = u8(0) if objects != -1 else b''
    sprite_list = u8(len(templates), *templates)
    v = header_size + len(cells)
    o = v + len(variants)
    s0 = o + len(object_list)
    s1 = s0 + len(spawn)
    sl = s1 + len(nibbles)
    return (u16(v) + u16(o) + u16(s0) + u16(s1) + u16(sl) + u8(tileset, objects, 0, 0, 0, 0, cols, len(rows), 16, 16)
            + cells + variants + object_list + spawn + nibbles + sprite_list)


BLANK = [':' * 11] * 13
COMMON = [38, 39, 42]
PLAYER_TEMPLATES = [0, 1, 2, 5, 10, 12, 13, 14, 17, 22, 31, 33, 34, 35, 36, 37, 41, 48, 49, 50, 51] + COMMON
AREA_A = [
    '........................................',
    '........................................',
    '#.......................................',
    '#.......................................',
    '#.......................................',
    '#.......................................',
    '#.........----..........................',
    '#......===..............................',
    '#...................--..................',
    '#.......................................',
    '#.............^.........................',
    '########################################',
    '########################################',
]
AREA_C = ['.' * 40] * 11 + ['#' * 40] * 2
AREA_B = [
    '..............................',
    '..............................',
    '..............................',
    '..............................',
    '..............................',
    '..............................',
    '..........................L...',
    '.........----.............#...',
    '..........................#...',
    '..........................#...',
    '..........................#...',
    '##################..##########',
    '##################..##########',
]
LEVELS = [
    level(BLANK, templates=COMMON),                                     # 0 results
    level(BLANK, spawns=[(40, [(0, 0, 0)])], templates=COMMON + [40]),  # 1 slot map
    level(BLANK, spawns=[(40, [(0, 0, 0)])], templates=COMMON + [40]),  # 2 shop
    level(BLANK, templates=COMMON),                                     # 3 spare backdrop
    level(AREA_A, objects=0, placed=[(24, 10)],
          spawns=[(48 + n, [(4 + n, 9, 0)]) for n in range(4)] + [(1, [(12, 10, 0)]), (2, [(30, 10, 8)])],
          templates=PLAYER_TEMPLATES),  # 4 area A of every slot: keys, a patrol and an idle enemy
    level(AREA_B, spawns=[(12, [(6, 10, 0)]), (17, [(10, 10, 0)]), (10, [(19, 6, 0)]), (1, [(13, 10, 8)])],
          templates=PLAYER_TEMPLATES),  # 5 area B: a hiding place, a spring, a hook anchor over the pit, a wall
    level(AREA_C, spawns=[(44, [(12, 10, 0)]), (46, [(24, 10, 0)]), (23, [(30, 10, 8)]), (52, [(20, 10, 0)]),
                          (47, [(16, 7, 0)]), (59, [(34, 6, 0)]), (60, [(35, 6, 0)])]
          + [(53 + n, [(4 + n, 9, 0)]) for n in range(6)],
          templates=PLAYER_TEMPLATES + [23, 24, 44, 46, 47, 52, 53, 54, 55, 56, 57, 58, 59, 60]),  # 6 area C: items
]

# ---- scripts (TileMap.runScript) ----


def var(scope, index):
    return u8(scope << 6 | index)


def const(v):
    if -128 <= v < 128:
        return u8(0xC0, v)
    if -32768 <= v < 32768:
        return u8(0xD0) + struct.pack('>h', v)
    return u8(0xE0) + struct.pack('>i', v)


def text(s):
    b = s.encode('utf-8')
    return u8(0xC0 | len(b) >> 8, len(b)) + b


class Script:
    """Assembler: ops are appended as bytes; labels are patched as 2-byte constants."""

    def __init__(self):
        self.code = bytearray()
        self.labels = {}
        self.fixups = []

    def op(self, code, *operands):
        self.code += u8(code)
        for o in operands:
            if isinstance(o, str):
                self.code += u8(0xD0)
                self.fixups.append((len(self.code), o))
                self.code += b'\0\0'
            else:
                self.code += o
        return self

    def label(self, name):
        self.labels[name] = len(self.code)
        return self

    def build(self, script_id, variables, strings):
        for pos, name in self.fixups:
            self.code[pos:pos + 2] = u16(self.labels[name])
        return bytes(self.code) + u8(script_id, variables, strings)


SET, NEG, AND, FLAG, END, PUSH = 5, 2, 14, 17, 20, 24
JMP, JZ, JLE, WAIT, LOADSCRIPT, LOADLEVEL, MENU, PLAYER, SETACTION, EVENT = 27, 28, 31, 34, 37, 38, 40, 41, 42, 45
SUB, ADDSPRITE, PLACE, INRECT, ADDLAYER, CENTER, STR, MESSAGE, DIALOGUE = 48, 51, 53, 55, 56, 60, 64, 69, 70
F = 0  # frame scope
SLOTS = 8
SHOP_TEXTS = ['Blade: free', 'Kick: free', 'Drop: free', 'Spin: 20', 'Dive: 30', 'Sweep: 35', 'Throw: 40',
              'Crush: 44', 'Storm: 48']


def enter(s, level_id, entry_type):
    """Level change: the event op first, then the entry type and the level with one view."""
    s.op(EVENT, const(0))
    if entry_type:
        s.op(AND, var(F, 1), var(F, 1), const(-256)).op(FLAG, var(F, 1), const(1), const(entry_type))
    s.op(LOADLEVEL, const(level_id)).op(ADDLAYER, const(-176), const(-208))


def script_new_game():
    s = Script()
    s.op(MESSAGE, text('New game'), text('Reach the far side of each area.'))
    s.op(WAIT, const(0)).op(PUSH)
    s.op(SET, var(F, 1), const(1)).op(SET, var(F, 3), const(0))
    s.op(LOADSCRIPT, const(2))
    return s.build(0, 1, 0)


def script_map():
    s = Script()
    enter(s, 1, 3)
    s.op(SET, var(F, 10), const(0)).op(SET, var(F, 11), const(0))
    s.op(WAIT, const(0))
    s.op(SUB, var(F, 11), const(1)).op(JZ, 'shop')
    for slot in range(SLOTS):
        s.op(SUB, var(F, 10), const(slot + 2)).op(JZ, 'slot%d' % slot)
    s.op(JMP, 'shop')
    for slot in range(SLOTS):
        s.label('slot%d' % slot).op(SET, var(F, 1), const(1 | slot << 12)).op(SET, var(F, 3), const(0))
        s.op(LOADSCRIPT, const(2))
    s.label('shop').op(LOADSCRIPT, const(3))
    return s.build(1, 1, 0)


def area(s, level_id, places):
    """An area: the player placed by entry var(0,3), then a loop over its doors and the continue."""
    # a positive travel target: the continue prompt negates it, which the loop below watches for
    s.op(SET, var(F, 10), const(1))
    enter(s, level_id, 0)
    s.op(ADDSPRITE, const(0), const(2)).op(SET, var(F, 6), var(F, 11)).op(PLAYER, var(F, 11))
    for entry, col in places:
        s.op(SUB, var(F, 3), const(entry)).op(JZ, 'place%d' % entry)
    for entry, col in places:
        s.label('place%d' % entry).op(PLACE, const(col), const(10)).op(JMP, 'placed')
    s.label('placed').op(SET, var(F, 6), const(0)).op(CENTER, const(2), const(0))


def loop(s, doors):
    s.label('loop').op(SET, var(F, 6), var(F, 5))
    for col, target in doors:
        s.op(INRECT, const(col << 8 | 8), const(2 << 8 | 3)).op(JZ, target)
    s.op(SUB, var(F, 10), const(-1)).op(JLE, 'continue')
    s.op(WAIT, const(0)).op(JMP, 'loop')
    s.label('continue').op(NEG, var(F, 10)).op(MENU, const(-2)).op(WAIT, const(0)).op(JMP, 'start')
    s.labels['start'] = 0


def script_area_a():
    s = Script()
    area(s, 4, [(0, 2), (1, 35)])
    s.op(SUB, var(F, 3), const(1)).op(JZ, 'loop')
    s.op(DIALOGUE, const(1), const(0), const(0), text('Nobody may see me cross.'))
    # free look (player action 19) until '*'
    s.op(WAIT, const(0)).op(PUSH).op(SET, var(F, 6), var(F, 5)).op(SETACTION, const(19))
    loop(s, [(38, 'toB')])
    s.label('toB').op(LOADSCRIPT, const(5))
    return s.build(2, 2, 0)


def script_area_b():
    s = Script()
    area(s, 5, [(1, 3)])
    loop(s, [(-1, 'toA'), (28, 'toC')])
    s.label('toA').op(SET, var(F, 3), const(1)).op(LOADSCRIPT, const(2))
    s.label('toC').op(LOADSCRIPT, const(6))
    return s.build(5, 2, 0)


def script_area_c():
    """Items: the gate reports in var(2,0): bit 8 not all six items (a message), bit 16 open (it rises)."""
    s = Script()
    # set the spawner bit of the level flags before the level change (op 45) keeps them for the level
    s.op(FLAG, var(2, 0), const(1), const(2))
    area(s, 6, [(0, 2)])
    # then start the spawner (group 3, index 0)
    s.op(WAIT, const(0))
    s.op(SET, var(F, 6), const(3 << 8)).op(SETACTION, const(1))
    s.label('loop').op(SET, var(F, 6), var(F, 5))
    s.op(INRECT, const(38 << 8 | 8), const(2 << 8 | 3)).op(JZ, 'exit')
    s.op(AND, var(2, 2), var(2, 0), const(8)).op(SUB, var(2, 2), const(8)).op(JZ, 'missing')
    s.op(AND, var(2, 2), var(2, 0), const(16)).op(SUB, var(2, 2), const(16)).op(JZ, 'open')
    s.op(SUB, var(F, 10), const(-1)).op(JLE, 'continue')
    s.op(WAIT, const(0)).op(JMP, 'loop')
    s.label('missing').op(AND, var(2, 0), var(2, 0), const(-9))
    s.op(MESSAGE, text('Gate'), text('The gate opens for all six items.')).op(WAIT, const(0)).op(PUSH).op(JMP, 'loop')
    s.label('open').op(AND, var(2, 0), var(2, 0), const(-17))
    s.op(SET, var(F, 6), const(0)).op(SETACTION, const(4))
    # the player holds still (action 28) while the view shows the way on, then plays on
    s.op(SET, var(F, 6), var(F, 5)).op(SETACTION, const(28)).op(WAIT, const(40))
    s.op(SET, var(F, 6), var(F, 5)).op(SETACTION, const(27)).op(JMP, 'loop')
    s.label('continue').op(NEG, var(F, 10)).op(MENU, const(-2)).op(WAIT, const(0)).op(JMP, 'start')
    s.labels['start'] = 0
    s.label('exit').op(LOADSCRIPT, const(4))
    return s.build(6, 3, 0)


def script_shop():
    s = Script()
    enter(s, 2, 4)
    for n, t in enumerate(SHOP_TEXTS):
        s.op(STR, var(2, n), text(t))
    s.op(WAIT, const(0)).op(LOADSCRIPT, const(1))
    return s.build(3, 2, len(SHOP_TEXTS))


def script_results():
    s = Script()
    enter(s, 0, 2)
    s.op(WAIT, const(0))
    s.op(AND, var(2, 0), var(F, 1), const(-4096)).op(SUB, var(2, 0), const(0x7000)).op(JZ, 'end')
    s.op(LOADSCRIPT, const(1))
    s.label('end').op(SET, var(F, 1), const(-28672))
    s.op(MESSAGE, text('The end'), text('Every area is crossed.')).op(WAIT, const(0)).op(END)
    return s.build(4, 2, 0)


def main():
    os.makedirs(OUT, exist_ok=True)
    # /gameconfig: shapes, section offsets (levels, tilesets, object sets, sprite definitions), image groups
    config = u8(len(SHAPES)) + b''.join(u8(k) + struct.pack('>i', d) + u8(x, y, w, h) for k, d, x, y, w, h in SHAPES)
    sections = [0, len(LEVELS), len(LEVELS) + 1, len(LEVELS) + 2]
    config += u8(len(sections), *sections) + u8(3, len(TILE_COLOURS), 1, len(SPRITE_IMAGES))
    write('gameconfig', config)
    images = [png(16, 16, c) for c in TILE_COLOURS] + [png(16, 16, GREY)]
    images += [png(w, h, c) for w, h, c in SPRITE_IMAGES]
    write('img.pak', pak(images))
    write('config.pak', pak(LEVELS + [TILESET, OBJECT_SET] + [DEFS[t] for t in range(TEMPLATES)]))
    write('scripts.pak', pak([script_new_game(), script_map(), script_area_a(), script_shop(), script_results(),
                              script_area_b(), script_area_c()]))

    # /menu.pak: 0-67 images, 68-74 sprite definitions, 75 background map, 76 tile list, 77 and 78 page texts
    sizes = {i: (16, 16, c) for i, c in enumerate([(90, 120, 200, 255), (70, 100, 180, 255), GREEN, BROWN])}
    sizes.update({4: (6, 3, DARK), 5: (8, 3, DARK), 10: (176, 24, GREEN), 11: (128, 32, (30, 100, 40, 255)),
                  12: (48, 24, BROWN), 13: (144, 16, (20, 60, 20, 255)), 14: (24, 32, BLUE), 15: (24, 32, BLUE),
                  56: (16, 12, GREY), 57: (16, 12, DARK), 58: (16, 12, DARK), 59: (96, 28, DARK),
                  60: (8, 28, GREY), 61: (120, 20, DARK), 62: (120, 20, DARK), 66: (140, 36, RED), 67: (6, 9, WHITE)})
    for i in range(30, 50):
        sizes[i] = (56, 20, (60 + i * 3, 60, 200 - i * 2, 255))
    menu = [png(*sizes.get(i, (8, 8, GREY))) for i in range(68)]

    def layer(img, w, h):
        return sprite(img, 1, 0, 0, 0, 0, 0, SMALL, [anim(0, 0, -h)], group=0)
    menu += [sprite(4, 2, 0, 0, 0, 0, 0, SMALL, [[(0, 0, 0, 0), (1, 0, 0, 0)]], group=0),  # 68 decor
             sprite(14, 2, 0, 0, 0, 0, 0, SMALL, [[(0, -12, -32, 0), (1, -12, -32, 0)] * 2], group=0),  # 69 main
             sprite(30, 20, 0, 0, 0, 0, 0, SMALL, [anim(0, 0, 0)], group=0),  # 70 item icons
             layer(13, 144, 16), layer(12, 48, 24), layer(10, 176, 24), layer(11, 128, 32)]  # 71-74
    bg = bytearray(u16(20 + 170) + bytes(18))
    for r in range(10):
        bg += u8(*([0 if r < 5 else 1 if r < 9 else 3] * 17))
    bg += u16(0)
    menu += [bytes(bg), u8(4, 0, 0, 4)]
    menu += [('Help\n\nLeft and right walk, 2 or up jumps, 8 or down crouches, 5 or fire strikes. '
              '0 throws the hook, * aims, # refills. The left soft key pauses the game.').encode('utf-8'),
             ('About\n\nCross each area unseen, then spend what you collect in the shop. Further '
              'areas on the map open by purchase.').encode('utf-8')]
    write('menu.pak', pak(menu))

    # /_img.pak: dialog edge and corner, charge bar, charge icon, purchase texts, address
    write('_img.pak', pak([png(16, 8, GREY), png(16, 16, DARK), png(40, 6, YELLOW), png(12, 12, YELLOW),
                           '\n'.join(['Open this area now?', 'Price: one text message', 'Price: two text messages',
                                      'OPEN', '0000', 'Buy two charges?']).encode('utf-8'),
                           b'http://localhost/']))


if __name__ == '__main__':
    main()
