/*
 * Refreshes a beacon's colours from the light model. The body child must exist, or error throws.
 * Snow is optional. The light child shows only while lights are on. Its colour transform is
 * applied only in that state, and if the child is missing then, checkNotNull throws.
 */
package airport

import app.time2.NameHashes
import app.landscape.items.SeasonalGroundPart
import rs.lib.mp.pixi.TextureDisplayObject

class BeaconLight(path: String, aheadSecs: Float) : SeasonalGroundPart(path, aheadSecs) {
    override fun updateVisuals() {
        val isActive = context2.lightModel.isLightOn()

        val container = container
        val bodyHash = NameHashes.of("body")
        // Children are matched by name hash, and the first match wins.
        val body = container.children.firstOrNull { it.nameHash == bodyHash } ?: error("body is null")
        applyColorTransform3(body, pseudoZ, "ground")
        val snowHash = NameHashes.of("snow")
        val snow = container.children.firstOrNull { it.nameHash == snowHash }
        snow?.let {
            applyColorTransform3(it, pseudoZ, "snow")
        }

        val lightHash = NameHashes.of("light")
        // The cast with a nullable target keeps light null when no child matches.
        val light = container.children.firstOrNull { it.nameHash == lightHash } as TextureDisplayObject?

        light?.setVisible(isActive)

        if ((isActive)) {
            applyColorTransform3(checkNotNull(light), pseudoZ, "light")
        }
    }
}
