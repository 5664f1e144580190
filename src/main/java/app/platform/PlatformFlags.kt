/*
 * Holds one global on/off flag, off until some code sets enabled.
 */
package app.platform

object PlatformFlags {

    @JvmField
    var enabled = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
