/*
 * Sets up the sea's water surface and its looping wave sound on top of WaterPart.
 * createWaterLayers scales fixed bounds and sheet sizes by viewScale and installs a front wave
 * sheet from the shared wave texture. When reflections are enabled, it also installs a narrower
 * back sheet of moon waves. Wind speed sets the time scale of the sheets in configureCloudWaves
 * and updateSkyParams. The loop is paused unless the landscape is playing and the temperature is
 * above -2 or unknown. soundLoop is created in onInit, so every sound call relies on onInit having
 * run.
 */
package seaside.objects

import app.task.SoundInstance
import app.task.SoundPool2
import app.water.WaterPart
import app.water.WaveSheet
import util.Interpolation
import kotlin.math.pow
import landscape.YoStage
import rs.lib.mp.pixi.Rect2

class WavesPart : WaterPart("waterPart_mc", "beacon_mc") {

    private lateinit var soundLoop: SoundInstance

    companion object {
        /**
         * Unscaled water rectangle: x 0, y 10, width 1200, height 79. With viewScale 2 it becomes
         * 0, 20, 2400, 158.
         */
        private val waveBounds = Rect2(0f, 10f, 1200f, 79f)
    }

    override fun onDispose() {
        soundLoop.play2()
    }

    override fun onInit() {
        super.onInit()
        soundLoop = SoundPool2.createSound(renderSettings, "core/waves_loop.ogg")
        soundLoop.setVolume2(1f)
    }

    override fun onVisibleChanged(visible: Boolean) {
        super.onVisibleChanged(visible)
        updateSoundVolume()
    }

    override fun createWaterLayers() {
        val s = viewScale
        val bounds = Rect2(waveBounds.x * s, waveBounds.y * s, waveBounds.width * s,
            waveBounds.height * s)
        water.setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
        setYRange(400f, 1500f)
        val texture = YoStage.getInstance().textureRepo.waveTextureTask.requireTexture()
        val sheet = WaveSheet(texture)
        sheet.setName("sea wave sheet")
        water.setFrontWavesSheet(sheet)
        // Sheet scale, wave height, X and width grow with viewScale. Depth, top offset and length
        // are passed unscaled.
        sheet.setScale2(6f * s)
        sheet.periodMs = 2000L
        sheet.waveShiftXDiameter = 20f
        sheet.setDepth(200f)
        sheet.setWaveHeight(300f * s)
        sheet.setX(500f * s)
        sheet.setWidth(400f * s)
        sheet.setTopOffset(400f)
        sheet.setLength(1700f)
        // The moon sheet reuses the front sheet and is only 20 units wide, times viewScale.
        if (this.reflectionEnabled) {
            val moonWaveSheet = createMoonWaves(sheet)
            moonWaveSheet.setName("sea Moon wave sheet")
            moonWaveSheet.setWidth(20f * s)
            moonWaveSheet.setLength(1700f)
            water.setBackWavesSheet(moonWaveSheet)
        }
    }

    override fun configureCloudWaves(msheet: WaveSheet) {
        val windStrength = context2.getWindSpeed()
        // Wind is squared, so direction does not matter, then mapped from 0..400 onto 0.4..0.7.
        // Wind 10 gives 100, a quarter of the range, for a time scale of 0.475.
        val scale = Interpolation.map(windStrength * windStrength, 0f, 20f.pow(2), 0.4f, 0.7f)
        msheet.setFrequency(0.0005f)
        msheet.setTimeScale(scale)
    }

    override fun updateSkyParams() {
        // Nothing to update until createWaterLayers has installed a front sheet.
        val waveSheet = water.getFrontWavesSheet() ?: return
        val windStrength = context2.getWindSpeed()
        // Same squared mapping, but onto 0.5..1. Wind 10 gives a time scale of 0.625.
        val scale = Interpolation.map(windStrength * windStrength, 0f, 20f.pow(2), 0.5f, 1f)
        waveSheet.setFrequency(0.00004f)
        waveSheet.setTimeScale(scale)
        updateSoundVolume()
    }

    override fun onAttachShallow() {
        super.onAttachShallow()
        soundLoop.onStopped()
        soundLoop.setPaused(!isLandscapePlaying())
        updateSoundVolume()
    }

    private fun updateSoundVolume() {
        val temperature = context2.getWeather().temperature.getValue()
        val landscapePlaying = isLandscapePlaying()
        // A NaN temperature counts as warm enough. At exactly -2 the loop is paused.
        var isOn = landscapePlaying && (temperature.isNaN() || temperature > -2f)
        soundLoop.setPaused(!isOn)
    }
}
