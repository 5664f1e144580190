/*
 * Draws a house scene with a garland lamp, one room holding two night windows and a door, and a
 * ladybug sprite that turns steadily while the scene is attached. Attaching looks up the ladybug,
 * registers a ticker listener that adds to its rotation each frame, and then decides whether the
 * ladybug or a heart is shown. Every update repeats that check, and detaching removes both the
 * listener and the heart. The heart is a HouseLights object made once and reattached on later
 * activations.
 */
package areas

import app.door.Door
import app.door.DoorBase
import app.house.NightWindow
import app.house.Room
import app.lights.HouseLights
import app.util.DelayRange
import landscape4.UpdateDelta
import landscape4.LandscapeContext
import app.house.LandscapeHolidays
import lighting.LampComponent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class LadybugScene(path: String, pseudoZ: Float) : DoorBase(path, pseudoZ) {
    /**
     * Multiplied by the elapsed seconds of each tick, so the turn rate follows time rather than
     * frame count.
     */
    private val rotationSpeed = 0.008726646f

    init {
        // The garland lamp is made and added once at construction, not in onSetup.
        val garland = LampComponent("garland")
        garland.pseudoZ = 245f
        garland.baseSpeedOverride = 2000
        garland.minAlpha = 0.1f
        garland.speed = 0.5f
        garland.setLampStyle(1)
        addChild2(garland)
    }

    lateinit var door: Door
    private lateinit var ladybug: DisplayObject
    private var heart: HouseLights? = null

    override fun onSetup() {
        var room = Room(this, 2)
        // The room offsets are drawn from the two ranges in the companion object each time onSetup
        // runs.
        room.offsetX = RANDOM_OFFSET_X.randomValue()
        room.offsetY = RANDOM_OFFSET_Y.randomValue()
        room.addChild(NightWindow(room, "w1"))
        room.addChild(NightWindow(room, "w2"))

        door = Door(room)
        door.openAnimName = "door_open-01"
        door.closedAnimName = "door_close-01"
        // The enter point is given in unscaled art units and multiplied by viewScale.
        door.enterScreenPoint = graphics.math.Vec2(viewScale * 496, viewScale * 1119)
        door.getWalk().setDistance(120f)
        door.getWalk().setDirection(1)
        room.addChild(door)
    }

    private val rotateListener = object : ObjectEventListener<Any> {
        override fun onEvent(p0: Any) {
            onTick((p0 as Number).toLong())
        }

        private fun onTick(e: Long) {
            // Example: a 16 ms tick gives f = 0.016 and delta ≈ 0.00014. The rotation is never
            // wrapped, so it keeps growing while the scene is attached.
            var f = context2.stage.ticker.deltaMs.toFloat()/1000f
            var delta = rotationSpeed * f
            ladybug.setRotation(ladybug.getRotation()+delta)
        }
    }

    override fun onColorsChanged(ambientColor: FloatArray, tintColor: FloatArray, positionX: Boolean) {
        applyLight(ladybug, ambientColor, tintColor, positionX)
    }



    override fun onAttachShallow() {
        // This is resolved before super.onAttachShallow(), so onColorsChanged, which reads ladybug,
        // finds it set if the base attach triggers a light update.
        ladybug = container.getChildByName("ladybug")!!
        super.onAttachShallow()
        context2.stage.ticker.onTick.add(rotateListener)
        updateLadybugVisibility()
    }

    override fun onDetach() {
        // The ticker listener is removed and the heart taken off before the base detach runs.
        context2.stage.ticker.onTick.remove(rotateListener)
        updateHeart(false)
        super.onDetach()
    }

    override fun onUpdate(delta: UpdateDelta) {
        super.onUpdate(delta)
        updateLadybugVisibility()
    }

    // The heart replaces the ladybug while holiday 2 is active
    private fun updateLadybugVisibility() {
        var showHeart = context2.getHolidays().isActive(2)
        updateHeart(showHeart)
        ladybug.setVisible(!showHeart)
    }

    private fun updateHeart(attached: Boolean) {
        // Whether the heart is shown is read from its container having a parent, so repeated calls
        // with the same value return at once. This keeps the call made on every update cheap.
        var alreadyAttached = heart?.container?.parent != null
        if (alreadyAttached == attached)
            return

        if (!attached) {
            // The heart is removed and detached but the reference is kept, so the next activation
            // reuses the same HouseLights.
            heart?.container?.parent?.removeChild(heart!!.container)
            heart?.detach()
            return
        }

        heart = (heart ?: HouseLights(context2, pseudoZ))
        val h = heart!!

        h.attach(requireDob("ValentineHeartSymbol") as DisplayObjectContainer)
        // The heart sits at a fixed offset from the ladybug: with viewScale 0.5 and the ladybug at
        // (100, 200) it lands at (101, 204), drawn at three quarters size.
        h.container.setX(ladybug.getX() + 2 * viewScale)
        h.container.setY(ladybug.getY() + 8 * viewScale)
        h.container.setScaleX(0.75f)
        h.container.setScaleY(0.75f)
        container.addChild(h.container)
    }

    companion object {
        private val RANDOM_OFFSET_X = DelayRange(8f, 8.1f)
        private val RANDOM_OFFSET_Y = DelayRange(21f, 22f)
    }
}

/** The holidays the scene follows (2 is St Valentine's day). */
private fun LandscapeContext.getHolidays(): LandscapeHolidays = LandscapeHolidays(this)
