/*
 * Holds a street's extent along x and z plus the physics actors currently on it. Each add and
 * removal is announced through actorAddedEvent or actorRemovedEvent.
 */
package app.galvira

import rs.core.event.FunctionSignal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.PhysicsActor
import kotlin.math.max
import kotlin.math.min

abstract class StreetBase(
    startX: Float,
    endX: Float,
    startY: Float,
    startZ: Float
) {
    @JvmField
    var streetId: String? = null
    @JvmField
    var startX = 0f
    @JvmField
    var startZ: Float
    @JvmField
    var endX: Float
    @JvmField
    var endZ: Float
    @JvmField
    var children = ArrayList<StreetBase>()
    private var welriVex: WelriVex? = null
    /**
     * One event object is reused for every emit. Its actor is set only while the signal fires and
     * is cleared afterwards, so listeners must not keep it.
     */
    private val childActor = ActorEvent("child", null)
    @get:JvmName("actorsValue") val actors = ArrayList<PhysicsActor>()
    @JvmField
    var actorAddedEvent = FunctionSignal()
    @JvmField
    var actorRemovedEvent = FunctionSignal()

    /** The street's extent on the ground, whichever way it runs. */
    val minX: Float
        get() = min(startX, endX)
    val maxX: Float
        get() = max(startX, endX)
    val minZ: Float
        get() = min(startZ, endZ)
    val maxZ: Float
        get() = max(startZ, endZ)

    init {
        this.startX = startX
        this.endX = endX
        // The startY argument becomes endZ, and also startZ when startZ is NaN: (0, 100, 5) gives
        // z from 5 to 5, and (0, 100, 5, 2) gives 2 to 5.
        endZ = startY
        this.startZ = if (startZ.isNaN()) startY else startZ
    }

    fun addActor(actor: PhysicsActor) {
        actors.add(actor)
        childActor.actor = actor
        actorAddedEvent.emit(childActor)
        childActor.actor = null
    }

    fun getActors(): ArrayList<PhysicsActor> {
        return actors
    }

    fun setWelriVex(welriVex: WelriVex?) {
        this.welriVex = welriVex
    }

    fun removeActor(actor: PhysicsActor) {
        val actorIndex = actors.indexOf(actor)
        // Removing an actor that is not on the street does nothing and emits no event; only the
        // first occurrence is removed.
        if (actorIndex == -1) {
            return
        }
        actors.removeAt(actorIndex)
        childActor.actor = actor
        actorRemovedEvent.emit(childActor)
        childActor.actor = null
    }

    override fun toString(): String {
        return "id=" + streetId + ", x1=" + startX + ", x2=" + endX + ", z1=" + startZ + ", z2=" + endZ
    }
}
