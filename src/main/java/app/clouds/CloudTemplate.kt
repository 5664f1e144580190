package app.clouds

/**
 * How one cloud group fills the sky: the margin it keeps from the edge of its band and its
 * density (0..1.5).
 */
class CloudTemplate(val margin: Float, val density: Float)
