package app.animal.action

/** The sync point of a shared scene ([BarrierAction]) under the name its scripts use. */
typealias BlankAction = BarrierAction
