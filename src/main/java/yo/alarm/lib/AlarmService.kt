package yo.alarm.lib

/**
 * The alarm clock's service settings: debug logging (set by the Host) and the quiet mode the
 * ringing alarm reads (0 is normal volume, any other value lowers it).
 */
object AlarmService {
    @JvmField
    var isDebug = false

    private var quietMode = 0

    @JvmStatic
    fun getQuietMode(): Int {
        return quietMode
    }
}
