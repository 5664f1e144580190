package app.weather.scene

import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/** A copy of the named child of the part's content (a symbol kept there as a template). */
internal fun LandscapePart.clone(name: String): DisplayObject =
    DisplayUtil.cloneDisplayObject(checkNotNull(container.getChildByName(name)) { "$name not found in ${this.name}" })
