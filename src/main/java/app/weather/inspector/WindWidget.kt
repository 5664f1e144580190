/*
 * Lays out a wind readout made of a caption, a direction arrow, a value and a unit as children of
 * one control, with fonts taken from the inspector. The four parts are created once in init and
 * exposed through getters, so other code can set their text and visibility. onUpdate then
 * positions only the visible parts, placing the block against the right edge of the control's
 * width.
 */
package app.weather.inspector

import app.button.RsControl
import app.landscape.effects.ArrowSprite
import app.text.TextField
import app.text.TextFieldFactory
import landscape.YoStage
import kotlin.math.floor
import kotlin.math.max

class WindWidget(inspector: WeatherInspector) : RsControl() {
    private val label: TextField
    private val valueLabel: TextField
    private val unitLabel: TextField
    private val arrow: ArrowSprite

    fun getLabel(): TextField = label

    fun getValueLabel(): TextField = valueLabel

    fun getUnitLabel(): TextField = unitLabel

    fun getArrow(): ArrowSprite = arrow

    init {
        val ff = TextFieldFactory.instance
        label = ff.createTextFieldWithDefaultManager(inspector.windFontStyle)
        addChild(label)
        valueLabel = TextFieldFactory.instance.createTextFieldWithDefaultManager(inspector.smallFontStyle)
        valueLabel.alignment = 0
        addChild(valueLabel)
        unitLabel = TextFieldFactory.instance.createTextFieldWithDefaultManager(inspector.smallFontStyle)
        unitLabel.alignment = 0
        addChild(unitLabel)

        val atlas = YoStage.instance.atlas
        val arrow1 = atlas.findTexture("arrow1")
        arrow1.setMode(2)
        arrow = ArrowSprite(arrow1)
        // 30 degrees
        arrow.setRotation(0.5235988f)
        addChild(arrow)
    }

    override fun onUpdate() {
        val scale = requireStage().manager.scale
        val unitWidth = if (unitLabel.isVisible) unitLabel.width else 0f;
        val labelWidth = if (label.isVisible) label.width else 0f;
        val valueLabelWidth = if (valueLabel.isVisible) {
            // The value column is at least 24 scaled units wide, and it is widened by the arrow
            // plus a 3-unit gap when the arrow shows.
            var f = max(valueLabel.width, scale * 24f)
            if (arrow.isVisible) {
                f += scale * 3f + arrow.width
            }
            f
        } else {
            0f
        }

        // This is the starting x that pushes the block to the right edge. With scale 1, width 100,
        // caption 20, value 10, arrow 8 and unit 15, the value column is max(10,24)+3+8=35, so x =
        // 100-(20+3+35) = 42, giving caption at 42, arrow at 65 and value at 75.
        val defWidth = width - (labelWidth + scale * 3f + max(valueLabelWidth, unitWidth))
        var nextX: Float
        nextX = defWidth


        if (label.isVisible) {
            val labelHeight = scale
            label.x = kotlin.math.floor(defWidth)
            label.y = kotlin.math.floor(labelHeight)
            nextX += label.width + scale * 2f
        }

        if (arrow.isVisible) {
            nextX += scale
            arrow.x = kotlin.math.floor(nextX)
            nextX += (arrow.width + scale)
            arrow.y = kotlin.math.floor(scale)
            nextX += scale
        }

        var num2: Float
        num2 = scale

        if (valueLabel.isVisible) {
            val num3 = valueLabel.height + scale
            valueLabel.x = kotlin.math.floor(nextX)
            valueLabel.y = kotlin.math.floor(scale)

            num2 = num3
        }

        if (label.isVisible) {
            // The unit label moves back to 3 units after the caption, which is 65 in the example,
            // and sits on the row below the value when the value is visible.
            nextX = label.x + label.width + 3 * scale
        }

        if (unitLabel.isVisible) {
            unitLabel.x = floor(nextX)
            unitLabel.y = floor(num2)
        }
        height = 24 * scale
    }
}
