/*
 * Plays a non-looping sound at the set volume, at once when delay is zero or through the delayed
 * call otherwise, and finishes inside start.
 */
package app.animal.action

open class PlaySoundAction(private val path: String) : Action() {
	private val description: String = "playSound($path)"
	var delay: Long = 0L

	var volume : Float = 1f

	override fun describe(): String {
		return description
	}

	override fun start() {
		if (delay == 0L)
			script().playSound(
				path,
				loop = false,
				volume = volume
			)
		else
			script().playSoundFromPathDelayed(
				delay,
				path,
				loop = false,
				volume = volume
			)
		finish()
	}

}
