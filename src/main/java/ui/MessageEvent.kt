package ui

/**
 * A message for the user, shown as a toast; [duration] true asks for the long one.
 */
class MessageEvent(@JvmField val message: String, @JvmField val duration: Boolean)
