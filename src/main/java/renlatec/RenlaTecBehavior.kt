/*
 * Drives a two-actor patty-cake routine: thinkingA scripts a BaseScene actor with a GrandpaActor
 * and thinkingB a DanceScriptBase actor. Both share a taps counter and a startPending flag. The
 * first pass plays the start animation, and later passes queue a barrier plus a clap animation.
 * Once taps reaches twice the random threshold, both queue an ending sequence closed by
 * FinishAction. Clap speed grows with taps through computeScale.
 */
package renlatec

import app.animal.action.Action
import app.animal.action.FinishAction
import app.animal.action.BarrierAction
import spine.actor.AnimationData
import grandma.DanceScriptBase
import app.grandpa.GrandpaActor
import app.grandpa.BaseScene
import kotlin.math.floor
import kotlin.random.Random
import app.village.ScriptBase2

class RenlaTecBehavior(a: ScriptBase2, b: ScriptBase2, startNow: TwoActorScript.StartState) : TwoActorScript(a, b, startNow) {
    private var taps = 0
    private var startPending = true
    /**
     * Fixed per instance within 5..19, because the upper bound of nextInt is exclusive.
     */
    private val threshold = Random.nextInt(5, 20)

    override fun reset() {
        // Clears the depth override that thinkingA sets.
        actorA.actor.pseudoZ = Float.NaN
    }

    override fun thinkingA(script: ScriptBase2) {
        require(script is BaseScene)
        val grandpa = script.actor as GrandpaActor
        // thinkingA keeps taking this branch until thinkingB has run once and cleared
        // startPending.
        if (startPending) {
            // Places A's pseudoZ one below B's worldZ for the start animation.
            script.actor.pseudoZ = actorB.spineActor.worldZ - 1f
            script.playAnimation("patty_cake/start")
            grandpa.spawnGrandma()
            return
        }
        if (taps >= threshold * 2) {
            script.addCommand(BarrierAction())
            playAnimation(script, "patty_cake/confused")
            script.enqueueCallback { it ->
                grandpa.renameToGrandma()
                script.actor.pseudoZ = actorB.spineActor.worldZ + 1f
            }
            script.addCommand(BarrierAction())
            script.playAnimation("patty_cake/consolation")
            script.enqueueCallback { it ->
                script.actor.pseudoZ = Float.NaN
            }
            script.addCommand(FinishAction())
            return
        }
        script.addCommand(BarrierAction())
        playAnimation(script, "patty_cake/default")
        // Both thinkers add one, so taps counts the claps of both actors together.
        taps += 1
    }

    override fun thinkingB(script: ScriptBase2) {
        require(script is DanceScriptBase)
        if (startPending) {
            script.playAnimation("patty_cake/start")
            startPending = false
            return
        }
        if (taps >= threshold * 2) {
            script.addCommand(BarrierAction())
            playAnimation(script, "patty_cake/confused")
            script.playAnimation("patty_cake/laughter")
            script.addCommand(BarrierAction())
            script.playAnimation("patty_cake/consolation")
            script.addCommand(FinishAction())
            return
        }
        script.addCommand(BarrierAction())
        playAnimation(script, "patty_cake/default")
        taps += 1
    }

    private fun playAnimation(script: ScriptBase2, name: String) {
        script.addCommand(ClapAnimation(name))
    }

    // Clapping speeds up by 1.5 for every two full rounds of threshold taps
    private fun computeScale(): Float {
        // With threshold 5: at taps 10, floor(5) / 5 = 1 gives scale 3.0; at taps 0 the scale is
        // 1.5.
        val ratio = floor(taps / 2f).toFloat() / threshold
        return 1.5f * (1f + ratio)
    }

    private inner class ClapAnimation(private val animName: String) : Action() {
        override val taskName: String get() = "clap"

        override fun update(f: Float) {
            waitTrack(0, f)
        }

        override fun start() {
            val track = script().playTrack(0, AnimationData(animName, false, timeScale = computeScale()))
            track?.setListener { state, trackIndex, entry, name ->
                if (trackIndex == 5) {
                    val subIndex = Random.nextInt(1, 10)
                    val clapName = when (name) {
                        "clap" -> "clap$subIndex"
                        "clap_double" -> "clapd$subIndex"
                        else -> null
                    }
                    if (clapName != null) {
                        script().playSound(clapName)
                    }
                }
            }
        }
    }

    companion object
}
