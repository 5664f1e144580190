package script

/**
 * Switches of the scripted walk-through runs.
 */
object AvenueWalkScript {
    /**
     * When set, the banned commenters list is read with a plain upload to the comments server
     * instead of through the web client.
     */
    @JvmField
    var emulateApiServer = false
}
