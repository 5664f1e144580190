package app.weather.scene

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/** A copy of the named child of the part's content (a symbol kept there as a template). */
internal fun LandscapePart.clone(name: String): DisplayObject =
    DisplayUtil.cloneDisplayObject(checkNotNull(container.getChildByName(name)) { "$name not found in ${this.name}" })

/** The valley's village on its hill: a ground part at the hill's depth, snowy in winter. */
class Village(name: String) : SeasonalGroundPart(name, 1500f)
