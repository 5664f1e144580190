package map.flags

import color.ColorTransforms
import debug.DebugFlags
import landscape.AppdataTextureDownloadTask
import landscape2.LandscapePart
import landscape4.UpdateDelta
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.MpTexture
import sprites.FlagSprite
import app.location2.RefreshFlags
import app.location2.LocationInfo
import landscape4.LandscapeContext
import landscape2.Landscape
import app.moment.LandscapeSettings
import runtime.RuntimeFlags

/**
 * Landscape part showing the country flag of the current location.
 */
class FlagMapItem(path: String, pseudoZ: Float) : LandscapePart(path) {

    var baseY = 0f
    var flagHeight = 40f
    private var frameWidth = 2.5f
    private var frameColor = 0xAAAAAA
    private var desaturation = 0.25f
    private val colorMatrix = ColorTransforms.createColorTransform()

    private var loadTask: TextureLoadTask? = null
    private var flagSprite: FlagSprite? = null
    private var flagCode: String? = null
    private var flagAnimator: FlagAnimator? = null

    /**
     * Listener for location changes.
     * Removes the flag when the location is missing and reloads it when the country code changes.
     */
    private val locationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            val delta = (data as DeltaEvent).delta as RefreshFlags
            // Only full changes or location switches can change the country, so other deltas are
            // ignored.
            if (!delta.allChanged && !delta.switched) return

            if (isMissingLocation()) {
                if (flagSprite != null) clearFlag()
                return
            }

            val newCode = getCountryCode()
            // Unchanged codes keep the current flag with no reload.
            if (flagCode != newCode) {
                reloadFlag(newCode)
            }
        }
    }

    init {
        this.setPseudoZ(pseudoZ)
    }

    override fun onDetach() {
        print("doDetach(), this=$this")
        context2.location.onChange.remove(locationListener)
        // Guarded because clearFlag fails its check when there is no sprite.
        if (flagSprite != null) clearFlag()
    }

    override fun onDispose() {
        print("doDispose(), this=$this")
        // The load runs on past detach and is cancelled only on dispose.
        loadTask?.cancel()
        loadTask = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (flagSprite == null) return
        // Colors depend on sky and light, and updateColors needs a sprite, hence the guard above.
        if (delta.all || delta.sky || delta.light) updateColors()
    }

    fun getFlagSprite(): FlagSprite? = flagSprite

    val scaledHeight: Int get() = (getOffsetY() * viewScale).toInt()

    val scaledBaseY: Int get() = (baseY * viewScale).toInt()

    override fun onAttach() {
        print("doAttach(), this=$this")
        val task = loadTask
        // Rebuilds from an already loaded texture on reattach; a pending load builds the flag
        // through its listener.
        if (task != null && task.isSuccess) {
            buildFlag(task.texture as MpTexture)
        }

        context2.location.onChange.add(locationListener)
    }

    override fun createPreloadTask(): Task2? {
        if (isMissingLocation()) return null
        print("doCreatePreloadTask(), this=$this")
        val code = getCountryCode()
        flagCode = code
        val task = createFlagTask(code)
        loadTask = task
        // The preload waits up to 500 ms for the flag, silently, while the load task is kept for
        // later use.
        return TimeoutTask(500, task).also { it.setSilent(true) }
    }

    private fun createFlagTask(countryCode: String): TextureLoadTask {
        val url = "flag/256/$countryCode.png"
        // The texture is cached for seven days: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
        val tex = AppdataTextureDownloadTask(renderer2, url, 7 * 24 * 3600 * 1000L)
        tex.setPriority(4)
        tex.onStartSignal.connectFunction { _ -> landscape.addLoadTask(tex) }
        // The listener fires once, so each reload makes a new task with its own listener.
        tex.onFinishSignal.addOnce(FlagTextureListener(tex, this, countryCode))
        return tex
    }

    /**
     * Cancels the running load and starts loading the flag for the given country.
     */
    private fun reloadFlag(countryCode: String) {
        // Cancelling first keeps a slower old load from putting the wrong country back.
        loadTask?.cancel()
        val task = createFlagTask(countryCode)
        task.start()
        loadTask = task
    }

    fun clearFlag() {
        // Callers must check for a sprite first; clearing twice throws.
        check(flagSprite != null) { "myFlag is null" }
        flagAnimator?.stopIfRunning()
        flagAnimator = null
        // Removes both the border and the flag sprite.
        container.removeChildren()
        flagSprite = null
        // A null code makes the next location change reload even the same country.
        flagCode = null
    }

    private fun buildFlag(tex: MpTexture) {
        val parent = this.container
        val vs = this.viewScale

        val border = ColorBox()
        // The border and flag both start at baseY minus offsetY, scaled; for example, base 10 and
        // offset 100 at scale 1 gives -90.
        border.setY((scaledBaseY - scaledHeight).toFloat())
        border.setSize(frameWidth * vs, (scaledHeight - scaledBaseY).toFloat())
        border.setColor(frameColor)
        parent.addChild(border)

        val targetHeight = (flagHeight * vs).toInt()
        // Keeps the aspect ratio: a 256×128 texture at height 40 gives width 80.
        val targetWidth = ((tex.width * targetHeight).toFloat() / tex.height).toInt()
        val lightLevel = context2.lightLevel

        val flag = FlagSprite(tex)
        flag.setY((scaledBaseY - scaledHeight).toFloat())
        flag.setSize(targetWidth, targetHeight)
        flag.setLightLevel(lightLevel)
        parent.addChild(flag)

        flagSprite = flag
        updateColors()

        // Animates only when feature 5 is on and the context allows animation; otherwise the flag
        // stays at its start position.
        if (context2.settings.features.isEnabled(5) && context2.canAnimate()) {
            val animator = FlagAnimator(this)
            animator.start()
            flagAnimator = animator
        }
    }

    private fun updateColors() {
        val vector = context2.lightLevel
        val flag = flagSprite ?: error("Required value was null.")
        val dobject = dob ?: error("Required value was null.")
        flag.setLightLevel(vector)

        val destinationDispatchTransform = dobject.requestColorTransform()
        // Blends toward white by desaturation (0.25) and then multiplies by the depth-based
        // landscape transform.
        ColorTransforms.mix(destinationDispatchTransform, 0xFFFFFF, desaturation)

        val ldcontext = context2
        ldcontext.computeColorTransform(colorMatrix, depth)

        ColorTransforms.multiply(destinationDispatchTransform, colorMatrix, destinationDispatchTransform)
        dobject.applyColorTransform()
    }

    private fun getCountryCode(): String {
        // Screenshot and demo modes, and a missing country code, all fall back to "us".
        if (DebugFlags.isScreenshotMode) return "us"

        return if (RuntimeFlags.isDemoMode) {
            "us"
        } else {
            context2.location.info.countryCode ?: "us"
        }
    }

    private fun isMissingLocation(): Boolean = context2.location.info.isMissing()

    /**
     * Assign flag code — used by the texture listener.
     */
    internal fun assignFlagCode(code: String?) {
        flagCode = code
    }

    /**
     * Build the flag sprite from a texture (used by the texture listener).
     */
    internal fun buildFlagFromTexture(tex: MpTexture) {
        buildFlag(tex)
    }
}

/** The sky of the weather changed (cloud cover, precipitation), which the flag's colours follow. */
private val UpdateDelta.sky: Boolean
    get() = weatherChanged

/** The preload stays silent about a failed flag load: a child error finishes it as done. */
private fun TimeoutTask.setSilent(value: Boolean) = setCancelOnError(value)

/** The light of a lightning flash (0 with no bolt), which lights up the flag's sprite. */
private val LandscapeContext.lightLevel: Float
    get() = weatherEffects.lightLevel

/** The landscape plays its animations. */
private fun LandscapeContext.canAnimate(): Boolean = isAnimated()

/** The depth the part is coloured by: its pseudoZ, set at construction. */
private val LandscapePart.depth: Float
    get() = pseudoZ

/** The location's ISO country code ("us"), from its country id; null when the country is unknown. */
private val LocationInfo?.countryCode: String?
    get() = this?.landscapeTitle

/** No location, or one the server has not described yet. */
private fun LocationInfo?.isMissing(): Boolean = this == null || isEmpty

/** The flag's load counts among the landscape's loads (its content watcher). */
private fun Landscape.addLoadTask(task: Task2) = addTask(task)

/** The landscape's settings for the day, as the moment model holds them. */
private val LandscapeContext.settings: LandscapeContext.World
    get() = world

/** The special days of the location's calendar (5: the location's own day, when its flags wave). */
private val LandscapeContext.World.features: LandscapeSettings
    get() = calendar
