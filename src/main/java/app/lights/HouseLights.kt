/*
 * Shows or hides a lit window, an unlit window and a glow, taken by name from a container,
 * according to the landscape light model, and recolors whichever is visible on every update event.
 * attach must run before the first event because the three children are lateinit and read inside
 * the listener; detach only removes the listener and leaves the children as they were last set.
 */
package app.lights

import landscape4.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class HouseLights(private val landscapeContext: LandscapeContext, private val scale: Float) {
    private lateinit var lightOn: DisplayObject
    private lateinit var lightOff: DisplayObject
    private lateinit var glow: DisplayObject

    lateinit var container: DisplayObjectContainer

    fun attach(container: DisplayObjectContainer) {
        this.container = container
        lightOn = container.getChildByName("light_on")
        lightOff = container.getChildByName("light_off")
        glow = container.getChildByName("glow")
        landscapeContext.updates.addListener(listener)
    }

    fun detach() {
        landscapeContext.updates.removeListener(listener)
    }

    private val listener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val isOn = landscapeContext.lightModel.isLightOn()
            lightOn.setVisible(isOn)
            glow.setVisible(isOn)
            lightOff.setVisible(!isOn)

            if (isOn) {
                // The glow shares the transform computed for the lit window
                val lightOnTransform = lightOn.requestColorTransform()
                landscapeContext.applyLightTransform(lightOnTransform, scale, "light")
                lightOn.colorTransform = lightOnTransform
                lightOn.applyColorTransform()

                glow.colorTransform = lightOnTransform
                glow.applyColorTransform()
            } else {
                // Only the unlit sprite is recolored here; the lit sprite and the glow are hidden,
                // so they keep their last transform until the light turns on again.
                val lightOffTransform = lightOff.requestColorTransform()
                landscapeContext.applyLightTransform(lightOffTransform, scale, "light")
                lightOff.colorTransform = lightOffTransform
                lightOff.applyColorTransform()
            }
        }
    }
}
