package yo.core.options

/**
 * The server a beta build was pointed to by hand (the debug server chooser), or null.
 */
object ServerOverride {
    @JvmStatic
    fun value(): String? = AppOptions.getServer()
}
