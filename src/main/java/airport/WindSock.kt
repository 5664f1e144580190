/*
 * Animates and colours the wind sock. On attach it positions the Sock clip, wraps it in a
 * SmokeEffect and applies the current wind. Full and weather updates reapply the wind, which also
 * recolours. Light-only updates just recolour. The effect follows visibility and is disposed on
 * detach, so every handler here needs onAttachShallow to have created it.
 */
package airport

import color.ColorTransforms
import landscape4.UpdateDelta
import landscape2.LandscapePart
import app.time2.NameHashes
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip
import smoke.SmokeEffect

class WindSock : LandscapePart("windSock_mc") {
    private lateinit var windSock: SmokeEffect

    /**
     * Releases the smoke effect created in onAttachShallow.
     */
    override fun onDetach() {
        windSock.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather) {
            applyWind()
        } else if (delta.light) {
            updateSock()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        // Pauses the animation while hidden and resumes it when shown.
        windSock.setEnabled(visible)
    }

    override fun onAttachShallow() {
        val scale = viewScale
        // Returns early without a Sock clip, which leaves windSock uninitialised.
        val sock = findDob("Sock") as MovieClip? ?: return
        var dx = 0f
        var dy = 6f
        // Pivot and position are multiplied by the view scale. With scale 2, the pivot y is 12 and
        // the clip y is -224.
        sock.setPivotX(dx * scale)
        sock.setPivotY(dy * scale)
        dx = 0f
        dy = -112f
        sock.setX(dx * scale)
        sock.setY(dy * scale)
        windSock = SmokeEffect(container, sock)
        // Starts the animation only if the landscape is playing.
        windSock.setEnabled(isLandscapePlaying())

        applyWind()
    }


    /**
     * Passes the context's wind speed to the effect, then recolours, because weather can change
     * the tone too.
     */
    private fun applyWind() {
        val speed = context2.getWindSpeed()
        windSock.setWindSpeed(speed)
        updateSock()
    }

    private fun updateSock() {
        val container = container
        val sockHash = NameHashes.of("sock_mc")
        val sock = container.children.firstOrNull { it.nameHash == sockHash }
        val poleHash = NameHashes.of("pole_mc")
        val pole = container.children.firstOrNull { it.nameHash == poleHash }
        val poleLight = container.getChildByName("poleLight_mc")
        val grassHash = NameHashes.of("grass_mc")
        val grass = container.children.firstOrNull { it.nameHash == grassHash }
        var isActive = context2.lightModel.isLightOn()
        // The pole light is shown only while lights are on. getChildByName is used here, and the
        // other children are looked up by name hash.
        poleLight.setVisible(isActive)

        // The transforms are made anew and filled on each call.
        val groundTone = ColorTransforms.create()
        // groundTone is the base tone for pseudoZ 100. It colours the grass in every state and the
        // sock and pole while lights are off.
        context2.setTone3(groundTone, 100f)
        var mainTone = groundTone
        // With lights on, a fixed tint is combined with the light tone for depth 100. The result
        // colours the pole light, sock and pole.
        if ((isActive)) {
            val lightTone = ColorTransforms.create()
            ColorTransforms.setColor(lightTone, 0xEEFFBB)
            val poleLightTone = ColorTransforms.create()
            context2.setTone3(poleLightTone, 100f, "light")
            mainTone = ColorTransforms.concat(lightTone, poleLightTone)
            DisplayUtil.setColorTransformRecursive(poleLight, mainTone)
        }

        DisplayUtil.setColorTransformRecursive(sock, mainTone)
        DisplayUtil.setColorTransformRecursive(pole, mainTone)
        // Grass is optional. Sock and pole get no null check.
        if (grass != null) {
            DisplayUtil.setColorTransformRecursive(grass, groundTone)
        }
    }

    companion object {
    }
}
