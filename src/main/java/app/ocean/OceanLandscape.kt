/*
 * Builds and runs the ocean landscape from a water layer, an OceanLifePart, a seagull BirdSpawner
 * and a LandscapeReflection. doInit creates these objects, and addPreloadTasks loads the water
 * layer plus optional sounds under a time limit. prepareActivation sets the projection and
 * reflection, then applies the custom JSON. onActivate configures the water layer for the device
 * and puts it beneath the container's other children. Later info changes reapply the JSON keys
 * "sand", "fishAndShips" and "ice", and re-check whether birds and life stay attached.
 */
package app.ocean

import device.DeviceInfo
import app.gpu.GpuInfo
import app.json.JsonUtils
import app.landscape.items.BirdSpawner
import app.render.gl.Projection2
import runtime.Clock
import landscape.sky.ClassicSky
import app.water2.OceanSoundPart
import app.water2.WaterLayer
import app.water2.WaterLayerLoadTask
import landscape2.Landscape
import landscape2.LandscapeReflection
import landscape2.LandscapeView
import landscape2.SkyColors
import rs.core.file.DirectoryPath
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.ThreadSwitchTask
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.GlCapabilities
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer
    lateinit var life: OceanLifePart
    private lateinit var birds: BirdSpawner
    lateinit var reflection: LandscapeReflection
    /**
     * Assigned once the sound pack finishes downloading and cancelled on dispose.
     */
    var soundLoader: OceanSoundPart.OceanLoadTask? = null
    /**
     * Set only when the audio download succeeds; otherwise it stays null.
     */
    var resultFile: DirectoryPath? = null

    /**
     * Mirrors the "fishAndShips" JSON flag, so applyCustomJson must run before
     * updateLifeVisibility reads it.
     */
    private var fishAndShips = false

    companion object {
        /**
         * A large-screen GPU check runs first, then the Android version check. A 1080x1920 screen
         * with fill rate 2.5 gives false. The same screen with an unknown spec on API 30 gives
         * true.
         */
        fun isCapableDevice(): Boolean {
            val rs = DeviceInfo

            // Android versions below 7 (API 24) are treated as weak devices
            val isOldAndroid = rs.osName == "Android" && rs.osVersion < 24

            // Large screens need more fill rate than weak GPUs provide
            if (maxOf(rs.screenHeight, rs.screenWidth) >= 1400) {
                val spec = GpuInfo.shared.gpuSpec
                if (spec != null && spec.fillRate < 3.0f) {
                    return false
                }
            }

            return !isOldAndroid
        }
    }

    private fun applyCustomJson() {
        val json = checkNotNull(info).getCustomJson()
        val beach = JsonUtils.getBoolean(json, "sand", true)
        waterLayer.setBeach(beach)
        fishAndShips = JsonUtils.getBoolean(json, "fishAndShips", true)
        // Compares the wanted state with actual attachment, so birds are added or removed only on
        // a change and never twice.
        if (fishAndShips != (birds.parent != null)) {
            if (fishAndShips) {
                layoutRoot.addChild(birds)
            } else {
                layoutRoot.removeChild(birds)
            }
        }
        val ice = JsonUtils.getBoolean(json, "ice", false)
        // The "ice" flag drives setVisible2, which updateLifeVisibility later reads back through
        // isVisible2.
        waterLayer.setVisible2(ice)
    }

    private fun updateLifeVisibility() {
        val isWinter = context.seasonModel.seasonId == "winter"
        // Ships and fish stay hidden on a frozen winter sea
        val visible = fishAndShips && !(isWinter && waterLayer.isVisible2())
        val contains = life.parent != null
        // When life is already in the wanted state, nothing is added or removed.
        if (visible == contains) return
        if (visible) {
            layoutRoot.addChild(life)
        } else {
            layoutRoot.removeChild(life)
        }
    }

    override fun doDispose() {
        waterLayer.dispose()
        // Cancelling is posted to the main thread, where the preload callbacks assign soundLoader;
        // null means sound loading never started.
        Clock.mainThread().post {
            this.soundLoader?.cancel()
        }
        super.doDispose()
    }

    override fun doInit() {
        setView(LandscapeView(this))
        requireView().setPanBounds(0f, 0f)
        requireView().setDensity(1f)
        waterLayer = WaterLayer(requireView())
        life = OceanLifePart(waterLayer)
        layoutRoot.addChild(life)
        birds = BirdSpawner(300f, "birds", "life")
        birds.setSpeedY(-100f)
        birds.birdName = "seagull"
        birds.setSpeedX(0f)
        layoutRoot.addChild(birds)
        reflection = LandscapeReflection(this.context)
        if (context.mode == 4) {
            loaderGroup.add(SkyColors(-12029034, -9660233, -9261852))
        }
    }

    override fun onActivate() {
        val json = checkNotNull(info).getCustomJson()
        val beach = JsonUtils.getBoolean(json, "sand", true)
        val ice = JsonUtils.getBoolean(json, "ice", false)
        val container = layoutRoot.container
        val waterLayer = waterLayer
        waterLayer.reflection = reflection
        waterLayer.x = 0f
        waterLayer.y = 0f
        waterLayer.setViewSize(horizonCount, viewPadding)
        // One capability result gates subsurface, global foam, shadow foam and interactivity;
        // interactivity also needs half-float support.
        val capable = isCapableDevice()
        waterLayer.setSubsurface(capable)
        waterLayer.setBeach(beach)
        waterLayer.setDeepWater(false)
        waterLayer.setLocalFoam(true)
        waterLayer.setGlobalFoam(capable)
        waterLayer.setShadowFoam(capable)
        waterLayer.setInteractive2(GlCapabilities.instance.halfFloatSupported && capable)
        waterLayer.setVisible2(ice)
        // Index 0 draws the water behind everything else in the container.
        container.addChildAt(waterLayer, 0)
    }

    override fun prepareActivation() {
        projector = Projection2()
        projector.focal = 25f
        projector.pivot = -viewPadding.toFloat()
        projector.offsetY = viewPadding
        // The reflection goes in as the landscape's first child, and the sky height entry is
        // registered with it.
        addChildAt(reflection, 0)
        val entry = ClassicSky.ClassicSkyHeightProvider(requireView().dataContainer.sky.getSky())
        reflection.addReflection(entry)
        // This order matters because updateLifeVisibility reads fishAndShips and the water
        // visibility that applyCustomJson sets.
        applyCustomJson()
        updateLifeVisibility()
    }

    override fun addPreloadTasks(parent: CompositeTask) {
        val preloadTask = CompositeTask()
        preloadTask.name = "OceanLandscape.preloadTask"
        val context = context
        // The sound tasks are built and run on the main thread.
        val mainTasks = ThreadSwitchTask(Clock.mainThread(), object : TaskBuilder {
            override fun build(): Task2 = CompositeTask().apply {
                name = "Ocean.main"

                // sound
                val fileTask = OceanSoundPart.createPackDescriptor().also { fileTask ->
                    fileTask.setOnFinishCallbackFun {
                        // A failed pack download leaves the water layer without a sound listener.
                        if (!fileTask.isSuccess) return@setOnFinishCallbackFun
                        val loadTask = OceanSoundPart.createLoadTask(
                            context,
                            DirectoryPath(fileTask.targetDir.path)
                        )
                        loadTask.setOnFinishCallbackFun {
                            // A listener is attached only when loading succeeded with at least one
                            // sound.
                            if (loadTask.isSuccess() && loadTask.sounds.isNotEmpty()) {
                                waterLayer.setWaterListener(OceanSoundPart(context, loadTask).apply {
                                    setEnabled(true)
                                })
                            }
                        }
                        loadTask.start()
                        this@OceanLandscape.soundLoader = loadTask
                    }
                }
                add(fileTask)

                // The second argument equals seven days in milliseconds (604,800,000); on success
                // the file is kept in resultFile.
                val fileTask2 = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 7 * 24 * 3600 * 1000L)
                fileTask2.setOnFinishCallbackFun { event ->
                    val task = event.task as AppdataFileDownloadTask
                    if (task.isSuccess()) {
                        this@OceanLandscape.resultFile = task.resultFile
                    }
                }
                add(fileTask2)
            }
        })
        mainTasks.onStartSignal.addOnce {
            addTask(mainTasks)
        }
        preloadTask.add(mainTasks)
        preloadTask.add(WaterLayerLoadTask(this.waterLayer))

        // The whole preload is wrapped in a 2000 ms TimeoutTask.
        parent.add(TimeoutTask(2000L, preloadTask))
    }

    override fun captureShot(shotId: String, callback: () -> Unit) {
        // Life is cleared and the initial vessels respawned before the callback runs
        // synchronously.
        life.clearChildren()
        life.spawnInitialVessels()
        callback.invoke()
    }

    override fun onTrackSelected(trackId: String) {
        // Existing children are removed before the track change is handed to life.
        life.clearChildren()
        life.onTrackChanged(trackId)
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        applyCustomJson()
        updateLifeVisibility()
    }

    override fun onInitialized() {
        updateLifeVisibility()
    }
}
