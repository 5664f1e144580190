/*
 * Spawns and manages balloon actors inside a landscape area sized from the sky model. On attach it
 * sets up a shared projector, sizes areaRect, may spawn one balloon and arms a one-shot timer with
 * a random delay. Each timer tick spawns a balloon entering from the side the wind blows from,
 * then re-arms the timer while canSpawnBalloons still holds. balloonCount rises in createBalloon
 * and falls in a dispose listener, and it caps the "fiesta" burst. Sky size changes recompute the
 * area, and detaching removes both listeners.
 */
package app.landscape.balloon

import debug.DebugFlags
import app.util.DelayRange
import app.render.gl.Projection2
import kotlin.random.Random
import landscape.YoStage
import landscape2.LandscapePart
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import sky.SkyChanges
import app.time.DelayTimer
import app.layers.RandomUtils

class BalloonController(name: String, title: String) : LandscapePart(name, title) {
    /**
     * Live balloon count; startFiesta refuses to run while it is above 5.
     */
    private var balloonCount = 0
    /**
     * Set in onInit; createBalloon uses it, so onInit must run before any spawn.
     */
    private lateinit var balloonFactory: SignTinter
    private var currentBalloon: BalloonActor? = null
    /**
     * Range from which getWorldZ draws each balloon's depth.
     */
    var zRange = DelayRange(600f, 1200f)
    var spawnPointProvider = SpawnPointProvider(this)
    private val projector = Projection2()
    /**
     * restartTimer replaces this delay with a random one before every start.
     */
    private val fiestaTimer = DelayTimer(1000L, 1)
    private val skyModelListener: ObjectEventListener<DeltaEvent>
    private val timerListener: ObjectEventListener<DelayTimer>
    @set:JvmName("xOffsetValue")
    var xOffset: Float = Float.NaN

    val areaRect = Rect2(0f, 0f, 200f, 200f)

    /**
     * The height the balloons' area reaches down to (xOffset), in the parent's coordinates.
     */
    fun setAltitude(value: Float) {
        xOffset = value
    }

    /**
     * True only while the landscape plays, wind magnitude lies in [2, 15], nothing precipitates,
     * temperature is at least -15 and it is not dark; wind -3 passes, 1.5 fails.
     */
    private fun canSpawnBalloons(): Boolean {
        val v = context2.getWindSpeed()
        var ok: Boolean = isLandscapePlaying()
        ok = ok and !(Math.abs(v) < 2)
        ok = ok and !(Math.abs(v) > 15)
        ok = ok and !context2.momentModel.momentWeather.sky.precipitation.isPrecipitating()
        ok = ok and !(context2.momentModel.momentWeather.temperature.getValue() < -15)
        ok = ok and !context2.light.isDark()
        return ok
    }

    /**
     * Area is the sky size times its scale, mapped from landscape coordinates to global and then
     * into the parent container, with areaRect passed as the output target of the first
     * conversion.
     */
    private fun updateAreaRect() {
        val sky = view.getSkyModel()
        areaRect.setX(0f)
        areaRect.setY(0f)
        areaRect.setWidth(sky.getWidth() * sky.scale)
        areaRect.setHeight(sky.getHeight() * sky.scale)
        val globalRect = landscape.rectLocalToGlobal(areaRect, areaRect)
        val localRect = checkNotNull(parent).container.rectGlobalToLocal(globalRect, globalRect)
        val z = view.getHorizonY()
        // With horizon Y 300 and xOffset 420, the height grows by 120.
        if (!xOffset.isNaN()) {
            localRect.setHeight(localRect.getHeight() + (xOffset - z))
        }
    }

    /**
     * A single attempt with a 10% chance, run on attach.
     */
    private fun trySpawnBalloon() {
        if (context2.light.isDark() || !canSpawnBalloons()) return
        if (Random.nextFloat() < 0.1) {
            spawnBalloon(false)
        }
    }

    private fun createBalloon(): BalloonActor {
        // Throws if the shared sprite tree is not loaded yet.
        val lib = checkNotNull(YoStage.getInstance().textureRepo.landscapeShareTask.spriteTree)
        val displayObject = lib.createDisplayObject("YoBalloon") as DisplayObjectContainer
        balloonFactory.applyTint(displayObject)
        val balloon = BalloonActor(this, displayObject)
        // Paired with the decrement in balloonDisposeListener.
        balloonCount++
        balloon.onDisposed.addListenerNow(balloonDisposeListener)
        balloon.projector = projector
        balloon.autodispose = true
        balloon.isHeld = true
        balloon.followsAltitude = true
        return balloon
    }

    private fun spawnBalloonAt(x: Float, y: Float) {
        val balloon = createBalloon()
        balloon.setScreenX(x)
        balloon.setScreenY(y)
        balloon.setScale(viewScale)
        balloon.setWorldZ(getWorldZ())
        container.addChild(balloon)
        currentBalloon = balloon
    }

    /**
     * Horizontally centred in the area, at a random height.
     */
    private fun spawnBalloonInArea() {
        val maxWidth = areaRect.getWidth()
        spawnBalloonAt(
            areaRect.getX() + maxWidth / 2,
            areaRect.getY() + areaRect.getHeight() * Random.nextFloat()
        )
    }

    private fun spawnFiestaBalloon() {
        val balloon = createBalloon()
        balloon.isPinned = true
        val k = viewScale
        val v = 25
        val m = -15
        // Always negative: with viewScale 2 and a random value of 0.5 this gives (-15 - 12.5) * 2
        // = -55.
        balloon.vy = (m - v * Random.nextFloat()) * k
        balloon.setWorldZ(getWorldZ())
        balloon.setScreenX(spawnPointProvider.getSpawnX())
        // Start just below the bottom edge of the area
        balloon.setScreenY(areaRect.getY() + areaRect.getHeight() + balloon.getHeight() * balloon.dobScale)
        container.addChild(balloon)
    }

    private fun startFiesta() {
        if (!isAttached()) {
            return
        }
        if (balloonCount > 5) {
            rs.core.print("Fiesta skipped because there are more than 5 balloons")
            return
        }
        // Spawns 12 balloons.
        for (i in 0..11) {
            spawnFiestaBalloon()
        }
    }

    /**
     * Stops the timer when spawning conditions fail and leaves a running timer untouched.
     */
    private fun restartTimer() {
        if (!canSpawnBalloons()) {
            fiestaTimer.stop()
            return
        }
        if (fiestaTimer.isRunning()) return
        // Delay between 5 s and 2700 s, so 90.5 becomes 90500 ms.
        val value = RandomUtils.randomFloat(5f, 45f * 60)
        val delayMs = (value * 1000).toLong()
        fiestaTimer.delay = delayMs
        fiestaTimer.start()
    }

    private val balloonDisposeListener: ObjectEventListener<ActorEvent> = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val actor = value.actor as PhysicsActor
            // Each listener call unsubscribes itself, so a balloon is counted down once.
            actor.onDisposed.unsubscribe(this)
            balloonCount--
        }
    }

    override fun onDetach() {
        view.getSkyModel().eventDispatcher.unsubscribe(skyModelListener)
        fiestaTimer.tickEvent.unsubscribe(timerListener)
    }

    override fun onInit() {
        balloonFactory = SignTinter(context2)
    }

    /**
     * restartTimer re-arms the timer only if canSpawnBalloons holds.
     */
    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        if (!isVisible) {
            fiestaTimer.stop()
        }
        restartTimer()
    }

    /**
     * Debug commands; returns true only for the three names handled here.
     */
    override fun matchesName(name: String?): Boolean {
        when (name) {
            "spawnDebugBalloon" -> {
                spawnBalloonInArea()
                return true
            }
            "fiesta" -> {
                startFiesta()
                return true
            }
            "spawnBalloon" -> {
                spawnBalloon(false)
                return true
            }
            else -> return false
        }
    }

    fun getWorldZ(): Float = RandomUtils.randomFloatInRange(zRange)

    fun setXOffset(v: Float) {
        xOffset = v
        // While detached only the value is stored, and onAttachShallow recomputes the area.
        if (!attached) return
        updateAreaRect()
    }

    fun spawnBalloon(atLeft: Boolean) {
        val balloon = createBalloon()
        val x: Float
        if (atLeft) {
            // Enter from the side the wind blows from
            x = if (context2.getWindSpeed() < 0f) areaRect.getX() + areaRect.getWidth() + balloon.getWidth() * balloon.dobScale / 2 else areaRect.getX() - balloon.getWidth() * balloon.dobScale / 2
        } else {
            x = areaRect.getX() + Random.nextFloat() * areaRect.getWidth()
        }
        spawnBalloonAt(x, areaRect.getY() + areaRect.getHeight() * Random.nextFloat())
    }

    override fun onAttachShallow() {
        // Square projection of 1024 * viewScale, for example 512 x 512 at viewScale 0.5.
        val pw = (1024 * viewScale).toInt()
        val ph = pw
        projector.setAspectRatio(pw, ph, 500f)
        projector.scale = 400f
        projector.perspectiveEnabled = false
        projector.tiltEnabled = false
        val sky = view.getSkyModel()
        updateAreaRect()
        // With debug flags on, automatic spawning is skipped and only matchesName spawns.
        if (!DebugFlags.enabled) {
            trySpawnBalloon()
            restartTimer()
        }
        sky.eventDispatcher.addListenerNow(skyModelListener)
        fiestaTimer.tickEvent.addListenerNow(timerListener)
    }

    init {
        skyModelListener = object : ObjectEventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                val skyChanges = value.delta as SkyChanges
                // Only full or size changes move the area.
                if (skyChanges.all || skyChanges.sizeChanged) {
                    updateAreaRect()
                }
            }
        }
        timerListener = object : ObjectEventListener<DelayTimer> {
            override fun onEvent(value: DelayTimer) {
                if (!DebugFlags.enabled) {
                    spawnBalloon(true)
                }
                // Re-armed after every tick.
                restartTimer()
            }
        }
    }

    /**
     * Open so the horizontal spawn point can be overridden; by default it is a random x across the
     * area width.
     */
    open class SpawnPointProvider(private val host: BalloonController) {
        open fun getSpawnX(): Float {
            return host.areaRect.getX() + RandomUtils.randomFloat(0f, host.areaRect.getWidth())
        }
    }
}
