/*
 * Sets up a car symbol whose asset holds a sport body and a coupe body: it shows one of them
 * according to bodyType and tints both with a randomly picked color. The pick comes from
 * Layers.mustangColors().
 */
package app.scene

import app.assets.Assets
import color.ColorTransforms
import app.layers.RandomUtils
import app.galvira.WelriVex
import rs.lib.mp.pixi.DisplayObject

class MustangSymbol(welriVex: WelriVex) : Car(welriVex, "MustangSymbol") {
    // 0 shows the sport body, 1 the coupe body
    var bodyType = 1
    /**
     * Assigned only in applyVariant, so applyColorTransform2 throws if it runs before applyVariant
     * has been called once.
     */
    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject

    init {
        setLength(167f)
        setOffset(81f, -25f)
        setSize(13f)
        color = RandomUtils.randomIntElement(Layers.mustangColors())
        symbolNames = arrayOf("sport_revv-01", "sport_revv-02")
        fallbackSymbolNames = arrayOf(Assets.nameFor(5))
    }

    override fun applyVariant() {
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")
        // Each body is visible only for its own value. Any bodyType other than 0 or 1 hides both
        // bodies.
        sportDob.setVisible(bodyType == 0)
        coupeDob.setVisible(bodyType == 1)
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()
        // The flat color is written first and the shared tint is concatenated onto it. Both bodies
        // then get the result, so switching bodyType later needs no re-tint.
        ColorTransforms.setColor(bodyTransform, color)
        ColorTransforms.concat(bodyTransform, tintTransform)
        sportDob.setColorTransform(bodyTransform)
        sportDob.applyColorTransform()
        coupeDob.setColorTransform(bodyTransform)
        coupeDob.applyColorTransform()
    }

    companion object {
    }
}
