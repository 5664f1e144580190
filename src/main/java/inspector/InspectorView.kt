package inspector

/** Whether the weather inspector view is shown (the Host turns it off in test mode). */
object InspectorView {
    @JvmField
    var isEnabled = false
}
