/*
 * Resolves the visibility in force into its own VisibilityRange fields each time update() runs. It
 * takes a manual value first, then fallbackVisibility, then an estimate from the attached sky. sky
 * is lateinit and must be assigned before update() reaches the fallback or estimate steps.
 * interpolate() writes its result into the manual slot, so that result overrides the other sources
 * until reset.
 */
package weather3

import util.MathUtil

class Visibility : VisibilityRange() {

    var fallbackVisibility = VisibilityRange()

    private var manualVisibility = VisibilityRange()

    lateinit var sky: Sky

    /** The visibility in force: this range, filled by update() from the manual, the answer's or the estimate. */
    val visibility: VisibilityRange
        get() = this

    /** The manual (debug) override is unlimited visibility; [commit] applies it. */
    var cleared: Boolean
        get() = manualVisibility.unlimited
        set(value) {
            manualVisibility.unlimited = value
        }

    /** Holds the manual (debug) visibility distance in meters; [commit] applies it. */
    inner class ManualValue {
        fun setValue(meters: Float) {
            manualVisibility.distance = meters
        }
    }

    val valueHolder = ManualValue()

    /** Applies the manual value set through [cleared] or [valueHolder]. */
    fun commit() = update()

    init {
        fallbackVisibility.reset()
        status = "notProvided"
        manualVisibility.reset()
    }

    override fun reset() {
        super.reset()

        fallbackVisibility.reset()
        manualVisibility.reset()
    }


    /**
     * Precipitation comes first, then mist, then clouds. NaN means no limit, and update() then
     * sets unlimited. A sky with a non-null status also yields NaN.
     */
    private fun estimateVisibility(): Float {

        if (sky.status != null) return Float.NaN

         visibilityFromPrecipitation().let { if (!it.isNaN()) return it }
         visibilityFromMist().let { if (!it.isNaN()) return it}


        val sr = sky.clouds.value

        if ("mostlyCloudy" == sr) return 4_500f

        if ("overcast" == sr) return 8_000f

        return Float.NaN
    }


    private fun visibilityFromMist(): Float {
        val type = sky.mist.type ?: return Float.NaN
        return if ("fog" == type) 500f else 2_000f // mist
    }


    private fun visibilityFromPrecipitation(): Float {

        val precipitation = sky.precipitation
        val mode = precipitation.mode

        if ("no" == mode || mode == null) return Float.NaN

        // Heavy gives 1,000 m for every mode. Any intensity outside the three names falls through
        // to NaN.
        when (precipitation.intensity) {

            "light" -> return 8_000f

            "regular" -> return 4_000f

            "heavy" -> {
                if ("rain" == mode) {
                    return 1_000f
                }
                if ("snowAndRain" == mode) {
                    return 1_000f
                }
                return 1_000f
            }
        }

        return Float.NaN
    }


    /**
     * Unlimited counts as 50,000 m: going from unlimited toward 2,000 m at d = 0.5 gives 50,000 −
     * 24,000 = 26,000 m. When both ends are unlimited, the manual value is set but update() is not
     * called.
     */
    fun interpolate(n2: Visibility, d: Float) {

        var d1 = distance
        val d2 = n2.distance

        if (unlimited && n2.unlimited) {
            manualVisibility.unlimited = true
            return
        }

        if (unlimited) {
            d1 = 50_000f
        }

        val destination_distance = if (n2.unlimited) 50_000f else d2

        manualVisibility.distance = d1 + d * (destination_distance - d1)

        update()
    }


    fun copyFrom(visibility: Visibility) {
        super.copyFrom(visibility)

        manualVisibility.copyFrom(visibility.manualVisibility)
        fallbackVisibility.copyFrom(visibility.fallbackVisibility)
    }

    fun update() {
        if (manualVisibility.isProvided()) {
            // This resolves to VisibilityRange.copyFrom, since manualVisibility is a plain range.
            copyFrom(manualVisibility)
            return
        }

        if (fallbackVisibility.isProvided()) {

            // Under mostly cloudy skies the fallback distance is capped at 4,500 m, and a NaN
            // fallback distance becomes 4,500 m. The fallback's unlimited flag is therefore
            // ignored on this path.
            if ("mostlyCloudy" == sky.clouds.value) {
                val d = fallbackVisibility.distance
                this.distance = if (!d.isNaN()) MathUtil.min(d, 4_500f) else 4_500f
            } else {
                copyFrom(fallbackVisibility)
            }
            return
        }

        estimateVisibility().let {
            if (it.isNaN())
                unlimited = true
            else
                distance = it
        }
    }


}
