package yo.core.options

import device.DeviceInfo

/**
 * When the first-time hints (a tooltip that explains a badge or a button once) may show: not on a
 * restricted device, whose focus-driven UI shows no button hints, and not before the first
 * tutorial has run through, so that a hint never covers it.
 */
object HintOptions {
    @JvmStatic
    fun isEnabled(): Boolean = !DeviceInfo.isRestricted() && GeneralOptions.isTutorialFinished
}
