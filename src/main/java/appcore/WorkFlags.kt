package appcore

/** When set, the Host cancels its scheduled background work instead of starting it. */
object WorkFlags {
    @JvmField
    var disableWorkers = false
}
