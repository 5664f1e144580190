/*
 * Applies remote-config defaults from an XML resource on the main dispatcher. doRun starts
 * setDefaultsAsync and returns without waiting for it to finish. A failed completion is reported
 * only as a logged exception.
 */
package app.remoteconfig

import app.analytics.Logger
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import runtime.Clock
import rs.core.task.ScopedTask

internal class RemoteConfigDefaultsTask(private val defaultsResId: Int): ScopedTask(Clock.mainDispatcher) {
    override fun doRun() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaultsAsync(defaultsResId)
            .addOnCompleteListener(::onDefaultsComplete)
    }

    companion object {
        private fun onDefaultsComplete(task: Task<*>) {
            if (!task.isSuccessful) {
                Logger.instance.logException(IllegalStateException("Remote config fetch failed"))
            }
        }
    }
}
