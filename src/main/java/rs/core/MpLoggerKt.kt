/*
 * Logging helpers: p sends a message to Android's debug log and to Logger, and, while
 * MpLogger.logToString is on, appends it with a timestamp to MpLogger.log. pCompact and d go
 * through p, with d doing so only when DebugFlags.enabled. severe, e and v skip the history.
 * mpassert throws when DebugFlags.enabled and otherwise hands the exception to Logger.
 */
@file:JvmName("MpLoggerKt")

package rs.core

import android.util.Log
import debug.DebugFlags
import app.analytics.Analytics2
import app.analytics.Logger
import app.time.TimeUtils
import java.io.PrintWriter
import java.io.StringWriter

const val TAG = "YoPrint"

var compactLog = ""

fun p(msg: String) {
    p(TAG, msg)
}

fun pCompact(msg: String) {
    compactLog += msg
    p(msg)
}

fun p(tag: String, msg: String) {
    Log.d(tag, msg)

    // Each line goes to Logger separately with the tag prefix, so "a\nb" under the default tag
    // yields "YoPrint::a" and then "YoPrint::b".
    if (msg.contains("\n")) {
        val lines = msg.split("\n")
        for (line in lines) {
            Logger.log(tag + "::" + line)
        }
    } else {
        Logger.log(tag + "::" + msg)
    }

    if (MpLogger.logToString) {
        val maxSize = 1000000
        // Once the history passes a million characters it is dropped whole, not trimmed, and
        // restarts with this message.
        if (MpLogger.log.length > maxSize) {
            MpLogger.log = ""
        }

        val time = TimeUtils.getNow()
        // The line is the formatted time, a dot, the remainder of time by 1000 padded to three
        // digits (7 becomes 007), a space and the message.
        MpLogger.log += StringBuffer()
            .append(TimeUtils.formatTimeWithSeconds(time))
            .append(".")
            .append((time % 1000).toString().padStart(3, '0'))
            .append(" ")
            .append(msg)
            .append("\n")
    }
}

fun severe(msg: String) {
    Log.e(TAG, " [SEVERE] " + msg)
    Logger.log(msg)
}

fun e(tag: String, msg: String) {
    Log.e(tag, msg)
}

fun analyticsAssert(action: String, extra: String? = null): Unit {
    severe("analyticsAssert(), action=" + action)

    val params = HashMap<String, String>()
    params.put("action", action)

    if (extra != null) {
        params.put("label", extra)
    }

    Analytics2.logEvent("assert", params)
}

fun v(tag: String, msg: String) {
    Log.v(tag, msg)
}

fun d(tag: String, msg: String) {
    if (!DebugFlags.enabled) {
        return
    }

    p(tag, msg)
}

fun mpassert(transient: Boolean, message: String) {
    val error = IllegalStateException(message)
    if (DebugFlags.enabled) {
        throw error
    } else {
        Logger.logException(error)
    }
}

fun formatStackTrace(): String {
    return formatStackTrace(Exception())
}

fun formatStackTrace(e: Throwable): String {
    return formatStackTrace(e, false)
}

fun formatStackTrace(e: Throwable, isCause: Boolean): String {
    val ss = StringWriter()
    e.printStackTrace(PrintWriter(ss))
    var result = ss.toString()
    if (isCause) {
        val cause = e.cause
        if (cause != null) {
            // isCause is passed on, so the whole cause chain is appended, each part after ",
            // cause...".
            val c = formatStackTrace(cause, isCause)
            result = result + ", cause...\n" + c
        }
    }
    return result
}

fun severe(e: Throwable) {
    severe(formatStackTrace(e))
}
