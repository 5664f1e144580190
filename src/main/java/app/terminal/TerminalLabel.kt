/*
 * Landscape part that shows the current air temperature in a text field, created and scaled on
 * shallow attach and laid out again when the update delta reports a full change or a location
 * change.
 */
package app.terminal

import app.weather2.WeatherFormatter
import app.text.TextField
import app.text.TextFieldFactory
import landscape2.LandscapePart
import landscape4.UpdateDelta

class TerminalLabel : LandscapePart() {
    private lateinit var txt: TextField

    private fun layoutLabel() {
        if (!attached) return

        val weather = context2.weather
        val temperature = WeatherFormatter.formatAirTemperature(weather, false)
        val viewScale = viewScale
        txt.setText(temperature)

        // Centers the scaled text horizontally on x=403 and puts its bottom at y=70, both
        // multiplied by viewScale.
        txt.x = 403f * viewScale - txt.width * txt.scaleX / 2f
        txt.y = 70f * viewScale - txt.height * txt.scaleY
        onLayoutComplete()
    }

    private fun onLayoutComplete() {

    }

    override fun onDispose() {

    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged) {
            layoutLabel();
            return;
        }

        if (null != delta.momentDelta?.locationDelta) {
            layoutLabel();
            return;
        }

        if (delta.lightChanged) {
            onLayoutComplete();
        }
    }

    override fun onAttachShallow() {
        val fontStyle = context2.mediumFontStyle ?: throw IllegalStateException("Required value was null.")
        txt = TextFieldFactory.instance.createTextFieldWithDefaultManager(fontStyle).apply {
            name =  "label_mc"

            // Scales the font so its size becomes 18 times viewScale; e.g. font size 36 at
            // viewScale 1 gives a scale of 0.5.
            val scale = 18 * viewScale / fontStyle.size
            glyphScale = 2
            setScaleX(scale)
            setScaleY(scale)
            container.addChild(this)
        }
        layoutLabel();
    }


}
