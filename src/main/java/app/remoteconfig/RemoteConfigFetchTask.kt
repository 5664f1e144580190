/*
 * Runs a Firebase Remote Config fetch inside the app's Task2 lifecycle. doStart begins the fetch,
 * and its completion listener ends the task with done() on success or errorFinish() on failure. If
 * starting the fetch throws NoSuchMethodError, the error is logged and the task also ends through
 * errorFinish().
 */
package app.remoteconfig

import app.analytics.Logger
import rs.core.severe
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.core.RsError
import rs.core.task.Task2

internal class RemoteConfigFetchTask(private val cacheExpiration: Long): Task2() {
    override fun doStart() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            // cacheExpiration is in seconds: cached values younger than this are used without a
            // new server request.
            remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener {
                    onFetchComplete(this, it)
                }
        } catch (e: NoSuchMethodError) {
            Logger.instance.logException(e)
            errorFinish(RsError("error", "Error"))
        }
    }

    companion object {
        private fun onFetchComplete(owner: RemoteConfigFetchTask, task: Task<*>) {
            if (!task.isSuccessful) {
                severe("Remote config download failed")
                owner.errorFinish(RsError("error", "Error"))
                return
            }
            owner.done()
        }
    }
}
