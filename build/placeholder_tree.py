#!/usr/bin/env python3
"""PLACEHOLDER ART. Writes a placeholder sprite tree (.bin: the FlatBuffers table zenvaza.ZenvaZa that
SpriteTreeDiskLoadTask reads; every node a plain container at 0,0, or an image) and its 16x16 .png,
for a native landscape whose own tree is not in the assets. The nodes are only the names the
landscape's parts look up in it (TREES below).
Usage: placeholder_tree.py ASSETS_DIR"""
import pathlib, shutil, struct, sys

IMAGE = 'image'  # a node spec: an image of the one 16x16 region (meta: x, y, width, height)
MOVIE = 'movieClip'  # a node spec: a movie clip of two frames, each the one 16x16 region

# MainLandscape (com.yowindow.village, folder classic by NativeLandscapeIds -> assets/landscape/classic/summer):
# the view's "landscape" container with the layers MainLandscape adds (mountains, back land, village
# scene with its nine palms (Village), seven houses (VillageHouses) and four lanterns (LanternRow),
# front land, sea (Sea) with its steeps, waves, masts, beacon and the boats' images (Yacht,
# CutterActor, MotorVesselPart, BeaconActor)).
def body(*names): return {n: {'body': {}} for n in names}
def leafy(n): return {n: {'leaf1': {'leaf': {}}, 'trunk': {'trunk': {}}}}
def lit(n): return {n: {'body_mc': {'body': {}}, 'light_mc': {'light': {}}, 'garland_mc': {'lamp': {}}}}
VILLAGE = {}
for i in range(1, 10): VILLAGE.update(leafy('palm%d_mc' % i))
for i in range(1, 8): VILLAGE.update(lit('house%d_mc' % i))
for i in range(1, 5): VILLAGE.update(lit('lantern%d_mc' % i))
VILLAGE.update(body('greenBack1_mc'))
LANDSCAPE = {'mountains_mc': body('body'), 'backLand_mc': body('ground_mc', 'trees_mc'),
             'village_mc': VILLAGE, 'frontLand_mc': body('ground_mc', 'agava_mc'),
             'sea_mc': dict(body('steep1_mc', 'steep2_mc', 'steep3_mc', 'waterPart_mc', 'masts_mc'),
                           beacon_mc={'body_mc': {'body': {}}}, BeaconLight_Lamp=IMAGE, BeaconLight_Ray=IMAGE,
                           Yaht=IMAGE, Cutter=IMAGE, MotorVessel={'body': {'body': {}}, 'light': {'light': {}}})}
TREES = {'landscape/classic/summer': {'root': {'landscape': LANDSCAPE}}}
# SeasideLandscape (com.yowindow.seaside -> assets/landscape/seaside/summer): the sea alone (Sea).
TREES['landscape/seaside/summer'] = {'root': {'landscape': {'sea_mc': LANDSCAPE['sea_mc']}}}
# The shared aircrafts tree: the plane AirplaneSpawner builds (AirplaneMc, its tinted part "color").
TREES['landscape/share/aircrafts'] = {'root': {'AirplaneMc': {'color': IMAGE}}}
# AirportLandscape (com.yowindow.airport -> assets/landscape/airport/summer): the ground, trees and
# signs (SignGroup), the beacons (BeaconGroup), lanterns and poles, the wind sock (its movie clip
# "Sock"), the desk and scenery items, the runaway's cars (RunawayCar with its beacon lamp) and the
# planes part's taxi and take-off layers.
def lamp(): return {'body_mc': {'body': {}}, 'light_mc': {'light': {}}}
AIRPORT = dict(body('ground_mc', 'trees_mc', 'desk_mc', 'scenery_mc'))
AIRPORT.update(body(*['sign%d_mc' % i for i in (2, 4, 5, 6, 7, 8)]))
AIRPORT.update({'beacon%d' % i: {'body': {}, 'light': IMAGE} for i in range(1, 12)})
AIRPORT['lanterns_mc'] = {'lantern%d_mc' % i: lamp() for i in range(1, 9)}
AIRPORT['poles_mc'] = {'pole%d_mc' % i: lamp() for i in range(2, 6)}
AIRPORT['windSock_mc'] = {'Sock': MOVIE, 'sock_mc': {}, 'pole_mc': {}, 'poleLight_mc': {}, 'grass_mc': {}}
AIRPORT['cars'] = {'RunawayCar': {'body': {}}, 'BeaconLight_Lamp': IMAGE, 'BeaconLight_Ray': IMAGE}
AIRPORT['planes'] = {'taxi_mc': {}, 'take_off': {}}
TREES['landscape/airport/summer'] = {'root': {'landscape': AIRPORT}}
# The airport's planes tree (PlanesPart: <dir>/planes): the stock models and the fantasy plane as
# symbols, each with the parts PlanePart adds by key; the fantasy plane's skins as its children.
PLANE = {'body_mc': IMAGE, 'top': {}, 'topLight_mc': {}, 'tailSpot_mc': {'light_mc': {}, 'mask_mc': {}},
         'cabinLight_mc': IMAGE, 'closeWingLight_mc': IMAGE}
SKINS = ('elParaguas', 'blablaAir', 'repaJet', 'coronaAir', 'fairAir', 'fairAir2', 'oFloat', 'gotHigh', 'hotWings', 'untitled', 'airAsia')
PLANES = {n: PLANE for n in ('Aerobus1', 'Aerobus2', 'Aerobus3', 'Boing1')}
PLANES['FantasyAerobus'] = dict(PLANE, **{n: {'turbine': {}} for n in SKINS})
TREES['landscape/airport/planes'] = {'root': PLANES}
# Library symbols (slot 8, source, "true"): the nodes SpriteTree.createDisplayObject builds by name.
SYMBOLS = {'AirplaneMc', 'Aerobus1', 'Aerobus2', 'Aerobus3', 'Boing1', 'FantasyAerobus'}

# Town landscape and the shared town actors: (trees below this line)
# WelriVexScene (com.yowindow.town -> assets/landscape/town/summer): the "landscape" container with the
# ground, the Ozerki blocks, the TV and cell towers (LightsLayer: body, lights), the second line of
# houses (windows by the names their rooms give, the church, the town hall's clock hands, the town
# hall's garland), the poster images (PosterLayer finds "PosterN" anywhere in the tree) and the street
# (welriVex): the first line of houses with their doors (Door: door_day with its leaf), the trees
# (SeasonalTree: body, pot), the cafe (body, the tables' vases), the monument (SweeperLayer: sweeper,
# base), the booth (PosterLayer: body, container with the stub) and the lanterns (LanternsLayer).
# The shared town actors (vehicles, figures) are written by build/placeholder_town.py.
def windows(*names): return {'body': {}, 'windows_night': {n: {} for n in names}, 'windows_day': {n: {} for n in names}}
def door_house(): return {'body': {}, 'door': {'door_day': {'door': {'body': {}}}}, 'door_back': {}, 'door_back_night': {}}
SECOND = [('w1', 'w2', 'w3'), ('w1', 'w2', 'w3', 'w4'), ('w1', 'w2', 'w3'), ('w0', 'w1', 'w2', 'w3', 'w4', 'w5', 'w6'),
          ('w0', 'w1', 'w2'), ('w1', 'w2'), ('w0', 'w1', 'w2', 'w3', 'w4'), ('w1', 'w2', 'w3'), ('w1', 'w2', 'w3', 'w4', 'w5'),
          ('w1', 'w2', 'w3', 'w4'), ('w1', 'w2', 'w3'), ('w0', 'w1', 'w2', 'w3', 'w4', 'w5', 'w6', 'w7')]
SECOND_LINE = {'second_line_house_%d' % i: windows(*w) for i, w in enumerate(SECOND)}
SECOND_LINE['church'] = windows('w1', 'w2', 'w3')
SECOND_LINE['town_hall'] = body('hour_hand', 'minute_hand')
SECOND_LINE['GarlandTownhall'] = body('lamp1', 'lamp2', 'lamp3')
STREET = {'first_line_house_%d' % i: door_house() for i in range(9)}
STREET.update({'tree%d' % i: body('body', 'pot') for i in range(8)})
STREET.update({'fir%d' % i: body('body') for i in (1, 2)})
STREET['cafe'] = {'body': {}, 'table1': body('vase'), 'table2': body('vase')}
STREET['monument'] = body('sweeper', 'base')
STREET['booth'] = {'body': {}, 'container': {'stub': IMAGE}}
TOWN = dict(body('ground', 'ozerki'), tv_tower=body('body', 'lights'), cell_tower=body('body', 'lights'),
            secondLine=SECOND_LINE, welriVex=STREET)
TOWN.update({'Poster%d' % i: IMAGE for i in range(1, 11)})
TREES['landscape/town/summer'] = {'root': {'landscape': TOWN}}
# The shared trees as the town's parts read them, added to what other blocks put there (the same
# specs as theirs where they also write them): landscape_share with the hunt egg a lantern carries
# (EggActor: colour, spots, outline), the chimney smoke's puff frames (ChimneySmokeItem, FireSmoke)
# and the balloon (BalloonController); the winter snowman (SnowmanLandscape) and the new-year tree
# (NewyearTreePart) by the booth and the hotel.
TREES.setdefault('landscape/share/landscape_share', {'root': {}})['root'].update(
    EasterEggSymbol=body('colorLayer', 'spots', 'outline'), Puff2=MOVIE,
    YoBalloon=dict(body_mc={'p1_1': IMAGE}, sign_mc={}, fire_mc={}, fireGlow_mc={}, fireFlash_mc={}))
TREES.setdefault('landscape/share/snowman', {'root': {}})['root'].update(Snowman=dict(
    body('button1', 'button2', 'button3', 'leftHand', 'rightHand', 'hat'),
    head=dict(body('smile', 'nose'), leftEye=MOVIE, rightEye=MOVIE)))
TREES.setdefault('landscape/share/newyearTree', {'root': {}})['root'].update(NewyearTreeSymbol=dict(
    body('background', 'branches', 'starDay', 'starNight'), ballsFront=body('ball1'), ballsBack=body('ball1'),
    garland=body('lamp1')))
SYMBOLS |= {'EasterEggSymbol', 'Puff2', 'YoBalloon', 'Snowman', 'NewyearTreeSymbol'}
# landscape_share's items of a date: the Valentine's day hearts over a walking figure (HeartEmitter: town,
# americana, station) and the Halloween pumpkin, its day image and its lit night (PumpkinActor2: body,
# innerGlow; village, airport, oriental, valley, americana).
TREES['landscape/share/landscape_share']['root'].update(Heart=IMAGE, PumpkinDay=IMAGE,
                                                        PumpkinNight={'body': IMAGE, 'innerGlow': IMAGE})
SYMBOLS |= {'Heart', 'PumpkinDay', 'PumpkinNight'}


# Americana landscape: (trees below this line)
# AmericanaLandscape (com.yowindow.americana -> assets/landscape/americana/summer): the items its
# parts look up in the view's container: the far town Ozerki, the water pump (its wheel turns with the
# wind, the vane), the water tower with its garland's lamps,
def garland(n): return {'lamp%d' % i: {'bulb': IMAGE, 'glow': IMAGE} for i in range(1, n + 1)}
AMERICANA = {'ozerki': body('body'), 'waterPump': body('body', 'wheel', 'vane'),
             'waterTower': dict(body('body'), garland=garland(3))}
# the houses (House: body; its street door: the door's day art with its leaf, its back day and night)
HOUSE = {'body': {}, 'door': {'door_day': {'door': {'body': {}}}}, 'door_back': {}, 'door_back_night': {}}
AMERICANA['secondLine'] = {n: HOUSE for n in ('church', 'town_hall', 'second_line_house')}
# the street (WelriVex "welriVex") and its first line's plots (WinterStreetScene: areas and plots;
# the postboxes' body and flag; the cafe's tables with their vases; the fifth house's night windows)
WELRIVEX = {n: HOUSE for n in ['first_line_house_%d' % i for i in range(6)] + ['shop', 'cafe']}
WELRIVEX.update({n: body('body', 'flag') for n in ('postbox', 'postbox2')})
WELRIVEX.update({n: body('vase') for n in ('cafeTable1', 'cafeTable2')})
WELRIVEX['first_line_house_5'] = dict(HOUSE, windows_night=body(*['w%d' % i for i in range(1, 7)]))
AMERICANA['welriVex'] = WELRIVEX
TREES['landscape/americana/summer'] = {'root': AMERICANA}


# Oriental landscape: (trees below this line)
# PelvaLixScene (com.yowindow.oriental -> assets/landscape/oriental/summer): the "landscape" container
# with the parts the scene adds by path: the mountains (Mountains: mountain1..5_mc), the pine (PineLandscape:
# its trunk and a group of branches that sway), the seasonal ground parts, the gate, pagoda, bridge, stones,
# piles and their reflection, the water (WaterLayer) and the near ground.
ORIENTAL = {'mountains_mc': body(*['mountain%d_mc' % i for i in range(1, 6)])}
ORIENTAL.update(body('farField_mc', 'farLeftForest_mc', 'farForest_mc', 'farRightForest_mc', 'centerGround_mc',
                     'gate_mc', 'smallTrees_mc', 'pagoda_mc'))
ORIENTAL['pine_mc'] = {'trunk_mc': {'body': {}}, 'group1_mc': body('branch1_mc', 'branch2_mc')}
ORIENTAL.update(body('bridgeReflection_mc', 'leftWaterStones_mc', 'rightWaterStones_mc', 'piles_mc', 'bridge_mc',
                     'water_mc', 'rightGround_mc', 'foreground_mc'))
TREES['landscape/oriental/summer'] = {'root': {'landscape': ORIENTAL}}
# The winter snowman (SnowmanLandscape) and landscape_share's smoke puffs (FireSmoke's "Puff2") and
# balloon ("YoBalloon"): the town block's specs.


# Village2 landscape: (trees below this line)
# WinterLandscape (com.yowindow.village2, folder village by NativeLandscapeIds -> assets/landscape/village/summer):
# the view's "landscape" container with the "season" items (SeasonalItems): the hills (HillsGroup; hill1
# and hill2 with their houses, HillSceneOne/Two), the firs, the pond water, ground, road and front
# ground, and the items the life part (GameScene) adopts from beside it: the fence, the house (its
# door and tv screen, HouseDoor), house ground cover, well rocks and pond. A house's night windows
# (NightWindow: windows_night/<room>) and its body. The village house's region variants are symbols
# of its own tree (<dir>/house, VillageHousePart: VillageHouse or WesternHouse).
def rooms(n): return {'windows_night': {'w%d' % i: {'body': {}} for i in range(1, n + 1)}, 'body': {}}
HILLS = {'hill1': dict(body('body'), house1=rooms(2), house2=rooms(2)),
         'hill2': dict(body('body'), house2=rooms(2), house3=rooms(4))}
HILLS.update(body(*['hill%d' % i for i in range(3, 7)]))
VILLAGE_HOUSE = dict(rooms(4), **body('door_back_day', 'door_back_night', 'tv_screen', 'smoke_mc'))
# (the life part's items in the order of its depths, far to near: GameScene checks it)
SEASON = dict(body('firs', 'ground', 'road', 'ground_front'), hills=HILLS, pond_water={'water_part': {'body': {}}},
              fence={'body': {}}, house=VILLAGE_HOUSE, **body('house_ground_cover', 'pond_top', 'pond_bottom', 'well_rocks'))
TREES['landscape/village/summer'] = {'root': {'landscape': {'season': SEASON}}}
TREES['landscape/village/house'] = {'root': {'VillageHouse': VILLAGE_HOUSE, 'WesternHouse': VILLAGE_HOUSE}}
SYMBOLS |= {'VillageHouse', 'WesternHouse'}
# The shared new-year tree (NewyearTreePart): the town block's spec.


# Station landscape: (trees below this line)
# StationLandscape (com.yowindow.station -> assets/landscape/station/summer): the "landscape" container with
# the street (WelriVex "welriVex": the houses of HouseLine, each a body and its street door (Door: the
# door's day art with its leaf, its back day and night), house 6 a body only, the terminal (StationScene)
# with its night windows w1..w4 and three doors) and the wind turbines' wheels (WheelActor). The trains'
# own tree and skeleton are written by build/placeholder_station.py.
def doors(*names): return {k: v for n in names for k, v in ((n, {'door_day': {'door': {'body': {}}}}), (n + '_back', {}), (n + '_back_night', {}))}
STREET = {'house%d' % i: dict(body('body'), **doors('door')) for i in (1, 2, 3, 4, 5, 7, 8)}
STREET['house6'] = body('body')
STREET['terminal'] = dict(body('body'), windows_night=body('w1', 'w2', 'w3', 'w4'), **doors('door1', 'door2', 'door3'))
TREES['landscape/station/summer'] = {'root': {'landscape': dict(welriVex=STREET, windTurbineBig={'wheel': body('body')},
                                                                windTurbineSmall={'wheel': body('body')})}}


# Valley landscape: (trees below this line)
# ValleyLandscape (com.yowindow.valley -> assets/landscape/valley/summer): the "landscape" container with
# the three firs (FirForest: each a trunk and a branch that sways), the river's water (River), the
# sheep's pasture with the sheep shape its flock clones (SheepFarm) and the windmill's wheel
# (RotatingWheelScene "windMill").
VALLEY = {'firs': {n: {'trunk': {}, 'branch': IMAGE} for n in ('treeSmall', 'treeMedium', 'treeBig')},
          'river': {'waterPart_mc': {'body': {}}}, 'sheep': {'SheepShape': IMAGE}, 'windMill': {'wheel': body('body')}}
TREES['landscape/valley/summer'] = {'root': {'landscape': VALLEY}}


# String slots 0..7 (name, type, label = alpha, key = x, tag = y, defaultValue = pivotX, unit =
# pivotY, comment = rotation), which SpriteTree reads for every node; slot 9 an image's region;
# slot 11 the children.
def tree(name, children):
    out = bytearray(b'\0' * 4)
    def pad():
        while len(out) % 4: out.append(0)
    def strings(t, values):
        for i, f in enumerate(values):
            s = len(out); struct.pack_into('<I', out, t + 4 + 4 * i, s - (t + 4 + 4 * i))
            b = f.encode(); out.extend(struct.pack('<I', len(b)) + b + b'\0'); pad()
    def region():
        pvt = len(out); out.extend(struct.pack('<6H', 12, 20, 4, 8, 12, 16))
        pt = len(out); out.extend(struct.pack('<i', pt - pvt) + b'\0' * 16)
        strings(pt, ('0', '0', '16', '16'))
        return pt
    def node(name, spec):
        image = spec == IMAGE
        movie = spec == MOVIE  # slot 10 (after the children) the vector of its frames' regions
        children = {} if image or movie else spec
        vt = len(out); sym = 4 if name in SYMBOLS else 0  # a symbol's table has slot 8 before meta and children
        out.extend(struct.pack('<HH', 28, 44 + sym + (4 if movie else 0)) + struct.pack('<12H', *[4 + 4 * i for i in range(8)], 36 if sym else 0, 36 + sym if image else 0, 44 + sym if movie else 0, 40 + sym))
        t = len(out); out.extend(struct.pack('<i', t - vt) + b'\0' * (40 + sym + (4 if movie else 0)))
        strings(t, (name, 'image' if image else MOVIE if movie else 'container', 'NaN', '0', '0', 'NaN', 'NaN', 'NaN') + (('true',) if sym else ()))
        if image:
            pt = region(); struct.pack_into('<I', out, t + 36 + sym, pt - (t + 36 + sym))
        if movie:
            fv = len(out); struct.pack_into('<I', out, t + 44 + sym, fv - (t + 44 + sym))
            out.extend(struct.pack('<I', 2) + b'\0' * 8)
            for i in range(2):
                pt = region(); struct.pack_into('<I', out, fv + 4 + 4 * i, pt - (fv + 4 + 4 * i))
        v = len(out); struct.pack_into('<I', out, t + 40 + sym, v - (t + 40 + sym))
        out.extend(struct.pack('<I', len(children)) + b'\0' * (4 * len(children)))
        for i, (n, c) in enumerate(children.items()):
            at = v + 4 + 4 * i; p = node(n, c); struct.pack_into('<I', out, at, p - at)
        return t
    struct.pack_into('<I', out, 0, node(name, children))
    return bytes(out)

if __name__ == '__main__':
    assets = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets')
    for path, spec in TREES.items():
        (root, children), = spec.items()
        f = assets / path; f.parent.mkdir(parents=True, exist_ok=True)
        f.with_suffix('.bin').write_bytes(tree(root, children))
        shutil.copy(assets / 'landscape/sky/star.png', f.with_suffix('.png'))
