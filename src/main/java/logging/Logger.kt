package logging

import rs.core.p
import rs.core.severe
import formatting.StringFormatter

object Logger {

    @JvmField
    var enabled = false
    @JvmField
    var verbose = false
        
    @JvmStatic
    fun info(tag: String, message: String, vararg args: Any?) = when {
        !enabled -> {}
        args.isNotEmpty() -> p(tag, StringFormatter.format(message, *args))
        else -> p(tag, message)
    }
    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) = when {
        !enabled -> {}
        // Debug output needs both enabled and verbose set.
        !verbose -> {}
        args.isNotEmpty() -> p(tag, StringFormatter.format(message, *args))
        else -> p(tag, message)
    }
    /**
     * Unlike info and debug, this has no JvmStatic, so Java callers go through the instance.
     */
    fun error(tag: String, message: String, vararg args: Any?) = when {
        !enabled -> {}
        args.isNotEmpty() -> severe("$tag: ${StringFormatter.format(message, *args)}")
        else -> severe("$tag: $message")
    }
        
}
