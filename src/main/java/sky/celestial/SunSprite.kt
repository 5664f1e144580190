/*
 * Stacks a back texture and a crown texture, both pivoted at their centres, into one sun sprite;
 * SunBox reaches them through the getters to tint and scale them.
 */
package sky.celestial

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureDisplayObject

class SunSprite(atlas: TextureAtlas): DisplayObjectContainer() {
    private val back: TextureDisplayObject
    private val crown: TextureDisplayObject

    init {
        name = "Sun"
        back = TextureDisplayObject(atlas.findRegion("moon_back"))
        back.setPivotX(back.width / 2)
        back.setPivotY(back.height / 2)
        back.setScaleX(1f)
        back.setScaleY(1f)
        addChild(back)
        crown = TextureDisplayObject(atlas.findRegion("crown"))
        crown.setPivotX(crown.width / 2)
        crown.setPivotY(crown.height / 2)
        crown.setScaleX(1f)
        crown.setScaleX(1f)
        addChild(crown)
    }

    fun getBack(): TextureDisplayObject {
        return back
    }

    fun getCrown(): TextureDisplayObject {
        return crown
    }
}
