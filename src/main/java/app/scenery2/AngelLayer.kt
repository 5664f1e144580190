/*
 * Builds the "Angel" sprite from the town angel sprite tree and keeps its tint in step with the
 * scene's light. The tint is set once on attach, after the base attach, and redone on each update
 * that reports a full or light change.
 */
package app.scenery2

import landscape2.SpriteLandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import landscape4.UpdateDelta

class AngelLayer(path: String) : SpriteLandscapePart("landscape/town/angel", path, null) {
    override fun onSpriteAdded() {
    }

    override fun onSpriteRemoving() {
    }

    override fun isSpriteNeeded(): Boolean {
        return true
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        return spriteTree.createDisplayObject("Angel") as DisplayObjectContainer
    }

    override fun onAttachShallow() {
        super.onAttachShallow()
        updateColorTransform()
    }

    /**
     * Writes the light-channel tint for pseudo depth 225 into the sprite's own colour transform,
     * and throws if the sprite has not been created yet.
     */
    private fun updateColorTransform() {
        val dob = checkNotNull(dob)
        val colorTransform = dob.requestColorTransform()
        context2.updateColorTransform(colorTransform, 225f, "light")
        dob.applyColorTransform()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.all && !delta.light) return
        updateColorTransform()
    }
}
