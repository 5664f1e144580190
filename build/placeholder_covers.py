#!/usr/bin/env python3
"""PLACEHOLDER ART. Writes each native landscape's low-res cover (ASSETS_DIR/landscape/cover/<shortId>.jpg, read by
CoverFragment.buildAssetUri and LandscapeShareController.prepareLowResCoverFile): a baseline JPEG of one solid
colour that tells the landscapes apart (every 8x8 block is flat, so each block is its DC value and an end of block).
Usage: placeholder_covers.py [ASSETS_DIR]"""
import pathlib, struct, sys

W, H = 320, 180
# shortId (NativeLandscapeIds): colour
COVERS = {
    'village': 0x7CB342, 'village2': 0x558B2F, 'ocean': 0x0277BD, 'station': 0x8D6E63, 'town': 0x78909C,
    'valley': 0x9CCC65, 'airport': 0x90A4AE, 'sky': 0x4FC3F7, 'seaside': 0x26A69A, 'americana': 0xD4A056,
    'oriental': 0xC62828,
}
DC_BITS = [0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0]   # the usual luminance DC table, categories 0..11
AC_BITS = [0, 1] + [0] * 14                                  # one code, '00': end of block

def codes(bits):  # canonical Huffman codes of the symbols 0, 1, ... in order: (code, length)
    out, code = [], 0
    for length, n in enumerate(bits, 1):
        for _ in range(n):
            out.append((code, length)); code += 1
        code <<= 1
    return out

def segment(marker, data):
    return struct.pack('>BBH', 0xFF, marker, len(data) + 2) + data

def jpeg(colour):
    r, g, b = ((colour >> s) & 255 for s in (16, 8, 0))
    ycc = (0.299 * r + 0.587 * g + 0.114 * b, 128 - 0.1687 * r - 0.3313 * g + 0.5 * b, 128 + 0.5 * r - 0.4187 * g - 0.0813 * b)
    dc, eob = codes(DC_BITS), codes(AC_BITS)[0]
    bits = []
    def put(code, length):
        bits.extend((code >> (length - 1 - i)) & 1 for i in range(length))
    blocks = ((W + 7) // 8) * ((H + 7) // 8)
    for k in range(blocks):
        for c in ycc:   # a flat block's DC coefficient, quantised by 1: 8 x (value - 128); then only its change
            diff = round(8 * (c - 128)) if k == 0 else 0
            cat = abs(diff).bit_length()
            put(*dc[cat])
            if cat:
                put(diff if diff > 0 else diff + (1 << cat) - 1, cat)
            put(*eob)
    bits += [1] * (-len(bits) % 8)
    scan = bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8)).replace(b'\xff', b'\xff\x00')
    table = lambda cls, bits_: bytes([cls]) + bytes(bits_) + bytes(range(sum(bits_)))
    return (b'\xff\xd8' + segment(0xE0, b'JFIF\0\x01\x01\0\0\x01\0\x01\0\0')
            + segment(0xDB, b'\0' + b'\x01' * 64)
            + segment(0xC0, struct.pack('>BHHB', 8, H, W, 3) + b''.join(bytes([i, 0x11, 0]) for i in (1, 2, 3)))
            + segment(0xC4, table(0x00, DC_BITS) + table(0x10, AC_BITS))
            + segment(0xDA, b'\x03' + b''.join(bytes([i, 0x00]) for i in (1, 2, 3)) + b'\x00\x3f\x00')
            + scan + b'\xff\xd9')

if __name__ == '__main__':
    out = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets') / 'landscape' / 'cover'
    out.mkdir(parents=True, exist_ok=True)
    for short_id, colour in COVERS.items():
        (out / (short_id + '.jpg')).write_bytes(jpeg(colour))
