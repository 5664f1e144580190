package app.animal.action

/**
 * Stands for the given time in milliseconds, then goes back to thinking.
 */
open class WaitAction(private val durationMs: Int) : Action() {
  constructor(durationMs: Long) : this(durationMs.toInt())

  private var elapsedMs = 0f

  override val taskName: String
    get() = "wait($durationMs)"

  override fun start() {
    elapsedMs = 0f
    if (durationMs <= 0) {
      finish()
    }
  }

  override fun update(delta: Float) {
    elapsedMs += delta * 1000f
    if (elapsedMs >= durationMs) {
      finish()
    }
  }
}
