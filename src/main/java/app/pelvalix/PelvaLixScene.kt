/*
 * Builds a landscape scene whose doInit creates a LandscapeView with a curve hit tester and an
 * ItemsLayer root, then appends scenery, animated spawners and actors to that root in a fixed
 * order, adding one optional layer only when the context's model enables it. A WindModel and a
 * BrookSoundController are created in doInit and shared: the sound controller is built with that
 * wind model, and doPlayChange switches both with the play flag. doDispose releases both, so it
 * relies on doInit having run first, because both properties are lateinit. Private extension
 * properties at the end map alias names onto fields of WalkingHorsesPart and AirplaneSpawner.
 */
package app.pelvalix

import app.landscape.actors.PumpkinActor
import app.landscape.balloon.BalloonController
import app.util.DelayRange
import app.foreground.BrookSoundController
import app.scenery2.PelsaLixLayer
import app.foreground.ForegroundLayer
import app.foreground.WaterLayer
import graphics.math.Vec2
import app.landscape.items.BirdSpawner
import app.landscape.items.ItemsLayer
import app.landscape.items.GroundImageItem
import app.landscape.items.SeasonalGroundPart
import items.SnowmanPart
import landscape2.CurveHitTester
import landscape2.Landscape
import landscape2.LandscapePart
import landscape2.LandscapeView
import layers.LayerPart
import app.landscape.pine.PineLandscape
import app.scenery.Mountains
import landscape.airplane.AirplaneSpawner
import app.cyvimex.HorseArea
import app.cyvimex.WalkingHorsesPart
import app.wind.WindModel

class PelvaLixScene : Landscape() {
    /**
     * Set in the initializer, so the flag already holds before doInit or any other method of the
     * scene runs.
     */
    init { hasOwnTree = true }

    /**
     * Assigned only in doInit; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var pine: PineLandscape
    /**
     * Only the scene can replace it, and only doInit does. doPlayChange and doDispose read it
     * without a check.
     */
    lateinit var windModel: WindModel
        private set
    /**
     * Created at the very end of doInit, because its constructor needs windModel to exist already.
     */
    private lateinit var soundController: BrookSoundController

    companion object Factory

    /**
     * Builds a single WalkingHorsesPart with one area running from x 500 to 825 at startY 0,
     * flipped but not mirrored. doInit calls it after the snowman is added, so this part comes
     * after the snowman among root's children.
     */
    private fun addPelvaLixBackground(parent: LandscapePart) {
        val part = WalkingHorsesPart("horse_mc", "bridge_mc")

        val myAreas = ArrayList<HorseArea>()
        val area = HorseArea()
        area.isFlipped = true
        area.isMirrored = false
        area.startY = 0f
        area.minX = 500f
        area.maxX = 825f
        myAreas.add(area)

        part.areas = myAreas
        part.pseudoZ = 600f
        part.setScale5(600f)
        part.zoom = 1.2f
        parent.addChild(part)
    }

    /**
     * The wind model is disposed and the sound deactivated before super.doDispose, so the scene's
     * own resources are released before the parent's disposal runs.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.deactivate()
        super.doDispose()
    }

    override fun doInit() {
        val lv = LandscapeView(this)
        lv.setZoomDistance(200f)
        lv.setDensity(1f)
        setView(lv)

        // The nine points are sorted by x from 0 to 960. For example, from (105, 745) to (230,
        // 680) the curve's y drops by 65.
        val hitTester = CurveHitTester(arrayOf(
            Vec2(0f, 745f),
            Vec2(105f, 745f),
            Vec2(230f, 680f),
            Vec2(320f, 680f),
            Vec2(480f, 760f),
            Vec2(630f, 730f),
            Vec2(710f, 740f),
            Vec2(770f, 690f),
            Vec2(960f, 726f)
        ))
        lv.setHitTester(hitTester)

        val root = ItemsLayer()
        root.setup(this, 2)
        lv.landscapeContainer.addChild(root)

        val wind = WindModel()
        wind.setContext(context)
        // The wind starts enabled only if the scene is already in play; doPlayChange keeps it in
        // step afterwards.
        wind.isEnabled = isPlay
        this.windModel = wind


        val foreground = ForegroundLayer()
        root.addChild(foreground)

        val mountains = Mountains()
        root.addChild(mountains)

        val horses = LayerPart()
        horses.setScale5(400f)
        root.addChild(horses)

        val gate = SeasonalGroundPart("gate_mc", 800f)
        root.addChild(gate)

        val pine = PineLandscape()
        pine.setScale5(400f)
        root.addChild(pine)
        this.pine = pine

        val farForest = SeasonalGroundPart("farForest_mc", 800f)
        farForest.setScale5(600f)
        // winterOnly is set on the four far parts and centerGround; the other seasonal parts keep
        // their default.
        farForest.winterOnly = true
        root.addChild(farForest)

        val farLeftForest= SeasonalGroundPart("farLeftForest_mc", 800f)
        farLeftForest.setScale5(600f)
        farLeftForest.winterOnly = true
        root.addChild(farLeftForest)

        val farField = SeasonalGroundPart("farField_mc", 800f)
        farField.setScale5(600f)
        farField.winterOnly = true
        root.addChild(farField)

        val farRightForest = SeasonalGroundPart("farRightForest_mc", 800f)
        farRightForest.setScale5(600f)
        farRightForest.winterOnly = true
        root.addChild(farRightForest)

        val centerGround = SeasonalGroundPart("centerGround_mc", 600f)
        centerGround.setScale5(600f)
        centerGround.winterOnly = true
        root.addChild(centerGround)

        val smallTrees = SeasonalGroundPart("smallTrees_mc", 600f)
        smallTrees.setScale5(400f)
        root.addChild(smallTrees)

        val pagoda = SeasonalGroundPart("pagoda_mc", 600f)
        pagoda.setScale5(400f)
        root.addChild(pagoda)

        // The one value 400 serves as both the constructor's second argument and the scale for the
        // five water-side parts below.
        val all = 400f
        val bridgeReflection = SeasonalGroundPart("bridgeReflection_mc", all)
        bridgeReflection.setScale5(all)
        root.addChild(bridgeReflection)
        val leftWaterStones = SeasonalGroundPart("leftWaterStones_mc", all)
        leftWaterStones.setScale5(all)
        root.addChild(leftWaterStones)
        val rightWaterStones = SeasonalGroundPart("rightWaterStones_mc", all)
        rightWaterStones.setScale5(all)
        root.addChild(rightWaterStones)
        val piles = SeasonalGroundPart("piles_mc", all)
        piles.setScale5(all)
        root.addChild(piles)
        val bridge = SeasonalGroundPart("bridge_mc", all)
        bridge.setScale5(all)
        root.addChild(bridge)

        val water = WaterLayer()
        water.setScale5(400f)
        root.addChild(water)

        val rightGround = GroundImageItem("rightGround_mc", 400f, 600f)
        rightGround.setScale5(400f)
        rightGround.winter = true
        root.addChild(rightGround)

        val birds = BirdSpawner(300f, "birds_mc", "bridge_mc")
        birds.setScale5(600f)
        root.addChild(birds)
        birds.setSpeedX(150f)

        // The two range assignments below go through this file's private extension properties,
        // which write spawnYRange and planeDistanceRange.
        val birdSpawner = AirplaneSpawner()
        // Both ranges are passed as min and max pairs: the planes fly at heights 400–700, at
        // distances 1000–2500.
        birdSpawner.delayRange = DelayRange(400f, 700f)
        birdSpawner.respawnRange = DelayRange(1000f, 2500f)
        root.addChild(birdSpawner)

        val balloonLayer = BalloonController("balloons", "farForest_mc")
        // This is computed once at init from the view scale set up above, so later changes to the
        // view scale do not move the balloons. For example, a view scale of 0.5 gives an altitude
        // of 412.5.
        val farForest2 = 825f * lv.getViewScale()
        balloonLayer.setAltitude(farForest2)
        root.addChild(balloonLayer)

        val snowman = SnowmanPart("snowman")
        snowman.setOffsetX(940f)
        snowman.setOffsetY(826f)
        snowman.scaleFactor = 0.9f
        snowman.setScale5(600f)
        root.addChild(snowman)

        addPelvaLixBackground(root)

        val pumpkin = PumpkinActor(260f)
        pumpkin.relX = 920f
        pumpkin.relY = 930f
        pumpkin.scaleJitter = 0.1f
        pumpkin.baseScale = 1f
        root.addChild(pumpkin)

        // Checked only here, so the layer's presence is fixed for the life of the scene.
        if (context.pelsaLixModel.isEnabled) {
            root.addChild(PelsaLixLayer())
        }

        soundController = BrookSoundController(context, windModel)
        // isPlay is set before activate so the controller starts in the current play state.
        soundController.isPlay = isPlay
        soundController.activate()
    }

    /**
     * Both receivers are lateinit, so this assumes doInit has already run.
     */
    override fun doPlayChange(value: Boolean) {
        windModel.isEnabled = value
        soundController.isPlay = value
    }
}

/** The horses' zoom is the part's base scale (1 unless set), which each horse's scale starts from. */
private var WalkingHorsesPart.zoom: Float
    get() = baseScale
    set(value) {
        baseScale = value
    }

/** The planes' heights (before the view scale): the airplane spawner's y range. */
private var AirplaneSpawner.delayRange: DelayRange
    get() = spawnYRange
    set(value) {
        // delayRange and spawnYRange are one field, so a read of either returns the last value
        // written through either.
        spawnYRange = value
    }

/** The planes' distances in meters. */
private var AirplaneSpawner.respawnRange: DelayRange
    get() = planeDistanceRange
    set(value) {
        planeDistanceRange = value
    }
