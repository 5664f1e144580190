package app.city

import app.windows.SpriteIds
import app.windows.WindowLightController
import app.windows.WindowSheet
import color.ColorTransforms
import landscape2.LandscapePart
import landscape4.UpdateDelta
import kotlin.math.ceil
import kotlin.math.min

/**
 * Lit windows of the city's houses, built from the rectangles in [windowRects] (four values a
 * window: x, y, width, height, in view units); each window is a room of its own. The first
 * [OWN_WINDOW_COUNT] windows are lit here, the rest by app.weather.scene.WinterLightsScene.
 * PLACEHOLDER data: the rectangles are art data the tree does not hold, so [windowRects] is empty
 * and no window lights until it is filled.
 */
class LocationMonitorListener : LandscapePart() {
    private var lights: WindowLightController? = null

    override fun onAttach() {
        val count = min(windowRects.size / 4, OWN_WINDOW_COUNT)
        if (count == 0) return
        val lights = WindowLightController(count)
        this.lights = lights
        val sheet: WindowSheet = lights.windows
        container.addChild(lights)
        for (i in 0 until count) {
            val j = i * 4
            sheet.addWindow(
                SpriteIds.next(),
                windowRects[j] * viewScale,
                windowRects[j + 1] * viewScale,
                ceil(windowRects[j + 2] * viewScale),
                ceil(windowRects[j + 3] * viewScale)
            )
            sheet.roomCount++
        }
        sheet.rebuild()
        lights.play = isLandscapePlaying
        updateLightsState()
    }

    override fun onDetach() {
        val lights = lights ?: return
        container.removeChild(lights)
        lights.dispose()
        this.lights = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        when {
            delta.all -> updateLightsState()
            delta.light -> updateAirLight()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        lights?.play = value
    }

    private fun updateLightsState() {
        val lights = lights ?: return
        lights.location = context2.moment
        lights.building = context2.location.getInfo()
        updateAirLight()
    }

    /** The windows glow through the air of their distance (1000, as the other city lights). */
    private fun updateAirLight() {
        val lights = lights ?: return
        val ct = ColorTransforms.create()
        context2.applyColorScheme(ct, 1000f, "light")
        lights.setAirParams(ct)
    }

    companion object {
        const val OWN_WINDOW_COUNT = 21

        /** PLACEHOLDER: the art's window rectangles (x, y, width, height each) are not in the tree. */
        @JvmField
        val windowRects = FloatArray(0)
    }
}
