#!/usr/bin/env python3
"""PLACEHOLDER ART. Writes the village2 landscape's spine archives (assets/landscape/village/<name>.zip,
which SpineLoadTask reads as "<dir>/<name>.zip:<atlas>.atlas|.png|<skeleton>.skel"): for each archive its
atlases (a one-page text atlas and a copy of the solid star.png) and its skeletons in the plainest form the
JVM host's spine stand-in (stubs/rs/lib/android/RsAndroidNativeSpine.kt) loads: JSON skeleton data with one
bone and the animations' names and lengths (see FOLDERS). The names are those the actors and their
scripts load (setAssetName/setAssetDir/setAssetFiles, VillageSceneFactory.load*, ScriptBase2.loadSkeleton).
Also the foreground burdocks' atlas (assets/landscape/foreground/burdocks2, GrassLayer: every region of it is
a plant), two regions on the solid 16x16 image.
Usage: placeholder_spine.py [ASSETS_DIR [SRC_DIR]]"""
import json, pathlib, re, shutil, sys, zipfile
from placeholder_atlas import atlas as atlas_bin

# archive -> atlas -> skeletons
ARCHIVES = {
    'grandpa': {'grandpa': ['grandpa', 'fisherman', 'door', 'snowman', 'wood_log', 'tree_add', 'tree', 'well',
                            'firewood', 'buben', 'mower', 'water_pluh', 'water_splash', 'basket', 'chest',
                            'shovel', 'diging_add', 'cup_of_coffee', 'stick', 'sosiska']},
    'grandma': {'grandma': ['grandma', 'bowl', 'cup', 'bucket']},
    'horse': {'horse': ['horse'], 'cart': ['cart'], 'sleigh': ['sleigh']},
    'dog': {'dog': ['dog']},
    'cat': {'cat': ['cat']},
    'cow': {'cow': ['cow']},
    'pig': {'pig': ['pig']},
    'tractor': {'tractor': ['tractor', 'cistern', 'cart']},
    'chicken': {'chicken': ['chicken', 'rooster']},
}

# The actors' and their scripts' folders: every lower-case string literal there ("walk/default", "idle",
# ...) is an animation of every skeleton, 1 s long (one key at 1 s), so the actors find the clips they ask for.
FOLDERS = ('app/behavior', 'app/grandpa', 'grandma', 'app/animals', 'cat', 'animal', 'village2', 'app/village',
           'village', 'app/walk', 'app/animal')

def animation_names(src):
    pat = re.compile(r'"([a-z][a-z0-9_]*(?:/[a-z0-9_]+)*)"')
    found = set()
    for folder in FOLDERS:
        for p in sorted((pathlib.Path(src) / folder).rglob('*')):
            if p.suffix in ('.kt', '.java'):
                found.update(pat.findall(p.read_text(errors='ignore')))
    return sorted(found)

def skeleton(name, animations):
    clip = {'bones': {'root': {'translate': [{'time': 1.0}]}}}
    return json.dumps({'skeleton': {'hash': 'placeholder-' + name, 'spine': '3.8'}, 'bones': [{'name': 'root'}],
                       'animations': {a: clip for a in animations}}).encode()

if __name__ == '__main__':
    assets = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets')
    png = (assets / 'landscape/sky/star.png').read_bytes()
    out = assets / 'landscape/village'
    out.mkdir(parents=True, exist_ok=True)
    animations = animation_names(sys.argv[2] if len(sys.argv) > 2 else 'src/main/java')
    for archive, atlases in ARCHIVES.items():
        with zipfile.ZipFile(out / (archive + '.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
            for atlas, skeletons in atlases.items():
                for entry, data in ((atlas + '.atlas', ('%s.png\nsize: 16,16\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n' % atlas).encode()),
                                    (atlas + '.png', png)):
                    info = zipfile.ZipInfo(entry, (2020, 1, 1, 0, 0, 0))
                    z.writestr(info, data)
                for s in skeletons:
                    z.writestr(zipfile.ZipInfo(s + '.skel', (2020, 1, 1, 0, 0, 0)), skeleton(s, animations), zipfile.ZIP_DEFLATED)
    burdocks = assets / 'landscape/foreground/burdocks2'
    burdocks.parent.mkdir(parents=True, exist_ok=True)
    burdocks.with_suffix('.bin').write_bytes(atlas_bin(['burdock1', 'burdock2']))
    shutil.copy(assets / 'landscape/sky/star.png', burdocks.with_suffix('.png'))
