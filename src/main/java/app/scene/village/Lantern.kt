/*
 * Lights one lantern: each refresh tints body_mc with the "ground" color at 200 and shows
 * light_mc, tinted "light", only while the scene is dark. It refreshes on attach and on full or
 * light updates, and detaching needs no cleanup.
 */
package app.scene.village

import landscape2.LandscapePart
import landscape4.UpdateDelta

class Lantern(name: String?) : LandscapePart(name) {
    private fun updateLights() {
        val isDark = context2.light.isDark()
        val container = this.container

        val body = container.getChildByName("body_mc")
        val light = container.getChildByName("light_mc")

        applyColorTransform3(body, 200f, "ground")

        light.isVisible = isDark
        if (isDark) {
            applyColorTransform3(light, 200f, "light")
        }
    }

    override fun onDetach() {
    }

    override fun onUpdate(updateDelta: UpdateDelta) {
        if (updateDelta.allChanged || updateDelta.lightChanged) {
            updateLights()
        }
    }


    override fun onAttachShallow() {
        updateLights()
    }
}
