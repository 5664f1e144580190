package app.debug

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import app.window.WindowPreloadTask
import base.AndroidWindow
import rs.core.event.ActionSignal
import rs.core.thread.ThreadController
import xb.DialogBase
import yo.activity.MainActivity

/**
 * The main screen's landscape window, laid into MainFragment's content layout. Its GL side is
 * ready once the preload has made the surface and told the window the host has loaded
 * (onGlReady); the app is ready once the window's content is made (onAppReady).
 */
class MainWindow(fragment: MainFragment, view: View) : AndroidWindow(fragment.requireContext(), view, "app") {
    /** What the launch asked the window to show (location, landscape, date, time). */
    var input: YoActivityInput? = null

    private var glReady = false

    val onGlReady: ActionSignal
        get() = hostLoadedEvent

    val onAppReady: ActionSignal
        get() = onCreated

    init {
        this.fragment = fragment
        hostLoadedEvent.add { glReady = true }
    }

    fun attachContent(layout: ViewGroup) {
        container = layout
    }

    fun handleIntent(intent: Intent) {
        onNewIntent(intent)
    }

    fun getLoadTask(): WindowPreloadTask? {
        return preloadTask
    }

    fun getGlThread(): ThreadController {
        return glThreadController
    }

    fun isGlReady(): Boolean {
        return glReady
    }

    /** An alarm shows the window over the lock screen with the screen on (MainActivity's wake lock). */
    override fun onWindowShown() {
        (fragment.activity as? MainActivity)?.acquireAlarmWakeLock()
    }

    override fun requestPermissions(permissions: Array<String>, callback: DialogBase) {
        (fragment as MainFragment).permissionUiController.requestPermissions(PERMISSION_REQUEST_CODE, permissions, callback)
    }

    /** The GL view follows the new size through its own resize; nothing else depends on it here. */
    override fun onOrientationChanged(orientation: Int) {
    }

    companion object {
        /** The window's own permission requests; MainFragment uses 2 (location) and 3 (storage). */
        private const val PERMISSION_REQUEST_CODE = 4
    }
}
