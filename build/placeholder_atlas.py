#!/usr/bin/env python3
"""Writes a placeholder texture atlas .bin (the FlatBuffers table zenvaza.ZenvaZaList reads: slot 0,
a vector of FbEntry tables whose string slots are name, x, y, width, height, rotated, trimmed):
one 16x16 region at 0,0 for each region name the code asks an atlas for (a literal name given to a
call whose name has Sprite, Region, Texture, Image, Icon, Entry, DisplayObject, Dob or Clip in it, under src/main/java).
Usage: placeholder_atlas.py OUT.bin [SRC_DIR]; placeholder_atlas.py --cumulus OUT.bin (CUMULUS only)"""
import re, struct, sys, pathlib

def names(src):
    pat = re.compile(r'\b\w*(?:Sprite|Region|Texture|Image|Icon|Entry|DisplayObject|Dob|Clip)\w*\("([A-Za-z][\w-]*)"')
    found = set()
    for p in pathlib.Path(src).rglob('*'):
        if p.suffix in ('.kt', '.java'):
            found.update(pat.findall(p.read_text(errors='ignore')))
    return sorted(found)

# Frame sequences read by numbered names: the weather icons, one frame for each code of
# WeatherIconCodes (clear = 0 .. snowAndRain = 25), the moon's 16 phases (MoonSprite), and the
# clouds CloudHost picks as "cloud" + two digits, 0 until its count (7 in CloudSpriteLayer).
SEQUENCES = {'weather_icons_%d': 26, 'weather_icons_large_%d': 26, 'moon_phase_%02d': 16, 'cloud%02d': 7}
# Names picked at run time from a variable: the copyright bar's random social logo (CopyrightBar.doInit).
PICKED = ['reddit-logo', 'instagram-logo', 'fb-logo', 'x-logo', 'vk-logo']
# The cumulus atlas (landscape/sky/amelie_clouds, CumulusController's load): CumulusBox's "cloud" regions and
# the "amelie" frames CloudManager.spawnCloud collects, one for each of its five spriteNames.
CUMULUS = ['cloud%02d' % i for i in range(7)] + ['amelie_' + n for n in ('cat_00', 'dog_small', 'sheep_00', 'teddy_drunk', 'zyxel')]

def atlas(region_names):
    out = bytearray()
    def pad():
        while len(out) % 4: out.append(0)
    out += b'\0' * 4                      # root uoffset, set below
    root_vt = len(out); out += struct.pack('<HHH', 6, 8, 4); pad()
    root = len(out); out += struct.pack('<i', root - root_vt); vec_ref = len(out); out += b'\0' * 4
    entry_vt = len(out); out += struct.pack('<HH', 4 + 2 * 7, 4 + 4 * 7) + b''.join(struct.pack('<H', 4 + 4 * i) for i in range(7)); pad()
    vec = len(out); out += struct.pack('<I', len(region_names)); slots = len(out); out += b'\0' * (4 * len(region_names))
    refs = []
    for i, n in enumerate(region_names):
        t = len(out); struct.pack_into('<I', out, slots + 4 * i, t - (slots + 4 * i))
        out += struct.pack('<i', t - entry_vt)
        for j, v in enumerate((n, '0', '0', '16', '16', 'false', 'false')):
            refs.append((len(out), v)); out += b'\0' * 4
    for at, v in refs:
        s = len(out); struct.pack_into('<I', out, at, s - at)
        b = v.encode(); out += struct.pack('<I', len(b)) + b + b'\0'; pad()
    struct.pack_into('<I', out, 0, root)
    struct.pack_into('<I', out, vec_ref, vec - vec_ref)
    return bytes(out)

if __name__ == '__main__' and sys.argv[1] == '--cumulus':
    pathlib.Path(sys.argv[2]).write_bytes(atlas(CUMULUS))
elif __name__ == '__main__':
    pathlib.Path(sys.argv[1]).write_bytes(atlas(['reserved'] + [k % i for k, n in SEQUENCES.items() for i in range(n)] + PICKED + names(sys.argv[2] if len(sys.argv) > 2 else 'src/main/java')))
