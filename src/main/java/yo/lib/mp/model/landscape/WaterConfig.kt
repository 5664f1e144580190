/*
 * Holds the tuning values of a water surface shader and fills them from landscape JSON. readJson
 * reads camera and reflection settings, works out the flow direction and base color, then applies
 * one of three hard-coded presets chosen by the "type" string, converting camera altitude into
 * scene units along the way. computeProjection turns the field of view and horizon level into
 * dirZ, angleX and biasY. setIceParameters overwrites part of a preset for a frozen surface. clone
 * gives a copy whose color array and macro set are separate from the source.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtils
import graphics.math.Vec2
import util.MathUtil
import rs.core.severe
import color.ColorUtils2
import kotlinx.serialization.json.JsonElement
import kotlin.math.atan
import kotlin.math.tan

class WaterConfig {
    var normals: String = "normal0.png"
    var angleX: Float = 0f
    var camY: Float = 0f
    var biasY: Float = 0f
    var reflectionShift: Float = 0f
    var dirZ: Float = 0f
    var fresnelF0: Float = 0f
    var opacity: Float = 0f
    var waveHeight: Float = 0f
    var waveFrequency: Float = 1f
    var lengthyReflections: Float = 0f
    var smoothReflections: Float = 0f
    var smoothReflectionsMax: Float = 0f
    var waterSpeed: Float = 0f
    var windSpeed: Float = 0f
    var waterSpeedLf: Float = 0.07f
    var lfWaveHeight: Float = 0.1f
    var lfWaveFrequency: Float = 0.1f
    var lfWaveChoppy: Float = 0.25f
    var lfWindSpeed: Float = 0f
    var unitsToMeters: Float = 1f
    /**
     * RGBA with each channel in 0..1. Because it is lateinit, reading it, including through clone,
     * before readJson or setIceParameters has assigned it throws.
     */
    lateinit var color: FloatArray
    /**
     * Shader macro names. readJson only adds to this set, so calling it twice on one instance
     * keeps the entries from the first call.
     */
    var macros: MutableSet<String> = LinkedHashSet()
    var allowFoam: Boolean = true
    var fov: Float = 90f
    var horizonLevel: Float = 0.5f
    var reflectionPercent: Float = 1f
    var useRealReflection: Boolean = false
    var type = Type.NEAR
    var flowDirection: Vec2 = Vec2()
    var flowDirectionType = FlowDirectionType.FREE
    var allowInteractive = true

    enum class Type {
        NEAR,
        FAR,
        OCEAN
    }

    enum class FlowDirectionType {
        FREE,
        SEMICIRCLE,
        FIXED
    }

    /**
     * The color array is copied with copyOf and the macros go into a new set, so changing the
     * clone's array or set leaves this instance unchanged.
     */
    fun clone(): WaterConfig {
        val result = WaterConfig()
        result.normals = normals
        result.angleX = angleX
        result.camY = camY
        result.biasY = biasY
        result.reflectionShift = reflectionShift
        result.dirZ = dirZ
        result.fresnelF0 = fresnelF0
        result.opacity = opacity
        result.waveHeight = waveHeight
        result.lengthyReflections = lengthyReflections
        result.smoothReflections = smoothReflections
        result.smoothReflectionsMax = smoothReflectionsMax
        result.waterSpeed = waterSpeed
        result.waterSpeedLf = waterSpeedLf
        result.waveFrequency = waveFrequency
        result.lfWaveHeight = lfWaveHeight
        result.lfWaveFrequency = lfWaveFrequency
        result.lfWaveChoppy = lfWaveChoppy
        result.lfWindSpeed = lfWindSpeed
        result.windSpeed = windSpeed
        result.unitsToMeters = unitsToMeters
        result.allowFoam = allowFoam
        result.color = color.copyOf()
        result.macros = macros.toMutableSet()
        result.fov = fov
        result.horizonLevel = horizonLevel
        result.flowDirection = Vec2(flowDirection)
        result.useRealReflection = useRealReflection
        result.reflectionPercent = reflectionPercent
        result.allowInteractive = allowInteractive
        result.type = type
        result.flowDirectionType = flowDirectionType
        return result
    }

    /**
     * Angle values come in degrees.
     */
    fun readJson(json: JsonElement) {
        // If "type" is missing, this cast throws before any field has been assigned.
        val type = JsonUtils.getString(json, "type") as String
        this.fov = JsonUtils.getFloatOr(json, "cameraFieldOfViewDegrees", 90f)
        this.horizonLevel = JsonUtils.getFloatOr(json, "horizonLevel", 0.5f)
        // The value is read in meters. Each known preset below divides it by unitsToMeters: the
        // default 2 becomes 1 for near and about 0.267 for ocean or far.
        this.camY = JsonUtils.getFloatOr(json, "cameraAltitudeMeters", 2f)
        this.reflectionShift = JsonUtils.getFloatOr(json, "reflectionShift", 0f)
        val originalReflectionFraction = JsonUtils.getFloatOr(json, "originalReflectionFraction", 0f)
        // The JSON gives the fraction of the original reflection, and it is stored inverted. For
        // example, 0.3 gives 0.7, and the default 0 gives 1.
        this.reflectionPercent = 1 - originalReflectionFraction
        // The ocean key wins when both direction keys are present. The base vector (0, -1) is
        // rotated by the negated angle.
        if (JsonUtils.containsKey(json, "oceanFlowDirectionDegrees")) {
            val degrees = JsonUtils.getFloatOr(json, "oceanFlowDirectionDegrees", Float.NaN)
            this.flowDirection = Vec2(0f, -1f).rotateDegrees(-degrees)
            this.flowDirectionType = FlowDirectionType.SEMICIRCLE
        } else if (JsonUtils.containsKey(json, "riverFlowDirectionDegrees")) {
            val degrees = JsonUtils.getFloatOr(json, "riverFlowDirectionDegrees", Float.NaN)
            this.flowDirection = Vec2(0f, -1f).rotateDegrees(-degrees)
            this.flowDirectionType = FlowDirectionType.FIXED
        } else {
            // Without a direction key, the flow is a zero vector with the FREE type.
            this.flowDirection = Vec2(0f)
            this.flowDirectionType = FlowDirectionType.FREE
        }
        this.allowInteractive = true
        // The 1e-6 margin stops float round-off of a zero fraction from turning on real
        // reflection. A fraction of 0.3 gives 0.7, which is below 0.999999, so USE_REAL_REFLECTION
        // is added.
        this.useRealReflection = this.reflectionPercent < 1 - 1e-6f

        if (this.useRealReflection) {
            this.macros.add("USE_REAL_REFLECTION")
        }

        val color = JsonUtils.getString(json, "color");
        if (color != null) {
            // Red comes from bits 16-23, green from 8-15 and blue from 0-7, each divided by 255.
            // For example, the int 0xff8000 gives 1.0, about 0.502 and 0.0. Alpha is always 1.
            val intColor = ColorUtils2.parseColor(color, 0)
            this.color = FloatArray(4)
            this.color[0] = ((intColor shr 16) and 0xff) / 255f
            this.color[1] = ((intColor shr 8) and 0xff) / 255f
            this.color[2] = (intColor and 0xff) / 255f
            this.color[3] = 1f
        } else {
            this.color = floatArrayOf(0f, 0f, 0f, 1f)
        }

        // The type string is matched case-sensitively. An unmatched value reaches severe with camY
        // still in meters and the preset fields left as they were.
        when (type) {
            "near" -> {
                this.type = Type.NEAR
                this.fresnelF0 = 0f
                this.opacity = 0.75f
                this.lengthyReflections = 1f
                this.smoothReflections = 1.5f
                this.smoothReflectionsMax = 4.5f
                this.waterSpeed = 0.008f
                this.waveHeight = 0.2f
                this.waveFrequency = 0.3f
                this.windSpeed = 1f
                this.waterSpeedLf = 0.07f
                this.lfWaveHeight = 0.65f
                this.lfWaveFrequency = 0.1f
                this.lfWaveChoppy = 0.45f
                this.lfWindSpeed = 0.7f
                // dirZ is only written by computeProjection, so this check sees whatever that call
                // last stored. On a fresh instance dirZ is 0, which picks normal0.png. The 2.999
                // cutoff accepts a dirZ of 3 despite rounding, which matches a field of view of
                // about 36.9 degrees.
                this.normals = if (this.dirZ > 2.999f) "normal02.png" else "normal0.png"
                this.unitsToMeters = 2f
                this.camY /= this.unitsToMeters
                this.allowFoam = true
            }

            "ocean" -> {
                this.type = Type.OCEAN
                this.normals = "normal11.png"
                this.fresnelF0 = 0.1f
                this.opacity = 0.85f
                this.lengthyReflections = 1f
                this.smoothReflections = 1.0f
                this.smoothReflectionsMax = 10.0f
                this.waterSpeed = 0.01f
                this.waveHeight = 0.3f
                this.waveFrequency = 1f
                this.windSpeed = 0.5f
                this.waterSpeedLf = 0.07f
                this.lfWaveHeight = 0.65f
                this.lfWaveFrequency = 0.15f
                this.lfWaveChoppy = 0.4f
                this.lfWindSpeed = 1.2f
                this.unitsToMeters = 7.5f
                this.camY /= this.unitsToMeters
                this.allowFoam = true
                // Only the ocean preset adds the OCEAN macro.
                this.macros.add("OCEAN")
            }

            "far" -> {
                this.type = Type.FAR
                this.normals = "normal1.png"
                this.fresnelF0 = 0.2f
                this.opacity = 0.8f
                this.lengthyReflections = 1f
                this.smoothReflections = 1f
                this.smoothReflectionsMax = 10f
                this.waterSpeed = 0.005f
                this.waveHeight = 0.33f
                this.waveFrequency = 1f
                this.windSpeed = 0.5f
                this.waterSpeedLf = 0.07f
                this.lfWaveHeight = 0.65f
                this.lfWaveFrequency = 0.15f
                this.lfWaveChoppy = 0.42f
                this.lfWindSpeed = 0.9f
                this.unitsToMeters = 7.5f
                this.camY /= this.unitsToMeters
                this.allowFoam = true
            }

            else -> severe("Unknown water type: $type")
        }
    }
    /**
     * dirZ is the cotangent of half the field of view, so 90 degrees gives 1. horizonLevel is
     * divided by limit and mapped onto -1..1. angleX is the negated arctangent of that value over
     * dirZ, in degrees: horizonLevel 0.75 with limit 1 gives t 0.5 and angleX about -26.6. biasY
     * scales reflectionShift by the same limit. A limit of 0 produces non-finite values rather
     * than an exception.
     */
    fun computeProjection(limit: Int) {
        this.dirZ = (1.0f / tan(MathUtil.toRadians(0.5 * this.fov))).toFloat()
        val t = (this.horizonLevel / limit.toFloat()) * 2 - 1 // -1..1 for 0..1
        this.angleX = MathUtil.toDegrees(-atan(t / this.dirZ).toDouble()).toFloat()
        this.biasY = this.reflectionShift / limit.toFloat()
    }

    /**
     * Only wave, reflection, opacity, foam and color values change here. Speeds, normals, type and
     * projection values keep what readJson or computeProjection stored.
     */
    fun setIceParameters() {
        waveFrequency = 0.5f
        waveHeight = 0.14f
        lengthyReflections = 0.8f
        smoothReflections = 10f
        fresnelF0 = 0f
        opacity = 1f
        allowFoam = false
        val intColor = ColorUtils2.parseColor("e8f9ff", 0)
        color = FloatArray(4)
        color[0] = ((intColor shr 16) and 0xff) / 255f
        color[1] = ((intColor shr 8) and 0xff) / 255f
        color[2] = (intColor and 0xff) / 255f
        color[3] = 1f
    }
}
