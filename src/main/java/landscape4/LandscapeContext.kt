package landscape4

import app.landscape.effects.AtlasLoader
import app.location2.Location3
import app.moment.AstroModel
import app.moment.MomentModel
import app.moment.MomentDelta
import app.moment.SeasonModel
import app.moment.LandscapeSettings
import app.task.SoundFactory
import app.task.SoundManager
import app.task.SoundPool2
import app.text.FontStyle
import app.time.Moment
import app.weather2.WeatherState
import app.winter.WinterDecorations
import color.ColorTransform
import color.ColorUtils
import color.ColorUtils2
import landscape2.Landscape
import landscape2.LandscapeBuilderRegistry
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.thread.ThreadBoundJob
import rs.core.thread.ThreadController
import runtime.Clock
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RenderStage
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.moment.MomentController

/**
 * Shared per-landscape state. Changes collect into a single pending UpdateDelta, which validate
 * later dispatches through changeEvents.
 */
open class LandscapeContext(
    @JvmField val renderer: PixiRenderer, @JvmField val momentModel: MomentModel,
    @JvmField val soundManager: SoundManager
) {
    @JvmField
    var name: String? = null
    private var effectsEnabled = false

    private var validEnabled = true
    private var indoor = false
    private var animated = true
    @JvmField
    var clipMode = "clip"
    private var layer: AtlasLoader? = null
    @JvmField
    var stageScale = 0
    private var zoom = 0f
    private var sceneId = 0

    private var frameId = 0L
    @JvmField
    var needsRedraw = false

    private var pendingDelta: UpdateDelta? = null
    @JvmField
    val changeEvents = FunctionSignal()

    val onChange: FunctionSignal
        get() = changeEvents
    private val postEvents = FunctionSignal()
    @JvmField
    val clock: Moment = momentModel.moment
    @JvmField
    val ambientLight: AmbientLight = AmbientLight(this)
    @JvmField
    val fog: ColorTemperatureTable = ColorTemperatureTable(this)
    @JvmField
    val weatherEffects: LandscapeEvents = LandscapeEvents(this)
    @get:JvmName("soundHandleValue")
    var soundHandle: SoundPool2? = null
        private set
    private var cameraRig: ((Boolean) -> Unit)? = null

    private var tintColor: ColorTransform = ColorTransform()
    @JvmField
    var speedScale = 0.0f
    private var windowAngle = 180f

    private val momentController: MomentController

    private val weatherSettings = LandscapeBuilderRegistry()
    @JvmField
    val sunBeam = WinterDecorations(this)

    @JvmField
    var mediumFontStyle: FontStyle? = null
    @JvmField
    var smallFontStyle: FontStyle? = null

    @JvmField
    var pelsaLix: PelsaLixModel = PelsaLixModel(null)

    @JvmField
    var landscapeState = LandscapeState()

    private var validator: ThreadBoundJob = ThreadBoundJob(::validate, "LandscapeContext.validate()")

    // Packs the base color scale and the fog offset into the 8-slot color transform.
    private fun fillFogColors(dst: FloatArray, color: Int, nearColor: Int, alpha: Float) {
        // The alpha byte is divided by 255 and scaled by alpha. For example, alpha byte 255 with
        // alpha 1 gives fogAlpha 1.
        val fogAlpha: Float = (nearColor ushr 24 and 0xff) / 255f * alpha
        // The base color is weighted by what the fog leaves over. With fogAlpha 0.5, channel 255
        // becomes 255 * 0.5 / 255, that is 0.5.
        val colorScale: Float = (1 - fogAlpha) * alpha / 255f
        dst[0] = (color ushr 16 and 0xff) * colorScale
        dst[1] = (color ushr 8 and 0xff) * colorScale
        dst[2] = (color and 0xff) * colorScale
        // Slot 3 scales alpha. Slots 4 to 6 are color offsets, and slot 7 leaves alpha unshifted.
        dst[3] = alpha
        val fogScale: Float = fogAlpha / 255f
        dst[4] = (nearColor ushr 16 and 0xff) * fogScale
        dst[5] = (nearColor ushr 8 and 0xff) * fogScale
        dst[6] = (nearColor and 0xff) * fogScale
        dst[7] = 0f
    }

    /**
     * Fills v with an 8-float color transform. vertexBrightness is passed to the fog as a
     * distance.
     */
    fun findColorTransform(
        v: FloatArray,
        vertexBrightness: Float,
        violationCode: String = "ground",
        hintColor: Int = 0xffffff
    ) {
        var color: Int = 0xffffff
        var nearColor: Int
        val cloudiness: Float = getEnvironment().sky.cloudCover
        val isLit: Boolean = weatherEffects.isLit
        nearColor = fog.getNearFogArgb(vertexBrightness)
        // When lit, the base stays white. The fog color is blended from white by its own alpha,
        // and its alpha is raised to at least the light level.
        if (isLit) {
            val lightLevel = weatherEffects.lightLevel
            val nearAlpha = (nearColor shr 24 and 0xff) / 255.0f
            val unmultiply = ColorUtils2.interpolate(0xffffff, nearAlpha, nearColor and 0xffffff)
            nearColor = ColorUtils2.withAlpha(unmultiply, Math.max(nearAlpha, lightLevel))
        } else {
            // The "light" code keeps a white base color.
            if (violationCode != "light") {
                color = if (hintColor == 0xffffff) ambientLight.getResolvedColor() else ColorUtils2.multiply(hintColor, ambientLight.getResolvedColor())
                if (violationCode == "air_snow") {
                    tintColor = ColorUtils.toHsl(color, tintColor)
                    // Lightness is multiplied by 2.5 and capped at 1, and saturation is dropped,
                    // giving a gray. For example, lightness 0.3 becomes 0.75.
                    tintColor.setLightness(Math.min(1.0f, tintColor.getLightness() * 2.5f))
                    tintColor.setSaturation(0.0f)
                    color = ColorUtils.toRgb(tintColor)
                } else if (violationCode == "snow") {
                    tintColor = ColorUtils.toHsl(color, tintColor)
                    tintColor.setLightness(Math.min(1.0f, tintColor.getLightness() * 1.0f))
                    color = ColorUtils2.mix(ColorUtils.toRgb(tintColor), color, cloudiness)
                }
            }
        }
        fillFogColors(v, color, nearColor, 1f)
    }

    // The landscapes' parts ask for their color transform under these names.

    fun updateColorTransform(ct: FloatArray, distance: Float, tone: String? = null) =
        findColorTransform(ct, distance, tone ?: "ground")

    fun transformColor(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    fun fillColorTransform(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    fun computeColorTransform(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    /** As above, with the part's own color ([tint], rgb) multiplied into the ambient light. */
    fun computeColorTransform(ct: FloatArray, distance: Float, tone: String?, tint: Int) =
        findColorTransform(ct, distance, tone ?: "ground", tint)

    fun applyColorScheme(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    fun setTone3(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    fun tint(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    fun computeTransform(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    fun applyLightTransform(ct: FloatArray, distance: Float, tone: String? = null) = updateColorTransform(ct, distance, tone)

    init {
        // Each instance gets the next value of a counter shared by all instances.
        frameId = ++idCounter
        soundHandle = SoundFactory.createSoundPool(soundManager)
        momentModel.deltaEvent.connectFunction(::onMomentModelChange)
        val momentModelDelta = MomentDelta()
        momentModelDelta.allChanged = true
        // Runs a full update at construction. momentController is assigned only after this, so
        // handleMomentModelDelta must not use it.
        handleMomentModelDelta(DeltaEvent(Event.create(), momentModelDelta))
        momentController = MomentController((momentModel.moment))
        renderer.frameStats.start()
    }

    private fun validate() {
        val landscapeDelta = pendingDelta
        // A validate with no pending delta only logs and returns.
        if (landscapeDelta == null) {
            severe("LandscapeContext.validate(), delta is null")
            return
        }
        checkNotNull(landscapeDelta)
        landscapeDelta.landscape = this
        // The delta is cleared before dispatch, so a listener that calls getOrCreateDelta starts a
        // fresh delta rather than editing the one being sent.
        pendingDelta = null
        changeEvents.dispatch(DeltaEvent(Event.create(), landscapeDelta))
    }

    private fun onMomentModelChange(event: DeltaEvent?) {
        handleMomentModelDelta(event)
    }

    /**
     * Direction relative to windowAngle is folded into [-180, 180). Direction 90 gives +1, and
     * direction 270 gives -1.
     */
    private fun getWindSign(): Float = with((getEnvironment().wind.direction.getValue() - windowAngle + 360f) % 360f - 180) {
        if (this >= 0) 1f else -1f
    }

    private fun handleMomentModelDelta(event: DeltaEvent?) {
        val location = momentModel.location

        // Without a landscape id, nothing is recomputed and no delta is created.
        if (location.landscapeId == null) return

        weatherEffects.onTick2(null)

        // The ambient cache is reset first because computeFarColor reads getAmbientColor. The far
        // color must also be set before refresh samples it.
        ambientLight.resetCache()
        fog.updateFarColor()
        ambientLight.recomputeColor()
        fog.refresh()

        // The cast throws if the event is null or carries another kind of delta.
        val momentModelDelta = (event as DeltaEvent).delta as MomentDelta
        val landscapeDelta = getOrCreateDelta()

        // allChanged is only ever set here, never cleared. The weather and day flags are
        // likewise only set until the pending delta is dispatched.
        if (momentModelDelta.allChanged) landscapeDelta.allChanged = true
        landscapeDelta.momentDelta = momentModelDelta
        if (momentModelDelta.weatherChanged) landscapeDelta.weatherChanged = true
        if (momentModelDelta.dayChanged) landscapeDelta.dayChanged = true
        if (momentModelDelta.momentChanged) landscapeDelta.timeChanged = true
    }

    fun updateAll() {
        fog.updateFarColor()
        ambientLight.invalidateColor()
        fog.markDirty()
    }

    fun getOrCreateDelta(): UpdateDelta {
        var result = pendingDelta
        if (result == null) {
            result = UpdateDelta()
            pendingDelta = result
        }
        // Every call resumes the validator, so any change leads to a later validate and dispatch.
        validator.resume()
        return result
    }

    fun setLayer(value: AtlasLoader?) {
        layer = value
    }

    fun setSkyEnabled(value: Boolean) {
        if (validEnabled == value) return
        validEnabled = value
        getOrCreateDelta().allChanged = true
    }

    fun setSceneId(value: Int) {
        sceneId = value
    }

    fun setIndoor(value: Boolean) {
        if (indoor == value) return
        indoor = value
        getOrCreateDelta().allChanged = true
    }

    fun setCameraRig(value: ((Boolean) -> Unit)?) {
        cameraRig = value
    }

    fun setEffectsEnabled(value: Boolean) {
        if (effectsEnabled == value) return
        effectsEnabled = value
        postEvents.dispatch(null)
        renderer.frameStats.setEnabled(value)
        this.weatherEffects.setEnabled(value)
    }

    fun setZoom(value: Float) {
        if (zoom == value) return
        zoom = value
        getOrCreateDelta().allChanged = true
    }

    fun isSkyEnabled(): Boolean = validEnabled

    fun isIndoor(): Boolean {
        return indoor
    }

    fun setAnimated(value: Boolean) {
        if (animated == value) return
        animated = value
        // Toggling animation sets the light override rather than allChanged.
        getOrCreateDelta().setLightOverride(true)
    }

    /**
     * How the landscape is shown: 4 is the wallpaper-like mode in which an uncentered view covers
     * the whole stage.
     */
    var viewMode = 0

    val mode: Int
        get() = viewMode

    /**
     * Tilt parallax: the view keeps margins around the layer for the tilt shifts.
     */
    var parallaxEnabled = false

    /** The user's fun options (seasonal jokes in the landscape) are on. */
    @JvmField
    var funEnabled = false

    /** Builds the photo landscape of a file or content url; set by the provider registry. */
    var fenneRenFactory: ((String) -> Any?)? = null

    fun setUrlLandscapeFactory(factory: (String) -> Any?) {
        fenneRenFactory = factory
    }

    /** Share of people who wear a medical mask, in percent, from the remote config. */
    @JvmField
    var medMaskPercent = 0

    /**
     * Height of the screen's bottom inset (navigation bar) in pixels, kept free of the landscape's
     * undisclosed area.
     */
    @JvmField
    var bottomInset = 0f

    /**
     * Pixels kept free at the top of the sky (the screen's top bars); the sun's highest point sits
     * below it.
     */
    @JvmField
    var horizonOffset = 0f

    val engine: PixiRenderer
        get() = renderer

    val timeline: PixiRenderer
        get() = renderer

    val winterDecorations: WinterDecorations
        get() = sunBeam

    fun isParallaxEnabled(): Boolean = parallaxEnabled

    /** [parallaxEnabled] under the property name the editor pages save and restore. */
    var isParallaxEnabled: Boolean
        @JvmName("isParallaxEnabledValue") get() = parallaxEnabled
        @JvmName("setParallaxEnabledValue") set(value) {
            parallaxEnabled = value
        }

    /** The last landscape load that asked to be recorded succeeded (set by the window's preload). */
    var landscapeLoadSucceeded = false

    /**
     * The egg hunt needs a landscape the user can tap: not the wallpaper-like view mode (4).
     */
    fun isPelsaLixSupported(): Boolean = viewMode != 4

    private var loadedLandscape: Landscape? = null

    /** The landscape set up on this context; Landscape.setup registers itself here. */
    var landscape: Landscape
        get() = checkNotNull(loadedLandscape) { "landscape is not set up" }
        set(value) {
            loadedLandscape = value
        }

    /** A season the landscape shows, by id ("winter", "naked", ...), as the creatures ask it. */
    class Season(val id: String) {
        fun isWinter(): Boolean = id == "winter"

        override fun toString(): String = id
    }

    /** What the landscape shows now, as the parts read it: its season. */
    class Info(val season: Season)

    val info: Info
        get() = Info(Season(momentModel.seasonModel.seasonId))

    /** The same, with the season as its id. */
    class SeasonInfo(val season: String)

    val landscapeInfo: SeasonInfo
        get() = SeasonInfo(momentModel.seasonModel.seasonId)

    /** The landscape's world as the walkers read it: its calendar of special days. */
    class World(val calendar: LandscapeSettings)

    val world: World
        get() = World(momentModel.settings)

    // The parts read the context under these names as well.

    val location: Location3
        @JvmName("locationValue") get() = getLocation()

    val weather: WeatherState
        get() = getEnvironment()

    val moment: Moment
        get() = clock

    fun environment(): WeatherState = getEnvironment()

    fun windSpeed(): Float = getWindSpeed()

    val windSpeed: Float
        @JvmName("windSpeedValue") get() = getWindSpeed()

    val deltaSignal: FunctionSignal
        get() = changeEvents

    val updates: FunctionSignal
        get() = changeEvents

    val atmosphere: ColorTemperatureTable
        get() = fog

    val builderRegistry: LandscapeBuilderRegistry
        @JvmName("builderRegistryValue") get() = weatherSettings

    fun getBuilderRegistry(): LandscapeBuilderRegistry = weatherSettings

    val weatherState: WeatherState
        get() = getEnvironment()

    val astro: AstroModel
        get() = momentModel.astroModel

    val light: AmbientLight
        get() = ambientLight

    val lightModel: AmbientLight
        get() = ambientLight

    val mainThread: ThreadController
        get() = Clock.mainThread

    val lights: AmbientLight
        get() = ambientLight

    val lighting: AmbientLight
        get() = ambientLight

    val pelsaLixModel: PelsaLixModel
        get() = checkNotNull(pelsaLix)

    val seasonModel: SeasonModel
        @JvmName("seasonModelValue") get() = momentModel.seasonModel

    val season: SeasonModel
        get() = momentModel.seasonModel

    val seasonInfo: SeasonModel
        @JvmName("seasonInfoValue") get() = momentModel.seasonModel

    fun getSeasonModel(): SeasonModel = momentModel.seasonModel

    fun getSeasonInfo(): SeasonModel = momentModel.seasonModel

    fun getSeasonContext(): SeasonModel = momentModel.seasonModel

    /** The day's special-day rules (SeasonModel.isValidFor), as the ghost spawner asks them. */
    fun specialDays(): SeasonModel = momentModel.seasonModel

    /** Dark enough for the night creatures: the ambient light is dark. */
    fun isDarkTime(): Boolean = ambientLight.isDark()

    @JvmName("getWeatherValue")
    fun getWeather(): WeatherState = getEnvironment()

    fun getBottomInset(): Float = bottomInset

    fun onFrame() {
        momentModel.requestValidate()
        validator.schedule()
    }

    open fun dispose() {
        momentController.dispose()
        soundHandle?.let {
            it.dispose()
            soundHandle = null
        }
        validator.flush()
        momentModel.deltaEvent.disconnectFunction(this::onMomentModelChange)
        weatherEffects.dispose()
        fog.release()
        ambientLight.onDispose()
        sunBeam.dispose()
    }

    fun getLayer(): AtlasLoader? = layer

    fun getWeatherModel(): AstroModel = momentModel.astroModel

    fun getDayModel(): SeasonModel = momentModel.seasonModel

    fun getSceneId(): Int = sceneId

    fun getLocation(): Location3 = momentModel.location

    /** The moment model (moment, weather, astro and season) the landscape shows. */
    val model: MomentModel
        get() = momentModel

    fun getMomentController(): MomentController = momentController

    fun getWeatherSettings(): LandscapeBuilderRegistry = weatherSettings

    fun getPostEvents(): FunctionSignal = postEvents

    fun getCameraRig(): ((Boolean) -> Unit)? = cameraRig

    fun getZoom(): Float = zoom

    override fun toString(): String = super.toString() + ", name=" + name

    fun isEffectsEnabled(): Boolean = effectsEnabled

    /**
     * A NaN speed falls back to baseSpeed, then to 0. The result is signed by getWindSign.
     */
    fun getWindSpeed(): Float = with(getEnvironment().wind.speed.getValue()) {
        val connected = if (!isNaN()) this else {
            (getEnvironment().wind.baseSpeed.getValue()).let {  if (!it.isNaN()) it else 0.0f }
        }

        with (getWindSign()) {
            if (!isNaN()) return connected * this
            severe("wind sign is missing")
        }
        connected
    }

    fun getSoundHandle(): SoundPool2? = soundHandle

    fun getRenderStage(): RenderStage = renderer.stage

    val stage: RenderStage
        get() = getRenderStage()

    val renderStage: RenderStage
        @JvmName("renderStageValue") get() = getRenderStage()

    fun isAnimated(): Boolean {
        return animated
    }

    fun getEnvironment(): WeatherState {
        return momentModel.momentWeather
    }

    companion object {
        private var idCounter = 0L

        @JvmStatic
        fun updateColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float, tone: String? = null) =
            context.updateColorTransform(ct, distance, tone)

        @JvmStatic
        fun fillColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float, tone: String? = null) =
            context.updateColorTransform(ct, distance, tone)

        @JvmStatic
        fun applyLight(context: LandscapeContext, ct: FloatArray, distance: Float, tone: String? = null) =
            context.updateColorTransform(ct, distance, tone)

        @JvmStatic
        fun applyColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float, tone: String? = null) =
            context.updateColorTransform(ct, distance, tone)

        @JvmStatic
        fun fillLight(context: LandscapeContext, ct: FloatArray, distance: Float, tone: String? = null) =
            context.updateColorTransform(ct, distance, tone)
    }

    /** The easter egg mode, off until something switches it on. */
    val specialMode = SpecialMode()

    /**
     * The renderer's viewport in pixels: x is its width (the screen's right edge), y its height.
     */
    val viewport: graphics.math.Vec2
        get() = graphics.math.Vec2(renderer.width, renderer.height)

    /**
     * The horizon's height above the bottom of the view, in pixels: the landscape's undisclosed
     * area is fitted above it (the context's [bottomInset], as the wallpaper sets it). The phone
     * screen sets the same inset from the strip its bars hide; the tablet screen sets it here.
     */
    fun setHorizonLevel(value: Float) {
        bottomInset = value
    }

    /** The same horizon height in whole pixels. */
    fun setHorizonPixels(value: Int) {
        setHorizonLevel(value.toFloat())
    }

    /**
     * The app's UI atlas load, which the context's creator (WindowPreloadTask) sets as its
     * [layer]: a landscape waits for it before it loads its own ui atlas. Null where none is set
     * (the editor's preview), and then the landscape preloads without it.
     */
    fun getContentLoadTask(): rs.core.task.Task2? = layer
}
