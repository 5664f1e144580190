package yo.lib.mp.model

/** Whether this is a release build (set by the Host before anything reads it). */
object Version {
    @JvmField
    var RELEASE = false
}
