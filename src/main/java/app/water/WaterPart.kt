/*
 * Builds a WaterContainer when attached and lets subclasses fill it through createWaterLayers. It
 * then recolors the water from weather, season, light, fog and sky state. All recoloring goes
 * through updateAll, which runs on attach, on updates flagged all, weather or light, and on sky
 * events that report sun or color changes. The recolored parts are the flat color gradient, the
 * reflection layer tint, the front waves and an optional ice sprite, and the back waves are moved
 * to the sun or moon glare. Detaching removes and disposes the container and unregisters the sky
 * listener.
 */
package app.water

import landscape2.LandscapePart
import util.Interpolation
import interpolation.Interpolator
import color.ColorTransforms
import color.ColorUtils2
import graphics.math.Vec2
import landscape.YoStage
import landscape4.UpdateDelta
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SharedBuffers
import sky.SkyModel
import sky.SkyChanges
import app.time2.NameHashes.NameHasher
import kotlin.math.abs

abstract class WaterPart(path: String?, parentPath: String?) : LandscapePart(path, parentPath) {

    enum class IcePolicy { WINTER, TEMPERATURE }

    lateinit var water: WaterContainer
        protected set

    private var yStart: Float = 0f
    private var yEnd: Float = 0f

    private var iceSprite: DisplayObject? = null
    protected var updateEnabled = true

    /** Whether a narrow copy of the main waves is built as the sun's or moon's glare (the back sheet). */
    protected var reflectionEnabled = true

    private var colorMapper: Interpolator = WaterColorMappers.DEFAULT
    private var colorY: Float = Float.NaN
    private var icePolicy: IcePolicy = IcePolicy.TEMPERATURE

    /**
     * Under TEMPERATURE, ice needs a known temperature below -2. At -3 this is true, while at -2
     * or NaN it is false. Under WINTER, only the season id counts.
     */
    private val hasIce: Boolean
        get() = when (icePolicy) {
            IcePolicy.TEMPERATURE -> { val t = context2.weather.temperature.value; !t.isNaN() && t < -2f }
            IcePolicy.WINTER -> context2.season.getSeasonId() == "winter"
            else -> error("Unexpected icePolicy=$icePolicy")
        }

    private val centerY: Float
        get() = yStart + (yEnd - yStart) / 2

    private fun updateAll() {
        // The subclass sky parameters are refreshed first, so the glare and color steps read
        // current values.
        updateSkyParams()
        updateSunGlare()
        updateColorTransform()
    }

    private fun updateColorTransform() {
        val t = context2.weather.temperature.value
        val depth = context2.windSpeed
        val y = centerY

        val frozen = hasIce
        iceSprite?.let { ice ->
            ice.setVisible(frozen)
            val ct = ice.requestColorTransform()
            context2.computeColorTransform(ct, y)
            ice.applyColorTransform()
        }
        // The color sheet is hidden only when the water is frozen and an ice sprite exists to
        // cover it.
        water.getColorSheet().setVisible(!frozen || iceSprite == null)

        updateSnowLayer(y, t)
        // This step runs after the visibility change above, because updateColorSheet returns early
        // while the color sheet is hidden.
        updateColorSheet(t, depth)
        updateWaveColor(y, t, depth)
    }

    private fun updateSunGlare() {
        val backWaves: WaveSheet = water.getBackWavesSheet() ?: return
        val sky: SkyModel = landscapeView.scene

        val brightness = context2.astro.sunMoonState.sun.elevation
        val sunGlareX: Float

        val p = Vec2()
        // A positive sun elevation anchors the glare to the sun; otherwise it is anchored to the
        // moon.
        if (brightness > 0) {
            sky.fillSunPosition(p)
        } else {
            sky.fillMoonPosition(p)
        }
        contentDob.localToGlobal(p, p)
        val sunY = contentDob.distanceLocalToGlobal(sky.getHorizonOffset() / 2f)
        // The body position and half the horizon offset are both converted to global units before
        // the light query. A zero result hides the glare entirely.
        val viewScale = landscapeView.computeSunLight(p.values[0], p.values[1], sunY)
        if (viewScale == 0f) {
            backWaves.setVisible(false)
        } else {
            water.globalToLocal(p, p)

            sunGlareX = p.values[0]
            // This check uses <= -2, while hasIce uses < -2, so at exactly -2 the glare is hidden
            // even though the ice test is false.
            val frozen = context2.weather.temperature.value <= -2
            val weatherState = context2.weather.sky.clouds.value
            val notOvercast = weatherState != "mostlyCloudy" && weatherState != "overcast"
            val visible = !frozen && notOvercast
            backWaves.setVisible(visible)
            if (!visible) {
                return
            }

            // Only x follows the light source; y stays at the container's bottom edge.
            backWaves.setX(sunGlareX)

            configureCloudWaves(backWaves)
            ColorTransforms.setTint(backWaves.position2, 0xffffff, 0)
            backWaves.updateColor()
        }
    }

    private fun updateWaveColor(y: Float, t: Float, depth: Float) {
        // A color row set through setColorY overrides the center of the range. NaN means no
        // override.
        val cy: Float = if (!colorY.isNaN()) colorY else y
        val alpha: Float

        val hasIce = !t.isNaN() && t < -2.0f

        if (hasIce) {
            alpha = Interpolation.map(t, -10f, -2f, 0.2f, 0.2f)
        } else {
            // Without ice, the reflection alpha depends on the magnitude of the wind speed, taken
            // over the range 4 to 10 and mapped onto 1 to 0.
            alpha = Interpolation.map(abs(depth), 4f, 10f, 1f, 0f)
        }

        // The shared temporary transform is filled here and handed to the reflection layer in the
        // same step.
        val ct = SharedBuffers.instance.tempColorTransform()
        context2.computeColorTransform(ct, cy)
        ColorTransforms.multiplyAlpha(ct, alpha)
        DisplayUtil.setColorTransform(water.getReflectionLayer(), ct)
    }

    private fun updateColorSheet(t: Float, depth: Float) {
        if (!water.getColorSheet().isVisible()) return

        val iceAlpha = if (!t.isNaN() && hasIce) 1f else 0f
        // The base color is looked up by wind-speed magnitude. When there is ice it is first mixed
        // with 0xFFFFFF, and the result is multiplied by the light color.
        val baseColor = colorMapper.valueAt(abs(depth)) as Int
        var colorC = ColorUtils2.multiply(
            if (iceAlpha != 0f) ColorUtils2.interpolate(baseColor, iceAlpha, 0xFFFFFF) else baseColor,
            context2.light.getColor()
        )

        var colorBright = context2.fog.fogColor
        if (context2.weatherEffects.isLit) {
            val tint = context2.weatherEffects.lightLevel
            colorC = ColorUtils2.interpolate(colorC, tint, 0xFFFFFF)
            colorBright = ColorUtils2.interpolate(colorBright, tint, 0xFFFFFF)
        }

        // Fog opacity at each end of the range decides how far that edge's color is pulled toward
        // the fog or lightning color.
        val waterColorStart = context2.fog.getOpacity(yStart)
        val waterColorEnd = context2.fog.getOpacity(yEnd)

        val colorTop = ColorUtils2.interpolate(colorC, waterColorStart, colorBright)
        val colorBottom = ColorUtils2.interpolate(colorC, waterColorEnd, colorBright)

        val colorSheet = water.getColorSheet()
        // Vertices 0 and 1 take the color computed for yEnd, and vertices 2 and 3 take the color
        // for yStart.
        colorSheet.setVertexColor(0, colorBottom)
        colorSheet.setVertexColor(1, colorBottom)
        colorSheet.setVertexColor(2, colorTop)
        colorSheet.setVertexColor(3, colorTop)
    }

    private fun updateSnowLayer(y: Float, t: Float) {
        val wavesSheet = water.getFrontWavesSheet() ?: return

        val weatherState = context2.weather.sky.clouds.value
        // The texture name passed to the transform depends only on whether the sky is overcast.
        val tex2Name = if (weatherState == "overcast") "ground" else "snow"

        context2.computeColorTransform(wavesSheet.position2, y, tex2Name)

        wavesSheet.setVisible(!hasIce)

        // The wave color is refreshed only while the front waves are shown.
        if (!hasIce) {
            wavesSheet.updateColor()
        }
    }

    override fun onDetach() {
        container.removeChild(water)
        water.dispose()
        // This unregisters the listener that onAttach added, so later sky events no longer call
        // updateAll.
        landscapeView.scene.eventDispatcher.remove(skyListener)
    }

    override fun onDispose() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather || delta.light) {
            updateAll()
        }
    }

    override fun onPlay(value: Boolean) {
        water.setPlay(value)
    }

    override fun doHandleAction(action: String?): Boolean {
        if (action == "waterSwitchVisible") {
            water.setVisible(!water.isVisible())
            return true
        }
        return false
    }

    override fun onStarted() {
    }

    /**
     * A sun change or a color change alone is enough to trigger a full recolor.
     */
    private val skyListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Assumes the sky only sends SkyChanges; any other delta type throws a cast
            // exception.
            val delta = value.delta as SkyChanges
            if (delta.sunChanged || delta.colorsChanged) updateAll()
        }
    }

    protected abstract fun updateSkyParams()

    protected abstract fun configureCloudWaves(waves: WaveSheet)

    protected abstract fun createWaterLayers()

    /**
     * Builds a new sheet on the shared wave texture and copies the source's scale, period, shift,
     * height, depth, top offset, length and frequency into it. Amplitude and time scale keep their
     * defaults, and the sheet is returned without being attached.
     */
    fun createMoonWaves(source: WaveSheet): WaveSheet {
        val texture = YoStage.getInstance().textureRepo.waveTextureTask.requireTexture()
        val waves = WaveSheet(texture)
        waves.setName("moonWaves_mc")
        waves.setScale2(source.scale2)
        waves.periodMs = source.periodMs
        waves.waveShiftXDiameter = source.waveShiftXDiameter
        waves.setWaveHeight(source.waveHeight2)
        waves.setDepth(source.depth2)
        waves.setTopOffset(source.topOffset2)
        waves.setLength(source.length2)
        waves.setFrequency(source.frequency2)
        return waves
    }

    /**
     * This applies the same freezing rule as the TEMPERATURE ice policy.
     */
    protected fun isFrozen(): Boolean {
        val t = context2.weather.temperature.value
        return !t.isNaN() && t < -2f
    }

    /**
     * The values are not checked or ordered. They take effect at the next updateAll, through
     * centerY and the fog opacity lookups.
     */
    fun setYRange(yStart: Float, yEnd: Float) {
        this.yStart = yStart
        this.yEnd = yEnd
    }

    fun setIcePolicy(policy: IcePolicy) {
        this.icePolicy = policy
    }

    protected fun setColorY(colorY: Float) {
        this.colorY = colorY
    }

    protected fun setColorMapper(m: Interpolator) {
        colorMapper = m
    }

    override fun onAttach() {
        water = WaterContainer()
        water.setName("water_mc")
        createWaterLayers()
        // Layers must exist before the container goes on stage, and the ice sprite is looked up
        // among the container's children by its hashed name.
        container.addChild(water)

        // The ice sprite is searched for among the part container's children, not the water's, and
        // stays null when no child carries that name hash.
        this.iceSprite = container.children.firstOrNull { it.nameHash == NameHasher.hash("ice") }

        updateAll()
        // Playback starts in step with the landscape, and onPlay keeps the two in step afterwards.
        water.setPlay(isLandscapePlaying())

        landscapeView.scene.eventDispatcher.add(skyListener)
    }

    companion object
}
