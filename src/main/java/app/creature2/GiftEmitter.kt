/*
 * Spawns bursts of gift-shaped particles at Moroz's position and steps them every frame. burst
 * places each new Particle in a shared container just above Moroz, and Particle.activate then puts
 * it in the particles list. Moroz's tick calls updateParticles, which advances each particle until
 * it deactivates and removes itself through removeParticle. Every Particle reads scale and gravity
 * on each step, so the scale set by the latest burst applies to all live particles. The container
 * is created lazily and rebuilt whenever it has lost its parent.
 */
package app.creature2

import app.layers.RandomUtils
import random.RandomSource
import graphics.math.Vec2
import kotlin.math.floor
import kotlin.math.pow
import landscape2.GiftListener
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObjectContainer

class GiftEmitter(private val moroz: Moroz) {
    /**
     * Told of each particle view right after that view is added to the container.
     */
    var listener: GiftListener? = null

    /** The listener, under the name the holiday visitors set it by. */
    var source: GiftListener?
        get() = listener
        set(value) {
            listener = value
        }

    /**
     * Holds all particle views; null until the first burst, and again after clearContainer or
     * detach.
     */
    private var particleContainer: DisplayObjectContainer? = null

    /**
     * Size factor for the latest burst, e.g. Moroz scale 1 and baseSize 0.35 give 1; it scales
     * launch speeds, ground offsets, gravity and the stop thresholds in Particle.
     */
    var scale = 1f
        private set

    /**
     * 0.02 squared, i.e. 0.0004 per ms squared before scaling; a launch speed of 0.25 per ms
     * upward peaks after 0.25 / 0.0004 = 625 ms.
     */
    val gravity = 0.02f.toDouble().pow(2.0).toFloat()


    private val particles = ArrayList<Particle>()

    /**
     * Takes the container out of the display tree and forgets it.
     */
    fun clearContainer() {
        particleContainer?.let {
            it.parent?.removeChild(it)
            particleContainer = null
        }
    }

    /**
     * Forgets the container but leaves it in its parent; the next burst then builds a new one.
     */
    fun detach() {
        particleContainer = null
    }

    fun burst() {
        val parent = resolveParticleContainer()
        // Moroz's own origin in the container's coordinates, which is the launch point of every
        // gift.
        val local = parent.globalToLocal(moroz.localToGlobal(Vec2(0f, 0f)))
        scale = moroz.scale * moroz.baseSize / 0.35f
        // Default burst size, with a speed factor in the range 0.8 to 1.2.
        var count = RandomUtils.randomInt(8, 20)
        var velocityMultiplier = (0.8 + RandomSource.nextFloat() * 0.4).toFloat()

        val typeRoll = RandomSource.nextFloat()
        // One burst in ten is all stars; the rest mix boxes, stripes and stars.
        val type = if (typeRoll < 0.1) GIFT_STARS else GIFT_MIXED

        // A 10% chance of a 20-gift burst at speed 1.5, otherwise a 5% chance of 28 gifts at 2.5;
        // in all other cases the random defaults stand.
        if (RandomSource.nextFloat() < 0.1) {
            count = 20
            velocityMultiplier = 1.5f
        } else if (RandomSource.nextFloat() < 0.05) {
            count = 28
            velocityMultiplier = 2.5f
        }

        for(i in 0 until count) {
            var baseVelocityX = 0f
            val roll = RandomSource.nextFloat()
            val gift: Particle = when(type) {
                // Mixed bursts make a box when roll is below 0.3, with a head start of 20 on
                // horizontal speed; a stripe when it is below 0.9; otherwise a star.
                GIFT_MIXED -> {
                    if (roll < 0.3) {
                        baseVelocityX = 20f
                        createGiftBox()
                    } else if (roll < 0.9) {
                        createGiftStripe()
                    } else {
                        createGiftStar()
                    }
                }
                GIFT_STARS -> createGiftStar()
                else -> null
            } ?: throw IllegalStateException("Required value was null.")
            gift.posX = local.values[0]
            gift.posY = local.values[1]
            // Speeds are per ms: with no head start, roll 0.5 and factor 1, velX is 25 / 1000 =
            // 0.025 times scale, sent left or right at random.
            gift.velX = (baseVelocityX + RandomSource.nextFloat() * 50 * velocityMultiplier) / 1000f * this.scale
            if (RandomSource.nextFloat() < 0.5) {
                gift.velX = -gift.velX
            }
            // Negative is upward; e.g. roll 0.5 and factor 1 give -(150 + 100) / 1000 = -0.25
            // times scale.
            gift.velY = -(150 + RandomSource.nextFloat() * 200 * velocityMultiplier) / 1000f * this.scale
            // Each gift lands up to 10 times scale below its start, so they don't all rest on one
            // line.
            gift.groundY = local.values[1] + RandomSource.nextFloat() * 10 * this.scale
            gift.rotation = (RandomSource.nextFloat() * Math.PI * 2).toFloat()
            parent.addChild(gift.view)
            listener?.onParticleAdded(gift.view)
            // Runs last, after position, speed and scale are set, because activate records the
            // view's current scale.
            gift.activate()
        }
    }

    /**
     * Called from Particle.activate.
     */
    fun addParticle(p: Particle) {
        particles.add(p)
    }

    /**
     * Called from Particle.deactivate, which runs inside updateParticles.
     */
    fun removeParticle(p: Particle) {
        val index = particles.indexOf(p)
        particles.removeAt(index)
    }

    /**
     * Every particle advances by the same elapsed time, and advance may remove that particle from
     * the list in the middle of the loop.
     */
    fun updateParticles(elapsed: Long) {
        var count = particles.size
        var i = 0
        while (i < count) {
            val p = particles[i]
            p.advance(elapsed)
            // an inactive particle has removed itself from the list
            if (!p.active) {
                // The next particle has shifted into slot i, so the index steps back to visit it
                // and the bound shrinks to the new size.
                i--
                count--
            }
            i++
        }
    }


    private fun resolveParticleContainer(): DisplayObjectContainer {
        // Reuses the container only while it is still attached to a parent.
        return particleContainer?.takeIf { it.parent != null } ?: createParticleContainer()
    }

    /**
     * Inserts a new container right after Moroz among its parent's children, so the gifts draw
     * just above it.
     */
    private fun createParticleContainer(): DisplayObjectContainer {
        val parent = moroz.requireParent()
        val myIndex = parent.children.indexOf(moroz)
        val container = DisplayObjectContainer()
        particleContainer = container
        container.name = "particleContainer"

        // pseudoZ lies midway between Moroz and the next sibling's depth, e.g. worldZ 10 and next
        // 14 give 12; it stays worldZ + 1 if Moroz is last or the next depth is NaN.
        var nextZ = moroz.worldZ + 1f
        if(myIndex < parent.children.size - 1) {
            var next = parent.getChildAt(myIndex + 1)
            var nextDepth = PhysicsActor.getDobZ(next)
            if (!nextDepth.isNaN()) {
                nextZ = moroz.worldZ + (nextDepth - moroz.worldZ) / 2
            }
        }
        container.pseudoZ = nextZ
        parent.addChildAt(container, myIndex + 1)

        return container
    }

    private fun createGiftBox(): Particle {
        val obj = moroz.welriVex.actorsSpriteTree.getDisplayObject("GiftBox") as DisplayObjectContainer
        val ribbon = obj.getChildByName("ribbon")
        val body = obj.getChildByName("body")
        // Picks an even index so body and ribbon take a palette pair; a roll of 0.5 over 12
        // colours gives 6 for the body and 7 for the ribbon.
        val colorScheme = floor(RandomSource.nextFloat() * PALETTE.size / 2f).toInt() * 2
        body.color = PALETTE[colorScheme]
        ribbon.color = PALETTE[colorScheme + 1]
        // Boxes are 0.4 to 0.8 of Moroz's scale and turn toward upright as they slow.
        var s = ((0.4 + 0.4 * RandomSource.nextFloat()) * moroz.scale).toFloat()
        obj.scaleX = s
        obj.scaleY = s
        val p = Particle(this, obj)
        p.spins = true
        p.bounce = (0.4 + 0.0 * RandomSource.nextFloat()).toFloat()
        return p
    }

    private fun createGiftStar(): Particle {
        val obj = moroz.welriVex.actorsSpriteTree.getDisplayObject("GiftStar") as DisplayObjectContainer
        obj.color = 0xFFE868
        // Stars are 0.3 to 0.7 of Moroz's scale and bounce back 0.4 to 0.5 of their landing speed.
        var s = ((0.3 + 0.4 * RandomSource.nextFloat()) * moroz.scale).toFloat()
        obj.scaleX = s
        obj.scaleY = s
        val p = Particle(this, obj)
        p.spins = false
        p.bounce = (0.4 + 0.1 * RandomSource.nextFloat()).toFloat()
        return p
    }

    private fun createGiftStripe(): Particle {
        val obj = moroz.welriVex.actorsSpriteTree.getDisplayObject("GiftStripe") as DisplayObjectContainer
        var color = RandomUtils.randomIntElement(PALETTE)
        obj.color= color
        // Stripes take one random palette colour, are 0.3 to 0.5 of Moroz's scale and bounce back
        // only a fifth of their landing speed.
        var s = ((0.3 + 0.2 * RandomSource.nextFloat()) * moroz.scale).toFloat()
        obj.scaleX = s
        obj.scaleY = s
        val p = Particle(this, obj)
        p.hasStripe = true
        p.bounce = 0.2f
        p.friction = 0f
        return p
    }

    companion object {
        private const val GIFT_MIXED = 1
        private const val GIFT_STARS = 2
        /**
         * Twelve colours, read in pairs by createGiftBox and singly by createGiftStripe.
         */
        private val PALETTE = intArrayOf(0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79, 0xFFA500, 0xFFCA68, 0xFEE558, 0xFFF5C0, 0xFFFFFF, 0xDC6262)

    }
}
