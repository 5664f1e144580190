/*
 * Base for man behaviours, holding a reassignable man and exposing completion.
 */
package app.creature

import app.creature3.CreatureBehavior

abstract class ManScriptBase(man: Man) : CreatureBehavior(man) {
    var man: Man = man

    /** Finished without being cancelled. */
    val isDone: Boolean
        get() = isComplete()
}
