/*
 * Controls a room's door and its TV screen. The day or night door backdrop is shown according to
 * whether the room view is dark, and a tap handler is kept attached to whichever backdrop is
 * visible. On entering, the code picks what the TV shows. Light changes from the room view arrive
 * through changeEvent and re-run visibility and colouring. setRoomLit is the outside switch for
 * the lit door sprite.
 */
package village.house

import app.house.Room
import app.house.RoomChild
import app.layers.RandomUtils
import app.track.TapListener
import kotlin.random.Random
import rs.core.print
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent

class HouseDoor(room: Room) : RoomChild(room) {
    private val tapController = TapListener()
    /**
     * Sized by the SHOW_COUNT sentinel's ordinal, so it has five slots, one per real show;
     * showNames must list its names in the same order as the enum.
     */
    private val showWeights = FloatArray(ScreenShow.SHOW_COUNT.ordinal)
    private var roomLit = false
    private var currentDoor: DisplayObject? = null

    init {
        room.view.changeEvent.listen(this::onRoomLightSwitch)
    }

    override fun onEnter() {
        super.onEnter()
        updateDoorVisibility()
        // A show is picked only when r exceeds 0.3, about 70% of entries; otherwise null is passed
        // and the screen content is cleared.
        val r = Random.nextFloat()
        val screenShow = if (r > 0.3f) {
            pickShow()
        } else {
            null
        }
        showScreenContent(screenShow)
    }

    override fun deactivate() {
        if (currentDoor != null) {
            tapController.detach()
        }
        room.view.changeEvent.unlisten(this::onRoomLightSwitch)
        super.deactivate()
    }

    /**
     * The day backdrop takes colorTransform, while the door, night backdrop and TV screen take
     * airColorTransform.
     */
    override fun applyColors() {
        getDoor()?.colorTransform = airColorTransform
        getDoorBackDay().colorTransform = colorTransform
        getDoorBackNight().colorTransform = airColorTransform
        getTvScreen().colorTransform = airColorTransform
    }

    private fun getDoorBackDay(): DisplayObject = getHouse2().getChildByName("door_back_day")

    private fun getDoorBackNight(): DisplayObject = getHouse2().getChildByName("door_back_night")

    private fun getHouse2(): DisplayObjectContainer = (room.house as VillageHousePart).getContainer()

    private fun getDoor(): DisplayObject? = house.roomsLight?.getChildByName("door")

    private fun getTvScreen(): DisplayObjectContainer = getHouse2().getChildByName("tv_screen") as DisplayObjectContainer

    fun setRoomLit(lit: Boolean) {
        // An unchanged value returns early, so repeated calls don't detach and re-attach the tap
        // handler.
        if (roomLit == lit) return
        roomLit = lit
        updateDoorVisibility()
    }

    private fun onRoomLightSwitch(e: Any?) {
        updateDoorVisibility()
        applyColors()
    }

    // Picks a show for the TV screen by weighted random choice
    private fun pickShow(): String {
        val list = this.showWeights
        list[ScreenShow.NEWS.ordinal] = 0.4f
        list[ScreenShow.MOVIE.ordinal] = 0.2f
        list[ScreenShow.FOOTBALL.ordinal] = 0.2f
        list[ScreenShow.NOISE.ordinal] = 0.05f
        list[ScreenShow.PAUSE.ordinal] = 0.05f
        // The weights are rewritten on every call and sum to 0.9, not 1. The returned index maps
        // through showNames, so for example index 2 gives "football".
        val index = RandomUtils.weightedIndex(list)
        return showNames[index]
    }

    private fun updateDoorVisibility() {
        val dark = room.view.isDark
        // The lit door shows only when the view is dark and setRoomLit(true) has been called.
        getDoor()?.isVisible = dark && roomLit
        getDoorBackNight().isVisible = dark
        getDoorBackDay().isVisible = !dark
        // Detaching first keeps only one attachment at a time; currentDoor is null only before the
        // first call.
        if (currentDoor != null) {
            tapController.detach()
        }
        val newDoor = if (dark) getDoorBackNight() else getDoorBackDay()
        newDoor.isInteractive = true
        currentDoor = newDoor
        tapController.attach(newDoor, tapListener)
    }

    private fun showScreenContent(showName: String?) {
        val tvScreen = getTvScreen()
        for (child in tvScreen.getChildren()) {
            // Only a child whose name equals showName stays visible; all others are hidden.
            child.isVisible = showName == child.name
        }
    }

    /**
     * Properties initialise in declaration order, after the init block, so this handler exists
     * only once construction ends; updateDoorVisibility must not be reached from init.
     */
    private val tapListener = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            print("Door.onTap()")
        }
    }

    companion object {
        private val showNames = arrayOf("news", "movie", "football", "noise", "pause")

        enum class ScreenShow { NEWS, MOVIE, FOOTBALL, NOISE, PAUSE, SHOW_COUNT }
    }
}
