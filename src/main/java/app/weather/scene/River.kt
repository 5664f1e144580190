/*
 * Sets up the river water part. When its layers are created, it scales the base water bounds by
 * the view scale and builds front waves from the shared wave texture, and it adds moon waves when
 * reflections are on. Cloud waves speed up as the wind grows. Sky updates set the front wave
 * frequency to zero while the water is frozen.
 */
package app.weather.scene

import interpolation.LinearInterpolator2
import interpolation.DataPoint
import kotlin.math.pow
import util.Interpolation
import rs.lib.mp.pixi.Rect2
import landscape.YoStage
import app.water.TemperatureScaleB
import app.water.WaterPart
import app.water.WaveSheet

class River() : WaterPart("river/waterPart_mc", null) {
    companion object {
        private val waterBounds = Rect2(0f, -2f, 760f, 160f)
    }

    private val curve = LinearInterpolator2(arrayOf(DataPoint(0f, 0.002f), DataPoint(8f, 0.008f), DataPoint(15f, 0.001f)))

    init {
        setColorMapper(TemperatureScaleB.INSTANCE)
    }

    override fun createWaterLayers() {
        val scale = viewScale
        val r = waterBounds
        // Bounds are given unscaled; at scale 2 the rectangle becomes 0, -4, 1520, 320.
        val rect = Rect2(r.x * scale, r.y * scale, r.width * scale, r.height * scale)

        water.setBounds(rect.x, rect.y, rect.width, rect.height)
        setYRange(1000f, 2000f)

        var sheet = YoStage.getInstance().textureRepo.waveTextureTask.requireTexture()
        val sheet2 = WaveSheet(sheet)
        water.setFrontWavesSheet(sheet2)
        sheet2.setScale2(1.5f * scale)
        sheet2.periodMs = 800
        sheet2.waveShiftXDiameter = 120f
        sheet2.setDepth(120f)
        sheet2.setWaveHeight(140 * scale)
        sheet2.setX(230 * scale)
        sheet2.setWidth(150 * scale)
        sheet2.setTopOffset(100f)
        sheet2.setLength(420f)

        if (reflectionEnabled) {
            val sheet3 = createMoonWaves(sheet2)
            sheet3.setWidth(20f * scale)
            sheet3.setLength(420f)
            sheet3.waveShiftXDiameter = 20f
            water.setBackWavesSheet(sheet3)
        }
    }

    override fun configureCloudWaves(msheet: WaveSheet) {
        val windSpeed = context2.windSpeed
        // The time scale follows squared wind speed, from 0.4 when calm to 0.7 at 20; a speed of
        // 10 maps 100 out of 400, which gives 0.475.
        val cloudWaveFactor = Interpolation.map(windSpeed * windSpeed, 0f, (20f).pow(2f), 0.4f, 0.7f)
        msheet.setFrequency(0.003f)
        msheet.setTimeScale(cloudWaveFactor)
    }

    override fun updateSkyParams() {
        // Frozen water gets a frequency of zero; otherwise the frequency is a fixed 0.0025.
        val frequency = if (isFrozen()) 0f else 0.0025000002f
        // The front sheet is set in createWaterLayers, so this throws if that has not run yet.
        val sheet = water.getFrontWavesSheet() ?: throw IllegalStateException("Required value was null.")
        sheet.setFrequency(frequency)
        sheet.setTimeScale(0.5f)
    }
}
