/*
 * Tracks whether the screen is on from the system's screen-on and screen-off broadcasts, and reads
 * the display rotation when asked. On first use the object reads the current state from
 * PowerManager and registers its receiver on the application. The receiver passes each broadcast
 * to setScreenOn, which emits a signal only when the state changes.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.view.WindowManager
import platform.AppContext
import rs.core.event.ActionSignal

/**
 * The display's rotation and whether the screen is on; onScreenOn and onScreenOff fire when the
 * system turns the screen on or off.
 */
object DisplayRotation {
    val onScreenOn = ActionSignal()
    val onScreenOff = ActionSignal()
    private var screenOn = true

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> setScreenOn(true)
                Intent.ACTION_SCREEN_OFF -> setScreenOn(false)
            }
        }
    }

    init {
        val app = AppContext.application
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager?
        screenOn = power?.isInteractive ?: true
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        app.registerReceiver(receiver, filter)
    }

    @JvmStatic
    fun isScreenOn(): Boolean = screenOn

    @JvmStatic
    fun getRotation(): Int {
        val wm = AppContext.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // One of the Surface.ROTATION_ values, read at each call.
        return wm.defaultDisplay.rotation
    }

    private fun setScreenOn(value: Boolean) {
        // A repeated broadcast of the same state emits nothing.
        if (screenOn == value) return
        screenOn = value
        if (value) onScreenOn.emit() else onScreenOff.emit()
    }
}
