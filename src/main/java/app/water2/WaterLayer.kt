/*
 * Draws a water surface, or ice when the season is winter, as one textured quad whose shader is
 * driven by the landscape's weather, sun or moon, fog and light. doInit works out the projection,
 * picks the water kind, seeds the uniform arrays, makes the dummy textures, the frame buffer and
 * the optional ripple simulations, then runs updateMacros and then updateUniforms. After that, sky
 * events and refresh rebuild the uniforms, and each doRender advances time, moves the wave and
 * flow offsets, updates the wave shading and ripples, uploads uniforms, binds textures and queues
 * the quad. The params arrays and currentConfig are shared between these paths: updateWaterParams
 * and updateUniforms write them, and doRender reads them. The feature setters post updateMacros to
 * the render thread once the layer is initialized; before that, they only store flags that doInit
 * later reads.
 */
package app.water2

import android.opengl.GLES20
import app.render.gl.FrameBuffer
import app.render.gl.GlUtils
import app.render.gl.QuadBatch
import app.render.gl.Shader2
import graphics.math.CurveMath
import graphics.math.Mat2
import graphics.math.Vec2
import graphics.math.Vec3
import landscape4.ColorTemperatureTable
import landscape4.LandscapeContext
import runtime.Clock
import landscape.AppdataTextureDownloadTask
import landscape2.LandscapeReflection
import landscape2.LandscapeView
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.task.Task2
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.math.Vector2
import sky.SkyModel
import yo.lib.mp.model.landscape.WaterConfig
import yo.lib.mp.model.landscape.WaterInfo
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Takes its size, weather, sun and water config from landscapeView and its scene, and renders
 * itself through the GlRenderable hooks doInit, doRender, doMotion and doDispose.
 */
class WaterLayer(val landscapeView: LandscapeView) : GlRenderable() {
    /**
     * Result of computeWaveFade. It scales fresnel, opacity and sun intensity so that weak wind
     * under clear sky fades the water.
     */
    private var opacityFactor = 0.0f
    /**
     * Set to (1 - cloudCover)^2 in updateUniforms, so a cloud cover of 0.5 gives 0.25 and full
     * cover gives 0.
     */
    private var depthFactor = 1.0f
    /**
     * Set to normalize(knots) * 0.97 + 0.03, so it runs from 0.03 in calm air up to 1 once
     * normalize saturates.
     */
    private var windStrength = 0.0f
    /**
     * Built from currentConfig.angleX in doInit and uploaded as the "rotation" uniform. It is
     * unset until doInit has run.
     */
    lateinit var rot: Mat2
    /**
     * Recomputed on every render from the view size against the renderer size.
     */
    private var uvRatio = Vec2()
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var animTime = 0f
    /**
     * -1 means no touch is active. Otherwise it holds the id returned by touchRipples.createTouch.
     */
    private var touchPointer = -1
    private var waveFrequency = Vec2()
    /**
     * Its rgb is the squared water color built in updateUniforms. Its alpha is rewritten on every
     * render from the layer alpha.
     */
    private var tint = Mat2(1f)
    /**
     * Accumulated wind-driven flow shift. doRender wraps the first two values at 27 and the last
     * two at 1.
     */
    private var flowOffset = Mat2()
    /**
     * Unit flow vector. It is taken from the config when the flow is FIXED, and otherwise derived
     * from the wind direction.
     */
    private var flowDirection = Vec2(1f, 0f)
    /**
     * Its dropThreshold is set in updateUniforms, and it is only initialised and stepped when
     * interactive2 is on.
     */
    private val rainSimulation = InteractiveRipples()

    val touchRipples = InteractiveRipples()
    private val waterShading = GeometricWaves()
    private var waterOffset = Vec2()
    private val compositor = QuadBatch()
    /**
     * One load task per TextureSlot, indexed by slot.index. The size is NUM.index, which is 4.
     */
    private val textures = Array<TextureLoadTask?>(TextureSlot.NUM.index) { null }
    /**
     * Shader cache: slot 0 holds the water shader and slot 1 holds the ice shader. Both are nulled
     * by releaseGl.
     */
    private val shaders = Array<Shader2?>(2) { null }
    var waterKind = WaterKind.UNKNOWN
        private set
    /**
     * Per-kind clone of waterConfig. updateWaterParams overwrites windSpeed, lfWindSpeed and
     * waterSpeed here, and doRender reads them, while the original waterConfig stays untouched as
     * the base.
     */
    private lateinit var currentConfig: WaterConfig
    /**
     * Uploaded as "params": camY, angleX, windStrength and biasY.
     */
    lateinit var params: FloatArray
    /**
     * Uploaded as "params2": dirZ, fresnel, wave height and opacity. Slots 1 to 3 follow the wind.
     */
    lateinit var params2: FloatArray
    /**
     * Uploaded as "params3" through a copy in doRender: lengthy reflections, smooth reflections,
     * long-wave height and long-wave frequency.
     */
    private lateinit var params3: FloatArray
    /**
     * Uploaded as "params4": long-wave choppiness, reflection percent and the two wave
     * frequencies.
     */
    private lateinit var params4: FloatArray
    /**
     * Foam uniforms. They stay zero until updateWaterParams runs for liquid water with foam
     * allowed.
     */
    private lateinit var params5: FloatArray
    /**
     * Holds unitsToMeters, the sun glare distance, the flipped horizon y, and the fog distance
     * factor from setFogDistance.
     */
    private lateinit var fogParams2: FloatArray
    lateinit var reflection: LandscapeReflection
    /**
     * Holds renderer width, renderer height, view width/height and view height/width.
     * stageListener swaps the first two.
     */
    var viewport = Mat2(0f, 0f, 1f, 1f)
    /**
     * The rgb comes from setFogColor. The w is the fog opacity from setFogDistance.
     */
    private val fogParams = Mat2(1f, 1f, 1f, 0f)
    /**
     * Sun or moon x, y flipped against the viewport height, radius, and direct light scaled by
     * depth and opacity factors.
     */
    private val sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private val sunColor = Mat2(1f)
    private val daytimeColor = Mat2(1f)
    private var ambientColor = Mat2(1f)
    /**
     * When null, updateMacros adds NO_MASK and nothing is bound to unit 1. When set, doInit also
     * takes its height for the projection.
     */
    private var maskTexture: MpTexture? = null //optional mask
    private var foamMaskTexture: MpTexture? = null //optional foam mask
    private lateinit var rippleDummy: MpTexture
    private lateinit var transparentDummy: MpTexture
    private lateinit var fbo: FrameBuffer
    /**
     * When nonzero, it replaces Clock.now() as the render time, and it keeps the animation
     * advancing even while the landscape is not playing.
     */
    var externalTime = 0L
    private var startTime = 0L
    private var lastTime = 0f
    var initialized = false
        private set
    private var waterListener: OceanSoundPart? = null
    private var subsurface = true
    private var beach = true
    /**
     * In the shown code, this only gates the switch to ice in winter.
     */
    private var visible2 = true
    private var deepWater = false
    private var localFoam = true
    private var globalFoam = true
    private var shadowFoam = true
    private var interactive2 = false
    private var snow = true
    /**
     * Throws when the manifest has no water section.
     */
    val waterConfig: WaterConfig
        get() = landscapeView.viewInfo.manifest.water ?: error("Required value was null.")
    val landscapeInfo: LandscapeContext
        get() = landscapeModel.landscapeContext
    val landscapeModel: SkyModel
        get() = landscapeView.scene

    enum class WaterKind {
        UNKNOWN,
        LIQUID,
        ICE
    }

    init {
        name = "waterLayer"
        setViewSize(200f, 200f)
        this.isInteractive = true
    }

    /**
     * Returns early for FIXED flow, which keeps the direction set in doInit. Otherwise it rotates
     * (0,-1) by the wind angle, pushes x by 0.5 toward its own sign and renormalizes, so the flow
     * always has a sideways part. For example, (0.2,-0.98) becomes (0.7,-0.98) and then about
     * (0.58,-0.81). An x of exactly 0 is pushed to +0.5.
     */
    private fun updateFlowDirection(interpolatedWindDir: Float) {
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            return
        }
        flowDirection = Vec2(0f, -1f).rotateDegrees(interpolatedWindDir)
        val add = if (flowDirection.values[0] < 0f) -0.5f else 0.5f
        flowDirection = flowDirection.add(Vec2(add, 0f))
        flowDirection.normalizeInPlace()
        // If the result points away from the configured direction (negative dot), the component
        // along that direction is subtracted and the rest renormalized. When that direction has
        // unit length, this leaves the flow at a right angle to it.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.SEMICIRCLE) {
            //keep the flow within the half plane of the configured direction
            val dot =
                currentConfig.flowDirection.values[0] * flowDirection.values[0] + currentConfig.flowDirection.values[1] * flowDirection.values[1]
            if (dot < 0f) {
                flowDirection = flowDirection.subtract(currentConfig.flowDirection.multiplyScalar(dot))
                flowDirection.normalizeInPlace()
            }
        }
    }

    /**
     * Turns the wind speed into windStrength and into the wind-dependent uniforms for the current
     * kind. Scaled speeds are always derived from the untouched waterConfig, so repeated calls do
     * not compound. doInit calls it with 1 knot (windStrength about 0.081) before real weather is
     * known.
     */
    private fun updateWaterParams(windSpeedKnots: Float) {
        windStrength = normalize(windSpeedKnots) * 0.97f + 0.03f
        val windSign = sign(windSpeedKnots)
        when (waterKind) {
            WaterKind.UNKNOWN -> {
            }

            WaterKind.LIQUID -> {
                // Grows with the square of the speed. For example, 8 knots gives 0.6125 * 64 / 80
                // = 0.49.
                var tempWindSpeed = 0.6125f * windSpeedKnots * windSpeedKnots * 1f / 80f
                // Smoothstep of speed/8 remapped to 0.5..1. For example, 4 knots gives f = 0.5,
                // then 0.5, then 0.75; 8 knots or more gives 1.
                val chopScale = min(windSpeedKnots / 8f, 1f).let { f ->
                    f * f * (3f - f * 2f) * 0.5f + 0.5f
                }
                // Oceans get unequal wave frequencies (0.25 and 0.5 of the config value); other
                // types use 0.5 for both.
                if (currentConfig.type == WaterConfig.Type.OCEAN) {
                    waveFrequency.values[0] = currentConfig.waveFrequency * 0.25f
                    waveFrequency.values[1] = currentConfig.waveFrequency * 0.5f
                } else {
                    waveFrequency.values[0] = currentConfig.waveFrequency * 0.5f
                    waveFrequency.values[1] = currentConfig.waveFrequency * 0.5f
                }
                params4[2] = waveFrequency.values[0]
                params4[3] = waveFrequency.values[1]
                val averageFrequency = (waveFrequency.values[0] + waveFrequency.values[1]) * 0.5f
                // The sign of the speed is applied only after squaring, so a zero speed gives zero
                // flow.
                tempWindSpeed *= windSign
                currentConfig.windSpeed = waterConfig.windSpeed * tempWindSpeed * averageFrequency * 1.5f
                currentConfig.lfWindSpeed = tempWindSpeed * currentConfig.lfWaveFrequency * waterConfig.windSpeed * waterConfig.lfWindSpeed

                // For oceans, long waves only start above windStrength 0.15. For example, 0.515
                // gives 0.365^0.6, which is about 0.55. Other types use the square root.
                val LFChopScale = if (currentConfig.type == WaterConfig.Type.OCEAN) {
                    max(windStrength - 0.15f, 0f).pow(0.6f)
                } else {
                    windStrength.pow(0.5f)
                }
                params3[2] = currentConfig.lfWaveHeight * LFChopScale * (0.8f * chopScale + 0.2f)
                params4[0] = currentConfig.lfWaveChoppy * sqrt(windStrength)
                params3[3] = currentConfig.lfWaveFrequency / (chopScale * 0.6f + 0.4f)
                // Smoothstep of sqrt(windStrength). The short-wave height is then damped by at
                // most a quarter as long waves grow.
                val wavesFade = sqrt(windStrength).let { it * it * (3f - 2f * it) }
                params2[2] = currentConfig.waveHeight * (wavesFade * 1.5f * max(
                    1f - LFChopScale,
                    0.75f
                ))
                params3[0] = currentConfig.lengthyReflections - windStrength * 0.15f
                currentConfig.waterSpeed = waterConfig.waterSpeed * (windStrength * 0.2f + 1f)
                params3[1] = currentConfig.smoothReflections * (windStrength.pow(0.333f) * currentConfig.smoothReflectionsMax + 1f)
                params2[3] =
                    min(currentConfig.opacity * (windStrength * 0.3f + 0.9f), 1f)
                params2[1] = min(currentConfig.fresnelF0 + windStrength * 0.1f, 1f)
                // Must run after windStrength is set above, because computeWaveFade reads it. The
                // factor is floored at 0.2 so calm water never fades fully.
                opacityFactor = computeWaveFade()
                params2[1] *= max(opacityFactor, 0.2f)
                params2[3] *= max(opacityFactor, 0.2f)

                // Without foam, params5 keeps its earlier values. doRender then skips uploading
                // it.
                if (hasFoam()) {
                    val foamPow = windStrength.pow(0.5f)
                    params5[0] = -0.75f * foamPow + 0.95f
                    params5[1] = -0.05f * windStrength + 0.1f
                    params5[2] = 0.69f * windStrength + 0.3f
                    params5[3] = windStrength.pow(1.2f) * 0.75f
                }
            }

            WaterKind.ICE -> {
                // Ice drifts much more slowly than water (0.03/5 against 1/80 per squared knot)
                // and takes its shading values straight from the config. Foam and long-wave slots
                // are left as they were.
                val windSpeedInRPMs = 0.6125f * windSpeedKnots * windSpeedKnots * 0.03f / 5.0f
                currentConfig.windSpeed = windSpeedInRPMs * windSign * waterConfig.windSpeed
                waveFrequency.values[0] = currentConfig.waveFrequency
                waveFrequency.values[1] = currentConfig.waveFrequency
                params4[2] = waveFrequency.values[0]
                params4[3] = waveFrequency.values[1]

                params2[2] = currentConfig.waveHeight
                params3[0] = currentConfig.lengthyReflections
                params2[1] = currentConfig.fresnelF0
                params2[3] = currentConfig.opacity

                params3[1] = currentConfig.smoothReflections
            }
        }
        // Written for every kind, including UNKNOWN.
        params[2] = windStrength
    }

    /**
     * Picks ICE for a visible winter season and LIQUID otherwise, requesting the textures that
     * kind needs on every call; loadTexture ignores repeats. currentConfig is recloned only when
     * the kind actually changes, so the working values survive from frame to frame. Early returns
     * skip the sound update.
     */
    private fun selectWaterKind() {
        if (landscapeInfo.getSeasonContext().getSeasonId() == "winter" && visible2) {
            loadTexture(TextureSlot.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureSlot.NOISE, "water/noise_0.jpg", 60)
            if (waterKind == WaterKind.ICE) {
                return
            }
            waterKind = WaterKind.ICE
            currentConfig = waterConfig.clone()
            currentConfig.setIceParameters()
        } else {
            //prefetch foam
            loadTexture(TextureSlot.FOAM, "water/foam_0.jpg", 44)
            if (waterKind == WaterKind.LIQUID) {
                return
            }
            waterKind = WaterKind.LIQUID
            currentConfig = waterConfig.clone()
        }
        // Sound is enabled only while the landscape plays and the water is liquid.
        waterListener?.isEnabled = isActiveAnimation()
    }

    /**
     * For liquid water, fade is windStrength mapped over 0..0.17 and then smoothstepped and
     * weighted by depthFactor. With fade 1 the result is 1; with fade 0 it is 1 - depthFactor, so
     * calm water under clear sky goes toward 0. Ice always returns 1.
     */
    private fun computeWaveFade(): Float {
        var opacityFactor = 1f
        if (waterKind == WaterKind.LIQUID) {
            val fade = CurveMath.inverseLerpClamped(windStrength, 0f, 0.17f)
            opacityFactor = 1f - (1f - fade * fade * (3f - fade * 2f)) * depthFactor
        }
        return opacityFactor
    }

    /**
     * Returns the cached shader for the kind. Otherwise it obtains one with the current macros and
     * caches it.
     */
    private fun loadShader(waterKind: WaterKind): Shader2 {
        val name: String
        val shaderIndex: Int
        if (waterKind == WaterKind.ICE) {
            shaderIndex = 1
            name = "ice"
        } else {
            shaderIndex = 0
            name = "water"
        }
        val shader: Shader2? = shaders[shaderIndex]
        if (shader != null) {
            return shader
        }
        // A freshly obtained shader is stored in shaders[], so later calls reuse it until releaseGl.
        val obtained = renderer.displayList.obtain(renderer, "shaders/water/$name.glsl", currentConfig.macros)
        shaders[shaderIndex] = obtained
        return obtained
    }

    /**
     * Returns null while the slot is empty, still loading, or failed.
     */
    private fun getLoadedTexture(index: Int): MpTexture? {
        val loadTask = textures[index]
        return if (loadTask != null && loadTask.isSuccess) {
            loadTask.texture
        } else null
    }

    private fun hasFoam(): Boolean {
        // Foam needs the config to allow it and at least one of the local or global foam flags.
        return currentConfig.allowFoam and (globalFoam or localFoam)
    }

    private fun isActiveAnimation(): Boolean {
        return landscapeView.getLandscape().isPlay() and (waterKind == WaterKind.LIQUID)
    }

    /**
     * Does nothing while a load for the slot is running or has succeeded, so a failed load is
     * retried on the next call. Ripple textures come from the renderer's bitmap texture manager.
     * Others come from a download task whose quality is fastness, and whose finish is reported
     * through WaterLayerLoadCallback.
     */
    fun loadTexture(type: TextureSlot, path: String, fastness: Int = 42) {
        val loadTask = textures[type.index]
        if (loadTask != null && (loadTask.isRunning || loadTask.isSuccess)) {
            return
        }
        print("WaterLayer.loadTexture($type, $path)")
        if (type == TextureSlot.RIPPLE) {
            val textureManager = landscapeView.getRenderer2().textureManager
            textures[type.index] = textureManager.loadBitmapTexture(landscapeView.getRenderer2(), path, fastness)
        } else {
            val appdataTask = AppdataTextureDownloadTask(renderer, path, 604800000L)
            appdataTask.quality = fastness
            appdataTask.onFinishSignal.once(WaterLayerLoadCallback(appdataTask, this))
            textures[type.index] = appdataTask
            appdataTask.start()
        }
    }

    /**
     * Refreshes the sound state and then the uniforms.
     */
    internal fun onSignalChanged(e: Any?) {
        waterListener?.isEnabled = isActiveAnimation()
        updateUniforms()
    }

    internal fun onSignalUpdate(e: DeltaEvent) {
        updateUniforms()
    }

    /**
     * Rebuilds the macro set from the original config each time, so a flag that was switched off
     * loses its macro. It then swaps or re-applies the shader and passes the same set to the wave
     * shading. It must run on the render thread, which is why the setters post it there.
     */
    private fun updateMacros() {
        currentConfig.macros = waterConfig.macros.toMutableSet() //clone original config
        if (maskTexture == null) {
            currentConfig.macros.add("NO_MASK")
        }
        if (subsurface) {
            currentConfig.macros.add("SSS")
        }
        if (beach) {
            currentConfig.macros.add("BEACH")
        }
        if (deepWater) {
            currentConfig.macros.add("DEEP_WATER")
        }
        // Foam macros depend on allowFoam as well as their own flag, and INTERACTIVE also needs
        // allowInteractive.
        if (currentConfig.allowFoam) {
            if (localFoam) {
                currentConfig.macros.add("FOAM_LOCAL")
            }
            if (globalFoam) {
                currentConfig.macros.add("FOAM_GLOBAL")
            }
            if (shadowFoam) {
                currentConfig.macros.add("FOAM_SHADOW")
            }
        }
        if (currentConfig.allowInteractive && interactive2) {
            currentConfig.macros.add("INTERACTIVE")
        }
        if (snow) {
            currentConfig.macros.add("SNOW")
        }
        // A narrow field of view below 25 selects tracing mode 1, and anything wider selects 0.
        if (currentConfig.fov < 25f) {
            currentConfig.macros.add("SEA_TRACING_MODE " + 1)
        } else {
            currentConfig.macros.add("SEA_TRACING_MODE " + 0)
        }
        val oldShader = shader
        shader = loadShader(waterKind)
        // If loadShader returned the same instance or a cached one with other macros, the macros
        // must be reapplied explicitly; a new shader already got them when it was obtained.
        if (oldShader == shader || shader?.macros != currentConfig.macros) {
            shader?.applyMacros(currentConfig.macros)
        }
        waterShading.updateShader(currentConfig.macros)
    }

    /**
     * Rebuilds all weather, light and sun uniforms. It is skipped until GL is initialized, since
     * it touches GL resources and the arrays set up in doInit. A change of water kind here also
     * rebuilds the macros.
     */
    private fun updateUniforms() {
        if (!isGlInitialized) {
            return
        }
        val oldWaterKind = waterKind
        selectWaterKind()
        val newWaterKind = waterKind
        if (oldWaterKind != newWaterKind) {
            updateMacros()
        }
        // depthFactor must be set before updateWaterParams, because computeWaveFade reads it
        // there.
        depthFactor = (1f - landscapeInfo.getWeather().sky.cloudCover).pow(2f)
        val tempSeaLevelGlobalY = landscapeView.getSeaLevelGlobalY()
        val localSunVect = Vec2()
        landscapeModel.fillSunPosition(localSunVect)
        var baseSunRadius = landscapeModel.getHorizonOffset() * landscapeModel.getScale() / 2f
        val seaLevel = landscapeView.viewInfo.manifest.horizonLevel
        // Global y of the manifest's horizon line, which is compared with the sun's y less 0.9 of
        // its radius.
        val sunAboveSea = localToGlobal(Vec2(0f, seaLevel.toFloat())).values[1]
        val sunBelowSea = localSunVect.values[1] - 0.9f * baseSunRadius < sunAboveSea
        var sunLightColor = 0
        var sunDirectLight = 0f
        // In this branch the sun is the light source, with its own color. Otherwise the moon
        // position and its glow radius are used, with white light. The ambient w records which
        // branch was taken (1 for the sun, 0 for the moon).
        if (sunBelowSea) {
            landscapeModel.fillSunPosition(localSunVect)
            sunLightColor = landscapeModel.getSunColor()
            sunDirectLight = landscapeView.computeSunLight(localSunVect.values[0], localSunVect.values[1], baseSunRadius)
        } else {
            landscapeModel.fillMoonPosition(localSunVect)
            baseSunRadius = landscapeModel.getGlowRadius() * landscapeModel.getScale() / 2f
            sunDirectLight = landscapeView.computeSunLight(localSunVect.values[0], localSunVect.values[1], baseSunRadius)
            sunLightColor = 0xffffff
        }
        val precipitation = landscapeInfo.getWeather().sky.precipitation
        val windState = landscapeInfo.getWeather().wind
        updateWaterParams(abs(landscapeInfo.getWindSpeed()))
        val windDirection = windState.direction.getValue()
        // A non-finite wind direction falls back to -90 degrees.
        if (!windDirection.isInfinite() && !windDirection.isNaN()) {
            updateFlowDirection(windState.direction.getValue())
        } else {
            updateFlowDirection(-90f)
        }
        // Shrinks as the light moves away from sea level, and reaches 0 once the gap is 4/3 of the
        // radius. For example, radius 100 and gap 40 give sqrt(0.7) * 100, which is about 83.7.
        val scaledLengthyDistance =
            sqrt(max(1f - abs(localSunVect.values[1] - tempSeaLevelGlobalY) / baseSunRadius * 0.75f, 0f)) * baseSunRadius
        setFogDistance(landscapeInfo.atmosphere.getFogDistance())
        setFogColor(landscapeInfo.atmosphere.fogColor)
        fogParams2[1] = scaledLengthyDistance
        val tempSeaLevel = currentConfig.horizonLevel
        fogParams2[2] = localToGlobal(Vec2(0f, tempSeaLevel)).values[1]
        // Flips the horizon y against the viewport height, as is done for sunParams[1].
        fogParams2[2] = viewport.values[1] - fogParams2[2] - 1f
        // -100 is the value used when there is no rain. Only rain with a density above 0.0001 sets
        // a real threshold.
        rainSimulation.dropThreshold = -100f
        if (precipitation.isRain()) {
            val value = precipitation.effectiveDensity
            if (value > 0.0001f) {
                rainSimulation.dropThreshold = value
            }
        }

        //water color
        val lightColor = if (landscapeView.viewInfo.isNight()) {
            Vec3(1f)
        } else {
            Vec3(landscapeInfo.light.getColor())
        }
        // Liquid water mixes about 0.4 of the lit water color with 0.24 of the fog color. Ice is
        // just its color times the light. For example, water 0.5, light 1 and sky 0.5 give 0.32,
        // which becomes 0.1024 after the squaring below.
        if (waterKind == WaterKind.LIQUID) {
            val skyColorCurrent = Vec3(landscapeInfo.atmosphere.fogColor)
            val waterColor = Vec3(currentConfig.color)
            for (i in 0..2) {
                tint.values[i] = waterColor.values[i] * lightColor.values[i] * 0.39999998f + skyColorCurrent.values[i] * 0.24000001f
            }
            ambientColor = Mat2(lightColor, if (sunBelowSea) 1f else 0f)
        } else {
            val sunLight = Vec3(landscapeInfo.light.getColor())
            val waterColor = Vec3(currentConfig.color)
            for (i in 0..2) {
                tint.values[i] = waterColor.values[i] * sunLight.values[i]
            }
            ambientColor = Mat2(sunLight, if (sunBelowSea) 1f else 0f)
        }
        for (i in 0..2) {
            tint.values[i] = tint.values[i] * tint.values[i]
        }
        for (i in 0..2) {
            daytimeColor.values[i] = lightColor.values[i]
        }
        opacityFactor = computeWaveFade()
        sunParams[0] = localSunVect.values[0]
        sunParams[1] = viewport.values[1] - localSunVect.values[1] - 1f
        sunParams[2] = baseSunRadius
        sunParams[3] = sunDirectLight * depthFactor * opacityFactor
        val sunLightRgb = Vec3(sunLightColor)
        for (i in 0..2) {
            sunColor.values[i] = sunLightRgb.values[i]
        }
        sunColor.values[3] = depthFactor
    }

    /**
     * Frees the GL objects made in doInit and drops the cached shaders, so the next doInit or
     * updateMacros obtains them again. Ripple data is only cleared when interactive2 made it.
     */
    private fun releaseGl() {
        waterShading.release(isGlInitialized)
        if (interactive2) {
            rainSimulation.clearData()
            touchRipples.clearData()
        }
        rippleDummy.release()
        transparentDummy.release()
        fbo.release()
        renderer.displayList.releaseShader(shaders[0])
        renderer.displayList.releaseShader(shaders[1])
        shaders[0] = null
        shaders[1] = null
        shader = null
    }

    /**
     * Public entry for rebuilding uniforms. onSkyChange also uses it.
     */
    fun refresh() {
        updateUniforms()
    }

    fun isVisible2(): Boolean {
        return visible2
    }

    /**
     * Disposes every texture task first, then the GL objects if any exist, then resets the sound.
     */
    override fun doDispose() {
        for (t: Task2? in textures) {
            t?.dispose()
        }
        if (isGlInitialized) {
            releaseGl()
        }
        waterListener?.reset()
        super.doDispose()
    }

    /**
     * Rebuilding while already initialized first releases the old GL objects. The projection is
     * computed on the shared waterConfig before the kind is chosen, so that the clone carries it.
     */
    override fun doInit() {
        GlUtils.checkError("WaterLayer.doInit() 1")
        if (initialized) {
            releaseGl()
        }
        val size = maskTexture?.let { it.height * it.unit } ?: landscapeView.getViewHeight()
        waterConfig.computeProjection(size)
        // The kind is reset so the working config is cloned again with the new projection.
        waterKind = WaterKind.UNKNOWN
        selectWaterKind()
        GlUtils.checkError("WaterLayer.doInit() 2")

        // Seed values from the config. Slots that depend on the wind are filled by
        // updateWaterParams just below.
        params = floatArrayOf(
            currentConfig.camY,
            currentConfig.angleX,
            0f,
            currentConfig.biasY
        )
        params2 = floatArrayOf(
            currentConfig.dirZ,
            currentConfig.fresnelF0,
            currentConfig.waveHeight,
            currentConfig.opacity
        )
        params3 = floatArrayOf(
            currentConfig.lengthyReflections,
            currentConfig.smoothReflections,
            0f,
            currentConfig.lfWaveFrequency
        )
        params4 = floatArrayOf(
            currentConfig.lfWaveChoppy,
            currentConfig.reflectionPercent,
            waveFrequency.values[0],
            waveFrequency.values[1]
        )
        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        // Later changes to angleX do not reach this rotation until the next doInit.
        rot = Mat2.rotation(currentConfig.angleX)
        val width = landscapeView.getViewWidth().toFloat()
        val height = landscapeView.getViewHeight().toFloat()
        viewport.values[0] = renderer.width.toFloat()
        viewport.values[1] = renderer.height.toFloat()
        viewport.values[2] = width / height
        viewport.values[3] = height / width
        fogParams2 = floatArrayOf(
            currentConfig.unitsToMeters,
            0f,
            0f,
            1f
        )
        flowOffset = Mat2(0f, 0f, 0f, 0f)
        waterOffset = Vec2(0f, 0f)
        // FIXED flow shares the config's vector. updateFlowDirection never replaces it in that
        // mode.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            flowDirection = currentConfig.flowDirection
        }
        updateWaterParams(1.0f)
        // A provisional fog distance. updateUniforms replaces it with the atmosphere value.
        setFogDistance(50000f)
        //dummy textures bound in place of textures that are not loaded
        rippleDummy = MpTexture(
            renderer.textureManager,
            1, 1, 4, byteArrayOf(0x7f, 0x7f, 0xff.toByte(), 0xff.toByte()), 1
        )
        transparentDummy = MpTexture(
            renderer.textureManager,
            1, 1, 4, byteArrayOf(0.toByte(), 0.toByte(), 0.toByte(), 0.toByte()), 1
        )
        GlUtils.checkError("WaterLayer.doInit() 3")

        //init frame buffer
        fbo = FrameBuffer(renderer, 256, 256)
        fbo.unbind()
        waterShading.setup(renderer, fbo)
        GlUtils.checkError("WaterLayer.doInit() 4")

        //init ripples
        if (interactive2) {
            rainSimulation.init(
                renderer,
                fbo,
                256,
                false,
                InteractiveRipples.RippleType.RAIN
            )
            rainSimulation.damping = 0.96f
            rainSimulation.scale = 0.8f
            touchRipples.init(
                renderer,
                fbo,
                512,
                true,
                InteractiveRipples.RippleType.TOUCH
            )
            touchRipples.damping = 0.99f
            touchRipples.intensity = 0.5f
            //find suitable scale for ripples
            touchRipples.scale = 0.1f
            // Near water scales touch ripples as 0.25/camY, so camY 2 gives 0.125. Other types
            // blend between 0.15 and 0.7 as camY moves over 1.33..20, then divide by camY.
            if (currentConfig.type == WaterConfig.Type.NEAR) {
                touchRipples.scale = 0.25f / currentConfig.camY
            } else {
                val curveFactor = CurveMath.inverseLerpClamped(currentConfig.camY, 1.33333f, 20f).pow(0.5f)
                touchRipples.scale = (0.54999995f * curveFactor + 0.15f) / currentConfig.camY
            }
            touchRipples.offset = touchRipples.computeWaterPoint(this)
        }
        GlUtils.checkError("WaterLayer.doInit() 5")
        // Macros come before uniforms, because updateUniforms only rebuilds them when the kind
        // changes, and the kind is already chosen here.
        updateMacros()
        updateUniforms()
        GlUtils.checkError("WaterLayer.doInit()")
        // The clock restarts here. lastTime 0 makes the first frame's delta the time since init.
        startTime = Clock.now()
        lastTime = 0.0f
        initialized = true
    }

    /**
     * Converts the pointer to view-relative 0..1 coordinates. A start replaces any active touch
     * with a new one, a secondary event moves it, and anything else ends it.
     */
    override fun doMotion(e: InputEvent) {
        val start = Vec2(e.getLocalX(), e.getLocalY())
        e.cancelable = true
        val local = globalToLocal(start, start)
        local.values[0] = local.values[0] / landscapeView.getViewWidth()
        local.values[1] = local.values[1] / landscapeView.getViewHeight()
        if (e.isStart()) {
            if (touchPointer != -1) {
                touchRipples.removeTouch(touchPointer)
            }
            touchPointer = touchRipples.createTouch()
            touchRipples.updateTouch(this, Vector2(local.values[0], local.values[1]), touchPointer)
        } else if (e.isSecondary()) {
            touchRipples.updateTouch(this, Vector2(local.values[0], local.values[1]), touchPointer)
        } else {
            touchRipples.removeTouch(touchPointer)
        }
    }

    /**
     * Advances time only while playing or driven by externalTime, updates offsets and simulations,
     * uploads every uniform, binds textures to units 0 to 7, and queues one quad covering the mask
     * rect.
     */
    override fun doRender(transform: FloatArray) {
        val isAnimationPlaying = landscapeView.getLandscape().isPlay() || externalTime != 0L
        val useExternalTime = externalTime
        val timeSeconds =
            ((if (useExternalTime == 0L) Clock.now() else useExternalTime) - startTime) / 1000.0f
        // Paused frames give a delta of 0 but still update lastTime, so resuming does not jump.
        val delta = if (isAnimationPlaying) timeSeconds - lastTime else 0.0f
        lastTime = timeSeconds
        animTime += delta
        uvRatio.values[0] = viewWidth / renderer.width
        uvRatio.values[1] = renderer.width * viewHeight / (renderer.height * viewWidth)
        waterOffset.values[0] += currentConfig.waterSpeedLf * delta
        waterOffset.values[1] += currentConfig.waterSpeed * delta
        // Subtracting floor keeps both offsets in [0,1), negative ones included.
        waterOffset.values[0] -= floor(waterOffset.values[0])
        waterOffset.values[1] -= floor(waterOffset.values[1])
        // FIXED flow adds a constant drift of 0.1/unitsToMeters to both speeds.
        val fixedFlowSpeed = if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            0.1f / currentConfig.unitsToMeters
        } else {
            0.0f
        }
        val flowStep = Mat2(
            flowDirection.scale((currentConfig.windSpeed + fixedFlowSpeed) * delta),
            flowDirection.scale((currentConfig.lfWindSpeed + fixedFlowSpeed) * delta)
        )
        flowOffset = Mat2(
            flowOffset.values[0] + flowStep.values[0],
            flowOffset.values[1] + flowStep.values[1],
            flowOffset.values[2] + flowStep.values[2],
            flowOffset.values[3] + flowStep.values[3]
        )
        // Kotlin's % keeps the sign, so negative offsets stay within (-27,0] or (-1,0].
        flowOffset.values[0] = flowOffset.values[0] % 27.0f
        flowOffset.values[1] = flowOffset.values[1] % 27.0f
        flowOffset.values[2] = flowOffset.values[2] % 1.0f
        flowOffset.values[3] = flowOffset.values[3] % 1.0f
        // transform is a column-major 4x4 matrix: [0] is the x scale and [12], [13] are the
        // translation. With viewWidth 200 and transform[0] 0.01, zoom is 1 and offsetX becomes 0,
        // because (1 - zoom) is 0.
        val zoom = 1.0f / (viewWidth * 0.5f * transform[0])
        val offsetX =
            ((-transform[12] - 1.0f) / max(2.0f / zoom - 2.0f, 1e-08f) * 2.0f - 1.0f) * (1.0f - zoom) * 0.5f
        val offsetY = transform[13] * 0.5f + 0.5f - uvRatio.values[1] / zoom
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        if (interactive2) {
            rainSimulation.update(delta, animTime, isAnimationPlaying)
            touchRipples.update(delta, animTime, isAnimationPlaying)
        }
        // Works on a copy, so zeroing the long-wave height while no wave animation is loaded
        // leaves params3 intact.
        val smoothClamp = params3.copyOf()
        if (!waterShading.isAnimationLoaded()) {
            smoothClamp[2] = 0f //no wave animation loaded
        }
        waterShading.update(smoothClamp, waterOffset.values[0], flowOffset)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        val shader = shader ?: error("Required value was null.")
        shader.bind()
        shader.setVector4Array("resolution", viewport.values, 1)
        shader.setVector4Array(
            "touch",
            floatArrayOf(
                offsetX,
                -zoom * offsetY,
                zoom,
                touchRipples.offset.values[1]
            ), 1
        )
        shader.setVector2Array("uv_ratio", uvRatio.values, 1)
        shader.setVector4Array("params", params, 1)
        shader.setVector4Array("params2", params2, 1)
        shader.setVector4Array("params3", smoothClamp, 1)
        shader.setVector4Array("params4", params4, 1)
        // These uniforms are only set when the shader was built with the matching foam or
        // interactive macros.
        if (hasFoam()) {
            shader.setVector4Array("params5", params5, 1)
        }
        if (currentConfig.allowInteractive && interactive2 && waterKind == WaterKind.LIQUID) {
            shader.setVector4Array(
                "params6",
                floatArrayOf(
                    rainSimulation.scale,
                    touchRipples.scale,
                    0f,
                    0f
                ), 1
            )
        }
        // Alpha is the layer alpha times world alpha, times the color transform's alpha when there
        // is one.
        tint.values[3] = alpha * worldAlpha
        if (compositeColorTransform != null) {
            val colorTransform = compositeColorTransform ?: error("Required value was null.")
            tint.values[3] = tint.values[3] * colorTransform[3]
        }
        shader.setVector4Array("color", tint.values, 1)
        shader.setMatrix2("rotation", rot.values, 1)
        shader.setVector4Array("fog_params", fogParams.values, 1)
        shader.setVector4Array("fog_params2", fogParams2, 1)
        shader.setVector4Array("sun_params", sunParams, 1)
        shader.setVector4Array("sun_color", sunColor.values, 1)
        shader.setVector4Array("ambient", ambientColor.values, 1)
        // Time, offset and daytime color are only uploaded for liquid water. Daytime color also
        // needs USE_REAL_REFLECTION.
        if (waterKind == WaterKind.LIQUID) {
            shader.setVector2Array("time", waterOffset.values, 1)
            shader.setVector4Array("offset", flowOffset.values, 1)
            if (shader.macros.contains("USE_REAL_REFLECTION")) {
                shader.setVector4Array("daytime_color", daytimeColor.values, 1)
            }
        }
        // The reflection goes to unit 0 only once it is ready, and its mipmaps are flagged for
        // rebuilding each frame.
        if (reflection.isReady) {
            val reflectionTexture = reflection.reflectionTexture ?: error("Required value was null.")
            reflectionTexture.markMipmapsDirty()
            reflectionTexture.bindToUnit(0)
        }
        maskTexture?.bindToUnit(1)
        val rippleTextureLoadTask = textures[TextureSlot.RIPPLE.index]
        // Until the ripple texture has loaded successfully, the flat dummy is bound so unit 2 is
        // never empty.
        val rippleTexture: MpTexture = if (rippleTextureLoadTask != null && rippleTextureLoadTask.isSuccess) {
            rippleTextureLoadTask.texture as MpTexture
        } else {
            rippleDummy
        }
        rippleTexture.bindToUnit(2)
        // Units 3 and 4 hold wave data and foam for liquid water, but ice and noise for ice. Units
        // 5 to 7 are only used by liquid water.
        if (waterKind == WaterKind.LIQUID) {
            waterShading.getCurrentData().bindToUnit(3)
            (getLoadedTexture(TextureSlot.FOAM.index) ?: transparentDummy).bindToUnit(4)
            if (interactive2) {
                rainSimulation.normalsData.bindToUnit(5)
                touchRipples.normalsData.bindToUnit(6)
            }
            foamMaskTexture?.bindToUnit(7)
        } else {
            (getLoadedTexture(TextureSlot.ICE.index) ?: transparentDummy).bindToUnit(3)
            (getLoadedTexture(TextureSlot.NOISE.index) ?: transparentDummy).bindToUnit(4)
        }
        //map the water mask rectangle into texture and screen space
        val viewportTransform = Mat2(0f, 0f, 1f, uvRatio.values[1] / zoom)
        val water: WaterInfo = landscapeView.viewInfo.water ?: error("Required value was null.")
        // Without a mask rect the whole 0..1 area is used. y is flipped with 1 - y, x is shifted
        // by offsetX and y by offsetY.
        val rect = water.maskRect ?: Rect2(0f, 0f, 1f, 1f)
        val unprojectedViewport = Mat2(
            viewportTransform.values[0] + (viewportTransform.values[2] - viewportTransform.values[0]) * rect.getX() - offsetX,
            viewportTransform.values[1] + (viewportTransform.values[3] - viewportTransform.values[1]) * (1f - rect.getY()) + offsetY,
            viewportTransform.values[0] + (viewportTransform.values[2] - viewportTransform.values[0]) * rect.right - offsetX,
            viewportTransform.values[1] + (viewportTransform.values[3] - viewportTransform.values[1]) * (1f - rect.bottom) + offsetY
        )
        // The x edges are zoomed about the center 0.5 and then mapped with * 2 - 1 to the -1..1
        // screen range. With zoom 1 and a full rect, x spans -1..1.
        val zoomed = Vec2(
            unprojectedViewport.values[0],
            unprojectedViewport.values[2]
        ).subtractScalar(0.5f).divide(zoom).addScalar(0.5f)
        unprojectedViewport.values[0] = zoomed.values[0]
        unprojectedViewport.values[2] = zoomed.values[1]
        val screenViewport = Mat2(
            unprojectedViewport.values[0] * 2.0f - 1.0f,
            unprojectedViewport.values[1] * 2.0f - 1.0f,
            unprojectedViewport.values[2] * 2.0f - 1.0f,
            unprojectedViewport.values[3] * 2.0f - 1.0f
        )
        // Blending is turned on again after the simulation passes disabled it, so the quad is
        // alpha-blended over the scene.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        compositor.addQuad(
            Rect2(
                screenViewport.values[0],
                screenViewport.values[1],
                screenViewport.values[2] - screenViewport.values[0],
                screenViewport.values[3] - screenViewport.values[1]
            ),
            Rect2(
                unprojectedViewport.values[0],
                unprojectedViewport.values[1],
                unprojectedViewport.values[2] - unprojectedViewport.values[0],
                unprojectedViewport.values[3] - unprojectedViewport.values[1]
            )
        )
    }

    /**
     * Registers the three listeners that doStageRemoved removes, then syncs sound and uniforms.
     */
    override fun doStageAdded() {
        landscapeModel.eventDispatcher.add(skyChangeListener)
        landscapeView.getLandscape().playChangeSignal.add(playChangeListener)
        val stage = stage ?: error("Required value was null.")
        stage.sizeEvents.addListener(stageListener)
        waterListener?.isEnabled = isActiveAnimation()
        updateUniforms()
    }

    override fun doStageRemoved() {
        val stage = stage ?: error("Required value was null.")
        stage.sizeEvents.removeListener(stageListener)
        waterListener?.isEnabled = false
        landscapeModel.eventDispatcher.remove(skyChangeListener)
        landscapeView.getLandscape().playChangeSignal.remove(playChangeListener)
    }

    /**
     * Does nothing once the landscape view is disposed.
     */
    fun loadAnimationData(path: String) {
        print("WaterLayer.loadGeoWavesAnimationData($path)")
        if (landscapeView.disposed) {
            return
        }
        waterShading.loadFrames(landscapeView.getRenderer2(), path)
    }

    /**
     * Keeps the hit rect the same size as the view, creating it on first use.
     */
    fun setViewSize(w: Float, h: Float) {
        if (viewWidth == w && viewHeight == h) {
            return
        }
        viewWidth = w
        viewHeight = h
        val hitRect = hitRect
        if (hitRect == null) {
            this.hitRect = Rect2(0f, 0f, w, h)
        } else {
            hitRect.setWidth(w)
            hitRect.setHeight(h)
        }
    }

    /**
     * Distance is capped at 3700. Opacity is the larger of the fog at 7000 and at that distance,
     * times 2 for oceans or 5 otherwise. The factor is (d/3700)^0.1, so 370 gives about 0.79. It
     * needs currentConfig and fogParams2, which doInit sets first.
     */
    fun setFogDistance(value: Float) {
        val scaleD = if (currentConfig.type == WaterConfig.Type.OCEAN) 2f else 5f
        val scaledDistance = kotlin.math.min(value, 3700f)
        fogParams.values[3] = kotlin.math.max(
            landscapeInfo.fog.getOpacity(7000f),
            landscapeInfo.fog.getOpacity(scaledDistance)
        ) * scaleD
        fogParams2[3] = (scaledDistance / 3700f).pow(0.1f)
    }

    fun setFogColor(value: Int) {
        val color = Vec3(value)
        fogParams.values[0] = color.values[0]
        fogParams.values[1] = color.values[1]
        fogParams.values[2] = color.values[2]
    }

    /**
     * Takes effect in the NO_MASK macro and the projection size only at the next updateMacros or
     * doInit.
     */
    fun setMaskTexture(value: MpTexture?) {
        maskTexture = value
    }

    fun setFoamMaskTexture(value: MpTexture?) {
        foamMaskTexture = value
    }

    /**
     * Each of these setters stores the flag. Once initialized, it also rebuilds the macros on the
     * render thread; before that, doInit picks the flag up.
     */
    fun setBeach(beach: Boolean) {
        this.beach = beach
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setDeepWater(deepWater: Boolean) {
        this.deepWater = deepWater
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }


    fun setShadowFoam(shadowFoam: Boolean) {
        this.shadowFoam = shadowFoam
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setGlobalFoam(globalFoam: Boolean) {
        this.globalFoam = globalFoam
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    /**
     * Only the macros are rebuilt here. The switch between ice and water waits for the next
     * updateUniforms.
     */
    fun setVisible2(visible: Boolean) {
        this.visible2 = visible
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    /**
     * Before init it just stores the flag. Afterwards, a real change fully releases and
     * reinitialises the layer on the render thread.
     */
    fun setInteractive2(interactive: Boolean) {
        if (!initialized) {
            this.interactive2 = interactive
        } else {
            renderer.runOnRenderThread {
                // Ripple simulations are set up and released with the GL objects, so a change
                // re-initialises the layer.
                if (interactive2 != interactive) {
                    releaseGl()
                    initialized = false
                    interactive2 = interactive
                    doInit()
                }
            }
        }
    }

    fun setLocalFoam(localFoam: Boolean) {
        this.localFoam = localFoam
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }


    fun setSubsurface(value: Boolean) {
        subsurface = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    fun setSnow(value: Boolean) {
        snow = value
        if (initialized) {
            renderer.runOnRenderThread { updateMacros() }
        }
    }

    // One listener object each, so the same one is removed that was added.
    private val skyChangeListener = ObjectEventListener<Any?> { onSkyChange(it as DeltaEvent) }

    private val playChangeListener = ObjectEventListener<Any?> { onLandscapePlayChange(it) }

    /**
     * The sky moved its sun or changed its colors: the water's uniforms are rebuilt from it.
     */
    fun onSkyChange(e: DeltaEvent) {
        refresh()
    }

    /**
     * The landscape started or stopped playing: the water's sound follows the animation.
     */
    fun onLandscapePlayChange(e: Any?) {
        waterListener?.isEnabled = isActiveAnimation()
    }

    /**
     * Swaps the viewport's first two values so that width exceeds height only when
     * stage.isInteractive2 is false.
     */
    private val stageListener = ObjectEventListener<Any?> {
        val stage = stage ?: error("Required value was null.")
        if (stage.isInteractive2 && viewport.values[0] > viewport.values[1] || !stage.isInteractive2 && viewport.values[0] < viewport.values[1]) {
            viewport = Mat2(
                viewport.values[1],
                viewport.values[0],
                viewport.values[2],
                viewport.values[3]
            )
        }
    }

    /**
     * The new listener is enabled only if the animation is active and the layer is on a stage.
     */
    fun setWaterListener(listener: OceanSoundPart?) {
        waterListener = listener
        listener?.isEnabled = isActiveAnimation() && stage != null
    }

    /**
     * NUM is not a texture; it is the slot count.
     */
    enum class TextureSlot(val index: Int) {
        RIPPLE(0),
        FOAM(1),
        ICE(2),
        NOISE(3),
        NUM(4)
    }

    companion object {
        /**
         * The divisor is 8^1.5 * 0.836, about 18.92, so 9.46 knots gives 0.5 and anything from
         * about 18.92 up gives 1.
         */
        fun normalize(value: Float): Float {
            return min(value / (8.0.pow(1.5).toFloat() * 0.836f), 1f)
        }
    }

}
