package yo.lib.mp.model.landscape

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.SealableThreadNode

/**
 * One view of a landscape as its manifest describes it: the photo's size and rotation, where its
 * horizon lies, whether sky is drawn above it and the water it holds.
 */
class LandscapeViewManifest(val manifest: LandscapeManifest) : SealableThreadNode() {
    var id: String? = null

    var name: String? = null

    var width = 0

    var height = 0

    /** Rotation of the photo in degrees, one of 0, 90, 180, 270. */
    var rotation = 0
        private set

    /** Horizon line in photo pixels from the top, -1 when unknown. */
    var horizonLevel = -1

    val isHorizonLevelSet: Boolean get() = horizonLevel != -1

    var wantSky = false

    var wasSkyAutoMasked = false

    var maskBlurRadius = Float.NaN

    var maskBlurScale = 1f

    /** Photo pixels from the top above which the HUD may cover the landscape, -1 when none. */
    private var hudConflictLevel = -1

    var photoAuthor: String? = null

    var photoUrl: String? = null

    var parallaxInfo: ParallaxInfo? = null

    /** How far the photo's pixels lie, when the view comes with a depth map. */
    var depthInfo: DepthInfo? = null

    var water: WaterConfig? = null

    private var modeFlag = false

    fun getHudConflictLevel(): Int = hudConflictLevel

    fun setModeFlag(value: Boolean) {
        modeFlag = value
    }

    fun rotate(amount: Int) {
        assertSeal()
        rotation = ((rotation + amount) % 360 + 360) % 360
    }

    fun resetHorizonLevel() {
        assertSeal()
        horizonLevel = -1
    }

    fun readJson(node: JsonObject) {
        assertThread()
        width = JsonUtils.getIntOr(node, "width", 0)
        height = JsonUtils.getIntOr(node, "height", 0)
        rotation = JsonUtils.getIntOr(node, "rotation", 0)
        horizonLevel = JsonUtils.getIntOr(node, "horizonLevel", -1)
        hudConflictLevel = JsonUtils.getIntOr(node, "hudConflictLevel", -1)
        wantSky = JsonUtils.getBooleanOr(node, "wantSky", false)
        wasSkyAutoMasked = JsonUtils.getBooleanOr(node, "wasSkyAutoMasked", false)
        maskBlurRadius = JsonUtils.getFloatOr(node, "maskBlurRadius", Float.NaN)
        maskBlurScale = JsonUtils.getFloatOr(node, "maskBlurScale", 1f)
        photoAuthor = JsonUtils.getString(node, "photoAuthor")
        photoUrl = JsonUtils.getString(node, "photoUrl")
        parallaxInfo = JsonUtils.getObject(node, "parallax")?.let { ParallaxInfo().apply { readJson(it) } }
        depthInfo = JsonUtils.getObject(node, "depth")?.let { DepthInfo().apply { readJson(it) } }
        water = JsonUtils.getObject(node, "water")?.let { WaterConfig().apply { readJson(it) } }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putIntIfDiffers(map, "width", width, 0)
        JsonUtils.putIntIfDiffers(map, "height", height, 0)
        JsonUtils.putIntIfDiffers(map, "rotation", rotation, 0)
        JsonUtils.putIntIfDiffers(map, "horizonLevel", horizonLevel, -1)
        JsonUtils.putIntIfDiffers(map, "hudConflictLevel", hudConflictLevel, -1)
        JsonUtils.putBooleanIfDiffers(map, "wantSky", wantSky, false)
        JsonUtils.putBooleanIfDiffers(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        JsonUtils.putFloatOrRemove(map, "maskBlurRadius", maskBlurRadius)
        JsonUtils.putFloatOrRemove(map, "maskBlurScale", maskBlurScale, 1f)
        JsonUtils.putString(map, "photoAuthor", photoAuthor)
        JsonUtils.putString(map, "photoUrl", photoUrl)
    }

    fun copy(manifestCopy: LandscapeManifest): LandscapeViewManifest {
        val result = LandscapeViewManifest(manifestCopy)
        result.id = id
        result.name = name
        result.width = width
        result.height = height
        result.rotation = rotation
        result.horizonLevel = horizonLevel
        result.hudConflictLevel = hudConflictLevel
        result.wantSky = wantSky
        result.wasSkyAutoMasked = wasSkyAutoMasked
        result.maskBlurRadius = maskBlurRadius
        result.maskBlurScale = maskBlurScale
        result.photoAuthor = photoAuthor
        result.photoUrl = photoUrl
        result.parallaxInfo = parallaxInfo
        result.depthInfo = depthInfo
        result.water = water?.clone()
        return result
    }

    /**
     * How the view enters when the controller fades to it: 1 in the mode that covers the whole
     * stage (setModeFlag, context mode 4), where the fade starts on the next frame; 0 otherwise.
     */
    val entranceMode: Int
        get() = if (modeFlag) 1 else 0
}
