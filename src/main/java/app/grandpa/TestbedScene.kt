/*
 * Sets up a test scene. Grandpa is shown empty-handed and walking, then routed to node 9 and on to
 * node 0 with an exact offset target of (85, 50). Meanwhile a hidden firewood skeleton loads and
 * joins the container unless the context has been disposed by then.
 */
package app.grandpa

import app.animal.action.RouteToNodeCommand
import spine.actor.SpineActor
import mood.Mood
import graphics.math.Vec2

class TestbedScene(
    actor: SpineActor,
    mood: Mood,
    modelVersion: Int
) : BaseScene("grandpa_testbed", actor, 1) {
    private var stage = 1

    init {
        verbose = true
    }

    /**
     * A value of 2 sends onHomeIn down the pig door branch whenever he holds nothing.
     */
    override fun startType(): Int {
        return 2
    }

    override fun onInit() {

    }

    override fun onStart() {
        addTestItems()
    }

    private fun addTestItems() {
        val firewoodPosition = Vec2(85f, 50f)
        setHumanState()
        addCommand(
            RouteToNodeCommand(
                nodeIndex = 9))

        val command = RouteToNodeCommand(
            nodeIndex = 0,
            target = firewoodPosition,
            moveOffset = true)

        // exact is set only on the second route. The route to node 9 keeps its default.
        command.exact = true
        addCommand(command)
    }

    override fun onPrepare() {
        super.onPrepare()
        val firewood = SpineActor(landscape)
        with (firewood) {
            visible = false
            name = "firewood"
            assetName = "grandpa"
            assetDir = "grandpa"
            assetFiles = arrayOf("firewood.skel")
            setAnimationName("animation")
            scale = 1f
        }
        firewood.loadThen {
            val f = gameContext
            if (!f.disposed) {
                f.container.addChild(firewood)
            }
        }
    }

    /** The test bed starts from a plain villager: shown, empty-handed and walking. */
    private fun setHumanState() {
        actor.isVisible = true
        human.setHoldingItems(false)
        startWalking()
    }

    companion object
}
