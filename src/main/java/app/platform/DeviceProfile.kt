/*
 * Picks a dpi value for the running device from a table of model strings, falling back to the
 * display density when no entry matches. Entries are tested one after another and a later match
 * overwrites an earlier result, so the last matching entry wins. Some entries also mark the
 * profile as known, which isKnownProfile() reports. The object's init runs the computation on
 * first access, so dpi is filled before any read.
 */
package app.platform

import android.os.Build
import app.device.info.DeviceUtils
import app.system.SystemContext
import java.util.Locale

object DeviceProfile {
    /**
     * Scales the system density in the fallback: 440 densityDpi gives 220.
     */
    private const val ONSCREEN_DPI_COEFFICIENT_LEVEL_2 = 0.5f
    @JvmStatic
    var dpi: Int = -1
        private set
    private var cachedDpi = -1
    private var hasKnownProfile = false

    init {
        computeDpi()
    }

    private fun computeDpi(): Int {
        var result: Int
        // Only some entries set this; it stays set even if a later entry replaces the result.
        var isDone = false
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER

        result = DPI_UNDEFINED

        if (model == "HTC Incredible S") {
            result = 78
            isDone = true
        }

        if (model == "HTC One X") {
            result = 110
            isDone = true
        }

        if (model == "HTC One_M8") {
            result = 310
            isDone = true
        }

        if (model == "ME173X") {
            result = 130
        }


        if (model == "SPH-M820-BST") {
            result = 80
            isDone = true
        }

        if (model == "SPH-L720") {
            result = 170
            isDone = true
        }

        if (model == "SM-A510") {
            result = 270
        }

        if (model == "SM-G930F") {
            result = 460
        }

        if (model == "SM-P601") {
            result = 60
        }

        if (model == "SM-N900" || model == "SM-N900A") {
            result = 400
        }

        if (model == "SM-N910F") {
            result = 520
        }

        if (model == "SM-N9005") {
            result = 320
        }

        if (model == "SM-S890L") {
            result = 130
        }

        if (model == "SM-T705") {
            result = 175
        }

        if (model == "C5170") {
            result = 66
        }
        if (model == "C5155") {
            result = 66
        }

        if (model == "\u04216603") {
            result = 340
        }

        // These entries compare case-insensitively, unlike the plain == checks.
        if ("GT-I9190".equals(model, ignoreCase = true)) {
            result = 150
        }

        // Matches any model that contains "GT-I930". Throws if Build.MODEL is null.
        if (model!!.indexOf("GT-I930") != -1) {
            result = 210
        }

        if ("GT-I9505".equals(model, ignoreCase = true)) {
            result = 290
        }

        if ("GT-N7000".equals(model, ignoreCase = true)) {
            result = 200
        }
        if ("GT-N7100".equals(model, ignoreCase = true)) {
            result = 170
        }

        if (model == "IQ238") {
            result = 90
            isDone = true
        }

        // Both the model and the manufacturer must match for this entry.
        if (model == "M1" && manufacturer == "HT") {
            result = 90
        }

        if (model == "ALCATEL ONE TOUCH 7047D" && manufacturer == "TCT") {
            result = 100
        }

        if (model == "Philips W3500" && manufacturer == "Philips") {
            result = 100
        }

        if (model == "K01A" && manufacturer == "asus") {
            result = 120

        }

        if (model == "MT13") {
            result = 190

        }

        if ("Lenovo K900_ROW".equals(model, ignoreCase = true)) {
            result = 260

        }

        if ("Lenovo A7000-a".equals(model, ignoreCase = true)) {
            result = 200
        }

        if (model == "A1-840FHD") {
            result = 285
        }

        if (model == "D6653") {
            result = 105

        }

        if (model == "D6503") {
            result = 420

        }


        if (model == "ZTE V807") {
            result = 70

        }


        if (model == "LG-D802") {
            result = 400
        }

        if (model == "7043K") {
            result = 100
        }

        if (model == "M353") {
            result = 200
        }

        if (model == "Pixel XL") {
            result = 470
            isDone = true
        } else if (model.lowercase(Locale.getDefault()).contains("pixel".lowercase(Locale.getDefault()))) {
            if (model.lowercase(Locale.getDefault()).contains("Pro".lowercase(Locale.getDefault()))) {
                result = 654
                isDone = true
            } else {
                result = 400
                isDone = true
            }
        }
        else if (model.startsWith("Pixel")) {
            result = 400
            isDone = true
        }

        if (model == "Android SDK built for x86") {
            result = 400
            isDone = true
        }

        if (model == "Nexus 5") {
            result = 460
        }

        // Reached only when no entry matched, since every entry writes a positive value.
        if (result == DPI_UNDEFINED) {
            // fallback mechanism
            val context = SystemContext.getInstance().appContext
            val displayMetrics = context.resources.displayMetrics
            result = (displayMetrics.densityDpi * ONSCREEN_DPI_COEFFICIENT_LEVEL_2).toInt()
            if (DeviceUtils.hasOnScreenNavigation(context)) {
                // With on-screen navigation the bar height is added, so 220 with a 48-unit bar
                // becomes 268.
                result += DeviceUtils.getNavigationBarHeight(context).toInt()
            }
        }

        dpi = result
        cachedDpi = result
        hasKnownProfile = isDone

        return dpi
    }

    /**
     * Returns `true` if the dpi comes from a device entry flagged as exact.
     */
    fun isKnownProfile(): Boolean {
        return hasKnownProfile
    }

    private const val DPI_UNDEFINED = -1
}
