package app.sky.clouds

import landscape.sky.Sky
import landscape.sky.SkyPart
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureDisplayObject

/**
 * The overcast sky: the overcast texture stretched over the whole sky, shown under full cloud
 * cover, where the sky's gradient bands hide (see SkyBands).
 */
class OvercastLayer(sky: Sky, texture: MpTexture) : SkyPart(sky) {
    private val image = TextureDisplayObject(AtlasUvMapper(texture))

    init {
        name = "overcast"
        addChild(image)
        updateVisibility()
    }

    override fun onModelChanged(e: DeltaEvent) {
        updateVisibility()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }

    override fun onValidate() {
        image.setSize(width, height)
    }

    private fun updateVisibility() {
        image.setVisible(skyModel.location.momentWeather.sky.cloudCover == 1f)
    }
}
