package app.skeleton

import rs.core.event.ActionSignal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Shows one armature of a body at a time in its container ("Front", "Back", "Profile" ...), each
 * built on first use through buildArmature, which a body overrides (or createArmature) to tint or
 * mirror what the factory makes.
 */
abstract class ArmatureProvider(val container: DisplayObjectContainer) {
    private var factory: ArmatureFactory? = null
    private val armatures = HashMap<String, Armature>()
    private var current: Armature? = null

    /**
     * Emitted once, when the body first shows an armature.
     */
    val onReady = ActionSignal()
    private var ready = false

    /**
     * The display the body's colour and scale apply to: its container.
     */
    val displayObject: DisplayObjectContainer
        get() = container

    protected val armatureFactory: ArmatureFactory
        @JvmName("armatureFactoryValue") get() = getArmatureFactory()

    fun setArmatureFactory(value: ArmatureFactory) {
        factory = value
    }

    fun getArmatureFactory(): ArmatureFactory = checkNotNull(factory) { "ArmatureProvider has no factory" }

    open fun buildArmature(name: String): Armature? = createArmature(name)

    /** Called once, when the body first shows an armature, before onReady is emitted. */
    protected open fun onArmatureReady() {
    }

    open fun createArmature(name: String): Armature = getArmatureFactory().create(name)

    /**
     * The armature shown before leaves the container; null when none can be built for the name.
     */
    fun selectArmature(name: String): Armature? {
        val shown = current
        if (shown != null && shown.getName() == name) return shown
        val armature = armatures[name] ?: buildArmature(name)?.also { armatures[name] = it } ?: return null
        if (shown != null) {
            container.removeChild(shown.getDisplayContainer())
        }
        container.addChild(armature.getDisplayContainer())
        current = armature
        if (!ready) {
            ready = true
            onArmatureReady()
            onReady.dispatch(null)
        }
        return armature
    }

    fun applyScale(value: Float) {
        container.setScale(value)
    }

    /**
     * Disposes every armature built, shown or not.
     */
    open fun dispose() {
        for (armature in armatures.values) {
            armature.dispose()
        }
        armatures.clear()
        current = null
    }

    /**
     * The armature shown; throws while none is.
     */
    fun getArmature(): Armature = checkNotNull(current) { "ArmatureProvider shows no armature" }

    fun getArmatureOrNull(): Armature? = current

    /**
     * A built armature of that name, or one nested in the armature shown; else it is built (not
     * shown), as the seated riders ask for their "Sit" pose before they are seated.
     */
    fun findArmature(name: String): Armature? =
        armatures[name] ?: current?.findArmature(name) ?: buildArmature(name)?.also { armatures[name] = it }

    fun setAnimationName(name: String) {
        current?.setAnimationName(name)
    }

    fun restartAnimation() {
        current?.restartAnimation()
    }

    fun setActive(value: Boolean) {
        current?.setActive(value)
    }

    /** Whether the armature shown plays. */
    fun isActive(): Boolean = current?.isActive() ?: false

    /** Advances the armature shown by ms milliseconds. */
    fun update(ms: Long) {
        current?.update(ms.toFloat())
    }
}
