/*
 * Scene part that builds a window-light layer from the shared flat rectangle array and keeps its
 * tint and light in step with the landscape context. On attach it creates a WindowLightController
 * sized for the windows after the first 21, registers each scaled rectangle in its sheet, rebuilds
 * the sheet, then pushes moment, location info and weather. A full update repeats that push, while
 * a weather change only refreshes the tint and air light. Visibility toggles playback, and detach
 * removes and disposes the controller.
 */
package app.weather.scene

import app.city.LocationMonitorListener
import app.windows.SpriteIds
import app.windows.WindowLightController
import app.windows.WindowSheet
import color.ColorTransforms
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import landscape2.LandscapePart
import kotlin.math.ceil

/**
 * Lit windows of the house, built from the rectangles in [LocationMonitorListener.windowRects].
 */
class WinterLightsScene(name: String) : LandscapePart(name) {
    private lateinit var lights: WindowLightController
    private lateinit var sheet: WindowSheet
    private val lightParams = ColorTransforms.identity()

    
    private fun addSprites() {
        var windows = LocationMonitorListener.windowRects
        // Four values per window (x, y, width, height); the first 21 windows are skipped
        var n = windows.size / 4
        // Example: 100 values give n = 25, so windows 21 to 24 are added, four in all. With 21 or
        // fewer windows the range is empty.
        for (i in 21 until n) {
            val j = i * 4
            val x = (windows[j] * viewScale).toFloat()
            val y = (windows[j + 1] * viewScale).toFloat()
            val width = (windows[j + 2] * viewScale).toFloat()
            val height = (windows[j + 3] * viewScale).toFloat()
            val id = SpriteIds.next()
            
            // Scaled sizes are rounded up, so a width of 10.2 becomes 11.
            sheet.addWindow(id, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
            sheet.roomCount++
        }
    }

    private fun updateLights() {
        lights.location = context2.moment
        lights.building = context2.location.getInfo()
        updateWeather()
    }

    
    fun updateWeather() {
        val isWinter = context2.season.getSeasonId() == WEATHER_WINTER
        // Winter picks the snow transform and any other season picks ground, applied at depth
        // 1500.
        applyColorTransform3(container, 1500f, if (isWinter) CT_SNOW else CT_GROUND)
        val lightParams2 = lightParams
        // Fills the reused lightParams buffer in place before handing it to the controller.
        LandscapeContext.fillLight(context2, lightParams2, 1500f, CT_LIGHT)
        lights.setAirParams(lightParams2)
    }

    override fun onDetach() {
        container.removeChild(lights)
        lights.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.fullUpdate) {
            updateLights()
            return
        }
        if (delta.weatherChanged) {
            updateWeather()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        lights.play = value
    }

    override fun onAttachShallow() {
        // Uses the same count that addSprites adds: size / 4 - 21.
        val roomCount = LocationMonitorListener.windowRects.size / 4 - 21
        lights = WindowLightController(roomCount)
        sheet = lights.windows
        container.addChild(lights)
        addSprites()
        // Runs only after every window has been added to the sheet.
        sheet.rebuild()
        lights.play = isLandscapePlaying
        // Needs lights to be assigned already, since updateLights and updateWeather write to it.
        updateLights()
    }

    companion object {
        private const val WEATHER_WINTER = "winter"
        private const val CT_SNOW = "snow"
        private const val CT_GROUND = "ground"
        private const val CT_LIGHT = "light"
    }
}
