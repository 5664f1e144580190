#!/usr/bin/env python3
"""PLACEHOLDER ART. Writes the station's trains (assets/landscape/station/...), which TrainAssetLoadTask
loads for the station's TrainSpawner:
- train_collection.bin/.png: a sprite tree (placeholder_tree.tree) whose library symbols are the
  locomotives (LocomotiveView: DieselLocomotive; TrainLocomotive: Steamer2), the head light, the
  passenger carriage (CarriageView: SemiCarriage) and the goods vans with their loads and the parts
  TrainLandscape adds by key (Container, Tank and its markings, NtvVan: plain children, built one by one). Only names the code looks up.
- train_collection_skeleton.bin: the armature file (placeholder_town.armature) with the steam engine's
  armature SteamerEngine, one bone and the animation it plays.
Usage: placeholder_station.py ASSETS_DIR"""
import pathlib, shutil, sys
sys.path.insert(0, str(pathlib.Path(__file__).parent))
import placeholder_tree as pt
import placeholder_town as town
from placeholder_tree import IMAGE, body

def parts(*names, **nested): return dict({n: {} for n in names}, **nested)  # e.g. the parts TrainLandscape adds by key
TRAINS = {'TrainHeadLight': IMAGE, 'SteamerPiston': IMAGE,
          'DieselLocomotive': {'body': body('color1', 'color2', 'top'), 'glass': {}},
          'Steamer2': dict(body('locomotive_body', 'lokomotiv_color', 'tender_black', 'tender_color', 'top'), wheel3=body('rotatedPart')),
          'SemiCarriage': dict(body=body('leftDoorway', 'rightDoorway', 'wall', 'top', 'label'), **body('glass', 'backGlass', 'backWall')),
          'GoodsVan': {'trolley': body('top')}, 'VanContainer': body('body'), 'Coal': {},
          'Container': parts('horizon', 'chinese', 'sunrise', 'colombos', 'wheat', 'bananas', 'green', 'body', 'label'),
          'Tank': parts('body', 'rails', 'leftPlate', 'rightPlate', 'alcohol', milk=parts('label'),
                        oink=parts('label', 'plateLabel'), vegOil=parts('label', 'plateLabel'), water=parts('label', 'plateLabel'),
                        chem=parts('flammable', 'toxic', 'corrosive', 'stripe', 'dirt', 'label', 'biohazard', 'plateRight', 'propane',
                                   sulfuric=parts('label'))),
          'NtvVan': parts('body', 'top', 'label', 'horn')}
TRAINS.update({n: IMAGE for n in ('Wood', 'FlatCarPoles', 'FlatCar', 'Barrels', 'Sand', 'Oil', 'WellLogo')})
ARMATURES = {'SteamerEngine': (['body'], [('SteamerPiston', 'body')], ['default'])}

if __name__ == '__main__':
    assets = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets')
    f = assets / 'landscape/station/train_collection'; f.parent.mkdir(parents=True, exist_ok=True)
    pt.SYMBOLS = set(TRAINS)
    f.with_suffix('.bin').write_bytes(pt.tree('root', TRAINS))
    shutil.copy(assets / 'landscape/sky/star.png', f.with_suffix('.png'))
    (assets / 'landscape/station/train_collection_skeleton.bin').write_bytes(
        town.flat([('s', '5.5'), ('i', 24), ('v', [town.armature(n, *a) for n, a in ARMATURES.items()])]))
