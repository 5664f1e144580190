package sprites

import color.ColorTransforms
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureDisplayObject

/**
 * A country flag drawn from a whole texture, sized in whole pixels and darkened with the
 * landscape's light level (1 shows the flag's own colours, 0 black).
 */
class FlagSprite(texture: MpTexture) : TextureDisplayObject(AtlasUvMapper(texture)) {
    var lightLevel = 1f
        private set

    fun setSize(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }

    fun setLightLevel(value: Float) {
        lightLevel = value
        val ct = requestColorTransform()
        ColorTransforms.copy(ColorTransforms.brightness(value), ct)
        applyColorTransform()
    }
}
