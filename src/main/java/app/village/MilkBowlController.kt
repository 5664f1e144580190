/*
 * Owns the lifecycle of a Spine milk bowl actor and its fill level. ensureBowl creates and loads
 * the actor once, and setupBowl places it in the life part's container and posts a sticky weather
 * event. setFill drives the full_to_empty animation track by time. removeBowl reverses the setup
 * by detaching, disposing and clearing the sticky event.
 */
package app.village

import spine.actor.SpineActor
import app.events.EventBus
import graphics.math.Vec2
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.spine.SpineTrackEntry

class MilkBowlController(private val life: VillageLifePart) {
    private var bowl: SpineActor? = null
    private var fill = 1f
    private lateinit var fullToEmptyTrack: SpineTrackEntry
    private var enabled = false

    fun showBowl() {
        ensureBowl { this.setupBowl(it) }
    }

    fun isBowlAttached() : Boolean = bowl?.parent != null

    fun hasFill(): Boolean = fill > 0

    fun getFill() = fill

    fun isEnabled() = enabled

    fun removeBowl() {
        val bowl = this.bowl
        if (bowl != null) {
            if (bowl.parent != null) {
                life.getContainer().removeChild(bowl)
            }
            bowl.dispose()
            this.bowl = null
            life.weatherEffects.removeSticky(MILK_BOWL_OPERATION)
        }
    }

    private fun setupBowl(bowl: SpineActor) {
        if (bowl.parent != null) {
            this.life.getContainer().removeChild(bowl)
        }
        // Removing the mix time lets trackTime jumps in setFill show the matching frame at once,
        // with no blend.
        bowl.spineObject.defaultMix = 0f
        fullToEmptyTrack = bowl.spineObject.setAnimation(
            0,
            "full_to_empty",
            false
        )
        // The track is stopped so that only setFill moves it, never normal playback.
        fullToEmptyTrack.stop()
        setFill(1f)
        // The bowl sits at a fixed offset from backdrop node 2, and setupBowl writes to the stored
        // position object.
        bowl.worldPositionXZ = life.backdrop.getNode(2).pos.add(BOWL_POS)
        bowl.worldY = 2f
        this.life.getContainer().addChild(bowl)
        this.life.weatherEffects.post(EventBus.Event(MILK_BOWL_OPERATION, null, sticky = true))
    }

    /**
     * The actor is stored before loading finishes, so repeated calls reuse it instead of creating
     * another. The callback runs at once if an actor already exists, or after loading otherwise.
     */
    fun ensureBowl(callback: ((SpineActor) -> Unit)? = null): SpineActor {
        val existing = bowl
        if (existing != null) {
            callback?.invoke(existing)
            return existing
        }

        val snow = SpineActor(this.life.view).apply {
            name = "bowl"
            assetDir = "grandma"
            assetName = assetDir
            assetFiles = arrayOf("$name.skel")
            setAnimationName("animation")
            scale = 0.78f
        }
        bowl = snow
        snow.loadThen {
            callback?.invoke(snow)
        }
        return snow
    }

    fun setEnabled(value: Boolean) {
        enabled  = value
    }

    /**
     * setupBowl must have set fullToEmptyTrack before this runs. The time is snapped to 1/30
     * steps: a value of 0.25 gives 30 * 0.75 = 22.5, which truncates to 22, so the time is 22/30 ≈
     * 0.733.
     */
    fun setFill(value: Float) {
        if (fill == value) return
        fill = min(1f, max(0f, value))
        // reversed, 0 is full. 1 is empty
        fullToEmptyTrack.trackTime = (30 * (1 - value)).toInt().toFloat() / 30f
    }

    companion object {
        private const val MILK_BOWL_OPERATION = "milk_bowl"
        val BOWL_POS = Vec2(43f, 55f)
    }
}
