package app.town.dog

/**
 * One coat colour a dog may be given.
 */
class ColorPalette(@JvmField val color: Int)
