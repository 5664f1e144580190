package app.net

/**
 * While locked, no request goes out to the network.
 */
object InternetAccess {

    @JvmField
    var isLocked = false
}
