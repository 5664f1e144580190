/*
 * Collects save tasks from three sources into one watcher CompositeTask: the app settings, the
 * options and the location updater. Each one also records in a Delta which kind of data was saved.
 * When the watcher finishes, onSaveFinish dispatches the Delta and resets it, so the next batch
 * starts empty. start() must be called to connect the sources, and whenVacant defers a callback
 * until the pending saves are done.
 */
package yo.lib.mp.model

import runtime.Clock
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import app.weather2.AppSettings

class YoModelSaveWatcher {
    val onSaveFinish = FunctionSignal()
    val onOptionsSaveFinish = ActionSignal()
    private val watcherTask = CompositeTask()
    /**
     * Null between batches and created by requestDelta on the first save of a batch. Example: if
     * an options save and then a locations save start before the watcher finishes, one Delta has
     * options and locations true, and it prints as "options, locations".
     */
    var delta: YoModelSaveWatcher.Delta? = null
        private set

    class Delta {
        @JvmField
        var options: Boolean = false
        @JvmField
        var weatherCache: Boolean = false
        @JvmField
        var locations: Boolean = false

        /**
         * The tags follow a fixed order (options, locations, weatherCache), whatever order the
         * saves started in, and the string is empty when no flag is set.
         */
        override fun toString(): String {
            val tags = ArrayList<String>()
            if (this.options) {
                tags.add("options")
            }
            if (this.locations) {
                tags.add("locations")
            }
            if (this.weatherCache) {
                tags.add("weatherCache")
            }
            return tags.joinToString(", ")
        }
    }

    init {
        this.watcherTask.isWatcher = true
        this.watcherTask.onFinishSignal.add {
            // checkNotNull throws IllegalStateException if the finish fires while no delta exists.
            this.onSaveFinish.dispatch(checkNotNull(this.delta))
            this.delta = null
        }
    }

    private fun requestDelta(): Delta {
        if (this.delta == null) {
            this.delta = Delta()
        }
        return this.delta!!
    }

    fun start() {
        AppSettings.onSaveStart.connectFunction { it: TaskEvent ->
            this.requestDelta().weatherCache = true
            this.watcherTask.add(it.task)
        }
        yo.lib.mp.model.YoModel.options.onSaveStart.connectFunction { it: TaskEvent ->
            this.requestDelta().options = true
            this.watcherTask.add(it.task)
            // Fires after each options save task, without waiting for the whole batch to finish.
            it.task.onFinishSignal.addOnce { this.onOptionsSaveFinish.emit() }
        }
        yo.lib.mp.model.YoModel.locationManager.updater.saveTask.onStartSignal.connectFunction { it: TaskEvent ->
            this.requestDelta().locations = true
            this.watcherTask.add(it.task)
        }
    }

    // Calls onFinish once all pending save tasks are done
    fun whenVacant(onFinish: () -> Unit) {
        // The check runs on a later Clock tick. In both branches onFinish is posted again, so it
        // never runs inside whenVacant or during the signal dispatch.
        Clock.getInstance().post {
            rs.core.print("YoModelSaveWatcher.isFinished()=" + this.watcherTask.isFinished())
            if (this.watcherTask.isFinished()) {
                Clock.getInstance().post(onFinish)
            } else {
                // addOnce removes the listener after the first finish.
                this.watcherTask.onFinishSignal.addOnce {
                    rs.core.print("YoModelSaveWatcher.onFinishSignal()")
                    Clock.getInstance().post(onFinish)
                }
            }
        }
    }
}
