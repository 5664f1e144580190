package app.scene

/**
 * A flower's place on the hippobus roof, in the bus art's units, and the flower's own scale.
 */
class Callback2(@JvmField val x: Float, @JvmField val y: Float, @JvmField val scale: Float)
