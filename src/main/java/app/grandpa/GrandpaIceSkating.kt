/*
 * Has grandpa skate on node 18 in the "sport2" skin. onStart either brings him to the rink and
 * queues the start clip, or, for animationName "jump", places him on the ice directly, mid-way
 * through the "lastochka" clip. onInit then queues one random skating clip each time, or the
 * finish clip followed by the walk home once elapsedTime passes 180. SkateAction turns culling off
 * while a clip plays, and resetVisuals turns it back on.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import mood.Mood
import spine.actor.SpineActor
import app.village.HumanSpineController

class GrandpaIceSkating constructor(actor: SpineActor, private val mood: Mood, dayMeters: Int = 0) :
    BaseScene("grandpa_ice_skating", actor, dayMeters) {

    /**
     * Index 0 is the start clip and index 1 is the finish clip. Indices 2 to 5 are the clips
     * onInit picks from at random.
     */
    private val skateAnimations: Array<String> = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka"
    )

    var animationName: String? = null

    init {
        owner.setSkinOverride("sport2")
    }

    private var skateRequested = false

    override fun onInit() {
        if (skateRequested || elapsedTime > 180f) {
            addCommand(SkateAction(1))
            addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        } else { // skate randomly
            // lazyKey.nextInt(2, 6) starts at index 2, so the start and finish clips are never
            // picked at random.
            val index = lazyKey.nextInt(2, 6)
            addCommand(SkateAction(index))
            return
        }
    }

    inner class SkateAction(private val index: Int) : Action() {
        private val label = "action($index)"
        override fun describe(): String = label
        override fun update(delta: Float) {
            waitTrack(0, delta)
        }

        /**
         * Plays the clip once on track 0 and faces direction 1. update waits on track 0 until the
         * clip ends.
         */
        override fun start() {
            playAnimation(0, skateAnimations[index], false)
            spineObject.setUseCulling(false)
            directionIndex = 1
        }
    }


    override fun onStart() {
        // The jump case calls super.onStart first and queues no commands. It clears the tracks,
        // resets the skeleton to "sport2" setup pose, and places him at node 18 offset by +80 x
        // and +50 z. Then it starts lastochka 220/30 ≈ 7.33 s into the clip.
        if (animationName == "jump") {
            super.onStart()

            spineActor.clearTracks2()
            spineObject.skeleton.setSkin("sport2")
            spineObject.skeleton.setToSetupPose()
            owner.setOnIce(true)
            var dest = navGrid.getNode(18).pos.copy()
            actor.worldX = dest.values[0] + 80f
            actor.worldZ = dest.values[1] + 50f
            var trackEntry = playAnimation(0, skateAnimations[5], false)
            spineObject.setUseCulling(false)
            directionIndex = 1
            checkNotNull(trackEntry).trackTime = 220 / 30f
            return
        }
        if (hasFlag(1)) {
            spawn(18)
        } else {
            addHomeOutSpawn()
            addCommand(MoveAction2(3, MoveAction2.MoveType.MOVE))
            addCommand(MoveAction2(18, MoveAction2.MoveType.MOVE))
        }
        addCommand(SkateAction(0))
        super.onStart()
    }

    override fun resetVisuals(v: Action) {
        spineObject.setUseCulling(true)
        super.resetVisuals(v)
    }

    companion object
}
