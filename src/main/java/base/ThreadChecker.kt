package base

import rs.core.thread.ThreadController
import runtime.Clock

/** The main thread's controller; check() throws unless called on the main thread. */
val threadChecker: ThreadController
    get() = Clock.getMainThreadController()
