package app.animal.action

/** The wait command under the name some callers use. */
typealias TaskWait = WaitAction
