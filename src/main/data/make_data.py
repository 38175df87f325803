#!/usr/bin/env python3
"""Writes every data file the game reads into src/main/resources/ (python3 make_data.py).

Placeholders only: art is plain one-colour modules and images, each text entry is its own id in
digit glyph codes, sounds are silent. Layouts follow the game's readers (big-endian).
  g      logo: one DataBank, module 0 drawn at (18, 92)
  f      fonts: two DataBanks back to back, 127 glyphs each, palettes 0..4
  t      texts: primary table (ids 0..255), secondary table (ids 1024..1087, entry 26 holds the
         version marker 23 49 23 49 23 the about screen fills); each table is s16 length,
         s16 count, bytes; an entry ends in -1
  c      s16 campaign mission count 10 (ids 0-9; the bonus mission 10 follows them), 10 x s16
         bonus, u8 template count, templates (u8 n, n x s16: flags, setId, anim, hitBox x4,
         params[16])
  s      u8 23, then 23 x (s16 len, bytes): 9 silent WAVs (ids 0-8), 14 silent MIDIs (ids 9-22)
  m      s64 image mask, s64 set mask, s16 5, the five menu sprites (intro, art, marker, bullet,
         emblem)
  o      s16 image count, image entries (format 5: one-colour), 255, s16 set count, set entries,
         255
  ad     s16 6, s32 end offset x 6, then per entry a skipped byte and a PNG: 4 link pictures, 2
         arrows
  i      level images: s16 32, image 14 (format 1: DataBank, the sniper picture), the one-colour
         image of each level set (format 5, index = set id), 255
  b      s16 32, the 32 level sets (a set whose image slot is empty draws nothing), 255, then s16 11
         special sprites: kinds 13, 15 (cursor), 8, 23, 18, 24 (HUD), 4, 31, 14 x 3 (thrown)
  a.gli, b.gli   tile banks (DataBank): tile 0 floor, tile 1 wall
  l1..l11  missions 0..10: s64 /i mask, s64 /b mask, s32 layer count, layers, then sprites,
         regions, edges, paths, actor bytes, scripts and the mission text table (ids 1024+);
         the sniper missions (ids 1, 4, 6, 10) start at the sprites
  ms     the sniper missions' header: masks and one 44 x 55 layer
Normal missions: layer 0 holds two rooms joined by a door, layer 1 is reached by an exit zone.
Sniper missions: the team rappels down a facade while the scope covers it.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def bank(mods, palettes):
    """DataBank: mods is a list of (w, h, colour index); palettes a list of ARGB lists."""
    b = be('H', len(mods)) + b''.join(be('BB', w, h) for w, h, c in mods)
    b += be('BB', len(palettes), len(palettes[0])) + b''.join(be('I', c) for p in palettes for c in p)
    return b + b''.join(bytes([c]) * (w * h) for w, h, c in mods)


def png(w, h, rgb):
    """A one-colour PNG."""
    def chunk(t, d):
        return be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xffffffff)
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def table(ids, extra=None):
    """Text table: each entry shows its id as digit codes (26 + digit) and ends in -1."""
    b = b''
    for i in ids:
        b += bytes(26 + int(d) for d in str(i)) + (extra or {}).get(i, b'') + b'\xff'
    return be('hh', len(b), len(ids)) + b


def sprite(tmpl, x, y, flags=None, anim=None, box=None, **params):
    """Sprite record: u8 size, template, field mask, [flags], [anim], [hitBox], x, y, then the
    param overrides p<n> (index << 11 | magnitude, bit 15 for negative)."""
    b = be('BB', tmpl, (flags is not None) << 7 | (anim is not None) << 6 | (box is not None) << 5)
    b += (be('H', flags) if flags is not None else b'') + (be('B', anim) if anim is not None else b'')
    b += (be('4h', *box) if box is not None else b'') + be('hh', x, y)
    for k, v in params.items():
        b += be('H', int(k[1:]) << 11 | abs(v) | (0x8000 if v < 0 else 0))
    return be('B', len(b)) + b


def image(index, w, h, colours):
    """Image entry, format 5: one w x h block of each colour, side by side."""
    n = len(colours)
    d = be('HHB', w * n, h, n) + be('%dI' % n, *colours)
    d += bytes(i for _ in range(h) for i in range(n) for _ in range(w))
    return be('BBH', index, 5, len(d)) + d


def sprite_set(sid, img, w, h, n, dx, dy, frames):
    """Sprite-set entry: module i is block i of the image, frame i shows module i at (dx, dy),
    frame n is empty; 256 animations, anim a shows frame frames.get(a, 0) (-1: n), or the frames
    of a tuple in turn."""
    d = be('hH', img, n) + b''.join(be('BBBB', w * i, 0, w, h) for i in range(n))
    d += be('H', n + 1) + bytes([1] * n + [0]) + b''.join(be('BBbb', i, 0, dx, dy) for i in range(n))
    anims = [frames.get(a, 0) for a in range(256)]
    anims = [a if isinstance(a, tuple) else (a,) for a in anims]
    d += be('H', 256) + bytes(len(a) for a in anims) + bytes(n if f < 0 else f for a in anims for f in a)
    return be('BH', sid, len(d)) + d


def wav():
    pcm = bytes([128]) * 400
    return (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(pcm)) + pcm)


def midi():
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(trk)) + trk


def utf(s):
    return be('H', len(s)) + s.encode()


# Sprite templates of /c, by name: flags, setId, anim, hitBox, params (params[0] is the kind;
# params not given are -1). Flag 0x4 puts movers in the depth-sorted draw list; sprites without
# it are painted into the tile buffer (at most 10 in view).
TEMPLATES = [
    ('menu0', 0, 0, 0, (0, 0, 0, 0), {0: 0}),     # menu sprites 0..4 use sets 0..4 of /o
    ('menu1', 0, 1, 0, (0, 0, 0, 0), {0: 0}),
    ('menu2', 0, 2, 0, (0, 0, 0, 0), {0: 0}),
    ('menu3', 0, 3, 0, (0, 0, 0, 0), {0: 0}),
    ('menu4', 0, 4, 0, (0, 0, 0, 0), {0: 0}),
    # squad member: Hero, in the grid, listed; health 200 (params[6]), mode 0 (params[8])
    ('hero', 0x122c, 2, 0, (-6, -20, 6, 0), {0: 2, 6: 200, 7: 0, 8: 0}),
    # enemy: Enemy, grid, listed; palette 0, stands (params[7] 4), health 100, variant 1
    ('enemy', 0x030c, 1, 7, (-6, -20, 6, 0), {0: 0, 5: 0, 7: 4, 11: 100, 12: 0, 13: 0, 14: 1, 15: 0}),
    # objective chain unit (kind 10): objective sprite params[6], next unit params[8]
    ('unit', 0x0008, 0, 0, (0, 0, 0, 0), {0: 10, 3: 0, 9: -1, 10: 0, 14: 0}),
    ('zone', 0x0210, 0, 0, (-16, -16, 16, 16), {}),          # invisible box in the grid, active
    ('door', 0x0610, 5, 0, (-8, -16, 8, 16), {0: 7, 15: 1}),
    ('bomb', 0x0604, 6, 0, (-4, -4, 4, 4), {0: 5, 7: 4}),
    # hostage: tied (anim 10), rescuable (0x10), approached from the left, protected (params[15])
    ('hostage', 0x0634, 7, 10, (-6, -20, 6, 0), {0: 58, 5: 0, 7: 6, 8: 100, 15: 1}),
    ('crate', 0x020c, 8, 0, (-8, -8, 8, 8), {0: 19}),
    ('item', 0x060c, 16, 0, (-8, -8, 8, 8), {0: 60, 7: 4}),  # the squad takes it from below
    ('laser', 0x0208, 9, 0, (-24, -2, 24, 2), {0: 65, 6: 0, 7: 0, 8: 1}),
    ('plate', 0x0208, 19, 0, (-8, -8, 8, 8), {0: 66, 3: 0}),
    # sniper missions: hostile (kind 46, stands: behaviour params[6] 0), civilian (47, stays:
    # params[7] 1, params[5] 0), wave spawner (49, members params[7..12], next waves
    # params[1..3], periods params[4]; as kind 84 it draws waves from params[1..11]), picture
    ('hostile', 0x022c, 20, 19, (-6, -20, 6, 0), {0: 46, 6: 0}),
    ('civilian', 0x022c, 22, 0, (-6, -20, 6, 0), {0: 47, 5: 0, 7: 1}),
    ('spawner', 0x0008, 0, 0, (0, 0, 0, 0), {0: 49, 4: 40, 6: 2, 13: 0, 14: 0, 15: 0}),
    ('picture', 0, 14, 0, (0, 0, 0, 0), {0: 90}),
    ('special', 0, 0, 0, (0, 0, 0, 0), {}),                  # /b special sprite, kind per record
    ('cursor', 0, 4, 0, (0, 0, 0, 0), {0: 15}),
    ('hud', 0, 10, 0, (0, 0, 0, 0), {0: 24}),
    ('shot', 0, 11, 0, (-4, -4, 4, 4), {0: 14, 5: 0}),
    ('impact', 0, 12, 0, (0, 0, 0, 0), {0: 13}),
    ('banner', 0, 13, 0, (0, 0, 0, 0), {0: 23}),
    ('mark', 0, 15, 0, (0, 0, 0, 0), {0: 18}),
]
T = dict((t[0], i) for i, t in enumerate(TEMPLATES))

# Level sets of /b (ids 0..31), by id: image (block w, h, colours), part dx, dy, anim -> frame
# (-1: empty). Sets not listed draw nothing (their image slot stays empty).
SETS = {
    1: ((12, 20, [0xffd02020]), -6, -20, {}),       # enemy
    2: ((12, 20, [0xff2060e0]), -6, -20, {}),       # squad member
    # cursor: default, blocked, teammate, enemy, door or bomb, ammo, frozen or leader, marker
    4: ((8, 8, [0xffffff00, 0xffff0000, 0xff4080ff, 0xffff8000, 0xffc08040, 0xff80c020, 0xff00ffff,
                0xffff00ff]), -4, -4, {1: 1, 8: 2, 9: 3, 6: 4, 7: 4, 10: 5, 11: 5, 15: 6, 16: 6, 17: 7}),
    5: ((16, 32, [0xff806040]), -8, -16, {1: -1}),  # door, anim 1 (open) empty
    6: ((8, 8, [0xffff8000]), -4, -4, {1: -1}),     # bomb, anim 1 (defused) empty
    7: ((12, 20, [0xff20c040]), -6, -20, {}),       # hostage
    8: ((12, 8, [0xff808020]), -6, -4, {}),         # crate
    9: ((48, 4, [0xffff0000]), -24, -2, {}),        # laser
    10: ((8, 8, [0xffa0a0a0]), 0, 0, {}),           # HUD icons
    11: ((4, 4, [0xffffffff]), -2, -2, {0: (0, 0)}),  # thrown item (detonates on frame 1 of anim 0)
    12: ((6, 6, [0xffffffc0]), -3, -3, {}),         # impact
    13: ((16, 8, [0xffc0c0ff]), -8, -8, {}),        # door menu banner
    15: ((4, 4, [0xffff00ff]), -2, -2, {}),         # marker
    16: ((16, 16, [0xff8060a0, 0xffc0a0e0]), -8, -8, {2: 1, 3: 1, 4: 1}),  # item, taken: 2, 4, 3
    19: ((16, 16, [0xff606000]), -8, -8, {2: -1, 3: -1}),  # pressure plate, used: empty
    20: ((12, 20, [0xffd02020]), -6, -20, {}),      # sniper mission hostile
    22: ((12, 20, [0xffe0e0e0]), -6, -20, {}),      # civilian
    27: ((12, 20, [0xff2060e0]), -6, -20, {}),      # squad member (other states)
    28: ((12, 20, [0xff2060e0]), -6, -20, {}),
}


def level_sets():
    """/i: the image of set n is image n (format 5), and image 14 is a DataBank atlas (format 1)
    with the full-screen picture that sniper missions pre-render; the count (32) is the size of
    the image table, which the ids index. /b: its count, 32 sets, and the 255, then the special
    sprites. Returns /i, /b, /i mask."""
    pic = bank([(176, 220, 0)], [[0xff283848]])
    i = be('h', 32) + be('BBH', 14, 1, len(pic)) + pic
    i += b''.join(image(n, *SETS[n][0]) for n in sorted(SETS)) + b'\xff'
    b = be('h', 32)
    for n in range(32):
        if n in SETS:
            (w, h, c), dx, dy, frames = SETS[n]
            b += sprite_set(n, n, w, h, len(c), dx, dy, frames)
        else:
            b += sprite_set(n, n, 176, 220, 1, -88, -104, {})
    b += b'\xff'
    sp = [sprite(T['impact'], 0, 0), sprite(T['cursor'], 0, 0), sprite(T['special'], 0, 0, p0=8),
          sprite(T['banner'], 0, 0), sprite(T['mark'], 0, 0), sprite(T['hud'], 0, 0),
          sprite(T['special'], 0, 0, p0=4), sprite(T['special'], 0, 0, p0=31)]
    sp += [sprite(T['shot'], 0, 0, p1=k) for k in range(3)]
    b += be('h', len(sp)) + b''.join(sp)
    return i, b, sum(1 << n for n in SETS) | 1 << 14


def layer(ox, oy, rows, gli):
    """Map layer: rows of '#' (wall tile 1, flags 7) and '.' (floor tile 0, flags 0); plane 0
    empty; both tracks use /<gli>.gli."""
    cells = ''.join(rows)
    n = len(cells)
    d = be('6h', ox, oy, len(rows[0]), len(rows), 16, 0)
    d += bytes(1 if c == '#' else 0 for c in cells) + b'\xff' * n + bytes((n >> 1) + n % 2) + b'\0'
    return d + bytes(7 if c == '#' else 0 for c in cells) + b'\0\0' + utf(gli) + utf(gli)


def room(w, h, wall=None):
    """A walled w x h room; wall = (column, first row, last row of its doorway) splits it."""
    rows = ['#' * w] + ['#' + '.' * (w - 2) + '#' for _ in range(h - 2)] + ['#' * w]
    if wall:
        c, r0, r1 = wall
        rows = [r if y < r0 or y > r1 else r[:c] + '.' + r[c + 1:]
                for y, r in enumerate(r[:c] + '#' + r[c + 1:] for r in rows)]
    return rows


def body(sprites, regions, edges, paths, texts, scripts=()):
    """Sprites, regions (cap, l, t, r, b), edges (x, y, a, b), paths, scripts (rows of shorts:
    sprite, then time, x, y, anim per keyframe), text table."""
    d = be('h', len(sprites)) + b''.join(sprites)
    d += be('h', len(regions)) + b''.join(be('B4h', *r) for r in regions)
    d += be('h', len(edges)) + b''.join(be('BhhBB', 0, *e) for e in edges)
    d += be('hh', 0, len(paths)) + b''.join(be('h', len(p)) + p for p in paths)
    d += be('h', 0) + be('B', len(scripts))
    for rows in scripts:
        d += be('B', len(rows)) + b''.join(be('B%dh' % len(r), 2 * len(r), *r) for r in rows)
    return d + texts


def waypoints(*pts):
    """Path: (x, y, command, hold) records of 8 bytes."""
    return b''.join(be('HHBBBB', x, y, c, 1, 0, hold) for x, y, c, hold in pts)


def sniper_mission(m, texts):
    """The map of /ms is a 44 x 55 tile facade; the scope reaches x 144..563, y 144..739 (the
    window over the picture, 4 x smaller), and while a teammate is on the rope it stays within 64
    of his x. Wave w0 brings the teammate in at y 560; he rappels 36 px every 30 frames, past the
    map's foot, and wins when he is in the zone below the scope's reach (y 745 on). The trigger
    walk tests the zone only while its grid cell (60 px rows) is near the view: row 12 is, with
    the scope at y 656 or below, so covering h0 ends the mission too; the bonus's zone sits in
    row 13, reached only by following him (scope at 716 or below). A hostile strikes him 60
    ticks after he comes within 20 above to 76 below its foot: only h0 stands on his route. w0
    times out into the timed wave w1; in the bonus mission (10), which rewinds its waves (w0
    brings the teammate back to the top at clock 51), r0 draws the random waves w1 and w2
    instead, with their score steps, and starts the clock: time up (u0's params[9], 40 ticks)
    ends the bonus. The plain head unit u0 comes before the objective u1, so a retry has a unit
    to resume."""
    bonus = m == 10
    end = 812 if bonus else 745                 # the end zone's cell: row 13 (bonus) or row 12
    objs = [
        ('u0', 'unit', 0, 0, dict(p6=-1, p8='u1', p2=0, p4=0, p5=2, p7=240 + m, p11=200 + m, p12=220 + m,
                                   **({'p9': 40} if bonus else {}))),
        ('sniper', 'hero', 336, 300, {}), ('t0', 'hero', 336, 560, dict(flags=0x1024)),
        ('h0', 'hostile', 300, 680, {}), ('h1', 'hostile', 380, 400, {}),
        ('civ0', 'civilian', 360, 480, {}), ('civ1', 'civilian', 300, 520, {}),
        ('w0', 'spawner', 336, 520, dict(p7='t0') if bonus else dict(p7='t0', p4=16, p1='w1')),
        ('w1', 'spawner', 300, 300, dict(flags=0, p4=12, p7='h4', p8='h5')),
        ('h4', 'hostile', 300, 300, dict(flags=0x0024)), ('h5', 'hostile', 370, 250, dict(flags=0x0024)),
        ('w2', 'spawner', 390, 180, dict(flags=0, p4=12, p7='h6')),
        ('h6', 'hostile', 390, 180, dict(flags=0x0024)),
        ('end', 'zone', 336, end, dict(box=(-200, 745 - end, 200, 30000), p0=11)),
        ('picture', 'picture', 0, 0, {}),                           # kind 90: no behaviour
    ] + [('r0', 'spawner', 336, 200, dict(p0=84, p1='w1', p2='w2', p4=-1, p6=-1, p13=-1, p14=1, p15=5))] * bonus
    objs.append(('u1', 'unit', 0, 0, dict(p6='end', p7=240 + m, p11=200 + m)))  # a retry resumes here
    return body(records(objs), [(0, 0, 0, 703, 879)], [], [], texts)


def records(objs):
    """objs: (name, template, x, y, fields); a param given as a name links to that sprite."""
    ids = dict((o[0], i) for i, o in enumerate(objs))
    out = []
    for name, tmpl, x, y, f in objs:
        f = dict((k, ids[v] if isinstance(v, str) else v) for k, v in f.items())
        out.append(sprite(T[tmpl], x, y, **f))
    return out


def normal_mission(m, texts):
    """Two areas: layer 0 is two rooms joined by a door, layer 1 (tile rows 20..31) is reached by
    the exit zone (on the rope in mission 7). The chain: defuse the bomb, then kill the marked
    target in layer 1 within the clock. The head unit u0 is plain (loadGame skips the head, so a
    retry from the start keeps the first objective). Markers in1/in2 take the squad in after a
    peek. Mission 0 adds the tutorial (zone tut starts hint1: press 0; then hint2: fire on the
    ammo). Mission 2 adds, in the first room, a bomb armed by a zone (the objective of its unit
    ub; then a 20 s clock), a hostage, a command zone with two posts, a cut-scene zone, an item the squad takes, a sentry
    that faces the wall, a message zone and a zone that pans the camera."""
    head = layer(0, 0, room(24, 16, (12, 7, 8)), 'a') + layer(0, 20, room(16, 12), 'b')
    objs = [
        ('u0', 'unit', 0, 0, dict(p6=-1, p8='ub', p2=2, p4=2,
                                  p7=240 + m, p11=1060 + m, p12=220 + m)),   # typed lines: mission texts
        ('u1', 'unit', 0, 0, dict(p6='target', p7=250, p9=20 if m == 2 else 600, p11=200 + m)),  # clock (s)
        ('h0', 'hero', 48, 200, {}), ('h1', 'hero', 72, 200, {}), ('h2', 'hero', 96, 200, {}),
        ('recruit', 'hero', 160, 216, dict(flags=0x1624, p7=1)),
        ('ammo0', 'crate', 40, 40, {}), ('ammo1', 'crate', 64, 40, dict(p0=20)),
        ('ammo2', 'crate', 120, 40, dict(flags=0)),                 # shown by the plate
        ('plate', 'plate', 120, 88, dict(p2='ammo2')),
        ('save', 'zone', 96, 136, dict(p0=21)),
        ('room', 'zone', 288, 128, dict(flags=0x0008, box=(-80, -112, 79, 111), p0=6, p1='in1')),  # hidden until the door opens; peek area
        ('door', 'door', 200, 128, dict(p7=6, p1='room', p2='room', p14=-1)),
        ('talk', 'zone', 232, 128, dict(p0=11, p5='ambush', p10=100 + m)),
        ('ambush', 'enemy', 340, 40, dict(flags=0x0104, anim=9)),   # comes in on the trigger
        ('patrol', 'enemy', 280, 200, dict(p7=0x32, p12=48, p13=24)),
        ('walker', 'enemy', 300, 60, dict(p10=0)),
        ('bomb', 'bomb', 264, 48, {}),
        ('hostage', 'hostage', 352, 216, dict(p10=2)),
        ('laser', 'laser', 320, 160, {}),
        ('exit', 'zone', 352, 128, dict(flags=0x0008, p0=42, p1=1, p2=3, p3=24, p4=int(m == 7), p5=4)),
        ('target', 'enemy', 200, 400, dict(p7=3)),
        ('guard', 'enemy', 200, 460, {}),
        ('in1', 'zone', 224, 104, dict(p0=40, p1='in2', p3=2, p4=1)), ('in2', 'zone', 224, 152, dict(p0=40, p3=2, p4=1)),
    ]
    scripts = []
    if m == 0:
        objs += [
            ('tut', 'zone', 24, 72, dict(p0=11, p1='hint1', box=(-12, -12, 12, 12))),
            ('hint1', 'zone', 24, 72, dict(p0=28, p3='hint2', p5=7, p6=1, p7=1040, p8=1040)),
            ('hint2', 'zone', 40, 40, dict(p0=28, p5=2, p6=3, p7=1041, p8=1042, box=(-16, -16, 16, 16))),
        ]
    if m == 2:
        objs += [
            ('bomb2', 'bomb', 168, 40, dict(flags=0x060c)), ('arm', 'zone', 168, 70, dict(p0=11, p9='bomb2', box=(-16, -10, 16, 10))),
            ('hostage2', 'hostage', 136, 128, dict(p10=1)),
            ('cmd', 'zone', 24, 120, dict(p0=11, p1='post1', box=(-12, -12, 12, 12))),
            ('post1', 'zone', 40, 160, dict(p0=40, p1='post2', p3=0)), ('post2', 'zone', 64, 160, dict(p0=40, p3=0)),
            ('scene', 'zone', 180, 228, dict(p0=11, p1='cut', box=(-12, -12, 12, 12))), ('cut', 'zone', 180, 228, dict(p0=22, p7=0)),
            ('cover', 'item', 100, 64, {}),
            ('ub', 'unit', 0, 0, dict(p6='bomb2', p8='u1', p7=251)),
            ('sentry', 'enemy', 24, 236, dict(anim=9)),             # faces the wall below
            ('talk2', 'zone', 176, 176, dict(p0=11, p10=1043, box=(-12, -12, 12, 12))),
            ('look', 'zone', 120, 228, dict(p0=11, p4='bomb2', box=(-12, -12, 12, 12))),  # pans to the bomb
        ]
        # the cut-scene: 40 ticks in which the recruit steps 20 px left
        cut = [o[0] for o in objs].index('cut')
        scripts = [[[cut, 0, 180, 228, 0, 40, 180, 228, 0], [5, 0, 160, 216, 0, 40, 140, 216, 0]]]
    if m != 2:
        objs += [('ub', 'unit', 0, 0, dict(p6='bomb', p8='u1', p7=251))]
    regions = [(1, 16, 16, 207, 239), (1, 192, 16, 367, 239), (0, 16, 336, 239, 495)]
    paths = [waypoints((300, 60, 2, 30), (340, 100, 14, 30)),
             be('HHBBBB', 136, 180, 0, 20, 0, 0), be('HHBBBB', 300, 216, 0, 20, 0, 0)]  # freed hostages
    return head, body(records(objs), regions, [(200, 128, 0, 1)], paths, texts, scripts)


# Menu sets of /o: (image w, h, ARGB, part dx, dy); set n uses image n.
MENU = [(64, 48, 0xff404860, -32, -48), (176, 220, 0xff304050, -88, -110), (4, 4, 0xffff3000, 0, 0),
        (6, 6, 0xffc0c0c0, -3, 0), (48, 6, 0xff606870, -24, -6)]
SNIPER = (1, 4, 6, 10)


def main():
    os.makedirs(OUT, exist_ok=True)
    put('g', bank([(140, 36, 0)], [[0xff8090a0]]))
    colours = [[0xffffffff], [0xffffd040], [0xffa0a0a0], [0xff80c0ff], [0xffff8040]]
    put('f', bank([(4, 7, 0)] * 127, colours) + bank([(5, 9, 0)] * 127, colours))
    second = table(range(1024, 1088), {1050: bytes([127, 23, 49, 23, 49, 23])})
    put('t', table(range(256)) + second)
    c = be('h', 10) + be('10h', *[0] * 10) + be('B', len(TEMPLATES))
    for name, flags, sid, anim, box, params in TEMPLATES:
        c += be('B', 23) + be('23h', flags, sid, anim, *box, *[params.get(k, -1) for k in range(16)])
    put('c', c)
    put('s', be('B', 23) + b''.join(be('h', len(d)) + d for d in [wav()] * 9 + [midi()] * 14))
    put('m', be('qqh', (1 << len(MENU)) - 1, (1 << len(MENU)) - 1, 5)
        + b''.join(sprite(i, 0, 0) for i in range(5)))
    put('o', be('h', len(MENU)) + b''.join(image(i, w, h, [c]) for i, (w, h, c, dx, dy) in enumerate(MENU))
        + b'\xff' + be('h', len(MENU))
        + b''.join(sprite_set(i, i, w, h, 1, dx, dy, {}) for i, (w, h, c, dx, dy) in enumerate(MENU))
        + b'\xff')
    pics = [png(96, 64, (40, 60, 120 + 30 * i)) for i in range(4)] + [png(8, 16, (255, 255, 255))] * 2
    ad, end = b'', []
    for p in pics:
        ad += b'\0' + p
        end.append(len(ad))
    put('ad', be('h', len(pics)) + be('%di' % len(pics), *end) + ad)
    i, b, imask = level_sets()
    put('i', i)
    put('b', b)
    put('a.gli', bank([(16, 16, 0), (16, 16, 1)], [[0xff303830, 0xff909890]]))
    put('b.gli', bank([(16, 16, 0), (16, 16, 1)], [[0xff383030, 0xff989090]]))
    put('ms', be('qqi', imask, -1, 1) + layer(0, 0, room(44, 55), 'a'))
    for m in range(11):
        if m in SNIPER:
            put('l%d' % (m + 1), sniper_mission(m, second))
        else:
            head, rest = normal_mission(m, second)
            put('l%d' % (m + 1), be('qqi', imask, -1, 2) + head + rest)


main()
