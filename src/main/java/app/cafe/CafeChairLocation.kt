/*
 * Defines a chair a man can sit on at a street cafe. The two action factories start the entrance
 * script: mode 3 walks the man in to the chair, and mode 4 starts him at the chair and walks him
 * out. add seats a man directly with the sit script.
 */
package app.cafe

import app.creature.Man
import app.galvira.SpawnItem
import app.galvira.Street
import rs.core.severe
import script.Script

class CafeChairLocation(
    id: String,
    street: Street,
    worldX: Float,
    worldZ: Float,
    screenX: Float,
    screenY: Float,
    direction: Int
) : SpawnItem() {
    var cafe: CafeManager? = null
    var table: CafeTable? = null

    /**
     * man reserved for script:
     */
    var occupant: Man? = null

    var screenX = 0f
    override var screenY = 0f
    override fun createAction(man: Man): Script {
        return ManCafeEntranceScript(man, this, 3)
    }

    override fun createActionAt(man: Man, atMoment: Float): Script {
        return ManCafeEntranceScript(man, this, 4)
    }

    /**
     * Puts the man straight onto the chair's depth, screen spot and facing, then marks the chair
     * busy; a chair that is already busy is only reported, not refused.
     */
    override fun add(man: Man) {
        if (isActive) {
            severe("CafeChairLocation.add(), chair is busy, id=" + this.locationId)
        }
        man.setDirection(this.direction)
        man.worldZ = this.positionZ
        man.setScreenX(this.screenX)
        man.setScreenY(this.screenY)
        val script = ManCafeSitScript(man, this)
        man.runScript(script)
        isActive = true
        man.setInside(true)
        man.setEnabled(true)
        man.canTap = false
    }

    /**
     * Runs after the field initialisers above, so the constructor's screen values replace their
     * zero defaults.
     */
    init {
        this.locationId = id
        this.road = street
        this.positionX = worldX
        this.positionZ = worldZ
        this.direction = direction
        this.screenX = screenX
        this.screenY = screenY
    }
}
