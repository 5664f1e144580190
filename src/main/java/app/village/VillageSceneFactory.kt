/*
 * Builds and places the village's animated figures: animal and character actors, plus scenery
 * spines such as the door, well, stump, tree, extra tree layer and snowman. Actor factories only
 * construct the actor and connect callbacks; skins, colours, sound events and insertion into the
 * stage root happen later, when the actor's context event or data-ready callback fires. The load
 * methods build spine load tasks over one shared archive, and the handlers forward the loaded
 * object to the caller's callback only on success. Scenery placement reads a backdrop node
 * position, turning its first coordinate into worldX and its second into worldZ.
 */
package app.village

import spine.actor.SpineActor
import cat.Cat
import app.village.chicken.Chicken
import app.village.chicken.ScriptChicken
import color.ColorTransforms
import graphics.math.Mat2
import grandma.cow.AnimalActor
import debug.DebugFlags
import app.behavior.DogActor
import grandma.GrandmaActor
import app.grandpa.GrandpaActor
import app.grandpa.SnowmanScene
import app.animals.HorseFigure
import landscape2.LandscapeView
import graphics.math.Vec2
import animal.PigActor
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PolylineBatch
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import village2.TractorActor
import village.actor.DoorController

/**
 * Holds no state of its own; every lookup goes through the VillageLifePart passed in, so each call
 * sees its current root, backdrop, season and overlay colour.
 */
class VillageSceneFactory(private val life: VillageLifePart) {
    /**
     * Callbacks run once an actor's spine is ready; each takes the factory explicitly and ends by
     * adding an actor to the stage root.
     */
    companion object {

        private fun initOrangeActor(factory: VillageSceneFactory, actor: SpineActor) {
            val skeleton = actor.spineObject.skeleton
            skeleton.setSkin("orange")
            factory.life.getRoot().addChild(actor)
        }

        /**
         * The "circle" attachment takes the overlay colour so it matches the rest of the scene's
         * tint.
         */
        private fun initCircleColorActor(factory: VillageSceneFactory, actor: SpineActor) {
            actor.spineObject.setAttachmentColor("circle", factory.life.getOverlayColor())
            factory.life.getRoot().addChild(actor)
        }

        /**
         * The colour goes onto actor1's spine object, but the stage insertion uses actor2, the
         * callback's argument.
         */
        private fun initShadowActor(actor1: AnimalActor, factory: VillageSceneFactory, actor2: SpineActor) {
            actor1.spineObject.setAttachmentColor("shadow", factory.life.getOverlayColor())
            factory.life.getRoot().addChild(actor2)
        }

        /**
         * Each addEvent call ties a named event to a numbered point in an animation; both moo
         * animations fire "snd".
         */
        private fun addMooEvents(spineActor: SpineActor) {
            val spineObject = spineActor.spineObject
            spineObject.stateData.addEvent("idle/moo_1", 25, "snd")
            spineObject.stateData.addEvent("idle/moo_2_big", 60, "snd")
        }

        /**
         * The dog starts hidden, so whatever shows it must call setVisible(true) later. The shadow
         * slot uses the ofColor transform defined at the bottom of this file.
         */
        private fun initDogActor(factory: VillageSceneFactory, actor: SpineActor) {
            actor.spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorTransforms.ofFloats(0.0f))
            actor.spineObject.setSlotColorTransform("Shadow", ColorTransforms.ofColor(factory.life.getOverlayColor()))
            actor.setVisible(false)
            factory.life.getRoot().addChild(actor)
        }

        private fun doNothing(spineActor: SpineActor) {
        }

        /**
         * Trace state follows services.isActorTraceEnabled at the moment the spine becomes ready;
         * later flag changes are not picked up here.
         */
        private fun initRussianActor(factory: VillageSceneFactory, actor1: GrandmaActor, actor2: SpineActor) {
            val sObj = actor2.spineObject
            sObj.skeleton.setSkin("russian")
            sObj.setAttachmentColor("shadow", factory.life.getOverlayColor())
            factory.life.getRoot().addChild(actor2)
            factory.setTraceEnabled(actor1, factory.services.isActorTraceEnabled)
        }

        /**
         * Besides its own chopping and apple events, this pulls in every shared event group (patty
         * cake, dig, dig hole, throw shovel, hole), so one grandpa spine carries all of them.
         */
        private fun addWoodcutterEvents(factory: VillageSceneFactory, spineActor: SpineActor) {
            val data = spineActor.spineObject.stateData
            data.addEvent("woodcutter/choop_wood", 160, "snd")
            data.addEvent("woodcutter/choop_wood_fail", 99, "snd")
            data.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
            data.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
            data.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
            data.addEvent("apple/shake_apple_tree", 16, "snd")
            // The same animation gets four separate events at 16, 39, 62 and 82, so one play of
            // shake_apple_tree fires "snd" four times.
            data.addEvent("apple/shake_apple_tree", 39, "snd")
            data.addEvent("apple/shake_apple_tree", 62, "snd")
            data.addEvent("apple/shake_apple_tree", 82, "snd")
            data.addEvent("apple/shake_apple_tree_mega", 30, "snd")
            factory.addRenlaTecEvents(data)
            factory.addDigEvents(data)
            factory.addDigHoleEvents(data)
            factory.addThrowShovelEvents(data)
            factory.addHoleEvents(data)
            data.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        }

        /**
         * updateSize runs after the skin and slot changes, so the size is measured with the
         * holiday skin in place.
         */
        private fun initHolidayActor(actor1: GrandpaActor, factory: VillageSceneFactory, actor2: SpineActor) {
            val sObj = actor1.spineObject
            sObj.skeleton.setSkin("holiday")
            sObj.setSlotColorTransform("hat", ColorTransforms.ofFloats(0.0f))
            sObj.setSlotColorTransform("hat_1", ColorTransforms.ofFloats(0.0f))
            sObj.setSlotColorTransform("wite", ColorTransforms.ofFloats(0.0f))
            sObj.setAttachmentColor("fx_0003_glare_1", factory.life.getOverlayColor())
            actor2.updateSize()
            factory.life.getRoot().addChild(actor2)
            factory.setTraceEnabled(actor1, factory.services.isActorTraceEnabled)
        }

        private fun initGreyHorseActor(horseFigure: HorseFigure, factory: VillageSceneFactory, spineActor: SpineActor) {
            val spineObj = horseFigure.spineObject
            spineObj.skeleton.setSkin("grey")
            spineObj.setAttachmentColor("shadow_horse", factory.life.getOverlayColor())
            factory.life.getRoot().addChild(spineActor)
        }

        /**
         * Resets the pig's spine before it is shown: tracks are cleared, every track gets an empty
         * animation with zero mix, and bones and slots return to their setup pose. The actor stays
         * hidden once added.
         */
        private fun resetTimedActor(pigActor: PigActor, factory: VillageSceneFactory, spineActor: SpineActor) {
            val spineObject = pigActor.spineObject
            spineObject.isPlaying = true
            spineObject.state.clearTracks()
            spineObject.state.setEmptyAnimations(0.0f)
            spineObject.skeleton.setToSetupPose()
            spineActor.setVisible(false)
            factory.life.getRoot().addChild(spineActor)
        }

        private fun initTractorActor(factory: VillageSceneFactory, actor: SpineActor) {
            actor.spineObject.setAttachmentColor("shadow_tractor", factory.life.getOverlayColor())
            factory.life.getRoot().addChild(actor)
        }
    }

    /**
     * These getters go back through life on each access rather than caching, so they follow any
     * change in the life object.
     */
    private val root: DisplayObjectContainer
        get() = life.getRoot()

    /**
     * Every load task in this class reads from this one archive under the assets URL.
     */
    private val assetPath: String
        get() = services.getAssetsUrl() + "/grandpa.zip"

    private val services: WinterLandscape
        get() = life.winterLandscape

    private val assets: LandscapeView
        get() = services.requireView()

    // Starts the grandpa actor; debug builds also get a hidden mood bar above it
    private fun initMoodIndicator(factory: VillageSceneFactory, spineActor: SpineActor) {
        // The grandpa actor is started whether or not the debug bar is built.
        factory.life.grandpaActor.start()
        // Both flags are checked, so the bar is built only in a debug build with debugging on.
        if (DebugFlags.isDebug && DebugFlags.isDebugBuild) {
            // Outer bar: 100 wide and 5 high, with x at -50 so it is centred on the actor's
            // origin.
            val box = ColorBox()
            box.setWidth(100.0f)
            box.setHeight(5.0f)
            box.setX(-50.0f)
            val rect = factory.life.grandpaActor.getHitRect()
            // The bar sits above the actor at 1.3 times the hit rect height; a rect 200 high gives
            // y = -260, and with no rect y is 0.
            box.setY((rect?.getHeight() ?: 0.0f) * -1.3f)
            // All three channels are 0, so the packed colour below is 0, black.
            val r = (0.0f * 255).toInt()
            val g1 = (0.0f * 255).toInt()
            val b = (0.0f * 255).toInt()
            box.setColor((Math.min(r, 255) shl 16) or (Math.min(g1, 255) shl 8) or Math.min(b, 255))
            spineActor.addChild(box)
            // The inner bar is the same size as the outer one, white (16777215 is 0xFFFFFF), and
            // can be found by the name mood_indicator.
            val box2 = ColorBox()
            box2.setName("mood_indicator")
            box2.setWidth(box.getWidth())
            box2.setHeight(box.getHeight())
            box2.setX(0.0f)
            box2.setY(0.0f)
            box2.setColor(16777215)
            box.addChild(box2)
            // Hiding the outer box also hides its child, so the whole bar starts invisible.
            box.setVisible(false)
        }
    }

    /**
     * On cancel or failure the caller's callback is never invoked, so a caller waiting on it gets
     * no signal. The event argument is not read.
     */
    private fun onSnowmanLoaded(it: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (it.isCancelled() || !it.isSuccess()) return
        onLoaded(it.obj)
    }

    /**
     * Sound events are attached before onLoaded runs, so whatever the callback builds already has
     * them. requireNotNull throws if a successful task has no object.
     */
    private fun onTreeLoaded(it: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (it.isCancelled() || !it.isSuccess()) return
        val data = requireNotNull(it.obj).stateData
        data.addEvent("kick_apple_tree", 57, "snd")
        data.addEvent("shake_apple_tree", 63, "snd")
        data.addEvent("shake_apple_tree_mega", 70, "snd")
        data.addEvent("shake_apple_tree_mega", 80, "snd")
        data.addEvent("shake_apple_tree_mega", 90, "snd")
        data.addEvent("shake_apple_tree_mega", 100, "snd")
        // Each shake_apple_tree_mega event is paired with a mega2 event one step earlier (80/79,
        // 90/89 … 117/116); mega2's first is at 69 and mega's is at 70.
        data.addEvent("shake_apple_tree_mega", 112, "snd")
        data.addEvent("shake_apple_tree_mega", 117, "snd")
        data.addEvent("shake_apple_tree_mega2", 69, "snd")
        data.addEvent("shake_apple_tree_mega2", 79, "snd")
        data.addEvent("shake_apple_tree_mega2", 89, "snd")
        data.addEvent("shake_apple_tree_mega2", 99, "snd")
        data.addEvent("shake_apple_tree_mega2", 111, "snd")
        data.addEvent("shake_apple_tree_mega2", 116, "snd")
        onLoaded(it.obj)
    }

    private fun onTreeAddLoaded(it: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (it.isCancelled() || !it.isSuccess()) return
        onLoaded(it.obj)
    }

    private fun onWellLoaded(it: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (it.isCancelled() || !it.isSuccess()) return
        onLoaded(it.obj)
    }


    private fun onWoodLogLoaded(it: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (it.isCancelled() || !it.isSuccess()) return
        onLoaded(it.obj)
    }

    // Shows or hides a trace line layer for the actor
    private fun setTraceEnabled(actor: SpineActor, enabled : Boolean) {
        // Returns at once when the layer's presence already matches enabled, so enabling twice
        // never adds a second batch and disabling an actor with no layer does nothing.
        if ((actor.getLayer() != null) == enabled) return

        if (enabled) {
            val batch = PolylineBatch()
            // Packs r, g, b into 0xRRGGBB: r = 0, g = 255, b = (0.2·255).toInt() = 51, giving
            // 0x00FF33 = 65331. min caps each channel at 255.
            batch.setColor((Math.min((0.0f * 255).toInt(),255) shl 16) or (Math.min((1.0f * 255).toInt(),255) shl 8) or Math.min((0.2f * 255).toInt(),255))
            batch.setAlpha(1.0f)
            batch.setLineWidth(2.0f)
            // The batch is named after the actor plus "_trace" and is added to the same root as
            // the actors.
            batch.setName(actor.getName() + "_trace")
            root.addChild(batch)
            actor.setLayer(batch)
        } else {
            // The early return guarantees a layer exists here, so checkNotNull cannot throw. The
            // batch is removed from root, but the actor's layer reference is left as it was.
            root.removeChild(checkNotNull(actor.getLayer()))
        }
    }

    private fun addHoleEvents(data: SpineAnimationData) {
        // Two events on the same animation at 30 and 60; the sound name is assembled from three
        // string parts.
        data.addEvent("diging/hole_shovel", 30, "snd_" + "ru" + "/hoo")
        data.addEvent("diging/hole_shovel", 60, "snd_" + "ru" + "/hoo")
    }

    private fun addDigHoleEvents(data: SpineAnimationData) {
        // Start offsets of the nine digging cycles; the loop bound 9 matches the array length.
        val a = arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)
        for (i in 0 until 9) {
            val rt = a[i]
            // Each cycle gets a tick at +20 and a drop at +50, e.g. offset 70 gives 90 and 120, so
            // 18 events are added in all. addDigEvents uses the same +20/+50 pattern for one
            // cycle.
            data.addEvent("diging/dig_hole", rt + 20, "snd_spade_tick")
            data.addEvent("diging/dig_hole", rt + 50, "snd_ground_drop")
        }
    }

    private fun addDigEvents(data: SpineAnimationData) {
        data.addEvent("diging/dig", 20, "snd_spade_tick")
        data.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addRenlaTecEvents(data: SpineAnimationData) {
        // Plain and double claps alternate on the default animation; the confused animation uses
        // an irregular order with two double claps in a row (50, 61).
        data.addEvent("patty_cake/default", 5, "clap")
        data.addEvent("patty_cake/default", 22, "clap_double")
        data.addEvent("patty_cake/default", 40, "clap")
        data.addEvent("patty_cake/default", 56, "clap_double")
        data.addEvent("patty_cake/default", 72, "clap")
        data.addEvent("patty_cake/default", 92, "clap_double")
        data.addEvent("patty_cake/confused", 20, "clap_double")
        data.addEvent("patty_cake/confused", 34, "clap")
        data.addEvent("patty_cake/confused", 50, "clap_double")
        data.addEvent("patty_cake/confused", 61, "clap_double")
        data.addEvent("patty_cake/confused", 72, "clap")
        data.addEvent("patty_cake/confused", 95, "clap")
        data.addEvent("patty_cake/confused", 111, "clap")
    }

    private fun addThrowShovelEvents(data: SpineAnimationData) {
        data.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        data.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    /**
     * Places the extra tree layer at backdrop node 8, the same node addTree uses, with worldZ one
     * unit further along.
     */
    fun addTreeAdd(spineObject: SpineObject) {
        // The node position is copied before use, so the actor never shares the backdrop's vector.
        val p = life.backdrop.getNode(8).pos.copy()
        val actor = SpineActor(assets, spineObject)
        actor.setName("tree_add_spn")
        actor.setAnimationName("storm_leaf")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.worldX = p.values[0]
        actor.worldY = 0.0f
        actor.worldZ = p.values[1] + 1.0f
        actor.updateSize()
        root.addChild(actor)
        val id = services.context.season.seasonId
        // Visible only in autumn or winter; any other season id leaves it hidden but still on the
        // stage.
        actor.setVisible(id == "autumn" || id == "winter")
        spineObject.setDefaultMix(0.0f)
        spineObject.isPlaying = true
        spineObject.setUseCulling(false)
    }

    /**
     * Puts the house door on the stage at the door cell (node 2, where grandpa and grandma come
     * out of the house), just in front of the house.
     */
    fun addDoor(door: DoorController, doorObj: SpineObject) {
        // worldZ is the node's second coordinate with no offset, unlike the well, stump and extra
        // tree layer.
        val p = life.backdrop.getNode(2).pos.copy()
        val actor = SpineActor(assets, doorObj)
        actor.setName("door_spn")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.worldX = p.values[0]
        actor.worldY = 0.0f
        actor.worldZ = p.values[1]
        actor.updateSize()
        root.addChild(actor)
        // The sprite is assigned to the controller before the idle animation is requested through
        // it.
        door.doorSprite = actor
        door.playAnimation("idle", 1f, true)
    }

    /**
     * The skin name is the season id itself, so the spine must contain a skin for each season that
     * can occur.
     */
    fun addWell(wellObj: SpineObject) {
        val id = services.context.season.seasonId
        wellObj.skeleton.setSkin(id)
        // setToSetupPose after setSkin makes the slots show the new skin's setup attachments.
        wellObj.skeleton.setToSetupPose()
        // Ones in the first four entries and zeros in the last four, the reverse of the pattern
        // ofColor builds for tinted slots.
        val mat = floatArrayOf(1.0f, 1.0f, 1.0f,1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
        wellObj.setSlotColorTransform("well", mat)
        val p = life.backdrop.getNode(33).pos.copy()
        val actor = SpineActor(assets,wellObj)
        actor.setName("well_spn")
        actor.setAnimationName("animation")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.worldX = p.values[0]
        actor.worldY = 0.0f
        // The +2 depth offset matches the stump's.
        actor.worldZ = p.values[1] + 2.0f
        actor.updateSize()
        root.addChild(actor)
    }

    /**
     * The cat starts at x -54, z 326, the same spot as the dog; it reaches the stage only when the
     * connected callback adds it to root.
     */
    fun createOrangeActor(): Cat {
        val actor = Cat(assets)
        actor.worldX = -54.0f
        actor.worldY = 0.0f
        actor.worldZ = 326.0f
        actor.contextEvent.connectFunction<SpineActor> { initOrangeActor(this, it) }
        return actor
    }

    fun createSkelActor(skel: String): SpineActor {
        val actor = Chicken(assets)
        // The skeleton file name is the argument plus ".skel", e.g. "hen" gives "hen.skel".
        actor.setAssetFiles(arrayOf("$skel.skel"))
        actor.contextEvent.connectFunction<SpineActor> { initCircleColorActor(this, it) }
        // The script is attached at creation, before the spine-ready callback has run.
        actor.runScript(ScriptChicken(actor))
        return actor
    }

    /**
     * Two separate hooks: the connected callback sets the shadow colour and adds the actor, and
     * onDataReady registers the moo sound events.
     */
    fun createMooActor(): AnimalActor {
        val actor = AnimalActor(assets)
        actor.setVisible(false)
        actor.contextEvent.connectFunction<SpineActor> { initShadowActor(actor, this, it) }
        actor.contextEvent.onDataReady { addMooEvents(it) }
        return actor
    }

    fun createDogActor(): DogActor {
        val actor = DogActor(assets)
        actor.worldX = -54.0f
        actor.worldY = 0.0f
        actor.worldZ = 326.0f
        actor.contextEvent.connectFunction<SpineActor> { initDogActor(this, it) }
        return actor
    }

    /**
     * Created hidden; the connected callback applies the russian skin, the shadow colour and the
     * trace setting.
     */
    fun createChopperActor(): GrandmaActor {
        val actor = GrandmaActor(assets)
        actor.setVisible(false)
        actor.contextEvent.onDataReady { doNothing(it) }
        actor.contextEvent.connectFunction<SpineActor> { initRussianActor(this, actor, it) }
        return actor
    }

    /**
     * Sound events are registered on data ready, and the holiday skin and tints are applied when
     * the spine is connected.
     */
    fun createHolidayActor(): GrandpaActor {
        val actor = GrandpaActor(assets)
        actor.contextEvent.onDataReady { addWoodcutterEvents(this, it) }
        actor.contextEvent.connectFunction<SpineActor> {initHolidayActor(actor, this, it)}
        return actor
    }

    fun createHorseActor(): HorseFigure {
        val actor = HorseFigure(assets)
        actor.contextEvent.connectFunction<SpineActor> { initGreyHorseActor(actor, this, it) }
        return actor
    }

    /**
     * Created hidden and reset to setup pose by resetTimedActor, so it starts from a clean pose
     * each time.
     */
    fun createTimedActor(): PigActor {
        val actor = PigActor(assets)
        actor.setVisible(false)
        actor.contextEvent.connectFunction<SpineActor> { resetTimedActor(actor, this, it) }
        return actor
    }

    fun createTractorActor(): TractorActor {
        val actor = TractorActor(assets)
        actor.contextEvent.connectFunction<SpineActor> { initTractorActor(this, it) }
        return actor
    }

    /**
     * Unlike the other loaders, completion goes through a one-shot listener on onFinishSignal
     * rather than setOnFinishCallbackFun. These methods only build the task and wire its callback;
     * nothing here starts it.
     */
    fun loadDoor(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(services.getRenderer(), life.spineManagerId, assetPath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.addOnce(SpineLoadListener(task, onLoaded))
        return task
    }

    /**
     * Defers the mood indicator setup until the grandpa actor's loadThen callback runs.
     */
    fun scheduleInit() {
        life.grandpaActor.loadThen { initMoodIndicator(this, it) }
    }

    /**
     * Every loader reads from the same archive and "grandpa" group and differs only in the
     * skeleton file and the handler that filters the result.
     */
    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val o = SpineLoadTask(services.getRenderer(), life.spineManagerId, assetPath, "grandpa", arrayOf("snowman.skel"))
        o.setOnFinishCallbackFun { onSnowmanLoaded(o, onLoaded, it) }
        return o
    }

    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val o = SpineLoadTask(services.getRenderer(), life.spineManagerId, assetPath, "grandpa", arrayOf("wood_log.skel"))
        o.setOnFinishCallbackFun { onWoodLogLoaded(o, onLoaded, it) }
        return o
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val o = SpineLoadTask(services.getRenderer(), life.spineManagerId, assetPath, "grandpa", arrayOf("tree_add.skel"))
        o.setOnFinishCallbackFun { onTreeAddLoaded(o, onLoaded, it) }
        return o
    }

    /**
     * This is the one loader whose handler changes the data, adding sound events before passing it
     * on.
     */
    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val o = SpineLoadTask(services.getRenderer(), life.spineManagerId, assetPath, "grandpa", arrayOf("tree.skel"))
        o.setOnFinishCallbackFun { onTreeLoaded(o, onLoaded, it) }
        return o
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val o = SpineLoadTask(services.getRenderer(), life.spineManagerId, assetPath, "grandpa", arrayOf("well.skel"))
        o.setOnFinishCallbackFun { onWellLoaded(o, onLoaded, it) }
        return o
    }

    /**
     * Tints the plain "shadow" attachment; trailers use setCartShadows instead.
     */
    fun setShadow(actor:SpineActor) {
        actor.spineObject.setAttachmentColor("shadow", life.getOverlayColor())
    }

    /** Takes a trailer (the tractor's cart or cistern) into the village: its shadows get the overlay colour. */
    fun register(actor: SpineActor) = setCartShadows(actor)

    /**
     * Both cart shadow attachments get the same overlay colour.
     */
    fun setCartShadows(actor: SpineActor) {
        val spineObject = actor.spineObject
        spineObject.setAttachmentColor("shadow_cart", life.getOverlayColor())
        spineObject.setAttachmentColor("shadow_cart2", life.getOverlayColor())
    }

    /**
     * Puts a loaded scene spine back on the stage; the snowman is the one spine shown this way.
     */
    fun addSpine(spine: SpineObject?) {
        // Passes straight through, so null is ignored the same way as in addSnowman.
        addSnowman(spine)
    }

    /**
     * A null object, such as from a failed load forwarded by a caller, returns without placing
     * anything.
     */
    fun addSnowman(snowmanObj: SpineObject?) {
        if (snowmanObj == null) return
        // Offset from node 8, the tree's node: a node at (400, 300) gives (490, 220), so worldX
        // 490 and worldZ 221 after the +1 below.
        val p = life.backdrop.getNode(8).pos.copy().add(Vec2(90.0f, -80.0f))
        val actor = SpineActor(assets, snowmanObj)
        actor.setName("snowman_spn")
        actor.setAnimationName("idle")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        // Flip state 1 is applied before updateSize, so the size is measured after flipping.
        actor.setFlipState(1)
        actor.worldX = p.values[0]
        actor.worldY = 0.0f
        actor.worldZ = p.values[1]+1.0f
        actor.updateSize()
        root.addChild(actor)
        val id = services.context.season.seasonId
        // Shown only in winter; in other seasons it stays on the stage, hidden, and its animations
        // are still started.
        actor.setVisible(id == "winter")
        snowmanObj.setDefaultMix(0.0f)
        snowmanObj.isPlaying = true
        // Blinking and head motion are started from SnowmanScene's companion helpers on the same
        // spine object.
        val c = SnowmanScene.Companion
        c.startBlink(snowmanObj)
        c.moveHead(snowmanObj)
    }

    fun addStump(stumpObj: SpineObject) {
        val id = services.context.season.seasonId
        stumpObj.skeleton.setSkin(id)
        stumpObj.skeleton.setToSetupPose()
        // Track 0 loops "animation" as soon as the skin is set; the actor's animation name is set
        // to the same value.
        stumpObj.state.setAnimation(0, "animation", true)
        val p = life.backdrop.getNode(35).pos.copy()
        val actor = SpineActor(assets,stumpObj)
        actor.setAnimationName("animation")
        actor.setName("stump_spn")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.worldX = p.values[0]
        actor.worldY = 0.0f
        actor.worldZ = p.values[1] + 2.0f
        actor.updateSize()
        root.addChild(actor)
    }


    /**
     * The only placement method that returns its actor, so the caller keeps a handle on the tree.
     * worldY is not set here.
     */
    fun addTree(treeObj: SpineObject): SpineActor {
        val p = life.backdrop.getNode(8).pos.copy()
        val actor = SpineActor(assets,treeObj)
        actor.setName("tree_spn")
        actor.setAnimationName("idle")
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.78124994f)
        actor.worldX = p.values[0]
        actor.worldZ = p.values[1]
        actor.updateSize()
        root.addChild(actor)
        val id = services.context.season.seasonId
        // The default mix is 0.25 here, against 0 for the extra tree layer and the snowman.
        treeObj.setDefaultMix(0.25f)
        treeObj.isPlaying = true
        val sk = treeObj.skeleton
        sk.setSkin(id)
        sk.setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", life.getOverlayColor())
        treeObj.state.setAnimation(0, "idle", true)
        // The storm animation loops on track 1 with alpha 0, so it has no visible effect until its
        // alpha is raised.
        treeObj.state.setAnimation(1, "idle_storm", true).setAlpha(0.0f)
        treeObj.setAttachment("swing", "")
        treeObj.setAttachment("swing2", "")
        return actor
    }
}

/**
 * The overlay colour (r, g, b, a in 0..1, as GameScene.getOverlayColor gives it) as a transform
 * that paints a slot in that colour at alpha a.
 */
private fun ColorTransforms.ofColor(color: Mat2): FloatArray {
    // Fills the transform from the colour's four values: an overlay of (0.2, 0.3, 0.4, 0.5) gives
    // [0, 0, 0, 0.5, 0.2, 0.3, 0.4, 0].
    val v = color.values
    val ct = create()
    ct[0] = 0f; ct[1] = 0f; ct[2] = 0f; ct[3] = v[3]
    ct[4] = v[0]; ct[5] = v[1]; ct[6] = v[2]; ct[7] = 0f
    return ct
}
