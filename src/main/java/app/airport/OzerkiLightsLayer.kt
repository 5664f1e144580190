/*
 * Builds a field of lit window rectangles for the "ozerki_mc" landscape part and keeps their tint
 * in step with the scene. On attach it creates a WindowLightController, fills its WindowSheet
 * through six placement routines in a fixed order, rebuilds the sheet once, then applies the
 * current moment and location info. Every room takes one id from SpriteIds.next() and bumps
 * sheet.roomCount, and rooms with two windows give both the same id. A full update refreshes
 * moment, location and tint, a light-only update refreshes just the tint, and visibility switches
 * playback.
 */
package app.airport

import color.ColorTransforms
import app.windows.SpriteIds
import app.windows.WindowLightController
import app.windows.WindowSheet
import landscape4.UpdateDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RenderStage
import app.time2.NameHashes
import kotlin.math.ceil

class OzerkiLightsLayer : LandscapePart("ozerki_mc") {
    private lateinit var lights: WindowLightController
    private lateinit var sheet: WindowSheet

    init {
        setScale5(1000f)
    }

    private fun addSmallLights() {
        var y = 59.5f * viewScale
        val w = 21.6f * viewScale
        val h = 2.6f * viewScale
        val step = 6.200001f * viewScale
        repeat(9) {
            // Each of the nine strips is its own room; with viewScale 1 the rows start at y 59.5,
            // then 59.5 + 2.6 + 6.2 = 68.3, and so on.
            sheet.addWindow(width = w, height = h, y = y, x = 1.5f * viewScale, color = SpriteIds.next().also { sheet.roomCount++ })
            y += h + step
        }
    }

    private fun addMediumLights() {
        var y = 12 * viewScale
        val w = 70f * viewScale
        val h = 2.7f * viewScale
        val step = 6.500001f * viewScale
        repeat(3) {
            sheet.addWindow(width = w, height = h, y = y, x = 119f * viewScale, color = SpriteIds.next().also { sheet.roomCount++ })
            y += h + step
        }
    }

    private fun addDoubleWindowLights() {
        var y = 90f * viewScale
        val w = 4.5f * viewScale
        val h = 2.5f * viewScale
        val gap = 1f * viewScale
        val step = 2.4f * viewScale
        // Twelve rows of two rooms. Width and height are rounded up with ceil while x and y stay
        // fractional. At scale 1 a room spans (4.5 + 1) * 2 = 11 units, so the second room starts
        // at x 319.9.
        repeat(12) {
            var x = 308.9f * viewScale
            repeat(2) {
                // Both windows of a room share one id
                val id = SpriteIds.next()
                sheet.roomCount++
                sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x, color = id)
                sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x + w + gap, color = id)
                x += (w + gap) * 2f
            }
            y += h + step
        }
    }

    private fun addPanelLights() {
        var y = 90.5f * viewScale
        val w = 4.5f * viewScale
        val h = 2.7f * viewScale
        val gap = 1f * viewScale
        val step = 2.1f * viewScale
        repeat(8) {
            var x = 453.95f * viewScale
            repeat(3) {
                val id = SpriteIds.next()
                sheet.roomCount++
                sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x, color = id)
                sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x + w + gap, color = id)
                x += (w + gap) * 2f
            }
            y += h + step
        }
    }

    private fun addGridLights() {
        var y = 36.6f * viewScale
        val w = 4.5f * viewScale
        val h = 2.7f * viewScale
        val gap = 1f * viewScale
        val step = 2.1f * viewScale
        repeat(19) {
            var x = 496f * viewScale
            repeat(3) {
                val id = SpriteIds.next()
                sheet.roomCount++
                sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x, color = id)
                // The third room of each row (index 2) gets only its left window, so a row holds
                // five windows over three rooms.
                if (it != 2) {
                    sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x + w + gap, color = id)
                }
                x += (w + gap) * 2f
            }
            y += h + step
        }
    }

    private fun addTallGridLights() {
        var y = 116.6f * viewScale
        val w = 4.5f * viewScale
        val h = 2.7f * viewScale
        val gap = 1f * viewScale
        val step = 2.1f * viewScale
        repeat(10) {
            var x = 767.3f * viewScale
            repeat(6) {
                val id = SpriteIds.next()
                sheet.roomCount++
                sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x, color = id)
                // Only the last of the six columns (index 5) loses its right window, giving eleven
                // windows per row.
                if (it != 5) {
                    sheet.addWindow(width = ceil(w), height = ceil(h), y = y, x = x + w + gap, color = id)
                }
                x += (w + gap) * 2f
            }
            y += h + step
        }
    }

    override fun onAttach() {
        lights = WindowLightController(314).also {
            sheet = it.windows
        }
        lights.name = "Ozerki"
        // The controller must be in the container before the windows are added and rebuilt, since
        // the sheet comes from it.
        container.addChild(lights)
        addSmallLights()
        addMediumLights()
        addDoubleWindowLights()
        addPanelLights()
        addGridLights()
        addTallGridLights()
        // Rebuild runs once, after every placement routine has added its windows.
        sheet.rebuild()
        sheet.name = lights.name
        // Applies the moment and location at once, so the lights are right before the first update
        // arrives.
        updateLightsState()
    }

    /**
     * Both fields are lateinit, so detaching before any attach throws an uninitialized property
     * error.
     */
    override fun onDetach() {
        container.removeChild(lights)
        lights.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        when {
            // A full update wins over a light-only one and already includes updateBodyLights.
            delta.all -> updateLightsState()
            delta.light -> updateBodyLights()
        }
    }

    override fun onVisibleChanged(v: Boolean) {
        lights.play = v
    }

    private fun updateLightsState() {
        lights.location = context2.moment
        lights.building = context2.location.getInfo()
        updateBodyLights()
    }

    private fun updateBodyLights() {
        // With no "body_mc" child, the whole container is tinted instead. The "snow_mc" child gets
        // its "snow" tint only when a body child exists.
        var body: DisplayObject = container
        val bodyHash = NameHashes.hash("body_mc")
        val bodyChild = container.children.firstOrNull { it.nameHash == bodyHash }
        if (bodyChild != null) {
            val snowHash = NameHashes.hash("snow_mc")
            container.children.firstOrNull { it.nameHash == snowHash }?.let { applyColorTransform3(it, 1000f, "snow") }
            body = bodyChild
        }
        applyColorTransform3(body, 1000f, null)
        // A fresh transform is filled with the "light" scheme and handed to the controller as its
        // air parameters.
        val ct = ColorTransforms.create()
        context2.applyColorScheme(ct, 1000f, "light")
        lights.setAirParams(ct)
    }

    companion object
}
