/*
 * Runs a street scene: its road network, named locations, benches, actors and the controllers that
 * spawn and move them. A subclass calls initRoadNetwork to scale the roads to view units, number
 * them and link streets to avenues. onAttachComplete builds the controllers and hooks stage
 * touches that push nearby men away. addActor and removeActor keep myActors, the container's
 * children and the men and car controllers in step, and an actor's disposal removes it through
 * actorRemovedListener. onDetach raises the detach event, clears the actors and stops the
 * controllers. onDispose then empties the registries.
 */
package app.galvira

import app.cafe.CafeManager
import app.creature.Man
import app.flags.StreetArea
import app.scene.Car
import app.scene.RoadSegment
import app.skeleton.ArmatureFactory
import app.skeleton.ArmatureFactoryCollection
import app.moment.MomentModel
import landscape2.Landscape
import landscape4.UpdateDelta
import graphics.math.Vec2
import app.creature3.CreatureContext
import brivefen.BriveFenContext
import debug.DebugFlags
import util.Interpolation
import landscape2.LandscapePart
import landscape.TrafficSignals
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.ZOrderSorter.sortByZ
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.SpriteTree
import kotlin.random.Random
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import bench.Bench
import app.galvira.SeatedBench

abstract class WelriVex(name: String) : LandscapePart(name) {
    /**
     * Replaced with a new BriveFenContext on every onAttachComplete.
     */
    lateinit var creatureContext: CreatureContext
    lateinit var roads: List<StreetBase>
    lateinit var intersections: List<StreetLink>
    /**
     * Positions in roads of the streets that are not RoadSegments, filled by initRoadNetwork.
     */
    lateinit var manStreetIndices: MutableList<Int>
    /**
     * Positions in roads of the RoadSegment streets.
     */
    lateinit var carStreetIndices: MutableList<Int>
    var caffeteria: CafeManager? = null
    @JvmField
    var initialized2 = false
    @JvmField
    var cachedContext: ArmatureFactory? = null
    lateinit var actorsSpriteTree: SpriteTree
    /** The armature factories of the loaded actors (gentleman, woman, boy, girl, cat, dog). */
    var armatureFactories: ArmatureFactoryCollection? = null
    /** A man whose steps are printed (debug); none when null. */
    var tracedMan: Man? = null
    /**
     * Built only when cachedContext is set, so adding or removing a Man before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var menController: MenController
    /**
     * Null unless createCarController is overridden. Adding or removing a Car while it is null
     * throws IllegalStateException through checkNotNull.
     */
    var carManager: CarManager? = null
        private set
    /**
     * These spawners exist only after an attach with spawnersEnabled. onDetach stops each of them
     * and sets it back to null.
     */
    var busController: CatSpawner? = null
        private set
    var peopleController: DogSpawner? = null
        private set
    var trafficController: BikeSpawner? = null
        private set
    var garbageController: RideSceneFactory? = null
        private set
    var lightController: WomanSpawner? = null
        private set
    var signController: GhostSpawner? = null

    /**
     * Made on every attach whether or not controllers follow, and disposed on detach.
     */
    var trafficSignals: TrafficSignals? = null
        private set
    /** Emits a "detach" Event when the street is torn down; the scripts running on it cancel. */
    val events = FunctionSignal()
    /**
     * True only while onDetach runs, so actors cannot be added during teardown.
     */
    private var detaching = false
    @JvmField
    var streets = ArrayList<Street>()
    @JvmField
    var avenues = ArrayList<Avenue>()
    /**
     * Keyed by locationId. Registering a second location with the same id replaces the first.
     */
    private val myStreetLocationById = HashMap<String, StreetLocation>()

    @JvmField
    var streetLocations: ArrayList<SpawnItem> = ArrayList()

    @JvmField
    var randomStreetLocations: ArrayList<SpawnItem> = ArrayList()

    @JvmField
    var benches: ArrayList<Bench> = ArrayList()

    /**
     * The SeatedBench subset of benches, kept in step by addBench and removeBench.
     */
    @JvmField
    var myBenchesWithSeat: ArrayList<SeatedBench> = ArrayList()

    @JvmField
    internal var updatables: ArrayList<StreetArea> = ArrayList()

    /**
     * Copied from the moment settings on attach and on every onUpdate.
     */
    var maxActors = 2
        private set

    /**
     * 1 reverses the direction of every car lane; 0 keeps the lanes as authored.
     */
    @JvmField
    var directionMode = 0

    /**
     * Depth of the street the scene's people walk on (the landscape sets it after building its roads).
     */
    @JvmField
    var streetZ = Float.NaN
    @JvmField
    var scale2: Float = Float.Companion.NaN

    /**
     * Must hold exactly the actors parented to container; checkActorParent enforces this.
     */
    private val myActors = ArrayList<LandscapeActor>()

    /**
     * The flags are companion fields shared by every instance, so in debug builds each new scene
     * resets them to defaultFlag.
     */
    init {
        if (DebugFlags.isDebug) {
            spawnersEnabled = defaultFlag
            menEnabled = defaultFlag
            sceneEnabled = defaultFlag
        }
    }

    /**
     * Fires when an actor is disposed by anyone, so it leaves the scene without an explicit
     * removeActor.
     */
    private val actorRemovedListener: ObjectEventListener<ActorEvent> = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val actor = value.actor as LandscapeActor
            removeActor(actor)
        }
    }

    // Pushes creatures near the given point away from it, including those seated in the cafe.
    private fun repelActors(wp: Vec2) {
        // Men flagged by isRepelExcluded are skipped. Cafe chair occupants are always included.
        val actors = ArrayList<Man>()
        for (a in myActors) {
            if (a !is Man) continue
            if (a.isRepelExcluded()) continue
            actors.add(a)
        }
        val caffeteria = caffeteria
        if (caffeteria != null) {
            val chairs = caffeteria.chairs
            if (chairs != null) {
                for (chair in chairs) {
                    val occupant = chair.occupant
                    if (occupant != null) {
                        actors.add(occupant)
                    }
                }
            }
        }
        for (a in actors) {
            val d = Interpolation.distance(wp.values[0], wp.values[1], a.getX(), a.getY());
            // Only men closer than 150 are pushed, harder the closer they are. At d = 50, f = 100,
            // so the height is 2 + 40·100/150 ≈ 28.7 and the speed is 66.7.
            if (d < 150f) {
                val range = 150f
                val f = range - d
                a.setRepelHeight(2 + 40f * f / range);
                a.setRepelSpeed(f * 100f / range);
                a.setRepelRange(150f);
                a.applyRepel();
            }
        }
    }

    /**
     * Only an end event with no flags set triggers a repel.
     */
    private fun onStageMotion(e: InputEvent) {
        e.cancelable = true
        val isActionUp = e.isEnd() && !e.hasAnyFlag()

        if (isActionUp) {
            val wp = Vec2(e.getLocalX(), e.getLocalY())
            // globalToLocal writes the converted point back into wp, so the distances are measured
            // in the container's space.
            container.globalToLocal(wp, wp);
            repelActors(wp);
        }
    }

    // Picks a random location, stepping to the next one if it is the given one.
    fun randomiseGate(l: StreetLocation? = null): SpawnItem {
        // Callers need a non-empty list (see hasRandomLocations), or indexing throws. Example:
        // with 5 items and nextFloat 0.7, i = 3. If item 3 is l, i becomes 4, and from 4 it would
        // wrap to 0. With a single item, l itself can be returned.
        var i = (randomStreetLocations.size * Random.nextFloat()).toInt()
        val a = randomStreetLocations[i]
        if (a === l) {
            i = (i + 1) % randomStreetLocations.size;
        }
        return randomStreetLocations[i]
    }

    private fun updateMaxActors() {
        maxActors = context.model.settings.maxActorCount;
    }

    override fun onUpdate(delta: UpdateDelta) {
        updateMaxActors()
    }

    /**
     * Returns whether the actor is in the scene. Throws when container parenthood and myActors
     * membership disagree.
     */
    fun checkActorParent(actor: LandscapeActor): Boolean {
        val isInContainer = actor.parent === container
        val isInArray = myActors.indexOf(actor) != -1
        if (isInContainer == isInArray) {
            return isInContainer
        } else {
            throw RuntimeException("contract broken, actor=" + actor + ", actor.parent=" + actor.parent + ", container=" + container + ", disposed=" + actor.isDisposed())
        }
    }

    override fun onAttachComplete() {
        // The container's children are sorted by z first, then the context, signals and actor cap
        // are set, whether or not controllers follow.
        sortByZ(container)
        val R = view
        creatureContext = BriveFenContext(this)
        trafficSignals = TrafficSignals(R)
        updateMaxActors()
        // Without a cached skeleton context no controllers or motion listener are set up, and
        // onDetach skips stopping the men controller when it was never created.
        if (cachedContext == null) return
        // The men controller is always built once cachedContext is set, but it is started only
        // when menEnabled is on.
        menController = createMenController()
        if (menEnabled) {
            menController.start()
        }

        // The car manager is started only when sceneEnabled is on.
        createCarController().also { carManager = it }
        if (sceneEnabled && carManager != null) {
            carManager!!.start()
        }
        if (spawnersEnabled) {
            busController = CatSpawner(this).also { it.start() }
            peopleController = DogSpawner(this).also { it.start() }
            trafficController = BikeSpawner(this).also { it.start() }
            garbageController = createTrafficController()
            garbageController?.start()
            lightController = WomanSpawner(this).also { it.start() }
            signController = createSignController()
            signController?.start()

        }
        caffeteria?.updateVaseVisibility()
        val stage = view.renderer.getStage()

        // Touches on the stage can now repel men. onDetach disconnects this handler.
        stage.onMotion.connectFunction(::onStageMotion)
    }

    /**
     * detaching is set before the detach event, so listeners cannot add actors during teardown.
     * Actors are removed while menController and carManager still exist, because removeActor calls
     * them and checkNotNull would throw once carManager is null.
     */
    override fun onDetach() {
        detaching = true
        events.emit(Event("detach"))
        removeAllActors()
        caffeteria?.releaseChairs()
        if (::menController.isInitialized) menController.stop()
        carManager?.stop()
        carManager = null
        busController?.stop()
        busController = null
        peopleController?.stop()
        peopleController = null
        trafficController?.stop()
        trafficController = null
        garbageController?.stop()
        garbageController = null
        lightController?.stop()
        lightController = null
        signController?.stop()
        signController = null
        trafficSignals?.dispose()
        trafficSignals = null
        view.renderer.getStage().onMotion.disconnectFunction(::onStageMotion)
        detaching = false
    }

    override fun onDispose() {
        // Only the id map and the random list are emptied here. streetLocations, benches and the
        // road lists keep their entries.
        myStreetLocationById.clear()
        randomStreetLocations.clear()
        for (a in updatables) {
            a.clearAll()
        }
        caffeteria?.unlisten()
        caffeteria = null
        cachedContext?.dispose()
        cachedContext = null
    }

    protected abstract fun createSignController(): GhostSpawner?

    fun removeActor(actor: LandscapeActor) {
        if (container === actor.parent) {
            container.removeChild(actor)
        }
        // Unsubscribing first means a later dispose() of this actor does not call removeActor
        // again.
        actor.onDisposed.unsubscribe(actorRemovedListener)
        val actorIndex = myActors.indexOf(actor)
        if (actorIndex != -1) {
            myActors.removeAt(actorIndex)
        } else {
            severe("actor not found in myActors, name=" + actor.getName())
        }
        when (actor) {
            is Man -> {
                menController.removeMan(actor)
            }
            is Car -> {
                checkNotNull(carManager).removeCar(actor)
            }
        }
    }

    /** Sets the scene's cafe, whose seated men the sidewalk crowd keeps clear of. */
    fun setSidewalks(cafe: CafeManager) {
        caffeteria = cafe
    }

    fun removeBench(bench: Bench) {
        if (bench is SeatedBench) {
            myBenchesWithSeat.remove(bench)
        }
        benches.remove(bench)
    }

    fun addActor(actor: LandscapeActor) {
        // An actor may be added only once, and never during onDetach. Either case throws.
        if (detaching) {
            throw RuntimeException("addActor() called while detaching")
        }
        if (myActors.indexOf(actor) != -1) {
            throw RuntimeException("WelriVex.addActor(), actor is already added, skipped")
        }
        myActors.add(actor)
        container.addChild(actor)
        if (actor is Man) {
            menController.addMan(actor)
        } else if (actor is Car) {
            checkNotNull(carManager).addCar(actor)
        }
        // The listener is registered last, so an actor only counts as added once every earlier
        // step succeeded.
        actor.onDisposed.addListenerNow(actorRemovedListener)
    }

    fun addBench(bench: Bench) {
        if (bench is SeatedBench) {
            myBenchesWithSeat.add(bench)
        }
        benches.add(bench)
    }

    fun addLocation(location: SpawnItem) {
        streetLocations.add(location)
        this.registerLocation(location)
    }

    fun addRandomLocation(location: SpawnItem) {
        randomStreetLocations.add(location)
        this.registerLocation(location)
    }

    /**
     * locationId must be set, or checkNotNull throws IllegalStateException.
     */
    fun registerLocation(location: StreetLocation) {
        myStreetLocationById.put(checkNotNull(location.locationId), location)
    }

    /**
     * Each pass takes the last actor and requires removeActor to shrink the list by exactly one
     * before disposing the actor. Disposal cannot re-enter removeActor, because the listener is
     * already gone. An actor that is already disposed is logged but still removed.
     */
    fun removeAllActors() {
        val numObjs = myActors.size
        for (i in 0..<numObjs) {
            val actor = myActors[myActors.size - 1]
            if (actor.isDisposed()) {
                severe("actor is disposed, actor=" + actor)
            }
            val numObjs2 = myActors.size
            removeActor(actor)
            if (numObjs2 - 1 != myActors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            actor.dispose()
        }
        myActors.clear()
    }

    /**
     * Returns null, so the base scene has no cars.
     */
    protected open fun createCarController(): CarManager? {
        return null;
    }

    protected open fun createMenController(): MenController {
        return MenController(this)
    }

    protected open fun createTrafficController(): RideSceneFactory? {
        return RideSceneFactory(this)
    }

    /**
     * Returns the first Street, in roads order, whose startZ..endZ span contains the given value,
     * or null.
     */
    fun findRoadAt(x: Float): Street? {
        val numObjs = roads.size
        for (i in 0..<numObjs) {
            val r = roads.get(i)
            if (r is Street && x <= r.endZ && x >= r.startZ) {
                return r
            }
        }
        return null
    }

    fun getLocationById(id: String): StreetLocation? {
        return myStreetLocationById.get(id)
    }

    /** The landscape the scene's creatures live in. */
    fun getFactory(): Landscape = landscape

    /** Whether the man's steps are printed (debug builds, the traced man only). */
    fun isTraced(man: Man): Boolean = DebugFlags.isDebug && man === tracedMan

    fun containsMan(man: Man): Boolean {
        return myActors.indexOf(man) != -1
    }

    fun containsBench(bench: Bench): Boolean {
        return this.benches.contains(bench)
    }

    fun hasRandomLocations(): Boolean {
        return randomStreetLocations.size != 0
    }

    /**
     * Scales every coordinate in place by viewScale, so each road object must pass through here
     * only once. Example: roads [Street A, Avenue B, RoadSegment C] give streets [A, C] with ids
     * street-0 and street-1, avenue-0 for B, manStreetIndices [0] and carStreetIndices [2].
     */
    protected fun initRoadNetwork(roads: Array<StreetBase>, intersections: Array<StreetLink>) {
        this.roads = roads.toList()
        this.intersections = intersections.toList()
        val o = viewScale
        manStreetIndices = ArrayList<Int>()
        carStreetIndices = ArrayList<Int>()
        val numObjs = roads.size
        for (i in 0..<numObjs) {
            val r = roads.get(i)
            r.setWelriVex(this)
            if (r is Street) {
                val s = r as Street
                val isCar = s is RoadSegment
                if (isCar) {
                    carStreetIndices.add(i)
                } else {
                    manStreetIndices.add(i)
                }
                streets.add(s)
                r.streetId = "street-" + (streets.size - 1)
                s.startX *= o
                s.endX *= o
                s.endZ *= o
                s.startZ *= o
                if (isCar) {
                    // Lanes are linked to their segment, and their start and end positions are
                    // scaled like the segment.
                    val seg = s as RoadSegment
                    val lanesCount = seg.lanes.size
                    for (ln in 0..<lanesCount) {
                        val lane = seg.lanes[ln]
                        lane.street = s
                        lane.startPosition *= o
                        lane.endPosition *= o
                    }
                }
            } else if (r is Avenue) {
                val avenue = r as Avenue
                avenues.add(avenue)
                r.streetId = "avenue-" + (avenues.size - 1)
                avenue.startX *= o
                avenue.endX *= o
                avenue.endZ *= o
                avenue.startZ *= o
                avenue.spanStart = avenue.spanStart * o
                avenue.spanEnd = avenue.spanEnd * o
            }
        }
        // Link indices point into streets and avenues, not into roads, so this runs only after
        // every road is sorted.
        for (l in intersections) {
            val s = streets.get(l.streetIndex)
            val avenue = avenues.get(l.avenueIndex)
            s.children.add(l)
            avenue.children.add(l)
            l.street = s
            l.avenue = avenue
        }
    }

    /**
     * Shared by every scene instance. They decide which controllers onAttachComplete starts.
     */
    companion object {
        private var defaultFlag = true
        private var spawnersEnabled = true
        @JvmField
        var menEnabled = true
        @JvmField
        var sceneEnabled = true
        @JvmField
        var carsEnabled = true
    }

}

/**
 * Placeholder data: the scene's actor settings (how many actors a street scene may hold). The
 * original settings are not in the tree; the count is the scene's own starting value.
 */
internal object ActorSettings {
    /**
     * Read through MomentModel.settings. Every MomentModel gets this same object, so every scene
     * is capped at this count.
     */
    const val maxActorCount = 2
}

/** The actor settings the moment's scenes read. */
internal val MomentModel.settings: ActorSettings
    get() = ActorSettings
