/*
 * Keeps at most one train on the station landscape at a time. A countdown in spawnTimer, driven by
 * onTick, calls spawnTrain. spawnTrain builds a passenger or goods train with the TrainBuilder,
 * places it in the tunnelFront container and starts it. The train's state events then take over:
 * state 3 on a passenger train clears random sprites and spawns pedestrians for it, and state 2
 * frees currentTrain and arms the next countdown. createPreloadTask must run before
 * onAttachComplete, which builds the factory; each tick also clips the locomotive's smoke near the
 * tunnel front.
 */
package app.trains

import debug.DebugFlags
import app.util.DelayRange
import app.layers.RandomUtils
import app.analytics.ErrorReporter
import util.MathUtil
import random.RandomSource
import app.town.train.PassengerTrain
import app.town.train.Train
import app.town.train.TrainLocomotive
import car.ActorStateEvent
import graphics.math.Vec2
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.task.Task2
import rs.lib.mp.gl.actor.ActorEvent
import app.trains.StationLandscape

class TrainSpawner: LandscapePart() {
    /**
     * Set in createPreloadTask and read in onAttachComplete; because it is lateinit, reading it
     * earlier throws.
     */
    private lateinit var trainCollectionPreloadTask: TrainAssetLoadTask
    /**
     * Each spawn method disposes the previous train before replacing it.
     */
    var currentTrain: Train? = null
    private var trainType: String? = null
    /**
     * Built in onAttachComplete; because it is lateinit, any spawn before that throws, including
     * the "q" request in matchesName.
     */
    private lateinit var factory: TrainBuilder
    /**
     * Counts only trains spawned by the countdown in onTick, and each one lengthens the random gap
     * in scheduleNextTrain.
     */
    private var trainCount: Long = 0
    /**
     * Trains are added to this part's container, so its coordinate space is the one used for the
     * smoke clipping test.
     */
    private val tunnelFront = LandscapePart("track", "tunnelFront")

    // in milliseconds
    var spawnTimer: Long = -1
    /**
     * The payload is cast but onTick reads elapsed time from the ticker instead.
     */
    private val tickListener = ObjectEventListener<Any?> { e -> onTick(e as Long)}

    init {
        addChild(tunnelFront)
    }

    private val trainStateListener = TrainStateListener()

    /**
     * Direction 1 starts at the right edge of the view and direction 2 at x = 0, both in view
     * pixels without viewScale.
     */
    private fun getLaneStartX(direction: Int): Float {
        return if (direction==1) {
            view.viewWidth.toFloat()
        } else 0f
    }

    private fun requestGoodsTrain() {
        spawnGoodsTrain()
    }

    fun scheduleNextTrain(delay: Long) {
        // Passing -1 asks for a random gap with 5000 as the lower argument and 1000 * min(60, 30 +
        // trainCount * 5) ms as the upper one. That gives 30000 for the first train and 45000
        // after three, capped at 60000 from the sixth on.
        val t = if (delay==-1L) {
            RandomUtils.interpolateLong(5000, 1000 * MathUtil.minLong(60, 30L + trainCount * 5))
        } else {
            delay
        }
        // Any value other than -1 arms the countdown in onTick; -1 itself leaves it idle.
        spawnTimer = t
    }

    private fun spawnTrain(direction: Int, x: Float, type: String?) {
        currentTrain?.dispose()
        val train: Train =
            when (type) {
                "passenger" -> factory.createTrain()
                "goods" -> {
                    factory.createGoods()
                }
                else -> {
                    // With no type given, about 40% of trains are passenger trains and 60% goods
                    // trains.
                    if (RandomSource.shared.nextDouble() < 0.4) {
                        factory.createTrain()
                    } else {
                        factory.createGoods()
                    }
                }
            }
        train.name = "train"
        train.direction = direction
        // The target is in unscaled layout units: -100 for direction 1 and 1900 otherwise,
        // multiplied by viewScale where it is set.
        val rowTargetX = if (direction==1) -100f else 1900f
        if (train.type=="passenger") {
            train.targetX = rowTargetX * viewScale
        }
        var speed = 200
        if (train.type=="goods") {
            // Goods trains get the stop target only 10% of the time; the rest get no target here
            // and run at 300 instead of 200.
            val w = RandomSource.shared.nextDouble() < 0.1
            if (w) {
                train.targetX = rowTargetX * viewScale
            } else {
                speed = 300
            }
        }
        // The base 200 or 300 is scaled by viewScale and divided by 1000; vx starts equal to it,
        // so the train is already moving when start runs.
        train.speed = speed * viewScale / 1000
        train.vx = train.speed
        train.x = x
        addTrain(train)
        train.start()
    }

    private fun addTrain(train: Train) {
        // Cancels any pending countdown, so a train added directly does not overlap a timer spawn.
        spawnTimer = -1
        train.y = 692 * viewScale
        tunnelFront.container.addChild(train)
        currentTrain = train
        // The dispose listener removes both listeners again; it does not reset currentTrain.
        train.onDisposed.add(TrainDisposeListener(train, this))
        train.stateEvents.add(trainStateListener)
        trainType = train.type
    }

    private fun handleArrivedTrain(train: Train) {
        // The landscape is cast to StationLandscape, so any other landscape type throws here.
        val u = (landscape as StationLandscape).welriVex
        if (train.type == "passenger") {
            val passengerTrain = train as PassengerTrain
            u.disposeRandomSprites()
            u.spawnPedestriansForTrain(passengerTrain)

        }
    }

    /**
     * Creates and keeps the asset load task; its spriteTree must be non-null by onAttachComplete
     * or that method throws IllegalStateException.
     */
    override fun createPreloadTask(): Task2 {
        trainCollectionPreloadTask = TrainAssetLoadTask(landscape)
        return trainCollectionPreloadTask
    }

    override fun onDetach() {
        // Unsubscribing first keeps onTick from running against the disposed train.
        context2.engine.ticker.tickSignal.remove(tickListener)
        currentTrain?.dispose()
        currentTrain = null
    }

    override fun matchesName(name: String?): Boolean {
        // The name "q" requests a goods train and reports a match; every other name returns false.
        if (name == "q") {
            requestGoodsTrain()
            return true
        }
        return false
    }

    /**
     * In debug mode an existing train is replaced by a fresh random one. Otherwise a halted train
     * is restarted with a stationaryDuration of 4000 ms, and a moving train is left alone.
     */
    fun ensureTrain() {
        val direction = if (RandomSource.shared.nextDouble() < 0.5) 1 else 2
        val x = getLaneStartX(direction)
        var train = currentTrain
        if (train != null) {
            if (DebugFlags.enabled) {
                train.dispose()
                spawnTrain(direction, x, null)
            } else {
                if (train.isHalted()) {
                    train.start()
                    train.stationaryDuration = 4000L
                }
            }
        } else {
            spawnTrain(direction, x, null)
        }
    }

    fun spawnGoodsTrain() {
        currentTrain?.dispose()
        val train = factory.createGoods()
        train.name = "train"
        train.targetX = -160 * viewScale
        train.speed = 20 * viewScale / 1000
        train.vx = train.speed
        // NaN replaces the target set above, so this slow train (speed 20) has no stop target; it
        // starts at 500 scaled units heading in direction 1.
        train.targetX = Float.NaN
        train.direction = 1
        train.x = 500 * viewScale
        addTrain(train)
        train.start()
    }

    fun spawnPassengerTrain() {
        // Does nothing unless debug flags are on.
        if (!DebugFlags.enabled) return
        currentTrain?.dispose()
        val direction = if (RandomSource.shared.nextDouble() < 0.5) 1 else 2
        val x = getLaneStartX(direction)
        spawnTrain(direction, x, "passenger")
    }

    fun spawnExitTrain() {
        currentTrain?.dispose()
        // Builds a passenger train standing at 850 scaled units with vx 0 and no wait times, aimed
        // at 1900 scaled; it is added but start is not called here.
        val train = factory.createTrain()
        train.direction = 2
        train.targetX = (if (train.direction==1) -100f else 1900f) * viewScale
        train.speed = 400 * viewScale / 1000
        train.vx = 0f
        train.stopWaitTime = 0
        train.startWaitTime = 0
        train.x = 850 * viewScale

        addTrain(train)
    }

    override fun onAttachComplete() {
        val u = (landscape as StationLandscape).welriVex
        factory = TrainBuilder(
            view,
            trainCollectionPreloadTask.spriteTree ?: throw IllegalStateException("Required value was null."),
            trainCollectionPreloadTask.armatureFactoryCollection,
            u.menController.manFactory,
            u.menController.densityController
            )
        context2.engine.ticker.tickSignal.add(tickListener)
        // About one attach in five starts with a train already placed at a random unscaled x
        // between -200 and 1800. Otherwise the first countdown is a Gaussian draw times 20000 ms.
        if (RandomSource.shared.nextDouble() < 0.2) {
            spawnTrain(
                (if (RandomSource.shared.nextDouble() < 0.5) 1 else 2),
                RandomUtils.randomFloat(-200f, 1800f),
                null
            )
        } else {
            // A negative draw leaves spawnTimer below zero, so the first tick spawns at once. The
            // exception is exactly -1, which leaves the countdown idle.
            scheduleNextTrain((RandomUtils.nextGaussian() * 20 * 1000).toLong())
        }
    }

    private fun onTick(dt: Long) {
        // Despite its name, this is the ticker's elapsed time in milliseconds, the same unit as
        // spawnTimer.
        val dtSeconds = context2.engine.ticker.elapsedMs
        if (spawnTimer != -1L) {
            spawnTimer -= dtSeconds
            if (spawnTimer < 0) {
                spawnTimer = -1
                val cur = currentTrain
                if (cur == null) {
                    val direction = if (RandomSource.shared.nextDouble() < 0.5) 1 else 2
                    // The train starts 1500 scaled units beyond the edge it enters from, so it
                    // drives in from off screen.
                    spawnTrain(direction, if (direction==1) view.viewWidth + 1500 * viewScale else -1500 * viewScale, null)
                    trainCount++
                } else {
                    // If a train is still present when the countdown expires, it is reported,
                    // nothing is spawned and the countdown stays idle.
                    ErrorReporter.report(IllegalStateException("currentTrain is not null"))
                }
            }
        }
        var loc = currentTrain?.getLocomotive()
        if (loc is TrainLocomotive) {
            val smokePuff = loc.smokePuff
            val smokeView = smokePuff.displayObject

            // Converts a point from this part's coordinates into the smoke view's local space and
            // returns its x.
            fun getTunnelX(t: Vec2): Float {
                container.localToGlobal(t, t)
                smokeView.globalToLocal(t, t)
                return t.values[0]
            }
            // These two points mark the tunnel span from x 0 to 290 scaled in this part's space;
            // only their x values are used.
            val startX = getTunnelX(Vec2(0f, 526f * viewScale))
            val endX = getTunnelX(Vec2(290f * viewScale, 0f))
            // clip the smoke while the train passes through the tunnel
            smokePuff.clipRange = null
            // The clip is cleared every tick and set again only while the smoke origin lies left
            // of 290 scaled units in tunnelFront's space.
            smokePuff.clipOffset = Float.NaN
            val smokePos = Vec2(0f, 0f)
            smokePuff.localToGlobal(smokePos, smokePos)
            tunnelFront.container.globalToLocal(smokePos, smokePos)
            val smokeX = smokePos.values[0]
            if (smokeX < 290 * viewScale) {
                smokePuff.clipRange = DelayRange(startX, endX)
            }

        }
    }

    inner class TrainStateListener: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            handleTrainState(e as ActorEvent)
        }

        fun handleTrainState(e: ActorEvent) {

            val ev = e as ActorStateEvent
            val train = ev.actor as Train
            print("train state change, state=" + train.state)
            // State 3 is handled as an arrival. State 2 frees currentTrain and schedules the next
            // train with a random gap; other states are only printed.
            if (ev.state == 3) {
                handleArrivedTrain(train)
            } else if (ev.state == 2) {
                currentTrain = null
                scheduleNextTrain(-1)
            }
        }
    }
    /**
     * Holds the train and its spawner so that, on disposal, it can detach itself and the spawner's
     * state listener from that train.
     */
    class TrainDisposeListener(val train: Train, val spawner: TrainSpawner): ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            handleTrainDisposed(e as ActorEvent)
        }

        fun handleTrainDisposed(e: ActorEvent) {
            val train = train
            train.onDisposed.remove(this)
            train.stateEvents.remove(spawner.trainStateListener)
        }
    }

}
