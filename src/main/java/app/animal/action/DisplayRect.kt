package app.animal.action

/** The thinking state ([CompleteTask]) under the name the shared scenes use. */
typealias DisplayRect = CompleteTask
