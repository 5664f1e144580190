/*
 * Base of the horse scripts; horse returns the actor cast to HorseActor.
 */
package app.horse2

import app.horse.HorseActor
import rs.lib.mp.gl.actor.Actor2dScript

abstract class HorseScript(horse: HorseActor) : Actor2dScript(horse) {
    val horse: HorseActor
        get() = actor as HorseActor
}
