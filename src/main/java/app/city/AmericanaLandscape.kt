package app.city

import app.bike.BikeActor
import app.town.dog.Dog
import app.houseline.HouseLine
import landscape2.Landscape
import landscape2.LandscapePart
import landscape2.LandscapeView
import landscape.airplane.AirplaneSpawner
import app.landscape.balloon.BalloonController
import app.landscape.items.BirdSpawner
import app.landscape.items.GroundImageItem
import app.landscape.items.ItemsLayer as ItemsPart
import app.landscape.items.SnowmanLandscape
import app.landscape.newyear.NewyearTreePart
import app.util.DelayRange
import util.DirectionUtil
import app.vehicles.HarleySymbol
import app.trains.WelriVex
import areas.WinterStreetScene
import app.scene.Car
import app.wind.WindModel
import rs.lib.mp.pixi.DisplayObjectContainer
import app.town.CarStreet
import app.scene.FordCrownSymbol
import app.scene.MustangSymbol
import app.scene.PobedaSymbol
import app.scene.SchoolBusSymbol
import app.scene.TaxiSymbol
import cat2.Cat
import cat2.CatBody
import app.creature.CreatureFactory
import app.creature.Man
import yo.nativeland.shared.town.man.ManStyles
import app.galvira.Street
import app.galvira.StreetLocation
import app.galvira.VehicleFactory

class AmericanaLandscape : Landscape() {
    private lateinit var windModel: WindModel
    private lateinit var soundController: WindSoundController

    lateinit var balloonsPart: BalloonController

    lateinit var houseLine1: WinterStreetScene

    lateinit var houseLine2: HouseLine

    lateinit var welriVex: WelriVex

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
        val itemsPart = ItemsPart()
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
        val line = HouseLine("secondLine")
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
        welriVex = WelriVex("welriVex")
        welriVex.setScale5(STREET_LIFE_SCALE_5)
        itemsPart.addChild2(welriVex)
        // Requires streets[1] to be a Street; the cast fails otherwise.
        houseLine1 = WinterStreetScene(
            welriVex,
            welriVex.streets[1] as Street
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
        // Needs streets[0] to be a CarStreet with at least two lanes, since lanes[0] and lanes[1]
        // are used.
        val street = this.welriVex.streets[0] as CarStreet
        val locations = street.lanes ?: throw IllegalStateException("Required value was null.")
        val k = view.viewScale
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
        character.style = ManStyles.RIDER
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
        val c = (welriVex.streets[0] as CarStreet).lanes
            ?: throw IllegalStateException("Required value was null.")
        val k = view.viewScale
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
}
