/*
 * Wraps a single action to run; as a fun interface, a lambda can stand in for it.
 */
package platform

fun interface ExecutionMode {
    fun run()
}
