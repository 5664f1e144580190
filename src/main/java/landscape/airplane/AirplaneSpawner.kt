/*
 * Spawns airplanes into a landscape part at random intervals and tracks them until they are
 * disposed. A DelayScript created in onInit fires delayListener, which spawns a plane and
 * schedules the next wait. The chain starts in onAttachShallow and keeps going until the script is
 * cancelled. Each plane gets a random height, distance and direction and sometimes a tilt, and its
 * scale is tied to its distance in the same way as its movement. disposedListener keeps the planes
 * list in step with disposals, which onDetach relies on when it disposes the remaining planes.
 */
package landscape.airplane

import collections.ListUtils
import kotlin.math.PI
import landscape.YoStage
import landscape2.LandscapePart
import app.util.DelayRange
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import script.DelayScript
import script.Script
import app.random.randomFloatBetween
import app.layers.RandomUtils.randomFloatInRange
import app.layers.RandomUtils.randomLongInRange
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class AirplaneSpawner : LandscapePart() {
    companion object {
        private val defaultDelayRange = DelayRange(5000f, 8 * 60000f)
    }

    @JvmField
    var spawnYRange = DelayRange(500f, 850f)
    /**
     * Picked for each plane; it sets both the plane's scale and its on-screen speed.
     */
    @JvmField
    var planeDistanceRange = DelayRange(400f, 2500f)
    @JvmField
    var planeSpeed = 1000f
    @JvmField
    var planeSpeedFactor = 0.5f
    @JvmField
    var planeColor = 0xc0ac89
    private var lastPlane: Airplane? = null
    private lateinit var delayScript: DelayScript
    private var delayRange: DelayRange = defaultDelayRange
    private val planes = ArrayList<LandscapeActor>()

    private val delayListener = object : ObjectEventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            // When the wait was cancelled, no plane is spawned and the chain stops.
            if (delayScript.cancelled) return
            spawnAirplane()
            scheduleNextSpawn()
        }
    }

    private fun scheduleNextSpawn() {
        // Cancels any running wait, so only one spawn chain ever runs.
        if (delayScript.running) delayScript.cancel()
        // Draws a fresh random delay each time from the current delayRange.
        val timeout = randomLongInRange(delayRange)
        delayScript.timeoutMs = timeout
        delayScript.start()
    }

    private val disposedListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val plane = value.actor as LandscapeActor
            // The listener unhooks itself from the plane once it fires.
            plane.onDisposed.remove(this)
            val i = ListUtils.indexOfItem(planes, plane)
            if (i == -1) {
                // Logs and leaves the list unchanged if the plane was never tracked.
                severe("plane not found")
                return
            }
            planes.removeAt(i)
        }
    }

    fun spawnAirplane() {
        // spawnYRange is in unscaled units and is multiplied by viewScale.
        val y = randomFloatInRange(spawnYRange) * viewScale
        val stage = YoStage.instance
        // The aircraft sprite tree must be loaded before a spawn, otherwise this throws.
        val symbol = stage.textureRepo.aircraftsTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        val textureMc = symbol.createDisplayObject("AirplaneMc")
        val mc = textureMc as DisplayObjectContainer
        val plane = Airplane(view, mc)
        plane.setColor(planeColor)
        plane.setSpeed(planeSpeed)
        plane.setSpeedFactor(planeSpeedFactor)
        plane.distanceMeters = randomFloatInRange(planeDistanceRange)
        // Scale uses the same speed/distance ratio as movement in Airplane.tick, times
        // speedFactor: speed 1000 at 2000 m with factor 0.5 gives 0.25.
        plane.setScale(plane.getSpeed() / plane.distanceMeters * plane.getSpeedFactor())
        plane.autoSizeAndHitArea()
        plane.setCurrentSpeed(viewScale * 0.07f)

        plane.setPitchRate(0.1308997f)
        plane.rotation = 0f
        val rand = RandomSource
        // 30% of planes get a tilt of up to 5 degrees either way.
        if (rand.nextDouble() < 0.3) {
            plane.rotation = (randomFloatBetween(-5f, 5f) * PI / 180.0).toFloat()
        }
        plane.direction = if (rand.nextDouble() < 0.5) 1 else 2

        // Starts half a width outside the edge opposite its travel: direction 2 moves right, so it
        // starts left of 0, while direction 1 starts past the right edge.
        plane.setWorldX(if (plane.direction == 2) -plane.getWidth() / 2f else view.getViewWidth() + plane.getWidth() / 2f)
        plane.setWorldY(y)
        val parent = container
        landscape.addChildByDistance(parent, plane, plane.distanceMeters)
        lastPlane = plane
        // Registered so that the list drops the plane when it is disposed.
        plane.onDisposed.add(disposedListener)
        planes.add(plane)
    }

    override fun onDetach() {
        if (delayScript.running) delayScript.cancel()
        val n = planes.size
        // Each dispose removes the plane from the list through disposedListener
        for (i in 0..<n) {
            // n is fixed up front while the list shrinks, and the current last plane is taken each
            // time.
            val plane = planes[planes.size - 1]
            plane.dispose()
        }
    }

    override fun onDispose() {
        delayScript.finishEvent.remove(delayListener)
    }

    /**
     * Must run before onAttachShallow, since delayScript is lateinit and scheduleNextSpawn uses
     * it.
     */
    override fun onInit() {
        val t = context.stage.ticker
        // scheduleNextSpawn replaces the 1000 ms timeout before each start.
        delayScript = DelayScript(1000)
        delayScript.ticker = t
        delayScript.finishEvent.add(delayListener)
        delayScript.isEnabled = true
    }

    override fun matchesName(name: String?): Boolean {
        // Lets a landscape trigger a plane at once by name; any other name returns false.
        return if (name == "spawnAirplane") {
            spawnAirplane()
            true
        } else {
            false
        }
    }

    override fun onAttachShallow() {
        // Starts the spawn chain, so the first plane comes after one random delay.
        scheduleNextSpawn()
    }

    /** The delay between two planes, ms (5 s to 8 min unless a landscape sets it). */
    var spawnDelayRange: DelayRange
        get() = delayRange
        set(value) {
            // Takes effect at the next scheduling; a wait that is already running keeps its
            // timeout.
            delayRange = value
        }
}
