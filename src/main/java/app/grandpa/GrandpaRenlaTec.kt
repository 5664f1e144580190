/*
 * Pairs grandpa with grandma for the patty-cake game. onStart hands grandma a GrandmaRenlaTec
 * script built with this scene's layerMask, then places grandpa at node spot plus offsetPos or
 * routes him there through node 9. On each onInit call he plays a head scratch while grandma's
 * script is not completed, then a callback installs a RenlaTecBehavior as pendingCommand and sets
 * started. Once started, or when grandma runs some other script, he routes home via nodes 9 and 2.
 */
package app.grandpa

import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import app.village.HumanSpineController
import app.village.ScriptBase2
import grandma.GrandmaRenlaTec
import graphics.math.Vec2
import debug.DebugFlags
import renlatec.RenlaTecBehavior
import renlatec.TwoActorScript
import rs.core.p
import script.Script
import spine.actor.SpineActor

/**
 * Joint patty-cake scene. onStart gives grandma a GrandmaRenlaTec script, then grandpa walks to
 * her and waits until it completes.
 */
class GrandpaRenlaTec(
        actor: SpineActor,
        flags: Int
) : BaseScene("grandpa_patty_cake", actor, flags) {
    /**
     * Set only in onRenlaTecReady; it keeps onInit from installing the behavior twice.
     */
    private var started: Boolean = false
    private val offsetPos: Vec2 = Vec2(0f, 50f)
    private val slotIndex = 2
    /**
     * Meeting node index; it stays 0 as declared.
     */
    private var spot : Int = 0

    /**
     * With flag 1 he appears at once at spot plus (0, 50) facing slot 2. Otherwise he leaves
     * through slot 2, passes node 9, then goes exactly to spot with x shifted: (0 - 35, 50) gives
     * (-35, 50).
     */
    private fun startRenlaTec() {
        if (hasFlag(1)) {
            prepareSpine()
            directionIndex = slotIndex
            spineActor.setWorldPositionXZ(navGrid.getNode(spot).position.add(offsetPos))
        } else {
            addHomeOutSpawn(slotIndex)
            addCommand(RouteToNodeCommand(9))
            val command = RouteToNodeCommand(spot, Vec2(offsetPos.getValues()[0] - 35f, offsetPos.getValues()[1]), true)
            command.setRouteOffset(slotIndex)
            command.setExact(true)
            addCommand(command)
            addCommand(ResetAction())
        }
    }

    /**
     * The behavior starts both actors together and takes grandma's script as its partner.
     */
    private fun onRenlaTecReady(it: Script, processor: Script) {
        pendingCommand = RenlaTecBehavior(this, processor as ScriptBase2, TwoActorScript.StartState.BOTH)
        started = true
    }

    /**
     * patty_cake animations are never blocked; all others defer to the base rule.
     */
    override fun isAnimationBlocked(baseAnim: String): Boolean {
        if (baseAnim.startsWith("patty_cake")) return false
        return super.isAnimationBlocked(baseAnim)
    }

    val isRenlaTecStarted: Boolean
        get() = started

    /**
     * Walking speed follows the debug time scale, so a scale of 2 doubles it.
     */
    override fun getMoveSpeed(): Float {
        return 1.0f * DebugFlags.timeScale
    }

    override fun onInit() {
        val scriptRunner = gameContext.grandmaActor.getScript()
        if (scriptRunner is GrandmaRenlaTec) {
            if (!scriptRunner.isCompleted) {
                playAnimation("mini_scene/scratch_head")
                return
            }
            if (!this.started) {
                enqueueCallback { onRenlaTecReady(it, scriptRunner) }
                return
            }
        }
        addCommand(RouteToNodeCommand(9))
        addCommand(RouteToNodeCommand(slotIndex))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    /**
     * Only logs the finish.
     */
    override fun onFinished() {
        p("GrandpaRenlaTec.doFinish()")
    }


    override fun onStart() {
        // animatedAppear is cleared before startRenlaTec queues the spawn.
        isAppearOnLoad = false
        // Grandma's script must be running before startRenlaTec queues grandpa's approach.
        val renlaTecScript = GrandmaRenlaTec(gameContext.grandmaActor, layerMask)
        gameContext.grandmaActor.runScript(renlaTecScript)
        startRenlaTec()
    }

    companion object
}
