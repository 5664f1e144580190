/*
 * Sky layer that owns the airplanes. It spawns a random batch when the sky becomes visible or the
 * box is staged, adds more planes from a 60-second timer while active, and recolors them on air or
 * light changes. It removes them all during polar day or on disposal. Planes register themselves
 * on construction and unregister on dispose, and that list drives counting, recoloring and
 * pausing.
 */
package planes

import app.analytics.Logger
import app.util.DelayRange
import random.RandomSource
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import landscape.sky.ClassicSky
import landscape.sky.Sky
import landscape.sky.SkyPart
import sky.SkyChanges
import app.time.DelayTimer
import app.layers.RandomUtils

class PlaneBox(sky: Sky) : SkyPart(sky) {
    private var active6 = false
    private var pendingUpdate = false
    private val spawnTimer = DelayTimer(60 * 1000L)
    private val planes = ArrayList<Plane>()
    private val planeBounds = PlaneBounds(this)
    private val spawnListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            if (getStage() == null) {
                Logger.logException(IllegalStateException("getStage() is null"))
                return
            }
            // The spawn chance per tick is 1 while at most one plane is flying and 0.25 otherwise,
            // so with two planes about a quarter of ticks spawn one.
            val spawnProbability = computeDensityFactor()
            val r = RandomSource
            if (r.nextFloat() >= spawnProbability) return
            if (width.isNaN()) return
            val plane = createPlane()
        }

    }

    init {
        planeBounds.setAngle(DelayRange(2f, 5f))
    }

    val classicSky: ClassicSky
        get() = sky as ClassicSky
    val planeCount: Int
        get() = planes.size

    fun addPlane() {
        createPlane()
    }

    fun registerPlane(plane: Plane) {
        planes.add(plane)
    }

    fun unregisterPlane(plane: Plane) {
        val index = planes.indexOf(plane)
        if (index == -1) {
            severe("planeRemoved(), plane not found")
            return
        }
        planes.removeAt(index)
    }

    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyChanges
        val active6 = isSkyVisible()
        // Only a change in visibility acts here: hiding removes every plane, and showing defers
        // spawning to the next validation.
        if (this.active6 != active6) {
            this.active6 = active6
            if (!active6) {
                removeAllPlanes()
            } else {
                pendingUpdate = true
                scheduleUpdate()
            }
        }
        if (!active6) {
            return
        }
        // Recoloring needs a context delta that reports air, light or all changes.
        val mistDelta = delta.contextDelta ?: return
        if (mistDelta.allChanged || mistDelta.airChanged || mistDelta.lightChanged) {
            updatePlanes()
        }
    }

    private fun computeDensityFactor(): Float {
        var densityFactor = 0.25f
        val maxCount = 1
        if (planes.size <= maxCount) {
            densityFactor = 1f
        }
        return densityFactor
    }

    private fun spawnPlanes() {
        val r = RandomSource
        // 20% of the time nothing spawns; otherwise one plane spawns, or two with a 30% chance,
        // giving 0.2, 0.56 and 0.24. Each is seeked to a random progress so it appears mid-flight.
        if (r.nextFloat() < 0.2f) return
        var needSecondPlane = false
        if (r.nextFloat() < 0.3f) {
            needSecondPlane = true
        }
        val count = if (needSecondPlane) 2 else 1
        for (i in 0 until count) {
            val plane = createPlane()
            plane.seekProgress(r.nextFloat())
        }
    }

    private fun removeAllPlanes() {
        // Relies on Plane.dispose unregistering the plane, so index 0 is removed on each pass.
        while (planes.size != 0) {
            planes[0].dispose()
        }
    }

    private fun createPlane(): Plane {
        val plane = Plane(this)
        plane.setFlightBounds(planeBounds.computeBounds())

        val traceImage = plane.trace
        val r = RandomSource
        // The trace is resized before setScale, so the recomputed path includes its new 100–500
        // width. The scale ends up between 0.56 and 1.12, and the speed between 10 and 25 units
        // per second.
        traceImage.setSize(100 + r.nextFloat() * 400, traceImage.height)
        plane.setScale(RandomUtils.randomFloat(0.4f, 0.8f) * 1.4f)
        plane.setTravelSpeed(10 + r.nextFloat() * 15)
        plane.setActive(true)
        addChild(plane.container)
        return plane
    }

    private fun isSkyVisible(): Boolean {
        return !skyModel.isPolarDay()
    }

    private fun updatePlanes() {
        val count = planes.size
        for (i in 0 until count) {
            val plane = planes[i]
            plane.updateColors()
        }
    }

    override fun doDispose() {
        removeAllPlanes()
        spawnTimer.stop()
        super.doDispose()
    }

    override fun onActiveChanged(value: Boolean) {
        val count = planes.size
        for (i in 0 until count) {
            val plane = planes.get(i)
            plane.setActive(value)
        }
        if (value) {
            spawnTimer.start()
            spawnTimer.tickEvent.addListener(spawnListener)
        } else {
            spawnTimer.stop()
            spawnTimer.tickEvent.removeListener(spawnListener)
        }
    }

    override fun onOnStageChanged(value: Boolean) {
        if (!value) return
        // Staging starts over: planes are cleared, and a spawn is scheduled only if the sky is
        // visible.
        active6 = isSkyVisible()
        pendingUpdate = active6

        removeAllPlanes()
        scheduleUpdate()
        return
    }

    override fun onValidate() {
        if (pendingUpdate) {
            pendingUpdate = false
            if (active6) {
                spawnPlanes()
            }
        }
    }
}
