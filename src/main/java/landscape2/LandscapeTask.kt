/*
 * Base for composite tasks that load one landscape for a context. landscape is assigned later, and
 * reading it before then throws.
 */
package landscape2

import landscape4.LandscapeContext
import rs.core.task.CompositeTask

abstract class LandscapeTask(protected var context: LandscapeContext, landscapeId: String) : CompositeTask() {

    var landscapeId = landscapeId
    lateinit var landscape: Landscape
}
