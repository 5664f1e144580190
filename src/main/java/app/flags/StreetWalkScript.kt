/*
 * Holds a man in place in a street area, then sends him on a route elsewhere. onStart shows the
 * front skin, registers the man with the area and waits 20 to 120 seconds. An input event or an
 * uncancelled end of the wait calls moveManAlong, which unregisters him, finds a target location
 * and runs a route script from where he stands.
 */
package app.flags

import app.creature.Man
import app.creature.ManRouteScript
import app.creature.ManScriptBase
import app.creature.armature
import app.creature.skin

import app.layers.RandomUtils

import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent

import script.Script

/**
 * Walk along the street.
 */
internal class StreetWalkScript(private val area: StreetArea, man: Man) : ManScriptBase(man) {
    override fun onEventHook(event: InputEvent) {
        moveManAlong()
    }

    private fun moveManAlong() {
        val menController = area.welriVex.menController

        // Removing the man first keeps his old spot out of the area's gap search while he leaves.
        area.removeMan(man)

        // walk again
        val to: StreetLocation = StreetLocation(area)
        to.positionX = man.worldX
        to.positionZ = man.worldZ

        var from: app.galvira.StreetLocation = menController.findLocation(man, to)
        val route = menController.getPedestrians().routeBetween(to, from)
        val routeScript = ManRouteScript(man, route)
        man.runScript(routeScript)
    }

    override fun onStart() {
        val manBody = man.body
        manBody.skin = "Front"
        val armature = manBody.armature
        armature.animation.play("default")

        area.addMan(man)

        val delayedScript = DelayedScript(man)
        delayedScript.setDelay(RandomUtils.randomInt(20, 120).toLong() * 1000)
        delayedScript.finishEvent.addListener(object : ObjectEventListener<Script.ScriptEvent> {
            override fun onEvent(value: Script.ScriptEvent) {
                // A cancelled wait ends without a move, so the route starts only when the delay
                // actually runs out.
                if (value.script.isCancelled) return
                moveManAlong()
            }
        })
        runSubScript(delayedScript)
    }

}
