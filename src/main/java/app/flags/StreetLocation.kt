/*
 * Binds a standing spot to a StreetArea and its street, and when used starts a StreetWalkScript
 * for the man. It leaves the area's free list while active and is re-inserted in x order when it
 * is deactivated.
 */
package app.flags

import app.creature.Man
import app.creature.ManScriptBase

import script.Script

internal class StreetLocation(val area: StreetArea) : app.galvira.StreetLocation() {

    class WalkScript(man: Man, private val location: StreetLocation) : ManScriptBase(man) {
        override fun onStart() {
            runSubScript(StreetWalkScript(location.area, man))
        }
    }

    init {
        road = area.street
    }

    override fun createAction(man: Man): Script? {
        return WalkScript(man, this)
    }

    override fun onActivate() {
        area.removeLocation(this)
    }

    override fun onDeactivate() {
        area.addLocation(this)
    }

}
