package app.animation.sync

import kotlin.math.PI

object AngleUtils {
    /**
     * The same angle (radians) within -PI..PI, so the step between two frames takes the short way
     * round: 3/2 PI becomes -PI/2.
     */
    fun normalizeAngle(angle: Float): Float {
        var a = angle % (2 * PI).toFloat()
        if (a > PI) a -= (2 * PI).toFloat()
        if (a < -PI) a += (2 * PI).toFloat()
        return a
    }
}
