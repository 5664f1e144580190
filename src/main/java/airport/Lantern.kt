/*
 * Colours one lantern and switches its light on or off. This runs on attach and on full or light
 * updates. The constructor's scale becomes pseudoZ, which drives the colour lookups. If body_mc is
 * missing, the lantern logs an error and stays unchanged. light_mc is optional.
 */
package airport

import landscape4.UpdateDelta
import landscape2.LandscapePart
import app.time2.NameHashes
import rs.core.severe

class Lantern(scale: Float, path: String?) : LandscapePart(path) {
    init {
        pseudoZ = scale
    }

    override fun onAttachShallow() {
        updateLight()
    }

    private fun updateLight() {
        val isActive = context2.lightModel.isLightOn()

        val container = container
        val lightHash = NameHashes.of("light_mc")
        val light = container.children.firstOrNull { it.nameHash == lightHash }
        val bodyHash = NameHashes.of("body_mc")
        val body = container.children.firstOrNull { it.nameHash == bodyHash }
        if (body == null) {
            // Stops before any colouring, so a lantern without a body keeps its previous look.
            severe("Lantern body missing, path=$path")
            return
        }

        applyGroundColor(body, pseudoZ)
        if ((light != null)) {
            light.setVisible(isActive)
            // The light colour transform is applied only while lights are on.
            if ((isActive)) {
                applyColorTransform3(light, pseudoZ, "light")
            }
        }
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }
}
