/*
 * Runs the cat's milk-drinking scene at the bowl, using gameContext.treeController as the shared
 * bowl state through the milkState getter. onEnter claims that state by enabling it and plays the
 * start clip, onInit decides whether the cat leaves, finishes or keeps drinking, and onExit
 * releases the state and stamps lastMilkTime. While a drinking loop plays, DrinkMilkAnimation
 * lowers the fill a little on every update, so the fill falls steadily over each pass of the clip.
 */
package cat

import app.animal.action.EndAction
import app.animal.action.PlayAnimationAction
import app.time2.NameHashes
import app.time.TimeUtils
import debug.DebugFlags
import app.village.MilkBowlController
import kotlin.random.Random
import spine.actor.SpineActor

class DrinkMilkBehavior(actor: SpineActor) : CatBehavior(actor) {
    companion object {
        private val drinkLoopNames = NameHashes.frameNames("scene/drink_milk/loop", 3, 1)
    }

    /**
     * Divisor on each frame's drain: with mixOut 1, one full pass of a loop clip lowers the fill
     * by 1/10, so a fill of 1 runs out after ten passes.
     */
    private val drinkLimit = 10

    private val milkState get() = gameContext.treeController

    init {
        isAppearOnLoad = false
    }

    override fun onInit() {
        if (!milkState.hasFill()) {
            addCommand(EndAction())
        } else {
            // With the debug flag on, the fill is zeroed here, so the branch below always takes
            // the end-clip path.
            if (DebugFlags.enabled) {
                gameContext.treeController.setFill(0f)
            }

            if (gameContext.treeController.getFill() <= 0f) {
                playAnimation("scene/drink_milk/end")
                addCommand(EndAction())
            } else {
                // One loop clip is picked at random; every index except 1 drains milk.
                val idx = Random.nextInt(drinkLoopNames.size)
                addCommand(
                    DrinkMilkAnimation(
                        drinkLoopNames[idx],
                        idx != 1
                    )
                )
            }
        }
    }

    override fun onExit() {
        // Facing index 1 puts the cat just in front of the bowl's depth and any other facing puts
        // it just behind; onEnter always uses -1.
        val zOffset = if (directionIndex == 1) -1f else 1f
        display.worldZ = navGrid.getNode(2).pos.copy().y + MilkBowlController.BOWL_POS.y + zOffset
        gameContext.treeController.setEnabled(false)
        gameContext.catActor.lastMilkTime = TimeUtils.now()
    }

    override fun onEnter() {
        // Throws IllegalStateException if the state is still enabled, so each onEnter must be
        // matched by an onExit, which disables it.
        check(!milkState.isEnabled())
        milkState.setEnabled(true)
        display.worldZ = navGrid.getNode(2).pos.copy().y + MilkBowlController.BOWL_POS.y - 1f
        // Clears the skeleton's tracks with zero mix time before the scene clips start.
        spineObject.state.setEmptyAnimations(0f)
        // With an empty bowl the cat walks up, plays the end clip and then looks at the face or
        // around, with even odds.
        if (!milkState.hasFill()) {
            playAnimation("scene/drink_milk/start")
            playAnimation("scene/drink_milk/end")
            val idleTrackName = if (Random.nextFloat() < 0.5f) {
                "walk/tracks/look_face"
            } else {
                "walk/tracks/look_around"
            }
            playAnimation(idleTrackName)
        } else {
            playAnimation("scene/drink_milk/start")
        }
    }

    inner class DrinkMilkAnimation(
        name: String,
        private val consumesMilk: Boolean
    ) : PlayAnimationAction(name) {

        override fun update(dt: Float) {
            super.update(dt)
            if (consumesMilk) {
                val trackEntry = checkNotNull(script().spineActor.trackEntries[0])
                // The drain scales with frame time over clip length; e.g. dt 0.5 s on a 2 s track
                // with mixOut 1 gives 0.25, and the fill drops by 0.025.
                val dfill = mixOut * dt / trackEntry.trackDuration
                val mil = gameContext.treeController
                mil.setFill(mil.getFill() - dfill / drinkLimit)
            }
        }
    }
}
