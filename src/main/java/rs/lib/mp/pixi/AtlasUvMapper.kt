package rs.lib.mp.pixi

/**
 * A region of a texture: frame is the rectangle, in texture pixels, that the region covers.
 * With no frame the region is the whole texture.
 */
class AtlasUvMapper(val texture: MpTexture, val frame: Rect2) {
    constructor(texture: MpTexture) : this(texture, Rect2(0f, 0f, texture.width.toFloat(), texture.height.toFloat()))

    val region: Rect2
        get() = frame
}
