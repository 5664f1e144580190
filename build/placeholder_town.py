#!/usr/bin/env python3
"""PLACEHOLDER ART. Writes the shared town actors (assets/landscape/share/town/...), which the town,
americana and station landscapes load through ActorsLoadTask:
- town_actors.bin/.png: a sprite tree (placeholder_tree.tree) whose library symbols are the vehicles
  (Car/StreetCar: body, front, back, colour layers, wheels and each class's own parts), their lights
  (HeadLight, GroundHeadLightMask, the beacon's lamp and ray), the lorry's decorations, the bike, the
  ghosts, the gift parts and the figures' images. Its own script, since several of these names stand
  as plain children in other placeholder trees (placeholder_tree.SYMBOLS is one set for all trees).
- man/{gentleman,woman,boy,girl}.bin, animals/{cat,dog}.bin: armature files (the FlatBuffers tables
  of rawarmature.RawArmatureSet that ArmatureFactoryCollectionLoadTask reads): the armatures the
  bodies select by name, the bones and slots they look up, and the animations the scripts play, each
  a one-second loop at 24 fps without key frames. Only names the code looks up.
Usage: placeholder_town.py ASSETS_DIR"""
import pathlib, shutil, struct, sys
sys.path.insert(0, str(pathlib.Path(__file__).parent))
import placeholder_tree as pt
from placeholder_tree import IMAGE, body

def car(*extra, **nested):
    c = dict(body('body', 'front', 'back', 'colorLayer', 'colorLayer2', 'cabin', 'wheel1', 'wheel2'))
    c.update(body(*extra)); c.update(nested); return c
ACTORS = {n: car() for n in ('WvBugSymbol', 'AmbulanceSymbol', 'RoverSymbol', 'MotorbikeSymbol', 'MorrisMajorSymbol', 'VespaSymbol', 'HarleySymbol',
                             'KopeikaSymbol', 'PobedaSymbol', 'CarriageSymbol')}
ACTORS['Fiat500Symbol'] = car('policeLogo', 'policeStripe', flasher={'body': {}, 'lamp': {}})
ACTORS['FordCrownSymbol'] = car('policeLogo', 'policeStripe', flasher={'body': {}, 'lamp': {}})
ACTORS['TaxiSymbol'] = car('taxi_light', 'checkers')
ACTORS['BusSymbol'] = car(body={'body': {}, 'body2': {}, 'backOverlay2': {}, 'roof2': {}}, cabin={'cabin2': {}})
ACTORS['SchoolBusSymbol'] = car(kids=body(*['k%d' % i for i in range(1, 8)]), cabin={'kids': body(*['k%d' % i for i in range(1, 8)])})
ACTORS['LorrySymbol'] = car('color1', 'color2', 'color3')
ACTORS['HippobusSymbol'] = car('color1', 'color2', 'color3')
ACTORS['MustangSymbol'] = car('coupe', 'sport')
ACTORS['MorrisMinorSymbol'] = car('colorLorry', colorLayer=body('open', 'closed'), back=body('closed'))
ACTORS['FordBunnySymbol'] = car('egg', 'spots')
for n in ('pizza', 'iceCream', 'hotDog', 'bread', 'milk', 'meat', 'post'):
    ACTORS['Lorry' + n[0].upper() + n[1:]] = dict(body('body'), **(body('neonLogo', 'flag', 'pizza') if n == 'pizza' else {}))
ACTORS.update({'HeadLight': IMAGE, 'GroundHeadLightMask': IMAGE, 'BeaconLight_Lamp': IMAGE, 'BeaconLight_Ray': IMAGE})
ACTORS['BikeSymbol'] = dict(body('body', 'wheel1', 'wheel2', 'shatun'), lamp={'body': {}})
ACTORS.update({n: body('body', 'face') for n in ('DeathSymbol', 'Ghost1Symbol', 'Ghost2Symbol')})
ACTORS.update({'GiftBox': body('body', 'ribbon'), 'GiftStar': body('body'), 'GiftStripe': body('body')})
# The drivers the vehicles seat (Assets: driver-01..05; the taxi's and the harley's own) and the car shadow.
ACTORS.update({n: IMAGE for n in ['driver-%02d' % i for i in range(1, 6)] + ['taxi_driver-%02d' % i for i in range(1, 4)] +
               ['harley-%02d' % i for i in range(1, 5)] + ['CarShadow']})

# Armatures: name -> (bones, displays as (image name, bone it joins or 'figure' for none), animations).
CAT_PARTS = ['Head', 'Body', 'Tail', 'L11', 'L12', 'L13', 'L14', 'L21', 'L22', 'L23', 'L24', 'L31', 'L32', 'L33', 'L41', 'L42', 'L43']
DOG_SLOTS = ['BodyAll', 'L11', 'L12', 'L13', 'L21', 'L22', 'L23', 'L31', 'L32', 'L33', 'L41', 'L42', 'L43']
MAN_ANIMS = ['walk', 'default', 'react', 'drinkUp', 'drinkDown', 'vespa_driver', 'vespa_passenger', 'harley_driver', 'harley_passenger']
ANIMAL_ANIMS = ['walk', 'default', 'idle']
# The bones the figures' outfits colour (requireBone: head, torso, coat, legs, thighs, hands, the girl's umbrella hand; the
# umbrella hand's forearm and shoulder), each drawn by a figure container of its own ("Man<bone>").
MAN_BONES = ['Head', 'Body', 'CoatBody', 'HandUmbrella'] + [p + s for p in ('Leg', 'Thigh', 'Hand', 'Forearm', 'Shoulder') for s in ('Left', 'Right')]
MAN = {n: (MAN_BONES, [('Man' + b, b) for b in MAN_BONES], MAN_ANIMS) for n in ('Front', 'Back', 'Profile', 'Sit', 'SitFront')}
ARMATURES = {'landscape/share/town/man/' + n: MAN for n in ('gentleman', 'woman', 'boy', 'girl')}
ARMATURES['landscape/share/town/animals/cat'] = {
    'Profile': (CAT_PARTS, [('Cat' + p if p in ('Head', 'Body', 'Tail') else p, p) for p in CAT_PARTS], ANIMAL_ANIMS),
    'SitDown': (['body', 'stripe'], [('CatSitBody', 'body'), ('CatSitStripe', 'stripe')], ANIMAL_ANIMS),
    'SitUp': (['body', 'stripe'], [('CatSitBody', 'body'), ('CatSitStripe', 'stripe')], ANIMAL_ANIMS)}
ARMATURES['landscape/share/town/animals/dog'] = {'Profile': ([], [(s, 'figure') for s in DOG_SLOTS], ANIMAL_ANIMS)}
for armatures in ARMATURES.values():
    for bones, displays, anims in armatures.values():
        ACTORS.update({d: dict(body('handle', 'shoulder', 'forearm', 'umbrella', 'leg', 'thigh'), body=body('plain')) if d.startswith('Man') else IMAGE for d, b in displays})
# The head's parts the outfits require by name (hair styles, hats, the girl's beanie and tails with
# the pigtails' elastic and hair, GirlBody.applyHair; the rain helmet).
ACTORS['ManHead'] = dict(body('body', 'hairShort', 'hairLong', 'hair1', 'hair2', 'hair3', 'hat', 'cap', 'beret', 'beanie'),
                        pigTails=body('elastic', 'hair'), **body('ponyTail', 'helmet'))

def flat(root):
    """A FlatBuffers buffer of nested tables: a table is a list of fields by slot, each None, ('s', str),
    ('i', int), ('f', float), ('b', bool), ('t', table) or ('v', [tables])."""
    out = bytearray(b'\0' * 4)
    def pad():
        while len(out) % 4: out.append(0)
    def table(fields):
        vt = len(out); n = len(fields)
        out.extend(struct.pack('<HH', 4 + 2 * n, 4 + 4 * n) + b''.join(struct.pack('<H', 4 + 4 * i if f is not None else 0) for i, f in enumerate(fields)))
        pad()
        t = len(out); out.extend(struct.pack('<i', t - vt) + b'\0' * (4 * n))
        for i, f in enumerate(fields):
            if f is None: continue
            at = t + 4 + 4 * i; kind, v = f
            if kind == 'i': struct.pack_into('<i', out, at, v)
            elif kind == 'f': struct.pack_into('<f', out, at, v)
            elif kind == 'b': struct.pack_into('<B', out, at, 1 if v else 0)
            elif kind == 's':
                s = len(out); struct.pack_into('<I', out, at, s - at)
                b = v.encode(); out.extend(struct.pack('<I', len(b)) + b + b'\0'); pad()
            elif kind == 't':
                p = table(v); struct.pack_into('<I', out, at, p - at)
            elif kind == 'v':
                vec = len(out); struct.pack_into('<I', out, at, vec - at)
                out.extend(struct.pack('<I', len(v)) + b'\0' * (4 * len(v)))
                for j, e in enumerate(v):
                    p = table(e); struct.pack_into('<I', out, vec + 4 + 4 * j, p - (vec + 4 + 4 * j))
        return t
    struct.pack_into('<I', out, 0, table(root))
    return bytes(out)

# rawarmature slots: set (version, frameRate, armatures); armature (name, bones, skin, animations);
# bone (name, label, scale, enabled, selected, transform); skin (name, displays); display (name, type,
# slot); slot (name, type, transform); transform (x, y, rotation, skew, scaleX, scaleY, translateX,
# translateY); animation (name, duration, loop, opacity, frames, timelines).
def transform(): return [('f', 0.0), ('f', 0.0), ('f', 0.0), ('f', 0.0), ('f', 1.0), ('f', 1.0), ('s', '0'), ('s', '0')]
def armature(name, bones, displays, anims):
    return [('s', name),
            ('v', [[('s', b), ('s', b), ('f', 1.0), ('b', True), ('b', False), ('t', transform())] for b in bones]),
            ('t', [('s', 'default'), ('v', [[('s', d), ('s', b), ('t', [('s', d), ('s', 'image'), ('t', transform())])] for d, b in displays])]),
            ('v', [[('s', a), ('f', 24.0), ('i', 0), ('f', 1.0), None, None] for a in anims])]

if __name__ == '__main__':
    assets = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets')
    f = assets / 'landscape/share/town/town_actors'; f.parent.mkdir(parents=True, exist_ok=True)
    pt.SYMBOLS = set(ACTORS)
    f.with_suffix('.bin').write_bytes(pt.tree('root', ACTORS))
    shutil.copy(assets / 'landscape/sky/star.png', f.with_suffix('.png'))
    for path, armatures in ARMATURES.items():
        f = assets / path; f.parent.mkdir(parents=True, exist_ok=True)
        f.with_suffix('.bin').write_bytes(flat([('s', '5.5'), ('i', 24), ('v', [armature(n, *a) for n, a in armatures.items()])]))
