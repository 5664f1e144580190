/*
 * Runs the thunderstorm cycle: a DelayTimer fires startThunder2, which launches bolts and rearms
 * the timer with the next delay. onTick2 calls updateEnabledState. It starts the cycle, with a
 * fresh sound pool, when the events are enabled and the environment has a thunderstorm, and stops
 * it otherwise. Bolts come from the preset slots, one per tick in turn, or from a random batch.
 * Each bolt stays in bolts while running. Its listeners recompute brightness, which drives
 * lightLevel, isLit and landscapeContext.updateAll, and re-emit the bolt through the flash and
 * finish signals.
 */
package landscape4

import app.bolt.Bolt
import app.bolt.BoltEvent
import app.random.floatRandomInRange
import app.random.randomFloatBetween
import app.random.randomIntBetween
import app.task.SoundFactory
import app.task.SoundPool2
import app.time.DelayTimer
import app.time.TimeFormat.padTwoDigits
import debug.DebugFlags
import app.util.DelayRange
import util.Interpolation
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import rs.core.print
import rs.core.severe
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

class LandscapeEvents(private val landscapeContext: LandscapeContext) {
    /**
     * A preset bolt for one slot. NaN fields and a zero start time are filled with random values
     * the first time the slot fires, and they then stay on the same Bolt; delay is the wait before
     * the next tick.
     */
    class ThunderboltPart {
        var done = false
            private set
        val bolt = Bolt(Float.NaN, 0L, 0L, 0L).apply {
            factor = Float.NaN
            speedScale = Float.NaN
        }
        var delay = 1000L
        var repeatCount = 1
            private set

    }

    private var disposed = false
    private var brightness = 0f
    private var sound: SoundPool2? = null

    private var slots: Array<ThunderboltPart>? = null
    private var slotIndex = 0

    /**
     * Delay between two thunder sequences in milliseconds
     */
    private val intervalRange = DelayRange(5f * 1000, 15f * 1000)
    /**
     * The count for a random batch is rounded from this range.
     */
    private val boltCountRange = DelayRange(1f, 3f)
    private val boltSpawnRange = DelayRange(0.2f * 1000, 0.7f * 1000)
    private val flashDelayRange = DelayRange(0.1f * 1000, 0.3f * 1000)
    /**
     * Supplies each bolt's base brightness through randomBoltAlpha.
     */
    private val offsetRange = DelayRange(0.4f, 1f)
    val onThunder = FunctionSignal()
    val onBoltFlashStart = FunctionSignal()
    val onBoltFlashEnd = FunctionSignal()
    val onBoltFinish = FunctionSignal()

    private var enabled = true

    /**
     * If in the middle of thunderstorm, delay till the next thunderbolt
     */
    private val ticker = DelayTimer(1000L, 0)

    var bolts = ArrayList<Bolt>()
        private set

    private val tickListener = object: ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
          print("onTick()")
            startThunder2()
        }
    }


    init {
        ticker.tickEvent.addListenerNow(tickListener)

    }

    /**
     * Brightness is the largest baseValue among running bolts, or 0 when none is running.
     */
    private fun maxBoltBrightness(): Float {
        var max = 0f
        for (bolt in bolts) {
            if (!bolt.isRunning()) continue
            if (bolt.baseValue > max) {
               max = bolt.baseValue
            }
        }
        return max
    }

    private fun igniteThunder(delay: Long) {
        print("Ignite thunder, delay = $delay")
        ticker.setDelay(delay)
        ticker.start()
    }

        // delay of a bolt's flash in ms
        private fun randomFlashDelay() = floor(floatRandomInRange(flashDelayRange) * DebugFlags.thunderTimeScale).toLong()
        /**
         * A 40% chance of a glow in [0, 0.5), otherwise no glow.
         */
        private fun randomGlow() = if (Random.nextFloat() < 0.4f) Random.nextFloat() / 2 else 0f
        /**
         * Jitters f by up to 0.4 either way and clamps it to [-1, 1]: f = 0.9 with +0.3 gives 1.2,
         * which is clamped to 1.
         */
        private fun clampedOffset(f: Float) = min(1f, max(-1f, f + randomFloatBetween(-0.4f, 0.4f)))
        private fun randomBoltAlpha() = floatRandomInRange(offsetRange)
        private fun randomUnitOffset() = randomFloatBetween(-1f, 1f)
        /**
         * Both map progress from 1..5, the duration onto 50..200 and the volume onto 1..0.1.
         */
        private fun flashDurationFor(weight: Float) = Interpolation.mapRange(weight,1f, 5f, 50f, 200f).toLong()
        private fun flashVolumeFor(weight: Float) = Interpolation.mapRange(weight,1f, 5f, 1f, 0.1f)
    private fun startThunder2() {
        print("startThunder()")
        // With thunder suppressed and not forced, this returns before any bolt is made and before
        // the timer is rearmed.
        if (DebugFlags.thunderSuppressed && !DebugFlags.thunderForced) return


        // Unmutes the pool that stopThunder2 muted.
        sound?.muted = false
        val slots = slots
        if (slots != null && slots.isNotEmpty()) {
            // slotIndex is wrapped before and after use, so slots are taken in order and cycle
            // back to the first.
            if (slotIndex >= slots.size) slotIndex = 0
            val part = slots[slotIndex]
            slotIndex++
            if (slotIndex > slots.size - 1) {
                slotIndex = 0
            }
            // A slot marked done fires no bolt, but its delay still rearms the timer.
            if (!part.done) {

                val bolt = part.bolt

                // Values filled here stay on the slot's Bolt, so later passes reuse them instead
                // of drawing new ones.
                if (bolt.baseValue.isNaN()) {
                    bolt.baseValue = randomBoltAlpha()
                }
                if (bolt.factor.isNaN()) {
                    bolt.factor = randomUnitOffset()
                }
                if (bolt.speedScale.isNaN()) {
                    bolt.speedScale = clampedOffset(bolt.factor)
                }
                bolt.target = sound
                bolt.name = thunderPathOf(part.repeatCount)
                if (bolt.progress.isNaN()) {
                    bolt.progress = randomFloatBetween(1f, 5f)
                }
                if (bolt.startTime == 0L) {
                    bolt.startTime = randomFlashDelay()
                }
                if (bolt.weight.isNaN()) {
                    bolt.weight = randomGlow()
                }
                // Duration and volume are recomputed from progress on every pass.
                bolt.endTime = flashDurationFor(bolt.progress)
                bolt.amount = flashVolumeFor(bolt.progress)
                bolt.startListener =  flashStartListener
                bolt.endListener =   flashEndListener
                bolt.cancelListener =   finishListener

                bolts.add(bolt)
                val boltEvent = BoltEvent("boltStart", bolt)
                onThunder.emit(boltEvent)
                bolt.reset()
            }
            igniteThunder(part.delay)
            return
        }

        val nBolts = floatRandomInRange(boltCountRange).roundToInt()
        print("nBolts=$nBolts")

        // One factor per batch: every bolt's speedScale is jittered around it, and the first bolt
        // stores it.
        val factor = randomUnitOffset()
        for (i in 0 until nBolts) {
            val delay = floor(floatRandomInRange(boltSpawnRange)  * DebugFlags.thunderTimeScale).toLong()
            val alpha = randomBoltAlpha()
            val flashDelay = randomFlashDelay()
            val progress = randomFloatBetween(1f, 5f)
            val flashDuration = flashDurationFor(progress)
            val volume = flashVolumeFor(progress)
            val bolt = Bolt(alpha, delay, flashDelay, flashDuration)
                bolt.progress = progress
                bolt.speedScale= clampedOffset(factor)
                val audio = sound
                // Only the first bolt of a batch carries the sound, and only when a pool exists.
                if (audio != null && i == 0) {
                    bolt.target = audio
                    bolt.name = thunderPathOf(randomIntBetween(1,5))
                    bolt.amount = volume
                    bolt.factor = factor
                }
                bolt.weight = randomGlow()
                bolt.startListener= this.flashStartListener
                bolt.endListener= this.flashEndListener
                bolt.cancelListener= this.finishListener
                bolts.add(bolt)
                val bolt2 = BoltEvent("boltStart", bolt)
                onThunder.emit(bolt2)
                bolt.reset()

            }

        // After a batch, the next one waits 5000 to 15000 ms, scaled by
        // DebugFlags.thunderTimeScale.
        val delay2 = floor(floatRandomInRange(intervalRange) * DebugFlags.thunderTimeScale).toLong()
        igniteThunder(delay2)
    }

    private val flashStartListener = object: Bolt.BoltListener() {
        override fun onBoltStateChanged(bolt: Bolt) {
            updateBrightness()
            val boltEvent =  BoltEvent("boltFlashStart", bolt)

            this@LandscapeEvents.onBoltFlashStart.emit(boltEvent)
        }
    }

    private  val flashEndListener = object: Bolt.BoltListener() {
        override fun onBoltStateChanged(bolt: Bolt) {
            updateBrightness()
            val boltEvent =  BoltEvent("boltFlashEnd", bolt)
            this@LandscapeEvents.onBoltFlashEnd.emit(boltEvent)
        }
    }

    private val finishListener = object: Bolt.BoltListener() {
        override fun onBoltStateChanged(bolt: Bolt) {
            // A bolt not found in the list is logged and ignored. Otherwise it is removed and
            // brightness recomputed before onBoltFinish fires.
            val index = this@LandscapeEvents.bolts.indexOf(bolt)
            if (index == -1) {
                severe("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=${bolt.getId()}")
            } else {
                bolts.removeAt(index)
                updateBrightness()
                val v = BoltEvent("boltFinish", bolt)
                onBoltFinish.emit(v)
            }
        }
    }


    private fun stopThunder2() {
        print("stopThunder()")
        // Finishing walks a copy, so listeners that change bolts during finish() do not disturb
        // the loop; the list is then replaced with an empty one.
        val boltsCopy: List<Bolt> = ArrayList(bolts)
        val iterator = boltsCopy.iterator()
        while (iterator.hasNext()) iterator.next().finish()
        bolts = ArrayList<Bolt>()
        ticker.stop()
        sound?.let { it.muted = true }
        // The pool is released here. updateEnabledState creates a new one when thunder restarts.
        sound?.dispose()
        sound = null
        // With bolts empty, this drops brightness to 0 and updates the landscape if it was lit.
        updateBrightness()
    }


    private fun updateBrightness() {
        val value = maxBoltBrightness()
        if (brightness == value) return

        brightness = value
        // Only a change in brightness triggers updateAll.
        landscapeContext.updateAll()
    }

    private fun updateEnabledState() {
        val haveThunder = landscapeContext.getEnvironment().sky.thunderstorm.isHave()
        val shouldRun = enabled && haveThunder
        // The ticker's running state stands for whether thunder is on, so a matching state leaves
        // nothing to do.
        if (ticker.isRunning() == shouldRun) return

        if (shouldRun) {
            val audio = landscapeContext.soundManager
            if (sound == null) {
                sound = SoundFactory.createSoundPool(audio)
            }
            startThunder2()
        } else {
            stopThunder2()
        }


    }

    fun dispose() {
        // Setting disposed turns later onTick2 calls into no-ops.
        disposed = true
        stopThunder2()
        ticker.tickEvent.unsubscribe(tickListener)
        sound?.dispose()
        sound = null
    }

    val lightLevel: Float
        get() {
            // Half the brightness, plus 0.2 above 0.8, capped at 1: brightness 0.6 gives 0.3, and
            // brightness 0.9 gives 0.65.
            var value = 0.5f * brightness
            if (brightness > 0.8f) {
                value += 0.2f
                if (value > 1f) {
                    value = 1f
                }
            }
            return value
        }

    val isLit: Boolean
        get() = brightness > 0f

    fun onTick2(e: DeltaEvent?) {
        if (disposed) return
        updateEnabledState()
    }

    /**
     * Passing null or an empty array switches startThunder2 to random batches.
     */
    fun setSlots(slots: Array<ThunderboltPart>?) {
        this.slots = slots
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updateEnabledState()
    }

    companion object {
        /**
         * Builds the sound name from the number formatted by padTwoDigits.
         */
        private fun thunderPathOf(repeatCount: Int): String {
            return "core/thunder-" + padTwoDigits(repeatCount)
        }
    }
}
