package app.sky.clouds

import app.clouds.CloudHost
import debug.DebugFlags
import landscape.sky.Sky
import landscape.sky.SkyPart
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.TextureAtlas

/**
 * The lower cloud layer, beneath the cumulus: the cloud sprites of an overcast sky, which the
 * cumulus layer leaves out. Under any other cloud group it holds no clouds.
 */
class CloudSpriteLayer(sky: Sky, atlas: TextureAtlas) : SkyPart(sky) {
    private val cloudField = CloudHost(atlas, "cloud", 7)

    init {
        addChild(cloudField)
    }

    override fun onModelChanged(e: DeltaEvent) {
        updateFromModel()
    }

    override fun setOnStageState(value: Boolean) {
        if (isOnStage2() == value) return
        super.setOnStageState(value)
        if (value) updateFromModel()
    }

    private fun updateFromModel() {
        val overcast = landscapeContext.getEnvironment().sky.clouds.value == "overcast"
        // The margin and density of the densest cumulus group.
        cloudField.setTopMargin(if (overcast) 52f else 0f)
        cloudField.setTopDensity(if (overcast) 1.5f else 0f)
        cloudField.revalidate()
    }

    override fun layoutChildren() {
        cloudField.y = 0f
        cloudField.setSize(width, height)
        cloudField.setWindSpeed(2 * landscapeContext.getWindSpeed() / DebugFlags.speedScale)
        cloudField.setPlay(isPlay())
    }

    override fun onValidate() {
        layoutChildren()
    }
}
