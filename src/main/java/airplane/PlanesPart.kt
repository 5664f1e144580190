/*
 * Spawns and animates planes over the landscape once a sprite atlas has been loaded from the
 * landscape's planes directory. Two delay timers drive the spawning. The main timer picks a
 * take-off or an arrival at random, and the rare timer sends a smaller taxiing plane along the
 * ground. Every spawner goes through runWhenLoaded, so nothing appears until the preload callback
 * has set atlas. Each flight gets a script whose finish callback disposes the plane; take-off and
 * arrival finishes then restart the main timer, while the rare timer restarts itself on every
 * tick.
 */
package airplane

import debug.DebugFlags
import app.layers.WeightedPicker
import app.random.randomFloatBetween
import random.RandomSource
import app.task.SoundFactory
import app.task.SoundPool2
import app.time.DelayTimer
import app.time2.NameHashes
import graphics.math.Vec2
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.lib.mp.gl.actor.HorizontalClampScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import script.Script
import kotlin.math.floor

class PlanesPart(name: String?, path: String?) : LandscapePart(name, path) {
    /**
     * Counts main-timer spawn attempts since the last attach, and is reset to zero there.
     */
    private var launchCount = 0

    var planeController: SoundPool2? = null
        private set
    var atlas: SpriteTree? = null
        private set
    /**
     * Its delay is replaced by scheduleSpawnTimer before every start.
     */
    private val spawnTimer = DelayTimer(1000, 1)
    private val rareSpawnTimer = DelayTimer(1000, 1)
    /**
     * Holds taxiing planes, while takeOffLayer holds both departing and arriving planes.
     */
    private val taxiLayer = LandscapePart("taxi_mc")
    val takeOffLayer = LandscapePart("take_off")
    /**
     * When true, the next main-timer delay is 1000 ms instead of a random 5–20 s; onAttachShallow
     * sets it back to true.
     */
    private var firstSpawn = true

    init {
        addChild2(taxiLayer)
        addChild2(takeOffLayer)
    }

    private val spawnListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            spawnNextPlane()
        }
    }

    private val takeOffSpawner = object : Runnable {
        override fun run() {
            val plane = createPlane(parent = takeOffLayer)
            configureTakeOffPlane(plane)
        }
    }

    /**
     * The weights add up to 8.2, so fairAir2 at 0.2 has the smallest share relative to the 1.0
     * entries.
     */
    private val skinPicker = WeightedPicker(
        *arrayOf(
            1f to "elParaguas",
            0.5f to "blablaAir",
            1f to "repaJet",
            0.5f to "coronaAir",
            1f to "fairAir",
            0.2f to "fairAir2",
            0.5f to "oFloat",
            0.5f to "gotHigh",
            1f to "hotWings",
            1f to "untitled",
            1f to "airAsia"
        )
    )

    /**
     * Restarting the main timer only after the plane is disposed keeps timer-driven flights one
     * after another.
     */
    private val takeOffEndListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            val plane = (script as PlaneBehavior).plane
            plane.dispose()
            scheduleSpawnTimer()
        }
    }

    /**
     * Arrivals start half a plane-width off the left edge, mirrored, and well above the ground
     * line. With viewScale 1 and a random value of 0.5, y = 18 − (140 + 35) = −157. Boing1 moves
     * at 375 and the other planes at 350, both scaled by viewScale. A positive wind speed moves
     * the start to the right edge and reverses vx.
     */
    private val arrivalSpawner = object : Runnable {
        override fun run() {
            val plane = createPlane(parent = takeOffLayer)
            val actor = plane.actor
            val tailwind = hasTailwind()
            actor.setScaleX(-1f)
            actor.setWorldX(-actor.width / 2f)
            actor.setWorldY(18f - (140f + RandomSource.nextFloat() * 70f) * viewScale)
            actor.setFlipX(tailwind)
            actor.vx = if (plane.isBoing1) 375f * viewScale else 350f * viewScale
            actor.vy = 56f * viewScale
            if (tailwind) {
                actor.setWorldX(view.stageWidth().toFloat() + actor.width / 2f)
                actor.vx = -actor.vx
            }
            plane.applySkin()
            val landing = PlaneLanding(plane)
            landing.timer.setDelay(10)
            landing.setTargetX(-(actor.width / 2f) - 200f * viewScale)
            landing.setMaxX(view.stageWidth().toFloat() + actor.width / 2f)
            landing.setGroundY(18f * viewScale)
            landing.finishCallback = arrivalEndListener
            plane.setScript(landing)
        }
    }

    private val arrivalEndListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            val plane = (script as PlaneBehavior).plane
            plane.dispose()
            scheduleSpawnTimer()
        }
    }

    /**
     * About 60% of planes get a skin from skinPicker on a FantasyAerobus; the rest use one of
     * planeNames as is.
     */
    private fun createPlane(parent: LandscapePart): PlanePart {
        val plane = if (RandomSource.nextFloat() < 0.6) {
            val fantasySkin = skinPicker.pick() as String
            createPlaneWithSkin(parent, fantasySkin)
        } else {
            val randomIdx = RandomSource.nextFloat()
            // For values in [0, 1), scaling by 4 and flooring gives an index from 0 to 3, e.g. 0.8
            // × 4 = 3.2 gives index 3, Boing1.
            val planeA = planeNames[floor(randomIdx * planeNames.size.toFloat()).toInt()]
            val p = PlanePart(planeA)
            parent.addChild2(p)
            p
        }
        plane.refreshLights()
        return plane
    }

    /**
     * The rare timer reschedules itself even when runWhenLoaded skips the spawn because the atlas
     * is still null.
     */
    private val rareSpawnListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            runWhenLoaded(taxiSpawner)
            scheduleRareSpawnTimer()
        }
    }

    /**
     * Taxiing planes are drawn at 2/3 scale and pick a direction by coin flip, not by wind. With
     * viewScale 1, stageWidth 1000 and width 300, startX = −150 − 100 = −250 and endX = 1000 + 150
     * + 100 = 1250.
     */
    private val taxiSpawner = object : Runnable {
        override fun run() {
            val plane = createPlane(parent = taxiLayer)
            val actor = plane.actor
            actor.setScaleX(-2f / 3f)
            actor.setScaleY(2f / 3f)
            val tailwind = RandomSource.nextFloat() < 0.5f
            val margin = 100f * viewScale
            val clamp = HorizontalClampScript(actor)
            clamp.startX = -(actor.width / 2f) - margin
            clamp.endX = view.stageWidth().toFloat() + actor.width / 2f + margin
            clamp.stageWidth = view.stageWidth().toFloat()
            clamp.fadeDistance = margin
            actor.setWorldX(clamp.startX)
            actor.vx = 80f * viewScale
            if (tailwind) {
                actor.setWorldX(clamp.endX)
                actor.vx = -actor.vx
            }
            plane.applySkin()
            actor.setWorldY(5f * viewScale)
            actor.setFlipX(tailwind)
            plane.applySkin()
            // The plane is disposed without rescheduling, because rareSpawnListener already
            // restarted its timer.
            clamp.finishCallback = cleanupListener
            plane.setScript(clamp)
        }
    }

    private val cleanupListener = CleanupListener()

    /**
     * Waits 5000–20000 ms, or 1000 ms on the first call after attach, and stays idle while
     * disabled or either debug flag is set.
     */
    private fun scheduleSpawnTimer() {
        if (disabled) return
        if (DebugFlags.noTimers || DebugFlags.noSpawns) return
        var delay = randomFloatBetween(5000f, 20000f).toLong()
        if (firstSpawn) {
            firstSpawn = false
            delay = 1000
        }
        spawnTimer.setDelay(delay)
        spawnTimer.start()
    }

    private fun scheduleRareSpawnTimer() {
        if (disabled) return
        if (DebugFlags.noTimers) return
        // Only noTimers blocks this timer; noSpawns does not.
        val delay = randomFloatBetween(30000f, 120000f).toLong()
        rareSpawnTimer.setDelay(delay)
        rareSpawnTimer.start()
    }

    private fun spawnNextPlane() {
        launchCount++
        val half = RandomSource.nextFloat() < 0.5
        if (half) {
            runWhenLoaded(takeOffSpawner)
        } else {
            runWhenLoaded(arrivalSpawner)
        }
    }

    /**
     * The plane starts on the ground line with no vertical speed at 595 × viewScale, entering from
     * the side the wind favours. JetTakeoff is bounded half a plane-width beyond each stage edge
     * and aims for 400 × viewScale.
     */
    private fun configureTakeOffPlane(plane: PlanePart) {
        val actor = plane.actor
        val tailwind = hasTailwind()
        actor.setScaleX(-1f)
        actor.setWorldX(-actor.width / 2f)
        actor.setWorldY(18f * viewScale)
        actor.setFlipX(tailwind)
        actor.vx = 595f * viewScale
        actor.vy = 0f
        if (tailwind) {
            actor.setWorldX(view.stageWidth().toFloat() + actor.width / 2f)
            actor.vx = -actor.vx
        }
        plane.applySkin()
        val takeoff = JetTakeoff(plane)
        takeoff.timer.setDelay(10)
        takeoff.setMinX(-actor.width / 2)
        takeoff.setMaxX(view.stageWidth().toFloat() + actor.width / 2f)
        takeoff.setTargetY(400 * viewScale)
        takeoff.finishCallback = takeOffEndListener
        plane.setScript(takeoff)
    }

    /**
     * A positive wind speed makes planes enter from the right and fly leftwards, flipped.
     */
    private fun hasTailwind(): Boolean {
        val context = getContext2()
        return context.getWindSpeed() > 0f
    }

    /**
     * Throws IllegalStateException if the atlas is not loaded; the internal callers reach it only
     * through runWhenLoaded. The skin is added from the atlas under the actor's container and
     * named "skin".
     */
    fun createPlaneWithSkin(parent: LandscapePart, skinName: String): PlanePart {
        val plane = PlanePart("FantasyAerobus")
        parent.addChild2(plane)
        val outlineSkin = plane.actor.container
        var actor: rs.lib.mp.pixi.DisplayObject? = null
        val atlas0 = atlas
        if (atlas0 == null) throw kotlin.IllegalStateException("Required value was null.")
        actor = atlas0.addChildByKey(outlineSkin, skinName)

        val skinObject = actor as DisplayObjectContainer
        skinObject.name = "skin"

        val turbineHash = NameHashes.NameHasher.hash("turbine")
        var turbine: DisplayObject? = null
        for (child in skinObject.children) {
            if (child.nameHash == turbineHash) {
                turbine = child
                break
            }
        }

        // The skin's origin is taken to global coordinates before the turbine is moved up to the
        // outer container, then back into that container's space, so the turbine stays where it
        // was drawn.
        val global = Vec2()
        turbine?.localToGlobal(global, global)

        if (turbine != null) {
            outlineSkin.addChild(turbine)
            outlineSkin.globalToLocal(global, global)
            turbine.x = global.values[0]
            turbine.y = global.values[1]
            plane.setExtra(turbine)
        }


        // Mask tailLabel with tailPaint.
        val tailLabelHash = NameHashes.NameHasher.hash("tailLabel")
        var tailLabel: rs.lib.mp.pixi.DisplayObject? = null
        for (child in skinObject.children) {
            if (child.nameHash == tailLabelHash) {
                tailLabel = child
                break
            }
        }

        val tailPaintHash = NameHashes.NameHasher.hash("tailPaint")
        var tailPaint: rs.lib.mp.pixi.DisplayObject? = null
        for (child in skinObject.children) {
            if (child.nameHash == tailPaintHash) {
                tailPaint = child
                break
            }
        }

        // The mask is applied only when the skin has both children.
        if (tailLabel != null && tailPaint != null) {
            tailLabel.mask = tailPaint
        }

        return plane
    }

    /**
     * Spawns at once without checking the atlas, always as Aerobus1 and part-way along the runway
     * at 400 × viewScale. It lifts at a fly threshold of −400 toward 200 × viewScale, and its
     * finish restarts the main timer.
     */
    fun spawnTakeOffPlane() {
        val plane = PlanePart(planeNames[0])
        takeOffLayer.addChild2(plane)
        val actor = plane.actor
        actor.setScaleX(-1f)
        actor.setWorldX(400 * viewScale)
        actor.setWorldY(18f * viewScale)
        actor.vx = 595f * viewScale
        actor.vy = 0f
        val takeoff = JetTakeoff(plane)
        takeoff.setFlyThreshold(-400f)
        takeoff.timer.setDelay(10)
        takeoff.setMinX(-actor.width / 2)
        takeoff.setMaxX(view.stageWidth().toFloat() + actor.width / 2f)
        takeoff.setTargetY(200 * viewScale)
        takeoff.finishCallback = takeOffEndListener
        plane.setScript(takeoff)
    }

    /**
     * Does nothing until the atlas has loaded.
     */
    fun triggerArrival() {
        runWhenLoaded(arrivalSpawner)
    }

    fun triggerTakeOff() {
        runWhenLoaded(takeOffSpawner)
    }

    /**
     * Loads the sprite tree from the landscape's planes subdirectory, and atlas is set only when
     * the task finishes.
     */
    override fun createPreloadTask(): Task2 {
        val path = landscape.getDir() + "/planes"
        val pixiRenderer = landscape.getRenderer()
        val task = SpriteTreeDiskLoadTask(pixiRenderer, path, 4)
        task.onFinishCallback = Task2.FinishCallback { event ->
            val spriteTree = task.spriteTree
            atlas = spriteTree
        }
        return task
    }

    /**
     * Listeners are removed here because onAttachShallow adds them again on every attach.
     */
    override fun onDetach() {
        spawnTimer.tickEvent.removeListener(spawnListener)
        rareSpawnTimer.tickEvent.removeListener(rareSpawnListener)
        spawnTimer.stop()
        rareSpawnTimer.stop()
    }

    /**
     * Once atlas is null, every runWhenLoaded call is skipped.
     */
    override fun onDispose() {
        val sound = planeController
        sound?.dispose()
        planeController = null
        atlas?.dispose()
        atlas = null
    }

    override fun onInit() {
        planeController = SoundFactory.createSoundPool(renderSettings)
    }

    /**
     * Hiding mutes the sound pool and stops both timers. Showing restarts both with fresh random
     * delays rather than resuming them.
     */
    override fun onVisibleChanged(value: Boolean) {
        planeController?.setMuted(!value)
        if (!value) {
            spawnTimer.stop()
            rareSpawnTimer.stop()
            return
        }
        scheduleSpawnTimer()
        scheduleRareSpawnTimer()
    }

    override fun onStartShallow() {
    }

    /**
     * Timers start only while the landscape is playing; otherwise onVisibleChanged starts them
     * later.
     */
    override fun onAttachShallow() {
        firstSpawn = true
        launchCount = 0
        if (isLandscapePlaying()) {
            scheduleSpawnTimer()
            scheduleRareSpawnTimer()
        }
        spawnTimer.tickEvent.addListener(spawnListener)
        rareSpawnTimer.tickEvent.addListener(rareSpawnListener)
    }

    /**
     * The names q, w and e trigger an immediate take-off, arrival or taxi spawn; any other name,
     * including null, returns false.
     */
    override fun matchesName(name: String?) : Boolean {
        if (name == "q") {
            runWhenLoaded(takeOffSpawner)
            return true
        }
        if (name == "w") {
            runWhenLoaded(arrivalSpawner)
            return true
        }
        if (name == "e") {
            runWhenLoaded(taxiSpawner)
            return true
        }
        return false
    }

    companion object PlanesLayerCompanion {
        /**
         * While true, neither schedule method starts its timer.
         */
        private var disabled = false
        private val planeNames = arrayOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1")
    }

    /**
     * Runs the spawner only once the atlas exists and otherwise drops the request silently.
     */
    private fun runWhenLoaded(runnable: Runnable) {
        val atlas0 = atlas
        if (atlas0 == null) return
        runnable.run()
    }

    /**
     * Reaches the plane through the clamped actor's data, since HorizontalClampScript is not a
     * PlaneBehavior.
     */
    class CleanupListener : Script.Callback2 {
        override fun invoke(script: Script) {
            val clamp = script as HorizontalClampScript
            val plane = clamp.actor.data as PlanePart
            plane.dispose()
        }
    }
}
