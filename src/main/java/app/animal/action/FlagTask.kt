package app.animal.action

/** The start-move command ([TaskSetFlag]) under the name some callers use. */
typealias FlagTask = TaskSetFlag
