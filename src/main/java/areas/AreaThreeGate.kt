package areas

import app.creature.Man
import app.galvira.SpawnItem
import script.Script

/**
 * Init reads area.street and area.house, so the area must be initialised and have a street first.
 */
class AreaThreeGate(private val area: AreaThree, id: String) : SpawnItem() {

    init {
        this.id = id
        street = area.street
        // появление напротив двери дома, в конце улицы
        spawnX = area.house.door.enterScreenPoint.toArray()[0]
        spawnZ = street.endZ
    }

    override fun createSpriteScaled(man: Man, scale: Float): Script? {
        return null
    }

    /**
     * Fails if the area's menController is not yet assigned.
     */
    override fun createAction(man: Man): Script {
        return area.menController.scriptFor(man)
    }
}
