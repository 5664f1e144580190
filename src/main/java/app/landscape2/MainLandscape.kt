/*
 * Assembles the seaside landscape. doInit creates and configures a view, attaches one items layer,
 * and fills it with mountains, front and back land, a village, the sea, a seagull spawner, an
 * airplane spawner, balloons, a pumpkin actor and, when enabled, a PelsaLix layer. The Sea
 * instance is exposed as model. A SoundController is created last, follows the play state through
 * doPlayChange, and is disposed in doDispose before the base cleanup runs.
 */
package app.landscape2

import app.util.DelayRange
import app.landscape.actors.PumpkinActor
import app.landscape.balloon.BalloonController
import app.landscape.items.BirdSpawner
import app.landscape.items.ItemsLayer
import app.seasons.ClimateMaps
import landscape.airplane.AirplaneSpawner
import landscape2.Landscape
import landscape2.LandscapeView
import seaside.objects.Sea
import app.scene.village.VillageScreen

class MainLandscape : Landscape() {
    init { hasOwnTree = true }

    override fun doDispose() {
        // doInit must have run first, because reading the lateinit soundController before it is
        // assigned throws.
        soundController.dispose()

        super.doDispose()
    }

    override fun doInit() {
        trackId = ClimateMaps.alternateClimate
        val view = LandscapeView(this)

        view.setZoomOffset(1f)
        view.setZoomDistance(200f)
        view.setDensity(1f)
        setView(view)
        val layer = ItemsLayer()
        layer.setup(this, 2)
        view.landscapeContainer.addChild(layer)


        layer.addChild(MountainsLayer())
        layer.addChild(FrontLandLayer())
        val backLand = BackLandLayer()
        backLand.setScale5(300f)
        layer.addChild(backLand)

        val village = VillageScreen()
        village.setScale5(500f)
        layer.addChild(village)

        val seaLandscape = Sea()
        layer.addChild(seaLandscape)
        // model is lateinit, so reading it before this assignment throws.
        model = seaLandscape

        val spawner = BirdSpawner(300f, "birds", "sea_mc")
        spawner.birdName = "seagull"
        layer.addChild(spawner)
        spawner.setSpeedX(20f)

        val airplaneSpawner = AirplaneSpawner()
        airplaneSpawner.spawnYRange = DelayRange(400f, 310f)
        airplaneSpawner.planeDistanceRange = DelayRange(1000f, 2500f)
        airplaneSpawner.planeSpeed = 1000f
        airplaneSpawner.planeSpeedFactor = .2f
        airplaneSpawner.planeColor = 0xffffff
        layer.addChild(airplaneSpawner)

        val balloons = BalloonController("balloons", "backLand_mc")
        // The offset grows with the view scale, so viewScale 2 gives an offset of 830.
        balloons.setXOffset(view.viewScale * 415f)
        layer.addChild(balloons)

        val actor = PumpkinActor(200f)
        actor.relX = 677f
        actor.relY = 503f
        actor.scaleJitter = .1f
        actor.baseScale = .75f

        layer.addChild(actor)

        // A null pelsaLix yields null, which is not true, so the layer is added only when the
        // context exists and is enabled.
        if (context.pelsaLix?.isEnabled == true) {
            layer.addChild(PelsaLixLayer())
        }
        // The controller takes the current isPlay state before start subscribes it to landscape
        // changes and runs its first update.
        val sc = SoundController(context)
        sc.setPlay(isPlay)
        soundController = sc
        sc.start()
    }

    override fun doPlayChange(play: Boolean) {
        soundController.setPlay(play)
    }


    companion object {}

    /**
     * Holds the Sea created in doInit.
     */
    lateinit var model: Sea
    private lateinit var soundController: SoundController
}
