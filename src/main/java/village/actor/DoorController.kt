package village.actor

import graphics.math.Vec2
import landscape2.LandscapeView
import landscape4.LandscapeContext
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor

/**
 * The door of the village house: the door spine, dressed in the season's skin, whose track the
 * scripts of grandpa and grandma play as they go in and out of the house. The scene factory puts
 * the spine on the stage ([doorSprite]).
 */
class DoorController(private val doorSpine: SpineObject, private val view: LandscapeView) {
    /**
     * The actor that holds the door spine on the stage ("door_spn"), set when the scene factory
     * adds the door.
     */
    var doorSprite: SpineActor? = null

    /** A way in and out of the house: its place on the ground (world x, z). */
    class Entrance(val position: Vec2)

    /** The entrance for a walker facing [direction]: the door, where the scene put it; one door serves both ways. */
    fun getEntrance(direction: Int): Entrance {
        val door = checkNotNull(doorSprite)
        return Entrance(Vec2(door.worldX, door.worldZ))
    }

    private val context: LandscapeContext
        get() = view.getLandscape().context

    private val contextListener: (Any?) -> Unit = { applySeasonSkin() }
    private var listening = true

    init {
        applySeasonSkin()
        context.onChange.listen(contextListener)
    }

    /**
     * Called by the life part on detach: the door stops following the season changes of the
     * landscape context. A new controller is made on the next attach.
     */
    fun listenCultureChanges() {
        if (!listening) return
        listening = false
        context.onChange.unlisten(contextListener)
    }

    /**
     * True when the door spine has an animation of this name.
     */
    fun hasAnimation2(name: String): Boolean = doorSpine.state.hasAnimation(name)

    /**
     * Plays a door animation on track 0 at the script's speed, replacing the current one; null
     * when the door has no such animation.
     */
    fun playAnimation(name: String, speedScale: Float, loop: Boolean = false): SpineTrackEntry? {
        if (!hasAnimation2(name)) return null
        val entry = doorSpine.setAnimation(0, name, loop)
        entry.timeScale = speedScale
        return entry
    }

    private fun applySeasonSkin() {
        val seasonId = context.season.seasonId
        if (doorSpine.skeleton.getSkin() == seasonId) return
        doorSpine.skeleton.setSkin(seasonId)
        doorSpine.skeleton.setToSetupPose()
    }
}
