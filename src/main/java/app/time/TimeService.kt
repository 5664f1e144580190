package app.time

import rs.core.event.ActionSignal

/**
 * Holds the time formatter in force (24- or 12-hour clock, set from the locale) and tells
 * listeners when it changes.
 */
object TimeService {
    private var current: TimeFormatter = TimeFormatter.create("H:mm:ss")

    /**
     * Emitted when the formatter changes.
     */
    @JvmField
    val changeEvent = ActionSignal()

    /**
     * Emitted when the time is set (TimeUtils.setFixedTime).
     */
    val timeSignal: ActionSignal
        get() = TimeUtils.timeChanged

    var formatter: TimeFormatter
        @JvmName("formatter") get() = getFormatter()
        @JvmName("formatter") set(value) = setFormatter(value)

    @JvmStatic
    fun getFormatter(): TimeFormatter {
        return current
    }

    @JvmStatic
    fun setFormatter(formatter: TimeFormatter) {
        current = formatter
        changeEvent.emit()
    }

    @JvmStatic
    fun getTimeFormat(): TimeFormatter {
        return current
    }

    @JvmStatic
    fun getFormat(): TimeFormatter {
        return current
    }

    @JvmStatic
    fun getFormatSignal(): ActionSignal {
        return changeEvent
    }

    @JvmStatic
    fun getChangeSignal(): ActionSignal {
        return changeEvent
    }

    @JvmStatic
    fun now(): Long {
        return TimeUtils.getNow()
    }

    /**
     * The device's offset from GMT in hours.
     */
    @JvmStatic
    fun getTimeZone(): Float {
        return TimeUtils.getOffsetHours()
    }
}
