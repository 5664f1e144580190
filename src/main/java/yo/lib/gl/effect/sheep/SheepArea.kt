/*
 * Holds the polygon that bounds where a flock may walk; outline must be set before any point is
 * sampled.
 */
package yo.lib.gl.effect.sheep

import navigation.Polygon
class SheepArea {
    lateinit var outline: Polygon
}
