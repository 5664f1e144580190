/*
 * Keeps a field of Cloud sprites inside an inner container, with cloud counts set by a top and a
 * bottom density per area. Setters record changes through the dirty flags and call invalidate.
 * validateContent then rebalances the counts, updates the alpha of the fading clouds and reapplies
 * the shared color transform. Fading clouds make up the gap between the two counts, so cloudAlpha
 * blends the field between the two densities. tick moves every active cloud with the wind, scaled
 * by perspective, and wraps it across the width.
 */
package app.clouds

import app.analytics.Logger
import app.track.RsBox
import color.ColorTransforms
import debug.DebugFlags
import app.util.DelayRange
import app.layers.RandomIndexPicker
import rs.lib.mp.pixi.FloatMath
import random.RandomSource
import rs.core.severe
import rs.lib.mp.pixi.TextureAtlas
import app.time.TimeFormat
import kotlin.math.max
import kotlin.math.min

class CloudHost(
    private val atlas: TextureAtlas,
    private val textureNamePrefix: String,
    seed: Int
) : RsBox() {

    companion object {
        /**
         * Cloud area for single cloud, used to control density
         */
        private const val CLOUD_AREA = 20000f
    }

    private val activeClouds = ArrayList<Cloud>()
    /**
     * Holds every cloud created so far. Its first activeClouds.size entries are exactly the active
     * clouds, and takeFromPool and removeCloud keep this true by index.
     */
    private val cloudPool = ArrayList<Cloud>()

    /**
     * Alpha of the fading clouds
     */
    private var cloudAlpha = 1f

    /**
     * Clouds whose alpha follows [cloudAlpha].
     * A cloud is dropped from this list once its alpha is 1.
     */
    private val fadingClouds = ArrayList<Cloud>()
    /**
     * The setters accept densities only in 0..1.5. countForDensity turns a density into a count by
     * area.
     */
    private var topDensity = 0.5f
    private var bottomDensity = 0.5f

    /**
     * Pixels per second at scale 1. A negative value moves clouds left.
     */
    private var windSpeed = -12f
    /**
     * Numerator of scaleForPseudoZ, set to value * factor by setPerspective.
     */
    private var perspectiveScale = 1f

    /**
     * Extra height added to the cloud container
     */
    private val extraHeight = 400f

    /**
     * Range of cloud pseudo z. The bigger z, the smaller the cloud.
     */
    private var zRange = DelayRange(1000f, 20000f)

    private val cloudsTransform = ColorTransforms.create()

    private val random = RandomIndexPicker(seed, seed, seed)

    private val helper: CloudManager
    private val container = RsBox()

    private var topMargin = 0f
    private var bottomMargin = 0f

    /**
     * Computed at last [rebalanceClouds] call
     */
    private var topCount = 0
    private var bottomCount = 0

    private var initialized = false
    /**
     * These flags read false while work is pending. Setters clear them, and validateContent sets
     * them back to true after the matching update.
     */
    private var alphaDirty = false
    private var layoutDirty = false
    private var colorDirty = false
    /**
     * Adds cloud to the container and to the active clouds
     */
    private fun addCloud(cloud: Cloud) {
        container.addChild(cloud)
        activeClouds.add(cloud)
    }

    /**
     * Adds or removes clouds according to top and bottom density.
     */
    private fun rebalanceClouds() {
        // Each group's height is the container height minus that group's own margin.
        val cloudHeight = container.height - topMargin
        val topCount = countForDensity(topDensity, cloudHeight)
        val bottomCloudHeight = container.height - bottomMargin
        val bottomCount = countForDensity(bottomDensity, bottomCloudHeight)
        // When both counts are unchanged the clouds stay as they are, so repeated validation does
        // not reshuffle them.
        if (this.topCount == topCount && this.bottomCount == bottomCount) return
        this.topCount = topCount
        this.bottomCount = bottomCount
        val totalCount = max(topCount, bottomCount)
        val minCount = min(topCount, bottomCount)
        // Fading clouds exist only for the denser group and show or hide by alpha. For example,
        // top 52 and bottom 5 give 52 clouds, 47 of them fading.
        val fadingCount = totalCount - minCount
        var n = fadingClouds.size
        var index = 0
        // Removing a fading cloud shifts the next element into the same slot, so index is stepped
        // back to avoid skipping it.
        while (index < n) {
            // drop clouds that finished fading
            val cloud = checkNotNull(fadingClouds[index])
            if (!activeClouds.contains(cloud)) throw IllegalStateException("cloud is missing in myClouds")
            if (cloud.alpha == 1f) {
                fadingClouds.removeAt(index)
                index--
                n--
            }
            index++
        }
        // remove surplus clouds, fading ones first
        var removeCount = max(0, activeClouds.size - totalCount)
        // Fading clouds are taken from the end of their list, and each removed one has its alpha
        // reset to 1.
        for (i in 0 until fadingClouds.size) {
            if (removeCount == 0) break
            val cloud = checkNotNull(fadingClouds.removeAt(fadingClouds.size - 1))
            if (!activeClouds.contains(cloud)) throw RuntimeException("cloud is missing in myClouds")
            removeCloud(cloud)
            removeCount--
            cloud.alpha = 1f
        }
        if (removeCount > activeClouds.size) {
            throw RuntimeException("Unexpected removeCount=$removeCount, myClouds.size()=${activeClouds.size}")
        }
        // Any surplus left after that is removed from the end of activeClouds.
        for (i in 0 until removeCount) {
            removeCloud(activeClouds[activeClouds.size - 1])
        }

        // New clouds start below the margin of whichever group has more clouds.
        val cloudTop = if (this.topCount > this.bottomCount) topMargin else bottomMargin
        if (totalCount > activeClouds.size) {
            // add missing clouds at random positions
            val clearClouds: Int = totalCount - activeClouds.size
            for (i in 0 until clearClouds) {
                val cloud = obtainCloud()
                addCloud(cloud)
                // random x across the field width, the cloud may stick out on either side
                val x = -cloud.width + (width + 2 * cloud.width) * RandomSource.nextFloat() - width / 2
                // y lies between -cloudTop - cloud.height and -container.height.
                val y = -cloudTop - cloud.height - (container.height - cloudTop - cloud.height) * RandomSource.nextFloat()
                cloud.x = x
                cloud.y = y
                if (fadingClouds.size < fadingCount) {
                    // new clouds join the fading clouds first
                    fadingClouds.add(cloud)
                }
            }
        }
        // Missing fading clouds are taken from the active clouds, scanning from a random start
        // with wraparound and skipping ones already fading.
        if (fadingClouds.size < fadingCount) {
            // pick clouds from myClouds to fade in/out
            val clearClouds: Int = fadingCount - fadingClouds.size
            for (i in 0 until clearClouds) {
                val startIndex: Int = (activeClouds.size * RandomSource.nextFloat()).toInt()
                val cloudCount = activeClouds.size
                for (j in 0 until cloudCount) {
                    val index: Int = (startIndex + j) % cloudCount
                    val cloud = activeClouds[index]
                    if (fadingClouds.contains(cloud)) continue
                    // take first cloud that is not fading yet
                    fadingClouds.add(cloud)
                    break
                }
            }
        }
    }

    /**
     * The size is read once and each removal shifts the list, so index 0 is always the next active
     * cloud. Resetting the counts makes the next rebalanceClouds rebuild the field from scratch.
     */
    private fun removeAllClouds() {
        for (i in 0 until activeClouds.size) {
            val cloud = activeClouds[0]
            removeCloud(cloud)
        }
        fadingClouds.clear()
        topCount = 0
        bottomCount = 0
    }

    /**
     * Returns the number of clouds for the given density and area height
     */
    private fun countForDensity(density: Float, area: Float): Int {
        if (density == 0f) return 0
        if (density.isNaN()) {
            severe("MaggieCloudField.createClouds(), density is NaN")
            return 0
        }
        // number of clouds
        return (width * area / CLOUD_AREA * density).toInt()
    }

    private fun createCloud(): Cloud {
        val cloudId = random.next()
        // The texture name is the prefix followed by the picker's next id, formatted by
        // TimeFormat.padTwoDigits.
        val cloudName = textureNamePrefix + TimeFormat.padTwoDigits(cloudId)
        val atlasElement = atlas.findRegion(cloudName)
        val cloud = Cloud(this, atlasElement)
        return cloud
    }

    /**
     * Clouds come back opaque and visible, with a fresh random pseudo-z that also resets their
     * scale.
     */
    private fun obtainCloud(): Cloud {
        val cloud: Cloud = takeFromPool()
        cloud.alpha = 1f
        cloud.isVisible = true
        cloud.pseudoZ = randomPseudoZ()
        return cloud
    }

    private fun randomPseudoZ(): Float {
        // With zRange 1000..20000 and a random value of 0.5, this gives 10500.
        return zRange.start + RandomSource.nextFloat() * (zRange.end - zRange.start)
    }

    private fun updateAlpha() {
        var a = cloudAlpha
        // When the top group has more clouds, fading clouds show the inverse of cloudAlpha. For
        // example, cloudAlpha 0.3 gives alpha 0.7.
        if (bottomCount < topCount) a = 1 - a
        for (i in 0 until fadingClouds.size) {
            val cloud = checkNotNull(fadingClouds[i])
            cloud.alpha = a
            // A hidden fading cloud is made visible again once its alpha is non-zero, and it gets
            // the shared transform.
            if (a != 0f && !cloud.isVisible) {
                cloud.isVisible = true
                cloud.colorTransform = cloudsTransform
            }
        }
    }

    /**
     * The cloud must be both active and pooled. After it leaves activeClouds it trades pool slots
     * with the entry at the new active size. That keeps the active clouds at the front of the pool
     * and makes this cloud the next one to be reused.
     */
    private fun removeCloud(cloud: Cloud) {
        val activeIndex = activeClouds.indexOf(cloud)
        activeClouds.removeAt(activeIndex)
        val poolIndex = cloudPool.indexOf(cloud)
        val lastActiveIndex = activeClouds.size
        cloudPool[poolIndex] = cloudPool[lastActiveIndex]
        cloudPool[lastActiveIndex] = cloud
        container.removeChild(cloud)
        fadingClouds.remove(cloud)
    }

    /**
     * Reuses the pool entry just past the active ones. If there is none, it creates a cloud, names
     * it by its pool position counted from 1 and appends it, keeping pool index equal to active
     * index.
     */
    private fun takeFromPool(): Cloud {
        val activeIndex = activeClouds.size
        val result: Cloud
        if (cloudPool.size > activeIndex) {
            result = cloudPool[activeIndex]
            result.isVisible = true
        } else {
            result = createCloud()
            result.name = "cloud_" + (cloudPool.size + 1)
            cloudPool.add(result)
        }
        result.colorTransform = cloudsTransform
        return result
    }

    private fun applyWind(cloud: Cloud, timeDeltaMs: Long) {
        val timeSec = timeDeltaMs.toFloat() / 1000
        // For example, wind -12, 500 ms and scale 2 give -12 px.
        val xDelta = windSpeed * timeSec * scaleForPseudoZ(cloud.pseudoZ)
        var nx = cloud.x + xDelta
        // A cloud whose right edge passes the left border reappears at the right border. One whose
        // left edge passes the right border reappears fully off the left side.
        if (cloud.x + cloud.width + xDelta < -width / 2) {
            // wrap around to the opposite side
            nx = width / 2
        } else if (cloud.x + xDelta > width / 2) {
            nx = -width / 2 - cloud.width
        }
        if (nx != cloud.x) cloud.x = nx
    }

    /**
     * Full rebuild: every cloud returns to the pool and the field is filled again.
     */
    private fun updateAll() {
        removeAllClouds()
        rebalanceClouds()
        updateAlpha()
        applyCloudsTransform()
    }

    private fun applyCloudsTransform() {
        for (i in 0 until activeClouds.size) {
            activeClouds[i].colorTransform = cloudsTransform
        }
    }

    fun getHelper() = helper

    fun getActiveClouds(): ArrayList<Cloud> = activeClouds

    fun clouds(): ArrayList<Cloud> = activeClouds

    fun getCloudsTransform() = cloudsTransform

    fun getWindSpeed() = windSpeed

    fun setPerspective(value: Float, factor: Float) {
        perspectiveScale = value * factor
    }

    /**
     * Transforms z to scale.
     */
    fun scaleForPseudoZ(z: Float): Float {
        return perspectiveScale / z
    }

    fun setTopDensity(v: Float) {
        // Out-of-range values are logged and ignored, and the previous density is kept.
        if (v < 0 || v > 1.5) {
            severe("Illegal argument value, density = $v")
            return
        }
        if (topDensity == v) return
        topDensity = v
        // Clearing layoutDirty makes the next validateContent rebalance the clouds.
        layoutDirty = false
        invalidate()
    }

    fun setTopMargin(v: Float) {
        if (topMargin == v) return
        topMargin = v
        layoutDirty = false
        invalidate()
    }

    fun setBottomDensity(v: Float) {
        if (v < 0 || v > 1.5) {
            severe("Illegal argument value, density = $v")
            return
        }
        if (bottomDensity == v) return
        bottomDensity = v
        layoutDirty = false
        invalidate()
    }

    fun setBottomMargin(v: Float) {
        if (bottomMargin == v) return
        bottomMargin = v
        layoutDirty = false
        invalidate()
    }

    fun setWindSpeed(v: Float) {
        windSpeed = v
    }

    fun setCloudAlpha(alpha: Float) {
        if (this.cloudAlpha == alpha) return
        this.cloudAlpha = alpha
        // Clearing alphaDirty requests only updateAlpha, unless a layout change is also pending.
        alphaDirty = false
        invalidate()
    }

    /**
     * Changing the range does not invalidate anything. It only affects the pseudo-z of clouds
     * obtained later.
     */
    fun setZRange(range: DelayRange) {
        if (this.zRange == range) return
        zRange = range
    }

    override fun setSize(width: Float, height: Float) {
        if (FloatMath.isEqual(this.width, width) && FloatMath.isEqual(this.height, height)) return
        super.setSize(width, height)
        val halfWidth = width / 2
        val containerHeight = height + extraHeight
        // The incremental adjustment runs only when no layout change is pending. Otherwise the
        // rebalance in validateContent recounts the clouds anyway.
        if (layoutDirty) {
            if (DebugFlags.isDebug && height < 0) {
                Logger.setFloatKey("width", width)
                Logger.setFloatKey("height", height)
                Logger.recordException(IllegalStateException("height is less than zero"))
            }

            // drop clouds above the container top while there are more clouds than the top density needs
            val releaseClouds = ArrayList<Cloud>()
            val cloudHeight = containerHeight - topMargin
            val cloudCount = countForDensity(topDensity, cloudHeight)
            val top = -containerHeight
            for (i in activeClouds.indices) {
                val cloud = activeClouds[i]
                // Releases at most activeClouds.size - cloudCount clouds, so the field never drops
                // below the count the top density needs.
                if (releaseClouds.size + cloudCount >= activeClouds.size) break
                if (cloud.y < top) releaseClouds.add(cloud)
            }
            for (i in releaseClouds.indices) {
                removeCloud(releaseClouds[i])
            }

            // add clouds
            if (!container.height.isNaN() && cloudCount > activeClouds.size) {
                val c = cloudCount - activeClouds.size
                for (i in 0 until c) {
                    val cloud = obtainCloud()
                    addCloud(cloud)
                    val x = -cloud.width + (width + 2 * cloud.width) * RandomSource.nextFloat() - width / 2
                    // container.y is read before this call's setBounds on the last line.
                    val yDelta = height - container.y
                    if (yDelta <= 0) severe("yDelta < 0")
                    val y = top + yDelta * RandomSource.nextFloat()
                    cloud.x = x
                    cloud.y = y
                }
            }
        }
        container.setBounds(halfWidth, height, width, containerHeight)
    }

    /**
     * Moves clouds with the wind.
     */
    fun tick(timeDeltaMs: Long) {
        // Wind is applied per cloud, so each cloud moves according to its own pseudo-z scale.
        for (i in 0 until activeClouds.size) {
            applyWind(activeClouds[i], timeDeltaMs)
        }
    }

    override fun invalidateColorTransform() {
        // Requests only applyCloudsTransform on the next validation.
        colorDirty = false
        invalidate()
    }

    /**
     * The helper is disposed first. Then every active cloud that is not yet disposed is disposed,
     * and all three lists are emptied.
     */
    override fun doDispose() {
        helper.dispose()
        for (i in 0 until activeClouds.size) {
            val cloud = activeClouds[i]
            if (cloud.isDisposed) continue
            cloud.dispose()
        }
        fadingClouds.clear()
        activeClouds.clear()
        cloudPool.clear()
        super.doDispose()
    }

    override fun validateContent() {
        // The first validation always does a full rebuild, whatever the flags say.
        if (!initialized) {
            initialized = true
            updateAll()
            return
        }
        // A pending layout change also redoes alpha and color, because rebalancing changes which
        // clouds are fading.
        if (!layoutDirty) {
            layoutDirty = true
            rebalanceClouds()
            updateAlpha()
            applyCloudsTransform()
        } else {
            if (!alphaDirty) {
                alphaDirty = true
                updateAlpha()
            }
        }
        if (!colorDirty) {
            colorDirty = true
            applyCloudsTransform()
        }
    }

    /**
     * The helper is created last, after the container has been added as a child.
     */
    init {
        setName("ClassicCloudField")
        addChild(container)
        helper = CloudManager(this)
    }
}
