/*
 * Draws one passenger carriage and the people seated in it. Construction finds its named parts,
 * scales length and gap by the landscape scale and finds the wheels. updateCarriage tints the wall
 * with the train's colorIndex, sets the doorways and seats passengers, so the PassengerTrain's
 * updateSpeedFactor should run first. Each tick turns the wheels before the base tick, and
 * applyColorTransform2 rebuilds the tints from depth and darkness.
 */
package app.town.train

import landscape2.LandscapeView
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import color.ColorTransforms
import app.time2.NameHashes
class CarriageView(
    train: PassengerTrain,
    spriteTree: SpriteTree,
    landscapeView: LandscapeView,
    dob: DisplayObject,
    private val passengerFactory: PassengerFactory
) : Van(train, landscapeView, dob) {
    private val spriteTree: SpriteTree = spriteTree
    private var leftDoorOpen: Boolean = false
    private var rightDoorOpen: Boolean = false

    /**
     * Parts are matched by name hash: glass, backGlass and backWall sit directly in the container,
     * the rest inside body. Every one must exist, since a missing child makes the non-null cast
     * throw.
     */
    private val body = this.getContainer().children.firstOrNull { it.nameHash == NameHashes.of("body") } as DisplayObjectContainer

    private val leftDoorway: DisplayObject = this.body.children.firstOrNull { it.nameHash == NameHashes.of("leftDoorway") } as DisplayObject
    private val rightDoorway: DisplayObject = this.body.children.firstOrNull { it.nameHash == NameHashes.of("rightDoorway") } as DisplayObject
    private val glass: DisplayObject = this.getContainer().children.firstOrNull { it.nameHash == NameHashes.of("glass") } as DisplayObject
    private val backGlass: DisplayObject = this.getContainer().children.firstOrNull { it.nameHash == NameHashes.of("backGlass") } as DisplayObject
    private val backWall: DisplayObject = this.getContainer().children.firstOrNull { it.nameHash == NameHashes.of("backWall") } as DisplayObject
    private val wall: DisplayObject = this.body.children.firstOrNull { it.nameHash == NameHashes.of("wall") } as DisplayObject
    private val top: DisplayObject = this.body.children.firstOrNull { it.nameHash == NameHashes.of("top") } as DisplayObject
    private val label: DisplayObject = this.body.children.firstOrNull { it.nameHash == NameHashes.of("label") } as DisplayObject
    private val bodyColorTransform = ColorTransforms.create()
    private val lightColorTransform = ColorTransforms.create()
    private val glassColorTransform = ColorTransforms.create()

    /**
     * At scale 0.5 the carriage is 174.775 long with a gap of 7.25.
     */
    init {
        val sc = landscapeView.getScale()
        this.setCarLength(349.55f * sc)
        this.setGap(14.5f * sc)
        this.top.colorLight = 8947848
        this.label.alpha = 0.8f
        this.findWheels(this.getContainer())
    }

    /**
     * Inserting at the glass's index puts the passenger just below the glass in draw order, so
     * they show through the window; with no glass child it throws.
     */
    private fun addPassengerAt(x: Float, y: Float, direction: Int) {
        val man = passengerFactory.createPassenger()
        man.autodispose = true
        val i = this.getContainer().getChildIndexByName("glass")
        if (i == -1) {
            throw IllegalStateException("glass not found in the Carriage".toString())
        }
        man.x = x
        man.y = y
        man.direction = direction
        this.getContainer().addChildAt(man, i)
    }

    /**
     * Five seat pairs sit 47 apart: the first near 85.65 faces direction 2 and shifts right by up
     * to 4, the second near 114 faces direction 1 and shifts left. Each seat is filled with chance
     * 0.9 × speedFactor, so 0.45 when speedFactor is 0.5; at i = 2 and scale 1 the first seat
     * lands between 179.65 and 183.65.
     */
    private fun addPassengers() {
        val sc = this.landscapeView.getScale()
        val passengerTrain = train as PassengerTrain
        val speedFactor = passengerTrain.speedFactor
        for (i in 0 until 5) {
            if (Random.nextFloat() < 0.9f * speedFactor) {
                addPassengerAt((85.65f + 47f * i + 4 * Random.nextFloat()) * sc, -48f * sc, 2)
            }
            if (Random.nextFloat() < 0.9f * speedFactor) {
                addPassengerAt((114f + 47f * i - 4 * Random.nextFloat()) * sc, -48f * sc, 1)
            }
        }
    }

    /**
     * Doorways show only on special trains whose door flag is false, and the setters below do not
     * refresh them. Each call adds a new batch of passengers on top of any already seated.
     */
    fun updateCarriage() {
        val wallColorTransform = this.wall.requestColorTransform()
        ColorTransforms.setColor(wallColorTransform, (train as PassengerTrain).colorIndex)
        this.wall.applyColorTransform()
        this.leftDoorway.isVisible = !this.leftDoorOpen && (train as PassengerTrain).isSpecial
        this.rightDoorway.isVisible = !this.rightDoorOpen && (train as PassengerTrain).isSpecial
        val colorIndex = (train as PassengerTrain).colorIndex

        addPassengers()

    }

    fun setLeftDoorOpen(leftDoorOpen: Boolean) {
        this.leftDoorOpen = leftDoorOpen
    }

    fun setRightDoorOpen(rightDoorOpen: Boolean) {
        this.rightDoorOpen = rightDoorOpen
    }

    override fun onPressed() {
        // Train states 1 and 3 get the applause effect, every other state the ouch effect.
        if (train.state == 1 || train.state == 3) {
            this.spawnEffect("bus_applause", 1f)
        } else {
            this.spawnEffect("bus_ouch", 1f)
        }
    }

    override fun tick(dt: Long) {
        // Both wheels turn by the same angle, opposite in sign to vx × dt and scaled by the wheel
        // rotation factor; a missing wheel is skipped.
        val deltaX = -(this.train.vx * dt) * this.getWheelRotationFactor()
        val firstWheel = this.getFirstWheel()
        if (firstWheel != null) {
            firstWheel.rotation += deltaX
        }
        val secondWheel = this.getSecondWheel()
        if (secondWheel != null) {
            secondWheel.rotation += deltaX
        }
        super.tick(dt)
    }

    override fun applyColorTransform2() {
        // Depth is worldZ over focal length; body and wheels share one transform, while the glass
        // gets its own tint combined with the light transform.
        val z = this.worldZ / this.landscapeView.projector.focal
        this.getContext().updateColorTransform(this.bodyColorTransform, z)
        this.getContext().updateColorTransform(this.lightColorTransform, z, "light")
        this.body.colorTransform = this.bodyColorTransform
        this.getFirstWheel()?.colorTransform = this.bodyColorTransform
        this.getSecondWheel()?.colorTransform = this.bodyColorTransform
        this.backGlass.alpha = 0.5f
        this.backGlass.color = 5592405
        this.backWall.color = 5592405
        val lightTransform = this.glass.requestColorTransform()
        if (this.getContext().light.isDark()) {
            ColorTransforms.addColor(this.glassColorTransform, 9207617, 0.1f)
            ColorTransforms.concat(this.glassColorTransform, this.lightColorTransform, lightTransform)
        } else {
            ColorTransforms.mix(this.glassColorTransform, 7571852, 0.3f)
            ColorTransforms.concat(this.glassColorTransform, this.lightColorTransform, lightTransform)
        }
        this.glass.applyColorTransform()
    }

}
