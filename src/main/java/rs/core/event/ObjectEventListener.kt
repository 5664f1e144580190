/*
 * Single-method callback receiving a value; lambdas convert through fun interface.
 */
package rs.core.event

fun interface ObjectEventListener<in T> {
    fun onEvent(value: T)
}
