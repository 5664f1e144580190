/*
 * Runs one landscape migration task at a time, showing progress while it runs. On finish it hides
 * progress, records each moved landscape's target document URI in migrationResult, clears the task
 * and calls onMigrationFinished. Cancelling detaches those listeners so none of that happens.
 */
package landscape.organizer

import app.landscape.fix.LandscapeMigrationTask
import app.analytics.Analytics2
import rs.core.debug
import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent

/**
 * Runs the landscape storage migration task and reports progress
 * visibility and completion.
 */
class PhotoDataListener {
    lateinit var onProgressVisibilityChanged: (Boolean) -> Unit
    lateinit var onMigrationFinished: () -> Unit

    private var migrationTask: LandscapeMigrationTask? = null

    /**
     * Start the actual migration task
     */
    fun startMigration() {
        val method = "migrateToStorage"
        debug("LandscapeMigrationController", method)

        // A second start before the first finishes or is cancelled throws IllegalStateException.
        if (migrationTask != null) {
            throw IllegalStateException("myTask is NOT null")
        }
        Analytics2.checkThread()
        onProgressVisibilityChanged(true)
        val task = LandscapeMigrationTask()
        task.onFinishSignal.listen(object : ObjectEventListener<Any?> {
            fun onMigrationDone(value: TaskEvent) {
                onProgressVisibilityChanged(false)
                // Keys from movedLandscapes are kept and each value becomes its target document
                // URI string; the whole map is replaced on every finish.
                migrationResult = task.movedLandscapes.mapValues { it.value.targetDocument.getUri().toString() }
                migrationTask = null
                onMigrationFinished()
            }

            override fun onEvent(value: Any?) {
                onMigrationDone(value as TaskEvent)
            }
        })
        this.migrationTask = task
        task.start()
    }

    /**
     * Cancel migration
     */
    fun cancelMigration() {
        // With the listeners gone, neither callback fires and migrationResult keeps its old value,
        // but startMigration may be called again.
        migrationTask?.onFinishSignal?.removeAll()
        migrationTask = null
    }


    /**
     * Stays empty until a migration finishes.
     */
    var migrationResult: Map<String, String> = HashMap()
}
