/*
 * On attach, picks one of ten poster textures at random, fits it over the "stub" placeholder
 * inside the "container" child, clips it to the stub's rectangle and removes the stub. It then
 * keeps the snow, body and container tints at pseudo depth 205 in step with full or light updates.
 */
package app.scenery2

import debug.DebugFlags
import landscape2.LandscapePart
import app.time2.NameHashes
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import landscape4.UpdateDelta

class PosterLayer(landscapeRoot: String) : LandscapePart(landscapeRoot) {
    private var posterSprite: TextureDisplayObject? = null
    private var stubHeight = 0f
    private val clipRect = Rect2()

    override fun onInit() {
        setPseudoZ(205f)
    }

    private fun refreshLights() {
        applyLightColors()
    }
    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            refreshLights()
        } else if (delta.light) {
            applyLightColors()
        }
    }

    private fun applyLightColors() {
        val snow = container.getChildren().firstOrNull { it.nameHash == NameHashes.hash("snow") }
        if (snow != null) {
            val tr = snow.requestColorTransform()
            context2.updateColorTransform(tr, 205f, "snow")
            snow.applyColorTransform()
        }

        val body = container.getChildByName("body")
        val tr = body.requestColorTransform()
        context2.updateColorTransform(tr, 205f)
        body.applyColorTransform()

        val container = container.getChildByName("container")
        val tr2 = container.requestColorTransform()
        context2.updateColorTransform(tr2, 205f, "light")
        container.applyColorTransform()
    }

    override fun onAttachShallow() {
        // A random value of 0.37 gives 3, and the increment makes it 4, so Poster4 is looked up;
        // in debug builds the index is fixed at 5, which gives Poster6.
        var posterNum = (RandomSource.nextFloat() * 10).toInt()
        if (DebugFlags.isDebug) {
            posterNum = 5
        }
        posterNum++
        val container = container.getChildByName("container") as DisplayObjectContainer
        val stub = container.getChildByName("stub") as TextureDisplayObject
        val posterSprite = findDob("Poster$posterNum") as TextureDisplayObject?
        this.posterSprite = posterSprite
        if (posterSprite == null) return
        stubHeight = stub.height
        // The poster is scaled to cover the stub: first to the stub's height, then to its width if
        // it would still be narrower. For a 100x50 stub and an 80x100 poster, the scale is 0.5,
        // the width 40 is less than 100, so the scale becomes 1.25.
        var scale = stubHeight / posterSprite.getHeight()
        if (stub.width > posterSprite.getWidth() * scale) {
            scale = stub.width / posterSprite.getWidth()
        }
        posterSprite.setScaleX(scale)
        posterSprite.setScaleY(scale)
        // Shifts the poster left by a random share of its overflow width, so a random slice shows
        // through the clip, and centres it vertically on the stub.
        posterSprite.setX(-RandomSource.nextFloat() * (posterSprite.getWidth() - stub.width))
        posterSprite.setY(stub.getHeight() / 2 - posterSprite.getHeight() / 2)

        container.setClipRect(clipRect)
        clipRect.setX(0f)
        clipRect.setY(0f)
        clipRect.setWidth(stub.getWidth())
        clipRect.setHeight(stub.getHeight())

        container.addChildAt(posterSprite, 0)
        if (stub.parent != null) {
            container.removeChild(stub)
        }

        refreshLights()
    }

    override fun onDetach() {
    }

    companion object {

    }
}
