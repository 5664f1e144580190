/*
 * Holds one bolt texture as a container's only child, so the parent can place and scale it.
 */
package id

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject

class LighteningBolt(val body: TextureDisplayObject) : DisplayObjectContainer() {

    init {
        addChild(body)
    }
}
