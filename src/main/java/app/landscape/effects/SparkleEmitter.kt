/*
 * Animates a pool of sparkle sprites held as children of this box, driven by a listener on the
 * renderer timeline's changed event. start subscribes and adds the first spark. Each tick advances
 * every spark's progress, kept in its data field as a fraction of sparkDuration, maps it to alpha
 * and scale, and moves finished sparks to a new random spot. New sparks are added one at a time,
 * spaced by spawnPeriod / maxSparks, until there are maxSparks. A startDelay other than -1 acts as
 * a total run time: sparks that cannot finish a full cycle in the time left are dropped, and stop
 * is called when it runs out.
 */
package app.landscape.effects

import app.time.TimelineController
import app.track.RsBox
import landscape.YoStage
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureDisplayObject
import landscape4.LandscapeContext
import kotlin.math.abs
import kotlin.random.Random

class SparkleEmitter(val landscapeContext: LandscapeContext): RsBox() {
    lateinit var ticker: TimelineController
    var running = false
    lateinit var sparkSymbol: String
    var sparkDuration = 3000L
    var spawnPeriod = 1000L
    var maxAlpha = 0.45f
    var maxSparks = 10
    var minScale = 3f
    var maxScale = 7f
    /**
     * -1 means the emitter runs until stop is called; start copies this value into remainingTime.
     */
    var startDelay = -1L
    var removeOnStop = true

    private var nextSpawnDelay = -1L
    private var remainingTime = -1L

    private val tickListener = ObjectEventListener<Long> {
        var dt = landscapeContext.renderer.timeline.currentTime
        // Caps the step at 100, so one tick can move a spark by at most 100 / sparkDuration of its
        // life.
        if (dt > 100) {
            dt = 100
        }
        var sparksToRemove: MutableList<DisplayObject>? = null
        for (spark in children) {
            var p = spark.data as Float
            p += dt.toFloat() / sparkDuration
            if (p > 1) {
                // A finished spark is removed rather than recycled when a full cycle no longer
                // fits, for example with 2000 left and a sparkDuration of 3000.
                if (remainingTime != -1L && remainingTime < sparkDuration) {
                    if (sparksToRemove == null) {
                        sparksToRemove = mutableListOf()
                    }
                    sparksToRemove.add(spark)
                    continue
                }
                positionSprite(spark as TextureDisplayObject)
                p = 0f
            }
            spark.data = p
            // Fade in during the first half of the lifetime, fade out during the second
            val factor = 1.0f - abs(p - .5f) * 2
            val alpha = factor * maxAlpha
            // Scale grows linearly over the lifetime, from 3 to 7 with the defaults.
            val scale = minScale + (maxScale - minScale) * p
            spark.scaleX = scale
            spark.scaleY = scale
            spark.alpha = alpha
        }

        sparksToRemove?.forEach {
            removeChild(it)
        }

        val addSpark = children.size < maxSparks
                    && (remainingTime == -1L || sparkDuration < remainingTime)
        if (addSpark) {
            if (nextSpawnDelay == -1L) {
                // With the defaults the gap between spawns is 1000 / 10 = 100.
                nextSpawnDelay = spawnPeriod / maxSparks
            }
            if (nextSpawnDelay != -1L) {
                nextSpawnDelay -= dt
                if (nextSpawnDelay < 0) {
                    nextSpawnDelay = -1L
                    addSpark()
                }
            }
        }

        if (remainingTime != -1L) {
            remainingTime -= dt
            if (remainingTime <= 0) {
                stop()
            }
        }
    }

    private fun positionSprite(sprite: TextureDisplayObject) {
        // With the pivot at the sprite's center, x ranges from half a sprite width to width minus
        // half a sprite width, which keeps the sprite horizontally inside the box.
        sprite.x = sprite.width / 2f + (width - sprite.width) * Random.nextFloat()
        sprite.y = height * Random.nextFloat()
    }

    private fun addSpark() {
        val sprite = (YoStage.instance.textureRepo.landscapeShareTask.spriteTree
            ?: throw IllegalStateException("Required value was null.")).createDisplayObject(sparkSymbol) as TextureDisplayObject
        sprite.color = 0xffffff;
        sprite.pivotX = sprite.width / 2f
        sprite.pivotY = sprite.width / 2f
        sprite.scaleX = scale
        sprite.scaleY = scale
        positionSprite(sprite)
        sprite.data = 0f
        sprite.alpha = 0f
        addChild(sprite)
        print("spark added, count=${children.size}")
    }

    fun stop() {
        running = false
        ticker.changed.removeListener(tickListener)
        // With removeOnStop set, the emitter detaches itself from its parent.
        if (removeOnStop) {
            parent?.removeChild(this)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Leaving the stage stops a running emitter, so the timeline listener is removed.
        if (running) {
            stop()
        }
    }

    fun start() {
        running = true
        remainingTime = startDelay
        // start requires the emitter to already be on a stage.
        if (stage == null) throw IllegalStateException("Required value was null.")
        ticker = landscapeContext.renderer.timeline
        ticker.changed.addListener(tickListener)
        if (children.size < maxSparks) {
            addSpark()
        }
    }
}
