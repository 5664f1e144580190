/*
 * Wraps a display object as a physics actor placed in a landscape view, and reads the context,
 * scale, landscape and weather through that view. Its play flag is kept equal to "effects enabled
 * and not play simulation". That flag is recomputed when the actor is added to the stage, on each
 * post event of the context and on each setPlaySimulation call. While on stage the actor listens
 * to the context's post events and ticks on the renderer's ticker; on removal both are released
 * and play is turned off. The distance and viewport helpers convert between screen edges and
 * projected world x.
 */
package yo.lib.mp.gl.landscape.actor

import app.weather2.WeatherState
import graphics.math.Vec2
import util.DirectionUtil
import landscape2.Landscape
import landscape2.LandscapeView
import landscape4.LandscapeContext
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject

open class LandscapeActor(
    @JvmField var landscapeView: LandscapeView,
    mc: DisplayObject
) : PhysicsActor(mc) {

    private var isInsideStageAdded = false
    /**
     * Ignores post events once the actor is disposed, so a late event cannot change the play
     * state.
     */
    private val onStagePlayChange = ObjectEventListener<Any?> { if (!isDisposed) handleStagePlayChange() }

    init {
        // The projector is read once here; if the view has no projector it stays null.
        projector = if (landscapeView.hasProjector()) {
            landscapeView.projector
        } else {
            null
        }
    }

    fun getContext(): LandscapeContext {
        return landscapeView.context
    }

    @get:JvmName("contextValue")
    val context: LandscapeContext
        get() = getContext()


    fun getLandscapeVectorScale(): Float {
        return landscapeView.viewScale
    }

    val landscapeVectorScale: Float
        @JvmName("landscapeVectorScaleValue") get() = getLandscapeVectorScale()

    fun getLandscape(): Landscape {
        return landscapeView.landscape
    }

    open fun getWeather(): WeatherState {
        return landscapeView.context.weather
    }

    override fun isPlaySimulation(): Boolean {
        return super.isPlaySimulation()
    }

    override fun setPlaySimulation(b: Boolean) {
        super.setPlaySimulation(b)
        updatePlayState()
    }

    /**
     * Meters.
     */
    override fun setDistanceMeters(featureMeters: Float) {
        super.setDistanceMeters(featureMeters)
    }

    override fun getDistanceMeters(): Float {
        // A NaN distance means none was set, so it is derived from depth instead: worldZ 500 with
        // focalLength 250 gives 2.
        if (super.getDistanceMeters().isNaN()) {
            return worldZ / landscapeView.projector.focalLength
        }
        return super.getDistanceMeters()
    }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    private fun updatePlayState() {
        isPlay = getContext().isEffectsEnabled() && !isPlaySimulation()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Both the effects flag and the simulation flag are applied here, and again on the next
        // post event or setPlaySimulation.
        updatePlayState()

        // Paired with the removal in doStageRemoved, so the listener is attached only while the
        // actor is on stage.
        landscapeView.context.getPostEvents().add(onStagePlayChange)

        this.ticker = landscapeView.context.renderer.ticker
    }

    override fun doStageRemoved() {
        // Play is forced off before unsubscribing, because no later post event will reach this
        // actor to update it.
        isPlay = false
        landscapeView.context.getPostEvents().remove(onStagePlayChange)
        this.ticker = null
        super.doStageRemoved()
    }

    /**
     * Position in virtual level perspective x in off view port.
     *
     * @param side 1 - left, 2 - right
     * @param featureZ if NaN then use world z.
     */
    fun getCenterXOffViewport(side: Int, featureZ: Float = Float.NaN): Float {
        val z = if (featureZ.isNaN()) worldZ else featureZ
        // Takes the viewport edge in parent x, shifts it by half of screenWidth signed by
        // DirectionUtil.sign(side), and unprojects that x at depth z.
        return requireProjector().unprojectX(getViewportSideX(side) + DirectionUtil.sign(side) * screenWidth / 2f, z)
    }

    /**
     * Viewport side x in parent coordinates.
     *
     * @param side 1 - left, 2 - right
     */
    fun getViewportSideX(side: Int): Float {
        val parent = requireParent()
        val viewX = when (side) {
            1 -> 0f
            // The right edge is the renderer width in stage pixels; any side other than 1 or 2
            // throws.
            2 -> requireStage().renderer.width.toFloat()
            else -> throw IllegalStateException("Unexpected side=$side")
        }
        // Only the x of the converted point is used; the y component is discarded.
        return parent.globalToLocal(Vec2(viewX, 0f)).values[0]
    }
}
