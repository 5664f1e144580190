/*
 * Shows the sunset time beside a sunset icon, in an icon-text layout that is created the first
 * time the view is requested. update formats the season model's sunset time against the current
 * time and then reapplies the inspector's color and alpha.
 */
package app.weather.inspector

import app.locale.LocaleManager
import app.time.TimeFormatter
import app.time.TimeService
import landscape.YoStage
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.IconTextLayout
import rs.lib.mp.ui.layout.HorizontalLayout

class SunsetWidget : InspectorPart() {
    override fun prepare() {
    }

    override fun release() {
    }

    override fun getView(): DisplayObject {
        return getContainer()
    }

    private val container = lazy { createContainer(this) }

    override fun update() {
        var text: String?
        val sm = inspector.momentModel.seasonModel
        val time = sm.getSunTimes().sunset
        // A sunset time of 0 stands for no sunset, and it is shown as the lowercased localized
        // Absent text.
        text = if (time != 0L) {
            TimeFormatter.format(TimeService.now(), time, false, true)
        } else {
            LocaleManager.getString("Absent").lowercase()
        }

        getContainer().text.text = text ?: ""
        applyColors()
    }

    private fun getContainer() = container.value

    override fun applyColors() {
        // Both settings apply to the whole layout, so the icon and text are tinted together.
        getContainer().colorLight = inspector.color
        getContainer().alpha = inspector.alpha
    }

    companion object {
        private fun createContainer(that: SunsetWidget): IconTextLayout {
            val stage = that.inspector.requireStage() as YoStage
            val field = that.inspector.createText("[sunset]")
            val icon = YoStage.instance.atlas.findTexture("sunset")
            // The spacing between icon and text grows with the stage scale, for example 4 at scale
            // 1.
            val sceneCaptureDim = 4 * stage.manager.scale
            val c = IconTextLayout(icon, field)
            c.setSpacing(sceneCaptureDim)
            val layout = c.layout as HorizontalLayout
            layout.setGap(2)
            return c
        }

    }
}
