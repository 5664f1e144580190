/*
 * Spawns heart sprites in the Man's container, floats them upward while they grow, and fades and
 * removes each one once it passes a height limit. scheduleStart calls start at once if the body
 * already has an armature; otherwise it registers the stored callback on the body's onReady. start
 * sets the base height, marks the emitter active and spawns the first heart. update must run every
 * frame: it does nothing until start has run, then moves and scales all hearts and spawns another
 * each time 1500 units of dt have passed. dispose drops the pending callback and every heart.
 */
package app.creature

import app.layers.RandomUtils
import landscape.YoStage
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureDisplayObject

class HeartEmitter(man: Man) {
    private val manager: Man
    private val hearts: ArrayList<DisplayObject> = ArrayList()
    private var baseY = 0f
    private var spawnTimer = -1f
    private var riseSpeed = 1f
    private var growRate = 1f
    private var active = false
    private val callback: () -> Unit

    init {
        manager = man
        // Rise per unit of dt. At scale 1 a heart starts at y -34 and reaches endY at -70 after 36
        // / 0.015 = 2400 units, then fades out over another 20 / 0.015 ≈ 1333.
        riseSpeed = man.getLandscapeVectorScale() * 0.01f * 1.5f
        growRate = 0.00005f
        // Kept in a field so that dispose can remove the same lambda instance from onReady.
        callback = { start() }
    }

    private fun start() {
        baseY = -30 * manager.getLandscapeVectorScale()
        active = true
        resetSpawnTimer()
        spawnHeart()
    }

    private fun resetSpawnTimer() {
        spawnTimer = 1500f
    }

    private fun spawnHeart() {
        val scale = manager.getLandscapeVectorScale()
        val stage = YoStage.getInstance()
        val spriteTree = checkNotNull(stage.textureRepo.landscapeShareTask.spriteTree)
        val heart = spriteTree.createDisplayObject("Heart") as TextureDisplayObject
        heart.pivotX = heart.width / 2f
        val s = 0.8f * scale
        heart.scaleX = s
        heart.scaleY = s
        manager.getContainer().addChild(heart)
        hearts.add(heart)
        heart.alpha = RandomUtils.randomFloat(0.5f, 1f)
        heart.x = RandomUtils.randomFloat(-4f, 4f) * scale
        heart.y = baseY - 4 * scale
    }

    fun scheduleStart() {
        val armatureProvider = manager.body
        if (armatureProvider.getArmatureOrNull() != null) {
            start()
        } else {
            armatureProvider.onReady.add(callback)
        }
    }

    fun update(dt: Long) {
        if (!active) return
        val scale = manager.getLandscapeVectorScale()
        var i = 0
        var count = hearts.size
        while (i < count) {
            val heart = hearts[i]
            heart.y -= riseSpeed * dt
            val s = heart.getScaleX() + growRate * dt
            heart.scaleX = s
            heart.scaleY = s
            // Above endY, alpha is capped by the share of the 20·scale fade band still left. At
            // scale 1, a heart 10 above endY gets at most (20 - 10) / 20 = 0.5, and one more than
            // 20 above goes negative and is removed.
            val endY = baseY - 40 * scale
            var alpha: Float = heart.alpha
            if (heart.y < endY) {
                val fade = 20 * scale
                alpha = minOf(alpha, (fade - (endY - heart.y)) / fade)
            }
            if (alpha < 0f) {
                hearts.removeAt(i)
                // Shrinking count and stepping i back keeps the following heart, which has shifted
                // into slot i, from being skipped.
                count--
                i--
                manager.getContainer().removeChild(heart)
                alpha = 0f
            }
            heart.alpha = alpha
            i++
        }
        if (spawnTimer != -1f) {
            spawnTimer -= dt
            if (spawnTimer < 0f) {
                spawnHeart()
                spawnTimer = -1f
                resetSpawnTimer()
            }
        }
    }

    /**
     * Removing the callback keeps a start that is still waiting on onReady from reactivating the
     * emitter after disposal.
     */
    fun dispose() {
        manager.body.onReady.remove(callback)
        active = false
        for (heart in hearts) {
            manager.getContainer().removeChild(heart)
        }
        hearts.clear()
    }
}
