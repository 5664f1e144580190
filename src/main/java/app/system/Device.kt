package app.system

import android.os.Build

/**
 * The device's system, as far as the notifications need to know it.
 */
object Device {
    /** A Xiaomi device, whose MIUI system takes a customised notification icon flag. */
    @JvmField
    val isMiui: Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
}
