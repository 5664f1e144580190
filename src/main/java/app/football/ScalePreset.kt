/*
 * Holds width, height, depth and limit values chosen by an integer preset kind; the constructor
 * applies kind 1.
 */
package app.football

/**
 * Scale settings for an image, selected by a preset kind.
 */
class ScalePreset {
    var kind: Int = -1
        private set

    var widthScale: Float = 1f
        private set
    var heightScale: Float = 1f
        private set

    var depthShift: Float = 0.2f
        private set

    var maxDepth: Float = 1.2f
        private set

    var limit: Float = Float.NaN
        private set

    var scale: Float = 1f
        private set


    init {
        applyPreset(kind = 1)
    }

    /**
     * All values are reset to their defaults first. The checks from kind 3 up add to each other:
     * kind 5 gets heightScale 2, widthScale 1.2 and limit 2, while kind 6 resets both scales to 1
     * and sets limit 0.5. Kinds below 1 keep the defaults.
     */
    fun applyPreset(kind: Int) {
        this.kind = kind
        scale = 1f
        widthScale = 1f
        heightScale = 1f
        depthShift = 0.2f
        maxDepth = 1.2f
        limit = 1f
        when (kind) {
            1 -> {
                widthScale = 0.9f
                depthShift = 0f
            }

            2 -> {
                heightScale = 1f
                depthShift = 0.2f
            }
        }
        if (kind >= 3) {
            heightScale = 2f
            depthShift = 0.2f
        }
        if (kind >= 4) {
            widthScale = 1.2f
        }
        if (kind == 5) {
            limit = 2f
        }
        if (kind == 6) {
            widthScale = 1f
            heightScale = 1f
            limit = 0.5f
        }
        if (kind == 7) {
            widthScale = 0.75f
            limit = 1f
        }
        if (kind == 8) {
            widthScale = 1.5f
            depthShift = 0.4f
        }
    }

    /** The level is the preset kind. */
    fun getLevel(): Int = kind

    /**
     * Setting the level applies that preset again, which resets every value.
     */
    fun setLevel(value: Int) = applyPreset(value)

    /** The ball's speed factor at this level. */
    fun getSpeed(): Float = limit

    companion object
}
