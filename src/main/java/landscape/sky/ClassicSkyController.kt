/*
 * Wraps a single ClassicSky as a landscape part. getSky creates it on first use, and createDob
 * hands it over as the display object. Attach, detach and visibility changes switch its playing on
 * or off.
 */
package landscape.sky

import app.clouds.CumulusBox
import landscape.YoStage
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import sky.SkyModel
import id.LighteningBox

class ClassicSkyController(name: String = "sky", tag: String? = null) : LandscapePart(name, tag) {
    private var sky: ClassicSky? = null


    override fun onDetach() {
        super.onDetach()
        getSky().setPlay(false)
    }

    override fun onDispose() {
        // Uses the field, not getSky, so disposal never creates a sky just to dispose it.
        sky?.dispose()
        super.onDispose()
    }

    override fun onVisibleChanged(value: Boolean) {
        getSky().setPlay(value)
    }

    override fun layoutDob() {
    }

    override fun matchesName(name: String?): Boolean {
        // "amelie" asks the overcast layer's first layer to play if it is a CumulusBox, and counts
        // as matched either way.
        if (name == "amelie") {
            val overcastLayer = getSky().overcastLayer
            val cumulusBox = overcastLayer.firstLayer
            if (cumulusBox is CumulusBox) {
                cumulusBox.getController()?.requestPlay()
            }
            return true
        } else if (name == "debugSpawnPlane") {
            getSky().flareLayer.addPlane()
            return true
        }
        return false
    }

    fun getSky(): ClassicSky {
        var result = sky
        if (result == null) {
            // Textures come from the stage's texture repo; the instance is cached, so every later
            // call returns the same sky.
            result = ClassicSky(view, YoStage.getInstance().textureRepo.skyAtlasTask, YoStage.getInstance().textureRepo.overcastTextureTask)
            sky = result

        }
        return result
    }

    val model: SkyModel
        get() = getSky().skyModel

    val lightening: LighteningBox
        get() = getSky().rainbowLayer

    override fun onAttachShallow() {
        getSky().setPlay(isLandscapePlaying())
        // The layout is refreshed only once the part has a scale that is not NaN.
        if (!scale.isNaN()) {
            updateLayout()
        }
    }


    override fun createDob(): DisplayObject {
        return getSky()
    }
}
