/*
 * Sets up a control registry that styles buttons when they are initialized. It registers one
 * handler for controls of type "RsButton" and one for "NanoMonitor". Each handler casts the
 * control, applies the shared padding and size rules from applyStyle, sets a font style, and gives
 * the button a tinted nine-slice skin cut from the "round-rect" atlas region. The density scale,
 * the skin texture and both font styles are fields set in init. The handlers read them when they
 * run, not when they are registered.
 */
package app.button

import app.text.FontStyle
import app.landscape.effects.FontNames
import app.texture.NineGridTexture
import app.track.NineSliceBox
import device.DeviceInfo
import math.MathUtils
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.Rect2

class ButtonBar(uiManager: ControlValidator) : ControlRegistry() {
    private var scale = 1f
    private val skin: NineGridTexture

    init {
        scale = uiManager.densityScale

        // RsButton handler: the alpha skin built here is the only one that also sets
        // pressedAlphaOverride.
        addInitializer(object : ControlHandler() {
            override fun handle(control: RsControl) {
                val button = control as RsButton
                button.fontStyle = smallFontStyle
                applyStyle(button)
                val bg = NineSliceBox(skin)
                val as2 = AlphaSkin(bg)
                as2.name = "skin"
                as2.tint = 0x4876A5
                as2.brightness = 0.8f
                as2.pressedAlphaOverride = 0.4f
                button.upSkin = as2
            }

        }, "RsButton")

        addInitializer(object : ControlHandler() {
            override fun handle(control: RsControl) {
                // The NanoMonitor is passed to applyStyle, which takes an RsButton, so NanoMonitor
                // has to be an RsButton subtype.
                val button = control as NanoMonitor
                applyStyle(button)
                val bg = NineSliceBox(skin)
                val as2 = AlphaSkin(bg)
                as2.name = "skin"
                as2.tint = 0x4876A5
                as2.brightness = 0.8f
                button.upSkin = as2

                // Set after applyStyle, which assigns mediumFontStyle, so this control ends up
                // with the small style.
                button.fontStyle = smallFontStyle
            }
        }, "NanoMonitor")
        // Small style size is 15 or 17 times scale, and the medium one is 18 or 21 times scale,
        // floored to an Int. For example, at scale 2 on a normal screen they are 34 and 36.
        smallFontStyle = FontStyle(FontNames.INSTANCE.getFontName(), computeLabelWidth())
        mediumFontStyle = FontStyle(FontNames.INSTANCE.getFontName(), computeIconWidth())
        // Both lookups throw IllegalStateException if the stage info or the atlas region is
        // missing, so construction fails instead of leaving skin unset.
        var ri: UiAtlas = RenderStage.getInstance().getStateInfo() ?: throw IllegalStateException("Required value was null.")
        var texture = ri.findRegion("round-rect") ?: throw IllegalStateException("Required value was null.")
        // Nine-grid insets scale with density. At scale 2 they become 32, 32, 28 and 28.
        var padding = Rect2(16f * scale, 16f * scale, 14f * scale, 14f * scale)
        skin = NineGridTexture(texture, padding)
    }

    override fun onReset() {
    }

    /**
     * Vertical padding is 4, horizontal padding is 8, the icon gap is 6 and the minimum size is 42
     * by 42, each multiplied by scale. At scale 1.5 the minimum is 63 by 63.
     */
    private fun applyStyle(button: RsButton) {
        var padding = 4f
        button.topPadding = padding * scale
        button.bottomPadding = padding * scale
        padding = 8f
        button.leftPadding = padding * scale
        button.rightPadding = padding * scale
        button.iconGap = 6 * scale
        var minSize = 42f
        button.setMinWidth(minSize * scale)
        button.setMinHeight(minSize * scale)
        button.fontStyle = mediumFontStyle
        button.alphaName = "alpha"
        button.colorName = "color"
    }

    private fun computeIconWidth(): Int {
        // Large and extra-large screens get the bigger factor, 21. All other screens use 18.
        return if (DeviceInfo.isLargeScreen() || DeviceInfo.isXLargeScreen()) {
            MathUtils.floorFloatToInt(21 * scale)
        } else {
            MathUtils.floorFloatToInt(18 * scale)
        }
    }

    private fun computeLabelWidth(): Int {
        // Only small screens use 15. Every other size uses 17.
        val width = if (DeviceInfo.isSmallScreen()) {
            MathUtils.floorFloatToInt(15 * scale)
        } else {
            MathUtils.floorFloatToInt(17 * scale)
        }
        return width
    }

}
