/*
 * Schedules random bird tweets on the sound context's audio queue while weather, temperature and
 * season allow. update turns the context's fields into a volume. When that volume changes, it
 * cancels the pending TweetTask and, unless the volume is NaN, starts a new chain in which each
 * task plays a tweet and schedules the next. lastVolume stretches the gaps between tweets, while
 * the loudness of each tweet is random.
 */
package yo.lib.mp.gl.sound

import app.location2.LocationInfo
import app.time.DelayedTask
import app.time.TimeUtils
import app.time2.NameHashes
import landscape4.LandscapeContext
import util.Interpolation
import app.layers.RandomUtils
import kotlin.random.Random

class BirdSoundPlayer(lc: SoundContext) : SoundPlayer(lc) {
    companion object {
        private val tweetIndices: IntArray = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }

    private var task: DelayedTask? = null
    private var lastVolume = Float.NaN

    private fun playTweet(circa: String, periodIndex: Int) {
        val pan: kotlin.Float = RandomUtils.randomFloat(-1f, 1f)
        // The volume is 0.2 to 1.0 halved, so 0.1 to 0.5, and does not depend on lastVolume.
        val volume: kotlin.Float = ((Random.nextFloat() * 0.8f) + 0.2f) * 0.5f
        pool.play("core/" + circa, volume, pan, periodIndex)
    }

    private fun scheduleSound() {

        var circa: kotlin.Int

        val rs: Random = Random
        // 1% of the time the gap is up to 20000 ms whatever the volume; otherwise it is up to 5000
        // ms times lastVolume, so a volume of 5 allows up to 25000 ms.
        val delay: kotlin.Long =
            if (rs.nextFloat() < 0.01f) (20000 * rs.nextFloat()).toLong()
        else ((rs.nextFloat() * 5000.0f * lastVolume).toLong())

        // 98% of picks take a regular tweet index from tweetIndices; the other 2% take 15 or 5.
        if (rs.nextFloat() < 0.98) {
            circa = tweetIndices[RandomUtils.randomInt(0, tweetIndices.size - 1)]
        } else {
            val landscapeContext: LandscapeContext = soundContext.getLandscapeContext()
            val timeZone: LocationInfo? = landscapeContext.location.getInfo()
            val moment: Long = landscapeContext.clock.getLocalTime()
            var isWarm: kotlin.Boolean = true
            if (timeZone != null && !TimeUtils.isUndefined(moment)) {
                val h =
                    TimeUtils.getHour(moment)
                // Warm means an hour from 2 through 8; with no location info or an undefined time
                // it stays true.
                isWarm = !(h < 2 || h > 8)
            }
            // Within that 2%, warm hours give 15 with 70% odds, and everything else gives 5.
            if (rs.nextFloat() < 0.7 && isWarm) {
                circa = 15
            } else {
                circa = 5
            }
        }
        var periodIndex = 0
        // Index 5 always plays with periodIndex 0.
        if (circa != 5) {
            // The same roll decides both whether to repeat and whether to use the long repeat range
            val rng: kotlin.Float = rs.nextFloat()
            if (rng < 0.3f) {
                val periodIndex2: kotlin.Int = RandomUtils.randomInt(2, 5) - 1
                // A roll below 0.02 uses randomInt(5, 8) - 1, 0.02 to 0.3 uses randomInt(2, 5) -
                // 1, and 0.3 or above keeps 0.
                if (rng < 0.02f) {
                    periodIndex = RandomUtils.randomInt(
                        5,
                        8
                    ) - 1
                } else {
                    periodIndex = periodIndex2
                }
            }
        }
        val task = TweetTask(delay, "multi_tweet-" + NameHashes.twoDigits(circa), periodIndex)
        // Throws if the context has no audio queue yet, so the ticker must be set before update
        // runs.
        checkNotNull(soundContext.audioQueue).add(task)
        this.task = task
    }


    fun update() {
        // windSpeed is the value SoundContext.readLandscapeState stores, which is the sun's
        // elevation. Zero, negative or NaN gives NaN, which means silence; otherwise the range 0
        // to 8 is mapped onto 10 down to 1.
        var intensity: kotlin.Float =
            if (soundContext.windSpeed.isNaN() || soundContext.windSpeed <= 0.0) Float.NaN else Interpolation.map(
                soundContext.windSpeed.toFloat(),
                0.0f,
                8.0f,
                10.0f,
                1.0f
            )
        if (!intensity.isNaN()) {
            val precipitationType = soundContext.precipitationType
            if (precipitationType != null) {
                // Light precipitation doubles the intensity; any other precipitation silences the
                // birds.
                if (precipitationType == "light") {
                    intensity *= 2.0f
                } else {
                    intensity = Float.NaN
                }
            }
            // rainLevel holds the temperature, so below 0 silences; snowLevel above 12 silences as
            // well.
            if (soundContext.rainLevel < 0.0f) {
                intensity = Float.NaN
            }
            if (soundContext.snowLevel > 12.0f) {
                intensity = Float.NaN
            }
        }
        val season = soundContext.season
        var volume: kotlin.Float
        if (intensity.isNaN() || "winter" === season || "naked" === season) {
            volume = Float.NaN
        } else {
            volume = intensity
        }
        // NaN never equals itself, so while silent this branch runs on every update and only
        // removes the task. A real change cancels the pending task and restarts the chain with the
        // new gap scale.
        if (lastVolume != volume) {
            lastVolume = volume
            val task = this.task
            if (task != null) {
                checkNotNull(soundContext.audioQueue).remove(task)
            }
            if (!volume.isNaN()) {
                scheduleSound()
            }
        }
    }

    inner class TweetTask internal constructor(
        delay: kotlin.Long,
        private val tag: kotlin.String,
        private val periodIndex: kotlin.Int
    ) : DelayedTask(delay) {
        public override fun run(isCancellation: kotlin.Boolean) {
            // Cleared first so that scheduleSound does not remove this running task; a
            // cancellation ends the chain.
            task = null
            if (isCancellation) {
                return
            }
            playTweet(tag, periodIndex)
            scheduleSound()
        }
    }
}
