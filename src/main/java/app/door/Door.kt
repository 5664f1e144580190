/*
 * Door drives one door of a house room: it picks the day or night clip for the door's front and
 * back, hooks taps on them to open or close the door, swings the door leaves with PivotRotator,
 * tints the leaves and frame, and holds actors (such as a man) that stand in the doorway. onEnter
 * finds the host container and calls updateDoorVisuals, which runs setupFrontDoor and then
 * setupBackDoor. Room light changes repeat that and then call applyColors. currentMc is set only
 * by setupFrontDoor and is read by updateSliders, applyColors, addActor and placeManInDoor, so the
 * front setup must run before any of them.
 */
package app.door

import app.creature.Man
import app.house.PivotRotator
import app.house.Room
import app.house.RoomChild
import app.track.TapListener
import app.time2.NameHashes
import graphics.math.Vec2
import kotlin.random.Random
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class Door(room: Room, name: String = "door") : RoomChild(room) {
    /**
     * Base point for placing a man in placeManInDoor and for the sound balance in
     * playDoorAnimation; it must be assigned before either runs.
     */
    lateinit var enterScreenPoint: Vec2
    private val walk = DoorWalk()
    /** Where a man who comes out of this door walks to. */
    fun getWalk(): DoorWalk = walk
    /**
     * Scales the random horizontal spread in placeManInDoor: the offset is sideIndex*2*(0.5-r)
     * with r in [0,1), so it falls in (-sideIndex, sideIndex]. For example, sideIndex 3 and r 0.25
     * give +1.5.
     */
    var sideIndex: Int = 0
    /**
     * The house container, or its child named doorName if one exists; set in onEnter.
     */
    private lateinit var hostMc: DisplayObjectContainer
    /**
     * The day or night front clip chosen by setupFrontDoor; actors and the door leaves live under
     * it.
     */
    lateinit var currentMc: DisplayObjectContainer
        private set

    /**
     * The back clip that currently carries backTouchHandler; null means no back handler is
     * attached, and setupBackDoor and onExit test this before detaching.
     */
    private var interactiveDoor: DisplayObject? = null
    var opened: Boolean = false
        set(value) {
            // Until the house is attached, assignments are silently dropped and the value stays as
            // it was; after that, assigning to a detached door throws.
            if (!house.attached) return
            if (!attached) throw IllegalStateException("Door is not attached")
            if (field == value) return
            field = value
            // Re-applies the leaf rotation, so opened and the leaf angle stay in step.
            updateSliders()
        }
    /**
     * Set by placeManInDoor; while it is true, clickListener ignores taps.
     */
    var manPlaced: Boolean = false
    var attached: Boolean = false
        private set
    var openAnimName: String? = null
    var closedAnimName: String? = null
    private var enterRect: Rect2? = null
    private val doorName: String
    var doorSlider = PivotRotator()
        private set
    /**
     * The left leaf gets its own rotator in mode 1, separate from doorSlider, which keeps the
     * default mode.
     */
    var leftDoorSlider = PivotRotator().apply {
        setMode(1)
    }
        private set

    private val frontTouchHandler = TapListener()
    private val backTouchHandler = TapListener()


    init {
        doorName = name


        // Registered at construction so every light change rebuilds the visuals and colours;
        // deactivate unregisters it.
        room.view.changeEvent.listen(::onRoomLightSwitch)
    }

    /**
     * Shared by the front and back tap handlers: a tap flips opened (the setter swings the leaves)
     * and then plays the matching sound.
     */
    private val clickListener = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            if (manPlaced) return
            val open = !opened
            opened = open
            playDoorAnimation(open)
        }
    }

    private fun setupFrontDoor(isNight: Boolean) {
        val host = hostMc

        // A front clip named door_day is required; without one, setup throws and reports the host
        // name.
        val doorDayMc = host.children.firstOrNull { it.nameHash == NameHashes.of("door_day") } as DisplayObjectContainer?
            ?: throw IllegalStateException("door_day is null, host.name=${host.name}")
        // The night clip is optional; without it the day clip is used for both day and night.
        val doorNightMc = host.children.firstOrNull { it.nameHash == NameHashes.of("door_night") } as DisplayObjectContainer?

        var currentMc = doorDayMc

        if (doorNightMc != null) {
            // Have night variant of this door
            doorDayMc.setVisible(!isNight)
            doorNightMc.setVisible(isNight)
            if (isNight) currentMc = doorNightMc
        }

        // Nothing changes when the chosen variant is already current and its tap handler attached,
        // so repeated light switches do not re-attach the tap handler or recompute sliders.
        if (this::currentMc.isInitialized && this.currentMc === currentMc && frontTouchHandler.isAttached()) return

        if (frontTouchHandler.isAttached()) frontTouchHandler.detach()
        this.currentMc = currentMc

        // Computed once, on the first setup, from the host's extent, with its origin at 0,0.
        if (enterRect == null) {
            val dim = Vec2()
            DisplayUtil.computeExtent(host, dim)
            enterRect = Rect2(0f, 0f, dim.values[0], dim.values[1])
        }

        currentMc.setInteractive(true)
        frontTouchHandler.attach(currentMc, clickListener)

        // Points the rotators at leaves in the newly chosen clip so they match the current opened
        // state.
        updateSliders()
    }

    private fun setupBackDoor(isNight: Boolean) {
        val parent = room.house.container
        val backMc: DisplayObject
        run {
            // Tries <name>_back first, then <name>_back_day. If neither exists, it logs and leaves
            // setupBackDoor, so the back handler stays as it was.
            backMc = run {
                var mc = parent.children.firstOrNull { it.nameHash == NameHashes.of("${doorName}_back") } as DisplayObjectContainer?
                if (mc == null) {
                    mc = parent.children.firstOrNull { it.nameHash == NameHashes.of("${doorName}_back_day") } as DisplayObjectContainer?
                }
                if (mc == null) {
                    severe("door back not found, name=${doorName}")
                }
                mc
            } ?: return
        }

        // The night back clip is required once a day back clip exists; checkNotNull throws
        // otherwise.
        val backCurrentMc = run {
            checkNotNull(parent.children.firstOrNull { it.nameHash == NameHashes.of("${doorName}_back_night") } as DisplayObjectContainer?)
        }

        backMc.setVisible(!isNight)
        backCurrentMc.setVisible(isNight)


        val finalBackMc = if (isNight) backCurrentMc else backMc

        val backDoor = interactiveDoor
        // The same clip as before already has the handler, so nothing is re-attached.
        if (backDoor === finalBackMc) return
        if (backDoor != null) backTouchHandler.detach()
        interactiveDoor = finalBackMc
        finalBackMc.setInteractive(true)
        backTouchHandler.attach(finalBackMc, clickListener)
    }

    /**
     * A door_right leaf takes precedence over door for doorSlider, and door_left drives
     * leftDoorSlider. Open rotates each leaf to max, closed rotates it to min, and a slider with
     * no matching child is left untouched.
     */
    private fun updateSliders() {
        currentMc.run {
            val doorMc = children.firstOrNull { it.nameHash == NameHashes.of("door") }
            val leftDoorMc = children.firstOrNull { it.nameHash == NameHashes.of("door_left") }
            val rightDoorMc = children.firstOrNull { it.nameHash == NameHashes.of("door_right") }

            val doorTarget = rightDoorMc ?: doorMc
            if (doorTarget != null) {
                doorSlider.setTarget(doorTarget)
                if (opened) {
                    doorSlider.rotateToMax()
                } else {
                    doorSlider.rotateToMin()
                }
            }

            if (leftDoorMc != null) {
                leftDoorSlider.setTarget(leftDoorMc)
                if (opened) {
                    leftDoorSlider.rotateToMax()
                } else {
                    leftDoorSlider.rotateToMin()
                }
            }
        }
    }

    fun placeManInDoor(man: Man) {
        // Takes the man out of welriVex first, so he does not belong to two containers at once.
        if (man.welriVex.containsMan(man)) {
            man.welriVex.removeActor(man)
        }
        man.setEnabled(false)
        man.body.selectArmature("Front")
        val pt = Vec2(0f, 0f)
        // Jitter keeps several men entering the same door from landing on one exact spot.
        pt.values[0] = enterScreenPoint.values[0] + sideIndex * 2 * (0.5f - Random.nextFloat())
        pt.values[1] = enterScreenPoint.values[1]
        // The point is given in welriVex container space; going through global coordinates turns
        // it into currentMc local coordinates, where the actor is added.
        val v = man.welriVex.container.localToGlobal(pt)
        val local = currentMc.globalToLocal(v)
        man.worldX = local.values[0]
        man.worldY = local.values[1]
        addActor(man)
        man.direction = 4
        manPlaced = true
        man.setInside(true)
        man.setInteractive(false)
    }


    /**
     * Marks the door attached first, because the opened setter throws on a detached door.
     */
    override fun onEnter() {
        attached = true
        val parent: DisplayObjectContainer = room.house.container
        this.hostMc = parent
        // If there is no child named doorName, hostMc stays the house container itself.
        val mc = parent.children.firstOrNull { it.nameHash == NameHashes.of(doorName) } as DisplayObjectContainer?
        if (mc != null) {
            hostMc = mc
        }
        updateDoorVisuals()
    }

    override fun onExit() {
        attached = false
        if (frontTouchHandler.isAttached()) frontTouchHandler.detach()
        if (interactiveDoor != null) backTouchHandler.detach()
        interactiveDoor = null
        // Each pass removes the last actor; the loop count is fixed at the start, so every actor
        // goes, back to front. With 3 actors, index 2 is removed, then 1, then 0.
        for (i in 0 until actors.size) {
            val actor = actors[actors.size - 1]
            // A disposed actor is logged but still removed and disposed again.
            if (actor.isDisposed) severe("Door.dispose(), actor is disposed, actor=${actor}")
            removeActor(actor)
            actor.dispose()
        }
    }

    override fun deactivate() {
        room.view.changeEvent.unlisten(::onRoomLightSwitch)
        doorSlider.stop()
        leftDoorSlider.stop()
        super.deactivate()
    }

    /**
     * The rotators run only while the door is visible.
     */
    override fun onVisibleChanged(value: Boolean) {
        doorSlider.setEnabled(value)
        leftDoorSlider.setEnabled(value)
    }

    /**
     * Bodies and the frame get colorTransform; glass and the back clip get airColorTransform when
     * the room is dark. It reads currentMc, so setupFrontDoor must have run.
     */
    override fun applyColors() {
        val isNight = room.view.isDark
        val currentMc = this.currentMc

        val doorMc = currentMc.children.firstOrNull { it.nameHash == NameHashes.of("door") }
        val leftDoorMc = currentMc.children.firstOrNull { it.nameHash == NameHashes.of("door_left") }
        val rightDoorMc = currentMc.children.firstOrNull { it.nameHash == NameHashes.of("door_right") }

        currentMc.apply {
            val topDoorMc = children.firstOrNull { it.nameHash == NameHashes.of("door_top") }
            if (doorMc != null) {
                val doorBodyMc: DisplayObject?
                var doorGlassMc: DisplayObject? = null
                // A leaf is either a single texture, tinted whole, or a container with a body
                // child and an optional glass child; glass is looked up only when a body exists.
                if (doorMc is TextureDisplayObject) {
                    doorBodyMc = doorMc
                } else {
                    doorBodyMc =
                        (doorMc as DisplayObjectContainer).children.firstOrNull { it.nameHash == NameHashes.of("body") }
                    if (doorBodyMc != null) {
                        doorGlassMc =
                            doorMc.children.firstOrNull { it.nameHash == NameHashes.of("glass") }
                    }
                }
                // A missing body on the main leaf throws.
                checkNotNull(doorBodyMc).setColorTransform(this@Door.colorTransform)
                doorGlassMc?.setColorTransform(if (isNight) this@Door.airColorTransform else this@Door.colorTransform)
            }


            // The frame is looked up as door_frame in hostMc first, then as frame inside
            // currentMc.
            val frameMc = hostMc.children
                .firstOrNull { it.nameHash == NameHashes.of("door_frame") } as TextureDisplayObject?
                ?: children
                    .firstOrNull { it.nameHash == NameHashes.of("frame") } as TextureDisplayObject?

            frameMc?.setInteractive(false)

            if (leftDoorMc != null) {
                val leftDoorBodyMc: DisplayObject?
                var leftDoorGlassMc: DisplayObject? = null
                if (leftDoorMc is TextureDisplayObject) {
                    leftDoorBodyMc = leftDoorMc
                } else {
                    leftDoorBodyMc =
                        (leftDoorMc as DisplayObjectContainer).children.firstOrNull { it.nameHash == NameHashes.of("body") }
                    if (leftDoorBodyMc != null) {
                        leftDoorGlassMc =
                            leftDoorMc.children.firstOrNull { it.nameHash == NameHashes.of("glass") }
                    }
                }
                // A missing left body is only logged, but returning here also skips tinting the
                // right and top leaves, the frame and the back clip.
                if (leftDoorBodyMc == null) {
                    severe("Door, body is null")
                    return@apply
                }
                val body = leftDoorBodyMc
                body.setColorTransform(this@Door.colorTransform)
                leftDoorGlassMc?.setColorTransform(if (isNight) this@Door.airColorTransform else this@Door.colorTransform)
            }

            if (rightDoorMc != null) {
                val rightDoorBodyMc: DisplayObject?
                var rightDoorGlassMc: DisplayObject? = null
                if (rightDoorMc is TextureDisplayObject) {
                    rightDoorBodyMc = rightDoorMc
                } else {
                    rightDoorBodyMc =
                        (rightDoorMc as DisplayObjectContainer).children.firstOrNull { it.nameHash == NameHashes.of("body") }
                    if (rightDoorBodyMc != null) {
                        rightDoorGlassMc =
                            rightDoorMc.children.firstOrNull { it.nameHash == NameHashes.of("glass") }
                    }
                }
                val body = checkNotNull(rightDoorBodyMc)
                body.setColorTransform(this@Door.colorTransform)
                rightDoorGlassMc?.setColorTransform(if (isNight) this@Door.airColorTransform else this@Door.colorTransform)
            }

            if (topDoorMc != null) {
                val topDoorBodyMc: DisplayObject?
                var topDoorGlassMc: DisplayObject? = null
                if (topDoorMc is TextureDisplayObject) {
                    topDoorBodyMc = topDoorMc
                } else {
                    topDoorBodyMc =
                        (topDoorMc as DisplayObjectContainer).children.firstOrNull { it.nameHash == NameHashes.of("body") }
                    if (topDoorBodyMc != null) {
                        topDoorGlassMc =
                            topDoorMc.children.firstOrNull { it.nameHash == NameHashes.of("glass") }
                    }
                }
                val body = checkNotNull(topDoorBodyMc)
                body.setColorTransform(this@Door.colorTransform)
                topDoorGlassMc?.setColorTransform(if (isNight) this@Door.airColorTransform else this@Door.colorTransform)
            }

            frameMc?.setColorTransform(this@Door.colorTransform)
            interactiveDoor?.setColorTransform(if (isNight) this@Door.airColorTransform else this@Door.colorTransform)
        }
    }

    fun addActor(actor: LandscapeActor) {
        // Index 0 puts the actor beneath the door leaves in drawing order.
        currentMc.addChildAt(actor, 0)
        actors.add(actor)
    }

    fun removeActor(actor: LandscapeActor) {
        // Detaches from whatever parent the actor has, not only from currentMc.
        actor.parent?.removeChild(actor)
        actors.remove(actor)
    }

    private fun playDoorAnimation(open: Boolean) {
        // Without a sound handle the tap still opens or closes the door, but nothing plays.
        val soundPool = room.house.landscapeContext.getSoundHandle() ?: return
        val name = if (open) openAnimName else closedAnimName
        // Maps the door's x from 0..viewWidth onto -1..1; for example, x 300 in a view 1200 wide
        // gives 0.25*2-1 = -0.5.
        val vol = (enterScreenPoint.values[0] / room.house.landscapeView.viewWidth) * 2 - 1
        soundPool.startSound("core/" + name, 1f, vol)
    }

    private fun onRoomLightSwitch(value: Any?) {
        // Visuals come first because they may replace currentMc, which applyColors then tints.
        updateDoorVisuals()
        applyColors()
    }

    private fun updateDoorVisuals() {
        val isNight = room.view.isDark
        setupFrontDoor(isNight)
        setupBackDoor(isNight)
    }

    /**
     * Actors the door owns; onExit removes and disposes them.
     */
    private val actors = ArrayList<LandscapeActor>()
}
