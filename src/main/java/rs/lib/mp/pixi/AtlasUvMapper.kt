package rs.lib.mp.pixi

import graphics.math.Vec2

/**
 * A region of a texture: frame is the rectangle, in texture pixels, that the region covers.
 * With no frame the region is the whole texture.
 */
class AtlasUvMapper(val texture: MpTexture, val frame: Rect2) {
    constructor(texture: MpTexture) : this(texture, Rect2(0f, 0f, texture.width.toFloat(), texture.height.toFloat()))

    val region: Rect2
        get() = frame

    /**
     * Maps a coordinate inside the region (0..1 on each axis) to texture coordinates of the whole
     * texture; null while the texture has no size.
     */
    fun mapUv(uv: Vec2): Vec2? {
        if (texture.width <= 0 || texture.height <= 0) return null
        val u = (frame.x + uv.getValues()[0] * frame.width) / texture.width
        val v = (frame.y + uv.getValues()[1] * frame.height) / texture.height
        return Vec2(u, v)
    }
}
