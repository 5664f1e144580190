/*
 * Draws a car whose body takes one of three forms chosen by state2, with a colour picked at
 * construction from Layers.getMorrisMinorColors. onStageAdded hides the parts of every form and
 * then shows the ones state2 selects. applyColorTransform2 tints the colorLorry part only while it
 * is visible.
 */
package app.scene

import app.assets.Assets
import color.ColorTransforms
import app.layers.RandomUtils
import app.galvira.WelriVex
import app.time2.NameHashes
import rs.lib.mp.pixi.DisplayObjectContainer

class MorrisMinorSymbol(welriVex: WelriVex) : Car(welriVex, "MorrisMinorSymbol") {
    companion object

    // 1 shows the open body, 2 the coloured lorry, anything else the closed body
    @JvmField
    var state2 = 0

    init {
        setLength(155f)
        setOffset(71.0f, -29.0f)
        color = RandomUtils.randomIntElement(Layers.getMorrisMinorColors())
        fallbackSymbolNames = arrayOf(Assets.symbolName(5))
    }

    override fun onStageAdded() {

        // Every form's parts are hidden first, so only the branch below decides what shows; each
        // lookup and cast here expects the named child to exist as a container where cast.
        val colorLayer = container.getChildByName("colorLayer") as DisplayObjectContainer
        colorLayer.getChildByName("open").isVisible = false
        colorLayer.getChildByName("closed").isVisible = false
        var mc = container.getChildByName("back") as DisplayObjectContainer
        mc.getChildByName("closed").isVisible = false
        container.getChildByName("colorLorry").isVisible = false

        if (state2 == 1) {
            mc = container.getChildByName("colorLayer") as DisplayObjectContainer
            mc.getChildByName("open").isVisible = true
        } else if (state2 == 2) {
            container.getChildByName("colorLorry").isVisible = true
        } else {
            mc = container.getChildByName("colorLayer") as DisplayObjectContainer
            mc.getChildByName("closed").isVisible = true
            mc = container.getChildByName("back") as DisplayObjectContainer
            mc.getChildByName("closed").isVisible = true
        }
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()
        val hash = NameHashes.hashOf("colorLorry")
        // colorLorry is made visible only when state2 is 2, so the other forms skip this tint; its
        // tint is the chosen colour combined with bodyTransform.
        container.children.find { it.nameHash == hash }?.also {
            if (!it.isVisible) return@also

            ColorTransforms.fill(tint, color)
            ColorTransforms.combine(tint, bodyTransform)
            it.colorTransform = tint
        }
    }
}
