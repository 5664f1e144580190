/*
 * Pairs an artist (A) at work with a dancer (B) who sits for the portrait. A plays its start clip
 * and six paint steps, then reaches its single barrier. B plays its start and idle clips before
 * its own single barrier. After the barrier A finishes its clip and moves, and B waits and then
 * reacts twice.
 */
package renlatec

import app.animal.action.PlayAnimationAction
import app.animal.action.BarrierAction
import app.animal.action.FinishAction
import app.animal.action.MoveAction2
import app.animal.action.WaitAction
import app.village.ScriptBase2
import random.RandomSource
import grandma.DanceScriptBase
import app.grandpa.GrandpaArtist
import renlatec.TwoActorScript.StartState

class MonaLisaScript(a: ScriptBase2, b: ScriptBase2, startNow: StartState)
    : TwoActorScript(a, b, startNow) {

    override fun thinkingA(s: ScriptBase2) {
        require(s is GrandpaArtist)
        s.addCommand(PlayAnimationAction("artist/monalisa/start"))
        for (i in 0..5) {
            // A draw of 0 adds an idle clip before that paint frame, so a run adds between zero
            // and six idle clips.
            if (RandomSource.Default.nextInt(3) == 0)
                s.addCommand(PlayAnimationAction(GrandpaArtist.monaLisaIdleFrames[i]))
            s.addCommand(PlayAnimationAction(GrandpaArtist.monaLisaPaintFrames[i]))
        }
        // Index 6 is one past the loop's last index, so the idle list needs seven entries while
        // the paint list needs six.
        s.addCommand(PlayAnimationAction(GrandpaArtist.monaLisaIdleFrames[6]))
        s.addCommand(BarrierAction())
        s.addCommand(PlayAnimationAction("artist/monalisa/finish"))
        s.addCommand(MoveAction2(9, MoveAction2.MoveType.MOVE))
        s.addCommand(FinishAction())
    }

    override fun thinkingB(s: ScriptBase2) {
        if (s !is DanceScriptBase) {
            throw IllegalArgumentException("grandma on bench expected")
        }
        s.addCommand(PlayAnimationAction("monalisa/start"))
        s.addCommand(PlayAnimationAction("monalisa/idle"))
        s.addCommand(BarrierAction())
        s.addCommand(WaitAction(3000))

        s.addCommand(PlayAnimationAction("monalisa/reaction"))
        s.addCommand(PlayAnimationAction("monalisa/reaction"))
        s.addCommand(FinishAction())
    }
}
