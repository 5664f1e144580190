package analytics

/** Tracks the app's use sessions (made by ComponentFactory.createSessionTracker). */
interface SessionTracker {
    fun start()
}
