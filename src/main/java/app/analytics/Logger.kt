package app.analytics

import runtime.Clock
import rs.core.p
import rs.core.severe
import formatting.StringFormatter
import debug.DebugFlags

/**
 * Logger for logging error messages. Crashlytics logging is delegated to the
 * CrashlyticsService, while the custom keys are also kept within this class and
 * logged along with every recorded exception.
 */
abstract class Logger {

  companion object ErrorLogger {
    /**
     * Crashlytics service to be set
     */
    private var crashlytics: CrashlyticsService? = null
    /**
     * Mirror of the custom keys, so that recordException can log them. This map is only read or
     * written inside Clock posts.
     */
    private val keys = hashMapOf<String, String>()

    /**
     * Initialize crashlytics
     *
     * @param crashlytics [CrashlyticsService]
     */
    fun initialize(crashlytics: CrashlyticsService) {
      Logger.crashlytics = crashlytics
    }

    /**
     * Records an [IllegalStateException] built from the given text
     *
     * @param text Message of the exception to be recorded
     */
    @JvmStatic
    fun logMessage(text: String) {
      // The message is wrapped in a new exception, so its stack trace points at the caller of
      // logMessage.
      recordException(IllegalStateException(text))
    }

    /**
     * Records the exception with crashlytics and logs it
     *
     * @param e a Throwable to be logged
     */
    @JvmStatic
    fun recordException(e: Throwable) {
      // capture the crash to crashlytics
      crashlytics?.recordException(e)
      // Log explicit keys that were provided to facilitate the crash dump
      Clock.get().post {
        // The key dump is posted, like the key writes, so the map is only touched from posted
        // tasks.
        keys.forEach {
          severe("${it.key}=${it.value}")
        }
      }
      severe("[MpCrashlytics.Exception] ${e.message}\n${e.stackTraceToString()}")
    }

    /**
     * Sends a log message to crashlytics
     *
     * @param s string to be logged
     */
    @JvmStatic
    fun log(s: String) {
      // Before initialize, messages are dropped, whereas recordException still logs through
      // severe.
      crashlytics?.log(s)
    }

    fun reset() {
      // Posted like the key writes. The local keys map is not cleared here.
      Clock.get().post {
        crashlytics?.reset()
      }
    }

    /**
     * Set a boolean value for a custom key that will be associated with crash reports
     * and logged exceptions for diagnostic purposes.
     *
     * @param key   Custom key to index the value
     * @param value Boolean value
     */
    @JvmStatic
    fun setBoolKey(key: String, value: Boolean) {
      Clock.get().post {
        // Every value is stored in its string form, e.g. true becomes "true" and 1.5f becomes
        // "1.5".
        keys[key] = value.toString()
      }
      // Crashlytics is updated immediately while the map update is deferred. Before initialize,
      // only the map is updated.
      crashlytics?.setBoolKey(key, value)
    }

    /**
     * Set a float value for a custom key that will be associated with crash reports
     * and logged exceptions for diagnostic purposes.
     *
     * @param key   Custom key to index the value
     * @param value Float value
     */
    fun setFloatKey(key: String, value: Float) {
      Clock.get().post {
        keys[key] = value.toString()
      }
      crashlytics?.setFloatKey(key, value)
    }

    /**
     * Set an int value for a custom key that will be associated with crash reports
     * and logged exceptions for diagnostic purposes.
     *
     * @param key   Custom key to index the value
     * @param value Int value
     */
    @JvmStatic
    fun setIntKey(key: String, value: Int) {
      Clock.get().post {
        keys[key] = value.toString()
      }
      crashlytics?.setIntKey(key, value)
    }

    /**
     * Set a long value for a custom key that will be associated with crash reports
     * and logged exceptions for diagnostic purposes.
     *
     * @param key   Custom key to index the value.
     * @param value Long value
     */
    @JvmStatic
    fun setLongKey(key: String, value: Long) {
      Clock.get().post {
        keys[key] = value.toString()
      }
      crashlytics?.setLongKey(key, value)
    }

    /**
     * Set a String value for a custom key that will be associated with crash reports
     * and logged exceptions for diagnostic purposes.
     *
     * @param key   Custom key to index the value.
     * @param value String value.
     */
    @JvmStatic
    fun setStringKey(key: String, value: String) {
      Clock.get().post {
        keys[key] = value
      }
      crashlytics?.setStringKey(key, value)
    }
    @JvmField
    var enabled = false
    @JvmField
    var verbose = false
    /**
     * GL surface flags: keep the EGL context while paused; leave GLSurfaceView's own pause out.
     */
    @JvmField
    var preserveEglContextOnPause = false
    @JvmField
    var skipSystemPause = false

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

    // the names callers use for the calls above

    @JvmStatic
    val instance: ErrorLogger
      get() = this

    @JvmStatic
    fun log(tag: String, message: String) = p(tag, message)

    @JvmStatic
    fun d(message: String) = p(message)

    /** A message printed only with enabled and verbose set (as debug). */
    @JvmStatic
    fun verbose(message: String) = when {
        !enabled -> {}
        !verbose -> {}
        else -> p(message)
    }

    /** A message printed only with enabled set (as info, without a tag). */
    @JvmStatic
    fun info(message: String) = when {
        !enabled -> {}
        else -> p(message)
    }

    @JvmStatic
    fun d(tag: String, message: String) = p(tag, message)

    @JvmStatic
    fun e(message: String) = severe(message)

    @JvmStatic
    fun e(tag: String, message: String) = rs.core.e(tag, message)

    @JvmStatic
    fun warn(message: String) = severe(message)

    @JvmStatic
    fun warn(key: String, value: String?) = setStringKey(key, value.toString())

    @JvmStatic
    fun warning(message: String) = warn(message)

    @JvmStatic
    fun logException(e: Throwable) = recordException(e)

    @JvmStatic
    fun reportException(e: Throwable) = recordException(e)

    /** Throws in a debug build, else records the exception. */
    fun reportExceptionOrIfDebug(e: Throwable) {
        if (DebugFlags.isDebug) throw e
        recordException(e)
    }

    @JvmStatic
    fun putString(key: String, value: String?) = setStringKey(key, value.toString())

    @JvmStatic
    fun addValue(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun addText(key: String, value: String?) = setStringKey(key, value.toString())

    @JvmStatic
    fun logWarning(key: String, value: String?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setCustomKey(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun addContext(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setTag(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setString(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setParam(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setContext(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setProperty(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun putContext(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setValue(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun logValue(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun w(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun putValue(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun print(message: String) = p(message)

    @JvmStatic
    fun logWithTag(tag: String, message: String) = p(tag, message)

    @JvmStatic
    fun logTagged(tag: String, message: String) = p(tag, message)

    /**
     * message is a String.format pattern for args.
     */
    @JvmStatic
    fun logFormat(tag: String, message: String, vararg args: Any?) = p(tag, String.format(message, *args))

    @JvmStatic
    fun reportError(message: String) = recordException(IllegalStateException(message))

    /**
     * Debug-only logging is on (DebugFlags.isDebug).
     */
    @JvmStatic
    val debugEnabled: Boolean
        get() = debug.DebugFlags.isDebug

    @JvmStatic
    fun setKey(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun put(key: String, value: Any?) = setStringKey(key, value.toString())

    @JvmStatic
    fun setExtra(key: String, value: String?) = setStringKey(key, value.toString())

    @JvmStatic
    fun putExtra(key: String, value: String?) = setStringKey(key, value.toString())

    @JvmStatic
    fun addString(key: String, value: String?) = setStringKey(key, value.toString())
  }
}
