package landscape

import android.content.Context
import rs.core.p

/** The Host's link to the landscape server: started once the host has loaded. */
class LandscapServerController(private val context: Context) {
    private var isStarted = false

    fun start() {
        if (isStarted) {
            return
        }
        isStarted = true
        p("LandscapServerController", "start")
    }

    fun onNightModeChange() {
        p("LandscapServerController", "onNightModeChange")
    }
}
