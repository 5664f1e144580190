/*
 * Starts CloudAnimation overlays on clouds supplied by a CloudHost, using atlas frames; the atlas
 * must be assigned before any spawn. spawnCloudIfNeeded starts one overlay at once, on a random
 * in-view free cloud or else on the host's first cloud. scheduleSpawns queues delayed spawns
 * across the free clouds through the host's thread controller. Every path ends in spawnCloud,
 * which skips clouds that already hold an animation, so a queued spawn for a cloud animated in the
 * meantime does nothing.
 */
package app.clouds

import app.layers.RandomIndexPicker
import app.layers.RandomUtils
import random.RandomSource
import kotlin.math.abs
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas

class CloudManager(private val host: CloudHost) {

    lateinit var atlas: TextureAtlas

    fun dispose() {
    }

    fun spawnCloud(cloud: Cloud, i: Int) {
        if (cloud.animation != null) return
        var spriteIndex = i
        // -1 asks for a random sprite index between 0 and spriteNames.size - 1. The same index
        // then picks the clip frame, so the collected atlas regions must cover that range.
        if (i == -1) {
            spriteIndex = RandomUtils.randomInt(
                0,
                spriteNames.size - 1
            )
        }

        val frames = atlas.collectRegions("amelie")
        val movie = MovieClip(frames)
        // The clip stays hidden until the fade-in in CloudAnimation makes it visible.
        movie.visible = false
        movie.gotoFrame(spriteIndex)
        val animation = CloudAnimation(
            cloud,
            movie
        )
        cloud.addChild(animation)
        val image = cloud.image
        val clipFrame = animation.clipSet.frames[spriteIndex]
        animation.scaleX = image.width / clipFrame.frame.width
        animation.scaleY = image.height / clipFrame.frame.height

        if (RandomSource.instance.next() < 0.5) {
            animation.setFlipX(true)
        }
        cloud.animation = animation
    }

    fun spawnCloudIfNeeded() {
        var cloud = pickFreeCloud()
        if (cloud == null) {
            val list = host.clouds()
            if (list.size == 0) {
                return
            }
            cloud = list[0]
            if (cloud.animation != null) {
                return
            }
        }
        spawnCloud(cloud, -1)
    }

    fun scheduleSpawns() {
        val list = host.clouds()
        var offset = spriteNames.size
        val picker = RandomIndexPicker(spriteNames.size, 3)
        for (i in list.indices) {
            val cloud = list[i]
            if (cloud.animation != null) {
                offset++
                continue
            }

            // offset starts at the sprite count and grows with each animated cloud, so at most
            // that many free clouds get a spawn.
            if (i == offset) {
                return
            }
            // Spawns are spaced 400 apart by list index. With five sprites and eight clouds of
            // which only cloud 1 is animated, offset becomes 6. Clouds 0, 2, 3, 4 and 5 are then
            // queued at delays 0, 800, 1200, 1600 and 2000, and the loop stops at index 6.
            scheduleSpawn(cloud, i.toLong() * 400, picker.next())
        }
    }

    private fun pickFreeCloud(): Cloud? {
        val height = host.height
        val width = host.width

        val seen = ArrayList<Cloud>()

        // choose a cloud without animation that is in view, depending on its direction and speed
        val clouds = host.clouds()
        for (i in 0 until clouds.size) {
            val cloud = clouds[i]
            val speed = cloud.speed
            val image = cloud.image
            val x1 = cloud.x
            val y1 = cloud.y
            val cloudWidth = image.width
            val cloudHeight = image.height
            val x2 = x1 + cloudWidth
            // A slow cloud (speed under 15 either way) must lie fully on screen, shifted one cloud
            // width right when it moves left. A faster cloud qualifies only in the left half when
            // it moves right and only in the right half when it moves left. For width 1000, cloud
            // width 200 and speed 20, x1 must fall between -200 and 300.
            val inView = if (abs(speed) < 15f) {
                if (speed >= 0f) {
                    x1 > 0f && x2 < width
                } else {
                    x1 > cloudWidth && x2 < cloudWidth + width
                }
            } else {
                if (speed >= 0f) {
                    x1 > -cloudWidth && x2 < width / 2
                } else {
                    x1 > width / 2 && x2 < cloudWidth + width
                }
            }
            // Clouds with y below -(height + cloudHeight / 4) are skipped.
            if (!(y1 < -height - cloudHeight / 4) && inView && cloud.animation == null) {
                seen.add(cloud)
            }
        }

        if (seen.size != 0) {
            return seen[(RandomSource.instance.next() * seen.size).toInt()]
        }
        return null
    }

    private fun scheduleSpawn(cloud: Cloud, delay: Long, randomIndex: Int) {
        host.threadController.enqueueDelayed({ spawnCloud(cloud, randomIndex) }, delay)
    }

    companion object {
        private val spriteNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
    }
}
