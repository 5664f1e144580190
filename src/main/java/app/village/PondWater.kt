/*
 * Drives a pond water surface whose colour follows a temperature scale. createWaterLayers scales a
 * 330 by 40 template rect by viewScale, sets the water bounds and builds a front wave sheet. A
 * back (moon) sheet is added only when reflection is enabled. Wave frequency and time scale come
 * from the current temperature in configureCloudWaves and updateSkyParams. After attaching, a
 * sibling named topReflection, if present, becomes the water's reflection.
 */
package app.village

import app.water.TemperatureScaleA
import app.water.WaterPart
import app.water.WaveSheet
import interpolation.DataPoint
import interpolation.LinearInterpolator2
import kotlin.math.abs
import app.time2.NameHashes
import rs.lib.mp.pixi.Rect2
import landscape.YoStage
import util.Interpolation

class PondWater : WaterPart("pond_water/water_part", null) {
    init {
        setColorMapper(TemperatureScaleA.INSTANCE)
    }

    /** Temperature-driven time scale of the wave sheets. */
    private fun computeAlpha() =
        Interpolation.mapRange(context2.getWeather().temperature.getValue(), 0f, 20f, 0.4f, 0.7f)

    /** Wave frequency by absolute temperature. */
    private val waveCurve = LinearInterpolator2(
        arrayOf(
            DataPoint(0f,  0.002f),
            DataPoint(10f, +0.004f),
            DataPoint(15f,  0.001f),
        )
    )

    /**
     * Uses the absolute temperature, so -10 and 10 give the same frequency; frozen water returns
     * 0. At the 10 degree point of 0.004 the result is 0.004 * 0.03 = 0.00012.
     */
    private fun computeWaveOffset(): Float {
        val t = context2.getWeather().temperature.getValue()
        if (isFrozen()) return 0f
        return (waveCurve.valueAt(abs(t)) as Float) * 0.03f
    }

    override fun createWaterLayers() {
        // Scale the template rect to the current view scale.
        val scale = viewScale
        // At a view scale of 2, the 330 by 40 template becomes 660 by 80.
        val rect = Rect2(waterRect.x * scale, waterRect.y * scale, waterRect.width * scale, waterRect.height * scale)

        water.setBounds(rect.x, rect.y, rect.width, rect.height)
        setYRange(1040f, 1140f)

        val store = YoStage.getInstance()
        val msheet = WaveSheet(store.textureRepo.waveTextureTask.requireTexture())
        water.setFrontWavesSheet(msheet)
        msheet.setScale2(5 * scale)
        msheet.periodMs = 1800L
        msheet.setAmplitude(120f)
        msheet.setDepth(120f)
        msheet.setWaveHeight(210 * scale)
        // The offset of 165 is half of the 330 template width and is scaled the same way.
        msheet.x = 165f * scale
        msheet.setWidth(330f * scale)
        msheet.setTopOffset(300f)
        msheet.setLength(920f)

        // Without this back sheet, updateSkyParams fails because it requires one.
        if (reflectionEnabled) {
            val msheet2 = createMoonWaves(msheet)
            msheet2.setWidth(40f * scale)
            msheet2.setLength(920f)
            msheet2.setAmplitude(20f)
            water.setBackWavesSheet(msheet2)
        }
    }

    override fun configureCloudWaves(msheet: WaveSheet) {
        // Cloud waves run at 2.5 times the back-sheet frequency, so 0.00012 becomes 0.0003.
        msheet.setFrequency(computeWaveOffset() * 2.5f)
        msheet.setTimeScale(computeAlpha())
    }

    override fun updateSkyParams() {
        val msheet = water.getBackWavesSheet() ?: error("Required value was null.")
        msheet.setFrequency(computeWaveOffset())
        msheet.setTimeScale(computeAlpha())
    }

    override fun onAttachComplete() {
        super.onAttachComplete()
        val dt = dob ?: error("Required value was null.")
        val parent = dt.requireParent()
        // Siblings are matched by the name hash; if none matches, no reflection is added and the
        // colour Y is left unchanged.
        val refl = parent.children.find { it.nameHash == NameHashes.hashOf("topReflection") }
        if (refl != null) {
            water.addReflection(refl)
            setColorY(1140f)
        }
    }

    companion object {
        private val waterRect = Rect2(0f, 0f, 330f, 40f)

    }
}
