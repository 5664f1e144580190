/*
 * Fills an ocean scene with vessels and animals and keeps new ones coming on the stage timeline
 * while the landscape plays. A download task preloads the sprite tree. If that tree loaded,
 * onStarted seeds spawnTimes, derives timeFactor from the small vessels, places a first batch and
 * subscribes updateSpawns to the timeline tick and onPlayStateUpdate to play changes; onDetach
 * removes both. Each spawned vessel writes its own next due time into spawnTimes, and updateSpawns
 * spawns whatever is due, so the map must hold every vessel and animal name before the first tick.
 * The iceberg and titanic pair and the yellow submarine appear only on explicit calls and through
 * the custom-JSON schedule, never through the tick.
 */
package app.ocean

import app.astro.TwilightRange
import app.json.JsonUtils
import script.Script
import app.time.TimeUtils
import runtime.Clock
import debug.DebugFlags
import app.util.DelayRange
import util.DirectionUtil
import app.water2.WaterLayer
import duck.DuckActor
import duck.DuckSpawner
import duck.DuckVessel
import duck.SmallDuck
import duck.Iceberg
import duck.Vessel
import duck.SinkingShip
import graphics.math.Vec2
import kotlinx.serialization.json.JsonObject
import landscape2.LandscapePart
import landscape2.SpriteTreeDownloadTask
import app.analytics.Logger
import rs.core.print
import rs.core.task.Task2
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.SpriteTree
import app.time.TimelineController
import landscape4.LandscapeContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class OceanLifePart(val water: WaterLayer) : LandscapePart("life") {
    /**
     * Set only when the preload task finishes without cancel or error, so other code checks
     * isInitialized before using it.
     */
    lateinit var spriteTree: SpriteTree
    /**
     * Scale shared by every spawn interval, fixed in onStarted from the travel spans and speeds of
     * the small vessels.
     */
    private var timeFactor = 1f
    /**
     * Wall-clock time of the last switch away from play, stays 0 until the first pause.
     */
    private var lastPlayTime = 0L
    /**
     * Next due time in milliseconds per vessel or animal name; updateSpawns reads it with
     * checkNotNull, so every name needs an entry.
     */
    private val spawnTimes = HashMap<String, Long>()

    init {
        setPreloadPriority(2000L)
    }

    override fun onInit() {
        super.onInit()
        if (context.pelsaLix.isEnabled) addChild(OceanEggPart())
    }

    override fun onDispose() {
        // The tree is unset when the download failed, and reading an unset lateinit would throw.
        if (this::spriteTree.isInitialized) spriteTree.dispose()
    }

    override fun createPreloadTask(): Task2 {
        val baseUrl = AppdataServer.LANDSCAPE_ROOT_URL + "/${DEFAULT_LANDSCAPE_ID}"
        val relPath = "appdata/landscape/${DEFAULT_LANDSCAPE_ID}"
        // Keeps the sprite file marked as used for 7 * 24 * 3600 * 1000 = 604,800,000 ms, one
        // week.
        YoModel.appdataRepo.markFileUsage(
            AppdataServer.buildRelativePathForLandscapeResource("${DEFAULT_LANDSCAPE_ID}/${SPRITE_TREE_FILE_NAME}"),
            7 * 24 * 3600 * 1000L
        )
        val t = SpriteTreeDownloadTask(landscape, SPRITE_TREE_FILE_NAME, 0, baseUrl, relPath)
        t.setUrlVersion(CURRENT_VERSION)
        t.attemptCount = 12
        // The task joins the landscape's task list only once it starts.
        t.onStartSignal.on<Any?> {
            landscape.addTask(t)
        }
        // On success the tree must be present; checkNotNull throws if the task reports no error
        // but left it null.
        t.onFinishCallbackFun = {
            print("OceanLifePart.serverTask finish")
            if (!t.isCancelled() && t.error == null) spriteTree = checkNotNull(t.spriteTree)
            else print("serverTask failed, cancelled=${t.isCancelled()}, error=${t.error}")
        }
        return t
    }

    override fun onDetach() {
        // Undoes the two subscriptions made at the end of onStarted.
        context.stage.timeline.onTick.unlisten<Long>(::updateSpawns)
        landscape.playChangeSignal.unlisten<Any?>(::onPlayStateUpdate)
        container.removeChildren()
    }

    fun clearChildren() {
        container.removeChildren()
    }

    fun onTrackStart(trackId: String) {
        // Only the "day" track gets vessels, and they stay still because secondLayer false skips
        // startMotion.
        if (trackId == "day") {
            spawnYacht(500f, false)
            spawnContainerShip(2000f, false)
        }
    }

    /** A new track (time of day) was picked: the scene starts over with that track's vessels. */
    fun onTrackChanged(trackId: String) = onTrackStart(trackId)

    fun spawnInitialVessels() {
        spawnYacht(500f, false)
        spawnContainerShip(2000f, false)
        warmUpDolphin()
    }

    /**
     * Puts a dolphin at 70% of the stage width and plays its splash script 40 times for 10 ms, 400
     * ms of simulated time, moving the water clock in step and rendering the water after each
     * step.
     */
    fun warmUpDolphin() {
        val info = animalInfos.get("Dolphin") as OceanAnimal.Companion.AnimalInfo
        val a = OceanAnimal(this, "Dolphin", info)
        val pos = Vec2(context.stage.width * 0.7f, 0f)
        a.direction = 1
        a.setWorldZ(50f)
        // Turns the stage x into container-local x, writing the result back into pos and keeping
        // only its x value.
        a.screenX = container.globalToLocal(pos, pos).values[0]
        a.depth = 1.5f
        container.addChild(a)
        val renderer = renderer
        a.isPlaySimulation = true
        val script: Script = OceanAnimal.SplashTween(a)
        a.runScript(script)
        water.externalTime = Clock.now()
        val dt = 10L
        for (i in 0..39) {
            script.tick(dt)
            water.externalTime += dt
            water.render(renderer, renderer.projectionMatrix)
        }
    }

    override fun matchesName(name: String?): Boolean {
        // Names "q", "titanic" and "yellowSubmarine" spawn something and return true; any other
        // name, null included, returns false.
        return when (name) {
            "q" -> {
                spawnRandomAnimal()
                true
            }
            "titanic" -> {
                spawnIcebergAndTitanic(false)
                true
            }
            "yellowSubmarine" -> {
                spawnYellowSubmarine()
                true
            }
            else -> false
        }
    }

    fun spawnRandomAnimal() {
        val keys = arrayOf("Dolphin", "KillerWhale", "WhaleTail", "WhaleProfile")
        // nextInt(4) gives 0 to 3, so each of the four animals is equally likely.
        val animalName = keys[Random.nextInt(4)]
        val info = checkNotNull(animalInfos.get(animalName))
        spawnAnimal(animalName, info)
    }

    private fun spawnAnimal(name: String, info: OceanAnimal.Companion.AnimalInfo) {
        val wind = context.weather.wind

        // no dolphins or whale tails at storm
        if (wind.speed.value > DOLPHIN_STORM_WIND && name == "Dolphin") return
        if (wind.speed.value > WHALE_1_STORM_WIND && name == "WhaleTail") return

        val animal = OceanAnimal(this, name, info)
        animal.placeOnScreen()
        container.addChild(animal)
        animal.startSplashScript()
        // Two more dolphins follow with the same direction, x and z: each delay adds 400 to 1399
        // ms to the last, so they come after 400–1399 ms and 800–2798 ms.
        if (name == "Dolphin") {
            // add more dolphins in a row:
            val screenX = animal.screenX
            val z = animal.worldZ
            val direction = animal.direction
            var t = 0L
            for (i in 0..1) {
                t += Random.nextLong(1000L) + 400L
                landscape.threadController.enqueueDelayed({
                    spawnAnimalNow(name, info, direction, screenX, z)
                }, t)
            }
        }
    }

    private fun spawnAnimalNow(
        name: String,
        info: OceanAnimal.Companion.AnimalInfo,
        direction: Int,
        screenX: Float,
        z: Float
    ) {
        // The delayed callback can run after the part is disposed or detached, so both cases end
        // here, and a missing parent is logged.
        if (isDisposed) return
        if (parent == null) {
            Logger.putValue("isAttached", attached)
            Logger.recordException(IllegalStateException("parent is null"))
            return
        }
        val a = OceanAnimal(this, name, info)
        a.direction = direction
        a.setPosition(screenX, z, 0.2f)
        container.addChild(a)
        a.startSplashScript()
    }

    private fun spawnYacht(z: Float,  secondLayer: Boolean) {
        val info = vesselInfos.get("Yacht4") as Vessel.Companion.Info
        val name = "Yacht4"
        val actor = DuckActor(this, name, info)
        // Yacht4 faces direction 2 at 39% of the stage width; the container ship in the next
        // method faces direction 1 at 89%.
        actor.direction = 2
        actor.setWorldZ(z)
        val pos = Vec2(context.stage.width * 0.39f, 0f)
        actor.screenX = container.globalToLocal(pos, pos).values[0]
        container.addChild(actor)
        if (secondLayer) actor.startMotion()
    }

    private fun spawnContainerShip(z: Float,  secondLayer: Boolean) {
        val info = vesselInfos.get("ContainerShip3") as Vessel.Companion.Info
        val name = "ContainerShip3"
        val actor = SmallDuck(this, name, info)
        actor.direction = 1
        actor.setWorldZ(z)
        val pos = Vec2(context.stage.width * 0.89f, 0f)
        actor.screenX = container.globalToLocal(pos, pos).values[0]
        container.addChild(actor)
        if (secondLayer) actor.startMotion()
    }

    override fun onStarted() {
        if (DebugFlags.noSpawns) return
        // Without the sprite tree nothing spawns and no listeners are added, so updateSpawns never
        // runs.
        if (!this::spriteTree.isInitialized) {
            Logger.recordException(IllegalStateException("spriteTree is not initialized, see the log and remove this error if spriteTree load failed"))
            return
        }
        // Every name starts at due time 0; the steps below overwrite small vessels and animals,
        // while large vessels keep 0 but spawnVessel2 refuses them on the tick.
        spawnTimes.plusAssign(vesselInfos.map { Pair(it.key, 0L) })
        spawnTimes.plusAssign(animalInfos.map { Pair(it.key, 0L) })
        var sumTravelTime = 0f
        for (d in vesselInfos) {
            if (isLargeVessel(d.key)) continue
            val info = d.value
            val travelSpan = Vessel.getTravelSpan(view, info)
            val speed = getVesselSpeed(d.key, info)
            // Each term equals travelSpan / (speed + travelSpan); with 7 terms of 0.5 each the sum
            // is 3.5.
            sumTravelTime += travelSpan / (speed + travelSpan)
        }
        // Chosen so that spawnScheduledVessels expects about 0.319 * 7 ≈ 2.23 small vessels on
        // screen at start: each vessel's chance works out to timeFactor * travelSpan / (speed +
        // travelSpan). With a sum of 3.5 the factor is 0.319 / 0.5 = 0.638.
        timeFactor = 0.319f / (sumTravelTime / 7)
        val now = Clock.now()
        spawnScheduledVessels(now)

        updateTitanicSchedule()

        // A moving yacht is added only while the landscape's open counter is 2 or less.
        if (landscape.requireInfo().getOpenCounter() <= 2) {
            spawnYacht(800f,  true)
        }

        for (d in animalInfos) {
            val info = d.value
            var delayS = getAnimalScale(d.key, info)
            val delayV = Random.nextFloat()
            // First appearance falls at a random point in [0, delay) seconds, so the animals do
            // not all start together.
            delayS = delayS * 1000f * delayV
            spawnTimes.put(d.key, now + delayS.toLong())
        }

        // Subscribed last, after every name in spawnTimes has a value.
        context.stage.timeline.onTick.listen<Long>(::updateSpawns)
        landscape.playChangeSignal.listen<Any?>(::onPlayStateUpdate)
    }

    private fun updateTitanicSchedule() {
        val closest = checkNotNull(context.location.info)
        val info = landscape.requireInfo()
        val json = info.getCustomJson()
        // A missing key reads as 0, which skips the 48-hour wait.
        val lastSpawnTimestamp = JsonUtils.getLongOr(json, "titanicTimestamp", 0L)
        val moment = closest.getTimeZone()
        val now = TimeUtils.getTimeWithOffset(moment)

        // too soon?
        if (lastSpawnTimestamp > 0 && now - lastSpawnTimestamp < 48 * 60 * 60 * 1000L) return

        val nowMap = JsonUtils.toMap(json)
        JsonUtils.putLong(nowMap, "titanicTimestamp", now)
        val day = TimeUtils.getDayStart(now) // day start

        val startZoneTime = TimeUtils.toUtc(day, moment)
        val w = TimeUtils.getWeekday(day)
        // The range start is added to the day start, so it is read as an offset within that day;
        // on weekday 2 the pair spawns before that time.
        if (w == 2 && now < TwilightRange(
                closest.earthPosition,
                startZoneTime,
                moment,
                "sunRiseSet"
            ).start + day
        ) {
            // The timestamp is saved even when the context is not active and nothing spawned, so
            // the 48-hour wait starts anyway.
            if (context.isActive) spawnIcebergAndTitanic(true)
            info.setCustomJson(JsonObject(nowMap))
            info.apply()
            return
        }

        // Offset in days is (8 - w) % 7: 0 for w = 1, 6 for w = 2, 5 for w = 3, 1 for w = 7.
        val nextTuesday = day + ((8 - w) % 7) * 24 * 60 * 60 * 1000L
        val nextStartZoneTime = TimeUtils.toUtc(nextTuesday, moment)
        // True only once now is past that day's range end plus 30 minutes, which, when the offset
        // is more than 0 days, lies days ahead.
        if (now > nextTuesday + TwilightRange(
                closest.earthPosition,
                nextStartZoneTime,
                moment,
                "sunRiseSet"
            ).end + 30 * 60 * 1000
        ) {
            if (context.isActive) spawnIcebergAndTitanic(true)
            info.setCustomJson(JsonObject(nowMap))
            info.apply()
        }

    }

    private fun onPlayStateUpdate(obj: Any?) {
        if (landscape.isPlay()) {
            val now = Clock.now()
            // A pause of more than 10 * 60 * 1000 = 600,000 ms replaces all vessels, since the
            // ones on screen would no longer fit the time gap.
            if (lastPlayTime != 0L && now - lastPlayTime > 10 * 60 * 1000) {
                // clear vessels, schedule new ones
                val vessels = container.children.filterIsInstance<Vessel>()
                for (v in vessels) container.removeChild(v)

                spawnScheduledVessels(now)
            }
        } else lastPlayTime = Clock.now()
    }

    fun onVesselAdded(vessel: Vessel) {

    }

    /**
     * Returns how many vessels were placed on screen; large vessels are skipped here and in the
     * timeFactor sum.
     */
    fun spawnScheduledVessels(now: Long): Int {
        var count = 0
        for (d in vesselInfos) {
            if (isLargeVessel(d.key)) continue
            val info = d.value
            val travelSpan = Vessel.getTravelSpan(view, info)
            val speed = getVesselSpeed(d.key, info)
            val interval = getSpawnInterval(speed, travelSpan)
            // Equals timeFactor * travelSpan / (speed + travelSpan); with span 100, speed 24 and
            // factor 0.5 the interval is 148 and the chance 100 / 248 ≈ 0.40.
            val expectedNow = min(travelSpan / (travelSpan + interval), 1f)
            val rand = Random.nextFloat()
            if (expectedNow > 1) {
                val n = expectedNow.roundToInt()
                for (i in 0 until n) {
                    spawnVessel2(d.key, info, Vessel.Companion.Mode.LANDSCAPE, now)
                    count++
                }
            } else if (Random.nextFloat() < expectedNow) {
                spawnVessel2(d.key, info, Vessel.Companion.Mode.LANDSCAPE, now)
                count++
            } else {
                // Otherwise the first spawn falls in [0, interval) seconds, for example up to
                // 148,000 ms for an interval of 148.
                val randomDelta =
                    (interval * 1000 * rand).toLong()
                spawnTimes.put(d.key, now + randomDelta)
            }
        }
        return count
    }

    fun updateSpawns(now: Long) {
        // Works from the timeline's startTime and ignores the now argument.
        if (!isLandscapePlaying()) return
        val w = context.stage.timeline
        for (d in vesselInfos) {
            // Large vessels due at time 0 hit the null return in spawnVessel2 on every tick and
            // are never spawned here.
            if (w.startTime >= checkNotNull(spawnTimes[d.key])) spawnVessel2(d.key, d.value, Vessel.Companion.Mode.OFFSCREEN_INSTANT, w.startTime)
        }
        for (d in animalInfos) {
            if (w.startTime >= checkNotNull(spawnTimes[d.key])) {
                spawnAnimal(d.key, d.value)
                var delayS = getAnimalScale(d.key, d.value)

                // Factor in [0.75, 1.25): a Dolphin delay of 120 s gives the next one after 90 to
                // 150 s.
                val delayV = (Random.nextFloat() - 0.5f) * 0.25f * 2 + 1
                delayS = delayS * 1000f * delayV
                spawnTimes.put(d.key, w.startTime + delayS.toLong())
            }
        }
    }

    /**
     * Returns the animal's delay in seconds, halved for dolphins while the sun is 0° up to about
     * 14.5° (sin 0.25) above the horizon, so 120 becomes 60.
     */
    private fun getAnimalScale(name: String, info: OceanAnimal.Companion.AnimalInfo): Float {
        var delayS = info.delay
        val sunPos = view.context.astro.sunMoonState.sun.elevation.toFloat()
        // degrees to radians
        val sunSin = sin(sunPos * 0.017453292f)
        if (sunSin >= 0f && sunSin < 0.25f && name == "Dolphin") delayS *= 0.5f
        return delayS
    }

    /**
     * A larger value means a longer spawn interval and a smaller share on screen, so the ×4 below
     * the horizon makes sailing boats and speedboats rarer at night.
     */
    private fun getVesselSpeed(name: String, info: Vessel.Companion.Info): Float {
        var speed = info.speedFactor
        if (isSailing(name)) {
            speed = DuckActor.adjustSpeed(view.context, speed)
        }
        val sunPos = view.context.astro.sunMoonState.sun.elevation.toFloat()
        // degrees to radians
        if (sin(sunPos * 0.017453292f) < SUN_SHINING_PITCH_LIMIT) {
            if (isSailing(name) || isSpeedboat(name)) speed *= 4f
        }
        return speed
    }

    private fun getSpawnInterval(speed: Float, travelSpan: Float): Float {
        // Interval in seconds between one vessel leaving and the next; span 100, speed 24, factor
        // 0.5 gives (24 + 100 − 50) / 0.5 = 148.
        return (speed + travelSpan - travelSpan * timeFactor) / timeFactor
    }

    fun spawnYellowSubmarine() {
        val info = checkNotNull(vesselInfos.get("YellowSubmarine"))
        // toSpawnInTheFuture false gets past the large-vessel check, and withNumber true starts
        // motion and stores a due time that the tick never acts on.
        spawnVessel2(
            "YellowSubmarine",
            info,
            Vessel.Companion.Mode.OFFSCREEN_INSTANT,
            context.stage.timeline.startTime,
            false,
            true
        )
    }

    fun spawnIcebergAndTitanic(barrow: Boolean) {
        val iceberg = checkNotNull(vesselInfos["Iceberg"])
        val titanic = checkNotNull(vesselInfos["Titanic"])
        // Fixed z ranges put the iceberg 0.1 behind the ship, at 1800 or 750; the widths are
        // written into the shared infos and stay for later spawns.
        if (barrow) {
            iceberg.zRange = DelayRange(1800.1f, 1800.1f)
            iceberg.width = 300f
            titanic.zRange = DelayRange(1800f, 1800f)
            titanic.width = 600f
        } else {
            iceberg.zRange = DelayRange(750.1f, 750.1f)
            iceberg.width = 300f
            titanic.zRange = DelayRange(750f, 750f)
            titanic.width = 600f
        }
        val ift = checkNotNull(
            spawnVessel2(
                "Iceberg",
                iceberg,
                Vessel.Companion.Mode.OFFSCREEN_INSTANT,
                context.stage.timeline.startTime,
                false,
                false
            )
        )
        // The cast holds because spawnVessel2 builds the class Iceberg for the name "Titanic".
        val tt = checkNotNull(
            spawnVessel2(
                "Titanic",
                titanic,
                Vessel.Companion.Mode.OFFSCREEN_INSTANT,
                context.stage.timeline.startTime,
                false,
                false
            )
        ) as Iceberg
        // The entry mode is applied again because the first call ran with the old direction.
        ift.direction = DirectionUtil.opposite(tt.direction)
        ift.applyEntryMode(Vessel.Companion.Mode.OFFSCREEN_INSTANT)
        tt.iceberg = ift
        // Motion is disabled on both before startMotion. Iceberg gets the iceberg through
        // setIceberg first.
        ift.motionEnabled = false
        tt.motionEnabled = false
        ift.startMotion()
        tt.startMotion()
    }

    private fun spawnVessel2(
        name: String,
        info: Vessel.Companion.Info,
        mode: Vessel.Companion.Mode,
        now: Long,
        toSpawnInTheFuture: Boolean = true,
        withNumber: Boolean = true
    ): Vessel? {
        // Large vessels are refused on every scheduled call, so only explicit calls with
        // toSpawnInTheFuture false create them.
        if (toSpawnInTheFuture && isLargeVessel(name)) return null
        print("spawnVessel(), name=$name")
        val vessel = when {
            name == "Titanic" -> Iceberg(this, name, info)
            name == "YellowSubmarine" -> SinkingShip(this, name, info)
            isSpeedboat(name) -> {
                // Width is 300 times a factor in [0.8, 1.2), written into the shared info, so it
                // carries over to the next speedboat of the same name.
                info.width = ((Random.nextFloat() - 0.5f) * 0.4f + 1f) * 300f
                DuckSpawner(this, name, info)
            }
            isSailing(name) -> DuckActor(this, name, info)
            isWarShip(name) -> DuckVessel(this, name, info)
            else -> SmallDuck(this, name, info)
        }
        vessel.applyEntryMode(mode)
        container.addChild(vessel)
        // With withNumber false the vessel neither moves nor schedules another; the caller must
        // start it.
        if (withNumber) {
            vessel.startMotion()
            val travelSpan = vessel.travelSpan
            val rand = (Random.nextFloat() - 0.5f) * 0.25f * 2 + 1
            var delayS: Float

            // schedule more vessels
            if (
                mode == Vessel.Companion.Mode.OFFSCREEN_DELAYED ||
                mode == Vessel.Companion.Mode.OFFSCREEN_LANDSCAPE ||
                mode == Vessel.Companion.Mode.OFFSCREEN_INSTANT
            ) {
                // An off-screen vessel is due again after a full crossing plus the interval, times
                // 0.75–1.25, counted from the given now.
                delayS = travelSpan + getSpawnInterval(getVesselSpeed(name, info), travelSpan)
                spawnTimes.put(name, now + (delayS * 1000f * rand).toLong())
            } else {
                val interval = getSpawnInterval(getVesselSpeed(name, info), travelSpan)
                // A vessel already on screen waits for the part of its crossing left plus the
                // interval: span 100, progress 0.4 and interval 148 give 208 s, so 156–260 s,
                // counted from Clock.now().
                delayS = travelSpan * (1f - vessel.screenProgress) + interval
                spawnTimes.put(name, Clock.now() + (delayS * 1000f * rand).toLong())
            }
        }
        return vessel
    }

    companion object {
        private const val SPRITE_TREE_FILE_NAME = "sprites"
        private const val DEFAULT_LANDSCAPE_ID = "ocean"
        private const val CURRENT_VERSION = 2
        private const val SUN_SHINING_PITCH_LIMIT = 0f
        private const val DOLPHIN_STORM_WIND = 13f
        private const val WHALE_1_STORM_WIND = 16f

        /**
         * Entries are keyed by the same names that spawnRandomAnimal picks and that spawnTimes and
         * updateSpawns use.
         */
        private val animalInfos = hashMapOf(
            "Dolphin" to OceanAnimal.Companion.AnimalInfo(
                120f,
                DelayRange(50f, 300f),
                6,
                0.75f,
                1f,
                1.8f,
                DelayRange(0.5f, 1.6f),
                .6f,
                1f
            ),
            "KillerWhale" to OceanAnimal.Companion.AnimalInfo(
                120f * 3,
                DelayRange(50f, 300f),
                8,
                0.8f,
                1f,
                1.8f,
                DelayRange(0.3f, 1.2f),
                0.5f,
                1.75f
            ),
            "WhaleTail" to OceanAnimal.Companion.AnimalInfo(
                120f * 6,
                DelayRange(50f, 300f),
                8,
                2.0f,
                0f,
                0.5f,
                DelayRange(0.7f, 1.0f),
                1f,
                0.5f
            ),
            "WhaleProfile" to OceanAnimal.Companion.AnimalInfo(
                120f * 8,
                DelayRange(50f, 300f),
                20,
                2.5f,
                -0.5f,
                -1.5f,
                DelayRange(0.8f, 1.1f),
                1f,
                -2.6f
            ),
        )

        /**
         * The Titanic and Iceberg entries start with the 750 / 750.1 ranges that
         * spawnIcebergAndTitanic also writes into zRange in its non-barrow case.
         */
        private val vesselInfos = hashMapOf(
            "Speedboat1" to SmallBoatInfo(9, -.1f),
            "Speedboat2" to SpeedboatInfo(15, -.1f),
            "Speedboat3" to SpeedboatInfo(12, -.1f),
            "Speedboat4" to SmallBoatInfo(8, -.1f),
            "Speedboat5" to SpeedboatInfo(12, -.03f),
            "Speedboat6" to SpeedboatInfo(14, -.2f),
            "Speedboat7" to SmallBoatInfo(9, -.1f),
            "Speedboat8" to SpeedboatInfo(15, -.15f),
            "Speedboat9" to SmallBoatInfo(9, -.15f),
            "Yacht1" to YachtInfo(14, -.02f),
            "Yacht2" to YachtInfo(15, -.05f),
            "Yacht3" to YachtInfo(10, -.06f),
            "Yacht4" to YachtInfo(15, -.05f),
            "Yacht5" to YachtInfo(14, -.09f),
            "Yacht6" to YachtInfo(14, 0f),
            "Yacht7" to YachtInfo(14, -.02f),
            "SailingShip1" to YachtInfo(38, -.05f),
            "SailingShip2" to YachtInfo(35, -.05f),
            "PirateShip1" to Vessel.Companion.Info(10200f, 24f, DelayRange(400f, 1000f), 0.0f, 35, 0, -.05f),
            "Boat1" to BoatInfo(240f, 60f, 18, -.05f),
            "Boat2" to BoatInfo(240f, 62f, 19, -.05f),
            "Boat3" to BoatInfo(240f, 64f, 20, -.05f),
            "Tugboat1" to BoatInfo(240f, 64f, 23, -.00f),
            "YellowSubmarine" to Vessel.Companion.Info(
                0f,
                150f,
                DelayRange(200f, 200f),
                0.0f,
                16,
                50,
                -.2f
            ),
            "Carrier1" to CarrierInfo(360f, 100f, 100, -.03f),
            "Carrier2" to CarrierInfo(360f, 100f, 100, -.01f),
            "Carrier3" to CarrierInfo(360f, 100f, 100, -.02f),
            "Carrier4" to CarrierInfo(360f, 100f, 100, -.15f),
            "Carrier5" to CarrierInfo(360f, 100f, 100, -.13f),
            "Carrier6" to CarrierInfo(360f, 100f, 100, -.14f),
            "Carrier7" to CarrierInfo(360f, 100f, 100, -.02f),
            "Carrier8" to CarrierInfo(360f, 100f, 100, -.06f),
            "ContainerShip1" to CarrierInfo(360f, 100f, 100),
            "ContainerShip2" to CarrierInfo(360f, 100f, 85),
            "ContainerShip3" to CarrierInfo(360f, 100f, 80, -.01f),
            "MotorVessel" to CarrierInfo(360f, 100f, 100),
            "Titanic" to Vessel.Companion.Info(900f, 720f, DelayRange(750f, 750f), 0.0f, 150, 10000, -.18f),
            "Iceberg" to Vessel.Companion.Info(900f, 360f, DelayRange(750.1f, 750.1f), 0.0f, 50, 10000, 0.0f),
            "Ferry1" to CarrierInfo(360f, 100f, 75, -.06f),
            "Ferry2" to CarrierInfo(360f, 100f, 85, -.12f),
            "WarShip1" to WarShipInfo(45, 450f, -.16f),
            "WarShip2" to WarShipInfo(55, 350f, -.16f),
            "WarShip3" to WarShipInfo(65, 300f, -.16f),
            "WarShip4" to WarShipInfo(85, 250f, -.16f),
            "Submarine1" to WarShipInfo(85, 300f, -.2f)
        )

        /**
         * All name checks here ignore case; the Pirate prefix puts PirateShip1 among the sailing
         * vessels.
         */
        private fun isSailing(str: String): Boolean {
            return str.startsWith("Yacht", true) || str.startsWith(
                "Sailing",
                true
            ) || str.startsWith("Pirate", true)
        }

        private fun isLargeVessel(str: String): Boolean {
            // These names never spawn on the timeline and are left out of timeFactor.
            return str == "Titanic" || str == "Iceberg" || str == "YellowSubmarine" || isWarShip(str)
        }

        private fun isSpeedboat(str: String): Boolean {
            return str.startsWith("Speedboat", true)
        }

        private fun isWarShip(str: String): Boolean {
            return str.startsWith("WarShip", true) || str == "Submarine1"
        }

        /**
         * Each helper class below fills the shared positional Info arguments of one vessel group,
         * so entries only give what differs.
         */
        internal class CarrierInfo(value: Float, speed: Float, length: Int, water: Float = 0f)
            : Vessel.Companion.Info(value, speed, DelayRange(1500f, 4400f), -0.6f, length, 10000, water)

        internal class BoatInfo(value: Float, speed: Float, length: Int, water: Float)
            : Vessel.Companion.Info(value, speed, DelayRange(400f, 1000f), 0f, length, 50, water)

        internal class SpeedboatInfo(length: Int, water: Float)
            : Vessel.Companion.Info(60f, 150f, DelayRange(300f, 500f), -.5f, length, 0, water)

        internal class YachtInfo(length: Int, water: Float)
            : Vessel.Companion.Info(360f, 24f, DelayRange(400f, 1000f), 0f, length, 0, water)

        internal class SmallBoatInfo(length: Int, water: Float)
            : Vessel.Companion.Info(60f, 300f, DelayRange(150f, 500f), -.5f, length, 0, water)

        internal class WarShipInfo(length: Int, speed: Float, water: Float)
            : Vessel.Companion.Info(0f, speed, DelayRange(400f, 750f), 0f, length, 99, water)
    }
}

/** The frame clock of the stage's renderer: onTick each frame, startTime the frame's time. */
private val RenderStage.timeline: TimelineController
    get() = renderer.timeline

/** The context's landscape is shown and running (attached to a view). */
private val LandscapeContext.isActive: Boolean
    get() = landscape.isActive
