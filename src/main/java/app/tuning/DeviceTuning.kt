/*
 * On mobile touch devices, decides whether the device can handle visual effects. If it can't, a
 * posted task turns off the default immersive mode. It never turns the option on.
 */
package app.tuning

import app.gpu.GpuInfo
import device.DeviceInfo
import runtime.Clock
import yo.core.options.GeneralOptions

object DeviceTuning {

    fun applyOptions() {
        if (!DeviceInfo.isMobile || !DeviceInfo.isTouch) return
        val allowEffects = supportsEffects()
        Clock.instance().post { applyEffects(allowEffects) }
    }

    private fun supportsEffects(): Boolean {
        // Android before API 24 is ruled out. Large screens are also ruled out when a known GPU
        // spec reports a fill rate below 3. A null spec leaves the result as it is.
        var apiOk = !(DeviceInfo.osName == "Android" && DeviceInfo.osVersion < 24)
        val maxDim = Math.max(DeviceInfo.screenWidth, DeviceInfo.screenHeight)
        if (maxDim >= 1400) {
            val spec = GpuInfo.shared.gpuSpec
            if (spec != null && spec.fillRate < 3f) {
                apiOk = false
            }
        }
        return apiOk
    }

    private fun applyEffects(enable: Boolean) {
        val options = GeneralOptions.instance
        if (options.isImmersiveModeDefault && !enable) {
            options.isImmersiveModeDefault = enable
        }
    }
}
