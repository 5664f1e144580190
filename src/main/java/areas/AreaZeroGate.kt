/*
 * Marks the spawn point at the zero plot's gate, at the house door's X and at street.endZ.
 * createAction delegates to the area's MenController, which onStartShallow assigns only after
 * registering this gate.
 */
package areas

import app.creature.Man
import app.galvira.SpawnItem
import script.Script

class AreaZeroGate(private val area: AreaZero, id: String) : SpawnItem() {

    init {
        this.locationId = id
        road = area.street
        // появление напротив двери дома, в конце улицы
        positionX = area.house.door.enterScreenPoint.values[0]
        positionZ = area.street.endZ
    }

    override fun createScript(man: Man, deltaSign: Float): Script? {
        return null
    }

    override fun createAction(man: Man): Script {
        return area.menController.scriptFor(man)
    }
}
