/*
 * Derives a felt temperature from temperature, humidity and wind measures held by reference, and
 * publishes it through its own value, status and source. Call update() after the inputs change. A
 * provided manual override wins outright. Otherwise the result is wind chill at 10 °C or below,
 * the heat index at 20 °C or above, and the plain temperature in between. A null status on an
 * input is treated as usable, and any other status leaves this measure at NaN and "notProvided".
 */
package weather3

import ek.MeasureData
import kotlin.math.abs

/**
 * The three inputs are only read, never written, and copyFrom() leaves them as they are.
 */
class ApparentTemperature(

    private val temperature: MeasureData,

    private val humidity: MeasureData,

    private val wind: WindData,

    ) : MeasureData() {

    /**
     * Holds the raw temperature once update() passes the temperature check, and the derived value
     * after a full run. An early return for missing wind or humidity leaves the raw reading here
     * while value stays NaN.
     */
    var lastTemperature = Float.NaN

    /**
     * When provided, update() copies its value, status and source and skips every formula.
     */
    val manualOverride = MeasureData()


    /**
     * Humidity is a 0..1 fraction. Below 20 °C or 40 % the temperature comes back unchanged. Below
     * 27 °C a vapour-pressure formula applies: for example, 25 °C at 0.5 gives 14.18 + 6.21 + 3.94
     * ≈ 24.3. Above that, a polynomial in Fahrenheit and percent applies: 30 °C (86 °F) at 60 %
     * gives about 91.1 °F, returned as ≈ 32.8 °C.
     */
    private fun heatIndex(): Float {
        val temperature: Float = temperature.value
        val humidity: Float = humidity.value

        val humidityPct: Float = humidity * 100

        if (temperature < 20) return temperature

        if (humidityPct < 40) return temperature

        if (temperature < 27) {
            return (
                    0.567 * temperature +
                            (6.105 * humidity * Math.exp(17.27 * temperature / (237.7 + temperature)))
                                .toFloat() * 0.393 +
                            3.94
                    ).toFloat()

        }

        // compute the heat index
        var heatIndex = 2.04901523 * (temperature.toFloat()
            .let { ((9.0 / 5.0) * it + 32).toFloat() })
        heatIndex = -42.379 + heatIndex
        heatIndex += 10.14333127 * humidityPct
        heatIndex -= 0.22475541 * (temperature.toFloat()
            .let { ((9.0 / 5.0) * it + 32).toFloat() }) * humidityPct
        heatIndex -= Math.pow(10.0, -3.0) * 6.83783 * Math.pow(
            (temperature.toFloat()
                .let { ((9.0 / 5.0) * it + 32).toFloat() }).toDouble(), 2.0
        )
        heatIndex -= Math.pow(10.0, -2.0) * 5.481717 * Math.pow(
            humidityPct.toDouble(),
            2.0
        )
        heatIndex += Math.pow(10.0, -3.0) * 1.22874 * Math.pow(
            (temperature.toFloat()
                .let { ((9.0 / 5.0) * it + 32).toFloat() }).toDouble(),
            2.0
        ) * humidityPct
        heatIndex += Math.pow(10.0, -4.0) * 8.5282 * ((temperature.toFloat()
            .let { ((9.0 / 5.0) * it + 32).toFloat() })) * Math.pow(humidityPct.toDouble(), 2.0)
        heatIndex -= Math.pow(10.0, -6.0) * 1.99 * Math.pow(
            (temperature.toFloat()
                .let { ((9.0 / 5.0) * it + 32).toFloat() }).toDouble(),
            2.0
        ) * Math.pow(
            humidityPct.toDouble(),
            2.0
        )

        // get rid of the extra decimals and convert Fahrenheit to Celsius, and return the result
        return (heatIndex.toFloat() - 32).let { (it / 1.8).toFloat() }
    }


    /**
     * Wind arrives in m/s and becomes km/h through /1000*3600, so 5 m/s gives 18 km/h. The gust
     * reading stands in when speed is NaN. At 0 °C and 18 km/h the factor 18^0.16 ≈ 1.588 gives
     * 13.12 − 18.06 ≈ −4.9 °C.
     */
    private fun windChill(): Float {
        var temperature: Float = temperature.value
        var kmph = wind.speed.value

        if (kmph.isNaN()) {
            kmph = wind.gusts.value
        }

        kmph = abs(kmph) / 1000 * 3600

        if (temperature > 10) {
            return temperature
        } else {
            if (kmph <= 4.8f) {
                return temperature
            } else {
                // up to 4.8 km/h, wind has little effect

                val windFactor = Math.pow(kmph.toDouble(), 0.16)

                temperature = (13.12 +
                        0.6215 * temperature -
                        11.37 * windFactor +
                        0.3965 * temperature * windFactor
                        ).toFloat()
            }
            return temperature
        }
    }


    override fun reset() {
        super.reset()
        manualOverride.reset()
    }


    fun copyFrom(p: ApparentTemperature) {
        super.copyFrom(p)
        manualOverride.copyFrom(p.manualOverride)
    }

    fun update() {
        // Clearing first means every early return below leaves the measure unavailable instead of
        // holding the previous result.
        status = "notProvided"
        value = Float.NaN

        if (manualOverride.isProvided()) {
            value = manualOverride.value
            status = manualOverride.status
            source = manualOverride.source
            return
        }

        if (temperature.status != null) {
            return
        }

        var apparent = temperature.value

        lastTemperature = apparent

        // Between 10 and 20 °C neither branch runs, so the plain temperature is published.
        if (apparent <= 10) {
            // Returns only when neither speed nor gust is provided; windChill prefers the speed
            // reading and uses the gust only when speed is NaN.
            if (wind.speed.status != null && wind.gusts.status != null) return

            apparent = windChill()

        } else if (apparent >= 20) {

            if (humidity.status != null) return

            apparent = heatIndex()
        }

        value = apparent

        lastTemperature = apparent
        status = null
    }
}
