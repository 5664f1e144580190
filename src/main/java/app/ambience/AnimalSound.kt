/*
 * Plays randomly chosen farm-animal clips one at a time through a chain of delayed tasks on the
 * sound context's audio queue. update picks a base interval from the sign of
 * soundContext.windSpeed. Only when that interval changes does it drop the pending task and call
 * scheduleSound. scheduleSound picks a clip name, queues an AnimalSoundTask and stores it in
 * currentTask. When the task runs, it plays the clip and calls scheduleSound again, so the chain
 * continues until a task is canceled.
 */
package app.ambience

import app.layers.RandomUtils
import app.layers.WeightedPicker
import app.time.DelayedTask
import app.time2.NameHashes
import kotlin.random.Random
import yo.lib.mp.gl.sound.SoundPlayer
import yo.lib.mp.gl.sound.SoundContext

/**
 * Random animal sounds: hen, cow and rooster far away, goat.
 */
class AnimalSound(soundContext: SoundContext) : SoundPlayer(soundContext) {
  private var currentTask: DelayedTask? = null
  private var henPlayed = false
  /**
   * Base interval in seconds, either 20 or 200, set only by update. It stays NaN until the first
   * update.
   */
  private var threshold = Float.Companion.NaN

  private fun scheduleSound() {
    val random = Random.nextFloat()
    // Volume falls between 0.4 and 1.0; a random value of 0.5 gives 0.7.
    val volume = 1f * (0.4f + 0.6f * random)
    val dayProgress = soundContext.windSpeed
    val roosterEnabled = soundContext.getLandscapeContext().moment.hourOfDay < 12f && dayProgress > 0.0 && dayProgress < 5.0
    // Rooster weight is 2 before noon while the value is between 0 and 5, 0 when the value is at
    // or below 0, and 0.2 otherwise.
    val roosterThreshold: Float = if (roosterEnabled) 2f else (if (dayProgress <= 0.0) 0f else 0.2f)
    val goatThreshold: Float = if (dayProgress > 0.0) 0.1f else 0f
    var henPicked = false
    // Sets the captured local henPicked, so the code after the pick can tell whether a hen clip
    // was chosen by either branch.
    val pickHenSound = {
      henPicked = true
      val hash = NameHashes.nameFor(RandomUtils.randomInt(1, 4))
      "hen-" + hash
    }
    // After a chained hen, the next clip is a hen without consulting the picker.
    val name: String = if (henPlayed) {
      pickHenSound()
    } else {
      val henThreshold: Float = if (dayProgress > 0.0) 0.5f else 0f
      val list = arrayOf(
        henThreshold to pickHenSound,
        COW_THRESHOLD to { pickMooSound() },
        roosterThreshold to { pickRoosterSound() },
        goatThreshold to { pickGoatSound() }
      )
      val picker = WeightedPicker(*list)
      (picker.pick() as () -> String).invoke()
    }
    // after a hen sound another hen may follow soon
    henPlayed = henPicked && Random.nextFloat() < 0.5f
    // Delay in milliseconds is a random fraction of 1 s after a chained hen, otherwise of
    // threshold seconds; threshold 20 with random 0.25 gives 5000.
    val delay = ((if (henPlayed) 1f else threshold) * 1000 * Random.nextFloat()).toLong()
    val task: DelayedTask = AnimalSoundTask(delay, this, name, volume)
    this.soundContext.requireAudioQueue().add(task)
    currentTask = task
  }

  /**
   * Reschedules the next animal sound when the interval for day or night changes.
   */
  fun update() {
    val soundContext = soundContext
    // windSpeed holds the sun elevation (SoundContext.readLandscapeState): below 0 is night.
    val next = if (soundContext.windSpeed < 0.0) 200f else 20f
    if (threshold == next) {
      return
    }
    threshold = next
    if (currentTask != null) {
      soundContext.requireAudioQueue().remove(currentTask!!)
    }
    if (!next.isNaN()) {
      scheduleSound()
    }
  }

  /**
   * Delayed task for an animal sound, executed on timeout; it schedules the next one.
   */
  class AnimalSoundTask(delay: Long, private val animal: AnimalSound, private val name: String, private val volume: Float) : DelayedTask(delay) {
    override fun run(canceled: Boolean) {
      // Cleared first, so update will not try to remove a task that has already fired.
      animal.currentTask = null
      if (canceled) {
        return
      }
      val pan = RandomUtils.randomFloat(-1.0f, 1.0f)
      animal.pool.startSound("core/$name", volume, pan, 0)
      // Scheduling the next sound here keeps the chain going; a canceled task returns above and
      // ends it.
      animal.scheduleSound()
    }
  }

  companion object {
    private const val COW_THRESHOLD = 0.2f

    private fun pickMooSound(): String {
      val hash = NameHashes.nameFor(RandomUtils.randomInt(1, 3))
      return "moo_far-" + hash
    }

    private fun pickRoosterSound(): String {
      val i = RandomUtils.randomInt(1, 3)
      return "rooster_far-" + NameHashes.nameFor(i)
    }

    private fun pickGoatSound(): String {
      return "goat_far"
    }
  }
}
