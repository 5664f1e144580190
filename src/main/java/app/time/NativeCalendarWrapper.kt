/*
 * Wraps a java.util.Calendar. Each method passes straight through to its get, set, clear or
 * timeInMillis, so field numbers and the zero-based month follow Calendar's own rules.
 */
package app.time

import java.util.Calendar

class NativeCalendarWrapper(private val nativeCalendar: Calendar) {
    private var dirty = false

    fun clear() {
        nativeCalendar.clear()
    }

    fun getField(field: Int): Int {
        return nativeCalendar.get(field)
    }

    val timeInMillis: Long
        get() = nativeCalendar.timeInMillis
    val isDirty: Boolean
        get() = dirty

    fun setField(field: Int, value: Int) {
        nativeCalendar.set(field, value)
    }

    operator fun set(
        yearLocal: Int,
        monthLocal: Int,
        dayOfMonth: Int,
        hour: Int,
        minute: Int,
        second: Int,
        millis: Int
    ) {
        // Indexed assignment calls Calendar.set(year, month, day, hour, minute, second), which
        // leaves milliseconds as they were, so they are set separately after it.
        nativeCalendar[yearLocal, monthLocal, dayOfMonth, hour, minute] = second
        nativeCalendar[Calendar.MILLISECOND] = millis
    }

    fun setTimeInMillis(timeLocal: Long) {
        nativeCalendar.timeInMillis = timeLocal
    }
}
