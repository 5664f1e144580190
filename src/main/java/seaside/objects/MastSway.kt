/*
 * Per-mast sway state: rest height, phase, tilt amplitude in degrees, phase speed.
 */
package seaside.objects

import rs.lib.mp.pixi.DisplayObject

class MastSway(val displayObject: DisplayObject) {
    var baseY: Float = 0F
    var phase: Float = 0F
    var tiltAmplitude: Float = 0F
    var angularSpeed: Float = 0F
}
