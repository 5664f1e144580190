/*
 * Shows the current location's name as a label on a water tower. It also tints the tower, the
 * label and an optional snow layer to match the landscape lighting. onAttachShallow finds the body
 * and the first child named snow, then creates, adds and builds the label. body and txt are
 * lateinit, so updateLabel and updateColor must not run before attach. onUpdate rebuilds the label
 * on full updates and only recolors on light-only updates, and onDetach removes the label.
 */
package app.city

import app.text.TextField
import app.text.TextFieldFactory
import color.ColorTransforms
import app.time2.NameHashes
import landscape2.LandscapePart
import lighting.LampComponent
import rs.lib.mp.pixi.DisplayObject
import landscape4.LandscapeContext
import landscape4.UpdateDelta

class WaterTower : LandscapePart("waterTower") {
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var txt: TextField
    /**
     * Shared by the body and the label; updateColor refills it from the context before each use.
     */
    private val colorTransform = ColorTransforms.create()
    private val snowColorTransform = ColorTransforms.create()

    init {
        val lamp = LampComponent("garland")
        lamp.setPseudoZ(1200f)
        lamp.setLampStyle(4)
        lamp.speed = 0.5f
        this.addChild(lamp)
    }

    private fun updateLabel() {
        var city = context.getLocation().requireInfo().name
        this.txt.text = city
        // Makes the font draw at 12 times viewScale: with fontSize 24 and viewScale 2 the scale is
        // 1.
        val symbolScale = 12 * viewScale / this.txt.style.fontSize
        this.txt.text = city
        this.txt.scaleX = symbolScale
        this.txt.scaleY = symbolScale
        // Width of the whole name at that scale; it is compared with 62 times viewScale to decide
        // on a middle split.
        var textWidth = (this.txt.width * symbolScale).toInt()
        var maxLineWidth = 0
        var bigHeight = 62 * this.viewScale
        var lines = ArrayList<String>()

        // Break the name into two lines at a space, after a dash, or in the middle when it is too wide
        val spaceIndex = city.indexOf(" ")
        if (spaceIndex != -1) {
            lines.add(city.substring(0, spaceIndex))
            lines.add(city.substring(spaceIndex + 1))
        } else {
            val dashIndex = city.indexOf("-")
            if (dashIndex != -1) {
                // Only the first space or dash is used, and the dash stays on the first line, so
                // Abc-Def becomes Abc- and Def.
                lines.add(city.substring(0, dashIndex + 1))
                lines.add(city.substring(dashIndex + 1))
            } else if (textWidth > bigHeight) {
                // An 11-character name splits at 5, giving 5 characters and then 6.
                val splitAt = (city.length / 2.0f).toInt()
                lines.add(city.substring(0, splitAt))
                lines.add(city.substring(splitAt))
            } else {
                lines.add(city)
            }
        }

        var multilineText = ""
        val n = lines.size
        // Measures each line at symbolScale to find the widest while joining the lines with
        // newlines.
        for (i in 0 until n) {
            if (i != 0) {
                multilineText += "\n"
            }
            val s = lines[i]
            this.txt.text = s
            textWidth = (this.txt.width * symbolScale).toInt()
            if (textWidth > maxLineWidth) {
                maxLineWidth = textWidth
            }
            multilineText += s
        }

        // The wider the longest line, the smaller the text
        val w = maxLineWidth.toFloat()
        var textSize: Int
        val smallHeight = 36 * this.viewScale
        textSize = if (w > smallHeight) {
            12
        } else {
            14
        }
        var mediumSize = 50 * this.viewScale
        if (w > mediumSize) {
            textSize = 10
        }
        // With viewScale 1 the thresholds are: above 120 gives 4, above 60 gives 8, above 50 gives
        // 10, above 36 gives 12, otherwise 14; a width of 55 ends at 10.
        bigHeight = 60 * this.viewScale
        mediumSize = 120 * this.viewScale
        if (w > mediumSize) {
            textSize = 4
        } else if (w > bigHeight) {
            textSize = 8
        }
        // Size 14 keeps symbolScale unchanged; size 7 halves it.
        val textScale = symbolScale * textSize / 14.0f
        this.txt.scaleX = textScale
        this.txt.scaleY = textScale
        val x = 40 * this.viewScale
        val y = 43 * this.viewScale
        this.txt.text = multilineText
        // Centers the label on the point 40, 43 times viewScale, using the size of the final
        // multiline text.
        this.txt.x = x - txt.width * textScale / 2.0f
        this.txt.y = y - txt.height * textScale / 2.0f
        this.updateColor()
    }

    private fun updateColor() {
        LandscapeContext.updateColorTransform(this.context, this.colorTransform, 1200f)
        this.body.colorTransform = this.colorTransform
        LandscapeContext.updateColorTransform(this.context, this.colorTransform, 1200f)
        val ct = this.txt.requestColorTransform()
        // Resets the text transform to color 0 and combines it with the landscape transform, so
        // the label takes the same light as the body before being dimmed to 40 percent.
        ColorTransforms.setColor(ct, 0)
        ColorTransforms.concat(ct, this.colorTransform)
        this.txt.applyColorTransform()
        this.txt.alpha = 0.4f
        if (snow != null) {
            // Snow has its own transform object, so the body's and the snow's transforms are
            // separate instances.
            LandscapeContext.updateColorTransform(this.context, this.snowColorTransform, 1200f, "snow")
            this.snow!!.colorTransform = this.snowColorTransform
        }
    }

    override fun onDetach() {
        // Only the label is removed, since it is the only display object this part adds to the
        // container.
        this.container.removeChild(this.txt)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // updateLabel ends with updateColor, so a full update also recolors.
        if (delta.all) {
            this.updateLabel()
        } else if (delta.light) {
            this.updateColor()
        }
    }

    override fun onAttachShallow() {
        this.body = this.container.getChildByName("body")
        val snowNameHash = NameHashes.hash("snow")
        // Cleared first so that a reattach to a container without snow drops the old reference.
        this.snow = null
        for (dp in this.container.children) {
            if (dp.nameHash == snowNameHash) {
                this.snow = dp
                break
            }
        }
        // Throws IllegalStateException when the context has no medium font style.
        this.txt = TextFieldFactory.instance.createTextFieldWithDefaultManager(checkNotNull(context.mediumFontStyle))
        this.txt.name = "label"
        this.txt.setMultColor(0)
        this.txt.setGlyphScale(2)
        this.container.addChild(this.txt)
        this.updateLabel()
    }

    companion object
}
