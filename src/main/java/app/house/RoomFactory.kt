/*
 * Creates the house's rooms, all of type 1 with the same light chance settings; a named room also
 * gets a NightWindow child. Every room joins the house in Room's constructor.
 */
package app.house

open class RoomFactory(private val house: House) {

    open fun createRoom(name: String?): Room {
        return createNamedRoom(name)
    }

    fun createNamedRoom(name: String?): Room {
        val room = newRoom()
        room.name = name
        if (name != null) {
            room.addChild(NightWindow(room, name))
        }
        return room
    }

    fun newRoom(): Room {
        val room = Room(house, 1)
        room.view.setChance(0.6f, 1500000)
        return room
    }

    companion object
}
