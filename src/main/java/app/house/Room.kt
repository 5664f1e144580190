/*
 * Groups RoomChild items under a house and gives each room a RoomLight view. Constructing a room
 * registers it with the house right away. Visibility is cached and pushed to the children, and new
 * children start with the current value. updateColors refreshes the light view before passing the
 * colors to each child.
 */
package app.house

class Room(val house: House, val type: Int) {
    private var active = false
    var name: String? = null
    private val items = ArrayList<RoomChild>()
    private var visible = false

    // Wake and sleep hours given to the room light when the room is of type 2.
    var offsetX = Float.NaN
    var offsetY = Float.NaN

    /**
     * Must be declared before init, because house.addRoom reads view.changeEvent during
     * construction.
     */
    val view = RoomLight(this)

    init {
        house.addRoom(this)
    }

    fun addChild(child: RoomChild) {
        child.setVisible4(visible)
        items.add(child)
    }

    fun enterChildren() {
        for (child in items) {
            child.onEnter()
        }
    }

    fun exitChildren() {
        for (child in items) {
            child.onExit()
        }
    }

    fun activate() {
        active = true
        for (child in items) {
            child.deactivate()
        }
    }

    val isActive: Boolean
        get() = active

    fun setVisible(value: Boolean) {
        // Repeated calls with the same value do not reach the children.
        if (visible == value) {
            return
        }
        visible = value
        for (child in items) {
            child.setVisible4(value)
        }
    }

    fun updateColors(ct: FloatArray, airCt: FloatArray) {
        view.update()
        for (child in items) {
            child.updateColors(ct, airCt)
        }
    }

    override fun toString(): String {
        return name ?: "[Room]"
    }

    companion object
}
