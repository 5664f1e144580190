/*
 * Computes a dew point with the Magnus formula from a temperature and a 0..1 humidity whenever
 * updateDewPoint() runs, taking the source from the temperature.
 */
package weather3

import ek.MeasureData

class DewPoint(

    private val temperature: MeasureData,

    private val humidity: MeasureData,

    ) : MeasureData() {


    // Magnus approximation, humidity as a 0..1 fraction
    private fun computeDewPoint(temperature: Float, humidity: Float): Float {
        val b = 17.271F
        val c = 237.7F

        val f2 = (b * temperature / (c + temperature) + Math.log(humidity.toDouble())).toFloat()
        val dewPoint = c * f2 / (b - f2)

        return dewPoint
    }

    fun updateDewPoint() {
        status = "notProvided"
        // value is not cleared here, so an early return keeps the previous number behind a
        // "notProvided" status.
        if (temperature.status != null) {
            return
        }
        if (humidity.status != null) {
            return
        }

        value = computeDewPoint(temperature.value, humidity.value)
        status = null
        source = temperature.source
    }


}
