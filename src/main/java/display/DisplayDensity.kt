package display

import device.DeviceInfo

/**
 * The screen's density in dots per inch.
 */
class DisplayDensity {
    fun dpi(): Int = DeviceInfo.getDpi()

    companion object {
        @JvmStatic
        val instance = DisplayDensity()
    }
}
