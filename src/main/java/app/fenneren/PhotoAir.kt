package app.fenneren

import color.ColorTransforms
import landscape4.ColorTemperatureTable
import landscape4.LandscapeContext
import rs.core.event.FunctionSignal

/*
 * The landscape's air as the photo sprite reads it: the fog table's decay and far colour fade the
 * photo with its depth.
 */

/** The air between the viewer and the landscape: the context's fog table. */
val LandscapeContext.sky: ColorTemperatureTable
    get() = fog

/** The landscape's change events (DeltaEvent), where sky and light changes arrive. */
val LandscapeContext.events: FunctionSignal
    get() = changeEvents

/** The fog's decay a unit of distance; the larger, the sooner far parts fade into the air. */
val ColorTemperatureTable.visibility: Float
    get() = getDensity()

/** The floor of the decay, so that the depth fade never vanishes (the fog table's own floor). */
val ColorTemperatureTable.Companion.MIN_VISIBILITY: Float
    get() = decayConstant

/** The colour (0xRRGGBB) that far parts fade to. */
val ColorTemperatureTable.colorTransform: Int
    get() = farColor

/** Fills [dst] with the red, green and blue of [color] (0xRRGGBB), each 0..1. */
fun ColorTransforms.applyAirColor(dst: FloatArray, color: Int) {
    dst[0] = (color shr 16 and 0xff) / 255f
    dst[1] = (color shr 8 and 0xff) / 255f
    dst[2] = (color and 0xff) / 255f
}
