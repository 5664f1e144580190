/*
 * Adapts a CreatureBody to the AnimationController interface. Animation requests become a name
 * change plus a restart on the body. Loop completions from the body's armature named "Profile" are
 * relayed by emitting events.
 */
package app.profile

import spine.actor.AnimationController
import app.creature3.CreatureBody
import app.skeleton.Armature
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer

class ProfileAnimator(private val container: DisplayObjectContainer, private val armature: CreatureBody) : AnimationController(container) {

    private val loopListener = object : ObjectEventListener<Any?> {
        fun onLoopComplete(e: Event) {
            events.emit()
        }

        override fun onEvent(e: Any?) {
            onLoopComplete(e as Event)
        }
    }
    private var profileTrack: Armature? = null
    /**
     * Only the name is passed on; trackIndex, loop and reset do not affect the body, and each call
     * restarts the animation.
     */
    override fun setAnimation(trackIndex: Int, name: String, loop: Boolean, reset: Boolean) {
        armature.setAnimationName(name)
        armature.restartAnimation()
    }

    fun setActive(value: Boolean) {
        armature.setActive(value)
    }

    fun bindProfile(id: String) {
        // Unhooking the previous armature first means a rebind leaves one listener attached; when
        // no "Profile" armature is found, nothing is listened to.
        profileTrack?.removeEventListener("loopComplete", loopListener)
        profileTrack = armature.findArmature("Profile")
        profileTrack?.addEventListener("loopComplete", loopListener)
    }

}
