package app.log

import rs.core.severe
import rs.core.print

object CommentLogger {

    fun logSevere(tag: String, message: String) {
        severe("${tag}::${message}")
    }

    /**
     * This flag is checked before info and debug logging.
     */
    private var enabled = true

    private const val tag = "Comments"


    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /**
     * The object itself, as callers reach it: CommentLogger.instance.logInfo(...).
     */
    val instance: CommentLogger
        get() = this

    fun logInfo(tag: String, message: String) {
        logDebug(tag, message)
    }

    fun logDebug(tag: String, message: String) {
        if (!enabled) return
        // The fixed "Comments" tag is put in front of the caller's tag, e.g. "Comments::Sync".
        print("${this.tag}::${tag}", message)
    }
}
