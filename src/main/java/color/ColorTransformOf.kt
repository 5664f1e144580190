package color

/**
 * A colour transform that scales all four channels, alpha included, by [multiplier] with no
 * offset: 0 hides what it is set on, 1 leaves it as drawn.
 */
fun colorTransform(multiplier: Float): FloatArray =
    floatArrayOf(multiplier, multiplier, multiplier, multiplier, 0f, 0f, 0f, 0f)

/** The identity transform with alpha [alpha]: 1 shows what it is set on, 0 hides it. */
fun ColorTransforms.buildTransform(alpha: Float): FloatArray =
    floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
