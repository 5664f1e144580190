/*
 * Builds and runs a seasonal village scene. doInit creates the view, a SeasonalItems tree of
 * hills, firs, ground, water, birds, balloons and animals, a VillageLifePart holding the fence,
 * house, garland, new-year tree and pond parts, and a foreground grass layer. The wind model and
 * sounds follow play state, set in doInit and updated in doPlayChange. prepareActivation installs
 * a Projection2 before onActivate runs, which re-reads the actor trace flag. Action ids come from
 * SeasonActions, shots, tracks and the Spine manager are delegated to the life part, and the
 * companion exposes positions derived from HOUSE_WIDTH.
 */
package app.village

import app.ambience.LandscapeSounds
import village.house.VillageHousePart
import app.landscape.animals.AnimalSpawner
import app.landscape.balloon.BalloonController
import app.landscape.items.BirdSpawner
import app.landscape.items.GrassLayer
import app.landscape.items.GroundImageItem
import app.landscape.items.SeasonalGroundPart
import app.landscape.items.SeasonalItems
import app.landscape.newyear.NewyearTreePart
import app.render.gl.Projection2
import debug.DebugFlags
import app.util.DelayRange
import app.water.WaterPart
import app.wind.WindModel
import graphics.math.CurveMath
import graphics.math.Vec2
import landscape2.Landscape
import landscape2.LandscapeView
import lighting.LampComponent
import rs.core.task.CompositeTask
import rs.core.task.SingleTaskRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Segment
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class WinterLandscape : Landscape() {
    /**
     * Runs before the property initializers further down, so seasonActions and seasonHelper are
     * built after hasOwnTree is set.
     */
    init { hasOwnTree = true }

    /**
     * These lateinit fields are assigned only in doInit; any read before that, including through
     * doDispose or doPlayChange, throws UninitializedPropertyAccessException.
     */
    lateinit var foreground: GrassLayer
    private lateinit var balloons: BalloonController
    private lateinit var soundController: LandscapeSounds
    private lateinit var windModel: WindModel
    lateinit var house: VillageHousePart
    lateinit var newYearTree: NewyearTreePart
    lateinit var life: VillageLifePart
    /**
     * Refreshed from the info's show_actor_trace value on every activation and info change, and
     * exposed read-only through isActorTraceEnabled.
     */
    private var actorTraceEnabled: Boolean = false
    private var debugGrid = false
    val isActorTraceEnabled: Boolean
        get() = actorTraceEnabled

    private fun readActorTraceFlag() {
        val info = requireInfo()
        actorTraceEnabled = info.getBoolean("show_actor_trace")
    }

    /**
     * Draws 100 pairs of projected segments over a 5000 by 5000 square. For i = 50, p = 0.5, so
     * the first segment runs at x = 0 from y = 50 to 5050, and the second runs at y = 2550 from x
     * = -2500 to 2500. Each segment is wrapped in a LandscapeActor and added to the container, 200
     * actors in all.
     */
    private fun addDebugGrid(container: DisplayObjectContainer) {
        val n = 100
        for (i in 0..<n) {
            val p = i.toFloat() / n
            val s = 5000f
            val a = CurveMath
            val y0 = 50f
            val x = -s / 2f
            val p1 = Vec2(x + s * p, y0)
            val p2 = Vec2(x + s * p, y0 + s)
            val segment = Segment()
            segment.setColor(0xff8888)
            segment.setAlpha(0.8f)
            segment.startPoint =
                Vec2(
                    projector.projectX(p1.values[0], p1.values[1]),
                    projector.projectY(0f, p1.values[1])
                )
            segment.endPoint =
                Vec2(
                    projector.projectX(p2.values[0], p2.values[1]),
                    projector.projectY(0f, p2.values[1])
                )
            segment.thickness = 0.25f
            val actor: DisplayObject = LandscapeActor(requireView(), segment)
            actor.setName("debug_gride")
            container.addChild(actor)
            val p3 = Vec2(-s / 2f, y0 + s * p)
            val p4 = Vec2(s / 2f, y0 + s * p)
            val segment2 = Segment()
            segment2.setColor(0xff0000)
            segment2.setAlpha(0.8f)
            segment2.startPoint =
                Vec2(
                    projector.projectX(p3.values[0], p3.values[1]),
                    projector.projectY(0f, p3.values[1])
                )
            segment2.endPoint =
                Vec2(
                    projector.projectX(p4.values[0], p4.values[1]),
                    projector.projectY(0f, p4.values[1])
                )
            segment2.thickness = 0.25f
            val actor2: DisplayObject = LandscapeActor(requireView(), segment2)
            actor2.setName("debug_gride")
            container.addChild(actor2)
        }
    }

    /**
     * Built during construction with this landscape. It reads context and info only in initialize,
     * which doInit calls.
     */
    private val seasonActions = SeasonActions(this)

    /**
     * Releases the wind model, sounds, season listener and region tracking before the base class
     * dispose.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        seasonActions.dispose()
        seasonHelper.stopRegionTracking()
        super.doDispose()
    }

    /**
     * Region tracking starts in doInit and stops in doDispose.
     */
    val seasonHelper = RegionTracker(this)

    override fun doInit() {
        // Needs the info manifest's actions to be non-null; otherwise checkNotNull throws
        // IllegalStateException here, before the view is built.
        seasonActions.initialize()
        seasonHelper.startRegionTracking()
        val view = LandscapeView(this)
        view.setPanBounds(15f, 2f)
        view.setDensity(2.0833333f)
        view.setZoomOffset(1.0f)
        view.setZoomDistance(1200f)
        setView(view)
        val seasonalItems = SeasonalItems()
        seasonalItems.setParentPath(null)
        seasonalItems.setSeasonPath("season")
        view.landscapeContainer.add(seasonalItems)
        windModel = WindModel().apply {
            setContext(context)
            // Enabled only if the landscape is playing at this moment; doPlayChange keeps it in
            // step afterwards.
            setEnabled(isPlay())
        }
        seasonalItems.add(
            HillsGroup().apply { setPseudoZ(2000f) }
        )
        seasonalItems.add(SeasonalGroundPart("firs", 800f).apply {
            setScale5(1200f)
        })
        // The value add returns is kept as the field, and the fence, house, garland, tree and pond
        // parts below go into it rather than into seasonalItems.
        life = seasonalItems.add(VillageLifePart(this, "life").apply {
            setAdoptChildren(true)
            setScale5(1200f)
        })
        balloons = seasonalItems.add(BalloonController("balloons", "ground").apply {
            // The altitude scales with the view; for example, a view scale of 2 gives 1344.
            setAltitude(672 * view.getViewScale())
            setPseudoZ(900f)
        })
        seasonalItems.add(BirdSpawner(600f, "birds", "ground").apply {
            birdType = "crow"
            setSpeedX(125f)
            setPseudoZ(850f)
        })
        seasonalItems.add(PondWater().apply {
            setScale5(1200f)
            setIcePolicy(WaterPart.IcePolicy.WINTER)
        })
        seasonalItems.add(GroundImageItem("ground", 700f, 2000f).apply {
            winter = true
            setScale5(1200f)
        })
        seasonalItems.add(SeasonalGroundPart("road", 700f).apply {
            winterOnly = true
            setScale5(1200f)
        })
        seasonalItems.add(SeasonalGroundPart("ground_front", 700f).apply {
            winterOnly = true
            setScale5(1200f)
        })
        // The numeric arguments below come from companion constants: fence 1700, house and cover
        // 1220, garland pseudo-z 1220, tree 1420, well rocks 950, pond bottom 960, pond top 1140.
        life.add(SeasonalGroundPart("fence", FENCE_WIDTH))
        house = life.add(VillageHousePart(HOUSE_WIDTH).apply {
            setOffsetX(384.75f)
            setOffsetY(595.85f)
        })
        val woodenBasementPart = SeasonalGroundPart("house_ground_cover", HOUSE_WIDTH)
        life.add(woodenBasementPart)
        life.add(LampComponent("garland_mc").apply {
            setPseudoZ(HOUSE_WIDTH)
        })
        newYearTree = life.add(NewyearTreePart(HOUSE_WIDTH + 200f, "newyearTree", null).apply {
            setOffsetX(580f)
            setOffsetY(680f)
            treeScale = 1.2f
        })

        life.add(SeasonalGroundPart("well_rocks", HOUSE_WIDTH - 270f))
        val pondBottom = SeasonalGroundPart("pond_bottom", POND_X)
        pondBottom.setSkipMissing(true)
        life.add(pondBottom)
        life.add(SeasonalGroundPart("pond_top", POND_END_X))
        // Added straight to landscapeContainer rather than to seasonalItems, and disabled when
        // DebugFlags.noForeground is set.
        foreground = GrassLayer("foreground").apply {
            setScale4(0.9f)
            setSway(30f)
            setLeftOffset(200f)
            setRightOffset(600f)
            texturePath = "landscape/foreground/burdocks2"
            setScale5(2000f)
            setParentPath(null)
            setEnabled(!DebugFlags.noForeground)
        }
        view.landscapeContainer.add(foreground)
        seasonalItems.add(AnimalSpawner().apply {
            yRange = DelayRange(500f, 628f)
            zRange = DelayRange(1200f, 2000f)
        })
        // Created last because it takes windModel. It starts at once, enabled only while playing,
        // like the wind.
        soundController = LandscapeSounds(context, windModel).apply {
            setEnabled(isPlay())
            start()
        }
    }

    /**
     * Keeps the wind and the sounds enabled exactly while the landscape plays.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setEnabled(play)
        soundController.setEnabled(play)
    }

    /**
     * The grid goes into life.container only when debugGrid is set, and the trace flag is re-read
     * on every activation.
     */
    override fun onActivate() {
        super.onActivate()
        if (debugGrid) {
            addDebugGrid(life.container)
        }
        readActorTraceFlag()
    }

    /**
     * Rebuilt on each activation so it follows the current view: offsetX is half the view width,
     * and pivot and offsetY scale with the view. At view scale 2, for example, pivot is -260 and
     * offsetY is 1520.
     */
    override fun prepareActivation() {
        super.prepareActivation()
        val view = requireView()
        val projection = Projection2()
        projection.pivot = -130 * view.getViewScale()
        projection.offsetX = view.viewWidth / 2f
        projection.offsetY = 760 * view.getViewScale()
        projection.focal = 570f
        projection.scale = 800f
        view.projector = projection
    }

    /**
     * With no content load task nothing is queued. Otherwise the runner waits for that task, and
     * only on success appends a ui atlas load under assetsUrl + "/ui" to the same parent and
     * passes it to setRootSprite; after a failed content load the atlas is never requested.
     */
    override fun addPreloadTasks(parent: CompositeTask) {
        val contentLoadTask = context.getContentLoadTask()
        if (contentLoadTask == null) {
            return
        }
        val task = SingleTaskRunner(contentLoadTask).apply {
            setOnFinishCallbackFun {
                if (contentLoadTask.isSuccess) {
                    val uiAtlasTask = TextureAtlasLoadTask(
                        this@WinterLandscape.getRenderer(),
                        this@WinterLandscape.assetsUrl + "/ui",
                        2
                    )
                    parent.add(uiAtlasTask)
                    this@WinterLandscape.setRootSprite(uiAtlasTask)
                }
            }
        }
        parent.add(task)
    }

    override fun captureShot(shotId: String, callback: () -> Unit) {
        // callback is invoked right after playShot returns, within the same call.
        life.actorController.playShot(shotId)
        callback()
    }

    override fun onTrackSelected(trackId: String) {
        life.actorController.playTrack(trackId)
    }

    /**
     * Returns the live list held by seasonActions, not a copy, so its contents change when the
     * season changes.
     */
    override fun getActionIds(): MutableList<String> {
        return seasonActions.actionIds
    }

    override fun getSpineManager(): Long {
        return life.spineManagerId
    }

    /**
     * Every info change refreshes the life controller and the trace flag; the delta itself is not
     * inspected.
     */
    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        life.updateLifeController()
        readActorTraceFlag()
    }

    companion object {
        fun getHouseRightX() = HOUSE_RIGHT_X
        fun getFenceWidth() = FENCE_WIDTH
        fun getRightEdge() = RIGHT_EDGE
        fun getSceneLeft() = SCENE_LEFT
        /**
         * The depth actors at the house door are drawn against: one past it puts them at the door,
         * as going home in and out does (RIGHT_EDGE + 1).
         */
        fun getBasePseudoZ() = RIGHT_EDGE
        /**
         * Depth of the pond's near shore (the pond bottom starts at POND_X): actors walking by the
         * pond are kept in front of it.
         */
        val shoreZ: Float
            get() = POND_X
        /**
         * Depth of grandma's milk bowl: MilkBowlController puts it BOWL_POS past nav node 2, which
         * stands at HOUSE_RIGHT_X, so 1090 + 55 = 1145.
         */
        fun getMilkBowlZ() = HOUSE_RIGHT_X + MilkBowlController.BOWL_POS.values[1]
        /**
         * The depth grandma is drawn at while her hands are at the bowl: just in front of it, though
         * she stands one unit behind it.
         */
        fun getMilkBowlPseudoZ() = getMilkBowlZ() - 1f
        /**
         * Layout constants, most derived from HOUSE_WIDTH: RIGHT_EDGE 1218, HOUSE_RIGHT_X 1090,
         * POND_X 960, POND_END_X 1140. Changing HOUSE_WIDTH moves all of them, the getters above
         * and the part sizes in doInit.
         */
        private val SCENE_LEFT = 740f
        private val HOUSE_WIDTH = 1220f
        private val RIGHT_EDGE = HOUSE_WIDTH - 2f
        private val HOUSE_RIGHT_X = HOUSE_WIDTH - 130f
        private val FENCE_WIDTH = 1700f
        private val POND_X = HOUSE_WIDTH - 260f
        private val POND_END_X = POND_X + 180f
        private val GROUND_HEIGHT = 580f
    }
}

/** The landscape's assets url (assets:// and its folder); it ships with the app. */
private val Landscape.assetsUrl: String
    get() = requireAssetsUrl()
