package app.animal.action

/**
 * Locks or frees the character's facing for the moves that follow, so an exact step back is
 * walked without turning round; the next command starts at once.
 */
class RadarLayer(private val locked: Boolean) : Action() {
  override val taskName: String
    get() = "lockDirection($locked)"

  override fun start() {
    character.directionLocked = locked
    finish()
  }
}

/** The facing lock ([RadarLayer]) under the name the dog's fetch plans use. */
typealias SetFlagAction = RadarLayer
