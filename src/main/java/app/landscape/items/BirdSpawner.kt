package app.landscape.items

import app.layers.RandomUtils
import app.task.SoundFactory
import app.time.DelayTimer
import birds.Bird
import birds.BirdScene
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.ColorBox

/**
 * Sends small flocks of birds across the landscape while it plays. The birds fly in the spawner's
 * own container, placed in the parent's container after the anchor named [anchor]; a flock starts
 * at the left or right screen edge and flies at [speedX] (pixels per second of the view's vector
 * scale) to the other one, rising or sinking at [speedY]. Each bird gets a depth from 0 to
 * [depth], which its calls are mixed by.
 */
class BirdSpawner(depth: Float, path: String, anchor: String) : LandscapePart(path, anchor) {
    private val scene = BirdScene(depth)
    private val birds = ArrayList<Bird>()
    private val spawnTimer = DelayTimer(1000, 1)
    private val frameTimer = DelayTimer(FRAME_MS)
    private var speedX = 100f
    private var speedY = 0f

    /** "crow", "seagull" and so on: what the birds look and sound like. */
    var birdKind = "crow"

    var birdName: String
        get() = birdKind
        set(value) {
            birdKind = value
        }

    var birdType: String
        get() = birdKind
        set(value) {
            birdKind = value
        }

    private val spawnListener = ObjectEventListener<Any?> {
        spawnFlock()
        scheduleSpawn()
    }

    private val frameListener = ObjectEventListener<Any?> {
        updateBirds(FRAME_MS)
    }

    fun setSpeedX(value: Float) {
        speedX = value
    }

    fun setSpeedY(value: Float) {
        speedY = value
    }

    override fun onInit() {
        scene.soundPool = SoundFactory.createSoundPool(renderSettings)
    }

    override fun onDispose() {
        scene.soundPool?.dispose()
        scene.soundPool = null
    }

    override fun onAttachShallow() {
        spawnTimer.tickEvent.addListener(spawnListener)
        frameTimer.tickEvent.addListener(frameListener)
        updatePlay()
    }

    override fun onDetach() {
        spawnTimer.tickEvent.removeListener(spawnListener)
        frameTimer.tickEvent.removeListener(frameListener)
        spawnTimer.stop()
        frameTimer.stop()
        removeAllBirds()
    }

    override fun onVisibleChanged(value: Boolean) {
        updatePlay()
    }

    private fun updatePlay() {
        if (!attached) return
        val play = isLandscapePlaying()
        if (!play) {
            spawnTimer.stop()
            frameTimer.stop()
            return
        }
        if (!frameTimer.isRunning()) frameTimer.start()
        if (!spawnTimer.isRunning()) scheduleSpawn()
    }

    private fun scheduleSpawn() {
        // A flock comes every 10 to 60 seconds.
        spawnTimer.setDelay((RandomUtils.interpolate(10f, 60f) * 1000).toLong())
        spawnTimer.cancel()
        spawnTimer.start()
    }

    private fun spawnFlock() {
        val container = getContainer()
        val left = getSideX(1)
        val right = getSideX(2)
        scene.width = right - left
        val vectorScale = getVectorScale()
        val height = view.landHeight.toFloat()
        // With no horizontal speed the flock rises (or sinks) from a random place between the
        // edges; otherwise it enters at the edge it flies away from.
        val fromLeft = RandomUtils.interpolate(0f, 1f) < 0.5f
        val startX = when {
            speedX == 0f -> RandomUtils.interpolate(left, right)
            fromLeft -> left
            else -> right
        }
        val startY = if (speedY < 0f) height * 0.6f else RandomUtils.interpolate(0.15f, 0.45f) * height
        val count = 1 + (RandomUtils.interpolate(0f, 1f) * 5).toInt().coerceAtMost(4)
        for (i in 0 until count) {
            val body = ColorBox()
            val size = 6f * vectorScale
            body.setSize(size, size / 2f)
            for (v in 0 until 4) body.setVertexColor(v, if (birdKind == "seagull") 0xf0f0f0 else 0x202020)
            val bird = Bird(birdKind, scene, body)
            // The flock keeps loose: each bird starts a little behind and beside the first one.
            bird.position.x = startX + (if (fromLeft) -1 else 1) * i * 20f * vectorScale
            bird.position.y = startY + RandomUtils.interpolate(-15f, 15f) * vectorScale
            bird.position.z = RandomUtils.interpolate(0f, scene.scale)
            bird.velocity.x = (if (fromLeft) 1 else -1) * speedX * vectorScale
            bird.velocity.y = speedY * vectorScale
            container.addChild(body)
            bird.update(0)
            bird.sounds.resetInterval()
            birds.add(bird)
        }
    }

    private fun updateBirds(dt: Long) {
        if (birds.isEmpty()) return
        val left = getSideX(1)
        val right = getSideX(2)
        val margin = 40f * getVectorScale()
        val gone = ArrayList<Bird>()
        for (bird in birds) {
            bird.update(dt)
            val p = bird.position
            if (p.x < left - margin * 6 || p.x > right + margin * 6 || p.y < -margin || p.y > view.landHeight + margin) {
                gone.add(bird)
            }
        }
        for (bird in gone) removeBird(bird)
    }

    private fun removeBird(bird: Bird) {
        birds.remove(bird)
        bird.displayObject.parent?.removeChild(bird.displayObject)
    }

    private fun removeAllBirds() {
        for (bird in ArrayList(birds)) removeBird(bird)
    }

    companion object {
        private const val FRAME_MS = 33L
    }
}
