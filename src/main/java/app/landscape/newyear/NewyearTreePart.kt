/*
 * Landscape part that shows the tree sprite only while the winter decorations have garlands
 * visible, and only in winter when the strictSeason debug flag is set. createSprite wraps each new
 * sprite in a NewyearTree, and onSpriteRemoving disposes it. Visibility is rechecked on full
 * updates, day changes and garland-visibility events. That listener is registered in
 * onAttachShallow and removed in onDetach.
 */
package app.landscape.newyear

import landscape2.SpriteLandscapePart
import landscape4.UpdateDelta
import debug.DebugFlags
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class NewyearTreePart(pseudoZ: Float, value: String, value3: String?) :
    SpriteLandscapePart("landscape/share/newyearTree", value, value3) {
    private var tree: NewyearTree? = null

    private val updateListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            this@NewyearTreePart.updateSpriteVisibility()
        }
    }

    init {
        setPseudoZ(pseudoZ)
    }

    override fun onDetach() {
        context2.winterDecorations.garlandsVisibleEvents.unsubscribe(updateListener)
        super.onDetach()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Other deltas, such as light-only ones, cannot change the sprite's visibility here, so
        // they are skipped.
        if (!delta.all && !delta.dayChanged) {
            return
        }
        updateSpriteVisibility()
    }

    override fun onVisibleChanged(value: Boolean) {
        // Runs the garland only while the part is visible, and does nothing before a sprite
        // exists.
        tree?.setGarlandEnabled(value)
    }

    override fun onSpriteAdded() {
    }

    override fun onSpriteRemoving() {
        val t = tree
        if (t != null) {
            t.dispose()
        }
        tree = null
    }

    override fun createSprite(tree: SpriteTree): DisplayObjectContainer {
        val newTree = tree.createDisplayObject("NewyearTreeSymbol") as DisplayObjectContainer
        val nt = NewyearTree(view, newTree)
        // The part's pseudo-Z also serves as the tree's color amount.
        nt.colorAmount = pseudoZ
        nt.setGarlandEnabled(isLandscapePlaying())
        this.tree = nt

        newTree.scaleX = scale
        newTree.scaleY = scale
        return newTree
    }

    override fun isSpriteNeeded(): Boolean {
        // The season check applies only when the debug flag is set; otherwise garland visibility
        // alone decides.
        if (DebugFlags.strictSeason && context2.season.getSeasonId() != "winter") {
            return false
        }
        return context2.winterDecorations.garlandsVisible
    }

    override fun onAttachShallow() {
        super.onAttachShallow()
        context2.winterDecorations.garlandsVisibleEvents.addListenerNow(updateListener)
    }

    /** The tree's scale as the landscapes set it: the part's [scale], which createSprite applies. */
    var treeScale: Float
        get() = scale
        set(value) {
            scale = value
        }
}
