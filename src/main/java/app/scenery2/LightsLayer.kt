/*
 * Tints a landscape part at pseudo depth 1500 from the scene context. Every sprite under "body"
 * gets the plain tint, an optional "snow" child gets the snow-channel tint, and the required
 * "lights" child gets the light-channel tint while it is dark. The whole pass runs on attach and
 * on each update reporting a full or light change.
 */
package app.scenery2

import color.ColorTransforms
import landscape2.LandscapePart
import app.time2.NameHashes
import rs.lib.mp.pixi.DisplayUtil
import landscape4.UpdateDelta

class LightsLayer(path: String): LandscapePart(path) {
    init {
        setPseudoZ(1500f)
    }

    private fun updateLights() {
        val isDay = !context2.light.isDark()
        val longDayColorTransform = ColorTransforms.create()
        context2.updateColorTransform(
            longDayColorTransform,
            1500f
        )
        val longDayWindowsColorTransform = ColorTransforms.create()
        context2.updateColorTransform(
            longDayWindowsColorTransform,
            1500f,
            "light"
        )
        // A missing "lights" child throws IllegalStateException here, before any tint is applied.
        val lights = container.getChildren().firstOrNull { it.nameHash == NameHashes.hash("lights") }
            ?: throw IllegalStateException("no lights")
        // The tint is applied recursively, so every nested sprite under body takes the same
        // transform.
        DisplayUtil.setColorTransformRecursive(
            container.getChildren().firstOrNull { it.nameHash == NameHashes.hash("body") },
            longDayColorTransform
        )

        // snow
        val snow = container.getChildren().firstOrNull { it.nameHash == NameHashes.hash("snow") }
        if (snow != null) {
            val snowColorTransform = ColorTransforms.create()
            context2.updateColorTransform(
            	snowColorTransform,
                1500f,
                "snow"
            )
        	DisplayUtil
                .setColorTransformRecursive(
                    snow,
                    snowColorTransform
                )
        }

        // Lights show only at night, as the airport's towers show theirs; by day they are hidden and
        // not tinted.
        lights.setVisible(!isDay)
        if (isDay) {
            return
        }
        DisplayUtil.setColorTransformRecursive(lights, longDayWindowsColorTransform)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Weather-only updates are ignored, so the snow tint changes only when a light or full
        // update arrives.
        if (delta.all || delta.light) {
        	updateLights()
        }
    }

    override fun onAttachShallow() {
        updateLights()
    }

    override fun onDetach() {
    }

    companion object {

    }
}
