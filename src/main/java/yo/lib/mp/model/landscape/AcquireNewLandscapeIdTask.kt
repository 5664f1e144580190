/*
 * Runs a task on the clock scope whose fixed finish callback records the acquired landscape id.
 * When id is set at finish, a LandscapeInfo carrying a manifest with only landscapeName is put
 * into LandscapeInfoCollection.
 */
package yo.lib.mp.model.landscape

import app.analytics.Analytics2
import runtime.Clock
import rs.core.print
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

abstract class AcquireNewLandscapeIdTask : ScopedTask(
  Clock.scope()
) {
  var id: String? = null

  var landscapeName: String? = null

  private val finishCallback = object: Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
      id?.let {
        updateInfoCollection(it)
      }
    }
  }

  init {
    onFinishCallback = finishCallback
  }

  override fun doStart() {
    // Replacing the callback would skip the collection update, so starting then throws
    // IllegalStateException.
    check (onFinishCallback == finishCallback) {
      "Do not override the finish callback"
    }
    super.doStart()
  }

  protected fun updateInfoCollection(landscapeId: String) {
    print("added new landscape info for ${landscapeId}")
    Analytics2.checkThread()
    val lastDownloadedLandscapeManifest = LandscapeManifest().apply {
      name = landscapeName
    }
    LandscapeInfo(landscapeId).also{
      it.setManifest(lastDownloadedLandscapeManifest)
    }.let {
      LandscapeInfoCollection.put(it)
    }
  }
}
