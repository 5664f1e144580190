package app.window

import android.content.Intent
import yo.activity.YoActivityInputException

/**
 * What a launch asks the window to show: a location, a landscape, a date and time, live mode, or
 * a plain start at home. parse() reads them from the launching intent (parseIntent). A date or
 * time of 0 is undefined (TimeUtils.isUndefined).
 */
abstract class ProviderItemAdapter {
    var locationId: String? = null
    private var landscapeUri: String? = null
    var date: Long = 0L
    var time: Long = 0L
    var live = false
    var homeStart = false

    fun getLandscapeUri(): String? {
        return landscapeUri
    }

    fun setLandscapeUri(value: String?) {
        landscapeUri = value
    }

    @Throws(YoActivityInputException::class)
    fun parse(intent: Intent) {
        parseIntent(intent)
    }

    @Throws(YoActivityInputException::class)
    protected abstract fun parseIntent(intent: Intent)
}
