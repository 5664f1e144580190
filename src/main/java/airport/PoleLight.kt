/*
 * Colours one pole on each visuals refresh. The body takes the ground colour, and the light child
 * follows the light model. When body_mc is missing, an error is logged and the pole keeps its
 * previous colours. A missing light_mc is skipped.
 */
package airport

import app.time2.NameHashes
import app.landscape.items.SeasonalGroundPart
import rs.core.severe

class PoleLight(aheadSecs: Float, path: String) : SeasonalGroundPart(path, aheadSecs) {
    override fun updateVisuals() {
        val isActive = context2.lightModel.isLightOn()

        val container = container
        val lightHash = NameHashes.of("light_mc")
        val light = container.children.firstOrNull { it.nameHash == lightHash }
        val bodyHash = NameHashes.of("body_mc")
        val body = container.children.firstOrNull { it.nameHash == bodyHash }
        if (body == null) {
            severe("Pole body missing, path=$path")
            return
        }

        applyGroundColor(body, pseudoZ)

        // The light colour transform is applied only while lights are on.
        if ((light != null)) {
            light.setVisible(isActive)
            if ((isActive)) {
                applyColorTransform3(light, pseudoZ, "light")
            }
        }
    }
}
