/*
 * Gives TaskEvent's event type strings constant-style names, each read once when the object
 * initializes.
 */
package rs.core.task

object TaskEventType {
    val START: String = TaskEvent.startType
    val PROGRESS: String = TaskEvent.progressType
    val ERROR: String = TaskEvent.errorType
    val FINISH: String = TaskEvent.finishType
    val LABEL_CHANGE: String = TaskEvent.labelChangeType
}
