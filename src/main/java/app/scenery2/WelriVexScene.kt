/*
 * Builds and drives a winter town landscape. doInit assembles the view, the projector and a layer
 * tree of ground, towers, two lines of houses, a town street with lanterns, birds, planes,
 * balloons and decorations, then starts the wind model and its sound. Track selection and
 * screenshot capture both clear the street's actors, then place vehicles, walkers and seated men
 * at set positions scaled by the view. In the winter track a visitor is emitted after a timer
 * unless he exits first. For one shot, lightning bolts are added to the sky once their texture is
 * loaded, and they are cleared on deactivation.
 */
package app.scenery2

import app.creature.CreatureFactory
import device.DeviceInfo
import app.scenery2.HouseLine
import app.landscape.balloon.BalloonController
import landscape.airplane.AirplaneSpawner
import app.landscape.items.BirdSpawner
import app.landscape.items.GroundImageItem
import app.landscape.items.ItemsLayer
import app.landscape.items.SnowmanLandscape
import app.landscape.newyear.NewyearTreePart
import app.lantern.LanternsLayer
import app.util.DelayRange
import util.DirectionUtil
import app.render.gl.Projection2
import app.scene.BusSymbol
import app.scene.LorrySymbol
import app.scene.RoadSegment
import app.scene.TaxiSymbol
import app.scene.WvBugSymbol
import app.secondline.SecondLineScene
import app.sound.WindSoundController
import app.galvira.HolidayVisitorManager
import app.galvira.Street
import app.galvira.StreetLocation
import app.time.DelayTimer
import cat2.Cat
import cat2.CatBody
import brivefen.StreetWalkScript
import app.town.dog.Dog
import app.wind.WindModel
import app.winter.WinterDecorations
import landscape2.Landscape
import landscape2.LandscapeView
import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import rs.lib.mp.gl.actor.ActorEvent
import town.TownLandscape
import app.cafe.CafeManager
import app.door.Door
import app.door.DoorBase
import app.galvira.MenController
import app.galvira.WelriVex
import app.house.House
import app.house.Room
import graphics.math.Vec2
import landscape2.LandscapePart
import landscape.sky.ClassicSkyController
import app.scenery2.GarlandLayer
import app.creature.Man
import app.creature.ManFactory
import app.skeleton.ArmatureProvider
import java.util.WeakHashMap

/**
 * The lateinit parts are created in doInit, and the track and shot methods read welriVex and
 * requireView, so they must only run after doInit has set the view.
 */
class WelriVexScene : Landscape() {
    init { hasOwnTree = true }

    /**
     * This is the pending timer from setupWinterTrack. It is kept in a field so that the visitor's
     * exit listener and doDispose can stop it before it fires; its own tick clears it too.
     */
    private var delayTimer: DelayTimer? = null

    lateinit var balloonsPart: BalloonController

    lateinit var houseLine1: HouseLine
    lateinit var houseLine2: SecondLineScene

    lateinit var welriVex: TownLandscape
    lateinit var windModel: WindModel
    private lateinit var soundController: WindSoundController

    // True once the lightning bolts have been added to the sky
    private var decorationsAdded = false

    /**
     * Removes every child of the sky's lightning container, the bolts from addDecorations
     * included; the callers reset decorationsAdded after this so a later shot adds the bolts
     * again.
     */
    private fun clearDecorations() {
        requireView().dataContainer.sky.lightening.removeChildren()
    }

    private fun setupSpringTrack() {
        // Actors are cleared first, so selecting a track again does not stack new vehicles and men
        // on the earlier ones.
        welriVex.removeAllActors()

        welriVex.menController.setCapacity(10)

        val street = welriVex.streets[0] as RoadSegment
        // Street x positions below are multiplied by the view scale; with viewScale 2 the bug sits
        // at x 980 and the taxi at 1480.
        val density = requireView().viewScale

        val location = StreetLocation()
        location.roadPosition = street.lanes[1]
        location.positionX = 490 * density

        val wvBug = WvBugSymbol(welriVex)
        wvBug.colorIndex = 0x7ACADE
        wvBug.setLocation(location)
        wvBug.start()

        val location2 = StreetLocation()
        location2.roadPosition = street.lanes[0]
        location2.positionX = 740 * density

        val taxi = TaxiSymbol(welriVex)
        taxi.onDuty = true
        taxi.setLocation(location2)
        taxi.start()

        // location2 is reused for the lorry with a new x of 220 * density, and its lane is set
        // again to lanes[0].
        location2.positionX = 220 * density
        location2.roadPosition = street.lanes[0]

        val lorry = LorrySymbol(welriVex)
        lorry.setDecoration(LorrySymbol.breadKey, null)
        lorry.setupDecoration()
        lorry.setLocation(location2)
        lorry.start()

        val street4 = welriVex.streets[4] as RoadSegment
        val location3 = StreetLocation()
        location3.roadPosition = street4.lanes[0]
        // This x is 800 as written, not multiplied by density like the other positions in this
        // method.
        location3.positionX = 800f

        val bus = BusSymbol(welriVex)
        bus.setLowDetail(true)
        bus.setLocation(location3)
        bus.start()

        val menController = welriVex.menController

        val busController = welriVex.busController
        // checkNotNull throws IllegalStateException when a controller is null, so this track needs
        // the bus, people and sign controllers and the cafe to exist.
        checkNotNull(busController)
        busController.spawn(false)
        busController.spawn(false)

        val peopleController = welriVex.peopleController
        checkNotNull(peopleController)
        peopleController.spawn(false)
        peopleController.spawn(false)

        val signController = welriVex.signController
        checkNotNull(signController)
        signController.spawn(false)
        signController.spawn(false)

        val sidewalks = welriVex.sidewalks
        checkNotNull(sidewalks)
        val chairs = sidewalks.fixedChairs
        // addBench reads chairs[0] and chairs[1], so the cafe must hold at least two fixed chairs.
        menController.addBench(chairs[0])
        menController.addBench(chairs[1])
    }

    private fun setupWinterTrack() {
        welriVex.removeAllActors()

        welriVex.menController.setCapacity(10)

        val trafficSignals = welriVex.trafficSignals
        checkNotNull(trafficSignals)
        // The winter track starts the traffic signals; the spring track leaves them as they are.
        trafficSignals.start()

        // getContext builds a manager on first use and stores it per controller, so this
        // checkNotNull does not fail.
        val crowd: HolidayVisitorManager = checkNotNull(welriVex.menController.getContext())

        val location = StreetLocation()
        val street = welriVex.streets[welriVex.manStreetIndices[0]] as Street
        location.road = street
        val density = requireView().viewScale
        val x: Float = 430 * density
        location.positionX = x
        // positionZ ends up equal to the street's startZ, because the 0 * density term adds
        // nothing.
        location.positionZ = street.startZ - 0 * density
        location.direction = 2
        val old = crowd.createVisitor(0)
        // Scale and speed get the same product; for example, a baseScale of 14 gives 14 *
        // 0.07714286 = 1.08 for both.
        val s = old.baseScale * 0.07714286f
        old.setScale(s)
        old.setSpeed(s)
        old.setTarget(location)
        val script = StreetWalkScript(old, street)
        old.runScript(script)

        // The timer is one-shot in effect: its listener emits the visitor, unregisters itself and
        // clears the field, so emit runs at most once.
        val delayTimer = DelayTimer(2500)
        delayTimer.start()
        delayTimer.tickEvent.listen(object : ObjectEventListener<DelayTimer> {
            override fun onEvent(value: DelayTimer) {
                old.emit()
                delayTimer.tickEvent.removeListener(this)
                this@WelriVexScene.delayTimer = null
            }
        })

        // The timer is stored after the listener is attached, so the exit listener below and
        // doDispose can reach it.
        this.delayTimer = delayTimer

        // If the visitor exits before the tick, the pending timer is stopped and emit never runs.
        // After the tick the field is already null, so this listener only unregisters itself.
        old.onExit.listen(object : ObjectEventListener<ActorEvent> {
            override fun onEvent(value: ActorEvent) {
                old.onExit.removeListener(this)

                val delayTimer = this@WelriVexScene.delayTimer
                if (delayTimer != null) {
                    delayTimer.stop()
                    this@WelriVexScene.delayTimer = null
                }
            }
        })

        val street2 = welriVex.streets[0] as RoadSegment
        val lanes = street2.lanes
        // Fails fast when the road segment has no lanes, before any car is placed on them.
        checkNotNull(lanes)
        val carLocation = StreetLocation()
        carLocation.roadPosition = lanes[0]
        // carLocation is reused. The taxi gets 1540 * density on lane 0, then the lorry gets x 0
        // on lane 1.
        carLocation.positionX = 1540 * density

        val taxi = TaxiSymbol(welriVex)
        taxi.setLocation(carLocation)
        taxi.start()

        carLocation.positionX = 0 * density
        carLocation.roadPosition = lanes[1]

        val lorry = LorrySymbol(welriVex)
        lorry.setDecoration(LorrySymbol.breadKey, null)
        lorry.setupDecoration()
        lorry.setLocation(carLocation)
        lorry.start()

        val bus = BusSymbol(welriVex)
        val busLocation = StreetLocation()
        busLocation.roadPosition = lanes[0]
        // The bus takes the visitor's x, 430 * density, on lane 0.
        busLocation.positionX = x
        bus.setLocation(busLocation)
        bus.start()

        val signController = welriVex.signController
        checkNotNull(signController)

        signController.spawn(false)
        signController.spawn(false)

        val menController = welriVex.menController
        val sidewalks = welriVex.sidewalks
        checkNotNull(sidewalks)
        val chairs = sidewalks.fixedChairs
        menController.addBench(chairs[0])
        menController.addBench(chairs[1])
    }

    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        // delayTimer is null when no visitor emit is pending, and the ?. call then skips stop.
        delayTimer?.stop()
        delayTimer = null
        // menController is lateinit and unset when the town never attached, so it is not read here.
        holidayVisitors.keys.removeAll { it.welriVex === welriVex }
        // With those entries dropped, a later getContext on the same controller builds a new
        // manager instead of returning this one; super runs last.
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        // The view uses a fixed density, and the projector values are scaled by it; setScale, for
        // example, gets 760 * 1.7917134 ≈ 1361.7.
        val density = 1.7917134f
        view.setDensity(density)
        view.setPanBounds(40f, 10f)
        view.setZoomOffset(1f)
        view.setZoomDistance(400f)
        this.setView(view)

        val projector = Projection2()
        projector.setPerspective(1061 * density, 1150 * density, 1179 * density, 775 * density)
        projector.scaleFactor = 7.1090565f
        projector.setScale(760 * density)
        // Perspective is turned off after its parameters are set, so they are kept but not
        // applied.
        projector.setPerspectiveEnabled(false)
        view.setProjector(projector)

        val baseItems = ItemsLayer()
        // Everything built below except the view and projector hangs off this layer, directly or
        // through welriVex.
        baseItems.setup(this, 2)
        val baseContainer = view.landscapeContainer
        baseContainer.addChild2(baseItems)

        windModel = WindModel()
        // The wind model is made before the lanterns and the sound controller, which both take it,
        // and it starts in the current play state.
        windModel.setContext(context)
        windModel.setEnabled(isPlay())

        val ground = GroundImageItem("ground", 100f, 500f)
        ground.setPseudoZ(5000f)
        ground.winter = true
        ground.setScale5(400f)
        baseItems.addChild2(ground)

        baseItems.addChild2(OzerkiScene("ozerki"))

        val tvTower = LightsLayer("tv_tower")
        baseItems.addChild2(tvTower)

        val cellTower = LightsLayer("cell_tower")
        baseItems.addChild2(cellTower)

        houseLine2 = SecondLineScene()
        houseLine2.setScale5(550f)
        baseItems.addChild2(houseLine2)

        welriVex = TownLandscape("welriVex")
        welriVex.setScale5(400f)
        baseItems.addChild2(welriVex)

        houseLine1 = HouseLine()
        // houseLine1 has to exist before the cafe layer, which reads houseLine1.houses (the cafe
        // house).
        welriVex.addChild2(houseLine1)

        val treeScene = app.scenery2.TreeScene()
        welriVex.addChild2(treeScene)

        val cafeLayer = HouseLightsLayer("cafe", houseLine1.houses)
        welriVex.addChild2(cafeLayer)

        val statue = SweeperLayer("monument")
        welriVex.addChild2(statue)

        val booth = PosterLayer("booth")
        welriVex.addChild2(booth)

        val lanterns = LanternsLayer(0, 6, 225f, windModel)
        val pelsaLix = context.pelsaLixModel
        // Lantern 2 gets egg 7 of the pelsaLix model whether or not that model is enabled; only
        // the layer below depends on isEnabled.
        lanterns.getLantern(2).egg = pelsaLix.getEgg(7)
        welriVex.addChild2(lanterns)

        val crowTheme = BirdSpawner(300f, "birds", "secondLine")
        crowTheme.setScale5(Float.NaN)
        crowTheme.birdType = "crow"
        baseItems.addChild2(crowTheme)
        crowTheme.setSpeedX(150f)

        val delayedItem = AirplaneSpawner()
        // These two setters write the spawner's spawnYRange and spawnDelayRange (see the
        // extensions at the end of the file).
        delayedItem.appearDelay = DelayRange(260f, 610f)
        delayedItem.respawnDelay = DelayRange(500f, 2500f)
        baseItems.addChild2(delayedItem)

        val locationCategory = GarlandLayer()
        welriVex.addChild2(locationCategory)

        val treeLayer = NewyearTreePart(269f, "newyearTree", "first_line_house_7")
        treeLayer.setOffsetX(578f)
        treeLayer.setOffsetY(1085f)
        treeLayer.spriteScale = 2.0f
        welriVex.addChild2(treeLayer)

        val snowman = SnowmanLandscape("snowman", "booth")
        snowman.setOffsetX(605f)
        snowman.setOffsetY(1160f)
        snowman.setPseudoZ(206f)
        // The snowman's sprite scale follows the view; viewScale 2 gives 1.2.
        snowman.spriteScale = view.viewScale * 0.6f
        welriVex.addChild2(snowman)

        balloonsPart = BalloonController("balloons", "ground")
        balloonsPart.zRange = DelayRange(350f, 1200f)
        // Altitude follows the view scale; viewScale 2 puts the balloons at 1364.
        val balloonsHeight: Float = view.viewScale * 682
        balloonsPart.setAltitude(balloonsHeight)
        baseItems.addChild2(balloonsPart)

        val snowWall = SnowVisibilityLayer()
        welriVex.addChild2(snowWall)

        if (context.pelsaLixModel.isEnabled) {
            val pelsaLix = PelsaLixLayer()
            baseItems.addChild2(pelsaLix)
        }

        soundController = WindSoundController(context, windModel)
        // Sound starts in the current play state; doPlayChange keeps sound and wind in step with
        // later changes.
        soundController.setPlay(isPlay())
        soundController.start()
    }

    override fun doPlayChange(playing: Boolean) {
        windModel.setEnabled(playing)
        soundController.setPlay(playing)
    }

    override fun captureShot(shotId: String, callback: () -> Unit) {
        // A shot rebuilds the street from scratch. Actors are removed, and vehicles are placed
        // without start(), so none of them is started for the capture.
        welriVex.removeAllActors()
        welriVex.menController.setCapacity(10)

        // The winter pose is used when decorations are forced visible or for shot "12"; every
        // other shot gets the spring set.
        val winterTrack: Boolean = WinterDecorations.forceVisible || shotId == "12"
        if (winterTrack) {
            val crowd: HolidayVisitorManager = checkNotNull(welriVex.menController.getContext())
            val visitor = crowd.createVisitor(0)
            val manStreet: Street = welriVex.streets[welriVex.manStreetIndices[0]] as Street
            val entry1: StreetLocation = StreetLocation()
            entry1.road = manStreet
            val density = requireView().viewScale
            // Only shot "0" uses 515; in this branch that requires forceVisible. With density 2
            // the visitor stands at 1030 instead of 1050.
            val x: Float = if (shotId == "0") 515 * density else 525 * density
            entry1.positionX = x

            entry1.positionZ = manStreet.startZ
            visitor.setTarget(entry1)
            visitor.body.animation.tween.setAnimation("default")
            // The pose comes from advancing the default clip by 400 for shot "0" and by 800
            // otherwise, before capture.
            visitor.body.animation.tween.play(if (shotId == "0") 400L else 800L)
        }

        val street = welriVex.streets[0] as RoadSegment
        val density = requireView().viewScale
        val lanes = street.lanes
        checkNotNull(lanes)
        // The bug and the bus are placed only outside the winter pose; the taxi and lorry are
        // placed in both.
        if (!winterTrack) {
            val location = StreetLocation()
            location.roadPosition = lanes[1]
            location.positionX = 490 * density

            val wvBug = WvBugSymbol(welriVex)
            wvBug.colorIndex = 0x7ACADE
            wvBug.setLocation(location)
        }

        val location2 = StreetLocation()
        location2.roadPosition = lanes[0]
        location2.positionX = 740 * density

        val taxi = TaxiSymbol(welriVex)
        taxi.onDuty = true
        taxi.setLocation(location2)

        location2.positionX = 220 * density
        location2.roadPosition = lanes[0]

        val lorry = LorrySymbol(welriVex)
        lorry.setDecoration(LorrySymbol.breadKey, null)
        lorry.setupDecoration()
        lorry.setLocation(location2)

        val location3 = StreetLocation()
        location3.roadPosition = lanes[0]

        if (!winterTrack) {
            val location = StreetLocation()
            location.roadPosition = lanes[0]
            location.positionX = 430 * density

            val bus = BusSymbol(welriVex)
            bus.setLocation(location)
        }

        // The cat stands still in profile at x 350 * density, with z 10 * density less than street
        // 1's startZ; density 2 gives x 700 and startZ - 20.
        val cat = CreatureFactory.create(welriVex.creatureContext, "cat") as Cat
        cat.scale = 0.5f * density
        cat.setDirection(1)
        val street2 = welriVex.streets[1] as Street
        cat.body.setState(CatBody.STATE_STILL)
        cat.body.setProfile("Profile")
        cat.worldX = 350 * density
        cat.worldZ = street2.startZ - 10 * density
        welriVex.addActor(cat)

        val menController = welriVex.menController

        // The gentleman and his dog appear only outside the winter pose. The
        // creatures["gentleman"] read makes a new man through the factory.
        if (!winterTrack) {
            val man = menController.creatures["gentleman"]
            val manBody = man.body
            man.isActive = true
            man.updateLayout()
            val entry1: StreetLocation = StreetLocation()
            val manStreet: Street = welriVex.roads[2] as Street
            entry1.road = manStreet
            entry1.positionX = 530 * density
            entry1.positionZ = manStreet.startZ - 0 * density
            entry1.direction = 2
            man.setTarget(entry1)
            manBody.animation.tween.setAnimation("default")
            manBody.animation.tween.play(800L)

            val dog = CreatureFactory.create(welriVex.creatureContext, "dog") as Dog
            dog.getDogBody().lightColor = 0
            dog.refreshColor()
            dog.getDogBody().setProfile("Profile")
            dog.scale = 0.35f * density
            dog.setTargetPosition(man.getPosition())
            // The dog stands 20 * density from the man on the side his direction gives; density 2
            // and deltaX 1 put it at man.worldX + 40.
            dog.worldX = man.worldX + 20 * density * DirectionUtil.getDeltaX(man.direction)
            dog.worldZ = man.worldZ
            dog.setDirection(man.direction)
            welriVex.addActor(dog)
        }

        val sidewalks = welriVex.sidewalks
        checkNotNull(sidewalks)
        val chairs = sidewalks.fixedChairs
        menController.addBench(chairs[0])
        menController.addBench(chairs[1])

        // Shot "6" waits for the lightning bolts, which may need a texture load first; every other
        // shot calls back at once.
        if (shotId == "6") {
            // The callback is invoked once the lightning is in place
            whenReady(callback)
            return
        }
        callback.invoke()
    }

    override fun onDeactivate() {
        // Bolts are removed only if addDecorations put them there, and resetting the flag lets the
        // next shot "6" add them again.
        if (decorationsAdded) {
            clearDecorations()
            decorationsAdded = false
        }
        super.onDeactivate()
    }

    override fun onTrackSelected(trackId: String) {
        // Any other track id leaves the street as it is.
        if (trackId == "winter") {
            setupWinterTrack()
        } else if (trackId == "spring") {
            setupSpringTrack()
        }
    }

    private fun whenReady(callback: () -> Unit) {
        val lightening = requireView().dataContainer.sky.lightening
        // With the atlas already loaded, the bolts are added and the callback runs before
        // whenReady returns. Otherwise both wait for loadTexture to finish.
        if (lightening.hasAtlas()) {
            addDecorations()
            callback.invoke()
            return
        }

        val loadTask = lightening.loadTexture()
        loadTask.onFinishSignal.listen(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // The listener unregisters itself first, so the bolts and the callback run once
                // for this load.
                loadTask.onFinishSignal.removeListener(this)
                addDecorations()
                callback.invoke()
            }
        })
    }

    private fun addDecorations() {
        // This guard stops a second pair of bolts from being added when shot "6" is captured again
        // before deactivation.
        if (decorationsAdded) return

        val view = requireView()
        val sky = view.dataContainer.sky
        val lightening = sky.lightening
        val density = view.viewScale

        val bolt5 = lightening.createBolt(5)
        lightening.addChild(bolt5)
        // The bolt is centred in the sky, then shifted 180 * density left. Sky width 1000, bolt
        // width 100 and density 2 give -360 + 500 - 50 = 90.
        bolt5.x = -180 * density + sky.width * 0.5f - bolt5.body.width / 2
        var bolt5Y = -40 * density
        val info = DeviceInfo.instance
        // Phone is checked before tablet, so a device reporting both gets the phone offset; any
        // other device keeps -40 * density. Density 2 on a phone gives -80 - 500 = -580.
        if (info.isPhone()) {
            bolt5Y -= 250 * density
        } else if (info.isTablet) {
            bolt5Y -= 180 * density
        }
        bolt5.y = bolt5Y

        val bolt2 = lightening.createBolt(2)
        lightening.addChild(bolt2)
        // Same centring as bolt5, shifted 120 * density left of centre instead.
        bolt2.x = -120 * density + sky.width * 0.5f - bolt2.body.width / 2
        // The base y is 80 * density away from bolt5's, with the same device offsets; density 2 on
        // a tablet gives 80 - 360 = -280.
        var bolt2Y = 40 * density
        if (info.isPhone()) {
            bolt2Y -= 250 * density
        } else if (info.isTablet) {
            bolt2Y -= 180 * density
        }
        bolt2.y = bolt2Y
        // The flag is set only after both bolts are in the container.
        decorationsAdded = true
    }

    companion object
}

/** The men controller's head count: the most men it keeps on the streets. */
private fun MenController.setCapacity(count: Int) = setMaxMenCount(count)

/** Turns the projector's perspective mapping on or off. */
private fun Projection2.setPerspectiveEnabled(value: Boolean) {
    perspectiveEnabled = value
}

/** The sky's width, as its model sizes it. */
private val ClassicSkyController.width: Float
    get() = model.getWidth()

/**
 * Seats one of the controller's men on a cafe chair: he is made, placed at the chair and runs the
 * sit script, which puts him on the street and leaves when his stay is over.
 */
private fun MenController.addBench(chair: app.cafe.CafeChairLocation) {
    // worldY is set to 0 while x and z come from the chair, and this happens before the sit script
    // starts.
    val man = nextMan()
    man.worldX = chair.positionX
    man.worldY = 0f
    man.worldZ = chair.positionZ
    man.runScript(app.cafe.ManCafeSitScript(man, chair))
}

/** The sidewalk cafe the street's men sit at (set through WelriVex.setSidewalks). */
private val WelriVex.sidewalks: CafeManager?
    get() = caffeteria

/**
 * The first line of houses on the WelriVex street, each with a street door men walk in and out of
 * (TownLandscape.setupStreets). Houses are "first_line_house_0".."first_line_house_8" in the
 * street's own container (the new-year tree is anchored beside house 7), named by
 * what they hold; the new-year tree stands on house 7 (the hotel).
 * PLACEHOLDER data: the index of each named house and the doors' x values are my choice (the art's
 * own door points are not in the tree); the doors stand at y 1130, the near lane's depth.
 */
class HouseLine : LandscapePart() {
    /**
     * Array order is child order, since init adds houses 0 to 8 in this order. Each cast below
     * matches its element's class; index 3 is the only FirstLineCafe.
     */
    private val line = arrayOf(
        FirstLineHouse("first_line_house_0", 60f),
        FirstLineHouse("first_line_house_1", 170f),
        FirstLineHouse("first_line_house_2", 250f),
        FirstLineCafe("first_line_house_3", 330f),
        FirstLineHouse("first_line_house_4", 440f),
        FirstLineHouse("first_line_house_5", 560f),
        FirstLineHouse("first_line_house_6", 680f),
        FirstLineHouse("first_line_house_7", 800f),
        FirstLineHouse("first_line_house_8", 920f),
    )
    val pizza = line[1] as FirstLineHouse
    val house2 = line[2] as FirstLineHouse
    val cafe1 = line[3] as FirstLineCafe
    val cafe2 = line[4] as FirstLineHouse
    val fineFoods = line[5] as FirstLineHouse
    val shoes = line[6] as FirstLineHouse
    val hotel = line[7] as FirstLineHouse

    /** The house whose light the cafe layer follows: the cafe's own house. */
    val houses: House
        get() = cafe1

    fun house0(): FirstLineHouse = line[0] as FirstLineHouse

    fun house8(): FirstLineHouse = line[8] as FirstLineHouse

    init {
        // pseudoZ 225 matches the depth every FirstLineBuilding passes to DoorBase.
        pseudoZ = 225f
        for (house in line) {
            addChild2(house)
        }
    }
}

/**
 * A first-line house with one room holding its street door ("door" in the art), whose enter point
 * is ([doorX], 1130) in house units.
 */
abstract class FirstLineBuilding(path: String, private val doorX: Float, private val roomType: Int) : DoorBase(path, 225f) {
    /**
     * Both lateinit properties are set only in onSetup; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var doorRoom: Room
        private set
    lateinit var streetDoor: Door
        private set

    override fun onSetup() {
        doorRoom = Room(this, roomType)
        val door = Door(doorRoom, "door")
        door.openAnimName = "door_open-01"
        door.closedAnimName = "door_close-01"
        // The enter point is scaled by the view; doorX 330 at view scale 2 gives (660, 2260).
        door.enterScreenPoint = Vec2(doorX * getViewScale(), 1130f * getViewScale())
        door.sideIndex = 8
        doorRoom.addChild(door)
        // streetDoor is assigned only after the door has been added to its room.
        streetDoor = door
    }
}

/** A first-line house or shop: its door room is type 1 (random wake and sleep hours). */
class FirstLineHouse(path: String, doorX: Float) : FirstLineBuilding(path, doorX, 1) {
    fun getDoor(): Door = streetDoor
}

/**
 * The cafe's house: its door room (type 2, the house's hours) is the hall whose light the cafe
 * follows (CafeManager.setLighting), and its door is where men go in.
 */
class FirstLineCafe(path: String, doorX: Float) : FirstLineBuilding(path, doorX, 2) {
    /**
     * Here getDoor returns the door room, not a Door; getDoorPoint returns the street door.
     */
    fun getDoor(): Room = doorRoom

    fun getDoorPoint(): Door = streetDoor
}

/** The height range planes fly at, in view units before the view scale. */
private var AirplaneSpawner.appearDelay: DelayRange
    get() = spawnYRange
    set(value) {
        // Writes spawnYRange; doInit sets it to the range 260 to 610.
        spawnYRange = value
    }

/** The delay between two planes, ms. */
private var AirplaneSpawner.respawnDelay: DelayRange
    get() = spawnDelayRange
    set(value) {
        // Writes spawnDelayRange; doInit sets it to the range 500 to 2500.
        spawnDelayRange = value
    }

/** Each men controller's holiday visitors (Ded Moroz, Santa Claus), made on first use. */
private val holidayVisitors = WeakHashMap<MenController, HolidayVisitorManager>()

/** The holiday visitors the controller's streets get, one manager a controller. */
private fun MenController.getContext(): HolidayVisitorManager? =
    holidayVisitors.getOrPut(this) { HolidayVisitorManager(this) }

/** The controller's men by kind: `creatures["gentleman"]` makes a gentleman with its factory. */
private val MenController.creatures: ManFactory
    get() = manFactory

/**
 * Each index read calls createMan and caches nothing, so two reads give two different men.
 */
private operator fun ManFactory.get(kind: String): Man = createMan(kind)

/** Whether the man's body plays its animation. */
private var Man.isActive: Boolean
    get() = body.isActive()
    set(value) {
        body.setActive(value)
    }

/**
 * A body's animation as a shot poses it: [setAnimation] names the clip of the armature shown and
 * [play] runs it on by that many ms.
 */
private class BodyTween(private val body: ArmatureProvider) {
    fun setAnimation(name: String) = body.setAnimationName(name)

    /**
     * play makes one update call that advances the body by the given amount, rather than a
     * playback spread over time.
     */
    fun play(ms: Long) = body.update(ms)
}

/**
 * A new wrapper is built on each animation read; it keeps no state of its own, only a tween over
 * the same body.
 */
private class BodyAnimation(body: ArmatureProvider) {
    val tween = BodyTween(body)
}

private val ArmatureProvider.animation: BodyAnimation
    get() = BodyAnimation(this)

/** Shows the body's armature of that name ("Profile": seen from the side). */
private fun ArmatureProvider.setProfile(name: String) {
    selectArmature(name)
}

/** The cat body's still state: the armature stands without playing. */
private val CatBody.Companion.STATE_STILL: Int
    get() = 0

/** Puts the body in a state: [CatBody.STATE_STILL] stops its animation, any other plays it. */
private fun ArmatureProvider.setState(state: Int) {
    // State 0 deactivates the body, and any other value, such as 1, activates it.
    setActive(state != CatBody.STATE_STILL)
}

/**
 * The point the dog keeps to: its position vector takes that point's values (the man it walks
 * with, in captureShot).
 */
private fun Dog.setTargetPosition(point: Vec2) {
    // In captureShot, worldX and worldZ are set right after this call, from the man's position.
    getPosition().set(point)
}
