package scenery

import app.landscape.items.SeasonalGroundPart

/**
 * The far scenery behind the airport, tinted like the ground at its depth and snowed on in
 * winter. The art is not in the tree: its name "scenery_mc" follows the landscape's other "_mc"
 * items.
 */
class SceneryItem : SeasonalGroundPart("scenery_mc", 280f)
