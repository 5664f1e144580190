package landscape

import rs.lib.mp.pixi.TextureDisplayObject

/**
 * The app's UI pieces by name: skins are the sprites of the stage's UI atlas (e.g. "reload").
 */
class UiManager private constructor() {
    val skins = Skins()

    class Skins {
        fun getSkin(name: String): TextureDisplayObject = YoStage.getInstance().uiAtlas.getSprite(name)
    }

    companion object {
        val instance = UiManager()
    }
}
