package app.trains

import app.landscape.balloon.BalloonController
import app.landscape.items.BirdSpawner
import app.landscape.items.ItemsLayer
import app.landscape.items.SeasonalGroundPart
import app.landscape.items.SnowmanLandscape
import app.landscape.newyear.NewyearTreePart
import app.render.gl.Projection2
import app.wind.WindModel
import app.util.DelayRange
import app.galvira.Street
import landscape.airplane.AirplaneSpawner
import landscape2.Landscape
import landscape2.LandscapeView
import yo.lib.sound.station.StationSoundController
import callback.Callback2
import app.door.Door
import app.door.DoorBase
import app.house.Room
import graphics.math.Vec2
import landscape2.LandscapePart
import landscape4.LandscapeContext
import lighting.LampComponent

class StationLandscape : Landscape() {
    private var soundController: StationSoundController? = null
    lateinit var balloons: BalloonController
    lateinit var welriVex: WelriVex
    lateinit var houseLine: HouseLine
    lateinit var windModel: WindModel
    lateinit var trainsPart: TrainSpawner

    init { hasOwnTree = true }

    /**
     * The sound controller is cleared after disposal so a repeated call skips it. The base class
     * is disposed last, after the parts this class created.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController?.let {
            it.dispose()
            soundController = null
        }
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        view.setDensity(1.7916666f)
        view.setPanBounds(30f, 10f)
        view.setZoomOffset(1f)
        view.setZoomDistance(700f)
        setView(view)

        val projector = Projection2()
        projector.setPerspective(2083.7083f, 1415.4166f, 2099.8333f, 1393.9166f)
        // The projector scale follows the view scale. For example, a viewScale of 2 gives a
        // scaleFactor of about 14.47.
        val x = view.viewScale * 7.2352943f
        projector.scaleFactor = x
        projector.setScale(1361.6666f)
        projector.perspectiveEnabled = false
        view.setProjector(projector)

        val itemsLayer = ItemsLayer()
        itemsLayer.setup(this, 2)
        view.landscapeContainer.addChild(itemsLayer)

        windModel = WindModel()
        windModel.setContext(context)
        // Wind starts in the current play state, and doPlayChange keeps it in sync afterwards.
        windModel.setEnabled(isPlay)

        welriVex = WelriVex("welriVex")
        // The house line is tied to the first street segment, so WelriVex must build its
        // segments in its constructor.
        houseLine = HouseLine(welriVex, welriVex.segments[0] as Street)
        welriVex.addChild2(houseLine)
        welriVex.setScale5(700f)
        itemsLayer.addChild(welriVex)

        val birdSpawner = BirdSpawner(300f, "birds", "welriVex")
        birdSpawner.setDistance(Float.NaN)
        birdSpawner.birdKind = "crow"
        itemsLayer.addChild(birdSpawner)
        birdSpawner.setSpeedX(150f)

        itemsLayer.addChild(AirplaneSpawner().apply {
            spawnYRange = DelayRange(0f, 480f)
            spawnDelayRange = DelayRange(500f, 2500f)
        })

        val balloons1 = BalloonController("balloons", "welriVex")
        balloons1.zRange = DelayRange(350f, 1200f)
        // The balloon offset grows with the view scale: 490 at viewScale 1 and 980 at viewScale 2.
        balloons1.xOffset = view.viewScale * 490f
        itemsLayer.addChild(balloons1)
        balloons = balloons1

        val newyearTree = NewyearTreePart(169f, "newyearTree", null).apply {
            setOffsetX(625f)
            setOffsetY(1155.1f)
            treeScale = 2f
        }
        welriVex.addChild2(newyearTree)
        val snowmanLandscape = SnowmanLandscape("snowman").apply {
            setOffsetX(709f)
            setOffsetY(1161.1f)
            pseudoZ = 169f
            snowmanScale = view.viewScale * 0.6f
        }
        welriVex.addChild2(snowmanLandscape)

        val settingsPart = SettingsViewModel()
        welriVex.addChild2(settingsPart)

        // The egg hunt part is only added if it is enabled at init time. Enabling it later does
        // not add it here.
        if (context.pelsaLix.isEnabled) {
            welriVex.addChild2(PelsaLixLandscape())
        }
        val ground = SeasonalGroundPart("ground", 10f)
        ground.setScale5(700f)
        ground.setSnowVisible(true)
        itemsLayer.addChild(ground)

        val tunnelFront = SeasonalGroundPart("tunnelFront", 10f)
        tunnelFront.setScale5(700f)
        tunnelFront.setSnowVisible(true)
        itemsLayer.addChild(tunnelFront)

        val part = SeasonalGroundPart("asphalt", 170f)
        part.setScale5(700f)
        itemsLayer.addChild(part)

        val groundRail = SeasonalGroundPart("rails", 10f)
        groundRail.setScale5(700f)
        itemsLayer.addChild(groundRail)

        val tunnelBack = SeasonalGroundPart("tunnelBack", 10f)
        tunnelBack.setScale5(700f)
        itemsLayer.addChild(tunnelBack)

        val tunnelPeople = SeasonalGroundPart("tunnelPeople", 10f)
        tunnelPeople.setScale5(700f)
        itemsLayer.addChild(tunnelPeople)

        // trainsPart is lateinit, and captureShot uses it. Calling captureShot before doInit
        // throws.
        trainsPart = TrainSpawner().apply {
            this.setScale5(700f)
        }
        itemsLayer.addChild(trainsPart)

        val windTurbineBig = WheelActor("windTurbineBig", 1500f).apply {
            setScale5(1000f)
        }
        itemsLayer.addChild(windTurbineBig)

        val windTurbineSmall = WheelActor("windTurbineSmall", 2000f).apply {
            setScale5(1000f)
        }
        itemsLayer.addChild(windTurbineSmall)

        val valley = SeasonalGroundPart("riverValley", 1000f).apply {
            setScale5(2000f)
            isWinterOnly = true
        }
        itemsLayer.addChild(valley)

        val river = SeasonalGroundPart("river", 2000f).apply {
            setScale5(2000f)
            isWinterOnly = true
        }
        itemsLayer.addChild(river)

        val mountainLandscape = MountainLandscape()
        itemsLayer.addChild(mountainLandscape)

        val context = getContext()
        // The sound controller is built last because it needs windModel. Its play state is set
        // before start().
        val soundController = StationSoundController(context, windModel)
        soundController.setPlay(this.isPlay)
        soundController.start()
        this.soundController = soundController
    }

    /**
     * soundController is null before init and after dispose, so the call is skipped then.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setEnabled(play)
        soundController?.setPlay(play)
    }

    /**
     * Resets the street to a full crowd at spawn rate 1 and sends an exit train, then calls the
     * callback synchronously. This throws if the street has no men controller.
     */
    override fun captureShot(shotId: String, callback: Callback2) {
        welriVex.removeAllActors()
        val menController = checkNotNull(welriVex.menController)
        menController.spawnRate = 1f
        menController.populate()
        trainsPart.spawnExitTrain()
        callback()
    }

    /**
     * Uses the same crowd reset as captureShot, but spawns no train.
     */
    override fun onTrackSelected(trackId: String) {
        welriVex.removeAllActors()
        val menController = checkNotNull(welriVex.menController)
        menController.spawnRate = 1f
        menController.populate()
    }

    companion object
}

/** The landscape's context (lighting, weather, sounds), set when the landscape is made. */
private fun Landscape.getContext(): LandscapeContext = context

/** The tree's size factor on top of the view scale. */
private var NewyearTreePart.treeScale: Float
    get() = spriteScale
    set(value) {
        spriteScale = value
    }

/** The snowman's size factor. */
private var SnowmanLandscape.snowmanScale: Float
    get() = spriteScale
    set(value) {
        spriteScale = value
    }

/** Shown in winter only (the ground part's winter flag). */
private var SeasonalGroundPart.isWinterOnly: Boolean
    get() = winterOnly
    set(value) {
        winterOnly = value
    }

/**
 * The station's holiday garlands on the street: lamp garlands that blink and a still one, as the
 * town's GarlandLayer and the soldalin facade hang them. A garland the art lacks shows nothing.
 * PLACEHOLDER data: the art names "garland" and "garlandStatic" (those of the tree's other
 * facades) and their styles; the station's art is not in the tree.
 */
private class SettingsViewModel : LandscapePart() {
    init {
        val blinking = LampComponent("garland")
        blinking.setPseudoZ(170f)
        blinking.setLampStyle(4)
        blinking.speed = 0.5f
        addChild(blinking)

        val still = LampComponent("garlandStatic")
        still.setPseudoZ(170f)
        still.setLampStyle(2)
        addChild(still)
    }
}

/**
 * The buildings along the station's street (the welriVex's segment 0): houses 1 to 8 and the
 * terminal, each with the street door men walk in and out of (WelriVex.createGates). House 6 has
 * no door (EmptyScene); the terminal (StationScene) has three.
 * PLACEHOLDER data: the art names "house1".."house8" and "terminal", the depth 170 (the street's
 * benches and flowers) and the houses' door x values; their doors stand at y 1156 like the
 * terminal's. The art's own door points are not in the tree.
 */
class HouseLine(welriVex: WelriVex, street: Street) : LandscapePart(null) {
    val house1 = StationHouse("house1", 120f)
    val house2 = StationHouse("house2", 250f)
    val house3 = StationHouse("house3", 360f)
    val terminal = StationScene("terminal", HOUSE_Z)
    val house4 = StationHouse("house4", 930f)
    val house5 = StationHouse("house5", 1060f)
    val house6 = EmptyScene("house6", HOUSE_Z)
    val house7 = StationHouse("house7", 1380f)
    val house8 = StationHouse("house8", 1520f)

    init {
        for (part in arrayOf(house1, house2, house3, terminal, house4, house5, house6, house7, house8)) {
            addChild(part)
        }
    }

    companion object {
        const val HOUSE_Z = 170f
    }
}

/**
 * A house on the station's street with one room (type 1, random wake and sleep hours) holding
 * its street door, whose enter point is ([doorX], 1156) in house units.
 */
class StationHouse(path: String, private val doorX: Float) : DoorBase(path, HouseLine.HOUSE_Z) {
    lateinit var door: Door
        private set

    /** The house's street door, the one men go in by. */
    val mainDoor: Door
        get() = door

    override fun onSetup() {
        val room = Room(this, 1)
        door = Door(room, "door")
        door.openAnimName = "door_open-01"
        door.closedAnimName = "door_close-01"
        door.enterScreenPoint = Vec2(doorX * getViewScale(), 1156 * getViewScale())
        door.sideIndex = 8
        room.addChild(door)
    }
}
