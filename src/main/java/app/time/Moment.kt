/*
 * Holds one instant as GMT milliseconds plus a time zone in fractional hours, and derives local
 * time, day tests and labels from them. While live, every read takes the current clock
 * (TimeUtils.getNow when relative, else nowGmt) instead of the stored gmt, and storing a time ends
 * live mode. Setters turn local wall times into GMT with TimeUtils.toUtc, then invalidateCache
 * arms notifyChanged to emit onChange once. setDayStart pins the moment to 15:00 of a day, and
 * setTimeZone converts that anchor again under a new zone.
 */
package app.time

import runtime.Clock
import app.locale.LocaleManager
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.severe

/**
 * Both defaults equal the field defaults, so setGmt and setTimeZone return early without logging,
 * and a new instance starts live.
 */
class Moment (
    gmt: Long = 0,
    timeZone: Float = 0f
) {
    private var gmt = 0L
    /**
     * Local 15:00 of the day given to setDayStart; setTimeZone converts it again whenever dayPart
     * is set.
     */
    private var dayStart = 0L
    private var relative = false
    private var timeZone = 0f
    /**
     * When true and not live, a zone change shifts gmt so the local wall time stays the same.
     */
    private var localLock = false
    var dayPart: String? = null
    private var cachedLocalMs = 0L
    private var cacheExpiry = 0f
    private var live = true
    /**
     * While true, notifyChanged does nothing; invalidateCache clears it. Because it starts true,
     * no event fires before the first change.
     */
    private var eventPending = true

    init {
        setGmt(gmt)
        setTimeZone(timeZone)
    }

    var onChange = FunctionSignal()

    val changeEvent: FunctionSignal
        get() = onChange

    /**
     * Live is cleared first, so currentGmt below reads the stored gmt rather than the clock; an
     * unchanged result stores nothing and leaves notifyChanged disarmed.
     */
    private fun applyLocalTime(t: Long) {
        live = false
        val gmt0 = TimeUtils.toUtc(t, timeZone)
        if (gmt0 == 0L) Logger.logException(IllegalStateException("gmt is NaN"))
        if (currentGmt == gmt0) return
        setGmt(gmt0)
        invalidateCache()
    }

    private fun invalidateCache() {
        eventPending = false
    }

    fun setGmt(value: Long) {
        if (gmt == value) return
        // anything below one year after the epoch is rejected
        if (value != 0L && value >= 31536000000L) {
            // An accepted value ends live mode and drops any day anchor but emits nothing; callers
            // follow with notifyChanged when they need the event.
            gmt = value
            live = false
            dayPart = null
            invalidateCache()
            return
        }
        Logger.addValue("gmt", currentGmt)
        Logger.logException(IllegalStateException("gmt is unexpected, skipped"))
    }

    fun setDayStart(t: Long) {
        // 15:00 of the given day
        val ds = TimeUtils.getDayStart(t) + 54000000L
        if (!live && dayPart == "day" && dayStart == ds) return
        dayStart = ds
        applyLocalTime(ds)
        // Set after applyLocalTime, because setGmt inside it resets dayPart to null when gmt
        // changes.
        dayPart = "day"
        invalidateCache()
    }

    fun isLocked(): Boolean = localLock

    fun setLocalLock(value: Boolean) {
        if (localLock == value) return
        invalidateCache()
        localLock = value
    }

    fun setTimeOfDayHours(value: Float) {
        // A live moment is first frozen at now, so the date below is today's local date in this
        // zone.
        if (live) setGmt(if (relative) TimeUtils.getNow() else TimeUtils.nowGmt())
        val ds = TimeUtils.startOfDay(TimeUtils.gmtToLocal(currentGmt, timeZone))
        // Hours become milliseconds into the day, capped at its last millisecond; e.g. 7.5 gives
        // 27000000, and 24 or more gives 86399999.
        var dayMs = Math.floor(value * 3.6E6).toLong()
        if (dayMs >= 86400000L) dayMs = 86400000L - 1L
        setGmt(TimeUtils.toUtc(ds + dayMs, timeZone))
        if (currentGmt != 0L && currentGmt >= 31536000000L) {
            live = false
            dayPart = null
            invalidateCache()
            notifyChanged()
            return
        }
        Logger.addValue("gmt", currentGmt)
        Logger.logException(IllegalStateException("gmt is unexpected, skipped"))
    }

    fun setLocalTime(value: Long) {
        setLocalTimeMs(value)
    }

    fun setLocalTimeMs(value: Long) {
        if (value < 86400000L) {
            Logger.addValue("localTimeMs", value)
            Logger.logException(IllegalStateException("localTimeMs less than a day"))
        }
        applyLocalTime(value)
        // Cleared here too, since applyLocalTime leaves dayPart alone when gmt did not change;
        // notifyChanged then emits only if something armed it.
        dayPart = null
        notifyChanged()
    }

    fun setTimeZone(value: Float) {
        if (value.isNaN()) {
            severe("Moment.set-timeZone(), " + "v=" + value)
            return
        }
        if (timeZone == value) return
        resetCache()
        // keep the local time when locked
        if (localLock && !live) setGmt(currentGmt + ((timeZone - value) * 60 * 60000L).toLong())
        // The shift above still used the old zone: going from 3 to 5 moves gmt by (3 - 5) *
        // 3600000 = -7200000 ms, so local time reads the same.
        timeZone = value
        if (dayPart != null) applyLocalTime(dayStart)
    }

    fun notifyChanged(): Boolean {
        if (eventPending) return false
        // Set before emitting, so a listener calling notifyChanged again does not emit twice; the
        // result is true only when it emitted.
        eventPending = true
        onChange.emit(this)
        return true
    }

    fun assign(moment: Moment?) {
        if (moment === null) {
            severe("Moment.assign(), " + "moment missing")
            return
        }
        // Uses equals, so an equal moment returns before dayPart, dayStart or the lock are copied.
        if (this == moment) return
        setGmt(moment.currentGmt)
        if (!moment.live && (currentGmt == 0L || currentGmt < 31536000000L)) {
            Logger.addValue("gmt", currentGmt)
            Logger.logException(IllegalStateException("gmt is unexpected, skipped"))
        }
        dayStart = moment.dayStart
        live = moment.live
        dayPart = moment.dayPart
        relative = moment.relative
        setTimeZone(moment.timeZone)
        setLocalLock(moment.localLock)
        // Cleared directly so the notifyChanged below emits even when every copied field already
        // matched.
        eventPending = false
        notifyChanged()
    }

    fun getGmt(): Long {
        var value = gmt
        if (live) {
            value = if (relative) TimeUtils.getNow() else TimeUtils.nowGmt()
            if (value == 0L) Logger.logException(IllegalStateException("gmt is NaN"))
        } else if (gmt == 0L) {
            Logger.setBoolKey("isLive", live)
            Logger.logException(IllegalStateException("gmt is NaN"))
        }
        return value
    }

    fun getDayStart(): Long {
        val t = localTime
        if (t < 31536000000L) {
            Logger.setBoolKey("isLive", live)
            Logger.addText("t", "" + t)
            Logger.logException(IllegalStateException("t < year"))
        }
        return TimeUtils.startOfDay(if (t < 86400000L) 86400000L else t)
    }

    val localTime: Long
        @JvmName("localTimeValue") get() = TimeUtils.gmtToLocal(getGmt(), timeZone)

    fun getLocalTime(): Long = localTime

    override fun equals(other: Any?): Boolean {
        val moment = other as? Moment
        // Live moments compare by zone alone, since both read the same clock; fixed ones also
        // compare currentGmt. hashCode follows the same split.
        return moment != null && this.live == moment.live && if (this.live) this.timeZone == moment.timeZone else this.currentGmt == moment.currentGmt && this.timeZone == moment.timeZone
    }

    val timeZoneDayStart: Long
        get() = TimeUtils.startOfDay(TimeUtils.zoneOffset(timeZone))

    val isAfterTomorrow: Boolean
        get() {
            val ldt = TimeUtils.gmtToLocal(
                if (relative) TimeUtils.getNow() else TimeUtils.nowGmt(),
                timeZone
            )
            return TimeUtils.compareTime(localMs, ldt + 86400000L) > 0L
        }
    val isBeforeToday: Boolean
        get() {
            val ldt = TimeUtils.gmtToLocal(
                if (relative) TimeUtils.getNow() else TimeUtils.nowGmt(),
                timeZone
            )
            return localMs < ldt
        }

    override fun hashCode(): Int {
        var result = live.hashCode()
        result = 31 * result + timeZone.hashCode()
        result = 31 * result + (if (live) 0 else gmt.hashCode())
        return result
    }

    val isToday: Boolean
        get() {
            val ldt = TimeUtils.gmtToLocal(
                if (relative) TimeUtils.getNow() else TimeUtils.nowGmt(),
                timeZone
            )
            return TimeUtils.compareTime(localMs, ldt) == 0L
        }
    val isTomorrow: Boolean
        get() {
            val ldt = TimeUtils.gmtToLocal(
                    if (relative) TimeUtils.getNow() else TimeUtils.nowGmt(),
                    timeZone
            )
            return TimeUtils.compareTime(localMs, ldt + 86400000L) == 0L
        }

    /**
     * Today is tested before Tomorrow; other days use formatDate, with "?" when it returns null.
     */
    fun getDayLabel(): String {
        return when {
            isToday -> LocaleManager.getString("Today")
            isTomorrow -> LocaleManager.getString("Tomorrow")
            else -> TimeUtils.formatDate(localMs) ?: "?"
        }
    }

    val fullLabel: String
        get() {
            val dayStr = getDayLabel()
            val timeStr = timeText
            return dayStr + (if (isToday || isTomorrow) " " else ", ") + timeStr
        }
    val timeText: String
        get() = TimeUtils.formatTimeHm(localMs) ?: "?"
    val currentGmt: Long
        get() = if (live) getGmt() else gmt
    /**
     * E.g. a local time of 13:30 leaves 48600000 ms in the day, giving 13.5.
     */
    val hourOfDay: Float
        get() = localMs % 86400000L / 3.6E6f

    @JvmName("hourOfDayFn")
    fun getHourOfDay(): Float = hourOfDay

    /**
     * Fixed moments add the zone directly, e.g. zone 5.5 adds 19800000 ms; live ones go through
     * localTime.
     */
    val localMs: Long
        get() = if (live) localTime else currentGmt + (timeZone * 3600000L).toLong()
    val gmtLocalMs: Long
        get() = currentGmt + (timeZone * 3600000L).toLong()

    fun getTimeZone(): Float = timeZone

    fun setLive() {
        if (live) return
        live = true
        dayPart = null
        invalidateCache()
        notifyChanged()
    }

    override fun toString(): String {
        val str = StringBuilder()
        if (live) str.append("live\n")
        str.append("gmt=")
        str.append(TimeUtils.formatTimeOrUnknown(getGmt())).append("\n")
        str.append("local=")
        str.append(TimeUtils.formatTimeOrUnknown(localTime)).append("\n")
        str.append("timeZone=")
        str.append(timeZone).append("\n")
        if ((localLock)) str.append("localLock\n")
        str.append("dayPart=").append(dayPart).append("\n")
        return str.toString()
    }

    fun resetCache() {
        invalidateCache()
        // Zeroing the cached value makes the next cachedLocal read recompute it.
        cachedLocalMs = 0L
    }

    fun isRelative(): Boolean = relative
    fun isLive(): Boolean = live

    val isLive: Boolean
        @JvmName("isLiveValue") get() = live

    val isCurrentLocal: Boolean
        get() = TimeUtils.compareTime(localMs, cachedLocal) == 0L

    // current local time, recomputed once the cached local day has passed
    val cachedLocal: Long
        get() {
            if (!cacheExpiry.isNaN() && cacheExpiry <= Clock.now()) cachedLocalMs = 0L
            if (cachedLocalMs == 0L) {
                cachedLocalMs = TimeUtils.gmtToLocal(if (relative) TimeUtils.getNow() else TimeUtils.nowGmt(), timeZone)
                // Time left to local midnight: at 22:00 local, 79200000 ms into the day, dayRem is
                // 14400000, so the cache expires four hours later.
                val dayRem = 86400000L - cachedLocalMs % 86400000L
                cacheExpiry = Clock.now().toFloat() + dayRem
                TimeUtils.startOfDay(cachedLocalMs)
            }
            return cachedLocalMs
        }

    fun setRelative(value: Boolean) {
        // Only picks the clock source for live reads and day tests; it neither clears the cache
        // nor emits onChange.
        relative = value
    }

    companion object
}
