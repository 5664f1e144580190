#!/usr/bin/env python3
"""PLACEHOLDER ART. Writes the two horse atlases WalkingHorsesPart loads (TextureAtlasLoadTask of
"landscape/share/animal/horse" and ".../cow", the xhdpi variant folder the test device picks:
assets/landscape/xhdpi/share/animal/<name>.bin + a copy of the solid star.png): one 16x16 region for
each frame HorseActor.createClips looks up, <clip>_<index two digits> for each clip of the role's specs
(horse: role 0, fullSizeSpecs; cow: role 1, smallSizeSpecs).
Usage: placeholder_horse_atlas.py [ASSETS_DIR]"""
import pathlib, shutil, sys
sys.path.insert(0, str(pathlib.Path(__file__).parent))
from placeholder_atlas import atlas

CLIPS = ('graze_left', 'graze_right', 'head_down', 'start_walk_head_down_left', 'start_walk_head_down_right',
         'stop_walk_head_down_left', 'stop_walk_head_down_right', 'start_walk_left', 'start_walk_right',
         'stop_walk_left', 'stop_walk_right', 'turn', 'walk', 'walk_head_down')
FRAMES = {'horse': (81, 81, 21, 25, 24, 25, 25, 16, 16, 16, 15, 161, 33, 81),
          'cow': (51, 51, 21, 31, 31, 31, 31, 15, 15, 29, 29, 283, 49, 101)}

if __name__ == '__main__':
    assets = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets')
    for name, counts in FRAMES.items():
        f = assets / 'landscape/xhdpi/share/animal' / name
        f.parent.mkdir(parents=True, exist_ok=True)
        f.with_suffix('.bin').write_bytes(atlas(['%s_%02d' % (c, i) for c, n in zip(CLIPS, counts) for i in range(n)]))
        shutil.copy(assets / 'landscape/sky/star.png', f.with_suffix('.png'))
