package yo.lib.mp.gl.sound

import app.task.SoundManager
import app.task.SoundPool2
import app.task.SoundInstance
import app.task.Sound
import app.time.FrameTicker
import app.weather2.WeatherState
import app.moment.MomentModel
import debug.DebugFlags
import landscape4.LandscapeContext
import weather3.Precipitation
import java.util.ArrayList

/**
 * Shared state for the landscape sound players. readLandscapeState refreshes the snapshot, and
 * this context disposes and mutes every loop, player and pool registered with it.
 */
class SoundContext(var soundManager: SoundManager, private var landscapeContext: LandscapeContext) {
    var audioQueue: FrameTicker? = null
    var weather: WeatherState? = null
    var windSpeed: kotlin.Double = 0.0
    var season: String? = null
    var rainLevel = 0f
    var snowLevel = 0f
    var precipitationType: String? = null
    var isNight = false

    private var waterLevel = 0f
    private val loops = ArrayList<SoundInstance>()
    private val players = ArrayList<Sound>()
    private val pools = ArrayList<SoundPool2>()

    fun addPlayer(player: Sound) {
        players.add(player)
    }

    fun addLoop(loop: SoundInstance) {
        loops.add(loop)
    }

    fun addSound(loop: SoundInstance) {
        addLoop(loop)
    }

    /**
     * The queue the players schedule their sounds on (audioQueue).
     */
    var ticker: FrameTicker?
        get() = audioQueue
        set(value) {
            audioQueue = value
        }

    fun update() {
        readLandscapeState()
    }

    fun addPool(pool: SoundPool2) {
        pools.add(pool)
    }

    /**
     * Every list is emptied after its items are disposed, so a second call finds nothing to
     * dispose.
     */
    fun dispose() {
        audioQueue?.dispose()
        audioQueue = null
        for (i in 0 until this.loops.size) {
            this.loops.get(i).dispose()
        }
        this.loops.clear()
        for (i in 0 until this.players.size) {
            this.players.get(i).destroy()
        }
        this.players.clear()
        for (i in 0 until this.pools.size) {
            this.pools.get(i).dispose()
        }
        this.pools.clear()
    }

    fun getLandscapeContext(): LandscapeContext {
        return this.landscapeContext
    }

    fun isWinterOrNaked(): Boolean {
        return "winter" == season || "naked" == season
    }

    fun readLandscapeState() {
        val momentModel: MomentModel = this.landscapeContext.momentModel
        // windSpeed holds the sun elevation. The bird and cricket players read it as such, and
        // birds go silent when it is NaN or at most 0.
        windSpeed = momentModel.astroModel.sunMoonState.sun.elevation
        season = momentModel.seasonModel.getSeasonId()
        isNight = momentModel.isNight()
        waterLevel = DebugFlags.timeScale
        val weatherState: WeatherState = this.landscapeContext.weather
        weather = weatherState
        // rainLevel holds the air temperature: the crickets play only above 5 and the birds go
        // silent below 0.
        rainLevel = weatherState.temperature.getValue()
        snowLevel = weatherState.sky.precipitation.snow.level
        // Reset on every read, so it is non-null only while the sky precipitation is rain or snow,
        // and then holds its intensity.
        precipitationType = null
        val precipitation: Precipitation = weatherState.sky.precipitation
        if (precipitation.isRain() || precipitation.isSnow()) {
            precipitationType = precipitation.intensity
        }
    }

    fun requireAudioQueue(): FrameTicker {
        // Throws IllegalStateException before a queue is assigned or after dispose.
        return checkNotNull(audioQueue)
    }

    /**
     * Muting pauses the queue and players and stops the loops and pools. Unmuting reverses each
     * flag.
     */
    fun setMuted(mute: Boolean) {
        this.audioQueue?.setPaused(mute)
        for (i in 0 until this.loops.size) {
            this.loops.get(i).setPlay(!mute)
        }
        for (i in 0 until this.players.size) {
            this.players.get(i).setPaused(mute)
        }
        for (i in 0 until this.pools.size) {
            this.pools.get(i).setPlay(!mute)
        }
    }
}
