package app.door

import app.house.House
import app.house.NightWindow
import app.house.Room
import app.house.RoomFactory as HouseRoomFactory

class RoomFactory(private val house: House) : HouseRoomFactory(house) {
    fun createWindow(room: Room, name: String): NightWindow {
        val result = NightWindow(room, name)
        room.addChild(result)
        return result
    }

    override fun createRoom(name: String?): Room {
        val room = newRoom()
        room.name = name
        if (name != null) {
            // A named room always gets a window with a figure as its content; an unnamed room gets
            // none.
            createNamedWindow(room, name)
        }
        return room
    }


    /**
     * Unlike createWindow, this also puts a WindowFigure in the window as its content.
     */
    fun createNamedWindow(room: Room, windowName: String): NightWindow {
        val window = NightWindow(room, windowName);
        room.addChild(window)
        window.content = WindowFigure(window)
        return window
    }

    /**
     * A room of type 1 (random wake and sleep hours) with a plain window named [name].
     */
    fun createWindow(name: String): Room = createNamedRoom(name)

    /**
     * A room of type 1 with no window, for a window made apart.
     */
    fun createDefault(): Room = newRoom()

    /**
     * A room of type 1 (random wake and sleep hours) with a plain window named [name].
     */
    fun createRoom1(name: String): Room = createNamedRoom(name)

    /**
     * A room of type 2 (the house's wake and sleep hours) with a plain window named [name].
     */
    fun createRoom2(name: String): Room {
        val room = Room(house, 2)
        room.name = name
        createWindow(room, name)
        return room
    }

    /**
     * A room of type 1 whose window named [name] shows a figure.
     */
    fun createRoom3(name: String): Room = createRoom(name)

    /** A room of type 1 (random wake and sleep hours) with a plain window named [name]. */
    fun addWindow(name: String): Room = createNamedRoom(name)

    /** A room of type 2 (lit through the house's own wake and sleep hours) with a window named [name]. */
    fun addLightWindow(name: String): Room = createRoom2(name)
}
