/*
 * Holds one replaceable no-argument callback, which does nothing until it is assigned.
 */
package landscape2

class CallbackHolder {
    var callback: () -> Unit = {}
}
