/*
 * Builds fixed staged scenes ("shots") and scripted scenes ("tracks") in the village. playShot and
 * playTrack map an id string to a private setup method. Each setup registers a whenLoaded callback
 * per actor, and the callback hands the loaded SpineActor to a companion helper together with this
 * instance. Shot helpers pose an actor on one held animation time at an offset from a layout node.
 * Track helpers give actors scripts through the private extension functions at the end of the
 * file. The only mutable state of its own is shiftedSnowmanActor; everything else is read from or
 * written to the shared life part.
 */
package app.village

import app.animals.HorseWalk
import app.behavior.DiggingScript
import app.behavior.RunAction
import app.behavior.SitIdleAction
import app.character.AnimationNames
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaIceSkating
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaWorkoutScene
import app.winter.WinterDecorations
import cat.TreeCatchBirdBehavior
import cat.YawnBehavior
import color.ColorTransforms
import graphics.math.Vec2
import grandma.GrandmaMilkTask
import grandma.GrandmaRenlaTec
import grandma.IdleMoodScript
import grandma.cow.GrandmaMilkCow
import rs.core.task.DebugDelayTask
import rs.core.task.Task2
import spine.actor.SpineActor

class VillageShots(private val life: VillageLifePart) {
    /**
     * The cast is unchecked: if life.landscape is not a VillageLandscape, every access throws
     * ClassCastException.
     */
    val landscape: VillageLandscape
        get() = life.landscape as VillageLandscape

    /**
     * The backdrop's getNode(n).pos supplies the anchor positions that every placement helper
     * offsets from.
     */
    val layout
        get() = life.backdrop

    /**
     * Compared by identity, so the +40 x shift is applied once per distinct snowman actor
     * instance; repeating the new-year shot on the same actor does not push it further.
     */
    private var shiftedSnowmanActor: SpineActor? = null

    private fun setupNewYearShot() {
        WinterDecorations.forceVisible = true
        // Throws IllegalStateException when there is no snowman spine; by then only the decoration
        // flag has been changed.
        val snowman = checkNotNull(life.snowmanSpine)
        if (snowman.parent == null) {
            life.spineFactory.addSpine(life.snowmanSpine)
        }
        val context = landscape.context
        // The night light of the shot: the ambient light's horizon color is the dim blue-grey
        // 0x6C798A (brightness about 0.47, under the 0.5 that counts as dark).
        context.lightModel.setOverrideColor(0x6C798A)
        val skyModel = landscape.requireView().getSkyModel()
        // The moon sits at 68% of the sky width and 100 scaled units below the sky height; for
        // example, with height 1000 and scale 2 the y value is 800.
        skyModel.cachedMoonPosition = Vec2(skyModel.getWidth() * 0.68f, skyModel.height - 100 * landscape.requireView().scale)
        skyModel.glowRadiusOverride = 60f
        skyModel.getPendingChanges()
        skyModel.validate()
        life.treeActor.isVisible = false
        snowman.isPlaying = false
        val snowmanSpineActor = checkNotNull(snowman.parent as SpineActor?)
        snowmanSpineActor.direction = 2
        // The +40 is applied only when this actor differs from the one remembered, and the actor
        // is remembered right after.
        if (shiftedSnowmanActor !== snowmanSpineActor) {
            snowmanSpineActor.x = snowmanSpineActor.x + 40
            shiftedSnowmanActor = snowmanSpineActor
        }
        snowmanSpineActor.y = snowmanSpineActor.y + 0
        snowmanSpineActor.setColorEnabled(false)
        // This follows the request, tint at strength 1f, assign back pattern that the companion
        // placement helpers also use for their tints.
        val snowmanTransform = snowman.requestColorTransform()
        ColorTransforms.tint(snowmanTransform, 0x8085A3, 1f)
        snowman.colorTransform = snowmanTransform
        val newYearTree = landscape.newYearTree
        newYearTree.setOffsetX(550f)
        newYearTree.setOffsetY(690f)
        val house = landscape.house
        // Every room is first put in manual mode and switched off, then only rooms 0, 2 and 3 are
        // switched on; a house with fewer than four rooms throws an index out-of-bounds exception
        // here.
        for (room in house.rooms) {
            room.view.manualMode = true
            room.view.setManualValue(false)
        }
        house.rooms[0].view.setManualValue(true)
        house.rooms[2].view.setManualValue(true)
        house.rooms[3].view.setManualValue(true)

        landscape.foreground.setSway(60f)

        // Shared position for grandpa and grandma
        val p = Vec2(layout.getNode(0).pos)
        p.values[0] += 0f
        p.values[1] += 50f

        // Grandpa: confused pose
        life.grandpaActor.whenLoaded { placeConfusedRenlaTec(p, 0xb0b0b0, it) }
        // Grandma: confused pose
        life.grandmaActor.whenLoaded { placeWinterRenlaTec(p, 0xb0b0b0, it) } // same tint as grandpa
        // Dog: howling
        life.dogActor.whenLoaded { placeHowlingDog(this, 0xa9a48f, it) }
        // Cat: sitting
        life.catActor.whenLoaded { placeSittingDog(this, 0xa9a48f, it) }
    }

    /**
     * Poses only: no scripts are added, and each actor is held at one animation time.
     */
    private fun setupSummerShot() {
        // Grandpa: sleeping on bench
        life.grandpaActor.whenLoaded { placeBenchSleeper(this, it) }

        // Grandma: sitting on bench
        life.grandmaActor.whenLoaded { placeBenchIdle(this, it) }

        // Dog: lying
        life.dogActor.whenLoaded { placeLyingAnimal(this, it) }

        // Cat placed in tree
        life.catActor.whenLoaded { placeTreeIdle(this, it) }

        // Cow: grazing
        life.cowActor.whenLoaded { placeGrazingAnimal(this, it) }
    }

    /**
     * Every actor here receives a script; the cat is not touched by this track.
     */
    private fun setupSummerTrack() {
        // Grandpa: fish with golden fish
        life.grandpaActor.whenLoaded { addGoldenFish(this, it) }

        // Grandma: wander
        life.grandmaActor.whenLoaded { addWanderer(this, it) }

        // Dog: placed, then sits idle
        life.dogActor.whenLoaded { addRoamingTask(this, it) }

        // Cow: grazing far away
        life.cowActor.whenLoaded { addFarGrazer(this, it) }
    }

    private fun setupWinterTrack() {
        // Grandpa: run through, then jump
        life.grandpaActor.whenLoaded { addRunThrough(this, it) }

        // The helper's name does not match its body: it only adds a GrandmaRenlaTec script to
        // grandma.
        life.grandmaActor.whenLoaded { setTimeOfDay(this, it) }

        // Dog: run action
        life.dogActor.whenLoaded { addWanderTask(this, it) }

        // Cat: yawn behavior
        life.catActor.whenLoaded { addCallbackAction(this, it) }

        // Horse: walk in far distance
        life.horseActor.whenLoaded { addFarWalker(this, it) }
    }

    /**
     * Reached through playTrack("autumn"), not through playShot.
     */
    private fun setupAutumnShot() {
        // Grandpa: autumn workout scene
        life.grandpaActor.whenLoaded { placeAutumnTask(this, it) }

        // Cow: add instant milking task
        life.cowActor.whenLoaded { scheduleInstantMilk(this, it) }

        // Cat: catch bird from tree
        life.catActor.whenLoaded { queueActorTask(this, it) }

        life.dogActor.whenLoaded { addTask(this, it) }
    }

    /**
     * Any id other than the two listed does nothing.
     */
    fun playShot(shotId: String) {
        when (shotId) {
            "village_summer" -> setupSummerShot()
            "village_new_year" -> setupNewYearShot()
        }
    }

    fun playTrack(trackId: String) {
        when (trackId) {
            "winter" -> setupWinterTrack()
            "autumn" -> setupAutumnShot()
            "summer" -> setupSummerTrack()
        }
        // These sky changes run for every track id, including unknown ones. The layer is forced
        // visible only for "autumn", while the other three overrides are always set.
        val skyRoot = landscape.requireView().dataContainer.sky.getSky()
        val rainbow = skyRoot.lightningLayer
        rainbow.setForceVisible(trackId == "autumn")
        rainbow.setXOffsetRatio(0.16f)
        rainbow.setRadiusOverride(250f)
        rainbow.setHeightFactorOverride(0.5f)
    }

    companion object {
        /**
         * The cow actor is not used; the cow only gates the timing of the grandma callback.
         */
        private fun scheduleInstantMilk(shots: VillageShots, actor: SpineActor) {
            // Add the milking task once grandma is loaded
            shots.life.grandmaActor.whenLoaded { addInstantMilk(shots, it) }
        }

        private fun addInstantMilk(shots: VillageShots, actor: SpineActor) {
            // Add instant milk task
            val task = GrandmaMilkTask(shots.life.grandmaActor, 3u)
            task.animation = "instant_milk"
            shots.life.grandmaActor.addTask(task)
        }

        private fun queueActorTask(shots: VillageShots, actor: SpineActor) {
            // Add tree catch bird behavior directly
            shots.life.catActor.addBehavior(TreeCatchBirdBehavior(actor))
        }

        private fun addTask(shots: VillageShots, actor: SpineActor) {
            shots.life.dogActor.addBehavior(DiggingScript(shots.life.dogActor))
        }

        /**
         * Each listed slot is reset to the same eight-value transform before the skin change. The
         * clip is then set without looping, its entry stopped and moved to 124/30 ≈ 4.13 s, and
         * the whole object tinted.
         */
        private fun placeConfusedRenlaTec(pos: Vec2, color: Int, actor: SpineActor) {
            val spineObject = actor.spineObject
            for (slot in AnimationNames.slotNames) {
                spineObject.setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
            }
            actor.spineObject.skeleton.setSkin("winter2")
            // After setSkin, setToSetupPose resets bones and slots to the skeleton's setup pose,
            // so an earlier pose does not carry over.
            spineObject.skeleton.setToSetupPose()
            actor.worldX = pos.values[0] - 80f
            actor.worldZ = pos.values[1]
            actor.direction = 2
            val entry = spineObject.setAnimation(0, "patty_cake/confused", false)
            entry.stop()
            entry.trackTime= 124 / 30f
            val colorTransform = spineObject.requestColorTransform()
            ColorTransforms.tint(colorTransform, color, 1f)
            spineObject.colorTransform = colorTransform
        }

        /**
         * Same clip and held time (≈ 4.13 s) as grandpa's helper, but with the "winter" skin, no
         * slot reset, no x offset, and direction 1.
         */
        private fun placeWinterRenlaTec(pos: Vec2, color: Int, actor: SpineActor) {
            actor.spineObject.skeleton.setSkin("winter")
            actor.spineObject.skeleton.setToSetupPose()
            actor.worldX = pos.values[0]
            actor.worldZ = pos.values[1]
            actor.direction = 1
            val spineObject = actor.spineObject
            val entry = spineObject.setAnimation(0, "patty_cake/confused", false)
            entry.stop()
            entry.trackTime = 124 / 30f
            val colorTransform = spineObject.requestColorTransform()
            ColorTransforms.tint(colorTransform, color, 1f)
            spineObject.colorTransform = colorTransform
        }

        /**
         * Node 13 offset by -90 and -540; the howl clip is held at 56/30 ≈ 1.87 s, and visibility
         * is forced on.
         */
        private fun placeHowlingDog(shots: VillageShots, color: Int, actor: SpineActor) {
            // Place with howl animation
            val pos = shots.layout.getNode(13).pos
            actor.worldX = pos.values[0] - 90f
            actor.worldZ = pos.values[1] - 540f
            actor.isVisible = true
            actor.direction = 1
            val spineObject = actor.spineObject
            val entry = spineObject.setAnimation(0, "idle/howls", false)
            entry.stop()
            entry.trackTime = 56 / 30f
            val colorTransform = spineObject.requestColorTransform()
            ColorTransforms.tint(colorTransform, color, 1f)
            spineObject.colorTransform = colorTransform
        }

        private fun placeSittingDog(shots: VillageShots, color: Int, actor: SpineActor) {
            // Place sitting cat
            val pos = shots.layout.getNode(0).pos
            actor.worldX = pos.values[0] - 140f
            actor.worldZ = pos.values[1] + 50
            actor.direction = 2
            val spineObject = actor.spineObject
            val entry = spineObject.setAnimation(0, "sit/sit_lick_front_start", false)
            entry.stop()
            // 0 / 30f is 0, so the clip is held at its first pose.
            entry.trackTime = 0 / 30f
            val colorTransform = spineObject.requestColorTransform()
            ColorTransforms.tint(colorTransform, color, 1f)
            spineObject.colorTransform = colorTransform
        }

        /**
         * Grandpa and grandma share node 34; benchController.offsetFor(actor) gives each actor its
         * own x, so they do not overlap. The sleep clip is held at 60/30 = 2 s.
         */
        private fun placeBenchSleeper(shots: VillageShots, actor: SpineActor) {
            val zone = shots.layout.getNode(34)
            val pos = zone.pos
            actor.worldX = pos.values[0] + shots.life.benchController.offsetFor(actor)
            actor.worldZ = pos.values[1] + 65f
            actor.isVisible = true
            actor.direction = 1
            val entry = actor.spineObject.setAnimation(0, "bench/bench_sleep_start", false)
            entry.stop()
            entry.trackTime = 60 / 30f
        }

        private fun placeBenchIdle(shots: VillageShots, actor: SpineActor) {
            // Place grandma on the bench (same cell as grandpa)
            val zone = shots.layout.getNode(34)
            val pos = zone.pos
            actor.worldX = pos.values[0] + shots.life.benchController.offsetFor(actor)
            actor.worldZ = pos.values[1] + 65f
            actor.isVisible = true
            actor.direction = 1
            // Uses the same node, z offset and direction as the sleeper; only the clip and its
            // time (0) differ.
            val entry = actor.spineObject.setAnimation(0, "bench/idle", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }

        private fun placeLyingAnimal(shots: VillageShots, actor: SpineActor) {
            // Node 5 shifted 180 on x, with z unchanged.
            val pos = shots.layout.getNode(5).pos
            actor.worldX = pos.values[0] + 180f
            actor.worldZ = pos.values[1]
            actor.isVisible = true
            actor.direction = 1
            val entry = actor.spineObject.setAnimation(0, "idle/lie_default", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }

        private fun placeTreeIdle(shots: VillageShots, actor: SpineActor) {
            // Place cat in tree
            actor.worldPositionXZ = shots.layout.getNode(8).pos
            actor.isVisible = true
            actor.direction = 2
            val entry = actor.spineObject.setAnimation(0, "idle/tree_idle", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }

        private fun placeGrazingAnimal(shots: VillageShots, actor: SpineActor) {
            val pos = shots.layout.getNode(42).pos
            actor.worldX = pos.values[0] + 150f
            actor.worldZ = pos.values[1]
            actor.isVisible = true
            actor.direction = 1
            val spineObject = actor.spineObject
            var colorTransform = spineObject.requestColorTransform()
            // The context fills colorTransform using the actor's distance and the "ground" key;
            // applyColorTransform then applies it to the object. This runs only after the actor
            // has been placed.
            shots.landscape.context.findColorTransform(colorTransform, actor.distanceMeters, "ground")
            spineObject.applyColorTransform()
            val entry = spineObject.setAnimation(0, "pasture/default_head_pinching_grass", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }

        private fun addGoldenFish(shots: VillageShots, actor: SpineActor) {
            // The skin override is set before the fishing script is added.
            shots.life.grandpaActor.setSkinName("naked_flowers")
            val fishingTask = GrandpaFishing(shots.life.grandpaActor, 1)
            fishingTask.fishType = "goldenFish"
            shots.life.grandpaActor.addTask(fishingTask)
        }

        private fun addWanderer(shots: VillageShots, actor: SpineActor) {
            val task = IdleMoodScript(shots.life.grandmaActor, 1)
            shots.life.grandmaActor.addTask(task)
        }

        private fun addRoamingTask(shots: VillageShots, actor: SpineActor) {
            // Set position before task starts
            val pos = shots.life.backdrop.getNode(18).pos
            // Node 18 shifted by -180 and -10; backdrop is the same object that layout returns.
            actor.worldX = pos.values[0] - 180f
            actor.worldZ = pos.values[1] - 10f
            actor.isVisible = true
            actor.direction = 2
            val task = SitIdleAction(shots.life.dogActor)
            shots.life.dogActor.addBehavior(task)
        }

        private fun addFarGrazer(shots: VillageShots, actor: SpineActor) {
            // Cow grazing far away
            val task = GrandmaMilkCow(shots.life.cowActor, 0)
            task.setMode("far_graze")
            shots.life.cowActor.addBehavior(task)
        }

        /**
         * The delay is started before the ski script is added and runs on its own, so the jump is
         * queued when the delay ends whether or not the run-through has finished. Each call
         * creates a separate delay.
         */
        private fun addRunThrough(shots: VillageShots, actor: SpineActor) {
            // Run through, then jump after a delay
            val task = GrandpaSki(actor, shots.life.grandpaActor.mood, 1)
            task.mode = "run_through"
            val delayTask: Task2 = DebugDelayTask(2700L)
            delayTask.onFinishCallbackFun = {
                // Add jump action once the delay finishes
                val jumpAction = GrandpaIceSkating(actor, shots.life.grandpaActor.mood, 1)
                jumpAction.animationName = "jump"
                shots.life.grandpaActor.addTask(jumpAction)
            }
            delayTask.start()

            shots.life.grandpaActor.addTask(task)
        }

        private fun setTimeOfDay(shots: VillageShots, actor: SpineActor) {
            shots.life.grandmaActor.addTask(GrandmaRenlaTec(shots.life.grandmaActor, 3u))
        }

        private fun addWanderTask(shots: VillageShots, actor: SpineActor) {
            // The run script is created with 0L and handed to the dog straight away, with no
            // placement first.
            val action = RunAction(shots.life.dogActor, 0L)
            shots.life.dogActor.addBehavior(action)
        }

        private fun addCallbackAction(shots: VillageShots, actor: SpineActor) {
            // The behaviour is built from the loaded actor but registered through catActor.
            val behavior = YawnBehavior(actor)
            shots.life.catActor.addBehavior(behavior)
        }

        private fun addFarWalker(shots: VillageShots, actor: SpineActor) {
            // Horse walk in far distance
            val task = HorseWalk(shots.life.horseActor, 6)
            task.setWalkVariant("far_walk")
            shots.life.horseActor.addBehavior(task)
        }

        private fun placeAutumnTask(shots: VillageShots, actor: SpineActor) {
            // The mood is read once and passed in, alongside the two int arguments.
            val mood = shots.life.grandpaActor.mood
            val task = GrandpaWorkoutScene(shots.life.grandpaActor, 1, mood, 1)
            task.season = "autumn"
            shots.life.grandpaActor.addTask(task)
        }
    }
}

// The shots hand their scripts to the actors, and read grandpa's mood and skin, under these names.

private fun app.grandpa.GrandpaActor.addTask(script: script.Script) = runScriptWithEnd(script)

/**
 * Grandma and the dog both go through runScriptWithListener, while grandpa uses runScriptWithEnd.
 * The helpers choose addTask or addBehavior only by the receiver's type.
 */
private fun grandma.GrandmaActor.addTask(script: script.Script) = runScriptWithListener(script)

private fun app.behavior.DogActor.addBehavior(script: script.Script) = runScriptWithListener(script)

/**
 * The cat uses runCatScript, while the cow and horse below use playScript.
 */
private fun cat.Cat.addBehavior(script: script.Script) = runCatScript(script)

private fun grandma.cow.AnimalActor.addBehavior(script: script.Script) = playScript(script)

private fun app.animals.HorseFigure.addBehavior(script: script.Script) = playScript(script)

/**
 * A getter with no backing field: every read calls getState2() again.
 */
private val app.grandpa.GrandpaActor.mood: mood.Mood
    get() = getState2()

/**
 * Delegates directly to setSkinOverride; addGoldenFish is the only caller here.
 */
private fun app.grandpa.GrandpaActor.setSkinName(name: String) = setSkinOverride(name)
