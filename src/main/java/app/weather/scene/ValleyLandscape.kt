/*
 * Builds the valley scene. doInit creates the view and a single items layer, then adds seasonal
 * ground parts, custom parts, spawners and actors to that layer in a fixed sequence, each with its
 * own setScale5 value. The class also owns the wind model and the valley sound controller; both
 * are created in doInit and start from the current play state. doPlayChange keeps them in step
 * with play, and doDispose releases them before the base dispose.
 */
package app.weather.scene

import landscape.airplane.AirplaneSpawner
import app.landscape.balloon.BalloonController
import app.landscape.items.BirdSpawner
import app.landscape.items.ItemsLayer
import app.landscape.items.SeasonalGroundPart
import app.landscape.items.SnowmanLandscape
import landscape2.Landscape
import landscape2.LandscapePart
import landscape2.LandscapeView
import app.util.DelayRange
import app.landscape.actors.PumpkinActor
import app.wind.WindModel
import yo.lib.sound.ValleySoundController

class ValleyLandscape : Landscape() {
    init { hasOwnTree = true }

    companion object {
    }

    /**
     * Instantiates the main entities.
     */
    override fun doInit() {
        val view = LandscapeView(this)
        view.setZoomDistance(1200f)
        this.setView(view)
        val root = ItemsLayer()
        root.attach(this, 2)
        view.landscapeContainer.addChild2(root)
        // The wind model is created before any part is added, because FirForest reads it through
        // this landscape when it attaches.
        this.windModel = WindModel().apply { setContext(this@ValleyLandscape.context) }
        this.windModel.setEnabled(isPlay)
        // One variable is reused for each new part; the cast is needed because its declared type
        // is LandscapePart.
        var part: LandscapePart = SeasonalGroundPart("front", 50f)
        (part as SeasonalGroundPart).winterOnly = true
        part.setScale5(1000f)
        root.addChild2(part)

        part = FirForest().apply { setScale5(1000f) }
        root.addChild2(part)

        part = SeasonalGroundPart("stump", 50f)
        part.winterOnly = true
        part.setScale5(1000f)
        root.addChild2(part)

        part = SeasonalGroundPart("hillLeft", 400f)
        part.winterOnly = true
        part.setScale5(1200f)
        root.addChild2(part)

        part = SeasonalGroundPart("haystack1", 300f)
        root.addChild2(part)
        part.setScale5(1200f)

        part = SeasonalGroundPart("haystack2", 300f)
        root.addChild2(part)
        part.setScale5(1200f)

        part = SeasonalGroundPart("fence", 250f)
        root.addChild2(part)
        part.setScale5(1200f)

        part = SheepFarm()
        root.addChild2(part)
        part.setScale5(1500f)

        part = SeasonalGroundPart("barn", 350f)
        root.addChild2(part)
        part.setScale5(1200f)

        val windMillStream = RotatingWheelScene("windMill", 350f)
        root.addChild2(windMillStream)
        windMillStream.setScale5(1200f)

        part = SeasonalGroundPart("bridge", 1500f)
        part.winterOnly = true
        root.addChild2(part)
        part.setScale5(1200f)

        part = SeasonalGroundPart("bridgeShadow", 1500f)
        // The shadow's alpha is overridden to 0.5, and it uses the same 1500 value as the bridge.
        part.setAlphaOverride(0.5f)
        part.winterOnly = true
        root.addChild2(part)
        part.setScale5(1200f)

        part = River()
        root.addChild2(part)
        part.setScale5(1200f)

        part = SeasonalGroundPart("riverBushRight", 300f)
        part.winterOnly = true
        part.setScale5(1200f)
        root.addChild2(part)

        part = SeasonalGroundPart("riverBushLeft", 1000f)
        part.winterOnly = true
        part.setScale5(1200f)
        root.addChild2(part)

        val birdSpawner = BirdSpawner(400f, "birds", "hillLeft")
        root.addChild2(birdSpawner)
        birdSpawner.setScale5(1500f)
        // The bird spawner also gets an x speed of 500 after its scale is set.
        birdSpawner.setSpeedX(500f)

        part = SeasonalGroundPart("villageHill", 1500f)
        part.winterOnly = true
        part.setScale5(1500f)
        root.addChild2(part)

        // Village and SheepFarm are custom parts, while most of the others are
        // SeasonalGroundParts, many of them flagged winterOnly.
        part = Village("village")
        part.setScale5(1500f)
        root.addChild2(part)

        part = SeasonalGroundPart("woodland", 2000f)
        part.winterOnly = true
        part.setScale5(1500f)
        root.addChild2(part)

        part = SeasonalGroundPart("hillRight", 1000f)
        part.winterOnly = true
        part.setScale5(1200f)
        root.addChild2(part)

        part = SeasonalGroundPart("hillRightFrontForest", 1000f)
        part.winterOnly = true
        part.setScale5(1200f)
        root.addChild2(part)

        part = SeasonalGroundPart("hillRightBackForest", 1800f)
        part.winterOnly = true
        part.setScale5(1200f)
        root.addChild2(part)

        part = FirLine()
        part.setScale5(1200f)
        root.addChild2(part)

        part = SnowmanLandscape("snowman")
        // The snowman is placed by explicit offsets of 380 and 510.
        part.setOffsetX(380f)
        part.setOffsetY(510f)
        part.setScale5(1000f)
        root.addChild2(part)

        val airplanesSpawner = AirplaneSpawner()
        // Plane speed is 1000 with a factor of 0.1; spawn heights span -40 to 380 and distances
        // span 350 to 1100.
        airplanesSpawner.planeSpeed = 1000f
        airplanesSpawner.planeSpeedFactor = 0.1f
        airplanesSpawner.spawnYRange = DelayRange(-40f, 380f)
        airplanesSpawner.planeDistanceRange = DelayRange(350f, 1100f)
        root.addChild2(airplanesSpawner)

        val balloonController = BalloonController("balloons", "hillRight")
        // BalloonSpeed supplies the spawn x positions, and the x offset is 450 in view scale, so
        // 900 at scale 2.
        balloonController.spawnPointProvider = BalloonSpeed(balloonController, view)
        balloonController.setXOffset(view.viewScale * 450f)
        balloonController.setScale5(1500f)
        root.addChild2(balloonController)

        val mountainRow2 = MountainRow()
        root.addChild2(mountainRow2)
        mountainRow2.setScale5(2000f)

        val pumpkin = PumpkinActor(-50f)
        pumpkin.setScale5(1000f)
        // The pumpkin sits at relative position 312, 508, with a scale jitter of 0.1 around a base
        // scale of 1.
        pumpkin.relX = 312f
        pumpkin.relY = 508f
        pumpkin.scaleJitter = 0.1f
        pumpkin.baseScale = 1f
        root.addChild2(pumpkin)
        // PelsaLix is added only when the egg hunt is enabled, because it reads the egg model and
        // egg 5 on attach.
        if (context.pelsaLix.isEnabled) {
            root.addChild2(PelsaLix())
        }
        // The sound controller reads the same wind model and starts in the current play state.
        soundController = ValleySoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    override fun doDispose() {
        // Both fields are lateinit and set in doInit, so disposing before init would throw.
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doPlayChange(play: Boolean) {
        // Keeps wind and sound matched to the play state, as doInit did when it created them.
        windModel.setEnabled(play)
        soundController.setPlay(play)
    }

    lateinit var windModel: WindModel
        /**
         * The getter is public so parts such as FirForest can reach the wind model, but only this
         * class assigns it.
         */
        private set
    private lateinit var soundController: ValleySoundController
}
