/*
 * Single-method callback taking no argument; lambdas convert through fun interface.
 */
package rs.core.event

fun interface SimpleEventListener {
    fun onEvent()
}
