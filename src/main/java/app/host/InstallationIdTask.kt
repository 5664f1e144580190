/*
 * Makes sure AppOptions holds an installation id, then finishes the task. If an id is already
 * stored, the task finishes at once. Otherwise the id is the MD5 hex of the Firebase Installations
 * id, or of a random UUID on Huawei store builds, on emulators, or when the Firebase request
 * fails.
 */
package app.host

import app.device.info.DeviceUtils
import app.model.StoreConfig
import app.model.StoreType
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import app.image2.Md5Util
import java.util.UUID
import rs.core.task.Task2
import yo.core.options.AppOptions

/**
 * This task creates app instance ID. Either from Firebase service or locally if not available.
 */
class InstallationIdTask : Task2() {
  override fun doStart() {
    if (AppOptions.getInstallationId() != "") {
      done()
      return
    }

    if (StoreConfig.current == StoreType.HUAWEI || DeviceUtils.isEmulator()) {
      finishWithId(generateHashedId())
    } else {
      FirebaseInstallations.getInstance().id.addOnCompleteListener { task -> onInstallationIdComplete(task) }
    }
  }

  private fun onInstallationIdComplete(task: Task<String>) {
    // The Firebase callback can arrive after the task has already finished, and in that case it
    // changes nothing.
    if (isFinished) return
    if (!task.isSuccessful) {
      finishWithId(generateHashedId())
      return
    }
    // The Firebase id is hashed too, so every path stores an MD5 hex string.
    finishWithId(Md5Util.md5Hex(checkNotNull(task.result)))
  }

  private fun finishWithId(id: String) {
    AppOptions.setInstallationId(id)
    done()
  }

  private fun generateHashedId(): String {
    val id = UUID.randomUUID().toString()
    return Md5Util.md5Hex(id)
  }
}
