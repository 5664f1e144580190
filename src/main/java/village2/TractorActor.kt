/*
 * Runs the tractor's endless cycle. start() schedules a random-length DelayScript, and when that
 * wait ends tryStart either waits again (while the landscape's horse actor is idle) or loads the
 * skeleton and runs a TractorScript entering from a randomly chosen side. When the TractorScript
 * finishes, the next delay is scheduled, so the two listeners alternate between waiting and
 * driving. A cancelled script ends the chain, since both listeners then return without scheduling
 * anything, and a disposed actor stops it at every step. One time-seeded Random supplies both the
 * delays and the side.
 */
package village2

import app.village.VillageLandscape
import app.village.VillageLifePart
import kotlin.random.Random
import kotlin.random.nextInt
import landscape2.LandscapeView
import rs.core.event.ObjectEventListener
import script.DelayScript
import script.Script
import spine.actor.SpineActor
import runtime.Clock
import debug.DebugFlags

class TractorActor : SpineActor {
    private val view: LandscapeView

    /**
     * Winter picks the third skin name, and every other season picks the first.
     */
    override val moveAnimationValue: String
        get() = if (view.context.season.seasonId == "winter") {
            SKIN_NAMES[2]
        } else {
            SKIN_NAMES[0]
        }
    private val landscape: VillageLifePart by lazy { resolveLandscape(this) }
    private val soundManager: Random by lazy { createSoundManager() }

    /**
     * Fires when a wait ends; a cancelled delay leaves the cycle stopped instead of moving on to
     * tryStart.
     */
    private val idleListener = object : ObjectEventListener<Any?> {
        fun onScriptEvent(value: Script.ScriptEvent) {
            if (value.script.cancelled) return
            tryStart()
        }

        override fun onEvent(data: Any?) = onScriptEvent(data as Script.ScriptEvent)
    }

    /**
     * Fires when a drive ends and queues a fresh wait, unless the drive was cancelled.
     */
    private val scriptListener = object : ObjectEventListener<Any?> {
        fun onScriptEvent(value: Script.ScriptEvent) {
            if (value.script.cancelled) return
            startScript()
        }

        override fun onEvent(data: Any?) = onScriptEvent(data as Script.ScriptEvent)
    }

    constructor(view: LandscapeView) : super(view) {
        this.view = view
        setAnimationName("default")
        name = "tractor"
        assetName = "tractor"
        assetDir = "tractor"
        assetFiles = arrayOf("tractor.skel")
        setFlipState(2)
        scale = 0.17187499f
        turnSpeed = 1.0f
        walkSpeed = 600.0f
        stepLength = 1.0f
        idleSpeed = 1.0f
        backSpeed = 1.0f
    }

    /**
     * nextInt(2) yields 0 or 1, the two start types TractorScript accepts (left and right entry);
     * any other value makes it throw.
     */
    fun spawnAt(variant: Int = 0) {
        this.loadScript(soundManager.nextInt(2), variant)
    }

    /** Sends the tractor across now with the given variant (the debug key's drive). */
    fun drive(variant: Int) = spawnAt(variant)

    private fun loadScript(startType: Int, variant: Int) {
        loadThen { createScript(startType, variant, it) }
    }

    /**
     * Runs only after loadThen has loaded the skeleton, and attaches the finish listener before
     * the script is run.
     */
    private fun createScript(startType: Int, variant: Int, obj: SpineActor) {
        val script = TractorScript(obj, startType, variant)
        script.finishEvent.add(scriptListener)
        runScript(script)
    }

    private fun startScript() {
        if (isDisposed()) {
            return
        }
        // The wait is a random whole number from 240000 to 900000 inclusive, counted on the
        // engine's ticker.
        val script = DelayScript(soundManager.nextInt(DELAY_RANGE).toLong())
        script.ticker = view.context2.engine.ticker
        script.finishEvent.add(idleListener)
        runScript(script)
    }

    /**
     * Testing mode halts the cycle here. While the horse actor is idle the tractor does not drive
     * and only waits another round.
     */
    private fun tryStart() {
        if (isDisposed() || DebugFlags.isTesting) {
            return
        }
        if (landscape.horseActor.isIdle) {
            startScript()
        } else {
            spawnAt()
        }
    }

    /**
     * The entry point of the cycle: the first drive can come only after one full random wait.
     */
    fun start() {
        if (isDisposed()) {
            return
        }
        startScript()
    }

    companion object {
        private val DELAY_RANGE = IntRange(240000, 900000)
        private val SKIN_NAMES = arrayOf("default", "lights", "dirt_winter")
        private val LAYER_NAMES = arrayOf("Light_R", "light_line2", "Light_L", "light_line")

        fun getSkinNames(): Array<String> {
            return SKIN_NAMES
        }

        fun getLayerNames(): Array<String> {
            return LAYER_NAMES
        }

        private fun resolveLandscape(actor: TractorActor): VillageLifePart {
            return (actor.view.landscape as VillageLandscape).life
        }

        /**
         * Seeded with the current clock value, so the delays and sides differ from run to run.
         */
        private fun createSoundManager(): Random {
            return Random(Clock.now())
        }
    }
}
