package app.daydream

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import runtime.Clock
import rs.core.event.ActionSignal
import base.AndroidWindow
import xb.DialogBase
import yo.activity.MainActivity
import yo.daydream.YoDreamService

/**
 * Ties this tile to the dream service: a stop signal from the service becomes this tile's stop
 * event until disposal.
 */
class DaydreamView(private val service: YoDreamService, androidView: View) : AndroidWindow(service, androidView, "daydream") {

    private val stopListener: () -> Unit

    /** The window's content is up: the dream then listens for the user's touch. */
    val onUpdate: ActionSignal get() = onCreated

    /** The window laid out anew for the system bars. */
    val onLayout: ActionSignal get() = onSafeInsetsChange

    /** The window asks the dream to end. */
    val onFinishRequest = ActionSignal()

    init {
        stopListener = {
            stopEvent.dispatch()
        }
        service.stopSignal.add(stopListener)
    }

    override fun onUserInteraction() {
        // Deferred to the main thread so the activity start and finishing the dream run there.
        Clock.mainThread.post { startMainActivity() }
    }

    override fun requestPermissions(permissions: Array<String>, callback: DialogBase) {
        // Every request is answered with a single granted result, whatever the number of
        // permissions asked for.
        callback.onResult(intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    override fun requestLocationPermission(requestCode: Int) {
        // nothing to request in daydream mode
    }

    fun startMainActivity() {
        // start the activity as a new task
        val intent = Intent()
        // Needed because the service is not an activity context; starting an activity from it
        // requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setClass(service, MainActivity::class.java)
        service.startActivity(intent)
        // Ends the dream once the main activity is launched.
        service.finish()
    }

    override fun onDisposeHook() {
        // Removes the listener before base disposal so the service's signal stops holding this
        // tile.
        service.stopSignal.remove(stopListener)
        super.onDisposeHook()
    }

    /** The dream's window is shown by the dream service itself. */
    override fun onWindowShown() {
    }

    /** The GL view follows the new size through its own resize. */
    override fun onOrientationChanged(orientation: Int) {
    }
}
