/*
 * Seasonal ground part for the terminal_mc item that tints its body, snow and lights children at
 * depth GROUND_Z and carries a TerminalLabel child.
 */
package app.terminal

import app.time2.NameHashes
import app.landscape.items.SeasonalGroundPart
import rs.lib.mp.pixi.DisplayObject

class TerminalScene : SeasonalGroundPart("terminal_mc", GROUND_Z) {
    override fun updateVisuals() {
        val lightsOn = context2.lights.isOn()

        val item = container
        val bodyHash = NameHashes.hash("body_mc")
        var body: DisplayObject? = item.children.find { bodyHash == it.nameHash }
        // Without a body_mc child the whole container is tinted as ground; snow_mc is looked up
        // only when body_mc exists.
        if (body != null) {
            val snowHash = NameHashes.hash("snow_mc")
            val snow = item.children.find { snowHash == it.nameHash }
            snow?.let {
                applyColorTransform3(it, GROUND_Z, "snow")
            }
        } else {
            body = item
        }


        applyColorTransform3(body, GROUND_Z, "ground")

        val lights = item.getChildByName("lights_mc")
        // Lights are hidden when off and tinted only when on.
        lights.isVisible = lightsOn
        if (!lightsOn) return

        applyColorTransform3(lights, GROUND_Z, "light")
    }

    companion object {
        private const val GROUND_Z = 280f
    }

    init {
        addChild2(TerminalLabel())
    }
}
