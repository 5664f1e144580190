/*
 * Schedules the next random-landscape download through WorkManager on the main thread, delayed by
 * the given milliseconds. A fixed unique work name with REPLACE means each new schedule supersedes
 * a pending one. Debug builds retry with a 10-second linear backoff, and nothing is enqueued when
 * DeviceInfo reports WorkManager unavailable.
 */
package yo.lib.mp.model.landscape

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import device.DeviceInfo
import platform.AppContext
import runtime.Clock
import debug.DebugFlags
import yo.lib.mp.model.LandscapeManager
import java.util.concurrent.TimeUnit

class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {

  override fun doScheduleNextDownload(millis: Long) {
    Clock.getMainThread().assertThread()
    val s = DownloadRandomLandscapeWorker.Companion.createRequestBuilder()
    if (DebugFlags.isDebug) {
      s.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
    }
    s.setInitialDelay(millis, TimeUnit.MILLISECONDS)

    val workManager = WorkManager.getInstance(AppContext.context)
    if (DeviceInfo.isWorkManagerAvailable) {
      workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, s.build() as OneTimeWorkRequest).enqueue()
    }
  }
}
