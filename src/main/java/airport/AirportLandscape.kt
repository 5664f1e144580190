/*
 * Builds the airport scene and owns its ambient sound. doInit sets up the view and a curve hit
 * tester, then adds every part to one ItemsLayer in a fixed order: ground, trees, signs, beacons,
 * lanterns, poles, wind sock, desk, scenery, runway scene, birds and pumpkin, plus an EggBeacon
 * when the egg model is enabled. The runway scene stored in runaway is the shared link used by
 * track selection, screenshots and getRunaway, so these only work after doInit. The sound
 * controller is created last; play changes are forwarded to it, and it is disposed before the base
 * class.
 */
package airport

import airplane.AirportScene
import airportdesk.AirportItem
import graphics.math.Vec2
import kotlin.math.PI
import landscape2.CurveHitTester
import landscape2.Landscape
import landscape2.LandscapeView
import app.landscape.items.BirdSpawner
import app.landscape.items.GroundImageItem
import app.landscape.items.ItemsLayer
import app.landscape.items.SeasonalGroundPart
import app.landscape.actors.PumpkinActor
import scenery.SceneryItem

/**
 * Landscape for the airport. doInit must run before any other member, because runaway and
 * soundController are lateinit.
 */
class AirportLandscape : Landscape() {
    init { hasOwnTree = true }

    /**
     * Set in doInit and read by onTrackSelected, captureShot and getRunaway.
     */
    lateinit var runaway: AirportScene
    private lateinit var soundController: AmbientSoundController

    override fun doDispose() {
        // Releases the sound context and unregisters its change listener before the base class
        // tears the landscape down.
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        view.setDensity(1.2625f)
        view.setZoomDistance(200f)
        setView(view)
        // The hit tester receives twenty points in the view's coordinates.
        var hitTester = CurveHitTester(arrayOf(
            Vec2(0f, 240f), Vec2(150f, 240f),
            Vec2(150f, 320f), Vec2(225f, 320f),
            Vec2(225f, 180f), Vec2(328f, 180f),
            Vec2(328f, 290f), Vec2(390f, 290f),
            Vec2(460f, 300f), Vec2(460f, 340f),
            Vec2(520f, 340f), Vec2(520f, 260f),
            Vec2(640f, 260f), Vec2(640f, 330f),
            Vec2(690f, 330f), Vec2(690f, 230f),
            Vec2(757f, 230f), Vec2(757f, 360f),
            Vec2(757f, 370f), Vec2(960f, 370f)
        ))
        view.setHitTester(hitTester)

        //add display objects

        /**
         * landscape order layer
         */
        var layer = ItemsLayer().apply {
            // Binds the layer to this landscape. The second argument is 2.
            setup(this@AirportLandscape, 2)
        }
        view.landscapeContainer.addChild2(layer)

        val ground = GroundImageItem("ground_mc", 10f, 250f)
        ground.winter = true
        layer.addChild2(ground)
        ground.setScale5(200f)

        val trees = SeasonalGroundPart("trees_mc", 400f)
        trees.setScale5(200f * 2)
        layer.addChild2(trees)

        val signs = SignGroup()
        signs.setScale5(200f)
        layer.addChild2(signs)

        val beacons = BeaconGroup()
        beacons.setScale5(200f)
        layer.addChild2(beacons)

        val lanterns = LanternGroup()
        lanterns.setScale5(250f)
        layer.addChild2(lanterns)

        val poles = PoleGroup()
        poles.setScale5(250f)
        layer.addChild2(poles)

        val windSock = WindSock()
        windSock.setScale5(200f)
        layer.addChild2(windSock)

        val desk = AirportItem()
        layer.addChild2(desk)

        val scenery = SceneryItem()
        scenery.setScale5(280f)
        layer.addChild2(scenery)

        // The local variable shadows the property, so the explicit this.runaway assignment is what
        // makes the scene reachable from the other methods.
        var runaway = AirportScene()
        this.runaway = runaway
        runaway.setScale5(250f)
        layer.addChild2(runaway)

        val birds = BirdSpawner(300f, "birds", "ground_mc")
        birds.setScale5(300f)
        layer.addChild2(birds)
        birds.setSpeedX(1000f)

        val pumpkin = PumpkinActor(200f)
        pumpkin.relX = 540f
        pumpkin.relY = 500f
        pumpkin.scaleJitter = 0.1f
        pumpkin.baseScale = 0.8f
        layer.addChild2(pumpkin)

        // add egg to beacon
        if (context.pelsaLixModel.isEnabled) {
            layer.addChild2(EggBeacon())
        }

        soundController = AmbientSoundController(context)
        // Starts muted or unmuted to match the current play state; later changes arrive through
        // doPlayChange.
        soundController.setPlay(isPlay())
        soundController.start()
    }

    override fun doPlayChange(isPlay: Boolean) {
        soundController.setPlay(isPlay)
    }

    override fun onTrackSelected(trackId: String) {
        // trackId is not read: any selection triggers a take-off.
        runaway.planesLayer.triggerTakeOff()
    }

    /**
     * Builds a staged plane for a screenshot. shotId is not read, and callback runs synchronously
     * once the plane is placed.
     */
    override fun captureShot(shotId: String, callback: () -> Unit) {
        val planesPart = runaway.planesLayer
        // Creates a plane with the "elParaguas" skin in the take-off layer and starts it.
        val paraglider = planesPart.createPlaneWithSkin(planesPart.takeOffLayer, "elParaguas")
        paraglider.start()
        paraglider.actor.setFlipX(true)
        paraglider.refreshLights()
        val actor = paraglider.actor
        actor.setName("screenshot-plane")
        val scale = requireView().getViewScale();
        // Centres the plane horizontally, offset by 50 units of view scale, and places it above
        // the top edge. Example: view width 1000 and scale 2 give x = 600 and y = -400.
        actor.setWorldX(requireView().getViewWidth() / 2 + 50 * scale)
        actor.setWorldY(-200 * scale)
        // PI / 18 tilts the plane by 10 degrees; scaleX of -1 mirrors it.
        actor.setRotation((PI / 18).toFloat())
        actor.setScaleX(-1f)
        // Shows the topLight_mc child at half opacity.
        val shadow = actor.container.getChildByName("topLight_mc")
        shadow.setVisible(true)
        shadow.setAlpha(0.5f)
        callback.invoke()
    }

    fun getRunaway() = runaway.planesLayer

    companion object {
    }
}
