/*
 * Moves a pivot rectangle, 100 by 100 scaled by vectorScale, between random points inside the
 * area's outline while each sheep wanders inside that rectangle. Construction subscribes to
 * landscape context changes and renderer ticks. actorFactory, vectorScale and projector must be
 * set before populate, which may run once. It places the rectangle, creates and places the sheep,
 * darkens one of them, starts the first step and applies the light. Each tick moves the rectangle
 * toward its target at a constant speed; light and weather changes re-tint every sheep. dispose
 * disposes the sheep and removes both listeners.
 */
package yo.lib.gl.effect.sheep

import app.render.gl.Projection2
import random.RandomSource
import landscape4.UpdateDelta
import graphics.math.Vec2
import util.Interpolation
import landscape2.Landscape
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import color.ColorTransforms
import kotlin.math.sqrt

class SheepFlock(
    val landscape: Landscape,
    val container: DisplayObjectContainer,
    val area: SheepArea,
) {
    /**
     * Must be set before populate, which calls it once per sheep.
     */
    lateinit var actorFactory: ActorFactory
    private val sheeps: MutableList<Sheep> = ArrayList()
    private var speed = 0f
    private var stepDx = 0f
    private var stepDy = 0f
    private var stepLength = 0f
    private var stepProgress = 0f
    private val lightVector = ColorTransforms.create()
    /**
     * Read by each Sheep when it picks its next target, so the sheep follow the rectangle as it
     * moves.
     */
    val pivotRect = Rect2()

    /**
     * Scales the outline coordinates, the rectangle size and the speeds; sampled points are
     * divided by it again before the polygon test.
     */
    var vectorScale = 1f
    var projector: Projection2? = null
    private val targetPoint = Vec2()

    interface ActorFactory {
        fun create(): Sheep
    }

    private fun createActor(): Sheep {
        return this.actorFactory.create()
    }

    private fun onStepFinish() {
        this.speed = 0f
        this.stepProgress = 0f
        this.stepLength = 0f
        startNextStep()
    }

    private fun reflectLight() {
        // The light is computed at the depth of the rectangle's vertical centre.
        val deltaY = this.pivotRect.y + this.pivotRect.height / 2
        val deltaZ = this.projector?.computeDepth(deltaY) ?: throw IllegalStateException("Required value was null.")
        val landscapeContext = this.landscape.context

        landscapeContext.updateColorTransform(this.lightVector, deltaZ)
        // Maps temperature from -5..2 onto 0..1 as snowiness for the sheep.
        val snowiness = Interpolation.map(landscapeContext.weather.temperature.value.toFloat(), -5f, 2f, 0f, 1f)
        for (sheep in this.sheeps) {
            sheep.updateLight(this.lightVector, snowiness)
        }
    }

    private val onLandscapeContextChange = ObjectEventListener<Any?> { event ->
        val delta = (event as DeltaEvent).delta as UpdateDelta
        // Only full updates or light updates trigger re-tinting.
        if (delta.all || delta.light) {
            reflectLight()
        }
    }

    private val tick = ObjectEventListener<Any?> {
        val length = this.landscape.context.renderer.ticker.deltaMs
        val step = this.speed * length
        // vlen is the fraction of the step covered this frame. With stepDx 30, stepDy 40 (length
        // 50), speed 0.001 and 16 ms, step = 0.016 and vlen = 0.00032, so x moves by 0.0096 and y
        // by 0.0128.
        val vlen = step / this.stepLength
        this.stepProgress += step
        // Arrival ends the step without moving the rectangle on this frame.
        if (this.stepProgress > this.stepLength) {
            onStepFinish()
            return@ObjectEventListener
        }
        this.pivotRect.x += this.stepDx * vlen
        this.pivotRect.y += vlen * this.stepDy
    }

    init {
        landscape.context.onChange.add(this.onLandscapeContextChange)
        landscape.context.renderer.ticker.onTick.add(this.tick)
    }

    private fun startNextStep() {
        val startX = this.pivotRect.x
        val startY = this.pivotRect.y
        val width = this.pivotRect.width
        val height = this.pivotRect.height
        // The offset is measured from the rectangle's centre, so moving x and y by that offset
        // carries the centre onto the target.
        val centerX = startX + width / 2
        val centerY = startY + height / 2
        val point = randomisePointInsideArea(null)
        this.targetPoint.values[0] = point.values[0]
        this.targetPoint.values[1] = point.values[1]
        // The flock always moves at 0.001 per ms times vectorScale.
        this.speed = this.vectorScale * 0.001f

        this.stepDx = this.targetPoint.values[0] - centerX
        this.stepDy = this.targetPoint.values[1] - centerY
        this.stepLength = sqrt(this.stepDx * this.stepDx + this.stepDy * this.stepDy)
        this.stepProgress = 0f
    }

    fun dispose() {
        for (sheep in this.sheeps) {
            sheep.dispose()
        }
        this.sheeps.clear()
        this.landscape.context.onChange.remove(this.onLandscapeContextChange)
        this.landscape.context.renderer.ticker.onTick.remove(this.tick)
    }

    fun populate(count: Int) {
        // count must be at least 1, because one sheep is later indexed for the dark colour.
        if (this.sheeps.size != 0) throw Error("Sheep.populate() called for the second time")
        val point = randomisePointInsideArea(null)
        this.pivotRect.width = 100f * this.vectorScale
        this.pivotRect.height = 100f * this.vectorScale
        // Centres the rectangle on a random point in the whole area.
        this.pivotRect.x = point.values[0] - this.pivotRect.width / 2
        this.pivotRect.y = point.values[1] - this.pivotRect.height / 2
        for (i in 0 until count) {
            val sheep = createActor()
            this.container.addChild(sheep)
            this.sheeps.add(sheep)
            val point = randomisePointInsideArea(this.pivotRect)
            sheep.setScreenX(point.values[0])
            val projector = sheep.projector ?: throw IllegalStateException("Required value was null.")
            // The sampled y is a screen position, turned into world depth through the sheep's own
            // projector.
            sheep.worldZ = projector.computeDepth(point.values[1])
            sheep.updateZOrder()
            sheep.start()
        }
        val i = (sheeps.size * RandomSource.nextFloat()).toInt()
        sheeps[i].color = 0x555555

        startNextStep()
        reflectLight()
    }

    /**
     * Rejection sampling: up to 10 random points in bounds are tried against the outline, or in
     * the outline's bounds scaled by vectorScale when bounds is null. Example: vectorScale 2 and
     * an outline spanning x 10..60 give sample x in 20..120, tested at 10..60.
     */
    fun randomisePointInsideArea(bounds: Rect2?): Vec2 {
        val outlineBounds = this.area.outline.getBounds()
        val rect = bounds ?: run {
            val r = Rect2()
            val r2 = outlineBounds ?: throw IllegalStateException("Required value was null.")
            r.x = r2.x * this.vectorScale
            r.y = r2.y * this.vectorScale
            r.width = r2.width * this.vectorScale
            r.height = r2.height * this.vectorScale
            r
        }
        val point = Vec2()
        var i = 0
        while (i < 10) {
            var x = rect.x + rect.width * RandomSource.nextFloat()
            point.values[0] = x
            x = rect.y + rect.height * RandomSource.nextFloat()
            point.values[1] = x
            if (this.area.outline.contains((point.values[0] / this.vectorScale).toDouble(), (point.values[1] / this.vectorScale).toDouble())) break
            i++
        }
        // i reaches 10 only when no sample fell inside, and then the rectangle's centre is
        // returned unchecked.
        if (i == 10) {
            point.values[0] = rect.x + rect.width / 2
            point.values[1] = rect.y + rect.height / 2
        }
        return point
    }
}
