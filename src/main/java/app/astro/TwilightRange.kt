package app.astro

import astro.SolarPositionCalc
import geo.GeoPoint

/**
 * When the sun (or the moon) crosses a given elevation on one day at one place: the rise and the set
 * of the kind named ("sunRiseSet", "civilianTwilight", "humanDark", "moonRiseSet").
 *
 * [dayStartGmt] is the GMT moment the local day starts; [timeZone] the local offset in hours.
 * [start] and [end] are milliseconds from the day start; a body that stays above the elevation
 * all day gives 0 and a whole day, one that stays below gives 0 and 0.
 */
class TwilightRange(
    val earthPosition: GeoPoint,
    val dayStartGmt: Long,
    val timeZone: Float,
    val kind: String
) {
    /** GMT of the rise, or 0 when there is none that day. */
    val riseGmt: Long

    /** GMT of the set, or 0 when there is none that day. */
    val setGmt: Long

    val start: Long

    val end: Long

    private val calc = SolarPositionCalc()

    init {
        val elevation = elevationOf(kind)
        var rise = 0L
        var set = 0L
        var t = dayStartGmt
        var above = altitude(t) > elevation
        val aboveAtStart = above
        while (t < dayStartGmt + DAY && (rise == 0L || set == 0L)) {
            val next = t + STEP
            val nextAbove = altitude(next) > elevation
            if (nextAbove != above) {
                val crossing = refine(t, next, elevation, above)
                if (nextAbove && rise == 0L) rise = crossing
                if (!nextAbove && set == 0L) set = crossing
            }
            above = nextAbove
            t = next
        }
        riseGmt = rise
        setGmt = set
        start = if (rise != 0L) rise - dayStartGmt else 0L
        end = when {
            set != 0L && set > rise -> set - dayStartGmt
            // Rises and does not set before the day ends, or stays up all day.
            rise != 0L || (set == 0L && aboveAtStart) -> DAY
            else -> 0L
        }
    }

    val startHour: Double
        get() = start / HOUR_MS

    val endHour: Double
        get() = end / HOUR_MS

    /** Local time of the rise, or 0 (undefined) when there is none. */
    fun getSunrise(): Long = toLocal(riseGmt)

    /** Local time of the set, or 0 (undefined) when there is none. */
    fun getSunset(): Long = toLocal(setGmt)

    private fun toLocal(gmt: Long): Long {
        if (gmt == 0L) return 0L
        return gmt + (timeZone * HOUR_MS).toLong()
    }

    private fun altitude(gmt: Long): Double {
        calc.setTime(gmt)
        if (kind == MOON) {
            calc.compute(earthPosition)
            return calc.state.moon.elevation
        }
        return calc.getSunPosition(earthPosition).elevation
    }

    /** Bisects the crossing between [from] and [to] down to a second. */
    private fun refine(from: Long, to: Long, elevation: Double, aboveAtFrom: Boolean): Long {
        var a = from
        var b = to
        while (b - a > 1000L) {
            val m = (a + b) / 2
            if ((altitude(m) > elevation) == aboveAtFrom) a = m else b = m
        }
        return b
    }

    override fun toString(): String =
        "TwilightRange $kind\nrise=$riseGmt\nset=$setGmt\nstart=$startHour h\nend=$endHour h"

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val STEP = 10 * 60 * 1000L
        private const val HOUR_MS = 3600000.0
        private const val MOON = "moonRiseSet"

        /** The elevation (degrees) of the body's centre that a kind's rise and set cross. */
        fun elevationOf(kind: String): Double = when (kind) {
            // Refraction and the sun's radius: the upper rim touches the horizon.
            "sunRiseSet" -> -0.833
            "civilianTwilight" -> -6.0
            // Dark enough that people outdoors need light: nautical twilight.
            "humanDark" -> -12.0
            // The moon's parallax lifts the crossing above the sun's.
            MOON -> 0.125
            else -> throw IllegalArgumentException("unknown range $kind")
        }
    }
}
