package yo.alarm.lib

/**
 * The alarm clock's state changes: debug logging and where its events are reported (the Host
 * sends them to analytics).
 */
object AlarmStateManager {
    fun interface EventReporter {
        fun report(category: String, action: String, label: String)
    }

    @JvmField
    var isDebug = false

    @JvmField
    var eventReporter: EventReporter? = null
}
