package app.landscape.items

/**
 * A ground image that reaches in depth from [nearZ] to [farZ]. It is drawn at its far depth and
 * tinted by the landscape for that depth; with [winter] set it shows its snow in winter.
 */
open class GroundImageItem(name: String, val nearZ: Float, val farZ: Float) : SeasonalGroundPart(name, farZ) {
    var winter: Boolean
        get() = winterOnly
        set(value) {
            winterOnly = value
        }
}
