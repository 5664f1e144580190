package app.house

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

/**
 * A house as its layers read it: its light.
 */
class HouseModel(house: House) {
    val light = HouseLight(house)
}

/**
 * The house's light: on while any of its rooms is lit; [onChange] fires whenever a room's light
 * switches.
 */
class HouseLight(private val house: House) {
    val onChange = LightSignal()

    val isOn: Boolean
        get() = house.rooms.any { it.view.lit }
}

/** The light's change signal, taking listeners under the names the layers add them by. */
class LightSignal : FunctionSignal() {
    fun addEventListener(listener: ObjectEventListener<*>) = add(listener)

    fun removeEventListener(listener: ObjectEventListener<*>) = remove(listener)
}
