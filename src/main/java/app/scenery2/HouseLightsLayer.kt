/*
 * Tints a house's landscape sprite by whether the house light is on: lit windows take the scene's
 * light-channel tint at pseudo depth 225, otherwise the plain tint. It listens to the house
 * model's light changes from attach until detach, and also retints on scene updates that report a
 * full or light change. When the container has a "snow" child, the snow gets its own tint and the
 * house tint goes to the "body" child instead.
 */
package app.scenery2

import color.ColorTransforms
import app.house.House
import landscape2.LandscapePart
import app.time2.NameHashes
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import landscape4.UpdateDelta

class HouseLightsLayer(path: String, private val house: House) : LandscapePart(path) {
    override fun onInit() {
        setPseudoZ(225f)
    }

    /**
     * Kept in a field so the same instance is added on attach and removed on detach.
     */
    private val listener = ObjectEventListener<Any?> { onHouseEvent() }

    override fun onAttachShallow() {
        val model = house.getModel()
        val light = model.light
        light.onChange.addEventListener(listener)
        refreshColors()
    }

    override fun onDetach() {
        val model = house.getModel()
        val light = model.light
        light.onChange.removeEventListener(listener)
    }

    private fun onHouseEvent() {
        refreshColors()
    }

    private fun refreshColors() {
        applyColors()
    }

    private fun applyColors() {
        val model = house.getModel()
        val light = model.light
        val isWindowLit = light.isOn
        val colorTransform = ColorTransforms.create()
        val lightingColorTransform = ColorTransforms.create()


        var target = checkNotNull(dob)
        context2.updateColorTransform(colorTransform, 225f)
        context2.updateColorTransform(lightingColorTransform, 225f, "light")

        if (target is DisplayObjectContainer) {
            val snow = container.getChildren().firstOrNull { it.nameHash == NameHashes.hash("snow") }
            if (snow != null) {
                // When lit, the snow shares the light tint with the body; when dark, it takes the
                // separate snow-channel tint.
                if (isWindowLit) {
                    snow.setColorTransform(lightingColorTransform)
                } else {
                    val snowColorTransform = ColorTransforms.create()
                    context2.updateColorTransform(snowColorTransform, 225f, "snow")
                    snow.setColorTransform(snowColorTransform)
                }
                target = container.getChildByName("body")
            }
        }

        if (isWindowLit) {
            target.setColorTransform(lightingColorTransform)
        } else {
            target.setColorTransform(colorTransform)
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            refreshColors()
        } else if (delta.light) {
            applyColors()
        }
    }
}
