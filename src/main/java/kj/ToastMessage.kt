package kj

/**
 * A message a screen asks its host to show as a toast; duration true means the long toast.
 */
class ToastMessage(val text: String, val duration: Boolean)
