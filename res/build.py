#!/usr/bin/env python3
# Builds the game's resource files into src/main/resources from the text files in res/text.
# Placeholder art (flat colours, one per tile type) and short plain MIDI clips; formats as the
# canvas reads them: /i image pack, /p palette lookup, /f fonts, /l and /<lang> strings, /m sounds,
# /s0-/s3 splash images. Run from the project root: python3 res/build.py
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
LANGS = ['en', 'fr', 'de', 'es', 'it']


def png(w, h, px):                      # px(x, y) -> (r, g, b, a)
    raw = b''.join(b'\0' + b''.join(bytes(px(x, y)) for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


CLEAR = (0, 0, 0, 0)


def flat(w, h, c):
    return png(w, h, lambda x, y: rgb(c))


def frame(w, h, t, c):                  # border t px thick, transparent inside
    return png(w, h, lambda x, y: rgb(c) if min(x, y, w - 1 - x, h - 1 - y) < t else CLEAR)


def corner(top, left):                  # 20x20 quarter of the 2x2 cursor, 2-px L on its outer sides
    def p(x, y):
        on = (y < 2 if top else y > 17) or (x < 2 if left else x > 17)
        return rgb(0xFFFFFF) if on else CLEAR
    return png(20, 20, p)


def tile(c):                            # 38x38: a flat square in each 19x19 frame, 4-px clear margin
    return png(38, 38, lambda x, y: rgb(c) if 4 <= x % 19 <= 14 and 4 <= y % 19 <= 14 else CLEAR)


def tri(w, h, d, c):                    # small arrow pointing d in 'udlr'
    def p(x, y):
        if d in 'ud':
            k = y if d == 'u' else h - 1 - y
            return rgb(c) if abs(x - w // 2) <= k else CLEAR
        k = x if d == 'l' else w - 1 - x
        return rgb(c) if abs(y - h // 2) <= k else CLEAR
    return png(w, h, p)


def images():
    colours = [0xE02020, 0x20C020, 0x3060F0, 0xF0E020, 0xB040E0, 0xF08020, 0xF0F0F0]
    game, awards, menu = 0x04, 0x20, 0x02
    img = {1: (tri(9, 5, 'u', 0xFFFFFF), game), 2: (tri(9, 5, 'd', 0xFFFFFF), game),
           14: (tri(5, 9, 'l', 0xFFFFFF), game), 15: (tri(5, 9, 'r', 0xFFFFFF), game),
           16: (frame(68, 6, 1, 0xFFFF00), game), 17: (flat(8, 8, 0xFF8080), game),
           18: (flat(32, 32, 0x606060), awards),
           24: (corner(False, True), game), 25: (corner(True, True), game),
           26: (corner(True, False), game), 27: (corner(False, False), game),
           36: (flat(128, 20, 0x800000), menu), 39: (flat(32, 32, 0xFFC000), game | awards),
           40: (frame(19, 19, 3, 0x404040), game), 41: (frame(21, 21, 2, 0xFFFFFF), game)}
    for t, c in enumerate(colours):
        img[28 + t] = (tile(c), game)
    blank = png(1, 1, lambda x, y: CLEAR)
    pack = b''
    for i in range(43):
        data, mask = img.get(i, (blank, 0))
        assert len(data) <= 2322
        pack += struct.pack('>iH', mask, len(data)) + struct.pack('>i', 0) + data
    return pack


def fonts():
    # no bitmap fonts; seven system fonts (size bits, style bits, face bits, colour or -1)
    system = [(1, 2, 1, -1), (1, 1, 1, 0xFFFFFF), (1, 2, 1, 0xFFFF00), (1, 2, 1, 0xFFFFFF),
              (1, 2, 1, 0x000000), (1, 1, 1, 0xFFFFFF), (1, 1, 1, -1)]
    return bytes([0, len(system)]) + b''.join(struct.pack('>BBBi', *f) for f in system)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def strings(name, count):
    with open(os.path.join(HERE, 'text', name + '.txt'), encoding='utf-8') as f:
        lines = [l.rstrip('\n').replace('\\n', '\n') for l in f]
    assert len(lines) == count and all(l and l[0] != '@' for l in lines), name
    return b''.join(utf(l) for l in lines)


def midi(notes):                        # type-0 MIDI file: (note, ticks) pairs, one channel
    track = b'\x00\xc0\x0b'
    for note, ticks in notes:
        track += b'\x00\x90' + bytes([note, 100]) + var(ticks) + b'\x80' + bytes([note, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def var(n):
    out = bytes([n & 0x7F])
    n >>= 7
    while n:
        out = bytes([0x80 | (n & 0x7F)]) + out
        n >>= 7
    return out


def sounds():
    # slot -> clip; slots follow the events that play them (1xx combo, 3xx lock/groups/bomb,
    # 400 reshuffle), 6 game over, 7 the looped menu music
    clips = {1: [(72, 24)], 2: [(48, 48)], 3: [(76, 24), (79, 24)], 4: [(40, 48)],
             5: [(74, 24), (77, 24)], 6: [(60, 96), (55, 96), (48, 192)],
             7: [(60, 96), (64, 96), (67, 96), (64, 96)], 8: [(76, 24), (79, 24), (83, 24)],
             10: [(79, 24), (83, 24), (86, 48)], 11: [(67, 24), (62, 24), (67, 24)]}
    out = struct.pack('>BH', len(clips), 0)
    for slot, notes in sorted(clips.items()):
        data = midi(notes)
        out += struct.pack('>iBBB', -1, 1, 0, 0) + bytes([slot]) + struct.pack('>H', len(data)) + data
    return out


def splash(w, h):
    return png(w, h, lambda x, y: CLEAR)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'i': images(), 'p': b'\0', 'f': fonts(), 'l': strings('first', 10), 'm': sounds(),
             's0': flat(100, 100, 0x202060), 's1': splash(12, 30),
             's2': splash(20, 10), 's3': splash(20, 10)}
    for lang in LANGS:
        files[lang] = strings(lang, 126)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
