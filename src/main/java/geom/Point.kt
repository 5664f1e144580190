package geom

/** A point of the display tree is its 2-vector. */
typealias Point = graphics.math.Vec2
