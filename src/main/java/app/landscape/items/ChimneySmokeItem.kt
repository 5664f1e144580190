package app.landscape.items

import app.smoke.SmokeSprite
import landscape.YoStage
import landscape2.LandscapePart
import landscape4.UpdateDelta

/**
 * Smoke from a house chimney: a smoke sprite at the chimney top ([chimneyX], [chimneyY] in the
 * house's own units), blown by the wind and tinted for the house's depth. It smokes while the
 * landscape plays.
 */
class ChimneySmokeItem(
    private val chimneyX: Float,
    private val chimneyY: Float,
    distance: Float
) : LandscapePart() {
    private lateinit var smoke: SmokeSprite

    init {
        setPseudoZ(distance)
    }

    override fun onStartShallow() {
        val spriteTree = YoStage.instance.textureRepo.landscapeShareTask.getSpriteTree()
        smoke = SmokeSprite(spriteTree.getTexturesByKey("Puff2"))
        smoke.x = chimneyX * viewScale
        smoke.y = chimneyY * viewScale
        smoke.scaleX = viewScale
        smoke.scaleY = viewScale
    }

    override fun onAttachShallow() {
        getContainer().addChild(smoke)
        updateWind()
        updateColor()
        smoke.setPlay(isLandscapePlaying())
    }

    override fun onDetach() {
        getContainer().removeChild(smoke)
    }

    override fun onDispose() {
        // The sprite exists only once the part has started.
        if (started) {
            smoke.dispose()
        }
    }

    override fun onPlay(isPlay: Boolean) {
        smoke.setPlay(isPlay)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged || delta.weatherChanged) {
            updateWind()
            updateColor()
        } else if (delta.lightChanged) {
            updateColor()
        }
    }

    private fun updateWind() {
        var windSpeed = context.getWindSpeed()
        // Without a wind reading the smoke rises as in calm air.
        if (windSpeed.isNaN()) windSpeed = 0f
        smoke.setWindSpeed(windSpeed)
    }

    private fun updateColor() {
        applyColorTransform3(smoke, getPseudoZ(), null)
    }

    companion object {
        /**
         * Adds chimney smoke to [house] at the chimney top ([x], [y]) for the depth [distance].
         */
        @JvmStatic
        fun attach(house: LandscapePart, x: Float, y: Float, distance: Float): ChimneySmokeItem {
            val item = ChimneySmokeItem(x, y, distance)
            house.addChild(item)
            return item
        }
    }
}
