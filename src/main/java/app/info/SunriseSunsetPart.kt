/*
 * Shows the sunrise and sunset times from the season model side by side, each as an icon beside a
 * text field, inside one horizontal container. The view is built on the first attach and reused on
 * any later attach, since detach only removes it from its parent. updateValues formats both times,
 * or falls back to a localized word when a time is 0, and then reapplies the inspector's text
 * colour and alpha.
 */
package app.info

import app.text.TextFieldFactory
import landscape.YoStage
import rs.lib.mp.ui.layout.HorizontalLayout
import app.locale.LocaleManager
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.IconTextLayout
import rs.lib.mp.ui.LayoutContainer
import app.time.TimeFormatter
import app.time.TimeService

class SunriseSunsetPart() : InspectorPart() {
    private lateinit var container: LayoutContainer
    private lateinit var sunriseLabel: IconTextLayout
    private lateinit var sunsetLabel: IconTextLayout
    private var initialized = false

    /**
     * Both labels share the inspector's colour and alpha. The inspector is set in attach, so this
     * needs an attach first.
     */
    private fun updateLabelStyle() {
        val color = inspector.getTextColor()
        val alpha = inspector.getTextAlpha()
        sunriseLabel.setColorLight(color)
        sunriseLabel.setAlpha(alpha)
        sunsetLabel.setColorLight(color)
        sunsetLabel.setAlpha(alpha)
    }

    /**
     * attach calls this every time, and the flag keeps a re-attach from building a second
     * container.
     */
    override fun createView() {
        if (initialized) return
        initialized = true

        // The container is padded by 10·density. Each label is an icon, a gap of 4·density, and a
        // text field 75·density wide, so at density 2 each field is 150 wide.
        val density = RenderStage.getInstance().manager.getDensity()
        val spacing = 4 * density

        val containerLayout = HorizontalLayout()
        containerLayout.setPadding((10 * density).toFloat())
        container = LayoutContainer(containerLayout)
        val w = 75 * density

        val sunriseField = TextFieldFactory.createTextFieldWithDefaultManager(inspector.fontStyle)
        sunriseField.alignment = 0
        sunriseField.width = w.toFloat()
        val sunriseIcon = YoStage.getInstance().atlas.createSprite("sunrise")
        sunriseLabel = IconTextLayout(sunriseIcon, sunriseField)
        container.addChild(sunriseLabel)
        sunriseLabel.setSpacing(spacing)
        (sunriseLabel.layout as HorizontalLayout).setAlign(2)

        val sunsetField = TextFieldFactory.createTextFieldWithDefaultManager(inspector.fontStyle)
        sunsetField.alignment = 0
        sunsetField.width = w.toFloat()
        val sunsetIcon = YoStage.getInstance().atlas.createSprite("sunset")
        sunsetLabel = IconTextLayout(sunsetIcon, sunsetField)
        container.addChild(sunsetLabel)
        sunsetLabel.setSpacing(spacing)
        (sunsetLabel.layout as HorizontalLayout).setAlign(2)
    }

    override fun onDetach() {
    }

    override fun getView(): DisplayObject {
        return container
    }

    override fun onStyleChanged() {
        updateLabelStyle()
    }

    /**
     * A time of 0 stands for a missing sunrise or sunset, and it shows as the localized "Absent"
     * in lower case. The time format is read again on every call, so a changed setting takes
     * effect on the next update.
     */
    override fun updateValues() {
        val sunrise = inspector.momentModel.seasonModel.getSunRiseSet().getSunrise()
        val text = if (sunrise != 0L) {
            TimeFormatter.format(
                TimeService.getTimeFormat(),
                sunrise,
                false,
                true,
                false
            )
        } else {
            LocaleManager.getString("Absent").lowercase()
        }
        sunriseLabel.setText(text)

        val sunset = inspector.momentModel.seasonModel.getSunRiseSet().getSunset()
        val sunsetText = if (sunset != 0L) {
            TimeFormatter.format(
                TimeService.getTimeFormat(),
                sunset,
                false,
                true,
                false
            )
        } else {
            LocaleManager.getString("Absent").lowercase()
        }
        sunsetLabel.setText(sunsetText)

        // After the texts change, the container's relayout is scheduled and the style is
        // reapplied.
        container.scheduleUpdate()
        updateLabelStyle()
    }
}
