/*
 * Passes the finished cache load task's record, possibly null, straight to the callback, printing
 * it first when AppSettings.verbose is set.
 */
package app.weather2

import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent
import weather2.WeatherCacheLoadTask
import weather2.WeatherRecord

final class HomeResolveListener(private val task: WeatherCacheLoadTask, private val callback: (WeatherRecord?) -> Unit) : Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        val record = task.getRecord()
        if (AppSettings.verbose) {
            print("resolved home, record...\n$record")
        }
        callback.invoke(record)
    }
}
