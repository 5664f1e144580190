package script

class DelayScript : Script {
    var timeoutMs: Long

    private var elapsedMs: Long = 0L

    private var repeating = false

    /** A repeating delay starts again each time it finishes, until it is cancelled. */
    fun setRepeating(value: Boolean) {
        repeating = value
    }

    constructor(timeoutMs_: Long = 1000L) : super() {
        this.timeoutMs = timeoutMs_
    }

    constructor(timeoutMs_: Int) : this(timeoutMs_.toLong())

    // The ticks come through the listener Script.start subscribes to the ticker; while disabled
    // Script.tick skips them.

    override fun onRun() {
        // Reset on every start, so a restarted delay counts from zero.
        elapsedMs = 0
        // Starting without a ticker throws IllegalStateException.
        ticker ?: error("ticker is null")
    }

    override fun onAdvance(sortTime: Long) {
        // Accumulates the value passed to tick. With timeoutMs 1000 and values of 400, it finishes
        // on the third tick (1200 >= 1000).
        elapsedMs += sortTime
        if (elapsedMs >= timeoutMs) {
            finish()
            if (repeating && !running && !cancelled) {
                start()
            }
        }
    }
}
