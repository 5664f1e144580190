package inspector

/** Whether the inspector panel is offered (the Host turns it off in test mode). */
object InspectorPanel {
    @JvmField
    var isEnabled = false
}
