/*
 * Tracks the device accelerometer. Setting enabled registers or unregisters one listener with the
 * SensorManager. Each sensor event stores its values in sensorValues and invokes updates with
 * them. The SensorManager and sensor are looked up on the first updateRegistration call, and
 * changing samplingRate while registered registers the listener again at the new rate.
 */
package app.sensor.tilt

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import platform.AppContext
import rs.core.event.FunctionSignal

class SensorTracker {
    val updates = FunctionSignal()

    var enabled = false
        set(value) {
            if (field == value) return
            field = value
            updateRegistration()
        }

    var samplingRate = SensorManager.SENSOR_DELAY_UI
        set(value) {
            if (field == value) return
            field = value
            // The rate is fixed when registerListener is called, so the listener is dropped and
            // registered reset to false; otherwise updateRegistration would see enabled equal to
            // registered and return without registering again.
            if (registered) {
                sensorManager!!.unregisterListener(listener, sensor)
                registered = false
            }
            updateRegistration()
        }

    var sensorValues: FloatArray? = null

    private var registered = false

    private val listener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        override fun onSensorChanged(event: SensorEvent) {
            sensorValues = event.values
            updates(sensorValues)
        }
    }

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null


    private fun updateRegistration() {
        if (sensorManager == null) {
            sensorManager = AppContext.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        }
        if (enabled == registered) return
        if (!enabled) {
            sensorManager!!.unregisterListener(listener, sensor)
            registered = false
        } else {
            sensorManager!!.registerListener(listener, sensor, samplingRate)
            registered = true
        }
    }
}
