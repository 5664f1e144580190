/*
 * Keeps a set of rooms and drives their lights and colors from the landscape context. Attaching
 * finds the "rooms_light" and "snow" children in the container, lets every room enter its children
 * and runs a full refresh. After that, onUpdate picks the work from the delta flags: a full
 * refresh, a new roll of the room schedules on a day change, new light times on a moment change,
 * or new color transforms on a light change. lastTimestamp gates the schedule roll, and resetting
 * it to 0 forces the next one. Each room light's change event is forwarded to the model's light
 * onChange, and subclasses hook in through onSetup, initRoomOffsets and onColorsChanged.
 */
package app.house

import app.layers.RandomUtils
import app.time.TimeUtils
import app.time.TimelineController
import app.time2.NameHashes
import app.astro.TwilightRange
import color.ColorTransforms
import landscape4.UpdateDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.core.severe
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.util.DelayRange

open class House(path: String, pseudoZ: Float, systemId: String?=null) : LandscapePart(path, systemId) {
    private var scale3: Float = 1f
    private var snowItem: DisplayObject? = null

    var roomsLight: DisplayObjectContainer? = null
        private set

    private var weatherState: TwilightRange? = null
    /**
     * Date of the last schedule roll; 0 means none yet, so the next updateRoomTypes call rolls
     * again.
     */
    private var lastTimestamp: Long = 0
    val rooms = ArrayList<Room>()
    val roomFactory = RoomFactory(this)
    private val model = HouseModel(this)

    /** The house's light model, changed whenever one of its rooms switches its light. */
    fun getModel(): HouseModel = model

    /**
     * Brightness last passed to applyBodyTransform as its alpha.
     */
    var bodyAlpha = 1f
        private set
    /**
     * These two arrays are refilled in place on each color update and passed by reference to every
     * room child, so the children see later refills without a new call.
     */
    protected val colorTransform = ColorTransforms.create()
    protected val airColorTransform = ColorTransforms.create()

    protected val season: String
        get() = context.season.seasonId

    val skyState: TimelineController
        get() = context.stage.ticker

    init {
        super.pseudoZ = pseudoZ
    }

    protected open fun onSetup() {

    }

    private fun runSetupHook() {
        onSetup()
    }

    protected fun deactivateRooms() {
        roomsLight = null
        for (room in rooms) {
            room.exitChildren()
        }
    }

    private fun activateRooms() {
        for (room in rooms) {
            room.activate()
        }
    }

    private fun applyRoomAlpha(room: Room) {
        // The threshold falls in (0.4, 0.7]; for example, a random 0.5 gives 0.7 - 0.15 = 0.55.
        // The product is a Double, hence the toFloat.
        room.view.setDarkThreshold((0.7f - RandomSource.shared.nextFloat() * 0.3).toFloat())
    }

    protected open fun initRoomOffsets(room: Room) {
        val view = room.view
        // The % 24 keeps the hour on the clock: 8.3 stays 8.3, while 24.5 from the late range
        // would wrap to 0.5.
        view.wakeTime = minOffset.randomValue() % 24
        view.sleepTime = maxOffset.randomValue() % 24
        // About one room in twenty is marked to ignore its schedule.
        view.ignoreSchedule = RandomSource.shared.nextFloat() < 0.05f
    }

    private fun setupRoomType1(room: Room) {
        applyRoomAlpha(room)
        initRoomOffsets(room)
    }

    private fun setupRoomType2(room: Room) {
        val view = room.view
        applyRoomAlpha(room)
        // Type 2 rooms take fixed hours from the room's offsets instead of random ones, but still
        // get a random dark threshold.
        view.wakeTime = room.offsetX
        view.sleepTime = room.offsetY
    }


    private fun updateRoomTypes() {

        val timestamp = context.getSeasonModel().getDate()
        val timeDelta = timestamp - lastTimestamp
        // A second call on the same date returns here, so schedules are rolled at most once per
        // date unless lastTimestamp is reset.
        if (timeDelta == 0L) {
            return
        }
        lastTimestamp = timestamp
        weatherState = context.getSeasonModel().getTwilightRange()
        for (room in rooms) {

            // An unknown type is logged and left unconfigured, and the loop goes on with the other
            // rooms.
            when (room.type) {
                1 -> {
                    setupRoomType1(room)
                }
                2 -> {
                    setupRoomType2(room)
                }
                else -> severe("Unexpected room type: " + room.type)
            }
        }
    }

    override fun onAttachShallow() {
        initFromContainer(container)
        // Clearing the timestamp makes refreshAll roll the room schedules again on each attach.
        lastTimestamp = 0
        refreshAll()
    }

    override fun onDetach() {
        deactivateRooms()
    }

    override fun onDispose() {
        activateRooms()
    }

    override fun onInit() {
        runSetupHook()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A full delta is handled by refreshAll, which covers the three partial cases below, so
        // the method returns at once.
        if (delta.all) {
            // A location switch can keep the same date, so the timestamp is cleared to make the
            // roll happen anyway.
            if (delta.momentDelta?.locationDelta?.switched == true) {
                // force refresh
                lastTimestamp = 0
            }
            refreshAll()
            return
        }
        if (delta.dayChanged) {
            updateRoomTypes()
        }
        if (delta.momentDelta?.momentChanged == true) {
            updateLightLevel()
        }
        if (delta.lightChanged) {
            updateColorTransforms()
        }
    }

    private fun updateLightLevel() {
        // Every room light gets the current hour of day and then recomputes its state.
        applyLightLevel(context.moment.hourOfDay)
    }

    private fun applyLightLevel(time: Float) {
        for (room in rooms) {
            val light = room.view
            light.setTime(time)
            light.update()
        }
    }

    private fun refreshAll() {
        // Schedules go first, so the light update that follows uses the freshly rolled wake and
        // sleep hours.
        updateRoomTypes()
        updateLightLevel()
        updateColorTransforms()
    }

    private fun updateColorTransforms() {
        context.computeColorTransform(colorTransform, pseudoZ)
        // The air transform uses the "light" variant at the same depth; it is the night transform
        // for neon and the night illumination.
        context.computeColorTransform(airColorTransform, pseudoZ, "light")
        val night = context.light.isNightTime()
        val intensity = context.light.getResolvedBrightness()
        val awningNameHash = NameHashes.of("awning")
        container.getChildren().find {
            it.nameHash == awningNameHash }?.let {
            // The awning child is expected to be a container; the cast throws for any other
            // display object.
            it as DisplayObjectContainer
            it.isInteractive = false
            it.colorTransform = colorTransform
        }
        val neonNameHash = NameHashes.of("neon")
        (container.getChildren().find {it.nameHash == neonNameHash })?.let {
            applyNeonTransform(it, colorTransform, airColorTransform, night)
        }

        val nightIlluminationNameHash = NameHashes.of("nightIllumination")
        (container.getChildren().find {it.nameHash == nightIlluminationNameHash })?.let {
            // Night illumination is shown only at night, and its transform is set only while
            // shown.
            it.isVisible = night
            if (night) {
                it.colorTransform = airColorTransform
            }
        }
        // The resolved brightness becomes bodyAlpha, and every room receives both transforms here.
        applyBodyTransform(colorTransform, airColorTransform, intensity)
        snowItem?.let {
            // Snow shows only when the season id is "winter", but its transform is recomputed in
            // every season.
            it.isVisible = season == "winter"
            context.computeColorTransform(it.requestColorTransform(), pseudoZ, "snow")
            it.applyColorTransform()
        }
        // Subclasses are told last, after all built-in children have their colors.
        onColorsChanged(colorTransform, airColorTransform, night)
    }

    protected open fun onColorsChanged(colorTransform: FloatArray, airColorTransform: FloatArray, night: Boolean) {

    }

    override fun setVisibleRecursive(visible: Boolean) {
        super.setVisibleRecursive(visible)
        for (room in rooms) {
            room.setVisible(visible)
        }
    }

    /**
     * Adds given room to the house
     * @param room Room to add
     */
    fun addRoom(room: Room) {
        // A room takes the current playing state once; later changes reach it through
        // setVisibleRecursive.
        room.setVisible(isLandscapePlaying())
        rooms.add(room)
        // Any change in a room light re-dispatches the model's light onChange with a null payload.
        room.view.changeEvent.add(ObjectEventListener<Any?> { model.light.onChange.dispatch(null) })
    }

    protected fun initFromContainer(container: DisplayObjectContainer) {
        val roomsLightNameHash = NameHashes.of("rooms_light")
        // Stays null when the container has no "rooms_light" child.
        roomsLight = container.getChildren().find { it.nameHash == roomsLightNameHash } as DisplayObjectContainer?
        val snowNameHash = NameHashes.of("snow")
        val snowItem = container.getChildren().find { it.nameHash == snowNameHash }
        setSnowItem(snowItem)
        for (room in rooms) {
            room.enterChildren()
        }
    }

    protected fun setSnowItem(item: DisplayObject?) {
        if (snowItem == item) return
        snowItem = item
    }

    public override fun isLandscapePlaying(): Boolean {
        return super.isLandscapePlaying()
    }

    fun applyBodyTransform(ct: FloatArray, airCt: FloatArray, alpha: Float) {
        val bodyNameHash = NameHashes.of("body")
        // A container without a "body" child throws IllegalStateException, which aborts the color
        // update for this house.
        val child = container.getChildren().find { it.nameHash == bodyNameHash }
            ?: throw IllegalStateException("body missing")
        child.colorTransform = ct
        bodyAlpha = alpha
        for (room in rooms) {
            room.updateColors(ct, airCt)
        }
    }

    /** A lit detail of the house (a sign, a figure): the night transform at night, else the day one. */
    protected fun applyLight(ob: DisplayObject, dayCt: FloatArray?, nightCt: FloatArray?, night: Boolean) =
        applyNeonTransform(ob, dayCt, nightCt, night)

    protected fun applyNeonTransform(neon: DisplayObject, dayCt: FloatArray?, nightCt: FloatArray?, night: Boolean) {
        // A container with children must hold "day" and "night" children; only the one made
        // visible gets its transform.
        if (neon is DisplayObjectContainer && neon.getChildren().size != 0) {
            val dayChild = neon.getChildByName("day")
            dayChild.isVisible = !night
            if (dayChild.isVisible) {
                dayChild.colorTransform = dayCt
            }

            val nightChild = neon.getChildByName("night")
            nightChild.isVisible = night
            if (nightChild.isVisible) {
                nightChild.colorTransform = nightCt
            }
        } else {
            val transform = neon.requestColorTransform()
            // A plain object gets a copy of the chosen transform, which must be non-null for the
            // current phase, or checkNotNull throws.
            ColorTransforms.copy(checkNotNull(if (night) nightCt else dayCt), transform)
            neon.applyColorTransform()
        }
    }

    companion object {
        /**
         * Random ranges for wake hours (6 to 10) and sleep hours (20 to 25), used by
         * initRoomOffsets.
         */
        private val minOffset = DelayRange(6f, 10f)
        private val maxOffset = DelayRange(20f, 25f)
    }
}
