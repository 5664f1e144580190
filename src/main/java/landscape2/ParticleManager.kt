/*
 * Tracks particle display objects shown in a LandscapeView and keeps at most maxParticles (50)
 * live. When a new particle pushes the count over the cap, the oldest moves to removedParticles,
 * and a ticker listener, subscribed only while something is fading, lowers its alpha each tick. A
 * particle that reaches zero alpha is detached, and its container is detached too once empty if it
 * carries the "particleContainer" name. Each distinct parent container is tinted by depth when
 * first seen and again on full or light changes in the context. stop drops both subscriptions and
 * clears every particle.
 */
package landscape2

import color.ColorTransforms
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import landscape4.UpdateDelta
class ParticleManager(private val landscapeView: LandscapeView) {
    /**
     * Keeps tickListener from being subscribed twice. It is set in addParticle and cleared when
     * fading ends or in stop.
     */
    private var tickerRegistered = false
    /**
     * Alpha lost per millisecond of ticker delta, e.g. a 16 ms tick removes 0.016, so full alpha
     * fades out in about 63 ticks.
     */
    var fadeRate = 0.001f
        private set
    private var maxParticles = 50
    private val colorTransform = ColorTransforms.create()
    /**
     * Distinct parents of added particles, each tinted once on entry and retinted on context
     * changes.
     */
    private var containers = ArrayList<DisplayObjectContainer>()
    private var particles = ArrayList<DisplayObject>()
    private var removedParticles = ArrayList<DisplayObject>()

    private val contextChangeListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as UpdateDelta
            if (delta.allChanged || delta.lightChanged) {
                applyContainerColors()
            }
        }
    }

    init {
        landscapeView.context.changeEvents.addListener(contextChangeListener)
    }

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val elapsedFrames = landscapeView.context.renderer.ticker.deltaMs
            var i = 0
            // Count is tracked by hand because removals shrink the list. The i-- below cancels the
            // i++ so the element shifted into slot i is visited next.
            var count = removedParticles.size
            while (i < count) {
                val p = removedParticles.get(i)
                var a = p.getAlpha()
                a -= fadeRate * elapsedFrames
                if (a <= 0) {
                    a = 0f
                    removedParticles.removeAt(i)
                    i--
                    count--
                    val container = p.parent
                    if (container != null) {
                        container.removeChild(p)
                        // Only emptied containers with this name are detached and forgotten.
                        if (container.getChildren().size == 0 && container.getName() === "particleContainer") {
                            val index = containers.indexOf(container)
                            if (index == -1) {
                                severe("container not found")
                            }
                            checkNotNull(container.parent).removeChild(container)
                            containers.removeAt(index)
                        }
                    }
                }
                p.setAlpha(a)
                i++
            }
            // With nothing left to fade, the listener unsubscribes itself. addParticle subscribes
            // it again when needed.
            if (removedParticles.size == 0) {
                landscapeView.context.renderer.ticker.onTick.unsubscribe(this)
                tickerRegistered = false
            }
        }
    }


    private fun applyParticleColor(p: DisplayObject) {
        // Depth ratio for the tint, e.g. pseudoZ 400 with focal 800 gives 0.5. The single
        // colorTransform instance is refilled on every call.
        val f = p.pseudoZ / landscapeView.projector.focal
        landscapeView.context.fillColorTransform(colorTransform, f)
        p.setColorTransform(colorTransform)
    }

    private fun applyContainerColors() {
        var i = 0
        val n = containers.size
        while (i < n) {
            applyParticleColor(containers.get(i))
            i++
        }
    }

    fun addParticle(dob: DisplayObject) {
        particles.add(dob)
        // Precondition: the particle must already be attached to a parent, otherwise checkNotNull
        // throws.
        val container = checkNotNull(dob.parent)
        if (containers.indexOf(container) == -1) {
            containers.add(container)
            applyParticleColor(container)
        }
        // E.g. the 51st add moves the first-added particle into the fading list.
        if (particles.size > maxParticles) {
            val removeP = particles.removeAt(0)
            removedParticles.add(removeP)
            if (!tickerRegistered) {
                landscapeView.context.renderer.ticker.onTick.addListener(tickListener)
                tickerRegistered = true
            }
        }
    }

    /**
     * Detaches live and fading particles alike. The containers list and the tick subscription are
     * left as they are; a still-subscribed listener finds the empty list on its next tick and
     * unsubscribes.
     */
    fun clearParticles() {
        var i = 0
        val n = particles.size
        while (i < n) {
            val p = particles.get(i)
            val holder = p.parent
            if (holder != null) {
                holder.removeChild(p)
                severe("particle, removed, p=" + p.getName())
            } else {
                severe("particle, no parent, p=" + p.getName())
            }
            i++
        }
        particles.clear()
        i = 0
        val n2 = removedParticles.size
        while (i < n2) {
            val p = removedParticles.get(i)
            val holder = p.parent
            if (holder != null) {
                holder.removeChild(p)
            }
            i++
        }
        removedParticles.clear()
    }

    fun stop() {
        // Unsubscribes first so no tint or fade runs on particles being cleared.
        landscapeView.context.changeEvents.unsubscribe(contextChangeListener)
        if (tickerRegistered) {
            landscapeView.context.renderer.ticker.onTick.unsubscribe(tickListener)
            tickerRegistered = false
        }
        clearParticles()
    }


    companion object
}
