package app.city

import app.bike.BikeActor
import app.town.dog.Dog
import landscape2.LandscapePart
import landscape2.Landscape
import landscape2.LandscapeView
import landscape.airplane.AirplaneSpawner
import app.landscape.balloon.BalloonController
import app.landscape.items.BirdSpawner
import app.landscape.items.GroundImageItem
import app.landscape.items.ItemsLayer
import app.landscape.items.SnowmanLandscape
import app.landscape.newyear.NewyearTreePart
import app.util.DelayRange
import util.DirectionUtil
import app.vehicles.HarleySymbol
import app.welrivex.AmericanaWelriVex
import areas.WinterStreetScene
import app.scene.Car
import app.wind.WindModel
import rs.lib.mp.pixi.DisplayObjectContainer
import app.scene.RoadSegment
import app.scene.FordCrownSymbol
import app.scene.MustangSymbol
import app.scene.PobedaSymbol
import app.scene.SchoolBusSymbol
import app.scene.TaxiSymbol
import cat2.Cat
import cat2.CatBody
import app.creature.CreatureFactory
import app.creature.Man
import app.creature.GentlemanCreature
import app.galvira.Street
import app.galvira.StreetLocation
import app.galvira.VehicleFactory
import app.cafe.CafeChairLocation
import app.cafe.CafeManager
import app.creature.ManFactory
import app.creature3.Creature
import app.creature3.CreatureBody
import app.galvira.ActorSpawner
import app.galvira.MenController
import app.render.gl.Projection2
import app.skeleton.Armature
import app.skeleton.ArmatureProvider
import app.town.dog.DogBody
import app.vehicles.VehicleSymbolBase
import rs.lib.mp.pixi.SpriteTree
import app.door.Door
import app.house.House
import app.house.Room
import areas.PlotHouse
import graphics.math.Vec2

class AmericanaLandscape : Landscape() {
    init { hasOwnTree = true }

    private lateinit var windModel: WindModel
    private lateinit var soundController: WindSoundController

    lateinit var balloonsPart: BalloonController

    lateinit var houseLine1: WinterStreetScene

    lateinit var houseLine2: LandscapePart

    lateinit var welriVex: AmericanaWelriVex

    /**
     * Both fields are set in doInit; disposing before it throws
     * UninitializedPropertyAccessException.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        // Density factor; the pivot and scale below are design units times f, e.g. 760 * f is
        // about 1361.7.
        val f = 1.7916666f
        view.setDensity(f)
        view.setPanBounds(40f, 20f)
        view.setZoomOffset(1f)
        view.setZoomDistance(220f)
        setView(view)
        val projection = StreetElevation(view)

        projection.setPivot(
            1051 * f,
            1097 * f, 1200 * f, 775 * f
        )
        projection.setScale(760 * f)
        projection.scaleFactor = 7.108871f
        projection.tiltEnabled = false

        // The projector must be set before parts attach: DecorationPart reads view.projector and
        // throws if it is null.
        view.projector = projection
        val itemsPart = ItemsLayer()
        itemsPart.setTickCount(this, 2)
        view.dataContainer.addChild2(itemsPart)
        windModel = WindModel()
        windModel.setContext(context)
        // Wind and its sound follow the play state here and in doPlayChange.
        windModel.isEnabled = isPlay()
        itemsPart.addChild2(LocationMonitorListener())
        var subLandscape: LandscapePart = OzerkiLandscape()
        subLandscape.setScale5(700f)
        itemsPart.addChild2(subLandscape)
        subLandscape = TreesLandscape()
        subLandscape.setScale5(500f)
        itemsPart.addChild2(subLandscape)
        subLandscape = WaterPumpLandscape()
        itemsPart.addChild2(subLandscape)
        subLandscape = WaterTower()
        itemsPart.addChild2(subLandscape)
        val airplanes = AirplaneSpawner()
        airplanes.spawnYRange = DelayRange(0f, 350f)
        airplanes.planeDelayRange = DelayRange(500f, 2500f)
        itemsPart.addChild2(airplanes)
        balloonsPart = BalloonController("balloons","trees")
        balloonsPart.zRange = DelayRange(350f, 1200f)
        balloonsPart.setAltitude(365f * view.viewScale)
        itemsPart.addChild2(balloonsPart)
        val line = LandscapePart("secondLine")
        houseLine2 = line
        line.setScale5(275f)
        itemsPart.addChild2(line)
        // The far ground is a child of the second line, so it shares that line's scale.
        var subLandscape1 = GroundImageItem("ground2", 250f, 280f)
        subLandscape1.winter = true
        line.addChild2(subLandscape1)
        subLandscape1 = GroundImageItem("ground1", 150f, 250f)
        subLandscape1.winter = true
        subLandscape1.setScale5(GROUND_SCALE_5)
        itemsPart.addChild2(subLandscape1)
        welriVex = AmericanaWelriVex("welriVex")
        welriVex.setScale5(STREET_LIFE_SCALE_5)
        itemsPart.addChild2(welriVex)
        // Requires streets[1] to be a Street; the cast fails otherwise.
        houseLine1 = WinterStreetScene(
            welriVex,
            welriVex.colliders[1] as Street
        )
        welriVex.addChild2(houseLine1)
        val birds = BirdSpawner(300f, "birds", "secondLine")
        birds.setScale5(java.lang.Float.NaN)
        birds.birdName = "crow"
        itemsPart.addChild2(birds)
        birds.setSpeedX(150f)
        val tree = NewyearTreePart(220f, "newyearTree", "shadow")
        tree.setPositionX(578f)
        tree.setPositionY(1135f)
        tree.scale = 2.0f
        // Depth is scaleFactor times 220, about 1563.95; the snowman below uses 244, about
        // 1734.56.
        tree.setZMeters(projection.scaleFactor * 220f)
        welriVex.addChild2(tree)
        val snowman = SnowmanLandscape("snowman", "shadow")
        snowman.scale = 0.6f * view.viewScale
        snowman.setPositionX(450f)
        snowman.setPositionY(1130f)
        snowman.setZMeters(projection.scaleFactor * 244f)
        snowman.setPseudoZ(244f)
        welriVex.addChild2(snowman)
        welriVex.addChild2(DecorationPart())
        val pelsaLixModel = context.pelsaLixModel
        // PelsaLixPart looks up the welriVex and secondLine containers by name, so it is added
        // after both.
        if (pelsaLixModel.isEnabled) {
            itemsPart.addChild2(PelsaLixPart())
        }
        // Created last; doPlayChange and doDispose rely on it being initialized.
        soundController = WindSoundController(context, windModel)
        soundController.setEnabled(isPlay())
        soundController.start()
    }

    override fun doPlayChange(isPlay: Boolean) {
        windModel.isEnabled = isPlay
        soundController.setEnabled(isPlay)
    }

    /**
     * Clears street life and poses a fixed still scene, then calls the callback synchronously.
     */
    override fun captureShot(shotId: String, callback: () -> Unit) {
        this.welriVex.clear()
        this.welriVex.menManager.setLimit(15)
        // Needs streets[0] to be a RoadSegment with at least two lanes, since lanes[0] and lanes[1]
        // are used.
        val street = this.welriVex.streets[0] as RoadSegment
        val locations = street.lanes ?: throw IllegalStateException("Required value was null.")
        val k = requireView().viewScale
        var loc = StreetLocation()
        loc.roadPosition = locations[1]
        loc.positionX = k * 180.0f
        SchoolBusSymbol(this.welriVex).setLocation(loc)
        loc = StreetLocation()
        loc.roadPosition = locations[0]
        loc.positionX = k * 520.0f
        var vehicle: Car = PobedaSymbol(this.welriVex)
        vehicle.colorIndex = 5733283
        vehicle.setLocation(loc)
        loc = StreetLocation()
        loc.roadPosition = locations[0]
        loc.positionX = k * 900.0f
        val ford = FordCrownSymbol(this.welriVex)
        ford.police = true
        ford.setLocation(loc)
        ford.setTicker(context.engine.ticker)
        ford.setPlay(true)
        ford.setSirenEnabled(true)
        loc = StreetLocation()
        loc.roadPosition = locations[1]
        loc.positionX = k * 1090.0f
        val taxi = TaxiSymbol(this.welriVex)
        taxi.onDuty = false
        taxi.colorIndex = 13727899
        taxi.setLocation(loc)
        loc = StreetLocation()
        loc.roadPosition = locations[0]
        loc.positionX = k * 825.0f
        vehicle = MustangSymbol(this.welriVex)
        vehicle.colorIndex = 6660951
        vehicle.setLocation(loc)
        val cat = CreatureFactory.create(this.welriVex.creatureContext, "cat") as Cat
        val p = k * 0.5f
        cat.speedScale = p
        cat.setDirection(1)
        val street2: Street = this.welriVex.streets[1]
        val body = cat.body
        body.setColorIndex(CatBody.BASE_COLOR)
        body.setPose("Profile")
        cat.worldX = k * 800.0f
        // k * 0 is 0, so the cat stands exactly at the street's z.
        cat.worldZ = street2.z - (k * 0.0f)
        this.welriVex.addCreature(cat)
        val manager = this.welriVex.menManager
        val manData = manager.manFactory.create("gentleman")
        val provider = manData.skeleton
        manData.isPosed = true
        manData.rebuild()
        loc = StreetLocation()
        // streets must hold at least five entries, since index 4 is used for the bike.
        val manStreet = this.welriVex.streets[1] as Street
        loc.street = manStreet
        loc.positionX = k * 380.0f
        loc.positionZ = manStreet.z - (k * 0.0f)
        loc.side = 2
        manData.setStreetLocation(loc)
        val animation = provider.armature.animation
        animation.play("default")
        // Advances the animation by 800 so the pose is not its first frame.
        animation.advanceTime(800L)
        // The !! throws NullPointerException if the factory returns null for dog.
        val dog = (CreatureFactory.create(this.welriVex.creatureContext, "dog") as Dog?)!!
        val dogBody = dog.body
        dogBody.variant = 0
        dog.refreshBody()
        dogBody.setPose("Profile")
        val dogScale = 0.35f * k
        dog.speedScale = dogScale
        // The dog is placed 20 units ahead of the man in his facing direction, sharing his z,
        // direction and walk state.
        dog.setWorldX(
            manData.getWorldX() + (20.0f * DirectionUtil.sign(
                manData.getDirection()
            ))
        )
        dog.worldZ = manData.getWorldZ()
        dog.setDirection(manData.getDirection())
        dog.setWalkState(manData.getWalkState())
        this.welriVex.addCreature(dog)
        val harley = HarleySymbol(this.welriVex)
        harley.setup()
        val character = CreatureFactory.create(this.welriVex.creatureContext, "gentleman") as Man
        character.setInteractive(false)
        character.canWalk = false
        // With no projector, the rider's z is copied from the motorcycle.
        character.setProjector(null)
        character.worldZ = harley.worldZ
        character.style = GentlemanCreature.RIDER
        character.rebuild()
        val sitAnimation = character.armatureLibrary.find("Sit")
            ?: throw IllegalStateException("Required value was null.")
        sitAnimation.animation.play("harley_driver")
        sitAnimation.getBone("ShoulderRight").setVisible(false)
        sitAnimation.getBone("ForearmRight").setVisible(false)
        sitAnimation.getBone("ThighRight").setVisible(false)
        sitAnimation.getBone("LegRight").setVisible(false)
        harley.setDriver(character)
        loc = StreetLocation()
        loc.roadPosition = locations[1]
        loc.positionX = k * 680.0f
        harley.setLocation(loc)
        val man = CreatureFactory.create(this.welriVex.creatureContext, "gentleman") as Man
        man.speedScale = dogScale
        man.canWalk = false
        man.rebuild()
        man.setDirection(1)
        val render = this.welriVex.assets.build("BikeSymbol") as DisplayObjectContainer
        BikeActor(this.welriVex.assets, this.welriVex.view, man, render).install()
        loc = StreetLocation()
        val bikeStreet = this.welriVex.streets[4] as Street
        loc.street = bikeStreet
        loc.positionX = k * 590.0f
        loc.positionZ = bikeStreet.z - (k * 0.0f)
        // World coordinates are applied after the man is added, taken from the bike location.
        this.welriVex.addCreature(man)
        man.worldZ = loc.positionZ
        man.worldX = loc.positionX
        // Requires at least two slots; the first two are marked occupied.
        val slots = this.welriVex.slotGroup
            ?: throw IllegalStateException("Required value was null.")
        val list = slots.getSlots()
        manager.occupy(list[0])
        manager.occupy(list[1])
        callback()
    }

    /**
     * Resets street life to a moving scene with a limit of 10 men, against 15 in captureShot.
     */
    override fun onTrackSelected(trackId: String) {
        val welriVex = this.welriVex
        welriVex.clear()
        welriVex.menManager.setLimit(10)
        val sceneController = welriVex.sceneController
            ?: throw IllegalStateException("Required value was null.")
        sceneController.refresh()
        val c = (welriVex.streets[0] as RoadSegment).lanes
            ?: throw IllegalStateException("Required value was null.")
        val k = requireView().viewScale
        var loc = StreetLocation()
        loc.roadPosition = c[1]
        // Negative x starts the bus left of zero, at -100 scaled units.
        loc.positionX = -100f * k
        val bus = SchoolBusSymbol(welriVex)
        bus.setLocation(loc)
        bus.start()
        loc = StreetLocation()
        loc.roadPosition = c[1]
        loc.positionX = k * 890.0f
        val taxi = TaxiSymbol(welriVex)
        taxi.onDuty = false
        taxi.colorIndex = 13727899
        taxi.setLocation(loc)
        taxi.start()
        loc = StreetLocation()
        loc.roadPosition = c[0]
        loc.positionX = k * 750.0f
        val pobeda = PobedaSymbol(welriVex)
        pobeda.colorIndex = 5733283
        pobeda.setLocation(loc)
        pobeda.start()
        loc = StreetLocation()
        loc.roadPosition = c[0]
        loc.positionX = k * 1490.0f
        val ford = FordCrownSymbol(welriVex)
        ford.police = true
        ford.setSirenEnabled(true)
        ford.setLocation(loc)
        ford.setTicker(context.engine.ticker)
        // Shared speed, e.g. 0.2 at scale 1; the motorcycle below uses 0.35.
        val speed = k * 200.0f / 1000.0f
        ford.speed = speed
        ford.start()
        loc = StreetLocation()
        loc.roadPosition = c[0]
        loc.positionX = k * 800.0f
        var mustang = MustangSymbol(welriVex)
        mustang.colorIndex = 6660951
        mustang.speed = speed
        mustang.setLocation(loc)
        mustang.start()
        loc = StreetLocation()
        loc.roadPosition = c[1]
        loc.positionX = 100.0f * k
        mustang = MustangSymbol(welriVex)
        mustang.colorIndex = 7891026
        mustang.speed = speed
        mustang.setLocation(loc)
        mustang.start()
        val vehicleFactory = welriVex.vehicleFactory
            ?: throw IllegalStateException("Required value was null.")
        val moto = vehicleFactory.create(VehicleFactory.DEFAULT_KIND)
        loc = StreetLocation()
        loc.roadPosition = c[1]
        loc.positionX = k * 80.0f
        moto.speed = k * 350.0f / 1000.0f
        moto.setLocation(loc)
        moto.start()
        val manager = welriVex.menManager
        var maleGentlemanPool = welriVex.mainActorPool
            ?: throw IllegalStateException("Required value was null.")
        // Two spawns from each of the three pools give six actors.
        maleGentlemanPool.spawn(false)
        maleGentlemanPool.spawn(false)
        maleGentlemanPool = welriVex.sideActorPool
            ?: throw IllegalStateException("Required value was null.")
        maleGentlemanPool.spawn(false)
        maleGentlemanPool.spawn(false)
        maleGentlemanPool = welriVex.extraActorPool
            ?: throw IllegalStateException("Required value was null.")
        maleGentlemanPool.spawn(false)
        maleGentlemanPool.spawn(false)
        val q3 = welriVex.slotGroup
        if (q3 == null) {
            throw IllegalStateException("Required value was null.")
        }
        val list = q3.getSlots()
        manager.occupy(list[0])
        manager.occupy(list[1])
    }

    companion object {
        /**
         * Both scales equal 220, so ground and street life scale alike.
         */
        private const val STREET_LIFE_SCALE_5 = 220f
        private const val GROUND_SCALE_5 = 220f
    }

    /** The first line's plots along street 1, in street order (house0, house1, house2, shop, cafe, house3 ...). */
    val blocks: WinterStreetScene
        get() = houseLine1

    /** The second line's blocks by the town hall, built into the second line when the street first asks. */
    val townHallBlocks by lazy { TownHallBlocks(houseLine2) }
}

/**
 * The second line's blocks whose doors open on streets 3 and 4: the church, the town hall (two doors)
 * and a house.
 * PLACEHOLDER data: the art names and the door x values (in unscaled art units) are mine, spaced
 * along the line; the tree holds no second line for this landscape.
 */
class TownHallBlocks(line: LandscapePart) {
    val church = PlotHouse("church", SECOND_LINE_Z, 300f)
    val townHall = TownHall("town_hall", SECOND_LINE_Z, 560f, 640f)
    val house = PlotHouse("second_line_house", SECOND_LINE_Z, 900f)

    init {
        line.addChild2(church)
        line.addChild2(townHall)
        line.addChild2(house)
    }

    private companion object {
        /** The second line's depth, as its scale (275). */
        const val SECOND_LINE_Z = 275f
    }
}

/** The town hall: the plot house's door and a second one at [secondDoorX]. */
class TownHall(path: String, pseudoZ: Float, doorX: Float, private val secondDoorX: Float) :
    PlotHouse(path, pseudoZ, doorX) {
    lateinit var secondDoor: Door

    override fun onSetup() {
        super.onSetup()
        secondDoor = addStreetDoor(secondDoorX)
    }

    fun secondDoorLocation(): Door = secondDoor
}

/**
 * Gives the house a street door in a room of its own (type 1), as PlotHouse does: its enter point is
 * ([x], 1113) in unscaled art units. Each call adds a door; made before the house attaches, it enters
 * with the house's rooms.
 */
fun House.addStreetDoor(x: Float): Door {
    val room = Room(this, 1)
    val door = Door(room)
    door.openAnimName = "door_open-01"
    door.closedAnimName = "door_close-01"
    door.enterScreenPoint = Vec2(viewScale * x, viewScale * 1113)
    door.sideIndex = 0
    room.addChild(door)
    return door
}

// The names this landscape gives the parts, streets, creatures and cars, joined to the members
// that hold them.

/** Sets the perspective: depth [pz1] shows at screen y [y1] and depth [pz2] at [y2]. */
private fun Projection2.setPivot(y1: Float, pz1: Float, y2: Float, pz2: Float) = setPerspective(y1, pz1, y2, pz2)

/** The part's place on the stage, in view units (scaled by the view when applied). */
private fun LandscapePart.setPositionX(value: Float) = setOffsetX(value)

private fun LandscapePart.setPositionY(value: Float) = setOffsetY(value)

/**
 * The range the planes' distance is picked from: 500..2500 matches planeDistanceRange (400..2500),
 * while the spawn delays run from 5 s to 8 min.
 */
private var AirplaneSpawner.planeDelayRange: DelayRange
    get() = planeDistanceRange
    set(value) {
        planeDistanceRange = value
    }

/** Takes every actor off the street and disposes it. */
private fun app.galvira.WelriVex.clear() = removeAllActors()

/** The controller of the street's men. */
private val app.galvira.WelriVex.menManager: MenController
    get() = menController

/** The controller that keeps the street filled with men: refresh fills it up to its limit. */
private val app.galvira.WelriVex.sceneController: MenController?
    get() = menController

private fun app.galvira.WelriVex.addCreature(actor: Creature) = addActor(actor)

/** The sprite tree of the street's actors (cars, bikes), loaded with the street. */
private val app.galvira.WelriVex.assets: SpriteTree
    get() = actorsSpriteTree

private fun SpriteTree.build(name: String) = createDisplayObject(name)

/** The sidewalk cafe, whose chairs are the slots men are seated in. */
private val app.galvira.WelriVex.slotGroup: CafeManager?
    get() = caffeteria

private fun CafeManager.getSlots(): Array<CafeChairLocation> = fixedChairs

/** The factory of the street's car manager (none while the street has no cars). */
private val app.galvira.WelriVex.vehicleFactory: VehicleFactory?
    get() = carManager?.factory

/** A vehicle of that kind; DEFAULT_KIND is the factory's usual mix. */
private fun VehicleFactory.create(kind: Int): app.scene.Car = createVehicle()

/**
 * The street's spawners of people: men with dogs, women, riders.
 * My choice of which spawner is which pool: the code names only the pools.
 */
private val app.galvira.WelriVex.mainActorPool: ActorSpawner?
    get() = peopleController

private val app.galvira.WelriVex.sideActorPool: ActorSpawner?
    get() = lightController

private val app.galvira.WelriVex.extraActorPool: ActorSpawner?
    get() = trafficController

private fun MenController.setLimit(count: Int) = setMaxMenCount(count)

private fun MenController.refresh() = populate()

/** Makes a man and seats him on the chair at once (no walk in). */
private fun MenController.occupy(chair: CafeChairLocation) {
    val man = nextMan()
    welriVex.addActor(man)
    chair.add(man)
}

private fun ManFactory.create(name: String): Man = createMan(name)

/** The street's depth, where its walkers stand. */
private val app.galvira.Street.z: Float
    get() = startZ

private var StreetLocation.street: app.galvira.Street?
    get() = road as? app.galvira.Street
    set(value) {
        road = value
    }

/** The way the walker at the location faces: 1 or 2. */
private var StreetLocation.side: Int
    get() = direction
    set(value) {
        direction = value
    }

/** Shows the body's armature of that name ("Profile"). */
private fun CreatureBody.setPose(name: String) {
    selectArmature(name)
}

/** A cat's coat, by palette index. */
private fun CreatureBody.setColorIndex(i: Int) = (this as CatBody).setColorIndex(i)

/** The first palette entry (orange), the usual cat's coat. */
private val CatBody.Companion.BASE_COLOR: Int
    get() = 0

/** A dog's colour, by palette index (0 light, 1 dark). */
private var CreatureBody.variant: Int
    get() = (this as DogBody).variant
    set(value) {
        (this as DogBody).variant = value
    }

private fun Dog.refreshBody() = refreshColor()

/** The cat's size against its art, as CatSpawner sets it (view scale times 0.5). */
private var Cat.speedScale: Float
    get() = baseScale
    set(value) {
        baseScale = value
    }

/** The dog's walking speed, as DogSpawner sets it (view scale times 0.35). */
private var Dog.speedScale: Float
    get() = speed
    set(value) {
        speed = value
    }

/** The man's size against his art (view scale times 0.35). */
private var Man.speedScale: Float
    get() = vectorScale
    set(value) {
        vectorScale = value
    }

/** Whether the creature walks. */
private fun Creature.getWalkState(): Boolean = moving

private fun Creature.setWalkState(value: Boolean) {
    moving = value
}

private var Man.canWalk: Boolean
    get() = canMove
    set(value) {
        canMove = value
    }

/** A posed man stands still for the shot. */
private var Man.isPosed: Boolean
    get() = isStationary
    set(value) {
        isStationary = value
    }

/** The man's role, which his layout follows (GentlemanCreature.RIDER: a motorbike's rider). */
private var Man.style: Int
    get() = slot
    set(value) {
        slot = value
    }

private val GentlemanCreature.Companion.RIDER: Int
    get() = GentlemanCreature.bikerSlot

private fun Man.rebuild() = updateLayout()

private fun Man.setStreetLocation(location: StreetLocation) = setLocation(location)

/** The man's armatures (poses), built as they are asked for. */
private val Man.armatureLibrary: ArmatureProvider
    get() = body

private fun ArmatureProvider.find(name: String): Armature? = findArmature(name)

/**
 * The man's figure, which shows one armature at a time; its armature and that armature's
 * animation are driven through it.
 */
private val Man.skeleton: ArmatureProvider
    get() = body

private val ArmatureProvider.armature: ArmatureProvider
    get() = this

private val ArmatureProvider.animation: ArmatureProvider
    get() = this

/** Plays the animation of that name on the armature shown, forever. */
private fun ArmatureProvider.play(name: String) {
    setActive(true)
    getArmature().getAnimation().play(name)
}

private fun ArmatureProvider.advanceTime(ms: Long) = update(ms)

private fun Car.setSirenEnabled(value: Boolean) = setBeaconVisible(value)

private fun VehicleSymbolBase.setDriver(man: Man) = seatDriver(man)

private fun BikeActor.install() = mount()
